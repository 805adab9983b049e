/*
 * Drives an in-app APK update of the running package and exposes its progress as static state for
 * polling. install resets the shared state under sLock and starts a worker thread. The worker
 * checks the archive's package name and version code, and on API 28+ its signer, against the
 * installed app. It then streams the archive into a new PackageInstaller session and commits it.
 * The commit result comes back as a broadcast to onSessionStatus, which may open the system
 * confirm screen in up to three attempts and maps the final status onto the public state
 * constants. All writers go through sLock, and session-bound writers drop any result whose id
 * differs from sSessionId, so a restarted install silences the previous one.
 */
package com.mibevex.doupdate;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * 用 PackageInstaller Session API 安装已下载的 APK,并记录安装状态供调用方轮询。
 *
 * <p>提交后的结果由 {@link DoAppInstallReceiver} 回调到 {@link #onSessionStatus};
 * STATUS_PENDING_USER_ACTION 时拉起系统附带的安装确认页。会话结果必须匹配当前 sSessionId,
 * 旧 session 的回调直接忽略。
 */
public final class DoAppInstaller {

    /** 状态分类:IDLE 空闲,PREPARING 校验 + 写入 session 中,WAITING_USER 确认页等用户操作。 */
    public static final int IDLE = 0;
    public static final int PREPARING = 1;
    public static final int WAITING_USER = 2;
    /** session 已 commit,等待系统回包。 */
    public static final int COMMITTED = 3;
    /** 安装成功(PackageInstaller.EXTRA_STATUS == STATUS_SUCCESS)。 */
    public static final int SUCCEEDED = 4;
    /**
     * Set only when the system reports STATUS_FAILURE_ABORTED.
     */
    public static final int CANCELLED = 5;
    /**
     * Covers a missing archive, session I/O or runtime errors, a failed confirm launch, and every
     * system status not mapped to another state.
     */
    public static final int FAILED = 6;
    /** 被拒绝:包名 / 版本号 / 签名不符,或系统回 STATUS_FAILURE_CONFLICT / STATUS_FAILURE_INCOMPATIBLE。 */
    public static final int REJECTED = 7;
    /** 存储空间不足:写 session 时收 ENOSPC,或系统回 STATUS_FAILURE_STORAGE。 */
    public static final int NOSPACE = 8;

    /** PackageInstaller status broadcast action,由 {@link #statusSender} 交给 session.commit。 */
    static final String ACTION_STATUS = "com.mibevex.doupdate.INSTALL_STATUS";

    /** launchConfirm 的尝试序号:首次、延迟重试、改用系统安装器组件。 */
    private static final int CONFIRM_FIRST = 0;
    private static final int CONFIRM_RETRY = 1;
    private static final int CONFIRM_SYSTEM = 2;

    /**
     * Also used as the name of the worker thread started by install.
     */
    static final String TAG = "DoAppInstaller";
    /** Maximum length retained for the status detail. */
    private static final int DETAIL_MAX = 240;
    /**
     * A 1 MiB buffer, allocated once per copy.
     */
    private static final int COPY_BUFFER = 1024 * 1024;
    /**
     * Delay before the second attempt to open the confirm screen.
     */
    private static final long CONFIRM_RETRY_MS = 1000L;

    /** Legacy install status extra, not published in the public SDK. */
    private static final String EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS";

    /**
     * Guards the four fields below, which are written from the caller's thread in install, from
     * the worker thread and from the main-thread broadcast and Handler callbacks.
     */
    private static final Object sLock = new Object();
    private static int sState = IDLE;
    private static String sDetail = "";
    private static String sCode = "";
    /**
     * -1 means no committed session; onSessionStatus and finishSession ignore any session id that
     * differs from this value.
     */
    private static int sSessionId = -1;

    private DoAppInstaller() {}

    /**
     * 当前正在运行的版本号（PackageManager.getPackageInfo 读取）。
     * 读不到（无 activity / API 异常）返回 0。
     */
    public static long runningVersionCode() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return 0L;
        // Catching Exception also covers the checked NameNotFoundException from getPackageInfo;
        // every failure yields 0.
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return versionCodeOf(info);
        } catch (Exception e) {
            Log.w(TAG, "runningVersionCode: " + e.getClass().getSimpleName());
            return 0L;
        }
    }

    // --- Settings ---

    /**
     * 本应用当前是否被允许安装未知来源应用（canRequestPackageInstalls）。
     *
     * <p>无 Activity 或读取异常时返回 false。
     */
    public static boolean canRequestInstalls() {
        Activity a = UnityPlayer.currentActivity;
        if (a == null) return false;
        try {
            return a.getPackageManager().canRequestPackageInstalls();
        } catch (RuntimeException e) {
            Log.w(TAG, "canRequestInstalls: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * 在 UI 线程打开"安装未知应用"设置页;打不开时退回本应用详情页。
     *
     * @return {@code false} 无 Activity;否则 {@code true}(已投递到 UI 线程)
     */
    public static boolean openInstallSettings() {
        final Activity a = UnityPlayer.currentActivity;
        if (a == null) return false;
        // The lookup runs later on the UI thread, so a true result does not mean that any settings
        // page actually opened.
        a.runOnUiThread(new Runnable() {
            public void run() {
                // The "package:" URI scopes both settings pages to this app.
                Uri uri = Uri.parse("package:" + a.getPackageName());
                try {
                    a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri));
                } catch (RuntimeException e) {
                    Log.w(TAG, "openInstallSettings: " + e.getClass().getSimpleName());
                    // Any RuntimeException from the first start, such as
                    // ActivityNotFoundException, falls back to the app details page; a failure
                    // there is only logged.
                    try {
                        a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
                    } catch (RuntimeException fallbackError) {
                        Log.w(TAG, "openInstallSettings fallback: " + fallbackError.getClass().getSimpleName());
                    }
                }
            }
        });
        return true;
    }

    // --- Install ---

    /**
     * 启动安装流程。
     *
     * <p><b>threading 契约</b> 调用方可在任意线程:本方法只做状态锁 + {@link Thread#start()},
     * 校验、写入和 commit 都在后台线程。
     *
     * <p><b>幂等性</b> 已在 PREPARING 状态时返回 false,其他状态都可重新开始。
     *
     * @param apkPath 要安装的 APK 文件路径
     * @param expectedVersionCode APK 应有的版本号,必须大于 0
     * @return {@code true} 已启动后台流程;{@code false} 参数无效 / 正在准备中 / 无 Activity
     */
    public static boolean install(final String apkPath, final long expectedVersionCode) {
        final Activity activity = UnityPlayer.currentActivity;
        // Invalid calls return before touching the shared state, so they never overwrite the
        // status of an earlier install.
        if (activity == null || apkPath == null || apkPath.length() == 0 || expectedVersionCode <= 0L) return false;
        // The worker gets the application context rather than the activity itself.
        final Context context = activity.getApplicationContext();
        synchronized (sLock) {
            // Only PREPARING blocks a restart; an install that is COMMITTED or WAITING_USER can be
            // superseded.
            if (sState == PREPARING) return false;
            sState = PREPARING;
            sDetail = "";
            sCode = "";
            // Resetting the id to -1 makes every later broadcast or delayed confirm retry for the
            // previous session stale.
            sSessionId = -1;
        }
        // The thread starts outside the lock; runInstall records its own outcome, either through
        // finishWorker or as COMMITTED.
        new Thread(new Runnable() {
            public void run() { runInstall(context, apkPath, expectedVersionCode); }
        }, TAG).start();
        return true;
    }

    /** 当前状态码。值见 IDLE/PREPARING/WAITING_USER/COMMITTED/SUCCEEDED/CANCELLED/FAILED/REJECTED/NOSPACE。 */
    public static int status() { synchronized (sLock) { return sState; } }
    /** 状态细节,仅供诊断展示,控制流不要解析它。 */
    public static String statusDetail() { synchronized (sLock) { return sDetail; } }
    /** 稳定的分类码（如 {@code PM}、{@code VM}、{@code PI-…}）,无错误码时为空串。 */
    public static String statusCode() { synchronized (sLock) { return sCode; } }

    /** 当前 PackageInstaller session 是否仍处于 active。 */
    public static boolean sessionActive() {
        int id;
        // The id is read under the lock, but the system query runs outside it, so the answer may
        // concern a session that a new install has already replaced.
        synchronized (sLock) { id = sSessionId; }
        Activity a = UnityPlayer.currentActivity;
        if (id < 0 || a == null) return false;
        try {
            PackageInstaller.SessionInfo info = a.getPackageManager()
                    .getPackageInstaller().getSessionInfo(id);
            // getSessionInfo returns null once the session no longer exists, for example after it
            // was abandoned.
            return info != null && info.isActive();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // =====================================================================
    // 内部:主流程在后台线程
    // =====================================================================

    /** Worker-side flow: archive check, session write and commit. */
    private static void runInstall(Context context, String apkPath, long expectedVersionCode) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        File apk = new File(apkPath);
        // A non-zero result is a failure state already stored by finishWorker, so the worker just
        // stops.
        if (checkArchive(pm, packageName, apk, expectedVersionCode) != 0) return;

        // Best-effort cleanup of this app's stale sessions.
        PackageInstaller installer = pm.getPackageInstaller();
        // Abandons every session this app owns before it creates a new one; failures are logged
        // and ignored.
        abandonMine(installer);
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        Api26.userReason(params);
        // On API 31+ the session asks to proceed without user confirmation; if the system still
        // needs it, the result arrives as STATUS_PENDING_USER_ACTION and the confirm screen is
        // opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Api31.noUserAction(params);
        // The declared size matches the length that copyInto passes to openWrite.
        params.setSize(apk.length());

        // These sentinels let abandon tell three cases apart: nothing created, created but not
        // opened (id only), and opened (session object).
        int sessionId = -1;
        PackageInstaller.Session session = null;
        try {
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            copyInto(apk, session);
            // PendingIntent first, then visible session state. Android may deliver the result to the
            // static receiver as soon as commit returns; both events are then serialized by sLock.
            IntentSender sender = statusSender(context, sessionId);
            synchronized (sLock) {
                sSessionId = sessionId;
                sState = COMMITTED;
                sDetail = "committed";
            }
            // If commit throws a RuntimeException, the catch below abandons the session, clears
            // sSessionId because it still matches, and replaces COMMITTED with FAILED.
            session.commit(sender);
            // Closing releases only this handle to the session; the result still arrives through
            // the status broadcast.
            session.close();
            return;
        } catch (IOException e) {
            abandon(installer, session, sessionId);
            // The code carries the errno found in the cause chain; with no ErrnoException it reads
            // "SE-0".
            finishWorker(isNoSpace(e) ? NOSPACE : FAILED, "session-io " + e.getClass().getSimpleName(),
                    "SE-" + errnoOf(e));
        } catch (RuntimeException e) {
            abandon(installer, session, sessionId);
            // The code is "SR-" followed by four hex digits hashed from the exception's class
            // name.
            finishWorker(FAILED, "session " + e.getClass().getSimpleName(), "SR-" + nameHash(e));
        }
    }

    /** Returns 0 when the archive may be installed, otherwise the failure state already recorded. */
    private static int checkArchive(PackageManager pm, String expectedPackage, File apk, long expectedVersionCode) {
        // Every failure state is non-zero, so the value that finishWorker returns doubles as this
        // method's failure result.
        if (!apk.isFile()) return finishWorker(FAILED, "archive-missing", "AM");
        // Signing certificates are requested only on API 28+, the same gate as the signer
        // comparison below.
        int parseFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : 0;
        PackageInfo candidate = null;
        try { candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(), parseFlags); }
        catch (RuntimeException ignored) {}
        // An archive that cannot be parsed skips every check here, and the system validates it
        // during install.
        if (candidate == null) {
            Log.w(TAG, "staged APK not parsed by getPackageArchiveInfo; system decides");
            return 0;
        }
        if (!expectedPackage.equals(candidate.packageName)) {
            return finishWorker(REJECTED, "package-mismatch", "PM");
        }
        long candidateVersion = versionCodeOf(candidate);
        // Requires exact equality, so older and newer archives are both rejected: archive 41
        // against expected 42 gives the detail "version-mismatch 41/42" and the code "VM".
        if (candidateVersion != expectedVersionCode) {
            return finishWorker(REJECTED, "version-mismatch " + candidateVersion + "/" + expectedVersionCode, "VM");
        }
        // Below API 28 no signer comparison is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int signatureState = Api28.signerMatches(pm, expectedPackage, candidate);
            if (signatureState == Api28.MISMATCH) {
                return finishWorker(REJECTED, "signer-mismatch", "SM");
            }
            if (signatureState == Api28.UNKNOWN) {
                // Signers not comparable: the system decides at install time.
                Log.w(TAG, "signer of the staged APK not readable; system decides");
            }
        }
        return 0;
    }

    private static void copyInto(File apk, PackageInstaller.Session session) throws IOException {
        // The length is read once and passed to openWrite; the loop then copies until read returns
        // -1 at end of file.
        long length = apk.length();
        InputStream in = new FileInputStream(apk);
        try {
            // The whole archive is written as a single entry named "base.apk", starting at offset
            // 0.
            OutputStream out = session.openWrite("base.apk", 0, length);
            try {
                byte[] buffer = new byte[COPY_BUFFER];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                // fsync runs before close so that the session's bytes are persisted before commit.
                session.fsync(out);
            } finally {
                // The nested finally blocks close the output before the input, each one even when
                // the copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static IntentSender statusSender(Context context, int sessionId) {
        // The explicit class and package route the status broadcast to DoAppInstallReceiver alone.
        Intent broadcast = new Intent(ACTION_STATUS)
                .setClass(context, DoAppInstallReceiver.class)
                .setPackage(context.getPackageName());
        // API 31+ requires an explicit mutability flag; FLAG_MUTABLE lets PackageInstaller fill in
        // the status extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // Using sessionId as the request code keeps a separate PendingIntent per session;
        // FLAG_UPDATE_CURRENT refreshes a reused one.
        return PendingIntent.getBroadcast(context, sessionId, broadcast, flags).getIntentSender();
    }

    private static void abandonMine(PackageInstaller installer) {
        try {
            // The inner catch keeps one failed abandon from stopping the loop; the outer catch
            // covers getMySessions itself.
            for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
                try { installer.abandonSession(session.getSessionId()); }
                catch (RuntimeException ignored) {}
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "abandonMine: " + e.getClass().getSimpleName());
        }
    }

    private static void abandon(PackageInstaller installer, PackageInstaller.Session session, int sessionId) {
        // The open Session handle is preferred; when only createSession succeeded, the session is
        // abandoned by its id.
        try { if (session != null) session.abandon(); else if (sessionId >= 0) installer.abandonSession(sessionId); }
        catch (RuntimeException ignored) {}
        try { if (session != null) session.close(); }
        catch (RuntimeException ignored) {}
        // The shared id is cleared only if it still points at this session, so a newer install's
        // id is left as it is.
        synchronized (sLock) { if (sSessionId == sessionId) sSessionId = -1; }
    }

    /**
     * Walks the whole cause chain and matches either an ErrnoException with ENOSPC or a message
     * containing "ENOSPC" or "No space left".
     */
    private static boolean isNoSpace(IOException e) {
        Throwable t = e;
        while (t != null) {
            if (t instanceof ErrnoException && ((ErrnoException) t).errno == OsConstants.ENOSPC) return true;
            String m = t.getMessage();
            if (m != null && (m.contains("ENOSPC") || m.contains("No space left"))) return true;
            t = t.getCause();
        }
        return false;
    }

    /**
     * The first ErrnoException in the cause chain wins; 0 means none was found.
     */
    private static int errnoOf(Throwable t) {
        while (t != null) {
            if (t instanceof ErrnoException) return ((ErrnoException) t).errno;
            t = t.getCause();
        }
        return 0;
    }

    /** FNV-1a of the exception's simple class name, folded to 16 bits. */
    private static String nameHash(Throwable t) {
        String name = t.getClass().getSimpleName();
        int hash = 0x811C9DC5;
        // Each character is XORed in and the result multiplied; int multiplication wraps modulo
        // 2^32, which 32-bit FNV-1a relies on.
        for (int i = 0; i < name.length(); ++i) hash = (hash ^ name.charAt(i)) * 0x01000193;
        // Folds the high half into the low one: 0x1234ABCD becomes 0x1234B9F9, masked to 0xB9F9.
        hash = (hash ^ (hash >>> 16)) & 0xFFFF;
        // Locale.ROOT keeps the hex digits ASCII, and %04X pads the result to four uppercase
        // digits, for example "B9F9" or "00A1".
        return String.format(Locale.ROOT, "%04X", hash);
    }

    /**
     * Unlike finishSession, this applies no session-id check because it records the worker's own
     * outcome; it returns the state so that callers can return it directly.
     */
    private static int finishWorker(int state, String detail, String code) {
        synchronized (sLock) {
            sState = state;
            sDetail = clip(detail);
            sCode = code;
        }
        // The log keeps the full detail, while the stored copy is clipped.
        Log.w(TAG, "install " + state + " " + code + ": " + detail);
        return state;
    }

    // =====================================================================
    // 内部:PackageInstaller status 回包(DoAppInstallReceiver 调)
    // =====================================================================

    /**
     * PackageInstaller status 回包。{@link DoAppInstallReceiver#onReceive} 里用。
     *
     * <p>按 PackageInstaller 的 int 状态常量判定:
     * <ul>
     *   <li>STATUS_PENDING_USER_ACTION → 拉起确认页。</li>
     *   <li>STATUS_SUCCESS → SUCCEEDED。</li>
     *   <li>STATUS_FAILURE_ABORTED → CANCELLED。</li>
     *   <li>STATUS_FAILURE_CONFLICT / STATUS_FAILURE_INCOMPATIBLE → REJECTED。</li>
     *   <li>STATUS_FAILURE_STORAGE → NOSPACE;其余 → FAILED。</li>
     * </ul>
     * 状态消息只作诊断,其中的路径会被替换。
     */
    static void onSessionStatus(Context context, Intent intent) {
        // A missing session id defaults to -1, which the id < 0 test below rejects even though
        // sSessionId is also -1 while a new install is preparing.
        int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // A missing status counts as STATUS_FAILURE and therefore ends in FAILED.
        int s = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        int legacyStatus = intent.getIntExtra(EXTRA_LEGACY_STATUS, 0);
        String sm = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String diagnostic = "status=" + s + " legacy=" + legacyStatus
                + (sm != null ? " " + redactPaths(sm) : "");
        // Status 1 with legacy -110 gives "PI-1-110"; with legacy 0 the suffix is left out and the
        // code is "PI-1".
        String code = "PI-" + s + (legacyStatus != 0 ? "-" + Math.abs(legacyStatus) : "");
        // Only the staleness check holds the lock; finishSession and launchConfirm check the id
        // again, so a restart in between still drops this result.
        synchronized (sLock) {
            if (id < 0 || id != sSessionId) {
                Log.i(TAG, "stale session result " + id + ": " + diagnostic);
                return;
            }
        }
        switch (s) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                startConfirm(context, id, intent);
                break;
            case PackageInstaller.STATUS_SUCCESS:
                // A success clears the code to an empty string.
                finishSession(id, SUCCEEDED, diagnostic, "");
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                finishSession(id, REJECTED, diagnostic, code);
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                finishSession(id, NOSPACE, diagnostic, code);
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                finishSession(id, CANCELLED, diagnostic, code);
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
            case PackageInstaller.STATUS_FAILURE_INVALID:
            case PackageInstaller.STATUS_FAILURE_TIMEOUT:
            default:
                finishSession(id, FAILED, diagnostic, code);
                break;
        }
    }

    /** STATUS_PENDING_USER_ACTION:从 broadcast 取出 EXTRA_INTENT(系统附的确认页 intent)并拉起。 */
    private static void startConfirm(Context context, int id, Intent statusIntent) {
        final Intent confirm = statusIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm == null) {
            finishSession(id, FAILED, "pending-user-action without intent", "PU");
            return;
        }
        // WAITING_USER must be recorded first, because launchConfirm returns at once unless the
        // state is WAITING_USER.
        finishSession(id, WAITING_USER, "pending-user-action", "");
        // NEW_TASK is needed when the launch goes through the application context, which happens
        // when no Activity is current.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchConfirm(context.getApplicationContext(), id, confirm, CONFIRM_FIRST);
    }

    /** Starts the confirm page while the session is still waiting for the user. On ActivityNotFoundException
     *  the first attempt is retried after a delay, the retry falls back to an exported system installer
     *  activity, and otherwise the session is marked failed. */
    private static void launchConfirm(Context context, int id, Intent confirm, int attempt) {
        // Checked again on every attempt, including the delayed one, so a session that was
        // finished or superseded in the meantime stops the chain.
        synchronized (sLock) { if (id != sSessionId || sState != WAITING_USER) return; }
        Activity activity = UnityPlayer.currentActivity;
        try {
            if (activity != null) activity.startActivity(confirm); else context.startActivity(confirm);
            if (attempt != CONFIRM_FIRST) Log.i(TAG, "confirm opened, attempt " + attempt);
        } catch (ActivityNotFoundException e) {
            if (attempt == CONFIRM_FIRST) {
                // The retry always runs on the main looper after CONFIRM_RETRY_MS, whatever thread
                // the first attempt ran on.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() { launchConfirm(context, id, confirm, CONFIRM_RETRY); }
                }, CONFIRM_RETRY_MS);
            } else if (attempt == CONFIRM_RETRY) {
                // The system fallback is launched at once as CONFIRM_SYSTEM; if that also throws
                // ActivityNotFoundException, the final branch marks the session FAILED.
                Intent fallback = systemInstaller(context, confirm);
                if (fallback != null) launchConfirm(context, id, fallback, CONFIRM_SYSTEM);
                else finishSession(id, FAILED, "confirm " + e.getClass().getSimpleName() + " attempt " + attempt,
                        "CF-" + nameHash(e));
            } else {
                finishSession(id, FAILED, "confirm " + e.getClass().getSimpleName() + " attempt " + attempt,
                        "CF-" + nameHash(e));
            }
        } catch (RuntimeException e) {
            // Any other RuntimeException, such as a SecurityException, fails the session at once
            // without a retry.
            finishSession(id, FAILED, "confirm " + e.getClass().getSimpleName(), "CF-" + nameHash(e));
        }
    }

    /** Resolves the confirm intent to the first exported activity that belongs to a system app. */
    private static Intent systemInstaller(Context context, Intent confirm) {
        // Works on a copy so the confirm intent itself is left untouched; clearing the component
        // and package lets every matching handler be listed.
        Intent query = new Intent(confirm);
        query.setComponent(null); query.setPackage(null);
        List<ResolveInfo> handlers;
        try { handlers = context.getPackageManager().queryIntentActivities(query, 0); }
        catch (RuntimeException e) { Log.w(TAG, "systemInstaller: " + e.getClass().getSimpleName()); return null; }
        for (ResolveInfo handler : handlers) {
            ActivityInfo info = handler.activityInfo;
            // Skips handlers that are not exported or do not belong to a system app; the first
            // match in the order returned by queryIntentActivities wins.
            if (info == null || !info.exported || info.applicationInfo == null
                    || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) continue;
            // Returns the copy pinned to that component, still carrying the action, data and
            // extras of the confirm intent.
            query.setComponent(new ComponentName(info.packageName, info.name));
            return query;
        }
        return null;
    }

    private static void finishSession(int id, int state, String detail, String code) {
        synchronized (sLock) {
            // Results for any session other than the current one are dropped without a log entry.
            if (id != sSessionId) return;
            sState = state;
            sDetail = clip(detail);
            sCode = code;
        }
        Log.i(TAG, "session " + id + " -> " + state + " " + code + ": " + detail);
    }

    /** Keeps the diagnostic text bounded to DETAIL_MAX characters. */
    private static String clip(String value) {
        if (value == null) return "";
        // A 300-character detail keeps its first 240 characters; null becomes an empty string.
        return value.length() <= DETAIL_MAX ? value : value.substring(0, DETAIL_MAX);
    }

    /** Replaces every whitespace-separated token containing '/' with "&lt;path&gt;" and collapses whitespace. */
    private static String redactPaths(String value) {
        StringBuilder out = new StringBuilder(value.length());
        // Splitting on runs of whitespace also collapses them, and the empty leading token is
        // skipped: "copy /a/b  failed" becomes "copy <path> failed".
        for (String part : value.split("\\s+")) {
            if (part.length() == 0) continue;
            if (out.length() > 0) out.append(' ');
            if (part.indexOf('/') >= 0) part = "<path>";
            out.append(part);
        }
        return out.toString();
    }

    // =====================================================================
    // 跨版本 packageInfo
    // =====================================================================

    /** API 28+ 走 longVersionCode,API<28 走 versionCode (int 提升 long)。 */
    private static long versionCodeOf(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Api28.longVersionCode(info)
                : info.versionCode;
    }

    // =====================================================================
    // 按 SDK 版本隔离的 API 访问,避免低版本类验证失败
    // =====================================================================

    private static final class Api26 {
        static void userReason(PackageInstaller.SessionParams p) {
            p.setInstallReason(PackageManager.INSTALL_REASON_USER);
        }
    }

    private static final class Api31 {
        static void noUserAction(PackageInstaller.SessionParams p) {
            p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
    }

    /** API 28+:longVersionCode 与签名比对。 */
    private static final class Api28 {
        /**
         * Only MISMATCH blocks the install in checkArchive; UNKNOWN is logged, and the system then
         * decides.
         */
        static final int MATCH = 0, MISMATCH = 1, UNKNOWN = 2;

        static long longVersionCode(PackageInfo p) {
            return p.getLongVersionCode();
        }

        /** Compares the archive's signers with those of the installed package. Multi-signer APKs must have
         *  the exact same signer set; unreadable signers are UNKNOWN. */
        static int signerMatches(PackageManager pm, String packageName, PackageInfo candidate) {
            SigningInfo archive = candidate.signingInfo;
            SigningInfo current;
            try {
                current = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo;
                // A missing signingInfo on either side, or a failed lookup of the installed
                // package, yields UNKNOWN.
                if (archive == null || current == null) return UNKNOWN;
            } catch (Exception e) { return UNKNOWN; }
            Signature[] currentSigners = current.getApkContentsSigners();
            if (currentSigners == null || currentSigners.length == 0) return UNKNOWN;
            // When exactly one side has multiple signers, the result is MISMATCH; when both do,
            // their signer sets must be equal.
            if (current.hasMultipleSigners() || archive.hasMultipleSigners()) {
                if (current.hasMultipleSigners() && archive.hasMultipleSigners()) {
                    return sameSet(currentSigners, archive.getApkContentsSigners()) ? MATCH : MISMATCH;
                }
                return MISMATCH;
            }
            // For single signers, the installed signer may appear anywhere in the archive's
            // certificate history: with installed A, a history of [A, B] matches, while [C] does
            // not.
            Signature[] archiveSigners = archive.getSigningCertificateHistory();
            if (archiveSigners == null || archiveSigners.length == 0) return UNKNOWN;
            for (Signature signer : archiveSigners) {
                if (currentSigners[0].equals(signer)) return MATCH;
            }
            return MISMATCH;
        }

        static boolean sameSet(Signature[] currentSigners, Signature[] archiveSigners) {
            // The lengths must be equal, and every installed signer must appear among the
            // archive's signers.
            if (currentSigners == null || archiveSigners == null
                    || currentSigners.length != archiveSigners.length) return false;
            for (Signature current : currentSigners) {
                boolean found = false;
                for (Signature archive : archiveSigners) {
                    if (current.equals(archive)) { found = true; break; }
                }
                if (!found) return false;
            }
            return true;
        }
    }
}
