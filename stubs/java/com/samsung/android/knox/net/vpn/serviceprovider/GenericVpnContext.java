// Stand-in for the Knox SDK GenericVpnContext (host: Robolectric); only the members this app calls.
package com.samsung.android.knox.net.vpn.serviceprovider;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A context that carries the VPN profile it acts for and whether that profile is connecting.
 */
public class GenericVpnContext extends ContextWrapper {
    private String profileName;
    private boolean connecting;

    public GenericVpnContext(Context base) {
        super(base);
    }

    public void setGenericVpnParams(String profileName, boolean connecting) {
        this.profileName = profileName;
        this.connecting = connecting;
    }
}
