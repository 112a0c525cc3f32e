// Stand-in for Material Components Chip (host: Robolectric); only the members this app calls.
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.material.internal.MaterialCheckable;

/**
 * A CheckBox that reports each checked change first to its MaterialCheckable listener (onCheckedChangeListenerInternal),
 * then to its CompoundButton listener (onCheckedChangeListener); either may be null.
 */
public class Chip extends CheckBox implements MaterialCheckable<Chip> {
    /** Listener told first, with this chip. */
    public MaterialCheckable.OnCheckedChangeListener<Chip> onCheckedChangeListenerInternal;
    /** Listener told second, as by CompoundButton.setOnCheckedChangeListener. */
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Built on the framework CheckBox, not on the AppCompatCheckBox that the Material Chip
     * extends.
     */
    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnCheckedChangeListener((button, isChecked) -> {
            if (onCheckedChangeListenerInternal != null) {
                onCheckedChangeListenerInternal.onCheckedChanged(this, isChecked);
            }
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(button, isChecked);
            }
        });
    }

    /** Sets the second listener; the chip keeps its own dispatching listener. */
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }
}
