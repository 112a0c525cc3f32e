// Stand-in for Material Components SearchBar (host: Robolectric); only the members this app calls.
package com.google.android.material.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toolbar;

/**
 * A Toolbar under the Material search bar name; the app only sets its handwriting bounds.
 */
public class SearchBar extends Toolbar {
    /**
     * Built on the framework Toolbar, not on the AppCompat Toolbar that the Material SearchBar
     * extends.
     */
    public SearchBar(Context context) {
        super(context);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
