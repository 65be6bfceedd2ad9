/*
 * Runs the launcher frame against client.jar, which a loopback HTTP server shared by the whole
 * class serves from target/stubs/www, and checks streaming, parameter passing, retry after a
 * failed download, and drawing once the client gets a size. serve() must run first, because every
 * test builds its jar URL from base, and stop() shuts the server down afterwards. The helpers
 * config, started and close are also used by PrivateChatTest and VoiceChatTest to open a frame,
 * wait for the client and dispose of it on the event thread. missingRequests counts requests for
 * absent paths, and the retry test compares it before and after clicking Retry.
 */
package com.cytelin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Streams the stand-in client.jar (built into target/stubs/www) into the frame, as Loader starts it. */
class ClientStreamTest {
    /**
     * Resolved against the working directory; if the file is absent, Files.readAllBytes in serve()
     * throws and no test in this class runs.
     */
    static final Path CLIENT_JAR = Paths.get("target", "stubs", "www", "client.jar");
    /**
     * Static because the handler is made once in serve() and outlives each test; it grows on every
     * request for any path other than /client.jar.
     */
    private static final AtomicInteger missingRequests = new AtomicInteger();
    private static HttpServer server;
    private static String base;
    @TempDir
    Path data;

    @BeforeAll
    static void serve() throws IOException {
        // Only /client.jar is in the map, so any other path answers 404 and increments
        // missingRequests.
        server = LoaderTest.serve(MemoryJarClassLoaderTest.files(
                Collections.singletonMap("/client.jar", Files.readAllBytes(CLIENT_JAR)), missingRequests));
        // The server binds a free loopback port, so the port is read back from the running server
        // rather than chosen here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Builds the smallest configuration the frame needs: the jar URL plus the host and port handed
     * to the client as parameters.
     */
    static Properties config(String jarUrl, int port) {
        Properties config = new Properties();
        config.setProperty("client.jarUrl", jarUrl);
        config.setProperty("client.param.host", "127.0.0.1");
        config.setProperty("client.param.port", String.valueOf(port));
        return config;
    }

    /** Waits for "Client started" and returns the client's applet in the viewport. */
    static Applet started(GameFrame frame) throws Exception {
        // Polls on the event thread for up to 20 seconds, because this label is the signal that
        // streaming and starting have finished.
        GameFrameTest.await(20, () -> GameFrameTest.find(frame.getContentPane(), JLabel.class,
                label -> "Client started".equals(label.getText())) != null);
        // Returns null if no showing Applet is in the content pane.
        return GameFrameTest.find(frame.getContentPane(), Applet.class, Applet::isShowing);
    }

    static void close(GameFrame frame) throws Exception {
        // invokeAndWait makes sure the frame is disposed by the time close returns, so the next
        // test starts without it.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** Waits for the modal "client loading failed" dialog and dismisses it. */
    private static void dismissFailure() throws Exception {
        // Scans every top-level window, because the dialog is separate from the frame's component
        // tree; it is disposed as soon as it is found, so a later call waits for a fresh failure.
        GameFrameTest.await(10, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && ((JDialog) window).getTitle().endsWith("client loading failed")) {
                    window.dispose();
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    void streamsAndStartsTheClientWithItsParameters() throws Exception {
        // Port 45678 is arbitrary; it is read back from the client's own class below to prove the
        // parameter arrived.
        GameFrame frame = GameFrameTest.open(data, config(base + "/client.jar", 45678));
        Applet client = started(frame);
        // The client's class must come from the in-memory loader and not from the test class path.
        assertTrue(client.getClass().getClassLoader() instanceof MemoryJarClassLoader);
        // Configuration is loaded through the client's loader, because the test cannot name that
        // class directly.
        assertEquals(45678, client.getClass().getClassLoader().loadClass("com.simplicity.Configuration")
                .getField("PORT").getInt(null));
        // Ctrl+Shift+S while the client has the keyboard captures its viewport.
        SwingUtilities.invokeAndWait(() -> client.dispatchEvent(new KeyEvent(client, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK,
                KeyEvent.VK_S, KeyEvent.CHAR_UNDEFINED)));
        // Exactly one file must appear, so one key press makes one screenshot.
        GameFrameTest.await(5, () -> Files.isDirectory(data.resolve("screenshots"))
                && data.resolve("screenshots").toFile().list().length == 1);
        close(frame);
    }

    @Test
    void aFailedStreamOffersRetryWhichStreamsAgain() throws Exception {
        // missing.jar is not in the server's map, so the download gets 404 and the frame shows its
        // failure dialog.
        GameFrame frame = GameFrameTest.open(data, config(base + "/missing.jar", 43594));
        dismissFailure();
        assertEquals("Client could not load", GameFrameTest.loadingTitle(frame));
        // Read after the first failure so that the comparison counts only the retry's request.
        int requests = missingRequests.get();
        SwingUtilities.invokeAndWait(() -> {
            // Lookup, visibility check and click run in one event-thread task, so the state that
            // is checked is the state that is clicked.
            assertTrue(GameFrameTest.button(frame.getContentPane(), "Retry client").isVisible());
            GameFrameTest.button(frame.getContentPane(), "Retry client").doClick();
        });
        dismissFailure();
        // One more 404 proves that Retry streamed again rather than reusing the failed result.
        assertEquals(requests + 1, missingRequests.get());
        close(frame);
    }

    /** A client whose redraw hook draws into the graphics field that ClientSurface installs. */
    public static final class DrawingClient extends Canvas {
        /**
         * Public so that ClientSurface can set it from outside; it stays null until the surface
         * installs it.
         */
        public Graphics graphics;
        /**
         * Counts redraw calls; the test waits for this to exceed zero.
         */
        int draws;

        public void raiseWelcomeScreen() {
            graphics.fillRect(0, 0, 1, 1);
            draws++;
        }
    }

    @Test
    void aClientShownWithoutASizeIsDrawnOnceItGetsOne() throws Exception {
        DrawingClient client = new DrawingClient();
        JFrame frame = new JFrame();
        ClientSurface surface = new ClientSurface(client);
        SwingUtilities.invokeAndWait(() -> {
            // With a null layout the client keeps a 0 by 0 size until setSize, so the surface
            // starts while the client has no size.
            frame.setLayout(null);
            frame.add(client);
            frame.setSize(200, 200);
            frame.setVisible(true);
            surface.start();
        });
        // Sizing happens in a later event-thread task, after start(), which is the change the
        // surface must react to by drawing.
        SwingUtilities.invokeAndWait(() -> client.setSize(50, 50));
        GameFrameTest.await(5, () -> client.draws > 0);
        SwingUtilities.invokeAndWait(() -> {
            // The surface is stopped before the frame it draws into is disposed.
            surface.stop();
            frame.dispose();
        });
    }
}
