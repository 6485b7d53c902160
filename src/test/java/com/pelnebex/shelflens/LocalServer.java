/*
 * Starts a loopback HttpServer on a free port with a four-thread pool and serves every path
 * through one handler. The handler drains each request's body, appends its path and Authorization
 * header to requests, and calls the answer function with the path and the list's size. A null
 * reply closes the exchange without any response, and any other reply is sent as its status and
 * body. url reads the chosen port back, and close stops the server with no delay.
 */
package com.pelnebex.shelflens;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

/** A test's own HTTP server on loopback: it records each request and answers as told (null: hangs up). */
final class LocalServer implements AutoCloseable {

    record Reply(int status, byte[] body) {
    }

    /** Each request's path and Authorization header. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LocalServer(BiFunction<String, Integer, Reply> answer) throws IOException {
        // Port 0 makes the system pick a free port, which url later reads from getAddress; backlog
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", exchange -> {
            try (exchange) {
                exchange.getRequestBody().readAllBytes();
                String path = exchange.getRequestURI().getPath();
                requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
                // The count is taken right after this request is added, so for requests arriving
                // one at a time the first sees 1, the second 2.
                Reply reply = answer.apply(path, requests.size());
                if (reply == null) {
                    return; // closing an unanswered exchange drops the connection
                }
                // A length of -1 tells HttpServer there is no body, whereas 0 would start a
                // chunked body; the write below happens only when there are bytes.
                exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
                if (reply.body().length > 0) {
                    exchange.getResponseBody().write(reply.body());
                }
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
