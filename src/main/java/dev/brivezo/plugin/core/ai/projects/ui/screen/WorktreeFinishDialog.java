/*
 * Asks how to finish an agent's worktree and words the outcome. ask() takes the options from
 * choices() and describes the worktree with lines(). It escapes those lines into an HTML label and
 * shows an option dialog whose last button is cancel; a discard must then be confirmed with the
 * text from discardQuestion(). describe() turns the result of carrying out the choice into a
 * message. Asker lets another implementation be supplied, and its default discard confirmation
 * puts a warning line before the same question.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.AgentWorktrees;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * The question asked when an agent with its own worktree is finished: merge,
 * keep or discard the worktree.
 */
final class WorktreeFinishDialog {

    /** the three things that can be done with a finished worktree */
    enum Choice { MERGE, KEEP, DISCARD }

    /** the questions, behind an interface so they can be replaced */
    interface Asker {

        /** how the worktree is finished off, or {@code null} when cancelled */
        Choice ask(Component parent, String agentName, AgentWorktrees.Worktree worktree,
                AgentWorktrees.State state, boolean turnRunning);

        /** confirms a discard; never confirmed when headless */
        default boolean confirmDiscard(Component parent, String branch, int uncommitted, int unmerged) {
            // When headless the && short-circuits, so no dialog is attempted and the answer is
            // false.
            return !Dialogs.isHeadless() && Dialogs.confirm(parent,
                    Messages.tr("screen.worktree.finish.discard"),
                    Messages.tr("screen.worktree.discard.changed") + "\n\n"
                            + discardQuestion(branch, uncommitted, unmerged));
        }

    }

    private WorktreeFinishDialog() {}

    /** the chosen way to finish, or {@code null} when headless or cancelled */
    static Choice ask(Component parent, String agentName, AgentWorktrees.Worktree worktree,
                      AgentWorktrees.State state, boolean turnRunning) {
        if (Dialogs.isHeadless()) return null;

        // The buttons follow the order of offered, so a button index maps straight back to a
        // Choice; cancel is appended last and so has index offered.size().
        List<Choice> offered = choices(worktree, state);
        ArrayList<String> labels = new ArrayList<>();
        for (Choice choice : offered) {
            labels.add(switch (choice) {
                case MERGE -> Messages.tr("screen.worktree.finish.merge", worktree.startBranch());
                case KEEP -> Messages.tr("screen.worktree.finish.keep");
                case DISCARD -> Messages.tr("screen.worktree.finish.discard");
            });
        }
        labels.add(Messages.tr("common.cancel"));

        // The fixed body width makes the label wrap long lines instead of widening the dialog.
        StringBuilder body = new StringBuilder("<html><body style='width: 420px'>");
        for (String line : lines(agentName, worktree, state, turnRunning)) {
            body.append("<p style='margin-bottom: 6px'>").append(escape(line)).append("</p>");
        }
        body.append("</body></html>");

        // The first offered choice is the default button, and offered is never empty because
        // DISCARD is always added.
        int choice = Dialogs.showOptionDialog(parent, new JLabel(body.toString()),
                Messages.tr("screen.worktree.finish.title"),
                javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE,
                null, labels.toArray(), labels.get(0));
        // For example, with MERGE, KEEP and DISCARD offered, cancel has index 3 and closing the
        // window gives -1, and both return null.
        if (choice < 0 || choice >= offered.size()) return null; // cancel, or the dialog was closed

        Choice picked = offered.get(choice);
        // The confirmation names the branch, the number of uncommitted files and the number of
        // unmerged commits. Answering no cancels the whole finish rather than going back to the
        // choice.
        if (picked == Choice.DISCARD && !Dialogs.confirm(parent,
                Messages.tr("screen.worktree.finish.discard"),
                discardQuestion(worktree.branch(), state.uncommitted().size(), state.unmerged())))
            return null;
        return picked;
    }

    /** what can be offered for this worktree's state */
    static List<Choice> choices(AgentWorktrees.Worktree worktree, AgentWorktrees.State state) {
        ArrayList<Choice> offered = new ArrayList<>();
        // merging needs the worktree on disk and a start branch to merge into
        if (state.exists() && state.startBranchExists()) offered.add(Choice.MERGE);
        if (state.exists()) offered.add(Choice.KEEP);
        offered.add(Choice.DISCARD);
        return offered;
    }

