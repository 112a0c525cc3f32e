// Stand-in for the native tunnel engine, the library p2e-android behind bscpJNI, which is not
// available here: a Robolectric shadow of bscpJNI, registered in robolectric.properties.
package com.garrobex.enterprise.p2e.stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.enterprise.p2e.AndroidTunnelManager;
import com.garrobex.enterprise.p2e.TunnelStatusInfo;
import com.garrobex.enterprise.p2e.bscpJNI;
import com.garrobex.enterprise.p2e.net.BscpVpnService;
import com.garrobex.enterprise.p2e.net.TunnelState;
import com.garrobex.enterprise.p2e.net.WakeAlarmManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * No gateway exists here: this engine opens no connection and carries no traffic. What it does
 * for real:
 * <ul>
 * <li>logging: lines appended to a file in the log directory, the level filter, a zip archive of
 * that directory, the ABI name of the JVM it runs on;</li>
 * <li>one state object per tunnel manager (handle to state), moved through the TunnelState
 * ordinals, reported to the BscpVpnService through its callbacks;</li>
 * <li>start: checks the identity key and certificate it is given, gives the VpnService.Builder a
 * tunnel address and a default route, picks the bearer's local address, schedules its keep-alive
 * with the WakeAlarmManager;</li>
 * <li>keep-alive: a running tunnel whose bearer is gone (the device has no active network)
 * breaks;</li>
 * <li>the status getters answer from that state (times in seconds since the epoch).</li>
 * </ul>
 * Start and stop finish on the main looper, as the real engine finishes on its own threads after
 * the call has returned; idle the main looper to let them complete.
 */
@Implements(bscpJNI.class)
public class ShadowBscpJNI {

    public static final String LOG_FILE_NAME = "p2e-native.log";
    /** Address this engine gives the tunnel interface (only handed to the builder). */
    public static final String TUNNEL_ADDRESS = "10.254.0.2";
    public static final int TUNNEL_PREFIX = 32;
    /** Used as the gateway address when the configuration names none. */
    public static final String NO_GATEWAY = "0.0.0.0";
    public static final int KEEPALIVE_ALARM_ID = 1;
    public static final int KEEPALIVE_INTERVAL_MINUTES = 10;
    public static final long KEEPALIVE_INTERVAL_MS = KEEPALIVE_INTERVAL_MINUTES * 60 * 1000L;
    public static final long KEEPALIVE_WINDOW_MS = 60 * 1000L;
    public static final long KEEPALIVE_WAKELOCK_MS = 30 * 1000L;

    private static final String TAG = "BSCP/Engine";
    private static final int INITIALIZED = TunnelState.kInitialized.ordinal();
    private static final int LOGIN_PENDING = TunnelState.kLoginPending.ordinal();
    private static final int LOGIN_FAILED = TunnelState.kLoginFailed.ordinal();
    private static final int RUNNING = TunnelState.kRunning.ordinal();
    private static final int BROKEN = TunnelState.kBroken.ordinal();
    private static final int LOGOUT_PENDING = TunnelState.kLogoutPending.ordinal();

    // ---- logging ----

    private static final Object logLock = new Object();
    private static File logDir;
    private static int logLevel = Log.INFO;

    @Implementation
    protected static void android_logging_initialize(String version, String dir, Object unused) {
        synchronized (logLock) {
            logDir = new File(dir);
            logDir.mkdirs();
        }
        writeLine(Log.INFO, TAG, "logging initialized, version " + version);
    }

    @Implementation
    protected static void android_write_log_line(int level, String tag, String msg) {
        writeLine(level, tag, msg);
    }

    @Implementation
    protected static void android_set_log_level(int level) {
        synchronized (logLock) {
            logLevel = level;
        }
    }

