/*
 * Builds the chat transcript as a vertical stack of Swing rows in a scroll pane, under a find bar.
 * add() turns each AgentEvent into rows on the event thread. Streamed reply and thought chunks
 * keep growing the last row until a row of another kind arrives, and that row closes them through
 * endReply(). Tool cards are kept by call id, so later output and results reach the right card;
 * permission and question cards stay in waiting until answered or until the turn ends; and prompt
 * rows are listed in order for showPrompt(). The user's answers, picked suggestions, forks and
 * restores go back through Actions, and theme() restyles every row after a look change.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.CopyContextMenu;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * The transcript of a chat window: one row per thing that happened — prompts, rendered replies,
 * thoughts, tool cards, questions waiting for an answer, notices, turn ends, changed files and
 * pictures — under a find bar. The window feeds it {@link AgentEvent}s through {@link #add} (a
 * reloaded transcript and a live session alike) and hears the user's answers through
 * {@link Actions}.
 */
final class ConversationView extends JPanel {
    private static final long serialVersionUID = 1L;

    /** A transcript row that takes its fonts and colours anew when the look changes. */
    interface Themed {
        void theme();
    }

    /** What the transcript hands back to its window. */
    interface Actions {
        /** A permission request was answered with one of its options. */
        void answer(String requestId, String optionId);

        /** A question request was answered: the chosen labels per question, in order. */
        void answerQuestions(String requestId, List<List<String>> answers);

        /** A suggested prompt was picked. */
        void prompt(String text);

        /** A prompt's "fork from here" was chosen. */
        void fork(AgentEvent.UserMessage prompt);

        /** A files-changed row's "put back" was chosen: one file, or every file of the turn when {@code path} is null. */
        void restore(AgentEvent.FilesChanged changed, String path);
    }

    /**
     * Thumbnails are scaled to fit within 240 by 180 pixels.
     */
    private static final int THUMB_WIDTH = 240;
    private static final int THUMB_HEIGHT = 180;
    /**
     * While a reply streams it is rendered again at most once per 80 ms.
     */
    private static final int REPLY_DELAY_MS = 80;

    private final Actions actions;
    /**
     * Null when no project is behind the chat; it is passed to the link menus and to fileLink's
     * open call.
     */
    private final LinkMenu.Places places;
    /**
     * Null without a working folder; otherwise it resolves relative names in prompts and replies
     * into links.
     */
    private final ProjectFiles files;
    private final Rows rows = new Rows();
    private final JScrollPane scroll = new JScrollPane(rows);
    private final FindBar find;

    // The reply and thought being streamed, the open tool cards and questions of this turn.
    private Reply reply;
    /**
     * The thought area being streamed. Setting it to null makes the next thought chunk open a new
     * folded card.
     */
    private JTextArea thought;
    /**
     * Reply chunks pass through feed(), which returns the part to show; when the reply closes,
     * flush() supplies the rest and take() the suggested prompts.
     */
    private final SuggestedPrompt suggestions = new SuggestedPrompt();
    /**
     * Tool cards by call id, so later ToolOutput and ToolResult events land on their card.
     */
    private final Map<String, ToolCard> tools = new HashMap<>();
    /**
     * Permission and question cards not yet answered; turnEnded() settles whatever is left.
     */
    private final List<JComponent> waiting = new ArrayList<>();
    /**
     * The day of the last day separator; null means the next dated row gets one.
     */
    private LocalDate day;
    /** The rows of the prompts, in order, for scrolling to one. */
    private final List<JComponent> prompts = new ArrayList<>();

    /**
     * @param folder  the agent's working folder: relative names in replies resolve there; null for none
     * @param places  where a linked folder can be opened, null when no project is behind the chat
     */
    ConversationView(Path folder, Actions actions, LinkMenu.Places places) {
        super(new BorderLayout());
        this.actions = actions;
        this.places = places;
        this.files = folder == null ? null : ProjectFiles.of(folder);
        rows.setLayout(new BoxLayout(rows, BoxLayout.PAGE_AXIS));
        rows.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // One wheel step or arrow click moves the view 16 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        new AutoScroll(scroll, ConversationView::muted, ConversationView::accent);
        // The find bar searches the rows and, for each match, unfolds the cards around it and
        // scrolls it into view. show() leaves a third of the spare height above and below: with a
        // 600 px viewport and a 30 px match the pad is (600 - 30) / 3 = 190, so 410 px from 190 px
        // above the match are brought into view.
        find = new FindBar(new FindBar.Page() {
            @Override
            public Container content() {
                return rows;
            }

            @Override
            public void reveal(JTextComponent where) {
                // A match inside a folded card unfolds it.
                for (Container up = where.getParent(); up != null && up != rows; up = up.getParent()) {
                    if (up instanceof Foldable card) {
                        card.unfold();
                    }
                }
            }

            @Override
            public void show(JTextComponent where, Rectangle area) {
                Rectangle inRows = SwingUtilities.convertRectangle(where, area, rows);
                int pad = Math.max(0, (scroll.getViewport().getExtentSize().height - inRows.height) / 3);
                rows.scrollRectToVisible(new Rectangle(inRows.x, inRows.y - pad, inRows.width, inRows.height + 2 * pad));
            }

            @Override
            public int viewTop() {
                return scroll.getViewport().getViewPosition().y;
            }
        });
        add(find, BorderLayout.PAGE_START);
        add(scroll, BorderLayout.CENTER);
        // The panel, the rows and the viewport get the same background, so no other colour shows
        // between rows.
        setBackground(background());
        rows.setBackground(background());
        scroll.getViewport().setBackground(background());
    }

