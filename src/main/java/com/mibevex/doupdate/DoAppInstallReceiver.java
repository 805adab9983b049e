/*
 * Receives the explicit status broadcasts that PackageInstaller sends for committed sessions and
 * passes those carrying ACTION_STATUS to DoAppInstaller.onSessionStatus; a null intent or any
 * other action is dropped.
 */
package com.mibevex.doupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * PackageInstaller status 回调。仅转发到 {@link DoAppInstaller#onSessionStatus},
 * 状态判定在那里做。
 */
public final class DoAppInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && DoAppInstaller.ACTION_STATUS.equals(intent.getAction())) {
            DoAppInstaller.onSessionStatus(context, intent);
        }
    }
}
