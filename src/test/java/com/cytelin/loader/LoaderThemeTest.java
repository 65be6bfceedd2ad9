/*
 * Checks how LoaderTheme handles colours. parseColor must accept six hex digits with or without
 * '#' and in either letter case. A blank setting falls back to a default base colour, a
 * three-digit value is refused with a message that starts with the setting's name, and a light
 * base gets dark text.
 */
package com.cytelin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class LoaderThemeTest {
    @Test
    void parsesSixDigitColoursAndFallsBack() {
        // Both calls must give the same colour, so the leading '#' and the letter case make no
        // difference.
        assertEquals(LoaderTheme.parseColor("#191B1E", "mainColor1", "000000"),
                LoaderTheme.parseColor("191b1e", "mainColor1", "000000"));
        LoaderSettings settings = new LoaderSettings();
        settings.mainColor1 = " ";
        // A blank mainColor1 counts as unset, so base takes the 0x191B1E default.
        assertEquals(new Color(0x191B1E), new LoaderTheme(settings).base);
        settings.mainColor2 = "#FFF";
        // The short form #FFF is not expanded, and the error starts with the setting's name.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> new LoaderTheme(settings))
                .getMessage().startsWith("mainColor2 "));
    }

    @Test
    void lightBaseGetsDarkText() {
        LoaderSettings settings = new LoaderSettings();
        settings.mainColor1 = "#F0F0F0";
        LoaderTheme theme = new LoaderTheme(settings);
        // The red channel is the measure of lightness here: the base must be above 200 and the
        // text below 64.
        assertTrue(theme.text.getRed() < 64 && theme.base.getRed() > 200);
    }
}
