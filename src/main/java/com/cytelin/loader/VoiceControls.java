/*
 * Provides a panel of proximity-chat, speech-to-text and microphone-mute controls that drive a
 * pluggable voice backend. bind attaches a Backend and starts a 500 ms Swing timer. Each checkbox
 * toggle first asks the backend for approval, and reconcile then opens, reuses or closes a single
 * Session to match which features are both selected and approved. The session, its nearby-player
 * windows, the current identity and transcriptionActive are shared state that closeSession resets
 * together. Every user or timer action runs through safely, so an exception clears the session,
 * both approvals and both checkboxes before it is reported to the failure consumer.
 */
package com.cytelin.loader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

final class VoiceControls extends JPanel {
    /**
     * toggle calls requestResources, reconcile calls identity and connect, and updateMicrophone
     * calls microphoneImage.
     */
    interface Backend {
        void requestResources(Component owner, JCheckBox requester, Runnable approved) throws Exception;
        Identity identity() throws Exception;
        Session connect(Identity identity) throws Exception;
        Image microphoneImage(boolean muted) throws Exception;
    }

    /**
     * reconcile sets mute, position, playback and transcription on a new session before calling
     * start on it once. The private-channel defaults throw UnsupportedOperationException unless an
     * implementation overrides them.
     */
    interface Session {
        void setPosition(int x, int y) throws Exception;
        void setPlaybackEnabled(boolean enabled) throws Exception;
        void setTranscriptionEnabled(boolean enabled) throws Exception;
        void setMicrophoneMuted(boolean muted) throws Exception;
        void start() throws Exception;
        Map<Integer, String> nearbyPlayers() throws Exception;
        void muteSpeaker(int id, boolean muted) throws Exception;
        default void setControlListener(Consumer<byte[]> listener) throws Exception {}
        default void sendPrivateControl(byte[] payload) throws Exception { throw new UnsupportedOperationException("Private voice chat is unavailable in this client"); }
        default void setPrivateChannel(int channel) throws Exception { throw new UnsupportedOperationException("Private voice chat is unavailable in this client"); }
        /**
         * The default fetches the whole nearby map for each lookup and yields null for an id not
         * in it.
         */
        default String playerName(int id) throws Exception { return nearbyPlayers().get(id); }
        /**
         * The default preview is a static placeholder label whose close releases nothing.
         */
        default PlayerPreview playerPreview(String name) throws Exception {
            return new PlayerPreview() {
                private final JComponent view = new JLabel("Loading character...");
                @Override public JComponent component() { return view; }
                @Override public void close() {}
            };
        }
        void close();
    }

    interface PlayerPreview extends AutoCloseable {
        JComponent component();
        @Override void close();
    }

    static final class Identity {
        final String account;
        final String host;
        final int speakerId;
        final int port;
        final int x;
        final int y;

        Identity(String account, String host, int port, int x, int y) {
            // Lowercasing with Locale.ROOT makes account comparison, the speaker id and the
            // mutedPlayers key case-insensitive and independent of the default locale. For
            // example, "Alice" and "ALICE" give the same speakerId.
            this.account = account.toLowerCase(Locale.ROOT);
            this.host = host;
            this.port = port;
            this.speakerId = this.account.hashCode();
            this.x = x;
            this.y = y;
        }

        /**
         * Position and speakerId are ignored, so a player who moves is still the same account.
         * reconcile replaces the session only when this returns false, and a null other returns
         * false.
         */
        boolean sameAccount(Identity other) {
            return other != null && account.equals(other.account) && host.equals(other.host) && port == other.port;
        }
    }

    /**
     * Works like Runnable but may throw, so safely can catch checked exceptions from backend and
     * session calls.
     */
    private interface Action { void run() throws Exception; }

    private final JCheckBox proximity = new ClientCheckBox("ProxChat");
    private final JCheckBox speech = new ClientCheckBox("S-2-T");
    private final JButton microphone = new JButton();
    private final Consumer<String> status;
    private final Consumer<Exception> failure;
    private final Color accent;
    private final Timer timer;
    private Backend backend;
    private Session session;
    private Identity identity;
    /**
     * Each flag records that requestResources granted its feature. A feature is active only while
     * both its flag and its checkbox are set.
     */
    private boolean proximityApproved;
    private boolean speechApproved;
    /**
     * Holds the last transcription state sent to the session, so reconcile re-sends it only when
     * it changes or the session is new.
     */
    private boolean transcriptionActive;
    private boolean muted;
    private ProximityChatWindows windows;
    /**
     * Muted speaker ids, keyed by lowercased account. The map outlives sessions and unbinds, so
     * reconnecting with the same account hands the same set to the new windows.
     */
    private final Map<String, Set<Integer>> mutedPlayers = new HashMap<>();

