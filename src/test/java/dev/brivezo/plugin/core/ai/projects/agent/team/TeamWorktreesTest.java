/*
 * Sets up a real git repository with one commit on main. It checks that a teammate's worktree is
 * cut from the lead's folder with the lead's uncommitted change in it, and that leftover files get
 * committed. Retiring removes the folder and deletes the branch only when the lead's folder
 * already has the branch's work; otherwise the branch is kept and a note says why.
 */
package dev.brivezo.plugin.core.ai.projects.agent.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.agent.worktree.GitWorktrees;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamWorktreesTest {

    @TempDir
    Path temp;
    Path repo;

    @BeforeEach
    void repository() throws IOException {
        repo = temp.toRealPath();
        GitWorktrees.git(repo, "init", "-q", "-b", "main");
        Files.writeString(repo.resolve("a.txt"), "one\n");
        GitWorktrees.git(repo, "add", "a.txt");
        // Signing is turned off for this commit, so it does not depend on the machine's git
        // settings.
        GitWorktrees.git(GitWorktrees.IDENTITY, repo, "-c", "commit.gpgsign=false", "commit", "-q", "-m", "one");
    }

    @Test
    void teammateStartsFromTheLeadsFolderAndRetiresOnceItsWorkIsIn() throws IOException {
        Files.writeString(repo.resolve("a.txt"), "one, changed\n"); // the lead's work, not committed

        // The branch is built from the lead's and the teammate's names, lowercased: Lead and API
        // give team/lead/api.
        TeamWorktrees.Worktree made = TeamWorktrees.create(repo, repo, "Lead", "API");

        assertEquals("team/lead/api", made.branch());
        // The lead's uncommitted change to a.txt was carried into the new working directory, and
        // uncommitted() reports that.
        assertTrue(made.uncommitted());
        assertEquals("one, changed\n", Files.readString(made.workingDirectory().resolve("a.txt")));
        Files.writeString(made.workingDirectory().resolve("b.txt"), "api\n");
        // Only the new b.txt is listed, not the carried-over a.txt.
        assertEquals(List.of("b.txt"), TeamWorktrees.commitLeftovers(made.folder(), "API"));
        // Writing the same b.txt into the lead's folder is what retire takes as the work having
        // been brought in.
        Files.writeString(repo.resolve("b.txt"), "api\n"); // the lead brought it in

        TeamWorktrees.Retired retired = TeamWorktrees.retire(made.folder(), made.branch());

        assertTrue(retired.branchDeleted());
        assertEquals(Boolean.TRUE, retired.broughtIn());
        assertFalse(Files.exists(made.folder()));
        assertFalse(GitWorktrees.branchExists(repo, made.branch()));
    }

    @Test
    void workNotBroughtInKeepsTheBranch() throws IOException {
        TeamWorktrees.Worktree made = TeamWorktrees.create(repo, repo, "Lead", "API");
        Files.writeString(made.workingDirectory().resolve("b.txt"), "api\n");
        TeamWorktrees.commitLeftovers(made.folder(), "API");

        TeamWorktrees.Retired retired = TeamWorktrees.retire(made.folder(), made.branch());

        // Here b.txt exists only on the branch, so retire keeps the branch, reports broughtIn as
        // FALSE, and its note counts the differing files.
        assertFalse(retired.branchDeleted());
        assertEquals(Boolean.FALSE, retired.broughtIn());
        assertTrue(retired.note().startsWith("Branch team/lead/api was kept: 1 of its files differ"), retired.note());
        assertTrue(GitWorktrees.branchExists(repo, made.branch()));
    }
}
