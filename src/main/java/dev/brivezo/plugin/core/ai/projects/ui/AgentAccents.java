package dev.brivezo.plugin.core.ai.projects.ui;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.UIManager;

/**
 * The per-agent accent colors shown on agent tabs, and the policy for handing
 * each new window a color that is different from its neighbours'.
 *
 * <p>The palette is small and fixed, so once there are more windows than
 * swatches a swatch is reused; the one fewest windows already wear is picked.</p>
 */
public final class AgentAccents {

    /** A palette swatch with its key into the plugin message catalog. */
    public record Accent(String name, String hex) {
        /** The color this swatch stands for. */
        public Color color() {
            return Color.decode(hex);
        }

        /** The localized swatch name. */
        public String label() {
            return Messages.tr("ui.accent." + name.toLowerCase(Locale.ROOT));
        }
    }

    /** The accent palette, in the order {@link #next} prefers on a tie. */
    public static final List<Accent> PALETTE = List.of(
            new Accent("Blue", "#4c8df6"),
            new Accent("Green", "#3fb950"),
            new Accent("Orange", "#e8912d"),
            new Accent("Teal", "#2bb3a3"),
            new Accent("Pink", "#e06cb0"),
            new Accent("Sand", "#c49a6c"));

    /** The stored value for an agent that should get no accent color at all. */
    public static final String NONE = "none";

    private static final Pattern HEX = Pattern.compile("#[0-9a-f]{6}");

    private AgentAccents() {}

    /**
     * Normalize a stored value to {@code #rrggbb} lowercase, {@link #NONE}, or
     * {@code null} for anything that is not a color at all (absent, malformed,
     * hand-edited).
     */
    public static String normalize(String hex) {
        if (hex == null) {
            return null;
        }
        String value = hex.strip().toLowerCase(Locale.ROOT);
        if (value.equals(NONE) || HEX.matcher(value).matches()) {
            return value;
        }
        return null;
    }

    /**
     * The accent as a drawable color, or {@code null} for the {@link #NONE}
     * choice or no valid accent at all.
     */
    public static Color color(String hex) {
        String value = normalize(hex);
        return value == null || value.equals(NONE) ? null : Color.decode(value);
    }

    /**
     * The swatch that should color the next new window, given the accents the
     * already-open windows wear. Fewest uses wins; on a tie the earliest swatch
     * wins, so a fresh set of windows starts at the top of the palette.
     */
    public static String next(Collection<String> inUse) {
        Accent best = PALETTE.get(0);
        long bestCount = Long.MAX_VALUE;
        for (Accent candidate : PALETTE) {
            long count = inUse.stream().filter(candidate.hex()::equals).count();
            if (count < bestCount) {
                bestCount = count;
                best = candidate;
            }
        }
        return best.hex();
    }

    /**
     * The name of a palette swatch, or {@code null} for anything outside the
     * palette (including {@link #NONE} and custom values).
     */
    public static String nameOf(String hex) {
        String value = normalize(hex);
        return PALETTE.stream()
                .filter(accent -> accent.hex().equals(value))
                .map(Accent::name)
                .findFirst()
                .orElse(null);
    }

    /**
     * The accent blended into the current panel background: more strongly on
     * dark themes than on light ones.
     */
    public static Color wash(Color accent) {
        Color background = UIManager.getColor("Panel.background");
        if (background == null) {
            background = Color.DARK_GRAY;
        }
        double luminance = (0.299 * background.getRed() + 0.587 * background.getGreen()
                + 0.114 * background.getBlue()) / 255.0;
        float strength = luminance < 0.5 ? 0.22f : 0.14f;
        return blend(background, accent, strength);
    }

    /** Linear blend: {@code t * b} over {@code (1 - t) * a}. */
    public static Color blend(Color a, Color b, float t) {
        return new Color(
                Math.round(a.getRed() * (1 - t) + b.getRed() * t),
                Math.round(a.getGreen() * (1 - t) + b.getGreen() * t),
                Math.round(a.getBlue() * (1 - t) + b.getBlue() * t));
    }
}
