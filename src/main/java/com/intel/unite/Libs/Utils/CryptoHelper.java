/*
 * Provides SHA-256 hex hashing, used to derive an authorization token from a PIN and salt, and RSA
 * encryption of strings with a key pair held in the Android keystore under one alias.
 * encryptString and decryptString each fetch the keystore through getKeyStore, which creates the
 * key pair on first use. They then run an RSA/ECB/PKCS1Padding cipher, and the ciphertext travels
 * as Base64 text. Failures are logged and come back as null, or as an empty string for hashing.
 */
package com.intel.unite.Libs.Utils;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CryptoHelper {

    private final static String TAG = "CryptoHelper";

    /**
     * Both inputs are upper-cased with the root locale before hashing, and a null or empty salt
     * adds nothing. For example, PIN "ab12" with salt "xy" hashes "AB12XY", and the hex result is
     * returned upper case. A null PIN throws NullPointerException.
     */
    public static String CreateAuthToken(String PIN, String CryptoSalt) {
        String salt = "";

        if (CryptoSalt != null && !CryptoSalt.isEmpty()) {
            salt = CryptoSalt.toUpperCase(Locale.ROOT);
        }
        // computes the SHA-256 hash of the PIN given as argument
        String in = (PIN.toUpperCase(Locale.ROOT) + salt);
        return CryptoHelper.computeHash(in).replace("-", "").toUpperCase();
    }

    public static String computeHash(String clear) {
        try {
            MessageDigest md = null;
            md = MessageDigest.getInstance("SHA-256");

            md.reset();
            byte[] buffer = clear.getBytes(StandardCharsets.UTF_8);
            byte[] digest = md.digest(buffer);

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // which leaves two lowercase digits per byte. For example, byte 0x0A gives 266,
                // then "10a", then "0a". A 32-byte digest yields 64 characters.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();

        } catch (Exception e) {
            // Any failure gives an empty string instead of an exception.
            return "";
        }
    }

    // the name of the key in the keystore
    private static final String alias = "intel-unite";

    public static String encryptString(Context con, String in) {
        KeyStore.PrivateKeyEntry privatekeyentry = null;

        try {
            KeyStore ks = getKeyStore(con);
            // The entry is fetched with a null protection parameter, so no password is supplied
            // for this alias.
            privatekeyentry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (UnrecoverableEntryException unrecoverableEntryException) {
            Log.e(TAG, Log.getStackTraceString(unrecoverableEntryException));
        } catch (KeyStoreException kse) {
            Log.e(TAG, Log.getStackTraceString(kse));
        }
        // Returns null when the keystore entry could not be obtained, so callers must handle null.
        if (privatekeyentry == null) {
            return null;
        }

        // Encrypt the text
        Cipher cipher = null;
        String ret = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.ENCRYPT_MODE, privatekeyentry.getCertificate().getPublicKey());

            byte[] cipherText = cipher.doFinal(in.getBytes(StandardCharsets.UTF_8));

            // Base64.DEFAULT may insert line breaks; decryptString decodes with the same flag, so
            // the two round-trip.
            ret = Base64.encodeToString(cipherText, Base64.DEFAULT);

        } catch (InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return ret;
    }

    public static String decryptString(Context con, String in) {
        KeyStore.PrivateKeyEntry privatekeyentry = null;

        // get decryption key
        try {
            KeyStore ks = getKeyStore(con);
            privatekeyentry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (UnrecoverableEntryException unrecoverableEntryException) {
            Log.e(TAG, Log.getStackTraceString(unrecoverableEntryException));
        } catch (KeyStoreException kse) {
            Log.e(TAG, Log.getStackTraceString(kse));
        }
        if (privatekeyentry == null) {
            return null;
        }

        // decrypt the text
        Cipher cipher = null;
        String ret = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            // Uses the private half of the pair whose public key encryptString uses. Only text
            // encrypted under this alias's current key pair decrypts; otherwise the error is
            // logged and null is returned.
            cipher.init(Cipher.DECRYPT_MODE, privatekeyentry.getPrivateKey());

            byte[] plainText = cipher.doFinal(Base64.decode(in, Base64.DEFAULT));


            ret = new String(plainText);
        } catch (InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return ret;

    }

    private static KeyStore getKeyStore(Context con) {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore needs load(null) before use; it takes no stream or password.
            ks.load(null);

            // Creating the pair only when the alias is absent keeps one key pair across calls, so
            // earlier ciphertext stays decryptable.
            if (!ks.containsAlias(alias)) {
                generateKeyPair(con);
            }

        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, Log.getStackTraceString(e));

        }
        return ks;
    }

    private static void generateKeyPair(Context con) {
        Log.d(TAG, "Generating KeyPair");
        try {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);


            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // The key purposes and PKCS#1 padding match the RSA/ECB/PKCS1Padding cipher that
            // encryptString and decryptString use.
            kpg.initialize(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());

            kpg.genKeyPair();

        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
}
