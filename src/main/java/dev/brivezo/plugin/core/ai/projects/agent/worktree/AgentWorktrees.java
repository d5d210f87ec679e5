/*
 * An agent's own git worktree, from its creation to its end. create() cuts a fresh agent/<name>
 * branch from the shared folder's checkout into <base>/.brivezo/worktrees/agent-<name> and
 * remembers the branch and commit it started from. folder() and stored() turn the agent's stored
 * string into the folder and back; workingDirectory() mirrors the agent's working directory into
 * the worktree. state() reads what finishing would weigh: uncommitted files, commits ahead of the
 * start, commits nowhere else, where the start branch is checked out. The three ways to finish
 * are merge() (the start branch takes the work, then the worktree goes), keep() (nothing is
 * touched) and discard() (folder and branch go). Every git call goes through GitWorktrees.
 */
package dev.brivezo.plugin.core.ai.projects.agent.worktree;

import dev.brivezo.plugin.core.ai.projects.harness.AgentEnvironment;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * An agent's own isolated worktree: made when its window first opens, finished by merging,
 * keeping or discarding it.
 *
 * <p>Everything here shells out to the system {@code git}; the methods that finish a
 * worktree report through an {@link Outcome} and never throw.
 */
@Slf4j
public final class AgentWorktrees {

    // WorktreeList badges an orphan as an own worktree by these two prefixes.
    private static final String BRANCH_PREFIX = "agent/";
    private static final String FOLDER_PREFIX = "agent-";

    /**
     * An agent's own worktree.
     *
     * @param folder      the worktree's folder
     * @param branch      its branch, {@code agent/<name>}
     * @param source      the checkout it was cut from - where the agent would work without
     *                    it; null when not known (the main checkout is then taken)
     * @param startBranch the branch the source stood on, null for a detached start
     * @param startCommit the commit the branch starts from
     */
    public record Worktree(Path folder, String branch, Path source, String startBranch, String startCommit) {}

    /**
     * What finishing a worktree would weigh.
     *
     * @param exists              whether the folder is still there
     * @param startBranchExists   whether the start branch is still there to merge into
     * @param uncommitted         paths with changes not committed in the worktree
     * @param unmerged            commits of the branch that no other branch has - lost by a discard
     * @param ahead               commits of the branch since the start branch (or start commit)
     * @param startElsewhere      the start branch is checked out in a folder other than the source
     * @param startCheckedOutAt   where the start branch is checked out, null when nowhere
     * @param startInSharedFolder the start branch is checked out in the source itself
     */
    public record State(boolean exists, boolean startBranchExists, List<String> uncommitted, int unmerged,
                        int ahead, boolean startElsewhere, Path startCheckedOutAt, boolean startInSharedFolder) {}

    /**
     * How finishing went.
     *
     * @param files  the conflicting files, for {@link Result#CONFLICT}; empty otherwise
     * @param detail git's words or the folder in the way, for the other results; null when done
     */
    public record Outcome(Result result, List<String> files, String detail) {}

    /** The kinds of {@link Outcome}. */
    public enum Result {
        /** Merged, kept or discarded as asked. */
        DONE,
        /** The start branch and the worktree's branch changed the same lines; nothing was merged. */
        CONFLICT,
        /** The shared folder's own changes are in the way of the merged work. */
        BLOCKED,
        /** The start branch is checked out in another folder; it is merged there or not at all. */
        ELSEWHERE,
        /** The branch went, or would have, but the folder could not be deleted. */
        FOLDER_LEFT,
        /** Anything else git refused. */
        FAILED
    }

    /** Why a folder cannot have an own worktree. */
    public enum Unavailable {
        /** The folder is in no git repository. */
        NO_REPOSITORY,
        /** The repository has no commit to start a branch from. */
        NO_COMMIT,
        /** The repository and the project folder do not contain one another. */
        PROJECT_OUTSIDE
    }

