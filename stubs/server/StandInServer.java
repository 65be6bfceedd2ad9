/*
 * Stand-in for the game's server, so that the launcher and the stand-in client (stubs/client) run
 * here. Not the real server. It listens on 127.0.0.1 only:
 * - HTTP on httpPort serves the files of one folder (launcher.properties and client.jar);
 * - the game port takes logins and moves and tells every client where all players stand;
 * - the voice port (game port + 1) takes voice sessions, each with its speaker id and position. It
 *   tells each session which others stand within RANGE tiles, relays speech to those (or, while the
 *   speaker has a private channel, to the sessions on that channel) and relays private control
 *   packets to every other session;
 * - the snapshot port (game port + 2) answers REQUEST name with SNAPSHOT name x y while that
 *   player is logged in on the game port.
 * Usage: java StandInServer FOLDER [HTTP_PORT [GAME_PORT]]   (defaults 43580 and 43594)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public final class StandInServer {
    private static final int RANGE = 10;
    /** Logged-in players by lowercased name; every access to it or to voices holds its lock. */
    private static final Map<String, Player> players = new LinkedHashMap<>();
    private static final List<Voice> voices = new ArrayList<>();

    private interface Handler {
        void serve(BufferedReader in, PrintWriter out) throws IOException;
    }

    private static final class Player {
        final String name;
        final PrintWriter out;
        int x, y;

        Player(String name, PrintWriter out, int x, int y) {
            this.name = name;
            this.out = out;
            this.x = x;
            this.y = y;
        }
    }

    private static final class Voice {
        final int id;
        final PrintWriter out;
        int x, y, channel;

        Voice(int id, PrintWriter out, int x, int y, int channel) {
            this.id = id;
            this.out = out;
            this.x = x;
            this.y = y;
            this.channel = channel;
        }

        int distance(Voice other) {
            return Math.max(Math.abs(x - other.x), Math.abs(y - other.y));
        }
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 43580;
        int gamePort = args.length > 2 ? Integer.parseInt(args[2]) : 43594;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        http.start();
        listen(new ServerSocket(gamePort, 50, loopback), StandInServer::game);
        listen(new ServerSocket(gamePort + 1, 50, loopback), StandInServer::voice);
        listen(new ServerSocket(gamePort + 2, 50, loopback), StandInServer::snapshots);
        System.out.println("Stand-in server on 127.0.0.1: http " + httpPort + " serving " + folder
                + ", game " + gamePort + ", voice " + (gamePort + 1) + ", snapshots " + (gamePort + 2));
    }

    /** Accepts connections on its own thread and serves each on another, line by line. */
    private static void listen(ServerSocket server, Handler handler) {
        new Thread(() -> {
            while (true) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException error) {
                    return;
                }
                new Thread(() -> {
                    try (Socket open = socket) {
                        handler.serve(new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.UTF_8)),
                                new PrintWriter(new OutputStreamWriter(open.getOutputStream(), StandardCharsets.UTF_8), true));
                    } catch (IOException | RuntimeException dropped) {
                        // The client went away; its finally blocks have cleaned up.
                    }
                }).start();
            }
        }, "accept-" + server.getLocalPort()).start();
    }

    /** LOGIN name, answered WELCOME x y or REJECT reason; then MOVE x y, in absolute tiles. */
    private static void game(BufferedReader in, PrintWriter out) throws IOException {
        String[] login = String.valueOf(in.readLine()).split(" ");
        String name = login.length == 2 && login[0].equals("LOGIN") ? login[1] : "";
        String key = name.toLowerCase(Locale.ROOT);
        Player player;
        synchronized (players) {
            if (!name.matches("[A-Za-z0-9_]{1,12}")) {
                out.println("REJECT Names are 1 to 12 letters, digits or _.");
                return;
            }
            if (players.containsKey(key)) {
                out.println("REJECT " + name + " is already logged in.");
                return;
            }
            player = new Player(name, out, 3212 + players.size() % 4 * 2, 3207);
            players.put(key, player);
            out.println("WELCOME " + player.x + " " + player.y);
            broadcast();
        }
        try {
            for (String line; (line = in.readLine()) != null;) {
                String[] move = line.split(" ");
                if (move.length == 3 && move[0].equals("MOVE")) {
                    synchronized (players) {
                        player.x = Integer.parseInt(move[1]);
                        player.y = Integer.parseInt(move[2]);
                        broadcast();
                    }
                }
            }
        } finally {
            synchronized (players) {
                players.remove(key);
                broadcast();
            }
        }
    }

    /** HELLO id x y channel; then POS x y, CHANNEL channel, SAY speech and CONTROL base64. */
    private static void voice(BufferedReader in, PrintWriter out) throws IOException {
        String[] hello = String.valueOf(in.readLine()).split(" ");
        if (hello.length != 5 || !hello[0].equals("HELLO")) return;
        Voice session = new Voice(Integer.parseInt(hello[1]), out, Integer.parseInt(hello[2]),
                Integer.parseInt(hello[3]), Integer.parseInt(hello[4]));
        synchronized (players) {
            voices.add(session);
            nearby();
        }
        try {
            for (String line; (line = in.readLine()) != null;) {
                String[] words = line.split(" ", 3);
                synchronized (players) {
                    if (words[0].equals("POS") && words.length == 3) {
                        session.x = Integer.parseInt(words[1]);
                        session.y = Integer.parseInt(words[2]);
                        nearby();
                    } else if (words[0].equals("CHANNEL") && words.length == 2) {
                        session.channel = Integer.parseInt(words[1]);
                    }
                    for (Voice other : voices) {
                        if (other == session) continue;
                        if (words[0].equals("CONTROL")) other.out.println(line);
                        if (words[0].equals("SAY") && words.length > 1 && (session.channel != 0
                                ? other.channel == session.channel : session.distance(other) <= RANGE)) {
                            other.out.println("HEAR " + session.id + " " + line.substring(4));
                        }
                    }
                }
            }
        } finally {
            synchronized (players) {
                voices.remove(session);
                nearby();
            }
        }
    }

    /** REQUEST name, answered SNAPSHOT name x y from what the game port knows of that player. */
    private static void snapshots(BufferedReader in, PrintWriter out) throws IOException {
        for (String line; (line = in.readLine()) != null;) {
            String[] request = line.split(" ");
            if (request.length != 2 || !request[0].equals("REQUEST")) continue;
            synchronized (players) {
                Player player = players.get(request[1].toLowerCase(Locale.ROOT));
                if (player != null) out.println("SNAPSHOT " + player.name + " " + player.x + " " + player.y);
            }
        }
    }

    /** Tells every voice session which others stand within range. Callers hold the players lock. */
    private static void nearby() {
        for (Voice session : voices) {
            StringBuilder list = new StringBuilder("NEARBY");
            for (Voice other : voices) {
                if (other != session && session.distance(other) <= RANGE) {
                    list.append(' ').append(other.id).append(' ').append(session.distance(other));
                }
            }
            session.out.println(list);
        }
    }

    /** Tells every logged-in client where all players stand. Callers hold the players lock. */
    private static void broadcast() {
        StringBuilder list = new StringBuilder("PLAYERS");
        for (Player player : players.values()) list.append(' ').append(player.name).append(' ').append(player.x).append(' ').append(player.y);
        for (Player player : players.values()) player.out.println(list);
    }
}
