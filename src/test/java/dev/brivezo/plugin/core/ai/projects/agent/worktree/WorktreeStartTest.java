/*
 * Runs WorktreeStart on a temporary git repository through an AgentWindowContext with a stub host.
 * The repository has an ignored file named in .worktreeinclude, and the project has a setup
 * command. One test starts a fresh agent, which must get its own branch, the copied file and one
 * approved run of the setup. The other calls the start off right after creation, which must leave
 * no worktree behind.
 */
package dev.brivezo.plugin.core.ai.projects.agent.worktree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowContext;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;
import dev.brivezo.plugin.core.ai.projects.store.ProjectPaths;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WorktreeStart through a context like the chat window's, on a temporary repository. */
class WorktreeStartTest {

    @TempDir
    Path temp;
    Path repo;
    AgentDefinition agent;
    AgentWindowContext context;
    /**
     * Records each setup command the host was asked about; the stub below reports a command as
     * approved only once this list has an entry.
     */
    final List<String> asked = new ArrayList<>();

    @BeforeEach
    void project() throws IOException {
        repo = Files.createDirectories(temp.resolve("repo")).toRealPath();
        GitWorktrees.git(GitWorktrees.IDENTITY, repo, "init", "-q", "-b", "main");
        Files.writeString(repo.resolve(".gitignore"), "secret.env\n");
        Files.writeString(repo.resolve(".worktreeinclude"), "secret.env\n");
        GitWorktrees.git(GitWorktrees.IDENTITY, repo, "add", ".");
        GitWorktrees.git(GitWorktrees.IDENTITY, repo, "-c", "commit.gpgsign=false", "commit", "-q", "-m", "start");
        // Written only after the commit and ignored by git, so this file reaches the worktree only
        // by being copied, not through checkout.
        Files.writeString(repo.resolve("secret.env"), "KEY=1\n");

        agent = new AgentDefinition();
        agent.setId("a1");
        agent.setName("Ada");
        agent.setOwnWorktree(true);
        AiProject project = new AiProject();
        project.setId("p1");
        project.setRoot(repo.toString());
        // The command writes setup.txt in the folder it runs in, which the first test reads back
        // from the worktree.
        project.setWorktreeSetup("echo set up > setup.txt");
        project.getAgents().add(agent);
        ProjectStore store = ProjectStore.create(ProjectPaths.of(repo, ProjectStorageMode.COMMANDER_PRIVATE, "p1",
                temp.resolve("home")), project);
        // Approves the setup once, as the desktop does after asking the user.
        context = new AgentWindowContext(agent, new AgentWindowHost() {
            @Override public void statusChanged(String agentId, AgentStatus status) { }
            @Override public void attentionRequested(String agentId, String message) { }
            @Override public void sessionUpdated(String agentId) { }
            // False until askWorktreeSetup has run once, so the first start has to ask, and any
            // later check finds the command approved.
            @Override public boolean worktreeSetupApproved(String command) { return !asked.isEmpty(); }
            @Override public WorktreeSetup.Decision askWorktreeSetup(String agentId, String command, Path folder) {
                asked.add(command);
                return WorktreeSetup.Decision.ALLOWED;
            }
        }, store, null, null);
    }

    @Test
    void freshAgentGetsItsWorktreeSetUpOnItsBranch() throws IOException {
        assertEquals(WorktreeStart.Need.NONE, WorktreeStart.need(context, false)); // a resumed conversation stays
        // For a fresh conversation, an agent marked setOwnWorktree(true) with no worktree yet
        // needs CREATE.
        assertEquals(WorktreeStart.Need.CREATE, WorktreeStart.need(context, true));

        // The supplier answering false means the start is never called off, and the callback
        // ignores progress messages.
        WorktreeStart.Result result = WorktreeStart.run(context, WorktreeStart.Need.CREATE, false, () -> false,
                (message, error) -> { });

        assertEquals(WorktreeStart.Kind.READY, result.kind(), result.message());
        Path folder = AgentWorktrees.folder(agent, repo);
        // The branch name comes from the agent's name, lowercased after agent/.
        assertEquals("agent/ada", agent.getWorktreeBranch());
        assertEquals("agent/ada", GitWorktrees.git(GitWorktrees.IDENTITY, folder, "branch", "--show-current"));
        // The worktree's starting branch is recorded as the repository's current branch, main.
        assertEquals("main", agent.getWorktreeStartBranch());
        assertEquals("KEY=1\n", Files.readString(folder.resolve("secret.env")));
        assertEquals("set up", Files.readString(folder.resolve("setup.txt")).strip());
        assertEquals(List.of("echo set up > setup.txt"), asked);
        assertTrue(agent.isWorktreeReady());
        // Once the worktree is marked ready, a fresh start needs nothing more.
        assertEquals(WorktreeStart.Need.NONE, WorktreeStart.need(context, true));
    }

    @Test
    void startCalledOffRightAfterCreationLeavesNoWorktree() throws IOException {
        // A supplier answering true calls the start off as soon as the worktree has been made.
        WorktreeStart.Result result = WorktreeStart.run(context, WorktreeStart.Need.CREATE, false, () -> true,
                (message, error) -> { });

        assertEquals(WorktreeStart.Kind.CALLED_OFF, result.kind());
        // The worktree is undone: the agent keeps no path, and git lists only the main checkout.
        assertNull(agent.getWorktree());
        assertEquals(1, GitWorktrees.list(repo).size());
    }
}
