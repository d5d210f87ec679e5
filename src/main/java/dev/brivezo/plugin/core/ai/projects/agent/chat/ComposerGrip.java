/*
 * A thin horizontal handle that lets the user drag the composer's scroll pane taller and keeps the
 * chosen height in the user's Java Preferences. A press records the pointer's screen y, the pane's
 * height and its natural height. Each drag turns these into a wanted height and applies it as the
 * pane's preferred size, and the release stores it. A double-click clears both the override and
 * the stored value. Resizing the window re-applies the height, capped at 60% of the window but
 * never below the content's natural height.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

final class ComposerGrip extends JComponent {

    private static final long serialVersionUID = 1L;

    static final String HEIGHT_KEY = "composer.inputHeight";
    static final double MAX_SHARE = 0.6;

    private static final int GRIP_HEIGHT = 7;

    private final JScrollPane box;

    private final JComponent window;

    private final Preferences preferences;

    /**
     * The user's chosen pane height in pixels; 0 means no override, so the pane keeps its own
     * preferred size.
     */
    private int wanted;

    private int pressY;

    private int pressHeight;

    private int pressNatural;

    ComposerGrip(JScrollPane box, JComponent window) {
        this.box = box;
        this.window = window;
        this.preferences = Preferences.userNodeForPackage(ComposerGrip.class);
        // A negative stored value is clamped to 0, which means no override.
        this.wanted = Math.max(0, preferences.getInt(HEIGHT_KEY, 0));

        setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        setToolTipText(Messages.tr("chat.composer.grip"));

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                pressY = event.getYOnScreen();
                pressHeight = box.getHeight();
                pressNatural = natural();
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                // Dragging up lowers the screen y, so the height grows: pressed at y=500 with
                // height 80, dragging to 460 gives 120, never less than the natural height
                // measured at the press.
                wanted = Math.max(pressNatural, pressHeight + pressY - event.getYOnScreen());
                // Reuses the natural height from the press, so drag events skip the temporary
                // reset in natural().
                apply(pressNatural);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                remember();
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    // A double-click drops the override, returning the pane to its natural height.
                    wanted = 0;
                    apply();
                    remember();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);

        window.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                apply();
            }
        });
        apply();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(0, GRIP_HEIGHT);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color color = UIManager.getColor("Separator.foreground");
            g2.setColor(color != null ? color : Color.GRAY);
            int width = 36;
            // Centres a 36 by 3 pixel rounded bar in the handle.
            int x = (getWidth() - width) / 2;
            int y = (getHeight() - 3) / 2;
            g2.fillRoundRect(x, y, width, 3, 3, 3);
        } finally {
            g2.dispose();
        }
    }

    /// Resizing the window rescales the committed height against the new room, bounded below by the content's own height: a draft is never hidden.
    private void apply() {
        apply(wanted > 0 ? natural() : 0);
    }

    private void apply(int natural) {
        Dimension size = null;
        if (wanted > 0) {
            int height = wanted;
            // A window height of 0 means it is not laid out yet, so the cap is skipped.
            if (window.getHeight() > 0) {
                // With a 500px window the cap is 300, so a wanted 400 becomes 300; a natural
                // height of 320 then wins on the next line.
                height = Math.min(height, (int) (window.getHeight() * MAX_SHARE));
            }
            height = Math.max(natural, height);
            // Only the height is overridden; the pane's current preferred width is kept.
            size = new Dimension(box.getPreferredSize().width, height);
        }
        // Set and revalidate only when the effective size changes; with no override set, clearing
        // to null is a no-op.
        if (!Objects.equals(size, box.isPreferredSizeSet() ? box.getPreferredSize() : null)) {
            box.setPreferredSize(size);
            if (box.getParent() instanceof JComponent parent) {
                parent.revalidate();
            }
        }
    }

    /// The composer's own natural height, measured with its override suspended, so that this gesture only ever grows — anything less scrolls text that is already fully visible.
    private int natural() {
        if (!box.isPreferredSizeSet()) {
            return box.getPreferredSize().height;
        }
        Dimension set = box.getPreferredSize();
        box.setPreferredSize(null);
        int height = box.getPreferredSize().height;
        // Restores the override, so measuring leaves the pane's sizing unchanged.
        box.setPreferredSize(set);
        return height;
    }

    private void remember() {
        try {
            // Zero means the default, so the key is removed rather than storing 0.
            if (wanted > 0) {
                preferences.putInt(HEIGHT_KEY, wanted);
            } else {
                preferences.remove(HEIGHT_KEY);
            }
        } catch (RuntimeException ignored) {
            // Losing a preference costs the user a resize and nothing else.
        }
    }
}
