/*
 * Runs a modal welcome dialog with three pages (home, carry-on, start-new) in one CardLayout and
 * returns the user's decision as a Choice. show builds every page, starts a background scan for
 * agent conversations, then blocks in setVisible until a button handler stores a Choice and hides
 * the dialog. Scan results return on the Swing thread through scanned, which enables the carry-on
 * card, fills the folder list and adds recent-folder chips. Per-folder tick sets, the chosen agent
 * and the folder box's touched flag are shared state that many handlers read and update. The
 * agents list and the tiles list are parallel by index, and both are rebuilt together.
 */
package dev.brivezo.plugin.core.ai.projects.ui.welcome;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentCli;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowProvider;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowRegistry;
import dev.brivezo.plugin.core.ai.projects.agent.chat.ForeignSession;
import dev.brivezo.plugin.core.ai.projects.agent.chat.SessionImports;
import dev.brivezo.plugin.core.ai.projects.agent.lmstudio.LmStudio;
import dev.brivezo.plugin.core.ai.projects.ui.AgentIcons;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;
import dev.brivezo.plugin.core.ai.projects.ui.LmStudioPicker;
import dev.brivezo.plugin.core.ai.projects.ui.TextContextMenu;
import dev.brivezo.plugin.core.ai.projects.ui.panel.ProjectDialogs;
import dev.brivezo.plugin.core.ai.projects.ui.panel.Timestamps;
import dev.brivezo.plugin.core.ai.projects.ui.profile.BusySpinner;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * The application front door.
 *
 * <p>It offers to carry on the agent conversations already found on disk,
 * to start a new window on an installed agent, or to browse files. The scan
 * for conversations runs while the dialog is showing.</p>
 */
@Slf4j
public final class WelcomeDialog {

    /**
     * What the dialog decided.
     */
    @Getter
    public static final class Choice {

        /**
         * CLOSED is what show returns when the dialog is dismissed without a choice, or at once
         * when the environment is headless.
         */
        public enum Kind { START_NEW, CARRY_ON, BROWSE_FILES, CLOSED }

        private final Kind kind;
        private final Path folder;
        /**
         * windowKind is the provider kind, such as "chat.pi", and agentName is the tile's display
         * name; only START_NEW sets them, and only CARRY_ON carries sessions.
         */
        private final String windowKind;
        private final String agentName;
        private final List<ForeignSession> sessions;
        private final String lmStudioModel;

        /**
         * Leaves lmStudioModel null, which covers every choice except a start on the LM Studio
         * tile.
         */
        private Choice(Kind kind, Path folder, String windowKind, String agentName,
                       List<ForeignSession> sessions) {
            this(kind, folder, windowKind, agentName, sessions, null);
        }

        private Choice(Kind kind, Path folder, String windowKind, String agentName,
                       List<ForeignSession> sessions, String lmStudioModel) {
            this.kind = kind;
            this.folder = folder;
            this.windowKind = windowKind;
            this.agentName = agentName;
            // List.copyOf makes an immutable copy and throws on a null list or null element, so
            // callers pass List.of() when there are no sessions.
            this.sessions = List.copyOf(sessions);
            this.lmStudioModel = lmStudioModel;
        }

        /**
         * For kinds that carry no data, CLOSED and BROWSE_FILES; every other field is null and
         * sessions is empty.
         */
        static Choice of(Kind kind) {
            return new Choice(kind, null, null, null, List.of());
        }
    }

    /**
     * One chat agent, for the picker.
     */
    @Getter
    static final class AgentOption {
        /**
         * kind is the provider kind; agentOptions builds options only for kinds that start with
         * "chat.", which the constructor relies on.
         */
        private final String kind;
        private final String cliId;
        private final String displayName;
        private final String description;
        private final boolean installed;
        /** Pi running against LM Studio rather than a hosted model. */
        private final boolean lmStudio;

        /**
         * Hosted-model tile: the lmStudio flag is false.
         */
        AgentOption(String kind, String displayName, String description, boolean installed) {
            this(kind, displayName, description, installed, false);
        }

        AgentOption(String kind, String displayName, String description, boolean installed, boolean lmStudio) {
            this.kind = kind;
            // Drops the "chat." prefix, so "chat.pi" gives "pi"; a kind shorter than five
            // characters would throw StringIndexOutOfBoundsException.
            this.cliId = kind.substring("chat.".length());
            this.displayName = displayName;
            this.description = description;
            this.installed = installed;
            this.lmStudio = lmStudio;
        }
    }

    /**
     * Card names for the CardLayout; showPage switches on these same constants.
     */
    private static final String HOME = "home";
    private static final String CARRY_ON = "carry-on";
    private static final String START_NEW = "start-new";

    /**
     * How many of a folder's newest conversations start out ticked.
     */
    static final int TICKED_BY_DEFAULT = 3;

    /**
     * registry is kept so checkAgain can list the agents again; home is used to group folders and
     * to shorten paths to "~".
     */
    private final AgentWindowRegistry registry;
    private final Path home;

    private final JDialog dialog;
    /**
     * pageHolder holds all three pages; pages.show swaps which one is visible.
     */
    private final CardLayout pages = new CardLayout();
    private final JPanel pageHolder = new JPanel(pages);

    /**
     * What the dialog decided. {@link Choice.Kind#CLOSED} unless the user
     * acted, so closing it simply starts nothing.
     */
    private Choice choice = Choice.of(Choice.Kind.CLOSED);

    /**
     * Parallel by index to tiles: chooseAgent, moveTile and showPage all assume agents.get(i)
     * belongs to tiles.get(i). checkAgain replaces the list and then rebuilds the tiles.
     */
    private List<AgentOption> agents;
    /**
     * Stays empty until the scan returns; the carry-on page depends on it.
     */
    private List<WelcomeFolders.Group> groups = List.of();
    /**
     * False until scan results arrive; before then showPage sends any request for the carry-on
     * page back home.
     */
    private boolean scanned;

    /**
     * Home-page widgets kept as fields so refreshCarryOnCard and refreshStartNewCard can change
     * their text, icons, spinner and chevron later.
     */
    private Card carryOnCard;
    private JLabel carryOnText;
    private JLabel carryOnLogos;
    private BusySpinner carryOnSpinner;
    private JLabel carryOnChevron;
    private Card startNewCard;
    private JLabel startNewText;

    /**
     * Both lists use fitted, so rows wrap to the viewport instead of scrolling sideways.
     */
    private final DefaultListModel<WelcomeFolders.Group> folderModel = new DefaultListModel<>();
    private final JList<WelcomeFolders.Group> folderList = fitted(folderModel);

    private final DefaultListModel<ForeignSession> conversationModel = new DefaultListModel<>();
    private final JList<ForeignSession> conversationList = fitted(conversationModel);

    /** Which conversations are ticked for carrying on, per folder. */
    private final Map<Path, Set<String>> ticks = new HashMap<>();

    private JButton openButton;
    private JLabel carryOnNote;

    /**
     * Tile cards, one per entry in agents, rebuilt by buildTiles.
     */
    private final List<Card> tiles = new ArrayList<>();
    private JPanel tileRow;
    /**
     * Null only when there are no chat agents at all; the start button stays disabled then.
     */
    private AgentOption chosenAgent;
    private JPanel installPanel;
    /** The LM Studio model picker, shown when the LM Studio option is chosen. */
    private JPanel lmStudioPanel;
    /**
     * lmStudioState is the status label on the installed LM Studio tile, or null when there is
     * none; lmStudioAsked makes sure lmStudioChanged triggers at most one automatic refresh.
     */
    private LmStudioPicker lmStudio;
    private JLabel lmStudioState;
    private boolean lmStudioAsked;
    private JLabel installTitle;
    private JLabel installNeeds;
    private JTextField installCommand;
    private JLabel signInLine;
    private JLabel installRetryNote;
    private JButton learnMore;

    private final JTextField folderField = new JTextField();
    /**
     * Becomes true once the user types into the focused box or picks a folder; after that, the
     * recent-folder prefill leaves the box alone.
     */
    private boolean folderTouched;
    private JPanel recentRow;
    private JLabel folderNote;
    private JButton startButton;

