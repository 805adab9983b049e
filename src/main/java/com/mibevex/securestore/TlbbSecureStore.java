package com.mibevex.securestore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keystore-backed secure store.
 *
 * Named entries are encrypted with AES-256-GCM under a device-bound AndroidKeyStore key,
 * with the entry name as AAD, and persisted in SharedPreferences as
 * Base64(format byte, IV length byte, IV, ciphertext).
 */
public final class TlbbSecureStore {
    private static final String TAG = "TlbbSecureStore";

    private static final String PREFS = "tlkd_secure_store";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "tlkd_secure_store_v1";

    private static final String TRANSFORM = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;
    /**
     * Upper bound on the decoded plaintext, 65536 bytes; empty plaintext is refused too.
     */
    private static final int MAX_PLAIN = 64 * 1024;
    /**
     * Stored blob: this byte, IV length, IV, then ciphertext with the 16-byte GCM tag. E.g. 100
     * plaintext bytes with a 12-byte IV give 2 + 12 + 100 + 16 = 130 bytes before Base64.
     */
    private static final int FORMAT = 1;

    /**
     * Loaded once and cached; guarded by the class lock every public method takes.
     */
    private static KeyStore sKeyStore;

    private TlbbSecureStore() { }

    /**
     * @return Whether the secure store is usable from here.
     */
    public static synchronized boolean available() {
        try {
            // False while there is no current Unity Activity.
            return prefs() != null && keyStore() != null;

        } catch (final Throwable t) {
            Log.w(TAG, "available: " + t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Encrypts {@code plaintextBase64} under the named entry.
     *
     * @param name Named entry. AAD-bound, so a blob is only ever decryptable under the name it was sealed.
     * @param plaintextBase64 The plaintext, Base64-encoded.
     * @return Whether committed.
     */
    public static synchronized boolean save(final String name, final String plaintextBase64) {
        if (name == null || plaintextBase64 == null) {
            return false;
        }

        byte[] plain = null;

        try {
            final SharedPreferences prefs = prefs();

            if (prefs == null) {
                return false;
            }

            plain = Base64.decode(plaintextBase64, Base64.NO_WRAP);

            if (plain.length == 0 || plain.length > MAX_PLAIN) {
                return false;
            }

            Cipher cipher;

            try {
                // key(true) creates the key when the alias holds none.
                cipher = encryptCipher(key(true), name);

            } catch (final GeneralSecurityException se) {
                Log.w(TAG, "save: key unusable " + se.getClass().getSimpleName());

                // Drop the key together with every blob sealed under it, then retry with a fresh key.
                reset(prefs);
                // reset() wipes every entry in the file, not just this name. A second failure
                // reaches the outer catch and returns false.
                cipher = encryptCipher(key(true), name);
            }

            final byte[] body = cipher.doFinal(plain);
            // The keystore picks the IV, since the key requires randomized encryption and no IV is
            // passed in.
            final byte[] iv = cipher.getIV();

            // The IV length has to fit in the single length byte.
            if (iv == null || iv.length == 0 || iv.length > 0xFF) {
                return false;
            }

            final byte[] out = new byte[2 + iv.length + body.length];

            out[0] = FORMAT;
            out[1] = (byte) iv.length;

            System.arraycopy(iv, 0, out, 2, iv.length);
            System.arraycopy(body, 0, out, 2 + iv.length, body.length);

            // commit() writes synchronously, so its result is what the caller sees.
            return prefs.edit().putString(name, Base64.encodeToString(out, Base64.NO_WRAP)).commit();

        } catch (final Throwable t) {
            Log.w(TAG, "save: " + t.getClass().getSimpleName());
            return false;

        } finally {
            // The decoded plaintext is wiped on every exit path; the input String cannot be.
            if (plain != null) {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    /**
     * Decrypts the named entry.
     *
     * @param name Named entry.
     * @return Base64 plaintext, or null if there is nothing to unlock.
     */
    public static synchronized String load(final String name) {
        if (name == null) {
            return null;
        }

        final SharedPreferences prefs;

        try {
            prefs = prefs();

            if (prefs == null) {
                return null;
            }

            final String enc = prefs.getString(name, null);

            if (enc == null) {
                return null;
            }

            final byte[] blob;
            final int ivLength;

            try {
                blob = Base64.decode(enc, Base64.NO_WRAP);
                // Masked to 0..255. An empty blob throws on blob[0] below and is removed by the
                // catch.
                ivLength = blob.length >= 2 ? blob[1] & 0xFF : 0;

                // Malformed entries are dropped; 16 is the GCM tag length in bytes.
                if (blob[0] != FORMAT || ivLength == 0 || blob.length < 2 + ivLength + 16) {
                    // With a 12-byte IV the shortest accepted blob is 2 + 12 + 16 = 30 bytes, a
                    // tag with no ciphertext.
                    remove(prefs, name);
                    return null;
                }

            } catch (final Throwable t) {
                remove(prefs, name);
                return null;
            }

            final SecretKey skey;

            try {
                // Never creates a key on load; a missing key leads to a full reset below.
                skey = key(false);

            } catch (final Throwable t) {
                Log.w(TAG, "load: key unusable " + t.getClass().getSimpleName() + " - reset");
                reset(prefs);
                return null;
            }

            Cipher cipher;

            try {
                // Without the key nothing stored can be decrypted any more.
                if (skey == null) {
                    Log.w(TAG, "load: key missing - reset");
                    reset(prefs);
                    return null;
                }

                cipher = Cipher.getInstance(TRANSFORM);
                cipher.init(Cipher.DECRYPT_MODE, skey, new GCMParameterSpec(TAG_BITS, blob, 2, ivLength));
                // Must match the name used in save; a blob stored under another name fails the tag
                // check and is dropped below.
                cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));

            } catch (final Throwable t) {
                Log.w(TAG, "load: key unusable " + t.getClass().getSimpleName() + " - reset");
                reset(prefs);
                return null;
            }

            byte[] plain = null;

            try {
                plain = cipher.doFinal(blob, 2 + ivLength, blob.length - 2 - ivLength);

                return Base64.encodeToString(plain, Base64.NO_WRAP);

            } catch (final Throwable t) {
                Log.w(TAG, "load: " + t.getClass().getSimpleName() + " - drop entry");
                // A failed decrypt removes only this entry and keeps the key.
                remove(prefs, name);
                return null;

            } finally {
                if (plain != null) {
                    Arrays.fill(plain, (byte) 0);
                }
            }

        } catch (final Throwable t) {
            Log.w(TAG, "load: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Deletes the record. Idempotent.
     *
     * @param name Named entry.
     */
    public static synchronized void delete(final String name) {
        if (name == null) {
            return;
        }

        try {
            final SharedPreferences prefs = prefs();

            if (prefs != null) {
                remove(prefs, name);
            }

        } catch (final Throwable t) {
            Log.w(TAG, "delete: " + t.getClass().getSimpleName());
        }
    }

    private static SharedPreferences prefs() {
        final Activity activity = UnityPlayer.currentActivity;

        // Application context, so the prefs are not tied to the Activity; still none without a
        // current Activity.
        return activity == null ? null
                : activity.getApplicationContext().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    private static KeyStore keyStore() throws Exception {
        if (sKeyStore == null) {
            final KeyStore ks = KeyStore.getInstance(KEYSTORE);

            // AndroidKeyStore must be loaded before use; if this throws, sKeyStore stays null and
            // the next call retries.
            ks.load(null);
            sKeyStore = ks;
        }

        return sKeyStore;
    }

    private static SecretKey key(final boolean create) throws Exception {
        final KeyStore ks = keyStore();
        final Key existing = ks.getKey(ALIAS, null);

        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }

        // An entry that is not a secret key, or an alias that yields no key, is removed.
        if (existing != null || ks.containsAlias(ALIAS)) {
            ks.deleteEntry(ALIAS);
        }

        if (!create) {
            return null;
        }

        final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                KEYSTORE);
        final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build();

        keyGenerator.init(spec);

        return keyGenerator.generateKey();
    }

    private static Cipher encryptCipher(final SecretKey skey, final String name) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORM);

        cipher.init(Cipher.ENCRYPT_MODE, skey);
        // GCM needs the AAD before any data is processed.
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));

        return cipher;
    }

    /**
     * @param prefs Target prefs.
     * @param name Named entry to delete.
     */
    private static void remove(final SharedPreferences prefs, final String name) {
        try {
            prefs.edit().remove(name).commit();

        } catch (final Throwable t) {
            Log.w(TAG, "remove: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Erases both the key and everything encrypted under it.
     *
     * @param prefs Target prefs.
     */
    private static void reset(final SharedPreferences prefs) {
        try {
            final KeyStore ks = keyStore();

            // Key deletion errors are logged and do not stop the prefs from being cleared.
            if (ks.containsAlias(ALIAS)) {
                ks.deleteEntry(ALIAS);
            }

        } catch (final Throwable t) {
            Log.w(TAG, "reset key: " + t.getClass().getSimpleName());
        }

        try {
            // Drops every entry in this prefs file, since all were sealed under the deleted key.
            prefs.edit().clear().commit();

        } catch (final Throwable t) {
            Log.w(TAG, "reset prefs: " + t.getClass().getSimpleName());
        }
    }
}
