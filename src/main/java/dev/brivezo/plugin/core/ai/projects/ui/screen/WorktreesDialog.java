/*
 * Shows a modal table of a project's worktrees and keeps it current from background threads, while
 * the Swing event thread owns all table and button state. The static show method builds the
 * dialog, and the constructor wires the table and buttons and calls reload before the dialog
 * becomes visible. Reload lists the rows on a virtual thread and hands them to the event thread,
 * then measures each folder and posts one size at a time. Every posted edit checks the generation
 * counter and isDisplayable first, so results from a superseded load or a closed dialog are
 * discarded. Finish is handed to the owner's Actions, while remove probes the worktree, asks for
 * confirmation, deletes it and reloads.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.AgentWorktrees;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.WorktreeList;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;
import java.io.Serial;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Lists the git worktrees of a project with each one's agent, branch, kind, uncommitted count, last change
 * and size. The rows load in the background, and the size cells fill in one by one as each folder is
 * measured. Removing a folder is only offered for orphan rows.
 */
final class WorktreesDialog extends JDialog {

    @Serial
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("serial")
    private final transient Path projectRoot;
    @SuppressWarnings("serial")
    private final transient Supplier<List<AgentDefinition>> agents;
    @SuppressWarnings("serial")
    private final transient Actions actions;
    private final Model model = new Model();
    private final JTable table = new JTable(model);
    private final JLabel total = new JLabel(" ");
    private final JButton show = new JButton(Messages.tr("screen.worktrees.show"));
    private final JButton finish = new JButton(Messages.tr("screen.worktrees.finish"));
    private final JButton remove = new JButton(Messages.tr("screen.worktrees.remove"));
    /**
     * Bumped on every load. Each background phase captures it and an edit from an older load is dropped
     * instead of painting over a row that no longer exists.
     */
    private int generation;

    private WorktreesDialog(Window owner, String projectName, Path projectRoot,
                            Supplier<List<AgentDefinition>> agents, Actions actions) {
        // Application-modal, so the setVisible call in the static show method does not return
        // until the dialog is disposed; a modal dialog keeps dispatching events, so background
        // results still reach the table meanwhile.
        super(owner, Messages.tr("screen.worktrees.title", projectName), ModalityType.APPLICATION_MODAL);
        this.projectRoot = projectRoot;
        this.agents = agents;
        this.actions = actions;

        // Single selection matches the buttons, which each act on exactly one row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.setFillsViewportHeight(true);
        // Every selection change re-evaluates which buttons apply, including the clearing of the
        // selection that happens when the model's data is replaced.
        table.getSelectionModel().addListSelectionListener(event -> updateButtons());
        // Column 1 is the branch column in Model's column order.
        table.getColumnModel().getColumn(1).setPreferredWidth(220);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(780, 280));

        show.addActionListener(event -> selected().ifPresent(row -> actions.show(row.folder())));
        finish.addActionListener(event -> selected().ifPresent(this::finish));
        remove.addActionListener(event -> selected().ifPresent(this::remove));

