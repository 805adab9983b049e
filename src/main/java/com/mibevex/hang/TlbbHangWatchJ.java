package com.mibevex.hang;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Watchdog phía Java, đọc shared memory (buffer trực tiếp) do watchdog C# ghi.
 *
 * Theo dõi beat ở offset 4: nếu beat không đổi quá ngưỡng trong khi paused == 0 thì coi main
 * là treo, ghi báo cáo ra logcat (tag TAG, mức Warn) và file (nếu có), kèm trạng thái các
 * luồng đăng ký và CPU/syscall/tín hiệu của mọi luồng trong tiến trình.
 */
public final class TlbbHangWatchJ implements Runnable {
    static final int MAGIC         = 0x54484A31;
    static final int HEAD_BYTES    = 64;
    static final int MAIN_SLOTS    = 3;
    static final int SLOT_CHARS    = 64;
    /**
     * Slot layout: 4-byte sequence word, 4-byte length, then 64 UTF-16 chars (128 bytes), so 8 +
     * 128 = 136.
     */
    static final int SLOT_BYTES    = SLOT_CHARS * 2 + 8;      // 136
    static final int SLOT_MAIN_WAIT = 0, SLOT_MAIN_LAST = 1, SLOT_STAGE = 2;
    /**
     * Lane layout: tid (4 bytes) and counter n (4 bytes), then name, task and last-stamp slots: 8
     * + 3 * 136 = 416.
     */
    static final int LANE_BYTES    = 8 + MAIN_SLOTS * SLOT_BYTES; // 416

    static final int OFF_MAGIC = 0, OFF_BEAT = 4, OFF_PAUSED = 8, OFF_STOP = 12;
    static final int OFF_CS_REPORTED = 16, OFF_MAIN_TID = 20, OFF_LANE_N = 24;

    static final String TAG = "TlbbHang";

    static final int POLL_MS        = 1000;
    static final int CPU_SAMPLE_MS  = 1000;
    static final int CPU_TOP_N      = 12;
    static final int SIGABRT        = 6;
    /** Số tick mỗi giây của các trường utime/stime trong /proc. */
    static final int CLK_TCK         = 100;
    static final int REPEAT_SEC     = 60;
    static final int MAX_REPORTS    = 3;
    static final int ABORT_DELAY_MS = 1500;        // chờ trước khi SIGABRT
    /** Bit của SIGPWR (tín hiệu 30) trong mặt nạ tín hiệu của /proc status. */
    static final long SIG_SUSPEND_BIT = 0x20000000L;
    static final long SIG_RESTART_BIT = 0x800000L;

    private final ByteBuffer mBuf;      // shared memory (thứ tự byte gốc của máy)
    private final String     mFile;     // file báo cáo (null = không ghi; logcat vẫn đủ)
    private final int        mStallMs, mMaxLanes;
    private final boolean    mAbort;

    // Theo dõi "n không tăng": chỉ luồng watchdog đụng.
    private final int[]  mLaneN;
    private final long[] mLaneAt;

    static private Thread sThread;     // singleton cả tiến trình — gọi start() lần 2 là no-op

