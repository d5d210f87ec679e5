/*
 * Resolves every colour and font the welcome screen uses from UIManager keys, computing fallbacks
 * when a key is missing. Most shades are linear blends of the background, foreground and accent,
 * and dark() decides which way each blend leans. Because nothing is cached, a change of Look and
 * Feel shows up on the next paint.
 */
package dev.brivezo.plugin.core.ai.projects.ui.welcome;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

/**
 * Colours and fonts for everything around the chooser, resolved from the active
 * Look and Feel at paint time, so the welcome screen follows whatever theme is
 * running. Values are read per call, not cached.
 */
final class WelcomeTheme {

    private WelcomeTheme() {
    }

    /** Accent used when a LaF defines neither accent nor focus colour. */
    private static final Color FALLBACK_ACCENT = new Color(0x3D8AF7);

    // ---------------------------------------------------------------- palette

    static Color background() {
        Color c = UIManager.getColor("Panel.background");
        return c != null ? c : new Color(0x2B2B2B);
    }

    static Color foreground() {
        Color c = UIManager.getColor("Label.foreground");
        // With no label colour defined, the fallback is picked by the background's luminance.
        return c != null ? c : (dark() ? Color.WHITE : Color.BLACK);
    }

    static Color muted() {
        // Blended 38% of the way toward the background; faint uses 60%, so it sits closer to the
        // background.
        return mix(foreground(), background(), 0.38);
    }

    static Color faint() {
        return mix(foreground(), background(), 0.60);
    }

    static Color accent() {
        // Tries the accent key, then the focus colour, then the fixed fallback.
        Color c = UIManager.getColor("Component.accentColor");
        if (c == null) {
            c = UIManager.getColor("Component.focusColor");
        }
        return c != null ? c : FALLBACK_ACCENT;
    }

    /** A card surface resting on the background. */
    static Color card() {
        // Lifts the card slightly off the background: toward white by 4.5% on dark themes, toward
        // black by 2.5% on light ones.
        return mix(background(), dark() ? Color.WHITE : Color.BLACK, dark() ? 0.045 : 0.025);
    }

    static Color cardHover() {
        return mix(card(), accent(), dark() ? 0.10 : 0.06);
    }

    static Color cardSelected() {
        return mix(card(), accent(), dark() ? 0.18 : 0.10);
    }

    static Color border() {
        Color c = UIManager.getColor("Component.borderColor");
        return c != null ? c : mix(foreground(), background(), 0.80);
    }

    /** A green for good states, in a shade for dark and one for light themes. */
    static Color good() {
        return dark() ? new Color(0x5FC26E) : new Color(0x22863A);
    }

    // ------------------------------------------------------------------ fonts

    /** The base UI font, so everything scales with the system font setting. */
    static Font font() {
        Font f = UIManager.getFont("Label.font");
        return f != null ? f : new Font(Font.SANS_SERIF, Font.PLAIN, 13);
    }

    static Font font(int style, float sizeDelta) {
        Font base = font();
        return base.deriveFont(style, base.getSize2D() + sizeDelta);
    }

    // ---------------------------------------------------------------- helpers

    /** True on a dark baseline theme, judged by the background's luminance. */
    static boolean dark() {
        Color bg = background();
        // Uses weighted luminance on a 0..1 scale; a background of (240,240,240) scores about
        // 0.94, which counts as light.
        double luma = (0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue()) / 255.0;
        return luma < 0.5;
    }

    /** Linear blend from {@code base} toward {@code over} by {@code t} in 0..1. */
    static Color mix(Color base, Color over, double t) {
        // Blends each channel and rounds the result: black mixed toward white at t 0.25 gives
        // 63.75, which rounds to 64 per channel. The new colour is built without an alpha
        // argument, so it is always opaque.
        return new Color(
                (int) Math.round(base.getRed() + (over.getRed() - base.getRed()) * t),
                (int) Math.round(base.getGreen() + (over.getGreen() - base.getGreen()) * t),
                (int) Math.round(base.getBlue() + (over.getBlue() - base.getBlue()) * t));
    }
}
