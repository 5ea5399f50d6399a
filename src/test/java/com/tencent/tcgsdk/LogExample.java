package com.tencent.tcgsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.tencent.tcgsdk.internal.LogReporter;
import com.tencent.tcgsdk.internal.log.LogWriter;
import com.tencent.tcgsdk.stubs.StatsServiceStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part, with Robolectric as its Android host: wires TLog to a log file and to the stats
 * service stand-in, logs a few lines and shows what came of them. Run it with
 * {@code mvn -q test -Dtest=LogExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LogExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        try (StatsServiceStub service = new StatsServiceStub()) {
            RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(
                    url -> url.replace("https://stats.play-service.example", service.url()))));
            queue.start();
            LogReporter reporter = new LogReporter(queue);
            TLog.setReporter(reporter);

            Context app = RuntimeEnvironment.getApplication();
            LogWriter.setWriteToSdCard(false);
            LogWriter.SDK_VERSION = "1.0.0";
            LogWriter writer = LogWriter.getInstance();
            writer.setLogHead("example app on " + android.os.Build.MODEL);
            writer.start(app);
            TLog.setUploadLogger(writer);
            // The log thread takes records once its looper has started.
            Thread.sleep(500);

            TLog.i("Example", "app started");
            TLog.w(true, "Example", "network is slow");
            TLog.e(true, "Example", "stream failed\ncode 42");
            reporter.setDeviceID("device-1");
            reporter.setReadyInfo("request-1", "127.0.0.1", "user-1");
            reporter.updateMetricKey("metric-key");
            TLog.post("Example", "reported only");

            System.out.println("reportLogs: " + ServerProvider.get().reportLogs());
            System.out.println("reportBulkProxy: " + ServerProvider.get().reportBulkProxy());
            System.out.println("reconnectUrl: "
                    + ServerProvider.get().reconnectUrl("relay-host", 8080, "token", "user-1"));

            TLog.stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Thread.sleep(500);
            File[] files = new File(app.getFilesDir(), "tcglogs").listFiles();
            System.out.println("log file " + files[0].getName() + ":");
            Files.readAllLines(files[0].toPath()).forEach(System.out::println);

            StatsServiceStub.Received upload = service.take(5);
            System.out.println("uploaded to " + upload.path + "?" + upload.query + ":");
            System.out.println(new String(upload.body, StandardCharsets.UTF_8));
            queue.stop();
        }
    }
}