    /** The find bar over the transcript; the window binds its keys to it. */
    FindBar findBar() {
        return find;
    }

    /** Shows one event. Safe from any thread: the row is added on the event thread. */
    void add(AgentEvent event) {
        // Off the event thread the call posts itself again and returns, so rows are only ever
        // touched on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> add(event));
            return;
        }
        // Checked before the row is added, because the new row raises the scroll maximum and would
        // make the view look as if it had left the end.
        boolean atEnd = atEnd();
        switch (event) {
            case AgentEvent.UserMessage message -> user(message);
            case AgentEvent.MessageChunk chunk -> replyChunk(chunk);
            case AgentEvent.ThoughtChunk chunk -> thought(chunk.text());
            case AgentEvent.ToolCall call -> toolCall(call);
            // tool() makes a placeholder card when the id is unknown, so output never goes
            // missing.
            case AgentEvent.ToolOutput output -> tool(output.id()).output(output.output(), false);
            case AgentEvent.ToolResult result -> tool(result.id()).result(result);
            case AgentEvent.PermissionRequest request -> permission(request);
            case AgentEvent.Notice notice -> line(notice.text(), notice.error() ? error() : muted(), false);
            case AgentEvent.TurnEnded end -> turnEnded(end);
            case AgentEvent.FilesChanged changed -> filesChanged(changed);
            case AgentEvent.Image image -> image(image);
            case AgentEvent.GeneratedFile generated -> generated(Path.of(generated.path()));
            case AgentEvent.Suggestion suggestion -> suggested(suggestion.prompts());
            // Returning here skips the find refresh and the relayout below, since nothing was
            // added.
            default -> {
                // Session starts and context usage show in the window's header, not here.
                return;
            }
        }
        find.contentChanged();
        rows.revalidate();
        if (atEnd) {
            // The scroll to the end waits for the next event cycle, when the new row has been laid
            // out and its height is known.
            SwingUtilities.invokeLater(this::toEnd);
        }
    }

    /** Adds a card of the window's own (the "not installed" card); a themed one is themed now. */
    void addCard(JComponent card) {
        // A reply still streaming is closed first, so it stays above the card; unlike add(), this
        // always scrolls to the end.
        endReply();
        card.setAlignmentX(LEFT_ALIGNMENT);
        rows.add(card);
        if (card instanceof Themed themed) {
            themed.theme();
        }
        rows.revalidate();
        SwingUtilities.invokeLater(this::toEnd);
    }

    /** Empties the transcript, for a new conversation. */
    void clear() {
        // endReply() runs before removeAll(), so a suggestion row it adds is removed with
        // everything else, and take() then drops any prompts still held.
        endReply();
        suggestions.take();
        tools.clear();
        waiting.clear();
        day = null;
        prompts.clear();
        rows.removeAll();
        find.contentChanged();
        rows.revalidate();
        rows.repaint();
    }

    /** Scrolls the {@code prompt}th prompt (1-based) to the top; any other number leaves the view alone. */
    void showPrompt(int prompt) {
        // Numbers outside 1 to the count of prompts, 0 included, do nothing.
        if (prompt < 1 || prompt > prompts.size()) {
            return;
        }
        // The rows just added are laid out first, so the prompt's place is known.
        scroll.validate();
        // Prompt rows are direct children of rows, so their bounds are already in rows'
        // coordinates. A rectangle as tall as the viewport puts the prompt at the top of the view.
        Rectangle at = prompts.get(prompt - 1).getBounds();
        rows.scrollRectToVisible(new Rectangle(at.x, at.y, at.width, scroll.getViewport().getExtentSize().height));
    }

    /** Takes fonts and colours anew after a look-and-feel or font change. */
    void theme() {
        setBackground(background());
        rows.setBackground(background());
        scroll.getViewport().setBackground(background());
        // Rows that are Themed, or carry one under the Themed.class client property, take the new
        // look.
        themeAll(rows);
        FileEditor.updateThemes();
        rows.revalidate();
        rows.repaint();
    }

    /** The transcript's text font, for the window's own cards. */
    static Font font() {
        // Each colour and font falls back to a fixed value when the look and feel does not define
        // its key.
        Font font = UIManager.getFont("TextArea.font");
        return font != null ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 13);
    }

    static Color error() {
        Color colour = UIManager.getColor("Component.error.focusedBorderColor");
        return colour != null ? colour : new Color(0xD3, 0x2F, 0x2F);
    }

    static Color muted() {
        Color colour = UIManager.getColor("Label.disabledForeground");
        return colour != null ? colour : Color.GRAY;
    }

    /**
     * The link handler of rendered Markdown: a click opens a file link in the app (or with the
     * system) and a web address in the browser; hovering shows where a link leads.
     */
    static void follow(JEditorPane pane, HyperlinkEvent event) {
        // The raw description comes first, since a link that is not a valid URL has no URL object;
        // with neither there is nothing to do.
        String href = event.getDescription() != null ? event.getDescription()
                : event.getURL() != null ? event.getURL().toString() : null;
        if (href == null) {
            return;
        }
        // Hovering shows the link's target as a tooltip and leaving clears it; every other event
        // is a click, which opens a file link or browses a web address.
        if (event.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            pane.setToolTipText(LinkMenu.tip(href));
        } else if (event.getEventType() == HyperlinkEvent.EventType.EXITED) {
            pane.setToolTipText(null);
        } else if (href.startsWith(MiniMarkdown.FILE_LINK_SCHEME)) {
            String written = href.substring(MiniMarkdown.FILE_LINK_SCHEME.length());
            Path file = GeneratedFiles.linkedFile(written);
            // A click on a file link fails when the text is not a path or the file no longer
            // exists; otherwise LinkMenu.open's answer is used, null meaning success. A failure
            // shows as the tooltip.
            String problem = file == null ? Messages.tr("chat.link.not.path")
                    : !Files.exists(file) ? Messages.tr("chat.link.gone")
                    : LinkMenu.open(pane, file, LinkMenu.line(written), null);
            pane.setToolTipText(problem == null ? null : Messages.tr("chat.link.failed", problem));
        } else {
            browse(pane, href);
        }
    }

    // ------------------------------------------------------------------ rows

    private void user(AgentEvent.UserMessage message) {
        // The previous reply closes and its suggestions show before the prompt, and take() drops
        // any prompts still held.
        endReply();
        suggestions.take();
        dated(message.at());
        JPanel row = column();
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 3, 0, 0, accent()),
                BorderFactory.createEmptyBorder(4, 8, 4, 4)));
        // The label reads "You · <time>" when the message has a time, with the full stamp as its
        // tooltip.
        JLabel who = new JLabel(message.at() == null ? Messages.tr("chat.view.you")
                : Messages.tr("chat.view.you") + "  \u00b7  " + Stamps.time(message.at(), ZoneId.systemDefault()));
        who.setForeground(muted());
        if (message.at() != null) {
            who.setToolTipText(Stamps.full(message.at(), ZoneId.systemDefault()));
        }
        row.add(who);
        // The prompt's own menu: fork the conversation just before it.
        JPopupMenu menu = new JPopupMenu();
        menu.add(Glyphs.decorate(new JMenuItem(), Glyphs.GIT, Messages.tr("chat.fork.title")))
                .addActionListener(click -> actions.fork(message));
        row.setComponentPopupMenu(menu);
        who.setInheritsPopupMenu(true);
        row.add(linkedText(message.text()));
        JPanel thumbs = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 4));
        thumbs.setOpaque(false);
        thumbs.setAlignmentX(LEFT_ALIGNMENT);
        // Attachments without a path are skipped, images become thumbnails and other files links,
        // and the strip is added only when it holds at least one.
        for (AgentEvent.Attachment attachment : message.attachments()) {
            if (attachment.path() == null) {
                continue;
            }
            Path file = Path.of(attachment.path());
            thumbs.add(attachment.kind() == AgentEvent.Attachment.Kind.IMAGE
                    ? thumbnail(file, attachment.name()) : fileLink(file, attachment.name()));
        }
        if (thumbs.getComponentCount() > 0) {
            row.add(thumbs);
        }
        append(row);
        // Prompts are listed in arrival order, which is the numbering showPrompt() uses.
        prompts.add(row);
    }

    private void replyChunk(AgentEvent.MessageChunk chunk) {
        // A reply chunk ends the current thought, so a thought after the reply starts a card of
        // its own; the reply row itself is made on the first chunk.
        thought = null;
        dated(chunk.at());
        String shown = suggestions.feed(chunk.text());
        if (reply == null) {
            reply = new Reply();
            append(reply.pane);
        }
        reply.append(shown);
    }

    private void thought(String text) {
        endReply();
        if (thought == null) {
            // Made with the monospace, character-wrapping setup, then switched to the transcript
            // font in italics.
            thought = area("", true);
            thought.setFont(font().deriveFont(Font.ITALIC));
            thought.setForeground(muted());
            // Thoughts start folded.
            append(new Foldable(Messages.tr("chat.view.thought"), thought, false));
        }
        thought.append(text);
    }

    private void toolCall(AgentEvent.ToolCall call) {
        endReply();
        ToolCard card = new ToolCard(call);
        // A call without an id gets a card but is not kept, so output for it goes to a placeholder
        // card.
        if (call.id() != null) {
            tools.put(call.id(), card);
        }
        append(card);
    }

    private ToolCard tool(String id) {
        // An unknown id, null included, gets a card named "tool". HashMap accepts a null key, so
        // every later event with a null id reaches that same card.
        ToolCard card = id == null ? null : tools.get(id);
        if (card == null) {
            // Output of a call the transcript does not hold (cut off): a card of its own.
            card = new ToolCard(new AgentEvent.ToolCall(id, null, "tool", "", ""));
            tools.put(id, card);
            append(card);
        }
        return card;
    }

    /** A permission or question card; its buttons answer once and then rest. */
    private void permission(AgentEvent.PermissionRequest request) {
        // The title falls back to the tool name when blank, and the detail area shows only when it
        // has text.
        endReply();
        JPanel card = column();
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(accent()), BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        JLabel title = Glyphs.decorate(new JLabel(), Glyphs.PERMISSION,
                request.title() != null && !request.title().isBlank() ? request.title() : request.toolName());
        title.setFont(font().deriveFont(Font.BOLD));
        card.add(title);
        if (request.detail() != null && !request.detail().isBlank()) {
            card.add(area(request.detail(), true));
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 4));
        buttons.setOpaque(false);
        buttons.setAlignmentX(LEFT_ALIGNMENT);
        JLabel answered = new JLabel();
        answered.setForeground(muted());
        // Questions get one choice per option: radio buttons in a ButtonGroup for a single pick,
        // ungrouped checkboxes for several. Send collects the chosen labels per question in order,
        // an empty list where nothing was picked; picking "A", then "x" and "y", sends [[A], [x,
        // y]] and notes "A, x, y".
        if (request.asksQuestions()) {
            List<List<AbstractButton>> picks = new ArrayList<>();
            for (AgentEvent.Question question : request.questions()) {
                card.add(area(question.getQuestion(), false));
                JPanel options = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
                options.setOpaque(false);
                options.setAlignmentX(LEFT_ALIGNMENT);
                ButtonGroup group = question.isMultiSelect() ? null : new ButtonGroup();
                List<AbstractButton> choices = new ArrayList<>();
                for (String option : question.getOptions()) {
                    AbstractButton choice = question.isMultiSelect() ? new JCheckBox(option) : new JRadioButton(option);
                    choice.setOpaque(false);
                    if (group != null) {
                        group.add(choice);
                    }
                    choices.add(choice);
                    options.add(choice);
                }
                picks.add(choices);
                card.add(options);
            }
            JButton send = new JButton(Messages.tr("chat.view.answer.send"));
            send.addActionListener(click -> {
                List<List<String>> answers = picks.stream().map(choices -> choices.stream()
                        .filter(AbstractButton::isSelected).map(AbstractButton::getText).toList()).toList();
                settle(card, Messages.tr("chat.view.answered", String.join(", ",
                        answers.stream().flatMap(List::stream).toList())));
                actions.answerQuestions(request.requestId(), answers);
            });
            buttons.add(send);
        } else {
            // A plain permission gets one button per option, and each answers with its own option
            // id.
            for (AgentEvent.PermissionOption option : request.choices()) {
                JButton choice = new JButton(option.label());
                choice.addActionListener(click -> {
                    settle(card, Messages.tr("chat.view.answered", option.label()));
                    actions.answer(request.requestId(), option.id());
                });
                buttons.add(choice);
            }
        }
        card.add(buttons);
        card.add(answered);
        // The note label is stored on the card so settle() can find it with only the card in hand.
        card.putClientProperty("answered", answered);
        waiting.add(card);
        append(card);
    }

    /** Rests a question card: its controls off, the answer noted. */
    private void settle(JComponent card, String note) {
        // Every button in the card, the send button included, is disabled, so a card can be
        // answered only once.
        waiting.remove(card);
        enable(card, false);
        if (card.getClientProperty("answered") instanceof JLabel answered) {
            answered.setText(note);
        }
    }

    private void turnEnded(AgentEvent.TurnEnded end) {
        endReply();
        // A request can't outlive its turn: what was not answered is over.
        List.copyOf(waiting).forEach(card -> settle(card, ""));
        List<String> parts = new ArrayList<>();
        // The footer joins the duration and the cost with " · ". The cost shows only when above
        // zero, with four decimals and a dot whatever the locale: 0.01234 becomes "$0.0123".
        if (end.durationMs() != null) {
            parts.add(Messages.tr("chat.view.turn.done", WorkingIndicator.elapsed(java.time.Duration.ofMillis(end.durationMs()))));
        }
        if (end.turnCostUsd() != null && end.turnCostUsd() > 0) {
            parts.add(String.format(Locale.ROOT, "$%.4f", end.turnCostUsd()));
        }
        // The failure line comes before the footer, and an end with neither failure nor parts adds
        // no row.
        if (end.error()) {
            line(Messages.tr("chat.view.turn.failed", end.message() == null ? "" : end.message()), error(), false);
        }
        if (!parts.isEmpty()) {
            JLabel label = line(String.join("  \u00b7  ", parts), muted(), true);
            if (end.at() != null) {
                label.setToolTipText(Stamps.full(end.at(), ZoneId.systemDefault()));
            }
        }
    }

    private void filesChanged(AgentEvent.FilesChanged changed) {
        endReply();
        // A turn that changed no files adds no row.
        if (changed.count() == 0) {
            return;
        }
        String count = changed.count() == 1 ? Messages.tr("chat.diff.files.one")
                : Messages.tr("chat.diff.files", changed.count());
        JButton row = Glyphs.decorate(new JButton(), Glyphs.GIT,
                Messages.tr("chat.view.files.changed", count, changed.added(), changed.removed()));
        row.putClientProperty("JButton.buttonType", "borderless");
        row.setToolTipText(Messages.tr("chat.view.files.changed.tip"));
        // A click opens the turn's diffs, and the row's menu offers putting back all of its files
        // or any single one.
        row.addActionListener(click -> DiffViewer.showChanges(row, changed));
        // The row's menu puts the turn's files, or one of them, back as they were before the turn.
        JPopupMenu menu = new JPopupMenu();
        menu.add(new JMenuItem(Messages.tr("chat.view.files.restore"))).addActionListener(click -> actions.restore(changed, null));
        for (AgentEvent.ChangedFile file : changed.getFiles()) {
            menu.add(new JMenuItem(Messages.tr("chat.view.files.restore.one", file.getPath())))
                    .addActionListener(click -> actions.restore(changed, file.getPath()));
        }
        row.setComponentPopupMenu(menu);
        append(row);
    }

    private void image(AgentEvent.Image image) {
        endReply();
        // A path is used as it is. Bytes alone go to a temporary file whose extension is the media
        // type's subtype ("image/jpeg" gives ".jpeg", no type gives ".png"), deleted on exit. If
        // writing fails an error line replaces the picture, and with neither path nor bytes
        // nothing is added.
        Path file = image.path() != null ? Path.of(image.path()) : null;
        if (file == null && image.data() != null) {
            try {
                // A picture that came only as bytes: a temporary file lets the viewer, copy and save treat it alike.
                String type = image.mediaType() == null ? "png" : image.mediaType().replaceFirst(".*/", "");
                file = Files.createTempFile("brivezo-picture-", "." + type);
                Files.write(file, image.data());
                file.toFile().deleteOnExit();
            } catch (IOException e) {
                line(Messages.tr("chat.read.failed", e.getMessage()), error(), false);
                return;
            }
        }
        if (file != null) {
            append(thumbnail(file, image.name() != null ? image.name() : String.valueOf(file.getFileName())));
        }
    }

    private void generated(Path file) {
        endReply();
        String name = String.valueOf(file.getFileName());
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 2));
        row.setOpaque(false);
        row.add(new JLabel(Messages.tr("chat.view.generated")));
        // A file PictureFiles.size() finds a size for shows as a thumbnail; any other file as a
        // link.
        row.add(PictureFiles.size(file) != null ? thumbnail(file, name) : fileLink(file, name));
        append(row);
    }

    private void suggested(List<String> prompts) {
        // An empty list adds no row. A click hides the whole row, so only one suggestion can be
        // picked.
        if (prompts.isEmpty()) {
            return;
        }
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 2));
        row.setOpaque(false);
        JLabel label = new JLabel(Messages.tr("chat.view.suggested"));
        label.setForeground(muted());
        row.add(label);
        for (String prompt : prompts) {
            JButton button = new JButton(prompt);
            button.addActionListener(click -> {
                row.setVisible(false);
                actions.prompt(prompt);
            });
            row.add(button);
        }
        append(row);
    }

    // -------------------------------------------------------------- helpers

    /** Closes the reply being streamed; the suggestions it carried show under it. */
    private void endReply() {
        // The thought is closed even when no reply is open. The reply is cleared before it is
        // finished, the held-back text is added before the final render, and its suggestion row
        // goes directly under it.
        thought = null;
        if (reply == null) {
            return;
        }
        Reply done = reply;
        reply = null;
        done.append(suggestions.flush());
        done.render();
        suggested(suggestions.take());
    }

    /** A day separator before the first row of each day. */
    private void dated(Instant at) {
        // Rows without a time never add a separator. Only a change of day from the last dated row
        // does, labelled relative to today.
        if (at == null) {
            return;
        }
        LocalDate today = LocalDate.now();
        LocalDate on = at.atZone(ZoneId.systemDefault()).toLocalDate();
        if (!on.equals(day)) {
            day = on;
            JLabel separator = line(Stamps.day(on, today, Locale.getDefault()), muted(), true);
            separator.setHorizontalAlignment(SwingConstants.CENTER);
        }
    }

    /**
     * A small line is one point below the transcript font. The label is returned so callers can
     * add a tooltip or centre it.
     */
    private JLabel line(String text, Color colour, boolean small) {
        JLabel label = new JLabel(text);
        label.setForeground(colour);
        if (small) {
            label.setFont(font().deriveFont(font().getSize2D() - 1));
        }
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.add(label, BorderLayout.CENTER);
        append(row);
        return label;
    }

    /**
     * Every row is followed by a 6 px strut, so rows' children alternate between row and gap.
     */
    private void append(JComponent row) {
        row.setAlignmentX(LEFT_ALIGNMENT);
        rows.add(row);
        rows.add(Box.createVerticalStrut(6));
    }

    /**
     * The width may grow to fill the transcript, but the height is held at the preferred height so
     * BoxLayout never stretches the panel vertically.
     */
    private static JPanel column() {
        JPanel panel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Monospaced areas wrap at any character rather than at words; every area gets the copy menu.
     */
    private static JTextArea area(String text, boolean mono) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(!mono);
        area.setOpaque(false);
        area.setFont(mono ? new Font(Font.MONOSPACED, Font.PLAIN, font().getSize()) : font());
        area.setAlignmentX(LEFT_ALIGNMENT);
        CopyContextMenu.install(area, () -> null);
        return area;
    }

    /** Plain text with its paths and addresses as links (a prompt). */
    private JEditorPane linkedText(String text) {
        // Text before, between and after the found links is escaped; each found range becomes an
        // anchor and newlines become line breaks. "see a.txt" with a match over "a.txt" becomes
        // "see <a href=...>a.txt</a>".
        StringBuilder html = new StringBuilder();
        int at = 0;
        for (TextLinks.Found found : TextLinks.find(text, files == null ? null : files::resolve)) {
            html.append(MiniMarkdown.escape(text.substring(at, found.start())))
                    .append("<a href=\"").append(MiniMarkdown.escape(found.href())).append("\">")
                    .append(MiniMarkdown.escape(text.substring(found.start(), found.end()))).append("</a>");
            at = found.end();
        }
        html.append(MiniMarkdown.escape(text.substring(at)));
        JEditorPane pane = htmlPane(() -> text);
        pane.setText("<html><body>" + html.toString().replace("\n", "<br>") + "</body></html>");
        return pane;
    }

    /** A read-only HTML pane whose links follow on click and offer their menu on right-click. */
    private JEditorPane htmlPane(java.util.function.Supplier<String> markdown) {
        // Honouring display properties makes the HTML take the pane's font and colour. hovered is
        // tracked so the pane drops its copy menu over a link, and the mouse listener shows the
        // link menu there instead.
        LinkPane pane = new LinkPane();
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setEditorKit(new WrappingHtmlKit());
        pane.setAlignmentX(LEFT_ALIGNMENT);
        pane.addHyperlinkListener(event -> {
            if (event.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                pane.hovered = event.getDescription();
            } else if (event.getEventType() == HyperlinkEvent.EventType.EXITED) {
                pane.hovered = null;
            }
            follow(pane, event);
        });
        pane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Both press and release are checked, because platforms differ in which one is the
                // popup trigger.
                menu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                menu(e);
            }

            private void menu(MouseEvent e) {
                String href = hrefAt(pane, e);
                if (e.isPopupTrigger() && href != null) {
                    LinkMenu.show(pane, e.getX(), e.getY(), href, places, null);
                    e.consume();
                }
            }
        });
        CopyContextMenu.install(pane, () -> null, markdown);
        styles(pane);
        return pane;
    }

    /**
     * The label carries a lightbox entry with copy and save commands. The picture is decoded off
     * the event thread while the name stands in; when it arrives the rows are laid out again
     * because the row's size changes, and a left click opens the lightbox over the pictures in the
     * transcript.
     */
    private JComponent thumbnail(Path file, String name) {
        JLabel thumb = new JLabel(name);
        thumb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        thumb.setToolTipText(file.toString());
        thumb.putClientProperty(ImageLightbox.ENTRY, new ImageLightbox.Entry(name, () -> PictureFiles.read(file),
                picture -> List.of(
                        new ImageLightbox.Command(Messages.tr("chat.copy"), Glyphs.COPY,
                                viewer -> PictureFiles.copy(null, picture, file)),
                        new ImageLightbox.Command(Messages.tr("chat.save.image"), Glyphs.EXPORT, viewer -> {
                            try {
                                PictureFiles.saveAs(viewer, file, PictureFiles.saveName(name, file));
                            } catch (IOException e) {
                                thumb.setToolTipText(Messages.tr("chat.save.failed", e.getMessage()));
                            }
                        }))));
        // Decoded off the event thread; the name stands in until the picture is there.
        PictureFiles.later(() -> {
            BufferedImage picture = PictureFiles.read(file);
            return picture == null ? null : PictureFiles.fit(picture, THUMB_WIDTH, THUMB_HEIGHT);
        }, picture -> {
            if (picture != null) {
                thumb.setText(null);
                thumb.setIcon(new ImageIcon(picture));
                rows.revalidate();
            }
        });
        thumb.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    ImageLightbox.showAmong(thumb, rows);
                }
            }
        });
        return thumb;
    }

    private JComponent fileLink(Path file, String name) {
        JButton link = Glyphs.decorate(new JButton(), Glyphs.LINK, name);
        link.putClientProperty("JButton.buttonType", "borderless");
        link.setToolTipText(file.toString());
        link.addActionListener(click -> {
            // A failed open keeps its reason in the tooltip; a successful one brings the path
            // back.
            String problem = LinkMenu.open(link, file, 0, places);
            link.setToolTipText(problem == null ? file.toString() : Messages.tr("chat.link.failed", problem));
        });
        return link;
    }

    /**
     * Within 24 px of the bottom counts as at the end: value 500, visible 400 and maximum 920 give
     * 900 >= 896.
     */
    private boolean atEnd() {
        JScrollBar bar = scroll.getVerticalScrollBar();
        return bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 24;
    }

    private void toEnd() {
        // A 1 by 1 rectangle on the last pixel row scrolls to the very bottom.
        rows.scrollRectToVisible(new Rectangle(0, Math.max(0, rows.getHeight() - 1), 1, 1));
    }

    /**
     * Every nested container is walked, so themed rows inside cards are found too.
     */
    private static void themeAll(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof Themed themed) {
                themed.theme();
            } else if (child instanceof JComponent row && row.getClientProperty(Themed.class) instanceof Themed themed) {
                themed.theme();
            }
            if (child instanceof Container inner) {
                themeAll(inner);
            }
        }
    }

    /**
     * Only buttons change state; text areas inside the card stay as they are.
     */
    private static void enable(Container container, boolean on) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton) {
                child.setEnabled(on);
            }
            if (child instanceof Container inner) {
                enable(inner, on);
            }
        }
    }

    /** The link under the mouse, from the anchor around the character there. */
    private static String hrefAt(JEditorPane pane, MouseEvent e) {
        // Returns null for a document that is not HTML or a point outside the text; otherwise the
        // anchor attributes of the character there give the href.
        if (!(pane.getDocument() instanceof HTMLDocument document)) {
            return null;
        }
        int at = pane.viewToModel2D(e.getPoint());
        if (at < 0) {
            return null;
        }
        Element element = document.getCharacterElement(at);
        if (element.getAttributes().getAttribute(HTML.Tag.A) instanceof AttributeSet anchor
                && anchor.getAttribute(HTML.Attribute.HREF) instanceof String href) {
            return href;
        }
        return null;
    }

    /**
     * When no browser can be opened, the address goes to the clipboard if there is one, and the
     * tooltip says so.
     */
    private static void browse(Component over, String address) {
        try {
            Desktop.getDesktop().browse(URI.create(address));
        } catch (Exception noBrowser) {
            // The address still reaches a browser by hand.
            try {
                over.getToolkit().getSystemClipboard().setContents(new StringSelection(address), null);
            } catch (RuntimeException ignored) {
                // No clipboard either.
            }
            if (over instanceof JComponent loud) {
                loud.setToolTipText(Messages.tr("chat.no.browser", address));
            }
        }
    }

    private static void styles(JEditorPane pane) {
        Color bg = background();
        Color fg = UIManager.getColor("TextArea.foreground");
        fg = fg != null ? fg : Color.BLACK;
        Font font = font();
        pane.setFont(font);
        pane.setForeground(fg);
        StyleSheet styles = ((HTMLDocument) pane.getDocument()).getStyleSheet();
        // Code and quote backgrounds sit 10% of the way from the background to the text colour,
        // and table borders 22%: on white with black text, 255 - 25.5 rounds to 230, or #e6e6e6.
        String codeBg = hex(tint(bg, fg, 0.10f));
        Font mono = new Font(Font.MONOSPACED, Font.PLAIN, font.getSize());
        // Code uses a monospaced font at the transcript's point size.
        String monoCss = "font-family: " + mono.getFamily() + "; font-size: " + mono.getSize() + "pt; ";
        styles.addRule("p { margin-top: 0; margin-bottom: 6px; }");
        styles.addRule("pre { " + monoCss + "background-color: " + codeBg + "; padding: 6px; margin-top: 2px; margin-bottom: 6px; }");
        styles.addRule("code { " + monoCss + "background-color: " + codeBg + "; }");
        styles.addRule("a { color: " + hex(accent()) + "; }");
        styles.addRule("ul, ol { margin-top: 0; margin-bottom: 6px; margin-left-ltr: 18px; }");
        styles.addRule("blockquote { margin-left: 8px; border-left: 3px solid " + codeBg + "; padding-left: 6px; }");
        MiniMarkdown.tableRules(codeBg, hex(tint(bg, fg, 0.22f))).forEach(styles::addRule);
        MiniMarkdown.headingRules(mono.getSize()).forEach(styles::addRule);
    }

    private static Color background() {
        Color colour = UIManager.getColor("TextArea.background");
        return colour != null ? colour : Color.WHITE;
    }

    private static Color accent() {
        Color colour = UIManager.getColor("Component.accentColor");
        return colour != null ? colour : new Color(0x42A5F5);
    }

    /**
     * Each channel moves share of the way towards the other colour, rounded.
     */
    private static Color tint(Color base, Color towards, float share) {
        return new Color(
                Math.round(base.getRed() + (towards.getRed() - base.getRed()) * share),
                Math.round(base.getGreen() + (towards.getGreen() - base.getGreen()) * share),
                Math.round(base.getBlue() + (towards.getBlue() - base.getBlue()) * share));
    }

    private static String hex(Color colour) {
        return String.format("#%02x%02x%02x", colour.getRed(), colour.getGreen(), colour.getBlue());
    }

    // ---------------------------------------------------------------- parts

    /** The rows follow the viewport's width, so text wraps instead of scrolling sideways. */
    private static final class Rows extends JPanel implements Scrollable {
        /**
         * Tracking the viewport's width makes text wrap; not tracking its height lets the rows
         * scroll vertically.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step keeps 32 px of the previous view in sight, and is never below 16 px.
            return Math.max(16, visible.height - 32);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /** An HTML pane that leaves the right-click over a link to the link menu. */
    private static final class LinkPane extends JEditorPane {
        private static final long serialVersionUID = 1L;
        /**
         * Set by the hyperlink listener in htmlPane while the mouse is over a link.
         */
        String hovered;

        @Override
        public JPopupMenu getComponentPopupMenu() {
            // Over a link no general popup is given, so the link menu shows instead.
            return hovered != null ? null : super.getComponentPopupMenu();
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /** One reply as it streams in: its Markdown, rendered at most every few frames. */
    private final class Reply implements Themed {
        private final StringBuilder markdown = new StringBuilder();
        /**
         * The pane's copy menu is given the Markdown source through this supplier, rather than the
         * rendered HTML.
         */
        private final JEditorPane pane = htmlPane(markdown::toString);
        /**
         * The first chunk starts the one-shot timer, and chunks within the next 80 ms only add
         * text, so a burst of chunks costs one render; render() stops the timer.
         */
        private final Timer later = new Timer(REPLY_DELAY_MS, tick -> render());

        Reply() {
            later.setRepeats(false);
            pane.putClientProperty(Themed.class, this);
            // Until the project's files are indexed, names cannot resolve to links, so the reply
            // renders once more when indexing ends.
            if (files != null && !files.ready()) {
                // Names resolve once the project's files are indexed.
                files.whenIndexed(() -> SwingUtilities.invokeLater(this::render));
            }
        }

        void append(String text) {
            if (!text.isEmpty()) {
                markdown.append(text);
                if (!later.isRunning()) {
                    later.start();
                }
            }
        }

        void render() {
            later.stop();
            // A new highlighter each render follows the current background, light or dark.
            CodeHighlighter highlighter = new CodeHighlighter(background());
            pane.setText("<html><body>" + MiniMarkdown.toHtml(markdown.toString(),
                    (code, language) -> "<pre>" + highlighter.toHtml(code, language) + "</pre>",
                    files == null ? null : files::resolve) + "</body></html>");
            // The find bar is told after each render, because the pane's text changed.
            find.contentChanged();
            rows.revalidate();
        }

        @Override
        public void theme() {
            styles(pane);
            render();
        }
    }

    /** A card with a header line that folds its body away. */
    private final class Foldable extends JPanel implements Themed {
        private static final long serialVersionUID = 1L;
        private final JToggleButton header;
        private final JComponent body;

        /**
         * The body is shown exactly while the header is selected.
         */
        Foldable(String title, JComponent body, boolean open) {
            super(new BorderLayout());
            setOpaque(false);
            this.body = body;
            header = new JToggleButton(title, open);
            header.putClientProperty("JButton.buttonType", "borderless");
            header.setHorizontalAlignment(SwingConstants.LEADING);
            header.setForeground(muted());
            header.addActionListener(click -> fold());
            add(header, BorderLayout.PAGE_START);
            add(body, BorderLayout.CENTER);
            body.setVisible(open);
        }

        /**
         * Selects the header and shows the body, as a find match inside needs.
         */
        void unfold() {
            header.setSelected(true);
            fold();
        }

        void title(String text) {
            header.setText(text);
        }

        private void fold() {
            body.setVisible(header.isSelected());
            revalidate();
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        public void theme() {
            // Only the header's colour depends on the look; the body is themed through its own
            // rows.
            header.setForeground(muted());
        }
    }

    /** A tool call: its name and title, folded input and output, and how it ended. */
    private final class ToolCard extends JPanel {
        private static final long serialVersionUID = 1L;
        private final AgentEvent.ToolCall call;
        /**
         * Streamed output is appended here, and the final result replaces it.
         */
        private final JTextArea output = area("", true);
        private final Foldable fold;

        ToolCard(AgentEvent.ToolCall call) {
            super(new BorderLayout());
            setOpaque(false);
            this.call = call;
            JPanel body = column();
            if (call.detail() != null && !call.detail().isBlank()) {
                body.add(area(call.detail(), true));
            }
            output.setForeground(muted());
            body.add(output);
            // The card starts folded, and its heading gets a mark when the result arrives.
            fold = new Foldable(heading(null), body, false);
            add(fold, BorderLayout.CENTER);
            // A diff button is offered only when the call's detail reads as a diff.
            if (looksLikeDiff(call.detail())) {
                JButton diff = new JButton(Messages.tr("chat.view.tool.diff"));
                diff.putClientProperty("JButton.buttonType", "borderless");
                diff.addActionListener(click -> DiffViewer.show(this, call.detail(), call.title()));
                add(diff, BorderLayout.LINE_END);
            }
        }

        void output(String text, boolean replace) {
            if (replace) {
                output.setText(text);
            } else {
                output.append(text);
            }
        }

        /**
         * An error turns the output red and marks the heading ✖; success marks it ✓.
         */
        void result(AgentEvent.ToolResult result) {
            output(result.output() == null ? "" : result.output(), true);
            if (result.error()) {
                output.setForeground(error());
            }
            fold.title(heading(result.error() ? "\u2716" : "\u2713"));
        }

        /**
         * "Bash" with the title "ls" and mark ✓ gives "✓  Bash  ls"; a blank title leaves just the
         * name.
         */
        private String heading(String mark) {
            String title = call.title() == null || call.title().isBlank() ? call.name() : call.name() + "  " + call.title();
            return mark == null ? title : mark + "  " + title;
        }

        /**
         * A diff needs at least one line starting with + or -, and every line empty or starting
         * with +, -, a space, @, "diff " or "index ": "+a\n-b" passes, "hello" does not.
         */
        private static boolean looksLikeDiff(String detail) {
            if (detail == null) {
                return false;
            }
            return detail.lines().anyMatch(line -> line.startsWith("+") || line.startsWith("-"))
                    && detail.lines().allMatch(line -> line.isEmpty() || "+- @".indexOf(line.charAt(0)) >= 0
                    || line.startsWith("diff ") || line.startsWith("index "));
        }

        @Override
        public Dimension getMaximumSize() {
            // Like the other cards, its height stays at its preferred height inside the BoxLayout.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

}