    /** the lines of text describing the worktree's state */
    static List<String> lines(String agentName, AgentWorktrees.Worktree worktree,
                              AgentWorktrees.State state, boolean turnRunning) {
        ArrayList<String> out = new ArrayList<>();
        // Branch and folder go through String.valueOf, so a null one still prints as text.
        out.add(Messages.tr("screen.worktree.finish.intro",
                agentName, String.valueOf(worktree.branch()), String.valueOf(worktree.folder())));

        if (!state.exists()) {
            out.add(Messages.tr("screen.worktree.finish.gone"));
        } else {
            // Zero, one and many have separate keys; 3 files, for example, uses the many key with
            // "3" as its argument.
            int files = state.uncommitted().size();
            out.add(files == 0 ? Messages.tr("screen.worktree.finish.uncommitted.none")
                    : files == 1 ? Messages.tr("screen.worktree.finish.uncommitted.one")
                    : Messages.tr("screen.worktree.finish.uncommitted.many", String.valueOf(files)));
        }

        // When the start branch no longer exists its name is not used, and a generic phrase takes
        // its place.
        String since = state.startBranchExists() ? worktree.startBranch()
                : Messages.tr("screen.worktree.finish.its.start");
        out.add(state.ahead() == 0
                ? Messages.tr("screen.worktree.finish.ahead.none", since)
                : state.ahead() == 1
                ? Messages.tr("screen.worktree.finish.ahead.one", since)
                : Messages.tr("screen.worktree.finish.ahead.many", String.valueOf(state.ahead()), since));

        // Only the first matching case is reported, so a null start branch is reported as detached
        // before any other check.
        if (worktree.startBranch() == null) {
            out.add(Messages.tr("screen.worktree.finish.no.merge.detached"));
        } else if (!state.startBranchExists()) {
            out.add(Messages.tr("screen.worktree.finish.no.merge.gone", worktree.startBranch()));
        } else if (state.startElsewhere()) {
            // the start branch is checked out in another folder
            out.add(Messages.tr("screen.worktree.finish.start.elsewhere",
                    worktree.startBranch(), String.valueOf(state.startCheckedOutAt())));
        } else if (state.startInSharedFolder()) {
            // the start branch is checked out in the project's own folder
            out.add(Messages.tr("screen.worktree.finish.start.here", worktree.startBranch()));
        } else {
            out.add(Messages.tr("screen.worktree.finish.start.nowhere", worktree.startBranch()));
        }

        if (turnRunning) out.add(Messages.tr("screen.worktree.finish.running"));
        return out;
    }

    /** the discard confirmation, naming what would be lost */
    static String discardQuestion(String branch, int uncommitted, int unmerged) {
        // Only exactly 1 takes the singular key; 0 files, for example, goes to the many key as
        // "0".
        String files = uncommitted == 1 ? Messages.tr("screen.worktree.discard.files.one")
                : Messages.tr("screen.worktree.discard.files.many", String.valueOf(uncommitted));
        String commits = unmerged == 1 ? Messages.tr("screen.worktree.discard.commits.one")
                : Messages.tr("screen.worktree.discard.commits.many", String.valueOf(unmerged));
        return Messages.tr("screen.worktree.discard.confirm", String.valueOf(branch), files, commits);
    }

    /** what to show after the choice was carried out */
    static String describe(Choice chosen, AgentWorktrees.Worktree worktree, AgentWorktrees.Outcome outcome) {
        String branch = String.valueOf(worktree.branch()), start = String.valueOf(worktree.startBranch());
        // Each result gets its own message; only DONE depends on which choice was made.
        return switch (outcome.result()) {
            case DONE -> switch (chosen) {
                case MERGE -> Messages.tr("screen.worktree.done.merge", branch, start);
                case KEEP -> Messages.tr("screen.worktree.done.keep", branch);
                case DISCARD -> Messages.tr("screen.worktree.done.discard", branch);
            };
            // The conflicting files are listed comma-separated, for example "a.txt, b.txt".
            case CONFLICT -> Messages.tr("screen.worktree.conflict",
                    branch, start, String.join(", ", outcome.files()));
            case BLOCKED -> Messages.tr("screen.worktree.blocked", start, String.valueOf(outcome.detail()));
            case ELSEWHERE -> Messages.tr("screen.worktree.elsewhere",
                    start, String.valueOf(outcome.detail()), branch);
            case FOLDER_LEFT -> Messages.tr("screen.worktree.folder.left",
                    String.valueOf(worktree.folder()), String.valueOf(outcome.detail()));
            case FAILED -> Messages.tr("screen.worktree.failed", String.valueOf(outcome.detail()));
        };
    }

    /**
     * the text may contain branch names and paths, and it must not become HTML
     */
    private static String escape(String text) {
        // & is replaced first so that the entities made by the later replacements are not escaped
        // twice. Newlines become <br> so multi-line messages keep their breaks.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\n", "<br>");
    }
}
