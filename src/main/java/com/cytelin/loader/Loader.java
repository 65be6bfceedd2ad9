/*
 * Starts the launcher by fetching launcher.properties over HTTP on the calling thread, then
 * opening the game frame with it on the Swing event thread. Any failure during the fetch, errors
 * included, is printed and shown instead in an error dialog titled with the window title.
 */
package com.cytelin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Loader {
    /**
     * Shared settings instance that main reads for the URL and the dialog title.
     */
    public static final LoaderSettings settings = new LoaderSettings();

    public static void main(String[] args) {
        try {
            Properties config = loadConfiguration(settings);
            SwingUtilities.invokeLater(() -> GameFrame.open(config));
        } catch (Throwable error) {
            error.printStackTrace();
            String message = error.toString() + "\n\nSee the console or logs/launcher.log for details.";
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message,
                settings.windowTitle() + " could not start", JOptionPane.ERROR_MESSAGE));
        }
    }

    /**
     * Downloads launcher.properties from the configured URL, following redirects by hand so each
     * hop can be checked. It throws IOException when the URL is unset or blank, on any status
     * other than 200, on a redirect without Location, on more than five redirects, or on a move
     * from HTTPS to HTTP.
     */
    static Properties loadConfiguration(LoaderSettings settings) throws IOException {
        String address = settings.launcherPropertiesUrl;
        if (address == null || address.trim().isEmpty()) {
            throw new IOException("Set launcherPropertiesUrl in LoaderSettings.java to the hosted "
                + "launcher.properties URL.");
        }
        URL url = MemoryJarClassLoader.httpUrl(address.trim());
        // redirects counts the hops already followed. Redirect responses seen at counts 0 to 4 are
        // followed, so a sixth redirect response, seen at count 5, fails.
        for (int redirects = 0;; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Caching is off and no-cache is requested, so a changed file on the server is seen on
            // the next start.
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    if (redirects >= 5) {
                        throw new IOException("Too many launcher.properties redirects.");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("launcher.properties redirect has no Location header.");
                    }
                    // A relative Location is resolved against the current URL, and the result goes
                    // through the same httpUrl conversion as the configured address.
                    URL next = MemoryJarClassLoader.httpUrl(new URL(url, location).toString());
                    if (url.getProtocol().equals("https") && !next.getProtocol().equals("https")) {
                        throw new IOException("launcher.properties redirect downgraded HTTPS to HTTP.");
                    }
                    url = next;
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("launcher.properties request returned HTTP " + status + ".");
                }
                Properties config = new Properties();
                try (InputStream in = connection.getInputStream()) {
                    config.load(in);
                }
                return config;
            } finally {
                // Runs for every attempt, including redirect responses that continue the loop.
                connection.disconnect();
            }
        }
    }
}
