/*
 * Stand-in for the stats service (stats.play-service.example), which can't be had here: a plain
 * HTTP server on 127.0.0.1 at a free port that keeps each request it gets for the caller to read
 * and answers 200, or a 308 to another path where the caller asks for one.
 */
package com.tencent.tcgsdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StatsServiceStub implements Closeable {

    /** One request as the service got it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;

        Received(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final BlockingQueue<Received> mReceived = new LinkedBlockingQueue<>();

    public StatsServiceStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            mReceived.add(new Received(exchange.getRequestMethod(),
                    exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                    in.readAllBytes()));
        }
        String redirect = (String) exchange.getHttpContext().getAttributes().get("to");
        if (redirect != null) {
            exchange.getResponseHeaders().set("Location", url() + redirect);
        }
        byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(redirect == null ? 200 : 308, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** The address that stands for https://stats.play-service.example. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Makes requests to path answer 308 with a Location on this service's toPath. */
    public void redirect(String path, String toPath) {
        mServer.createContext(path, this::handle).getAttributes().put("to", toPath);
    }

    /** The next request received, or null when none comes within the timeout. */
    public Received take(long timeoutSeconds) throws InterruptedException {
        return mReceived.poll(timeoutSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
