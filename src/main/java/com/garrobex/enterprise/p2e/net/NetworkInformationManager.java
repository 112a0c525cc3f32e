package com.garrobex.enterprise.p2e.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.garrobex.enterprise.p2e.util.BscpLog;

/**
 * A lazily created singleton that classifies networks by transport through a ConnectivityManager.
 * The manager is cached in a field by whichever method first receives a context. initialize
 * registers the default-network callback once, which drives BscpNetworkCallback. The logging, name
 * and type methods test transports in the same order, cellular then WiFi then VPN, so a network
 * carrying several transports is reported by the first match.
 */
public class NetworkInformationManager {

    public enum NetworkType {
        CELLULAR, WIFI, VPN
    }

    public static NetworkInformationManager instance;
    /**
     * Null until first needed; each public method fills it from its context argument if still
     * unset.
     */
    public ConnectivityManager connectivityManager;

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized NetworkInformationManager getInstance(){

        if(instance == null){
            instance = new NetworkInformationManager();
            instance.connectivityManager = null;
        }
        return instance;
    }

    /**
     * Registers the network callback once, so network changes reach the lifecycle.
     */
    public final synchronized void initialize(Context context) {
        // Checking the static callback instead of a local flag stops a second registration even
        // after repeated calls.
        if (BscpNetworkCallback.instance == null) {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            BscpNetworkCallback.instance = new BscpNetworkCallback();
            // Registration is never undone here, so the callback stays registered for as long as
            // the manager keeps it.
            connectivityManager.registerDefaultNetworkCallback(BscpNetworkCallback.instance);
        }
    }

    public final void logActiveNetworkInfo(Context context){

        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // Uses the current default network, not a network passed in.
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

        // A known transport counts as connected
        boolean connected = false;
        String status;
        StringBuilder str = new StringBuilder("Current Networkinfo = (");

        // Without capabilities nothing at all is logged.
        if (caps != null) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                connected = true;
                str.append("Transport Type =  CELLULAR");
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connected = true;
                str.append("Transport Type =  WiFi");
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                connected = true;
                str.append("Transport Type =  VPN");
            }

            // An ethernet-only network reaches here with connected still false and is logged as
            // "Not Connected".
            status = connected ? "Connected" : "Not Connected";
            str.append(String.format(". status = %s", status));

            // NOT_VPN reads true for a network that is not a VPN.
            str.append(String.format(". Is non VPN = %b", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)));
            str.append(String.format(". Has internet = %b", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)));
            str.append(String.format(". Not suspended = %b)", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)));

            BscpLog.logDebug("BSCP/NetworkInformationManager", str.toString());
        }
    }

    public final boolean hasKnownTransport(Context context, Network network) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        // A network that is gone or unknown has no capabilities and reports false.
        if (caps == null) {
            return false;
        }
        // True for any one of the three transports, regardless of order. A Bluetooth- or
        // ethernet-only network gives false.
        return (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
    }

    /**
     * This method gets the name of the first known transport (cellular, WiFi, VPN) of the given network.
     * @param context - for system calls
     * @param network - the network to interrogate
     * @return the transport type string, or null if the network has no capabilities or no known transport
     */
    public final String getTransportName(Context context, Network network) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // Same order as getNetworkType: a network reporting both WIFI and VPN transports yields
        // "WIFI".
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        if (caps != null) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "CELLULAR";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "WIFI";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return "VPN";
            }
        }
        return null;
    }

    public final NetworkType getNetworkType(Context context, Network network) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        if (caps != null) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return NetworkType.CELLULAR;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return NetworkType.WIFI;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return NetworkType.VPN;
            }
        }
        // Null for unknown transports, so callers comparing with NetworkType.VPN treat such
        // networks as non-VPN.
        return null;
    }
}
