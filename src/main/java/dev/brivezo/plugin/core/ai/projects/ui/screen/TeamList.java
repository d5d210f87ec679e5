/*
 * Shows one row per active agent in a scroll pane capped at MAX_HEIGHT, and rebuilds every row
 * when update receives a changed list. A row can be followed by a panel for the request it is
 * waiting on and by a peek at its latest transcript lines, shown for agents whose ids are in the
 * peeking set. Each button and menu item passes the row's agent id to the AgentFrameActions
 * callbacks, so the list holds no agent state beyond its last rows and its open peeks. The panel
 * hides itself whenever the list is empty.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.chat.AgentEvent;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Every agent working in the project, one row each: what it is doing and for how long,
 * any request it is waiting on, and an optional peek at its latest transcript lines.
 *
 * <p>It is hidden while nothing is listed. A double-click on a row opens the agent's
 * window; the popup menu offers the other actions.
 */
final class TeamList extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Past this height the list scrolls. */
    private static final int MAX_HEIGHT = 260;

    /** How many transcript lines a peek shows. */
    private static final int PEEK_ENTRIES = 8;

    /** Longest peek line before it is cut. */
    private static final int PEEK_LINE = 240;

    /** Longest waiting line before it is cut. */
    private static final int REQUEST_LINE = 140;

    /** One moving thing to show. */
    record Row(String agentId, String name, String glyph, String detail,
               String activity, String elapsed, String tip, AgentEvent.PermissionRequest waiting) {
    }

    private final transient AgentFrame.AgentFrameActions actions;

    private final JPanel rows = new JPanel();
    /**
     * Ids of agents whose peek is open; they survive updates while their row remains, and update
     * drops the rest.
     */
    private final transient Set<String> peeking = new HashSet<>();
    /**
     * The last list given to update, compared by record equality so an unchanged list skips the
     * rebuild.
     */
    private transient List<Row> shown = List.of();

    TeamList(AgentFrame.AgentFrameActions actions) {
        super(new BorderLayout());
        this.actions = actions;
        setOpaque(false);
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        rows.setOpaque(false);
        // The height cap: rows that want 400 pixels get 260 and a scroll bar, while rows that want
        // 100 keep 100.
        JScrollPane scroll = new JScrollPane(rows, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
                Dimension wanted = super.getPreferredSize();
                return new Dimension(wanted.width, Math.min(wanted.height, MAX_HEIGHT));
            }
        };
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        add(scroll, BorderLayout.CENTER);
        // Hidden until an update brings at least one row.
        setVisible(false);
    }

    /** What is moving now, in order. Empty retracts it. */
    void update(List<Row> team) {
        // a row that is gone must not leave a peek behind, or it reopens when the row returns
        peeking.retainAll(team.stream().map(Row::agentId).toList());
        // The rebuild is skipped only when the rows are equal and no peek is open; an open peek
        // forces a rebuild on each update, because its text is read again from actions.peek.
        if (team.equals(shown) && peeking.isEmpty()) {
            return;
        }
        // An unmodifiable snapshot, so later changes to the caller's list cannot alter what is
        // shown.
        shown = List.copyOf(team);
        rebuild();
    }

    private void rebuild() {
        // Every child is thrown away and made again, so buttons, listeners and peek text always
        // match shown and peeking.
        rows.removeAll();
        for (Row shownRow : shown) {
            rows.add(row(shownRow));
            // a pending request sits right under its row
            if (shownRow.waiting() != null) {
                rows.add(waiting(shownRow));
            }
            if (peeking.contains(shownRow.agentId())) {
                rows.add(peek(shownRow.agentId()));
            }
        }
        // Hiding on an empty list is what lets an empty update retract the panel.
        setVisible(!shown.isEmpty());
        revalidate();
        repaint();
    }

    private JPanel row(Row row) {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
        panel.setToolTipText(row.tip());

        JLabel name = Glyphs.decorate(new JLabel(), row.glyph(), row.name());
        name.setFont(name.getFont().deriveFont(Font.BOLD));
        // The agent name is shown as plain text, even if it looks like HTML.
        name.putClientProperty("html.disable", Boolean.TRUE);
        panel.add(name, BorderLayout.WEST);

        // the detail, when there is one, goes before the activity
        JLabel doing = new JLabel(row.detail().isEmpty()
            ? row.activity() : row.detail() + "   " + row.activity());
        doing.putClientProperty("html.disable", Boolean.TRUE);
        // Drawn in the look and feel's disabled-label colour, which sets the activity apart from
        // the bold name.
        doing.setForeground(UIManager.getColor("Label.disabledForeground"));
        panel.add(doing, BorderLayout.CENTER);

        JPanel right = new JPanel(new BorderLayout(6, 0));
        right.setOpaque(false);
        right.add(new JLabel(row.elapsed()), BorderLayout.CENTER);
        boolean open = peeking.contains(row.agentId());
        // The glyph and tooltip follow the peek state and are redrawn by each rebuild.
        JButton toggle = new JButton(open ? "\u25be" : "\u25b8");
        toggle.putClientProperty("JButton.buttonType", "toolBarButton");
        toggle.setFocusable(false);
        toggle.setMargin(new Insets(0, 4, 0, 4));
        toggle.setToolTipText(open ? Messages.tr("screen.team.peek.hide") : Messages.tr("screen.team.peek.show"));
        toggle.addActionListener(event -> {
            // Set.remove returns false when the id was absent, so this one line toggles: an open
            // peek closes and a closed one opens, and rebuild redraws with no new rows needed.
            if (!peeking.remove(row.agentId())) {
                peeking.add(row.agentId());
            }
            rebuild();
        });
        right.add(toggle, BorderLayout.EAST);
        panel.add(right, BorderLayout.EAST);

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Only a left double-click opens the agent's window; a single click does nothing.
                if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
                    actions.focusAgent(row.agentId());
                }
            }

            // Some platforms report the popup trigger on press and others on release, so both are
            // checked.
            @Override
            public void mousePressed(MouseEvent event) {
                maybeMenu(event, row);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                maybeMenu(event, row);
            }
        };
        // The same listener goes on the panel and both labels, so a click on any part of the row
        // behaves alike.
        for (JComponent part : List.of(panel, name, doing)) {
            part.addMouseListener(mouse);
        }
        return panel;
    }

    /**
     * The request the agent is waiting on, under its row. A question gets a button that
     * opens the agent's window; a permission gets Allow and Deny where offered, and More
     * when further choices remain.
     */
    private JPanel waiting(Row row) {
        AgentEvent.PermissionRequest request = row.waiting();
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setOpaque(false);
        // Indented 22 pixels so it sits under its row's name.
        panel.setBorder(BorderFactory.createEmptyBorder(0, 22, 4, 0));
        // The label shows one clipped line; the tooltip carries the full text, plus any detail
        // after a blank line.
        JLabel said = new JLabel(clip(describe(request)));
        said.putClientProperty("html.disable", Boolean.TRUE);
        // the look and feel's warning colour, when it has one
        Color warning = UIManager.getColor("Component.warning.focusedBorderColor");
        // Without that colour key, the label keeps its default colour.
        if (warning != null) {
            said.setForeground(warning);
        }
        said.setToolTipText(request.detail() == null || request.detail().isBlank()
            ? describe(request) : describe(request) + "\n\n" + request.detail());
        panel.add(said, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0));
        buttons.setOpaque(false);
        if (request.asksQuestions()) {
            buttons.add(button(Messages.tr("screen.team.answer"),
                Messages.tr("screen.team.answer.tip"),
                () -> actions.focusAgent(row.agentId())));
        } else {
            // Allow prefers an allow-once option to allow-always, and deny prefers reject-once to
            // reject-always; each is null when neither kind is offered.
            AgentEvent.PermissionOption allow = first(request,
                AgentEvent.PermissionOption.Kind.ALLOW_ONCE, AgentEvent.PermissionOption.Kind.ALLOW_ALWAYS);
            AgentEvent.PermissionOption deny = first(request,
                AgentEvent.PermissionOption.Kind.REJECT_ONCE, AgentEvent.PermissionOption.Kind.REJECT_ALWAYS);
            if (allow != null) {
                buttons.add(button(Messages.tr("screen.approval.allow"), allow.label(),
                    () -> actions.answerTeammate(row.agentId(), request.requestId(), allow.id())));
            }
            if (deny != null) {
                buttons.add(button(Messages.tr("screen.approval.deny"), deny.label(),
                    () -> actions.answerTeammate(row.agentId(), request.requestId(), deny.id())));
            }
            // More appears when some choices have no button: three choices with both allow and
            // deny found gives 3 > 2 and adds it, while two choices with both found gives 2 > 2
            // and does not.
            if (request.choices().size() > (allow == null ? 0 : 1) + (deny == null ? 0 : 1)) {
                buttons.add(button(Messages.tr("screen.team.more"),
                    Messages.tr("screen.team.more.tip"),
                    () -> actions.focusAgent(row.agentId())));
            }
        }
        panel.add(buttons, BorderLayout.EAST);
        return panel;
    }

    /** The gist of what is held open: the question's text, or the tool behind a grant. */
    static String describe(AgentEvent.PermissionRequest request) {
        if (request.asksQuestions()) {
            // Only the first question's text is shown here.
            return Messages.tr("screen.team.asks.you", request.questions().getFirst().getQuestion());
        }
        String title = request.title() == null ? "" : request.title().strip();
        String tool = request.toolName() == null ? "" : request.toolName().strip();
        // With no tool, the title is shown, or a generic permission text if there is none; with a
        // tool, a missing title or one equal to the tool shows the tool alone, and otherwise both
        // are shown.
        if (tool.isEmpty()) {
            return Messages.tr("screen.team.asks",
                title.isEmpty() ? Messages.tr("screen.team.permission") : title);
        }
        return title.isEmpty() || title.equals(tool)
            ? Messages.tr("screen.team.asks.tool", tool)
            : Messages.tr("screen.team.asks.tool.title", tool, title);
    }

    /** The first option of the earliest given kind that the request offers, or null. */
    static AgentEvent.PermissionOption first(AgentEvent.PermissionRequest request,
            AgentEvent.PermissionOption.Kind... kinds) {
        // Kinds are tried in argument order and options in list order within each kind, so kind
        // order comes first: asked for once then always, with choices [always, once], the once
        // option is returned.
        for (AgentEvent.PermissionOption.Kind kind : kinds) {
            for (AgentEvent.PermissionOption option : request.choices()) {
                if (option.kind() == kind) {
                    return option;
                }
            }
        }
        return null;
    }

    /** The text on one line, cut past REQUEST_LINE characters. */
    private static String clip(String text) {
        String line = text.replace('\n', ' ');
        // A 200-character text keeps its first 140 characters with " ..." after them; 140
        // characters or fewer stay whole.
        return line.length() > REQUEST_LINE ? line.substring(0, REQUEST_LINE) + " ..." : line;
    }

    private static JButton button(String text, String tip, Runnable action) {
        JButton button = new JButton(text);
        // Not focusable, so a click leaves keyboard focus where it was.
        button.setFocusable(false);
        button.setMargin(new Insets(0, 6, 0, 6));
        button.setToolTipText(tip);
        button.addActionListener(event -> action.run());
        return button;
    }

    private void maybeMenu(MouseEvent event, Row row) {
        // Runs on both press and release; only the event the platform marks as the popup trigger
        // opens the menu.
        if (!event.isPopupTrigger()) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        menu.add(item(Glyphs.WINDOWS, Messages.tr("screen.open.its.window"),
            () -> actions.focusAgent(row.agentId())));
        menu.add(item(Glyphs.SEND, Messages.tr("screen.team.send.message"),
            () -> actions.sendInstruction(row.agentId())));
        menu.addSeparator();
        menu.add(item(Glyphs.STOP, Messages.tr("screen.team.stop"),
            () -> actions.stopTeammate(row.agentId())));
        menu.add(item(Glyphs.UNDO, Messages.tr("screen.team.release"),
            () -> actions.releaseTeammate(row.agentId())));
        // Shown at the click point, on whichever part of the row received the click.
        menu.show(event.getComponent(), event.getX(), event.getY());
    }

    private static JMenuItem item(String glyph, String text, Runnable action) {
        JMenuItem item = Glyphs.decorate(new JMenuItem(), glyph, text);
        item.addActionListener(event -> action.run());
        return item;
    }

    private JTextArea peek(String agentId) {
        StringBuilder text = new StringBuilder();
        // Each transcript line is flattened to one line and cut past PEEK_LINE characters with "
        // ..." after it, then ended with a newline.
        for (String line : actions.peek(agentId, PEEK_ENTRIES)) {
            String shortened = line.replace('\n', ' ');
            text.append(shortened.length() > PEEK_LINE
                ? shortened.substring(0, PEEK_LINE) + " ..." : shortened).append('\n');
        }
        // No lines gives a placeholder text; otherwise the final newline is stripped.
        JTextArea area = new JTextArea(text.isEmpty()
            ? Messages.tr("screen.team.nothing.yet") : text.toString().stripTrailing());
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        // One point smaller than the default font, so the peek reads as secondary to the row.
        area.setFont(area.getFont().deriveFont(area.getFont().getSize2D() - 1f));
        // The same 22-pixel indent as the waiting panel, placing the peek under its row.
        area.setBorder(BorderFactory.createEmptyBorder(2, 22, 6, 0));
        return area;
    }
}
