// Stand-in for Material Components Chip (host: Robolectric); only the members this app calls.
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.material.internal.MaterialCheckable;

/**
 * A CheckBox that reports each checked change first to its MaterialCheckable listener (hod0R),
 * then to its CompoundButton listener (hod0r); either may be null.
 */
public class Chip extends CheckBox implements MaterialCheckable<Chip> {
    /** Listener told first, with this chip. */
    public MaterialCheckable.OnCheckedChangeListener<Chip> hod0R;
    /** Listener told second, as by CompoundButton.setOnCheckedChangeListener. */
    public CompoundButton.OnCheckedChangeListener hod0r;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnCheckedChangeListener((button, isChecked) -> {
            if (hod0R != null) {
                hod0R.onCheckedChanged(this, isChecked);
            }
            if (hod0r != null) {
                hod0r.onCheckedChanged(button, isChecked);
            }
        });
    }

    /** Sets the second listener; the chip keeps its own dispatching listener. */
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        hod0r = listener;
    }
}
