/*
 * Stand-in for Unity's player class, which the Unity engine supplies in the game. It holds only the
 * one member the plug-ins read: the game's Activity, set by the host.
 */
package com.unity3d.player;

import android.app.Activity;

public final class UnityPlayer {
    public static Activity currentActivity;

    private UnityPlayer() {}
}
