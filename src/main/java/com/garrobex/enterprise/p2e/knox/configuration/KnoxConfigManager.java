package com.garrobex.enterprise.p2e.knox.configuration;

import android.content.Context;

import com.garrobex.enterprise.p2e.configuration.AppRestrictionConfigManager;

/**
 * Configuration of a Knox VPN: the same managed settings, run through the Knox VPN service and the
 * Knox key manager (ConfigManagerFactory sets vpnType to Knox).
 */
public class KnoxConfigManager extends AppRestrictionConfigManager {

    public Context context;
}
