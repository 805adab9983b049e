/*
 * Shows a web chat page in a full-screen, transparent Dialog window over the Unity game activity,
 * with a rail that holds Close and Rotate buttons. Game-facing commands are posted to the main
 * Looper, where build, showUi, hideUi and teardown change a shared set of static fields (sRoot,
 * sWeb, sDialog, sShown and more) that callbacks check before use. Results go back only as strings
 * queued in sEvents, which the game drains with poll and can watch through sSeq. create must run
 * before show, hide or the banner commands take effect; destroy or the host activity's destruction
 * clears the fields so create can build again. Main-frame navigation is held to one origin, other
 * http(s) links and downloads go to an external app, and a watchdog reports a WebView whose
 * renderer never answers.
 */
package com.mibevex.chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * In-app chat WebView shown in its own Dialog window over the Unity activity.
 *
 * Commands are posted to the main thread; results are reported as string
 * events that the game reads with poll(), and sSeq counts every event queued.
 */
public final class TlbbChatWebView
{
	/**
	 * Written only by emit, which bumps it by one after each event is queued, so a reader can
	 * compare it with a stored value to see whether new events arrived.
	 */
	public static volatile int sSeq;

	/**
	 * Filled on the main thread (and by create on the caller's thread for a missing activity) and
	 * drained in FIFO order by poll on the game thread; the concurrent queue lets both sides use
	 * it without locks.
	 */
	private static final ConcurrentLinkedQueue<String> sEvents
			= new ConcurrentLinkedQueue<String>();

	// Design colors.
	private static final int BG = 0xFF0F1115;
	private static final int RAIL_BG = 0xFF181B21;
	private static final int GLYPH = 0xFFD7DAE0;
	/**
	 * Alpha 0xF0 makes the banner almost opaque over the page.
	 */
	private static final int BANNER_BG = 0xF0A3261E;

	/**
	 * Rail thickness and the side of each rail button, in dp; converted with dp(), so it depends
	 * on build having set sDensity first.
	 */
	private static final int RAIL_DP = 44;
	/**
	 * The legacy probe treats a bottom gap smaller than this as system bars, not a keyboard; at
	 * density 2.75 the threshold is round(80 * 2.75) = 220 px.
	 */
	private static final int IME_MIN_DP = 80;
	/**
	 * Request code that Picker.onActivityResult matches to recognise the chooser's result.
	 */
	private static final int PICK_REQ = 31767;

	/**
	 * Host activity captured in build; used for system services, external intents and the picker
	 * fragment, and nulled in teardown.
	 */
	private static Activity sActivity;
	private static String sOrigin;

	/**
	 * All UI work runs through this main-Looper handler, which also schedules the renderer probe.
	 */
	private static final Handler sMain = new Handler(Looper.getMainLooper());

	/**
	 * Set in build; until then it is 1.0, so dp values computed earlier are unscaled.
	 */
	private static float sDensity = 1.0f;
	/**
	 * Written by Panel.onMeasure and read by RotateGlyph.onDraw to draw the phone outline upright
	 * or sideways.
	 */
	private static boolean sPortrait;

	// Renderer watchdog: until the page finishes or the renderer answers a
	// trivial script, probe once per interval; when the probes run out,
	// report "error:NoRenderer".
	private static final int RENDERER_START_MS = 5000;
	/**
	 * With 5000 and 1000, startRendererWatch allows probes at 1, 2, 3 and 4 s and the tick at 5 s
	 * reports.
	 */
	private static final int RENDERER_PROBE_MS = 1000;
	/**
	 * Set true by onPageFinished or by an answered probe of the current WebView; cleared by
	 * startRendererWatch for each new WebView.
	 */
	private static boolean sRendererOk;

	// Dialog window, its decor view and the content root. sRoot holds the
	// Panel (web box plus button rail); the WebView and banner live in sWebBox.
	private static Dialog sDialog;
	/**
	 * Toggling this view's visibility is how the window is shown and hidden without dismissing the
	 * dialog.
	 */
	private static View sDecor;
	private static FrameLayout sRoot;
	private static FrameLayout sWebBox;
	/**
	 * Replaced by refreshWeb and nulled by dropWeb when the renderer is gone, while the dialog,
	 * rail and banner stay; create then rebuilds it.
	 */
	private static WebView sWeb;
	private static TextView sBanner;

	/**
	 * True from showUi until hideUi; the animation end actions check it so a hide started during a
	 * show, or the reverse, emits no stale event.
	 */
	private static boolean sShown;
	/**
	 * Registered on the Application in build and unregistered in teardown; its methods filter on
	 * sActivity.
	 */
	private static Application.ActivityLifecycleCallbacks sLife;
	/**
	 * Kept so teardown can remove the pre-API 30 global-layout listener.
	 */
	private static ViewTreeObserver.OnGlobalLayoutListener sLegacyInsets;

