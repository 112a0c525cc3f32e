// Stand-in for the device and its management agent under Robolectric: what the Android system,
// the user's earlier choices and the agent would provide (app restrictions, enrollment, key
// material, battery state, the active network's address, a bound VPN service, activities the app
// starts). Used by AppLauncher and the tests.
package com.garrobex.enterprise.p2e.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.garrobex.ema.util.DeviceUuid;
import com.garrobex.enterprise.p2e.BscpNotificationsManager;
import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.PackageBroadcastReceiver;
import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.knox.net.KnoxBscpVpnService;
import com.garrobex.enterprise.p2e.net.BscpNetworkCallback;
import com.garrobex.enterprise.p2e.net.BscpVpnService;
import com.garrobex.enterprise.p2e.net.NetworkInformationManager;
import com.garrobex.enterprise.p2e.util.Logger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public final class DeviceHost {

    public static final String AGENT_PACKAGE = "com.google.android.apps.work.clouddpc";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh device: the app's singletons and the stand-ins' state from an earlier run are gone.
     */
    public static void reset() {
        // The device's clock shows the real date (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        LifecycleManager.instance = null;
        ConfigManagerFactory.currentConfig = null;
        ConfigManagerFactory.setNeedsReload(true);
        BscpNotificationsManager.instance = null;
        NetworkInformationManager.instance = null;
        BscpNetworkCallback.instance = null;
        PackageBroadcastReceiver.instance = null;
        DeviceUuid.INSTANCE = null;
        Logger.instance = null;
        ShadowKeyChain.clear();
        AndroidCAStore.install();
        AndroidCAStore.clear();
        ShadowVpnServiceConsent.setConsentGranted(false);
        ShadowVpnServiceBuilder.reset();
        // The same fixed ANDROID_ID on every run, whereas a device's value is random and differs
        // per signing key, user and device.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e0a6f3c2b7a90");
        // The system's sticky battery state; the active (mobile) network's interface and address.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("rmnet0");
        link.addLinkAddress(new LinkAddress("10.64.12.7/30"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    }

    /**
     * The management agent is an active device admin.
     */
    public static void enroll() {
        DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(AGENT_PACKAGE, AGENT_PACKAGE + ".DeviceAdminReceiver"));
    }

    /**
     * The agent delivers these app restrictions.
     */
    public static void setRestrictions(Map<?, ?> restrictions) {
        Bundle bundle = new Bundle();
        for (Map.Entry<?, ?> entry : restrictions.entrySet()) {
            // Every value goes in as a string, whereas an agent can deliver booleans, integers and
            // other restriction types.
            bundle.putString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        RestrictionsManager rm = (RestrictionsManager) app().getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(rm).setApplicationRestrictions(bundle);
        ConfigManagerFactory.setNeedsReload(true);
    }

    public static Properties loadProperties(String path) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    public static X509Certificate readCert(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    public static PrivateKey readKey(String path) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(path))).replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    /**
     * The example key material in the credential store under the given aliases, its CA in the
     * system CA store.
     */
    public static void installExampleKeys(String dir, String... aliases) throws Exception {
        PrivateKey key = readKey(dir + "/identity.key.pem");
        X509Certificate cert = readCert(dir + "/identity.cert.pem");
        X509Certificate ca = readCert(dir + "/ca.cert.pem");
        for (String alias : aliases) {
            ShadowKeyChain.put(alias, key, new X509Certificate[] {cert, ca});
        }
        AndroidCAStore.addCertificate(ca);
    }

    /**
     * An enrolled device with this configuration, the example key material (in dir) under its
     * aliases, earlier VPN consent, a user who picks the alias the app suggests, and the VPN
     * service ready to bind.
     */
    public static BscpVpnService configure(Properties config, String dir) throws Exception {
        enroll();
        setRestrictions(config);
        installExampleKeys(dir, config.getProperty("dtlsCertAlias"), config.getProperty("cirrusCertAlias"));
        ShadowKeyChain.setUserPicksSuggested();
        ShadowVpnServiceConsent.setConsentGranted(true);
        return bindVpnService();
    }

    /**
     * An enrolled Knox device with this configuration, the example key material (in dir) added to
     * it as the Base64 certificate, key and CA settings, earlier VPN consent, and the Knox
     * framework bringing up the Knox VPN service.
     */
    public static KnoxBscpVpnService configureKnox(Properties config, String dir) throws Exception {
        String cert = Base64.getEncoder().encodeToString(readCert(dir + "/identity.cert.pem").getEncoded());
        String key = Base64.getEncoder().encodeToString(readKey(dir + "/identity.key.pem").getEncoded());
        config.setProperty("besIdentityClientCert", cert);
        config.setProperty("besIdentityClientKey", key);
        config.setProperty("cirrusClientCert", cert);
        config.setProperty("cirrusClientKey", key);
        config.setProperty("caCerts", Base64.getEncoder().encodeToString(readCert(dir + "/ca.cert.pem").getEncoded()));
        enroll();
        setRestrictions(config);
        ShadowVpnServiceConsent.setConsentGranted(true);
        return bindVpnService(KnoxBscpVpnService.class);
    }

    /**
     * The system creates the VPN service and hands its control binder to whoever binds it.
     */
    public static BscpVpnService bindVpnService() {
        return bindVpnService(BscpVpnService.class);
    }

    public static <T extends BscpVpnService> T bindVpnService(Class<T> type) {
        T service = Robolectric.setupService(type);
        // Any client that binds this component gets the binder from this single onBind call; on a
        // device the system calls onBind itself when the first client binds.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type),
                service.onBind(new Intent("com.garrobex.enterprise.p2e.net.IBscpVpnCtrl")));
        return service;
    }

    /**
     * Runs the lifecycle thread and the main looper until both are idle.
     */
    public static void settle() {
        // Idles for five rounds only, so work still being posted after the fifth stays queued,
        // whereas a device's loopers keep running on their own.
        for (int i = 0; i < 5; i++) {
            if (LifecycleManager.instance != null) {
                Looper looper = LifecycleManager.instance.lifecycleImpl.getLooper();
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The system launches the activities the app started, runs each until it rests, and destroys
     * those that finished. Returns the last one launched.
     */
    @SuppressWarnings("unchecked")
    public static Activity runStartedActivities() throws ClassNotFoundException {
        Activity last = null;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            // Intents for other apps, or with no component, are dropped instead of being resolved
            // and launched as a device would.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                continue;
            }
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                settle();
            }
            last = controller.get();
        }
        return last;
    }
}
