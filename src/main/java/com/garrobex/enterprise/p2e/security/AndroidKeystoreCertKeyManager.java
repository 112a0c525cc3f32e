/*
 * Serves certificates and private keys from Android KeyChain for the abstract manager. Each
 * type-based lookup resolves an alias through getCertKeyAlias and delegates to the alias-based
 * overload, which asks KeyChain using the application context from the inherited context field, so
 * that field must be set before any lookup. KeyChain failures are turned into CertKeyException
 * subclasses by convertKeyChainException, which lets hasKeyAccess tell a revoked permission or a
 * missing key (it then clears the stored permission) from failures it retries. getCertKeyPair
 * wraps the leaf certificate in PEM markers.
 */
package com.garrobex.enterprise.p2e.security;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Base64;
import android.util.Log;

import com.garrobex.enterprise.p2e.security.exceptions.CertKeyException;
import com.garrobex.enterprise.p2e.security.exceptions.CertKeyNotFoundException;
import com.garrobex.enterprise.p2e.security.exceptions.CertKeyPermissionException;
import com.garrobex.enterprise.p2e.security.exceptions.KeyStoreLockedException;
import com.garrobex.enterprise.p2e.util.BscpLog;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class AndroidKeystoreCertKeyManager extends AbstractKeystoreCertKeyManager
{
	@Override
	public final X509Certificate getCert(CertKeyType type)
			throws CertKeyException
	{
		// Both type-based overloads are final, so subclasses cannot change how a type is mapped to
		// an alias lookup.
		String alias = getCertKeyAlias(type);
		return getCert(alias);
	}

	@Override
	public final PrivateKey getPrivateKey(CertKeyType type)
			throws CertKeyException
	{
		String alias = getCertKeyAlias(type);
		return getPrivateKey(alias);
	}

	@Override
	public final X509Certificate getCert(String alias)
			throws CertKeyException
	{
		X509Certificate result = null;

		try {
			BscpLog.logInfoWithArg("BSCP/AndroidCertKeyMan", "getCert %", alias);

			// May return an empty array if no certs exist. If one cert is
			// returned, then no chain, if more than one is returned, that is
			// the certificate chain.
			X509Certificate[] certChain;
			Context applicationContext = context.getApplicationContext();
			certChain = KeyChain.getCertificateChain(applicationContext, alias);
			// Null and an empty chain are both treated as a missing certificate, so callers never
			// get null back.
			if (null == certChain || 0 == certChain.length) {
				String errorMessage = "unable to retrieve certificate chain for " + alias;
				BscpLog.writeLog(Log.WARN, "BSCP/AndroidCertKeyMan", errorMessage);
				throw new CertKeyNotFoundException(errorMessage);
			} else {
				// Index 0 is the certificate for the alias itself; any further entries are its
				// issuers and are not used.
				result = certChain[0];
			}
		} catch (KeyChainException e) {
			throw convertKeyChainException(e);
		} catch (InterruptedException e) {
			String errorMessage = "error retrieving certificate with alias [" + alias + "] : " + e.getMessage();
			BscpLog.logInfo("BSCP/AndroidCertKeyMan", errorMessage);
			// An interruption here is reported as a missing certificate, whereas getPrivateKey
			// reports it as a plain CertKeyException.
			throw new CertKeyNotFoundException(errorMessage, e);
		}

		return result;
	}

	@Override
	public final PrivateKey getPrivateKey(String alias)
			throws CertKeyException
	{
		PrivateKey result;

		try {
			BscpLog.logInfoWithArg("BSCP/AndroidCertKeyMan", "getPrivateKey %", alias);
			Context applicationContext = context.getApplicationContext();
			result = KeyChain.getPrivateKey(applicationContext, alias);
		} catch (KeyChainException e) {
			throw convertKeyChainException(e);
		} catch (InterruptedException e) {
			BscpLog.logErrorWithThrowable("BSCP/AndroidCertKeyMan", "Interrupted retrieving Private Key", e);
			// A plain CertKeyException makes hasKeyAccess answer RETRY without resetting the
			// stored permission.
			throw new CertKeyException("interrupted while retrieving private key", e);
		}

		// A null key is reported as not found, which hasKeyAccess treats like a revoked permission
		// and clears the stored flag.
		if (null == result)
			throw new CertKeyNotFoundException("key with alias '" + alias + "' could not be found");

		return result;
	}

	/**
	 * Analyze the inner throwable within a KeyChainException, and convert the
	 * exception to a CertKeyException based on its nature.
	 *
	 * @param exception A KeyChainException to be converted.
	 * @return A CertKeyException which most accurately describes the issue
	 * according to the "inner" throwable.
	 */
	public static CertKeyException convertKeyChainException(KeyChainException exception) {
		CertKeyException result;

		Throwable keyChainCause = exception.getCause();
		// Only the direct cause is checked here: an IllegalStateException whose message contains
		// "permission" becomes CertKeyPermissionException, and any other IllegalStateException
		// becomes KeyStoreLockedException.
		if (keyChainCause instanceof IllegalStateException) {
			String message = null;
			if (null != keyChainCause) {
				message = keyChainCause.getMessage();
			}
			if (null != message && message.contains("permission")) {
				BscpLog.logErrorWithThrowable("BSCP/AndroidCertKeyMan", "Unable to access alias - no permission.", exception);
				result =  new CertKeyPermissionException("No permission to access alias", keyChainCause);
			} else {
				BscpLog.logWithThrowable(Log.WARN, "BSCP/AndroidCertKeyMan", "Unable to access locked keystore.", exception);
				result =  new KeyStoreLockedException("Keystore is locked", keyChainCause);
			}
		}  else if (keyChainCause instanceof UnrecoverableKeyException) {
			// For UnrecoverableKeyException, one more level is inspected; only a KeyStoreException
			// whose message contains "Key not found" maps to CertKeyNotFoundException.
			Throwable nestedCause = keyChainCause.getCause();
			String message = null;
			if (null != nestedCause) {
				message = nestedCause.getMessage();
			}
			if ((nestedCause instanceof KeyStoreException )
					&& null != message && message.contains("Key not found")) {
				BscpLog.logErrorWithThrowable("BSCP/AndroidCertKeyMan", "Unable to get key - Key not found", exception);
				result = new CertKeyNotFoundException("Key not found", keyChainCause);
			} else {
				BscpLog.logErrorWithThrowable("BSCP/AndroidCertKeyMan", "Unable to read from keystore - alias is valid.", exception);
				// The generic branches wrap the whole KeyChainException rather than its cause, so
				// the full chain stays available in the log and to callers.
				result = new CertKeyException("Problem accessing valid alias.", exception);
			}
		} else {
			BscpLog.logErrorWithThrowable("BSCP/AndroidCertKeyMan", "Unable to read from keystore - alias is valid.", exception);
			result = new CertKeyException("Problem accessing valid alias.", exception);
		}
		return result;
	}

	@Override
	public final CertKeyPair getCertKeyPair(CertKeyType type)
			throws CertKeyException
	{
		CertKeyPair result;

		// getCert throws instead of returning null, so cert can be encoded without a null check.
		X509Certificate cert = getCert(type);
		StringBuilder b64Buffer = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
		try {
			// Base64.DEFAULT wraps the output into lines and ends it with a newline, which puts
			// the END marker on its own line.
			b64Buffer.append(Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT));
		} catch (CertificateEncodingException e) {
			throw new CertKeyException("getCertPem error", e);
		}
		b64Buffer.append("-----END CERTIFICATE-----\n");

		String keyAlias = getCertKeyAlias(type);
		result = new CertKeyPair(b64Buffer.toString(), keyAlias, PrivateKeyFormat.ANDROID);
		return result;
	}
}
