/*
 * Stand-in for the client's character snapshot transport (client.jar). Not the real transport: it
 * asks the stand-in server's snapshot port (stubs/server) where a named player stands and hands
 * each answer to the consumer.
 */
package com.simplicity.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class CharacterSnapshotClient {
    private final String host;
    private final int port;
    private final Consumer<Snapshot> consumer;
    private Socket socket;
    private PrintWriter server;

    /** What the server knows of a player: the name and the absolute tile. */
    public static final class Snapshot {
        final String name;
        final int x, y;

        Snapshot(String name, int x, int y) {
            this.name = name;
            this.x = x;
            this.y = y;
        }
    }

    public CharacterSnapshotClient(String host, int port, Consumer<Snapshot> consumer) {
        this.host = host;
        this.port = port;
        this.consumer = consumer;
    }

    public synchronized void start() throws IOException {
        socket = new Socket(host, port);
        server = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null;) {
                    String[] words = line.split(" ");
                    if (words.length == 4 && words[0].equals("SNAPSHOT")) {
                        consumer.accept(new Snapshot(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                    }
                }
            } catch (IOException closed) {
                // The transport was closed.
            }
        }, "character-snapshots");
        reader.setDaemon(true);
        reader.start();
    }

    /** Asks for the named player; the stand-in server needs neither id. */
    public synchronized void request(int requester, int request, String username) {
        if (server != null) server.println("REQUEST " + username);
    }

    public synchronized void close() throws IOException {
        if (socket != null) socket.close();
    }
}