    /**
     * Khởi động watchdog. Trả true nếu đã chạy.
     *
     * @param buffer        DirectByteBuffer của shared memory TlbbHangWatch
     * @param logFile       file đích báo cáo sự cố (null/rỗng = không ghi)
     * @param stallSec      số giây beat không đổi thì tính là treo
     * @param maxLanes      số lane tối đa trong shared memory
     * @param abortOnStall true = SIGABRT sau báo cáo để hệ thống ghi tombstone từng luồng
     */
    public static synchronized boolean start(ByteBuffer buffer, String logFile,
                                             int stallSec, int maxLanes, boolean abortOnStall) {
        if (sThread != null || buffer == null || maxLanes <= 0) return false;
        // Required size is the header, the three main slots and every lane; for maxLanes = 4 that
        // is 64 + 408 + 1664 = 2136 bytes.
        if (buffer.capacity() < HEAD_BYTES + MAIN_SLOTS * SLOT_BYTES + maxLanes * LANE_BYTES) return false;
        // All reads assume the native byte order of the C# writer; this sets it on the caller's
        // buffer.
        buffer.order(ByteOrder.nativeOrder());
        if (buffer.getInt(OFF_MAGIC) != MAGIC) return false;   // lõi C# chưa Create → đừng báo rác

        Thread t = new Thread(
            new TlbbHangWatchJ(buffer, logFile, stallSec, maxLanes, abortOnStall), "TlbbHangWatchJ");
        // A daemon thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
        // sThread is never cleared, so once the thread exits on the stop flag, start() keeps
        // returning false for the rest of the process.
        sThread = t;
        return true;
    }

    private TlbbHangWatchJ(ByteBuffer buffer, String logFile, int stallSec, int maxLanes, boolean abortOnStall) {
        mBuf       = buffer;
        mFile      = (logFile == null || logFile.isEmpty()) ? null : logFile;
        mStallMs   = stallSec * 1000;
        mMaxLanes  = maxLanes;
        mAbort     = abortOnStall;
        mLaneN     = new int[maxLanes];
        mLaneAt    = new long[maxLanes];
    }

    @Override
    public void run() {
        int  lastBeat = mBuf.getInt(OFF_BEAT);
        long changeAt = SystemClock.uptimeMillis();
        long nextRepeatAt = 0;
        int  reportsDone = 0;
        boolean stalled = false;

        while (mBuf.getInt(OFF_STOP) == 0) {
            // An interrupt ends the watchdog thread.
            try { Thread.sleep(POLL_MS); } catch (InterruptedException ignored) { return; }
            try {
                final long now = SystemClock.uptimeMillis();
                trackLanes(now);

                final int beat = mBuf.getInt(OFF_BEAT);
                final boolean livePaused = mBuf.getInt(OFF_PAUSED) != 0;

                // A paused writer also resets the clock, so pause time never counts toward the
                // stall threshold.
                if (beat != lastBeat || livePaused) {
                    // Nhịp C# còn nhảy / đang tạm dừng → main bình thường.
                    if (stalled)
                        emit(fmt("java: chay lai sau %.1fs (beat %d -> %d)",
                                 (now - changeAt) / 1000.0, lastBeat, beat));
                    lastBeat  = beat;
                    changeAt  = now;
                    stalled   = false;
                    continue;
                }

                final long frozenMs = now - changeAt;
                if (!stalled) {
                    if (frozenMs < mStallMs) continue;       // quá ngưỡng mới tính treo
                    stalled = true;
                    nextRepeatAt = now + REPEAT_SEC * 1000L;
                    // The C# side writes the beat it reported into this word; a match means this
                    // stall is already reported. stalled is still set, so nothing more is reported
                    // until the beat moves.
                    if (mBuf.getInt(OFF_CS_REPORTED) == beat) {
                        // Watchdog C# đã báo cho đúng nhịp này.
                        emit(fmt("java: main dung %.1fs - watchdog C# da bao cho nhip %d, bo qua",
                                 frozenMs / 1000.0, beat));
                    } else if (reportsDone < MAX_REPORTS) {
                        // report() blocks for the CPU sample (about 1 s) and, when aborting,
                        // ABORT_DELAY_MS, so polling stops meanwhile.
                        report(frozenMs, beat, ++reportsDone);
                    } else {
                        emit(fmt("java: TREO main %.1fs (het %d luot bao cao day du)", frozenMs / 1000.0, MAX_REPORTS));
                    }
                } else if (now >= nextRepeatAt) {
                    nextRepeatAt = now + REPEAT_SEC * 1000L;
                    emit(fmt("java: van treo main %.0fs; %s", frozenMs / 1000.0, laneSummary(now)));
                }
            } catch (Throwable t) {
                // Một lần lỗi không được giết luồng.
                Log.w(TAG, "[TlbbHang] java: loi watchdog " + t);
            }
        }
    }

