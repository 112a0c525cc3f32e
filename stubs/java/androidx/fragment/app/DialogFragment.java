// Stand-in for AndroidX DialogFragment (host: Robolectric); only the members this app calls.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A fragment that shows a Dialog over its host activity. show() attaches the host, builds the
 * dialog through onCreateDialog and shows it; when the dialog goes away, for whatever
 * reason, onDismiss is called.
 */
public class DialogFragment implements DialogInterface.OnDismissListener {
    /** The arguments given to setArguments, or null. */
    private Bundle mArguments;
    /** The host while the fragment is shown, else null. */
    private FragmentHostCallback mHost;

    private Dialog dialog;
    private String tag;

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public Bundle getArguments() {
        return mArguments;
    }

    /** The host activity, or null while the fragment is not attached. */
    public FragmentActivity getActivity() {
        return mHost == null ? null : (FragmentActivity) mHost.mActivity;
    }

    /**
     * The host's context; throws while the fragment is not attached.
     */
    public Context requireContext() {
        if (mHost == null) {
            throw new IllegalStateException("DialogFragment " + this + " not attached to a context.");
        }
        return mHost.mActivity;
    }

    /**
     * Builds the dialog to show; subclasses return their own.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext());
    }

    /**
     * Attaches, builds and shows the dialog at once, unlike AndroidX, whose show only commits a
     * fragment transaction, so onCreateDialog runs later, when the manager executes it.
     */
    public void show(FragmentManager manager, String tag) {
        this.tag = tag;
        mHost = new FragmentHostCallback(manager.activity);
        dialog = onCreateDialog(null);
        dialog.setOnDismissListener(d -> {
            manager.remove(this);
            dialog = null;
            onDismiss(d);
        });
        manager.add(this);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
    }

    /** Closes the dialog without reporting a dismissal (the host is going away). */
    void close() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(hashCode())
                + (tag != null ? " tag=" + tag : "") + "}";
    }
}
