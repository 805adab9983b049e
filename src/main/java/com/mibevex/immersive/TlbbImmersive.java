package com.mibevex.immersive;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

/**
 * Immersive-sticky mode for the current Unity Activity's decor view.
 *
 * Bars are hidden only while the window holds focus, is not in multi-window mode
 * and no text is being edited.
 */
public final class TlbbImmersive {
    /**
     * Delay from a trigger to the first hide attempt; every new trigger restarts it.
     */
    private static final long SETTLE_MS = 250L;
    /**
     * Gap between the FIRST and RECHECK beats, so one trigger's sequence ends 250 + 600 = 850 ms
     * after it.
     */
    private static final long RECHECK_MS = 600L;
    /**
     * Minimum age of the last self-asserted hide before the layout listener may start a new cycle.
     */
    private static final long STUCK_GAP_MS = 3000L;

    /**
     * Values of sStep: the beat STEP will run next, or IDLE when nothing is queued.
     */
    private static final int IDLE = 0;
    private static final int FIRST = 1;
    private static final int RECHECK = 2;

    /** Legacy hide mask - HIDE_NAVIGATION|FULLSCREEN. */
    private static final int LEGACY_HIDE =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    /**
     * Cleared by legacyHide, so a hide always leaves these layout flags off.
     */
    private static final int LEGACY_LAYOUT =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * All state below is touched only on the main thread, through this handler or the view
     * callbacks.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    /**
     * A disable leaves the listeners registered, so every callback checks this first.
     */
    private static boolean sEnabled;

    private static Activity sActivity;
    private static View sDecor;
    private static ViewTreeObserver sObserver;
    private static boolean sEditing;

    /** Pending continuation of an in-flight {@link #trigger}. Owned and read on the main thread only. */
    private static int sStep = IDLE;
    /** Uptime of the last hide we asserted ourselves. The layout listener only re-triggers once the
     *  bars have stayed visible for {@link #STUCK_GAP_MS} since then (see {@link #LAYOUT}).
     *  Pre-seeded so the first cycle is not throttled. Main thread only. */
    private static long sLastHide = -STUCK_GAP_MS;

    /**
     * Runs on the main thread.
     */
    private static final Runnable STEP = new Runnable() {
        @Override public void run() {
            final int phase = sStep;
            // Cleared up front so that, after RECHECK, sStep is IDLE again and the layout listener
            // may start a new cycle.
            sStep = IDLE;

            // Two beats: FIRST at SETTLE_MS after the trigger, then RECHECK at RECHECK_MS after FIRST.
            // Both re-assert the same thing, so neither needs to know whether the other fired.
            if (phase == FIRST) {
                // Queued before the eligibility check, so RECHECK still runs when FIRST finds
                // nothing to hide.
                sStep = RECHECK;
                sMain.postDelayed(STEP, RECHECK_MS);
            }

            if (eligible() && barsVisible()) {
                // Stamped before hiding, so the layout passes the hide itself causes fall inside
                // STUCK_GAP_MS and do not start another cycle.
                sLastHide = SystemClock.uptimeMillis();
                // Only the RECHECK beat flashes; the legacy path ignores the flag.
                hide(phase == RECHECK);
            }
        }
    };

