/*
 * Stand-in for the client's proximity voice chat (client.jar). Not the real service: there is no
 * microphone or speech model here, so a line the player types into the stand-in Client and sends
 * with Enter stands in for what the microphone hears. A session talks to the stand-in server's
 * voice port (stubs/server), which tells it who stands within range and relays speech and private
 * control packets.
 */
package com.simplicity.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ProximityVoiceChat {
    /** The started sessions, which all hear the one microphone. */
    private static final Set<ProximityVoiceChat> started = ConcurrentHashMap.newKeySet();
    private final String host;
    private final int port, speakerId;
    private final Listener listener = new Listener();
    private volatile boolean microphoneMuted, transcriptionOnly, transcriptionEnabled;
    private volatile BiConsumer<Integer, String> transcriber;
    private volatile Consumer<byte[]> controlListener;
    private int x, y, channel;
    private Socket socket;
    private PrintWriter server;

    public ProximityVoiceChat(String host, int port, int speakerId) {
        this.host = host;
        this.port = port;
        this.speakerId = speakerId;
    }

    public void setMicrophoneMuted(boolean muted) {
        microphoneMuted = muted;
    }

    public synchronized void setListenerPosition(int x, int y) {
        if (x == this.x && y == this.y) return;
        this.x = x;
        this.y = y;
        send("POS " + x + " " + y);
    }

    public void setTranscriptionOnly(boolean only) {
        transcriptionOnly = only;
    }

    public void enableTranscription(String modelDirectory, BiConsumer<Integer, String> callback) {
        transcriber = callback;
        transcriptionEnabled = true;
    }

    public void setTranscriptionEnabled(boolean enabled) {
        transcriptionEnabled = enabled;
    }

    public void setControlListener(Consumer<byte[]> listener) {
        controlListener = listener;
    }

    public void sendPrivateControl(byte[] packet) {
        send("CONTROL " + Base64.getEncoder().encodeToString(packet));
    }

    public synchronized void setPrivateChannel(int channel) {
        this.channel = channel;
        send("CHANNEL " + channel);
    }

    public Listener listener() {
        return listener;
    }

    public synchronized void start() throws IOException {
        socket = new Socket(host, port);
        server = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        server.println("HELLO " + speakerId + " " + x + " " + y + " " + channel);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null;) receive(line);
            } catch (IOException closed) {
                // The session ended.
            }
            listener.speakers.clear();
        }, "voice-" + speakerId);
        reader.setDaemon(true);
        reader.start();
        started.add(this);
    }

    public synchronized void close() throws IOException {
        started.remove(this);
        if (socket != null) socket.close();
    }

    private synchronized void send(String line) {
        if (server != null) server.println(line);
    }

    /** Sends what the microphone hears from every started, unmuted session; says whether any did. */
    static boolean hear(String speech) {
        boolean sent = false;
        for (ProximityVoiceChat session : started) {
            if (!session.microphoneMuted) {
                session.send("SAY " + speech);
                sent = true;
            }
        }
        return sent;
    }

    /** NEARBY id distance ..., HEAR id speech or CONTROL base64, from the server. */
    private void receive(String line) {
        String[] words = line.split(" ", 3);
        if (words[0].equals("NEARBY")) {
            String[] pairs = line.split(" ");
            Map<Integer, Integer> nearby = new HashMap<>();
            for (int index = 1; index + 1 < pairs.length; index += 2) {
                nearby.put(Integer.valueOf(pairs[index]), Integer.valueOf(pairs[index + 1]));
            }
            listener.speakers.keySet().retainAll(nearby.keySet());
            listener.speakers.putAll(nearby);
        } else if (words[0].equals("HEAR") && words.length == 3) {
            int speaker = Integer.parseInt(words[1]);
            if (listener.muted.contains(speaker)) return;
            if (!transcriptionOnly) Client.heard(speaker, words[2]);
            BiConsumer<Integer, String> callback = transcriber;
            if (transcriptionEnabled && callback != null) callback.accept(speaker, words[2]);
        } else if (words[0].equals("CONTROL") && words.length == 2) {
            Consumer<byte[]> callback = controlListener;
            if (callback != null) callback.accept(Base64.getDecoder().decode(words[1]));
        }
    }

    public static final class Listener {
        private final Map<Integer, Integer> speakers = new ConcurrentHashMap<>();
        private final Set<Integer> muted = ConcurrentHashMap.newKeySet();

        /** The speakers within range, by id, with their distance in tiles. */
        public Map<Integer, Integer> activeSpeakers() {
            return new HashMap<>(speakers);
        }

        public void muteSpeaker(int id) {
            muted.add(id);
        }

        public void unmuteSpeaker(int id) {
            muted.remove(id);
        }
    }
}