    private AgentWorktrees() {}

    // ===== queries ==========================================================

    /** The agent's own worktree folder, or null when it has none. */
    public static Path folder(AgentDefinition agent, Path projectRoot) {
        String stored = agent.getWorktree();
        // Stored relative to the project root when inside it, so a moved project keeps its worktrees.
        return stored == null || stored.isBlank() ? null : projectRoot.resolve(stored).normalize();
    }

    /** What the agent stores for a worktree folder - the inverse of {@link #folder}. */
    public static String stored(Path folder, Path projectRoot) {
        Path root = real(projectRoot);
        Path at = real(folder);
        // Forward slashes, so the stored project reads the same on every system.
        return at.startsWith(root) ? root.relativize(at).toString().replace('\\', '/') : at.toString();
    }

    /**
     * The agent's working directory inside its worktree: the place its shared working
     * directory has in its checkout, or the shared one when the agent has no worktree.
     */
    public static Path workingDirectory(AgentDefinition agent, Path projectRoot, List<String> allowedRoots) {
        Path shared = AgentEnvironment.workingDirectory(agent, projectRoot, allowedRoots);
        Path folder = folder(agent, projectRoot);
        return folder == null ? shared : mirror(shared, folder);
    }

    /** Why no worktree can be made for the working folder, or null when one can. */
    public static Unavailable unavailable(Path folder, Path projectRoot) {
        // A folder still to be created is judged by the closest one that exists.
        Path from = GitWorktrees.existing(folder);
        Path top;
        try {
            top = GitWorktrees.mainTop(from);
        } catch (IOException e) {
            return Unavailable.NO_REPOSITORY;
        }
        if (!GitWorktrees.succeeds(from, "rev-parse", "--verify", "--quiet", "HEAD^{commit}")) {
            return Unavailable.NO_COMMIT;
        }
        try {
            return GitWorktrees.base(top, projectRoot) == null ? Unavailable.PROJECT_OUTSIDE : null;
        } catch (IOException e) {
            return Unavailable.PROJECT_OUTSIDE; // the project root itself is not there
        }
    }

    /** What finishing the worktree would weigh; reads the repository only. */
    public static State state(Worktree worktree) throws IOException {
        Path top = top(worktree);
        boolean exists = Files.isDirectory(worktree.folder());
        String start = worktree.startBranch();
        boolean startExists = start != null && GitWorktrees.branchExists(top, start);
        List<String> uncommitted = exists ? GitWorktrees.uncommitted(worktree.folder()) : List.of();
        String branch = worktree.branch();
        int unmerged = 0;
        int ahead = 0;
        if (branch != null && GitWorktrees.branchExists(top, branch)) {
            // Commits reachable from the branch and from no other branch (--exclude before
            // --branches takes the short name).
            unmerged = count(top, "refs/heads/" + branch, "--not", "--exclude=" + branch, "--branches");
            String since = startExists ? "refs/heads/" + start : worktree.startCommit();
            ahead = since == null ? unmerged : count(top, "refs/heads/" + branch, "^" + since);
        }
        Path at = startExists ? GitWorktrees.checkedOutAt(top, start) : null;
        boolean shared = at != null && real(at).equals(real(shared(worktree, top)));
        return new State(exists, startExists, uncommitted, unmerged, ahead, at != null && !shared, at, shared);
    }

    // ===== actions ==========================================================

