/*
 * Provides static diagnostics and lookups over all networks known to ConnectivityManager.
 * dumpNetworks builds a multi-line text for each network, optionally limited to VPNs, and uses
 * describeTransports and describeCapabilities to turn flags into comma lists. Those two lists are
 * driven by the TagName tables, where a negated tag names the opposite of a NOT_* capability.
 * findNetworkByAddress returns the network that owns a given local IP. The singleton exists
 * alongside these methods, but none of them use it.
 */
package com.garrobex.enterprise.p2e.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.RouteInfo;

import com.garrobex.enterprise.p2e.util.BscpLog;
import com.garrobex.enterprise.p2e.util.StringUtils;

import java.net.InetAddress;

public class NetworkManager {

    /**
     * Filled by getInstance, and none of the static methods read it.
     */
    public static NetworkManager instance;

    /**
     * Interface for something that queries a NetworkCapabilities
     */
    public interface NetworkCapabilitiesQuery {
    }

    /**
     * A transport or capability id with its display name, optionally negated
     */
    public static class TagName {
        /**
         * Plain tag: the name is listed when the flag is present.
         */
        public TagName(int id, String name) {
            this.id = id;
            this.name = name;
            this.negated = false;
        }

        /**
         * The int argument only selects this overload and its value is ignored; every tag built
         * this way is negated. For example, (NOT_VPN, "vpn", 0) prints "vpn" when the network
         * lacks NOT_VPN, that is, when it is a VPN.
         */
        public TagName(int id, String name, int negated) {
            this.id = id;
            this.name = name;
            this.negated = true;
        }

        public final int id;
        public final String name;
        /**
         * XORed with the flag test, so a negated tag lists its name exactly when the flag is
         * absent.
         */
        public final boolean negated;
    }

    // All transports, along with their acronym
    public static final TagName[] transportTags = {
            new TagName(NetworkCapabilities.TRANSPORT_CELLULAR, "CELL"),
            new TagName(NetworkCapabilities.TRANSPORT_WIFI, "WIFI"),
            new TagName(NetworkCapabilities.TRANSPORT_VPN, "VPN"),
            new TagName(NetworkCapabilities.TRANSPORT_BLUETOOTH, "BT"),
            new TagName(NetworkCapabilities.TRANSPORT_ETHERNET, "ETH"),
            new TagName(NetworkCapabilities.TRANSPORT_LOWPAN, "LOWPAN"),
    };

    // All interesting capabilities. Negated if the capability implies that that the network CANNOT do something.
    public static final TagName[] capabilityTags = {
            new TagName(NetworkCapabilities.NET_CAPABILITY_NOT_VPN, "vpn", 0),
            new TagName(NetworkCapabilities.NET_CAPABILITY_NOT_METERED, "metered", 0),
            new TagName(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, "roaming", 0),
            new TagName(NetworkCapabilities.NET_CAPABILITY_INTERNET, "internet"),
            new TagName(NetworkCapabilities.NET_CAPABILITY_VALIDATED, "validated"),
            new TagName(NetworkCapabilities.NET_CAPABILITY_TRUSTED, "trusted"),
            new TagName(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED, "congested", 0),
    };

