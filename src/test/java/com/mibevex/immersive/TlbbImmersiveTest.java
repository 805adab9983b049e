/*
 * Checks that TlbbImmersive.sync(true) hides the status and navigation bars of the Activity in
 * UnityPlayer.currentActivity only while that window has focus, is not in multi-window mode and no
 * EditText holds focus, and that sync(false) cancels it. Each test builds a Robolectric Activity
 * with game(), calls sync, and reads bar visibility from the root window insets only after
 * settle(), so that work the plug-in posts to the main looper has run.
 */
package com.mibevex.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TlbbImmersiveTest {

    /**
     * Sets currentActivity because the plug-in finds the game through it; focus is optional so a
     * test can grant it later.
     */
    private static ActivityController<Activity> game(boolean focused) {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        if (focused) game.windowFocusChanged(true);
        UnityPlayer.currentActivity = game.get();
        return game;
    }

    private static boolean barsShown(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // True if either bar is visible, so the bars count as hidden only when both are gone.
        return insets.isVisible(WindowInsets.Type.statusBars()) || insets.isVisible(WindowInsets.Type.navigationBars());
    }

    private static void settle() {
        // One second of looper time runs posted and delayed work before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void syncTrueHidesTheBarsOfTheFocusedGame() {
        Activity activity = game(true).get();
        // The bars start visible, so the later false shows that sync changed them.
        assertTrue(barsShown(activity));
        TlbbImmersive.sync(true);
        settle();
        assertFalse(barsShown(activity));
        // Bars hidden this way come back for a while on a swipe.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    @Test
    public void barsStayWithoutFocusUntilItComes() {
        ActivityController<Activity> game = game(false);
        TlbbImmersive.sync(true);
        settle();
        assertTrue(barsShown(game.get()));
        // Focus arriving after sync is enough to hide the bars without another call.
        game.windowFocusChanged(true);
        settle();
        assertFalse(barsShown(game.get()));
    }

    @Test
    public void barsStayInMultiWindow() {
        Activity activity = game(true).get();
        shadowOf(activity).setInMultiWindowMode(true);
        TlbbImmersive.sync(true);
        settle();
        assertTrue(barsShown(activity));
    }

    @Test
    public void barsStayWhileTextIsEditedAndHideWhenEditingEnds() {
        Activity activity = game(true).get();
        EditText field = new EditText(activity);
        // With a text field focused, the bars stay visible.
        shadowOf(activity).setCurrentFocus(field);
        TlbbImmersive.sync(true);
        settle();
        assertTrue(barsShown(activity));

        shadowOf(activity).setCurrentFocus(null);
        View decor = activity.getWindow().getDecorView();
        // A global-layout pass after focus leaves the field lets the plug-in check again and hide
        // the bars.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        settle();
        assertFalse(barsShown(activity));
    }

    @Test
    public void syncFalseStopsPendingAndLaterHides() {
        ActivityController<Activity> game = game(true);
        TlbbImmersive.sync(true);
        // sync(false) before the looper runs drops the pending hide.
        TlbbImmersive.sync(false);
        settle();
        assertTrue(barsShown(game.get()));
        // The listeners stay registered, but focus coming back hides nothing.
        game.windowFocusChanged(false);
        game.windowFocusChanged(true);
        settle();
        assertTrue(barsShown(game.get()));
    }
}
