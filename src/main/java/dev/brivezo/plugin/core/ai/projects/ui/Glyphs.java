package dev.brivezo.plugin.core.ai.projects.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * The symbols the screens put on buttons, labels and menu items.
 *
 * <p>A glyph is a plain Unicode symbol, so it can also be concatenated into
 * text. Not every face carries these symbols: each one is drawn in the first
 * installed font that can show it, which keeps them crisp at any scale
 * without bundled images.</p>
 */
public final class Glyphs {

    public static final String AGENT = "\u2726";       // ✦
    public static final String CLOSE = "\u2715";       // ✕
    public static final String COPY = "\u2750";        // ❐
    public static final String DELETE = "\u2716";      // ✖
    public static final String DONE = "\u2713";        // ✓
    public static final String EDIT = "\u270E";        // ✎
    public static final String EXPORT = "\u2913";      // ⤓
    public static final String FOLDER = "\u25A4";      // ▤
    public static final String GIT = "\u2387";         // ⎇
    public static final String LINK = "\u26D3";        // ⛓
    public static final String MISSING = "\u26A0";     // ⚠
    public static final String NETWORK = "\u21C4";     // ⇄
    public static final String PERMISSION = "\u2691";  // ⚑
    public static final String REFRESH = "\u27F3";     // ⟳
    public static final String ROOT = "\u2302";        // ⌂
    public static final String SEND = "\u27A4";        // ➤
    public static final String START = "\u25B6";       // ▶
    public static final String STOP = "\u25A0";        // ■
    public static final String TEAM = "\u2042";        // ⁂
    public static final String TERMINAL = "\u276F";    // ❯
    public static final String UNDO = "\u21B6";        // ↶
    public static final String WATCHED = "\u25C9";     // ◉
    public static final String WINDOWS = "\u25A3";     // ▣
    public static final String ZOOM = "\u2295";        // ⊕

    /** Faces tried first, in order, before any other installed family. */
    private static final List<String> PREFERRED = List.of(
            "Segoe UI Symbol", "Apple Symbols", "DejaVu Sans", "Noto Sans Symbols2",
            "Noto Sans Symbols", "Noto Sans Math", "FreeSerif");

    /** Code point -> family able to draw it ("" when none is). */
    private static final Map<Integer, String> FAMILIES = new ConcurrentHashMap<>();

    private Glyphs() {
    }

    /**
     * Puts the glyph (as an icon) and the text on a label, button or menu
     * item and returns it. Either may be null; calling again swaps both.
     */
    public static <T extends JComponent> T decorate(T component, String glyph, String text) {
        Icon icon = glyph == null ? null : icon(glyph);
        if (component instanceof AbstractButton button) {
            button.setIcon(icon);
            button.setText(text);
        } else if (component instanceof JLabel label) {
            label.setIcon(icon);
            label.setText(text);
        }
        return component;
    }

    /** The glyph drawn in the owning component's foreground, {@link #iconSize()} square. */
    public static Icon icon(String glyph) {
        return new GlyphIcon(glyph, iconSize());
    }

    /** The size of the icons in trees, lists and buttons, following the theme's font. */
    public static int iconSize() {
        Font font = UIManager.getFont("Label.font");
        int points = font == null ? 12 : font.getSize();
        return Math.max(16, Math.round(points * 4 / 3f));
    }

    /**
     * Wraps each character of the HTML text that the body face cannot show in
     * a {@code <font face>} naming one that can, so symbols do not render as
     * boxes in Swing's HTML views. Tags are left alone.
     */
    public static String withFallbackFonts(String html) {
        Font body = UIManager.getFont("Label.font");
        StringBuilder out = new StringBuilder(html.length() + 64);
        boolean inTag = false;
        for (int i = 0; i < html.length(); ) {
            int cp = html.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '<') {
                inTag = true;
            } else if (cp == '>') {
                inTag = false;
            }
            String family = inTag || cp < 0x2000 || (body != null && body.canDisplay(cp)) ? "" : family(cp);
            if (family.isEmpty()) {
                out.appendCodePoint(cp);
            } else {
                out.append("<font face=\"").append(family).append("\">").appendCodePoint(cp).append("</font>");
            }
        }
        return out.toString();
    }

    /** The first family able to draw the code point, or "" when none is. */
    private static String family(int cp) {
        return FAMILIES.computeIfAbsent(cp, point -> {
            for (String name : PREFERRED) {
                Font font = new Font(name, Font.PLAIN, 12);
                if (font.getFamily().equals(name) && font.canDisplay(point)) {
                    return name;
                }
            }
            for (Font font : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
                if (font.canDisplay(point)) {
                    return font.getFamily();
                }
            }
            return "";
        });
    }

    /** A glyph painted centred in a square, in the component's foreground. */
    private record GlyphIcon(String glyph, int size) implements Icon {

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                String family = family(glyph.codePointAt(0));
                // Slightly smaller than the box so ascenders and descenders stay inside.
                Font font = new Font(family.isEmpty() ? Font.DIALOG : family, Font.PLAIN,
                        Math.round(size * 0.8f));
                g2.setFont(font);
                Color color = c != null && c.getForeground() != null ? c.getForeground()
                        : UIManager.getColor("Label.foreground");
                if (c != null && !c.isEnabled()) {
                    Color disabled = UIManager.getColor("Label.disabledForeground");
                    color = disabled != null ? disabled : Color.GRAY;
                }
                g2.setColor(color != null ? color : Color.DARK_GRAY);
                FontMetrics metrics = g2.getFontMetrics();
                int width = metrics.stringWidth(glyph);
                int baseline = y + (size - metrics.getHeight()) / 2 + metrics.getAscent();
                g2.drawString(glyph, x + (size - width) / 2, baseline);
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
    }
}
