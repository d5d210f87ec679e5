/*
 * Runs AgentWorktrees against a real git repository in a temp folder. It covers making an agent's
 * worktree and branch, weighing their state, and merging them back or discarding them. It also
 * checks storing the folder relative to the project and saying why a folder cannot have a
 * worktree. Each test starts with a.txt committed on main, and the helpers run git with
 * GitWorktrees.IDENTITY and make unsigned commits.
 */
package dev.brivezo.plugin.core.ai.projects.agent.worktree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentWorktreesTest {

    @TempDir
    Path temp;
    Path repo;

    @BeforeEach
    void repository() throws IOException {
        // The repository sits in its own subfolder, so the last test can make a plain
        // non-repository folder beside it.
        repo = Files.createDirectories(temp.resolve("repo")).toRealPath();
        git(repo, "init", "-q", "-b", "main");
        commit(repo, "a.txt", "one\n");
    }

    @Test
    void agentWorktreeIsMadeWeighedAndMergedBack() throws IOException {
        AgentWorktrees.Worktree made = AgentWorktrees.create(repo, repo, "Ada Lovelace");
        // The agent name is lowercased with hyphens for spaces under agent/: Ada Lovelace gives
        // agent/ada-lovelace. main is recorded as the branch it started from.
        assertEquals("agent/ada-lovelace", made.branch());
        assertEquals("main", made.startBranch());
        assertTrue(Files.isRegularFile(made.folder().resolve("a.txt")));

        commit(made.folder(), "b.txt", "work\n");             // the agent commits
        Files.writeString(made.folder().resolve("c.txt"), "left\n"); // and leaves one file uncommitted
        AgentWorktrees.State state = AgentWorktrees.state(made);
        assertTrue(state.exists() && state.startBranchExists() && state.startInSharedFolder());
        assertEquals(List.of("c.txt"), state.uncommitted());
        // One commit for b.txt puts the branch one ahead of main, and c.txt is listed as
        // uncommitted.
        assertEquals(1, state.ahead());
        assertEquals(1, state.unmerged());

        AgentWorktrees.Outcome outcome = AgentWorktrees.merge(made);
        assertEquals(AgentWorktrees.Result.DONE, outcome.result(), outcome.detail());
        // The merge brings in both the committed b.txt and the uncommitted c.txt, then removes the
        // worktree folder and its branch.
        assertEquals("work\n", Files.readString(repo.resolve("b.txt")));
        assertEquals("left\n", Files.readString(repo.resolve("c.txt")));
        assertFalse(Files.exists(made.folder()));
        assertFalse(GitWorktrees.branchExists(repo, made.branch()));
    }

    @Test
    void mergeIntoABranchCheckedOutNowhereMovesOnlyTheBranch() throws IOException {
        AgentWorktrees.Worktree made = AgentWorktrees.create(repo, repo, "Bo");
        // With the repository switched to other, main is checked out nowhere, so the merge moves
        // only main: b.txt appears in main's tree but not in the folder.
        git(repo, "checkout", "-q", "-b", "other");
        commit(made.folder(), "b.txt", "work\n");

        assertEquals(AgentWorktrees.Result.DONE, AgentWorktrees.merge(made).result());
        // The file holds "work" plus a newline, so this expects the helper's output without the
        // trailing newline.
        assertEquals("work", git(repo, "show", "main:b.txt"));
        assertFalse(Files.exists(repo.resolve("b.txt")));
    }

    @Test
    void conflictingMergeIsReportedAndLeavesBothSidesAlone() throws IOException {
        AgentWorktrees.Worktree made = AgentWorktrees.create(repo, repo, "Cy");
        // Both sides change a.txt from the same start, so git cannot combine them.
        commit(made.folder(), "a.txt", "theirs\n");
        commit(repo, "a.txt", "ours\n");

        AgentWorktrees.Outcome outcome = AgentWorktrees.merge(made);
        // A conflict names the file and leaves both sides' content as it was, with nothing left
        // uncommitted in the worktree.
        assertEquals(AgentWorktrees.Result.CONFLICT, outcome.result());
        assertEquals(List.of("a.txt"), outcome.files());
        assertEquals("ours\n", Files.readString(repo.resolve("a.txt")));
        assertEquals("theirs\n", Files.readString(made.folder().resolve("a.txt")));
        assertTrue(GitWorktrees.uncommitted(made.folder()).isEmpty());
    }

    @Test
    void discardRemovesFolderAndBranch() throws IOException {
        AgentWorktrees.Worktree made = AgentWorktrees.create(repo, repo, "Di");
        commit(made.folder(), "b.txt", "work\n");

        assertEquals(AgentWorktrees.Result.DONE, AgentWorktrees.discard(made).result());
        assertFalse(Files.exists(made.folder()));
        assertFalse(GitWorktrees.branchExists(repo, made.branch()));
        // Only one worktree is left listed: the repository's own.
        assertEquals(1, GitWorktrees.list(repo).size());
    }

    @Test
    void storedFolderIsRelativeToTheProject() throws IOException {
        AgentWorktrees.Worktree made = AgentWorktrees.create(repo, repo, "Ed");
        var agent = new dev.brivezo.plugin.core.ai.projects.model.AgentDefinition();
        agent.setWorktree(AgentWorktrees.stored(made.folder(), repo));
        // stored gives the path relative to the project root, and folder resolves it back to the
        // same absolute path.
        assertEquals(".brivezo/worktrees/agent-ed", agent.getWorktree());
        assertEquals(made.folder(), AgentWorktrees.folder(agent, repo));
    }

    @Test
    void worktreeNeedsARepositoryWithACommit() throws IOException {
        Path plain = Files.createDirectories(temp.resolve("plain"));
        assertEquals(AgentWorktrees.Unavailable.NO_REPOSITORY, AgentWorktrees.unavailable(plain, plain));
        git(plain, "init", "-q");
        assertEquals(AgentWorktrees.Unavailable.NO_COMMIT, AgentWorktrees.unavailable(plain, plain));
        // A folder that does not exist yet, inside a repository that has a commit, is not refused;
        // null means a worktree can be made.
        assertNull(AgentWorktrees.unavailable(repo.resolve("not/yet"), repo));
    }

    private static String git(Path directory, String... arguments) throws IOException {
        return GitWorktrees.git(GitWorktrees.IDENTITY, directory, arguments);
    }

    private static void commit(Path directory, String file, String text) throws IOException {
        Files.writeString(directory.resolve(file), text);
        git(directory, "add", file);
        git(directory, "-c", "commit.gpgsign=false", "commit", "-q", "-m", "change " + file);
    }
}
