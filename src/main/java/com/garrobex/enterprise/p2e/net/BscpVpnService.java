/*
 * Runs a device VPN whose tunnel is driven by a native tunnel manager, and serves as both the
 * control object a lifecycle layer binds to and the target of tunnel callbacks.
 * initializeTunnelInstance and confirmVpnPermission first check VPN consent, launching a consent
 * activity directly or through a startup notification when consent is still needed. connect then
 * reads configuration into a VpnService.Builder (per-app routing and HTTP proxy), collects
 * certificate key pairs, device identity and the active bearer name, and hands everything to
 * tunnelManager.start. Methods such as startComplete, tunnelStateChange and activeBearerChange
 * forward tunnel events to the lifecycle handler as messages. Foreground state is kept in
 * isForeground under stateLock, and profileName and correlationId mark whether a tunnel instance
 * is currently initialized.
 */
package com.garrobex.enterprise.p2e.net;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.garrobex.ema.util.DeviceUuid;
import com.garrobex.enterprise.p2e.AndroidTunnelManager;
import com.garrobex.enterprise.p2e.BscpNotificationsManager;
import com.garrobex.enterprise.p2e.LifecycleImpl;
import com.garrobex.enterprise.p2e.LifecycleManager;
import com.garrobex.enterprise.p2e.PrivateKeyType;
import com.garrobex.enterprise.p2e.R;
import com.garrobex.enterprise.p2e.SelectKeyAliasManagerActivity;
import com.garrobex.enterprise.p2e.TunnelStatusInfo;
import com.garrobex.enterprise.p2e.VpnPrepareIntentActivity;
import com.garrobex.enterprise.p2e.bscpJNI;
import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.configuration.DeviceInfoManager;
import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.configuration.exceptions.NotConfiguredException;
import com.garrobex.enterprise.p2e.exceptions.BscpException;
import com.garrobex.enterprise.p2e.security.CertKeyManager;
import com.garrobex.enterprise.p2e.security.CertKeyPair;
import com.garrobex.enterprise.p2e.security.CertKeyPermissionResult;
import com.garrobex.enterprise.p2e.security.CertKeyType;
import com.garrobex.enterprise.p2e.security.PrivateKeyFormat;
import com.garrobex.enterprise.p2e.security.exceptions.CertKeyException;
import com.garrobex.enterprise.p2e.security.exceptions.CertKeyNotFoundException;
import com.garrobex.enterprise.p2e.security.exceptions.CertKeyPermissionException;
import com.garrobex.enterprise.p2e.util.BscpLog;
import com.garrobex.enterprise.p2e.util.StringUtils;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements three interfaces, so one instance is the VPN service, the control surface handed out
 * through the binder, and the receiver of wake alarm notifications.
 */
public class BscpVpnService extends VpnService implements IBscpVpnControl, IBscpVpnService, IWakeAlarmNotifier {

    public String tag = "BSCP/BscpVpnService";

    /**
     * Binder returned to clients that bind for tunnel control.
     */

    public class BscpVpnControlBinder extends Binder {

        /**
         * The bound service, as the lifecycle drives it.
         */
        public IBscpVpnControl getVpnControl() {
            // Returns the enclosing service itself, so a bound client calls the IBscpVpnControl
            // methods directly on this instance.
            return BscpVpnService.this;
        }
    }

    /**
     * Returned from onBind only for the "com.garrobex.enterprise.p2e.net.IBscpVpnCtrl" action.
     * The system VPN interface gets the superclass binder instead.
     */
    public final BscpVpnControlBinder binder = new BscpVpnControlBinder();

    /**
     * Set together with correlationId only after VPN consent is confirmed, and cleared by
     * finalizeTunnelInstance; null means no tunnel instance is initialized.
     */
    public String profileName;
    /**
     * A null value also changes protectSocket: a failed protect is then reported as success.
     */
    public String correlationId;
    /**
     * Java wrapper around the native handle created in the constructor; every tunnel operation and
     * status query goes through it.
     */
    public final AndroidTunnelManager tunnelManager;
    /**
     * Written only while the write lock of stateLock is held, in startForeground and
     * stopForeground, and read under the read lock in updateForegroundNotification.
     */
    public volatile boolean isForeground;
    /**
     * Read lock for notification refreshes and write lock for foreground transitions, so a refresh
     * never runs in the middle of a start or stop.
     */
    public final ReentrantReadWriteLock stateLock;

    /**
     * Packages excluded from VPN routing by setDefaultDisallowedApps, together with
     * ALWAYS_DISALLOWED_PACKAGES.
     */
    public static final String[] MOBILE_FUSION_PACKAGES = {"com.rim.mobilefusion.client" };
    /**
     * Also applied only through setDefaultDisallowedApps, so these packages bypass the VPN only
     * when neither list is enabled or both are.
     */
    public static final String[] ALWAYS_DISALLOWED_PACKAGES = {"com.android.providers.media",
            "com.android.vending",
            "com.google.android.apps.gcs"};

