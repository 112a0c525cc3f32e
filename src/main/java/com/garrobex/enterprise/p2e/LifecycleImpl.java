/*
 * Drives one tunnel through a chain of asynchronous steps. evaluateState loads the configuration
 * and binds the VPN service, onServiceConnected asks for VPN consent, onVpnPrepareResult asks for
 * key access, onCertKeyPermissionCheckComplete calls connect, and onTunnelConnectAttemptComplete
 * ends the attempt. attemptInProgress and correlationId gate evaluateState, so only one attempt or
 * tunnel instance exists at a time. Failures go through endAttempt, which schedules evaluateState
 * again after RETRY_DELAY_MS while the tunnel is wanted. A reconnect is a disconnect whose
 * completion callback evaluates the state again.
 */
package com.garrobex.enterprise.p2e;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.configuration.exceptions.NotConfiguredException;
import com.garrobex.enterprise.p2e.exceptions.BscpException;
import com.garrobex.enterprise.p2e.net.BscpVpnService;
import com.garrobex.enterprise.p2e.net.IBscpVpnControl;
import com.garrobex.enterprise.p2e.net.NetworkBroadcastReceiver;
import com.garrobex.enterprise.p2e.net.NetworkInformationManager;
import com.garrobex.enterprise.p2e.net.TunnelState;
import com.garrobex.enterprise.p2e.net.TunnelStatusDetailInfo;
import com.garrobex.enterprise.p2e.net.VpnServiceFactory;
import com.garrobex.enterprise.p2e.security.CertKeyPermissionResult;
import com.garrobex.enterprise.p2e.security.CertKeyType;
import com.garrobex.enterprise.p2e.util.BscpLog;

import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

/**
 * The tunnel lifecycle. All of its work runs on this thread through handler: configuration, the
 * VPN service, VPN consent, key access, connect, and the events that retry, reconnect or
 * disconnect. LifecycleManager builds the handler and the locks.
 */
public class LifecycleImpl extends HandlerThread implements ServiceConnection {
    private static final String TAG = "BSCP/LifecycleImpl";

    /**
     * Wait before a failed attempt is tried again.
     */
    public static final long RETRY_DELAY_MS = 30000L;

    /**
     * Every entry point posts to this handler, so it must be set before any of them is called.
     */
    public Handler handler;
    /**
     * Routes the handler's messages to handleMessage, where msg.what selects the event.
     */
    public final Handler.Callback handlerCallback = this::handleMessage;
    /**
     * Held for at most 60000 ms while evaluateState runs, and released in its finally block.
     */
    public PowerManager.WakeLock evaluateStateWakeLock;
    /**
     * Held for at most 60000 ms around the service's foreground start and connect.
     */
    public PowerManager.WakeLock connectWakeLock;
    /**
     * Held for at most 60000 ms around the service's disconnect call.
     */
    public PowerManager.WakeLock disconnectWakeLock;
    /**
     * Acquired when the state enters kRunning and released when it leaves kRunning, so acquires
     * and releases pair with those transitions.
     */
    public WifiManager.WifiLock wifiLock;

    /**
     * The tunnel is wanted: set by startLifecycle, cleared when the VPN is revoked.
     */
    public volatile boolean tunnelEnabled = false;
    /**
     * Set once by registerReceivers and not cleared in this class, so later calls register
     * nothing.
     */
    public boolean receiversRegistered = false;
    /**
     * Volatile because getTunnelStatusDetailInfo reads it from the caller's thread. It is set when
     * the service binds and nulled when the service disconnects.
     */
    public volatile IBscpVpnControl vpnControl;
    /**
     * True once bindService succeeded, so evaluateState does not bind again while
     * onServiceConnected is pending.
     */
    public boolean bindRequested = false;
    /**
     * From the start of an attempt until it connects or fails.
     */
    public boolean attemptInProgress = false;
    /**
     * Set by reconnect until the disconnect completes. onTunnelDisconnectAttemptComplete then
     * clears it and evaluates the state, which starts the new attempt.
     */
    public boolean reconnectPending = false;
    /**
     * The configuration the current attempt connects with. onConfigurationChanged and
     * onPackageAdded compare new input against it.
     */
    public IConfigManager runningConfig;
    /**
     * The profile of the current attempt. It is passed to the service for consent, instance
     * initialization and finalization.
     */
    public String profileName;
    /**
     * Set while a tunnel instance is initialized in the service.
     */
    public String correlationId;
    /**
     * Volatile because getTunnelStatusDetailInfo reads it outside the handler when no service is
     * bound. It is written only in onTunnelStateChanged.
     */
    public volatile TunnelState state = TunnelState.kUninitialized;
    /**
     * The lifecycle's own part of the status; the service's detail adds the tunnel's.
     */
    public final TunnelStatusDetailInfo status = new TunnelStatusDetailInfo();

