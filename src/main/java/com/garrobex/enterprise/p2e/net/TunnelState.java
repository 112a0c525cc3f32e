/*
 * Lists tunnel states, each with a code equal to its declaration position; only the first two
 * states count as idle.
 */
package com.garrobex.enterprise.p2e.net;

public enum TunnelState {

    kUninitialized(0),
    kInitialized(1),
    kLoginPending(2),
    kLoginFailed(3),
    kRunning(4),
    kBroken(5),
    kLogoutPending(6);

    public final int code;

    TunnelState(int code) {
        this.code = code;
    }

    /**
     * Because codes match positions, states[code] gives the state, for example states[4] is
     * kRunning.
     */
    public static final TunnelState[] states = values();

    public final boolean isIdle() {
        return equals(kUninitialized) || equals(kInitialized);
    }
}