    /**
     * Makes the agent's own worktree on a fresh {@code agent/<name>} branch, cut from the
     * commit the shared folder's checkout stands on; names already taken get a numbered suffix.
     *
     * @param sharedWorkingDirectory where the agent works without a worktree
     * @param projectRoot            the project folder, used to place the worktree
     * @param agentName              the agent's display name, part of the branch and folder
     * @throws IOException when the folder is in no repository, the repository has no commit, or
     *                     git refused
     */
    public static Worktree create(Path sharedWorkingDirectory, Path projectRoot, String agentName) throws IOException {
        Path from = GitWorktrees.existing(sharedWorkingDirectory);
        Path checkout = GitWorktrees.checkoutTop(from);
        Path top = GitWorktrees.mainTop(from);
        Path base = GitWorktrees.base(top, projectRoot);
        if (base == null) {
            throw new IOException("the project folder and the repository " + top + " are apart.");
        }
        String commit;
        try {
            commit = GitWorktrees.git(checkout, "rev-parse", "--verify", "--quiet", "HEAD^{commit}");
        } catch (IOException e) {
            throw new IOException("the repository has no commit yet.", e);
        }
        String startBranch;
        try {
            startBranch = GitWorktrees.git(checkout, "symbolic-ref", "--quiet", "--short", "HEAD");
        } catch (IOException e) {
            startBranch = null; // a detached checkout: there is no branch to merge back into
        }
        GitWorktrees.exclude(top, base);
        String name = GitWorktrees.slug(agentName);
        String branch = BRANCH_PREFIX + name;
        Path folder = base.resolve(FOLDER_PREFIX + name);
        // Branch and folder share one suffix: agent/a or agent-a taken gives agent/a-2 with agent-a-2.
        for (int suffix = 2; GitWorktrees.branchExists(top, branch) || Files.exists(folder); suffix++) {
            branch = BRANCH_PREFIX + name + "-" + suffix;
            folder = base.resolve(FOLDER_PREFIX + name + "-" + suffix);
        }
        Files.createDirectories(base);
        GitWorktrees.git(top, "worktree", "add", "-b", branch, folder.toString(), commit);
        // git keeps no empty folders, so the mirrored working directory may be missing on the branch.
        Files.createDirectories(mirror(sharedWorkingDirectory, folder));
        return new Worktree(folder, branch, checkout, startBranch, commit);
    }

    /**
     * Brings the worktree's work into its start branch, then removes the worktree and its
     * branch. What the agent left uncommitted is committed first. The start branch is merged
     * into the worktree's branch inside the worktree, so a conflict never touches the shared
     * folder; the start branch then moves on to the result - by a fast-forward of the shared
     * folder when it is checked out there, by moving the branch alone when it is checked out
     * nowhere.
     */
    public static Outcome merge(Worktree worktree) {
        String start = worktree.startBranch();
        Path folder = worktree.folder();
        try {
            Path top = top(worktree);
            if (start == null || !GitWorktrees.branchExists(top, start)) {
                return new Outcome(Result.FAILED, List.of(), "there is no start branch to merge into.");
            }
            Path at = GitWorktrees.checkedOutAt(top, start);
            if (at != null && !real(at).equals(real(shared(worktree, top)))) {
                return new Outcome(Result.ELSEWHERE, List.of(), at.toString());
            }
            String before = GitWorktrees.git(top, "rev-parse", "refs/heads/" + start);
            if (!GitWorktrees.uncommitted(folder).isEmpty()) {
                GitWorktrees.git(folder, "add", "--all");
                GitWorktrees.git(GitWorktrees.IDENTITY, folder, "-c", "commit.gpgsign=false",
                        "commit", "--quiet", "--no-verify",
                        "-m", "Work left uncommitted in " + worktree.branch() + ", committed by Brivezo Commander");
            }
            try {
                GitWorktrees.git(GitWorktrees.IDENTITY, folder, "-c", "commit.gpgsign=false",
                        "merge", "--no-edit", "--no-verify", start);
            } catch (IOException e) {
                List<String> conflicts = conflicts(folder);
                if (conflicts.isEmpty()) {
                    return new Outcome(Result.FAILED, List.of(), e.getMessage());
                }
                // Back to the branch as it was: the worktree stays for the conflict to be settled.
                GitWorktrees.succeeds(folder, "merge", "--abort");
                return new Outcome(Result.CONFLICT, conflicts, null);
            }
            String merged = GitWorktrees.git(folder, "rev-parse", "HEAD");
            try {
                if (at != null) {
                    // git refuses when the user's own changes in the shared folder are in the way.
                    GitWorktrees.git(at, "merge", "--ff-only", merged);
                } else {
                    // Only from where it was: a start branch moved meanwhile is not overwritten.
                    GitWorktrees.git(top, "update-ref", "refs/heads/" + start, merged, before);
                }
            } catch (IOException e) {
                return new Outcome(Result.BLOCKED, List.of(), e.getMessage());
            }
        } catch (IOException e) {
            log.info("Could not merge the worktree {}: {}", folder, e.getMessage());
            return new Outcome(Result.FAILED, List.of(), e.getMessage());
        }
        // Merged: the worktree has done its job.
        return discard(worktree);
    }

