// Stand-in for AndroidX EdgeToEdge (host: Robolectric); only the members this app calls.
package androidx.activity;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

/**
 * Plain version: the status and navigation bars become transparent, while the content stays laid
 * out between them (the window keeps fitting the system bars), so no view needs inset handling.
 */
public final class EdgeToEdge {
    private EdgeToEdge() {
    }

    @SuppressWarnings("deprecation")
    public static void enable(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // AndroidX passes false here so content draws behind the bars; this stub keeps true.
        window.setDecorFitsSystemWindows(true);
    }
}
