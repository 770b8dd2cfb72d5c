/*
 * Encrypts and decrypts short strings with AES-GCM keys kept per field in the Android key store,
 * and produces a text form that can be stored and parsed back later. Both public entry points
 * build a throwaway instance and load the user config to learn the alias prefix. They then fetch
 * or create the field's key and run the cipher, packing or unpacking an EncryptedObject. On API
 * level 23 and up the key lives in the key store under "prefix_Field"; below that, an RSA-wrapped
 * AES key held in the user config is unwrapped with the key store's RSA pair. Exceptions inside
 * the two entry points are logged and give a null result.
 */
package com.intel.unite.unite4.Utils;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.intel.unite.Libs.Config.UserConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataEncryption {
    /**
     * Set by loadUserConfig and read only on the pre-API-23 path, to fetch the wrapped AES key.
     */
    private UserConfig _uc = null;
    private static final String TAG = "DataEncryption";
    /**
     * Joins the alias prefix to the field name, and separates the transformation, IV and
     * ciphertext sections in the stored text.
     */
    private static final String SECTION_SEPERATOR = "_";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String PROVIDER = "AndroidKeyStore";
    /**
     * Alias prefix taken from the user config, and null until loadUserConfig runs, so every key
     * lookup depends on that call coming first; used on its own as the alias of the RSA key pair.
     */
    private String encryptionKeyHeader = null;

    private void loadUserConfig(UserConfig inUc){
        _uc = inUc;
        encryptionKeyHeader = inUc.getEncryptionKeyHeader();
    }

    /**
     * Builds the per-field alias, e.g. prefix "H" and Field "pwd" give "H_pwd".
     */
    private String getEncryptionKeyHeader(String Field){
        return encryptionKeyHeader + SECTION_SEPERATOR + Field;
    }

    /**
     * Encrypts secret with the public key from the certificate of the key-store entry named by the
     * bare prefix, using RSA OAEP with SHA-256.
     */
    private byte[] rsaEncrypt(KeyStore keyStore, byte[] secret) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException, NoSuchProviderException, InvalidKeyException, IOException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(encryptionKeyHeader, null);
        Cipher inputCipher = Cipher.getInstance(RSA_TRANSFORMATION, "AndroidOpenSSL");
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, inputCipher);
        cipherOutputStream.write(secret);
        // Closing the stream runs the cipher's final step; RSA output only appears then, so
        // skipping the close would leave the result empty.
        cipherOutputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Reverses rsaEncrypt with the same entry's private key: it reads the decrypted stream one
     * byte at a time until end of stream, then copies the boxed bytes into a plain array.
     */
    private byte[] rsaDecrypt(KeyStore keyStore, byte[] encrypted) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException, NoSuchProviderException, InvalidKeyException, IOException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(encryptionKeyHeader, null);
        Cipher output = Cipher.getInstance(RSA_TRANSFORMATION, "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encrypted), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }

        return bytes;
    }

    /**
     * Creates a new AES key inside the Android key store under "prefix_Field", restricted to GCM
     * without padding for encrypt and decrypt, so later getSecretKey calls find it by that alias.
     */
    private SecretKey generateSecretKey(String Field) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException{
        String encryptionKeyAlias = getEncryptionKeyHeader(Field);
        KeyGenParameterSpec keySpec;
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        KeyGenParameterSpec.Builder builder;
        builder = new KeyGenParameterSpec.Builder(
                encryptionKeyAlias,
                KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

        keySpec = builder.build();

        keyGenerator.init(keySpec);
        return keyGenerator.generateKey();
    }

    private SecretKey getSecretKey(String Field) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeyException {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        // Loading with null initialises the Android key store; its entries cannot be read before
        // this.
        keyStore.load(null);
        SecretKey key;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            // Reusing the stored key for this alias keeps data encrypted earlier decryptable; a
            // key is generated only when the alias has no entry yet.
            KeyStore.SecretKeyEntry keyStoreEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(getEncryptionKeyHeader(Field), null);
            if (keyStoreEntry != null){
                key = keyStoreEntry.getSecretKey();
            }
            else{
                key = generateSecretKey(Field);
            }
        }
        else{
            // On older platforms the AES key bytes are kept in the user config as Base64 of their
            // RSA-encrypted form, and are unwrapped with the pair under the bare prefix.
            String encryptedKeyB64 = _uc.getEncryptedAesKey();
            if (encryptedKeyB64 != null){
                byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
                byte[] iv = rsaDecrypt(keyStore, encryptedKey);
                key = new SecretKeySpec(iv, "AES");
            }
            else{
                key = generateSecretKey(Field);
            }
        }
        return key;
    }

    private EncryptedObject GetEncryptedObject(String inString){
        return new EncryptedObject(inString);
    }

    private EncryptedObject GetEncryptedObject(byte[] iv, byte[] encryptedData){
        return new EncryptedObject(iv, encryptedData);
    }

    /**
     * Returns null for null input; otherwise it encrypts the UTF-8 bytes with the field's key and
     * returns "transformation_IV_ciphertext", the last two in Base64, or null if any step throws.
     */
    public static String encryptData(UserConfig inUserConfig, String Field, String inData) {
        if (inData == null){
            return null;
        }

        DataEncryption inst = new DataEncryption();
        inst.loadUserConfig(inUserConfig);
        String data = null;

        try {
            SecretKey key = inst.getSecretKey(Field);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Cipher inputCipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider picks a fresh random one on each call; it is read
            // back next so it can be stored beside the ciphertext.
            inputCipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = inputCipher.getIV();
            // The GCM output holds the ciphertext followed by the authentication tag, which
            // decryptData checks.
            byte[] encryptedData = inputCipher.doFinal(inData.getBytes(StandardCharsets.UTF_8));

            data = inst.GetEncryptedObject(iv, encryptedData).toString();
        }
        catch (Exception ex){
            Log.e(TAG, "Error encrypting data: " + ex.toString());
        }
        return data;
    }

    /**
     * Parses inData as written by encryptData and decrypts it with the same field key. Returns
     * null for null input, and also when parsing, key lookup or tag verification fails.
     */
    public static String decryptData(UserConfig inUserConfig, String Field, String inData) {
        if (inData == null){
            return null;
        }

        DataEncryption inst = new DataEncryption();
        inst.loadUserConfig(inUserConfig);
        String data = null;

        try {
            SecretKey key = inst.getSecretKey(Field);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            EncryptedObject encryptedObject = inst.GetEncryptedObject(inData);
            Cipher inputCipher = Cipher.getInstance(encryptedObject.getTransformation());
            // The 128-bit tag length must match the one used on encryption, and the IV must be the
            // one stored with the data; a wrong key, a wrong IV or altered ciphertext makes
            // doFinal throw.
            inputCipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encryptedObject.getInitializationVector()));

            data = new String(inputCipher.doFinal(encryptedObject.getEncryptedData()), StandardCharsets.UTF_8);
        }
        catch (Exception ex){
            Log.e(TAG, "Error decrypting data: " + ex.toString());
        }
        return data;
    }

    /**
     * Holds the three parts of an encrypted value and converts them to and from the
     * underscore-separated text form; standard Base64 never contains "_", so splitting cannot cut
     * inside an encoded section.
     */
    protected class EncryptedObject{
        private final String separator = SECTION_SEPERATOR;
        private String transformation;
        private byte[] initializationVector;
        private byte[] encryptedData;

        public EncryptedObject(){
            transformation = TRANSFORMATION;
        }

        EncryptedObject(byte[] iv, byte[] data){
            transformation = TRANSFORMATION;
            initializationVector = iv;
            encryptedData = data;
        }

        /**
         * Accepts exactly three sections. With any other count every field stays null, so the
         * cipher lookup in decryptData fails and it returns null.
         */
        EncryptedObject(String data){
            String[] sections = data.split(SECTION_SEPERATOR);
            if (sections.length == 3){
                transformation = sections[0];
                initializationVector = Base64.decode(sections[1], Base64.DEFAULT);
                encryptedData = Base64.decode(sections[2], Base64.DEFAULT);
            }
        }

        /**
         * A null transformation or IV drops that section together with its separator, leaving
         * fewer than three sections, which isEncryptedString then rejects.
         */
        public String toString(){
            String data = "";

            if (transformation != null){
                data += transformation;
                data += separator;
            }
            if (initializationVector != null){
                data += Base64.encodeToString(initializationVector, Base64.DEFAULT);
                data += separator;
            }
            data += Base64.encodeToString(encryptedData, Base64.DEFAULT);

            return data;
        }

        /**
         * Unlike the string constructor, this accepts three or more sections and uses the first
         * three; with fewer it returns and leaves the fields unchanged.
         */
        public void fromString(String data){
            String[] sections = data.split(separator);
            if (sections.length < 3){
                return;
            }
            int i=0;
            transformation = sections[i++];
            initializationVector = Base64.decode(sections[i++], Base64.DEFAULT);
            encryptedData = Base64.decode(sections[i++], Base64.DEFAULT);
        }

        public void setTransformation(String inTrans){
            transformation = inTrans;
        }

        public String getTransformation(){
            return transformation;
        }

        public void setInitializationVector(byte[] iv){
            initializationVector = iv;
        }

        byte[] getInitializationVector(){
            return initializationVector;
        }

        public void setEncryptedData(byte[] data){
            encryptedData = data;
        }

        byte[] getEncryptedData(){
            return encryptedData;
        }

    }

    /**
     * False for null. Otherwise true when splitting on "_" gives exactly three parts, so any text
     * with two underscores, such as "a_b_c", also passes; split drops trailing empty parts, so
     * "a_b_" gives two and fails.
     */
    public static boolean isEncryptedString(String inString){
        boolean isEncrypted = false;
        if (inString != null){
            String[] sections = inString.split(SECTION_SEPERATOR);
            int sectionCount = 3;
            isEncrypted = (sections.length == sectionCount);
        }
        return isEncrypted;
    }
}