	// Reused frame buffer for the legacy IME probe.
	private static final Rect sFrame = new Rect();
	/**
	 * Self-rescheduling probe started by startRendererWatch and cancelled by dropWeb; each tick
	 * uses up one of sProbeLeft.
	 */
	private static final Runnable RENDERER_PROBE = new Runnable()
	{
		public void run()
		{
			// sWeb is read fresh each tick so the probe follows a rebuilt WebView.
			final WebView web = sWeb;
			if(web == null || sRendererOk) return;
			// Post-decrement: the check uses the old count, so a count of 0 reports on this tick
			// and stops the chain.
			if(sProbeLeft-- <= 0) { emit("error:NoRenderer"); return; }
			// Any answer counts as alive (null included); only a stalled
			// or dead renderer leaves the callback unanswered.
			web.evaluateJavascript("1", value -> { if(web == sWeb) sRendererOk = true; });
			// Reschedules even if the answer already arrived; the next tick then exits at the
			// sRendererOk check.
			sMain.postDelayed(this, RENDERER_PROBE_MS);
		}
	};

	// Probes left before the renderer is reported as missing.
	private static int sProbeLeft;

	/**
	 * No instances; all state is static.
	 */
	private TlbbChatWebView() {}

	// ---- commands (Unity main thread) ----

	public static void create(final String url, final String origin, final boolean debug)
	{
		// Read on the calling thread so a missing activity is reported at once, before any
		// main-thread work is posted.
		final Activity activity = UnityPlayer.currentActivity;
		if(activity == null) { emit("error:NoActivity"); return; }
		// On the main thread a second create while the UI exists does nothing unless the WebView
		// was dropped.
		sMain.post(new Runnable()
		{
			public void run()
			{
				try
				{
					// sRoot marks the UI as built: it is non-null from build until teardown. In
					// the rebuild branch, origin and debug of this call are not applied.
					if(sRoot != null)
					{
						// Already built but the WebView is gone: rebuild it
						// inside the existing chrome and reload.
						if(sWeb == null) { refreshWeb(sActivity); sWeb.loadUrl(url); }
					}
					else build(activity, url, origin, debug);
				}
				catch(Throwable e)
				{
					// Never leave a half-built dialog/window behind on failure.
					teardown();
					// Only the exception's simple class name is reported, for example
					// "error:NullPointerException".
					emit("error:" + e.getClass().getSimpleName());
				}
			}
		});
	}

	/**
	 * Posts showUi; because the handler runs posts in order, a show right after create runs after
	 * the build, and a show after teardown is ignored.
	 */
	public static void show(final int durationMs)
	{
		sMain.post(new Runnable()
		{
			public void run() { showUi(durationMs); }
		});
	}

	/**
	 * Posts hideUi, which does nothing unless the chat is shown.
	 */
	public static void hide(final int durationMs)
	{
		sMain.post(new Runnable()
		{
			public void run() { hideUi(durationMs); }
		});
	}

	/**
	 * Posts teardown, which tolerates running when nothing is built.
	 */
	public static void destroy()
	{
		sMain.post(new Runnable()
		{
			public void run() { teardown(); }
		});
	}

	/**
	 * The text is applied only while the banner exists; it stays across hide and show until
	 * hideBanner or teardown.
	 */
	public static void showBanner(final String text)
	{
		sMain.post(new Runnable()
		{
			public void run()
			{
				if(sBanner == null) return;
				sBanner.setText(text);
				sBanner.setVisibility(View.VISIBLE);
			}
		});
	}

	public static void hideBanner()
	{
		sMain.post(new Runnable()
		{
			public void run()
			{
				if(sBanner != null) sBanner.setVisibility(View.GONE);
			}
		});
	}

	// ---- query (Unity tick thread) ----

	public static String poll() { return sEvents.poll(); }

	/**
	 * Answers directly on the calling thread, not through sMain, and returns false when there is
	 * no current activity or ActivityManager.
	 */
	public static boolean isLowRamDevice()
	{
		final Activity act = UnityPlayer.currentActivity;
		if(act == null) return false;
		final ActivityManager am = (ActivityManager) act.getSystemService(
				Context.ACTIVITY_SERVICE);
		return am != null && am.isLowRamDevice();
	}

	// ---- internals ----

	private static void emit(String event)
	{
		sEvents.add(event);
		// Queue first, then count, so a reader that sees the new sequence finds the event already
		// queued.
		sSeq++;
	}

	private static int dp(int value)
	{
		// Rounds to the nearest pixel: 44 dp at density 2.625 is round(115.5) = 116 px.
		return Math.round(value * sDensity);
	}

	// ---- construction (main thread) ----

