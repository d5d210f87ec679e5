package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * The find bar of a page made of text components (the transcript, a viewer): every match under
 * the page's content is marked, one is the current match, and Enter / Shift+Enter (or F3) steps
 * through them across components, wrapping at the ends.
 */
final class FindBar extends JPanel {
    private static final long serialVersionUID = 1L;

    /** The page searched: its content, and how a match is brought into view. */
    interface Page {
        /** The container whose text components are searched, in their order. */
        Container content();

        /** Makes the component holding a match visible (expands a collapsed card). */
        void reveal(JTextComponent where);

        /** Scrolls {@code area} of {@code where} into view. */
        void show(JTextComponent where, Rectangle area);

        /** Where the visible part of the content starts, in its own coordinates: a new search begins there. */
        int viewTop();
    }

    private record Match(JTextComponent where, int start, int end) {
    }

    private final Page page;
    private final JTextField field = new JTextField(24);
    private final JCheckBox matchCase = new JCheckBox(Messages.tr("chat.find.match.case"));
    private final JLabel count = new JLabel();
    private final List<Match> matches = new ArrayList<>();
    private final List<Object> marks = new ArrayList<>();
    private int current = -1;

    FindBar(Page page) {
        super(new BorderLayout());
        this.page = page;
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
        left.add(new JLabel(Messages.tr("chat.editor.find")));
        left.add(field);
        left.add(button(Messages.tr("chat.editor.previous"), "\u2191", this::previous));
        left.add(button(Messages.tr("chat.editor.next"), "\u2193", this::next));
        left.add(matchCase);
        left.add(count);
        add(left, BorderLayout.CENTER);
        add(button(Messages.tr("chat.close"), Glyphs.CLOSE, this::close), BorderLayout.LINE_END);

        matchCase.addActionListener(changed -> search(true));
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                search(true);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                search(true);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                search(true);
            }
        });
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER, KeyEvent.VK_F3 -> {
                        if (e.isShiftDown()) {
                            previous();
                        } else {
                            next();
                        }
                    }
                    case KeyEvent.VK_ESCAPE -> close();
                    default -> {
                        return;
                    }
                }
                e.consume();
            }
        });
        setVisible(false);
    }

    /** The grey hint in the empty field. */
    void setPlaceholder(String text) {
        field.putClientProperty("JTextField.placeholderText", text);
        field.setToolTipText(text);
    }

    /** Shows the bar and searches; {@code initial} (a selection) replaces the text when given. */
    void open(String initial) {
        setVisible(true);
        if (initial != null) {
            field.setText(initial);   // searches through the document listener
        } else {
            search(true);
        }
        field.selectAll();
        field.requestFocusInWindow();
        revalidate();
    }

    /** Hides the bar and takes its marks away. */
    void close() {
        unmark();
        matches.clear();
        current = -1;
        setVisible(false);
        if (getParent() != null) {
            getParent().revalidate();
        }
    }

    void next() {
        step(1);
    }

    void previous() {
        step(-1);
    }

    /** The page's text changed (new rows, a wrap toggle): marks are found again, the current one kept near. */
    void contentChanged() {
        if (isVisible()) {
            search(false);
        }
    }

    private void step(int by) {
        if (matches.isEmpty()) {
            search(true);
            return;
        }
        current = Math.floorMod(current + by, matches.size());
        paint();
        reveal();
    }

    /** Finds every match; a fresh search starts at the first one in view, a repeat stays where it was. */
    private void search(boolean fresh) {
        Match before = current >= 0 && current < matches.size() ? matches.get(current) : null;
        unmark();
        matches.clear();
        current = -1;
        String wanted = field.getText();
        if (!wanted.isEmpty()) {
            boolean exact = matchCase.isSelected();
            for (JTextComponent text : texts(page.content(), new ArrayList<>())) {
                String haystack = textOf(text);
                for (int at = 0; at + wanted.length() <= haystack.length(); at++) {
                    if (haystack.regionMatches(!exact, at, wanted, 0, wanted.length())) {
                        matches.add(new Match(text, at, at + wanted.length()));
                        at += wanted.length() - 1;
                    }
                }
            }
        }
        if (!matches.isEmpty()) {
            current = fresh || before == null ? firstInView() : nearest(before);
        }
        paint();
        if (current >= 0 && fresh) {
            reveal();
        }
        count.setText(wanted.isEmpty() ? ""
                : matches.isEmpty() ? Messages.tr("chat.editor.not.found")
                : Messages.tr("chat.find.position", current + 1, matches.size()));
        field.setForeground(!wanted.isEmpty() && matches.isEmpty()
                ? new Color(0xD3, 0x2F, 0x2F) : UIManager.getColor("TextField.foreground"));
    }

    private int firstInView() {
        int top = page.viewTop();
        for (int at = 0; at < matches.size(); at++) {
            Rectangle area = area(matches.get(at));
            if (area != null && SwingUtilities.convertRectangle(matches.get(at).where(), area, page.content()).y >= top) {
                return at;
            }
        }
        return 0;
    }

    private int nearest(Match before) {
        for (int at = 0; at < matches.size(); at++) {
            Match match = matches.get(at);
            if (match.where() == before.where() && match.start() >= before.start()) {
                return at;
            }
        }
        return 0;
    }

    private void paint() {
        unmark();
        Color all = new Color(255, 200, 0, 90);
        Color now = new Color(255, 140, 0, 170);
        for (int at = 0; at < matches.size(); at++) {
            Match match = matches.get(at);
            Highlighter highlighter = match.where().getHighlighter();
            if (highlighter == null) {
                continue;
            }
            try {
                marks.add(match.where());
                marks.add(highlighter.addHighlight(match.start(), match.end(),
                        new DefaultHighlighter.DefaultHighlightPainter(at == current ? now : all)));
            } catch (BadLocationException gone) {
                marks.removeLast();
            }
        }
        if (current >= 0) {
            count.setText(Messages.tr("chat.find.position", current + 1, matches.size()));
        }
    }

    /** Brings the current match into view and selects it, so the caret lands there. */
    private void reveal() {
        Match match = matches.get(current);
        page.reveal(match.where());
        match.where().setCaretPosition(match.start());
        match.where().moveCaretPosition(match.end());
        Rectangle area = area(match);
        if (area != null) {
            page.show(match.where(), area);
        }
    }

    private void unmark() {
        for (int at = 0; at + 1 < marks.size(); at += 2) {
            Highlighter highlighter = ((JTextComponent) marks.get(at)).getHighlighter();
            if (highlighter != null) {
                highlighter.removeHighlight(marks.get(at + 1));
            }
        }
        marks.clear();
    }

    /** The match's box in its component, or null before the component is laid out. */
    private static Rectangle area(Match match) {
        try {
            Rectangle2D start = match.where().modelToView2D(match.start());
            Rectangle2D end = match.where().modelToView2D(match.end());
            if (start == null || end == null) {
                return null;
            }
            return start.createUnion(end).getBounds();
        } catch (BadLocationException gone) {
            return null;
        }
    }

    private static List<JTextComponent> texts(Component component, List<JTextComponent> into) {
        if (component instanceof JTextComponent text) {
            into.add(text);
        } else if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                texts(child, into);
            }
        }
        return into;
    }

    // The document's text: for HTML the rendered characters, with offsets the highlighter takes.
    private static String textOf(JTextComponent text) {
        try {
            return text.getDocument().getText(0, text.getDocument().getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    private static JButton button(String tip, String glyph, Runnable action) {
        JButton button = Glyphs.decorate(new JButton(), glyph, null);
        button.setToolTipText(tip);
        button.putClientProperty("JButton.buttonType", "toolBarButton");
        button.setFocusable(false);
        button.addActionListener(event -> action.run());
        return button;
    }
}
