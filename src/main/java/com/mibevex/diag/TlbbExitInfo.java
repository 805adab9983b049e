/*
 * Reads the platform's recent process exit records, may pick one as the current session's exit and
 * the newest crash-like record as a boot death, and formats both as compact text for a single JNI
 * call. describe() sorts records by pid and timestamp, exitText() renders the common fields, and
 * nativeText() adds a tombstone digest for native crashes. That digest comes from Tomb, which
 * walks the protobuf trace through Stream for top-level fields and Pb for buffered nested
 * messages, gathering state until summary() runs last. Descriptions, abort and cause text, thread
 * names and file names pass through clip(), which flattens their newlines.
 */
package com.mibevex.diag;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * TlbbExitInfo: summarize recent process exit records in one JNI trip.
 *
 * <p>This is a small field-map walk rather than a full proto model. It understands top-level
 * Tombstone fields 6/10/14-16, signal fields 1-4/8/9, thread fields 2/4 and frame fields
 * 1/4/5/6, while skipping every unrelated or oversized field. A malformed trace does not
 * discard what was already decoded.</p>
 */
public final class TlbbExitInfo {

    private static final String TAG = "TlbbExitInfo";

    /**
     * Only this many of the newest exit records are requested, so older ones are never seen.
     */
    private static final int MAX_RECORDS = 8;
    /**
     * Bounds how many rendered threads are buffered while the crashing tid is still unknown;
     * further threads still count in threads but are not kept.
     */
    private static final int MAX_PENDING_THREADS = 512;
    /**
     * At most this many frames are rendered per thread; later frames are skipped.
     */
    private static final int MAX_FRAMES = 16;
    /**
     * Character limit for descriptions, abort and cause text, and thread names; MAX_FN is the
     * tighter limit for frame file names.
     */
    private static final int MAX_TEXT = 100;
    private static final int MAX_FN = 48;
    /**
     * Top-level length-delimited fields longer than this (1 MiB) are skipped unread instead of
     * buffered, which also keeps the int cast in read() in range.
     */
    private static final int MAX_FIELD_BYTES = 1024 * 1024;
    /**
     * Freshness windows for the session record: with a known pid, a record up to 120 s old
     * qualifies; without one, only 10 s.
     */
    private static final long PID_MATCH_SLACK_MS = 120_000L;
    private static final long NO_PID_SLACK_MS = 10_000L;

    private TlbbExitInfo() {}

    public static int myPid() {
        return Process.myPid();
    }

