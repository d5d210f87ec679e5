/*
 * Exercises TurnChanges on real git repositories made in a temporary folder, and skips each test
 * when git is not available. Every test keeps the same order: take a snapshot and wait on it, edit
 * files, call changesSince with that snapshot's future to get a FilesChanged event, call
 * planRestore over the events, then restore the plan. close runs in a finally block. Reported
 * paths are relative to the repository root, statuses are the letters A, M and D, and files passed
 * in as the agent's own are flagged with isAgent.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TurnChangesTest {

    @TempDir
    Path dir;

    /** A turn adds, changes and deletes a file in a git project; the row lists all three and restore undoes them. */
    @Test
    void seesATurnsChangesAndPutsThemBack() throws Exception {
        // assumeTrue marks the test as skipped, not failed, on a machine without git.
        assumeTrue(TurnChanges.gitAvailable());
        Path project = Files.createDirectories(dir.resolve("project"));
        git(project, "init", "--quiet");
        Files.writeString(project.resolve("kept.txt"), "one\n");
        Files.writeString(project.resolve("gone.txt"), "bye\n");
        git(project, "add", "--all");
        // The identity is passed with -c so the commit works without any git configuration on the
        // machine.
        git(project, "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "--quiet", "-m", "start");
        // The plug-in's own folder never counts as a change.
        Files.createDirectories(project.resolve(".brivezo/worktrees/x"));
        // This untracked file lies inside the .brivezo folder and must not appear; the expected
        // map below holds only three paths.
        Files.writeString(project.resolve(".brivezo/worktrees/x/note.txt"), "mine\n");

        // The second argument is a state folder outside the project, and each test gives its own.
        TurnChanges changes = new TurnChanges(project, dir.resolve("state"));
        try {
            CompletableFuture<String> before = changes.snapshot();
            before.get();   // the snapshot is taken on a worker: let it finish before the "turn" edits
            Files.writeString(project.resolve("kept.txt"), "one\ntwo\n");
            Files.delete(project.resolve("gone.txt"));
            Files.writeString(project.resolve("new.txt"), "hello\n");

            // The list names the files the agent reports it wrote. Only new.txt is in it, so only
            // that file comes back flagged as the agent's.
            AgentEvent.FilesChanged event = changes.changesSince(before, List.of(project.resolve("new.txt"))).get();
            assertNotNull(event);
            Map<String, String> statuses = new TreeMap<>();
            event.getFiles().forEach(file -> statuses.put(file.getPath(), file.getStatus()));
            // Statuses are keyed by path, so the order of files inside the event does not affect
            // the comparison.
            assertEquals(Map.of("gone.txt", "D", "kept.txt", "M", "new.txt", "A"), statuses);
            assertEquals(true, event.getFiles().stream().filter(f -> f.getPath().equals("new.txt")).findFirst().orElseThrow().isAgent());

            // planRestore takes a list of events, so several turns can be undone with one plan.
            TurnChanges.Restore plan = changes.planRestore(List.of(event)).get();
            changes.restore(plan, false).get();
            // kept.txt gets back its committed content, gone.txt is recreated, and new.txt is
            // removed.
            assertEquals("one\n", Files.readString(project.resolve("kept.txt")));
            assertEquals("bye\n", Files.readString(project.resolve("gone.txt")));
            assertFalse(Files.exists(project.resolve("new.txt")));
        } finally {
            changes.close();
        }
    }

    /** A files-changed row's "put back" of one file leaves the turn's other file as the agent left it. */
    @Test
    void putsBackOneFileOfATurn() throws Exception {
        assumeTrue(TurnChanges.gitAvailable());
        Path project = Files.createDirectories(dir.resolve("one"));
        // Nothing is committed in this repository, yet the snapshot still records a.txt, because
        // the restore below brings back "a\n".
        git(project, "init", "--quiet");
        Files.writeString(project.resolve("a.txt"), "a\n");
        Files.writeString(project.resolve("b.txt"), "b\n");
        TurnChanges changes = new TurnChanges(project, dir.resolve("state-one"));
        try {
            CompletableFuture<String> before = changes.snapshot();
            before.get();
            Files.writeString(project.resolve("a.txt"), "a2\n");
            Files.writeString(project.resolve("b.txt"), "b2\n");
            // An empty list means no file is flagged as the agent's.
            AgentEvent.FilesChanged event = changes.changesSince(before, List.of()).get();

            // only("a.txt") narrows the plan to that single path, so b.txt keeps the turn's edit
            // "b2\n".
            changes.restore(changes.planRestore(List.of(event)).get().only("a.txt"), false).get();
            assertEquals("a\n", Files.readString(project.resolve("a.txt")));
            assertEquals("b2\n", Files.readString(project.resolve("b.txt")));
        } finally {
            changes.close();
        }
    }

    /** A folder inside a larger repository: a change elsewhere in it is not the turn's, and putting back stops at the folder. */
    @Test
    void seesOnlyTheFolderOfALargerRepository() throws Exception {
        assumeTrue(TurnChanges.gitAvailable());
        Path repository = Files.createDirectories(dir.resolve("repository"));
        Path folder = Files.createDirectories(repository.resolve("app"));
        git(repository, "init", "--quiet");
        Files.writeString(repository.resolve("other.txt"), "other\n");
        git(repository, "add", "--all");
        git(repository, "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "--quiet", "-m", "start");
        // TurnChanges is rooted at the subfolder app, while the git repository starts one level
        // higher.
        TurnChanges changes = new TurnChanges(folder, dir.resolve("state-app"));
        try {
            CompletableFuture<String> before = changes.snapshot();
            before.get();
            Files.writeString(folder.resolve("a.txt"), "a\n");
            // This edit to a committed file outside app must not be reported as part of the turn.
            Files.writeString(repository.resolve("other.txt"), "changed elsewhere\n");

            AgentEvent.FilesChanged event = changes.changesSince(before, List.of()).get();
            // The path is given relative to the repository root, so it reads "app/a.txt" and not
            // "a.txt".
            assertEquals(List.of("app/a.txt"), event.getFiles().stream().map(AgentEvent.ChangedFile::getPath).toList());
            // Undoing the turn deletes a.txt but leaves the folder app in place, even though it is
            // now empty.
            changes.restore(changes.planRestore(List.of(event)).get(), false).get();
            assertFalse(Files.exists(folder.resolve("a.txt")));
            assertTrue(Files.isDirectory(folder));
        } finally {
            changes.close();
        }
    }

    /**
     * Runs the given git arguments in the folder through TurnChanges.run, passing an empty map and
     * the values 30 and 1 << 20.
     */
    static void git(Path folder, String... args) throws Exception {
        TurnChanges.run(folder, Map.of(), 30, 1 << 20, args);
    }
}
