/*
 * Serves fixed pages to the tests from a local HttpServer. serve and serveLate register a content
 * type, a body and an optional delay per path, and the single handler looks them up on each
 * request. close clears the proxy settings and stops the server. A test must close it, since the
 * proxy properties apply to the whole JVM.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * An HTTP server on 127.0.0.1 for the tests. The JVM's HTTP proxy is pointed at it, so the app's own
 * addresses are answered here: each request gets the page registered for its path.
 */
class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Entries are {content type, body, optional delay in ms}; the map is concurrent because the
     * server's threads read it while a test replaces entries.
     */
    private final java.util.Map<String, String[]> pages = new java.util.concurrent.ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A proxied request carries the full URL, so only its path is used for the lookup.
            String[] page = pages.get(URI.create(exchange.getRequestURI().toString()).getPath());
            if (page != null && page.length > 2) {
                try {
                    Thread.sleep(Long.parseLong(page[2]));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = page == null ? new byte[0] : page[1].getBytes("UTF-8");
            if (page != null) {
                exchange.getResponseHeaders().set("Content-Type", page[0]);
            }
            // Unknown paths get 404; a length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    LocalServer serve(String path, String contentType, String body) {
        pages.put(path, new String[] {contentType, body});
        return this;
    }

    /** Serves a page only after a delay. */
    LocalServer serveLate(String path, String contentType, String body, long delayMillis) {
        pages.put(path, new String[] {contentType, body, String.valueOf(delayMillis)});
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
