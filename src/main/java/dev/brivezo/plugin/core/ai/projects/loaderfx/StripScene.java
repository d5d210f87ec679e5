package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A small animated scene of fixed size, painted into a transparent offscreen
 * buffer at the device scale and faded out towards both ends.
 *
 * <p>{@link #advance()} measures the time since the previous frame and steps
 * the scene by it, capped at {@link #MAX_STEP}; {@link #pause()} forgets the
 * last frame so the next advance does not step at all.
 */
public abstract class StripScene extends JComponent {

    private static final long serialVersionUID = 1L;
    public static final int WIDTH = 220;
    public static final int HEIGHT = 36;

    private static final double MAX_STEP = 0.05;

    private transient BufferedImage buffer;
    private long lastFrame;

    StripScene() {
        setOpaque(false);
        Dimension size = new Dimension(WIDTH, HEIGHT);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
    }

    /**
     * Advance the motion by the real interval between this frame and the last.
     */
    public final void advance() {
        long now = System.nanoTime();
        if (lastFrame != 0) {
            step(Math.min(MAX_STEP, (now - lastFrame) / 1.0e9));
        }
        lastFrame = now;
        repaint();
    }

    /**
     * Stop the clock: the next {@link #advance()} only records its time.
     */
    public final void pause() {
        lastFrame = 0;
    }

    abstract void step(double seconds);

    abstract void paintScene(Graphics2D canvas);

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        AffineTransform transform = g.getTransform();
        double scaleX = transform.getScaleX();
        double scaleY = transform.getScaleY();
        int pixelsWide = (int) Math.ceil(WIDTH * scaleX);
        int pixelsHigh = (int) Math.ceil(HEIGHT * scaleY);

        if (buffer == null || buffer.getWidth() != pixelsWide || buffer.getHeight() != pixelsHigh) {
            buffer = new BufferedImage(pixelsWide, pixelsHigh, BufferedImage.TYPE_INT_ARGB_PRE);
        }
        Graphics2D b = buffer.createGraphics();
        try {
            // Clear the buffer and draw the scene at the device scale.
            b.setComposite(AlphaComposite.Clear);
            b.fillRect(0, 0, pixelsWide, pixelsHigh);
            b.setComposite(AlphaComposite.SrcOver);
            b.scale(scaleX, scaleY);
            b.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            paintScene(b);

            // Fade both ends to transparent by masking with a horizontal gradient.
            b.setTransform(new AffineTransform(scaleX, 0, 0, scaleY, 0, 0));
            b.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            b.setComposite(AlphaComposite.DstIn);
            b.setPaint(new LinearGradientPaint(0f, 0f, WIDTH, 0f,
                    new float[] { 0f, 0.14f, 0.78f, 1f },
                    new Color[] { new Color(0, true), Color.WHITE, Color.WHITE, new Color(0, true) }));
            b.fillRect(0, 0, WIDTH, HEIGHT);
        } finally {
            b.dispose();
        }
        g.drawImage(buffer, 0, 0, WIDTH, HEIGHT, null);
    }

    /** The theme's accent colour, or a blue when the theme has none. */
    static Color accent() {
        Color color = UIManager.getColor("Component.accentColor");
        return color != null ? color : new Color(0x42A5F5);
    }

    /**
     * A colour a third of the hue circle away from the accent, with saturation
     * and brightness raised to at least 0.65 and 0.85.
     */
    static Color neon(Color accent) {
        float[] hsb = Color.RGBtoHSB(accent.getRed(), accent.getGreen(), accent.getBlue(), null);
        return Color.getHSBColor(hsb[0] + 0.33f, Math.max(0.65f, hsb[1]), Math.max(0.85f, hsb[2]));
    }

    /** The theme's ink. */
    static Color ink() {
        Color color = UIManager.getColor("Label.foreground");
        return color != null ? color : Color.WHITE;
    }

    /** The theme's field. */
    static Color night() {
        Color color = UIManager.getColor("Panel.background");
        return color != null ? color : Color.DARK_GRAY;
    }
}
