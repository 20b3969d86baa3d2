/*
 * Serves generated bytes over HTTP on a loopback port chosen by the system. Each response declares
 * its full length, sends the first half and flushes. For /slow/ paths it then waits on gate before
 * sending the rest. close opens the gate and stops the server.
 */
package com.Telsato.Songofflinemusic;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A local HTTP server for the tests: /NAME.mp3 answers audio/mpeg bytes, /NAME.html a web page,
 * and /slow/NAME.mp3 sends half of its bytes and holds the rest until gate opens.
 */
final class SongServer implements AutoCloseable {

    /**
     * Counted down once, by close or by a test; after that every held and later slow response
     * completes.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server;

    SongServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = bytes(path);
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so a client sees a held slow response as
            // unfinished rather than ended.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (path.startsWith("/slow/")) {
                    gate.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // a held song must not hold up the others
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The bytes served at path: 3000 lines that name it.
     */
    static byte[] bytes(final String path) {
        // For /one.mp3 each line is 17 bytes, so the body is 51000 bytes and the first write sends
        // 25500.
        return ("song at " + path + "\n").repeat(3000).getBytes();
    }

    @Override
    public void close() {
        gate.countDown();
        // A delay of 0 means stop does not wait for open exchanges to finish.
        server.stop(0);
    }
}
