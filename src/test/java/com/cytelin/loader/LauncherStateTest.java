/*
 * Checks that LauncherState returns the caller's fallback when its data directory has no settings
 * file, and how it treats stored values that do not parse. The directory comes from the
 * cytelin.loaderData system property, which must be set before each instance is created.
 */
package com.cytelin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherStateTest {
    @TempDir
    Path data;

    @Test
    void missingAndMalformedValuesFallBack() throws IOException {
        // A subdirectory that does not exist yet, so no settings file can be found there.
        System.setProperty("cytelin.loaderData", data.resolve("fresh").toString());
        LauncherState fresh = new LauncherState();
        assertTrue(fresh.flag("sidebar.open", true));
        assertEquals(-1, fresh.number("window.width", -1));
        assertEquals("", fresh.notes());

        // 'wide' is not a number, so number returns the 900 fallback; 'yes' reads as false even
        // with true as the fallback, so a flag that is present but not true is false.
        Files.write(data.resolve("settings.properties"),
                "window.width=wide\nalwaysOnTop=yes\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("cytelin.loaderData", data.toString());
        LauncherState malformed = new LauncherState();
        assertEquals(900, malformed.number("window.width", 900));
        assertFalse(malformed.flag("alwaysOnTop", true));
    }
}
