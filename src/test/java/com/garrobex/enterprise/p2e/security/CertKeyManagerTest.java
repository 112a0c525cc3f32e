/*
 * Tests the certificate and key managers built from the restrictions: the perimeter name, key
 * access grants, certificate lookup, issuer search in the device trust store, signing, and the
 * Knox variant that serves keys from the configuration. KeyChain refuses calls on the main thread,
 * so most calls go through offMain, which runs them on a fresh thread and waits. Calling directly
 * on the main thread is how the access test produces a temporary failure. Issuer search runs
 * against a store the test fills through AndroidCAStore, with certificates parsed from the PEM
 * texts.
 */
package com.garrobex.enterprise.p2e.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.knox.configuration.KnoxConfigManager;
import com.garrobex.enterprise.p2e.stubs.AndroidCAStore;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;
import com.garrobex.enterprise.p2e.stubs.ShadowKeyChain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class CertKeyManagerTest {

    /** Self-signed, with the example CA's subject but another key: matches by name only. */
    private static final String DECOY_CA = "-----BEGIN CERTIFICATE-----\n"
            + "MIICNjCCAZ+gAwIBAgIUfqpRla/q3ENtimElUs082u+m77cwDQYJKoZIhvcNAQEL\n"
            + "BQAwLDEYMBYGA1UEAwwPRXhhbXBsZSBUZXN0IENBMRAwDgYDVQQKDAdFeGFtcGxl\n"
            + "MCAXDTI2MTIxNjAzNDEyM1oYDzIxMjYxMTIyMDM0MTIzWjAsMRgwFgYDVQQDDA9F\n"
            + "eGFtcGxlIFRlc3QgQ0ExEDAOBgNVBAoMB0V4YW1wbGUwgZ8wDQYJKoZIhvcNAQEB\n"
            + "BQADgY0AMIGJAoGBAMHVpk51JhE+4HvJ6UgXDQLGkmJfzjgKyjfIQ058NjW3YgEK\n"
            + "DDTBCSP/4vIIrb0XqGCld+vYTPah7NMf9JTAeqkUNGyDY1kSfujBIjExkGz31xD+\n"
            + "AxGVV/WCnz5HXWkdqbp7Q4SR2uOEc8WFCgpTMsbk9llt3Q0wUHx3W6IBzBdTAgMB\n"
            + "AAGjUzBRMB0GA1UdDgQWBBTCLA3tGdk8saglbn25t+ht6Iw+iTAfBgNVHSMEGDAW\n"
            + "gBTCLA3tGdk8saglbn25t+ht6Iw+iTAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3\n"
            + "DQEBCwUAA4GBAEATN4yu1PzeKRqjCGgzpb0F9d3paAl77P5i86sPLpJYjB/byMk6\n"
            + "qPy7hM21RdTwOT4mhLKTpkuIm5Put1PdxOuuS4PFq3e7pOLV3RPW5vu4M05cj2il\n"
            + "JGmJ/iQm53f9F6sCKOdpd4fmETvILgyzr5jwav+L3eYPf0flCFNRJRtF\n"
            + "-----END CERTIFICATE-----\n";

    /** Issued by a root CA not in the store; it issued LEAF. */
    private static final String INTERMEDIATE_CA = "-----BEGIN CERTIFICATE-----\n"
            + "MIICCjCCAXOgAwIBAgIUNEknAnwXqnGeva9UIjKniXrWQsswDQYJKoZIhvcNAQEL\n"
            + "BQAwEjEQMA4GA1UEAwwHUm9vdCBDQTAgFw0yNjEyMTYwNjM2MzlaGA8yMTI2MTEy\n"
            + "MjA2MzYzOVowGjEYMBYGA1UEAwwPSW50ZXJtZWRpYXRlIENBMIGfMA0GCSqGSIb3\n"
            + "DQEBAQUAA4GNADCBiQKBgQDBCnV6ECTJ7G+MVgsTjv0XYY6oEIKBtCco3ul3LVxk\n"
            + "VVLU2tXwsl9mB/dRxkbxzpl0zcGJ4Foi29v/YNUIEAGIRWyyx8mpBgvTWgFFXLgB\n"
            + "LNV5dJO5lRyvGukhL8dhHCfza3jf2FiJRJ1QNX+7mqDzCh6auLpkMLX79Xv0UQEB\n"
            + "GwIDAQABo1MwUTAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBT+WHRN7QVmCNy+\n"
            + "qZ59ndTQinq5zjAfBgNVHSMEGDAWgBR4hj26by2n5ou96EuOTOqA2O33izANBgkq\n"
            + "hkiG9w0BAQsFAAOBgQBfbVcQH9pZbo+BJ/1gNK9SQ8/ozY49TXAm287Td7/36ytQ\n"
            + "ePTKaSTSU4h9zntA6qNtE5Vz4j7ve34dRunt36urZ4uGadjMOczUREsfERD8GKpj\n"
            + "hQPrVlOCQj/0weNJB9nO0SJS7XQDGO2KC/I/TPlQEixFX2WexhobzFZ6/xvdrg==\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Used only in the issuer search, where INTERMEDIATE_CA must be the certificate returned for
     * it.
     */
    private static final String LEAF = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBrTCCARYCFBmXVkqYwn18pSyZ1qtitq3U0+eHMA0GCSqGSIb3DQEBCwUAMBox\n"
            + "GDAWBgNVBAMMD0ludGVybWVkaWF0ZSBDQTAgFw0yNjEyMTYwNjM2MzlaGA8yMTI2\n"
            + "MTEyMjA2MzYzOVowDzENMAsGA1UEAwwEbGVhZjCBnzANBgkqhkiG9w0BAQEFAAOB\n"
            + "jQAwgYkCgYEAzS3h6LbLPxI1+72n0lA5zs8OfSSuwJ3z5awslXPELMrUjyGTIXOx\n"
            + "C/xCGxjQmxWuaS3jb0rQHVQc+6aVKUh2lBE2nF2TF8RWgGTYjP9M65gTOcIqdVYw\n"
            + "EZ2a+dbCQFJCFRb/raRlx4UxA0FsW6wVCJikWjaIVaKaNZkT1XmEG60CAwEAATAN\n"
            + "BgkqhkiG9w0BAQsFAAOBgQAYPq8Q/VNs+REfSsz2jGBvtwr/jSnB6NBzyZPuKjBF\n"
            + "sH5jGJSFqQnRCwYvocnvIvOEO6ciHaqa3wD9UASylgSt8qbSlXLfusAitKOmUk9J\n"
            + "+CXqNPVwCdHDPvro3cPxhyp3j2dZz+CId1clRCvKn9mAPzwTZxM134jdUCXpBQbT\n"
            + "DA==\n"
            + "-----END CERTIFICATE-----\n";

    private Properties config;
    /**
     * Held as the abstract keystore manager because the tests call storeKeyPermission and other
     * keystore methods on it.
     */
    private AbstractKeystoreCertKeyManager keys;
    private X509Certificate identity;
    private X509Certificate ca;

    @Before
    public void setUp() throws Exception {
        DeviceHost.reset();
        config = DeviceHost.loadProperties("example/managed-config.properties");
        DeviceHost.setRestrictions(config);
        // The manager comes from the restrictions set just above, so each test uses the example
        // configuration.
        keys = (AbstractKeystoreCertKeyManager) ConfigManagerFactory.getConfigManager(DeviceHost.app())
                .getCertKeyManager(DeviceHost.app());
        identity = DeviceHost.readCert("example/identity.cert.pem");
        ca = DeviceHost.readCert("example/ca.cert.pem");
    }

    /** KeyChain refuses the main thread: run the call on another one, as the lifecycle does. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // get blocks until the call finishes; an exception thrown by the call comes back wrapped
        // in an ExecutionException.
        return task.get();
    }

    private static X509Certificate parse(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes()));
    }

    @Test
    public void perimeterIsIdentityCommonName() throws Exception {
        DeviceHost.installExampleKeys("example", "identity");
        // The perimeter is read from the installed identity certificate's subject.
        assertEquals("corp1", offMain(keys::getPerimeter));
    }

    @Test
    public void keyAccessFollowsStoredGrantAndKey() throws Exception {
        Callable<CertKeyPermissionResult> access = () -> keys.hasKeyAccess(CertKeyType.BES_CLIENT_IDENTITY);
        DeviceHost.installExampleKeys("example", "identity");
        // The key is installed, but no grant is stored yet, so access is denied.
        assertEquals(CertKeyPermissionResult.DENIED, offMain(access));

        keys.storeKeyPermission("identity", true);
        // Once the grant is stored and the key is present, access is granted.
        assertEquals(CertKeyPermissionResult.GRANTED, offMain(access));
        // A passing failure (KeyChain refuses the main thread) keeps the grant.
        assertEquals(CertKeyPermissionResult.RETRY, access.call());
        assertEquals(CertKeyPermissionResult.GRANTED, offMain(access));

        // Access taken away, or the key gone: the grant is cleared.
        ShadowKeyChain.revokeAccess("identity");
        // The first check after revoking reports RETRY and clears the stored grant, so the next
        // check is DENIED.
        assertEquals(CertKeyPermissionResult.RETRY, offMain(access));
        assertEquals(CertKeyPermissionResult.DENIED, offMain(access));
        keys.storeKeyPermission("identity", true);
        ShadowKeyChain.clear();
        // With the store emptied, the same RETRY-then-DENIED sequence follows after a new grant.
        assertEquals(CertKeyPermissionResult.RETRY, offMain(access));
        assertEquals(CertKeyPermissionResult.DENIED, offMain(access));
    }

    @Test
    public void certificateOfAKeyWithoutOneIsNotFound() throws Exception {
        // The key is stored with an empty certificate chain, so there is no certificate to return.
        ShadowKeyChain.put("bare", DeviceHost.readKey("example/identity.key.pem"), new X509Certificate[0]);
        assertNull(offMain(() -> keys.getCertificateDER("bare")));
    }

    @Test
    public void issuerIsFoundBySignatureInTrustStore() throws Exception {
        // The trust store is empty at this point, so no issuer is found.
        assertNull(keys.findIssuerCertificate(identity.getEncoded(), null));

        // Installed after the first search: the miss reloads the store; the decoy fails to verify.
        AndroidCAStore.addCertificate(parse(DECOY_CA));
        AndroidCAStore.addCertificate(ca);
        // Of the two certificates with the CA's name, only the real CA's signature verifies, so
        // its encoding is returned.
        assertArrayEquals(ca.getEncoded(), keys.findIssuerCertificate(identity.getEncoded(), null));

        // Signed by an intermediate CA, whose own issuer is another.
        X509Certificate intermediate = parse(INTERMEDIATE_CA);
        AndroidCAStore.addCertificate(intermediate);
        // The search returns the direct issuer, the intermediate, even though its own root is not
        // in the store.
        assertArrayEquals(intermediate.getEncoded(), keys.findIssuerCertificate(parse(LEAF).getEncoded(), null));
    }

    @Test
    public void signatureVerifiesWithCertificateKey() throws Exception {
        DeviceHost.installExampleKeys("example", "identity");
        byte[] message = "challenge".getBytes();

        // The signature is checked below with the identity certificate's public key, so it must
        // come from the matching private key.
        byte[] signature = offMain(() -> keys.sign("SHA256withRSA", message, "identity"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(identity.getPublicKey());
        verifier.update(message);
        assertTrue(verifier.verify(signature));

        // An alias with no key signs nothing and returns null.
        assertNull(offMain(() -> keys.sign("SHA256withRSA", message, "missing")));
    }

    @Test
    public void knoxServesKeysAndCaFromConfiguration() throws Exception {
        // Switches the same restrictions to a Knox configuration.
        DeviceHost.configureKnox(config, "example");

        IConfigManager knox = ConfigManagerFactory.getConfigManager(DeviceHost.app());
        assertTrue(knox instanceof KnoxConfigManager);
        KnoxKeystoreCertKeyManager knoxKeys = (KnoxKeystoreCertKeyManager) knox.getCertKeyManager(DeviceHost.app());

        CertKeyPair pair = knoxKeys.getCertKeyPair(CertKeyType.BES_CLIENT_IDENTITY);
        // The key is in KNOX format and its data is the configuration property unchanged; the
        // certificate parses back to the example identity.
        assertEquals(PrivateKeyFormat.KNOX, pair.keyFormat);
        assertEquals(identity, parse(pair.certData));
        assertEquals(config.getProperty("besIdentityClientKey"), pair.keyData);
        // getPrivateKey returns the same key bytes as the example key file.
        assertArrayEquals(DeviceHost.readKey("example/identity.key.pem").getEncoded(),
                knoxKeys.getPrivateKey(CertKeyType.BES_CLIENT_IDENTITY).getEncoded());
        assertEquals("corp1", knoxKeys.getPerimeter());
        // The CA comes from the configuration, since this test adds nothing to the trust store.
        assertArrayEquals(ca.getEncoded(), knoxKeys.findIssuerCertificate(identity.getEncoded(), null));
    }
}
