package dev.brivezo.plugin.core.ai.projects.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.UIManager;

import lombok.extern.slf4j.Slf4j;

/**
 * The per-agent logos, loaded from bundled PNG resources.
 *
 * <p>Some logos are recolored with the component's foreground (a shape-only
 * tint); the others keep their own colors.</p>
 *
 * <p>Everything here is best-effort: a missing or corrupt resource yields an
 * empty {@link Optional}.</p>
 */
@Slf4j
public final class AgentIcons {

    /** Bundled logos, one PNG per entry in {@link #TINTED}. */
    private static final String FOLDER = "/dev/brivezo/plugin/core/ai/projects/icons/agents/";

    /**
     * CLI id -> recolor on paint. {@code true} logos are painted in the
     * component foreground; {@code false} logos keep their own colors.
     */
    private static final Map<String, Boolean> TINTED = Map.of(
            "claude-code", false,
            "codex", false,
            "opencode", true,
            "pi", true,
            "grok", true,
            "antigravity", false);

    private static final Map<String, BufferedImage> SOURCES = new ConcurrentHashMap<>();

    private AgentIcons() {
    }

    /**
     * Icon for a window kind (the text after the first dot is the CLI id), or
     * empty for anything without a bundled logo.
     */
    public static Optional<Icon> forKind(String windowKind) {
        if (windowKind == null) {
            return Optional.empty();
        }
        int dot = windowKind.indexOf('.');
        return forCli(dot < 0 ? windowKind : windowKind.substring(dot + 1));
    }

    /** Icon for a CLI id at the shared tree icon size, or empty for anything without a bundled logo. */
    public static Optional<Icon> forCli(String cliId) {
        return forCli(cliId, Glyphs.iconSize());
    }

    /**
     * Icon for a CLI id at an explicit size, or empty for anything without a
     * bundled logo.
     */
    public static Optional<Icon> forCli(String cliId, int size) {
        Boolean tint = cliId == null ? null : TINTED.get(cliId);
        if (tint == null) {
            return Optional.empty();
        }
        BufferedImage source = SOURCES.computeIfAbsent(cliId, AgentIcons::load);
        return source == null ? Optional.empty() : Optional.of(new LogoIcon(source, size, tint));
    }

    /**
     * A transparent placeholder the size of {@link #forCli(String)}'s output, so
     * that rows share a text indent whether or not they carry a logo.
     */
    public static Icon blank() {
        int size = Glyphs.iconSize();
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
    }

    /**
     * Two icons side by side, vertically centered. Either may be {@code null}:
     * the other one is then returned as-is.
     */
    public static Icon beside(Icon first, Icon second) {
        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }
        int gap = Math.max(2, first.getIconWidth() / 5);
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                int height = getIconHeight();
                first.paintIcon(c, g, x, y + (height - first.getIconHeight()) / 2);
                second.paintIcon(c, g, x + first.getIconWidth() + gap,
                        y + (height - second.getIconHeight()) / 2);
            }

            @Override
            public int getIconWidth() {
                return first.getIconWidth() + gap + second.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return Math.max(first.getIconHeight(), second.getIconHeight());
            }
        };
    }

    private static BufferedImage load(String cliId) {
        try (InputStream in = AgentIcons.class.getResourceAsStream(FOLDER + cliId + ".png")) {
            if (in == null) {
                return null;
            }
            BufferedImage read = ImageIO.read(in);
            if (read == null) {
                return null;
            }
            // Copy into one ARGB layout so scaling and tinting work the same
            // whatever type the PNG decoded to.
            BufferedImage image = new BufferedImage(
                    read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.drawImage(read, 0, 0, null);
            g.dispose();
            return image;
        } catch (IOException | RuntimeException e) {
            log.warn("Could not load the {} icon: {}", cliId, e.getMessage());
            return null;
        }
    }

    /**
     * A logo drawn into a fixed {@code size} box. The source is scaled down to
     * the device-pixel size by repeated bilinear halving, tinted if asked, and
     * cached until the size or the tint color changes.
     */
    private static final class LogoIcon implements Icon {

        /** Share of the box the logo fills. */
        private static final double FILL = 0.86;

        private final BufferedImage source;
        private final int size;
        private final boolean tinted;
        private BufferedImage scaled;
        private Color scaledColor;

        LogoIcon(BufferedImage source, int size, boolean tinted) {
            this.source = source;
            this.size = size;
            this.tinted = tinted;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // Render at device resolution, then undo the scale for the blit.
                double scale = g2.getTransform().getScaleX();
                int side = Math.max(1, (int) Math.round(size * FILL * scale));
                Color color = tinted ? color(c) : null;
                if (scaled == null || scaled.getWidth() != side
                        || (tinted && !color.equals(scaledColor))) {
                    scaled = scale(source, side, color);
                    scaledColor = color;
                }
                if (c != null && !c.isEnabled()) {
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                }
                double inset = (size - size * FILL) / 2;
                g2.translate(x + inset, y + inset);
                g2.scale(1 / scale, 1 / scale);
                g2.drawImage(scaled, 0, 0, null);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }

        private static Color color(Component c) {
            if (c != null && c.getForeground() != null) {
                return c.getForeground();
            }
            Color themed = UIManager.getColor("Label.foreground");
            return themed != null ? themed : Color.GRAY;
        }

        /** Halve down to {@code side}, then paint the tint over the shape if one is given. */
        private static BufferedImage scale(BufferedImage source, int side, Color tint) {
            BufferedImage current = source;
            int width = source.getWidth();
            do {
                width = Math.max(side, width / 2);
                BufferedImage next = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = next.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(current, 0, 0, width, width, null);
                g.dispose();
                current = next;
            } while (width > side);
            if (tint != null) {
                Graphics2D g = current.createGraphics();
                g.setComposite(AlphaComposite.SrcIn);
                g.setColor(tint);
                g.fillRect(0, 0, side, side);
                g.dispose();
            }
            return current;
        }
    }
}
