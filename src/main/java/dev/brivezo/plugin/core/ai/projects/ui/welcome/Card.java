/*
 * Provides a clickable, keyboard-operable panel that paints its own rounded background and border
 * from WelcomeTheme. Mouse hover, focus changes and selection each flip state and trigger a
 * repaint. One stored Runnable is fired by a left click or by Enter or Space while the card has
 * focus. Disabling the card takes it out of focus traversal, turns off its hand cursor and paints
 * it in a washed-out fill.
 */
package dev.brivezo.plugin.core.ai.projects.ui.welcome;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A rounded surface that lifts slightly on hover and takes the accent border
 * when it is selected or focused. Clicked, or pressed with Enter or Space.
 */
class Card extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as a no-op, so a press before onPress is called does nothing.
     */
    private Runnable action = () -> { };
    /**
     * Hover is tracked even while the card is disabled, but painting ignores it then.
     */
    private boolean hover;
    private boolean selected;

    Card(LayoutManager layout) {
        super(layout);
        setOpaque(false);
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hover = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hover = false;
                repaint();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled() && SwingUtilities.isLeftMouseButton(e)) {
                    // Focus is taken before running the action, so a clicked card also shows the
                    // focus ring.
                    requestFocusInWindow();
                    action.run();
                }
            }
        });

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });

        AbstractAction press = new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEnabled()) {
                    action.run();
                }
            }
        };
        // Bound with WHEN_FOCUSED, so only the card holding focus reacts; both keys share one
        // action, which checks isEnabled itself.
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "brivezo.card.press");
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("SPACE"), "brivezo.card.press");
        getActionMap().put("brivezo.card.press", press);
    }

    /** The runnable a click, Enter or Space fires. */
    void onPress(Runnable action) {
        this.action = action;
    }

    /** Marks the card as the chosen one (accent border and wash). */
    void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            repaint();
        }
    }

    boolean isSelected() {
        return selected;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled card stops taking focus, which also keeps its key bindings from firing.
        setFocusable(enabled);
        setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            boolean focused = isFocusOwner();
            boolean enabled = isEnabled();
            // The thicker accent ring appears only on an enabled card that is selected or focused;
            // a disabled card never gets it, even when it is selected.
            boolean ringed = enabled && (selected || focused);

            float stroke = ringed ? 2f : 1f;
            // The corner radius follows the font size with a 10px floor: a 13pt font gives 14.3, a
            // 6pt font gives 10.
            float arc = Math.max(10f, getFont().getSize2D() * 1.1f);
            // The shape is inset by half the stroke so the centred stroke stays inside the
            // component bounds; a 2px ring is inset 1px on each side.
            float half = stroke / 2f;
            RoundRectangle2D.Float shape = new RoundRectangle2D.Float(
                    half, half, getWidth() - stroke, getHeight() - stroke, arc, arc);

            g2.setColor(!enabled ? WelcomeTheme.mix(WelcomeTheme.card(), WelcomeTheme.background(), 0.5)
                    : selected ? WelcomeTheme.cardSelected()
                    : hover ? WelcomeTheme.cardHover()
                    : WelcomeTheme.card());
            g2.fill(shape);

            g2.setColor(ringed ? WelcomeTheme.accent()
                    : enabled && hover ? WelcomeTheme.mix(WelcomeTheme.border(), WelcomeTheme.accent(), 0.55)
                    : WelcomeTheme.border());
            g2.setStroke(new BasicStroke(stroke));
            g2.draw(shape);
        } finally {
            g2.dispose();
        }
        // Called after the custom painting; because the card is not opaque, the superclass does
        // not fill over the rounded surface, and children still paint on top.
        super.paintComponent(g);
    }
}