    /**
     * Returns five newline-separated parts, or {@code null} if nothing matched: the selected
     * session exit, its native summary, the number of boot-death records, the newest boot
     * death, and its native summary. With a positive {@code expectedPid}, that pid's record is
     * selected only when {@code strictFallback} is set and it is no older than
     * {@code nowMillis - PID_MATCH_SLACK_MS}; other records count as boot deaths when newer
     * than {@code nowMillis}. With 0, the first record no older than
     * {@code nowMillis - NO_PID_SLACK_MS} is selected when {@code strictFallback} is set. With a
     * negative pid, every boot-death record counts regardless of time.
     */
    public static String describe(Context context, int expectedPid, long nowMillis, boolean strictFallback) {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30, so older
        // devices get null, the same as a call with no match.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || context == null) return null;
        try {
            android.app.ActivityManager activityManager = (android.app.ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return null;
            // A null package name selects this app's own records and pid 0 means any pid; the
            // platform returns them newest first, so the first boot death found is the newest.
            List<ApplicationExitInfo> records = activityManager.getHistoricalProcessExitReasons(
                    null, 0, MAX_RECORDS);

            int selfPid = Process.myPid();
            // Example: nowMillis 1,000,000 with expectedPid 1234 gives freshWindow 880,000, so a
            // pid-1234 record stamped 900,000 qualifies and one at 870,000 does not; with
            // expectedPid 0 the cutoff is 990,000.
            long freshWindow = nowMillis - (expectedPid > 0 ? PID_MATCH_SLACK_MS : NO_PID_SLACK_MS);
            ApplicationExitInfo sessionDeath = null;
            ApplicationExitInfo first = null;
            int deadBootCount = 0;
            for (ApplicationExitInfo record : records) {
                int pid = record.getPid();
                // A record with the current pid is never selected or counted, even when
                // expectedPid equals it.
                if (pid == selfPid) continue;
                // Each record enters at most one branch: with expectedPid 1234, a pid-1234 record
                // can only become the session death, and another pid is considered as a boot death
                // only if its timestamp is later than nowMillis.
                if (expectedPid > 0 && pid == expectedPid) {
                    // The exact pid is taken only in strict mode and only when recent enough.
                    if (strictFallback && sessionDeath == null && record.getTimestamp() >= freshWindow)
                        sessionDeath = record;
                } else if (expectedPid == 0) {
                    // With expectedPid 0 every record lands here, so no boot death can be counted
                    // in this mode; the newest fresh record wins because sessionDeath is set only
                    // once.
                    if (strictFallback && sessionDeath == null
                            && record.getTimestamp() >= freshWindow) sessionDeath = record;
                } else if (expectedPid < 0 || record.getTimestamp() > nowMillis) {
                    // deadBootCount counts every matching record in this branch, while first keeps
                    // only the earliest in list order, which is the newest.
                    if (bootDeath(record.getReason())) {
                        if (first == null) first = record;
                        ++deadBootCount;
                    }
                }
            }
            // With neither record there is nothing to report, so the caller gets null rather than
            // five empty parts.
            if (sessionDeath == null && first == null) return null;

            // The five parts are always joined by four newlines even when empty; a session death
            // alone gives its exit text, its native text, 0, and two empty parts, so a consumer
            // can split by position.
            StringBuilder out = new StringBuilder(400);
            if (sessionDeath != null) exitText(out, sessionDeath, nowMillis);
            out.append('\n').append(sessionDeath != null ? nativeText(sessionDeath) : "");
            out.append('\n').append(deadBootCount);
            out.append('\n');
            if (first != null) exitText(out, first, nowMillis);
            out.append('\n').append(first != null ? nativeText(first) : "");
            return out.toString();
        } catch (Throwable t) {
            // Any Throwable from the platform calls or formatting is logged and turns the whole
            // result into null.
            Log.w(TAG, "describe: " + t);
            return null;
        }
    }

    /**
     * getPss and getRss report kilobytes, so dividing by 1024 gives whole megabytes; dt is record
     * time minus nowMillis in seconds, truncated toward zero, so a record 42.7 s old prints dt-42.
     */
    private static void exitText(StringBuilder out, ApplicationExitInfo exit, long nowMillis) {
        out.append(reasonName(exit.getReason()))
                .append(",s").append(exit.getStatus())
                .append(",i").append(exit.getImportance())
                .append(",pss").append(exit.getPss() / 1024L)
                .append(",rss").append(exit.getRss() / 1024L)
                .append(",dt").append((exit.getTimestamp() - nowMillis) / 1000L)
                .append(",lmk").append(android.app.ActivityManager.isLowMemoryKillReportSupported() ? '1' : '0');
        // The optional description comes last and is clipped so it cannot add a line to the
        // describe() result.
        String description = exit.getDescription();
        if (description != null && !description.isEmpty()) out.append(",d:").append(clip(description, MAX_TEXT));
    }

    /**
     * Only native crashes on API 31 and later, where the trace stream holds a protobuf tombstone,
     * get a digest; other records give an empty native part.
     */
    private static String nativeText(ApplicationExitInfo exit) {
        return exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? tombstoneSummary(exit) : "";
    }

    /**
     * Unlisted reason codes still yield a stable token, e.g. code 99 becomes r99.
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_UNKNOWN: return "unknown";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exitself";
            case ApplicationExitInfo.REASON_SIGNALED: return "signal";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "lmk";
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initfail";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "perm";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessres";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "userstop";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "depdied";
            case ApplicationExitInfo.REASON_OTHER: return "other";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "pkgstate";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "pkgupdate";
            default: return "r" + reason;
        }
    }

    /**
     * Relies on the reason constants being contiguous: REASON_SIGNALED through
     * REASON_INITIALIZATION_FAILURE covers signal, low memory, crash, native crash, ANR and
     * initialization failure.
     */
    private static boolean bootDeath(int reason) {
        return reason >= ApplicationExitInfo.REASON_SIGNALED
                && reason <= ApplicationExitInfo.REASON_INITIALIZATION_FAILURE;
    }

    /**
     * Decode failures are stored as the exception's class name instead of thrown, so fields parsed
     * before the failure still reach summary(); a record without a trace yields an empty string.
     */
    private static String tombstoneSummary(ApplicationExitInfo record) {
        Tomb result = new Tomb();
        try (InputStream raw = record.getTraceInputStream()) {
            if (raw == null) return "";
            // The 64 KiB buffer matters because Stream.varint reads one byte per call.
            result.read(new BufferedInputStream(raw, 64 * 1024));
        } catch (Throwable t) {
            result.error = t.getClass().getSimpleName();
        }
        return result.summary();
    }

    /**
     * State gathered over one trace read: read() fills it in stream order, and summary() must run
     * afterwards to resolve the crash thread.
     */
    private static final class Tomb {
        int tid;
        int sigNo;
        int sigCode;
        String sigName;
        String codeName;
        boolean hasFault;
        long fault;
        String abort;
        String cause;
        String crashThread;
        String firstThread;
        String error;
        int threads;
        /**
         * Parallel lists of tid and rendered text for threads decoded before the crashing tid was
         * known; summary() searches them by tid.
         */
        final ArrayList<int[]> pendingKeys = new ArrayList<>();
        final ArrayList<String> pendingText = new ArrayList<>();

        /**
         * Streams top-level fields without buffering the whole trace. End of stream at a tag
         * boundary ends the loop; end of stream inside a field throws EOFException, which
         * tombstoneSummary() records while keeping earlier results.
         */
        void read(InputStream in) throws IOException {
            while (true) {
                long tagValue = Stream.varint(in, true);
                if (tagValue < 0) return;
                int field = (int) (tagValue >>> 3);
                int wire = (int) (tagValue & 7L);
                // Once threads were seen and the crashing tid is known, later top-level fields
                // other than 25 are not needed.
                if (threads > 0 && field > 16 && field != 25 && tid != 0) return;
                if (wire == 0) {
                    long value = Stream.varint(in, false);
                    // Field 6 is taken as the crashing tid; other varint fields are read and
                    // dropped.
                    if (field == 6) tid = (int) value;
                } else if (wire == 1) {
                    // Fixed 64-bit and 32-bit fields are never needed and are skipped by size.
                    Stream.skip(in, 8);
                } else if (wire == 5) {
                    Stream.skip(in, 4);
                } else if (wire == 2) {
                    long length = Stream.varint(in, false);
                    // Field 15 is decoded only until a cause is found; later copies, unneeded
                    // fields and anything over MAX_FIELD_BYTES are skipped without allocation.
                    boolean needed = field == 10 || field == 14 || field == 16
                            || (field == 15 && cause == null);
                    if (!needed || length > MAX_FIELD_BYTES) {
                        Stream.skip(in, length);
                        continue;
                    }
                    // The cast stays within int range because length was checked against
                    // MAX_FIELD_BYTES.
                    byte[] raw = new byte[(int) length];
                    Stream.readFully(in, raw);
                    if (field == 10) signal(raw);
                    else if (field == 14) abort = new String(raw, StandardCharsets.UTF_8);
                    else if (field == 15) cause = firstString(raw, 1);
                    else threadEntry(raw);
                } else {
                    // Group wire types 3 and 4 and invalid types stop the read, since their length
                    // cannot be determined.
                    throw new IOException("wire " + wire);
                }
            }
        }

        /**
         * Decodes the field-10 message into the signal fields; an IllegalStateException from
         * malformed bytes reaches tombstoneSummary(), keeping fields already set.
         */
        void signal(byte[] raw) {
            Pb in = new Pb(raw, 0, raw.length);
            while (in.next()) {
                if (in.field == 1) sigNo = (int) in.varint();
                else if (in.field == 2) sigName = in.str();
                else if (in.field == 3) sigCode = (int) in.varint();
                else if (in.field == 4) codeName = in.str();
                else if (in.field == 8) hasFault = in.varint() != 0;
                else if (in.field == 9) fault = in.varint();
                else in.skip();
            }
        }

        /**
         * Each field-16 entry holds a varint tid in field 1 and a nested thread body in field 2;
         * the body's bounds are noted but it is decoded only once known to be wanted.
         */
        void threadEntry(byte[] raw) {
            Pb top = new Pb(raw, 0, raw.length);
            int threadTid = -1;
            int threadStart = -1;
            int threadStop = -1;
            while (top.next()) {
                if (top.field == 1 && top.wire == 0) threadTid = (int) top.varint();
                else if (top.field == 2 && top.wire == 2) {
                    top.bytes();
                    threadStart = top.start;
                    threadStop = top.stop;
                } else top.skip();
            }
            // Entries without a body are ignored and do not count toward threads.
            if (threadStart < 0) return;
            ++threads;
            // Field order is not trusted. With a known tid, only the matching thread or the very
            // first thread is decoded; without one, decoded threads are kept for summary().
            if (tid != 0 && threadTid != tid && firstThread != null) return;
            // Example: with tid 0 every thread is rendered, the first becomes firstThread and up
            // to 512 are buffered; with tid 42 known, only thread 42 and, if none came yet, the
            // first thread are rendered.
            String text = threadText(raw, threadStart, threadStop);
            if (firstThread == null) firstThread = text;
            if (tid != 0) {
                if (threadTid == tid) crashThread = text;
            } else if (pendingKeys.size() < MAX_PENDING_THREADS) {
                pendingKeys.add(new int[] {threadTid});
                pendingText.add(text);
            }
        }

        /**
         * Returns the first length-delimited field with the wanted number as UTF-8, or null when
         * absent; the cause uses field 1 of field 15.
         */
        static String firstString(byte[] raw, int wanted) {
            Pb in = new Pb(raw, 0, raw.length);
            while (in.next()) {
                if (in.field == wanted && in.wire == 2) return in.str();
                in.skip();
            }
            return null;
        }

        /**
         * Builds e.g. sig11/1@dead|ab:...|t:main|...; missing signal or code names fall back to
         * numbers, and a thread shown without matching the crashing tid is marked (?).
         */
        String summary() {
            if (crashThread == null && tid != 0) {
                for (int i = 0; i < pendingKeys.size(); ++i)
                    if (pendingKeys.get(i)[0] == tid) crashThread = pendingText.get(i);
            }
            StringBuilder out = new StringBuilder(400);
            out.append(sigName == null || sigName.isEmpty() ? "sig" + sigNo : sigName).append('/')
                    .append(codeName == null || codeName.isEmpty() ? String.valueOf(sigCode) : codeName);
            if (hasFault) out.append('@').append(Long.toHexString(fault));
            if (abort != null && !abort.isEmpty()) out.append("|ab:").append(clip(abort, MAX_TEXT));
            if (cause != null && !cause.isEmpty()) out.append("|ca:").append(clip(cause, MAX_TEXT));
            if (crashThread != null) out.append('|').append(crashThread);
            else if (firstThread != null) out.append("|(?)").append(firstThread);
            if (error != null) out.append("|err:").append(error);
            return out.toString();
        }

        /**
         * Renders a thread as t:name|frame;frame from field 2 (name) and up to MAX_FRAMES field-4
         * frames inside [start, stop).
         */
        static String threadText(byte[] thread, int start, int stop) {
            StringBuilder frames = new StringBuilder(300);
            String name = null;
            int kept = 0;
            try {
                Pb in = new Pb(thread, start, stop);
                while (in.next()) {
                    if (in.field == 2 && in.wire == 2) name = in.str();
                    else if (in.field == 4 && in.wire == 2 && kept < MAX_FRAMES) {
                        in.bytes();
                        if (kept++ > 0) frames.append(';');
                        frame(frames, thread, in.start, in.stop);
                    } else in.skip();
                }
            } catch (RuntimeException ignored) {
                // A malformed thread keeps the already-decoded name and frame prefix.
            }
            return "t:" + (name != null ? clip(name, MAX_TEXT) : "?") + '|' + frames;
        }

        /**
         * Formats symbol+pc(file+offset): the symbol is cut after its last '/', pc is hex, offset
         * decimal, and the file part appears only with a file name; symbol a/b/f, pc 0x1f0, file
         * lib.so, offset 4096 gives f+1f0(lib.so+4096).
         */
        static void frame(StringBuilder out, byte[] raw, int start, int stop) {
            Pb in = new Pb(raw, start, stop);
            long pc = 0;
            String symbol = null;
            long offset = 0;
            String file = null;
            while (in.next()) {
                if (in.field == 1) pc = in.varint();
                else if (in.field == 4) file = in.str();
                else if (in.field == 5) offset = in.varint();
                else if (in.field == 6) symbol = in.str();
                else in.skip();
            }
            if (symbol == null || symbol.isEmpty()) out.append('?');
            else out.append(symbol.substring(symbol.lastIndexOf('/') + 1));
            out.append('+').append(Long.toHexString(pc));
            if (file != null && !file.isEmpty())
                out.append('(').append(clip(file, MAX_FN)).append('+').append(offset).append(')');
        }
    }

    /** Protobuf wire primitives read directly from a stream. */
    private static final class Stream {
        /**
         * Base-128, low group first: bytes 0xAC 0x02 give 0x2C | 2<<7 = 300. With boundary set,
         * end of stream before the first byte returns -1 as a clean stop; end of stream mid-value,
         * or more than ten bytes, throws.
         */
        static long varint(InputStream in, boolean boundary) throws IOException {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                int raw = in.read();
                if (raw < 0) {
                    if (boundary && shift == 0) return -1;
                    throw new EOFException("varint");
                }
                value |= (long) (raw & 0x7f) << shift;
                if (raw < 0x80) return value;
            }
            throw new IOException("varint");
        }

        /**
         * InputStream.skip may return 0 before the end, so a single read() decides between
         * progress and EOFException.
         */
        static void skip(InputStream in, long length) throws IOException {
            while (length > 0) {
                long step = in.skip(length);
                if (step <= 0) {
                    if (in.read() < 0) throw new EOFException("skip");
                    step = 1;
                }
                length -= step;
            }
        }

        /**
         * Loops because read() may return fewer bytes than asked; a short stream throws instead of
         * leaving the array partly filled.
         */
        static void readFully(InputStream in, byte[] raw) throws IOException {
            for (int off = 0; off < raw.length;) {
                int step = in.read(raw, off, raw.length - off);
                if (step < 0) throw new EOFException("field");
                off += step;
            }
        }
    }

