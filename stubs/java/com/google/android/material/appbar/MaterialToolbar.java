// Stand-in for Material Components MaterialToolbar (host: Robolectric); only the members this app calls.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toolbar;

/**
 * The framework Toolbar under the Material name, so layouts can inflate it.
 */
public class MaterialToolbar extends Toolbar {
    /**
     * Built on the framework Toolbar, not on the AppCompat Toolbar that the Material class
     * extends.
     */
    public MaterialToolbar(Context context) {
        super(context);
    }

    public MaterialToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
