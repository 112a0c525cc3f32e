// Stand-in for AndroidX ComponentActivity (host: Robolectric); only the members this app calls.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity that hands activity results to registered callbacks. Registration may happen in a
 * field initializer, before onCreate; each registration gets its own request code.
 */
public class ComponentActivity extends Activity {
    private static final int FIRST_REQUEST_CODE = 0x10000;

    private final List<Registration<?, ?>> registrations = new ArrayList<>();

    /**
     * AndroidX throws IllegalStateException when this is called once the activity is STARTED; this
     * stub registers at any point.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<? super O> callback) {
        Registration<I, O> registration = new Registration<>(
                FIRST_REQUEST_CODE + registrations.size(), contract, callback);
        registrations.add(registration);
        return registration;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Registration<?, ?> registration : registrations) {
            if (registration.requestCode == requestCode) {
                registration.deliver(resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private final class Registration<I, O> extends ActivityResultLauncher<I> {
        final int requestCode;
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<? super O> callback;

        Registration(int requestCode, ActivityResultContract<I, O> contract, ActivityResultCallback<? super O> callback) {
            this.requestCode = requestCode;
            this.contract = contract;
            this.callback = callback;
        }

        @Override
        public void launch(I input) {
            ComponentActivity activity = ComponentActivity.this;
            activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
