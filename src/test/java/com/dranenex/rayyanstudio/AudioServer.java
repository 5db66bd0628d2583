/*
 * Serves fixed test bytes over HTTP on a loopback port the system picks, so tests can download
 * from addresses built by url(). Each request goes through handle, which chooses a 404 or a 200
 * from the path suffix; every 200 reply declares the full AUDIO length whatever the type. The two
 * latches are shared with the test thread. The /slow.mp3 request counts down halfSent after its
 * first half, then blocks on release, which a test or stop() counts down. stop() releases before
 * stopping the server so a handler blocked on the latch can finish rather than wait out its ten
 * seconds.
 */
package com.dranenex.rayyanstudio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP server on 127.0.0.1: /*.mp3 serves audio bytes, /page.html a web page, anything
 * else 404. /slow.mp3 sends its first half, then waits until released.
 */
final class AudioServer implements HttpHandler {
    /**
     * Each byte equals its index cut to a byte, so index 300 holds 44. The 64 KiB size gives
     * /slow.mp3 two halves of 32768 bytes.
     */
    static final byte[] AUDIO = new byte[64 * 1024];
    final CountDownLatch halfSent = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    static {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    }

    AudioServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back. A backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        release.countDown();
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean page = path.endsWith(".html");
        if (!page && !path.endsWith(".mp3")) {
            // A length of -1 sends the status with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, AUDIO.length);
        OutputStream out = exchange.getResponseBody();
        try {
            if (path.equals("/slow.mp3")) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                halfSent.countDown();
                // Waits ten seconds at most, so a test that never releases still lets the handler
                // end. The second half is written whether or not the wait timed out.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } else {
                out.write(AUDIO);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }
}