    public LifecycleImpl() {
        super("LifecycleImpl");
    }

    public Context getContext() {
        // Depends on the static P2eApplication.instance being set before the lifecycle runs.
        return P2eApplication.instance.getApplicationContext();
    }

    public boolean isTunnelEnabled() {
        return tunnelEnabled;
    }

    /**
     * The tunnel is wanted: registers the shared receivers once and evaluates the state; an
     * attempt that waits for a consent or key answer asks for it again.
     */
    public void startLifecycle() {
        BscpLog.logInfo(TAG, "startLifecycle()");
        tunnelEnabled = true;
        // tunnelEnabled is set at once on the caller's thread, while registration and the state
        // checks are posted to the handler thread.
        handler.post(() -> {
            registerReceivers();
            // evaluateState below returns early in this case, because attemptInProgress is set, so
            // asking again is the only thing that resumes such an attempt.
            if (attemptInProgress && correlationId == null && vpnControl != null) {
                vpnControl.confirmVpnPermission(profileName);
            }
            evaluateState();
        });
    }

    /**
     * Second step of a launch: evaluates the state again once the launch has settled; the argument
     * keeps the tunnel wanted or not.
     */
    public void advanceLifecycle(boolean enable) {
        BscpLog.logInfo(TAG, "advanceLifecycle(" + enable + ")");
        // The flag is written on the caller's thread and read later by the posted evaluateState,
        // so a later call can override an earlier one before it runs.
        tunnelEnabled = enable;
        handler.post(this::evaluateState);
    }

    /**
     * The answer to the consent request. Like every callback, it is posted so it runs on the
     * handler thread.
     */
    public void onVpnPrepareResult(boolean granted) {
        handler.post(() -> {
            BscpLog.logInfo(TAG, "onVpnPrepareResult: " + granted);
            // Answers that arrive after the attempt was ended, failed or dropped by a service
            // disconnect are ignored.
            if (!attemptInProgress) {
                return;
            }
            // A refusal schedules no retry, so the next attempt waits for another event or for
            // startLifecycle.
            if (!granted) {
                status.prereqMet = false;
                endAttempt("VPN permission refused", false);
            } else if (vpnControl != null) {
                // The attempt stays in progress until onCertKeyPermissionCheckComplete continues
                // it or ends it.
                vpnControl.confirmCertificateKeySetAccess(
                        EnumSet.of(CertKeyType.BES_CLIENT_IDENTITY, CertKeyType.CIRRUS_IDENTITY));
            }
        });
    }

    public void onCertKeyPermissionCheckComplete(Map<CertKeyType, CertKeyPermissionResult> results) {
        handler.post(() -> {
            BscpLog.logInfo(TAG, "onCertKeyPermissionCheckComplete: " + results);
            if (!attemptInProgress) {
                return;
            }
            // EnumSet iterates in declaration order, so BES_CLIENT_IDENTITY is checked before
            // CIRRUS_IDENTITY. A type fails when it is not GRANTED and either it is DENIED or no
            // value in the map is DENIED. Example: {BES RETRY, CIRRUS DENIED} skips BES and ends
            // on CIRRUS with no retry. {BES RETRY, CIRRUS GRANTED} ends on BES with a retry. A
            // missing type gives null, which ends the attempt with no retry.
            for (CertKeyType type : EnumSet.of(CertKeyType.BES_CLIENT_IDENTITY, CertKeyType.CIRRUS_IDENTITY)) {
                CertKeyPermissionResult result = results.get(type);
                if (result != CertKeyPermissionResult.GRANTED
                        && (result == CertKeyPermissionResult.DENIED || !results.containsValue(CertKeyPermissionResult.DENIED))) {
                    status.prereqMet = false;
                    endAttempt("No access to key " + type, result == CertKeyPermissionResult.RETRY);
                    return;
                }
            }
            // prereqMet reaches the status screens through getTunnelStatusDetailInfo.
            status.prereqMet = true;
            connect();
        });
    }

