/*
 * Default launcher settings as public mutable fields; only the properties URL can be overridden,
 * through a system property.
 */
package com.cytelin.loader;

public final class LoaderSettings {
    public String launcherPropertiesUrl = System.getProperty("cytelin.launcherPropertiesUrl", "https://launcher.example/launcher.properties");
    public String clientTitle = "CytelinRSPS";
    public String mainColor1 = "#191B1E";
    public String mainColor2 = "#E2A34C";
    public String clientClass = "com.simplicity.client.Client";
    public int clientWidth = 765;
    public int clientHeight = 503;

    /**
     * Trimmed title, or Client when the title is null or blank.
     */
    public String windowTitle() {
        return clientTitle == null || clientTitle.trim().isEmpty()
            ? "Client" : clientTitle.trim();
    }
}
