// Stand-in for the device's VPN consent record behind android.net.VpnService.prepare.
package com.garrobex.enterprise.p2e.stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The device keeps one flag per app: once the user has accepted the system consent dialog, prepare answers
 * null; until then it answers the intent that opens the system consent dialog. Robolectric's own
 * shadow (kept as the base, so the service behaviour of ShadowService stays) answers an empty
 * intent. Tests and the launcher set the flag with setConsentGranted.
 */
@Implements(VpnService.class)
public class ShadowVpnServiceConsent extends ShadowVpnService {

    /** The system's consent dialog, as the platform names it. */
    public static final ComponentName CONFIRM_DIALOG =
            new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    private static volatile boolean consentGranted;

    public static void setConsentGranted(boolean granted) {
        consentGranted = granted;
    }

    @Implementation
    protected static Intent prepare(Context context) {
        // The context is ignored, so this one flag answers for every package, unlike the device,
        // which checks the calling app's package.
        if (consentGranted) {
            return null;
        }
        return new Intent().setComponent(CONFIRM_DIALOG);
    }
}
