/*
 * Exercises TlbbSecureStore end to end: save seals base64 text under a name with a key kept by the
 * in-memory AndroidKeyStore provider and keeps the blob in the preferences file that this test
 * also opens as mPrefs. The tests tamper with those stored blobs to show that a blob copied to
 * another name or cut short fails to load and is removed, while other entries survive. The size
 * limits and a missing Activity are checked as refusals.
 */
package com.mibevex.securestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import com.unity3d.player.UnityPlayer;

import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlbbSecureStoreTest {
    /**
     * A base64 payload used as plaintext; save takes base64 text and load returns it.
     */
    private static final String HELLO = "aGVsbG8gd29ybGQ=";

    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        // As the platform does when the process starts.
        Security.addProvider(new AndroidKeyStoreProvider());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // The file the store writes to, opened here to read and rewrite the raw blobs.
        mPrefs = game.getSharedPreferences("tlkd_secure_store", Activity.MODE_PRIVATE);
    }

    @Test
    public void savesLoadsAndDeletesNamedEntries() {
        // available() needs a current Activity, which setUp provides.
        assertTrue(TlbbSecureStore.available());
        assertTrue(TlbbSecureStore.save("token", HELLO));
        assertTrue(TlbbSecureStore.save("refresh", "AQID"));
        assertEquals(HELLO, TlbbSecureStore.load("token"));
        assertEquals("AQID", TlbbSecureStore.load("refresh"));
        // Sealed, not stored in the clear.
        assertFalse(mPrefs.getString("token", "").contains(HELLO));

        TlbbSecureStore.delete("token");
        assertNull(TlbbSecureStore.load("token"));
        // Deleting one name leaves the other entry untouched.
        assertEquals("AQID", TlbbSecureStore.load("refresh"));
    }

    @Test
    public void blobMovedToAnotherNameOrCutShortIsDropped() {
        assertTrue(TlbbSecureStore.save("token", HELLO));
        String blob = mPrefs.getString("token", null);

        // The same blob under a new name fails to load, and the store removes that entry.
        mPrefs.edit().putString("other", blob).commit();
        assertNull(TlbbSecureStore.load("other"));
        assertFalse(mPrefs.contains("other"));

        byte[] raw = Base64.decode(blob, Base64.NO_WRAP);
        // Keeps the first 2 + raw[1] + 15 bytes; with raw[1] = 12 that is 29 bytes.
        byte[] cut = java.util.Arrays.copyOf(raw, 2 + raw[1] + 15);
        mPrefs.edit().putString("cut", Base64.encodeToString(cut, Base64.NO_WRAP)).commit();
        assertNull(TlbbSecureStore.load("cut"));
        assertFalse(mPrefs.contains("cut"));

        // The dropped entries take nothing else with them.
        assertEquals(HELLO, TlbbSecureStore.load("token"));
    }

    @Test
    public void emptyOrOversizedPlaintextIsRefused() {
        assertFalse(TlbbSecureStore.save("empty", ""));
        // The limit applies to decoded bytes: 65536 pass and 65537 fail.
        assertTrue(TlbbSecureStore.save("max", Base64.encodeToString(new byte[64 * 1024], Base64.NO_WRAP)));
        assertFalse(TlbbSecureStore.save("big", Base64.encodeToString(new byte[64 * 1024 + 1], Base64.NO_WRAP)));
        assertFalse(mPrefs.contains("empty"));
        assertFalse(mPrefs.contains("big"));
    }

    @Test
    public void withoutActivityNothingIsAvailable() {
        // Clearing the Activity makes both available and save fail.
        UnityPlayer.currentActivity = null;
        assertFalse(TlbbSecureStore.available());
        assertFalse(TlbbSecureStore.save("token", HELLO));
    }
}