    public void onTunnelConnectAttemptComplete(boolean success, String message) {
        handler.post(() -> {
            BscpLog.logInfo(TAG, "onTunnelConnectAttemptComplete: " + success + ", " + message);
            // Success clears attemptInProgress but keeps correlationId, so evaluateState stays
            // idle while the tunnel is up. No retry is due, so retryTime is cleared.
            if (success) {
                attemptInProgress = false;
                status.retryTime = null;
                status.statusMessage = message;
            } else {
                // A failed connect first finalizes the instance, which clears correlationId, and
                // then schedules a retry if the tunnel is still wanted.
                finalizeTunnel(true);
                endAttempt(message, true);
            }
        });
    }

    public void onTunnelDisconnectAttemptComplete(String message) {
        handler.post(() -> {
            BscpLog.logInfo(TAG, "onTunnelDisconnectAttemptComplete: " + message);
            status.statusMessage = message;
            // Clears correlationId and attemptInProgress, so the evaluateState of a pending
            // reconnect is not blocked.
            finalizeTunnel(false);
            // Only a disconnect started by reconnect evaluates again. A revoke disconnects with
            // reconnectPending false, so nothing restarts.
            if (reconnectPending) {
                reconnectPending = false;
                evaluateState();
            }
        });
    }

    /**
     * The status every screen shows: the bound service's tunnel detail with the lifecycle's part.
     */
    public TunnelStatusDetailInfo getTunnelStatusDetailInfo() {
        // Read once into a local, because onServiceDisconnected may null the volatile field
        // between the check and the call.
        IBscpVpnControl control = vpnControl;
        TunnelStatusDetailInfo info;
        if (control != null) {
            info = control.getTunnelStatusDetailInfo();
        } else {
            // Without a service, only the last state seen is known, and the tunnel fields keep
            // their defaults.
            info = new TunnelStatusDetailInfo();
            info.state = state;
        }
        // The lifecycle's fields overwrite whatever the service put into info.
        info.statusMessage = status.statusMessage;
        info.profileName = profileName;
        info.attemptCount = status.attemptCount;
        info.attemptTime = status.attemptTime;
        info.retryCount = status.retryCount;
        info.retryTime = status.retryTime;
        info.prereqMet = status.prereqMet;
        info.dismissed = status.dismissed;
        info.loginTime = status.loginTime;
        info.logoutTime = status.logoutTime;
        info.lastActivityTime = status.lastActivityTime;
        // lastActivityTime is assigned whenever loginTime is, so it is not null here. Example: a
        // login 300000 ms ago gives uptimeMillis 300000.
        if (info.state == TunnelState.kRunning && status.loginTime != null) {
            info.uptimeMillis = new Date().getTime() - status.loginTime.getTime();
            info.idleMillis = new Date().getTime() - status.lastActivityTime.getTime();
        }
        return info;
    }