        JButton close = new JButton(Messages.tr("common.close"));
        close.addActionListener(event -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        buttons.add(show);
        buttons.add(finish);
        buttons.add(remove);
        buttons.add(close);

        JPanel foot = new JPanel(new BorderLayout(8, 0));
        foot.add(total, BorderLayout.WEST);
        foot.add(buttons, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(scroll, BorderLayout.CENTER);
        content.add(foot, BorderLayout.SOUTH);
        setContentPane(content);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Dialogs.closeOnEscape(this, this::dispose);
        // Enter presses Close.
        getRootPane().setDefaultButton(close);
        pack();
        setLocationRelativeTo(owner);
        // The buttons start disabled because nothing is selected yet; reload then starts the first
        // background listing.
        updateButtons();
        reload();
    }

    static void show(Component parent, String projectName, Path projectRoot,
                     Supplier<List<AgentDefinition>> agents, Actions actions) {
        // Resolves the owning window from any component inside it; this call blocks until the
        // modal dialog closes.
        new WorktreesDialog(SwingUtilities.getWindowAncestor(parent), projectName, projectRoot,
                agents, actions).setVisible(true);
    }

    private Optional<WorktreeList.Row> selected() {
        // No sorter is installed, so the view index maps straight into model.rows; the bounds
        // check covers a selection index that outlives a replaced row list.
        int at = table.getSelectedRow();
        return at >= 0 && at < model.rows.size() ? Optional.of(model.rows.get(at)) : Optional.empty();
    }

    private void updateButtons() {
        WorktreeList.Row row = selected().orElse(null);
        show.setEnabled(row != null);
        // Finish needs an agent behind the row and applies only to the OWN kind, not to teammate
        // or reviewer worktrees.
        finish.setEnabled(row != null && !row.orphan() && row.kind() == WorktreeList.Kind.OWN);
        // Orphan rows are the only ones that can be deleted from here.
        remove.setEnabled(row != null && row.orphan());
    }

    private void reload() {
        // Capturing the bumped value lets every later event-thread callback tell whether a newer
        // reload has started since.
        int asked = ++generation;
        // The list is copied on the calling thread so the background listing works on a fixed
        // snapshot; List.copyOf also rejects null entries.
        List<AgentDefinition> defined = List.copyOf(agents.get());
        total.setText(Messages.tr("screen.worktrees.loading"));
        // The listing and the size measuring touch the file system, so they run off the event
        // thread.
        Thread.ofVirtual().name("brivezo-ai-worktree-list").start(() -> {
            List<WorktreeList.Row> rows = WorktreeList.rows(projectRoot, defined);
            SwingUtilities.invokeLater(() -> {
                // Drops results from an older load or from a dialog that has already been
                // disposed.
                if (asked != generation || !isDisplayable()) {
                    return;
                }
                // Replaces the rows and clears the old sizes; the total keeps a placeholder until
                // every size is in.
                model.show(rows);
                updateButtons();
                total.setText(rows.isEmpty()
                        ? Messages.tr("screen.worktrees.none")
                        : Messages.tr("screen.worktrees.total", "..."));
            });
            // Sizes are measured one folder at a time on this same thread, after the row list has
            // been posted; invokeLater runs posts in order, so each size edit reaches the model
            // after the rows it belongs to.
            for (WorktreeList.Row row : rows) {
                long bytes = WorktreeList.size(row.folder());
                SwingUtilities.invokeLater(() -> {
                    if (asked != generation || !isDisplayable()) {
                        return;
                    }
                    model.sized(row.folder(), bytes);
                    // The total is written only once every row has a size: with three rows it
                    // stays at the placeholder until the third sized call, then it sums all three
                    // stored values.
                    if (model.sizes.size() == model.rows.size() && !model.rows.isEmpty()) {
                        long sum = model.sizes.values().stream().mapToLong(Long::longValue).sum();
                        total.setText(Messages.tr("screen.worktrees.total", bytes(sum)));
                    }
                });
            }
        });
    }

    private void finish(WorktreeList.Row row) {
        // The owner runs the flow and calls onDone when it ends; the reload is skipped if the
        // dialog was closed in the meantime.
        actions.finish(row.agentId(), this, () -> {
            if (isDisplayable()) {
                reload();
            }
        });
    }

    private void remove(WorktreeList.Row row) {
        // Disabled at once so a second click cannot start a second removal; updateButtons turns it
        // back on if the user cancels, and the reload after removal recomputes it.
        remove.setEnabled(false);
        Thread.ofVirtual().name("brivezo-ai-worktree-remove").start(() -> {
            AgentWorktrees.State state = null;
            // Only a registered worktree has git state to read; an unregistered folder goes
            // straight to the plain folder question.
            if (row.registered()) {
                try {
                    state = AgentWorktrees.state(WorktreeList.worktree(row));
                } catch (IOException e) {
                    // A failed read falls back to the folder question rather than aborting the
                    // removal.
                    state = null;
                }
            }
            // An effectively final copy, so the lambda below can capture it.
            AgentWorktrees.State known = state;
            SwingUtilities.invokeLater(() -> {
                if (!isDisplayable()) {
                    return;
                }
                // With known state, the question names the branch and passes the uncommitted-file
                // count and the unmerged value.
                String question = known == null
                        ? Messages.tr("screen.worktree.discard.confirm.folder", String.valueOf(row.folder()))
                        : WorktreeFinishDialog.discardQuestion(row.branch(), known.uncommitted().size(), known.unmerged());
                if (!Dialogs.confirm(this, Messages.tr("screen.worktrees.remove"), question)) {
                    updateButtons();
                    return;
                }
                // The deletion itself also runs off the event thread, and only after the user has
                // confirmed.
                Thread.ofVirtual().name("brivezo-ai-worktree-remove").start(() -> {
                    AgentWorktrees.Outcome outcome = WorktreeList.remove(row);
                    SwingUtilities.invokeLater(() -> {
                        if (!isDisplayable()) {
                            return;
                        }
                        // FOLDER_LEFT gets its own message naming the folder that remained; any
                        // other result that is not DONE shows the generic failure with the
                        // outcome's detail.
                        if (outcome.result() != AgentWorktrees.Result.DONE) {
                            Dialogs.error(this, Messages.tr("screen.worktrees.remove"),
                                    outcome.result() == AgentWorktrees.Result.FOLDER_LEFT
                                            ? Messages.tr("screen.worktree.folder.left",
                                                    String.valueOf(row.folder()), String.valueOf(outcome.detail()))
                                            : Messages.tr("screen.worktree.failed", String.valueOf(outcome.detail())));
                        }
                        // Reloads whether or not the removal succeeded, so the table reflects what
                        // is actually left.
                        reload();
                    });
                });
            });
        });
    }

    /** Formats a byte count with 1024-based units. */
    static String bytes(long bytes) {
        // Below one kilobyte the raw count is shown with no decimals; negative counts also land
        // here.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        // Starts at -1 because the input is at least 1024 here, so the loop always runs once and
        // leaves a valid index.
        int unit = -1;
        // Divides until the value is under 1024 or the units run out, so values past TB stay in
        // TB, for example 2048 TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Values of three or more digits drop the decimal: 1536 bytes gives 1.5 KB, while
        // 157286400 bytes gives 150 MB; Locale.ROOT keeps a point as the decimal separator.
        String pattern = value >= 100 ? "%.0f %s" : "%.1f %s";
        return String.format(Locale.ROOT, pattern, value, units[unit]);
    }

    /** How long ago a measured change was, in the coarsest unit that still means something. */
    static String ago(Instant when, Instant now) {
        if (when == null) {
            return "";
        }
        // Each unit is truncated, so 90 minutes reads as 1 hour and 47 hours as 1 day; a time in
        // the future gives a negative duration and reads as now.
        Duration passed = Duration.between(when, now);
        if (passed.toMinutes() < 1) {
            return Messages.tr("screen.worktrees.now");
        }
        if (passed.toHours() < 1) {
            return Messages.tr("screen.worktrees.ago.minutes", String.valueOf(passed.toMinutes()));
        }
        if (passed.toDays() < 1) {
            return Messages.tr("screen.worktrees.ago.hours", String.valueOf(passed.toHours()));
        }
        return Messages.tr("screen.worktrees.ago.days", String.valueOf(passed.toDays()));
    }

    /** What the "show" button asks the owner to open, and what its finish flow asks for. */
    interface Actions {
        /**
         * Called with the selected row's folder for any row, orphan or not.
         */
        void show(Path folder);

        /** Starts the finish flow for a registered own work. */
        void finish(String agentId, Component parent, Runnable onDone);
    }

    /**
     * Table model read by the JTable on the event thread; all changes go through show and sized,
     * called from the event-thread callbacks in reload.
     */
    private static final class Model extends AbstractTableModel {

        @Serial
        private static final long serialVersionUID = 1L;

        @SuppressWarnings("serial")
        private transient List<WorktreeList.Row> rows = new ArrayList<>();
        @SuppressWarnings("serial")
        private final transient Map<Path, Long> sizes = new HashMap<>();
        /** Resolved per instance rather than as a static field. */
        private final String[] columns = {
                Messages.tr("screen.worktrees.column.agent"),
                Messages.tr("screen.worktrees.column.branch"),
                Messages.tr("screen.worktrees.column.kind"),
                Messages.tr("screen.worktrees.column.uncommitted"),
                Messages.tr("screen.worktrees.column.last"),
                Messages.tr("screen.worktrees.column.size")
        };

        void show(List<WorktreeList.Row> rows) {
            // Copies the input so later changes to the caller's list do not reach the table.
            this.rows = new ArrayList<>(rows);
            sizes.clear();
            fireTableDataChanged();
        }

        void sized(Path folder, long bytes) {
            sizes.put(folder, bytes);
            // Scans every row because the map is keyed by folder, not by index; column 5 is the
            // size column.
            for (int index = 0; index < rows.size(); index++) {
                if (rows.get(index).folder().equals(folder)) {
                    fireTableCellUpdated(index, 5);
                }
            }
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int column) {
            WorktreeList.Row row = rows.get(rowIndex);
            return switch (column) {
                // Orphan rows have no agent to name.
                case 0 -> row.orphan() ? Messages.tr("screen.worktrees.no.agent") : row.agentName();
                case 1 -> {
                    if (!row.registered()) {
                        yield Messages.tr("screen.worktrees.not.registered");
                    }
                    // A registered worktree without a branch falls back to its folder's name.
                    yield row.branch() == null ? row.folder().getFileName().toString() : row.branch();
                }
                case 2 -> switch (row.kind()) {
                    case OWN -> Messages.tr("screen.worktrees.kind.own");
                    case TEAMMATE -> Messages.tr("screen.worktrees.kind.teammate");
                    case REVIEWER -> Messages.tr("screen.worktrees.kind.reviewer");
                };
                // The uncommitted count is shown only for registered worktrees; other rows show a
                // blank cell.
                case 3 -> row.registered() ? String.valueOf(row.uncommitted()) : "";
                // Measured against the moment of painting, so the text only advances when the row
                // is repainted.
                case 4 -> ago(row.lastChange(), Instant.now());
                // Covers column 5; sizes not yet measured show an ellipsis.
                default -> sizes.containsKey(row.folder()) ? bytes(sizes.get(row.folder())) : "...";
            };
        }
    }
}
