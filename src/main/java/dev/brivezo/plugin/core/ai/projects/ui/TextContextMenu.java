package dev.brivezo.plugin.core.ai.projects.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import dev.brivezo.plugin.core.ai.projects.Messages;

/** The Cut / Copy / Paste / Select all menu that text fields lack in Swing. */
public final class TextContextMenu {

    private TextContextMenu() {
    }

    /** Gives one text component the menu, unless it already has a menu of its own. */
    public static void install(JTextComponent text) {
        if (text.getComponentPopupMenu() != null) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        JMenuItem cut = item(menu, "ui.text.cut", text::cut);
        JMenuItem copy = item(menu, "ui.text.copy", text::copy);
        JMenuItem paste = item(menu, "ui.text.paste", text::paste);
        menu.addSeparator();
        item(menu, "ui.text.select.all", () -> {
            text.requestFocusInWindow();
            text.selectAll();
        });
        // Entries follow the field's state each time the menu opens.
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                boolean selected = text.getSelectionStart() != text.getSelectionEnd();
                cut.setEnabled(selected && text.isEditable() && text.isEnabled());
                copy.setEnabled(selected);
                paste.setEnabled(text.isEditable() && text.isEnabled());
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent event) {
            }
        });
        text.setComponentPopupMenu(menu);
    }

    /** Gives every text component inside {@code root} the menu. */
    public static void installTree(Container root) {
        for (Component child : root.getComponents()) {
            if (child instanceof JTextComponent text) {
                install(text);
            } else if (child instanceof Container inner) {
                installTree(inner);
            }
        }
    }

    private static JMenuItem item(JPopupMenu menu, String key, Runnable action) {
        JMenuItem item = new JMenuItem(Messages.tr(key));
        item.addActionListener(event -> action.run());
        menu.add(item);
        return item;
    }
}
