/*
 * Builds the worktree dashboard. `rows` first maps each agent's own folder (from
 * `AgentWorktrees.folder`) and its team worktree to that agent by real path. It then lists the
 * subfolders of every base from `GitWorktrees.bases` and joins each one with that owner map and
 * with the hosting repository's git registrations. Both sides of every join pass through `real`,
 * so they compare like with like. For a registered folder, `GitWorktrees.uncommitted` and the last
 * commit time fill in the row's state. `remove` deletes orphan rows through
 * `AgentWorktrees.discard` plus a team start ref, and `size` measures a folder on its own.
 */
package dev.brivezo.plugin.core.ai.projects.agent.worktree;

import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * The worktree dashboard's data: every agent worktree of a project - scanned from EVERY
 * repository that hosts worktrees (the project root and its nested checkouts) - joined
 * with the agent it belongs to (by the agent's own worktree folder or its team
 * worktree), with what sits uncommitted and when it last changed.
 *
 * <p>Also the dashboard's destructive action: deleting an orphan row (its agent is gone)
 * - folder, registration, and the team start point together.
 */
@Slf4j
public final class WorktreeList {

    /** What the worktree is, for the row's badge and for picking the right action. */
    public enum Kind {
        /** The agent's own worktree (for orphans: an agent/ branch, or an agent- folder without branch). */
        OWN,
        /** A team worktree of a non-reviewer agent, or any other orphan. */
        TEAMMATE,
        /** A team worktree owned by a reviewer agent. */
        REVIEWER
    }

    /**
     * One worktree row.
     *
     * @param folder      the worktree folder
     * @param agentId     the owning agent's id, null for orphans
     * @param agentName   the owner's display name, null for orphans
     * @param branch      the checked-out branch, null for a detached or unregistered worktree
     * @param kind        what the worktree belongs to
     * @param registered  whether git still knows this worktree (false = a broken leftover)
     * @param uncommitted paths with uncommitted changes (0 = clean)
     * @param lastChange  now when the worktree itself is dirty, the last commit's date
     *                    when clean, null when unregistered or unreadable
     */
    public record Row(Path folder, String agentId, String agentName, String branch, Kind kind,
                      boolean registered, int uncommitted, Instant lastChange) {

        /** Whether no agent owns this worktree - the only kind the dashboard deletes. */
        public boolean orphan() {
            return agentId == null;
        }
    }

    private WorktreeList() {}

    /**
     * Builds the dashboard rows: one row per folder under every worktrees base of the
     * project, joined with the agent whose own or team worktree it is.
     *
     * @param projectRoot the project root (the agents' starting point and the host of the
     *                    worktrees folder)
     * @param agents      the project's agents
     * @return the rows, base by base, each base in folder order
     */
    public static List<Row> rows(Path projectRoot, List<AgentDefinition> agents) {
        var rows = new ArrayList<Row>();
        // real folder -> owner; the first agent claiming a folder keeps it
        var owners = new HashMap<Path, AgentDefinition>();
        for (AgentDefinition agent : agents) {
            // Null when the agent has no own worktree folder; such an agent can still own its team
            // worktree.
            Path own = AgentWorktrees.folder(agent, projectRoot);
            if (own != null) {
                // `putIfAbsent`: when two agents name the same folder, the one earlier in the list
                // keeps it.
                owners.putIfAbsent(real(own), agent);
            }
            if (agent.getTeamWorktree() != null) {
                try {
                    // Creating or resolving the path can throw a RuntimeException, such as
                    // `InvalidPathException` for a malformed stored string.
                    owners.putIfAbsent(real(Path.of(agent.getTeamWorktree())), agent);
                } catch (RuntimeException invalidReference) {
                    // a broken reference anchors nothing - its folder shows up as an orphan row
                }
            }
        }
        // every repository hosting worktrees: the project root's and those of the nested checkouts
        for (Path base : GitWorktrees.bases(projectRoot)) {
            // One owner map serves every base; rows are appended in the order `bases` returns
            // them, the root's own base first.
            rows(base, projectRoot, owners, rows);
        }
        return rows;
    }

