// Stands in for the device's "AndroidKeyStoreBCWorkaround" provider: RSA/ECB/PKCS1Padding delegated to the JDK's SunJCE.
package devicekeystore;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class AndroidKeyStoreBCWorkaroundProvider extends Provider {
    public static final String NAME = "AndroidKeyStoreBCWorkaround";

    public AndroidKeyStoreBCWorkaroundProvider() {
        super(NAME, "1.0", "RSA/ECB/PKCS1Padding over the JDK's SunJCE");
        // This one transformation is the only one registered, and any key that SunJCE accepts is
        // used, whereas the device's provider offers more ciphers and works on Android Keystore
        // keys.
        put("Cipher.RSA/ECB/PKCS1Padding", RsaPkcs1Cipher.class.getName());
    }

    /** Cipher "RSA/ECB/PKCS1Padding": every call goes to a SunJCE cipher of the same transformation. */
    public static final class RsaPkcs1Cipher extends CipherSpi {
        private final Cipher jdk;

        public RsaPkcs1Cipher() {
            try { jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE"); }
            catch (GeneralSecurityException e) { throw new ProviderException(e); }
        }

        @Override protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) throw new NoSuchAlgorithmException(mode);
        }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS1Padding".equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
        }
        @Override protected int engineGetBlockSize() { return jdk.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return jdk.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return jdk.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return jdk.getParameters(); }
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            jdk.init(opmode, key, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return jdk.update(input, offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException {
            return jdk.update(input, offset, len, output, outOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return input == null ? jdk.doFinal() : jdk.doFinal(input, offset, len); // Cipher.doFinal() passes null
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return input == null ? jdk.doFinal(output, outOffset) : jdk.doFinal(input, offset, len, output, outOffset);
        }
    }
}
