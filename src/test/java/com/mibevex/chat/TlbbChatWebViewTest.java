/*
 * Drives TlbbChatWebView through its dialog and WebView under Robolectric, and reads the outcome
 * from the string event queue exposed by poll(). Work the plug-in posts to the main thread runs
 * only when a test idles the main looper, so each helper idles before it reads events or views.
 * The WebView's own callbacks (page finished, navigation, renderer gone, file chooser) are invoked
 * directly on the clients registered with the shadow, in place of the browser engine. The tests
 * cover showing and hiding, the banner, the navigation rule, Back handling, the renderer watchdog,
 * rebuilding after a lost renderer, and file picking.
 */
package com.mibevex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TlbbChatWebViewTest {
    /**
     * Mixed case on purpose: the origin match ignores host case, as the navigation test checks.
     */
    private static final String ORIGIN = "https://Chat.Example.com";
    private static final String PAGE = "https://chat.example.com/room";

    private Activity mGame;

    @Before
    public void setUp() {
        // Events left queued by an earlier test would shift every later list, so the queue is
        // drained first.
        while (TlbbChatWebView.poll() != null) { }
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = mGame;
    }

    @After
    public void tearDown() {
        // Destroying and idling after each test leaves no dialog or WebView behind for the next
        // one.
        TlbbChatWebView.destroy();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so that posted work has queued its events, then drains poll() until it returns
     * null. The list keeps the queue's order.
     */
    private static List<String> events() {
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (String e; (e = TlbbChatWebView.poll()) != null; ) out.add(e);
        return out;
    }

    /**
     * create() posts its work, so the dialog exists only after the looper idles. The newest dialog
     * is taken as the chat's.
     */
    private static Dialog create() {
        TlbbChatWebView.create(PAGE, ORIGIN, true);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches depth-first, children in order, and returns the first view of the type, or null
     * when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static WebView web(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), WebView.class);
    }

    private static void loaded(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
    }

    /**
     * Only the URL and the main-frame flag vary; the request always reports a GET with a gesture
     * and no redirect. The return value is the client's answer: true means the WebView does not
     * load the URL itself.
     */
    private static boolean navigate(WebView web, String url, boolean mainFrame) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /**
     * Sends the down and the up of one Back press, as a real key would arrive.
     */
    private static void back(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void createShowBannerHideAndDestroy() {
        Dialog dialog = create();
        WebView web = web(dialog);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // Creation loads the page but keeps the dialog hidden until show() is called.
        assertFalse(dialog.isShowing());

        int seq = TlbbChatWebView.sSeq;
        loaded(web);
        TlbbChatWebView.show(0);
        assertEquals(List.of("loaded", "shown"), events());
        // Each of the two queued events moves the public sequence counter on by one.
        assertEquals(seq + 2, TlbbChatWebView.sSeq);
        assertTrue(dialog.isShowing());

        TlbbChatWebView.showBanner("Reconnecting");
        ShadowLooper.idleMainLooper();
        TextView banner = find(dialog.getWindow().getDecorView(), TextView.class);
        assertEquals("Reconnecting", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A click on the banner queues a "banner" event. hideBanner() hides the view without
        // queuing an event of its own.
        banner.performClick();
        TlbbChatWebView.hideBanner();
        assertEquals(List.of("banner"), events());
        assertEquals(View.GONE, banner.getVisibility());

        // A broadcast with this action and op "mem" is reported as devmem: followed by the level,
        // here 15.
        mGame.sendBroadcast(new Intent("com.mibevex.chat.DEV").putExtra("op", "mem").putExtra("level", 15));
        assertEquals(List.of("devmem:15"), events());

        TlbbChatWebView.hide(0);
        assertEquals(List.of("hidden"), events());
        assertFalse(dialog.isShowing());
        // Hiding also pauses the WebView.
        assertTrue(shadowOf(web).wasOnPauseCalled());

        assertFalse(TlbbChatWebView.isLowRamDevice());
        shadowOf((ActivityManager) mGame.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        assertTrue(TlbbChatWebView.isLowRamDevice());

        TlbbChatWebView.destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(web).wasDestroyCalled());
        // After destroy(), show() queues nothing at all, not even an error.
        TlbbChatWebView.show(0);
        assertEquals(List.of(), events());
    }

    @Test
    public void sameOriginStaysAndOnlyWebLinksAreHandedOff() {
        WebView web = web(create());
        ShadowActivity game = shadowOf(mGame);

        // The same scheme, the host in any case, and the default https port 443 all count as the
        // page's origin. The WebView keeps the load, and no activity is started.
        assertFalse(navigate(web, "https://chat.example.com:443/next", true));
        assertFalse(navigate(web, "https://CHAT.example.com/next", true));
        assertNull(game.getNextStartedActivity());
        // Frames are never gated.
        assertFalse(navigate(web, "https://ads.example.net/frame", false));

        // Port 8443, or http instead of https, is another origin. The load is refused and an
        // ACTION_VIEW for the same URL is started.
        assertTrue(navigate(web, "https://chat.example.com:8443/next", true));
        Intent out = game.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://chat.example.com:8443/next", out.getDataString());
        assertTrue(navigate(web, "http://chat.example.com/next", true));
        assertEquals("http://chat.example.com/next", game.getNextStartedActivity().getDataString());

        // intent: and mailto: links are refused too, yet no activity is started for them.
        assertTrue(navigate(web, "intent://scan/#Intent;scheme=zxing;end", true));
        assertTrue(navigate(web, "mailto:help@example.com", true));
        assertNull(game.getNextStartedActivity());
    }

    @Test
    public void backGoesBackInHistoryBeforeClosing() {
        Dialog dialog = create();
        WebView web = web(dialog);
        // Hidden: Back does nothing.
        back(dialog);
        assertEquals(List.of(), events());

        TlbbChatWebView.show(0);
        events();
        shadowOf(web).setCanGoBack(true);
        // With history, Back goes back one page and queues nothing. Without history, Back queues
        // "close" and does not call goBack().
        back(dialog);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(List.of(), events());

        shadowOf(web).setCanGoBack(false);
        back(dialog);
        assertEquals(List.of("close"), events());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void rendererWatchdogReportsOnlyWhenNothingAnswers() {
        WebView web = web(create());
        // Four seconds with no answer is still quiet; at five seconds the watchdog queues
        // error:NoRenderer.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(List.of(), events());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("error:NoRenderer"), events());

        TlbbChatWebView.destroy();
        web = web(create());
        // A finished page counts as an answer, so ten more seconds bring only "loaded".
        loaded(web);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(List.of("loaded"), events());

        TlbbChatWebView.destroy();
        web = web(create());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Answering the watchdog's script probe after one second also stops it, and no event
        // follows.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(List.of(), events());
    }

    @Test
    public void goneRendererDropsTheWebViewAndCreateRebuildsIt() {
        Dialog dialog = create();
        WebView web = web(dialog);
        // The client claims the loss by returning true. It queues gone:1, destroys the WebView and
        // removes it from the dialog.
        boolean handled = shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        assertTrue(handled);
        assertEquals(List.of("gone:1"), events());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web(dialog));

        TlbbChatWebView.show(0);
        // show() with no WebView queues error:NoWeb.
        assertEquals(List.of("error:NoWeb"), events());

        // Calling create() again builds a new WebView inside the same dialog and loads the new
        // URL. show() then works as before.
        TlbbChatWebView.create("https://chat.example.com/again", ORIGIN, true);
        ShadowLooper.idleMainLooper();
        WebView rebuilt = web(dialog);
        assertNotSame(web, rebuilt);
        assertEquals("https://chat.example.com/again", shadowOf(rebuilt).getLastLoadedUrl());
        TlbbChatWebView.show(0);
        assertEquals(List.of("shown"), events());
    }

    @Test
    public void fileChooserReturnsThePickedFilesOrNothing() {
        WebView web = web(create());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> results = new ArrayList<>();
        ValueCallback<Uri[]> callback = results::add;
        WebChromeClient.FileChooserParams multiple = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        // Returning true takes over the callback. The picker is started on the main looper, with
        // EXTRA_ALLOW_MULTIPLE set for the multiple-open mode.
        assertTrue(chrome.onShowFileChooser(web, callback, multiple));
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(mGame).getNextStartedActivityForResult();
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://media/1");
        Uri b = Uri.parse("content://media/2");
        Intent picked = new Intent();
        // The picked files arrive as clip data, and the callback receives them in clip order.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        picked.setClipData(clip);
        shadowOf(mGame).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {a, b}, results.get(0));

        assertTrue(chrome.onShowFileChooser(web, callback, multiple));
        ShadowLooper.idleMainLooper();
        pick = shadowOf(mGame).getNextStartedActivityForResult();
        // A cancelled pick answers the callback with null.
        shadowOf(mGame).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, results.size());
        assertNull(results.get(1));

        // A chooser still open when the chat is destroyed is answered with nothing.
        assertTrue(chrome.onShowFileChooser(web, callback, multiple));
        // No idle runs before destroy(), yet the still-open chooser gets its null answer and the
        // first result is left untouched.
        TlbbChatWebView.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(3, results.size());
        assertNull(results.get(2));
        assertNotNull(results.get(0));
    }
}