    // ===== Báo cáo ====================================================================================

    private void report(long frozenMs, int beat, int reportNo) {
        final long now = SystemClock.uptimeMillis();
        final ArrayList<String> lines = new ArrayList<>(64);
        // tid → tên (main / lane), dùng để gắn nhãn dòng CPU.
        final HashMap<Integer, String> who = new HashMap<>();

        lines.add(fmt("TREO main %.1fs (java watchdog, nguong %ds) beat=%d lan=%d/%d pid=%d - watchdog C# CHUA bao (nghi moi luong IL2CPP dong bang: GC dung the gioi / khoa cap phat GC)",
            frozenMs / 1000.0, mStallMs / 1000, beat, reportNo, MAX_REPORTS, android.os.Process.myPid()));

        lines.add("stage=" + nz(readStr(HEAD_BYTES + SLOT_STAGE * SLOT_BYTES)));

        // Main: tid và việc đang chờ; ngoài vùng chờ thì in việc xong gần nhất.
        final int mainTid = mBuf.getInt(OFF_MAIN_TID);
        final String wait = readStr(HEAD_BYTES + SLOT_MAIN_WAIT * SLOT_BYTES);
        lines.add("main tid=" + mainTid + (wait != null
            ? " dang cho=" + wait
            : " dang cho=- (ngoai vung MainWait) xong gan nhat=" + nz(readStr(HEAD_BYTES + SLOT_MAIN_LAST * SLOT_BYTES))));
        who.put(mainTid, "main");

        final int lanes = laneCount();
        for (int i = 0; i < lanes; i++) {
            final int base = laneBase(i);
            final int tid  = mBuf.getInt(base);
            final int n    = mBuf.getInt(base + 4);
            final String name = nz(readStr(base + 8));
            final String task = nz(readStr(base + 8 + SLOT_BYTES));   // vai trò lane
            final String last = readStr(base + 8 + 2 * SLOT_BYTES);   // Stamp gần nhất (có thể null)

            who.put(tid, name);
            lines.add(fmt("luong %s tid=%d viec=%s%s n=%d (n doi lan cuoi java thay cach %.0fs)",
                name, tid, task, last != null ? " " + last : "", n, (now - mLaneAt[i]) / 1000.0));
        }

        // CPU, wchan, syscall và tín hiệu của các luồng.
        cpuLines(lines, who);

        lines.add("goi y: sys=running/<so syscall>; arm64 98=futex (cho khoa), 133=rt_sigsuspend (luong bi GC dung), 101/115=ngu, 124=sched_yield; pnd/blk co bit SIGPWR=" + Long.toHexString(SIG_SUSPEND_BIT) + " = tin hieu dung cua GC dang treo / bi chan");
        lines.add("het bao cao java -> " + (mFile != null ? mFile : "(khong co file)"));

        // In logcat từng dòng, rồi nối thêm cả khối vào file.
        final StringBuilder blob = new StringBuilder(8192);
        for (String line : lines) {
            emit(line);
            blob.append(line).append('\n');
        }
        if (mFile != null) {
            try (FileOutputStream out = new FileOutputStream(mFile, true)) {
                // Each report is appended, with a blank line after it to separate it from the
                // next.
                out.write((blob.append('\n').toString()).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // Lỗi ghi file bỏ qua; logcat vẫn đủ.
            }
        }

        if (mAbort) {
            emit("java hangabort: SIGABRT sau " + ABORT_DELAY_MS + " ms (tombstone moi luong)");
            // The report is already in logcat and in the file before the delay and the signal.
            SystemClock.sleep(ABORT_DELAY_MS);
            android.os.Process.sendSignal(android.os.Process.myPid(), SIGABRT);
        }
    }

    /** Một dòng tóm tắt lane cho báo cáo lặp (giữ ngắn). */
    private String laneSummary(long now) {
        final StringBuilder sb = new StringBuilder(160);
        final int lanes = laneCount();
        for (int i = 0; i < lanes; i++) {
            final int base = laneBase(i);
            if (i > 0) sb.append(", ");
            sb.append(nz(readStr(base + 8))).append(':').append(nz(readStr(base + 8 + SLOT_BYTES)))
              .append(" n=").append(mBuf.getInt(base + 4))
              .append(fmt(" (doi cach %.0fs)", (now - mLaneAt[i]) / 1000.0));
        }
        return sb.length() > 0 ? sb.toString() : "khong co luong dang ky";
    }

    private void trackLanes(long now) {
        final int lanes = laneCount();
        for (int i = 0; i < lanes; i++) {
            final int n = mBuf.getInt(laneBase(i) + 4);
            // mLaneAt of 0 means the lane has no stamp yet; the first sighting stamps it so the
            // "changed N s ago" figures start from then.
            if (n != mLaneN[i] || mLaneAt[i] == 0) { mLaneN[i] = n; mLaneAt[i] = now; }
        }
    }

    private int laneCount() {
        final int n = mBuf.getInt(OFF_LANE_N);
        // A negative count means no lanes; the count is capped at mMaxLanes so laneBase stays
        // inside the size checked in start().
        return n < 0 ? 0 : Math.min(n, mMaxLanes);
    }

    /**
     * Đọc slot chuỗi (UTF-16) theo kiểu seqlock, tối đa 4 lần thử; số thứ tự lẻ = đang ghi.
     * Hết lượt thử thì trả "(dang ghi)".
     */
    private String readStr(int offset) {
        // Seqlock read: an odd sequence word means the writer is mid-update, and a changed word
        // after copying means the copy may be torn, so retry. After 4 failed tries the caller gets
        // "(dang ghi)", never a mixed string.
        for (int tries = 0; tries < 4; tries++) {
            final int before = mBuf.getInt(offset);
            if ((before & 1) != 0) continue;                       // C# đang ghi
            final int len = mBuf.getInt(offset + 4);
            // A negative length marks an empty slot and yields null, which callers print as "-"
            // through nz.
            if (len < 0) return null;
            // Clamp to the 64-char capacity so a bad length cannot read into the next slot.
            final int n = Math.min(len, SLOT_CHARS);
            final char[] chars = new char[n];
            for (int i = 0; i < n; i++) chars[i] = mBuf.getChar(offset + 8 + i * 2);
            if (mBuf.getInt(offset) == before) return new String(chars);
        }
        return "(dang ghi)";
    }

    // ===== CPU tick nội bộ tiến trình ================================================================

    /** Một mẫu /proc/self/task/&lt;tid&gt;/stat của một luồng. */
    static private final class Task {
        int tid, cpu; char st; long ticks;     // utime+stime TÍCH LŨY
        String comm;
    }

    private void cpuLines(ArrayList<String> lines, Map<Integer, String> named) {
        final Map<Integer, Task> before = listTasks();
        SystemClock.sleep(CPU_SAMPLE_MS);
        final Map<Integer, Task> after = listTasks();

        // Chỉ tính DELTA giữa hai mẫu; luồng mới xuất hiện giữa hai mẫu tính 0.
        final ArrayList<long[]> rows = new ArrayList<>(after.size());  // {delta, tid}
        long total = 0;
        for (Task current : after.values()) {
            final Task was = before.get(current.tid);
            // Threads missing from the first sample count as 0; threads gone by the second sample
            // are not listed.
            final long d = was != null ? current.ticks - was.ticks : 0;
            total += d;
            rows.add(new long[] { d, current.tid });
        }
        // Sorted by tick delta, largest first, so the first CPU_TOP_N rows are the busiest
        // threads.
        Collections.sort(rows, new Comparator<long[]>() {
            @Override public int compare(long[] a, long[] b) { return Long.compare(b[0], a[0]); }
        });

        lines.add(fmt("cpu %d ms: %d luong, tong %.0f%% 1 nhan (top %d + main / luong dang ky / TlbbHangWatch)",
            CPU_SAMPLE_MS, rows.size(), pct(total), CPU_TOP_N));

        final boolean arm64 = "aarch64".equals(System.getProperty("os.arch"));
        for (int i = 0; i < rows.size(); i++) {
            final long[] r = rows.get(i);
            final int tid = (int) r[1];
            final Task t = after.get(tid);
            final String nm = named.get(tid);
            // The kernel truncates comm to 15 chars; the prefix still fits and matches this thread
            // and the C# watchdog thread.
            final boolean isHelper = t.comm.startsWith("TlbbHangWatch");
            // Giữ top N, luồng có tên (main/lane) và luồng watchdog.
            if (i >= CPU_TOP_N && nm == null && !isHelper) continue;
            final String taskDir = "/proc/self/task/" + tid;
            lines.add(fmt("cpu tid=%d %s st=%c %.0f%% core=%d wchan=%s sys=%s %s%s",
                tid, t.comm, t.st, pct(r[0]),
                t.cpu, wchan(taskDir), syscall(taskDir, arm64), sigLine(taskDir),
                nm != null ? " [" + nm + "]" : ""));
        }
    }

    /**
     * Liệt kê /proc/self/task — tid (tên thư mục), và (stat) trạng thái + tick + core + comm.
     * comm lấy tới ')' cuối vì tên có thể chứa '(' / khoảng trắng.
     */
    static private Map<Integer, Task> listTasks() {
        final HashMap<Integer, Task> tasks = new HashMap<>(160);
        final File[] dirs = new File("/proc/self/task").listFiles();
        if (dirs == null) return tasks;
        for (File d : dirs) {
            final int tid;
            try { tid = Integer.parseInt(d.getName()); } catch (NumberFormatException e) { continue; }
            final String stat = readSmall(d.getPath() + "/stat");
            if (stat == null) continue;
            final int open = stat.indexOf('('), close = stat.lastIndexOf(')');
            // Split after the last ')' so a comm with spaces or parentheses cannot shift the
            // fields.
            if (open < 0 || close < open || close + 2 >= stat.length()) continue;
            // Trường sau comm (từ trường 3). Chỉ số: 11→14 utime, 12→15 stime, 36→39 processor.
            final String[] f = stat.substring(close + 2).split(" ");
            // Field 39 is f[36], hence at least 37 entries.
            if (f.length < 37) continue;                       // thiếu trường = mẫu hỏng, bỏ
            final Task t = new Task();
            t.tid = tid; t.st = f[0].isEmpty() ? '?' : f[0].charAt(0);
            t.ticks = parseL(f[11]) + parseL(f[12]); t.cpu = (int) parseL(f[36]);
            t.comm = stat.substring(open + 1, close);
            tasks.put(tid, t);
        }
        return tasks;
    }

    /** wchan: hàm kernel mà luồng đang ngủ trong (rỗng/0 = "-"). */
    static private String wchan(String taskDir) {
        String w = readSmall(taskDir + "/wchan");
        if (w == null) return "?";
        w = w.trim();
        return (w.isEmpty() || w.equals("0")) ? "-" : w;
    }

    /**
     * Số syscall (trường đầu của /proc/.../syscall); trên arm64 đổi một số số arm64 quen thuộc
     * sang tên, còn lại trả nguyên.
     */
    static private String syscall(String taskDir, boolean arm64) {
        final String s = readSmall(taskDir + "/syscall");
        if (s == null) return "?";
        final String num = s.trim();
        // The first token is the syscall number, or a word such as "running" when the thread is on
        // a CPU; it is returned as is.
        final String numRaw = (num.indexOf(' ') >= 0 ? num.substring(0, num.indexOf(' ')) : num);
        // These numbers are arm64; other ABIs number syscalls differently, so only the raw number
        // is returned there.
        if (!arm64) return numRaw;
        switch (numRaw) {
            case "98": return "futex";
            case "133": return "rt_sigsuspend";
            case "101": return "nanosleep";
            case "115": return "clock_nanosleep";
            case "124": return "sched_yield";
            case "73":  return "ppoll";
            case "22":  return "epoll_pwait";
            case "63":  return "read";
            default:    return numRaw;
        }
    }

    /**
     * Dòng tín hiệu từ /proc/self/task/&lt;tid&gt;/status: mặt nạ pending/shared pending/blocked,
     * đánh dấu bit SIGPWR, và số lần chuyển ngữ cảnh tự nguyện (vcs) / bị đẩy (nvcs).
     */
    static private String sigLine(String taskDir) {
        final String s = readSmall(taskDir + "/status");
        if (s == null) return "sig=?";
        // A missing key or a non-hex character reads as 0.
        final long pnd = hexField(s, "SigPnd:"), shd = hexField(s, "ShdPnd:"), blk = hexField(s, "SigBlk:");
        return "pnd=" + Long.toHexString(pnd) + " shd=" + Long.toHexString(shd) + " blk=" +
            Long.toHexString(blk) + (((pnd | shd) & SIG_SUSPEND_BIT) != 0 ? " [SIGPWR cho xu ly]" : "") +
            ((blk & SIG_SUSPEND_BIT) != 0 ? " [SIGPWR bi chan]" : "") +
            " vcs=" + decField(s, "voluntary_ctxt_switches:") + " nvcs=" +
            decField(s, "nonvoluntary_ctxt_switches:");
    }

    static private long hexField(String s, String key) {
        final String v = field(s, key);
        if (v == null) return 0;
        long x = 0;
        for (int i = 0; i < v.length(); i++) {
            final int d = Character.digit(v.charAt(i), 16);
            if (d < 0) return 0;
            x = (x << 4) | d;
        }
        return x;
    }

    static private String decField(String s, String key) {
        final String v = field(s, key);
        return v != null ? v : "?";
    }

    static private String field(String s, String key) {
        int i = s.indexOf(key);
        if (i < 0) return null;
        i += key.length();
        final int e = s.indexOf('\n', i);
        return (e < 0 ? s.substring(i) : s.substring(i, e)).trim();
    }

    /** Parse số; lỗi thì trả 0. */
    static private long parseL(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }

    /** Đọc file pseudo nhỏ (tối đa 4096 byte) một lần. null nếu lỗi IO. */
    static private String readSmall(String path) {
        // Anything past 4096 bytes is dropped; the /proc files read here are parsed as ASCII.
        final byte[] buf = new byte[4096];
        try (FileInputStream in = new FileInputStream(path)) {
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r <= 0) break;
                n += r;
            }
            return new String(buf, 0, n, StandardCharsets.US_ASCII);
        } catch (IOException e) {
            return null;
        }
    }

    // ===== Nhỏ ========================================================================================

    /** Một chỗ in: logcat ({@link #TAG}), mức Warn. */
    private static void emit(String msg) {
        Log.w(TAG, "[" + TAG + "] " + msg);
    }

    static private String nz(String s) { return s != null ? s : "-"; }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the device locale is.
     */
    static private String fmt(String fmt, Object... args) { return String.format(Locale.ROOT, fmt, args); }

    /** Offset lane r. */
    static private int laneBase(int r) { return HEAD_BYTES + MAIN_SLOTS * SLOT_BYTES + r * LANE_BYTES; }

    /** Tick trong khoảng mẫu → % của 1 nhân. */
    static private double pct(long ticks) { return ticks * 100000.0 / (CLK_TCK * CPU_SAMPLE_MS); }

}
