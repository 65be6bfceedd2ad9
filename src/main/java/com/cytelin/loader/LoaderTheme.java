/*
 * Builds the launcher palette from the two configured colors. Base and accent are parsed, and
 * every other color is a blend of base toward black, white or the accent. Whether black or white
 * is used depends on the luminance of base.
 */
package com.cytelin.loader;

import java.awt.Color;

final class LoaderTheme {
    final String title;
    final Color base;
    final Color panel;
    final Color rail;
    final Color card;
    final Color line;
    final Color text;
    final Color muted;
    final Color accent;
    final Color canvas;
    final Color canvasGlow;
    final Color decoration;
    final Color selection;
    final Color accentMuted;

    LoaderTheme(LoaderSettings settings) {
        title = settings.windowTitle();
        base = parseColor(settings.mainColor1, "mainColor1", "191B1E");
        accent = parseColor(settings.mainColor2, "mainColor2", "E2A34C");

        // Keep dark themes dark and light themes light.
        Color contrast = luminance(base) > 0.179 ? Color.BLACK : Color.WHITE;
        // With the default base #191B1E the luminance is far below 0.179, so contrast is white.
        // Text's red channel is then 25 × 0.13 + 255 × 0.87 = 225.1, which rounds to 225.
        text = mix(base, contrast, 0.87);
        muted = mix(base, contrast, 0.58);
        panel = mix(base, contrast, 0.04);
        rail = mix(base, contrast, 0.02);
        card = mix(base, contrast, 0.075);
        line = mix(base, contrast, 0.13);
        // The canvas always darkens toward black, whatever the contrast color.
        canvas = mix(base, Color.BLACK, 0.28);
        canvasGlow = rail;
        decoration = mix(base, contrast, 0.06);
        selection = mix(base, accent, 0.35);
        accentMuted = mix(base, accent, 0.5);
    }

    /**
     * Null or blank input uses fallback. A leading # is dropped and exactly six hex digits must
     * remain, so #e2a34c is accepted while FFF throws an IllegalArgumentException naming the
     * field.
     */
    static Color parseColor(String value, String field, String fallback) {
        String hex = value == null || value.trim().isEmpty() ? fallback : value.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (!hex.matches("[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException(field + " must be a hexadecimal color such as #191B1E or 191B1E.");
        }
        return new Color(Integer.parseInt(hex, 16));
    }

    /**
     * Linear blend per channel: amount 0 returns from and amount 1 returns to. Black mixed with
     * white at 0.5 gives 127.5 per channel, which rounds to 128. The result is always opaque.
     */
    static Color mix(Color from, Color to, double amount) {
        return new Color(
            (int) Math.round(from.getRed() * (1.0 - amount) + to.getRed() * amount),
            (int) Math.round(from.getGreen() * (1.0 - amount) + to.getGreen() * amount),
            (int) Math.round(from.getBlue() * (1.0 - amount) + to.getBlue() * amount));
    }

    /**
     * sRGB relative luminance, from 0 for black to 1 for white, with green weighted most.
     */
    private static double luminance(Color color) {
        return 0.2126 * linear(color.getRed()) + 0.7152 * linear(color.getGreen())
            + 0.0722 * linear(color.getBlue());
    }

    /**
     * Converts a 0 to 255 channel to linear light, using the straight segment up to 0.04045 and
     * the 2.4 power curve above it.
     */
    private static double linear(int value) {
        double channel = value / 255.0;
        return channel <= 0.04045 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }
}
