/*
 * Holds launcher preferences as string properties, plus a free-text notes file. Settings are read
 * once by the constructor and changed only in memory by set until save writes them. Both save and
 * saveNotes write a temporary file in the same directory and then move it over the target.
 */
package com.cytelin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Keeps settings.properties and notes.txt in the directory named by the cytelin.loaderData
 * property, defaulting to .cytelin-loader under the user's home. The directory is created here,
 * and a missing settings file means no stored values.
 */
public final class LauncherState {
    private final Path directory;
    private final Properties values = new Properties();

    public LauncherState() throws IOException {
        directory = Paths.get(System.getProperty("cytelin.loaderData",
            Paths.get(System.getProperty("user.home"), ".cytelin-loader").toString()));
        Files.createDirectories(directory);
        Path file = directory.resolve("settings.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                values.load(in);
            }
        }
    }

    public Path directory() {
        return directory;
    }

    /**
     * A missing key uses fallback. A stored value counts as true only if it equals true, ignoring
     * case, so yes or 1 read as false.
     */
    public boolean flag(String key, boolean fallback) {
        return Boolean.parseBoolean(values.getProperty(key, String.valueOf(fallback)));
    }

    /**
     * A missing key makes parseInt receive null and throw NumberFormatException, and so does text
     * like 12x; both cases return fallback.
     */
    public int number(String key, int fallback) {
        try {
            return Integer.parseInt(values.getProperty(key));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Stores the String.valueOf form, so a null value is saved as the text null.
     */
    public void set(String key, Object value) {
        values.setProperty(key, String.valueOf(value));
    }

    public void save() throws IOException {
        // The temporary file is created in the settings directory so the later move stays on one
        // file system and can be atomic. After a successful move it is gone and deleteIfExists
        // does nothing; after a failure, deleteIfExists removes the leftover.
        Path temporary = Files.createTempFile(directory, "settings-", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temporary)) {
                values.store(out, "Client window preferences");
            }
            replace(temporary, directory.resolve("settings.properties"));
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    public String notes() throws IOException {
        Path file = directory.resolve("notes.txt");
        // A missing notes file reads as the empty string.
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    public void saveNotes(String notes) throws IOException {
        Path temporary = Files.createTempFile(directory, "notes-", ".tmp");
        try {
            Files.write(temporary, notes.getBytes(StandardCharsets.UTF_8));
            replace(temporary, directory.resolve("notes.txt"));
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Tries an atomic replace first, then falls back to a plain replacing move when the file
     * system rejects atomic moves.
     */
    private static void replace(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
