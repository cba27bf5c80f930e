package app.fentatix.potty;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** The data key, kept in SharedPreferences sealed under an AES-GCM key that only the
 *  Android Keystore can use and that cannot be exported. */
final class Vault {

    private static final String PREFS = "vault";
    private static final String ALIAS = "tot-potty-vault";
    private static final String TAG = "PottyVault";
    /**
     * This flag separates "not read yet" from "read and found nothing", since key is null in both
     * cases.
     */
    private static boolean read;
    /** The data key once read out of the Keystore; setKey is the only other writer. */
    private static byte[] key;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static KeyStore keystore() throws GeneralSecurityException, IOException {
        final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before use, and the Android Keystore takes null here.
        ks.load(null);
        return ks;
    }

    /** The data key, or null: none set yet, or the phone that sealed it is gone. */
    static synchronized byte[] key(Context c) {
        /* Read once; later changes go through setKey, which updates both fields. */
        if (read) return key;
        read = true;
        final String sealed = prefs(c).getString("key", null);
        // The null is cached, so later calls return null without looking again until setKey.
        if (sealed == null) return key = null;
        try {
            final KeyStore ks = keystore();
            final SecretKey wrap = (SecretKey) ks.getKey(ALIAS, null);
            if (wrap == null) {
                Log.i(TAG, "the data key was sealed on another phone");
                return key = null;
            }
            /* The first 12 bytes are the IV, the rest the ciphertext. */
            final byte[] blob = Base64.decode(sealed, Base64.NO_WRAP);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, wrap,
                    new GCMParameterSpec(128, blob, 0, 12));
            // doFinal checks the tag, so a changed or foreign blob throws, is caught, and answers
            // null.
            return key = cipher.doFinal(blob, 12, blob.length - 12);
        } catch (GeneralSecurityException | IOException e) {
            /* A key that won't open answers null, never a crash. */
            Log.w(TAG, "the data key wouldn't open: " + e);
            return key = null;
        }
    }

    /** Seals and stores a 32-byte data key, or forgets it and its Keystore key when
     *  given null. */
    static synchronized void setKey(Context c, byte[] bytes) {
        try {
            if (bytes == null) {
                // The sealed copy is removed first, so if that commit fails the Keystore key is
                // left as it was.
                if (!prefs(c).edit().remove("key").commit()) {
                    throw new IllegalStateException("could not forget the data key");
                }
                final KeyStore ks = keystore();
                if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
                key = null;
                read = true;
                return;
            }
            if (bytes.length != 32) {
                throw new IllegalArgumentException("a data key is 32 bytes, not " + bytes.length);
            }
            final KeyStore ks = keystore();
            // An existing Keystore key is reused, so re-sealing keeps a single alias.
            SecretKey wrap = ks.containsAlias(ALIAS) ? (SecretKey) ks.getKey(ALIAS, null) : null;
            if (wrap == null) {
                final KeyGenerator g = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                g.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                wrap = g.generateKey();
            }
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is given here; the Keystore picks a fresh one for each seal.
            cipher.init(Cipher.ENCRYPT_MODE, wrap);
            final byte[] iv = cipher.getIV();
            // The ciphertext carries the 16-byte tag. 32 key bytes become 48, the blob is 60
            // bytes, and the stored string is 80 characters.
            final byte[] ct = cipher.doFinal(bytes);
            final byte[] blob = new byte[iv.length + ct.length];
            if (iv.length != 12) throw new IllegalStateException("the keystore gave a " + iv.length + "-byte IV");
            System.arraycopy(iv, 0, blob, 0, 12);
            System.arraycopy(ct, 0, blob, 12, ct.length);
            if (!prefs(c).edit().putString("key", Base64.encodeToString(blob, Base64.NO_WRAP)).commit()) {
                throw new IllegalStateException("could not keep the data key");
            }
            // The key is cached as a copy, so later changes to the caller's array don't reach it.
            key = bytes.clone();
            read = true;
        } catch (GeneralSecurityException | IOException e) {
            /* A keystore that won't hold the key can't keep it at all; fail loudly. */
            throw new IllegalStateException("the keystore wouldn't keep the data key: " + e, e);
        }
    }

}
