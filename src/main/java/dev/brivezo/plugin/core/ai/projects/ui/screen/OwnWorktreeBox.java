/*
 * Builds the checkbox that lets an agent run in its own worktree and keeps it up to date. check()
 * first applies the quick rules in blocked(), which need no disk access. It then resolves the
 * typed folder with typedFolder() and asks the repository function, on a virtual thread, whether a
 * worktree is possible, painting the answer back on the EDT. Each call bumps the asked counter,
 * and a late answer whose number is no longer the newest is dropped, so an older result never
 * overwrites a newer one.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.AgentWorktrees;
import dev.brivezo.plugin.core.ai.projects.harness.AgentEnvironment;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;

import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

/**
 * The "own worktree" checkbox of the agent dialog, and the rule that decides
 * when it can be ticked.
 *
 * <p>The repository is checked for the <b>typed</b> working folder, not only the
 * project root, and the check runs off the EDT - see {@link #check()}.
 */
final class OwnWorktreeBox {

    private final JCheckBox box;
    private final AgentDefinition existing;

    private final Path projectRoot;
    private final Supplier<String> folder;
    private final BooleanSupplier onServer;
    /**
     * Returns null when a worktree is possible and the reason otherwise. The second constructor
     * takes it as a parameter so the disk check can be replaced; the first passes
     * AgentWorktrees::unavailable.
     */
    private final BiFunction<Path, Path, AgentWorktrees.Unavailable> repository;

    /** which answer is allowed to paint - only the newest question's */
    private int asked;

    OwnWorktreeBox(AgentDefinition existing, boolean byDefault, Path projectRoot,
                   Supplier<String> folder, BooleanSupplier onServer) {
        this(existing, byDefault, projectRoot, folder, onServer, AgentWorktrees::unavailable);
    }

    OwnWorktreeBox(AgentDefinition existing, boolean byDefault, Path projectRoot,
                   Supplier<String> folder, BooleanSupplier onServer,
                   BiFunction<Path, Path, AgentWorktrees.Unavailable> repository) {
        this.existing = existing;
        this.projectRoot = projectRoot;
        this.folder = folder;
        this.onServer = onServer;
        this.repository = repository;
        // An existing agent starts from its saved choice; a new one starts from byDefault.
        this.box = new JCheckBox(Messages.tr("screen.agent.worktree"),
                existing != null ? existing.isOwnWorktree() : byDefault);
        box.setToolTipText(Messages.tr("screen.agent.worktree.tip"));
    }

    JCheckBox component() { return box; }

    boolean ticked() { return box.isSelected(); }

    /** an agent that already owns a worktree cannot have the tick changed */
    boolean locked() { return existing != null && existing.getWorktree() != null; }

    /** re-ask after any event that can change the answer; called on the EDT */
    void check() {
        // asked is touched only on the EDT, both here and in the invokeLater callback, so the
        // counter needs no locking.
        int question = ++asked;
        String blocked = blocked(existing, onServer.getAsBoolean());
        // The box stays disabled while an answer is pending and when blocked; only a null
        // repository answer enables it again.
        box.setEnabled(false);
        if (blocked != null) {
            box.setText(Messages.tr("screen.agent.worktree.why", Messages.tr(blocked)));
            return;
        }
        // the repository check runs off the EDT; the typed folder is read here, on it
        box.setText(Messages.tr("screen.agent.worktree.checking"));
        // The folder is captured here, so the background thread works on a fixed value and never
        // calls the supplier.
        String typed = folder.get();
        Thread.ofVirtual().name("brivezo-ai-worktree-check").start(() -> {
            AgentWorktrees.Unavailable why;
            try {
                why = repository.apply(typedFolder(typed, projectRoot), projectRoot);
            } catch (RuntimeException e) {
                why = AgentWorktrees.Unavailable.NO_REPOSITORY;
            }
            AgentWorktrees.Unavailable answer = why;
            SwingUtilities.invokeLater(() -> {
                if (question != asked) return; // a newer question has been asked since
                box.setEnabled(answer == null);
                box.setText(answer == null
                        ? Messages.tr("screen.agent.worktree")
                        : Messages.tr("screen.agent.worktree.why", Messages.tr(unavailable(answer))));
            });
        });
    }

    /** the message key of the reason the box must stay down, or {@code null} when it may be ticked */
    static String blocked(AgentDefinition existing, boolean onServer) {
        // The order of the checks decides which reason wins: an agent that already has a worktree
        // reports locked even when it is also on a server, incognito or in a team.
        if (existing != null && existing.getWorktree() != null) {
            return "screen.agent.worktree.locked";
        }
        if (onServer) return "screen.agent.worktree.server";
        if (existing != null && existing.isIncognito()) return "screen.agent.worktree.incognito";
        // Team leads, members (anyone with a team lead id) and reviewers are all refused.
        if (existing != null && (existing.isTeamLead() || existing.getTeamLeadId() != null || existing.isReviewer())) {
            return "screen.agent.worktree.team";
        }
        return null;
    }

    /** the message key that says why no worktree is possible */
    static String unavailable(AgentWorktrees.Unavailable why) {
        // The switch has no default, so a new Unavailable constant stops this from compiling until
        // it is given a message key.
        return switch (why) {
            case NO_REPOSITORY -> "screen.agent.worktree.no.repository";
            case NO_COMMIT -> "screen.agent.worktree.no.commit";
            case PROJECT_OUTSIDE -> "screen.agent.worktree.outside";
        };
    }

    /**
     * a typed working folder, resolved against the project root exactly as
     * {@link AgentEnvironment#workingDirectory(AgentDefinition, Path)} resolves it
     * for the agent
     */
    static Path typedFolder(String typed, Path projectRoot) {
        // A throwaway definition carries only the typed folder, so the resolution rule stays in
        // one place.
        AgentDefinition agent = new AgentDefinition();
        agent.setWorkingDirectory(typed);
        return AgentEnvironment.workingDirectory(agent, projectRoot);
    }
}
