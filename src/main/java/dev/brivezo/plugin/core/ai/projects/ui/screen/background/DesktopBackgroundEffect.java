package dev.brivezo.plugin.core.ai.projects.ui.screen.background;

import java.awt.Dimension;
import java.awt.Graphics2D;

public interface DesktopBackgroundEffect {

    String id();

    String displayName();

    String description();

    void paint(Graphics2D graphics, int width, int height, long elapsedMillis);

    /* whether paint may be called off the event dispatch thread */
    default boolean renderOffEdt() {
        return false;
    }

    default boolean paintsOpaque() {
        return false;
    }

    /* size the effect is rendered at; full size by default */
    default Dimension renderSize(int width, int height) {
        return new Dimension(width, height);
    }

    default int frameDelayMillis() {
        return 40;
    }

    default void reset() {
    }
}
