/*
 * Draws a round, theme-tinted disc with either a plus or an open circular arrow on it, entirely
 * from vector shapes at paint time. The colours come from WelcomeTheme on every paint, and the
 * component passed in decides whether the enabled or the faded palette is used. Every proportion
 * (stroke, arm length, arrow radius) is derived from the single size value, so the glyph scales as
 * a whole.
 */
package dev.brivezo.plugin.core.ai.projects.ui.welcome;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import javax.swing.Icon;

/**
 * The glyph carried by the chooser cards: a plus (start something new) or a
 * refresh (carry what exists on). Vector-drawn, so it stays crisp at any DPI
 * and tints to whatever theme is active.
 */
final class Badge implements Icon {

    enum Mark {
        /** The add-new choice. */
        PLUS,
        /** The resume-what-exists choice. */
        RESUME
    }

    private final Mark mark;
    /**
     * Edge length in pixels of the square icon; both icon dimensions return it, and it sets the
     * disc, the stroke width and the glyph proportions.
     */
    private final int size;

    Badge(Mark mark, int size) {
        this.mark = mark;
        this.size = size;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy so the hints, translation, colour and stroke set below never leak into
        // the caller's Graphics; the copy is disposed in the finally block.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.translate(x, y);

            // A null component, as when the icon is painted outside any component, is treated as
            // enabled.
            boolean enabled = c == null || c.isEnabled();
            Color accent = enabled ? WelcomeTheme.accent() : WelcomeTheme.faint();

            // Soft disc behind the glyph so it reads as a button.
            g2.setColor(WelcomeTheme.mix(WelcomeTheme.card(), accent, WelcomeTheme.dark() ? 0.28 : 0.16));
            g2.fill(new Ellipse2D.Float(0, 0, size, size));

            // The accent, lifted toward the foreground on a dark theme; faded when disabled.
            g2.setColor(enabled
                    ? WelcomeTheme.mix(accent, WelcomeTheme.foreground(), WelcomeTheme.dark() ? 0.25 : 0.0)
                    : WelcomeTheme.faint());

            // The stroke grows with the icon but never drops below 2px: size 30 gives 2, size 45
            // gives 3.
            float stroke = Math.max(2f, size / 15f);
            g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            // The icon is square, so cx is the centre on both axes; with size 30, cx is 15 and arm
            // is 6.6.
            float cx = size / 2f;
            float arm = size * 0.22f;
            switch (mark) {
                case PLUS -> {
                    g2.draw(new Line2D.Float(cx - arm, cx, cx + arm, cx));
                    g2.draw(new Line2D.Float(cx, cx - arm, cx, cx + arm));
                }
                case RESUME -> {
                    // An open circle with an arrowhead at its open end.
                    float r = arm * 1.05f;
                    // Java2D angles run counterclockwise from three o'clock, so the arc starts at
                    // 60 degrees and sweeps 280 degrees to 340, leaving an 80-degree gap at the
                    // upper right.
                    Arc2D.Float arc = new Arc2D.Float(cx - r, cx - r, r * 2, r * 2, 60, 280, Arc2D.OPEN);
                    g2.draw(arc);

                    double a = Math.toRadians(60);
                    float tipX = cx + r * (float) Math.cos(a);
                    float tipY = cx - r * (float) Math.sin(a);
                    // Arrowhead pointing along the clockwise tangent at the gap.
                    float tx = -(float) Math.sin(a);
                    // (tx, ty) is the derivative of the screen point (cos a, -sin a), so it points
                    // counterclockwise, back into the arc from the tip at its 60-degree end.
                    float ty = -(float) Math.cos(a);
                    double spread = Math.toRadians(40);
                    float cosS = (float) Math.cos(spread);
                    float sinS = (float) Math.sin(spread);
                    float len = r * 0.6f;
                    Path2D.Float head = new Path2D.Float();
                    // Each arm is the tangent rotated by plus or minus 40 degrees and scaled to
                    // 0.6r; both arms end at the tip, so the head opens back over the arc. With
                    // size 30, r is about 6.93 and each arm is about 4.16px.
                    head.moveTo(tipX + len * (tx * cosS - ty * sinS), tipY + len * (tx * sinS + ty * cosS));
                    head.lineTo(tipX, tipY);
                    head.lineTo(tipX + len * (tx * cosS + ty * sinS), tipY + len * (-tx * sinS + ty * cosS));
                    g2.draw(head);
                }
            }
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