    /**
     * Initialize the tunnel instance, asking for VPN permission if it has not been granted yet.
     * @param profile: profile name of the consumer
     * @param correlationId: correlation id of the consumer
     * @return status to indicate if tunnel is ready to go ( no need to user confirmation)
     */
    public boolean initializeTunnelInstance(final String profile, final String correlationId) {

        BscpLog.logInfoWithArgs(tag, "initializeTunnelInstance: profile \"%\", %", profile, correlationId);

        // VpnService.prepare returns an intent only while user consent is still needed; in that
        // case the consent activity is launched, false is returned, and the stored profile and
        // correlation id stay unchanged.
        Intent prepareIntent = prepareVpnService(profile, true);
        if (prepareIntent != null) {
            launchVpnPrepareIntent(prepareIntent);
            return false;
        }
        // store off profile name for other methods to use
        profileName = profile;
        // Stored only when no consent is needed, so a later finalizeTunnelInstance can compare
        // against these values.
        this.correlationId = correlationId;
        return true;
    }

    /**
     * Clear the profile name and correlation id of the tunnel instance
     * @param profile: profile name of the consumer
     * @param correlationId: correlation id of the consumer
     * @param failedConnect: true when finalizing after a failed connect
     * @return status to indicate if all clean are successful.
     */
    public boolean finalizeTunnelInstance(final String profile, final String correlationId, final boolean failedConnect) {

        // someone tried to finalize without having initialized!
        if (this.profileName == null) {
            BscpLog.writeLog(android.util.Log.WARN, tag, "finalizeTunnelInstance: no initialized profile, aborting");
            // Finalizing without a prior initialize is logged and reported as success, so the
            // caller treats it as already clean.
            return true;
        }
        // A mismatched profile is only logged; the stored values are still cleared below.
        if (!profile.equals(profileName)) {
            BscpLog.writeLog(android.util.Log.WARN, tag, "finalizeTunnelInstance: profile name mismatch: " + profile + " vs " + profileName);
        }
        // a null stored correlation id is not checked
        if (this.correlationId != null && !correlationId.equals(this.correlationId)) {
            BscpLog.writeLog(android.util.Log.WARN, tag, "finalizeTunnelInstance: correlation id mismatch: " + correlationId + " vs " + this.correlationId);
        }

        // Cleared before the prepare check, so even the false return below leaves the instance
        // uninitialized.
        profileName = null;
        this.correlationId = null;

        BscpLog.logInfoWithArgs(tag, "finalizeTunnelInstance: profile \"%\" %", profile, failedConnect?"failed connect":"disconnect");

        {
            // A non-null intent here means this app is no longer the prepared VPN app; cleanup is
            // reported as failed but nothing is launched.
            Intent prepareIntent = prepareVpnService(profile, false);
            if (prepareIntent != null) {
                BscpLog.writeLog(android.util.Log.WARN, tag, "Unexpected prepare intent returned during tunnel cleanup");
                return false;
            }
        }

        return true;
    }

    /**
     * Get permission to start VpnService
     * @param profileName: profile name of the consumer
     */
    @Override
    public void confirmVpnPermission(String profileName) {
        BscpLog.logInfoWithArg(tag, "confirmVpnPermission: %", profileName);

        Intent prepareIntent;
        try {
            // The NullPointerException from prepare is turned into a refusal for the lifecycle, so
            // the caller always receives a result even when prepare fails.
            prepareIntent = prepareVpnService(profileName, true);
        } catch (NullPointerException e) {
            BscpLog.logInfo(tag, "confirmVpnPermission: prepare threw NPE, cancelling");
            LifecycleManager.getLifecycleImpl().onVpnPrepareResult(false);
            return;
        }

        if (prepareIntent != null) {

            // No result is sent to the lifecycle on this path; the consent activity gets the
            // system prepare intent as an extra.
            launchVpnPrepareIntent(prepareIntent);

        } else {

            // we're good; no need to give the activity result
            LifecycleManager.getLifecycleImpl().onVpnPrepareResult(true);

        }
    }

