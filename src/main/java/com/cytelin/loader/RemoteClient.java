/*
 * Instantiates a component class from the streamed JAR and acts as its applet stub and context.
 * The constructor loads and creates the component; start runs the applet's init and start on a
 * background thread in a dedicated thread group, then hands control to the Swing event thread
 * through the ready, status and failure callbacks. close, which runs once, marks the client
 * inactive and tears down the applet, surface, class loader and stored streams on a separate
 * thread. The active flag gates every callback, so nothing is reported after close.
 */
package com.cytelin.loader;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

final class RemoteClient implements AppletStub, AppletContext {
    private final MemoryJarClassLoader loader;
    private final Component component;
    private final Applet applet;
    private final URL source;
    private final Map<String, String> parameters;
    private final Map<String, byte[]> streams = new HashMap<>();
    private final Consumer<String> status;
    private final Consumer<Throwable> failure;
    private final Runnable ready;
    private final ClientSurface surface;
    /**
     * Read from the lifecycle thread, client threads and the event thread, hence volatile.
     */
    private volatile boolean active;
    /**
     * Set and read only under lifecycleLock; tells cleanup whether init was attempted.
     */
    private boolean started;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Serialises init/start with stop/destroy, so teardown waits for startup to finish.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Threads created by the lifecycle thread inherit this group by default, so their uncaught
     * exceptions are logged here and reported to failure on the event thread while still active.
     */
    private final ThreadGroup clientThreads = new ThreadGroup("streamed-client") {
        @Override
        public void uncaughtException(final Thread thread, final Throwable error) {
            System.err.println("Streamed client thread failed: " + thread.getName());
            error.printStackTrace();
            SwingUtilities.invokeLater(() -> {
                if (active) failure.accept(error);
            });
        }
    };

    RemoteClient(final MemoryJarClassLoader loader, final String className,
                 final URL source, final Map<String, String> parameters,
                 final Consumer<String> status,
                 final Consumer<Throwable> failure,
                 final Runnable ready) throws Exception {
        this.loader = loader;
        this.source = source;
        this.parameters = new HashMap<>(parameters);
        this.status = status;
        this.failure = failure;
        this.ready = ready;
        // A blank className falls back to the manifest Main-Class; if both are missing,
        // construction fails.
        final String entry = className.trim().isEmpty() ? loader.mainClass() : className.trim();
        if (entry == null || entry.isEmpty()) {
            throw new IOException("Set clientClass to the client's Applet class.");
        }
        // Loaded without initialising; static initialisers run at the newInstance call below,
        // under the streamed context loader.
        final Class<?> type = Class.forName(entry, false, loader);
        if (!Component.class.isAssignableFrom(type)) {
            throw new IOException(entry + " must extend Applet or AWT/Swing Component. "
                    + "Desktop main() launchers cannot be embedded.");
        }
        // Client code that consults the context class loader during construction sees the streamed
        // JAR; the caller's loader is restored even if construction throws.
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(loader);
            component = (Component) type.getDeclaredConstructor().newInstance();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        applet = component instanceof Applet ? (Applet) component : null;
        // The stub must be set before init so getParameter and getCodeBase work inside it.
        if (applet != null) applet.setStub(this);
        // Keeps Tab and similar keys from being consumed for focus traversal, so the client
        // receives them as key events.
        component.setFocusTraversalKeysEnabled(false);
        surface = new ClientSurface(component);
    }

    Component component() { return component; }

    VoiceControls.Backend voiceControls() throws Exception {
        return new ClientVoiceBridge(component, loader);
    }

