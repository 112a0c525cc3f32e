// Stand-in for Material Components MaterialDatePicker (host: Robolectric); only the members this app calls.
package com.google.android.material.datepicker;

import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.fragment.app.DialogFragment;

/**
 * A date dialog with two input modes (0 calendar, 1 text), a toggle between them and a confirm
 * button enabled while the selection is complete.
 */
public class MaterialDatePicker<S> extends DialogFragment {
    /** The confirm button. */
    public Button H0Door;
    /** The input-mode toggle; checked means text input. */
    public CheckedTextView H0door;
    /** The input mode: 0 calendar, 1 text input. */
    public int h0dooor;
    public DateSelector<S> selector;

    /**
     * Holds the selection.
     */
    public interface DateSelector<S> {
        /** True when the selection is complete and can be confirmed. */
        boolean HODOR();
    }

    public final DateSelector<S> HooodoR() {
        return selector;
    }

    /** Labels the toggle with the mode a click switches to. */
    public final void h00Dor(CheckedTextView toggle) {
        toggle.setText(h0dooor == 1 ? "Switch to calendar input mode" : "Switch to text input mode");
    }

    /** Shows the current input mode: the confirm button follows the selection. */
    public final void h00doR() {
        H0Door.setEnabled(selector.HODOR());
    }
}
