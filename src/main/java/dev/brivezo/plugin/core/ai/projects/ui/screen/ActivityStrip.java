package dev.brivezo.plugin.core.ai.projects.ui.screen;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A three-pixel indeterminate sweep that moves a gradient highlight along the top edge while
 * work is in progress.
 * <p>
 * The strip animates only while displayable, and animates on the wall clock rather than counting
 * ticks, so dropped frames change smoothness rather than speed. It paints nothing unless it is
 * live and the busy supplier reports work.
 */
final class ActivityStrip extends JComponent {

    private static final long serialVersionUID = 1L;

    /** Strip height in pixels. */
    private static final int HEIGHT = 3;

    /** Frame period in milliseconds. */
    private static final int FRAME_MS = 40;

    /** Travel time of one sweep in milliseconds, spawn to exit. */
    private static final double SWEEP_MS = 1400;

    /** Fraction of the strip width given to the glow. */
    private static final double GLOW = 0.30;

    private final BooleanSupplier busy;
    private final Timer frames = new Timer(FRAME_MS, event -> tick());

    private boolean live;
    private boolean shownBusy;

    ActivityStrip(BooleanSupplier busy) {
        this.busy = busy;
        setOpaque(false);
    }

    /** Enables or disables the strip; it paints only while live and busy. */
    void setLive(boolean live) {
        this.live = live;
        if (live) {
            if (isDisplayable()) {
                frames.start();
            }
        } else {
            frames.stop();
        }
        tick();
    }

    /** True while the sweep is painting. */
    boolean showingBusy() {
        return shownBusy;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (live) {
            frames.start();
        }
        tick();
    }

    @Override
    public void removeNotify() {
        frames.stop();
        super.removeNotify();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(0, HEIGHT);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    private void tick() {
        boolean now = live && busy.getAsBoolean();
        // Repaint every frame while busy, and once more when the busy state turns off.
        if (now || now != shownBusy) {
            shownBusy = now;
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if (!shownBusy) {
            return;
        }
        int width = getWidth();
        if (width <= 0) {
            return;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            Color accent = accent();
            Color transparent = new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 0);

            // Faint track underneath the moving sweep.
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 40));
            g.fillRect(0, 0, width, HEIGHT);

            float glow = Math.max(24, (float) (width * GLOW));
            double phase = (System.currentTimeMillis() % (long) SWEEP_MS) / SWEEP_MS;
            float start = (float) (-glow + phase * (width + glow));
            LinearGradientPaint sweep = new LinearGradientPaint(
                    start, 0f, start + glow, 0f,
                    new float[] {0f, 0.5f, 1f},
                    new Color[] {transparent, accent, transparent});
            g.setPaint(sweep);
            g.fillRect(Math.round(start), 0, Math.round(glow), HEIGHT);
        } finally {
            g.dispose();
        }
    }

    private static Color accent() {
        // The look and feel's accent color, with a fixed blue when the theme defines none.
        Color accent = UIManager.getColor("Component.accentColor");
        return accent != null ? accent : new Color(0x42A5F5);
    }
}