    private WelcomeDialog(Component parent, AgentWindowRegistry registry, Path home) {
        this.registry = registry;
        this.home = home;
        // Must be set before any page is built: buildChoicePage lists installed agents from it,
        // and buildStartNewPage makes a tile for each and picks a preferred one.
        this.agents = agentOptions(registry);

        // With no parent, the focused window becomes the owner; otherwise the parent itself if it
        // is a Window, else its window ancestor. A null owner gives an unowned dialog.
        Window owner = parent == null
                ? KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()
                : parent instanceof Window windowParent ? windowParent : SwingUtilities.getWindowAncestor(parent);
        this.dialog = new JDialog(owner, Messages.tr("welcome.title"), Dialog.ModalityType.APPLICATION_MODAL);
        // Hiding rather than disposing lets the modal setVisible in show return with choice still
        // CLOSED; show disposes the dialog afterwards.
        this.dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        pageHolder.setOpaque(false);
        // Home is built first. buildStartNewPage calls lmStudioChanged and chooseAgent before
        // startButton exists, which is why refreshStartButton checks startButton for null.
        pageHolder.add(buildChoicePage(), HOME);
        pageHolder.add(buildCarryOnPage(), CARRY_ON);
        pageHolder.add(buildStartNewPage(), START_NEW);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(em(1.9), em(2.2), em(1.5), em(2.2)));
        content.add(pageHolder, BorderLayout.CENTER);
        dialog.setContentPane(content);
        Dialogs.closeOnEscape(dialog);