    /**
     * Returning true marks every message as handled, including unknown codes that fall to the
     * default branch.
     */
    public final boolean handleMessage(Message msg) {
        BscpLog.logDebug(TAG, "handleMessage: " + msg.what);
        switch (msg.what) {
            case 3:
                onConfigurationChanged();
                break;
            case 2:
                // A network change while the tunnel is broken but not torn down: reconnect.
                if (correlationId != null && state == TunnelState.kBroken) {
                    reconnect();
                } else {
                    evaluateState();
                }
                break;
            case 4:
            case 16:
                // After a boot or an upgrade the process is new: the tunnel is wanted again.
                tunnelEnabled = true;
                registerReceivers();
                evaluateState();
                break;
            case 8:
                // arg1 and arg2 carry the old and new states as indexes into TunnelState.states.
                onTunnelStateChanged(TunnelState.states[msg.arg1], TunnelState.states[msg.arg2]);
                break;
            case 9:
                BscpLog.logInfoWithArgs(TAG, "bearer changed: local %, remote %",
                        msg.getData().getString("localIpAddr"), msg.getData().getString("remoteIpAddr"));
                break;
            case 11:
                if (vpnControl != null) {
                    vpnControl.updateForegroundNotification();
                }
                break;
            case 17:
                // Revoked by the user or another VPN: off until started again, consent to be asked.
                tunnelEnabled = false;
                status.prereqMet = false;
                // With no bound service or no instance, this only clears attemptInProgress.
                // Otherwise the service disconnects, and since reconnectPending stays false, the
                // completion callback does not evaluate again.
                disconnect();
                break;
            case 20:
                // msg.obj carries the added package's name.
                onPackageAdded((String) msg.obj);
                break;
            default:
                // User present, service start, background restriction, time change and
                // wake alarm: a chance to (re)try.
                evaluateState();
                break;
        }
        return true;
    }

    public void registerReceivers() {
        if (receiversRegistered) {
            return;
        }
        receiversRegistered = true;
        Context context = getContext();
        // The filters are built lazily in static fields of the receiver classes, so later
        // registrations reuse them.
        if (SystemBroadcastReceiver.intentFilter == null) {
            SystemBroadcastReceiver.intentFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            SystemBroadcastReceiver.intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        }
        context.registerReceiver(SystemBroadcastReceiver.INSTANCE, SystemBroadcastReceiver.intentFilter);
        if (PackageBroadcastReceiver.instance == null) {
            PackageBroadcastReceiver.instance = new PackageBroadcastReceiver();
        }
        // The package receiver supplies its own filter.
        context.registerReceiver(PackageBroadcastReceiver.instance, PackageBroadcastReceiver.instance.getIntentFilter());
        if (NetworkBroadcastReceiver.intentFilter == null) {
            NetworkBroadcastReceiver.intentFilter = new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
            NetworkBroadcastReceiver.intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        }
        context.registerReceiver(NetworkBroadcastReceiver.instance, NetworkBroadcastReceiver.intentFilter);
        NetworkInformationManager.getInstance().initialize(context);
    }

    /**
     * The current configuration, or null (and the status says so) when there is none.
     */
    public IConfigManager loadConfig() {
        // Only NotConfiguredException is turned into null; any other exception reaches the caller.
        try {
            return ConfigManagerFactory.getConfigManager(getContext());
        } catch (NotConfiguredException e) {
            status.statusMessage = "Not configured";
            return null;
        }
    }

