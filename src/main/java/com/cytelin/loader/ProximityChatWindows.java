/*
 * Runs the Swing side of proximity voice chat: a nearby-users list with per-player muting, an
 * invite inbox fed by control packets, a corner popup for new invites, and one private chat window
 * per peer. Control packets from the session are copied, queued onto the event thread and parsed
 * by receive, which records invites and appends incoming messages or leave notices to open chats.
 * Sending or accepting an invite sets the shared private channel on the session, and closing the
 * last chat window resets it to zero. Muted speaker ids live in the shared muted set and are
 * rewritten to a JSON file on every change. Button and menu actions pass their exceptions to the
 * failure consumer through safely.
 */
package com.cytelin.loader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Proximity-chat manager: nearby users, invites, and private chat windows. */
final class ProximityChatWindows implements AutoCloseable {
  /**
   * Palette shared by every window, list and button built below.
   */
  private static final Color STONE = new Color(35, 30, 24), LIGHT = new Color(69, 57, 40), GOLD = new Color(216, 176, 79),
      PARCHMENT = new Color(225, 211, 166), DARK = new Color(22, 18, 14);
  private final Component owner;
  private final VoiceControls.Session session;
  private final VoiceControls.Identity identity;
  /**
   * Set passed in by the caller and changed in place here, so the caller sees mute changes too.
   */
  private final Set<Integer> muted;
  private final Consumer<Exception> failure;
  private final Path mutedFile;
  /**
   * Keyed by invite channel, so a second invite on the same channel is ignored. Insertion order
   * matches the rows of inviteModel, which lets inviteAt map a list index to an invite.
   */
  private final Map<Integer, Invite> invites = new LinkedHashMap<>();
  /**
   * Keyed by the peer's speaker id, so each peer has at most one chat window.
   */
  private final Map<Integer, Chat> chats = new LinkedHashMap<>();
  private final DefaultListModel<String> nearbyModel = new DefaultListModel<>(), inviteModel = new DefaultListModel<>();
  /**
   * Parallel to nearbyModel: row i of the list shows the player whose id is nearbyIds[i]. When
   * nobody is nearby the model holds one placeholder row while this list stays empty, which is why
   * every index lookup checks against nearbyIds.size().
   */
  private final List<Integer> nearbyIds = new ArrayList<>();
  private JFrame nearby, inviteWindow, notification;
  private JList<String> nearbyPlayers, inviteList;
  private Timer notificationTimer;
  /**
   * Private channel shared by every open chat; zero means none. Set by invitePlayer or
   * acceptInvite and reset to zero when the last chat closes.
   */
  private int channel;
  /**
   * Set once by close. Public entry points and queued packet handlers check it so nothing reopens
   * after shutdown.
   */
  private boolean closed;

  ProximityChatWindows(Component owner, VoiceControls.Session session, VoiceControls.Identity identity,
      Set<Integer> muted, Consumer<Exception> failure) throws Exception {
    // Characters outside a-z, 0-9, underscore and hyphen become underscores, so account "Ab.c" is
    // stored as "_b_c.json".
    this(owner, session, identity, muted, failure,
        Paths.get("data", "punishments", "proximity", "muted", identity.account.replaceAll("[^a-z0-9_-]", "_") + ".json"));
  }

  ProximityChatWindows(Component owner, VoiceControls.Session session, VoiceControls.Identity identity,
      Set<Integer> muted, Consumer<Exception> failure, Path mutedFile) throws Exception {
    this.owner = owner; this.session = session; this.identity = identity;
    this.muted = muted; this.failure = failure; this.mutedFile = mutedFile;
    // Any integer token in the file counts as a muted id, so the JSON layout is not checked. A
    // token beyond int range makes parseInt throw and the constructor fails.
    if (Files.isRegularFile(mutedFile)) {
      Matcher ids = Pattern.compile("-?\\d+")
          .matcher(new String(Files.readAllBytes(mutedFile), StandardCharsets.UTF_8));
      while (ids.find()) muted.add(Integer.parseInt(ids.group()));
    }
    // Reapplies mutes on the session, including ids that were already in the set passed in.
    for (Integer id : muted) session.muteSpeaker(id, true);
    // The bytes are cloned before being queued to the event thread, so the handler reads them as
    // they were on arrival. Closed is checked when the task runs because close may happen after
    // queueing.
    session.setControlListener(packet -> { byte[] copy = packet.clone(); SwingUtilities.invokeLater(() -> safely(() -> { if (!closed) receive(copy); })); });
  }

