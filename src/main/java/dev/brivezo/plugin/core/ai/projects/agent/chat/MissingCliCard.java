/*
 * Builds the Swing notice card shown in a conversation when an agent's executable, or a server
 * that executable needs, cannot be found. The constructor settles two facts first: whether the
 * executable has an install hint, and whether the message names a missing server. Those two facts
 * pick the title and tip keys, decide whether the install and sign-in rows appear, and decide
 * whether the install and ask-agent buttons appear. Fonts and colours come through suppliers that
 * theme() reads each time it runs. The constructor calls theme() once at the end, and later calls
 * restyle the same components.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentCli;
import dev.brivezo.plugin.core.ai.projects.agent.AgentLaunch;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;
import dev.brivezo.plugin.core.ai.projects.ui.welcome.InstallHint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * The notice card for "the configured agent's CLI is not installed": what is missing and — for the CLIs with a known
 * install hint — the command to install it with a copy button, the vendor's sign-in command and a link to the vendor's
 * install page. For an unknown custom command only the title and the tip are shown.
 *
 * <p>Beneath the text sit the recovery actions: <b>Retry</b>, <b>Edit</b> (when given), and one button per
 * <em>other</em> agent that switches to it instead. {@link #dropActions()} removes them again.
 */
final class MissingCliCard extends JPanel implements ConversationView.Themed {

    private static final long serialVersionUID = 1L;

    /**
     * Suppliers rather than fixed values, so each theme() call picks up the current font and
     * colours.
     */
    private final Supplier<Font> font;
    private final Supplier<Color> error;
    private final Supplier<Color> muted;
    private final JLabel title;
    private final JLabel tip;
    /**
     * Null when the executable has no install hint; theme() checks this before restyling it.
     */
    private final JTextField command;
    /**
     * Always created, even without actions, so dropActions never has to handle a missing panel.
     */
    private final JPanel buttons;

    /**
     * The recovery actions of the card. {@code others} maps an agent kind to its display name; picking one hands the
     * kind to {@code switchTo}. {@code install} and {@code askAgent} are only offered when a server is missing. Pass
     * {@code null} {@code edit}/{@code install}/{@code askAgent} to omit those buttons, or the whole record to omit
     * them all.
     */
    record Actions(Runnable retry, Runnable edit, Map<String, String> others,
                   Consumer<String> switchTo, Runnable install, Runnable askAgent) {

        Actions {
            // Turns a null map into an empty one, so the constructor's forEach over the other
            // agents cannot fail on null.
            others = others == null ? Map.of() : others;
        }
    }

    MissingCliCard(String message, String executable, Actions actions,
                   Supplier<Font> font, Supplier<Color> error, Supplier<Color> muted) {
        this.font = font;
        this.error = error;
        this.muted = muted;
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Empty for a custom command that no hint knows, which drops both hint rows below.
        InstallHint hint = InstallHint.forExecutable(executable).orElse(null);
        String name = name(executable);
        // Is the missing thing the CLI itself, or a server the CLI needs?
        String server = AgentLaunch.NotInstalled.serverIn(message).orElse(null);

        // A missing server gets its own title; without an install hint the title points at the lookup path.
        title = Glyphs.decorate(new JLabel(), Glyphs.MISSING, server != null
                ? Messages.tr(hint == null
                        ? "chat.missing.server.title.path" : "chat.missing.server.title.yet", name, server)
                : hint == null
                ? Messages.tr("chat.missing.title.path", name)
                : Messages.tr("chat.missing.title.yet", name));
        add(left(title));

        add(Box.createVerticalStrut(6));

        if (hint != null) {
            JPanel install = row();
            install.add(new JLabel(Messages.tr(server != null
                    ? "chat.missing.server.install" : "chat.missing.install")));
            // With a missing server the row shows the server's install command instead of the
            // CLI's own.
            String shown = server != null ? hint.getServerInstallCommand() : hint.getInstallCommand();
            command = new JTextField(shown);
            command.setEditable(false);
            // One column more than the text, so a 20-character command gets 21 columns and is not
            // clipped.
            command.setColumns(shown.length() + 1);
            // Pins the field to its preferred size so the layout cannot stretch it past the
            // command text.
            command.setMaximumSize(command.getPreferredSize());
            install.add(command);
            install.add(copyButton(shown));
            add(install);

            JPanel signIn = row();
            signIn.add(new JLabel(Messages.tr(server != null
                            ? "chat.missing.server.sign.in" : "chat.missing.sign.in",
                    MiniMarkdown.escape(hint.getSignInCommand()))));
            signIn.add(learnMore(hint.getUrl()));
            add(signIn);
        } else {
            // A final field must be set on every path; null here tells theme() there is no command
            // field to restyle.
            command = null;
        }

        // The full original message stays available as the tip's tooltip.
        tip = new JLabel(Messages.tr(server != null ? "chat.missing.server.tip" : "chat.missing.tip",
                MiniMarkdown.escape(executable)));
        tip.setToolTipText(message);
        add(left(tip));

        // The recovery buttons, only when actions were given.
        buttons = row();
        // Buttons appear in this order: install, ask agent, retry, edit, then one per other agent
        // in the map's iteration order. Install and ask agent need both their action and a missing
        // server.
        if (actions != null) {
            if (actions.install() != null && server != null) {
                buttons.add(button(Glyphs.TERMINAL, Messages.tr("chat.missing.server.do.install", server),
                        Messages.tr("chat.missing.server.do.install.tip", name, server), actions.install()));
            }
            if (actions.askAgent() != null && server != null) {
                buttons.add(button(Glyphs.AGENT, Messages.tr("chat.missing.server.ask.agent"),
                        Messages.tr("chat.missing.server.ask.agent.tip", name, server), actions.askAgent()));
            }
            buttons.add(button(Glyphs.REFRESH, Messages.tr("chat.missing.retry"),
                    Messages.tr("chat.missing.retry.tip", name), actions.retry()));
            if (actions.edit() != null) {
                buttons.add(button(Glyphs.EDIT, Messages.tr("chat.missing.edit"),
                        Messages.tr("chat.missing.edit.tip"), actions.edit()));
            }
            // The switch action receives the map key (the agent kind), not the display name shown
            // on the button.
            actions.others().forEach((kind, other) -> buttons.add(button(Glyphs.AGENT,
                    Messages.tr("chat.missing.use", other),
                    Messages.tr("chat.missing.use.tip", other),
                    () -> actions.switchTo().accept(kind))));
            // The spacer is added only together with the buttons row; a card built without actions
            // never shows that row.
            add(Box.createVerticalStrut(4));
            add(buttons);
        }

        // Runs last, so the fonts and colours reach the labels and the field created above.
        theme();
    }

