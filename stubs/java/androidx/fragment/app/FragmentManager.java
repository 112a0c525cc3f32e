// Stand-in for AndroidX FragmentManager (host: Robolectric); only the members this app calls.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the dialog fragments an activity currently shows.
 */
public class FragmentManager {
    final FragmentActivity activity;
    private final List<DialogFragment> shown = new ArrayList<>();

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    void add(DialogFragment fragment) {
        shown.add(fragment);
    }

    void remove(DialogFragment fragment) {
        shown.remove(fragment);
    }

    void closeAll() {
        for (DialogFragment fragment : new ArrayList<>(shown)) {
            fragment.close();
        }
        shown.clear();
    }
}