	private static void build(Activity activity, String url, String originUrl, boolean isDebug)
	{
		sActivity = activity;
		// A null originUrl throws here, which create's catch turns into teardown plus
		// "error:NullPointerException".
		sOrigin = originUrl.toLowerCase(Locale.ROOT);
		sDensity = activity.getResources().getDisplayMetrics().density;

		// This setting is process-wide and applies to every WebView, not only this one.
		WebView.setWebContentsDebuggingEnabled(isDebug);

		sRoot = new FrameLayout(activity);
		sRoot.setBackgroundColor(BG);
		// Opaque to touches: nothing may fall through to the game while shown.
		sRoot.setClickable(true);
		sRoot.setFocusable(true);
		sRoot.setFocusableInTouchMode(true);

		sWebBox = new FrameLayout(activity);

		// Both glyph buttons sit top-end in the rail; Panel later offsets Rotate along the rail so
		// the two don't overlap.
		final FrameLayout rail = new FrameLayout(activity);
		rail.setBackgroundColor(RAIL_BG);
		final View closeBtn = new CloseGlyph(activity);
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			// Close only reports to the game; nothing is hidden here.
			public void onClick(View v) { emit("close"); }
		});
		final View rotateBtn = new RotateGlyph(activity);
		rotateBtn.setOnClickListener(new View.OnClickListener()
		{
			// Rotate likewise only reports; the game decides what to do with it.
			public void onClick(View v) { emit("rotate"); }
		});
		rail.addView(closeBtn,
				new FrameLayout.LayoutParams(dp(RAIL_DP), dp(RAIL_DP), Gravity.TOP | Gravity.END));
		rail.addView(rotateBtn,
				new FrameLayout.LayoutParams(dp(RAIL_DP), dp(RAIL_DP), Gravity.TOP | Gravity.END));

		// Panel owns the web box and rail and switches their layout with orientation; sRoot stays
		// a plain container whose padding carries the insets.
		sRoot.addView(new Panel(activity, sWebBox, rail, rotateBtn),
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));

		// Banner over the top of the web box; a tap emits "banner".
		sBanner = new TextView(activity);
		sBanner.setBackgroundColor(BANNER_BG);
		sBanner.setTextColor(Color.WHITE);
		sBanner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		sBanner.setGravity(Gravity.CENTER);
		sBanner.setPadding(dp(12), dp(10), dp(12), dp(10));
		sBanner.setVisibility(View.GONE);
		sBanner.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) { emit("banner"); }
		});

		// refreshWeb needs sWebBox and sBanner to exist, so it runs after both are built.
		refreshWeb(activity);
		sWeb.loadUrl(url);

		// The translucent no-title theme gives a separate window above the game's surface, so the
		// chat takes touches and keyboard focus in its own window.
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		final Window win = dialog.getWindow();
		// Window flags and attributes are set before setContentView and create.
		setupWindow(activity, win);
		dialog.setContentView(sRoot, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Not cancelable: back and outside touches cannot dismiss it; back key events go to
		// BACK_KEY instead.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(BACK_KEY);
		// create() builds the decor so sDecor and its parents exist before the visibility and
		// fits-system-windows changes below.
		dialog.create();
		sDialog = dialog;
		sDecor = win.getDecorView();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
		{
			// Mirror the game's system UI flags so showing the dialog does
			// not bring the bars back.
			sDecor.setSystemUiVisibility(activity.getWindow().getDecorView()
					.getSystemUiVisibility());
			// Insets are applied by hand (attachLegacyInsets), so no container
			// above sRoot may fit system windows itself.
			for(ViewParent p = sRoot.getParent(); p instanceof View; p = p.getParent())
				((View) p).setFitsSystemWindows(false);
		}
		// The dialog window is shown right away but stays invisible until
		// showUi makes the decor visible.
		sDecor.setVisibility(View.GONE);
		dialog.show();

		// Runs after show, once the decor is attached to a window.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			Api30.mirrorBars(activity, win);
			Api30.attachInsets(sRoot);
		}
		else attachLegacyInsets();

		// Lifecycle callbacks pause, resume and tear down the chat together with the host
		// activity.
		sLife = new Life();
		activity.getApplication().registerActivityLifecycleCallbacks(sLife);

		// The debug broadcast hook exists only when isDebug was passed.
		if(isDebug) DevHook.register(activity);
	}

	private static void setupWindow(Activity activity, Window w)
	{
		w.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// Transparent, undimmed, unanimated full-size window over the game.
		w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		w.setFormat(PixelFormat.TRANSLUCENT);
		// 0 turns off the window's own enter and exit animations; showUi and hideUi slide sRoot
		// instead.
		w.setWindowAnimations(0);
		w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Mirror the host activity's layout-in-screen, no-limits and
		// fullscreen flags.
		final WindowManager.LayoutParams host = activity.getWindow().getAttributes();
		w.addFlags(host.flags & (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_FULLSCREEN));
		// The window never resizes for the keyboard. The insets code pads sRoot instead. Below
		// API 30, adjust-resize lets the visible frame that the legacy probe reads shrink for the
		// keyboard (adjust-nothing keeps it full); no container fits system windows there.
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
						? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
						: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE));
		// On API 30+ the decor does not fit system windows, so Api30.attachInsets receives the raw
		// insets.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) w.setDecorFitsSystemWindows(false);

		final WindowManager.LayoutParams p = w.getAttributes();
		// Follows the game's cutout mode so the chat fills the same area around a notch as the
		// game.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			p.layoutInDisplayCutoutMode = host.layoutInDisplayCutoutMode;
		// The content tree is edge-to-edge and pads itself from insets.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			p.setFitInsetsTypes(0);
		p.setTitle("TlbbChat");
		// Attributes are written back in one call after all edits.
		w.setAttributes(p);
	}

	/**
	 * Creates a new WebView, puts it under the banner in sWebBox and restarts the watchdog; build
	 * uses it for the first WebView and create uses it again after the renderer is gone.
	 */
	private static void refreshWeb(Activity activity)
	{
		final WebView web = new WebView(activity);
		final WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		s.setSupportMultipleWindows(false);
		s.setSupportZoom(false);
		s.setBuiltInZoomControls(false);
		// A fixed 100 % text zoom keeps page text independent of the system font scale.
		s.setTextZoom(100);
		s.setMediaPlaybackRequiresUserGesture(true);
		web.setBackgroundColor(BG);

		// Important priority while visible; the true argument lets the system lower it while the
		// WebView is not visible, such as when the decor is GONE.
		web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);

		web.setWebViewClient(new Client());
		web.setWebChromeClient(new Chrome());
		// Downloads are handed to an external app (http/https only).
		web.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String ua, String cd,
					String mime, long len)
			{
				// Downloads never start in the app; openExternal drops URLs that are not http or
				// https.
				openExternal(Uri.parse(url));
			}
		});

		CookieManager.getInstance().setAcceptCookie(true);

		// Published before addView and the watch so callbacks can tell the new instance from an
		// old one through view != sWeb.
		sWeb = web;

		// Index 0 keeps the WebView under the banner, which is added after it on first build and
		// keeps its place on a rebuild.
		sWebBox.addView(web, 0, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// On a rebuild the banner is still attached to sWebBox, so it is not added twice.
		if(sBanner.getParent() == null)
			sWebBox.addView(sBanner, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.TOP));

		startRendererWatch();
	}

	private static void startRendererWatch()
	{
		// Cancels any pending probe first so two probe chains never run together.
		sMain.removeCallbacks(RENDERER_PROBE);
		sRendererOk = false;
		// 5000 / 1000 - 1 = 4 probes; the tick at 5 s finds 0 left and emits "error:NoRenderer".
		sProbeLeft = RENDERER_START_MS / RENDERER_PROBE_MS - 1;
		sMain.postDelayed(RENDERER_PROBE, RENDERER_PROBE_MS);
	}

	/**
	 * Cancels the watchdog, clears sWeb before destroy so late callbacks from the old instance see
	 * view != sWeb, and removes it from sWebBox; the dialog and banner remain.
	 */
	private static void dropWeb()
	{
		sMain.removeCallbacks(RENDERER_PROBE);
		final WebView web = sWeb;
		sWeb = null;
		if(web == null) return;
		if(sWebBox != null) sWebBox.removeView(web);
		web.destroy();
	}

	/**
	 * Undoes build and clears the view, dialog, activity and lifecycle fields; sRoot going null is
	 * what lets the next create take the build path again. Each step checks for null, so it works
	 * when nothing is built.
	 */
	private static void teardown()
	{
		DevHook.unregister();
		// Any pending chooser is answered with null so the page's file input is not left waiting.
		Picker.cancel();
		unregisterBack();
		// hideIme runs before sActivity and sRoot are nulled because it needs both.
		hideIme();
		// Persist cookies before the WebView is destroyed.
		if(sWeb != null)
		{
			sWeb.stopLoading();
			CookieManager.getInstance().flush();
		}
		dropWeb();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			if(sRoot != null) sRoot.setOnApplyWindowInsetsListener(null);
		}
		else if(sLegacyInsets != null && sRoot != null)
			sRoot.getViewTreeObserver().removeOnGlobalLayoutListener(sLegacyInsets);
		sLegacyInsets = null;
		if(sDialog != null)
		{
			// Any exception from dismiss is ignored so the remaining fields are still cleared.
			try { sDialog.dismiss(); } catch(Exception ignored) {}
		}
		sDialog = null;
		sDecor = null;
		// Needs sActivity, so it runs before sActivity is nulled.
		if(sLife != null && sActivity != null)
			sActivity.getApplication().unregisterActivityLifecycleCallbacks(sLife);
		sLife = null;
		sRoot = null;
		sWebBox = null;
		sBanner = null;
		sActivity = null;
		sShown = false;
	}

	// ---- visibility ----

	private static void showUi(final int durationMs)
	{
		// Not built yet.
		if(sRoot == null) return;
		// Built but the WebView is gone: report it.
		if(sWeb == null) { emit("error:NoWeb"); return; }
		sShown = true;
		registerBack();
		// Cancelling drops a running hide slide along with its end action, so the decor is not
		// made GONE afterwards.
		sRoot.animate().cancel();
		sDecor.setVisibility(View.VISIBLE);
		// Resumes the WebView paused by hideUi or by the lifecycle callbacks.
		sWeb.onResume();
		sRoot.requestFocus();

		// Slide in from the right edge.
		final int width = sRoot.getWidth() > 0 ? sRoot.getWidth()
				: sActivity.getResources().getDisplayMetrics().widthPixels;
		// A zero or negative duration shows at once and emits "shown" before returning.
		if(durationMs <= 0) { sRoot.setTranslationX(0); emit("shown"); return; }
		sRoot.setTranslationX(width);
		sRoot.animate().translationX(0).setDuration(durationMs)
				.setInterpolator(new DecelerateInterpolator())
				.withEndAction(new Runnable()
				{
					// A hide that ran before the slide ended leaves sShown false, so no stale
					// "shown" is emitted.
					public void run() { if(sShown) emit("shown"); }
				});
	}

	private static void hideUi(final int durationMs)
	{
		// Ignored when not built or already hidden, so a repeated hide emits "hidden" only once.
		if(sRoot == null || !sShown) return;
		sShown = false;
		unregisterBack();
		hideIme();
		sRoot.animate().cancel();

		// Last steps shared by the instant and animated paths; the guard skips them if a show came
		// in meanwhile or teardown ran.
		final Runnable tail = new Runnable()
		{
			public void run()
			{
				if(sShown || sRoot == null) return;
				// The dialog stays created and only its decor becomes GONE, so the next show needs
				// no rebuild.
				sDecor.setVisibility(View.GONE);
				if(sWeb != null) sWeb.onPause();
				// Flushes so cookies written during the session are persisted while the chat is
				// hidden.
				CookieManager.getInstance().flush();
				emit("hidden");
			}
		};
		if(durationMs <= 0) { tail.run(); return; }

		// Slides right by the current width; the window stays visible until tail makes the decor
		// GONE.
		final int width = sRoot.getWidth();
		sRoot.animate().translationX(width).setDuration(durationMs)
				.setInterpolator(new DecelerateInterpolator())
				.withEndAction(tail);
	}

	// ---- ime / back ----

	private static void hideIme()
	{
		// Needs the activity for the input method service and sRoot for the window token.
		if(sActivity == null || sRoot == null) return;
		final InputMethodManager imm = (InputMethodManager) sActivity.getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		if(imm != null) imm.hideSoftInputFromWindow(sRoot.getWindowToken(), 0);
		final View f = sRoot.findFocus();
		if(f != null) f.clearFocus();
	}

	/**
	 * Shared by the key listener and the API 33 callback: page history is walked back first, and
	 * only at its start does back emit "close" for the game.
	 */
	private static void handleBack()
	{
		if(!sShown) return;
		if(sWeb != null && sWeb.canGoBack()) sWeb.goBack();
		else emit("close");
	}

	/**
	 * On API 33+ back also goes through the OnBackInvokedDispatcher of sRoot's window; older
	 * versions rely on BACK_KEY alone.
	 */
	private static void registerBack()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Api33.register(sRoot);
	}

	private static void unregisterBack()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Api33.unregister();
	}

	// ---- insets ----

	private static void applyPadding(int left, int top, int right, int bottom)
	{
		if(sRoot == null) return;
		// Returns early when all four sides already match, so repeated inset passes with the same
		// values change nothing.
		if(sRoot.getPaddingLeft() == left && sRoot.getPaddingTop() == top
				&& sRoot.getPaddingRight() == right && sRoot.getPaddingBottom() == bottom)
			return;
		sRoot.setPadding(left, top, right, bottom);
	}

	private static void attachLegacyInsets()
	{
		// Pre-30: derive the keyboard height from the visible display frame
		// and the cutout insets from the root window insets.
		sLegacyInsets = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			public void onGlobalLayout()
			{
				// Does nothing while hidden, so the padding keeps its last values until a layout
				// pass after showUi.
				if(sRoot == null || !sShown) return;
				final View app = sRoot.getRootView();
				app.getWindowVisibleDisplayFrame(sFrame);
				// Keyboard height is the part of the root view below the visible frame: height
				// 2340 with frame bottom 1500 gives kb 840, while a 126 px bar gap at density 2.75
				// is under 220 and becomes 0.
				int kb = app.getHeight() - sFrame.bottom;
				// Small gaps are bars, not a keyboard.
				if(kb < dp(IME_MIN_DP)) kb = 0;

				int l = 0, t = 0, r = 0;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				{
					// Only the left, top and right cutout insets are used; the bottom side is
					// taken by kb.
					final DisplayCutout cut = sRoot.getRootWindowInsets() != null
							? sRoot.getRootWindowInsets().getDisplayCutout() : null;
					if(cut != null)
					{
						l = cut.getSafeInsetLeft();
						t = cut.getSafeInsetTop();
						r = cut.getSafeInsetRight();
					}
				}
				applyPadding(l, t, r, kb);
			}
		};
		sRoot.getViewTreeObserver().addOnGlobalLayoutListener(sLegacyInsets);
	}

	// ---- same-origin gate + external hand-off ----

	private static boolean sameOrigin(Uri url)
	{
		final String scheme = url.getScheme();
		final String host = url.getHost();
		// URLs without a scheme or host, such as about:blank or data: URLs, never match.
		if(scheme == null || host == null) return false;
		final StringBuilder sb = new StringBuilder(64).append(scheme).append("://").append(host);
		final int port = url.getPort();
		// Default ports are left out of the origin.
		if(port != -1 && !(port == 443 && "https".equals(scheme)) && !(port == 80 && "http".equals(scheme)))
			sb.append(':').append(port);
		return sb.toString().toLowerCase(Locale.ROOT).equals(sOrigin);
	}

	private static void openExternal(Uri url)
	{
		final String scheme = url.getScheme();
		// Only http and https leave the app; other schemes, or a call after teardown, are dropped
		// silently.
		if(sActivity == null || (!"https".equals(scheme) && !"http".equals(scheme))) return;
		try
		{
			final Intent it = new Intent(Intent.ACTION_VIEW, url);
			// NEW_TASK lets the viewer open in its own task.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sActivity.startActivity(it);
		}
		catch(Exception ignored) { /* no handler installed */ }
	}

	// ---- views ----

	private static final class Panel extends FrameLayout
	{
		private final View mBox;
		private final View mRail;
		private final View mRotate;
		/**
		 * -1 forces the first measure to apply a layout; afterwards the params change only when
		 * the orientation flips.
		 */
		private int mMode = -1;

		Panel(Context c, View box, View rail, View rotate)
		{
			super(c); mBox = box; mRail = rail; mRotate = rotate;
			addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			addView(rail, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}

		@Override protected void onMeasure(int w, int h)
		{
			// Orientation of the whole window: own size plus the parent's
			// inset padding. Portrait puts the rail on top, landscape on the
			// right.
			final View root = (View) getParent();
			// Adds back sRoot's inset padding so the orientation is judged on the whole window: a
			// measured height of 1500 plus 840 keyboard padding is 2340 > 1080 wide, still
			// portrait (mode 1).
			final int screenW = MeasureSpec.getSize(w) + root.getPaddingLeft() + root.getPaddingRight();
			final int screenH = MeasureSpec.getSize(h) + root.getPaddingTop() + root.getPaddingBottom();
			final int mode = screenH > screenW ? 1 : 0;
			if(mode != mMode)
			{
				mMode = mode;
				final int rail = dp(RAIL_DP);
				final FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) mBox.getLayoutParams();
				final FrameLayout.LayoutParams bar = (FrameLayout.LayoutParams) mRail.getLayoutParams();
				// Rotate sits next to Close along the rail.
				final FrameLayout.LayoutParams rb = (FrameLayout.LayoutParams) mRotate.getLayoutParams();
				// Portrait gives the box a top margin of one rail, landscape a right margin,
				// leaving room for the rail.
				box.setMargins(0, mode == 1 ? rail : 0, mode == 1 ? 0 : rail, 0);
				bar.width = mode == 1 ? FrameLayout.LayoutParams.MATCH_PARENT : rail;
				bar.height = mode == 1 ? rail : FrameLayout.LayoutParams.MATCH_PARENT;
				bar.gravity = mode == 1 ? Gravity.TOP : Gravity.END;
				// Rotate moves one rail length away from Close: to its left in portrait, below it
				// in landscape, 116 px at density 2.625.
				rb.setMargins(0, mode == 1 ? 0 : rail, mode == 1 ? rail : 0, 0);
				sPortrait = mode == 1;
				// Redraws the glyph because its shape depends on sPortrait.
				mRotate.invalidate();
			}
			// The params are edited before super.onMeasure, so the new margins apply in this same
			// pass.
			super.onMeasure(w, h);
		}
	}

	/** Rotate glyph: a rounded phone outline with an arc arrow. */
	private static final class RotateGlyph extends View
	{
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF mR = new RectF();

		RotateGlyph(Context c)
		{
			super(c);
			mPaint.setColor(GLYPH);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * sDensity);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			setClickable(true);
		}

		@Override protected void onDraw(Canvas canvas)
		{
			// Uses the width only, and cy = cx centers the drawing on a square button.
			final float s = getWidth();
			final float cx = s * 0.5f;
			final float cy = cx;
			// Portrait draws the phone wider than tall: for s = 116 the half-width is 23.2 and the
			// half-height 13.92.
			final float w = s * (sPortrait ? 0.20f : 0.12f);
			final float h = s * (sPortrait ? 0.12f : 0.20f);
			final float r = 2 * sDensity;
			mR.set(cx - w, cy - h, cx + w, cy + h);
			canvas.drawRoundRect(mR, r, r, mPaint);

			final float rr = s * 0.33f;
			mR.set(cx - rr, cy - rr, cx + rr, cy + rr);
			// Sweep 110 degrees, then the chevron facing along the motion.
			canvas.drawArc(mR, -150, 110, false, mPaint);
			final double end = Math.toRadians(-40);
			final float tx = cx + rr * (float) Math.cos(end);
			final float ty = cy + rr * (float) Math.sin(end);
			// atan2(-cos, sin) is the direction (sin, -cos), perpendicular to the radius and
			// pointing back along the arc, so the two strokes at plus and minus 40 degrees from it
			// meet at the arc end as an arrowhead.
			final double tan = Math.atan2(-Math.cos(end), Math.sin(end));
			final float len = s * 0.10f;
			for(int i = -1; i <= 1; i += 2)
			{
				final double a = tan + i * Math.toRadians(40);
				canvas.drawLine(tx, ty,
						tx + len * (float) Math.cos(a), ty + len * (float) Math.sin(a), mPaint);
			}
		}
	}

	/** Square X glyph sized to the rail button. */
	private static final class CloseGlyph extends View
	{
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		CloseGlyph(Context c)
		{
			super(c);
			mPaint.setColor(GLYPH);
			mPaint.setStrokeWidth(2 * sDensity);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			setClickable(true);
		}
		@Override protected void onDraw(Canvas canvas)
		{
			// Insets the cross 34 % on each side: a 116 px button gets lines from 39.44 to 76.56
			// px.
			final float s = getWidth() * 0.34f;
			final float e = getWidth() - s;
			canvas.drawLine(s, s, e, e, mPaint);
			canvas.drawLine(e, s, s, e, mPaint);
		}
	}

	/**
	 * Installed on the dialog in build, so it receives the dialog window's key events.
	 */
	private static final DialogInterface.OnKeyListener BACK_KEY
			= new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface d, int code, KeyEvent e)
				{
					if(code != KeyEvent.KEYCODE_BACK) return false;
					// Back is always consumed while the dialog exists; it
					// acts only on release while shown.
					if(sShown && e.getAction() == KeyEvent.ACTION_UP) handleBack();
					return true;
				}
			};

	private static final class Client extends WebViewClient
	{
		@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r)
		{
			// Subframe navigations are never intercepted.
			if(!r.isForMainFrame()) return false;
			final Uri url = r.getUrl();
			// Same-origin main-frame loads stay in the WebView; any other is cancelled here and
			// handed to openExternal.
			if(sameOrigin(url)) return false;
			openExternal(url);
			return true;
		}

		@Override public void onPageFinished(WebView view, String url)
		{
			// The page is loaded: the watchdog's job is over.
			if(view != sWeb) return;
			sRendererOk = true;
			// Emitted each time the current WebView finishes a page, so later navigations emit it
			// again.
			emit("loaded");
		}

		@Override public void onReceivedError(WebView view, WebResourceRequest r, WebResourceError e)
		{
			if(view != sWeb) return;
			if(!r.isForMainFrame()) return;
			// Only main-frame errors are reported, with the numeric WebViewClient error code after
			// the colon.
			emit("loaderr:" + e.getErrorCode());
		}

		@Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d)
		{
			// A stale WebView is just destroyed; returning true keeps the
			// app alive in both cases.
			if(view != sWeb) { view.destroy(); return true; }
			// The dead WebView is removed and sWeb nulled; showUi then reports "error:NoWeb" until
			// create rebuilds it.
			dropWeb();
			// didCrash true means the renderer crashed; false means the system ended it, for
			// example to reclaim memory.
			emit(d.didCrash() ? "gone:1" : "gone:0");
			return true;
		}
	}

	private static final class Chrome extends WebChromeClient
	{
		@Override public boolean onShowFileChooser(WebView view,
												   ValueCallback<Uri[]> cb,
												   FileChooserParams p)
		{
			// Returning true means Picker will answer the callback later; false tells the WebView
			// that no chooser was started.
			return Picker.start(cb, p);
		}
	}

	/** Headless fragment that runs the file chooser and returns its result. */
	public static final class Picker extends Fragment
	{
		/**
		 * The callback and intent pass from start to the fragment instance through statics, since
		 * the fragment is created with its empty constructor.
		 */
		private static ValueCallback<Uri[]> sCb;
		private static Intent sIntent;

		static boolean start(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams params)
		{
			// Only one chooser at a time; a pending one gets an empty result.
			cancel();
			// Without a host activity no chooser can start.
			if(sActivity == null) return false;
			try
			{
				sIntent = params.createIntent();
				if(params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
					sIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				sCb = cb;
				// commitAllowingStateLoss lets the add go through even after the activity saved
				// its state.
				sActivity.getFragmentManager().beginTransaction()
						.add(new Picker(), "tlbbChatPick").commitAllowingStateLoss();
				return true;
			}
			catch(Exception e)
			{
				sIntent = null;
				sCb = null;
				return false;
			}
		}

		static void cancel()
		{
			final ValueCallback<Uri[]> cb = sCb;
			// The statics are cleared before answering, so the callback sees no pending chooser.
			sCb = null;
			sIntent = null;
			// null tells the page the chooser was cancelled.
			if(cb != null) cb.onReceiveValue(null);
		}

		@Override public void onCreate(Bundle b)
		{
			super.onCreate(b);
			final Intent intent = sIntent;
			// The intent is taken once; a fragment recreated from saved state finds none and
			// finishes with null.
			sIntent = null;
			if(intent == null) { finish(null); return; }
			try { startActivityForResult(intent, PICK_REQ); }
			catch(Exception e) { finish(null); }
		}

		@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Results for other request codes are left alone.
			if(requestCode != PICK_REQ) return;
			// Cancel or any other non-OK result returns null.
			finish(resultCode == Activity.RESULT_OK ? parse(data) : null);
		}

		private static Uri[] parse(Intent data)
		{
			if(data == null) return null;
			final ClipData clip = data.getClipData();
			// Multiple picks arrive in ClipData; a single pick falls back to getData.
			if(clip != null && clip.getItemCount() > 0)
			{
				final int n = clip.getItemCount();
				final Uri[] out = new Uri[n];
				for(int i = 0; i < n; i++) out[i] = clip.getItemAt(i).getUri();
				return out;
			}
			final Uri uri = data.getData();
			return uri != null ? new Uri[]{uri} : null;
		}

		/**
		 * Answers the callback at most once, then removes this fragment; if cancel already ran,
		 * only the removal happens.
		 */
		private void finish(Uri[] result)
		{
			final ValueCallback<Uri[]> cb = sCb;
			sCb = null;
			if(cb != null) cb.onReceiveValue(result);
			if(getFragmentManager() != null)
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	// ---- activity lifecycle ----

	private static final class Life implements Application.ActivityLifecycleCallbacks
	{
		@Override public void onActivityPaused(Activity a)
		{
			// Only the host activity counts: pausing the game pauses the WebView and persists
			// cookies.
			if(a != sActivity || sWeb == null) return;
			sWeb.onPause();
			CookieManager.getInstance().flush();
		}
		@Override public void onActivityResumed(Activity a)
		{
			if(a != sActivity || sWeb == null) return;
			// Resumes only if shown; a hidden chat stays paused as hideUi left it.
			if(sShown) sWeb.onResume();
		}
		/**
		 * The dialog belongs to this activity, so the whole UI goes with it.
		 */
		@Override public void onActivityDestroyed(Activity a)
		{ if(a == sActivity) teardown(); }
		@Override public void onActivityCreated(Activity a, Bundle b) {}
		@Override public void onActivityStarted(Activity a) {}
		@Override public void onActivityStopped(Activity a) {}
		@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
	}

	private static final class Api30
	{
		static void attachInsets(View root)
		{
			root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
			{
				@Override public WindowInsets onApplyWindowInsets(View v, WindowInsets ins)
				{
					// The bottom padding takes the larger of keyboard and bar insets: keyboard 900
					// with nav bar 63 pads 900, no keyboard pads 63.
					final Insets ime = ins.getInsets(WindowInsets.Type.ime());
					final Insets sys = ins.getInsets(WindowInsets.Type.systemBars()
							| WindowInsets.Type.displayCutout());
					applyPadding(sys.left, sys.top, sys.right, Math.max(ime.bottom, sys.bottom));
					// Insets are fully handled by the padding above.
					return WindowInsets.CONSUMED;
				}
			});
			// Asks for a pass at once so the padding is set without waiting for an inset change.
			root.requestApplyInsets();
		}

		/** Copies the game's bar behavior and hides the bars the game has hidden. */
		static void mirrorBars(Activity activity, Window w)
		{
			final WindowInsetsController hostController =
					activity.getWindow().getInsetsController();
			final WindowInsetsController c = w.getInsetsController();
			if(c == null) return;
			if(hostController != null)
				c.setSystemBarsBehavior(hostController.getSystemBarsBehavior());

			final WindowInsets root = activity.getWindow()
					.getDecorView().getRootWindowInsets();
			int hide = 0;
			// Unknown host insets (null) count as hidden, so both bars are hidden in that case.
			if(root == null || !root.isVisible(WindowInsets.Type.statusBars()))
				hide |= WindowInsets.Type.statusBars();
			if(root == null || !root.isVisible(WindowInsets.Type.navigationBars()))
				hide |= WindowInsets.Type.navigationBars();
			if(hide != 0) c.hide(hide);
		}
	}

	/** Debug-only broadcast hook for memory and renderer crash tests. */
	private static final class DevHook extends BroadcastReceiver
	{
		static final String ACTION = "com.mibevex.chat.DEV";

		private static DevHook sInst;
		private static Activity sOwner;

		static void register(Activity activity)
		{
			// One receiver at a time; a later debug build keeps the first registration.
			if(sInst != null) return;
			sInst = new DevHook();
			sOwner = activity;
			final IntentFilter f = new IntentFilter(ACTION);
			// API 33 needs an explicit export flag; exported lets broadcasts from outside the app
			// be delivered.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				activity.registerReceiver(sInst, f, Context.RECEIVER_EXPORTED);
			else
				activity.registerReceiver(sInst, f);
		}

		static void unregister()
		{
			if(sInst == null) return;
			// Unregisters from the same activity it was registered on.
			try { sOwner.unregisterReceiver(sInst); } catch(Exception ignored) {}
			sInst = null;
			sOwner = null;
		}

		@Override public void onReceive(Context ctx, Intent in)
		{
			// Extras: op is "mem", "crash" or "kill"; "level" is read only for "mem".
			final String op = in.getStringExtra("op");
			if(op == null) return;
			if("mem".equals(op))
			{
				// "mem" only echoes the level as an event; a missing level gives "devmem:0".
				emit("devmem:" + in.getIntExtra("level", 0));
				return;
			}
			if(sWeb == null) return;
			// These debug URLs end the renderer, exercising onRenderProcessGone.
			if("crash".equals(op)) sWeb.loadUrl("chrome://crash");
			else if("kill".equals(op)) sWeb.loadUrl("chrome://kill");
		}
	}

	private static final class Api33
	{
		/**
		 * One shared callback; sOwner remembers the dispatcher so unregister removes it from the
		 * same one.
		 */
		private static final OnBackInvokedCallback CB
				= new OnBackInvokedCallback()
				{
					@Override public void onBackInvoked() { handleBack(); }
				};
		private static OnBackInvokedDispatcher sOwner;

		static void register(View root)
		{
			// Registers at most once, so a show while already registered adds nothing.
			if(root == null || sOwner != null) return;
			final OnBackInvokedDispatcher d = root.findOnBackInvokedDispatcher();
			if(d != null)
			{
				// Overlay priority puts this callback ahead of default-priority ones.
				d.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, CB);
				sOwner = d;
			}
		}

		static void unregister()
		{
			if(sOwner == null) return;
			sOwner.unregisterOnBackInvokedCallback(CB);
			sOwner = null;
		}
	}
}
