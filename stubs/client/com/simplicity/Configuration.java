/*
 * Stand-in for the game client's Configuration (client.jar). Not the real class: it holds only the
 * game server address, which the stand-in Client sets at init from its applet parameters and the
 * launcher's voice bridge reads.
 */
package com.simplicity;

public final class Configuration {
    public static String HOST = "127.0.0.1";
    public static int PORT = 43594;

    private Configuration() {
    }
}
