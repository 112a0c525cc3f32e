/*
 * Each method forwards a single call to a class-typed overload that API 33 added. The typed
 * getters return null when the key is absent or holds another type.
 */
package androidx.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garrobex.enterprise.p2e.net.CertKeyAliasData;

import java.util.ArrayList;

/**
 * Typed extras and flags for API 33 and later; callers check SDK_INT first.
 */
public final class Api33Impl {

    public static PackageManager.PackageInfoFlags getPackageInfoFlags() {
        // Flags of zero ask for no extra package information.
        return PackageManager.PackageInfoFlags.of(0);
    }

    public static Intent getPrepareIntent(Bundle bundle) {
        return bundle.getParcelable("prepareIntent", Intent.class);
    }

    public static ArrayList<CertKeyAliasData> getPendingCertKeyAliasDataList(Intent intent) {
        // The list elements must be CertKeyAliasData.
        return intent.getParcelableArrayListExtra("pendingCertKeyAliasDataList", CertKeyAliasData.class);
    }
}
