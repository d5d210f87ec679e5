package dev.brivezo.plugin.core.ai.projects.ui.screen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A left-aligned {@link FlowLayout} whose preferred size counts the rows it
 * wraps into, so a strip of chips grows taller instead of being clipped.
 */
final class WrapLayout extends FlowLayout {

    private static final long serialVersionUID = 1L;

    WrapLayout(int hgap, int vgap) {
        super(LEADING, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return size(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension minimum = size(target, false);
        // Lets the container shrink so the rows re-wrap when it narrows.
        minimum.width -= getHgap() + 1;
        return minimum;
    }

    private Dimension size(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            // Before the first layout the target has no width: wrap at the parent's, or not at all.
            int width = target.getSize().width;
            Container parent = target.getParent();
            if (width == 0 && parent != null) {
                width = parent.getSize().width;
            }
            if (width == 0) {
                width = Integer.MAX_VALUE;
            }
            Insets insets = target.getInsets();
            int room = width - insets.left - insets.right - 2 * getHgap();
            Dimension total = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > room) {
                    addRow(total, rowWidth, rowHeight);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            addRow(total, rowWidth, rowHeight);
            total.width += insets.left + insets.right + 2 * getHgap();
            total.height += insets.top + insets.bottom + 2 * getVgap();
            return total;
        }
    }

    private void addRow(Dimension total, int rowWidth, int rowHeight) {
        if (rowWidth == 0) {
            return;
        }
        total.width = Math.max(total.width, rowWidth);
        if (total.height > 0) {
            total.height += getVgap();
        }
        total.height += rowHeight;
    }
}
