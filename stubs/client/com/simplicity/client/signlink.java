/*
 * Stand-in for the client's signlink (client.jar). Not the real class: it only names the folder
 * for the voice resources, under the user's home.
 */
package com.simplicity.client;

import java.io.File;

public final class signlink {
    private signlink() {
    }

    public static String findvoicemodeldir() {
        return System.getProperty("user.home") + File.separator + ".simplicity" + File.separator + "voice" + File.separator;
    }
}
