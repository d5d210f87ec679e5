/*
 * Builds a git repository with one commit and adds two agent worktrees, of which only one is
 * claimed by an agent definition. It then checks that WorktreeList.rows reports both, counts the
 * claimed one's uncommitted files, and flags the other as an orphan. Removing the orphan must
 * leave one row on the next listing.
 */
package dev.brivezo.plugin.core.ai.projects.agent.worktree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorktreeListTest {

    @TempDir
    Path temp;

    @Test
    void dashboardNamesTheOwnerAndCountsUncommittedFiles() throws IOException {
        Path repo = temp.toRealPath();
        GitWorktrees.git(repo, "init", "-q", "-b", "main");
        Files.writeString(repo.resolve("a.txt"), "one\n");
        GitWorktrees.git(repo, "add", "a.txt");
        // Worktrees need a commit on main to branch from; signing is turned off and
        // GitWorktrees.IDENTITY is passed as the committer.
        GitWorktrees.git(GitWorktrees.IDENTITY, repo, "-c", "commit.gpgsign=false", "commit", "-q", "-m", "one");
        AgentWorktrees.Worktree made = AgentWorktrees.create(repo, repo, "Ada");
        AgentWorktrees.create(repo, repo, "Gone"); // its agent was deleted: an orphan
        // One new untracked file in the claimed worktree is what makes its uncommitted count 1
        // below.
        Files.writeString(made.folder().resolve("b.txt"), "new\n");
        AgentDefinition ada = new AgentDefinition();
        ada.setId("a1");
        ada.setName("Ada");
        // Only this definition is passed to rows, so the second worktree has no owner.
        ada.setWorktree(AgentWorktrees.stored(made.folder(), repo));

        List<WorktreeList.Row> rows = WorktreeList.rows(repo, List.of(ada));

        assertEquals(2, rows.size());
        WorktreeList.Row own = rows.get(0);
        assertEquals("Ada", own.agentName());
        assertEquals(WorktreeList.Kind.OWN, own.kind());
        assertEquals(1, own.uncommitted());
        assertTrue(rows.get(1).orphan() && rows.get(1).kind() == WorktreeList.Kind.OWN);
        assertEquals(AgentWorktrees.Result.DONE, WorktreeList.remove(rows.get(1)).result());
        assertEquals(1, WorktreeList.rows(repo, List.of(ada)).size());
    }
}
