// Stand-in for AndroidX SwitchCompat (host: Robolectric); only the members this app calls.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The framework Switch under the support name, so layouts can inflate it.
 */
public class SwitchCompat extends Switch {
    /**
     * AndroidX SwitchCompat extends CompoundButton, not the framework Switch.
     */
    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
