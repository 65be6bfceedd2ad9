/*
 * Exercises Loader.loadConfiguration against a loopback HTTP server whose handler answers by path.
 * It serves the properties file itself, chains of 302 redirects with relative Location headers, a
 * 301 without Location, an empty 204, and 404 for everything else. Each case builds LoaderSettings
 * with only launcherPropertiesUrl set, then checks either a property or the IOException message.
 * The static serve(HttpHandler) also starts the servers of the other test classes.
 */
package com.cytelin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoaderTest {
    private static HttpServer server;
    private static String base;

    /** An HTTP server on a free loopback port, started. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context receives every request path.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    @BeforeAll
    static void serve() throws IOException {
        server = serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/launcher.properties")) {
                send(exchange, 200, "subtitle=Stand-in\nclient.param.port=43594\n");
            } else if (path.startsWith("/hop/")) {
                // Each hop redirects with a relative Location until the last points at the file.
                int left = Integer.parseInt(path.substring(5));
                // Worked example: /hop/5 redirects to 4, 3, 2 and 1, each resolved relative to the
                // current path, and /hop/1 points at ../launcher.properties, which resolves to
                // /launcher.properties; that is five redirects, while /hop/6 needs six.
                exchange.getResponseHeaders().add("Location",
                        left == 1 ? "../launcher.properties" : String.valueOf(left - 1));
                send(exchange, 302, "");
            } else if (path.equals("/nolocation")) {
                // A redirect status with no Location header.
                send(exchange, 301, "");
            } else if (path.equals("/empty")) {
                // A length of -1 sends no body; 204 is a success status other than 200, and the
                // loader refuses it.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else {
                send(exchange, 404, "missing");
            }
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 means no body, while 0 would mean a chunked body of unknown length, so an empty body
        // must be sent as -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Properties load(String address) throws IOException {
        LoaderSettings settings = new LoaderSettings();
        // Only the URL is set; every other setting keeps its default.
        settings.launcherPropertiesUrl = address;
        return Loader.loadConfiguration(settings);
    }

    private static String failure(String address) {
        // Fails the test unless an IOException is thrown, and returns the exception's message for
        // comparison.
        return assertThrows(IOException.class, () -> load(address)).getMessage();
    }

    @Test
    void loadsPropertiesAndFollowsRelativeRedirects() throws IOException {
        assertEquals("Stand-in", load(base + "launcher.properties").getProperty("subtitle"));
        assertEquals("43594", load(base + "hop/1").getProperty("client.param.port"));
        // hop/5 succeeds and hop/6 fails, so the loader follows at most five redirects.
        assertEquals("Stand-in", load(base + "hop/5").getProperty("subtitle"));
        assertEquals("Too many launcher.properties redirects.", failure(base + "hop/6"));
    }

    @Test
    void rejectsBadAnswersAndAddresses() {
        assertEquals("launcher.properties redirect has no Location header.", failure(base + "nolocation"));
        assertEquals("launcher.properties request returned HTTP 204.", failure(base + "empty"));
        assertEquals("launcher.properties request returned HTTP 404.", failure(base + "missing"));
        // A blank address is refused before any request is made.
        assertTrue(failure("  ").startsWith("Set launcherPropertiesUrl"));
        // Any scheme other than HTTP or HTTPS is refused.
        assertEquals("Client JAR URL must use HTTP or HTTPS.", failure("ftp://127.0.0.1/launcher.properties"));
    }
}
