/*
 * Holds the UI helpers that the launcher tests share and checks that the sidebar's notes,
 * screenshots and toggles are kept across a close. The helpers are a depth-first component search,
 * button lookup by text or tooltip, polling on the event thread, opening a frame on a temporary
 * data directory, and reading the frame's private loading title. open() points the
 * cytelin.loaderData system property at the directory and saves settings there before the frame is
 * built, so every LauncherState created afterwards reads and writes the same files. UI work goes
 * through SwingUtilities.invokeAndWait, so assertions see finished event-thread work.
 */
package com.cytelin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameFrameTest {
    @TempDir
    Path data;

    /** Depth-first search of a component tree for the first match. */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        // Each child is tested before the search descends into it, so a matching container wins
        // over matches inside it; siblings are visited in getComponents() order.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) return found;
            }
        }
        // Null when nothing matches, including for a container with no children.
        return null;
    }

    static AbstractButton button(Container root, String textOrTip) {
        // Matches either the text or the tooltip, so a button that carries only a tooltip is found
        // the same way.
        return find(root, AbstractButton.class, button -> textOrTip.equals(button.getText())
                || textOrTip.equals(button.getToolTipText()));
    }

    /** Polls on the event thread until the condition holds, for up to the given seconds. */
    static void await(int seconds, Callable<Boolean> condition) throws Exception {
        // 1000L keeps seconds * 1000 in long arithmetic; with seconds of 0 the loop never runs and
        // the call fails at once.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
            // A one-element array lets the lambda running on the event thread hand its result back
            // to this thread.
            boolean[] met = {false};
            SwingUtilities.invokeAndWait(() -> {
                // An exception from the condition counts as not met, so a condition may
                // dereference a lookup that is still null while the UI is being built.
                try { met[0] = condition.call(); } catch (Exception error) { met[0] = false; }
            });
            if (met[0]) return;
            // 100 ms between polls, so a 5-second wait makes roughly 50 checks.
            Thread.sleep(100);
        }
        fail("condition not met within " + seconds + " s");
    }

    /** A frame as Loader opens it, with confirm on exit switched off in the stored settings. */
    static GameFrame open(Path data, Properties config) throws Exception {
        // A process-wide setting: every later LauncherState, including the frame's, resolves its
        // files under this directory until another test changes it.
        System.setProperty("cytelin.loaderData", data.toString());
        LauncherState stored = new LauncherState();
        // Saved before the frame exists, so that closing the frame in a test raises no
        // confirmation prompt.
        stored.set("confirmExit", false);
        stored.save();
        GameFrame[] frame = new GameFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame[0] = new GameFrame(config, new LoaderSettings());
                frame[0].showWindow();
            } catch (Exception error) {
                // Checked exceptions cannot leave the Runnable; invokeAndWait rethrows this one
                // wrapped in an InvocationTargetException.
                throw new IllegalStateException(error);
            }
        });
        return frame[0];
    }

    static String loadingTitle(GameFrame frame) throws ReflectiveOperationException {
        // Reflection is needed because the field is private; if GameFrame renames it, this throws
        // NoSuchFieldException.
        Field title = GameFrame.class.getDeclaredField("loadingTitle");
        title.setAccessible(true);
        return (String) title.get(frame);
    }

    @Test
    void keepsSidebarSettingsNotesAndScreenshots() throws Exception {
        GameFrame frame = open(data, new Properties());
        // An empty Properties has no client.jarUrl, and that gives this title.
        assertEquals("Client not configured", loadingTitle(frame));
        SwingUtilities.invokeAndWait(() -> {
            button(frame.getContentPane(), "Take screenshot").doClick();
            button(frame.getContentPane(), "Always on top").doClick();
            // The first text area in the frame is taken to be the notes area.
            find(frame.getContentPane(), JTextArea.class, area -> true).setText("buy runes");
            button(frame.getContentPane(), "Toggle sidebar (Ctrl+B)").doClick();
        });
        Path notes = data.resolve("notes.txt");
        // The file is polled for, up to 5 seconds, before its content is read.
        await(5, () -> Files.exists(notes));
        assertEquals("buy runes", new String(Files.readAllBytes(notes), StandardCharsets.UTF_8));
        try (Stream<Path> shots = Files.list(data.resolve("screenshots"))) {
            assertTrue(shots.anyMatch(file -> file.toString().endsWith(".png")));
        }
        // Sends WINDOW_CLOSING as a window manager would; with confirmExit stored as false, the
        // frame must dispose itself without asking.
        SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertFalse(frame.isDisplayable());
        // A fresh LauncherState reads back what closing saved: the sidebar toggled shut,
        // always-on-top switched on, and the frame's width.
        LauncherState reread = new LauncherState();
        assertFalse(reread.flag("sidebar.open", true));
        assertTrue(reread.flag("alwaysOnTop", false));
        assertEquals(frame.getWidth(), reread.number("window.width", -1));
    }
}