    private static void rows(Path base, Path projectRoot, HashMap<Path, AgentDefinition> owners, List<Row> rows) {
        // Registrations of the checkout hosting this base: which folders git knows, and on which branch.
        var known = new HashMap<Path, String>();
        try {
            // A base is `<checkout>/.brivezo/worktrees`, so two `getParent` calls reach the
            // checkout, e.g. `/p/svc/.brivezo/worktrees` gives `/p/svc`; `mainTop` then reaches the
            // main repository, whose listing holds all its worktrees.
            for (GitWorktrees.Listed listed : GitWorktrees.list(GitWorktrees.mainTop(base.getParent().getParent()))) {
                // A detached registration is stored as an empty branch and is read back as null
                // below.
                known.put(real(listed.folder()), listed.branch() == null ? "" : listed.branch());
            }
        } catch (IOException e) {
            // When listing fails the map stays empty, so every folder of this base shows as
            // unregistered.
            log.info("Could not list the worktrees of {}: {}", base, e.getMessage());
        }

        List<Path> folders;
        try (var children = Files.list(base)) {
            // Only directories, sorted by their full path string, which gives a stable
            // alphabetical order within a base.
            folders = children.filter(Files::isDirectory).sorted(Comparator.comparing(Path::toString)).toList();
        } catch (IOException e) {
            log.info("Could not read {}: {}", base, e.getMessage());
            // An unreadable base contributes no rows; other bases are still processed.
            return;
        }

        for (Path folder : folders) {
            // Keyed by the real path, the same form used for the registrations and the owners.
            var key = real(folder);
            boolean registered = known.containsKey(key);
            // Null branch both for unregistered folders and for registered detached ones.
            String branch = registered && !known.get(key).isEmpty() ? known.get(key) : null;
            AgentDefinition owner = owners.get(key);
            int uncommitted = 0;
            Instant lastChange = null;
            // Unregistered folders skip the git queries and keep 0 changes and a null time.
            if (registered) {
                try {
                    // Counts the paths `uncommitted` reports, one per changed path.
                    uncommitted = GitWorktrees.uncommitted(folder).size();
                    // Live work is NOW, whatever the tip says: saved files that wait for
                    // the agent's commit are its changes too
                    lastChange = uncommitted > 0 ? Instant.now() : Instant.ofEpochSecond(
                            Long.parseLong(GitWorktrees.git(folder, "log", "-1", "--format=%ct")));
                } catch (IOException | RuntimeException e) {
                    // RuntimeException also covers `parseLong` failing on the commit time; the
                    // change count may already be set, while the time stays null.
                    log.debug("Could not read the state of {}: {}", folder, e.getMessage());
                }
            }
            // `kind` gets the real path, the same key the owner lookup used.
            rows.add(new Row(folder, owner == null ? null : owner.getId(),
                    owner == null ? null : owner.displayName(), branch,
                    kind(owner, key, projectRoot, branch), registered, uncommitted, lastChange));
        }
    }

    // Owner first; without an owner, an agent/ branch (or an agent- folder without a
    // branch) reads as an own worktree, anything else as a teammate's.
    private static Kind kind(AgentDefinition owner, Path folder, Path projectRoot, String branch) {
        // An owned folder is OWN only when it is the owner's own folder; otherwise it is the
        // owner's team worktree, badged by the reviewer flag.
        if (owner != null) {
            Path own = AgentWorktrees.folder(owner, projectRoot);
            return own != null && real(own).equals(folder) ? Kind.OWN
                    : owner.isReviewer() ? Kind.REVIEWER : Kind.TEAMMATE;
        }
        // Examples for orphans: branch `agent/x` gives OWN, branch `team/y` gives TEAMMATE, and no
        // branch with folder `agent-3` gives OWN.
        return (branch != null && branch.startsWith("agent/"))
                || (branch == null && folder.getFileName().toString().startsWith("agent-"))
                ? Kind.OWN : Kind.TEAMMATE;
    }

    /**
     * The worktree handle of a row's worktree, for the agent actions; what a row does not
     * know stays null.
     */
    public static AgentWorktrees.Worktree worktree(Row row) {
        // The last three fields stay null because a row does not carry them.
        return new AgentWorktrees.Worktree(row.folder(), row.branch(), null, null, null);
    }

    /**
     * Deletes an orphan row completely: registration, folder, and - for a team/ branch -
     * the team start point ({@code refs/team-start/<token>}). Owned rows are not touched
     * from here.
     *
     * @throws IllegalArgumentException when an agent still owns the row (callers check
     *                                  {@link Row#orphan()} first)
     */
    public static AgentWorktrees.Outcome remove(Row row) {
        // Owned rows are rejected before anything is touched; the message uses the owner's name,
        // which is present for every owned row.
        if (!row.orphan()) {
            throw new IllegalArgumentException(row.agentName() + " still has this worktree.");
        }
        // This outcome is returned whatever the ref cleanup below does.
        AgentWorktrees.Outcome outcome = AgentWorktrees.discard(worktree(row));
        // Example: branch `team/abc` deletes `refs/team-start/abc`. The command runs in the
        // nearest existing folder above the worktree, since `discard` may have removed folders.
        if (row.branch() != null && row.branch().startsWith("team/")) {
            // drop the team start point too; a missing ref is fine, so the result is ignored
            GitWorktrees.succeeds(GitWorktrees.existing(row.folder().getParent()),
                    "update-ref", "-d", "refs/team-start/" + row.branch().substring("team/".length()));
        }
        return outcome;
    }

    /**
     * The folder's size in bytes - the sizes of its regular files summed, links not
     * followed. Unreadable parts contribute zero.
     */
    public static long size(Path folder) {
        // A one-element array so the anonymous visitor can add to it.
        long[] total = new long[1];
        try {
            Files.walkFileTree(folder, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    // Links are not followed during the walk and report as non-regular, so they
                    // add nothing.
                    if (attributes.isRegularFile()) {
                        total[0] += attributes.size();
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException failure) {
                    // Without this override an unreadable entry would abort the walk; here it adds
                    // nothing and the walk continues.
                    return FileVisitResult.CONTINUE; // an unreadable entry adds nothing
                }
            });
        } catch (IOException e) {
            log.debug("Could not measure {}: {}", folder, e.getMessage());
        }
        return total[0];
    }

    // Registrations list real paths (macOS symlinked home, tmp) - folders get compared
    // by the same rule, resolving what exists and leaving anything that does not as-is.
    private static Path real(Path folder) {
        try {
            // Resolves every link; this fails when the path does not exist.
            return folder.toRealPath();
        } catch (IOException e) {
            // A missing path falls back to an absolute, normalized form, so stale references still
            // compare consistently.
            return folder.toAbsolutePath().normalize();
        }
    }
}
