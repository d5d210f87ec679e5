/*
 * Checks that a worktree setup approval saved through WorktreePreferences into a settings file is
 * read back by a new instance. It holds only for the same project and the same command.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.WorktreeSetup;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorktreePreferencesTest {

    @TempDir
    Path temp;

    @Test
    void setupApprovalIsRememberedPerProject() {
        Path file = temp.resolve("settings.json");
        String command = WorktreeSetup.command("  npm ci \n");
        // This instance is dropped at once; the later one sees the approval only because the
        // settings write their file on each set.
        new WorktreePreferences(new BrivezoSettings(file)).approve("p1", WorktreeSetup.hash(command));

        // read back from the settings file, as after a restart
        var approvals = new WorktreePreferences(new BrivezoSettings(file));
        // Approved with command("npm ci") although the hash came from "  npm ci \n", so
        // surrounding whitespace does not change the match.
        assertTrue(WorktreeSetup.approved(approvals, "p1", WorktreeSetup.command("npm ci")));
        // The same command is not approved for another project.
        assertFalse(WorktreeSetup.approved(approvals, "p2", command));
        assertFalse(WorktreeSetup.approved(approvals, "p1", "npm install"));
    }
}
