package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.chat.AgentEvent;
import dev.brivezo.plugin.core.ai.projects.agent.chat.TranscriptEvents;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationEntry;
import dev.brivezo.plugin.core.ai.projects.search.SearchHits;
import dev.brivezo.plugin.core.ai.projects.search.SearchText;
import dev.brivezo.plugin.core.ai.projects.search.Snippet;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;
import dev.brivezo.plugin.core.ai.projects.store.TranscriptStore;
import dev.brivezo.plugin.core.ai.projects.ui.AgentIcons;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.View;

import lombok.extern.slf4j.Slf4j;

/**
 * The modal conversation history: the recorded conversations, newest first, with the prompts of the
 * selected conversation and a full-text search over what was said.
 *
 * <p>Opening a conversation returns a {@link Choice} that says where to scroll: at its best matching
 * prompt when the search found some, at the top otherwise.
 *
 * <p>Searching is done by the store's search; this class draws what it returns:
 * <ul>
 *   <li>while the index is still catching up, {@link SearchText#indexing} is shown as the title;</li>
 *   <li>when the search fails, the dialog falls back to a case-insensitive substring search over the
 *       metadata and says so ({@link SearchText#unavailable});</li>
 *   <li>a problem in the query is said in the hint line.</li>
 * </ul>
 *
 * <p>For a conversation the search found, the right pane shows its matching messages instead of its
 * prompts, and opening a match scrolls to its prompt.
 */
@Slf4j
final class HistoryDialog {

    /** How long typing waits before the search runs. */
    private static final int SEARCH_DELAY_MILLIS = 180;

    /** The keys of the CardLayout that decide which pane the right side shows. */
    private static final String PROMPTS = "prompts";
    private static final String MATCHES = "matches";

    /**
     * The user's choice: which conversation to open, and the 1-based prompt to scroll to (0 when none
     * was asked for).
     */
    static final class Choice {
        private final String conversationId;
        private final int prompt;
        private final String find;

        Choice(String conversationId, int prompt) {
            this(conversationId, prompt, null);
        }

        Choice(String conversationId, int prompt, String find) {
            this.conversationId = conversationId;
            this.prompt = prompt;
            this.find = find;
        }

        String conversationId() {
            return conversationId;
        }

        /** 1-based; 0 = no scroll request (the caller opens at the top). */
        int prompt() {
            return prompt;
        }

        /**
         * What should be brought into view inside the prompt, or {@code null} — set when the search
         * found where the match sits.
         */
        String find() {
            return find;
        }
    }

    /**
     * One matching message of the selected conversation with the snippet to show, the matched words
     * highlighted.
     */
    static final class Match {
        private final SearchHits.Message message;
        private final Snippet snippet;

        Match(SearchHits.Message message, Snippet snippet) {
            this.message = message;
            this.snippet = snippet;
        }

        SearchHits.Message message() {
            return message;
        }

        Snippet snippet() {
            return snippet;
        }
    }

    /** What the last search found for {@code text}. {@code null} hits = still searching, or it failed. */
    private static final class Found {
        private String text = "";
        private SearchHits hits;
        private final Map<String, SearchHits.Conversation> byId = new HashMap<>();
        private int generation;
        private boolean indexing;
        private boolean unavailable;

        SearchHits.Conversation of(ConversationEntry entry) {
            return entry == null ? null : byId.get(entry.getId());
        }
    }

    private HistoryDialog() {}

