package com.mibevex.battery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * TlbbBattery: low-cost sticky battery snapshot for Unity.
 *
 * <p>One app-lifetime receiver caches packed {@code level,maxScale,status}.</p>
 */
public final class TlbbBattery {

    /** Sentinel cached before any battery broadcast has been packed. */
    public static final int NOT_STARTED = -1;

    /** Broadcast was missing or omitted usable level or scale. */
    public static final int NO_DATA = -2;

    private static final int MAX_10BIT = 1023;
    private static final String TAG = "TlbbBattery";

    private static volatile int sPacked = NOT_STARTED;
    private static android.content.BroadcastReceiver sReceiver;

    private TlbbBattery() {}

    /**
     * Registers a process-lifetime receiver once. Using the application context avoids a
     * dead-activity receiver leak. The Activity is used only to discover that context on the
     * Unity bridge's first call. Safe to call repeatedly.
     */
    public static synchronized boolean start() {
        // Serves as the once-only guard; being synchronized keeps two concurrent first calls from
        // registering two receivers.
        if (sReceiver != null) return true;
        try {
            Activity activity = UnityPlayer.currentActivity;
            // Returns false without registering anything, so a later call can retry once Unity has
            // an Activity.
            if (activity == null) return false;
            Context app = activity.getApplicationContext();

            android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // The volatile write publishes each new snapshot to whichever thread calls
                    // packed().
                    sPacked = pack(intent);
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent sticky;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+ accepts an explicit export flag for dynamic receivers.
                sticky = app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                sticky = app.registerReceiver(receiver, filter);
            }
            // Assigned only after registration succeeds, so an exception leaves start() retryable.
            sReceiver = receiver;
            // The registration Intent is the same sticky payload the receiver gets - seed from
            // it so callers never observe the NOT_STARTED window after a successful start().
            if (sPacked == NOT_STARTED) sPacked = pack(sticky);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "start: " + t);
            return false;
        }
    }

    /**
     * Returns the latest packed snapshot: bits 0..9 level, bits 10..19 max scale, bits 20..22
     * normalized status {@code 0 unknown, 1 charging, 2 discharging, 3 not-charging, 4 full}.
     * Negative values are {@link #NOT_STARTED} or {@link #NO_DATA}; any non-negative value is valid.
     */
    public static int packed() { return sPacked; }

    private static int pack(Intent intent) {
        if (intent == null) return NO_DATA;

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return NO_DATA;

        int rawStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Maps BATTERY_STATUS_UNKNOWN..FULL (1..5) onto 0..4, e.g. CHARGING 2 becomes 1; any other
        // value becomes 0.
        int status = rawStatus >= BatteryManager.BATTERY_STATUS_UNKNOWN
                && rawStatus <= BatteryManager.BATTERY_STATUS_FULL
                ? rawStatus - BatteryManager.BATTERY_STATUS_UNKNOWN
                : 0;
        // Clamping to 10 bits keeps fields from overlapping. Level 57, scale 100, charging gives
        // 57 | 102400 | 1048576 = 1151033. The top is below bit 23, so the result is never
        // negative.
        int packedLevel = Math.min(level, MAX_10BIT);
        int packedScale = Math.min(scale, MAX_10BIT);
        return packedLevel | (packedScale << 10) | (status << 20);
    }
}
