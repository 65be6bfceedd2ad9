/*
 * Starts the server from target/stubs/server as a separate Java process, giving it the web root,
 * an HTTP port and a game port. Whole launchers are then driven through Player, which opens a
 * GameFrame on the served client.jar, types a name and waits for the client's loggedIn field. The
 * first test covers proximity chat between two players: speech-to-text lines, muting through the
 * nearby list, the mute file on disk, and a new launcher for the same account restoring the mute.
 * The second covers VoiceControls.Identity equality and how ClientVoiceBridge derives an identity
 * from the client's fields by reflection. PrivateChatTest shares startServer and the Player
 * helpers.
 */
package com.cytelin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Players in GameFrames that stream the stand-in client.jar from the stand-in server, run as a process. */
class VoiceChatTest {
    /**
     * A child process, destroyed once all tests have run.
     */
    private static Process server;
    /**
     * Static so that Player and PrivateChatTest can build addresses once startServer has picked
     * the ports.
     */
    static int httpPort, gamePort;
    @TempDir
    Path data;

    @BeforeAll
    static void startServer() throws IOException {
        httpPort = freePorts(1);
        // Three consecutive ports from gamePort on are checked free, but only gamePort itself is
        // passed to the server.
        gamePort = freePorts(3);
        // Uses the java binary of the running JVM; redirectErrorStream merges stderr into stdout,
        // so reading one stream sees both.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/stubs/server", "StandInServer", "target/stubs/www",
                String.valueOf(httpPort), String.valueOf(gamePort)).redirectErrorStream(true).start();
        // The server prints its one line once every port listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterAll
    static void stopServer() {
        // destroy() asks the process to end and does not wait for it.
        server.destroy();
    }

    /** A port with the next count - 1 ports free too, on loopback. */
    private static int freePorts(int count) {
        // Picks a random start in 20000 to 59999, so that parallel runs rarely collide, and loops
        // until a free run of ports is found.
        while (true) {
            int port = ThreadLocalRandom.current().nextInt(20000, 60000);
            try {
                for (int index = 0; index < count; index++) {
                    // Each port is bound and closed at once, so it is only known to be free at the
                    // time of the check; any failed bind starts over from a new random port.
                    new ServerSocket(port + index, 1, InetAddress.getLoopbackAddress()).close();
                }
                return port;
            } catch (IOException taken) {
                // Try another.
            }
        }
    }

    static String uniqueName(String prefix) {
        // Appends a number from 0 to 99999, so two calls can still give the same name, though
        // rarely.
        return prefix + ThreadLocalRandom.current().nextInt(100000);
    }

    /** A launcher whose client has logged in under the given name. */
    static final class Player {
        final String name;
        final GameFrame frame;
        final Applet client;

        Player(Path data, String name) throws Exception {
            this.name = name;
            // Same configuration as in ClientStreamTest, pointed at the server's HTTP and game
            // ports.
            frame = GameFrameTest.open(data, ClientStreamTest.config("http://127.0.0.1:" + httpPort + "/client.jar", gamePort));
            client = ClientStreamTest.started(frame);
            // The name followed by Enter logs in; the constructor returns only once loggedIn is
            // true, or await fails after 10 seconds.
            type(name + "\n");
            // Read by reflection, because the client class exists only in the in-memory loader.
            GameFrameTest.await(10, () -> client.getClass().getField("loggedIn").getBoolean(client));
        }

