/*
 * Shows a modeless table of the project's scheduled tasks, which it reads from an Actions
 * callback, with the selected task's full prompt in a lower pane and buttons to run it now or
 * cancel it. The constructor builds the table, split pane and button bar, loads the list once and
 * starts a Swing timer that calls reload every five seconds until dispose stops it. reload
 * replaces the Model's list as a whole, keeps the selection on the same task id where it can, and
 * ends in showSelected, which enables the buttons and fills the prompt pane. Running and
 * cancelling both call back into Actions and then reload, so the table shows the result.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.messages.ScheduledTask;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;
import dev.brivezo.plugin.core.ai.projects.ui.TextContextMenu;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

/**
 * The project's scheduled tasks: when each next runs, its schedule, the agent it is for,
 * who set it, when it last ran, and the prompt it delivers. A task can be run now or
 * cancelled.
 */
final class ScheduledTasksDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Each tick calls reload, so a task that is added, fired or cancelled elsewhere appears within
     * five seconds.
     */
    private static final int REFRESH_MILLIS = 5_000;

    /**
     * Message keys for the headers, in the order getValueAt switches on; getColumnName translates
     * them each time it is asked, and the widths array in the constructor assumes there are
     * exactly six.
     */
    private static final String[] COLUMNS = {
        "screen.tasks.column.next",
        "screen.tasks.column.schedule",
        "screen.tasks.column.agent",
        "screen.tasks.column.set.by",
        "screen.tasks.column.last",
        "screen.tasks.column.prompt",
    };

    /**
     * Every read and change goes through these callbacks; apart from the last list it read, the
     * dialog keeps no task state of its own.
     */
    interface Actions {
        /** The current tasks; called on every reload. */
        List<ScheduledTask> tasks();
        /** Fire it now; returns why it could not be started, or null. */
        String runNow(String id);
        /** Cancel the task with this id. */
        void cancel(String id);
    }

    private final Actions actions;
    private final Supplier<Locale> locale;
    /**
     * Fixed when the dialog is built, so every time shown uses this zone even if the system
     * default changes while the dialog is open.
     */
    private final ZoneId zone = ZoneId.systemDefault();

    /**
     * Model is an inner class, so its getValueAt can use this dialog's when and schedule to format
     * cells.
     */
    private final Model model = new Model();
    private final JTable table = new JTable(model);
    private final JTextArea prompt = new JTextArea();
    private final JLabel empty = new JLabel();
    private final JButton runNow;
    private final JButton cancel;

    /** Re-reads the list while the dialog is open. */
    private final Timer refresher;

    ScheduledTasksDialog(Window owner, String projectName, Actions actions, Supplier<Locale> locale) {
        super(owner, Messages.tr("screen.tasks.title", projectName), Dialog.ModalityType.MODELESS);
        this.actions = actions;
        this.locale = locale;

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        // Sorting stays off because selected() and reload treat the table's row numbers as indexes
        // into model.tasks; a sorter would make the two differ.
        table.setAutoCreateRowSorter(false);
        table.putClientProperty("html.disable", Boolean.TRUE);
        // Preferred widths follow the COLUMNS order, with the prompt column widest; the loop looks
        // each column up by index, so there must be as many columns as widths.
        int[] widths = {130, 150, 130, 110, 120, 360};
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        table.getSelectionModel().addListSelectionListener(event -> {
            // Adjusting events are skipped, so the pane and buttons update once when a selection
            // change settles rather than on every step of a drag.
            if (!event.getValueIsAdjusting()) showSelected();
        });
        // the Delete key does what the cancel button does
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "brivezo.task.cancel");
        table.getActionMap().put("brivezo.task.cancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                cancelSelected();
            }
        });

        prompt.setEditable(false);
        prompt.setLineWrap(true);
        prompt.setWrapStyleWord(true);
        prompt.setRows(6);
        prompt.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        TextContextMenu.install(prompt);

        empty.setText(Messages.tr("screen.tasks.empty"));
        empty.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
            new JScrollPane(table), new JScrollPane(prompt));
        // A weight of 0.7 gives the table seventy percent of any extra height when the dialog
        // grows; the divider starts 260 pixels down.
        split.setResizeWeight(0.7);
        split.setDividerLocation(260);

        runNow = Glyphs.decorate(new JButton(), Glyphs.START, Messages.tr("screen.tasks.run.now"));
        runNow.setToolTipText(Messages.tr("screen.tasks.run.now.tip"));
        runNow.addActionListener(event -> runSelected());

        cancel = Glyphs.decorate(new JButton(), Glyphs.DELETE, Messages.tr("screen.tasks.cancel"));
        cancel.setToolTipText(Messages.tr("screen.tasks.cancel.tip"));
        cancel.addActionListener(event -> cancelSelected());

        JButton refresh = Glyphs.decorate(new JButton(), Glyphs.REFRESH, Messages.tr("screen.context.refresh"));
        refresh.addActionListener(event -> reload());

        JButton close = new JButton(Messages.tr("common.close"));
        close.addActionListener(event -> dispose());

        JPanel south = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 6));
        south.add(runNow);
        south.add(cancel);
        south.add(refresh);
        south.add(close);

        JPanel root = new JPanel(new BorderLayout());
        root.add(empty, BorderLayout.NORTH);
        root.add(split, BorderLayout.CENTER);
        root.add(south, BorderLayout.SOUTH);
        setContentPane(root);
        // Escape goes through the overridden dispose, so it stops the timer just as the Close
        // button does.
        Dialogs.closeOnEscape(this, this::dispose);

        // Closing from the title bar also ends in dispose, which stops the refresher.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(1000, 520));
        pack();
        setLocationRelativeTo(owner);

        // A javax.swing.Timer fires on the event dispatch thread, so reload can change the table
        // directly; actions.tasks() also runs on that thread.
        refresher = new Timer(REFRESH_MILLIS, event -> reload());
        // Loading before start means the dialog opens filled instead of empty for the first five
        // seconds.
        reload();
        refresher.start();
    }

    @Override
    public void dispose() {
        // Stopping the timer first keeps it from calling reload on a disposed dialog.
        refresher.stop();
        super.dispose();
    }

    /**
     * Reload the tasks, keeping the selection on the same task if it is still there, or
     * else on the first one.
     */
    void reload() {
        // The selection is read before the data changes, because replacing all rows clears the
        // table's selection.
        ScheduledTask selected = selected();
        // Copied into a new list that belongs to the model, whatever list the callback returns.
        model.tasks = new ArrayList<>(actions.tasks());
        model.fireTableDataChanged();
        empty.setVisible(model.tasks.isEmpty());
        // Matching by id keeps the same task selected when others come and go: if task b was at
        // row 1 and the task above it is cancelled, indexOf finds b at row 0.
        int row = selected == null ? -1 : model.indexOf(selected.getId());
        if (row < 0 && !model.tasks.isEmpty()) row = 0;
        if (row >= 0) table.setRowSelectionInterval(row, row);
        // Called directly because an empty list fires no selection event, yet the buttons must
        // still be disabled and the pane cleared.
        showSelected();
    }

    private ScheduledTask selected() {
        int row = table.getSelectedRow();
        // Checked against the model's list, giving null when nothing is selected or the row no
        // longer exists.
        return row < 0 || row >= model.tasks.size() ? null : model.tasks.get(row);
    }

    private void showSelected() {
        ScheduledTask selected = selected();
        runNow.setEnabled(selected != null);
        cancel.setEnabled(selected != null);
        String text = selected == null || selected.getPrompt() == null ? "" : selected.getPrompt();
        // Setting the text only when it changed keeps the caret and scroll position across the
        // five-second refresh; new text is shown from its start.
        if (!text.equals(prompt.getText())) {
            prompt.setText(text);
            prompt.setCaretPosition(0);
        }
    }

    private void runSelected() {
        ScheduledTask selected = selected();
        if (selected == null) return;
        // Null means the task started; any other string is the reason, shown in a message. The
        // list is reloaded either way, since a run can change the next and last run times.
        String problem = actions.runNow(selected.getId());
        if (problem != null) {
            Dialogs.message(this, Messages.tr("screen.tasks.run.now"),
                Messages.tr("screen.tasks.run.failed", problem));
        }
        reload();
    }

    private void cancelSelected() {
        ScheduledTask selected = selected();
        if (selected == null) return;
        // The question names the task's schedule and agent; if the user declines, nothing is
        // cancelled and nothing is reloaded.
        if (!Dialogs.confirm(this, Messages.tr("screen.tasks.cancel"),
                Messages.tr("screen.tasks.cancel.confirm", schedule(selected), selected.getAgentName()))) {
            return;
        }
        actions.cancel(selected.getId());
        reload();
    }

    /** The number of tasks currently listed. */
    int shownTasks() {
        return model.tasks.size();
    }

    private static String schedule(ScheduledTask task) {
        // The cron text followed by a translated once or recurring suffix; the same text fills the
        // schedule column and the cancel confirmation.
        return task.getCron() + (task.isRecurring() ? Messages.tr("screen.tasks.recurring") : Messages.tr("screen.tasks.once"));
    }

    /**
     * The date decides the form: today's date gives the today text plus HH:mm, tomorrow's gives
     * the tomorrow text plus HH:mm, and any other gives weekday, day, month, year and time in the
     * current locale; null gives an empty cell.
     */
    private String when(Instant instant) {
        if (instant == null) return "";
        ZonedDateTime at = instant.atZone(zone);
        // Computed on each call, so in a dialog left open past midnight the today and tomorrow
        // labels move on with the next refresh.
        LocalDate today = LocalDate.now(zone);
        String day;
        if (at.toLocalDate().equals(today)) {
            day = Messages.tr("screen.tasks.today") + " " + DateTimeFormatter.ofPattern("HH:mm", locale.get()).format(at);
        } else if (at.toLocalDate().equals(today.plusDays(1))) {
            day = Messages.tr("screen.tasks.tomorrow") + " " + DateTimeFormatter.ofPattern("HH:mm", locale.get()).format(at);
        } else {
            day = DateTimeFormatter.ofPattern("EEE d MMM yyyy HH:mm", locale.get()).format(at);
        }
        return day;
    }

    private final class Model extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        /**
         * Replaced as a whole by reload and never changed in place; the table reads rows from it
         * by index.
         */
        private List<ScheduledTask> tasks = new ArrayList<>();

        int indexOf(String id) {
            // A linear search; if two tasks share an id, the first one wins.
            for (int i = 0; i < tasks.size(); i++) if (tasks.get(i).getId().equals(id)) return i;
            return -1;
        }

        @Override
        public int getRowCount() {
            return tasks.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return Messages.tr(COLUMNS[column]);
        }

        @Override
        public Object getValueAt(int row, int column) {
            ScheduledTask task = tasks.get(row);
            return switch (column) {
                case 0 -> when(task.getNextRunAt());
                case 1 -> schedule(task);
                case 2 -> task.getAgentName();
                case 3 -> task.getFromName();
                // A task that has never run shows a not-yet text rather than a blank cell.
                case 4 -> task.getLastRunAt() == null ? Messages.tr("screen.tasks.not.yet") : when(task.getLastRunAt());
                // Column 5 and any higher index land here; runs of whitespace become single
                // spaces, so a prompt of two lines with blank lines between shows as one line with
                // a space.
                default -> {
                    // a prompt can span several lines: the column shows it on one, the pane in full
                    String text = task.getPrompt() == null ? "" : task.getPrompt().strip().replaceAll("\\s+", " ");
                    yield text;
                }
            };
        }
    }
}
