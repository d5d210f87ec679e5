/*
 * Takes an agent's own worktree from not existing to ready to work in. need() chooses the step
 * from the stored folder and the agent. run(), off the event thread, then creates the worktree,
 * records its branch data on the agent, copies the include files, asks for approval if needed and
 * runs WorktreeSetup. The outcome becomes a Result. calledOff is checked between the steps, and
 * ready() marks the agent done. Every change to the agent goes through onEventThread and completes
 * before run() continues.
 */
package dev.brivezo.plugin.core.ai.projects.agent.worktree;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowContext;
import dev.brivezo.plugin.core.ai.projects.harness.AgentEnvironment;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Everything an agent's own worktree does between being asked to exist and
 * being ready to be worked in: create it, copy the setup files, run the setup
 * command — once per worktree, only after the command has been approved.
 *
 * Stopping between the steps stops there too: a worktree created for a start
 * that was called off is discarded again.
 *
 * Calls the agent's setter methods and {@code worktreeChanged} but never
 * saves — the callers own their saving.
 */
@Slf4j
public final class WorktreeStart {

    /** How the step ended. */
    public enum Kind {
        /** Prepared, or ready: the worktree can be worked in. */
        READY,
        /** Creating or locating the worktree could not be done. */
        CREATE_FAILED,
        /** The remembered folder is gone. */
        GONE,
        /** The setup command failed or timed out. */
        SETUP_FAILED,
        /** The start was stopped somewhere above: say nothing, close quietly. */
        CALLED_OFF
    }

    /**
     * What needs doing before the agent can work:
     *
     * - {@code NONE} — nothing (agents without their own worktree, or whose
     *   worktree is already ready);
     * - {@code CREATE} — no folder yet and a fresh eligible agent wants its
     *   own worktree;
     * - {@code PREPARE} — the folder exists, copy + approval + possible
     *   execution remain;
     * - {@code GONE} — a remembered folder is missing.
     */
    public enum Need {NONE, CREATE, PREPARE, GONE}

    /**
     * The message is null for READY and CALLED_OFF; for the other kinds it is localized text to
     * show the user.
     */
    public record Result(Kind kind, String message) {
    }

    /**
     * What the slow part reports into: notices, and — while the setup command
     * runs — its whole life (started, each output line, ended). Output lines
     * arrive on the setup's reader thread.
     */
    public interface Ui {
        /**
         * Every notice sent from this class passes false for error; failures come back in the
         * Result instead.
         */
        void notice(String message, boolean error);

        /** The setup command is about to run — a card can open. */
        default void setupStarted(String command) {
        }

        /** One line of its output as it arrives. */
        default void setupOutput(String line) {
        }

        /** It ended, one way or another — {@link WorktreeSetup.Run#ok()} says which. */
        default void setupEnded(WorktreeSetup.Run run) {
        }
    }

    /**
     * Only static members are used; no instance is ever made.
     */
    private WorktreeStart() {
    }

    /**
     * The agent kinds a worktree means anything for, at all — nothing is
     * created, copied or run for the others.
     */
    public static boolean eligible(AgentDefinition agent) {
        // Excludes incognito agents, agents with a server that is set, team leads, agents that
        // have a team lead id, and reviewers. A null or unset server does not exclude an agent.
        return agent != null && !agent.isIncognito()
                && (agent.getServer() == null || !agent.getServer().isSet())
                && !agent.isTeamLead() && agent.getTeamLeadId() == null && !agent.isReviewer();
    }

    /**
     * What the next {@link #run} will have to do — cheap, touches the disk
     * only to check a remembered folder still exists.
     */
    public static Need need(AgentWindowContext context, boolean fresh) {
        // Once a folder is remembered, it alone decides the step, and fresh and eligible() are
        // ignored. Example: a folder that exists with worktreeReady false gives PREPARE.
        AgentDefinition agent = context.agent();
        Path folder = AgentWorktrees.folder(agent, context.projectRoot());
        if (folder != null) {
            return !Files.isDirectory(folder) ? Need.GONE : agent.isWorktreeReady() ? Need.NONE : Need.PREPARE;
        }
        return fresh && agent.isOwnWorktree() && eligible(agent) ? Need.CREATE : Need.NONE;
    }

