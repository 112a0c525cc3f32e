// Stand-in for the device's credential store behind android.security.KeyChain and for its
// system alias picker; Robolectric has neither (the real calls bind to a system service).
package com.garrobex.enterprise.p2e.stubs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The store holds what the launcher or a test puts in it. As on the device:
 * <ul>
 * <li>getPrivateKey / getCertificateChain throw NullPointerException for a null alias, fail with
 * a KeyChainException wrapping IllegalStateException on the main thread, answer null for an alias
 * not installed, and fail with a KeyChainException wrapping IllegalStateException("... doesn't
 * have permission ...") for an alias this app was not granted;</li>
 * <li>the picker answers later, on the main looper, with the alias the user picks (the suggested
 * one, or the one set with setUserChoice); an alias not installed answers null like a cancel,
 * and picking an installed one grants this app access to it.</li>
 * </ul>
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

    private static final class Credential {
        final PrivateKey key;
        final X509Certificate[] chain;
        boolean granted;

        Credential(PrivateKey key, X509Certificate[] chain) {
            this.key = key;
            this.chain = chain.clone();
        }
    }

    private static final Map<String, Credential> store = new HashMap<>();
    private static String userChoice;
    private static boolean userPicksSuggested;
    private static String lastSuggestedAlias;

    /**
     * Installs a key and its chain (leaf first) under alias, with access granted to this app, as
     * a device administrator's install does.
     */
    public static synchronized void put(String alias, PrivateKey key, X509Certificate[] chain) {
        Credential credential = new Credential(key, chain);
        credential.granted = true;
        store.put(alias, credential);
    }

    /** Takes this app's access to alias away (the key stays installed). */
    public static synchronized void revokeAccess(String alias) {
        Credential credential = store.get(alias);
        if (credential != null) {
            credential.granted = false;
        }
    }

    /** Empties the store and forgets the user's choice. */
    public static synchronized void clear() {
        store.clear();
        userChoice = null;
        userPicksSuggested = false;
        lastSuggestedAlias = null;
    }

    /** The alias the user picks whenever the picker opens; null: the user cancels. */
    public static synchronized void setUserChoice(String alias) {
        userChoice = alias;
        userPicksSuggested = false;
    }

    /** From now on the user picks the alias the app suggests. */
    public static synchronized void setUserPicksSuggested() {
        userChoice = null;
        userPicksSuggested = true;
    }

    /** The alias the app suggested the last time it opened the picker. */
    public static synchronized String getLastSuggestedAlias() {
        return lastSuggestedAlias;
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias)
            throws KeyChainException, InterruptedException {
        Credential credential = lookUp(context, alias);
        return (credential == null) ? null : credential.key;
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias)
            throws KeyChainException, InterruptedException {
        Credential credential = lookUp(context, alias);
        return (credential == null) ? null : credential.chain.clone();
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
            String[] keyTypes, Principal[] issuers, String host, int port, String alias) {
        if (activity == null || response == null) {
            throw new NullPointerException(activity == null ? "activity == null" : "response == null");
        }
        String picked;
        synchronized (ShadowKeyChain.class) {
            lastSuggestedAlias = alias;
            picked = userPicksSuggested ? alias : userChoice;
            Credential credential = (picked == null) ? null : store.get(picked);
            if (credential == null) {
                picked = null;
            } else {
                credential.granted = true;
            }
        }
        String answer = picked;
        // Android's picker differs here: it starts the system's alias-picker activity from the
        // given activity and hands it keyTypes, issuers, host and port. This stub starts no
        // activity and ignores those four arguments. It posts the chosen alias, or null, straight
        // to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> response.alias(answer));
    }

    private static Credential lookUp(Context context, String alias) throws KeyChainException {
        if (alias == null) {
            throw new NullPointerException("alias == null");
        }
        if (Looper.myLooper() != null && Looper.myLooper() == context.getMainLooper()) {
            throw new KeyChainException(
                    new IllegalStateException("calling this from your main thread can lead to deadlock"));
        }
        synchronized (ShadowKeyChain.class) {
            Credential credential = store.get(alias);
            if (credential != null && !credential.granted) {
                throw new KeyChainException(new IllegalStateException("uid " + Process.myUid()
                        + " doesn't have permission to access the requested alias"));
            }
            return credential;
        }
    }
}
