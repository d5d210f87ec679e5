package dev.brivezo.plugin.core.ai.projects.ui;

import java.awt.Color;

import javax.swing.UIManager;

/** The colour that marks incognito agents, readable on light and dark themes. */
public final class IncognitoColors {

    private static final Color ON_LIGHT = new Color(0x7B, 0x3F, 0xB5);
    private static final Color ON_DARK = new Color(0xB9, 0x8C, 0xF0);

    private IncognitoColors() {
    }

    /** Foreground for an incognito agent's name; follows the theme's panel brightness. */
    public static Color accent() {
        Color background = UIManager.getColor("Panel.background");
        boolean dark = background != null
                && (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000 < 128;
        return dark ? ON_DARK : ON_LIGHT;
    }
}
