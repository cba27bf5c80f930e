// Stand-in for the Android Keystore, a device part that Robolectric lacks: a provider named
// "AndroidKeyStore" with its KeyStore and an AES KeyGenerator, doing what Vault reaches. Keys are
// plain AES keys kept in memory by alias, so the JDK's AES/GCM seals and opens with them. The host
// registers it (Security.addProvider); the app never does.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {

    /** The device's keys by alias: one store, as the phone has one. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    private static <T> T no() {
        throw new UnsupportedOperationException("not in the Keystore stand-in");
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) { }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return no(); }
        @Override public Certificate engineGetCertificate(String alias) { return no(); }
        @Override public Date engineGetCreationDate(String alias) { return no(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { no(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { no(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { no(); }
        @Override public Enumeration<String> engineAliases() { return no(); }
        @Override public int engineSize() { return no(); }
        @Override public boolean engineIsKeyEntry(String alias) { return no(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return no(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { return no(); }
        @Override public void engineStore(OutputStream out, char[] password) { no(); }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) { no(); }
        @Override protected void engineInit(int keySize, SecureRandom random) { no(); }

        @Override protected SecretKey engineGenerateKey() {
            final byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            final SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
