package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.UserCommands;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The prompt field under the transcript: Enter (or Ctrl+Enter) sends, Shift+Enter breaks the
 * line, a {@code /} at the start offers the window's commands and the host's, and pictures or
 * files can be attached to the next prompt.
 */
final class ChatComposer extends JPanel {
    private static final long serialVersionUID = 1L;

    /** What the composer asks of its window. */
    interface Owner {
        /** Sends a prompt with its attachments; false when nothing was sent (an empty prompt). */
        boolean send(String text, List<AgentEvent.Attachment> attachments);

        /** Runs one of the window's own {@code /} commands; the argument may be empty. */
        void command(String name, String argument);

        List<UserCommands.Entry> userCommands();
    }

    /** The window's own commands, offered first in the {@code /} menu. */
    static final List<String> COMMANDS = List.of("skills", "compact", "new");

    private final Owner owner;
    private final JTextArea input = new JTextArea(3, 40);
    private final JPanel attached = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
    private final List<AgentEvent.Attachment> attachments = new ArrayList<>();
    private final JPopupMenu menu = new JPopupMenu();

    ChatComposer(Owner owner, JComponent window) {
        super(new BorderLayout());
        this.owner = owner;
        input.setLineWrap(true);
        input.setWrapStyleWord(true);
        input.putClientProperty("JTextField.placeholderText", Messages.tr("chat.composer.placeholder"));
        JScrollPane box = new JScrollPane(input);
        add(new ComposerGrip(box, window), BorderLayout.PAGE_START);
        add(box, BorderLayout.CENTER);

        JPanel side = new JPanel(new FlowLayout(FlowLayout.TRAILING, 2, 0));
        JButton attach = Glyphs.decorate(new JButton(), Glyphs.EXPORT, null);
        attach.setToolTipText(Messages.tr("chat.composer.attach"));
        attach.addActionListener(e -> attach());
        JButton send = Glyphs.decorate(new JButton(), Glyphs.SEND, null);
        send.setToolTipText(Messages.tr("chat.composer.send"));
        send.addActionListener(e -> send());
        side.add(attach);
        side.add(send);
        add(side, BorderLayout.LINE_END);
        attached.setVisible(false);
        add(attached, BorderLayout.PAGE_END);
        setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));

        bind(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "brivezo.send", this::send);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "brivezo.send", this::send);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "brivezo.newline",
                () -> input.replaceSelection("\n"));
        input.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { SwingUtilities.invokeLater(ChatComposer.this::offerCommands); }
            @Override public void removeUpdate(DocumentEvent e) { }
            @Override public void changedUpdate(DocumentEvent e) { }
        });
    }

    JTextArea input() {
        return input;
    }

    /** Puts text into the field for the user to finish, as a picked skill or a user command. */
    void insert(String text) {
        input.setText(text);
        input.requestFocusInWindow();
    }

    private void bind(KeyStroke key, String name, Runnable action) {
        input.getInputMap().put(key, name + key.getModifiers());
        input.getActionMap().put(name + key.getModifiers(), new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override public void actionPerformed(ActionEvent e) { action.run(); }
        });
    }

    /** Sends what is typed; the field empties only when the window took it. */
    void send() {
        String text = input.getText();
        String trimmed = text.strip();
        // "/name rest" runs one of the window's commands instead of going to the agent.
        if (trimmed.startsWith("/") && attachments.isEmpty()) {
            String[] parts = trimmed.substring(1).split("\\s+", 2);
            if (COMMANDS.contains(parts[0])) {
                input.setText("");
                owner.command(parts[0], parts.length > 1 ? parts[1] : "");
                return;
            }
        }
        if (owner.send(text, List.copyOf(attachments))) {
            input.setText("");
            attachments.clear();
            attached.removeAll();
            attached.setVisible(false);
            revalidate();
        }
    }

    /** A lone "/" opens the menu of commands. */
    private void offerCommands() {
        if (!"/".equals(input.getText()) || !input.isShowing()) {
            return;
        }
        menu.removeAll();
        for (String name : COMMANDS) {
            item("/" + name, Messages.tr("chat.command." + name), () -> owner.command(name, ""));
        }
        for (UserCommands.Entry entry : owner.userCommands()) {
            item("/" + entry.name(), entry.command(), () -> insert(entry.command()));
        }
        menu.show(input, 0, input.getHeight());
    }

    private void item(String label, String tip, Runnable action) {
        JMenuItem item = new JMenuItem(label);
        item.setToolTipText(tip);
        item.addActionListener(e -> {
            input.setText("");
            action.run();
        });
        menu.add(item);
    }

    private void attach() {
        JFileChooser chooser = Dialogs.fileChooser();
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        for (File file : chooser.getSelectedFiles()) {
            attach(file.toPath());
        }
    }

    /** Adds a file to the next prompt: a picture as an image, anything else as a file. */
    void attach(Path file) {
        boolean picture = PictureFiles.size(file) != null;
        AgentEvent.Attachment attachment = new AgentEvent.Attachment(picture
                ? AgentEvent.Attachment.Kind.IMAGE : AgentEvent.Attachment.Kind.FILE,
                file.getFileName().toString(), file.toString());
        attachments.add(attachment);
        JButton chip = Glyphs.decorate(new JButton(), Glyphs.CLOSE, attachment.name());
        chip.setToolTipText(Messages.tr("chat.composer.detach"));
        chip.addActionListener(e -> {
            attachments.remove(attachment);
            attached.remove(chip);
            attached.setVisible(!attachments.isEmpty());
            revalidate();
        });
        attached.add(chip);
        attached.setVisible(true);
        revalidate();
    }
}
