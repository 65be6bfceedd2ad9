/*
 * Stand-in for the game client (client.jar). Not the real client: it has only what the launcher
 * reaches, a login screen and a small tile view of one area, where the players logged in to the
 * stand-in server (stubs/server) walk with the arrow keys, and a chat box. A line typed there and
 * sent with Enter stands in for what the microphone hears (see ProximityVoiceChat). It draws its
 * whole screen into its public graphics field, which the launcher swaps for its own surface.
 */
package com.simplicity.client;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.simplicity.Configuration;

public class Client extends Applet implements Runnable, KeyListener {
    public static final int BASE_X = 3200, BASE_Y = 3200;
    private static final int TILE = 24, COLUMNS = 31, ROWS = 15;
    /** The running client, which the voice classes of the same client.jar show speech in. */
    private static volatile Client current;
    public Graphics graphics;
    public boolean loggedIn;
    public Player myPlayer;
    private final Map<String, Player> others = new LinkedHashMap<>();
    private final StringBuilder typed = new StringBuilder();
    private final List<String> chat = new ArrayList<>();
    private volatile String notice = "Type your name and press Enter.";
    private BufferedImage screen;
    private Socket connection;
    private PrintWriter server;
    private volatile boolean running, connecting;

    @Override
    public void init() {
        String host = getParameter("host"), port = getParameter("port");
        Configuration.HOST = host == null ? "127.0.0.1" : host.trim();
        Configuration.PORT = port == null ? 43594 : Integer.parseInt(port.trim());
        setBackground(Color.BLACK);
        addKeyListener(this);
        current = this;
    }

