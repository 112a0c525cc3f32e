package com.garrobex.enterprise.p2e.security;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import com.garrobex.enterprise.p2e.util.BscpLog;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Utility class to simplify secret/symmetric key wrapping/unwrapping,
 * as it applies to the Android Keystore.
 */

public class AndroidKeyStoreUtil {

    /**
     * Alias shared by wrapKey, unwrapKey and ensureKeyPair. Keys wrapped under one alias cannot be
     * unwrapped after it changes.
     */
    private static final String KEY_PAIR_FOR_KNOX_SEK_ALIAS = "keyPairRsaForKnox";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * This method will wrap the provided secret (symmetric) key using the KeyStore's PUBLIC key.
     *
     * @param key The secret key to wrap/encrypt.
     * @return The wrapped key as a byte array, or null if the key pair entry is not usable.
     * @throws IOException               If there is a problem with the static keystore.
     * @throws InvalidKeyException       If an invalid key was proffered, or missing.
     * @throws KeyStoreException         If the public key cannot be retrieved.
     * @throws NoSuchAlgorithmException  If the cipher transformation can't be retrieved.
     * @throws UnrecoverableEntryException If the keystore entry cannot be recovered.
     * @throws CertificateException If the keystore cannot be loaded due to a certificate problem.
     * @throws IllegalBlockSizeException If the wrapping of the key fails.
     * @throws NoSuchPaddingException If the padding specified in the cipher transformation cannot be filled.
     */
    public static byte[] wrapKey(SecretKey key) throws IOException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CertificateException,
            IllegalBlockSizeException, NoSuchPaddingException {

        byte[] wrappedKey = null;

        // ensureKeyPair must have run first; if no private-key entry exists, the result is null.
        // The result is the raw cipher output; no Base64 is applied.
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        KeyStore.Entry keyEntry = keyStore.getEntry(KEY_PAIR_FOR_KNOX_SEK_ALIAS, null);

        if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyEntry;
            PublicKey publicKey = pkEntry.getCertificate().getPublicKey();

            // Encrypt the text using the PK
            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // With the 3072-bit pair from ensureKeyPair, PKCS#1 v1.5 output is 3072/8 = 384 bytes.
            // It can carry a key of at most 384 - 11 = 373 bytes, well above an AES key. unwrapKey
            // must use the same transformation.
            inputCipher.init(Cipher.WRAP_MODE, publicKey);

            // then wrap it
            wrappedKey = inputCipher.wrap(key);
        } else { // Not what we need here
            BscpLog.writeLog(Log.WARN, "BSCP/AndroidKeyStoreUt",
                    "wrap(): Not an instance of a PrivateKeyEntry. keyAlias=" + KEY_PAIR_FOR_KNOX_SEK_ALIAS);
        }
        return wrappedKey;
    }

    /**
     * This method will unwrap the byte array using the KeyStore's PRIVATE key.
     *
     * @param encryptedData The byte array to be unwrapped/decrypted, as a byte array.
     * @return The raw secret key.
     * @throws IOException               If there is an issue with initializing the keystore.
     * @throws InvalidKeyException       If the private key is invalid.
     * @throws KeyStoreException         If the public key cannot be retrieved.
     * @throws NoSuchAlgorithmException  If the algorithm isn't available when retrieving the aliases.
     * @throws UnrecoverableEntryException If the keystore entry cannot be recovered.
     * @throws CertificateException If the keystore cannot be loaded due to a certificate problem.
     * @throws NoSuchPaddingException If the padding specified in the cipher transformation cannot be filled.
     */
    public static SecretKey unwrapKey(byte[] encryptedData) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException,
            InvalidKeyException, NoSuchPaddingException {

        SecretKey result = null;

        // Returns null when the alias holds no private-key entry. Data not produced by wrapKey
        // under this key pair fails in unwrap.
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        KeyStore.Entry keyEntry = keyStore.getEntry(KEY_PAIR_FOR_KNOX_SEK_ALIAS, null);

        if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyEntry;
            PrivateKey privateKey = pkEntry.getPrivateKey();

            // Decrypt the text using the encrypted PK
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.UNWRAP_MODE, privateKey);

            // The key is reconstructed as AES, so only AES keys should be passed to wrapKey.
            result = (SecretKey) output.unwrap(encryptedData, "AES", Cipher.SECRET_KEY);
        } else { // Not what we expected
            BscpLog.writeLog(Log.WARN, "BSCP/AndroidKeyStoreUt",
                    "unwrap(): Not an instance of a PrivateKeyEntry. keyAlias=" + KEY_PAIR_FOR_KNOX_SEK_ALIAS);
        }
        return result;
    }

    /**
     * Ensure that an RSA key pair is available.
     *
     * @param context The hosting {@link Context}
     * @throws InvalidAlgorithmParameterException If a generation parameter
     *                                   is invalid.
     * @throws IOException               If there is an issue with
     *                                   loading the keystore.
     * @throws KeyStoreException         If there was an issue accessing the
     *                                   Android Keystore.
     * @throws NoSuchAlgorithmException  If the RSA algorithm cannot be found
     *                                   for some reason.
     * @throws NoSuchProviderException   If the "AndroidKeyStore" provider
     *                                   ({code String}) cannot be found for
     *                                   some reason.
     * @throws UnrecoverableEntryException If the keystore entry cannot be recovered.
     * @throws CertificateException If the keystore cannot be loaded due to a certificate problem.
     */
    public static void ensureKeyPair(Context context) throws
            IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException,
            CertificateException {

        KeyPair kp = null;

        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);

        // An existing private-key entry is kept as is. Anything else under the alias, or nothing,
        // leads to generation under the same alias.
        if (keyStore.containsAlias(KEY_PAIR_FOR_KNOX_SEK_ALIAS)) {
            KeyStore.Entry keyEntry = keyStore.getEntry(KEY_PAIR_FOR_KNOX_SEK_ALIAS, null);
            if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyEntry;
                PublicKey pub = pkEntry.getCertificate().getPublicKey();

                kp = new KeyPair(pub, pkEntry.getPrivateKey());
            } else {
                BscpLog.writeLog(Log.WARN, "BSCP/AndroidKeyStoreUt",
                        "getKeyPair(): Not an instance of a PrivateKeyEntry. keyAlias=" + KEY_PAIR_FOR_KNOX_SEK_ALIAS);
            }
        }

        if (null == kp) { // generate a new Key Pair
            BscpLog.logInfo("BSCP/AndroidKeyStoreUt", "generateKeyPairIfAbsent(): " +
                    "Key Pair not found. Generating new. keyAlias=" + KEY_PAIR_FOR_KNOX_SEK_ALIAS);

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA",
                    ANDROID_KEYSTORE);

            // Certificate validity runs from now to 15 years later. Example: generated 1 March of
            // year N, it expires 1 March of year N+15.
            Calendar cal = Calendar.getInstance();
            Date now = cal.getTime();
            cal.add(Calendar.YEAR, 15); // 15 years from now
            Date end = cal.getTime();

            // The self-signed certificate gets serial 1 and the subject "CN= " plus the alias.
            kpg.initialize(new KeyPairGeneratorSpec.Builder(context.getApplicationContext())
                    .setAlias(KEY_PAIR_FOR_KNOX_SEK_ALIAS)
                    .setKeyType("RSA")
                    .setKeySize(3072)
                    .setStartDate(now)
                    .setEndDate(end)
                    .setSerialNumber(BigInteger.ONE)
                    .setSubject(new X500Principal("CN= " + KEY_PAIR_FOR_KNOX_SEK_ALIAS))
                    .build());

            // The provider persists the pair under the alias, which is why the return value is not
            // kept. Later calls find it through containsAlias.
            kpg.generateKeyPair();
        }
    }
}
