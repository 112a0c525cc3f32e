// Stand-in for the device's system CA store, the KeyStore type "AndroidCAStore", which no
// provider serves on the JVM.
package com.garrobex.enterprise.p2e.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * It holds the trusted certificates the launcher or a test adds,
 * under aliases named like the device's ("user:" + the subject's old-style hash + "." + n), and
 * is read-only through the KeyStore API, like the device's. install() registers the provider
 * (once per class loader; a provider left by an earlier Robolectric sandbox is replaced).
 */
public final class AndroidCAStore {

    public static final String PROVIDER_NAME = "AndroidCAStoreStandIn";
    public static final String TYPE = "AndroidCAStore";

    /**
     * Empty until addCertificate, so only "user:" aliases ever appear, whereas the device's store
     * also lists its system CAs under "system:" aliases.
     */
    private static final Map<String, X509Certificate> certificates = new LinkedHashMap<>();
    private static final Map<String, Date> added = new LinkedHashMap<>();

    private AndroidCAStore() {
    }

    /** Registers the provider with java.security.Security unless this class's own is there. */
    public static synchronized void install() {
        Provider existing = Security.getProvider(PROVIDER_NAME);
        if (existing != null && existing.getClass() != StoreProvider.class) {
            Security.removeProvider(PROVIDER_NAME);
            existing = null;
        }
        if (existing == null) {
            Security.addProvider(new StoreProvider());
        }
    }

    /** Adds a trusted certificate; returns its alias (the same certificate is kept once). */
    public static synchronized String addCertificate(X509Certificate certificate) {
        for (Map.Entry<String, X509Certificate> entry : certificates.entrySet()) {
            if (entry.getValue().equals(certificate)) {
                return entry.getKey();
            }
        }
        String prefix = "user:" + subjectHash(certificate) + ".";
        int n = 0;
        while (certificates.containsKey(prefix + n)) {
            n++;
        }
        String alias = prefix + n;
        certificates.put(alias, certificate);
        // The creation date is the time of adding, whereas the device reports when the
        // certificate's file was last modified.
        added.put(alias, new Date());
        return alias;
    }

    public static synchronized void clear() {
        certificates.clear();
        added.clear();
    }

    /** First four bytes of the MD5 of the DER subject, little-endian, as eight hex digits. */
    private static String subjectHash(X509Certificate certificate) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(certificate.getSubjectX500Principal().getEncoded());
            int hash = (md5[0] & 0xff) | (md5[1] & 0xff) << 8 | (md5[2] & 0xff) << 16 | (md5[3] & 0xff) << 24;
            return String.format(Locale.US, "%08x", hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class StoreProvider extends Provider {
        StoreProvider() {
            super(PROVIDER_NAME, "1.0", "Stand-in for the device's system CA store");
            putService(new Service(this, "KeyStore", TYPE, Spi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new Spi();
                }
            });
        }
    }

    /** Read-only view of the certificates above. */
    public static final class Spi extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            synchronized (AndroidCAStore.class) {
                return certificates.get(alias);
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            synchronized (AndroidCAStore.class) {
                return added.get(alias);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (AndroidCAStore.class) {
                return Collections.enumeration(new ArrayList<>(certificates.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (AndroidCAStore.class) {
                return certificates.containsKey(alias);
            }
        }

        @Override
        public int engineSize() {
            synchronized (AndroidCAStore.class) {
                return certificates.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (AndroidCAStore.class) {
                for (Map.Entry<String, X509Certificate> entry : certificates.entrySet()) {
                    if (entry.getValue().equals(cert)) {
                        return entry.getKey();
                    }
                }
                return null;
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidCAStore is loaded with a null stream");
            }
        }
    }
}