    /**
     * Shows the modal history and returns the choice, or {@code null} when nothing valid was chosen.
     * Headless: no dialog opens and {@code null} comes back immediately.
     *
     * @param parent   anchors the dialog to the owning window
     * @param store    the project's store; its transcripts are read off the EDT
     * @param locale   the display locale for the timestamps
     * @param holder   the agent name currently holding a conversation open, or {@code null}; drives the
     *                 "open in <agent>" badge
     * @param delete   asks for and performs the deletion of a conversation. Returns whether the entry
     *                 was removed, so the row disappears only when it was.
     */
    static Choice choose(
            Component parent,
            ProjectStore store,
            Supplier<Locale> locale,
            Function<String, String> holder,
            BiPredicate<Component, ConversationEntry> delete) {

        if (Dialogs.isHeadless()) {
            return null;
        }

        Window owner = SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = new JDialog(owner, Messages.tr("screen.history.title"), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        Choice[] chosen = new Choice[1];
        Found found = new Found();
        Color shade = shade();

        // ---------------------------------------------------------------- the conversation list

        DefaultListModel<ConversationEntry> conversations = new DefaultListModel<>();
        JList<ConversationEntry> conversationList = new JList<>(conversations);
        conversationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        conversationList.setCellRenderer(new ConversationRow(locale, holder, found::of, shade));

        DefaultListModel<AgentEvent.UserMessage> prompts = new DefaultListModel<>();
        JList<AgentEvent.UserMessage> promptList = new JList<>(prompts);
        promptList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        promptList.setCellRenderer(new PromptRow(locale));

        DefaultListModel<Match> matches = new DefaultListModel<>();
        JList<Match> matchList = new JList<>(matches);
        matchList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        matchList.setCellRenderer(new MatchRow(locale, shade));

        JLabel promptsTitle = new JLabel(Messages.tr("screen.history.prompts"));
        promptsTitle.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        JLabel conversationsTitle = new JLabel();
        conversationsTitle.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        Font bold = UIManager.getFont("Label.font");
        if (bold != null) {
            promptsTitle.setFont(bold.deriveFont(Font.BOLD));
            conversationsTitle.setFont(bold.deriveFont(Font.BOLD));
        }

        JTextField search = new JTextField();
        search.putClientProperty("JTextField.placeholderText", SearchText.placeholder());
        search.putClientProperty("JTextField.showClearButton", true);
        search.setToolTipText(SearchText.syntaxHelp());

        JLabel hint = new JLabel(Messages.tr("screen.history.hint"));
        Color hintColor = UIManager.getColor("Label.disabledForeground");
        hint.setForeground(hintColor);

        JPanel right = new JPanel(new CardLayout());
        right.add(scroll(promptList), PROMPTS);
        right.add(wrapping(matchList), MATCHES);

        Runnable updateTitles = () -> {
            int count = conversations.size();
            conversationsTitle.setText(
                found.indexing && !found.text.isEmpty()
                    ? SearchText.indexing(count)
                    : SearchText.conversations(count));

            // A problem in the query is said in the hint line, in the error colour.
            List<String> problems = found.hits == null
                ? List.<String>of()
                : found.hits.problems();
            if (!problems.isEmpty()) {
                hint.setText(String.join("   ", problems));
                hint.setForeground(
                    UIManager.getColor("Component.error.focusedBorderColor") != null
                        ? UIManager.getColor("Component.error.focusedBorderColor")
                        : Color.RED);
                return;
            }

            hint.setText(
                found.unavailable && !found.text.isEmpty()
                    ? SearchText.unavailable()
                    : found.text.isEmpty()
                        ? Messages.tr("screen.history.hint")
                        : SearchText.hint());
            hint.setForeground(hintColor);
        };

        // Rebuilds the conversation list for the current search text, newest first, keeping the
        // selection when it can.
        Runnable showList = () -> {
            ConversationEntry selected = conversationList.getSelectedValue();

            ArrayList<ConversationEntry> entries = new ArrayList<>(store.history().getConversations());
            entries.removeIf(ConversationEntry::isEmpty);
            entries.sort(Comparator.comparing(HistoryDialog::when, Comparator.nullsLast(Comparator.reverseOrder())));

            // Without a search every conversation stays listed; with one, the conversations the search
            // found come first, then those whose metadata contains the text.
            LinkedHashSet<ConversationEntry> listed = new LinkedHashSet<>();
            if (!found.text.isEmpty()) {
                if (found.hits != null) {
                    for (SearchHits.Conversation hit : found.hits.conversations()) {
                        store.history().entry(hit.conversationId())
                            .filter(entry -> !entry.isEmpty())
                            .ifPresent(listed::add);
                    }
                }

                // While the search is still running, or when it failed, the metadata is searched
                // directly — an empty list meanwhile would read as a dead end.
                String words = found.text.toLowerCase(Locale.ROOT);
                entries.stream()
                    .filter(entry -> searchable(entry, holder).contains(words))
                    .forEach(listed::add);
            } else {
                listed.addAll(entries);
            }

            conversations.clear();
            listed.forEach(conversations::addElement);
            updateTitles.run();

            int keep = selected == null ? -1 : conversations.indexOf(selected);
            conversationList.clearSelection();
            conversationList.setSelectedIndex(keep >= 0 ? keep : (conversations.isEmpty() ? -1 : 0));
            if (conversationList.getSelectedIndex() >= 0) {
                conversationList.ensureIndexIsVisible(conversationList.getSelectedIndex());
            }
        };

        // ---------------------------------------------------------------------- searching

        // Runs the search off the EDT; the result comes back to the EDT, and a result for a text that
        // is no longer in the field is dropped.
        Runnable runSearch = () -> {
            int generation = ++found.generation;
            String text = found.text;
            if (text.isEmpty()) {
                return;
            }

            List<ConversationEntry> entries = List.copyOf(store.history().getConversations());
            conversationsTitle.setText(SearchText.searching());

            Thread.ofVirtual()
                .name("brivezo-ai-history-search")
                .start(() -> {
                    SearchHits hits;
                    try {
                        hits = store.search().search(text, entries, ZoneId.systemDefault(), LocalDate.now());
                    } catch (Exception failure) {
                        log.warn("Could not search the history: {}", failure.toString());
                        hits = null;
                    }

                    SearchHits answer = hits;
                    SwingUtilities.invokeLater(() -> {
                        if (generation != found.generation || !dialog.isDisplayable()) {
                            return;
                        }
                        found.hits = answer;
                        found.unavailable = answer == null;
                        found.byId.clear();
                        if (answer != null) {
                            answer.conversations().forEach(hit -> found.byId.put(hit.conversationId(), hit));
                        }
                        showList.run();
                    });
                });
        };

        // Delayed, so a fast typist runs one query instead of one per letter.
        Timer searchLater = new Timer(SEARCH_DELAY_MILLIS, event -> runSearch.run());
        searchLater.setRepeats(false);

        Runnable typed = () -> {
            String text = search.getText().strip();
            if (text.equals(found.text)) {
                return;
            }
            found.text = text;
            found.hits = null;
            found.byId.clear();
            found.generation++;
            showList.run();
            if (text.isEmpty()) {
                searchLater.stop();
            } else {
                searchLater.restart();
            }
        };

        // ------------------------------------------------------------------- reading while moving

        conversationList.addListSelectionListener(event -> {
            if (event.getValueIsAdjusting()) {
                return;
            }

            prompts.clear();
            matches.clear();

            ConversationEntry entry = conversationList.getSelectedValue();
            CardLayout cards = (CardLayout) right.getLayout();
            SearchHits.Conversation hit = found.of(entry);
            if (entry == null) {
                promptsTitle.setText(Messages.tr("screen.history.prompts"));
                cards.show(right, PROMPTS);
            } else if (hit != null && found.hits != null) {
                // A conversation the search found: its matching messages, one line each.
                cards.show(right, MATCHES);
                promptsTitle.setText(Messages.tr("screen.history.reading", SearchText.matches(hit.messages().size(), hit.count())));

                SearchHits hits = found.hits;
                Thread.ofVirtual().name("brivezo-ai-history-snippets").start(() -> {
                    // Reading the snippets must not freeze the dialog on the EDT.
                    Map<Integer, Snippet> snippets;
                    try {
                        snippets = store.search().snippets(hits, hit);
                    } catch (Exception failure) {
                        log.debug("Could not read the matches of {}: {}", entry.getId(), failure.toString());
                        snippets = Map.of();
                    }
                    Map<Integer, Snippet> made = snippets;

                    SwingUtilities.invokeLater(() -> {
                        if (conversationList.getSelectedValue() == entry && found.of(entry) == hit) {
                            matches.clear();
                            for (SearchHits.Message message : hit.messages()) {
                                matches.addElement(new Match(message, made.getOrDefault(message.seq(), Snippet.NONE)));
                            }
                            promptsTitle.setText(SearchText.matches(hit.messages().size(), hit.count()));
                        }
                    });
                });
            } else {
                // Otherwise the conversation's prompts.
                cards.show(right, PROMPTS);
                promptsTitle.setText(Messages.tr("screen.history.reading", Messages.tr("screen.history.prompts")));
                TranscriptStore transcripts = store.transcripts();
                Thread.ofVirtual().name("brivezo-ai-history-read").start(() -> {
                    // Reading a whole transcript must not freeze the dialog on the EDT.
                    List<AgentEvent.UserMessage> read = TranscriptEvents.prompts(transcripts.readConversation(entry.getId()));
                    SwingUtilities.invokeLater(() -> {
                        if (conversationList.getSelectedValue() == entry && found.of(entry) == null) {
                            prompts.clear();
                            read.forEach(prompts::addElement);
                            promptsTitle.setText(Messages.tr("screen.history.prompts.count", String.valueOf(read.size())));
                        }
                    });
                });
            }
        });

        // ------------------------------------------------------------------- the ways to open

        Runnable openConversation = () -> {
            ConversationEntry entry = conversationList.getSelectedValue();
            if (entry == null) {
                return;
            }
            SearchHits.Conversation hit = found.of(entry);
            chosen[0] =
                hit == null
                    ? new Choice(entry.getId(), 0)
                    : new Choice(entry.getId(), hit.bestMessage().prompt(), hit.best().matched());
            dialog.setVisible(false);
        };

        Runnable openPrompt = () -> {
            ConversationEntry entry = conversationList.getSelectedValue();
            int at = promptList.getSelectedIndex();
            if (entry == null || at < 0) {
                return;
            }
            chosen[0] = new Choice(entry.getId(), at + 1);
            dialog.setVisible(false);
        };

        Runnable openMatch = () -> {
            ConversationEntry entry = conversationList.getSelectedValue();
            Match match = matchList.getSelectedValue();
            if (entry == null || match == null) {
                return;
            }
            // Scrolls to the prompt of the match and brings the matched text into view.
            chosen[0] = new Choice(entry.getId(), match.message().prompt(), match.snippet().matched());
            dialog.setVisible(false);
        };

        // Removes the selected conversation; the row drops out of the list only when it was removed.
        Runnable deleteChosen = () -> {
            ConversationEntry entry = conversationList.getSelectedValue();
            if (entry != null && delete.test(dialog, entry)) {
                int at = conversationList.getSelectedIndex();
                conversationList.clearSelection();
                showList.run();
                if (!conversations.isEmpty()) {
                    conversationList.setSelectedIndex(Math.min(at, conversations.size() - 1));
                }
            }
        };

        onDoubleClickOrEnter(conversationList, openConversation);
        onDoubleClickOrEnter(promptList, openPrompt);
        onDoubleClickOrEnter(matchList, openMatch);

        // -------------------------------------------------------------------------- key bindings

        conversationList
            .getInputMap()
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "brivezo.delete");
        conversationList.getActionMap().put("brivezo.delete", action(deleteChosen));

        // → steps into the reading list; ← returns to the conversations.
        conversationList
            .getInputMap()
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "brivezo.toRight");
        conversationList.getActionMap().put("brivezo.toRight", action(() -> {
            JList<?> target = found.of(conversationList.getSelectedValue()) != null ? matchList : promptList;
            if (target.getModel().getSize() > 0) {
                if (target.getSelectedIndex() < 0) {
                    target.setSelectedIndex(0);
                }
                target.requestFocusInWindow();
            }
        }));

