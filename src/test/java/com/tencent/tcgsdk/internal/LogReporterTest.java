package com.tencent.tcgsdk.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.stubs.StatsServiceStub;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {

    private StatsServiceStub mService;
    private RequestQueue mQueue;
    private LogReporter mReporter;
    private final Semaphore mFinished = new Semaphore(0);

    @Before
    public void setUp() throws Exception {
        mService = new StatsServiceStub();
        // The app points Volley at the stand-in the way it would at any other host.
        mQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(
                url -> url.replace("https://stats.play-service.example", mService.url()))));
        mQueue.addRequestFinishedListener(request -> mFinished.release());
        mQueue.start();
        mReporter = new LogReporter(mQueue);
        TLog.setReporter(mReporter);
    }

    @After
    public void tearDown() {
        TLog.setReporter(null);
        mQueue.stop();
        mService.close();
    }

    /** Idles the main looper, where Volley answers, until one more request has finished. */
    private void awaitAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!mFinished.tryAcquire()) {
            assertTrue("no answer delivered", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next upload, with its answer delivered. */
    private StatsServiceStub.Received nextUpload() throws InterruptedException {
        StatsServiceStub.Received upload = mService.take(5);
        assertNotNull("nothing uploaded", upload);
        awaitAnswer();
        return upload;
    }

    private static JSONArray bulk(StatsServiceStub.Received upload) throws Exception {
        JSONObject body = new JSONObject(new String(upload.body, StandardCharsets.UTF_8));
        assertEquals("cg_client_log", body.getString("metric"));
        return body.getJSONArray("bulk");
    }

    @Test
    public void linesAreHeldUntilReadyThenPostedInOneBatch() throws Exception {
        long before = System.currentTimeMillis();
        TLog.i(true, "T", "first");
        TLog.post("T", "second");
        assertNull(mService.take(2));

        mReporter.setDeviceID("dev");
        mReporter.setReadyInfo("req", "127.0.0.1", "u1");
        StatsServiceStub.Received upload = nextUpload();
        assertEquals("POST", upload.method);
        assertEquals("/report_log_bulk", upload.path);
        assertNull(upload.query);
        JSONArray bulk = bulk(upload);
        assertEquals(2, bulk.length());
        String[] contents = {"[TCGLOG]T  first", "[TCGLOG]T  second"};
        for (int i = 0; i < contents.length; i++) {
            JSONObject item = bulk.getJSONObject(i);
            assertEquals(contents[i], item.getString("content"));
            assertEquals("req", item.getString("request_id"));
            assertEquals("127.0.0.1", item.getString("server_ip"));
            assertEquals("dev", item.getString("device_id"));
            assertEquals("u1", item.getString("user_id"));
            assertTrue(item.getLong("timestamp") >= before);
        }
    }

    @Test
    public void lineLoggedWhileAnUploadIsInFlightIsSentNext() throws Exception {
        mReporter.setReadyInfo("req", "127.0.0.1", "u1");
        TLog.post("T", "first");
        assertNotNull(mService.take(5));
        TLog.post("T", "second");
        awaitAnswer();

        JSONArray bulk = bulk(nextUpload());
        assertEquals("[TCGLOG]T  second",
                bulk.getJSONObject(bulk.length() - 1).getString("content"));
    }

    @Test
    public void uploadIsSignedWithTheLastNonEmptyKey() throws Exception {
        mReporter.setReadyInfo("req", "127.0.0.1", "u1");
        mReporter.updateMetricKey("k");
        mReporter.updateMetricKey("");
        TLog.post("T", "signed");
        StatsServiceStub.Received upload = nextUpload();

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("k".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sig = new StringBuilder();
        for (byte b : mac.doFinal(upload.body)) {
            sig.append(String.format("%02x", b));
        }
        assertEquals("sig=" + sig, upload.query);
    }

    @Test
    public void redirectIsFollowedAndTheNextBatchStartsAfresh() throws Exception {
        mService.redirect("/report_log_bulk", "/moved");
        mReporter.setReadyInfo("req", "127.0.0.1", "u1");
        TLog.post("T", "moved line");
        StatsServiceStub.Received first = nextUpload();
        StatsServiceStub.Received moved = nextUpload();
        assertEquals("/moved", moved.path);
        assertEquals("POST", moved.method);
        assertArrayEquals(first.body, moved.body);

        TLog.post("T", "after");
        JSONArray bulk = bulk(nextUpload());
        assertEquals(1, bulk.length());
        assertEquals("[TCGLOG]T  after", bulk.getJSONObject(0).getString("content"));
    }
}
