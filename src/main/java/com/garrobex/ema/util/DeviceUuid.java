/*
 * Provides one device identifier per process, derived from the Android ID. getInstance creates the
 * shared instance on first call and keeps the ContentResolver from that first Context; contexts
 * passed later are ignored. toString computes the hash on its first successful call, caches it in
 * uuid and returns the cached string after that. Both steps lock, so concurrent first calls
 * compute the value once.
 */
package com.garrobex.ema.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUuid {
    public static DeviceUuid INSTANCE;
    public String uuid;
    public ContentResolver contentResolver;

    public static synchronized DeviceUuid getInstance(Context context) {
        DeviceUuid deviceUuid;
        synchronized (DeviceUuid.class) {
            if (INSTANCE == null) {
                DeviceUuid created = new DeviceUuid();
                created.contentResolver = context.getContentResolver();
                INSTANCE = created;
            }
            deviceUuid = INSTANCE;
        }
        return deviceUuid;
    }

    @Override
    public final String toString() {
        String result;
        synchronized (this) {
            if (this.uuid == null) {
                String androidId = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID);
                // A null, empty or "unknown" ID gives no stable input, so this throws instead of
                // caching; each later call reads the setting again and can throw again.
                if (androidId != null && !androidId.isEmpty() && !androidId.equalsIgnoreCase("unknown")) {
                    // SHA-256 of the Android ID plus a fixed suffix, as a hex string
                    byte[] bytes = (androidId + "9654944d579a927be7dadb8a1c7f46d3c5e3cacef058d3f13d5baff7ebdc530c880336a41def46d220a54706fbaea5708338deccde675c99c9ad60c7ba95dd87").getBytes();
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        digest.update(bytes);
                        // Signum 1 makes the digest a positive number, and toString(16) drops
                        // leading zeros, so the string holds up to 64 hex digits. For example, a
                        // first digest byte of 0x0F yields 63 digits.
                        this.uuid = new BigInteger(1, digest.digest()).toString(16);
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException("Error retrieving mandatory security component", e);
                    }
                } else {
                    throw new RuntimeException("No available hardware identifiers");
                }
            }
            result = this.uuid;
        }
        return result;
    }
}