    VoiceControls(Color accent, Color text, Consumer<String> status, Consumer<Exception> failure) {
        super(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        this.accent = accent;
        this.status = status;
        this.failure = failure;
        setOpaque(false);
        for (JCheckBox checkbox : new JCheckBox[]{proximity, speech}) {
            checkbox.setOpaque(false);
            checkbox.setForeground(text);
            checkbox.setFocusable(false);
            checkbox.setFont(new Font("Segoe UI", Font.PLAIN, 11));
            checkbox.setBorder(BorderFactory.createEmptyBorder());
        }
        proximity.setToolTipText("Toggle proximity voice chat and nearby players");
        speech.setToolTipText("S-2-T: transcribe nearby player voices into game chat");
        microphone.setPreferredSize(new Dimension(32, 32));
        microphone.setFocusable(false);
        microphone.setOpaque(false);
        microphone.setContentAreaFilled(false);
        microphone.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        microphone.getAccessibleContext().setAccessibleName("Microphone");
        proximity.addActionListener(event -> toggle(proximity));
        speech.addActionListener(event -> toggle(speech));
        microphone.addActionListener(event -> safely(() -> {
            // Mute is tracked even with no session, and reconcile applies it when the next session
            // connects.
            muted = !muted;
            if (session != null) session.setMicrophoneMuted(muted);
            updateMicrophone();
            status.accept(muted ? "Microphone muted" : "Microphone unmuted");
        }));
        JPopupMenu menu = new JPopupMenu();
        JMenuItem showNearby = new JMenuItem("Nearby proximity players");
        showNearby.addActionListener(event -> safely(this::showNearby));
        menu.add(showNearby);
        proximity.setComponentPopupMenu(menu);
        add(proximity);
        add(microphone);
        add(speech);
        // Polls every 500 ms so a login, an account change or movement is picked up without a
        // click. It runs only between bind and unbind.
        timer = new Timer(500, event -> safely(() -> reconcile(false)));
        setAvailable(false);
        updateMicrophone();
    }

    void bind(Backend backend) {
        // Unbinding first closes any session from an earlier backend and clears the approvals, so
        // the new backend must approve each feature again.
        unbind();
        this.backend = backend;
        // This has to follow the backend assignment, because ClientCheckBox refuses to enable
        // while backend is null.
        setAvailable(true);
        updateMicrophone();
        timer.start();
        proximity.setToolTipText("Toggle proximity voice chat and nearby players");
        speech.setToolTipText("S-2-T: transcribe nearby player voices into game chat");
    }

    /**
     * Leaves the controls disabled with the reason as their tooltip. The next bind restores the
     * normal checkbox tooltips, and updateMicrophone restores the microphone tooltip.
     */
    void unavailable(String reason) {
        unbind();
        proximity.setToolTipText(reason);
        speech.setToolTipText(reason);
        microphone.setToolTipText(reason);
    }

    void unbind() {
        timer.stop();
        backend = null;
        closeSession();
        speechApproved = false;
        proximityApproved = false;
        muted = false;
        proximity.setSelected(false);
        speech.setSelected(false);
        setAvailable(false);
        updateMicrophone();
    }

    private void setAvailable(boolean enabled) {
        proximity.setEnabled(enabled);
        speech.setEnabled(enabled);
        microphone.setEnabled(enabled);
    }

    private void toggle(JCheckBox checkbox) {
        safely(() -> {
            if (backend == null) {
                checkbox.setSelected(false);
                return;
            }
            // Unchecking revokes the approval at once, so checking the box again asks the backend
            // again.
            if (!checkbox.isSelected()) {
                if (checkbox == proximity) proximityApproved = false;
                else speechApproved = false;
                reconcile(false);
                return;
            }
            Backend requested = backend;
            backend.requestResources(this, checkbox, () -> {
                // The approval may arrive later. It is dropped if a different backend has been
                // bound since the request or if the user has unchecked the box in the meantime.
                if (backend != requested || !checkbox.isSelected()) return;
                safely(() -> {
                    if (checkbox == proximity) proximityApproved = true;
                    else speechApproved = true;
                    // Only a proximity approval asks reconcile to open the nearby list.
                    reconcile(checkbox == proximity);
                });
            });
        });
    }

    /**
     * Example: proximity is checked and approved, and speech is unchecked, so playback is true and
     * transcription false. With a logged-in identity and no session, reconcile connects, applies
     * mute, position and playback, sends transcription false because the session is new, starts it
     * and shows the nearby list. The next timer tick with the same account reuses the session and
     * only updates position and playback.
     */
    private void reconcile(boolean openNearby) throws Exception {
        boolean playback = proximityApproved && proximity.isSelected();
        boolean transcription = speechApproved && speech.isSelected();
        if (backend == null || (!playback && !transcription)) {
            closeSession();
            return;
        }
        Identity current = backend.identity();
        // Selections and approvals survive a missing login, so a later timer tick starts voice
        // once an identity appears.
        if (current == null) {
            closeSession();
            status.accept("Voice chat will start after login");
            return;
        }
        boolean newSession = session == null || !current.sameAccount(identity);
        if (newSession) {
            closeSession();
            identity = current;
            session = backend.connect(current);
            // Applying mute before start carries over a mute toggled while no session existed.
            session.setMicrophoneMuted(muted);
            windows = new ProximityChatWindows(this, session, current,
                    mutedPlayers.computeIfAbsent(current.account, account -> new HashSet<>()), failure);
        }
        session.setPosition(current.x, current.y);
        session.setPlaybackEnabled(playback);
        if (newSession || transcription != transcriptionActive) {
            session.setTranscriptionEnabled(transcription);
            transcriptionActive = transcription;
        }
        if (newSession) session.start();
        if (openNearby || (newSession && playback)) showNearby();
        // When only transcription is active, the windows stay open but the nearby list is hidden.
        if (!playback && windows != null) windows.hideNearby();
        if (windows != null) windows.refreshNearby();
    }

    private void closeSession() {
        // The windows close before the session they were built on. Clearing identity and
        // transcriptionActive makes the next reconcile treat any session as new.
        if (windows != null) { windows.close(); windows = null; }
        if (session != null) { session.close(); session = null; }
        identity = null;
        transcriptionActive = false;
    }

    // Stays disabled while no backend is bound.
    private final class ClientCheckBox extends JCheckBox {
        ClientCheckBox(String text) { super(text); }
        @Override public void setEnabled(boolean enabled) { super.setEnabled(enabled && backend != null); }
    }

    private void showNearby() throws Exception {
        // Does nothing while proximity is unchecked, as in a transcription-only session.
        if (windows != null && proximity.isSelected()) windows.showNearby();
    }

    private void updateMicrophone() {
        Image image = null;
        if (backend != null) {
            // A missing or failing backend image falls back to the drawn MicrophoneIcon and does
            // not go through safely's teardown.
            try { image = backend.microphoneImage(muted); } catch (Exception ignored) {}
        }
        microphone.setIcon(image == null ? new MicrophoneIcon(muted) :
            new ImageIcon(image.getScaledInstance(24, 24, Image.SCALE_SMOOTH)));
        microphone.setToolTipText(muted ? "Unmute microphone" : "Mute microphone");
        microphone.getAccessibleContext().setAccessibleDescription(microphone.getToolTipText());
    }

    private void safely(Action action) {
        // Any failure returns everything to off: the session closes and the approvals and
        // checkboxes clear. Mute state and mutedPlayers are kept and the timer keeps running, so
        // the user re-checks a box to retry.
        try {
            action.run();
        } catch (Exception error) {
            closeSession();
            speechApproved = false;
            proximityApproved = false;
            proximity.setSelected(false);
            speech.setSelected(false);
            failure.accept(error);
        }
    }

    /**
     * Draws a 24 by 24 microphone outline in the accent colour, made of a capsule, a cradle arc, a
     * stem and a base, with a diagonal slash when off.
     */
    private final class MicrophoneIcon implements Icon {
        private final boolean off;

        MicrophoneIcon(boolean off) { this.off = off; }
        @Override public int getIconWidth() { return 24; }
        @Override public int getIconHeight() { return 24; }
        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Drawing on a copy keeps the translate, rendering hint and stroke from leaking into
            // the button's own painting, and dispose releases the copy.
            Graphics2D g = (Graphics2D) graphics.create();
            g.translate(x, y);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(accent);
            g.setStroke(new BasicStroke(1.7f));
            g.drawRoundRect(9, 2, 6, 12, 6, 6);
            g.drawArc(5, 6, 14, 12, 180, 180);
            g.drawLine(12, 18, 12, 22);
            g.drawLine(8, 22, 16, 22);
            if (off) g.drawLine(3, 3, 21, 21);
            g.dispose();
        }
    }
}
