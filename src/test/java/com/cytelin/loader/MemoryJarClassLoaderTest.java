/*
 * Tests MemoryJarClassLoader.stream, which downloads a JAR over HTTP into memory, against a
 * loopback server that serves whatever the tests put into the files map. jar() builds archives in
 * memory, so each case states its own manifest and entries. The checks cover resources served
 * under the memoryjar URL protocol, the choice among multi-release entries, and the specific
 * IOException messages for Class-Path dependencies, bodies that are not JARs, and 404s. files(...)
 * is also the handler that ClientStreamTest uses.
 */
package com.cytelin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemoryJarClassLoaderTest {
    /**
     * A concurrent map, because tests put entries on their own thread while the server's thread
     * reads them.
     */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String base;

    /** Serves the files by path; any other path answers 404 and is counted as missing. */
    static HttpHandler files(Map<String, byte[]> files, AtomicInteger missing) {
        return exchange -> {
            // Looked up by path only, so any query string is ignored.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) missing.incrementAndGet();
            // A missing file gets -1, which means no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            // Closing ends the exchange after the body is written.
            exchange.close();
        };
    }

    @BeforeAll
    static void serve() throws IOException {
        server = LoaderTest.serve(files(files, new AtomicInteger()));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** A JAR with the given manifest attributes, then name and content pairs. */
    static byte[] jar(String[] attributes, String... entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Attributes come as name and value pairs; an odd-length array throws
        // ArrayIndexOutOfBoundsException.
        for (int index = 0; index < attributes.length; index += 2) {
            manifest.getMainAttributes().putValue(attributes[index], attributes[index + 1]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            for (int index = 0; index < entries.length; index += 2) {
                // Entry content is written as UTF-8 text, so game/Main.class holds no real
                // bytecode; the tests only read resources from these archives.
                out.putNextEntry(new JarEntry(entries[index]));
                out.write(entries[index + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after the try block has closed the JarOutputStream, which writes out the end
        // of the archive.
        return bytes.toByteArray();
    }

    private static String read(URL resource) throws IOException {
        try (InputStream in = resource.openStream(); Scanner text = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream; on an empty stream it throws NoSuchElementException.
            return text.useDelimiter("\\A").next();
        }
    }

    private static String failure(String path) {
        // The progress callback ignores the total it is given.
        return assertThrows(IOException.class, () -> MemoryJarClassLoader.stream(base + path, total -> {}))
                .getMessage();
    }

    @Test
    void servesResourcesAndPicksTheFittingMultiReleaseEntry() throws IOException {
        // res/version.txt exists as a base copy and under versions 9 and 999; the test expects
        // 'nine', so the entry for 999, newer than the running Java, must be skipped, and 9 must
        // be chosen over the base copy.
        files.put("/release.jar", jar(new String[] {"Multi-Release", "true"},
                "game/Main.class", "not run", "res/data.txt", "hello",
                "res/version.txt", "base", "META-INF/versions/9/res/version.txt", "nine",
                "META-INF/versions/999/res/version.txt", "future"));
        try (MemoryJarClassLoader loader = MemoryJarClassLoader.stream(base + "/release.jar", total -> {})) {
            URL data = loader.getResource("res/data.txt");
            // The memoryjar protocol shows that the resource comes from the in-memory copy and not
            // from a file or jar URL.
            assertEquals("memoryjar", data.getProtocol());
            assertEquals("hello", read(data));
            assertEquals("nine", read(loader.getResource("res/version.txt")));
        }
    }

    @Test
    void refusesDependenciesNonJarsAndMissingFiles() throws IOException {
        // The Class-Path attribute alone is enough for a refusal, whatever the entries hold.
        files.put("/dependent.jar", jar(new String[] {"Class-Path", "lib/other.jar"}, "game/Main.class", "x"));
        files.put("/page.html", "<html>not a jar</html>".getBytes(StandardCharsets.UTF_8));
        assertEquals("The client must be a self-contained JAR; manifest Class-Path dependencies are not fetched.",
                failure("/dependent.jar"));
        // The HTML body holds no client classes and is refused as not a JAR.
        assertEquals("The URL did not return a JAR containing client classes.", failure("/page.html"));
        // The path is absent from the map, so the server answers 404.
        assertEquals("Client JAR request returned HTTP 404.", failure("/missing.jar"));
    }
}
