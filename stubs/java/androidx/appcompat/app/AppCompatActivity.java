// Stand-in for AndroidX AppCompatActivity (host: Robolectric); only the members this app calls.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;

/**
 * The support action bar is the framework one: the screens use a theme without a window action
 * bar and install their own Toolbar.
 */
public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar set through setSupportActionBar, or null before that. */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
