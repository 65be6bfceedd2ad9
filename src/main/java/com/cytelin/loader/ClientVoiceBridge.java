/*
 * Implements the voice-control backend by reaching into a client loaded through a separate class
 * loader, entirely through reflection. The constructor resolves the client's voice service,
 * download prompt, model-directory helper and host/port configuration classes, and it throws if
 * any of them cannot be found, so every later method can assume those types exist. identity()
 * reads the logged-in player from the client. connect() builds the voice service from that
 * identity and wraps it in a VoiceSession, which forwards each control to the service, its
 * listener or the client. Every reflective call runs with the thread's context class loader set to
 * the client's loader and restored afterwards.
 */
package com.cytelin.loader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

final class ClientVoiceBridge implements VoiceControls.Backend {
    /**
     * Held as Object because its methods and fields are only ever reached reflectively on its
     * runtime class.
     */
    private final Object client;
    private final ClassLoader loader;
    private final Class<?> voice;
    private final Class<?> prompt;
    private final Class<?> signlink;
    private final Class<?> configuration;
    /**
     * Public fields of the client's runtime class, looked up once; identity() reads them on each
     * call.
     */
    private final Field loggedIn;
    private final Field myPlayer;

    /**
     * Resolves the APIs in the order voice, prompt, signlink, configuration. The first one that
     * cannot be loaded or fails its check aborts construction with an exception. The same happens
     * when the client class lacks public loggedIn or myPlayer fields.
     */
    ClientVoiceBridge(Component client, ClassLoader loader) throws Exception {
        this.client = client;
        this.loader = loader;

        // Each lambda is the check a class must pass; for the voice service that is a (String,
        // int, int) constructor and the three named public methods. The trailing strings are the
        // markers handed to the fallback search in resolve.
        voice = resolve("com.simplicity.client.ProximityVoiceChat", type -> {
            type.getConstructor(String.class, int.class, int.class);
            type.getMethod("setMicrophoneMuted", boolean.class);
            type.getMethod("enableTranscription", String.class, BiConsumer.class);
            type.getMethod("listener");
        }, "setMicrophoneMuted", "enableTranscription");
        // enable must be static because requestResources invokes it with a null target.
        prompt = resolve("com.simplicity.client.VoiceChatDownloadPrompt", type -> {
            Method enable = type.getMethod("enable", Component.class, JCheckBox.class, Runnable.class);
            if (!Modifier.isStatic(enable.getModifiers())) {
                throw new NoSuchMethodException("Voice prompt enable must be static");
            }
        }, "enable", "JCheckBox", "Runnable");
        signlink = resolve("com.simplicity.client.signlink", type -> {
            Method modelDirectory = type.getMethod("findvoicemodeldir");
            if (!Modifier.isStatic(modelDirectory.getModifiers()) || modelDirectory.getReturnType() != String.class) {
                throw new NoSuchMethodException("Voice model directory must be a static String method");
            }
        }, "findvoicemodeldir");
        // Only HOST and PORT are checked, for exact types and for being static, because identity()
        // reads them with a null target.
        configuration = resolve("com.simplicity.Configuration", type -> {
            Field host = type.getField("HOST");
            Field port = type.getField("PORT");
            if (host.getType() != String.class || port.getType() != int.class
                    || !Modifier.isStatic(host.getModifiers()) || !Modifier.isStatic(port.getModifiers())) {
                throw new NoSuchFieldException("Game host/port must be static String/int fields");
            }
        }, "HOST", "PORT", "CLIENT_NAME", "enablelocalcache");
        loggedIn = client.getClass().getField("loggedIn");
        myPlayer = client.getClass().getField("myPlayer");
    }

