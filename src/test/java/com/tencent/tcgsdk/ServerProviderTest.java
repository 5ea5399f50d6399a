package com.tencent.tcgsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerProviderTest {

    @Test
    public void proxyBuildsUrlsFromAnnotations() {
        ServerProvider.UrlPathDefine urls = ServerProvider.get();
        assertEquals("https://stats.play-service.example/report_log_bulk", urls.reportLogs());
        assertEquals("https://stats.play-service.example/report_metric_bulk",
                urls.reportBulkProxy());
        assertEquals("https://relay.play-service.example/reconnect?host=h&port=8080&token=tok&uid=u1",
                urls.reconnectUrl("h", 8080, "tok", "u1"));
        assertNotNull(urls.toString());
    }
}
