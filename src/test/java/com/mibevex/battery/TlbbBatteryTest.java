/*
 * Checks how TlbbBattery turns battery broadcasts into one packed int: level in the low ten bits,
 * scale in the next ten, and status from bit 20. Each test resets the plug-in's static state and
 * sends its broadcasts through the application. It then idles the main looper so that registered
 * receivers have run before packed() is read.
 */
package com.mibevex.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TlbbBatteryTest {

    /** Each test is a fresh game process: no receiver registered, nothing packed. */
    @Before
    public void freshProcess() throws Exception {
        // The plug-in keeps its receiver and packed value in static fields, which would otherwise
        // carry over from the test before. Clearing them by reflection lets start() register
        // again.
        Field receiver = TlbbBattery.class.getDeclaredField("sReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        Field packed = TlbbBattery.class.getDeclaredField("sPacked");
        packed.setAccessible(true);
        packed.setInt(null, TlbbBattery.NOT_STARTED);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Level and scale are optional, so a broadcast can lack either extra. A sticky broadcast stays
     * with the system and is handed to the next registration, which is how start() seeds its first
     * value.
     */
    private static void battery(boolean sticky, Integer level, Integer scale, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
        if (level != null) intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        if (scale != null) intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        if (sticky) RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        else RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startSeedsFromTheStickyBroadcastAndFollowsLaterOnes() {
        battery(true, 57, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(TlbbBattery.start());
        // Worked value: 57 | 102400 | 1048576 = 1151033. Charging packs as 1, one below the
        // platform's constant, and full later packs as 4.
        assertEquals(57 | 100 << 10 | 1 << 20, TlbbBattery.packed());

        battery(false, 100, 100, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals(100 | 100 << 10 | 4 << 20, TlbbBattery.packed());
    }

    @Test
    public void packsStatusAndClampsFieldsToTheirBits() {
        assertTrue(TlbbBattery.start());
        battery(false, 5000, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // 5000 does not fit in ten bits and is clamped to 1023. Discharging packs as 2.
        assertEquals(1023 | 100 << 10 | 2 << 20, TlbbBattery.packed());
        // A status outside UNKNOWN..FULL reads as unknown.
        battery(false, 30, 100, 9);
        assertEquals(30 | 100 << 10, TlbbBattery.packed());
    }

    @Test
    public void broadcastWithoutUsableLevelOrScaleIsNoData() {
        assertTrue(TlbbBattery.start());
        // No sticky broadcast yet: the registration returns none.
        assertEquals(TlbbBattery.NO_DATA, TlbbBattery.packed());
        // A zero scale counts as unusable, and so does a missing level on the next broadcast. Both
        // read as NO_DATA.
        battery(false, 50, 0, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(TlbbBattery.NO_DATA, TlbbBattery.packed());
        battery(false, null, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(TlbbBattery.NO_DATA, TlbbBattery.packed());
    }

    @Test
    public void startWithoutActivityFailsAndCanBeRetried() {
        Activity game = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity = null;
        // Without a current activity, start() fails and leaves the value NOT_STARTED. A second
        // call, once the activity is back, registers and seeds as usual.
        assertFalse(TlbbBattery.start());
        assertEquals(TlbbBattery.NOT_STARTED, TlbbBattery.packed());

        UnityPlayer.currentActivity = game;
        battery(true, 20, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(TlbbBattery.start());
        assertEquals(20 | 100 << 10 | 1 << 20, TlbbBattery.packed());
    }
}
