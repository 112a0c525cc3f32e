package com.garrobex.enterprise.p2e.security;

import android.util.Base64;

import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.security.exceptions.CertKeyException;
import com.garrobex.enterprise.p2e.security.exceptions.CertKeyNotFoundException;
import com.garrobex.enterprise.p2e.util.BscpLog;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Knox variant: the certificates and keys come with the configuration (Base64 or PEM under the
 * besIdentity and cirrus keys, trusted CAs under caCerts), and key data is handed on as KNOX.
 */
public class KnoxKeystoreCertKeyManager extends AbstractKeystoreCertKeyManager
{
	private static final String TAG = "BSCP/KnoxCertKeyMan";

	/**
	 * The configuration text for the certificate (key false) or private key (key true) of a type.
	 */
	public final String getConfigValue(CertKeyType type, boolean key)
	{
		IConfigManager.ConfigKeys configKey;
		if (type == CertKeyType.CIRRUS_IDENTITY) {
			configKey = key ? IConfigManager.ConfigKeys.CIRRUS_KEY : IConfigManager.ConfigKeys.CIRRUS_CERT;
		} else {
			configKey = key ? IConfigManager.ConfigKeys.BESIDENTITY_KEY : IConfigManager.ConfigKeys.BESIDENTITY_CERT;
		}
		String value = configManager.getString(configKey);
		if (value == null || value.isEmpty()) {
			return null;
		}
		return value;
	}

	/**
	 * The type whose configured alias is the given one; an unknown alias gives null.
	 */
	public final CertKeyType getTypeForAlias(String alias)
	{
		for (CertKeyType type : CertKeyType.values()) {
			if (alias != null && alias.equals(getCertKeyAlias(type))) {
				return type;
			}
		}
		return null;
	}

	public static X509Certificate parseCert(String data)
			throws CertificateException
	{
		String pem = normalizeBase64ToPem(data, "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pem.getBytes()));
	}

	@Override
	public final X509Certificate getCert(CertKeyType type)
			throws CertKeyException
	{
		String data = getConfigValue(type, false);
		if (data == null) {
			throw new CertKeyNotFoundException("no certificate configured for " + type);
		}
		try {
			return parseCert(data);
		} catch (CertificateException | IllegalArgumentException e) {
			throw new CertKeyException("unreadable certificate for " + type, e);
		}
	}

	@Override
	public final X509Certificate getCert(String alias)
			throws CertKeyException
	{
		CertKeyType type = getTypeForAlias(alias);
		if (type == null) {
			throw new CertKeyNotFoundException("no certificate with alias " + alias);
		}
		return getCert(type);
	}

	@Override
	public final PrivateKey getPrivateKey(CertKeyType type)
			throws CertKeyException
	{
		String data = getConfigValue(type, true);
		if (data == null) {
			throw new CertKeyNotFoundException("no private key configured for " + type);
		}
		// PKCS#8, Base64 with or without PEM marker lines.
		byte[] der;
		try {
			der = Base64.decode(data.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new CertKeyException("unreadable private key for " + type, e);
		}
		for (String algorithm : new String[] {"RSA", "EC"}) {
			try {
				return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
			} catch (GeneralSecurityException e) {
				BscpLog.logDebug(TAG, "private key is not " + algorithm);
			}
		}
		throw new CertKeyException("unsupported private key for " + type);
	}

	@Override
	public final PrivateKey getPrivateKey(String alias)
			throws CertKeyException
	{
		CertKeyType type = getTypeForAlias(alias);
		if (type == null) {
			throw new CertKeyNotFoundException("no private key with alias " + alias);
		}
		return getPrivateKey(type);
	}

	@Override
	public final CertKeyPair getCertKeyPair(CertKeyType type)
			throws CertKeyException
	{
		String cert = getConfigValue(type, false);
		String key = getConfigValue(type, true);
		if (cert == null || key == null) {
			throw new CertKeyNotFoundException("no certificate and key configured for " + type);
		}
		return new CertKeyPair(normalizeBase64ToPem(cert, "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----"),
				key, PrivateKeyFormat.KNOX);
	}

	/**
	 * The CA certificates of the configuration's caCerts list; unreadable entries are skipped.
	 */
	@Override
	public ArrayList<Certificate> getAppTrustedCerts()
	{
		ArrayList<Certificate> result = new ArrayList<>();
		// App restrictions deliver every value as a string, so caCerts comes as text: certificates
		// separated by commas, like the app lists (getTrusts would throw on it).
		String text = configManager.getString(IConfigManager.ConfigKeys.TRUSTS);
		List trusts = (text == null) ? null : Arrays.asList(text.split(","));
		if (trusts != null) {
			for (Object trust : trusts) {
				try {
					result.add(parseCert(String.valueOf(trust)));
				} catch (CertificateException | IllegalArgumentException e) {
					BscpLog.logError(TAG, "skipping unreadable CA certificate: " + e.getMessage());
				}
			}
		}
		return result;
	}
}