    /**
     * Starts a connect attempt when the tunnel is wanted and none is under way or up.
     */
    public void evaluateState() {
        // Returns at once while the tunnel is not wanted, an attempt is running or an instance
        // exists, so repeated events do not start a second attempt.
        if (!tunnelEnabled || attemptInProgress || correlationId != null) {
            return;
        }
        // The acquire is timed: the lock drops after 60000 ms if it is not released. The finally
        // block releases it on every path, including the early returns.
        evaluateStateWakeLock.acquire(60000L);
        try {
            IConfigManager config = loadConfig();
            // A missing or invalid configuration starts no attempt and schedules no retry. The
            // next event or configuration change tries again.
            if (config == null) {
                return;
            }
            if (!config.validateConfig()) {
                status.statusMessage = "Configuration is not valid";
                return;
            }
            runningConfig = config;
            profileName = config.getString(IConfigManager.ConfigKeys.PROFILE_NAME);
            // The attempt now stays in progress until endAttempt, finalizeTunnel, disconnect, a
            // successful connect or a service disconnect clears it.
            attemptInProgress = true;
            status.attemptCount++;
            status.attemptTime = new Date();
            status.retryTime = null;
            status.statusMessage = "Connecting";
            BscpLog.logInfoWithArg(TAG, "evaluateState: connect attempt for \"%\"", profileName);
            // A bound service goes straight to the consent step. Otherwise the service is started
            // and bound, and onServiceConnected asks for consent. While a bind is pending, nothing
            // more is done here.
            if (vpnControl != null) {
                vpnControl.confirmVpnPermission(profileName);
            } else if (!bindRequested) {
                Intent intent = new Intent(getContext(), VpnServiceFactory.getServiceClass(config.getVpnType()));
                intent.setAction("com.garrobex.enterprise.p2e.net.IBscpVpnCtrl");
                // Started as well as bound, so the service does not depend on the binding alone to
                // keep running.
                getContext().startService(intent);
                bindRequested = getContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
                // A false result means no connection will come, so the attempt ends and is retried
                // after RETRY_DELAY_MS.
                if (!bindRequested) {
                    endAttempt("VPN service unavailable", true);
                }
            }
        } catch (BscpException e) {
            // A BscpException from the configuration or the service lookup ends the attempt
            // without a retry.
            endAttempt("VPN service not found: " + e.getMessage(), false);
        } finally {
            evaluateStateWakeLock.release();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Only a BscpVpnControlBinder yields a control object. Any other binder counts as a failed
        // bind: the bind can be requested again, and a retry is scheduled.
        handler.post(() -> {
            BscpLog.logInfo(TAG, "onServiceConnected: " + name);
            if (!(binder instanceof BscpVpnService.BscpVpnControlBinder)) {
                bindRequested = false;
                endAttempt("VPN service did not bind", true);
                return;
            }
            vpnControl = ((BscpVpnService.BscpVpnControlBinder) binder).getVpnControl();
            // An attempt that began while binding resumes at the consent step. With no attempt,
            // the service just stays bound.
            if (attemptInProgress) {
                vpnControl.confirmVpnPermission(profileName);
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        handler.post(() -> {
            BscpLog.logInfo(TAG, "onServiceDisconnected: " + name);
            vpnControl = null;
            bindRequested = false;
            // The transition to kUninitialized is reported first, so a running tunnel releases the
            // Wi-Fi lock and broadcasts the loss before the instance and the attempt are dropped.
            // No retry is scheduled here.
            onTunnelStateChanged(state, TunnelState.kUninitialized);
            correlationId = null;
            attemptInProgress = false;
        });
    }

    /**
     * Consent and keys are granted: initializes the tunnel instance and connects.
     */
    public void connect() {
        // The control object is used as the BscpVpnService itself for the instance, foreground and
        // connect calls.
        BscpVpnService service = (BscpVpnService) vpnControl;
        // A fresh random id per connect ties this tunnel instance to its later finalization.
        String id = UUID.randomUUID().toString();
        if (!service.initializeTunnelInstance(profileName, id)) {
            // Consent is asked again; its answer resumes the attempt.
            return;
        }
        // Set only after the instance exists. From here, evaluateState is blocked until
        // finalizeTunnel clears the id.
        correlationId = id;
        connectWakeLock.acquire(60000L);
        try {
            service.startForeground();
            // A BscpException from the foreground start or the connect is handled like a failed
            // connect: the instance is finalized and a retry is scheduled.
            service.connect(runningConfig);
        } catch (BscpException e) {
            BscpLog.logErrorWithThrowable(TAG, "connect failed", e);
            finalizeTunnel(true);
            endAttempt(e.getMessage(), true);
        } finally {
            connectWakeLock.release();
        }
    }

    public void disconnect() {
        // Without a service or an instance there is nothing to tear down, so only the attempt flag
        // is cleared.
        if (vpnControl == null || correlationId == null) {
            attemptInProgress = false;
            return;
        }
        disconnectWakeLock.acquire(60000L);
        try {
            // The tunnel is finalized in onTunnelDisconnectAttemptComplete, not here.
            vpnControl.disconnect();
        } finally {
            disconnectWakeLock.release();
        }
    }

    public void finalizeTunnel(boolean failedConnect) {
        // failedConnect is true after a failed connect and false after a disconnect.
        if (vpnControl != null && correlationId != null) {
            vpnControl.stopForeground();
            ((BscpVpnService) vpnControl).finalizeTunnelInstance(profileName, correlationId, failedConnect);
        }
        // Cleared even without a service, so evaluateState can start the next attempt.
        correlationId = null;
        attemptInProgress = false;
    }

    /**
     * Records a failed or refused attempt; a failure that may pass is tried again later.
     */
    public void endAttempt(String reason, boolean retry) {
        BscpLog.logInfoWithArg(TAG, "attempt ended: %", reason);
        attemptInProgress = false;
        status.statusMessage = reason;
        // Retries happen only while the tunnel is wanted, so a revoke or advanceLifecycle(false)
        // stops the chain. Example: a failure sets retryTime 30000 ms ahead, posts evaluateState
        // for that moment and adds one to retryCount.
        if (retry && tunnelEnabled) {
            status.retryCount++;
            status.retryTime = new Date(new Date().getTime() + RETRY_DELAY_MS);
            // Posted retries are not cancelled. A retry that finds an attempt running or an
            // instance up returns at once in evaluateState.
            handler.postDelayed(this::evaluateState, RETRY_DELAY_MS);
        }
    }

    public void onTunnelStateChanged(TunnelState oldState, TunnelState newState) {
        BscpLog.logInfoWithArgs(TAG, "tunnel state % -> %", oldState.name(), newState.name());
        state = newState;
        status.lastActivityTime = new Date();
        // Only the edges into and out of kRunning act, so repeated kRunning reports do not acquire
        // the Wi-Fi lock twice.
        if (newState == TunnelState.kRunning && oldState != TunnelState.kRunning) {
            status.loginTime = status.lastActivityTime;
            wifiLock.acquire();
            onConnectivityChanged(true);
            requestPrompts();
        } else if (oldState == TunnelState.kRunning && newState != TunnelState.kRunning) {
            status.logoutTime = status.lastActivityTime;
            wifiLock.release();
            onConnectivityChanged(false);
        }
    }

    public void onConnectivityChanged(boolean connected) {
        // The broadcast carries the combined status, built after state was updated.
        BroadcastSender.sendConnectivityChanged(getContext(), getTunnelStatusDetailInfo(), connected);
        if (vpnControl != null) {
            vpnControl.updateForegroundNotification();
        }
    }

    /**
     * Once connected: the battery optimization and full-screen prompts, each while it applies.
     */
    public void requestPrompts() {
        SharedPreferences general = getContext().getSharedPreferences("General", Context.MODE_PRIVATE);
        // The battery prompt is raised on each connect until the app is exempt or the preference
        // is off. The full-screen prompt is raised only while the prompted flag is unset.
        if (!P2eApplication.isIgnoringBatteryOptimizations()
                && general.getBoolean("enableIgnoreBattOptPrompt", true)) {
            P2eApplication.requestIgnoreBatteryOptimizations();
        }
        if (!P2eApplication.canUseFullScreenIntent()
                && !general.getBoolean("fullScreenNoticationWasPrompted", false)) {
            P2eApplication.requestFullScreenPermission();
        }
    }

    /**
     * Reloads the configuration; a change that the running tunnel depends on reconnects it.
     */
    public void onConfigurationChanged() {
        // A missing configuration leaves a running tunnel as it is.
        IConfigManager config = loadConfig();
        if (config == null) {
            return;
        }
        // Only a tunnel instance reconnects on a change. Otherwise the new configuration just gets
        // a chance to start an attempt.
        if (correlationId != null && config.isConfigChanged(runningConfig)) {
            reconnect();
        } else {
            evaluateState();
        }
    }

    public void onPackageAdded(String packageName) {
        BscpLog.logInfoWithArg(TAG, "package added: %", packageName);
        // runningConfig is null until the first attempt begins, hence the check.
        if (correlationId != null && runningConfig != null && runningConfig.hasSetting(packageName)) {
            reconnect();
        }
    }

    public void reconnect() {
        BscpLog.logInfo(TAG, "reconnect");
        // A second request made while the first disconnect is under way is merged into it.
        if (reconnectPending) {
            return;
        }
        reconnectPending = true;
        // The new attempt starts from onTunnelDisconnectAttemptComplete once the disconnect
        // completes.
        disconnect();
    }
}
