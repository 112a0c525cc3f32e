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

    /**
     * The first caller's context supplies the content resolver. Contexts passed later are ignored.
     */
    public static synchronized DeviceUuid getInstance(Context context) {
        DeviceUuid deviceUuid;
        synchronized (DeviceUuid.class) {
            if (INSTANCE == null) {
                DeviceUuid deviceUuid2 = new DeviceUuid();
                deviceUuid2.uuid = null;
                deviceUuid2.contentResolver = context.getContentResolver();
                INSTANCE = deviceUuid2;
            }
            deviceUuid = INSTANCE;
        }
        return deviceUuid;
    }

    @Override
    public final String toString() {
        String str;
        synchronized (this) {
            if (this.uuid == null) {
                String string = Settings.Secure.getString(this.contentResolver, "android_id");
                // A null, empty or "unknown" Android ID throws instead of producing an identifier.
                if (string != null && !string.isEmpty() && !string.equalsIgnoreCase("unknown")) {
                    // SHA-256 of the Android ID plus a fixed suffix, as a hex string
                    byte[] bytes = (string + "9654944d579a927be7dadb8a1c7f46d3c5e3cacef058d3f13d5baff7ebdc530c880336a41def46d220a54706fbaea5708338deccde675c99c9ad60c7ba95dd87").getBytes();
                    try {
                        MessageDigest instance = MessageDigest.getInstance("SHA-256");
                        instance.update(bytes);
                        // Leading zero bytes are dropped in the hex form. A digest starting 0x0a
                        // gives text starting "a", so the length can be under 64.
                        this.uuid = new BigInteger(1, instance.digest()).toString(16);
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException("Error retrieving mandatory security component", e);
                    }
                } else {
                    throw new RuntimeException("No available hardware identifiers");
                }
            }
            str = this.uuid;
        }
        return str;
    }
}