        /** Keys as the player types them into the client; a newline is Enter. */
        void type(String text) throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                for (char key : text.toCharArray()) {
                    // Enter goes as KEY_PRESSED with VK_ENTER, and every other character as
                    // KEY_TYPED with an undefined key code and the character itself.
                    client.dispatchEvent(key == '\n'
                            ? new KeyEvent(client, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')
                            : new KeyEvent(client, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key));
                }
            });
        }

        void click(String checkbox) throws Exception {
            // Finds the checkbox by its text anywhere in this player's content pane.
            SwingUtilities.invokeAndWait(() -> GameFrameTest.find(frame.getContentPane(), JCheckBox.class,
                    box -> checkbox.equals(box.getText())).doClick());
        }

        /** The lines of the client's chat box. */
        List<String> chat() throws ReflectiveOperationException {
            // The field is private and is read by reflection; the copy is made while holding the
            // client's lock and returned as a new list, so later chat lines do not alter it.
            Field chat = client.getClass().getDeclaredField("chat");
            chat.setAccessible(true);
            synchronized (client) {
                return ((List<?>) chat.get(client)).stream().map(String::valueOf).collect(Collectors.toList());
            }
        }

        /** The first match in a showing window of the given title. */
        static <T extends Component> T inWindow(String title, Class<T> type, Predicate<T> match) {
            // A frame is searched only while it is showing and only if its title is exactly equal.
            for (Frame window : Frame.getFrames()) {
                T found = window.isShowing() && window.getTitle().equals(title)
                        ? GameFrameTest.find(((JFrame) window).getContentPane(), type, match) : null;
                if (found != null) return found;
            }
            return null;
        }

        /** The nearby window, of either player, whose list shows a line starting with the given text. */
        static JFrame nearbyWindow(String line) {
            // The nearby windows of both players share this title, so the text of a row decides
            // which window is returned.
            for (Frame window : Frame.getFrames()) {
                if (window.isShowing() && window.getTitle().equals("Nearby Proximity Chat") && listed(GameFrameTest.find(
                        ((JFrame) window).getContentPane(), JList.class, list -> true), line) >= 0) return (JFrame) window;
            }
            return null;
        }

        /**
         * Null when no nearby window lists the line.
         */
        static JList<?> nearbyList(String line) {
            JFrame window = nearbyWindow(line);
            return window == null ? null : GameFrameTest.find(window.getContentPane(), JList.class, list -> true);
        }

        static int listed(JList<?> list, String line) {
            // Matches by prefix, so status text after the name, such as '  •  Proximity chat on',
            // does not stop the match; returns -1 when no row matches.
            for (int index = 0; index < list.getModel().getSize(); index++) {
                if (String.valueOf(list.getModel().getElementAt(index)).startsWith(line)) return index;
            }
            return -1;
        }

        /** Selects the other player's row in the nearby list and picks a menu item on it. */
        void nearbyMenu(Player other, String item) throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                JList<?> nearby = nearbyList(other.name);
                // The row is selected first, so that the popup's action applies to it.
                nearby.setSelectedIndex(listed(nearby, other.name));
                GameFrameTest.find(nearby.getComponentPopupMenu(), JMenuItem.class,
                        menu -> item.equals(menu.getText())).doClick();
            });
        }
    }

    @Test
    void playersNearbyHearTranscribeAndMuteEachOther() throws Exception {
        Player ann = new Player(data.resolve("ann"), uniqueName("ann")), ben = new Player(data.resolve("ben"), uniqueName("ben"));
        Path mutes = Paths.get("data", "punishments", "proximity", "muted", ann.name.toLowerCase(Locale.ROOT) + ".json");
        try {
            ann.click("ProxChat");
            // ProxChat joins and S-2-T turns on transcription; only ann transcribes, so ben's
            // speech shows in ann's chat as [S-2-T] lines.
            ann.click("S-2-T");
            ben.click("ProxChat");
            // The status suffix shows that ann's list sees ben with proximity chat on.
            GameFrameTest.await(10, () -> Player.nearbyList(ben.name + "  •  Proximity chat on") != null
                    && Player.nearbyList(ann.name) != null);
            ben.type("hello ann\n");
            GameFrameTest.await(10, () -> ann.chat().contains("[S-2-T] hello ann"));

            ann.nearbyMenu(ben, "Mute selected player");
            // The speaker id is the hash of the lowercased name and is the value written to the
            // mute file.
            int benId = ben.name.toLowerCase(Locale.ROOT).hashCode();
            // The exact JSON layout is checked: two-space indent and a trailing newline.
            assertEquals("{\n  \"mutedSpeakerIds\": [" + benId + "]\n}\n", new String(Files.readAllBytes(mutes), "UTF-8"));

            // A new launcher for the same account reads the mute back into its new session.
            ClientStreamTest.close(ann.frame);
            // Waits until ben's client no longer knows ann's speaker id, so the next launcher
            // joins as a new session.
            GameFrameTest.await(10, () -> ben.client.getClass().getMethod("getProximitySpeakerName", int.class)
                    .invoke(ben.client, ann.name.toLowerCase(Locale.ROOT).hashCode()) == null);
            // Same data directory and same name as ann, so this launcher is the same account.
            Player again = new Player(data.resolve("ann"), ann.name);
            again.click("ProxChat");
            again.click("S-2-T");
            // The '(muted)' suffix shows the stored mute was applied to the new session.
            GameFrameTest.await(10, () -> Player.nearbyList(ben.name + "  •  Proximity chat on  (muted)") != null);
            ben.type("while muted\n");
            Thread.sleep(1000); // Loopback delivers it long before.
            again.nearbyMenu(ben, "Unmute selected player");
            ben.type("after unmute\n");
            GameFrameTest.await(10, () -> again.chat().contains("[S-2-T] after unmute"));
            // The line spoken while muted must never reach the chat, even though an unmute
            // followed it.
            assertFalse(again.chat().contains("[S-2-T] while muted"));
            ClientStreamTest.close(again.frame);
        } finally {
            Files.deleteIfExists(mutes);
            // ann's and ben's frames are disposed here as well, so they are closed even when an
            // assertion fails.
            ClientStreamTest.close(ann.frame);
            ClientStreamTest.close(ben.frame);
        }
    }

    @Test
    void identitiesFollowTheAccountAndTheClientState() throws Exception {
        // Arguments are name, host, port and two coordinates.
        VoiceControls.Identity ann = new VoiceControls.Identity("Ann", "127.0.0.1", 40001, 3210, 3207);
        VoiceControls.Identity moved = new VoiceControls.Identity("ANN", "127.0.0.1", 40001, 3290, 3100);
        // 'Ann' and 'ANN' at different coordinates count as the same account, while a different
        // port or null does not.
        assertTrue(ann.sameAccount(moved));
        assertEquals(ann.speakerId, moved.speakerId);
        assertFalse(ann.sameAccount(new VoiceControls.Identity("Ann", "127.0.0.1", 40002, 3210, 3207)));
        assertFalse(ann.sameAccount(null));

        try (MemoryJarClassLoader loader = MemoryJarClassLoader.stream(
                "http://127.0.0.1:" + httpPort + "/client.jar", total -> {})) {
            // The client is constructed from the streamed jar without being started; reflection is
            // needed because its classes live only in the memory loader.
            Component client = (Component) loader.loadClass("com.simplicity.client.Client").getConstructor().newInstance();
            ClientVoiceBridge bridge = new ClientVoiceBridge(client, loader);
            // No identity before login, without a player, or with a blank player name.
            assertNull(bridge.identity());
            client.getClass().getField("loggedIn").setBoolean(client, true);
            assertNull(bridge.identity());
            Constructor<?> player = loader.loadClass("com.simplicity.client.Player")
                    .getDeclaredConstructor(String.class, int.class, int.class);
            player.setAccessible(true);
            Field myPlayer = client.getClass().getField("myPlayer");
            myPlayer.set(client, player.newInstance(" ", 0, 0));
            assertNull(bridge.identity());
            // With these coordinates for the client's Player, the assertions below expect an
            // identity x of 3226 and y of 3207.
            myPlayer.set(client, player.newInstance("Ann", 26 * 128 + 127, 7 * 128));
            // With PORT set to 40000, the identity's port is expected to be 40001.
            loader.loadClass("com.simplicity.Configuration").getField("PORT").setInt(null, 40000);
            VoiceControls.Identity identity = bridge.identity();
            assertEquals(3226, identity.x);
            assertEquals(3207, identity.y);
            assertEquals(40001, identity.port);
            // The derived identity must equal one built directly with the name Ann and port 40001.
            assertTrue(ann.sameAccount(identity));
        }
    }
}
