/*
 * Downloads a JAR over HTTP or HTTPS and turns it into a class loader that serves classes and
 * resources entirely from memory. stream follows redirects by hand, counts bytes against size
 * limits, unpacks each entry into a name-to-bytes map (choosing multi-release variants for the
 * running JVM), and hands that map to the private constructor. findClass, findResource and the
 * custom memoryjar URL handler all read that same map, and classesContaining scans it for byte
 * markers. close empties the map, after which lookups find nothing.
 */
package com.cytelin.loader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.LongConsumer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

final class MemoryJarClassLoader extends ClassLoader implements Closeable {
    /**
     * Keyed by slash-separated entry path such as com/a/B.class, after any META-INF/versions/N/
     * prefix has been stripped.
     */
    private final Map<String, byte[]> entries;
    private final URL root;
    private final ProtectionDomain domain;
    /**
     * Main-Class value from the manifest, or null when the JAR had no manifest or no such
     * attribute.
     */
    private final String mainClass;

    private MemoryJarClassLoader(Map<String, byte[]> entries, String mainClass)
            throws MalformedURLException {
        // Delegation goes to the parent of the loader that defined Loader, not to that loader
        // itself, so that loader's own class path is skipped when this loader delegates.
        super(Loader.class.getClassLoader().getParent());
        // Iteration in classesContaining must hold this map's lock, as synchronizedMap requires.
        this.entries = Collections.synchronizedMap(entries);
        this.mainClass = mainClass;
        // Resources are served straight from the in-memory entries under a unique root URL.
        root = new URL(null, "memoryjar:/" + UUID.randomUUID() + "/",
                new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(final URL url) {
                        return new URLConnection(url) {
                            @Override
                            public void connect() { connected = true; }

                            @Override
                            public InputStream getInputStream() throws IOException {
                                String path;
                                try {
                                    // toURI().getPath() decodes percent escapes, undoing the
                                    // encoding findResource applies, so a name with spaces maps
                                    // back to its map key.
                                    path = url.toURI().getPath();
                                } catch (final URISyntaxException error) {
                                    throw new IOException(error);
                                }
                                // Strips the root path: for root /ID/ and path /ID/img/a b.png the
                                // key becomes img/a b.png.
                                final String name = path.substring(MemoryJarClassLoader.this.root.getPath().length());
                                final byte[] bytes = MemoryJarClassLoader.this.entries.get(name);
                                // Unknown names, and every name after close, fail like an absent
                                // file.
                                if (bytes == null) throw new FileNotFoundException(name);
                                connect();
                                return new ByteArrayInputStream(bytes);
                            }
                        };
                    }
                });
        // Every class defined here gets this domain, so its code source location reports the
        // memoryjar root; no certificates or principals are attached.
        domain = new ProtectionDomain(
                new CodeSource(root, (Certificate[]) null), null, this, null);
    }

    /**
     * Returns a loader holding every usable entry of the JAR at address; progress receives the
     * running count of downloaded compressed bytes, and interrupting the calling thread aborts
     * with CancellationException at the next check.
     */
    static MemoryJarClassLoader stream(final String address,
                                       final LongConsumer progress) throws IOException {
        URL url = httpUrl(address);
        HttpURLConnection connection = null;
        try {
            // Redirects are followed manually so each hop can be scheme-checked and counted.
            int redirects = 0;
            while (true) {
                checkCancelled();
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Cache-Control", "no-store");
                connection.setRequestProperty("Accept",
                        "application/java-archive, application/octet-stream");
                final int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    // Post-increment means five redirects are followed and the sixth throws.
                    if (redirects++ >= 5) {
                        throw new IOException("Too many client JAR redirects.");
                    }
                    final String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Client redirect has no Location header.");
                    // A relative Location is resolved against the current URL, then httpUrl
                    // rejects any non-HTTP scheme.
                    final URL next = httpUrl(new URL(url, location).toString());
                    // An https hop may only lead to https, while http may move up to https.
                    if (url.getProtocol().equals("https")
                            && !next.getProtocol().equals("https")) {
                        throw new IOException("Client redirect downgraded HTTPS to HTTP.");
                    }
                    // Disconnect and clear before looping so the finally block does not disconnect
                    // this connection again and the old one is not left open.
                    connection.disconnect();
                    connection = null;
                    url = next;
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Client JAR request returned HTTP " + status + ".");
                }
                // Rejects early when the server declares more than 128 MiB; an absent length reads
                // as -1, so the counting stream below still enforces the limit on the bytes
                // actually received.
                if (connection.getContentLengthLong() > 128 * 1024 * 1024) {
                    throw new IOException("Client JAR exceeds the 128 MiB stream limit.");
                }
                try (InputStream input = new BufferedInputStream(
                        new FilterInputStream(connection.getInputStream()) {
                            // Compressed bytes read so far from the network.
                            private long count;

                            // Called after every read; non-positive sizes, such as the -1 returned
                            // at end of stream, neither count nor report progress.
                            private void received(final int size) throws IOException {
                                checkCancelled();
                                if (size > 0) {
                                    count += size;
                                    if (count > 128 * 1024 * 1024) {
                                        throw new IOException("Client JAR exceeds the 128 MiB stream limit.");
                                    }
                                    progress.accept(count);
                                }
                            }

                            @Override
                            public int read() throws IOException {
                                final int value = super.read();
                                // End of stream (-1) counts as zero bytes.
                                received(value < 0 ? 0 : 1);
                                return value;
                            }

                            @Override
                            public int read(final byte[] bytes, final int offset,
                                            final int length) throws IOException {
                                // The result, including -1, is passed through unchanged after
                                // counting.
                                final int count = in.read(bytes, offset, length);
                                received(count);
                                return count;
                            }
                        });
                     JarInputStream jar = new JarInputStream(input)) {
                    // JarInputStream consumes META-INF/MANIFEST.MF itself and does not return it
                    // from getNextJarEntry, which is why it is written back into the map after the
                    // loop.
                    final Manifest manifest = jar.getManifest();
                    // A blank Class-Path is tolerated; any listed dependency fails the whole load
                    // because only this one JAR is read.
                    if (manifest != null && manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH) != null) {
                        final String dependencies = manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH).trim();
                        if (!dependencies.isEmpty()) {
                            throw new IOException("The client must be a self-contained JAR; "
                                    + "manifest Class-Path dependencies are not fetched.");
                        }
                    }
                    // Versioned entries are only honoured when the manifest declares
                    // Multi-Release: true.
                    final boolean multiRelease = manifest != null
                            && "true".equalsIgnoreCase(manifest.getMainAttributes()
                            .getValue("Multi-Release"));
                    final String version = System.getProperty("java.specification.version", "8");
                    // Maps the old-style 1.8 to 8 and keeps 11 or 17 as is; a missing property is
                    // treated as 8.
                    final int runtime = Integer.parseInt(version.startsWith("1.") ? version.substring(2) : version);
                    final Map<String, byte[]> entries = new HashMap<>();
                    // Version each kept entry came from, 0 for the base location, used to keep the
                    // highest applicable variant.
                    final Map<String, Integer> versions = new HashMap<>();
                    long expanded = 0;
                    int entryCount = 0;
                    final byte[] buffer = new byte[16 * 1024];
                    JarEntry entry;
                    while ((entry = jar.getNextJarEntry()) != null) {
                        checkCancelled();
                        // Directories count toward the 100,000 entry cap too.
                        if (++entryCount > 100_000) throw new IOException("Too many entries in the client JAR.");
                        if (entry.isDirectory()) continue;
                        String name = entry.getName();
                        int selectedVersion = 0;
                        // Multi-release entries replace the base entry when their version fits the running JVM.
                        if (name.startsWith("META-INF/versions/")) {
                            if (!multiRelease) continue;
                            // Index 18 is the length of META-INF/versions/; for
                            // META-INF/versions/11/com/a/B.class the separator is at 20, the
                            // version is 11 and the key becomes com/a/B.class.
                            final int separator = name.indexOf('/', 18);
                            // Files lying directly in META-INF/versions/ have no version folder
                            // and are skipped.
                            if (separator < 0) continue;
                            try {
                                selectedVersion = Integer.parseInt(name.substring(18, separator));
                            } catch (final NumberFormatException ignored) {
                                continue;
                            }
                            // Folders below 9 or above the running release are ignored, so on Java
                            // 11 a versions/17 class never replaces the base one.
                            if (selectedVersion < 9 || selectedVersion > runtime) continue;
                            name = name.substring(separator + 1);
                        }
                        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        int count;
                        while ((count = jar.read(buffer)) != -1) {
                            checkCancelled();
                            expanded += count;
                            // Two caps: 512 MiB summed over all entries read, including ones later
                            // discarded, and 64 MiB for any single entry.
                            if (expanded > 512L * 1024 * 1024 || bytes.size() + count > 64 * 1024 * 1024) {
                                throw new IOException("Expanded client JAR exceeds the memory limits.");
                            }
                            bytes.write(buffer, 0, count);
                        }
                        // Keeps the highest version per name regardless of entry order; a base
                        // entry (version 0) arriving after a versioned one is dropped, and a
                        // repeated name at the same version keeps the first copy.
                        if (versions.containsKey(name) && selectedVersion <= versions.get(name)) continue;
                        entries.put(name, bytes.toByteArray());
                        versions.put(name, selectedVersion);
                    }
                    // Rejects archives that yield no class files, whatever else they contain.
                    if (entries.keySet().stream().noneMatch(entryName -> entryName.endsWith(".class"))) {
                        throw new IOException("The URL did not return a JAR containing client classes.");
                    }
                    // Re-serialises the parsed manifest so the manifest resource can be read; the
                    // bytes are Manifest.write output, not necessarily the file as downloaded.
                    if (manifest != null) {
                        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        manifest.write(bytes);
                        entries.put("META-INF/MANIFEST.MF", bytes.toByteArray());
                    }
                    return new MemoryJarClassLoader(entries, manifest == null ? null
                            : manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
                }
            }
        } finally {
            // Covers every exit, including exceptions and the return from inside the
            // try-with-resources.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Trims the address and accepts only http or https; a malformed string throws
     * MalformedURLException, itself an IOException.
     */
    static URL httpUrl(final String address) throws IOException {
        final URL url = new URL(address.trim());
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
            throw new IOException("Client JAR URL must use HTTP or HTTPS.");
        }
        return url;
    }

    /**
     * Reads the interrupt flag without clearing it and throws an unchecked exception, so callers
     * must handle it separately from IOException.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("Client stream cancelled.");
    }

    String mainClass() { return mainClass; }

    /**
     * Returns sorted binary names of class entries whose raw bytes contain every given string's
     * UTF-8 bytes; com/a/B.class becomes com.a.B by dropping the six-character .class suffix. With
     * no names, every class matches.
     */
    List<String> classesContaining(final String... names) {
        final List<String> matches = new ArrayList<>();
        final byte[][] markers = new byte[names.length][];
        for (int i = 0; i < names.length; i++) markers[i] = names[i].getBytes(StandardCharsets.UTF_8);
        // Holds the map's own lock so close or other access cannot change it mid-iteration.
        synchronized (entries) {
            for (final Map.Entry<String, byte[]> entry : entries.entrySet()) {
                if (!entry.getKey().endsWith(".class")) continue;
                boolean match = true;
                for (final byte[] marker : markers) {
                    if (!contains(entry.getValue(), marker)) { match = false; break; }
                }
                if (match) matches.add(entry.getKey().substring(
                        0, entry.getKey().length() - 6).replace('/', '.'));
            }
        }
        Collections.sort(matches);
        return matches;
    }

    /**
     * Naive byte search; an empty marker matches at index 0, and a marker longer than the array
     * never matches because the loop does not run.
     */
    private static boolean contains(final byte[] bytes, final byte[] marker) {
        for (int index = 0; index <= bytes.length - marker.length; index++) {
            boolean match = true;
            for (int offset = 0; offset < marker.length; offset++) {
                if (bytes[index + offset] != marker[offset]) { match = false; break; }
            }
            if (match) return true;
        }
        return false;
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        // Binary name com.a.B is looked up as com/a/B.class; after close the map is empty, so
        // every lookup fails here.
        final byte[] bytes = entries.get(name.replace('.', '/') + ".class");
        if (bytes == null) throw new ClassNotFoundException(name + " is not bundled in the streamed client JAR.");
        final int separator = name.lastIndexOf('.');
        // Default-package names (no dot, or a leading dot) get no Package; others define it once,
        // with no spec or sealing data.
        if (separator > 0) {
            final String packageName = name.substring(0, separator);
            if (getPackage(packageName) == null) definePackage(packageName, null, null, null,
                    null, null, null, null);
        }
        return defineClass(name, bytes, 0, bytes.length, domain);
    }

    @Override
    protected URL findResource(final String name) {
        // Only exact keys resolve; directories were never stored, so a folder name returns null.
        if (!entries.containsKey(name)) return null;
        try {
            // The multi-argument URI constructor percent-encodes characters such as spaces, and
            // resolving against root keeps the memoryjar handler, whose getInputStream decodes the
            // path again.
            return new URL(root, new URI(null, null, name, null).toASCIIString());
        } catch (final MalformedURLException | URISyntaxException failure) {
            return null;
        }
    }

    @Override
    protected Enumeration<URL> findResources(final String name) {
        final URL resource = findResource(name);
        // A name has at most one entry, so this yields zero or one URL from this loader.
        return Collections.enumeration(resource == null ? Collections.emptyList()
                : Collections.singletonList(resource));
    }

    @Override
    public void close() { entries.clear(); }
}