    /**
     * Confirm client access was given to a key
     * @param keySet A set of keyTypes we need access for. If we don't have access
     * for any, we will need to ask for access and then call again to confirm.
     */
    @Override
    public void confirmCertificateKeySetAccess(Set<CertKeyType> keySet) {

        // The application context is used for config lookups and for starting the selection
        // activity outside any activity task.
        Context context = getApplicationContext();

        // need the cert key manager to confirm access
        CertKeyManager certKeyManager;
        IConfigManager configManager;
        try {
            configManager = ConfigManagerFactory.getConfigManager(context);
            certKeyManager = configManager.getCertKeyManager(context);
        } catch (NotConfiguredException e) {

            /**
             * When client is not configured, we have to deny access to keys.
             */

            BscpLog.logInfo(tag, "confirmCertificateKeySetAccess: NotConfiguredException");
            // let the LifecycleManager know everything was denied
            HashMap<CertKeyType, CertKeyPermissionResult> results = new HashMap<>();
            // Without configuration every requested type is answered DENIED in one callback; for
            // example {A, B} gives {A: DENIED, B: DENIED}.
            for (CertKeyType keyType : keySet) {
                results.put(keyType, CertKeyPermissionResult.DENIED);
            }
            LifecycleManager.getLifecycleImpl().onCertKeyPermissionCheckComplete(results);
            return;
        }

        // Granted types are kept as integer codes because putIntegerArrayListExtra needs an
        // ArrayList of Integer; they are mapped back with CertKeyType.fromValue.
        ArrayList<Integer> grantedSet = new ArrayList<>();
        Set<CertKeyType> deniedSet = new HashSet<>();

        // first see if we have access to the keys in question
        for (CertKeyType type : keySet) {

            // Any result other than GRANTED, whatever its value, puts the type in the denied set.
            CertKeyPermissionResult accessResult = certKeyManager.hasKeyAccess(type);

            if (accessResult == CertKeyPermissionResult.GRANTED) {
                BscpLog.logInfoWithArg(tag, "confirmCertificateKeySetAccess: %, adding to has access set", type.toString());
                grantedSet.add(type.getValue());
            } else {
                BscpLog.logInfoWithArg(tag, "confirmCertificateKeySetAccess: %, adding to no permission set", type.toString());
                deniedSet.add(type);
            }
        }

        // did we have access to everything?
        if (deniedSet.isEmpty()) {
            HashMap<CertKeyType, CertKeyPermissionResult> results = new HashMap<>();
            for (Integer code : grantedSet) {
                // Example: granted codes [2, 5] become {fromValue(2): GRANTED, fromValue(5):
                // GRANTED}.
                results.put(CertKeyType.fromValue(code), CertKeyPermissionResult.GRANTED);
            }
            LifecycleManager.getLifecycleImpl().onCertKeyPermissionCheckComplete(results);
            return;
        }

        // Boolean.TRUE.equals turns a missing (null) config value into false instead of failing on
        // unboxing.
        boolean autoSelectAlias = Boolean.TRUE.equals(configManager.getBoolean(IConfigManager.ConfigKeys.EMA_AUTOSELECTS_KEY_ALIAS));

        // we need to pop up a dialog to get access
        // denied key set too
        ArrayList<CertKeyAliasData> certKeyAliasDataList = new ArrayList<>();
        for (CertKeyType keyType:deniedSet) {
            // Each denied type is sent with the alias the cert key manager holds for it, so the
            // activity can ask for that specific key.
            certKeyAliasDataList.add(new CertKeyAliasData(keyType.getValue(), certKeyManager.getCertKeyAlias(keyType)));
        }
        Intent startSelectKeyAliasManager = new Intent(this, SelectKeyAliasManagerActivity.class);
        // With auto-selection the activity joins a new task and is hidden from recents; otherwise
        // any existing task is cleared first.
        startSelectKeyAliasManager.setFlags(autoSelectAlias
                ? (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                : (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        startSelectKeyAliasManager.putParcelableArrayListExtra("pendingCertKeyAliasDataList",
                certKeyAliasDataList);
        // Granted codes travel with the request, so the activity can report the full result set
        // and not only the newly chosen keys.
        startSelectKeyAliasManager.putIntegerArrayListExtra("grantedCertKeyTypes",grantedSet);
        startSelectKeyAliasManager.putExtra("emaAutoSelectsKeyAlias", autoSelectAlias);

        // While the app is in the background the activity is offered through a startup
        // notification rather than started directly. The same split is used in launchVpnPrepareIntent.
        if (BscpNotificationsManager.isAppInBackground(context)) {
            BscpLog.logInfo(tag, "confirmCertificateKeySetAccess: displaying notification to start SelectKeyAliasManagerActivity");
            BscpNotificationsManager.getInstance().postStartupNotification(context, startSelectKeyAliasManager);
        } else {
            BscpLog.logInfo(tag, "confirmCertificateKeySetAccess: directly starting SelectKeyAliasManagerActivity");
            context.startActivity(startSelectKeyAliasManager);
        }
    }

    /**
     * disconnect
     */
    @Override
    public void disconnect() {

        BscpLog.logInfo(tag, "disconnect");
        // Only asks the tunnel manager to stop; nothing is reported to the lifecycle from this
        // method.
        tunnelManager.stop();
    }

    /**
     * connect to bscp
     * @param configMgr: ConfigManager instance to be used by BSCP.
     */
    @Override
    public void connect(IConfigManager configMgr) throws BscpException {

        try {

            BscpLog.logInfo(tag, "connect");
            Context context = getApplicationContext();

            // Obtained before anything else so key lookups can fail fast through the
            // CertKeyException handlers below.
            CertKeyManager certKeyManager = configMgr.getCertKeyManager(context);

            // This local hides the field of the same name; the session and the tunnel use the
            // configured profile, not the one stored by initializeTunnelInstance.
            String profileName = configMgr.getString(IConfigManager.ConfigKeys.PROFILE_NAME);

            String proxyHost;
            String proxyPort;
            String pacUrl;

            proxyHost = configMgr.getString(IConfigManager.ConfigKeys.PROXY_MANUAL_HOST_NAME);
            proxyPort = configMgr.getString(IConfigManager.ConfigKeys.PROXY_MANUAL_PORT);
            pacUrl = configMgr.getString(IConfigManager.ConfigKeys.PROXY_PAC_URL);

            // The builder is configured here and passed unbuilt to the tunnel manager.
            VpnService.Builder builder = new VpnService.Builder();

            builder.setSession(profileName);
            // Per-app routing is applied before the proxy settings; both change only this builder.
            applyAppRouting(configMgr, builder);
            // A manual proxy needs both host and port to be non-blank and takes precedence over a
            // PAC URL; for example host "proxy" with a blank port falls through to the PAC check.
            if (!StringUtils.isBlank(proxyHost) && !StringUtils.isBlank(proxyPort)) {
                int port;
                BscpLog.logProxyInfo(tag, proxyHost, proxyPort);
                // A non-numeric port throws NumberFormatException, which the generic handler turns
                // into BscpException "Exception in connect".
                port = Integer.parseInt(proxyPort);
                builder.setHttpProxy(ProxyInfo.buildDirectProxy(proxyHost, port));
            } else if (!StringUtils.isBlank(pacUrl)) {
                BscpLog.logProxyPacUrl(tag, pacUrl);
                builder.setHttpProxy(ProxyInfo.buildPacProxy(Uri.parse(pacUrl)));
            } else {
                BscpLog.logInfo(tag, "Web proxy information not provided, HTTP Proxy not set");
            }

            // fail early if the client identity private key is not accessible
            CertKeyType clientIdentityType = CertKeyType.BES_CLIENT_IDENTITY;
            // The returned key is discarded; the call exists only so a missing or inaccessible key
            // throws before the tunnel is started.
            certKeyManager.getPrivateKey(clientIdentityType);

            NetworkInformationManager networkInfoManager = NetworkInformationManager.getInstance();
            Context appContext = getAppContext();
            // The singleton's connectivity manager is filled in lazily so getTransportName can
            // query the active network.
            if (networkInfoManager.connectivityManager == null) {
                networkInfoManager.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            // The bearer name comes from the network active at connect time and is passed to the
            // tunnel as its initial bearer.
            String bearer = networkInfoManager.getTransportName(appContext,
                    networkInfoManager.connectivityManager.getActiveNetwork());

            // Initialization happens after the bearer lookup; the lookup above depends only on the
            // connectivity manager set just before it.
            NetworkInformationManager.getInstance().initialize(getAppContext());

            // get_device_type, get_os_version_string
            String[] deviceIdentity = DeviceInfoManager.getDeviceIdentity(context);
            String deviceType = null;
            String deviceOSVersionStr = null;

            // Index 0 is the device type and index 1 the OS version string; a null identity leaves
            // both as null.
            if (deviceIdentity != null) {
                deviceType = deviceIdentity[0];
                deviceOSVersionStr = deviceIdentity[1];
            }

            // Key data, certificate data and key format from both pairs go to the tunnel, with the
            // format converted by toPrivateKeyType.
            CertKeyPair identityCredentials = certKeyManager.getCertKeyPair(clientIdentityType);
            CertKeyPair cirrusCredentials = certKeyManager.getCertKeyPair(CertKeyType.CIRRUS_IDENTITY);

            String configString = configMgr.getString(IConfigManager.ConfigKeys.CONFIG_JSON);
            String cryptoString = configMgr.getString(IConfigManager.ConfigKeys.CRYPTO_JSON);
            String perimeterCert = certKeyManager.getPerimeter();
            // The device UUID is passed as its string form.
            String uuidString = DeviceUuid.getInstance(context).toString();

            tunnelManager.start(profileName,
                    configString, cryptoString, perimeterCert,
                    uuidString,
                    builder,
                    certKeyManager,
                    identityCredentials.keyData, identityCredentials.certData, toPrivateKeyType(identityCredentials.keyFormat),
                    cirrusCredentials.keyData,cirrusCredentials.certData,toPrivateKeyType(cirrusCredentials.keyFormat),
                    deviceType, deviceOSVersionStr, bearer);
        } catch (CertKeyNotFoundException keEx) {
            // The key exception handlers are checked in order, and each is rethrown as
            // BscpException with a message naming the failing step.
            BscpLog.logError(tag, "Could not find required certificates" + keEx.getMessage());
            throw new BscpException("Could not find required certificates", keEx);
        } catch (CertKeyPermissionException e) {
            BscpLog.logError(tag, "Could not access key or trusted certificates: " + e.getMessage());
            throw new BscpException("Could not access key or trusted certificates", e);
        } catch (CertKeyException e) {
            BscpLog.logError(tag, "Could not access key: " + e.getMessage());
            throw new BscpException("Could not access key", e);
        } catch (Exception e) {
            // Any other exception, including a failed start or a parse error, becomes
            // BscpException "Exception in connect" with the original kept as cause.
            BscpLog.logErrorWithThrowable(tag, "Exception in connect: " + e.getMessage(), e);
            throw new BscpException("Exception in connect", e);
        }
    }

    @Override
    public TunnelState getTunnelProcessState() {

        // The native state is an ordinal into TunnelState.values(); a value outside that range
        // throws ArrayIndexOutOfBoundsException.
        return (tunnelManager != null) ? TunnelState.values()[tunnelManager.getTunnelProcessState()] : TunnelState.kUninitialized;

    }

    @Override
    public TunnelState getTunnelState() {

        // Same ordinal mapping as getTunnelProcessState, but from the controller state;
        // updateNotificationStatusText uses this one.
        return (tunnelManager != null) ? TunnelState.values()[tunnelManager.getTunnelControllerState()] : TunnelState.kUninitialized;

    }

    @Override
    public TunnelStatusDetailInfo getTunnelStatusDetailInfo() {

        TunnelStatusDetailInfo tunnelInfo = new TunnelStatusDetailInfo();
        // The reported state is the process state, not the controller state.
        tunnelInfo.state = getTunnelProcessState();
        if (tunnelManager != null) {
            TunnelStatusInfo jniTunnelInfo = tunnelManager.getTunnelStatusInfo();
            tunnelInfo.correlationId = jniTunnelInfo.getCorrelationId();
            tunnelInfo.serverId = jniTunnelInfo.getServerId();
            tunnelInfo.tenantId = jniTunnelInfo.getTenantId();
            // Native times are in seconds and converted to milliseconds for Date; for example 90
            // seconds becomes Date(90000).
            tunnelInfo.connectTime = new Date(TimeUnit.SECONDS.toMillis(jniTunnelInfo.getConnectTime()));
            tunnelInfo.packetsSent = jniTunnelInfo.getTotalPacketsSent();
            tunnelInfo.bytesSent = jniTunnelInfo.getTotalBytesSent();
            tunnelInfo.lastSentTime = new Date(TimeUnit.SECONDS.toMillis(jniTunnelInfo.getLastTrafficSentTime()));
            tunnelInfo.packetsReceived = jniTunnelInfo.getTotalPacketsRecv();
            tunnelInfo.bytesReceived = jniTunnelInfo.getTotalBytesRecv();
            tunnelInfo.lastReceivedTime = new Date(TimeUnit.SECONDS.toMillis(jniTunnelInfo.getLastTrafficRecvTime()));
            tunnelInfo.packetsDropped = jniTunnelInfo.getTotalPacketsDropped();
            tunnelInfo.bytesDropped = jniTunnelInfo.getTotalBytesDropped();
            tunnelInfo.lastDroppedTime = new Date(TimeUnit.SECONDS.toMillis(jniTunnelInfo.getLastTrafficDroppedTime()));
            tunnelInfo.lastDpdRtt = jniTunnelInfo.getLastDpdRtt();
            tunnelInfo.lastDpdTime = new Date(TimeUnit.SECONDS.toMillis(jniTunnelInfo.getLastDpdTime()));
            tunnelInfo.tunnelLocalIp = jniTunnelInfo.getTunnelLocalIpAddr();
            tunnelInfo.bearerLocalIp = jniTunnelInfo.getBearerLocalIpAddr();
            tunnelInfo.bearerRemoteIp = jniTunnelInfo.getBearerRemoteIpAddr();
        }
        return tunnelInfo;

    }

    @Override
    public boolean isWakeAlarmFrequencyCompatible(int frequency) {

        // Delegates the compatibility decision entirely to the native tunnel manager.
        return tunnelManager.isWakeAlarmFrequencyCompatible(frequency);

    }

    
    /**
     * Returns the binder matching the action the client binds with.
     */
    @Override
    public IBinder onBind(Intent intent) {

        BscpLog.logInfo(this.tag, "onBind: " + intent.getAction());
        String action = intent.getAction();
        // The system VPN interface action gets the VpnService binder, the control action gets the
        // control binder, and any other action gets null, which refuses the bind.
        switch (action) {

            case VpnService.SERVICE_INTERFACE:
                return super.onBind(intent);

            case "com.garrobex.enterprise.p2e.net.IBscpVpnCtrl":
                return binder;

            default:
                return null;
        }
    }

    @Override
    public void onCreate() {

        BscpLog.logInfo(tag, "onCreate()");

    }

    @Override
    public void onDestroy() {

        BscpLog.logInfo(tag, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        BscpLog.logInfo(tag, "onLowMemory()");

    }
    
    @Override
    public void onRebind(Intent intent) {

        BscpLog.logInfo(tag, "onRebind");
        super.onRebind(intent);

    }

    @Override
    public void onRevoke() {

        BscpLog.logInfo(tag, "onRevoke");
        // Only posts message code 17 to the lifecycle handler; the tunnel is not stopped here.
        LifecycleManager.getLifecycleImpl().handler.sendEmptyMessage(17);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        super.onStartCommand(intent, flags, startId);
        // A START_STICKY restart can deliver a null intent, so the action is read only when an
        // intent exists.
        String action = (intent != null) ? intent.getAction() : null;
        BscpLog.logInfoWithArg(tag, "onStartCommand %", action != null ? action : "(none)");
        // Message code 18 is posted on every start command, whatever the action.
        LifecycleManager.getLifecycleImpl().handler.sendEmptyMessage(18);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;

    }

    @Override
    public boolean onUnbind(Intent intent) {

        BscpLog.logInfo(tag, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onWakeAlarmFired(int alarmId) {

        BscpLog.logInfo(tag, "onWakeAlarmFired: " + alarmId);
        if (tunnelManager != null) {
            // The alarm id is forwarded unchanged to the native manager.
            tunnelManager.onWakeAlarmNotify(alarmId);
        }

    }

    public Context getAppContext() {

        return getApplicationContext();

    }

    public Service getService() {

        return this;

    }

    @Override
    public void updateForegroundNotification() {

        final Service service = getService();
        if (null == service) {
            BscpLog.logInfo(tag, "service=null. Not updating foreground notification.");
            return;
        }

        // The read lock keeps startForeground and stopForeground from running while the flag is
        // checked and the notification is posted, so a refresh cannot follow a completed stop.
        stateLock.readLock().lock();
        try {
            if (!isForeground) {
                //we don't need to be running in the foreground state, so don't update the
                //notification
                return;
            }

            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            // refresh the status text of the notification
            updateNotificationStatusText(service);

            // Id 1 matches the id used by startForeground, so this replaces the foreground
            // notification instead of adding a second one.
            notificationManager.notify(1, BscpNotificationsManager.getInstance().serviceBuilder.build());
        } finally {
            stateLock.readLock().unlock();
        }
        BscpLog.logDebug(tag, "Updated foreground notification.");

    }

    public void startComplete(final boolean success, final String status) {

        BscpLog.logInfo(tag, "startComplete: connected = " + success + ", msg = " + status);
        // The success flag and status message go to the lifecycle unchanged.
        LifecycleManager.getLifecycleImpl().onTunnelConnectAttemptComplete(success,status);

    }

    public void stopComplete(final String status) {

        BscpLog.logInfo(tag, "stopComplete: msg = " + status);
        LifecycleManager.getLifecycleImpl().onTunnelDisconnectAttemptComplete(status);

    }

    /**
     * notify tunnel goes into DPD time
     */
    public void tunnelMaintenance() {

        BscpLog.logInfo(tag, "tunnel maintenance");
        LifecycleImpl lifecycle = LifecycleManager.getLifecycleImpl();
        // Message code 11 is sent with no arguments.
        Message msg = lifecycle.handler.obtainMessage(11);
        lifecycle.handler.sendMessage(msg);

    }

    /**
     * notify the upper layer the tunnel state has change
     * @param oldStateVal old state
     * @param newStateVal new state
     */
    public void tunnelStateChange(final int oldStateVal, final int newStateVal) {

        // Incoming values are ordinals into TunnelState.values(); an out-of-range value throws
        // before any message is sent.
        TunnelState[] states = TunnelState.values();
        TunnelState oldState = states[oldStateVal];
        TunnelState newState = states[newStateVal];

        BscpLog.logInfoWithArgs(tag, "newState: %, oldState: %", newState.name(), oldState.name());

        LifecycleImpl lifecycle = LifecycleManager.getLifecycleImpl();
        Message msg = lifecycle.handler.obtainMessage(8);
        // The message carries each state's code field, not its ordinal, so the handler receives
        // the codes defined on TunnelState.
        msg.arg1 = oldState.code;
        msg.arg2 = newState.code;
        lifecycle.handler.sendMessage(msg);

    }

    /**
     * notify the upper layer the bearer has changed
     * @param localIp local IP address
     * @param remoteIp remote IP address
     */
    public void activeBearerChange(final String localIp, final String remoteIp) {

        BscpLog.logInfoWithArgs(tag, "bearer update: local IP: %, remote IP %", localIp, remoteIp);
        LifecycleImpl lifecycle = LifecycleManager.getLifecycleImpl();
        Message msg = lifecycle.handler.obtainMessage(9);
        // The addresses travel in a Bundle under the keys "localIpAddr" and "remoteIpAddr".
        Bundle bearerDetails = new Bundle();
        bearerDetails.putString("localIpAddr",localIp);
        bearerDetails.putString("remoteIpAddr",remoteIp);
        msg.setData(bearerDetails);
        lifecycle.handler.sendMessage(msg);

    }

    public void setUnderlyingBearerNetwork(final Builder builder, final String localIp, final String remoteIp) {

        BscpLog.logInfoWithArgs(tag, "set bearer network: local IP: %, remote IP %", localIp, remoteIp);

        try {
            final Context context = getApplicationContext();

            // A literal IP address is parsed without a lookup; a failure to resolve is caught
            // below and leaves the builder unchanged.
            InetAddress inetAddr = InetAddress.getByName(localIp);
            // The network is matched by the local address, so the VPN is tied to the interface
            // carrying that address.
            Network network = NetworkManager.findNetworkByAddress(context, inetAddr);

            if (network != null) {
                // Pinning a single underlying network makes the system report that network's
                // properties for the VPN.
                builder.setUnderlyingNetworks(new Network[]{network});

                // network is non-metered unless it lacks the NET_CAPABILITY_NOT_METERED capability
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities capabilities;
                String meteredPrefix;
                // The log prefix is empty, reading "metered", only when capabilities are available
                // and lack NET_CAPABILITY_NOT_METERED; a missing manager or missing capabilities
                // logs "not metered".
                if (connectivityManager != null
                        && (capabilities = connectivityManager.getNetworkCapabilities(network)) != null
                        && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                    meteredPrefix = "";
                } else {
                    meteredPrefix = "not ";
                }
                BscpLog.logInfoWithArg(tag, "set bearer network: transport is %metered", meteredPrefix);
                builder.setMetered(false);

            } else {

                // Without a matching network the builder keeps whatever underlying networks it
                // already had.
                BscpLog.writeLog(android.util.Log.WARN, tag, "set bearer network: no network found for given local address");
            }

        } catch (UnknownHostException e) {

            BscpLog.writeLog(android.util.Log.WARN, tag, "set bearer network: local address not resolvable: " + e.getMessage());
        }

    }

    public Intent prepareVpnService(final String profileName, boolean force) {

        BscpLog.logInfo(tag, "prepare (non-Knox)");
        // Returns null when this app already holds VPN consent, otherwise the system consent
        // intent.
        return VpnService.prepare(getApplicationContext());
    }

    public final void launchVpnPrepareIntent(final Intent prepareIntent) {

        final Context context = getApplicationContext();

        Intent launchActivity = new Intent();
        // An explicit component is used so only the consent activity receives the prepare intent.
        launchActivity.setClass(context, VpnPrepareIntentActivity.class);

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an application
        // context, not from an activity.
        launchActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        launchActivity.putExtra("prepareIntent", prepareIntent);

        BscpLog.logInfo(tag, "Launching VpnPrepareIntentActivity Intent");

        // In the background the activity is offered through a startup notification instead of
        // being started directly.
        if (BscpNotificationsManager.isAppInBackground(context)) {
            BscpLog.logInfo(tag, "launchVpnPrepareIntent: displaying notification to start VpnPrepareIntentActivity");
            BscpNotificationsManager.getInstance().postStartupNotification(context, launchActivity);
        } else {
            BscpLog.logInfo(tag, "launchVpnPrepareIntent: directly starting VpnPrepareIntentActivity");
            context.startActivity(launchActivity);
        }
    }

    public final PrivateKeyType toPrivateKeyType(final PrivateKeyFormat pkFormat) {

        PrivateKeyType pkType;

        // Two formats map to a matching type; KNOX_KEYSTORE and any unlisted format give UNKNOWN,
        // and only the unlisted case is logged.
        switch (pkFormat) {
            case ANDROID:
                pkType = PrivateKeyType.ANDROID;
                break;
            case KNOX:
                pkType = PrivateKeyType.KNOX;
                break;
            case KNOX_KEYSTORE:
                pkType = PrivateKeyType.UNKNOWN;
                break;
            default:
                pkType = PrivateKeyType.UNKNOWN;
                BscpLog.writeLog(android.util.Log.WARN, tag, "Unrecognized PrivateKeyFormat");
                break;
        }

        return pkType;
    }

    public final void updateNotificationStatusText(Service service) {

        BscpNotificationsManager notificationManager =
                BscpNotificationsManager.getInstance();

        // Connected text is chosen only when the controller state is exactly kRunning; every other
        // state shows the disconnected text.
        String statusMessage = (getTunnelState() == TunnelState.kRunning) ?
                service.getString(R.string.bscp_notify_desc_connected) : 
                    service.getString(R.string.bscp_notify_desc_disconnected);

        // When this flag on the notifications manager is set, the builder text is left as it is.
        if (! notificationManager.isBlackBerry) {

            NotificationCompat.Builder notificationBuilder = notificationManager.serviceBuilder;
            // The text is truncated with NotificationCompat's length limit and stored straight
            // into the shared builder that startForeground and updateForegroundNotification build
            // from.
            notificationBuilder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(statusMessage);

        }
    }

    public final void applyAppRouting(final IConfigManager configMgr, final Builder builder) {

        boolean allowAppEnabled = configMgr.getBoolean(IConfigManager.ConfigKeys.ALLOWED_APPS_ENABLED);
        boolean disallowAppEnabled = configMgr.getBoolean(IConfigManager.ConfigKeys.DISALLOWED_APPS_ENABLED);

        Set<String> allowApps = configMgr.getStringSet(IConfigManager.ConfigKeys.ALLOWED_APPS);
        Set<String> disallowApps = configMgr.getStringSet(IConfigManager.ConfigKeys.DISALLOWED_APPS);

        // The four branches cover every combination of the two flags, so exactly one runs; for
        // example allowed=false and disallowed=true applies only the disallowed list.
        if (disallowAppEnabled && !allowAppEnabled) {
            // An enabled but empty or missing list only logs a warning and adds no packages.
            if (disallowApps != null && !disallowApps.isEmpty()) {
                BscpLog.logDebug(tag, "disallowed apps specified.");
                for (String p : disallowApps) {
                    disallowApplicationPackage(builder, p);
                }
            } else {
                BscpLog.writeLog(android.util.Log.WARN, tag, "disallowed apps not specified.");
            }
        } else if (allowAppEnabled && !disallowAppEnabled) {
            if (allowApps != null && !allowApps.isEmpty()) {
                BscpLog.logDebug(tag, "allowed apps specified.");
                for (String p : allowApps) {
                    allowApplicationPackage(builder, p);
                }
            } else {
                BscpLog.writeLog(android.util.Log.WARN, tag, "allowed apps not specified.");
            }
        } else if (!allowAppEnabled && !disallowAppEnabled) {

            BscpLog.logDebug(tag, "neither allowed nor disallowed apps enabled. Using default disallowed apps.");
            setDefaultDisallowedApps(builder);

        } else if (allowAppEnabled && disallowAppEnabled) {

            BscpLog.logError(tag, "Unsupported configuration: both allowed and disallowed apps enabled. Falling back to default disallowed apps.");
            setDefaultDisallowedApps(builder);

        }
    }

    public void setDefaultDisallowedApps(final Builder builder) {

        // Mobile fusion packages are added first, then the always-disallowed list; each goes
        // through disallowApplicationPackage, so absent packages are skipped.
        for (String packageName : MOBILE_FUSION_PACKAGES) {
            disallowApplicationPackage(builder, packageName);
        }
        for (String packageName : ALWAYS_DISALLOWED_PACKAGES) {
            disallowApplicationPackage(builder, packageName);
        }

    }

    public void allowApplicationPackage(final Builder builder, final String packageName) {

        try {
            // A package that is not installed throws NameNotFoundException, which is logged so one
            // missing package does not abort connect.
            builder.addAllowedApplication(packageName);
            BscpLog.logInfoWithArg(tag, "% will use vpn", packageName);
        } catch (PackageManager.NameNotFoundException nnfe) {
            BscpLog.logInfoWithArg(tag, "% not found; will not use vpn", packageName);
        }

    }

    public void disallowApplicationPackage(final Builder builder, final String packageName) {

        try {
            // As with allowed packages, a missing package is only logged and routing continues for
            // the rest of the list.
            builder.addDisallowedApplication(packageName);
            BscpLog.logInfoWithArg(tag, "% will bypass vpn", packageName);
        } catch (PackageManager.NameNotFoundException nnfe) {
            BscpLog.logInfoWithArg(tag, "% not found; will not bypass vpn", packageName);
        }

    }

    public boolean protectSocket(final int socket) {

        // protect keeps this socket's traffic out of the VPN so the tunnel's own connection does
        // not loop back into it.
        boolean result = protect(socket);
        if (!result && this.correlationId == null) {
            // outside an initialized tunnel a failed protect is reported as success
            BscpLog.logInfo(tag, "Protect attempt outside of initialized tunnel treated as successful");
            result = true;
        }

        return result;
    }

    public boolean protectSocket(final Socket socket) {

        // Same rule as the descriptor overload, applied to a java.net.Socket.
        boolean result = protect(socket);
        if (!result && this.correlationId == null) {
            // outside an initialized tunnel a failed protect is reported as success
            BscpLog.logInfo(tag, "Protect attempt outside of initialized tunnel treated as successful");
            result = true;
        }

        return result;
    }

    @Override
    public void startForeground() {

        final Service service = getService();
        if (null == service) {
            BscpLog.logInfo(tag, "service=null. Not changing foreground state.");
            return;
        }
        BscpLog.logInfo(tag, "Making service run in foreground state.");
        // The write lock excludes updateForegroundNotification while the notification is built and
        // the flag changes.
        stateLock.writeLock().lock();
        try {
            // refresh the status text of the notification
            updateNotificationStatusText(service);
            // Android 14 and later require a foreground service type, so the system-exempted type
            // is passed there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                service.startForeground(1, BscpNotificationsManager.getInstance().serviceBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                service.startForeground(1, BscpNotificationsManager.getInstance().serviceBuilder.build());
            }
            // Set only after startForeground succeeds; a SecurityException leaves the flag
            // unchanged.
            isForeground = true;
        } catch (SecurityException e) {
            BscpLog.logWithThrowable(android.util.Log.WARN, tag, "Error starting foreground service", e);
        } finally {
           stateLock.writeLock().unlock();
        }
    }

    @Override
    public void stopForeground() {

        final Service service = getService();
        if (null == service) {
            BscpLog.logInfo(tag, "service=null. Not changing foreground state.");
            return;
        }
        BscpLog.logInfo(tag, "Removing service from foreground state.");
        stateLock.writeLock().lock();
        try {
            // STOP_FOREGROUND_DETACH leaves the notification shown but no longer tied to the
            // service.
            service.stopForeground(Service.STOP_FOREGROUND_DETACH);
            // Cleared under the write lock, so a later updateForegroundNotification skips posting.
            isForeground =false;
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    public CertKeyManager getCertKeyManager() {
        Context context = getApplicationContext();
        CertKeyManager certKeyManager;
        try {
            // Returns null instead of throwing when the client is not configured, so callers must
            // check for null.
            certKeyManager = ConfigManagerFactory.getConfigManager(context).getCertKeyManager(context);
        } catch (NotConfiguredException e) {
            BscpLog.logErrorWithThrowable(tag,"client is not configured", e);
            certKeyManager = null;
        }

        return certKeyManager;
    }

    public BscpVpnService() {

        // The native manager is created first and given this service and a new WakeAlarmManager;
        // the returned handle is then attached to the Java wrapper.
        long nativeHandle = bscpJNI.new_AndroidTunnelManager(this, new WakeAlarmManager(this), "1.27.0.1040");
        tunnelManager = new AndroidTunnelManager();
        // ownsNative marks the Java wrapper as the owner of the native handle created above.
        tunnelManager.ownsNative = true;
        // The wrapper uses this handle for all native calls, so it must be set before any method
        // of tunnelManager is used.
        tunnelManager.nativePtr = nativeHandle;

        // Created last; no method that locks it can run before the constructor returns.
        stateLock = new ReentrantReadWriteLock();
    }
}
