package com.garrobex.enterprise.p2e.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.security.exceptions.CertKeyException;
import com.garrobex.enterprise.p2e.security.exceptions.CertKeyNotFoundException;
import com.garrobex.enterprise.p2e.security.exceptions.CertKeyPermissionException;
import com.garrobex.enterprise.p2e.util.BscpLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * An abstract class implementation of the {@link CertKeyManager}. This
 * should be implemented for each secure keystore implementation.
 *
 */
public abstract class AbstractKeystoreCertKeyManager
        implements CertKeyManager
{
	/**
	 * Replaced wholesale by loadTrustStore while findIssuerCertificate may be reading it. Volatile
	 * makes the new reference visible to other threads. Readers copy it to a local once, so the
	 * null check and the search use the same store.
	 */
	public volatile CertStore certStore = null;

	/**
	 * Must be set before getCertKeyAlias or hasKeyAccess is called; both dereference it without a
	 * null check.
	 */
	public IConfigManager configManager;

	/**
	 * Must be set before any alias lookup or permission call. Only its application context is
	 * used, so the preference file and KeyChain calls do not depend on which component supplied
	 * it.
	 */
	public Context context;

	/**
	 * Returns the DER encoding of the first selector match whose public key verifies the signature
	 * of certificate. The selector only matches names, validity and key id, so the signature check
	 * is what proves issuance. Candidates that fail to verify are skipped. The result is null when
	 * nothing verifies or the store throws.
	 */
	public static byte[] findMatchingCert(CertStore store, X509Certificate certificate, X509CertSelector sel)
	{
		byte[] result = null;

        try {
            Collection<? extends Certificate> matchingCertificates = store.getCertificates(sel);
            for (Certificate cert : matchingCertificates) {
                if (cert instanceof X509Certificate) {
                    X509Certificate certx509 = (X509Certificate) cert;
                    BscpLog.logInfo("BSCP/KeystoreCertKeyMan", "Matched: " + certx509.getIssuerDN().toString());
                    try {
                        certificate.verify(certx509.getPublicKey());
                        result = certx509.getEncoded();
                        break;
                    } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException ignored) {
                        // If it fails to verify keep looking for another match.
                        BscpLog.writeLog(Log.WARN, "BSCP/KeystoreCertKeyMan", "Certificate did not validate");
                    }
                }
            }
        } catch (CertStoreException ignored) {
            // A store failure is reported the same way as no match: the result stays null.
            BscpLog.logInfo("BSCP/KeystoreCertKeyMan", "Certificate store exception seeking cert");
        }

		return result;
	}

    /**
     * Extra trust anchors appended to the system CAs by loadTrustStore. The default null adds
     * none; subclasses override this to add their own.
     */
    public ArrayList<Certificate> getAppTrustedCerts() {
        return null;
    }

    /**
	 * Convert a Base64 encoded certificate to PEM format, unless it already
	 * contains the start marker. This uses the android Base64 library to parse
	 * the Base64 encoded string.
	 *
	 * @param pemEncoded The input as a {@code String}.
	 * @param startToken the start of the marker
	 * @param endToken the end of the marker
	 * @return The PEM-encoded {@code String}.
	 */
	public static String normalizeBase64ToPem(String pemEncoded, String startToken, String endToken)
	{
		// The input must be non-null. Input without the start marker is decoded and re-encoded, so
		// the Base64.DEFAULT output is wrapped at 76 characters and ends in a newline, which lets
		// the end marker follow directly. Example: "MIIB..." becomes "-----BEGIN
		// CERTIFICATE-----\nMIIB...\n-----END CERTIFICATE-----\n". Input that is not valid Base64
		// makes Base64.decode throw IllegalArgumentException. Input that already contains
		// startToken is returned untouched.
		String result = pemEncoded;
		// Only process if it does not contain the marker, that is not PEM formatted.
		if (!result.contains(startToken)) {
			// Convert from Base64 to DER as byte array
			byte[] derArray = Base64.decode(result, Base64.DEFAULT);
			// Pass DER byte array to Android Base64 encoder
			String b64String = Base64.encodeToString(derArray, Base64.DEFAULT);

			// Add PEM headers
			result = "-----BEGIN CERTIFICATE-----\n" + b64String + "-----END CERTIFICATE-----\n";
		}
		return result;
	}

	/**
	 * This method will retrieve the alias of the certificate based on the
	 * {@link CertKeyType} passed in.
	 *
	 * @param type  The type of certificate requested.
	 * @return The String of the alias if the certificate. Null if there is no alias.
	 */
	@Override
	public String getCertKeyAlias(CertKeyType type)
	{
		String result = null;

        // A null type throws NullPointerException at the switch. BES_CLIENT_IDENTITY and
        // ROUTER_IDENTITY read the same config key, so they share one alias. Any type without a
        // case returns null.
        switch (type) {
            case BES_CLIENT_IDENTITY:
                result = configManager.getString(IConfigManager.ConfigKeys.DTLS_CERT_ALIAS);
                break;
            case ROUTER_IDENTITY:
                result = configManager.getString(IConfigManager.ConfigKeys.DTLS_CERT_ALIAS);
                break;
            case CIRRUS_IDENTITY:
                result = configManager.getString(IConfigManager.ConfigKeys.CIRRUS_ALIAS);
                break;
        }
        return result;
    }

	/**
	 * This method will retrieve the certificate associated with the alias.
	 *
	 * @param alias The alias of the certificate requested
	 * @return The {@link X509Certificate} of the certificate or null if there was an error retrieving the certificate
	 */
	public abstract X509Certificate getCert(String alias)
			throws CertKeyException;

	/**
	 * This method will return the X509 Certificate with the specified {@link CertKeyType}.
	 *
	 * @param type  The {@link CertKeyType} of the key that is requested
	 * @return A {@link X509Certificate} if the certificate was successfully obtained or null on error
	 */
	public abstract X509Certificate getCert(CertKeyType type)
			throws CertKeyException;

	/**
	 * This method will return the certificate with the specified alias encoded in DER, if it exists.
	 * <p>
	 * The alias to use can be obtained from {@link #getCertKeyAlias}.
	 *
	 * @param alias  The certificate alias.
     * @return a byte[] containing the DER encoded certificate or null if
     * no certificate with the specified alias could be retrieved.
	 */
	public byte[] getCertificateDER(String alias) {
        // Lookup and encoding failures are logged and turned into a null return, not thrown.
        byte[] result = null;

        try {
            X509Certificate cert = getCert(alias);
            if (null != cert) {
                result = cert.getEncoded();
                BscpLog.logInfoWithArg("BSCP/KeystoreCertKeyMan", "getCertDER: returning " + result.length + " bytes of DER encoded certificate data for \"%\"", alias);
            }
        } catch (CertKeyException e) {
            BscpLog.logErrorWithThrowable("BSCP/KeystoreCertKeyMan", "getCertDER: error retrieving certificate", e);
        } catch (CertificateEncodingException e) {
            BscpLog.logErrorWithThrowable("BSCP/KeystoreCertKeyMan", "getCertDER: error encoding certificate", e);
        }
        return result;
    }

	/**
	 * This method will return the {@link CertKeyPair} (the certificate of the keypair along
     * with other information) of the requested {@link CertKeyType}.
	 *
	 * @param type  The {@link CertKeyType} of the key that is requested
	 * @return The {@link CertKeyPair} of the key if returned successful. Null if there is an error.
	 */
	@Override
	public abstract CertKeyPair getCertKeyPair(CertKeyType type)
			throws CertKeyException;

	/**
	 * This method will retrieve the stored permission to see if this
	 * application might use the certificate with the given alias.
	 *
	 * @param alias  The certificate alias
	 * @return True if the application has permission and false if the user has
	 * not yet granted permission to use the certificate.
	 */
	public boolean getKeyPermission(String alias)
	{
		boolean result = false;

        // Permissions live in the private "KeyPermissions" preferences, keyed by alias. This file
        // name must match storeKeyPermission. An alias that was never stored reads as false.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("KeyPermissions", Context.MODE_PRIVATE);
        if (prefs.getBoolean(alias, false)) {
            result = true;
        }

        return result;
    }

	/**
	 * This method will retrieve the perimeter name that is the Common Name
	 * (CN) of the client identity certificate used for authentication.
	 *
	 * @return A {@code String} containing the perimeter name.
	 * @throws CertKeyException Thrown when the identity certificate cannot be retrieved.
	 */
	@Override
	public String getPerimeter()
			throws CertKeyException
	{
		String result;

		// This parses the DN for the CN and extracts the value.
		final String cn = "CN=";

		// Takes the text after the first "CN=" up to the next comma, or to the end if there is
		// none. Example: "CN=corp1,O=Example" gives "corp1"; "CN=corp1" gives "corp1". getCert may
		// throw CertKeyException, which propagates.
		String subject = getCert(CertKeyType.BES_CLIENT_IDENTITY).getSubjectDN().getName();
		int start = subject.indexOf(cn) + cn.length();
		int end = subject.indexOf(',', start);
		// indexOf returns -1 when no comma follows the CN, which selects the to-end branch.
		if (end > 0) {
			result = subject.substring(start, end);
		} else {
			result = subject.substring(start);
		}
		BscpLog.logInfoWithArg("BSCP/KeystoreCertKeyMan", "parsePerimeter perimeter: %", result);
		return result;
	}

	/**
	 * This method will return the {@link PrivateKey} of the requested {@link CertKeyType}.
	 *
	 * @param type  The {@link CertKeyType} of the key that is requested
	 * @return The {@link PrivateKey} of the key if returned successful. Null if there is an error.
	 */
	@Override
	public abstract PrivateKey getPrivateKey(CertKeyType type)
			throws CertKeyException;

    /**
     * This method will return the {@link PrivateKey} with the specified alias.
     *
     * @param alias The alias of the requested private key.
     * @return The {@link PrivateKey} with the specified alias.
     */
    public abstract PrivateKey getPrivateKey(String alias)
            throws CertKeyException;

	/**
	 * This method will retrieve the certificate permission to see if this
	 * application might use a specific certificate based on the
	 * {@link CertKeyType}.
	 *
	 * @param type  The certificate type
	 * @return A {@code CertKeyPermissionResult} indicating whether the requested permission has or
	 * has not yet been granted, or a temporary issue prevented validating it.
	 */
	@Override
	public CertKeyPermissionResult hasKeyAccess(@NonNull CertKeyType type)
	{
        // Outcomes: DENIED when no permission is stored. GRANTED only when permission is stored
        // and the key is actually fetched. RETRY for any other CertKeyException. Permission and
        // not-found failures also clear the stored flag, so the next check returns DENIED until
        // the user grants access again.
        CertKeyPermissionResult result = CertKeyPermissionResult.DENIED;
        String alias = getCertKeyAlias(type);
        boolean hasPermission = getKeyPermission(alias);

        BscpLog.logInfo("BSCP/KeystoreCertKeyMan", "hasKeyAccess: " + alias + ", stored permission = " + Boolean.toString(hasPermission));
        if (hasPermission) {
            try {
                // The fetch is the real test. The stored flag only records a past grant and can be
                // stale.
                this.getPrivateKey(type);
                result = CertKeyPermissionResult.GRANTED;
            } catch (CertKeyException ex) {
                BscpLog.logInfo("BSCP/KeystoreCertKeyMan", "hasKeyAccess: unable to access \"" + alias + "\" due to: " + ex.getMessage());
                // we weren't able to access the key, but there are cases where it may be a temporary issue
                // default to allowing a retry, but if the exception indicates that the permission has really
                // been revoked, reset the stored permission to force the user to grant it again.
                result = CertKeyPermissionResult.RETRY;

                if ((ex instanceof CertKeyPermissionException) || (ex instanceof CertKeyNotFoundException)) {
                    BscpLog.logInfo("BSCP/KeystoreCertKeyMan", "hasKeyAccess: reset stored key permission");
                    storeKeyPermission(alias, false);
                }
            } catch (Exception e) {
                if (BscpLog.isLoggable(Log.INFO)) {
                    BscpLog.logWithThrowable(Log.INFO, "BSCP/KeystoreCertKeyMan",
                            "hasKeyAccess: unexpected exception verifying key access for \"" + alias + "\"", e);
                }
                // Only unchecked exceptions reach here, because CertKeyException is caught above.
                // That lets this rethrow compile without widening the method's throws clause.
                throw e;
            }
        }
        return result;
	}

	/**
	 * Load the list of root certificates from the X509 trusted store in the
	 * Android certificate store. A custom list of certificates can
	 * be added to the list of trusted certificates outside of the abstract class.
	 *
	 * @throws CertKeyException If any issue occurs when accessing the store.
	 */
	@Override
	public void loadTrustStore()
			throws CertKeyException
	{
        // Get a list of the certificates in the AndroidCAStore
        CertStore store = null;

		// Every call rebuilds the store from scratch. On any failure, certStore becomes null
		// rather than keeping the previous store, and CertKeyException is thrown.
		try {
			KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
			// AndroidCAStore is loaded with a null stream and no password.
			trustStore.load(null);
			List<String> listOfAliases = Collections.list(trustStore.aliases());

			ArrayList<Certificate> certs = new ArrayList<>();
			for (String alias : listOfAliases) {
				Certificate cert = trustStore.getCertificate(alias);
				certs.add(cert);
			}

			// Add the application-specific trusted certificates, if any.
			ArrayList<Certificate> appCerts = getAppTrustedCerts();
			if (null != appCerts) {
				certs.addAll(appCerts);
			}

			// The Collection store is a snapshot. CA certificates installed after this point are
			// not seen until the next reload.
			CertStoreParameters certStoreParameters = new CollectionCertStoreParameters(certs);
			store = CertStore.getInstance("Collection", certStoreParameters);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | InvalidAlgorithmParameterException e) {
            BscpLog.logErrorWithThrowable("BSCP/KeystoreCertKeyMan", "Error while loading trusted cert store", e);
        } catch (IOException e) {
            BscpLog.logErrorWithThrowable("BSCP/KeystoreCertKeyMan", "I/O error while loading trusted cert store", e);
        }
        // Published only after the store is fully built, so readers never see a partial list.
        this.certStore = store;

        if (null == this.certStore) {
            throw new CertKeyException("unable to load trust store");
        }
    }

	/**
	 * This method will sign the message specified with the private key of the
     * alias provided. In order to do that it requires that the key store be
     * unlocked if necessary and that the application has permission to access
     * the key.
	 *
	 * @param algo  A {@code String} containing the signing algorithm in the format
	 *                specified by the {@code Signature} class.
	 * @param message   The message to be signed.
	 * @param alias  The alias of the private key to sign with.
	 * @return  A byte array containing the generated signature or null if
	 * there was an error generating it.
	 */
	public byte[] sign(String algo, byte[] message, String alias)
	{
        byte[] result = null;

        try {
            BscpLog.logInfoWithArg("BSCP/KeystoreCertKeyMan", "sign: signing " + message.length + " bytes of data with \"%\" using " + algo, alias);

            // "NONE" runs a raw RSA private-key operation with no hashing or padding. The message
            // must already be formatted to the key's modulus length. Any other value is a
            // Signature algorithm name such as "SHA256withRSA".
            if (algo.equals("NONE")) {
                Cipher encryptor = Cipher.getInstance("RSA/NONE/NoPadding");
                encryptor.init(Cipher.DECRYPT_MODE, getPrivateKey(alias));
                result = encryptor.doFinal(message);
            } else {
                Signature signer = Signature.getInstance(algo);
                signer.initSign(getPrivateKey(alias));
                signer.update(message);
                result = signer.sign();
            }

            BscpLog.logDebug("BSCP/KeystoreCertKeyMan", "sign: returning " + result.length + " bytes of signature");
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            // A NullPointerException will be thrown if algo is null.
            BscpLog.logErrorWithThrowable("BSCP/KeystoreCertKeyMan", "cannot sign data, invalid algorithm", e);
        } catch (InvalidKeyException e) {
            BscpLog.logErrorWithThrowable("BSCP/KeystoreCertKeyMan", "invalid private key", e);
        } catch (SignatureException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            BscpLog.logErrorWithThrowable("BSCP/KeystoreCertKeyMan", "signature exception", e);
            // Failures after the key is in hand become unchecked. Algorithm, key-type and
            // key-access failures instead return null.
            throw new RuntimeException(e);
        } catch (CertKeyException e) {
            BscpLog.logErrorWithThrowable("BSCP/KeystoreCertKeyMan", "error accessing private key", e);
        }
        return result;
    }

	/**
	 * This method will find and return a certificate that is from the issuer
	 * who issued the provided certificate using formal certificate validation.
	 * The search will be performed according to the following criteria:
	 * <ul>
	 * <li>The issuer Subject DN must match the Issuer DN</li>
	 * <li>The authority key identifier of the cert being verified (if present)
	 * must match the Subject Key Identifier</li>
	 * <li>The public key of the found certificate must be able to validate the
	 * signature of the certificate being verified.</li>
	 * </ul>
	 * <p>
	 * The first certificate that matches according to those constraints will be
	 * returned as a byte array.
	 *
	 * @param certificate The DER encoded certificate as a byte array.
	 * @param aki The byte array containing the Authority Key Identifier of the certificate being verified, or null if not provided.
	 * @return A byte array containing the DER encoded issuer certificate or null if it is not present.
	 */
	public byte[] findIssuerCertificate(byte[] certificate, byte[] aki)
	{
		byte[] result = null;
		X509Certificate x509Certificate;

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Malformed or non-X.509 input returns null before any search.
			x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificate));
		} catch (CertificateException e) {
			BscpLog.logInfo("BSCP/KeystoreCertKeyMan", "Failed to instantiate certificate");
			return null;
		}

		// A candidate must carry the certificate's issuer name as its subject, be valid at this
		// moment, and match aki as its subject key identifier when aki is given.
		X509CertSelector sel = new X509CertSelector();
		sel.setSubject(x509Certificate.getIssuerX500Principal());
		// Expired or not-yet-valid issuers are excluded even if their signature would verify.
		sel.setCertificateValid(new Date());
		if (aki != null) {
			sel.setSubjectKeyIdentifier(aki);
		}

		// The volatile field is read once so the null check and the search use the same store.
		CertStore store = certStore;
		if (store != null) {
			result = findMatchingCert(store, x509Certificate, sel);
		}

		// On a miss, the trust store is reloaded once to pick up newly installed CAs, then
		// searched once more. Every miss therefore rebuilds the whole store.
		if (null == result) {
			// We did not get a match. Maybe the trust store needs to be updated?
			try {
				loadTrustStore();
			} catch (CertKeyException e) {
				// A failed reload returns null.
				return result;
			}
			BscpLog.logInfo("BSCP/KeystoreCertKeyMan", "Retrying search after trust store reload");
			CertStore reloadedStore = certStore;
			if (null != reloadedStore) {
				result = findMatchingCert(reloadedStore, x509Certificate, sel);
			}
		}

		return result;
	}

    /**
	 * This method will store the key permission for the given alias.
	 *
	 * @param alias  The certificate alias
     * @param permission indicates if the user has permission to access the key.
	 */
    @Override
    @SuppressWarnings("CommitPrefEdits")
	public void storeKeyPermission(String alias, boolean permission)
	{
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("KeyPermissions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // apply writes to disk asynchronously, but the in-memory value is visible at once to
        // getKeyPermission in the same process.
        editor.putBoolean(alias, permission);
        editor.apply();
    }
}
