/*
 * Drives TlbbHangWatchJ against a direct buffer laid out like the block the watchdog polls,
 * writing beat, pause, lane and text fields by offset and letting real and looper time pass. Each
 * test builds its block with block(), starts the watchdog with a log path, a threshold and a lane
 * count, then reads the log file for stall reports. Only one watchdog thread may run, so stop()
 * raises the stop flag in the test's buffer, waits for the thread and clears the static field;
 * every test therefore stores its block in mBlock before starting.
 */
package com.mibevex.hang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TlbbHangWatchJTest {
    private static final int LANES = 2;
    /**
     * The smallest block start accepts for two lanes; the first test shows that one byte less is
     * refused.
     */
    private static final int SIZE = TlbbHangWatchJ.HEAD_BYTES
            + TlbbHangWatchJ.MAIN_SLOTS * TlbbHangWatchJ.SLOT_BYTES + LANES * TlbbHangWatchJ.LANE_BYTES;

    @Rule public TemporaryFolder mDir = new TemporaryFolder();

    private ByteBuffer mBlock;

    /** Ends the watchdog thread and forgets it, as a new game process would start without one. */
    @After
    public void stop() throws Exception {
        // sThread is private static state; if it stayed set, the next test's start would be
        // refused as a second watchdog, as the second start in the stall test shows.
        Field field = TlbbHangWatchJ.class.getDeclaredField("sThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(null);
        if (thread != null) {
            // The flag goes into this test's own block, the one the thread polls; join waits at
            // most five seconds.
            mBlock.putInt(TlbbHangWatchJ.OFF_STOP, 1);
            thread.join(5000);
            field.set(null, null);
        }
    }

    /** The block as the C# core lays it out: magic, main tid 4321, no beat reported, empty slots. */
    private static ByteBuffer block(int size) {
        // Native byte order, so the ints and chars written here read back the same through the
        // watchdog's own getInt and getChar on this buffer.
        ByteBuffer block = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        block.putInt(TlbbHangWatchJ.OFF_MAGIC, TlbbHangWatchJ.MAGIC);
        block.putInt(TlbbHangWatchJ.OFF_CS_REPORTED, -1);
        block.putInt(TlbbHangWatchJ.OFF_MAIN_TID, 4321);
        int lanes = TlbbHangWatchJ.HEAD_BYTES + TlbbHangWatchJ.MAIN_SLOTS * TlbbHangWatchJ.SLOT_BYTES;
        for (int slot = 0; slot < TlbbHangWatchJ.MAIN_SLOTS; slot++) {
            // A text slot keeps its length 4 bytes in, and -1 marks it empty. Each lane starts
            // with an 8-byte head (tid, then count, as the stall test writes them) followed by
            // slots at the main slots' spacing; the inner loop stops at the last lane that fits
            // whole.
            block.putInt(TlbbHangWatchJ.HEAD_BYTES + slot * TlbbHangWatchJ.SLOT_BYTES + 4, -1);
            for (int lane = lanes; lane + TlbbHangWatchJ.LANE_BYTES <= size; lane += TlbbHangWatchJ.LANE_BYTES) {
                block.putInt(lane + 8 + slot * TlbbHangWatchJ.SLOT_BYTES + 4, -1);
            }
        }
        return block;
    }

    private static void text(ByteBuffer block, int offset, String value) {
        // Slot layout: length at +4, UTF-16 chars from +8, so "boot" writes 4 and then eight bytes
        // at +8 to +15; the first four bytes are left as they are.
        block.putInt(offset + 4, value.length());
        for (int i = 0; i < value.length(); i++) block.putChar(offset + 8 + 2 * i, value.charAt(i));
    }

    /** Lets time pass on the wall clock, which the watchdog polls by, and on SystemClock. */
    private static void pass(int ms) throws InterruptedException {
        Thread.sleep(ms);
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String read(File file) throws Exception {
        // A missing file reads as empty, so the absence of a report is asserted as equality with
        // "".
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty parts, so a match at the very end still counts: "aXbX"
        // split on "X" gives 3 parts, a count of 2. The part is used as a regex.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void startRefusesABlockThatIsTooSmallOrHasNoMagic() {
        mBlock = block(SIZE);
        // Each refusal changes one thing: one byte too few, zero lanes, then a zeroed magic.
        assertFalse(TlbbHangWatchJ.start(block(SIZE - 1), null, 1, LANES, false));
        assertFalse(TlbbHangWatchJ.start(mBlock, null, 1, 0, false));
        mBlock.putInt(TlbbHangWatchJ.OFF_MAGIC, 0);
        assertFalse(TlbbHangWatchJ.start(mBlock, null, 1, LANES, false));
    }

    @Test
    public void stallIsReportedOnceWithTheMainTidAndLanes() throws Exception {
        mBlock = block(SIZE);
        // Offset of the main stage slot, whose text the report prints after stage=.
        int stage = TlbbHangWatchJ.HEAD_BYTES + TlbbHangWatchJ.SLOT_STAGE * TlbbHangWatchJ.SLOT_BYTES;
        text(mBlock, stage, "boot");
        int lane = TlbbHangWatchJ.HEAD_BYTES + TlbbHangWatchJ.MAIN_SLOTS * TlbbHangWatchJ.SLOT_BYTES;
        // One lane in use; its head holds tid 99 and count 7, its first slot the lane name and its
        // second slot the text the report prints after viec=.
        mBlock.putInt(TlbbHangWatchJ.OFF_LANE_N, 1);
        mBlock.putInt(lane, 99);
        mBlock.putInt(lane + 4, 7);
        text(mBlock, lane + 8, "loader");
        text(mBlock, lane + 8 + TlbbHangWatchJ.SLOT_BYTES, "assets");
        File log = new File(mDir.getRoot(), "hang.txt");

        // With threshold 1, the beat stays at 0 for six seconds, so a stall is due; the single
        // expected report shows that it is not repeated while the beat stays frozen.
        assertTrue(TlbbHangWatchJ.start(mBlock, log.getPath(), 1, LANES, false));
        // A second start is refused while the first watchdog runs.
        assertFalse(TlbbHangWatchJ.start(block(SIZE), null, 1, LANES, false));
        for (int i = 0; i < 6; i++) pass(1000);

        String report = read(log);
        assertEquals(report, 1, count(report, "TREO main"));
        assertTrue(report, report.contains("stage=boot"));
        assertTrue(report, report.contains("main tid=4321"));
        assertTrue(report, report.contains("luong loader tid=99 viec=assets n=7"));
        // The report ends with a line that names the log path.
        assertTrue(report, report.contains("het bao cao java -> " + log.getPath()));
    }

    @Test
    public void aMovingBeatOrAPauseIsNoStallAndAReportedBeatIsSkipped() throws Exception {
        mBlock = block(SIZE);
        File log = new File(mDir.getRoot(), "hang.txt");
        assertTrue(TlbbHangWatchJ.start(mBlock, log.getPath(), 2, LANES, false));

        // The beat changes every 500 ms, so no stretch without a change is long enough for
        // threshold 2.
        for (int beat = 1; beat < 8; beat++) {
            mBlock.putInt(TlbbHangWatchJ.OFF_BEAT, beat);
            pass(500);
        }
        // While paused, 3.5 s without a new beat must not count as a stall.
        mBlock.putInt(TlbbHangWatchJ.OFF_PAUSED, 1);
        for (int i = 0; i < 7; i++) pass(500);
        assertEquals("", read(log));

        // The C# watchdog has reported this beat already.
        mBlock.putInt(TlbbHangWatchJ.OFF_CS_REPORTED, 7);
        // Unpaused, with beat 7 frozen and equal to OFF_CS_REPORTED: the watchdog logs under TAG
        // and writes no report.
        mBlock.putInt(TlbbHangWatchJ.OFF_PAUSED, 0);
        for (int i = 0; i < 7; i++) pass(500);
        assertEquals("", read(log));
        assertTrue(ShadowLog.getLogsForTag(TlbbHangWatchJ.TAG).stream()
                .anyMatch(item -> item.msg.contains("watchdog C# da bao cho nhip 7")));

        // A new beat that then freezes for five seconds differs from the reported one, so exactly
        // one report is written.
        mBlock.putInt(TlbbHangWatchJ.OFF_BEAT, 8);
        for (int i = 0; i < 10; i++) pass(500);
        assertEquals(1, count(read(log), "TREO main"));
    }
}
