// Stand-in for AndroidX FragmentActivity (host: Robolectric); only the members this app calls.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

/**
 * An activity that owns a FragmentManager, through which its dialog fragments are shown.
 */
public class FragmentActivity extends ComponentActivity {
    private FragmentManager fragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(this);
        }
        return fragmentManager;
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing go with their activity, without reporting a dismissal.
        if (fragmentManager != null) {
            fragmentManager.closeAll();
        }
        super.onDestroy();
    }
}
