/*
 * Checks that ClaudeCodeSessionSource, reading JSONL session files under a projects folder, lists
 * a session under the folder named by a later relocated record rather than the cwd it began in,
 * and reports that folder as its working directory.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClaudeCodeSessionSourceTest {

    @TempDir
    Path home;

    /** A conversation begun in another folder and later relocated to the wanted one is listed there. */
    @Test
    void aSessionRelocatedIntoTheWantedFolderIsListed() throws IOException {
        Path wanted = home.resolve("work/app");
        Path file = Files.createDirectories(home.resolve("projects/-old-app")).resolve("s1.jsonl");
        // The first record gives the old cwd; the second, of type relocated, moves the session to
        // wanted.
        Files.writeString(file, "{\"type\":\"user\",\"cwd\":\"" + home.resolve("old/app") + "\",\"uuid\":\"u1\","
                + "\"message\":{\"role\":\"user\",\"content\":\"Explain the build\"}}\n"
                + "{\"type\":\"relocated\",\"relocatedCwd\":\"" + wanted + "\"}\n");

        // The filter accepts only wanted, so the session is listed only if its relocation is
        // honoured.
        List<ForeignSession> found = new ClaudeCodeSessionSource(home.resolve("projects")).list(wanted::equals);

        // The id is the file's name without .jsonl.
        assertEquals(List.of("s1"), found.stream().map(ForeignSession::getId).toList());
        assertEquals(wanted, found.getFirst().getWorkingDirectory());
    }
}