  void showNearby() throws Exception {
    if (closed) return;
    if (nearby == null) createNearby();
    refreshNearby();
    // Only a hidden window is moved next to the owner; an open one keeps the place the user
    // dragged it to.
    if (!nearby.isVisible()) position(nearby, 24, 56);
    nearby.setVisible(true); nearby.toFront();
  }

  void hideNearby() { if (nearby != null) nearby.setVisible(false); }

  private void createNearby() {
    nearby = window("Nearby Proximity Chat", 260, 190, JFrame.HIDE_ON_CLOSE);
    JPanel root = root(8, 10, 10, 10);
    JPanel title = title("NEARBY PROXIMITY USERS", () -> nearby.setVisible(false));
    JButton bell = button("🔔", "Private voice invites"); bell.addActionListener(e -> showInvites());
    ((JPanel) title.getComponent(1)).add(bell, 0); root.add(title, BorderLayout.NORTH);
    nearbyPlayers = list(nearbyModel); JPopupMenu menu = new JPopupMenu(); JMenuItem mute = new JMenuItem("Mute selected player"), unmute = new JMenuItem("Unmute selected player");
    JMenuItem message = new JMenuItem("Private message");
    mute.addActionListener(e -> safely(() -> muteSelected(true)));
    unmute.addActionListener(e -> safely(() -> muteSelected(false)));
    message.addActionListener(e -> safely(() -> { int index = nearbyPlayers.getSelectedIndex();
      if (index >= 0 && index < nearbyIds.size()) invitePlayer(playerName(nearbyIds.get(index))); }));
    menu.add(mute); menu.add(unmute); menu.add(message); nearbyPlayers.setComponentPopupMenu(menu);
    selectOnRightClick(nearbyPlayers); root.add(scroll(nearbyPlayers), BorderLayout.CENTER);
    JButton create = new JButton("Create Private Chat");
    create.setForeground(Color.BLACK); create.setBackground(new Color(238, 238, 238)); create.setFont(new Font("Dialog", Font.PLAIN, 12)); create.setFocusable(false);
    create.addActionListener(e -> { String username = JOptionPane.showInputDialog(nearby, "Enter the player's in-game username:");
      if (username != null) safely(() -> invitePlayer(username)); });
    root.add(create, BorderLayout.SOUTH); nearby.setContentPane(root);
  }

  void refreshNearby() throws Exception {
    if (nearby == null) return;
    // Remembers the selection by player id rather than row, so it follows the player if the list
    // order changes.
    int selected = nearbyPlayers.getSelectedIndex(); Integer selectedId = selected >= 0 && selected < nearbyIds.size() ? nearbyIds.get(selected) : null;
    nearbyModel.clear(); nearbyIds.clear();
    for (Map.Entry<Integer, String> player : session.nearbyPlayers().entrySet()) {
      // Session order decides row order; a muted player's row gets a "(muted)" suffix.
      nearbyIds.add(player.getKey()); nearbyModel.addElement(player.getValue() + "  •  Proximity chat on" + (muted.contains(player.getKey()) ? "  (muted)" : ""));
    }
    if (nearbyIds.isEmpty()) nearbyModel.addElement("No active users nearby");
    if (selectedId != null) nearbyPlayers.setSelectedIndex(nearbyIds.indexOf(selectedId));
  }

  private void muteSelected(boolean value) throws Exception {
    int selected = nearbyPlayers.getSelectedIndex();
    // Also rejects the placeholder row, whose index 0 is not below an empty nearbyIds size.
    if (selected < 0 || selected >= nearbyIds.size()) return;
    int id = nearbyIds.get(selected); session.muteSpeaker(id, value);
    if (value) muted.add(id); else muted.remove(id);
    Path parent = mutedFile.toAbsolutePath().getParent(); if (parent != null) Files.createDirectories(parent);
    // Writes the whole set sorted, so muted ids {12, 3} give "[3, 12]". The parent folder is
    // created first because the default path sits several levels deep.
    StringJoiner ids = new StringJoiner(", "); for (Integer speaker : new TreeSet<>(muted)) ids.add(speaker.toString());
    Files.write(mutedFile, ("{\n  \"mutedSpeakerIds\": [" + ids + "]\n}\n").getBytes(StandardCharsets.UTF_8));
    refreshNearby();
  }

