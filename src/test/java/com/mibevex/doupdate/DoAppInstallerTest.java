/*
 * Runs DoAppInstaller's update flow against Robolectric's PackageInstaller. install() starts a
 * worker whose status moves from PREPARING either to a checked outcome or to COMMITTED. The
 * system's answer then arrives as an explicit status broadcast to DoAppInstallReceiver. The tests
 * check the short status codes and details for the archive checks, the state each system status
 * maps to, replies for another session, the user-confirmation page, and the unknown-sources
 * permission.
 */
package com.mibevex.doupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DoAppInstallerTest {
    @Rule public TemporaryFolder mDir = new TemporaryFolder();

    private Activity mGame;
    private File mApk;

    @Before
    public void setUp() throws IOException {
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = mGame;
        mApk = mDir.newFile("update.apk");
        // Four bytes, a bare zip header rather than a parsable package. The archive query finds
        // nothing for this file unless a test supplies a PackageInfo.
        Files.write(mApk.toPath(), new byte[] {'P', 'K', 3, 4});
    }

    /** Starts an install as the game does and waits for the worker to leave PREPARING. */
    private int install(String path, long version) throws InterruptedException {
        assertTrue(DoAppInstaller.install(path, version));
        // Polls every 10 ms for up to 500 rounds, about five seconds. The status returned may
        // still be PREPARING if the worker never moved on.
        for (int i = 0; i < 500 && DoAppInstaller.status() == DoAppInstaller.PREPARING; i++) Thread.sleep(10);
        return DoAppInstaller.status();
    }

    private int committedSession() throws InterruptedException {
        // Version 2, against the running version 1, passes the checks and commits. The session id
        // is read from the first of the app's sessions.
        assertEquals(DoAppInstaller.COMMITTED, install(mApk.getPath(), 2));
        return mGame.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();
    }

    /** The system's reply: an explicit broadcast to the receiver, as statusSender addresses it. */
    private void result(Integer session, int status, Intent extras) {
        // Extras are added before the session id, so an id inside the extras is overwritten. A
        // null session sends a reply with no id at all.
        Intent reply = new Intent(DoAppInstaller.ACTION_STATUS).setClass(mGame, DoAppInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (extras != null) reply.putExtras(extras);
        if (session != null) reply.putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
        mGame.getApplicationContext().sendBroadcast(reply);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void installCommitsAndTheSystemsSuccessFinishesIt() throws Exception {
        // Robolectric's package reports version code 1.
        assertEquals(1L, DoAppInstaller.runningVersionCode());
        // Robolectric parses no archive for the signature query, so the system decides.
        int session = committedSession();
        assertEquals("committed", DoAppInstaller.statusDetail());
        assertTrue(DoAppInstaller.sessionActive());

        result(session, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(DoAppInstaller.SUCCEEDED, DoAppInstaller.status());
        assertEquals("", DoAppInstaller.statusCode());
    }

    @Test
    public void archiveChecksRejectWithTheirCodes() throws Exception {
        // A zero version or an empty path is refused at once, and install() returns false.
        assertFalse(DoAppInstaller.install(mApk.getPath(), 0));
        assertFalse(DoAppInstaller.install("", 2));

        // A missing file fails with code AM.
        assertEquals(DoAppInstaller.FAILED, install(new File(mDir.getRoot(), "gone.apk").getPath(), 2));
        assertEquals("AM", DoAppInstaller.statusCode());

        // Plays the device's archive parser.
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.other.game";
        archive.setLongVersionCode(42);
        shadowOf(mGame.getPackageManager()).setPackageArchiveInfo(mApk.getPath(), archive);
        // A different package name is rejected with PM even though the versions agree.
        assertEquals(DoAppInstaller.REJECTED, install(mApk.getPath(), 42));
        assertEquals("PM", DoAppInstaller.statusCode());

        archive.packageName = mGame.getPackageName();
        archive.setLongVersionCode(41);
        // Same package, but the archive's 41 differs from the requested 42. The result is VM, with
        // both numbers in the detail, and no session stays active.
        assertEquals(DoAppInstaller.REJECTED, install(mApk.getPath(), 42));
        assertEquals("VM", DoAppInstaller.statusCode());
        assertEquals("version-mismatch 41/42", DoAppInstaller.statusDetail());
        assertFalse(DoAppInstaller.sessionActive());
    }

    @Test
    public void resultForAnotherSessionIsIgnored() throws Exception {
        int first = committedSession();
        int second = committedSession();
        // A reply for the first session and a reply without an id both leave the current session
        // COMMITTED. Only the second session's id changes the state.
        result(first, PackageInstaller.STATUS_SUCCESS, null);
        result(null, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(DoAppInstaller.COMMITTED, DoAppInstaller.status());
        result(second, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals(DoAppInstaller.CANCELLED, DoAppInstaller.status());
    }

    @Test
    public void eachSystemStatusMapsToItsState() throws Exception {
        Map<Integer, Integer> states = new LinkedHashMap<>();
        states.put(PackageInstaller.STATUS_SUCCESS, DoAppInstaller.SUCCEEDED);
        states.put(PackageInstaller.STATUS_FAILURE_ABORTED, DoAppInstaller.CANCELLED);
        states.put(PackageInstaller.STATUS_FAILURE_CONFLICT, DoAppInstaller.REJECTED);
        states.put(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, DoAppInstaller.REJECTED);
        states.put(PackageInstaller.STATUS_FAILURE_STORAGE, DoAppInstaller.NOSPACE);
        states.put(PackageInstaller.STATUS_FAILURE_BLOCKED, DoAppInstaller.FAILED);
        states.put(PackageInstaller.STATUS_FAILURE, DoAppInstaller.FAILED);
        // Each status gets its own newly committed session, so one reply cannot leak into the next
        // case.
        for (Map.Entry<Integer, Integer> status : states.entrySet()) {
            result(committedSession(), status.getKey(), null);
            assertEquals("status " + status.getKey(), (int) status.getValue(), DoAppInstaller.status());
        }

        Intent details = new Intent()
                .putExtra("android.content.pm.extra.LEGACY_STATUS", -4)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, " Failed  /data/app/x.apk: bad");
        result(committedSession(), PackageInstaller.STATUS_FAILURE_STORAGE, details);
        // The code is PI-, then the status 6, then the legacy value -4 as written, giving PI-6-4.
        // The detail trims and collapses the spaces in the message and puts <path> in place of the
        // file path and its colon.
        assertEquals("PI-6-4", DoAppInstaller.statusCode());
        assertEquals("status=6 legacy=-4 Failed <path> bad", DoAppInstaller.statusDetail());
    }

    @Test
    public void pendingUserActionOpensTheConfirmPage() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        result(committedSession(), PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        // The confirm intent carried in EXTRA_INTENT is started with FLAG_ACTIVITY_NEW_TASK, and
        // the state becomes WAITING_USER.
        assertEquals(DoAppInstaller.WAITING_USER, DoAppInstaller.status());
        Intent opened = shadowOf(mGame).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", opened.getAction());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Without that intent there is nothing to open, so the result is FAILED with code PU.
        result(committedSession(), PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertEquals(DoAppInstaller.FAILED, DoAppInstaller.status());
        assertEquals("PU", DoAppInstaller.statusCode());
        assertNull(shadowOf(mGame).getNextStartedActivity());
    }

    @Test
    public void unknownSourcesPermissionAndItsSettingsPage() {
        // Follows the package manager's canRequestPackageInstalls, which is false by default here.
        assertFalse(DoAppInstaller.canRequestInstalls());
        shadowOf(mGame.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(DoAppInstaller.canRequestInstalls());

        assertTrue(DoAppInstaller.openInstallSettings());
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(mGame).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.getAction());
        // The settings page is aimed at this app's own package through a package: URI.
        assertEquals("package:com.mibevex.mobile", opened.getDataString());

        // With no current activity, both calls return false.
        UnityPlayer.currentActivity = null;
        assertFalse(DoAppInstaller.canRequestInstalls());
        assertFalse(DoAppInstaller.openInstallSettings());
    }
}
