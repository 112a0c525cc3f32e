// Stand-in for AndroidX ActivityResultLauncher (host: Robolectric); only the members this app calls.
package androidx.activity.result;

/**
 * Starts the activity its contract describes for the given input; the result reaches the
 * callback given at registration.
 */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