    /**
     * Does the start's work, for the step reported by {@link #need}: creates
     * the worktree when {@code need} is {@code CREATE}, copies the include
     * files, and runs the setup command unless {@code skipSetup}. Stopping
     * right after the creation discards the worktree again.
     *
     * Blocking: call it OFF the event dispatch thread.
     */
    public static Result run(AgentWindowContext context, Need need, boolean skipSetup,
                             BooleanSupplier calledOff, Ui ui) {
        AgentDefinition agent = context.agent();
        Path root = context.projectRoot();
        // GONE returns before any disk, approval or setup work, naming the folder and branch.
        if (need == Need.GONE) {
            return new Result(Kind.GONE, Messages.tr("worktree.start.gone",
                    String.valueOf(AgentWorktrees.folder(agent, root)), agent.getWorktreeBranch()));
        }
        // Computed before any worktree exists and passed to create as its base.
        Path shared = AgentEnvironment.workingDirectory(agent, root,
                AgentWindowContext.allowedRoots(context.project(), root));
        if (need == Need.CREATE) {
            AgentWorktrees.Worktree made;
            try {
                // Both IO and runtime failures become CREATE_FAILED, with the exception message in
                // the user text.
                made = AgentWorktrees.create(shared, root, agent.displayName());
            } catch (IOException | RuntimeException e) {
                log.info("No worktree for agent {}: {}", agent.getId(), e.getMessage());
                return new Result(Kind.CREATE_FAILED, Messages.tr("worktree.start.failed", e.getMessage()));
            }
            // A stop right after creation discards the worktree before anything is recorded on the
            // agent, so nothing points at it.
            if (calledOff.getAsBoolean()) {
                AgentWorktrees.discard(made);
                return new Result(Kind.CALLED_OFF, null);
            }
            onEventThread(() -> {
                agent.setWorktree(AgentWorktrees.stored(made.folder(), root));
                agent.setWorktreeBranch(made.branch());
                agent.setWorktreeStartBranch(made.startBranch());
                agent.setWorktreeStartCommit(made.startCommit());
                agent.setWorktreeReady(false);
                context.host().worktreeChanged(agent.getId());
            });
            // A null start branch means a detached start, reported with the first 8 characters of
            // the start commit.
            ui.notice(made.startBranch() == null
                    ? Messages.tr("worktree.start.made.detached", made.branch(), abbreviated(made.startCommit()))
                    : Messages.tr("worktree.start.made", made.branch(), made.startBranch()), false);
        }
        // Read again so the fresh worktree and the PREPARE case share one path. A folder deleted
        // since need() was called gives GONE here.
        Path folder = AgentWorktrees.folder(agent, root);
        if (folder == null || !Files.isDirectory(folder)) {
            return new Result(Kind.GONE, Messages.tr("worktree.start.gone",
                    String.valueOf(folder), agent.getWorktreeBranch()));
        }
        Path source;
        try {
            // A failure to find the main checkout is reported as CREATE_FAILED, even though the
            // worktree folder exists.
            source = GitWorktrees.mainTop(folder);
        } catch (IOException e) {
            return new Result(Kind.CREATE_FAILED, Messages.tr("worktree.start.failed", e.getMessage()));
        }
        // The include copy always runs, even when the setup is skipped or there is none.
        say(ui, WorktreeInclude.copy(source, folder));
        String command = WorktreeSetup.command(context.project().getWorktreeSetup());
        if (command != null && !skipSetup) {
            // Where the setup shell stands: the agent's working directory in the worktree.
            Path directory = AgentWorktrees.workingDirectory(agent, root,
                    AgentWindowContext.allowedRoots(context.project(), root));
            // The dialog appears only when the host has no approval for this text. Any answer
            // other than ALLOWED ends without running: quietly if the start was called off
            // meanwhile, otherwise as READY after a denial notice.
            if (!context.host().worktreeSetupApproved(command)) {
                ui.notice(Messages.tr("worktree.setup.approval.needed"), false);
                if (context.host().askWorktreeSetup(agent.getId(), command, directory)
                        != WorktreeSetup.Decision.ALLOWED) {
                    if (calledOff.getAsBoolean()) return new Result(Kind.CALLED_OFF, null);
                    ui.notice(Messages.tr("worktree.setup.denied"), false);
                    return ready(context);     // the setup was refused, not broken: ready, without it
                }
            }
            // Checked again because the approval step may have taken a while.
            if (calledOff.getAsBoolean()) return new Result(Kind.CALLED_OFF, null);
            ui.setupStarted(command);
            // calledOff doubles as the stop signal, so calling off mid-run kills the process tree.
            // Output lines reach ui.setupOutput on the reader thread.
            var run = WorktreeSetup.run(command, directory, WorktreeSetup.variables(folder,
                            agent.getWorktreeBranch(), source),
                    WorktreeSetup.LIMIT, calledOff, ui::setupOutput);
            ui.setupEnded(run);
            // Checked before ok, so a killed run closes quietly instead of being reported as a
            // setup failure.
            if (run.stopped()) return new Result(Kind.CALLED_OFF, null);
            if (!run.ok()) {
                // A timeout names the limit in minutes (10); any other failure names the exit
                // code, which is -1 when the command never started. A non-blank tail follows after
                // an empty line.
                String how = run.timedOut()
                        ? Messages.tr("worktree.setup.timed.out",
                        String.valueOf(WorktreeSetup.LIMIT.toMinutes()))
                        : Messages.tr("worktree.setup.failed", String.valueOf(run.exitCode()));
                return new Result(Kind.SETUP_FAILED,
                        run.tail().isBlank() ? how : how + "\n\n" + run.tail());
            }
        }
        // A stop that arrives after the copy or the setup still keeps the worktree from being
        // marked ready.
        if (calledOff.getAsBoolean()) return new Result(Kind.CALLED_OFF, null);
        return ready(context);
    }

