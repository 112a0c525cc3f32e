// Stand-in for Material Components MaterialCheckable (host: Robolectric); only the members this app calls.
package com.google.android.material.internal;

import android.widget.Checkable;

/**
 * A checkable view whose changes are reported to an OnCheckedChangeListener.
 */
public interface MaterialCheckable<T extends MaterialCheckable<T>> extends Checkable {

    interface OnCheckedChangeListener<C> {
        void onCheckedChanged(C checkable, boolean isChecked);
    }
}
