/*
 * Stand-in for the client's voice resource prompt (client.jar). Not the real prompt: there are no
 * voice resources to fetch here, so it only makes the folder that signlink names for them and then
 * runs the approval.
 */
package com.simplicity.client;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JCheckBox;

public final class VoiceChatDownloadPrompt {
    private VoiceChatDownloadPrompt() {
    }

    public static void enable(Component parent, JCheckBox requester, Runnable approved) throws IOException {
        Files.createDirectories(Paths.get(signlink.findvoicemodeldir()));
        approved.run();
    }
}