    /**
     * After this, need() answers NONE for the agent, so the setup is not run again for this
     * worktree.
     */
    private static Result ready(AgentWindowContext context) {
        onEventThread(() -> {
            context.agent().setWorktreeReady(true);
            context.host().worktreeChanged(context.agentId());
        });
        return new Result(Kind.READY, null);
    }

    private static void say(Ui ui, WorktreeInclude.Result result) {
        // A silent result sends nothing; otherwise all skipped lines and any limit go out together
        // in one notice.
        if (result.silent()) return;
        var lines = new ArrayList<String>();
        for (var skip : result.skipped()) {
            // A switch expression over the enum must cover every reason, so a new reason without a
            // key fails to compile.
            String key = switch (skip.reason()) {
                case PATTERN -> "worktree.include.pattern";
                case OUTSIDE -> "worktree.include.outside";
                case MISSING -> "worktree.include.missing";
                case TRACKED -> "worktree.include.tracked";
                case NOT_IGNORED -> "worktree.include.not.ignored";
                case FAILED -> "worktree.include.failed";
            };
            // Each entry shows the include line as written, then the localized reason.
            lines.add(skip.line() + " - " + Messages.tr(key));
        }
        if (result.limit() == WorktreeInclude.Limit.LINES) {
            lines.add(Messages.tr("worktree.include.limit.lines",
                    String.valueOf(200)));
        } else if (result.limit() == WorktreeInclude.Limit.BYTES) {
            lines.add(Messages.tr("worktree.include.limit.bytes",
                    String.valueOf(200L)));
        }
        // The heading message is given the include file name .worktreeinclude.
        ui.notice(Messages.tr("worktree.include.skipped", ".worktreeinclude")
                + "\n" + String.join("\n", lines), false);
    }

    private static String abbreviated(String commit) {
        // Null gives ""; a full commit hash is cut to its first 8 characters; shorter text is
        // returned unchanged.
        return commit == null ? "" : commit.length() > 8 ? commit.substring(0, 8) : commit;
    }

    private static void onEventThread(Runnable work) {
        // Runs directly when already on the event thread, where invokeAndWait would throw.
        if (SwingUtilities.isEventDispatchThread()) work.run();
        else try {
            SwingUtilities.invokeAndWait(work);
        } catch (InterruptedException e) {
            // An interrupted wait restores the flag and returns, and the work may still run later
            // on the event thread.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // An exception thrown by the work is rethrown here, wrapping its original cause.
            throw new IllegalStateException(e.getCause());
        }
    }
}
