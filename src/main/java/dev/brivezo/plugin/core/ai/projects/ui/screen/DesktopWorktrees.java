package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.AgentWorktrees;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.WorktreeSetup;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * The desktop's side of its agents' own worktrees: saving what a start recorded, asking before a
 * project's setup command runs (once per project and command), the worktrees dashboard, and
 * finishing a worktree by merge, keep or discard.
 */
final class DesktopWorktrees implements WorktreesDialog.Actions {

    private final ProjectDesktop desktop;
    private final ProjectStore store;
    private final WorktreePreferences approvals;

    DesktopWorktrees(ProjectDesktop desktop, BrivezoSettings settings) {
        this.desktop = desktop;
        this.store = desktop.store();
        this.approvals = new WorktreePreferences(settings);
    }

    /** A start recorded the worktree on the agent; WorktreeStart leaves the saving to us. */
    void changed() {
        store.markProjectDirty();
        store.flush();
    }

    boolean setupApproved(String command) {
        return WorktreeSetup.approved(approvals, store.project().getId(), command);
    }

    /** Asks on the event thread, while the start waits on its own thread; a yes is remembered. */
    WorktreeSetup.Decision askSetup(String agentId, String command, Path folder) {
        AgentDefinition agent = agent(agentId);
        String name = agent == null ? agentId : agent.displayName();
        AtomicBoolean allowed = new AtomicBoolean();
        Runnable ask = () -> allowed.set(Dialogs.confirm(desktop, Messages.tr("screen.worktree.setup.title"),
                Messages.tr("screen.worktree.setup.ask", name, String.valueOf(folder), command)));
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return WorktreeSetup.Decision.DENIED;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        if (!allowed.get()) {
            return WorktreeSetup.Decision.DENIED;
        }
        approvals.approve(store.project().getId(), WorktreeSetup.hash(command));
        return WorktreeSetup.Decision.ALLOWED;
    }

    /** The project's worktrees dashboard. */
    void showDashboard() {
        WorktreesDialog.show(desktop, store.project().displayName(), store.paths().root(),
                store.project()::getAgents, this);
    }

    @Override
    public void show(Path folder) {
        desktop.openFilePanels(folder);
    }

    /**
     * Weighs the worktree off the event thread, asks how to finish it, stops the agent while git
     * works, then words the outcome; a finished worktree is forgotten by the agent, whose window
     * opens again in the shared folder.
     */
    @Override
    public void finish(String agentId, Component parent, Runnable onDone) {
        AgentDefinition agent = agent(agentId);
        if (agent == null) {
            onDone.run();
            return;
        }
        Path root = store.paths().root();
        AgentWorktrees.Worktree worktree = new AgentWorktrees.Worktree(AgentWorktrees.folder(agent, root),
                agent.getWorktreeBranch(), null, agent.getWorktreeStartBranch(), agent.getWorktreeStartCommit());
        AgentFrame frame = frame(agentId);
        boolean running = frame != null && frame.status().shown() == AgentStatus.WORKING;
        Thread.ofVirtual().name("brivezo-ai-worktree-finish").start(() -> {
            AgentWorktrees.State state;
            try {
                state = AgentWorktrees.state(worktree);
            } catch (IOException e) {
                SwingUtilities.invokeLater(() -> {
                    Dialogs.error(parent, Messages.tr("screen.worktree.finish.title"),
                            Messages.tr("screen.worktree.failed", e.getMessage()));
                    onDone.run();
                });
                return;
            }
            SwingUtilities.invokeLater(() -> chosen(agent, worktree, WorktreeFinishDialog.ask(parent,
                    agent.displayName(), worktree, state, running), parent, onDone));
        });
    }

    private void chosen(AgentDefinition agent, AgentWorktrees.Worktree worktree, WorktreeFinishDialog.Choice choice,
                        Component parent, Runnable onDone) {
        if (choice == null) {
            onDone.run();
            return;
        }
        // The agent must not write into a folder that is being merged away or deleted.
        AgentFrame frame = frame(agent.getId());
        if (frame != null) {
            frame.window().stop();
        }
        Thread.ofVirtual().name("brivezo-ai-worktree-finish").start(() -> {
            AgentWorktrees.Outcome outcome = switch (choice) {
                case MERGE -> AgentWorktrees.merge(worktree);
                case KEEP -> AgentWorktrees.keep(worktree);
                case DISCARD -> AgentWorktrees.discard(worktree);
            };
            SwingUtilities.invokeLater(() -> {
                boolean done = outcome.result() == AgentWorktrees.Result.DONE;
                if (done) {
                    // Unticked too, or the reopened window would cut a new worktree at once.
                    agent.setOwnWorktree(false);
                    agent.setWorktree(null);
                    agent.setWorktreeBranch(null);
                    agent.setWorktreeStartBranch(null);
                    agent.setWorktreeStartCommit(null);
                    agent.setWorktreeReady(false);
                    changed();
                }
                Dialogs.message(parent, Messages.tr("screen.worktree.finish.title"),
                        WorktreeFinishDialog.describe(choice, worktree, outcome));
                if (frame != null && done) {
                    // A new window, so the session's folder is the shared one again.
                    desktop.closeAgent(agent.getId());
                    desktop.focusAgent(agent.getId());
                } else if (frame != null) {
                    frame.window().start();
                }
                onDone.run();
            });
        });
    }

    private AgentDefinition agent(String agentId) {
        return store.project().getAgents().stream().filter(each -> each.getId().equals(agentId))
                .findFirst().orElse(null);
    }

    private AgentFrame frame(String agentId) {
        return desktop.frames().stream().filter(each -> each.agentId().equals(agentId)).findFirst().orElse(null);
    }
}