    /**
     * In-memory cursor over data[start, stop): next() sets field and wire for the current tag, and
     * bytes() stores a length-delimited payload's bounds in start and stop while moving pos past
     * it, so callers read them right after bytes().
     */
    private static final class Pb {
        final byte[] data;
        final int end;
        int pos;
        int field;
        int wire;
        int start;
        int stop;

        Pb(byte[] data, int start, int stop) {
            this.data = data;
            pos = start;
            end = stop;
        }

        boolean next() {
            if (pos >= end) return false;
            long tag = varint();
            field = (int) (tag >>> 3);
            wire = (int) (tag & 7);
            return true;
        }

        long varint() {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                // Reaching end mid-value throws, so a truncated nested message never reads past
                // its bounds.
                if (pos >= end) throw new IllegalStateException("varint");
                int raw = data[pos++] & 0xff;
                value |= (long) (raw & 0x7f) << shift;
                if (raw < 0x80) return value;
            }
            throw new IllegalStateException("varint");
        }

        void bytes() {
            long length = varint();
            // Rejecting lengths past end keeps the int cast and the later String construction
            // inside the array.
            if (length < 0 || length > end - pos) throw new IllegalStateException("len");
            start = pos;
            pos = stop = start + (int) length;
        }

        String str() {
            bytes();
            return new String(data, start, stop - start, StandardCharsets.UTF_8);
        }

        /**
         * Fixed-size moves are checked afterwards, so a truncated fixed field throws instead of
         * leaving pos beyond end.
         */
        void skip() {
            if (wire == 0) varint();
            else if (wire == 1) pos += 8;
            else if (wire == 2) bytes();
            else if (wire == 5) pos += 4;
            else throw new IllegalStateException("wire " + wire);
            if (pos > end) throw new IllegalStateException("skip");
        }
    }

    /**
     * CR and LF become spaces before truncation to limit characters, so clipped text cannot break
     * the newline-separated output.
     */
    private static String clip(String value, int limit) {
        String oneLine = value.replace('\n', ' ').replace('\r', ' ');
        return oneLine.length() <= limit ? oneLine : oneLine.substring(0, limit);
    }
}