    void start() {
        // Set before the thread starts so a close racing with start is seen once the lock is
        // taken.
        active = true;
        final Thread lifecycle = new Thread(clientThreads, () -> {
            try {
                synchronized (lifecycleLock) {
                    // If close already ran, started stays false and cleanup skips stop/destroy on
                    // an applet that was never initialised.
                    if (!active) return;
                    started = true;
                    if (applet != null) {
                        applet.init();
                        // Re-checked because close can clear active while init runs; stop/destroy
                        // still waits for the lock.
                        if (active) applet.start();
                    }
                }
                // Success callbacks are posted to the event thread and dropped if close happened
                // in between.
                if (active) SwingUtilities.invokeLater(() -> {
                    if (active) {
                        ready.run();
                        surface.start();
                        status.accept("Client started");
                        component.requestFocusInWindow();
                    }
                });
            } catch (final Throwable error) {
                // Any Throwable from init or start, errors included, goes to failure unless the
                // client is closing.
                if (active) SwingUtilities.invokeLater(() -> {
                    if (active) failure.accept(error);
                });
            }
        }, "streamed-client-start");
        lifecycle.setContextClassLoader(loader);
        // Daemon, so a stuck init does not keep the JVM alive.
        lifecycle.setDaemon(true);
        lifecycle.start();
    }

    void close() {
        // Only the first call proceeds.
        if (!closed.compareAndSet(false, true)) return;
        active = false;
        // Stopped on the calling thread before teardown is handed off.
        surface.stop();
        final Thread cleanup = new Thread(() -> {
            try {
                synchronized (lifecycleLock) {
                    // stop is followed by destroy even if stop throws.
                    if (applet != null && started) {
                        try {
                            applet.stop();
                        } finally {
                            applet.destroy();
                        }
                    }
                }
            } catch (final Throwable error) {
                error.printStackTrace();
            } finally {
                // Runs even when stop or destroy fails: disposes the surface, empties the loader's
                // entries and drops stored streams.
                surface.dispose();
                loader.close();
                synchronized (streams) { streams.clear(); }
            }
        }, "streamed-client-stop");
        cleanup.setContextClassLoader(loader);
        // Non-daemon, so teardown can finish before the JVM exits.
        cleanup.setDaemon(false);
        cleanup.start();
    }

    @Override public boolean isActive() { return active; }
    @Override public URL getDocumentBase() { return source; }
    @Override public URL getCodeBase() {
        // Resolving . against the document URL gives its directory: a source ending in
        // /game/client.jar yields the URL ending in /game/.
        try { return new URL(source, "."); } catch (final Exception impossible) { return source; }
    }
    @Override public String getParameter(final String name) { return parameters.get(name); }
    @Override public AppletContext getAppletContext() { return this; }
    @Override public void appletResize(final int width, final int height) {
    }

    @Override
    public AudioClip getAudioClip(final URL url) { return Applet.newAudioClip(url); }

    @Override
    public Image getImage(final URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    /**
     * Any name returns the single hosted applet, or null for a non-applet component.
     */
    @Override public Applet getApplet(final String name) { return applet; }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(applet == null
                ? Collections.emptyList(): Collections.singletonList(applet));
    }

    /**
     * The URL is only reported through showStatus and no page is opened; the target variant does
     * the same.
     */
    @Override public void showDocument(final URL url) {
        showStatus("Client requested an external page: " + url);
    }

    @Override public void showDocument(final URL url, final String target) { showDocument(url); }

    /**
     * Posted to the event thread and dropped once the client is inactive.
     */
    @Override public void showStatus(final String message) {
        SwingUtilities.invokeLater(() -> {
            if (active) status.accept(message);
        });
    }

    @Override
    public void setStream(final String key, final InputStream input) throws IOException {
        // A null stream removes the key; otherwise the whole input is copied while holding the
        // lock.
        synchronized (streams) {
            if (input == null) { streams.remove(key); return; }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Exactly 1 MiB is allowed; one byte more throws and leaves any earlier value for
                // the key untouched.
                if (bytes.size() + count > 1024 * 1024) {
                    throw new IOException("Applet stream exceeds 1 MiB.");
                }
                bytes.write(buffer, 0, count);
            }
            streams.put(key, bytes.toByteArray());
        }
    }

    @Override
    public InputStream getStream(final String key) {
        synchronized (streams) {
            final byte[] bytes = streams.get(key);
            // Each call gets a fresh stream over the stored bytes.
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }
    }

    @Override
    public Iterator<String> getStreamKeys() {
        synchronized (streams) {
            // Returns a snapshot, so later setStream calls do not affect an iteration in progress.
            return new ArrayList<>(streams.keySet()).iterator();
        }
    }

}
