/*
 * Tests private voice chat between two launchers, first end to end through the server process that
 * VoiceChatTest starts, then in isolation with a fake session. The first test puts both players in
 * proximity chat, sends an invite from the nearby list, accepts it in the invite window, exchanges
 * one message each way and checks the leave notice. Chat window titles carry the partner's name,
 * so lookups go through VoiceChatTest.Player.inWindow. The second test feeds PrivateChatProtocol
 * packets straight into the control listener that ProximityChatWindows registers on the session.
 * It checks that corrupted, misaddressed and repeated packets add nothing and that nothing reaches
 * the error sink.
 */
package com.cytelin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateChatTest {
    @TempDir
    Path data;

    @BeforeAll
    static void startServer() throws IOException {
        // Shares VoiceChatTest's server process and ports; startServer must have set httpPort and
        // gamePort before any Player is built.
        VoiceChatTest.startServer();
    }

    @AfterAll
    static void stopServer() {
        VoiceChatTest.stopServer();
    }

    private static String messages(String partner) {
        // Takes the first text area in the chat window titled with the partner; if that window is
        // not showing, getText throws, and await counts this as not met.
        return VoiceChatTest.Player.inWindow("Private Voice Chat - " + partner, JTextArea.class, area -> true).getText();
    }

    /** Types a line into the chat window with the partner and sends it. */
    private static void send(String partner, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The text field is filled and Send is clicked in one event-thread task.
            VoiceChatTest.Player.inWindow("Private Voice Chat - " + partner, JTextField.class, field -> true).setText(text);
            VoiceChatTest.Player.inWindow("Private Voice Chat - " + partner, AbstractButton.class,
                    button -> "Send".equals(button.getText())).doClick();
        });
    }

    @Test
    void inviteAcceptChatAndLeave() throws Exception {
        // Random suffixes keep the names apart from those of other runs against the server.
        VoiceChatTest.Player ann = new VoiceChatTest.Player(data.resolve("ann"), VoiceChatTest.uniqueName("ann"));
        VoiceChatTest.Player ben = new VoiceChatTest.Player(data.resolve("ben"), VoiceChatTest.uniqueName("ben"));
        try {
            // Both players join proximity chat before either can appear in the other's nearby
            // list.
            ann.click("ProxChat");
            ben.click("ProxChat");
            // nearbyList searches the nearby windows of both players, so this waits until each
            // name is listed in some window.
            GameFrameTest.await(10, () -> VoiceChatTest.Player.nearbyList(ben.name) != null
                    && VoiceChatTest.Player.nearbyList(ann.name) != null);
            // ann sends ben a private chat invite from her nearby list.
            ann.nearbyMenu(ben, "Private message");
            GameFrameTest.await(10, () -> VoiceChatTest.Player.inWindow("Private voice invite", JLabel.class,
                    label -> "New private chat invite".equals(label.getText())) != null);
            // The window whose list shows ann is ben's, so ben opens his invite list from there.
            SwingUtilities.invokeAndWait(() -> GameFrameTest.button(VoiceChatTest.Player.nearbyWindow(ann.name).getContentPane(),
                    "Private voice invites").doClick());
            SwingUtilities.invokeAndWait(() -> {
                JList<?> invites = VoiceChatTest.Player.inWindow("Private Chat Invites", JList.class, list -> true);
                // ann's pending invite must be the first row before it is selected and accepted.
                assertEquals(0, VoiceChatTest.Player.listed(invites, ann.name + "  •  Pending  •  "));
                invites.setSelectedIndex(0);
                // Actions run through the list's popup menu on the selected row.
                GameFrameTest.find(invites.getComponentPopupMenu(), JMenuItem.class,
                        item -> "Accept invite".equals(item.getText())).doClick();
            });
            // The window titled with ben is ann's, so ann sends this, and it must appear in ben's
            // window prefixed with ann's name.
            send(ben.name, "hello ben");
            GameFrameTest.await(10, () -> messages(ann.name).contains(ann.name + ": hello ben\n"));
            send(ann.name, "hi ann");
            GameFrameTest.await(10, () -> messages(ben.name).contains(ben.name + ": hi ann\n"));
            // Closing ann's window with ben through its Close button ends the chat, and ben's
            // window must then report that ann left.
            SwingUtilities.invokeAndWait(() -> VoiceChatTest.Player.inWindow("Private Voice Chat - " + ben.name,
                    AbstractButton.class, button -> "Close".equals(button.getToolTipText())).doClick());
            GameFrameTest.await(10, () -> messages(ann.name).contains(ann.name + " left the chat "));
        } finally {
            ClientStreamTest.close(ann.frame);
            ClientStreamTest.close(ben.frame);
        }
    }

    @Test
    void ignoresForeignAndRepeatedPackets() throws Exception {
        // ann's speakerId is derived inside Identity and is the address that incoming packets must
        // carry.
        VoiceControls.Identity ann = new VoiceControls.Identity("ann", "127.0.0.1", 40001, 0, 0);
        // Must equal the key that nearbyPlayers returns, so that packets from this id are known as
        // ben.
        int ben = "ben".hashCode();
        @SuppressWarnings("unchecked")
        Consumer<byte[]>[] control = new Consumer[1];
        // Does nothing except report ben as nearby and hand over the control listener.
        VoiceControls.Session session = new VoiceControls.Session() {
            @Override public void setPosition(int x, int y) {}
            @Override public void setPlaybackEnabled(boolean enabled) {}
            @Override public void setTranscriptionEnabled(boolean enabled) {}
            @Override public void setMicrophoneMuted(boolean muted) {}
            @Override public void start() {}
            @Override public Map<Integer, String> nearbyPlayers() { return Collections.singletonMap(ben, "ben"); }
            @Override public void muteSpeaker(int id, boolean muted) {}
            @Override public void setControlListener(Consumer<byte[]> listener) { control[0] = listener; }
            @Override public void sendPrivateControl(byte[] payload) {}
            @Override public void setPrivateChannel(int channel) {}
            @Override public void close() {}
        };
        ProximityChatWindows[] windows = new ProximityChatWindows[1];
        List<Exception> errors = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Any error the windows report is added to errors, which must stay empty.
                windows[0] = new ProximityChatWindows(new JPanel(), session, ann, new HashSet<>(),
                        errors::add, data.resolve("muted.json"));
                windows[0].invitePlayer("ben");
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
        // Two otherwise valid invites from ben are altered below, byte 4 set to 2 and byte 0 to
        // 'X', so they no longer carry the expected header.
        byte[] wrongVersion = PrivateChatProtocol.invite(ben, ann.speakerId, 5), wrongMagic = PrivateChatProtocol.invite(ben, ann.speakerId, 6);
        wrongVersion[4] = 2;
        wrongMagic[0] = 'X';
        // The assertions expect only the first invite numbered 8 and the message addressed to ann
        // to take effect; the altered packets, ann inviting herself, the repeat of invite 8 and
        // the message for another id add nothing.
        for (byte[] packet : new byte[][] {wrongVersion, wrongMagic, PrivateChatProtocol.invite(ann.speakerId, ann.speakerId, 7),
                PrivateChatProtocol.invite(ben, ann.speakerId, 8), PrivateChatProtocol.invite(ben, ann.speakerId, 8),
                PrivateChatProtocol.message(ben, ann.speakerId + 1, "for another"), PrivateChatProtocol.message(ben, ann.speakerId, "for ann")}) {
            // Packets are fed directly, in order, on the test thread.
            control[0].accept(packet);
        }
        SwingUtilities.invokeAndWait(() -> {
            windows[0].showInvites();
            // Exactly one invite row is listed, so neither the repeat nor the self-invite added
            // another.
            assertEquals(1, VoiceChatTest.Player.inWindow("Private Chat Invites", JList.class, list -> true).getModel().getSize());
            // ben's window holds only the message addressed to ann.
            assertEquals("ben: for ann\n", messages("ben"));
            windows[0].close();
        });
        // Nothing was reported through the error sink.
        assertEquals(Collections.emptyList(), errors);
    }
}