  void invitePlayer(String username) throws Exception {
    if (closed || username == null || username.trim().isEmpty()) return;
    // The target id is the hash of the lowercased, trimmed name, so "Alex" and "alex " give the
    // same id. Inviting yourself does nothing.
    username = username.trim(); int target = username.toLowerCase(Locale.ROOT).hashCode();
    // The channel is created only when none is active, so later invites reuse it. Masking with
    // 0x7fffffff keeps it non-negative, and a result of 0 becomes 1 because 0 means no channel.
    if (target == identity.speakerId) return; if (channel == 0) { channel = (int) (System.nanoTime() & 0x7fffffff); if (channel == 0) channel = 1; }
    session.setPrivateChannel(channel);
    session.sendPrivateControl(PrivateChatProtocol.invite(identity.speakerId, target, channel)); openChat(target, username, channel);
  }

  private void receive(byte[] packet) throws Exception {
    // Every packet kind needs at least the 4-byte tag and a fifth byte equal to 1. Anything
    // shorter or different is dropped.
    if (packet.length < 5 || packet[0] != 'V' || packet[1] != 'C' || packet[4] != 1) return;
    String magic = new String(packet, 0, 4, StandardCharsets.US_ASCII);
    // Layout after the tag: big-endian ints from offset 5 for sender, target and channel, so 5 +
    // 12 = 17 bytes at least.
    if ("VCIV".equals(magic) && packet.length >= 17) {
      ByteBuffer data = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN); data.position(5); int from = data.getInt(), target = data.getInt(), inviteChannel = data.getInt();
      // Invites not addressed to us, sent by ourselves, or naming channel 0 are ignored.
      if (target != identity.speakerId || from == identity.speakerId || inviteChannel == 0) return;
      if (invites.containsKey(inviteChannel)) return;
      invites.put(inviteChannel, new Invite(from, inviteChannel, playerName(from))); refreshInvites(); showNotification();
    } else if ("VCMS".equals(magic) && packet.length >= 13) {
      ByteBuffer data = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN); data.position(5); int from = data.getInt(), target = data.getInt(); Chat chat = chats.get(from);
      if (target == identity.speakerId && chat != null) { byte[] body = new byte[data.remaining()]; data.get(body); chat.messages.append(chat.username + ": " + new String(body, StandardCharsets.UTF_8) + "\n"); }
    } else if ("VCLV".equals(magic) && packet.length >= 17) {
      ByteBuffer data = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN); data.position(5); int from = data.getInt(), target = data.getInt(), leftChannel = data.getInt(); Chat chat = chats.get(from);
      // A leave notice is shown only when its channel matches the open chat's channel, so a notice
      // about an older channel does not mark the current chat.
      if (target == identity.speakerId && chat != null && chat.channel == leftChannel) chat.messages.append(chat.username + " left the chat " + timestamp(new Date()) + "\n");
    }
  }

  void showInvites() {
    if (closed) return; dismissNotification();
    if (inviteWindow == null) {
      // Unlike the nearby window, this one is disposed on close and rebuilt on the next call; the
      // window listener clears the fields so that happens.
      inviteWindow = window("Private Chat Invites", 390, 260, JFrame.DISPOSE_ON_CLOSE); JPanel root = root(8, 10, 10, 10);
      root.add(title("PRIVATE CHAT INVITES", this::closeInvites), BorderLayout.NORTH); inviteList = list(inviteModel); JPopupMenu menu = new JPopupMenu();
      JMenuItem accept = new JMenuItem("Accept invite"), decline = new JMenuItem("Decline invite");
      accept.addActionListener(e -> safely(() -> acceptInvite(inviteList.getSelectedIndex()))); decline.addActionListener(e -> declineInvite(inviteList.getSelectedIndex()));
      menu.add(accept); menu.add(decline); inviteList.setComponentPopupMenu(menu); selectOnRightClick(inviteList); root.add(scroll(inviteList), BorderLayout.CENTER);
      // The identity check stops a late close event from an older disposed window from clearing a
      // newer one.
      inviteWindow.setContentPane(root); inviteWindow.addWindowListener(new WindowAdapter() { public void windowClosed(WindowEvent e) { if (inviteWindow == e.getWindow()) { inviteWindow = null; inviteList = null; } } });
      position(inviteWindow, 35, 70);
    }
    refreshInvites(); inviteWindow.setVisible(true); inviteWindow.toFront();
  }

  /**
   * Turns a list row into an invite by position in the insertion-ordered map. Index -1, meaning no
   * selection, gives null.
   */
  private Invite inviteAt(int index) { return index < 0 || index >= invites.size() ? null : new ArrayList<>(invites.values()).get(index); }

  void acceptInvite(int index) throws Exception {
    // Only a Pending invite can be accepted; an Accepted or Declined one is left alone.
    Invite invite = inviteAt(index); if (invite == null || !"Pending".equals(invite.status)) return;
    session.sendPrivateControl(PrivateChatProtocol.accept(identity.speakerId, invite.channel));
    // Adopts the inviter's channel as the shared channel, then opens the chat and closes the inbox
    // and popup.
    session.setPrivateChannel(invite.channel); channel = invite.channel; invite.status = "Accepted"; refreshInvites(); openChat(invite.from, invite.username, invite.channel); closeInvites(); dismissNotification();
  }

  private void closeInvites() { JFrame previous = inviteWindow; inviteWindow = null; inviteList = null; if (previous != null) previous.dispose(); }

  /**
   * Only marks the invite Declined locally; nothing is sent to the inviter.
   */
  void declineInvite(int index) { Invite invite = inviteAt(index); if (invite == null || !"Pending".equals(invite.status)) return; invite.status = "Declined"; refreshInvites(); }

  private void refreshInvites() {
    int selected = inviteList == null ? -1 : inviteList.getSelectedIndex(); inviteModel.clear();
    for (Invite invite : invites.values()) inviteModel.addElement(invite.username + "  •  " + invite.status + "  •  " + timestamp(invite.time));
    // Restores the previous row by index, which stays valid because invites are only added or
    // relabelled here, never removed.
    if (inviteList != null && selected < invites.size()) inviteList.setSelectedIndex(selected);
  }

  private void showNotification() {
    // While a popup is up, more invites only bring it to the front instead of stacking new ones.
    if (notification != null) { notification.toFront(); return; }
    notification = window("Private voice invite", 330, 82, JFrame.DISPOSE_ON_CLOSE); JPanel root = root(7, 9, 7, 9); JLabel label = new JLabel("New private chat invite");
    label.setForeground(PARCHMENT); JButton dismiss = button("×", "Dismiss"); dismiss.addActionListener(e -> dismissNotification());
    label.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent e) { showInvites(); } }); root.add(label, BorderLayout.CENTER); root.add(dismiss, BorderLayout.EAST); notification.setContentPane(root);
    // Sits 18 pixels in from the bottom-right of the usable screen: 348 is the 330 width plus 18,
    // and 100 is the 82 height plus 18.
    Rectangle screen = screenBounds(); notification.setLocation(screen.x + screen.width - 348, screen.y + screen.height - 100); notification.setVisible(true);
    // One-shot 15-second timer; dismissNotification stops it if the popup is closed sooner.
    notificationTimer = new Timer(15000, e -> dismissNotification()); notificationTimer.setRepeats(false); notificationTimer.start();
  }
  /**
   * Can be called any number of times; it clears the timer and window fields so the next invite
   * builds a fresh popup.
   */
  private void dismissNotification() { if (notificationTimer != null) { notificationTimer.stop(); notificationTimer = null; } if (notification != null) { notification.dispose(); notification = null; } }

  /**
   * An existing chat with this peer is reused as is, keeping its original channel rather than
   * privateChannel.
   */
  private void openChat(int target, String username, int privateChannel) throws Exception { Chat existing = chats.get(target); if (existing != null) { existing.window.setVisible(true); existing.window.toFront(); return; }
    Chat chat = new Chat(target, username, privateChannel); chats.put(target, chat); chat.window.setVisible(true); chat.input.requestFocusInWindow(); }

  private final class Chat {
    /**
     * The disposed flag is needed because window.dispose fires windowClosed, which calls close
     * again.
     */
    final int target, channel; final String username; final JFrame window; final JTextArea messages = new JTextArea(); final JTextField input = new JTextField(); final VoiceControls.PlayerPreview preview; boolean disposed;
    Chat(int target, String username, int channel) throws Exception {
      this.target = target; this.username = username; this.channel = channel; preview = session.playerPreview(username); window = window("Private Voice Chat - " + username, 620, 390, JFrame.DISPOSE_ON_CLOSE);
      JPanel root = root(8, 8, 8, 8); root.add(title(username, this::close), BorderLayout.NORTH); messages.setEditable(false); messages.setLineWrap(true); messages.setWrapStyleWord(true);
      messages.setBackground(DARK); messages.setForeground(PARCHMENT); input.setBackground(DARK); input.setForeground(PARCHMENT); input.setCaretColor(GOLD);
      // Fixed 180-pixel-wide player preview on the left; height follows the layout.
      JPanel center = new JPanel(new BorderLayout(8, 0)); center.setOpaque(false); JComponent character = preview.component(); character.setPreferredSize(new Dimension(180, 0)); character.setBorder(BorderFactory.createLineBorder(GOLD.darker()));
      center.add(character, BorderLayout.WEST); center.add(scroll(messages), BorderLayout.CENTER); root.add(center, BorderLayout.CENTER); JButton send = new JButton("Send"); send.addActionListener(e -> safely(this::send));
      input.addActionListener(e -> safely(this::send)); JPanel composer = new JPanel(new BorderLayout(5, 0)); composer.setOpaque(false); composer.add(input, BorderLayout.CENTER); composer.add(send, BorderLayout.EAST); root.add(composer, BorderLayout.SOUTH);
      window.setContentPane(root); position(window, 45, 80); window.addWindowListener(new WindowAdapter() { public void windowClosed(WindowEvent e) { close(); } });
    }
    /**
     * Text is trimmed first, so blank input sends nothing. Over 500 characters throws an
     * IOException, which safely hands to the failure consumer.
     */
    void send() throws Exception { String text = input.getText().trim(); if (text.isEmpty()) return; if (text.length() > 500) throw new IOException("Private messages can contain at most 500 characters.");
      // The local echo and clearing of the input happen only after sendPrivateControl returns
      // without throwing.
      session.sendPrivateControl(PrivateChatProtocol.message(identity.speakerId, target, text)); messages.append("You: " + text + "\n"); input.setText(""); }
    /**
     * Sends a leave packet, frees the preview and drops this chat from the map. When no chats
     * remain, the shared channel resets to 0 on both this object and the session.
     */
    void close() { if (disposed) return; disposed = true; safely(() -> session.sendPrivateControl(PrivateChatProtocol.leave(identity.speakerId, target, channel))); preview.close(); chats.remove(target); window.dispose(); if (chats.isEmpty()) { ProximityChatWindows.this.channel = 0; safely(() -> session.setPrivateChannel(0)); } }
  }

  private interface Action { void run() throws Exception; }
  /**
   * Falls back to "Player 42" for id 42 when the session returns no name, or a null or blank one.
   */
  private String playerName(int id) throws Exception { String name = session.playerName(id); return name == null || name.trim().isEmpty() ? "Player " + id : name; }
  private static final class Invite { final int from, channel; final String username; final Date time = new Date(); String status = "Pending"; Invite(int from, int channel, String username) { this.from = from; this.channel = channel; this.username = username; } }
  /**
   * A new formatter on each call, so callers share no formatter state.
   */
  private static String timestamp(Date time) { return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(time); }

  @Override public void close() {
    // Detaches the listener first so no new packets are queued while windows are torn down.
    if (closed) return; closed = true; safely(() -> session.setControlListener(null));
    // Iterates over a copy because each chat.close removes itself from chats.
    for (Chat chat : new ArrayList<>(chats.values())) chat.close();
    dismissNotification(); if (nearby != null) nearby.dispose(); if (inviteWindow != null) inviteWindow.dispose(); invites.clear(); nearbyModel.clear(); inviteModel.clear();
  }
  /**
   * Runs an action and passes any exception to the failure consumer instead of throwing it.
   */
  private void safely(Action action) { try { action.run(); } catch (Exception error) { failure.accept(error); } }
  /**
   * Undecorated frame with a two-part border; dragging comes from the title panel built by title.
   */
  private static JFrame window(String name, int width, int height, int operation) { JFrame window = new JFrame(name); window.setUndecorated(true); window.setDefaultCloseOperation(operation); window.getRootPane().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(GOLD.darker(), 2), BorderFactory.createLineBorder(new Color(14, 12, 10), 4))); window.getContentPane().setBackground(DARK); window.setSize(width, height); return window; }
  private static JPanel root(int top, int left, int bottom, int right) { JPanel root = new JPanel(new BorderLayout(0, 6)); root.setBackground(STONE); root.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right)); return root; }
  /**
   * Dragging the title or its label moves the whole window. The offset from the window corner is
   * saved on press and kept while dragging, so the window does not jump to the cursor.
   */
  private static JPanel title(String text, Runnable close) { JPanel title = new JPanel(new BorderLayout()); title.setOpaque(false); JLabel label = new JLabel(text); label.setForeground(GOLD); label.setFont(new Font(Font.SERIF, Font.BOLD, 13)); JButton exit = button("×", "Close"); exit.addActionListener(e -> close.run()); JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0)); actions.setOpaque(false); actions.add(exit); title.add(label, BorderLayout.CENTER); title.add(actions, BorderLayout.EAST); MouseAdapter drag = new MouseAdapter() { Point offset; public void mousePressed(MouseEvent e) { Window window = SwingUtilities.getWindowAncestor(title); if (window != null) offset = new Point(e.getXOnScreen() - window.getX(), e.getYOnScreen() - window.getY()); }
      public void mouseDragged(MouseEvent e) { Window window = SwingUtilities.getWindowAncestor(title); if (window != null && offset != null) window.setLocation(e.getXOnScreen() - offset.x, e.getYOnScreen() - offset.y); } }; title.addMouseListener(drag); title.addMouseMotionListener(drag); label.addMouseListener(drag); label.addMouseMotionListener(drag); return title; }
  /**
   * Paints a vertical gradient under the normal button content; it starts darker while pressed and
   * ends lighter on hover.
   */
  private static JButton button(String text, String tooltip) { JButton button = new JButton(text) { protected void paintComponent(Graphics graphics) { Graphics2D g = (Graphics2D) graphics.create(); g.setPaint(new GradientPaint(0, 0, getModel().isPressed() ? STONE : LIGHT, 0, getHeight(), getModel().isRollover() ? new Color(91, 72, 43) : STONE)); g.fillRect(0, 0, getWidth(), getHeight()); g.dispose(); super.paintComponent(graphics); } }; button.setContentAreaFilled(false); button.setOpaque(false); button.setFocusable(false); button.setForeground(GOLD); button.setFont(new Font(Font.SERIF, Font.BOLD, 12)); button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(GOLD.darker()), BorderFactory.createEmptyBorder(3, 5, 3, 5))); button.setPreferredSize(new Dimension(27, 27)); button.setToolTipText(tooltip); button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); return button; }
  private static JList<String> list(DefaultListModel<String> model) { JList<String> list = new JList<>(model); list.setBackground(DARK); list.setForeground(PARCHMENT); list.setFont(new Font(Font.SERIF, Font.PLAIN, 13)); list.setBorder(BorderFactory.createLineBorder(GOLD.darker())); return list; }
  private static JScrollPane scroll(Component view) { JScrollPane scroll = new JScrollPane(view); scroll.setBorder(null); scroll.getViewport().setBackground(DARK); return scroll; }
  /**
   * Right-clicking selects the row under the pointer before the popup menu shows, but only if the
   * click is inside that row's cell, not in empty space below the last row.
   */
  private static void selectOnRightClick(JList<?> list) { list.addMouseListener(new MouseAdapter() { private void select(MouseEvent e) { if (!e.isPopupTrigger() && !SwingUtilities.isRightMouseButton(e)) return; int index = list.locationToIndex(e.getPoint()); if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint())) list.setSelectedIndex(index); }
    public void mousePressed(MouseEvent e) { select(e); } public void mouseReleased(MouseEvent e) { select(e); } }); }
  /**
   * Usable area of the owner's screen minus taskbars and other insets, falling back to the default
   * screen when the owner has no graphics configuration yet.
   */
  private Rectangle screenBounds() {
    GraphicsConfiguration graphics = owner.getGraphicsConfiguration();
    if (graphics == null) graphics = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    Rectangle bounds = new Rectangle(graphics.getBounds());
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(graphics);
    bounds.x += insets.left; bounds.y += insets.top;
    bounds.width -= insets.left + insets.right; bounds.height -= insets.top + insets.bottom;
    return bounds;
  }

  /**
   * Places a popup at an offset from the owner's window, or centres it on the screen when there is
   * no owner window, then clamps it on-screen. With a 1920-pixel-wide screen, a 260-pixel popup
   * and a host at x 1800 with dx 24, x becomes 1824 and is clamped to 1660.
   */
  private void position(JFrame popup, int dx, int dy) {
    Window host = SwingUtilities.getWindowAncestor(owner);
    Rectangle screen = screenBounds();
    int x = host == null ? screen.x + screen.width / 2 - popup.getWidth() / 2 : host.getX() + dx;
    int y = host == null ? screen.y + screen.height / 2 - popup.getHeight() / 2 : host.getY() + dy;
    popup.setLocation(Math.max(screen.x, Math.min(x, screen.x + screen.width - popup.getWidth())),
        Math.max(screen.y, Math.min(y, screen.y + screen.height - popup.getHeight())));
  }
}
