/*
 * Encrypts and decrypts strings with an RSA key pair kept in the Android Keystore, with ciphertext
 * carried as Base64 text. getInstances stores the context and builds one shared instance. Its
 * constructor loads the keystore, generates the key pair under a fixed alias if it is absent, then
 * encrypts and decrypts a probe string. If any step throws, or the round trip does not give back
 * the probe, the static shouldEncryptData flag is cleared, and from then on encryptString and
 * decryptString return their input unchanged. Other failures inside those two methods are logged
 * and yield an empty string.
 */
package com.lanrilix.android.googlefit.helpers;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {

    private static final String TAG = "KeyStoreHelper";

    /**
     * Alias of the one key pair this class generates and reads. Changing it makes a new pair be
     * generated, and text encrypted under the old alias no longer decrypts here.
     */
    private static final String keyAlias = "my-virtual-mission";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String RSA = "RSA";
    /**
     * Must agree with the PKCS1 encryption padding the key pair is generated with in
     * checkAndCreateNewKey.
     */
    private static final String CIPHER_TYPE = "RSA/ECB/PKCS1Padding";
    private static final String KEYSTORE_ANDROID_STORE_BC_WORKAROUND = "AndroidKeyStoreBCWorkaround";
    private static final String KEYSTORE_ANDROID_OPEN_SSL = "AndroidOpenSSL";

    private KeyStore keyStore;
    /**
     * Static and replaced on every getInstances call. The constructor reads it, so it must be set
     * before the first instance is built.
     */
    private static WeakReference<Context> weakReference;

    /**
     * Starts true so that the constructor's probe really goes through the cipher. Once cleared,
     * nothing in this class sets it back, so pass-through lasts for the life of the process.
     */
    private static boolean shouldEncryptData = true;
    private static KeyStoreHelper INSTANCE;
    /**
     * Each call overwrites the stored context, but only the first call builds the instance, so the
     * key check and probe run once per process. synchronized keeps two concurrent first calls from
     * building two instances.
     */
    public synchronized static KeyStoreHelper getInstances(Context context) {
        weakReference = new WeakReference<>(context);
        if (INSTANCE == null){
            INSTANCE = new KeyStoreHelper();
        }
        return INSTANCE;
    }

    private KeyStoreHelper() {
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // Loading with null parameters is needed before the Android Keystore can be queried
            // for aliases or keys.
            keyStore.load(null);
            checkAndCreateNewKey(weakReference.get());
            if (keyStore == null) {
                shouldEncryptData = false;
            } else {
                // Round-trip a probe string; disable encryption if the keystore can't do it
                String test = "6TdYuV96q6h2Jod2AxbjLChonTfONX";
                // An empty result here means encryptString caught an exception, since the probe
                // itself is not empty.
                String encryptedString = encryptString(test);
                if (TextUtils.isEmpty(encryptedString)) {
                    shouldEncryptData = false;
                } else {
                    String decryptedString = decryptString(encryptedString);
                    if (TextUtils.isEmpty(decryptedString) || !decryptedString.equals(test)) {
                        shouldEncryptData = false;
                    }
                }
            }

        } catch (Exception e) {
            e.getStackTrace();
            // Without a usable key, strings are kept as they are rather than lost.
            shouldEncryptData = false;
        }
    }

    public void checkAndCreateNewKey(Context context) throws
      ProviderException
      , NoSuchProviderException
      , NoSuchAlgorithmException
      , InvalidAlgorithmParameterException
      , KeyStoreException
      , NullPointerException {
        // Generates only when the alias is absent, so an existing pair survives restarts and
        // earlier ciphertext stays decryptable.
        if (!keyStore.containsAlias(keyAlias)) {

            Calendar start = new GregorianCalendar();
            Calendar end = new GregorianCalendar();
            // The self-signed certificate is valid from now until twenty years later.
            // encryptString takes the public key from this certificate.
            end.add(Calendar.YEAR, 20);

            KeyPairGenerator keyPairGenerator =
              KeyPairGenerator.getInstance(RSA, ANDROID_KEY_STORE);
            keyPairGenerator.initialize(
              new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_DECRYPT)
                  .setCertificateSubject(new X500Principal("CN=" + keyAlias))
                  .setDigests(KeyProperties.DIGEST_SHA256)
                  .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                  .setCertificateSerialNumber(BigInteger.valueOf(1337))
                  .setCertificateNotBefore(start.getTime())
                  .setCertificateNotAfter(end.getTime())
                  .build()
            );
            // Generating stores the pair in the keystore under keyAlias; the returned object is
            // not needed.
            keyPairGenerator.generateKeyPair();
        }
    }

    public String encryptString(String str) {
        // In pass-through mode the caller gets its own string back, so values stay plaintext.
        if (!shouldEncryptData) {
            return str;
        }
        String encryptedStr = "";
        // Null or empty input gives an empty string rather than the ciphertext of an empty string.
        if (keyStore == null || TextUtils.isEmpty(str)) {
            return encryptedStr;
        }

        try {
            PublicKey publicKey = keyStore.getCertificate(keyAlias).getPublicKey();

            Cipher inCipher = Cipher.getInstance(CIPHER_TYPE, KEYSTORE_ANDROID_STORE_BC_WORKAROUND);
            inCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream =
              new CipherOutputStream(outputStream, inCipher);
            cipherOutputStream.write(str.getBytes("UTF-8"));
            // Closing finishes the cipher and flushes the final block into outputStream. Reading
            // the bytes before this would miss the ciphertext.
            cipherOutputStream.close();
            byte[] vals = outputStream.toByteArray();
            // Base64.DEFAULT may insert line breaks; decryptString decodes with the same flag, so
            // they are accepted on the way back.
            encryptedStr = Base64.encodeToString(vals, Base64.DEFAULT);
        } catch (KeyStoreException e) {
            Log.w(TAG, "KeyStore not Initialized", e);
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "RSA not supported", e);
        } catch (IOException e) {
            Log.w(TAG, "IO Exception", e);
        } catch (NoSuchProviderException e) {
            Log.w(TAG, "Error NoSuchProviderException while encrypting", e);
        } catch (NoSuchPaddingException e) {
            Log.w(TAG, "Error NoSuchPaddingException while encrypting", e);
        } catch (Exception e) {
            Log.w(TAG, "Error InvalidKeyException while encrypting", e);
        }
        // After any caught exception this is still empty, so callers cannot tell a failure from
        // empty input.
        return encryptedStr;
    }
    public String decryptString(String encStr) {
        if (!shouldEncryptData) {
            return encStr;
        }
        String decryptedStr = "";
        if (keyStore == null || TextUtils.isEmpty(encStr)) {
            return decryptedStr;
        }

        try {
            // The key is looked up by the same alias, with no password, as the certificate used in
            // encryptString.
            PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, null);
            Cipher outCipher = Cipher.getInstance(CIPHER_TYPE, KEYSTORE_ANDROID_STORE_BC_WORKAROUND);
            outCipher.init(Cipher.DECRYPT_MODE, key);

            CipherInputStream cipherInputStream =
              new CipherInputStream(new ByteArrayInputStream(Base64.decode(encStr, Base64.DEFAULT))
                , outCipher);
            // Reads one byte at a time because the plaintext length is not known in advance. The
            // bytes are then copied into an array for UTF-8 decoding.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

            decryptedStr = new String(bytes, 0, bytes.length, "UTF-8");

        } catch (KeyStoreException e) {
            Log.w(TAG, "KeyStore not Initialized", e);
        } catch (UnrecoverableEntryException e) {
            Log.w(TAG, "KeyPair not recovered", e);
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "RSA not supported", e);
        } catch (IOException e) {
            Log.w(TAG, "IO Exception", e);
        } catch (NoSuchProviderException e) {
            Log.w(TAG, "Error NoSuchProviderException while decrypting", e);
        } catch (NoSuchPaddingException e) {
            Log.w(TAG, "Error NoSuchPaddingException while decrypting", e);
        } catch (InvalidKeyException e) {
            Log.w(TAG, "Error InvalidKeyException while decrypting", e);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // Stays empty on any caught failure, for example input that is not valid Base64.
        return decryptedStr;

    }

    /**
     * Tells callers whether encryptString and decryptString are in pass-through mode.
     */
    public boolean isShouldEncryptData() {
        return shouldEncryptData;
    }

}