    /**
     * The human name of the missing executable: the display name of the built-in agent it belongs to, matched through
     * {@link InstallHint#sameCommand}, otherwise the command in single quotes.
     */
    static String name(String executable) {
        // Takes the first built-in CLI whose executable matches. For an unknown command such as
        // mycli, the result is 'mycli' in single quotes.
        return AgentCli.BUILT_IN.stream()
                .filter(cli -> InstallHint.sameCommand(cli.executable(), executable))
                .map(AgentCli::displayName)
                .findFirst()
                .orElse("'" + executable + "'");
    }

    /** Removes the recovery buttons, if there are any. */
    void dropActions() {
        // A second call, or a card built without actions, returns here without a needless
        // relayout.
        if (buttons.getComponentCount() == 0) {
            return;
        }
        buttons.removeAll();
        // Relayout lets the card's preferred height shrink, and getMaximumSize follows that
        // height.
        revalidate();
        repaint();
    }

    @Override
    public void theme() {
        Font base = font.get();
        // With no base font, the current fonts stay, but the colours below are still applied.
        if (base != null) {
            title.setFont(base.deriveFont(Font.BOLD));
            tip.setFont(base);
            if (command != null) {
                // The command keeps the base font's point size but switches to a monospaced face.
                // The maximum size is re-pinned because the new font changes the preferred width.
                command.setFont(new Font(Font.MONOSPACED, Font.PLAIN, base.getSize()));
                command.setMaximumSize(command.getPreferredSize());
            }
        }
        // The title gets the error colour; the tip below stays muted.
        title.setForeground(error.get());
        tip.setForeground(muted.get());
    }

    @Override
    public Dimension getMaximumSize() {
        // Span the full width but never grow taller than needed.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    /** Copies the text to the clipboard and briefly shows a confirmation on the button. */
    private JButton copyButton(String text) {
        JButton copy = Glyphs.decorate(new JButton(), Glyphs.COPY, Messages.tr("chat.copy"));
        copy.setToolTipText(Messages.tr("chat.missing.copy.tip"));
        // A one-shot 1.5-second Swing timer puts the copy glyph and label back.
        Timer reset = new Timer(1500, event ->
                Glyphs.decorate(copy, Glyphs.COPY, Messages.tr("chat.copy")));
        reset.setRepeats(false);
        copy.addActionListener(event -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            Glyphs.decorate(copy, Glyphs.DONE, Messages.tr("chat.copied"));
            // Restart rather than start, so repeated clicks keep the confirmation until 1.5
            // seconds after the last click.
            reset.restart();
        });
        return copy;
    }

    /** Opens the vendor's install page in the system browser. */
    private static JButton learnMore(String url) {
        JButton link = Glyphs.decorate(new JButton(), Glyphs.LINK, Messages.tr("chat.missing.learn.more"));
        // A look-and-feel client property asking for a borderless, link-like button;
        // look-and-feels that do not know it ignore it.
        link.putClientProperty("JButton.buttonType", "borderless");
        link.setToolTipText(url);
        link.addActionListener(event -> {
            try {
                // Desktop may be unsupported or the browse may fail; every such failure lands in
                // the catch.
                Desktop.getDesktop().browse(URI.create(url));
            } catch (Exception unavailable) {
                // No browser available: copy the address to the clipboard instead.
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(url), null);
                // The tooltip then tells the user the address is on the clipboard in place of the
                // opened page.
                link.setToolTipText(Messages.tr("chat.no.browser", url));
            }
        });
        return link;
    }

    /** A recovery button with a glyph, a label, a tooltip and an action. */
    private static JButton button(String glyph, String text, String tooltip, Runnable action) {
        JButton button = Glyphs.decorate(new JButton(), glyph, text);
        button.setToolTipText(tooltip);
        // Swing runs the action on the event dispatch thread, as it does for every action
        // listener.
        button.addActionListener(event -> action.run());
        return button;
    }

    /** A left-aligned, full-width holder row for one line of the card. */
    private static JPanel row() {
        // Leading flow with a 6-pixel horizontal gap and a 2-pixel vertical gap. The override
        // stops BoxLayout from growing the row taller than its content.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 2)) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        row.setOpaque(false);
        // Every child of the page-axis BoxLayout needs the same left alignment, or the rows shift
        // against each other.
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Offset the layout's horizontal gap so the row lines up with the card's text edge.
        row.setBorder(BorderFactory.createEmptyBorder(0, -6, 0, 0));
        return row;
    }

    private static JComponent left(JComponent component) {
        // Gives single labels the same left alignment the rows use, so BoxLayout lines them up.
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }
}
