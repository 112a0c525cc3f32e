/*
 * Groups a network with its link properties, address list and context, and defines when two such
 * entries count as the same. The type comparison goes through NetworkInformationManager, and the
 * address comparison runs one way only. hashCode is not overridden.
 */
package com.garrobex.enterprise.p2e.net;

import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;

import java.util.List;

public class Interface {

    public Network network;
    public LinkProperties linkProperties;
    public List addresses;
    public Context context;

    @Override
    public final boolean equals(Object other) {

        // A null argument fails this instanceof test and returns false.
        if (!(other instanceof Interface)) {
            return false;
        }

        Interface otherInterface = (Interface)other;
        if (otherInterface == this) {
            return true;
        }

        // Both types can be null for networks without capabilities or a known transport, and two
        // nulls compare as equal here.
        NetworkInformationManager.NetworkType otherType = NetworkInformationManager.getInstance().getNetworkType(otherInterface.context, otherInterface.network);
        NetworkInformationManager.NetworkType ourType = NetworkInformationManager.getInstance().getNetworkType(context, network);

        if (otherType != ourType || NetworkInformationManager.getInstance().hasKnownTransport(otherInterface.context, otherInterface.network) != NetworkInformationManager.getInstance().hasKnownTransport(context, network)) {
            return false;
        }

        // True when this entry's addresses include all of the other's. For example, {a, b} equals
        // {a}, while {a} does not equal {a, b}.
        return addresses.containsAll(otherInterface.addresses);
    }
}