    /**
     * Returns "" when there is no ConnectivityManager or no network passes the filters.
     */
    public static String dumpNetworks(Context context, boolean vpnOnly) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        for (Network nw : cm.getAllNetworks()) {
            // The VPN filter drops networks without capabilities or without the VPN transport
            // before any text is added.
            if (vpnOnly) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(nw);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;
                }
            }
            LinkProperties props = cm.getLinkProperties(nw);
            // Capabilities are read again, and a network whose properties or capabilities vanish
            // between calls is skipped.
            NetworkCapabilities caps = cm.getNetworkCapabilities(nw);
            if (props == null || caps == null) {
                // doesn't exist
                continue;
            }
            // The header shows the interface name followed by the Network's own string form in
            // parentheses.
            out.append("Network: ").append(props.getInterfaceName()).append(" (").append(nw.toString()).append(")\n");
            // transports
            out.append("  transports: ").append(describeTransports(caps)).append('\n');
            // capabilities
            out.append("  capabilities: ").append(describeCapabilities(caps)).append('\n');
            // addresses
            for (LinkAddress address : props.getLinkAddresses()) {
                // Only the host address is printed, so the prefix length of each link address is
                // dropped.
                out.append("  address: ").append(address.getAddress().getHostAddress()).append('\n');
            }
            // routes
            for (RouteInfo route : props.getRoutes()) {
                // Only the route's destination address is printed, without prefix or gateway, so
                // an IPv4 default route shows as 0.0.0.0.
                out.append("  route: ").append(route.getDestination().getAddress().getHostAddress()).append('\n');
            }
            // dns servers
            for (InetAddress ip : props.getDnsServers()) {
                out.append("  dns: ").append(ip.getHostAddress()).append('\n');
            }
            // search domains
            if (!StringUtils.isBlank(props.getDomains())) {
                out.append("  search domains: ").append(props.getDomains()).append('\n');
            }
            // http proxy
            out.append("  HTTP proxy:");
            ProxyInfo proxy = props.getHttpProxy();
            if (proxy != null) {
                // A direct proxy needs a non-blank host and a positive port, for example host
                // "proxy" with port 8080 gives " direct via proxy:8080". Otherwise a PAC URL is
                // used, and if neither applies the line ends bare after "HTTP proxy:".
                if (!StringUtils.isBlank(proxy.getHost()) && (proxy.getPort() > 0)) {
                    out.append(" direct via ").append(proxy.getHost()).append(':').append(proxy.getPort());
                } else if (proxy.getPacFileUrl() != null) {
                    out.append(" PAC at ").append(proxy.getPacFileUrl());
                }
                out.append('\n');
            } else {
                // A null ProxyInfo is the only case that prints "none".
                out.append(" none\n");
            }
        }
        return out.toString();
    }

    /**
     * Create a comma-separated list of transport names.
     *
     * The list contains an element for every transport in use, with a comma separating each pair of elements.
     *
     * @param capabilities The capabilities representation to interrogate
     * @return the comma-separated list
     */
    public static String describeTransports(NetworkCapabilities capabilities) {

        final TagName[] tagSet = transportTags;
        StringBuilder buf = new StringBuilder();
        // Output follows table order, not flag values, so a network with VPN and cellular
        // transports gives "CELL,VPN". Transport tags are never negated, so the XOR is a plain
        // presence test.
        for (int i = 0; i < tagSet.length; i++) {
            final TagName item = tagSet[i];
            if (capabilities.hasTransport(item.id) ^ item.negated) {
                // A comma goes in only before the second and later names, so there is no leading
                // or trailing comma.
                if (buf.length() > 0) {
                    buf.append(',');
                }
                buf.append(item.name);
            }
        }
        return buf.toString();
    }

    /**
     * Create a comma-separated list of capability names.
     *
     * The list contains an element for every capability this network has, with comma separating each pair of elements.
     *
     * @param capabilities The capabilities representation to interrogate
     * @return the comma-separated list
     */
    public static String describeCapabilities(NetworkCapabilities capabilities) {

        final TagName[] tagSet = capabilityTags;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < tagSet.length; i++) {
            final TagName item = tagSet[i];
            // Example: a network with NOT_VPN, NOT_ROAMING, NOT_CONGESTED, INTERNET, VALIDATED and
            // TRUSTED but without NOT_METERED gives "metered,internet,validated,trusted".
            if (capabilities.hasCapability(item.id) ^ item.negated) {
                if (buf.length() > 0) {
                    buf.append(',');
                }
                buf.append(item.name);
            }
        }
        return buf.toString();
    }

    /**
     * Returns the first network, in getAllNetworks order, that has a link address equal to ip.
     * Null is returned when there is no ConnectivityManager or no match.
     */
    public static Network findNetworkByAddress(Context context, InetAddress ip) {

        Network result = null;
        String tag = "BSCP/NetworkManager";

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }

        for (Network nw : cm.getAllNetworks()) {
            LinkProperties props = cm.getLinkProperties(nw);
            if (props == null) {
                continue;
            }
            for (LinkAddress addr : props.getLinkAddresses()) {
                // InetAddress.equals compares the raw address, so a null ip never matches and the
                // method returns null.
                if (addr.getAddress().equals(ip)) {
                    BscpLog.logInfoWithArgs(tag, "getNetworkByLocalAddress: returning network % for %", props.getInterfaceName(), ip.toString());
                    result =  nw;
                    break;
                }
            }
            // The inner break leaves only the address loop, and this check stops the outer loop at
            // the first match.
            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized NetworkManager getInstance(){

        if(instance == null){
            instance = new NetworkManager();
        }
        return instance;
    }
}
