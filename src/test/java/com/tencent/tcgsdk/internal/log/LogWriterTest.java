package com.tencent.tcgsdk.internal.log;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.tencent.tcgsdk.TLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {

    private static final String LINE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} %s \\d+ "
            + "\\[TCGLOG]T (\\d+)\t%s";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final LogWriter mWriter = LogWriter.getInstance();

    /** Waits until the log thread has run everything queued on it so far. */
    private static void syncLogThread() throws InterruptedException {
        HandlerThread newest = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("LogWriter-Thread")
                    && (newest == null || t.getId() > newest.getId())) {
                newest = (HandlerThread) t;
            }
        }
        CountDownLatch done = new CountDownLatch(1);
        new Handler(newest.getLooper()).post(done::countDown);
        assertTrue(done.await(5, SECONDS));
    }

    /** TLog.stop(), then the 3 s until the log thread flushes. */
    private static void stopAndFlush() throws InterruptedException {
        TLog.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        syncLogThread();
    }

    private static File[] logFiles(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".tcglog"));
        Arrays.sort(files);
        return files;
    }

    /** Old log files with names that sort before any new one. */
    private static void makeOldFiles(File dir, int count) throws IOException {
        assertTrue(dir.isDirectory() || dir.mkdirs());
        for (int i = 0; i < count; i++) {
            assertTrue(new File(dir, String.format("0.0.1_1_20200101_0000%02d.tcglog", i))
                    .createNewFile());
        }
    }

    @Before
    public void setUp() throws InterruptedException {
        LogWriter.SDK_VERSION = "1.2.3";
        LogWriter.setWriteToSdCard(false);
        mWriter.start(mContext);
        syncLogThread();
        TLog.setUploadLogger(mWriter);
    }

    @After
    public void tearDown() {
        TLog.setUploadLogger(null);
        LogWriter.setWriteToSdCard(true);
        mWriter.setLogHead(null);
    }

    @Test
    public void linesLoggedThroughTLogEndUpInOneFileAfterStop() throws Exception {
        mWriter.setLogHead("head line");
        TLog.i("T", "first");
        TLog.w("T", "second\n\nthird");
        TLog.e("T", "fourth");
        stopAndFlush();

        File[] files = logFiles(new File(mContext.getFilesDir(), "tcglogs"));
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName()
                .matches("1\\.2\\.3_" + Process.myPid() + "_\\d{8}_\\d{6}\\.tcglog"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(Arrays.asList("head line", ""), lines.subList(0, 2));
        String[][] expected = {{"I", "first"}, {"W", "second"}, {"W", "third"}, {"E", "fourth"}};
        assertEquals(2 + expected.length, lines.size());
        long seq = -1;
        for (int i = 0; i < expected.length; i++) {
            Matcher m = Pattern.compile(String.format(LINE, expected[i][0], expected[i][1]))
                    .matcher(lines.get(2 + i));
            assertTrue(lines.get(2 + i), m.matches());
            assertTrue(seq < 0 || Long.parseLong(m.group(1)) == seq + 1);
            seq = Long.parseLong(m.group(1));
        }
    }

    @Test
    public void sdCardFilesGoToExternalFilesDirOnlyWhenMounted() throws Exception {
        LogWriter.setWriteToSdCard(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TLog.i("T", "not written");
        stopAndFlush();
        File external = new File(mContext.getExternalFilesDir(null), "tcglogs");
        assertFalse(external.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TLog.i("T", "written");
        stopAndFlush();
        File[] files = logFiles(external);
        assertEquals(1, files.length);
        assertTrue(Files.readString(files[0].toPath()).endsWith("\twritten\n"));
    }

    @Test
    public void newFileKeepsAtMostTenWhenSpaceIsPlenty() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000,
                1_000_000);
        File dir = new File(mContext.getFilesDir(), "tcglogs");
        makeOldFiles(dir, 12);
        TLog.i("T", "line");
        stopAndFlush();

        File[] files = logFiles(dir);
        assertEquals(10, files.length);
        assertEquals("0.0.1_1_20200101_000003.tcglog", files[0].getName());
        assertTrue(files[9].getName().startsWith("1.2.3_"));
    }

    @Test
    public void lowSpaceRemovesOlderFilesButKeepsTheCurrentOne() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000, 1_000, 1_000);
        File dir = new File(mContext.getFilesDir(), "tcglogs");
        makeOldFiles(dir, 3);
        // 300 records make a batch that is written while the file stays open.
        for (int i = 0; i < 300; i++) {
            TLog.i("T", "batch " + i);
        }
        syncLogThread();
        File[] files = logFiles(dir);
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("1.2.3_"));

        TLog.i("T", "last");
        stopAndFlush();
        assertEquals(Arrays.asList(files), Arrays.asList(logFiles(dir)));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(301, lines.size());
        assertTrue(lines.get(300).endsWith("\tlast"));
    }
}