        for (JList<? extends Object> beside : List.of(promptList, matchList)) {
            beside
                .getInputMap()
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "brivezo.toLeft");
            beside.getActionMap().put("brivezo.toLeft", action(conversationList::requestFocusInWindow));
        }

        // While typing, ↓ hands the list focus, and ↵ runs a pending search immediately, then moves
        // the focus to the list.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                typed.run();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                typed.run();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                typed.run();
            }
        });
        search.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "brivezo.toList");
        search.getActionMap().put("brivezo.toList", action(conversationList::requestFocusInWindow));
        search.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "brivezo.searchNow");
        search.getActionMap().put("brivezo.searchNow", action(() -> {
            if (searchLater.isRunning()) {
                searchLater.stop();
                runSearch.run();
            }
            conversationList.requestFocusInWindow();
        }));

        // ----------------------------------------------------------------------------- layout

        JPanel left = new JPanel(new BorderLayout());
        left.add(conversationsTitle, BorderLayout.NORTH);
        left.add(wrapping(conversationList), BorderLayout.CENTER);

        JPanel rightSide = new JPanel(new BorderLayout());
        rightSide.add(promptsTitle, BorderLayout.NORTH);
        rightSide.add(right, BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, rightSide);
        split.setResizeWeight(0.5);
        split.setContinuousLayout(true);

        JButton open = Glyphs.decorate(new JButton(), Glyphs.START, Messages.tr("screen.history.open"));
        open.setToolTipText(Messages.tr("screen.history.open.tip"));
        open.addActionListener(event -> {
            if (matchList.isShowing() && matchList.getSelectedIndex() >= 0) {
                openMatch.run();
            } else if (promptList.isShowing() && promptList.getSelectedIndex() >= 0) {
                openPrompt.run();
            } else {
                openConversation.run();
            }
        });

        JButton remove = Glyphs.decorate(new JButton(), Glyphs.DELETE, Messages.tr("screen.history.delete"));
        remove.setToolTipText(Messages.tr("screen.history.delete.tip"));
        remove.addActionListener(event -> deleteChosen.run());

        JButton close = new JButton(Messages.tr("common.close"));
        close.addActionListener(event -> dialog.setVisible(false));

        conversationList.addListSelectionListener(event -> {
            boolean any = conversationList.getSelectedValue() != null;
            open.setEnabled(any);
            remove.setEnabled(any);
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        buttons.add(open);
        buttons.add(remove);
        buttons.add(close);

        JPanel south = new JPanel(new BorderLayout(8, 0));
        south.setBorder(BorderFactory.createEmptyBorder(8, 2, 0, 0));
        south.add(hint, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(search, BorderLayout.NORTH);
        content.add(split, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);

        dialog.setContentPane(content);

        // Ctrl/Cmd+F focuses the search field from anywhere in the dialog.
        JRootPane root = dialog.getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Dialogs.menuShortcutMask()), "brivezo.search");
        root.getActionMap().put("brivezo.search", action(() -> {
            search.requestFocusInWindow();
            search.selectAll();
        }));

        Dialogs.closeOnEscape(dialog);

        // The index catches up in the background; a search typed meanwhile runs again once it is done.
        found.indexing = true;
        List<ConversationEntry> entries = List.copyOf(store.history().getConversations());
        Thread.ofVirtual()
            .name("brivezo-ai-history-index")
            .start(() -> {
                try {
                    int changed = store.search().catchUp(entries);
                    if (changed > 0) {
                        log.debug("Indexed {} conversations of the history", changed);
                    }
                } catch (Exception failure) {
                    log.warn("Could not bring the history's index up to date: {}", failure.toString());
                }
                SwingUtilities.invokeLater(() -> {
                    found.indexing = false;
                    if (dialog.isDisplayable() && !found.text.isEmpty()) {
                        runSearch.run();
                    } else {
                        updateTitles.run();
                    }
                });
            });

        showList.run();
        open.setEnabled(conversationList.getSelectedValue() != null);
        remove.setEnabled(conversationList.getSelectedValue() != null);

        dialog.setSize(new Dimension(1100, 620));
        dialog.setLocationRelativeTo(owner);
        SwingUtilities.invokeLater(search::requestFocusInWindow);
        dialog.setVisible(true);

        // A search still running when the dialog closes has its answer dropped by the generation check.
        searchLater.stop();
        found.generation++;
        dialog.dispose();
        return chosen[0];
    }

    // ---------------------------------------------------------------------------------- sorting

    /** When a conversation was last active, or when it started if it never was. */
    private static Instant when(ConversationEntry entry) {
        return entry.getLastActiveAt() != null ? entry.getLastActiveAt() : entry.getStartedAt();
    }

    /** The metadata a conversation can be found by, lower-cased. */
    private static String searchable(ConversationEntry entry, Function<String, String> holder) {
        String text =
            String.join(
                "\n",
                title(entry),
                String.valueOf(entry.getAgentName()),
                String.valueOf(holder.apply(entry.getId())),
                String.valueOf(entry.getModel()));
        return text.toLowerCase(Locale.ROOT);
    }

    private static String title(ConversationEntry entry) {
        return entry.getTitle() != null && !entry.getTitle().isBlank()
            ? entry.getTitle()
            : Messages.tr("screen.history.untitled");
    }

    private static String stamp(Instant at, Supplier<Locale> locale) {
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale.get())
            .format(at.atZone(ZoneId.systemDefault()));
    }

    // ---------------------------------------------------------------------------- list chrome

    private static JScrollPane scroll(JList<?> list) {
        JScrollPane scroll = new JScrollPane(list);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    /**
     * A scroller whose rows wrap at the viewport width instead of running off to the right.
     */
    private static JScrollPane wrapping(JList<?> list) {
        JScrollPane scroll = scroll(list);
        // The pane is never wider than the dialog: there is nothing off to the right to scroll to.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll
            .getViewport()
            .addComponentListener(
                new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent event) {
                        // Setting and clearing a fixed height makes the list measure its rows again at
                        // the new width.
                        list.setFixedCellHeight(10);
                        list.setFixedCellHeight(-1);
                    }
                });
        return scroll;
    }

    /**
     * The width rows are told to wrap at; before the pane is laid out its width is 0, so a default
     * width is used until the real one arrives.
     */
    private static int rowWidth(JList<?> list) {
        Container view = list.getParent();
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : 420;
        return Math.max(160, width - 28);
    }

    // --------------------------------------------------------------------- snippet rendering

    /**
     * The highlight shade: amber blended into the list background, a little less of it in a dark
     * scheme.
     */
    private static Color shade() {
        Color background = UIManager.getColor("List.background");
        Color base = background != null ? background : Color.WHITE;
        // Perceived brightness, not a flat average: pure blue at 128 of 255 would still read dark.
        boolean dark = (base.getRed() * 299 + base.getGreen() * 587 + base.getBlue() * 114) / 1000 < 128;
        Color amber = new Color(0xFFC107);

        // In a dark scheme the amber overpowers faster, so less of it is mixed in.
        float amount = dark ? 0.45f : 0.50f;
        return new Color(
            Math.round(base.getRed() + (amber.getRed() - base.getRed()) * amount),
            Math.round(base.getGreen() + (amber.getGreen() - base.getGreen()) * amount),
            Math.round(base.getBlue() + (amber.getBlue() - base.getBlue()) * amount));
    }

    /** The snippet as escaped HTML for a {@link JLabel}: the matched spans on the highlight shade. */
    static String html(Snippet snippet, Color shade, Color foreground) {
        StringBuilder out = new StringBuilder("<html>");
        String text = snippet.text();
        int at = 0;
        String colour = String.format("#%02x%02x%02x", shade.getRed(), shade.getGreen(), shade.getBlue());
        // The text colour on the highlight, when one is given.
        String ink =
            foreground == null
                ? null
                : String.format("#%02x%02x%02x", foreground.getRed(), foreground.getGreen(), foreground.getBlue());
        for (Snippet.Span span : snippet.spans()) {
            escape(out, text, at, span.start());
            out.append("<span style='background-color:").append(colour);
            if (ink != null) {
                out.append(";color:").append(ink);
            }
            out.append("'>");
            escape(out, text, span.start(), span.end());
            out.append("</span>");
            at = span.end();
        }
        escape(out, text, at, text.length());
        return out.append("</html>").toString();
    }

    /**
     * Snippet labels kept across cells, keyed by snippet, colour and font, so their HTML is parsed
     * once. Past {@link #MOST} labels the least recently used one leaves.
     */
    private static final class SnippetLabels {

        private static final int MOST = 400;
        private final Color shade;

        private record Key(Snippet snippet, Color foreground, Font font) {}

        private final Map<Key, JLabel> made = new LinkedHashMap<>(64, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<Key, JLabel> eldest) {
                return size() > MOST;
            }
        };

        SnippetLabels(Color shade) {
            this.shade = shade;
        }

        /**
         * The label for one snippet at the row's width: made on first use, and measured again when the
         * width changes.
         */
        JLabel of(Snippet snippet, Color foreground, Font font, int width) {
            JLabel label =
                made.computeIfAbsent(
                    new Key(snippet, foreground, font), key -> {
                        JLabel fresh = new JLabel();
                        if (font != null) {
                            fresh.setFont(font);
                        }
                        fresh.setForeground(foreground);
                        fresh.setText(html(snippet, shade, shadedInk()));
                        return fresh;
                    });

            // The wrapped height comes from the label's HTML view, asked for at the row's width.
            View view = (View) label.getClientProperty("html");
            if (view == null) {
                // No HTML view: the label sizes itself.
                label.setPreferredSize(null);
            } else if (!label.isPreferredSizeSet() || label.getPreferredSize().width != width) {
                view.setSize(width, 0);
                int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
                label.setPreferredSize(new Dimension(width, height));
            }

            return label;
        }
    }

    private static void escape(StringBuilder out, String text, int from, int until) {
        for (int i = from; i < until; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '&' -> out.append("&amp;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
    }

    /**
     * The ink for text drawn on the highlight shade: dark, because the shade stays amber in every
     * scheme.
     */
    private static Color shadedInk() {
        return new Color(0x20, 0x1A, 0x00);
    }

    // ---------------------------------------------------------------------------------- rows

    /** One conversation: its title, its facts, and the best matching snippet when the search found it. */
    private static final class ConversationRow extends JPanel implements ListCellRenderer<ConversationEntry> {

        private static final long serialVersionUID = 1L;

        private final JLabel name = new JLabel();
        private final JLabel facts = new JLabel();
        private final JLabel noSnippet = new JLabel();
        private final transient Supplier<Locale> locale;
        private final transient Function<String, String> holder;
        private final transient Function<ConversationEntry, SearchHits.Conversation> found;

        /** Across cells: the renderer is reused, and so are these labels. */
        private final transient SnippetLabels snippets;

        private Component snippet;

        ConversationRow(
                Supplier<Locale> locale,
                Function<String, String> holder,
                Function<ConversationEntry, SearchHits.Conversation> found,
                Color shade) {
            super(new BorderLayout(0, 1));
            this.locale = locale;
            this.holder = holder;
            this.found = found;
            this.snippets = new SnippetLabels(shade);
            this.snippet = noSnippet;

            noSnippet.setVisible(false);

            setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            // Plain text, never HTML: a title that contains "<" or "&" must not reinterpret the row.
            name.putClientProperty("html.disable", Boolean.TRUE);
            facts.putClientProperty("html.disable", Boolean.TRUE);
            add(name, BorderLayout.NORTH);
            add(facts, BorderLayout.CENTER);
            add(snippet, BorderLayout.SOUTH);
        }

        @Override
        public Component getListCellRendererComponent(
                JList<? extends ConversationEntry> list,
                ConversationEntry entry,
                int index,
                boolean selected,
                boolean focus) {

            String heldBy = holder.apply(entry.getId());
            name.setText(title(entry));
            name.setIcon(AgentIcons.forKind(entry.getWindowKind()).orElse(null));

            ArrayList<String> parts = new ArrayList<>();
            parts.add(
                heldBy != null
                    ? Messages.tr("screen.history.open.in", heldBy)
                    : entry.getAgentName() != null
                        ? entry.getAgentName()
                        : Messages.tr("screen.history.agent.unknown"));

            Instant when = HistoryDialog.when(entry);
            if (when != null) {
                parts.add(stamp(when, locale));
            }
            parts.add(
                entry.getPrompts() == 1
                    ? Messages.tr("screen.history.one.prompt")
                    : Messages.tr("screen.history.n.prompts", String.valueOf(entry.getPrompts())));
            if (entry.getModel() != null) {
                parts.add(entry.getModel());
            }
            if (entry.getCostUsd() > 0) {
                // Four decimals under a cent: two would round small costs to $0.00.
                parts.add(
                    String.format(
                        java.util.Locale.ROOT,
                        entry.getCostUsd() < 0.01 ? "$%.4f" : "$%.2f",
                        entry.getCostUsd()));
            }

            SearchHits.Conversation hit = found.apply(entry);
            if (hit != null) {
                parts.add(
                    hit.count() == 1
                        ? Messages.tr("screen.history.one.match")
                        : Messages.tr("screen.history.n.matches", String.valueOf(hit.count())));
            }
            facts.setText(String.join("  ·  ", parts));

            Font font = UIManager.getFont("Label.font");
            if (font != null) {
                name.setFont(font.deriveFont(heldBy != null ? Font.BOLD : Font.PLAIN));
                facts.setFont(font.deriveFont(font.getSize2D() - 2f));
            }

            Color foreground = selected ? list.getSelectionForeground() : list.getForeground();
            Color muted = UIManager.getColor("Label.disabledForeground");
            name.setForeground(foreground);
            facts.setForeground(selected || muted == null ? foreground : muted);

            show(
                hit == null || hit.best() == Snippet.NONE || hit.best().text().isEmpty()
                    ? noSnippet
                    : snippets.of(hit.best(), foreground, font == null ? null : font.deriveFont(font.getSize2D() - 1f), rowWidth(list)));

            setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            setOpaque(true);
            return this;
        }

        private void show(Component shown) {
            if (shown != snippet) {
                remove(snippet);
                snippet = shown;
                add(snippet, BorderLayout.SOUTH);
            }
        }
    }

    /** One prompt of the selected conversation, on a single line. */
    private static final class PromptRow extends JLabel implements ListCellRenderer<AgentEvent.UserMessage> {

        private static final long serialVersionUID = 1L;

        private final transient Supplier<Locale> locale;

        PromptRow(Supplier<Locale> locale) {
            this.locale = locale;
            // Prompts commonly contain < > & — never let them reinterpret as HTML.
            putClientProperty("html.disable", Boolean.TRUE);
            setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
            setOpaque(true);
        }

        @Override
        public Component getListCellRendererComponent(
                JList<? extends AgentEvent.UserMessage> list,
                AgentEvent.UserMessage message,
                int index,
                boolean selected,
                boolean focus) {

            String text = message.text().strip().replaceAll("\\s+", " ");
            if (text.isEmpty()) {
                text = message.attachments().isEmpty()
                    ? Messages.tr("screen.history.empty")
                    : Messages.tr("screen.history.attachments");
            }
            if (text.length() > 200) {
                text = text.substring(0, 197) + "...";
            }

            setText((index + 1) + ".  " + text);
            setToolTipText(message.at() == null ? null : stamp(message.at(), locale));
            setForeground(selected ? list.getSelectionForeground() : list.getForeground());
            setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            return this;
        }
    }

    /** One matching message in the right pane: where it is, and the searched words highlighted. */
    private static final class MatchRow extends JPanel implements ListCellRenderer<Match> {

        private static final long serialVersionUID = 1L;

        private final JLabel where = new JLabel();
        private final JLabel pending = new JLabel("...");
        private final transient Supplier<Locale> locale;
        /** Across cells. */
        private final transient SnippetLabels snippets;

        private Component snippet;

        MatchRow(Supplier<Locale> locale, Color shade) {
            super(new BorderLayout(0, 2));
            this.locale = locale;
            this.snippets = new SnippetLabels(shade);
            this.snippet = pending;

            setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
            where.putClientProperty("html.disable", Boolean.TRUE);
            add(where, BorderLayout.NORTH);
            add(snippet, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(
                JList<? extends Match> list,
                Match match,
                int index,
                boolean selected,
                boolean focus) {

            SearchHits.Message message = match.message();

            ArrayList<String> parts = new ArrayList<>();
            parts.add(
                message.prompt() > 0
                    ? SearchText.prompt(message.prompt())
                    : SearchText.beforeFirstPrompt());
            parts.add(message.who());
            if (message.at() != null) {
                parts.add(stamp(message.at(), locale));
            }
            where.setText(String.join("  ·  ", parts));

            Color foreground = selected ? list.getSelectionForeground() : list.getForeground();
            Color muted = UIManager.getColor("Label.disabledForeground");
            where.setForeground(selected || muted == null ? foreground : muted);
            Font font = UIManager.getFont("Label.font");
            if (font != null) {
                where.setFont(font.deriveFont(font.getSize2D() - 2f));
            }

            // A message whose snippet is not read yet shows "...".
            Component shown;
            if (match.snippet() == Snippet.NONE) {
                pending.setForeground(foreground);
                shown = pending;
            } else {
                shown = snippets.of(match.snippet(), foreground, null, rowWidth(list));
            }

            if (shown != snippet) {
                remove(snippet);
                snippet = shown;
                add(snippet, BorderLayout.CENTER);
            }

            setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            setOpaque(true);
            return this;
        }
    }

    private static AbstractAction action(Runnable runnable) {
        return new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                runnable.run();
            }
        };
    }

    private static void onDoubleClickOrEnter(JList<?> list, Runnable open) {
        list.addMouseListener(
            new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    if (event.getClickCount() == 2
                            && SwingUtilities.isLeftMouseButton(event)
                            && list.locationToIndex(event.getPoint()) >= 0) {
                        open.run();
                    }
                }
            });
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "brivezo.open");
        list.getActionMap().put("brivezo.open", action(open));
    }

}