    @Override
    public void start() {
        running = true;
        Thread loop = new Thread(this, "client-loop");
        loop.setDaemon(true);
        loop.start();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void destroy() {
        disconnect();
    }

    @Override
    public void run() {
        while (running) {
            raiseWelcomeScreen();
            try {
                Thread.sleep(50);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    /**
     * Applet's own update clears the component and then calls paint, which draws on the Graphics
     * that AWT passes in. Here, update and paint both ignore that argument and redraw the whole
     * screen into the graphics field. Nothing reaches the applet's own surface while that field is
     * null.
     */
    @Override
    public void update(Graphics ignored) {
        raiseWelcomeScreen();
    }

    @Override
    public void paint(Graphics ignored) {
        raiseWelcomeScreen();
    }

    /** Draws the whole screen into an image, then hands that image to graphics in one call. */
    public synchronized void raiseWelcomeScreen() {
        int width = Math.max(1, getWidth()), height = Math.max(1, getHeight());
        if (screen == null || screen.getWidth() != width || screen.getHeight() != height) {
            screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D g = screen.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(28, 24, 18));
        g.fillRect(0, 0, width, height);
        if (loggedIn && myPlayer != null) drawArea(g); else drawLogin(g, width);
        g.dispose();
        Graphics target = graphics;
        if (target != null) target.drawImage(screen, 0, 0, null);
    }

    private void drawLogin(Graphics2D g, int width) {
        g.setColor(new Color(216, 176, 79));
        g.setFont(new Font(Font.SERIF, Font.BOLD, 26));
        g.drawString("Stand-in client", width / 2 - g.getFontMetrics().stringWidth("Stand-in client") / 2, 170);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.setColor(new Color(69, 57, 40));
        g.fillRect(width / 2 - 150, 210, 300, 34);
        g.setColor(Color.WHITE);
        g.drawString("Name: " + typed + "_", width / 2 - 140, 232);
        g.setColor(new Color(225, 211, 166));
        g.drawString(notice, width / 2 - 140, 275);
    }

    private void drawArea(Graphics2D g) {
        for (int column = 0; column < COLUMNS; column++) {
            for (int row = 0; row < ROWS; row++) {
                g.setColor((column + row) % 2 == 0 ? new Color(52, 84, 40) : new Color(58, 92, 44));
                g.fillRect(10 + column * TILE, 8 + row * TILE, TILE, TILE);
            }
        }
        for (Player player : others.values()) drawPlayer(g, player, new Color(120, 170, 235));
        drawPlayer(g, myPlayer, new Color(226, 163, 76));
        g.setColor(new Color(225, 211, 166));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString(myPlayer.name + " at " + (getBaseX() + (myPlayer.x >> 7)) + ", "
                + (getBaseY() + (myPlayer.y >> 7)) + "   Arrow keys move; type and press Enter to speak.", 10, 8 + ROWS * TILE + 18);
        int top = 8 + ROWS * TILE + 36;
        for (int line = Math.max(0, chat.size() - 5); line < chat.size(); line++, top += 15) {
            g.drawString(chat.get(line), 10, top);
        }
        g.setColor(Color.WHITE);
        g.drawString("Say: " + typed + "_", 10, top + 4);
    }

    private static void drawPlayer(Graphics2D g, Player player, Color color) {
        int left = 10 + (player.x >> 7) * TILE, top = 8 + (ROWS - 1 - (player.y >> 7)) * TILE;
        g.setColor(color);
        g.fillOval(left + 4, top + 4, TILE - 8, TILE - 8);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        g.setColor(Color.WHITE);
        g.drawString(player.name, left + TILE / 2 - g.getFontMetrics().stringWidth(player.name) / 2, top - 2);
    }

    public int getBaseX() {
        return BASE_X;
    }

    public int getBaseY() {
        return BASE_Y;
    }

    /** Shows a line in the chat box. */
    private synchronized void say(String line) {
        chat.add(line);
        if (chat.size() > 50) chat.remove(0);
    }

    /** Speech that this client's voice session hears from the given speaker. */
    static void heard(int speaker, String speech) {
        Client client = current;
        if (client == null) return;
        String name = client.getProximitySpeakerName(speaker);
        client.say("[Voice] " + (name == null ? "Player " + speaker : name) + ": " + speech);
    }

    public void sendProximityChatPart(String text) {
        say("[S-2-T] " + text);
    }

    /** The known player whose lowercased name hashes to the given speaker id, else null. */
    public synchronized String getProximitySpeakerName(int id) {
        List<Player> known = new ArrayList<>(others.values());
        if (myPlayer != null) known.add(myPlayer);
        for (Player player : known) {
            if (player.name.toLowerCase(Locale.ROOT).hashCode() == id) return player.name;
        }
        return null;
    }

    /** The player of that name in view, this client's own included, else null. */
    public synchronized Player findVisiblePlayer(String name) {
        if (myPlayer != null && myPlayer.name.equalsIgnoreCase(name)) return myPlayer;
        return others.get(name.toLowerCase(Locale.ROOT));
    }

    public Player createSnapshotPlayer(CharacterSnapshotClient.Snapshot snapshot) {
        return new Player(snapshot.name, local(snapshot.x, BASE_X), local(snapshot.y, BASE_Y));
    }

    @Override
    public synchronized void keyPressed(KeyEvent event) {
        int code = event.getKeyCode();
        if (code == KeyEvent.VK_ENTER && typed.length() > 0) {
            if (!loggedIn) {
                if (!connecting) login(typed.toString());
                return;
            }
            String speech = typed.toString();
            typed.setLength(0);
            say(ProximityVoiceChat.hear(speech) ? "You said: " + speech
                    : "Nobody hears you: voice chat is off or the microphone is muted.");
            return;
        }
        if (!loggedIn) return;
        if (code == KeyEvent.VK_LEFT) walk(-1, 0);
        else if (code == KeyEvent.VK_RIGHT) walk(1, 0);
        else if (code == KeyEvent.VK_UP) walk(0, 1);
        else if (code == KeyEvent.VK_DOWN) walk(0, -1);
    }

    @Override
    public synchronized void keyTyped(KeyEvent event) {
        char key = event.getKeyChar();
        if (key == '\b' && typed.length() > 0) typed.setLength(typed.length() - 1);
        else if (loggedIn ? key >= ' ' && key != 127 && typed.length() < 80
                : (Character.isLetterOrDigit(key) || key == '_') && typed.length() < 12) typed.append(key);
    }

    @Override
    public void keyReleased(KeyEvent event) {
    }

    /** Logs in on the game port, then follows the server's player list until the link drops. */
    private void login(String name) {
        connecting = true;
        notice = "Connecting to " + Configuration.HOST + ":" + Configuration.PORT + "...";
        showStatus(notice);
        Thread link = new Thread(() -> {
            try (Socket socket = new Socket(Configuration.HOST, Configuration.PORT)) {
                synchronized (this) {
                    connection = socket;
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                out.println("LOGIN " + name);
                String reply = String.valueOf(in.readLine());
                String[] welcome = reply.split(" ");
                if (!welcome[0].equals("WELCOME")) {
                    notice = reply.substring(reply.indexOf(' ') + 1);
                    return;
                }
                synchronized (this) {
                    server = out;
                    myPlayer = new Player(name, local(welcome[1], BASE_X), local(welcome[2], BASE_Y));
                    typed.setLength(0);
                    loggedIn = true;
                }
                showStatus("Logged in as " + name);
                for (String line; (line = in.readLine()) != null;) receive(line.split(" "));
                notice = "The server closed the connection.";
            } catch (IOException | RuntimeException error) {
                notice = "Could not reach the server: " + error.getMessage();
            } finally {
                synchronized (this) {
                    connection = null;
                    connecting = false;
                    server = null;
                    loggedIn = false;
                    myPlayer = null;
                    others.clear();
                    chat.clear();
                }
            }
        }, "client-connection");
        link.setDaemon(true);
        link.start();
    }

    private static int local(String absolute, int base) {
        return local(Integer.parseInt(absolute), base);
    }

    private static int local(int absolute, int base) {
        return ((absolute - base) << 7) + 64;
    }

    /** PLAYERS name x y name x y ...: every logged-in player at an absolute tile. */
    private synchronized void receive(String[] words) {
        if (!words[0].equals("PLAYERS") || myPlayer == null) return;
        others.clear();
        for (int index = 1; index + 2 < words.length; index += 3) {
            if (!words[index].equalsIgnoreCase(myPlayer.name)) {
                others.put(words[index].toLowerCase(Locale.ROOT), new Player(words[index],
                        local(words[index + 1], BASE_X), local(words[index + 2], BASE_Y)));
            }
        }
    }

    private synchronized void walk(int dx, int dy) {
        int column = (myPlayer.x >> 7) + dx, row = (myPlayer.y >> 7) + dy;
        if (server == null || column < 0 || column >= COLUMNS || row < 0 || row >= ROWS) return;
        myPlayer.x = (column << 7) + 64;
        myPlayer.y = (row << 7) + 64;
        server.println("MOVE " + (BASE_X + column) + " " + (BASE_Y + row));
    }

    private synchronized void disconnect() {
        try {
            if (connection != null) connection.close();
        } catch (IOException ignored) {
            // The link is gone either way.
        }
    }
}
