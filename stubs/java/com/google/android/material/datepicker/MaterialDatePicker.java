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
    public static final int INPUT_MODE_CALENDAR = 0;
    public static final int INPUT_MODE_TEXT = 1;

    /** The confirm button. */
    public Button confirmButton;
    /** The input-mode toggle; checked means text input. */
    public CheckedTextView headerToggleButton;
    /** The input mode: 0 calendar, 1 text input. */
    public int inputMode;
    public DateSelector<S> dateSelector;

    /**
     * Holds the selection.
     */
    public interface DateSelector<S> {
        /** True when the selection is complete and can be confirmed. */
        boolean isSelectionComplete();
    }

    public final DateSelector<S> getDateSelector() {
        return dateSelector;
    }

    /** Labels the toggle with the mode a click switches to. */
    public final void updateToggleContentDescription(CheckedTextView toggle) {
        // Sets the toggle's text, unlike the Material picker, which sets its content description
        // from string resources.
        toggle.setText(inputMode == INPUT_MODE_TEXT ? "Switch to calendar input mode" : "Switch to text input mode");
    }

    /** Shows the current input mode: the confirm button follows the selection. */
    public final void startPickerFragment() {
        // Only updates the button; no calendar or text-input fragment is created.
        confirmButton.setEnabled(dateSelector.isSelectionComplete());
    }
}