    /** Zips every file of the log directory into path; false if there is none or writing fails. */
    @Implementation
    protected static boolean android_create_log_archive(String path) {
        synchronized (logLock) {
            File[] files = (logDir == null) ? null : logDir.listFiles();
            if (files == null) {
                return false;
            }
            File archive = new File(path);
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
                byte[] buffer = new byte[8192];
                for (File file : files) {
                    if (!file.isFile() || file.equals(archive)) {
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            zip.write(buffer, 0, n);
                        }
                    }
                    zip.closeEntry();
                }
                return true;
            } catch (IOException e) {
                Log.w(TAG, "log archive failed: " + e);
                return false;
            }
        }
    }

    @Implementation
    protected static String android_get_abi_name() {
        String arch = System.getProperty("os.arch", "");
        switch (arch) {
            case "aarch64":
            case "arm64":
                return "arm64-v8a";
            case "amd64":
            case "x86_64":
                return "x86_64";
            case "x86":
            case "i386":
            case "i686":
                return "x86";
            case "arm":
                return "armeabi-v7a";
            default:
                return arch;
        }
    }

    /** One line: time, pid, level letter, tag, message; below the set level nothing is written. */
    private static void writeLine(int level, String tag, String msg) {
        synchronized (logLock) {
            if (level < logLevel) {
                return;
            }
            if (logDir == null) {
                Log.println(level, tag, msg);
                return;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                    .format(new Date());
            char letter = (level >= Log.VERBOSE && level <= Log.ASSERT) ? "VDIWEA".charAt(level - Log.VERBOSE) : '?';
            try (Writer out = new FileWriter(new File(logDir, LOG_FILE_NAME), true)) {
                out.write(time + " " + Process.myPid() + " " + letter + " " + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.w(TAG, "log write failed: " + e);
            }
        }
    }

    // ---- tunnel managers ----

    /** What AndroidTunnelManager.start was given, in its order. */
    public static final class StartRequest {
        public final String profileName;
        public final String configString;
        public final String cryptoString;
        public final String perimeterCert;
        public final String deviceUuid;
        public final VpnService.Builder builder;
        public final Object certKeyManager;
        public final String identityKeyData;
        public final String identityCertData;
        public final int identityKeyType;
        public final String cirrusKeyData;
        public final String cirrusCertData;
        public final int cirrusKeyType;
        public final String deviceType;
        public final String osVersion;
        public final String bearer;

        StartRequest(String profileName, String configString, String cryptoString, String perimeterCert,
                     String deviceUuid, VpnService.Builder builder, Object certKeyManager,
                     String identityKeyData, String identityCertData, int identityKeyType,
                     String cirrusKeyData, String cirrusCertData, int cirrusKeyType,
                     String deviceType, String osVersion, String bearer) {
            this.profileName = profileName;
            this.configString = configString;
            this.cryptoString = cryptoString;
            this.perimeterCert = perimeterCert;
            this.deviceUuid = deviceUuid;
            this.builder = builder;
            this.certKeyManager = certKeyManager;
            this.identityKeyData = identityKeyData;
            this.identityCertData = identityCertData;
            this.identityKeyType = identityKeyType;
            this.cirrusKeyData = cirrusKeyData;
            this.cirrusCertData = cirrusCertData;
            this.cirrusKeyType = cirrusKeyType;
            this.deviceType = deviceType;
            this.osVersion = osVersion;
            this.bearer = bearer;
        }
    }

    /** The state the status getters answer from; written under its lock, read without one. */
    private static final class Status {
        volatile String correlationId = "";
        volatile String serverId = "";
        volatile String tenantId = "";
        volatile long connectTime;
        volatile long lastDpdTime;
        volatile int lastDpdRtt;
        volatile String tunnelLocalIp = "";
        volatile String bearerLocalIp = "";
        volatile String bearerRemoteIp = "";
    }

    private static final class Tunnel {
        final BscpVpnService service;
        final WakeAlarmManager alarms;
        final long statusHandle;
        final Status status = new Status();
        int state = INITIALIZED;
        /** Raised by every start, stop and delete, so steps of an older request do nothing. */
        int generation;
        StartRequest request;

        Tunnel(BscpVpnService service, WakeAlarmManager alarms, long statusHandle) {
            this.service = service;
            this.alarms = alarms;
            this.statusHandle = statusHandle;
        }
    }

    private static final AtomicLong nextHandle = new AtomicLong(0x1000);
    private static final Map<Long, Tunnel> tunnels = new ConcurrentHashMap<>();
    private static final Map<Long, Status> statuses = new ConcurrentHashMap<>();

    /** What the tunnel manager at handle was last started with, or null. */
    public static StartRequest getStartRequest(long handle) {
        Tunnel t = tunnels.get(handle);
        if (t == null) {
            return null;
        }
        synchronized (t) {
            return t.request;
        }
    }

    @Implementation
    protected static long new_AndroidTunnelManager(Object service, Object wakeAlarmManager, String version) {
        long handle = nextHandle.getAndIncrement();
        long statusHandle = nextHandle.getAndIncrement();
        Tunnel t = new Tunnel((BscpVpnService) service, (WakeAlarmManager) wakeAlarmManager, statusHandle);
        statuses.put(statusHandle, t.status);
        tunnels.put(handle, t);
        writeLine(Log.DEBUG, TAG, "tunnel manager created, version " + version);
        return handle;
    }

    @Implementation
    protected static void delete_AndroidTunnelManager(long handle) {
        Tunnel t = tunnels.remove(handle);
        if (t != null) {
            synchronized (t) {
                t.generation++;
            }
            statuses.remove(t.statusHandle);
        }
    }

    @Implementation
    protected static void AndroidTunnelManager_start(long handle, AndroidTunnelManager wrapper,
            String profileName, String configString, String cryptoString, String perimeterCert,
            String deviceUuid, Object builder, Object certKeyManager,
            String identityKeyData, String identityCertData, int identityKeyType,
            String cirrusKeyData, String cirrusCertData, int cirrusKeyType,
            String deviceType, String osVersion, String bearer) {
        Tunnel t = tunnel(handle);
        int oldState;
        int generation;
        synchronized (t) {
            t.request = new StartRequest(profileName, configString, cryptoString, perimeterCert, deviceUuid,
                    (VpnService.Builder) builder, certKeyManager, identityKeyData, identityCertData, identityKeyType,
                    cirrusKeyData, cirrusCertData, cirrusKeyType, deviceType, osVersion, bearer);
            generation = ++t.generation;
            oldState = t.state;
            t.state = LOGIN_PENDING;
        }
        writeLine(Log.INFO, TAG, "start: profile " + profileName + ", bearer " + bearer);
        t.service.tunnelStateChange(oldState, LOGIN_PENDING);
        new Handler(Looper.getMainLooper()).post(() -> login(t, generation));
    }

    /** Second half of start: the login this engine can do without a gateway. */
    private static void login(Tunnel t, int generation) {
        StartRequest request;
        synchronized (t) {
            if (generation != t.generation) {
                return;
            }
            request = t.request;
        }
        String failure = checkIdentity(request);
        String localIp = null;
        String remoteIp = null;
        if (failure == null) {
            try {
                request.builder.addAddress(TUNNEL_ADDRESS, TUNNEL_PREFIX);
                request.builder.addRoute("0.0.0.0", 0);
                JSONObject config = parseConfig(request.configString);
                remoteIp = config.optString("gateway", NO_GATEWAY);
                localIp = bearerLocalAddress(t.service);
                Status s = t.status;
                synchronized (s) {
                    s.correlationId = UUID.randomUUID().toString();
                    s.serverId = config.optString("serverId", request.profileName);
                    s.tenantId = config.optString("tenantId", request.profileName);
                    s.connectTime = wallClockSeconds();
                    s.lastDpdTime = 0;
                    s.lastDpdRtt = 0;
                    s.tunnelLocalIp = TUNNEL_ADDRESS;
                    s.bearerLocalIp = localIp;
                    s.bearerRemoteIp = remoteIp;
                }
            } catch (RuntimeException e) {
                writeLine(Log.WARN, TAG, "tunnel set-up failed: " + e);
                failure = "tunnel set-up failed";
            }
        }
        synchronized (t) {
            if (generation != t.generation) {
                return;
            }
            t.state = (failure == null) ? RUNNING : LOGIN_FAILED;
        }
        if (failure != null) {
            writeLine(Log.WARN, TAG, "login failed: " + failure);
            t.service.tunnelStateChange(LOGIN_PENDING, LOGIN_FAILED);
            t.service.startComplete(false, failure);
            return;
        }
        writeLine(Log.INFO, TAG, "running: tunnel " + TUNNEL_ADDRESS + ", bearer " + localIp + " -> " + remoteIp);
        t.service.setUnderlyingBearerNetwork(request.builder, localIp, remoteIp);
        t.service.tunnelStateChange(LOGIN_PENDING, RUNNING);
        t.service.activeBearerChange(localIp, remoteIp);
        t.service.startComplete(true, "connected");
        t.alarms.createWakeAlarm(KEEPALIVE_ALARM_ID, KEEPALIVE_INTERVAL_MS, KEEPALIVE_WINDOW_MS, KEEPALIVE_WAKELOCK_MS);
    }

    /**
     * Seconds since the epoch by the host's wall clock, the clock the app's new Date() reads
     * (under Robolectric a direct System.currentTimeMillis() in app code reads the paused clock).
     */
    private static long wallClockSeconds() {
        return new Date().getTime() / 1000;
    }

    /** The identity key and certificate must be given, and the certificate must parse. */
    private static String checkIdentity(StartRequest request) {
        if (TextUtils.isEmpty(request.identityKeyData)) {
            return "no identity key";
        }
        if (TextUtils.isEmpty(request.identityCertData)) {
            return "no identity certificate";
        }
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(request.identityCertData.getBytes(StandardCharsets.US_ASCII)));
        } catch (CertificateException e) {
            return "identity certificate unreadable";
        }
        return null;
    }

    /** The configuration if it is a JSON object, else an empty one. */
    private static JSONObject parseConfig(String configString) {
        if (configString != null) {
            try {
                return new JSONObject(configString);
            } catch (JSONException e) {
                writeLine(Log.DEBUG, TAG, "configuration is not a JSON object");
            }
        }
        return new JSONObject();
    }

    /**
     * The bearer's local IPv4 address: the device's active network first, else the host's first
     * non-loopback interface, else the loopback address.
     */
    private static String bearerLocalAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = (cm == null) ? null : cm.getActiveNetwork();
        LinkProperties properties = (network == null) ? null : cm.getLinkProperties(network);
        if (properties != null) {
            for (LinkAddress address : properties.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress()) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            writeLine(Log.DEBUG, TAG, "interfaces unreadable: " + e.getMessage());
        }
        return "127.0.0.1";
    }

    @Implementation
    protected static void AndroidTunnelManager_stop(long handle, AndroidTunnelManager wrapper) {
        Tunnel t = tunnel(handle);
        int oldState;
        int generation;
        synchronized (t) {
            generation = ++t.generation;
            oldState = t.state;
            if (oldState == RUNNING) {
                t.state = LOGOUT_PENDING;
            }
        }
        writeLine(Log.INFO, TAG, "stop");
        t.alarms.cancelAllWakeAlarms();
        if (oldState == RUNNING) {
            t.service.tunnelStateChange(RUNNING, LOGOUT_PENDING);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            int from;
            synchronized (t) {
                if (generation != t.generation) {
                    return;
                }
                from = t.state;
                t.state = INITIALIZED;
            }
            if (from != INITIALIZED) {
                t.service.tunnelStateChange(from, INITIALIZED);
            }
            t.service.stopComplete("disconnected");
        });
    }

    @Implementation
    protected static boolean AndroidTunnelManager_isWakeAlarmFrequencyCompatible(long handle, AndroidTunnelManager wrapper,
                                                                               int minutes) {
        // The keep-alive can ride on the requested alarms only if they come no more often than it
        // runs.
        tunnel(handle);
        return minutes >= KEEPALIVE_INTERVAL_MINUTES;
    }

    /**
     * The keep-alive while running: with the bearer gone (no active network) the tunnel breaks,
     * else a dead-peer check (no peer here, so no round trip), then the next one.
     */
    @Implementation
    protected static void AndroidTunnelManager_onWakeAlarmNotify(long handle, AndroidTunnelManager wrapper, int alarmId) {
        Tunnel t = tunnel(handle);
        ConnectivityManager cm = (ConnectivityManager) t.service.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean bearerGone = cm.getActiveNetwork() == null;
        synchronized (t) {
            if (alarmId != KEEPALIVE_ALARM_ID || t.state != RUNNING) {
                writeLine(Log.DEBUG, TAG, "wake alarm " + alarmId + " ignored");
                return;
            }
            if (bearerGone) {
                t.state = BROKEN;
            }
        }
        if (bearerGone) {
            writeLine(Log.WARN, TAG, "keep-alive: no active network, tunnel broken");
            t.service.tunnelStateChange(RUNNING, BROKEN);
            return;
        }
        synchronized (t.status) {
            t.status.lastDpdTime = wallClockSeconds();
            t.status.lastDpdRtt = 0;
        }
        writeLine(Log.DEBUG, TAG, "keep-alive");
        t.service.tunnelMaintenance();
        t.alarms.createWakeAlarm(KEEPALIVE_ALARM_ID, KEEPALIVE_INTERVAL_MS, KEEPALIVE_WINDOW_MS, KEEPALIVE_WAKELOCK_MS);
    }

    @Implementation
    protected static int AndroidTunnelManager_getTunnelControllerState(long handle, AndroidTunnelManager wrapper) {
        Tunnel t = tunnel(handle);
        synchronized (t) {
            return t.state;
        }
    }

    @Implementation
    protected static int AndroidTunnelManager_getTunnelProcessState(long handle, AndroidTunnelManager wrapper) {
        Tunnel t = tunnel(handle);
        synchronized (t) {
            return t.state;
        }
    }

    /** The manager's own status object: it lives as long as the manager. */
    @Implementation
    protected static long AndroidTunnelManager_getTunnelStatusInfo(long handle, AndroidTunnelManager wrapper) {
        return tunnel(handle).statusHandle;
    }

    private static Tunnel tunnel(long handle) {
        Tunnel t = tunnels.get(handle);
        if (t == null) {
            throw new IllegalStateException("no tunnel manager at handle " + handle);
        }
        return t;
    }

    // ---- status ----

    private static Status status(long handle) {
        Status s = statuses.get(handle);
        if (s == null) {
            throw new IllegalStateException("no tunnel status at handle " + handle);
        }
        return s;
    }

    @Implementation
    protected static String TunnelStatusInfo_getCorrelationId(long handle, TunnelStatusInfo wrapper) {
        return status(handle).correlationId;
    }

    @Implementation
    protected static String TunnelStatusInfo_getServerId(long handle, TunnelStatusInfo wrapper) {
        return status(handle).serverId;
    }

    @Implementation
    protected static String TunnelStatusInfo_getTenantId(long handle, TunnelStatusInfo wrapper) {
        return status(handle).tenantId;
    }

    @Implementation
    protected static long TunnelStatusInfo_getConnectTime(long handle, TunnelStatusInfo wrapper) {
        return status(handle).connectTime;
    }

    // No traffic passes here: nothing is ever sent, received or dropped.

    @Implementation
    protected static long TunnelStatusInfo_getLastTrafficSentTime(long handle, TunnelStatusInfo wrapper) {
        status(handle);
        return 0;
    }

    @Implementation
    protected static long TunnelStatusInfo_getLastTrafficRecvTime(long handle, TunnelStatusInfo wrapper) {
        status(handle);
        return 0;
    }

    @Implementation
    protected static long TunnelStatusInfo_getLastTrafficDroppedTime(long handle, TunnelStatusInfo wrapper) {
        status(handle);
        return 0;
    }

    @Implementation
    protected static long TunnelStatusInfo_getTotalBytesSent(long handle, TunnelStatusInfo wrapper) {
        status(handle);
        return 0;
    }

    @Implementation
    protected static long TunnelStatusInfo_getTotalBytesRecv(long handle, TunnelStatusInfo wrapper) {
        status(handle);
        return 0;
    }

    @Implementation
    protected static long TunnelStatusInfo_getTotalBytesDropped(long handle, TunnelStatusInfo wrapper) {
        status(handle);
        return 0;
    }

    @Implementation
    protected static long TunnelStatusInfo_getTotalPacketsSent(long handle, TunnelStatusInfo wrapper) {
        status(handle);
        return 0;
    }

    @Implementation
    protected static long TunnelStatusInfo_getTotalPacketsRecv(long handle, TunnelStatusInfo wrapper) {
        status(handle);
        return 0;
    }

    @Implementation
    protected static long TunnelStatusInfo_getTotalPacketsDropped(long handle, TunnelStatusInfo wrapper) {
        status(handle);
        return 0;
    }

    @Implementation
    protected static int TunnelStatusInfo_getLastDpdRtt(long handle, TunnelStatusInfo wrapper) {
        return status(handle).lastDpdRtt;
    }

    @Implementation
    protected static long TunnelStatusInfo_getLastDpdTime(long handle, TunnelStatusInfo wrapper) {
        return status(handle).lastDpdTime;
    }

    @Implementation
    protected static String TunnelStatusInfo_getTunnelLocalIpAddr(long handle, TunnelStatusInfo wrapper) {
        return status(handle).tunnelLocalIp;
    }

    @Implementation
    protected static String TunnelStatusInfo_getBearerLocalIpAddr(long handle, TunnelStatusInfo wrapper) {
        return status(handle).bearerLocalIp;
    }

    @Implementation
    protected static String TunnelStatusInfo_getBearerRemoteIpAddr(long handle, TunnelStatusInfo wrapper) {
        return status(handle).bearerRemoteIp;
    }
}