        // Alt+Left goes back to the first page.
        AbstractAction back = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                showPage(HOME);
            }
        };
        // WHEN_IN_FOCUSED_WINDOW makes Alt+Left work wherever focus sits in the dialog, including
        // inside the lists and text fields.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), "brivezo.welcome.back");
        dialog.getRootPane().getActionMap().put("brivezo.welcome.back", back);
        TextContextMenu.installTree(content);

        // Sizes are in em so the dialog scales with the theme font; with a 13-point font, em(56)
        // by em(44) gives 728 by 572 pixels.
        dialog.setSize(em(56), em(44));
        dialog.setMinimumSize(new Dimension(em(46), em(36)));
        dialog.setLocationRelativeTo(owner);
    }

    /**
     * Shows the dialog; the conversation scan runs while it is on screen, so
     * opening the application never waits for the disk.
     */
    public static Choice show(Component parent, AgentWindowRegistry registry,
                              Supplier<SessionImports.Scan> scanner, Path home) {
        // In a headless environment no Swing component is built, and the result is CLOSED.
        if (Dialogs.isHeadless()) {
            return Choice.of(Choice.Kind.CLOSED);
        }
        WelcomeDialog welcome = new WelcomeDialog(parent, registry, home);
        // The scan starts before the dialog is shown, so it runs while the modal setVisible call
        // below blocks.
        welcome.startScan(scanner);
        welcome.showPage(HOME);
        // Blocks until a handler hides the dialog: browse, carryOn, startNew, or a close.
        welcome.dialog.setVisible(true);
        // Once disposed, isDisplayable returns false, so scan results that arrive late are dropped
        // by scanned.
        welcome.dialog.dispose();
        return welcome.choice;
    }

    /**
     * The chat agents the user could start a fresh window on, each marked
     * with whether its CLI is installed.
     */
    static List<AgentOption> agentOptions(AgentWindowRegistry registry) {
        // Each provider with a "chat." kind gives one option; a "pi" provider gives a second, LM
        // Studio option when LM Studio is present. Both options share the same kind and installed
        // flag.
        List<AgentOption> options = new ArrayList<>();
        for (AgentWindowProvider provider : registry.providers()) {
            if (!provider.kind().startsWith("chat.")) {
                continue;
            }
            // An agent counts as installed only if the provider reports itself available, has a
            // default executable, and AgentCli can resolve that executable on the PATH.
            String executable = provider.defaultHarness().getExecutable();
            boolean installed = provider.isAvailable()
                    && executable != null
                    && AgentCli.resolveOnPath(executable).isPresent();
            String cliId = provider.kind().substring("chat.".length());
            // Uses AgentCli's display name when the stripped id is known to it, and the provider's
            // own name otherwise.
            String name = AgentCli.byId(cliId).map(AgentCli::displayName).orElse(provider.displayName());
            options.add(new AgentOption(provider.kind(), name, provider.description(), installed));
            // A second tile: the same client, pointed at the local model instead
            // of a hosted one. Only when LM Studio is present.
            if ("pi".equals(cliId) && LmStudio.present()) {
                options.add(new AgentOption(provider.kind(), name + " \u00b7 LM Studio",
                        Messages.tr("welcome.agent.pi.lmstudio"), installed, true));
            }
        }
        return options;
    }

    // ---- page 1: the choice ----

    private JPanel buildChoicePage() {
        // Builds a vertical BoxLayout stack: hero, the two choice cards, the intro text, glue that
        // pushes the footer to the bottom, and the footer itself.
        JPanel page = column();

        page.add(left(hero()));
        page.add(Box.createVerticalStrut(em(1.4)));

        carryOnText = new JLabel(Messages.tr("welcome.carryon.looking"));
        carryOnLogos = new JLabel();
        carryOnSpinner = new BusySpinner();
        carryOnChevron = chevron();
        // The carry-on card starts disabled, with a spinning BusySpinner and a hidden chevron;
        // refreshCarryOnCard switches it on or leaves it off once the scan ends.
        carryOnCard = choiceCard(new Badge(Badge.Mark.RESUME, em(2.6)),
                Messages.tr("welcome.carryon.title"), carryOnText, carryOnLogos, carryOnSpinner, carryOnChevron);
        // Even if this fires before the scan ends, showPage refuses CARRY_ON until there are
        // groups.
        carryOnCard.onPress(() -> showPage(CARRY_ON));
        carryOnCard.setEnabled(false);
        carryOnChevron.setVisible(false);
        carryOnSpinner.start();
        page.add(left(carryOnCard));

        page.add(Box.createVerticalStrut(em(0.8)));
        startNewText = new JLabel();
        startNewCard = choiceCard(new Badge(Badge.Mark.PLUS, em(2.6)),
                Messages.tr("welcome.start.title"), startNewText, null, null, chevron());
        startNewCard.onPress(() -> showPage(START_NEW));
        // Fills the status line from the installed agents straight away, because it needs no scan.
        refreshStartNewCard();
        page.add(left(startNewCard));

        page.add(Box.createVerticalStrut(em(1.4)));
        page.add(left(wrapped(Messages.tr("welcome.intro"), WelcomeTheme.faint())));

        // Only Down on the carry-on card and Up on the start card are bound; bindArrows skips the
        // move when the target card is disabled.
        bindArrows(carryOnCard, null, startNewCard);
        bindArrows(startNewCard, carryOnCard, null);

        page.add(Box.createVerticalGlue());
        JPanel foot = row(new BorderLayout());
        // Browsing ends the dialog at once: the choice is stored, then hiding lets show return it.
        JButton browse = link(Messages.tr("welcome.browse"), () -> {
            choice = Choice.of(Choice.Kind.BROWSE_FILES);
            dialog.setVisible(false);
        });
        browse.setToolTipText(Messages.tr("welcome.browse.tip"));
        foot.add(browse, BorderLayout.WEST);
        JLabel escape = new JLabel(Messages.tr("welcome.esc"));
        escape.setForeground(WelcomeTheme.faint());
        escape.setFont(WelcomeTheme.font(Font.PLAIN, -1));
        foot.add(escape, BorderLayout.EAST);
        page.add(left(foot));
        return page;
    }

    private JComponent hero() {
        JPanel hero = new JPanel(new BorderLayout(em(1.5), 0)) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getMaximumSize() {
                // Keeps the panel at its preferred height so the BoxLayout column cannot stretch
                // it vertically.
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                try {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // Corner arc is 1.3 times the font size, with a floor of 12; a 13-point font
                    // gives 16.9.
                    float arc = Math.max(12f, getFont().getSize2D() * 1.3f);
                    RoundRectangle2D.Float shape = new RoundRectangle2D.Float(
                            0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, arc, arc);
                    // A diagonal gradient from an accent-tinted card colour at the top left to the
                    // plain card colour at the bottom right. The tint weight is 0.24 in a dark
                    // theme and 0.13 otherwise.
                    Color lit = WelcomeTheme.mix(WelcomeTheme.card(), WelcomeTheme.accent(),
                            WelcomeTheme.dark() ? 0.24 : 0.13);
                    g.setPaint(new GradientPaint(0, 0, lit, getWidth(), getHeight(), WelcomeTheme.card()));
                    g.fill(shape);
                    g.setColor(WelcomeTheme.mix(WelcomeTheme.border(), WelcomeTheme.accent(), 0.25));
                    g.draw(shape);
                } finally {
                    g.dispose();
                }
            }
        };
        hero.setOpaque(false);
        hero.setBorder(BorderFactory.createEmptyBorder(em(1.4), em(1.6), em(1.4), em(1.6)));

        JPanel words = column();
        JLabel title = new JLabel(Messages.tr("welcome.title"));
        title.setFont(WelcomeTheme.font(Font.BOLD, 9));
        words.add(left(title));
        words.add(Box.createVerticalStrut(em(0.2)));
        JLabel tagline = new JLabel(Messages.tr("welcome.tagline"));
        tagline.setFont(WelcomeTheme.font(Font.PLAIN, 3));
        tagline.setForeground(WelcomeTheme.mix(WelcomeTheme.foreground(), WelcomeTheme.accent(), 0.35));
        words.add(left(tagline));
        words.add(Box.createVerticalStrut(em(0.7)));
        words.add(left(wrapped(Messages.tr("welcome.hero"), WelcomeTheme.muted())));
        hero.add(words, BorderLayout.CENTER);

        // Two rows of three logos.
        JPanel logos = new JPanel(new GridLayout(2, 1, 0, em(0.7)));
        logos.setOpaque(false);
        // A fixed grid of six CLI ids. An id without an icon gets a blank, so the grid keeps its
        // shape; only ids AgentCli knows get a tooltip.
        for (List<String> row : List.of(
                List.of("claude-code", "codex", "pi"),
                List.of("opencode", "grok", "antigravity"))) {
            JPanel line = new JPanel(new FlowLayout(FlowLayout.CENTER, em(0.35), 0));
            line.setOpaque(false);
            for (String cliId : row) {
                JLabel logo = new JLabel(AgentIcons.forCli(cliId, em(2.1)).orElseGet(AgentIcons::blank));
                AgentCli.byId(cliId).ifPresent(cli -> logo.setToolTipText(cli.displayName()));
                line.add(logo);
            }
            logos.add(line);
        }
        // GridBagLayout with its default constraints centres the logo grid vertically in the
        // hero's east region.
        JPanel logoHolder = new JPanel(new GridBagLayout());
        logoHolder.setOpaque(false);
        logoHolder.add(logos);
        hero.add(logoHolder, BorderLayout.EAST);
        return hero;
    }

    /**
     * A big clickable card: a badge, a title, a status line filled in later, and
     * a chevron.
     */
    private Card choiceCard(Icon badge, String heading, JLabel text, JLabel logos,
                            JComponent busy, JLabel chevron) {
        Card card = new Card(new BorderLayout(em(1.1), 0));
        card.setBorder(BorderFactory.createEmptyBorder(em(1.05), em(1.2), em(1.05), em(1.1)));

        JLabel mark = new JLabel(badge);
        mark.setVerticalAlignment(SwingConstants.CENTER);
        card.add(mark, BorderLayout.WEST);

        JPanel words = column();
        JLabel title = new JLabel(heading);
        title.setFont(WelcomeTheme.font(Font.BOLD, 2.5f));
        words.add(left(title));
        words.add(Box.createVerticalStrut(em(0.25)));
        // Status text and logos share one leading row, separated by a gap of 0.6 em only when
        // logos are given.
        JPanel line = row(new FlowLayout(FlowLayout.LEADING, 0, 0));
        text.setForeground(WelcomeTheme.muted());
        line.add(text);
        if (logos != null) {
            line.add(Box.createHorizontalStrut(em(0.6)));
            line.add(logos);
        }
        words.add(left(line));
        card.add(words, BorderLayout.CENTER);

        // The spinner and chevron sit together, centred vertically on the right.
        JPanel east = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        east.setOpaque(false);
        if (busy != null) {
            east.add(busy);
        }
        east.add(chevron);
        JPanel eastHolder = new JPanel(new GridBagLayout());
        eastHolder.setOpaque(false);
        eastHolder.add(east);
        card.add(eastHolder, BorderLayout.EAST);

        // Caps the height at the preferred height measured here, so the column does not stretch
        // the card.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, card.getPreferredSize().height));
        return card;
    }

    private void refreshStartNewCard() {
        // For installed names ["A", "B", "C"], naturalList gives "A, B" plus the localised "or"
        // plus "C", which is inserted into the pick message; with no installed agents a separate
        // message is used.
        List<String> installed = agents.stream().filter(AgentOption::isInstalled)
                .map(AgentOption::getDisplayName).toList();
        startNewText.setText(installed.isEmpty()
                ? Messages.tr("welcome.start.none")
                : Messages.tr("welcome.start.pick", naturalList(installed)));
    }

    private void refreshCarryOnCard() {
        // The spinner stops on both paths, whether or not anything was found.
        carryOnSpinner.stop();
        int count = WelcomeFolders.conversationCount(groups);
        // With no conversations, the card stays disabled and chevron-less, and any logos are
        // cleared.
        if (count == 0) {
            carryOnText.setText(Messages.tr("welcome.carryon.none"));
            carryOnLogos.setIcon(null);
            carryOnCard.setEnabled(false);
            carryOnChevron.setVisible(false);
            return;
        }
        // Picks singular or plural for each count; five conversations in one folder gives the
        // plural conversation text with "5" and the singular folder text.
        carryOnText.setText(Messages.tr("welcome.carryon.found",
                count == 1 ? Messages.tr("welcome.carryon.conversation.one")
                        : Messages.tr("welcome.carryon.conversations", String.valueOf(count)),
                groups.size() == 1 ? Messages.tr("welcome.carryon.folder.one")
                        : Messages.tr("welcome.carryon.folders", String.valueOf(groups.size()))));
        List<String> backends = WelcomeFolders.backendIds(
                groups.stream().flatMap(g -> g.getSessions().stream()).toList());
        // Logos are drawn at 1.25 times the font size; a 13-point font gives round(16.25) = 16
        // pixels.
        carryOnLogos.setIcon(logos(backends, Math.round(WelcomeTheme.font().getSize2D() * 1.25f)));
        carryOnCard.setEnabled(true);
        carryOnChevron.setVisible(true);
        // Focus moves to the now usable carry-on card, unless the start card
        // has already been chosen.
        if (startNewCard.isFocusOwner() && !startNewCard.isSelected()) {
            carryOnCard.requestFocusInWindow();
        }
    }

    // ---- page 2: carry a conversation on ----

    private JPanel buildCarryOnPage() {
        JPanel page = new JPanel(new BorderLayout(0, em(1.0)));
        page.setOpaque(false);
        page.add(pageHeading(Messages.tr("welcome.carryon.title"),
                Messages.tr("welcome.carryon.subtitle")), BorderLayout.NORTH);

        // Selecting a folder loads its conversations; adjusting events are skipped so a drag loads
        // only the final folder.
        folderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        folderList.setCellRenderer(new FolderRenderer());
        folderList.addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                showConversations(folderList.getSelectedValue());
            }
        });

        conversationList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        conversationList.setCellRenderer(new ConversationRenderer());
        // A plain left click anywhere on the row ticks it, not only on the checkbox.
        conversationList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // locationToIndex returns the nearest row even for a click below the last one, so
                // the cell-bounds check rejects clicks on empty space.
                int row = conversationList.locationToIndex(event.getPoint());
                // Shift and Ctrl clicks fall through to the list's own range and multi-selection,
                // so extending a selection does not also toggle a tick.
                if (row < 0 || !conversationList.getCellBounds(row, row).contains(event.getPoint())
                        || !SwingUtilities.isLeftMouseButton(event)
                        || event.isShiftDown() || event.isControlDown()) {
                    return;
                }
                toggle(List.of(conversationModel.get(row)));
            }
        });
        // Space toggles, so the page can be driven without the mouse.
        conversationList.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "brivezo.welcome.toggle");
        conversationList.getActionMap().put("brivezo.welcome.toggle", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                // Toggles every selected row together, using toggle's all-or-nothing rule.
                toggle(conversationList.getSelectedValuesList());
            }
        });

        JScrollPane folders = scroll(folderList);
        // Width is fixed at 21 em; the zero height leaves the height to the BorderLayout.
        folders.setPreferredSize(new Dimension(em(21), 0));

        JPanel right = new JPanel(new BorderLayout(0, em(0.4)));
        right.setOpaque(false);
        // Both column headings get the same height so the two lists line up.
        JPanel heading = new JPanel(new BorderLayout());
        heading.setOpaque(false);
        heading.add(sectionLabel(Messages.tr("welcome.conversations")), BorderLayout.WEST);
        JPanel all = new JPanel(new FlowLayout(FlowLayout.TRAILING, em(0.6), 0));
        all.setOpaque(false);
        all.add(link(Messages.tr("welcome.all"), () -> tickAll(true)));
        all.add(link(Messages.tr("welcome.none"), () -> tickAll(false)));
        heading.add(all, BorderLayout.EAST);
        right.add(heading, BorderLayout.NORTH);
        right.add(scroll(conversationList), BorderLayout.CENTER);

        JPanel foldersHeading = new JPanel(new BorderLayout());
        foldersHeading.setOpaque(false);
        foldersHeading.add(sectionLabel(Messages.tr("welcome.folders")), BorderLayout.WEST);
        // Both headings take the taller of their two preferred heights, so the folder list and the
        // conversation list start at the same y position.
        int headingHeight = Math.max(heading.getPreferredSize().height,
                foldersHeading.getPreferredSize().height);
        heading.setPreferredSize(new Dimension(heading.getPreferredSize().width, headingHeight));
        foldersHeading.setPreferredSize(new Dimension(foldersHeading.getPreferredSize().width, headingHeight));
        JPanel foldersColumn = new JPanel(new BorderLayout(0, em(0.4)));
        foldersColumn.setOpaque(false);
        foldersColumn.add(foldersHeading, BorderLayout.NORTH);
        foldersColumn.add(folders, BorderLayout.CENTER);

        JPanel body = new JPanel(new BorderLayout(em(1.0), 0));
        body.setOpaque(false);
        body.add(foldersColumn, BorderLayout.WEST);
        body.add(right, BorderLayout.CENTER);
        page.add(body, BorderLayout.CENTER);

        // A single space keeps the label at one line's height before any note is set.
        carryOnNote = new JLabel(" ");
        carryOnNote.setForeground(WelcomeTheme.muted());
        openButton = new JButton(Messages.tr("welcome.open"));
        openButton.addActionListener(event -> carryOn());
        page.add(footer(carryOnNote, openButton), BorderLayout.SOUTH);
        return page;
    }

    private void fillFolders() {
        // Clearing the model also drops the selection; selecting index 0 then loads the first
        // group through the selection listener.
        folderModel.clear();
        groups.forEach(folderModel::addElement);
        if (!groups.isEmpty()) {
            folderList.setSelectedIndex(0);
        }
    }

    private void showConversations(WelcomeFolders.Group group) {
        // A null group happens when the selection is cleared; the list empties and the footer
        // falls back to its idle state.
        conversationModel.clear();
        if (group == null) {
            refreshCarryOnFooter();
            return;
        }
        group.getSessions().forEach(conversationModel::addElement);
        // First look at a folder: the newest conversations are ticked. A choice
        // the user already made survives moving between folders.
        ticks.computeIfAbsent(group.getFolder(), ignored -> {
            LinkedHashSet<String> newest = new LinkedHashSet<>();
            group.getSessions().stream().limit(TICKED_BY_DEFAULT)
                    .forEach(session -> newest.add(session.conversationKey()));
            return newest;
        });
        // Selecting row 0 lets Space act straight away, without a click first.
        if (!conversationModel.isEmpty()) {
            conversationList.setSelectedIndex(0);
        }
        refreshCarryOnFooter();
    }

    private Set<String> currentTicks() {
        WelcomeFolders.Group group = folderList.getSelectedValue();
        // Returns an empty, read-only set for a folder that has no entry; code that changes ticks
        // gets its own set through computeIfAbsent instead.
        return group == null ? Set.of() : ticks.getOrDefault(group.getFolder(), Set.of());
    }

    private void toggle(List<ForeignSession> sessions) {
        WelcomeFolders.Group group = folderList.getSelectedValue();
        if (group == null || sessions.isEmpty()) {
            return;
        }
        Set<String> held = ticks.computeIfAbsent(group.getFolder(), ignored -> new LinkedHashSet<>());
        // If any of them is unticked they are all ticked; otherwise all are unticked.
        boolean tick = sessions.stream().anyMatch(s -> !held.contains(s.conversationKey()));
        for (ForeignSession session : sessions) {
            if (tick) {
                held.add(session.conversationKey());
            } else {
                held.remove(session.conversationKey());
            }
        }
        // The renderer reads ticks at paint time, so a repaint is enough to update the checkboxes.
        conversationList.repaint();
        refreshCarryOnFooter();
    }

    private void tickAll(boolean tick) {
        WelcomeFolders.Group group = folderList.getSelectedValue();
        if (group == null) {
            return;
        }
        Set<String> held = ticks.computeIfAbsent(group.getFolder(), ignored -> new LinkedHashSet<>());
        // Clears and refills the set. "None" leaves an empty set in the map, so a later visit does
        // not restore the default three.
        held.clear();
        if (tick) {
            group.getSessions().forEach(session -> held.add(session.conversationKey()));
        }
        conversationList.repaint();
        refreshCarryOnFooter();
    }

    /**
     * Open is enabled only when at least one conversation is ticked. Two ticked of five gives the
     * "some" note with "2" and "5", five of five the "all" note, and one of one the singular note.
     */
    private void refreshCarryOnFooter() {
        WelcomeFolders.Group group = folderList.getSelectedValue();
        int chosen = currentTicks().size();
        int total = group == null ? 0 : group.getSessions().size();
        openButton.setEnabled(chosen > 0);
        openButton.setText(chosen == 0 ? Messages.tr("welcome.open")
                : chosen == 1 ? Messages.tr("welcome.open.one")
                : Messages.tr("welcome.open.many", String.valueOf(chosen)));
        if (group == null) {
            carryOnNote.setText(" ");
        } else if (chosen < total) {
            carryOnNote.setText(Messages.tr("welcome.ticked.some", String.valueOf(chosen), String.valueOf(total)));
        } else {
            carryOnNote.setText(total == 1 ? Messages.tr("welcome.ticked.one")
                    : Messages.tr("welcome.ticked.all", String.valueOf(total)));
        }
    }

    private void carryOn() {
        WelcomeFolders.Group group = folderList.getSelectedValue();
        Set<String> held = currentTicks();
        if (group == null || held.isEmpty()) {
            return;
        }
        // Filters in the group's own order, so the chosen sessions keep list order, not the order
        // in which they were ticked.
        List<ForeignSession> sessions = group.getSessions().stream()
                .filter(session -> held.contains(session.conversationKey()))
                .toList();
        // The folder travels with the sessions; windowKind and agentName stay null for a carry-on.
        choice = new Choice(Choice.Kind.CARRY_ON, group.getFolder(), null, null, sessions);
        dialog.setVisible(false);
    }

    /**
     * One row of the folder list: name with the logos of the agents that wrote
     * there, path, conversation count and when it was last used.
     */
    private final class FolderRenderer extends JPanel implements ListCellRenderer<WelcomeFolders.Group> {
        private static final long serialVersionUID = 1L;

        /**
         * One renderer instance paints every row, so getListCellRendererComponent sets every
         * label's text, colour and icon on each call.
         */
        private final JLabel name = new JLabel();
        private final JLabel path = new JLabel();
        private final JLabel count = new JLabel();
        private final JLabel when = new JLabel();

        FolderRenderer() {
            super(new BorderLayout(em(0.6), 0));
            setBorder(BorderFactory.createEmptyBorder(em(0.55), em(0.7), em(0.55), em(0.7)));
            name.setFont(WelcomeTheme.font(Font.BOLD, 0.5f));
            name.setHorizontalTextPosition(SwingConstants.LEADING);
            name.setIconTextGap(em(0.45));
            path.setFont(WelcomeTheme.font(Font.PLAIN, -1));
            count.setFont(WelcomeTheme.font(Font.PLAIN, -1));
            when.setFont(WelcomeTheme.font(Font.PLAIN, -1));
            count.setHorizontalAlignment(SwingConstants.TRAILING);
            when.setHorizontalAlignment(SwingConstants.TRAILING);
            JPanel words = new JPanel(new GridLayout(2, 1, 0, em(0.1)));
            words.setOpaque(false);
            words.add(name);
            words.add(path);
            JPanel numbers = new JPanel(new GridLayout(2, 1, 0, em(0.1)));
            numbers.setOpaque(false);
            numbers.add(count);
            numbers.add(when);
            add(words, BorderLayout.CENTER);
            add(numbers, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends WelcomeFolders.Group> list,
                                                      WelcomeFolders.Group group, int index,
                                                      boolean selected, boolean focused) {
            Color background = selected ? list.getSelectionBackground() : list.getBackground();
            Color foreground = selected ? list.getSelectionForeground() : list.getForeground();
            // Secondary text is the row foreground mixed 40% toward the background, taken from the
            // selection colours when the row is selected.
            Color quiet = WelcomeTheme.mix(foreground, background, 0.4);
            setBackground(background);
            name.setText(group.name());
            name.setForeground(foreground);
            // logos returns null when none of the folder's backends has an icon, which leaves the
            // name without one.
            name.setIcon(logos(group.getBackendIds(), Math.round(WelcomeTheme.font().getSize2D())));
            path.setText(shortPath(group.getFolder()));
            path.setForeground(quiet);
            int sessions = group.getSessions().size();
            count.setText(sessions == 1 ? Messages.tr("welcome.folder.conversation.one")
                    : Messages.tr("welcome.folder.conversations", String.valueOf(sessions)));
            count.setForeground(quiet);
            when.setText(ago(group.updatedAt()));
            when.setForeground(quiet);
            // The tooltip gives the full path, because the second line may show a "~"-shortened
            // form.
            setToolTipText(group.getFolder().toString());
            return this;
        }
    }

    /**
     * One row of the conversation list: a checkbox, the client's logo, the
     * conversation's title, and when it was last touched.
     */
    private final class ConversationRenderer extends JPanel implements ListCellRenderer<ForeignSession> {
        private static final long serialVersionUID = 1L;

        private final JCheckBox tick = new JCheckBox();
        private final JLabel title = new JLabel();
        private final JLabel when = new JLabel();

        ConversationRenderer() {
            super(new BorderLayout(em(0.5), 0));
            setBorder(BorderFactory.createEmptyBorder(em(0.4), em(0.5), em(0.4), em(0.7)));
            tick.setOpaque(false);
            title.setIconTextGap(em(0.5));
            when.setFont(WelcomeTheme.font(Font.PLAIN, -1));
            add(tick, BorderLayout.WEST);
            add(title, BorderLayout.CENTER);
            add(when, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends ForeignSession> list,
                                                      ForeignSession session, int index,
                                                      boolean selected, boolean focused) {
            Color background = selected ? list.getSelectionBackground() : list.getBackground();
            Color foreground = selected ? list.getSelectionForeground() : list.getForeground();
            setBackground(background);
            // The checkbox state comes from the current folder's tick set, not from list
            // selection; selection and ticks are independent.
            tick.setSelected(currentTicks().contains(session.conversationKey()));
            title.setText(session.displayTitle());
            title.setForeground(foreground);
            title.setIcon(AgentIcons.forCli(session.getBackendId()).orElseGet(AgentIcons::blank));
            when.setText(ago(session.getUpdatedAt()));
            when.setForeground(WelcomeTheme.mix(foreground, background, 0.4));
            // Tooltip HTML: the title, agent name and working directory are escaped so that text
            // containing "<" or "&" shows literally.
            setToolTipText("<html><b>" + escape(session.displayTitle()) + "</b><br>"
                    + Messages.tr("welcome.conversation.tip",
                    escape(session.getAgentName()), escape(String.valueOf(session.getWorkingDirectory())))
                    + "</html>");
            return this;
        }
    }

    // ---- page 3: start a new window ----

    private JPanel buildStartNewPage() {
        JPanel page = new JPanel(new BorderLayout(0, em(1.0)));
        page.setOpaque(false);
        page.add(pageHeading(Messages.tr("welcome.start.title"),
                Messages.tr("welcome.start.subtitle")), BorderLayout.NORTH);

        JPanel body = column();

        body.add(left(sectionLabel(Messages.tr("welcome.agent"))));
        body.add(Box.createVerticalStrut(em(0.5)));
        // One row of tiles with gaps of 0.7 em; Math.max keeps the column count at one or more
        // when there are no agents.
        tileRow = row(new GridLayout(1, Math.max(1, agents.size()), em(0.7), 0));
        buildTiles();
        body.add(left(tileRow));

        body.add(Box.createVerticalStrut(em(0.8)));
        // Both panels start hidden; chooseAgent shows at most one of them for the chosen tile.
        installPanel = buildInstallPanel();
        body.add(left(installPanel));
        lmStudioPanel = buildLmStudioPanel();
        body.add(left(lmStudioPanel));
        // buildTiles already called lmStudioChanged, but the picker did not exist yet; this call
        // is the one that can start the first LM Studio lookup.
        lmStudioChanged();

        body.add(Box.createVerticalStrut(em(0.8)));
        folderNote = new JLabel(Messages.tr("welcome.folder.note"));
        folderNote.setFont(WelcomeTheme.font(Font.PLAIN, -1));
        folderNote.setForeground(WelcomeTheme.faint());
        folderNote.setHorizontalAlignment(SwingConstants.TRAILING);
        // The folder label and its note share one row.
        JPanel folderHeading = row(new BorderLayout(em(1.0), 0));
        folderHeading.add(sectionLabel(Messages.tr("welcome.folder")), BorderLayout.WEST);
        folderHeading.add(folderNote, BorderLayout.CENTER);
        body.add(left(folderHeading));
        body.add(Box.createVerticalStrut(em(0.5)));
        // Look-and-feel client properties for a placeholder and a clear button; a look and feel
        // that does not read them ignores them.
        folderField.putClientProperty("JTextField.placeholderText",
                Messages.tr("welcome.folder.placeholder"));
        folderField.putClientProperty("JTextField.showClearButton", true);
        // Every edit, typed or set in code, re-validates the folder and updates the start button.
        folderField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                folderEdited();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                folderEdited();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                folderEdited();
            }
        });
        JButton choose = new JButton(Messages.tr("welcome.choose"));
        choose.addActionListener(event -> {
            // The picker opens at the box's current text; a null result means it was cancelled,
            // and the box is left alone.
            Path chosen = ProjectDialogs.chooseFolder(Messages.tr("welcome.choose.title"), folderField.getText());
            if (chosen != null) {
                setFolder(chosen);
            }
        });
        JPanel folderRow = row(new BorderLayout(em(0.5), 0));
        folderRow.add(folderField, BorderLayout.CENTER);
        folderRow.add(choose, BorderLayout.EAST);
        body.add(left(folderRow));

        body.add(Box.createVerticalStrut(em(0.5)));
        recentRow = row(new FlowLayout(FlowLayout.LEADING, em(0.4), 0));
        // Hidden until the scan provides recent folders.
        recentRow.setVisible(false);
        body.add(left(recentRow));
        body.add(Box.createVerticalGlue());

        page.add(body, BorderLayout.CENTER);
        startButton = new JButton(Messages.tr("welcome.start"));
        startButton.addActionListener(event -> startNew());
        page.add(footer(new JLabel(" "), startButton), BorderLayout.SOUTH);

        // An agent is already picked: the first installed one, or else the
        // first of all.
        AgentOption preferred = agents.stream().filter(AgentOption::isInstalled).findFirst()
                .orElse(agents.isEmpty() ? null : agents.getFirst());
        chooseAgent(preferred);
        return page;
    }

    private void buildTiles() {
        // Both the row and the tiles list are emptied so checkAgain can rebuild them in step with
        // the new agents list.
        tileRow.removeAll();
        tiles.clear();
        for (AgentOption agent : agents) {
            Card tile = new Card(new BorderLayout());
            tile.setBorder(BorderFactory.createEmptyBorder(em(0.95), em(0.6), em(0.85), em(0.6)));
            JPanel stack = column();
            JLabel logo = new JLabel(AgentIcons.forCli(agent.getCliId(), em(2.2)).orElseGet(AgentIcons::blank));
            stack.add(centred(logo));
            stack.add(Box.createVerticalStrut(em(0.45)));
            JLabel name = new JLabel(agent.getDisplayName());
            name.setFont(WelcomeTheme.font(Font.BOLD, 1));
            stack.add(centred(name));
            stack.add(Box.createVerticalStrut(em(0.15)));
            // An installed hosted agent shows "ready", an installed LM Studio option shows
            // "checking" until the picker reports, and anything not installed shows "missing".
            JLabel state = new JLabel(agent.isInstalled()
                    ? agent.isLmStudio() ? Messages.tr("welcome.agent.checking") : Messages.tr("welcome.agent.ready")
                    : Messages.tr("welcome.agent.missing"));
            state.setFont(WelcomeTheme.font(Font.PLAIN, -1));
            state.setForeground(agent.isInstalled() && !agent.isLmStudio() ? WelcomeTheme.good() : WelcomeTheme.muted());
            if (agent.isLmStudio() && agent.isInstalled()) {
                // The picker below fills this in once it has looked.
                lmStudioState = state;
                lmStudioChanged();
            }
            stack.add(centred(state));
            tile.add(stack, BorderLayout.CENTER);
            tile.setToolTipText(agent.getDescription() == null || agent.getDescription().isBlank()
                    ? null : agent.getDescription());
            tile.onPress(() -> chooseAgent(agent));
            // Enter on a tile picks it and, when the window can be opened from
            // here, starts it with whatever folder is in the box. Otherwise an
            // installed agent sends focus to the folder field.
            bindKey(tile, KeyEvent.VK_ENTER, () -> {
                chooseAgent(agent);
                if (startButton.isEnabled()) {
                    startNew();
                } else if (agent.isInstalled()) {
                    folderField.requestFocusInWindow();
                }
            });
            tiles.add(tile);
            tileRow.add(tile);
        }
        // Sideways keys are bound only after every tile exists; an index past either end is
        // ignored by moveTile.
        for (int index = 0; index < tiles.size(); index++) {
            bindSideways(tiles.get(index), index);
        }
        tileRow.revalidate();
        tileRow.repaint();
    }

    /**
     * Left and right move along the tiles, and the tile that takes focus is the
     * one that is chosen.
     */
    private void bindSideways(Card tile, int index) {
        bindKey(tile, KeyEvent.VK_LEFT, () -> moveTile(index - 1));
        bindKey(tile, KeyEvent.VK_RIGHT, () -> moveTile(index + 1));
    }

    private void moveTile(int index) {
        if (index < 0 || index >= tiles.size()) {
            return;
        }
        // Focus and choice move together, so the highlighted tile is always the chosen one.
        tiles.get(index).requestFocusInWindow();
        chooseAgent(agents.get(index));
    }

    private void chooseAgent(AgentOption agent) {
        chosenAgent = agent;
        for (int index = 0; index < tiles.size(); index++) {
            // Compares by identity. After checkAgain the old AgentOption objects match no tile,
            // which is why checkAgain looks the agent up again by kind.
            tiles.get(index).setSelected(agents.get(index) == agent);
        }
        // A hint is looked up only for a missing agent; an unknown CLI gives no hint, so the
        // command box is empty and the generic sign-in text is used.
        InstallHint hint = agent == null || agent.isInstalled()
                ? null : InstallHint.forCli(agent.getCliId()).orElse(null);
        if (agent != null && !agent.isInstalled()) {
            installTitle.setText(Messages.tr("welcome.install.title", agent.getDisplayName()));
            // The plain wording is used only when a hint exists and says Node is not needed;
            // otherwise the default wording applies.
            installNeeds.setText(Messages.tr(hint != null && !hint.isNeedsNode()
                    ? "welcome.install.command.plain" : "welcome.install.command"));
            installCommand.setText(hint == null ? "" : hint.getInstallCommand());
            signInLine.setText(hint == null ? Messages.tr("welcome.install.signin")
                    : "<html>" + Messages.tr("welcome.install.signin.command",
                    escape(hint.getSignInCommand())) + "</html>");
            learnMore.setVisible(hint != null);
            // Hidden on every fresh pick; checkAgain shows it again when the agent is still
            // missing after a recheck.
            installRetryNote.setVisible(false);
        }
        installPanel.setVisible(agent != null && !agent.isInstalled());
        lmStudioPanel.setVisible(agent != null && agent.isInstalled() && agent.isLmStudio());
        // Showing the LM Studio panel before the picker has any status asks it to look.
        if (lmStudioPanel.isVisible() && lmStudio.status() == null) {
            lmStudio.refresh();
        }
        refreshStartButton();
        // Showing or hiding a panel changes the column's height, so the parent is laid out again.
        installPanel.getParent().revalidate();
        installPanel.getParent().repaint();
    }

    /**
     * The model picker that appears when Pi is pointed at LM Studio.
     */
    private JPanel buildLmStudioPanel() {
        JPanel panel = callout();
        JPanel stack = column();
        JLabel title = new JLabel(Messages.tr("welcome.lmstudio.title"));
        title.setFont(WelcomeTheme.font(Font.BOLD, 1));
        stack.add(left(title));
        stack.add(Box.createVerticalStrut(em(0.5)));
        // The picker reports back through lmStudioChanged, both when it starts looking and when it
        // has an answer.
        lmStudio = new LmStudioPicker(null, this::lmStudioChanged);
        stack.add(left(lmStudio.component()));
        panel.add(stack, BorderLayout.CENTER);
        panel.setVisible(false);
        return panel;
    }

    /** The dialog's picker gave its answer, or started looking: the tile copy follows. */
    private void lmStudioChanged() {
        LmStudio.Status status = lmStudio == null ? null : lmStudio.status();
        // A null status means no answer yet. A lookup is started here once, and only when an
        // installed LM Studio tile exists to show the result.
        if (status == null) {
            if (lmStudio != null && lmStudioState != null && !lmStudioAsked) {
                lmStudioAsked = true;
                lmStudio.refresh();
            }
        } else if (lmStudioState != null) {
            boolean usable = status.usable();
            // A usable status gets a leading dot and the good colour; anything else shows the
            // summary muted.
            lmStudioState.setText(usable ? "\u25cf " + status.summary() : status.summary());
            lmStudioState.setForeground(usable ? WelcomeTheme.good() : WelcomeTheme.muted());
        }
        // The picker's problem() affects whether an LM Studio start is allowed, so the button is
        // rechecked on every change.
        refreshStartButton();
    }

    private JPanel buildInstallPanel() {
        return fillInstallPanel(callout());
    }

    /** The tinted box the panel sits in, whatever goes inside it. */
    private JPanel callout() {
        JPanel panel = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                try {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // Corner arc is 1.1 times the font size, with a floor of 10; a 13-point font
                    // gives 14.3.
                    float arc = Math.max(10f, getFont().getSize2D() * 1.1f);
                    RoundRectangle2D.Float shape = new RoundRectangle2D.Float(
                            0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, arc, arc);
                    // Fill tint is 0.09 of the accent in a dark theme and 0.05 otherwise, over the
                    // background colour.
                    g.setColor(WelcomeTheme.mix(WelcomeTheme.background(), WelcomeTheme.accent(),
                            WelcomeTheme.dark() ? 0.09 : 0.05));
                    g.fill(shape);
                    g.setColor(WelcomeTheme.mix(WelcomeTheme.border(), WelcomeTheme.accent(), 0.35));
                    g.draw(shape);
                } finally {
                    g.dispose();
                }
            }
        };
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(em(0.9), em(1.1), em(0.9), em(1.1)));
        return panel;
    }

    private JPanel fillInstallPanel(JPanel panel) {
        JPanel stack = column();

        installTitle = new JLabel();
        installTitle.setFont(WelcomeTheme.font(Font.BOLD, 1));
        stack.add(left(installTitle));
        stack.add(Box.createVerticalStrut(em(0.5)));

        installNeeds = new JLabel(Messages.tr("welcome.install.command"));
        installNeeds.setForeground(WelcomeTheme.muted());
        stack.add(left(installNeeds));
        stack.add(Box.createVerticalStrut(em(0.35)));

        installCommand = new JTextField();
        installCommand.setEditable(false);
        // Monospaced at the theme font's size, so the command lines up with the rest of the text.
        installCommand.setFont(new Font(Font.MONOSPACED, Font.PLAIN, WelcomeTheme.font().getSize()));
        // A button beside the command copies it to the clipboard.
        JButton copy = new JButton(Messages.tr("welcome.copy"));
        copy.addActionListener(event -> {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(installCommand.getText()), null);
            copy.setText(Messages.tr("welcome.copied"));
            // A one-shot Swing timer restores the button text after 1.5 seconds on the event
            // thread; each click starts its own timer.
            Timer reset = new Timer(1500,
                    done -> copy.setText(Messages.tr("welcome.copy")));
            reset.setRepeats(false);
            reset.start();
        });
        JPanel commandRow = row(new BorderLayout(em(0.5), 0));
        commandRow.add(installCommand, BorderLayout.CENTER);
        commandRow.add(copy, BorderLayout.EAST);
        stack.add(left(commandRow));
        stack.add(Box.createVerticalStrut(em(0.5)));

        signInLine = new JLabel();
        signInLine.setForeground(WelcomeTheme.muted());
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.TRAILING, em(0.5), 0));
        actions.setOpaque(false);
        learnMore = link(Messages.tr("welcome.learn.more.link"), this::openLearnMore);
        actions.add(learnMore);
        // Rechecking rebuilds the tiles from scratch, so the install panel clears once the CLI is
        // found.
        JButton check = new JButton(Messages.tr("welcome.check.again"));
        check.addActionListener(event -> checkAgain());
        actions.add(check);
        JPanel lastRow = row(new BorderLayout(em(0.8), 0));
        lastRow.add(signInLine, BorderLayout.CENTER);
        lastRow.add(actions, BorderLayout.EAST);
        stack.add(left(lastRow));
        installRetryNote = new JLabel(Messages.tr("welcome.install.retry"));
        installRetryNote.setFont(WelcomeTheme.font(Font.PLAIN, -1));
        installRetryNote.setForeground(WelcomeTheme.muted());
        installRetryNote.setVisible(false);
        stack.add(left(installRetryNote));

        panel.add(stack, BorderLayout.CENTER);
        panel.setVisible(false);
        return panel;
    }

    /**
     * Looks for the agents again: the user has come back from installing one,
     * and should not have to close the application to find out.
     */
    private void checkAgain() {
        // The kind is kept rather than the object, because agentOptions returns new AgentOption
        // instances.
        String wanted = chosenAgent == null ? null : chosenAgent.getKind();
        agents = agentOptions(registry);
        buildTiles();
        refreshStartNewCard();
        // Takes the first option with that kind; if the kind has disappeared, chooseAgent(null)
        // clears the selection and hides both panels.
        AgentOption again = agents.stream().filter(agent -> agent.getKind().equals(wanted))
                .findFirst().orElse(null);
        chooseAgent(again);
        if (again != null && !again.isInstalled()) {
            installRetryNote.setVisible(true);
        }
        // The re-picked agent's tile is the one the keyboard should land on.
        int index = again == null ? -1 : agents.indexOf(again);
        if (index >= 0) {
            tiles.get(index).requestFocusInWindow();
        }
    }

    /** Opens the installer's own page; the install still runs in the user's shell. */
    private void openLearnMore() {
        if (chosenAgent == null) {
            return;
        }
        InstallHint.forCli(chosenAgent.getCliId()).ifPresent(hint -> {
            try {
                // Desktop.getDesktop throws where the desktop API is unsupported, and browse
                // throws when no browser can be launched; the catch covers both.
                Desktop.getDesktop().browse(URI.create(hint.getUrl()));
            } catch (Exception e) {
                // Without a browser the address goes to the clipboard instead,
                // and the user is told so.
                log.debug("Could not open {}: {}", hint.getUrl(), e.getMessage());
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(hint.getUrl()), null);
                Dialogs.notice(dialog, Messages.tr("welcome.learn.more"),
                        Messages.tr("welcome.browser.failed", hint.getUrl()));
            }
        });
    }

    /**
     * Typing into the box only counts as touched while it is focused, and here it is not, so the
     * flag is set directly.
     */
    private void setFolder(Path folder) {
        folderField.setText(folder.toString());
        folderTouched = true;
    }

    private void folderEdited() {
        // Text set in code while the box is unfocused, such as the recent-folder prefill, does not
        // count as the user's own choice.
        if (folderField.isFocusOwner()) {
            folderTouched = true;
        }
        String text = folderField.getText().strip();
        // An empty box is not flagged as a problem; only non-empty text that does not resolve to
        // an existing directory is.
        boolean problem = !text.isEmpty() && chosenFolder() == null;
        folderField.putClientProperty("JComponent.outline", problem ? "error" : null);
        folderNote.setText(problem ? Messages.tr("welcome.folder.missing") : Messages.tr("welcome.folder.note"));
        // The note turns red only when the folder is missing, in the look and
        // feel's error colour where it has one.
        Color error = UIManager.getColor("Component.error.focusedBorderColor");
        folderNote.setForeground(!problem ? WelcomeTheme.faint()
                : error != null ? error : new Color(0xE0, 0x5A, 0x5A));
        refreshStartButton();
    }

    private Path chosenFolder() {
        String text = folderField.getText().strip();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Relative text resolves against the process's working directory; malformed text
            // throws a RuntimeException, which is treated as no folder.
            Path folder = Path.of(text).toAbsolutePath().normalize();
            return Files.isDirectory(folder) ? folder : null;
        } catch (RuntimeException bad) {
            return null;
        }
    }

    private void refreshStartButton() {
        // Null until buildStartNewPage creates the button, because lmStudioChanged and chooseAgent
        // run earlier in construction.
        if (startButton != null) {
            // Start needs an installed agent, an existing folder, and for the LM Studio option no
            // picker problem; startNew checks the same conditions again.
            startButton.setEnabled(chosenAgent != null && chosenAgent.isInstalled()
                    && chosenFolder() != null
                    && (!chosenAgent.isLmStudio() || lmStudio.problem() == null));
        }
    }

    private void fillRecentFolders(List<Path> recent) {
        recentRow.removeAll();
        if (recent.isEmpty()) {
            recentRow.setVisible(false);
            return;
        }
        JLabel label = new JLabel(Messages.tr("welcome.recent"));
        label.setFont(WelcomeTheme.font(Font.PLAIN, -1));
        label.setForeground(WelcomeTheme.muted());
        recentRow.add(label);
        for (Path folder : recent) {
            // A filesystem root has no file name, so its chip shows the whole path.
            String name = folder.getFileName() == null ? folder.toString() : folder.getFileName().toString();
            JButton chip = new JButton(name);
            chip.putClientProperty("JButton.buttonType", "roundRect");
            chip.setFont(WelcomeTheme.font(Font.PLAIN, -1));
            chip.setToolTipText(folder.toString());
            // Chips are skipped in tab order, so Tab goes from the folder box straight to the
            // buttons.
            chip.setFocusable(false);
            chip.addActionListener(event -> setFolder(folder));
            recentRow.add(chip);
        }
        recentRow.setVisible(true);
        // Fills the box only if the user has neither touched it nor typed anything; setting the
        // text runs folderEdited, which validates the folder.
        if (!folderTouched && folderField.getText().isBlank()) {
            // The first of the recent folders fills an untouched, empty box.
            folderField.setText(recent.getFirst().toString());
        }
        recentRow.getParent().revalidate();
    }

    private void startNew() {
        Path folder = chosenFolder();
        // Checks the same conditions as refreshStartButton, so the default button or Enter on a
        // tile cannot start a window the button would refuse.
        if (chosenAgent == null || !chosenAgent.isInstalled() || folder == null
                || (chosenAgent.isLmStudio() && lmStudio.problem() != null)) {
            return;
        }
        // The model is passed only for the LM Studio option; every other start leaves it null.
        choice = new Choice(Choice.Kind.START_NEW, folder, chosenAgent.getKind(),
                chosenAgent.getDisplayName(), List.of(),
                chosenAgent.isLmStudio() ? lmStudio.selected() : null);
        dialog.setVisible(false);
    }

    // ---- scanning ----

    private void startScan(Supplier<SessionImports.Scan> scanner) {
        // The scan runs on a virtual thread so the dialog stays responsive; nothing from Swing is
        // touched until the result goes back through invokeLater.
        Thread.ofVirtual().name("brivezo-welcome-scan").start(() -> {
            List<WelcomeFolders.Group> found;
            List<Path> recent;
            try {
                // Only conversations that a registered window kind can open are kept.
                List<ForeignSession> sessions = scanner.get().getSessions().stream()
                        .filter(session -> registry.find(SessionImports.windowKind(session)).isPresent())
                        .toList();
                found = WelcomeFolders.group(sessions, home);
                // Keeps up to four recent folders, which become the chips on the start page.
                recent = WelcomeFolders.recentFolders(found, 4);
            } catch (RuntimeException e) {
                // A failed scan ends with empty results, so the carry-on card shows "none" instead
                // of spinning forever.
                log.warn("Could not look for agent conversations: {}", e.getMessage(), e);
                found = List.of();
                recent = List.of();
            }
            // Effectively final copies, since found and recent are assigned in two branches and
            // the lambda needs final values.
            List<WelcomeFolders.Group> groupsFound = found;
            List<Path> recentFound = recent;
            SwingUtilities.invokeLater(() -> scanned(groupsFound, recentFound));
        });
    }

    private void scanned(List<WelcomeFolders.Group> found, List<Path> recent) {
        // The dialog may already have been disposed by show; results that arrive late are then
        // ignored.
        if (!dialog.isDisplayable()) {
            return;
        }
        groups = found;
        // scanned is set before the lists fill, so the carry-on page becomes reachable only after
        // groups are in place.
        scanned = true;
        refreshCarryOnCard();
        fillFolders();
        fillRecentFolders(recent);
    }

    private void showPage(String page) {
        pages.show(pageHolder, page);
        // Lay the holder out again once the shown page is in place.
        SwingUtilities.invokeLater(() -> {
            pageHolder.revalidate();
            pageHolder.repaint();
        });
        // Each page has its own default button and its own first focus.
        JRootPane root = dialog.getRootPane();
        switch (page) {
            case CARRY_ON -> {
                // Falls back to the home page until a scan has found at least one group; the
                // recursive call sets home's default button and focus.
                if (!scanned || groups.isEmpty()) {
                    showPage(HOME);
                    return;
                }
                root.setDefaultButton(openButton);
                // Focus requests wait for the next event cycle, when the shown page is laid out
                // and focusable.
                SwingUtilities.invokeLater(conversationList::requestFocusInWindow);
            }
            case START_NEW -> {
                root.setDefaultButton(startButton);
                // The tile index is computed now, while chosenAgent and agents still match the
                // tiles.
                int index = chosenAgent == null ? -1 : agents.indexOf(chosenAgent);
                SwingUtilities.invokeLater(() -> {
                    if (index >= 0) {
                        tiles.get(index).requestFocusInWindow();
                    } else {
                        folderField.requestFocusInWindow();
                    }
                });
            }
            default -> {
                // Home has no default button, so Enter there goes to the focused card.
                root.setDefaultButton(null);
                SwingUtilities.invokeLater(() -> {
                    if (carryOnCard.isEnabled()) {
                        carryOnCard.requestFocusInWindow();
                    } else {
                        startNewCard.requestFocusInWindow();
                    }
                });
            }
        }
    }

    // ---- small builders ----

    private JComponent pageHeading(String title, String subtitle) {
        JPanel heading = column();
        JLabel label = new JLabel(title);
        label.setFont(WelcomeTheme.font(Font.BOLD, 6));
        heading.add(left(label));
        heading.add(Box.createVerticalStrut(em(0.35)));
        heading.add(left(wrapped(subtitle, WelcomeTheme.muted())));
        return heading;
    }

    private JPanel footer(JLabel note, JButton primary) {
        JPanel footer = new JPanel(new BorderLayout(em(1.0), 0));
        footer.setOpaque(false);
        footer.setBorder(BorderFactory.createEmptyBorder(em(0.4), 0, 0, 0));
        note.setFont(WelcomeTheme.font(Font.PLAIN, -1));
        footer.add(note, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, em(0.5), 0));
        buttons.setOpaque(false);
        // Each footer has its own Back button, which returns to the home page like Alt+Left.
        JButton back = new JButton(Messages.tr("welcome.back"));
        back.setToolTipText(Messages.tr("welcome.back.tip"));
        back.addActionListener(event -> showPage(HOME));
        buttons.add(back);
        buttons.add(primary);
        footer.add(buttons, BorderLayout.EAST);
        return footer;
    }

    private static JLabel sectionLabel(String text) {
        // Locale.ROOT keeps upper-casing the same in every locale, so a letter such as "i" does
        // not change under locale-specific rules.
        JLabel label = new JLabel(text.toUpperCase(Locale.ROOT));
        label.setFont(WelcomeTheme.font(Font.BOLD, -1.5f));
        label.setForeground(WelcomeTheme.muted());
        return label;
    }

    private static JLabel chevron() {
        JLabel label = new JLabel("\u203A");
        label.setFont(WelcomeTheme.font(Font.PLAIN, 12));
        label.setForeground(WelcomeTheme.faint());
        return label;
    }

    /**
     * A multi-line note that wraps at word boundaries to the width it is given.
     */
    private static JComponent wrapped(String text, Color color) {
        JTextArea area = new JTextArea(text) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getMaximumSize() {
                // Capped at the preferred height so a BoxLayout column gives the note only the
                // height its wrapped lines need.
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        // Non-editable, unfocusable, transparent and without a highlighter or border, so the text
        // area reads as a plain label that wraps.
        area.setHighlighter(null);
        area.setBorder(null);
        area.setFont(WelcomeTheme.font());
        area.setForeground(color);
        area.setColumns(1);
        return area;
    }

    private static JButton link(String text, Runnable action) {
        JButton link = new JButton(text);
        // A borderless button coloured in the accent with a hand cursor, used for text-like
        // actions.
        link.putClientProperty("JButton.buttonType", "borderless");
        link.setForeground(WelcomeTheme.accent());
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.setMargin(new Insets(2, 2, 2, 2));
        link.addActionListener(event -> action.run());
        return link;
    }

    /**
     * A list that tracks its viewport's width, so it never asks for a
     * horizontal scrollbar.
     */
    private static <T> JList<T> fitted(DefaultListModel<T> model) {
        return new JList<>(model) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }
        };
    }

    private static JScrollPane scroll(JComponent view) {
        JScrollPane scroll = new JScrollPane(view);
        scroll.setBorder(BorderFactory.createLineBorder(WelcomeTheme.border()));
        return scroll;
    }

    private static JPanel row(LayoutManager layout) {
        JPanel panel = new JPanel(layout) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getMaximumSize() {
                // Rows keep their preferred height but may grow to full width in a BoxLayout
                // column.
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        panel.setOpaque(false);
        return panel;
    }

    private static JPanel column() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        return panel;
    }

    private static <T extends JComponent> T left(T component) {
        // BoxLayout lines children up by alignmentX, so every child of a column is given the same
        // left or centre alignment.
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }

    private static <T extends JComponent> T centred(T component) {
        component.setAlignmentX(Component.CENTER_ALIGNMENT);
        return component;
    }

    /**
     * Up and down move focus between the two cards, when the card moved to is
     * enabled.
     */
    private static void bindArrows(Card card, Card up, Card down) {
        // Moving to a disabled card is skipped, so Up and Down cannot land on the carry-on card
        // while the scan is still running.
        if (up != null) {
            bindKey(card, KeyEvent.VK_UP, () -> {
                if (up.isEnabled()) {
                    up.requestFocusInWindow();
                }
            });
        }
        if (down != null) {
            bindKey(card, KeyEvent.VK_DOWN, () -> {
                if (down.isEnabled()) {
                    down.requestFocusInWindow();
                }
            });
        }
    }

    private static void bindKey(JComponent component, int key, Runnable action) {
        // The key code is part of the action name, so Enter, Left and Right on the same tile each
        // keep their own action; WHEN_FOCUSED limits them to the focused component.
        String name = "brivezo.welcome.key." + key;
        component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, 0), name);
        component.getActionMap().put(name, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    /**
     * The brand marks of the given clients, side by side. Missing logos are
     * skipped rather than shown as gaps.
     */
    private static Icon logos(List<String> cliIds, int size) {
        // The row starts as null and grows through AgentIcons.beside; when no id has an icon the
        // result is null.
        Icon row = null;
        for (String cliId : cliIds) {
            Icon logo = AgentIcons.forCli(cliId, size).orElse(null);
            if (logo != null) {
                row = AgentIcons.beside(row, logo);
            }
        }
        return row;
    }

    private String shortPath(Path folder) {
        // With home /u/x, the folder /u/x/a/b shows as "~/a/b"; home itself and folders outside it
        // keep their full path.
        if (home != null && folder.startsWith(home) && !folder.equals(home)) {
            return "~" + File.separator + home.relativize(folder);
        }
        return folder.toString();
    }

    /**
     * How long ago {@code at} was, in words; empty when it is unknown.
     */
    static String ago(Instant at) {
        // A null time gives an empty string; otherwise the current time is supplied so the
        // two-argument form can be used with a fixed clock.
        return at == null ? "" : ago(at, Instant.now());
    }

    static String ago(Instant at, Instant now) {
        return Timestamps.relative(at, now);
    }

    /**
     * Joins names with commas, the last one after the localised "or".
     */
    static String naturalList(List<String> words) {
        // An empty list gives "" and a single name is returned as is; for ["A", "B", "C"] the
        // result is "A, B" plus the localised "or" plus "C", with any spacing around "or" supplied
        // by the message.
        if (words.size() <= 1) {
            return words.isEmpty() ? "" : words.getFirst();
        }
        return String.join(", ", words.subList(0, words.size() - 1))
                + Messages.tr("welcome.list.or") + words.getLast();
    }

    private static int em(double em) {
        // Converts a size in em to pixels using the theme font; with a 13-point font, em(1.5) is
        // round(19.5) = 20.
        return (int) Math.round(WelcomeTheme.font().getSize2D() * em);
    }

    private static String escape(String text) {
        // Replaces "&" first so the "&" inside the later "&lt;" and "&gt;" is not escaped again;
        // null becomes an empty string.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