    /**
     * Returns the class named expectedName if it loads and passes api.verify. Otherwise, and only
     * when the loader is a MemoryJarClassLoader, it tries each name that classesContaining returns
     * for the markers, skipping any that fail to load, link or verify. One distinct passing class
     * is accepted. Two different passing classes raise an ambiguity error, and none at all ends in
     * ClassNotFoundException.
     */
    private Class<?> resolve(String expectedName, Api api, String... markers) throws ClassNotFoundException {
        try {
            Class<?> named = loader.loadClass(expectedName);
            api.verify(named);
            return named;
        } catch (ReflectiveOperationException ignored) {
            if (loader instanceof MemoryJarClassLoader) {
                Class<?> found = null;
                for (String candidate : ((MemoryJarClassLoader) loader).classesContaining(markers)) {
                    Class<?> type;
                    try {
                        type = loader.loadClass(candidate);
                        api.verify(type);
                    } catch (ReflectiveOperationException | LinkageError ignoredCandidate) {
                        continue;
                    }
                    // A candidate that resolves to the class already found, such as a repeated
                    // name, is not treated as ambiguous; only a second distinct class is.
                    if (found != null && found != type) {
                        throw new ClassNotFoundException("Ambiguous voice API for " + expectedName
                            + ": " + found.getName() + " and " + candidate);
                    }
                    found = type;
                }
                if (found != null) return found;
            }
            throw new ClassNotFoundException("The streamed client has no compatible API for " + expectedName);
        }
    }

    /**
     * Delegates to the prompt class's static enable with the given parent, checkbox and callback;
     * an exception thrown inside it comes back unwrapped through call.
     */
    @Override
    public void requestResources(Component parent, JCheckBox checkbox, Runnable ready) throws Exception {
        call(prompt, null, "enable", new Class[] { Component.class, JCheckBox.class, Runnable.class },
            parent, checkbox, ready);
    }

    /**
     * Returns null while the client is not logged in, has no player object, or the player's name
     * is null or blank. Otherwise it builds the identity from the player's public name, x and y
     * fields plus the client's base offsets.
     */
    @Override
    public VoiceControls.Identity identity() throws Exception {
        if (!loggedIn.getBoolean(client)) return null;
        Object player = myPlayer.get(client);
        if (player == null) return null;
        String name = (String) player.getClass().getField("name").get(player);
        if (name == null || name.trim().isEmpty()) return null;
        // An arithmetic shift right by 7 divides by 128 and rounds down. An x of 3264 becomes 25,
        // and with getBaseX returning 3200 the identity's x is 3225.
        int x = player.getClass().getField("x").getInt(player) >> 7;
        int y = player.getClass().getField("y").getInt(player) >> 7;
        x += (Integer) invoke(client, "getBaseX", new Class[0]);
        y += (Integer) invoke(client, "getBaseY", new Class[0]);
        // Host and port are read fresh from the configuration statics on every call. The voice
        // port is the game port plus one, so a PORT of 5000 gives 5001.
        return new VoiceControls.Identity(name,
            (String) configuration.getField("HOST").get(null),
            configuration.getField("PORT").getInt(null) + 1, x, y);
    }

