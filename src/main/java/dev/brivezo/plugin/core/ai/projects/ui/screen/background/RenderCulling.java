/*
 * Static helpers that decide whether drawing is worthwhile: alpha and opacity cut-offs,
 * ceiling-divided render sizes, and a clip overlap test.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen.background;

import java.awt.Dimension;
import java.awt.Rectangle;

final class RenderCulling {

    static final int MIN_ALPHA = 6;

    /**
     * Same cut-off as MIN_ALPHA on a 0 to 1 scale.
     */
    static final double MIN_OPACITY = MIN_ALPHA / 255.0;

    private RenderCulling() {
    }

    static boolean visible(int alpha) {
        return alpha >= MIN_ALPHA;
    }

    static boolean visible(double opacity) {
        return opacity >= MIN_OPACITY;
    }

    /**
     * Rounds up, so width 1001 with divisor 4 gives 251; a divisor below 1 counts as 1, and each
     * side is at least 1.
     */
    static Dimension reduced(int width, int height, int divisor) {
        int by = Math.max(1, divisor);
        return new Dimension(
                Math.max(1, (width + by - 1) / by),
                Math.max(1, (height + by - 1) / by));
    }

    /**
     * A null clip accepts any box with positive area, and a box that only touches the clip edge
     * does not count.
     */
    static boolean intersects(Rectangle clip, double x, double y, double width, double height) {
        return width > 0
                && height > 0
                && (clip == null
                || (x + width > clip.x
                && y + height > clip.y
                && x < clip.x + clip.width
                && y < clip.y + clip.height));
    }
}