    /** Leaves the worktree, its branch and its changes as they are, for later. */
    public static Outcome keep(Worktree worktree) {
        return new Outcome(Result.DONE, List.of(), null);
    }

    /**
     * Throws the worktree away: the folder with its changes, its registration and its branch.
     * A folder already gone is no error.
     */
    public static Outcome discard(Worktree worktree) {
        Path folder = worktree.folder();
        Path top;
        try {
            top = top(worktree);
        } catch (IOException e) {
            // No repository left to ask: the folder is only a folder now.
            GitWorktrees.deleteTree(folder);
            return Files.exists(folder) ? new Outcome(Result.FOLDER_LEFT, List.of(), e.getMessage())
                    : new Outcome(Result.DONE, List.of(), null);
        }
        try {
            GitWorktrees.removeFolder(top, folder);
        } catch (IOException e) {
            return new Outcome(Result.FOLDER_LEFT, List.of(), e.getMessage());
        }
        String branch = worktree.branch();
        // Deleted only once no worktree holds it any more.
        if (branch != null && GitWorktrees.branchExists(top, branch)) {
            try {
                GitWorktrees.git(top, "branch", "-D", branch);
            } catch (IOException e) {
                return new Outcome(Result.FAILED, List.of(), e.getMessage());
            }
        }
        return new Outcome(Result.DONE, List.of(), null);
    }

    // ===== git ==============================================================

    // The main checkout, asked from the folder's parent: the base lies inside the checkout and
    // stays after the worktree folder went.
    private static Path top(Worktree worktree) throws IOException {
        return GitWorktrees.mainTop(GitWorktrees.existing(worktree.folder().getParent()));
    }

    private static Path shared(Worktree worktree, Path top) {
        return worktree.source() != null ? worktree.source() : top;
    }

    private static int count(Path top, String... revisions) throws IOException {
        var arguments = new ArrayList<String>(List.of("rev-list", "--count"));
        arguments.addAll(List.of(revisions));
        return Integer.parseInt(GitWorktrees.git(top, arguments.toArray(String[]::new)));
    }

    // The files a stopped merge left unmerged.
    private static List<String> conflicts(Path folder) throws IOException {
        var files = new ArrayList<String>();
        for (String file : GitWorktrees.git(folder, "diff", "--name-only", "--diff-filter=U", "-z").split("\0")) {
            if (!file.isEmpty()) {
                files.add(file);
            }
        }
        return files;
    }

    // The same place inside the worktree as `shared` has inside its checkout.
    private static Path mirror(Path shared, Path folder) {
        Path at = shared.toAbsolutePath().normalize();
        if (at.startsWith(folder.toAbsolutePath().normalize())) {
            return at; // already inside the worktree
        }
        Path top = GitWorktrees.walkTop(at);
        return top == null ? folder : folder.resolve(top.relativize(at)).normalize();
    }

    // Registrations list real paths: folders are compared in the same form.
    private static Path real(Path folder) {
        try {
            return folder.toRealPath();
        } catch (IOException e) {
            return folder.toAbsolutePath().normalize();
        }
    }
}
