/*
 * Asks, before a conversation is forked, which model and thinking effort to continue with and
 * whether files should go back, and turns the answers into a Choice. The ask method stacks the
 * rows of one GridBagLayout panel from top to bottom. The rows are a heading, a read-only preview
 * of the prompt, a note on how many earlier prompts survive, the two pickers, a cache note that
 * appears only while a picker differs from the value in use, and either a put-back checkbox or a
 * note about edited files. It returns null when there is no display or the user cancels, and
 * picker values equal to the current ones come back as null. editedFiles counts the distinct file
 * names across file-editing tool calls, and html escapes label text and wraps it at a fixed width.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import lombok.Value;

/**
 * The question asked before a conversation is forked: the prompt it ends
 * with, a model/thinking-effort picker, and whether to put back the files
 * the later turns edited.
 */
final class ForkDialog {

    /**
     * The picker entry meaning "no explicit value"; chosen() turns it, in any letter case, into
     * null, and does the same with blank text.
     */
    static final String DEFAULT = "default";

    /**
     * A prompt longer than this is cut to its first 1,200 characters in the preview, with " ..."
     * added.
     */
    private static final int PREVIEW_CHARS = 1_200;

    /**
     * Width in pixels given to the HTML body of every label that words() builds, so long messages
     * wrap instead of widening the dialog.
     */
    private static final int TEXT_WIDTH = 440;

    /** The file-editing tools, whose titles name the files a turn changed. */
    private static final Set<String> EDIT_TOOLS =
            Set.of("edit", "multiedit", "notebookedit", "write");

    private ForkDialog() {
    }

    /** What the dialog changed for the conversation that is kept. */
    @Value
    static class Choice {

        /** The model to continue with, or {@code null} to keep the current one. */
        String model;

        /** The thinking effort, or {@code null} to keep the current one. */
        String effort;

        /** {@code true} when the files the discarded turns edited go back, too. */
        boolean putBack;
    }

