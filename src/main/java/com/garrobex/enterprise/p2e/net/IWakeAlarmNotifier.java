/*
 * A callback that receives the id of a wake alarm when it fires.
 */
package com.garrobex.enterprise.p2e.net;

public interface IWakeAlarmNotifier {
    void onWakeAlarmFired(int id);
}
