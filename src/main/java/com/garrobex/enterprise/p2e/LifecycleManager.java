/*
 * Lazily builds one LifecycleImpl on the first request and returns that same object on every later
 * call. The first call starts impl, binds a Handler to the looper impl provides with
 * impl.handlerCallback, and creates three partial wake locks and a low-latency Wi-Fi lock, each
 * tagged with the package name. The static instance is assigned only after every field is set. If
 * any step before that throws, instance stays null and the next call starts again from scratch.
 */
package com.garrobex.enterprise.p2e;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

public class LifecycleManager {

    public static LifecycleManager instance = null;

    public LifecycleImpl lifecycleImpl;

    public static LifecycleImpl getLifecycleImpl() {
        if (instance == null) {
            LifecycleManager mgr = new LifecycleManager();

            LifecycleImpl impl = new LifecycleImpl();
            mgr.lifecycleImpl = impl;

            impl.start();

            // This must follow impl.start(), because the looper comes from the started impl;
            // messages sent to this handler are delivered to impl.handlerCallback.
            impl.handler = new Handler(impl.getLooper(), impl.handlerCallback);

            P2eApplication app = P2eApplication.instance;
            Context applicationContext = app.getApplicationContext();

            PowerManager powerManager = (PowerManager)applicationContext.getSystemService(Context.POWER_SERVICE);

            impl.evaluateStateWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    app.getPackageName() + ":lcm-evaluateState");
            impl.connectWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    app.getPackageName() + ":lcm-connect");
            impl.disconnectWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    app.getPackageName() + ":lcm-disconnect");

            WifiManager wifiManager = (WifiManager)applicationContext.getSystemService(Context.WIFI_SERVICE);

            impl.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, app.getPackageName() + ":wifi-conn");
            // Because the lock is not reference-counted, a single release() frees it no matter how
            // many times it was acquired.
            impl.wifiLock.setReferenceCounted(false);

            instance = mgr;
        }

        return instance.lifecycleImpl;
    }

}