    /**
     * Offers the model and reasoning-effort choice for continuing the
     * conversation from the chosen prompt.
     *
     * @param parent window to anchor the dialog on
     * @param prompt the prompt the returned conversation ends with
     * @param number the prompt's turn number
     * @param models suggested models
     * @param model the model in use
     * @param efforts suggested reasoning efforts
     * @param effort the reasoning effort in use
     * @param editedFiles how many files were changed after the split point
     * @param restorable how many of those a rewind can still restore
     * @param putBack the remembered default for the rewind checkbox
     * @return the choice, or {@code null} when the fork was cancelled
     */
    static Choice ask(Component parent, String prompt, int number,
                      List<String> models, String model,
                      List<String> efforts, String effort,
                      int editedFiles, int restorable, boolean putBack) {
        // Without a display no dialog can appear, so the fork is treated as cancelled.
        if (Dialogs.isHeadless()) {
            return null;
        }

        // Every row shares these constraints: column 0, spanning both columns, stretched
        // horizontally, with 6 px below. Because gridy stays RELATIVE, each add lands on a new row
        // under the previous one.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints at = new GridBagConstraints();
        at.gridx = 0;
        at.gridwidth = 2;
        at.fill = GridBagConstraints.HORIZONTAL;
        at.weightx = 1;
        at.anchor = GridBagConstraints.WEST;
        at.insets = new Insets(0, 0, 6, 0);

        panel.add(new JLabel(Messages.tr("chat.fork.before.prompt",
                String.valueOf(number))), at);

        // For example, a 5,000-character prompt shows characters 0 to 1,199 followed by " ...".
        String shown = prompt.length() > PREVIEW_CHARS
                ? prompt.substring(0, PREVIEW_CHARS) + " ..."
                : prompt;
        // The row count is the prompt's line count clamped to 2..6, so a one-line prompt gets 2
        // rows and a ten-line prompt gets 6 and scrolls. The limit -1 keeps trailing empty lines,
        // so "a\n" counts as two lines.
        JTextArea preview = new JTextArea(shown,
                Math.min(6, Math.max(2, prompt.split("\n", -1).length)), 40);
        preview.setEditable(false);
        preview.setLineWrap(true);
        preview.setWrapStyleWord(true);
        // Puts the caret at the start, so the scroll pane opens on the first line instead of the
        // last.
        preview.setCaretPosition(0);
        preview.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        preview.getAccessibleContext()
                .setAccessibleName(Messages.tr("chat.fork.prompt.accessible"));
        JScrollPane previewScroll = new JScrollPane(preview);
        // GridBagLayout falls back to minimum sizes when space runs short, so pinning the minimum
        // to the preferred size keeps the preview from collapsing.
        previewScroll.setMinimumSize(previewScroll.getPreferredSize());
        panel.add(previewScroll, at);

        // A turn number n keeps the n-1 prompts before it: turn 1 keeps none, turn 2 keeps one,
        // and turn 5 keeps four.
        panel.add(words(number == 1
                ? Messages.tr("chat.fork.keeps.none")
                : number == 2
                ? Messages.tr("chat.fork.keeps.one")
                : Messages.tr("chat.fork.keeps.many",
                String.valueOf(number - 1)), null), at);

        JComboBox<String> modelBox = picker(models, model);
        JComboBox<String> effortBox = picker(efforts, effort);
        // One row holds a label, the model box (which takes the spare width), a second label, and
        // the effort box at its natural width.
        JPanel pickers = new JPanel(new GridBagLayout());
        GridBagConstraints cell = new GridBagConstraints();
        cell.anchor = GridBagConstraints.WEST;
        cell.insets = new Insets(0, 0, 0, 6);
        pickers.add(label(Messages.tr("chat.fork.model"), modelBox), cell);
        // The cell object is reused; GridBagLayout copies the constraints at each add, so the
        // fields are changed between adds and reset afterwards.
        cell.weightx = 1;
        cell.fill = GridBagConstraints.HORIZONTAL;
        pickers.add(modelBox, cell);
        cell.weightx = 0;
        cell.fill = GridBagConstraints.NONE;
        cell.insets = new Insets(0, 6, 0, 6);
        pickers.add(label(Messages.tr("chat.fork.thinking"), effortBox), cell);
        cell.insets = new Insets(0, 0, 0, 0);
        pickers.add(effortBox, cell);
        panel.add(pickers, at);

        // Reserves room for the cache note, which shows only while the model
        // or the effort differs from the one in use.
        JLabel cache = words(Messages.tr("chat.fork.cache.cost"), muted());
        // Sizing the label while it holds the full note, then clearing it, reserves the note's
        // height so the dialog does not jump when the note appears.
        cache.setPreferredSize(cache.getPreferredSize());
        cache.setText("");
        // Both sides compare as null for "default". For instance, with no model in use and
        // "default" shown, the note stays empty; typing a model name makes chosen() differ from
        // null, and the note appears.
        Runnable changed = () -> cache.setText(html(
                same(chosen(modelBox), model)
                        && same(chosen(effortBox), effort)
                        ? ""
                        : Messages.tr("chat.fork.cache.cost")));
        // Action events fire both on picking a list item and on committing typed text, so either
        // refreshes the note.
        modelBox.addActionListener(event -> changed.run());
        effortBox.addActionListener(event -> changed.run());
        panel.add(cache, at);

        // The remaining rows get 4 px above them instead of 6 below.
        at.insets = new Insets(4, 0, 0, 0);
        JCheckBox rewind = null;
        // A checkbox appears only when at least one file can still be restored, and it starts from
        // the remembered putBack preference.
        if (restorable > 0) {
            rewind = new JCheckBox(restorable == 1
                    ? Messages.tr("chat.fork.put.back.one")
                    : Messages.tr("chat.fork.put.back.many",
                    String.valueOf(restorable)), putBack);
            rewind.setToolTipText(Messages.tr("chat.fork.put.back.tip"));
            panel.add(rewind, at);
        } else {
            // With nothing restorable, a muted note instead says whether zero, one or several
            // files were edited.
            String note = editedFiles == 0
                    ? Messages.tr("chat.fork.files.none")
                    : editedFiles == 1
                    ? Messages.tr("chat.fork.files.one")
                    : Messages.tr("chat.fork.files.many",
                    String.valueOf(editedFiles));
            JLabel workspace = words(note, muted());
            workspace.setIcon(Glyphs.icon(Glyphs.MISSING));
            panel.add(workspace, at);
        }

        // The OK label and the dialog title follow the remembered putBack value and restorable,
        // not the checkbox's live state.
        Object[] options = {Messages.tr(putBack && restorable > 0
                ? "chat.fork.rewind.ok" : "chat.fork.ok"),
                Messages.tr("chat.cancel")};
        int answer = Dialogs.showOptionDialog(parent, panel,
                Messages.tr(putBack && restorable > 0
                        ? "chat.fork.rewind.title" : "chat.fork.title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // Any answer other than OK_OPTION, such as Cancel or closing the window, means no fork.
        if (answer != JOptionPane.OK_OPTION) {
            return null;
        }

        // The editors are read again here, so text typed but not yet committed still counts.
        String pickedModel = chosen(modelBox);
        String pickedEffort = chosen(effortBox);
        // An unchanged value becomes null, meaning "keep the current one". putBack is false
        // whenever no checkbox was shown.
        return new Choice(
                same(pickedModel, model) ? null : pickedModel,
                same(pickedEffort, effort) ? null : pickedEffort,
                rewind != null && rewind.isSelected());
    }

    /**
     * How many files the given turns changed, read from the title of every
     * file-editing tool call in them.
     */
    static int editedFiles(List<AgentEvent> events) {
        // The set removes duplicates across turns, so two calls that both name the same file count
        // it once.
        LinkedHashSet<String> files = new LinkedHashSet<>();
        for (AgentEvent event : events) {
            if (!(event instanceof AgentEvent.ToolCall call)) {
                continue;
            }
            // Tool names match EDIT_TOOLS regardless of letter case; calls without a name or a
            // title are skipped.
            if (call.name() == null
                    || !EDIT_TOOLS.contains(call.name().toLowerCase(Locale.ROOT))
                    || call.title() == null) {
                continue;
            }
            // A title lists files separated by ", ". For example, "A.java, B.java" adds two names,
            // each stripped, and blank pieces are ignored.
            for (String named : call.title().split(", ")) {
                if (!named.isBlank()) {
                    files.add(named.strip());
                }
            }
        }
        return files.size();
    }

    /**
     * An editable value picker: {@code default}, the suggestions, and
     * whatever is configured.
     */
    private static JComboBox<String> picker(List<String> values, String current) {
        // Insertion order puts "default" first, then the suggestions, then the current value, with
        // duplicates dropped. For instance, suggestions [a, b] with current b give default, a, b.
        LinkedHashSet<String> offered = new LinkedHashSet<>();
        offered.add(DEFAULT);
        offered.addAll(values);
        if (current != null) {
            offered.add(current);
        }
        JComboBox<String> box = new JComboBox<>(offered.toArray(String[]::new));
        // The box is editable so the user can type a value that is not in the list.
        box.setEditable(true);
        // A null current value shows as "default".
        box.setSelectedItem(current == null ? DEFAULT : current);
        return box;
    }

    /**
     * What the picker holds: {@code null} for {@code default} or blank,
     * otherwise the typed or chosen value. Reads the editor, because the
     * selected item only updates when the user commits the edit.
     */
    private static String chosen(JComboBox<String> box) {
        Object value = box.getEditor().getItem();
        String text = value == null ? "" : value.toString().strip();
        // For example, "  Default " and "" both yield null, while " x " yields "x".
        return text.isEmpty() || text.equalsIgnoreCase(DEFAULT) ? null : text;
    }

    /**
     * Equality that tolerates null: two nulls count as the same, and null never equals a non-null
     * value.
     */
    private static boolean same(String chosen, String current) {
        return chosen == null ? current == null : chosen.equals(current);
    }

    private static JLabel label(String text, Component labelled) {
        JLabel label = new JLabel(text);
        // Ties the label to its picker for accessibility and mnemonics.
        label.setLabelFor(labelled);
        return label;
    }

    private static JLabel words(String text, Color color) {
        JLabel label = new JLabel(html(text));
        if (color != null) {
            label.setForeground(color);
        }
        label.setVerticalTextPosition(SwingConstants.TOP);
        label.setHorizontalAlignment(SwingConstants.LEADING);
        return label;
    }

    private static String html(String text) {
        // Empty input gives an empty label rather than an empty HTML body; the cache note relies
        // on this to disappear.
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Escapes text so it renders literally rather than as markup. "&" is replaced first so the
        // entities added afterwards are not escaped again.
        String escaped = text.replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;");
        return "<html><body style='width: " + TEXT_WIDTH + "px'>"
                + escaped + "</body></html>";
    }

    private static Color muted() {
        Color color = UIManager.getColor("Label.disabledForeground");
        // Gray is used when the look and feel defines no disabled label colour.
        return color != null ? color : Color.GRAY;
    }
}
