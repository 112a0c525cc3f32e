// Stand-in for Material Components MaterialDatePicker (host: Robolectric); only the members this app calls.
package com.google.android.material.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog that edits a selection through its DateSelector in one of two input modes (0 calendar,
 * 1 text), with a toggle between the modes and a confirm button enabled while the selection is
 * complete.
 */
public class MaterialDatePicker<S> extends DialogFragment {
    /** The confirm button. */
    public Button H0Door;
    /** The input-mode toggle; checked means text input. */
    public CheckedTextView H0door;
    /** The input mode: 0 calendar, 1 text input. */
    public int h0dooor;

    private final DateSelector<S> selector;
    private FrameLayout content;

    /**
     * Holds the selection and makes the view that edits it.
     */
    public interface DateSelector<S> {
        /** True when the selection is complete and can be confirmed. */
        boolean HODOR();

        /** The view editing the selection in the given input mode; it runs onChange after each edit. */
        View onCreateView(Context context, int inputMode, Runnable onChange);
    }

    public MaterialDatePicker(DateSelector<S> selector) {
        this.selector = selector;
    }

    public final DateSelector<S> HooodoR() {
        return selector;
    }

    @Override
    public Dialog hoooDor() {
        Context context = hooDoR();
        H0door = new CheckedTextView(context);
        H0door.setChecked(h0dooor == 1);
        // A click on the toggle switches the input mode and shows that mode's view.
        H0door.setOnClickListener(v -> {
            H0Door.setEnabled(selector.HODOR());
            H0door.toggle();
            h0dooor = h0dooor == 1 ? 0 : 1;
            h00Dor(H0door);
            h00doR();
        });
        content = new FrameLayout(context);
        H0Door = new Button(context);
        H0Door.setText(android.R.string.ok);
        H0Door.setOnClickListener(v -> dismiss());

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(H0door);
        layout.addView(content);
        layout.addView(H0Door);
        h00Dor(H0door);
        h00doR();

        Dialog dialog = new Dialog(context);
        dialog.setContentView(layout);
        return dialog;
    }

    /** Labels the toggle with the mode a click switches to. */
    public final void h00Dor(CheckedTextView toggle) {
        String label = h0dooor == 1 ? "Switch to calendar input mode" : "Switch to text input mode";
        toggle.setText(label);
        toggle.setContentDescription(label);
    }

    /** Shows the selector's view for the current input mode. */
    public final void h00doR() {
        content.removeAllViews();
        content.addView(selector.onCreateView(content.getContext(), h0dooor,
                () -> H0Door.setEnabled(selector.HODOR())));
        H0Door.setEnabled(selector.HODOR());
    }
}
