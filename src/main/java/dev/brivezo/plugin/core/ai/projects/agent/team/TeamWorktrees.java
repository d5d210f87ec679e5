/*
 * Manages git worktrees for teammates from cutting to retiring, running every git command through
 * GitWorktrees.git. create picks a free branch and folder name, snapshots the lead's folder into a
 * start commit, records it as a start ref, then adds the worktree. At the end of a turn
 * commitLeftovers commits what the teammate left staged or untracked. retire removes the worktree
 * without force and deletes the branch only when every file it changed already matches the lead's
 * disk; discard forces removal and deletes branch and start ref regardless. changed and
 * notBroughtIn both diff from the start ref, so it must exist until the branch is deleted.
 */
package dev.brivezo.plugin.core.ai.projects.agent.team;

import dev.brivezo.plugin.core.ai.projects.agent.worktree.GitWorktrees;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Git worktrees for teammates.
 *
 * <p>One worktree per teammate, under {@code .brivezo/worktrees/} in the
 * repository, on its own branch {@code team/<lead>/<teammate>}.</p>
 *
 * <p>The branch starts from the lead's folder as it is, including changes
 * not committed: they are snapshotted into a commit through a scratch
 * index, so the lead's own index is never touched. The start commit is
 * remembered under {@code refs/}{@link #START_PREFIX}, to diff against
 * when bringing the work in. If the snapshot fails, the branch starts from
 * the last commit.</p>
 *
 * <p>The teammate's working directory inside the worktree mirrors the
 * lead's folder's place inside the checkout.</p>
 *
 * <p>Bringing the branch in is left to the user; {@link Worktree#bringIn()}
 * spells out the command.</p>
 */
@Slf4j
public final class TeamWorktrees {

    /** Where worktrees live, relative to the repository's top. */
    public static final String FOLDER = ".brivezo/worktrees";

    /** Prefix of team branch names. */
    public static final String BRANCH_PREFIX = "team/";

    /**
     * Namespace for start refs, under {@code refs/}: the commit where a
     * {@code team/...} branch was cut.
     */
    public static final String START_PREFIX = "team-start/";

    /** Environment with the identity used for commits made on the user's behalf. */
    private static final Map<String, String> IDENTITY =
            dev.brivezo.plugin.core.ai.projects.agent.worktree.GitWorktrees.IDENTITY;

    /**
     * A teammate's worktree.
     *
     * @param folder           the worktree's folder
     * @param branch           its branch
     * @param workingDirectory the teammate's working directory inside the
     *                         worktree: the mirror of the lead's folder
     * @param start            the name of the ref, under {@code refs/}, that
     *                         holds the commit the branch starts from
     * @param uncommitted      whether the start commit is a snapshot of the
     *                         lead's changes not committed rather than his
     *                         last commit
     */
    public record Worktree(Path folder, String branch, Path workingDirectory,
                           String start, boolean uncommitted) {

        /** The command that brings the teammate's work back. */
        public String bringIn() {
            // Delegates so the record and retire's note produce the same command text.
            return TeamWorktrees.bringIn(start, branch);
        }
    }

    /**
     * The start commit's id and whether it is a snapshot commit rather than HEAD.
     */
    private record Start(String commit, boolean uncommitted) {}

    private TeamWorktrees() {
    }

    // ===== decisions ========================================================

    /** Why a worktree cannot be made for these folders, or null when it can. */
    public static String noWorktrees(Path leadFolder, Path projectRoot) {
        try {
            // An IOException from here is reported as the folder not being in a repository; a null
            // base means the project folder and repository do not overlap.
            Path top = GitWorktrees.mainTop(leadFolder);
            return GitWorktrees.base(top, projectRoot) != null
                    ? null
                    : "the project folder and the repository " + top + " are apart";
        } catch (IOException e) {
            return leadFolder + " is not in a git repository";
        }
    }

    // ===== create ===========================================================

    /**
     * Make a worktree for {@code teammate}, on a fresh branch; names already
     * taken get a numbered suffix.
     *
     * @param leadFolder  the folder the lead works in, possibly a subfolder
     *                    of its repository
     * @param projectRoot the project folder, used to place the worktrees
     * @param lead        part of the branch name, to keep branches unique
     *                    across leads
     * @param teammate    this worktree's teammate
     * @throws IOException when the folders are not in a repository, or a git
     *                     command failed
     */
    public static Worktree create(Path leadFolder, Path projectRoot,
                                  String lead, String teammate) throws IOException {
        // checkout is where the snapshot is taken and the lead's relative position is measured;
        // top is where refs, branches and worktrees are created.
        Path checkout = dev.brivezo.plugin.core.ai.projects.agent.worktree.GitWorktrees.checkoutTop(leadFolder);
        Path top = GitWorktrees.mainTop(leadFolder);
        Path base = GitWorktrees.base(top, projectRoot);
        if (base == null) {
            throw new IOException("the project folder and the repository are apart.");
        }

        // Keep the worktrees out of the repository's untracked files.
        exclude(top, base);

        String stem = slug(lead) + "/" + slug(teammate);
        String branch = BRANCH_PREFIX + stem;
        Path folder = base.resolve(slug(lead) + "-" + slug(teammate));
        // Branch and folder share one suffix: if team/a/b or folder a-b is taken, the loop tries
        // team/a/b-2 with a-b-2, then -3, until both are free.
        int suffix = 2;
        while (branchExists(top, branch) || Files.exists(folder)) {
            branch = BRANCH_PREFIX + stem + "-" + suffix;
            folder = base.resolve(slug(lead) + "-" + slug(teammate) + "-" + suffix);
            suffix++;
        }

        Files.createDirectories(base);
        Start start = start(checkout, branch, lead);
        // Remember the start commit before cutting the worktree from it.
        String startName = startOf(branch);
        // Written before worktree add; the snapshot commit is on no branch, so this ref keeps it
        // reachable, and a failed add deletes the ref again.
        git(top, "update-ref", "refs/" + startName, start.commit());
        try {
            git(top, "worktree", "add", "-b", branch, folder.toString(), start.commit());
        } catch (IOException e) {
            deleteStart(top, branch);
            throw e;
        }

        // The mirror of the lead's folder inside the new worktree.
        Path inside = checkout.relativize(leadFolder.toRealPath());
        Path workingDirectory = folder.resolve(inside).normalize();
        // Created because git keeps no empty directories, so the mirrored subfolder may not exist
        // in the new branch.
        Files.createDirectories(workingDirectory);

        return new Worktree(folder, branch, workingDirectory, startName, start.uncommitted());
    }

    /**
     * Where the branch starts: the lead's last commit, or, when the folder
     * holds changes not committed, a commit of the folder as it is.
     *
     * <p>The snapshot is built in a scratch index copied from the real one,
     * so the lead's index and working tree are left alone. If the snapshot
     * cannot be made, the branch starts from the last commit; with no commit
     * at all, this fails.</p>
     */
    private static Start start(Path top, String branch, String lead) throws IOException {
        String head;
        try {
            // Throws when there is no commit yet; head then stays null and the snapshot becomes a
            // root commit.
            head = git(top, "rev-parse", "--verify", "--quiet", "HEAD^{commit}");
        } catch (IOException e) {
            head = null; // no commit yet, or the call failed
        }
        // Created only to get a unique path; the finally block deletes it on every path, including
        // the early returns.
        Path index = Files.createTempFile("brivezo-team-index", "");
        try {
            // Start from the real index if there is one; without it, git
            // starts from an empty index.
            Path own = top.resolve(git(top, "rev-parse", "--git-path", "index"));
            if (Files.isRegularFile(own)) {
                Files.copy(own, index, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.delete(index);
            }
            Map<String, String> staging = Map.of("GIT_INDEX_FILE", index.toString());
            // Stages tracked changes, deletions and untracked files into the scratch index only;
            // files git ignores stay out of the snapshot.
            git(staging, top, "add", "--all");
            String tree = git(staging, top, "write-tree");
            // Equal trees mean the folder holds nothing beyond HEAD, so no snapshot commit is made
            // and uncommitted is false.
            if (head != null && tree.equals(git(top, "rev-parse", head + "^{tree}"))) {
                return new Start(head, false); // the work is committed already
            }
            String message = "Start of " + branch + ": " + lead + "'s folder, with its changes not committed";
            // Without -p the commit has no parent; IDENTITY supplies the author and committer for
            // a commit made on the user's behalf.
            String commit = head == null
                    ? git(IDENTITY, top, "commit-tree", tree, "-m", message)
                    : git(IDENTITY, top, "commit-tree", tree, "-p", head, "-m", message);
            return new Start(commit, true);
        } catch (IOException e) {
            if (head == null) {
                throw new IOException("the repository has no commit yet, and the lead's folder could not be copied: " + e.getMessage(), e);
            }
            log.info("Started {} from the last commit: the lead's folder could not be copied: {}", branch, e.getMessage());
            return new Start(head, false);
        } finally {
            Files.deleteIfExists(index);
        }
    }

    /** The ref name, under {@code refs/}, that remembers {@code branch}'s starting commit. */
    public static String startOf(String branch) {
        // Example: team/a/b gives team-start/a/b, stored as refs/team-start/a/b; a branch without
        // the prefix, say x, gives team-start/x.
        return START_PREFIX
                + (branch.startsWith(BRANCH_PREFIX) ? branch.substring(BRANCH_PREFIX.length()) : branch);
    }

    /** The command that brings a branch's work in. */
    static String bringIn(String start, String branch) {
        // Example: team-start/a/b and team/a/b give "git add -A, then git diff team-start/a/b
        // team/a/b | git apply --3way"; git finds the short start name under refs/.
        return "git add -A, then git diff " + start + " " + branch + " | git apply --3way";
    }

    /** Best-effort: a failure to delete the start ref is only logged. */
    private static void deleteStart(Path top, String branch) {
        try {
            git(top, "update-ref", "-d", "refs/" + startOf(branch));
        } catch (IOException e) {
            log.info("Kept {}: {}", startOf(branch), e.getMessage());
        }
    }

    /**
     * Commit whatever the teammate left uncommitted in the worktree, and
     * return the files committed; empty when there was nothing.
     *
     * <p>Commits with the fallback identity, without signing and without
     * running hooks.</p>
     */
    public static List<String> commitLeftovers(Path folder, String teammate) throws IOException {
        // A folder already gone yields an empty, unmodifiable list.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        git(folder, "add", "--all"); // --all: deletions count, untracked included
        // -z separates names with NUL so paths containing spaces or newlines survive; an empty
        // output splits into one empty string, which the loop skips.
        String staged = git(folder, "diff", "--cached", "--name-only", "-z");
        ArrayList<String> files = new ArrayList<>();
        for (String file : staged.split("\0")) {
            if (!file.isEmpty()) {
                files.add(file);
            }
        }
        if (files.isEmpty()) {
            return files; // nothing left over -- no empty commits
        }
        // -c before the subcommand disables signing for this command only, and --no-verify skips
        // the pre-commit and commit-msg hooks.
        git(IDENTITY, folder, "-c", "commit.gpgsign=false",
                "commit", "--quiet", "--no-verify",
                "-m", teammate
                        + ": work left uncommitted at the end of a turn, committed by Brivezo Commander");
        return files;
    }

    // ===== remove ===========================================================

    /**
     * Remove a worktree's folder, keeping the branch. Returns null on
     * success or when the folder is already gone, otherwise git's message.
     */
    public static String remove(Path folder) {
        if (!Files.isDirectory(folder)) {
            return null; // already away
        }
        try {
            // Run from the parent because the folder itself is being removed; without --force git
            // refuses when the worktree holds changes.
            git(folder.getParent(), "worktree", "remove", folder.toString());
            return null;
        } catch (IOException e) {
            log.info("Left the worktree {}: {}", folder, e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * Throw a worktree away for good: removed with {@code --force}, so its
     * changes are lost, and its branch and start ref are deleted too.
     * Returns null on success, otherwise git's message.
     */
    public static String discard(Path folder, String branch) {
        try {
            // When the folder is already gone, top stays null, so the branch and start ref are
            // left in place and null is returned.
            Path top = null;
            if (Files.isDirectory(folder)) {
                // The common git dir's parent is the main repository's top.
                top = Path.of(git(folder, "rev-parse", "--path-format=absolute", "--git-common-dir")).getParent();
                git(folder.getParent(), "worktree", "remove", "--force", folder.toString());
            }
            if (branch != null && top != null) {
                git(top, "branch", "-D", branch);
                deleteStart(top, branch);
            }
            return null; // a worktree already away is not an error
        } catch (IOException e) {
            log.info("Could not throw away the worktree {}: {}", folder, e.getMessage());
            return e.getMessage();
        }
    }

    /**
     * What retiring a teammate did about his work.
     *
     * @param branchDeleted whether the branch was deleted
     * @param note          what the user is told: why the branch or the
     *                      worktree was kept, or null when nothing needs saying
     * @param broughtIn     true when a deleted branch held changes, all of
     *                      them already in the folder; false when something
     *                      was kept; null when the branch held no changes or
     *                      nothing could be decided
     */
    public record Retired(boolean branchDeleted, String note, Boolean broughtIn) {}

    /**
     * Removes the worktree without force first; if git refuses, the branch is kept with it.
     * Otherwise the branch is deleted only when notBroughtIn finds nothing missing, and broughtIn
     * is TRUE only when the branch had changed files.
     */
    public static Retired retire(Path folder, String branch) {
        String left = remove(folder);
        if (left != null) {
            // `git worktree remove` refuses when it would lose changes.
            return new Retired(false,
                    "The worktree " + folder + " was left: it has changes not committed. Branch "
                            + branch + " stays with it.", false);
        }
        if (branch == null) {
            return new Retired(false, null, null);
        }
        try {
            // existing(folder) gives a place git can still be asked from after the worktree folder
            // was removed; the disk comparison below runs against this top.
            Path top = Path.of(git(existing(folder), "rev-parse", "--show-toplevel"));
            // Computed before the branch is deleted, since afterwards its changes can no longer be
            // listed.
            boolean worked = !changed(top, branch).isEmpty();
            List<String> missing = notBroughtIn(top, branch);
            if (!missing.isEmpty()) {
                return new Retired(false,
                        "Branch " + branch + " was kept: " + missing.size()
                                + " of its files differ from your folder ("
                                + String.join(", ", missing.subList(0, Math.min(5, missing.size())))
                                + (missing.size() > 5 ? ", ..." : "")
                                + "). Bring them in with " + bringIn(startOf(branch), branch)
                                + "; or delete the branch if they are not wanted.",
                        false);
            }
            // -D deletes even when the branch is not merged, which is acceptable here because
            // every changed file already matches the disk.
            git(top, "branch", "-D", branch);
            deleteStart(top, branch);
            return new Retired(true, null, worked ? Boolean.TRUE : null);
        } catch (IOException e) {
            // On any failure the branch is kept.
            log.info("Kept the branch {}: {}", branch, e.getMessage());
            return new Retired(false, null, null);
        }
    }

    /**
     * The files {@code branch} changed whose version at the end of the
     * branch is not on disk in {@code top}: a file the branch has must be
     * present with the same content, and a file the branch deleted must be
     * absent.
     */
    static List<String> notBroughtIn(Path top, String branch) throws IOException {
        ArrayList<String> missing = new ArrayList<>();
        for (String file : changed(top, branch)) {
            String wanted;
            try {
                // The blob id of the file at the branch's tip; rev-parse fails when the path does
                // not exist there.
                wanted = git(top, "rev-parse", "--verify", "--quiet", branch + ":" + file);
            } catch (IOException e) {
                wanted = null; // the branch deleted it
            }
            // A directory or missing path at that name counts as not present.
            boolean present = Files.isRegularFile(top.resolve(file));
            boolean same = wanted == null
                    ? !present
                    : present && wanted.equals(git(top, "hash-object", "--", file));
            if (!same) {
                missing.add(file);
            }
        }
        return missing;
    }

    /**
     * The files the branch changed since its start ref, or, when it has
     * none, since its merge-base with HEAD.
     */
    private static List<String> changed(Path top, String branch) throws IOException {
        String base;
        try {
            // A branch without a start ref falls back to its merge-base with the HEAD of top.
            base = git(top, "rev-parse", "--verify", "--quiet", "refs/" + startOf(branch));
        } catch (IOException e) {
            base = git(top, "merge-base", "HEAD", branch);
        }
        ArrayList<String> files = new ArrayList<>();
        // --no-renames lists a rename as a deleted path plus an added one, so notBroughtIn checks
        // both the old name's absence and the new name's content.
        for (String file : git(top, "diff", "--name-only", "--no-renames", "-z",
                base, branch).split("\0")) {
            if (!file.isEmpty()) {
                files.add(file);
            }
        }
        return files;
    }

    /** Where to ask about a worktree's git, even after its folder was removed. */
    private static Path existing(Path folder) {
        return dev.brivezo.plugin.core.ai.projects.agent.worktree.GitWorktrees.existing(folder);
    }

    /** Whether the folder lies under a {@code .brivezo/worktrees/} folder. */
    public static boolean isTeamWorktree(Path folder) {
        // Backslashes become slashes so Windows paths match; example: /r/.brivezo/worktrees/a-b
        // matches, but /r/.brivezo/worktrees itself does not, for lack of a trailing slash.
        String normalized = folder.toAbsolutePath().normalize().toString().replace('\\', '/');
        return normalized.contains("/" + FOLDER + "/");
    }

    // ===== git ==============================================================

    /** A name safe to use in branch names and folder names. */
    static String slug(String name) {
        return dev.brivezo.plugin.core.ai.projects.agent.worktree.GitWorktrees.slug(name);
    }

    /** Exclude the worktrees' folder from the repository's view of itself. */
    private static void exclude(Path top, Path base) throws IOException {
        dev.brivezo.plugin.core.ai.projects.agent.worktree.GitWorktrees.exclude(top, base);
    }

    private static boolean branchExists(Path top, String branch) {
        return dev.brivezo.plugin.core.ai.projects.agent.worktree.GitWorktrees.branchExists(top, branch);
    }

    static String git(Path directory, String... arguments) throws IOException {
        // An empty map adds no environment variables to the git call.
        return git(Map.of(), directory, arguments);
    }

    static String git(Map<String, String> environment, Path directory,
                      String... arguments) throws IOException {
        return dev.brivezo.plugin.core.ai.projects.agent.worktree.GitWorktrees.git(environment, directory, arguments);
    }
}
