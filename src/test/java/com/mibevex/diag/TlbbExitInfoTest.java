/*
 * Feeds made-up ApplicationExitInfo records to Robolectric's ActivityManager, some of them
 * carrying a protobuf tombstone trace. It then checks the newline-separated text that
 * TlbbExitInfo.describe builds from them. Part 0 is the session's own exit, part 1 the decoded
 * trace, part 2 the count of later boot deaths, and part 3 a line for one of those deaths. All
 * times are measured against a fixed NOW, and the tests pin which record each pid argument picks
 * and within what window.
 */
package com.mibevex.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class TlbbExitInfoTest {
    private static final long NOW = 1_000_000_000L;

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Writes protobuf fields the way the device's tombstone trace carries them. */
    private static final class Proto {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private void raw(long value) {
            // Writes a base-128 varint: the low seven bits go first, with the high bit set while
            // more bytes follow. The unsigned shift lets a negative value end, after ten bytes.
            // Example: 0x1a2b writes 0xab, then 0x34.
            while ((value & ~0x7FL) != 0) { out.write((int) (value & 0x7F) | 0x80); value >>>= 7; }
            out.write((int) value);
        }

        /**
         * The tag is the field number shifted left three with wire type 0, so field 6 gives 0x30.
         */
        Proto num(int field, long value) { raw(field << 3); raw(value); return this; }

        /**
         * Wire type 2 writes the tag, the byte length, then the bytes. Strings and nested messages
         * both go this way.
         */
        Proto bytes(int field, byte[] value) { raw(field << 3 | 2); raw(value.length); out.write(value, 0, value.length); return this; }

        Proto str(int field, String value) { return bytes(field, value.getBytes(StandardCharsets.UTF_8)); }

        Proto msg(int field, Proto value) { return bytes(field, value.out.toByteArray()); }

        byte[] done() { return out.toByteArray(); }
    }

    private static Proto frame(long pc, String function, long offset, String file) {
        return new Proto().num(1, pc).str(4, function).num(5, offset).str(6, file);
    }

    /** A threads map entry: key tid, value Thread {name, frames}. */
    private static Proto thread(int tid, String name, Proto... frames) {
        // The name is field 2 and each frame a repeated field 4 of the thread. The outer entry
        // keys the thread by its tid.
        Proto thread = new Proto().str(2, name);
        for (Proto frame : frames) thread.msg(4, frame);
        return new Proto().num(1, tid).msg(2, thread);
    }

    private static Proto signal() {
        return new Proto().num(1, 11).str(2, "SIGSEGV").num(3, 1).str(4, "SEGV_MAPERR").num(8, 1).num(9, 0xdead0);
    }

    private void record(int pid, int reason, long timestamp, byte[] trace) {
        ApplicationExitInfoBuilder b = ApplicationExitInfoBuilder.newBuilder()
                .setPid(pid).setReason(reason).setTimestamp(timestamp).setStatus(6)
                .setImportance(100).setPss(2048).setRss(3072).setDescription("crash\nin render");
        // Only records given a trace get a trace stream.
        if (trace != null) b.setTraceInputStream(new ByteArrayInputStream(trace));
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .addApplicationExitInfo(b.build());
    }

    private String[] describe(int pid, boolean strict) {
        String text = TlbbExitInfo.describe(mContext, pid, NOW, strict);
        // The -1 limit keeps trailing empty parts, so empty last parts still count toward the
        // length.
        return text == null ? null : text.split("\n", -1);
    }

    @Test
    public void describesTheSessionsNativeCrashWithItsTombstone() {
        byte[] trace = new Proto().num(6, 42).msg(10, signal()).str(14, "assert failed")
                .msg(15, new Proto().str(1, "null pointer dereference"))
                .msg(16, thread(41, "UnityMain", frame(0x10, "main", 0, "/system/lib64/libc.so")))
                .msg(16, thread(42, "Render", frame(0x1a2b, "draw", 16, "/data/app/lib/libunity.so"),
                        frame(0x3c, "loop", 4, "/data/app/lib/libunity.so")))
                .done();
        record(1234, ApplicationExitInfo.REASON_CRASH_NATIVE, NOW - 5_000, trace);

        String[] parts = describe(1234, true);
        assertEquals(5, parts.length);
        // pss 2048 and rss 3072 show as 2 and 3. dt is the record's time minus NOW in seconds,
        // here -5. The newline in the description becomes a space, so the record stays on one
        // line.
        assertEquals("native,s6,i100,pss2,rss3,dt-5,lmk" + (ActivityManager.isLowMemoryKillReportSupported() ? 1 : 0)
                + ",d:crash in render", parts[0]);
        // The signal shows as name/code@fault address in hex, followed by the abort message and
        // the cause. Then comes the crashing thread, the one whose map key equals field 6, with
        // each frame as file basename+hex pc(function+offset), joined by semicolons.
        assertEquals("SIGSEGV/SEGV_MAPERR@dead0|ab:assert failed|ca:null pointer dereference"
                + "|t:Render|libunity.so+1a2b(draw+16);libunity.so+3c(loop+4)", parts[1]);
        assertEquals(Arrays.asList("0", "", ""), Arrays.asList(parts).subList(2, 5));
        // Under Robolectric, the process id here is 0.
        assertEquals(0, TlbbExitInfo.myPid());
    }

    @Test
    public void positivePidTakesItsFreshRecordOnlyWhenStrictAndCountsLaterBootDeaths() {
        // Added as they happen; the platform lists the newest first.
        record(1234, ApplicationExitInfo.REASON_ANR, NOW - 120_000, null);
        // Not after now, not a boot death, and this very process: none of them counts.
        record(80, ApplicationExitInfo.REASON_CRASH, NOW, null);
        record(78, ApplicationExitInfo.REASON_CRASH, NOW + 1_000, null);
        record(79, ApplicationExitInfo.REASON_USER_REQUESTED, NOW + 1_000, null);
        ShadowProcess.setPid(81);
        record(81, ApplicationExitInfo.REASON_CRASH, NOW + 1_500, null);
        record(77, ApplicationExitInfo.REASON_LOW_MEMORY, NOW + 2_000, null);

        // Strict mode takes pid 1234's record, which is exactly 120 s old, and counts 78 and 77.
        // Part 3 describes 77, the newest of those counted.
        String[] strict = describe(1234, true);
        assertEquals("anr,s6,i100,pss2,rss3,dt-120", strict[0].substring(0, strict[0].indexOf(",lmk")));
        assertEquals("2", strict[2]);
        assertEquals("lmk,s6,i100,pss2,rss3,dt2", strict[3].substring(0, strict[3].indexOf(",lmk", 4)));

        // Without strict mode the pid's record is not taken, yet the count stays the same.
        String[] loose = describe(1234, false);
        assertEquals("", loose[0]);
        assertEquals("2", loose[2]);
    }

    @Test
    public void pidRecordOlderThanItsWindowIsNotTheSessionsExit() {
        // One millisecond past the 120-second window leaves no session record, and describe()
        // returns null.
        record(1234, ApplicationExitInfo.REASON_CRASH, NOW - 120_001, null);
        assertNull(describe(1234, true));
    }

    @Test
    public void noPidTakesTheFirstRecordOfTheLastTenSeconds() {
        // At 10001 ms old, the record falls outside the ten seconds; with nothing to report,
        // describe() returns null.
        record(5, ApplicationExitInfo.REASON_CRASH, NOW - 10_001, null);
        assertNull(describe(0, true));
        // A record exactly ten seconds old is inside the window.
        record(6, ApplicationExitInfo.REASON_SIGNALED, NOW - 10_000, null);
        String[] parts = describe(0, true);
        assertEquals("signal", parts[0].substring(0, parts[0].indexOf(',')));
        // pid 0 never counts boot deaths.
        assertEquals("0", parts[2]);
        // Non-strict mode with pid 0 picks nothing and returns null.
        assertNull(describe(0, false));
    }

    @Test
    public void negativePidCountsEveryBootDeathWhateverItsTime() {
        // Time 1, long before NOW, still counts, but EXIT_SELF does not. The count is therefore 2,
        // and part 3 describes the newest, the crash.
        record(5, ApplicationExitInfo.REASON_INITIALIZATION_FAILURE, 1, null);
        record(7, ApplicationExitInfo.REASON_EXIT_SELF, NOW, null);
        record(6, ApplicationExitInfo.REASON_CRASH, NOW + 5_000, null);
        String[] parts = describe(-1, true);
        assertEquals("", parts[0]);
        assertEquals("2", parts[2]);
        assertEquals("crash", parts[3].substring(0, parts[3].indexOf(',')));
    }

    @Test
    public void crashingThreadNamedAfterTheThreadsIsStillFound() {
        // A signal with no names prints as number/code, sig6/-6, and -6 goes out as a ten-byte
        // varint. Field 6 comes after the threads, yet Render is still picked.
        byte[] trace = new Proto().msg(10, new Proto().num(1, 6).num(3, -6))
                .msg(16, thread(41, "UnityMain", frame(0x10, "", 0, "")))
                .msg(16, thread(42, "Render", frame(0x20, "abort", 8, "libc.so")))
                .num(6, 42).done();
        record(9, ApplicationExitInfo.REASON_CRASH_NATIVE, NOW, trace);
        // The other thread's frames, with empty function and file, do not appear; only the
        // crashing thread's frames print.
        assertEquals("sig6/-6|t:Render|libc.so+20(abort+8)", describe(9, true)[1]);
    }

    @Test
    public void cutTraceKeepsWhatWasDecoded() {
        byte[] whole = new Proto().num(6, 42).msg(10, signal())
                .msg(16, thread(41, "UnityMain", frame(0x10, "main", 0, "libc.so")))
                .msg(16, thread(42, "Render", frame(0x20, "draw", 0, "libunity.so"))).done();
        // Dropping the last three bytes cuts the Render entry short. What was decoded stays, the
        // first thread is used and marked (?), and the read error's class name closes the line.
        record(9, ApplicationExitInfo.REASON_CRASH_NATIVE, NOW, Arrays.copyOf(whole, whole.length - 3));
        // The crashing thread was cut off: the first thread stands in, marked (?).
        assertEquals("SIGSEGV/SEGV_MAPERR@dead0|(?)t:UnityMain|libc.so+10(main+0)|err:EOFException",
                describe(9, true)[1]);
    }
}
