// Stands in for the device's "AndroidKeyStore" JCA provider (absent under Robolectric): RSA key pairs kept in memory.
package devicekeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /** alias → key pair, shared by every KeyStore instance (like the device's key store). */
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Registers "AndroidKeyStore" and "AndroidKeyStoreBCWorkaround" unless they are already there.
     *  A provider of the same name from another class loader (another Robolectric sandbox) is replaced. */
    public static synchronized void install() {
        if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        if (!(Security.getProvider(AndroidKeyStoreBCWorkaroundProvider.NAME) instanceof AndroidKeyStoreBCWorkaroundProvider)) {
            Security.removeProvider(AndroidKeyStoreBCWorkaroundProvider.NAME);
            Security.addProvider(new AndroidKeyStoreBCWorkaroundProvider());
        }
    }

    /** A certificate that only carries the public key. */
    public static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;
        /**
         * Its type is "AndroidKeyStore", and verify is unsupported, unlike the Android key store,
         * which hands back a self-signed X.509 certificate for a generated pair.
         */
        public KeyCertificate(PublicKey publicKey) { super("AndroidKeyStore"); this.publicKey = publicKey; }
        @Override public PublicKey getPublicKey() { return publicKey; }
        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "KeyCertificate[" + publicKey + "]"; }
    }

    /** KeyStore "AndroidKeyStore": read-only view over KEYS. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair p = KEYS.get(alias); return p == null ? null : p.getPrivate(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[]{c}; }
        @Override public Certificate engineGetCertificate(String alias) { KeyPair p = KEYS.get(alias); return p == null ? null : new KeyCertificate(p.getPublic()); }
        /**
         * Gives the time of each call, not the time the key was made, unlike the Android key
         * store, which keeps each entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        /**
         * Keys cannot be imported here, unlike the Android key store, which accepts key entries
         * set from outside.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Accepts any stream and password, unlike the Android key store, which rejects a non-null
         * stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** KeyPairGenerator "RSA": 2048-bit pair from the JDK (SunRsaSign), stored under the spec's alias. */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private SecureRandom random;

        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("expected KeyGenParameterSpec, got " + params);
            this.alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            this.random = random;
        }

        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized");
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Always 2048 bits: the spec's key size, purposes and other settings are ignored,
                // unlike the Android key store, which applies them.
                if (random == null) g.initialize(2048); else g.initialize(2048, random);
                // These are ordinary JDK keys whose private encoding can be read, unlike Android
                // key store private keys, which give no encoding.
                KeyPair pair = g.generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new ProviderException(e);
            }
        }
    }
}