    private static final ViewTreeObserver.OnWindowFocusChangeListener FOCUS
            = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override public void onWindowFocusChanged(final boolean hasFocus) {
            if (!sEnabled) {
                return;
            }

            if (hasFocus) {
                trigger();

            } else {
                // Losing focus drops any pending beat; regaining it starts a fresh sequence.
                cancel();
            }
        }
    };

    private static final ViewTreeObserver.OnGlobalLayoutListener LAYOUT
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout() {
            if (!sEnabled || sDecor == null) {
                return;
            }

            // Re-hide on the falling edge of the edit state.
            final boolean editing = isEditing();
            // True only on the transition from editing to not editing.
            final boolean ended = sEditing && !editing;
            sEditing = editing;

            // Otherwise re-hide when the bars are visible while idle and the last hide
            // is at least STUCK_GAP_MS old.
            if (ended) {
                trigger();

            } else if (sStep == IDLE && !editing
                    && SystemClock.uptimeMillis() - sLastHide >= STUCK_GAP_MS
                    && eligible() && barsVisible()) {
                // The IDLE check keeps this from restarting an in-flight sequence, which would
                // push its first beat back by SETTLE_MS.
                trigger();
            }
        }
    };

    private TlbbImmersive() { }

    /**
     * Applies the desired state.
     *
     * @param enabled Whether sticky immersive should hold.
     */
    public static void sync(final boolean enabled) {
        // Without a current Activity the request is dropped entirely, the enabled flag included.
        final Activity activity = UnityPlayer.currentActivity;

        if (activity == null) {
            return;
        }

        // attach() touches the view tree, so it runs through the main message queue.
        // The flag is set in the same closure so it and the observer stay in step.
        sMain.post(new Runnable() {
            @Override public void run() {
                sEnabled = enabled;

                if (!enabled) {
                    // Disabling only stops pending beats; observers stay registered and no show is
                    // issued.
                    cancel();
                    return;
                }

                attach(activity);
                trigger();
            }
        });
    }

    /**
     * Registers the observers on the decor view.
     *
     * @param activity The current Activity.
     */
    private static void attach(final Activity activity) {
        final Window window = activity.getWindow();
        final View decor = window != null ? window.getDecorView() : null;

        if (decor == null) {
            return;
        }

        // Already registered on this decor's live observer: registering again would add the
        // listeners twice.
        if (activity == sActivity
                && decor == sDecor
                && sObserver != null
                && sObserver.isAlive()
                && sObserver == decor.getViewTreeObserver()) {
            return;
        }

        // Detaching first means that, on the not-yet-attached path, sDecor stays null and
        // trigger() does nothing until the retry succeeds.
        detach();

        // Not attached yet: retry once the decor has been attached.
        if (!decor.isAttachedToWindow()) {
            // View.post holds the runnable until the view is attached; if it is still not attached
            // then, attach() posts again.
            decor.post(new Runnable() {
                @Override public void run() {
                    // A disable that landed in the meantime must not be undone.
                    if (!sEnabled) {
                        return;
                    }

                    attach(activity);
                    trigger();
                }
            });

            return;
        }

        sActivity = activity;
        sDecor = decor;
        // Taken only after attachment, so it is the window's observer rather than one that
        // attachment would replace.
        sObserver = decor.getViewTreeObserver();
        sObserver.addOnWindowFocusChangeListener(FOCUS);
        sObserver.addOnGlobalLayoutListener(LAYOUT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30.attach(window);
        }

        // Seeds the edge detector so the first layout pass after attaching sees no false falling
        // edge.
        sEditing = isEditing();
    }

    /**
     * Removes the observers.
     */
    private static void detach() {
        cancel();

        // A dead observer throws on removal, so only a live one is touched; the static fields are
        // cleared either way.
        if (sObserver != null && sObserver.isAlive()) {
            sObserver.removeOnWindowFocusChangeListener(FOCUS);
            sObserver.removeOnGlobalLayoutListener(LAYOUT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30.detach();
        }

        sObserver = null;
        sDecor = null;
        sActivity = null;
    }

    /**
     * Schedules the hide sequence, replacing any pending one.
     */
    private static void trigger() {
        if (sDecor == null) {
            return;
        }

        // Only one STEP is ever queued: a new trigger replaces the pending beat and restarts from
        // FIRST, so bursts of triggers collapse into one sequence.
        sStep = FIRST;
        sMain.removeCallbacks(STEP);
        sMain.postDelayed(STEP, SETTLE_MS);
    }

    private static void cancel() {
        sStep = IDLE;
        sMain.removeCallbacks(STEP);
    }

    /**
     * The single decision point for whether the bars may be hidden right now.
     *
     * @return Whether the hide may be applied right now.
     */
    private static boolean eligible() {
        final Activity activity = sActivity;
        final View decor = sDecor;

        // Null checks come first because the focus, multi-window and edit checks dereference both
        // fields.
        if (!sEnabled || activity == null || decor == null || activity.isFinishing()) {
            return false;
        }

        if (!decor.hasWindowFocus()) {
            return false;
        }

        if (activity.isInMultiWindowMode()) {
            return false;
        }

        return !isEditing();
    }

    /**
     * 解析当前是否处于编辑态：要么键盘可见，要么有输入区持有焦点。
     *
     * @return The derived edit state.
     */
    private static boolean isEditing() {
        final Activity activity = sActivity;
        final View decor = sDecor;

        if (activity == null || decor == null) {
            return false;
        }

        // Below API 30 only a focused EditText counts as editing.
        if (activity.getCurrentFocus() instanceof EditText) {
            return true;
        }

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Api30.imeVisible(decor);
    }

    /**
     * Whether the bars are currently visible.
     *
     * @return Whether any of the bars is on screen.
     */
    private static boolean barsVisible() {
        // Callers reach this only after eligible() has held, so sActivity and sDecor are non-null
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Api30.barsVisible(sDecor);
        }

        return legacyBarsVisible(sActivity.getWindow(), sDecor);
    }

    /**
     * Applies the bar hide. Only called once eligible() holds.
     *
     * @param flash Whether to show the bars before re-hiding (API 30+ only).
     */
    private static void hide(final boolean flash) {
        final Window window = sActivity.getWindow();

        if (window == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30.hide(window, flash);

        } else {
            legacyHide(window, sDecor);
        }
    }
	
    /**
     * Whether any bar is on screen, derived from the system UI flags and the window's
     * FLAG_FULLSCREEN.
     *
     * @param window The window carrying the Activity flags.
     * @param decor The decor view carrying the system UI flags.
     * @return Whether any of the bars is on screen.
     */
    private static boolean legacyBarsVisible(final Window window, final View decor) {
        if (window == null) {
            return false;
        }

        // Visible unless both hide bits are set on the decor and the window carries
        // FLAG_FULLSCREEN. A null window reports not visible, so no hide is attempted.
        return (decor.getSystemUiVisibility() & LEGACY_HIDE) != LEGACY_HIDE
                || (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    /**
     * Applies the bar hide through the window flag and the legacy system UI flags.
     *
     * @param window The window carrying the Activity flags.
     * @param decor The decor view carrying the system UI flags.
     */
    private static void legacyHide(final Window window, final View decor) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // & binds before |: ((old | LEGACY_HIDE) & ~LEGACY_LAYOUT) | IMMERSIVE_STICKY. E.g. old
        // 0x0700 gives 0x0706 & ~0x0700 = 0x0006, then 0x1006; other existing bits are kept.
        decor.setSystemUiVisibility((decor.getSystemUiVisibility() | LEGACY_HIDE) & ~LEGACY_LAYOUT
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The WindowInsetsController path, used on API 30 and above only.
     */
    private static final class Api30 implements WindowInsetsController.OnControllableInsetsChangedListener {
        /**
         * One shared listener instance, so the removal in detach() matches the earlier add.
         */
        private static final Api30 INSTANCE = new Api30();

        private static WindowInsetsController sController;

        /**
         * Last known controllable insets, -1 when unknown. Reset on each {@link #attach}.
         */
        private int mTypes = -1;

        /**
         * Registers the controllable inset observer.
         */
        static void attach(final Window window) {
            final WindowInsetsController controller = window.getInsetsController();

            if (controller == null) {
                return;
            }

            // Forget the previous window's state.
            INSTANCE.mTypes = -1;
            sController = controller;
            controller.addOnControllableInsetsChangedListener(INSTANCE);
        }

        /**
         * Removes the controllable inset observer.
         */
        static void detach() {
            if (sController != null) {
                sController.removeOnControllableInsetsChangedListener(INSTANCE);
            }

            sController = null;
        }

        @Override public void onControllableInsetsChanged(
                final WindowInsetsController controller, final int typeMask) {
            final int tracked = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
            // -1 has every bit set, so it is excluded explicitly; with no earlier mask the first
            // callback counts as a rising edge.
            final boolean known = mTypes != -1;
            final boolean wasVisible = known && (mTypes & tracked) != 0;

            mTypes = typeMask;

            // Rising edge of the bars becoming controllable.
            if (sEnabled && (tracked & typeMask) != 0 && !wasVisible) {
                // No attachment check needed here: trigger() returns while sDecor is null.
                trigger();
            }
        }

        /**
         * Whether the status or navigation bar is currently on screen.
         *
         * @param decor The root view the insets are read from.
         * @return Whether any of the bars is visible.
         */
        static boolean barsVisible(final View decor) {
            final WindowInsets roots = decor.getRootWindowInsets();

            // Null root insets, as before attachment, report no bars and so suppress the hide.
            return roots != null && (roots.isVisible(WindowInsets.Type.statusBars())
                    || roots.isVisible(WindowInsets.Type.navigationBars()));
        }

        /**
         * 输入法是否可见。
         *
         * @param decor The root view the insets are read from.
         * @return Whether the IME is visible.
         */
        static boolean imeVisible(final View decor) {
            final WindowInsets roots = decor.getRootWindowInsets();

            return roots != null && roots.isVisible(WindowInsets.Type.ime());
        }

        /**
         * Hides the system bars via the controller, with transient show-by-swipe behaviour.
         *
         * @param window The window whose controller is driven.
         * @param flash Whether to show the bars first.
         */
        static void hide(final Window window, final boolean flash) {
            final WindowInsetsController controller = window.getInsetsController();

            if (controller == null) {
                return;
            }

            final int bars = WindowInsets.Type.systemBars();

            // Set on every hide, so a swipe reveals the bars only transiently.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

            if (flash) {
                controller.show(bars);
            }

            controller.hide(bars);
        }
    }
}
