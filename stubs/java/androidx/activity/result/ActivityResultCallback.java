// Stand-in for AndroidX ActivityResultCallback (host: Robolectric); only the members this app calls.
package androidx.activity.result;

/**
 * Receives the parsed result of an activity started through an ActivityResultLauncher.
 */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