    /**
     * Creates the voice service from the identity's host, port and speakerId, then wraps it. If
     * wrapping fails, the new service is closed before the error propagates, and any close failure
     * is attached as suppressed so the original error is not hidden.
     */
    @Override
    public VoiceControls.Session connect(VoiceControls.Identity identity) throws Exception {
        // The context loader is swapped to the client's loader during construction and restored in
        // the finally block even when construction throws.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(loader);
            Object service = voice.getConstructor(String.class, int.class, int.class)
                .newInstance(identity.host, identity.port, identity.speakerId);
            try {
                return new VoiceSession(service, identity);
            } catch (Exception error) {
                try {
                    invoke(service, "close", new Class[0]);
                } catch (Exception cleanup) {
                    error.addSuppressed(cleanup);
                }
                throw error;
            }
        } catch (InvocationTargetException error) {
            // Rethrows what the voice service constructor itself threw rather than the reflection
            // wrapper.
            throw cause(error);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * Looks up the muted or unmuted microphone PNG through the client's loader; a missing resource
     * yields null.
     */
    @Override
    public Image microphoneImage(boolean muted) throws Exception {
        String path = "com/simplicity/client/images/microphone_" + (muted ? "muted" : "unmuted") + ".png";
        try (java.io.InputStream input = loader.getResourceAsStream(path)) {
            // try-with-resources accepts a null resource, so the absent-image case needs no
            // separate close. ImageIO.read can also return null when no reader fits the data.
            return input == null ? null : javax.imageio.ImageIO.read(input);
        }
    }

    /**
     * Looks the method up on the target's runtime class, so it must be public there or inherited
     * as public.
     */
    private Object invoke(Object target, String method, Class<?>[] parameters, Object... args) throws Exception {
        return call(target.getClass(), target, method, parameters, args);
    }

    /**
     * Every reflective call goes through here. It finds the public method by its exact parameter
     * types, with a null target for static methods, and invokes it with the client's loader as
     * context loader. The previous loader is restored afterwards, and InvocationTargetException is
     * unwrapped so callers see the callee's own exception.
     */
    private Object call(Class<?> type, Object target, String method, Class<?>[] parameters, Object... args)
            throws Exception {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(loader);
            return type.getMethod(method, parameters).invoke(target, args);
        } catch (InvocationTargetException error) {
            throw cause(error);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * Returns the callee's exception unchanged when it is an Exception. An Error, another
     * Throwable or a missing cause is wrapped in an IOException, so callers still only need to
     * handle Exception.
     */
    private static Exception cause(InvocationTargetException error) {
        Throwable cause = error.getCause();
        return cause instanceof Exception
            ? (Exception) cause : new java.io.IOException("Client voice service failed", cause);
    }

    /**
     * A check that rejects a candidate class by throwing, for example NoSuchMethodException when a
     * required method is absent.
     */
    private interface Api {
        void verify(Class<?> type) throws ReflectiveOperationException;
    }

    /**
     * One connected voice service. The listener object is fetched once at construction and reused
     * by nearbyPlayers and muteSpeaker. account is the identity used to connect, and it is
     * compared against the live identity before transcribed text is sent.
     */
    private final class VoiceSession implements VoiceControls.Session {
        private final Object service;
        private final Object listener;
        private final VoiceControls.Identity account;
        /**
         * Volatile so that close and setTranscriptionEnabled are seen by the transcription
         * callback and the queued preview updates, whichever thread runs them.
         */
        private volatile boolean transcription;
        private volatile boolean closed;

        VoiceSession(Object service, VoiceControls.Identity account) throws Exception {
            this.service = service;
            this.account = account;
            listener = invoke(service, "listener", new Class[0]);
        }

        @Override
        public void setPosition(int x, int y) throws Exception {
            invoke(service, "setListenerPosition", new Class[] { int.class, int.class }, x, y);
        }

        /**
         * Inverts the flag: enabling playback sends setTranscriptionOnly(false), and disabling it
         * sends true.
         */
        @Override
        public void setPlaybackEnabled(boolean enabled) throws Exception {
            invoke(service, "setTranscriptionOnly", new Class[] { boolean.class }, !enabled);
        }

        @Override
        public void setMicrophoneMuted(boolean muted) throws Exception {
            invoke(service, "setMicrophoneMuted", new Class[] { boolean.class }, muted);
        }

        @Override
        public void setTranscriptionEnabled(boolean enabled) throws Exception {
            // Set before any service call, so the callback stops forwarding as soon as
            // transcription is turned off, even if the service call then fails.
            transcription = enabled;
            if (enabled) {
                String model = (String) call(signlink, null, "findvoicemodeldir", new Class[0]);
                BiConsumer<Integer, String> deliver = (id, message) -> {
                    try {
                        // Drops text once the session is closed, transcription is off, or
                        // sameAccount says the client's current identity no longer matches the
                        // connected account. Any failure here is printed rather than thrown back
                        // to whoever invoked the callback.
                        if (closed || !transcription || !account.sameAccount(identity())) return;
                        invoke(client, "sendProximityChatPart", new Class[] { String.class }, message);
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                };
                // The model directory is looked up each time transcription is enabled, and a new
                // callback is registered along with it.
                invoke(service, "enableTranscription", new Class[] { String.class, BiConsumer.class }, model, deliver);
            } else {
                // Disabling passes neither model nor callback; it only switches the service's
                // transcription off.
                invoke(service, "setTranscriptionEnabled", new Class[] { boolean.class }, false);
            }
        }

        @Override
        public void start() throws Exception {
            invoke(service, "start", new Class[0]);
        }

        /**
         * Builds a map from speaker id to display name, sorted by id because it is a TreeMap. Keys
         * that are not Integers and the session's own speakerId are skipped. A null name from the
         * client becomes a label such as Player 12 for id 12.
         */
        @Override
        public Map<Integer, String> nearbyPlayers() throws Exception {
            Map<?, ?> speakers = (Map<?, ?>) invoke(listener, "activeSpeakers", new Class[0]);
            Map<Integer, String> names = new TreeMap<>();
            for (Object key : speakers.keySet()) {
                if (key instanceof Integer && (Integer) key != account.speakerId) {
                    String name = (String) invoke(client, "getProximitySpeakerName",
                        new Class[] { int.class }, key);
                    names.put((Integer) key, name == null ? "Player " + key : name);
                }
            }
            return names;
        }

        @Override
        public void muteSpeaker(int id, boolean muted) throws Exception {
            invoke(listener, muted ? "muteSpeaker" : "unmuteSpeaker", new Class[] { int.class }, id);
        }

        @Override
        public void setControlListener(java.util.function.Consumer<byte[]> callback) throws Exception {
            invoke(service, "setControlListener", new Class[] { java.util.function.Consumer.class }, callback);
        }

        @Override
        public void sendPrivateControl(byte[] packet) throws Exception {
            invoke(service, "sendPrivateControl", new Class[] { byte[].class }, new Object[] { packet });
        }

        @Override
        public void setPrivateChannel(int channel) throws Exception {
            invoke(service, "setPrivateChannel", new Class[] { int.class }, channel);
        }

        @Override
        public String playerName(int id) throws Exception {
            return (String) invoke(client, "getProximitySpeakerName", new Class[] { int.class }, id);
        }

        @Override
        public VoiceControls.PlayerPreview playerPreview(String username) {
            return new ClientPlayerPreview(username);
        }

        @Override
        public void close() {
            // Marking the session closed and stopping transcription first makes callbacks that
            // arrive during shutdown return early. The microphone is muted before the service is
            // closed, and each step catches its own failure so the second step still runs.
            closed = true;
            transcription = false;
            try {
                setMicrophoneMuted(true);
            } catch (Exception error) {
                error.printStackTrace();
            }
            try {
                invoke(service, "close", new Class[0]);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        /**
         * A Swing view of a player's character. It starts from the player visible in the client,
         * then opens a snapshot client and asks for the named user's snapshot at once and every 15
         * seconds, turning each reply into an appearance on the Swing thread. If setup fails, a
         * panel that was already built is kept, a placeholder label is used otherwise, and any
         * started transport is shut down.
         */
        private final class ClientPlayerPreview implements VoiceControls.PlayerPreview {
            private JComponent view;
            private Object snapshots;
            private javax.swing.Timer refresh;
            /**
             * Set by close and checked by the update and request callbacks, so they do nothing
             * after disposal.
             */
            private boolean disposed;

            ClientPlayerPreview(String username) {
                try {
                    Class<?> player = myPlayer.getType();
                    // The preview panel must be a JComponent with a no-argument constructor and a
                    // setSnapshot method that takes the client's player type, which is the
                    // declared type of myPlayer.
                    Class<?> preview = resolve("com.simplicity.Jframe$CharacterPreviewPanel",
                        type -> {
                            if (!JComponent.class.isAssignableFrom(type)) {
                                throw new NoSuchMethodException("Character preview must be a Swing component");
                            }
                            type.getDeclaredConstructor();
                            type.getDeclaredMethod("setSnapshot", player);
                        }, "setSnapshot", "Equipment snapshot");
                    // Declared members may be non-public, so both the constructor and setSnapshot
                    // are made accessible before use.
                    Constructor<?> create = preview.getDeclaredConstructor();
                    create.setAccessible(true);
                    view = (JComponent) create.newInstance();
                    Method setPlayer = preview.getDeclaredMethod("setSnapshot", player);
                    setPlayer.setAccessible(true);
                    // Shows the matching visible player right away when the client finds one;
                    // otherwise the panel keeps its initial state until a snapshot arrives.
                    Object visible = invoke(client, "findVisiblePlayer", new Class[] { String.class }, username);
                    if (visible != null) setPlayer.invoke(view, visible);

                    Class<?> transport = resolve("com.simplicity.client.CharacterSnapshotClient",
                        type -> {
                            type.getConstructor(String.class, int.class, java.util.function.Consumer.class);
                            type.getMethod("request", int.class, int.class, String.class);
                            type.getMethod("start");
                            type.getMethod("close");
                        }, "request", "Consumer");
                    // Snapshot replies are moved to the Swing event thread before they touch the
                    // view. createSnapshotPlayer is looked up with the reply's runtime class as
                    // its parameter type.
                    java.util.function.Consumer<Object> update = snapshot -> SwingUtilities.invokeLater(() -> {
                        if (disposed || closed) return;
                        try {
                            Object appearance = invoke(client, "createSnapshotPlayer",
                                new Class[] { snapshot.getClass() }, snapshot);
                            setPlayer.invoke(view, appearance);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    });
                    // account.port already holds PORT + 1, so the snapshot service uses the game
                    // port plus two, one above the voice port.
                    snapshots = transport.getConstructor(String.class, int.class,
                        java.util.function.Consumer.class)
                        .newInstance(account.host, account.port + 1, update);
                    invoke(snapshots, "start", new Class[0]);
                    // Asks for the user's snapshot, passing the session's speakerId in both int
                    // slots; it does nothing after disposal or session close.
                    Runnable request = () -> {
                        if (disposed || closed) return;
                        try {
                            invoke(snapshots, "request",
                                new Class[] { int.class, int.class, String.class },
                                account.speakerId, account.speakerId, username);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    };
                    request.run();
                    // javax.swing.Timer fires on the event thread every 15000 ms; the first
                    // request has already been sent directly.
                    refresh = new javax.swing.Timer(15000, event -> request.run());
                    refresh.start();
                } catch (Exception error) {
                    error.printStackTrace();
                    // A preview panel that was already built is kept, so a missing snapshot
                    // transport still shows the visible player. Only a failure before the panel
                    // exists falls back to the placeholder label.
                    if (view == null) {
                        JLabel placeholder = new JLabel("Loading character...", SwingConstants.CENTER);
                        placeholder.setForeground(new Color(225, 211, 166));
                        placeholder.setOpaque(true);
                        placeholder.setBackground(new Color(22, 18, 14));
                        view = placeholder;
                    }
                    // Stops a timer or snapshot client that may have started before the failure.
                    closeTransport();
                }
            }

            @Override
            public JComponent component() {
                return view;
            }

            @Override
            public void close() {
                disposed = true;
                closeTransport();
            }

            /**
             * Each resource is released and its field cleared. A second call, such as close after
             * a failed setup, therefore finds nothing left to release.
             */
            private void closeTransport() {
                if (refresh != null) {
                    refresh.stop();
                    refresh = null;
                }
                if (snapshots != null) {
                    try {
                        invoke(snapshots, "close", new Class[0]);
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                    snapshots = null;
                }
            }
        }
    }
}
