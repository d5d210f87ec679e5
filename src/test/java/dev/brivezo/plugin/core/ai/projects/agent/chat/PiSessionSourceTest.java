/*
 * Checks PiSessionSource against JSON-lines session files kept under a sessions root, with one
 * folder per working directory. Each test writes files with the write helper, builds a source over
 * the root, and reads the files back through list and history. The session header line gives the
 * id and the working directory. The listed title matches the first user message's text. A file
 * with no user message is left out of the list altogether.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PiSessionSourceTest {

    @TempDir
    Path home;

    @Test
    void aSessionFileIsListedUnderItsHeadersFolderAndReplaysItsTurn() throws IOException {
        // This path is never created on disk. Only its string goes into the header's cwd field, so
        // the listed working directory can only have come from the header.
        Path project = home.resolve("work/demo-app");
        Path sessions = home.resolve(".pi/agent/sessions");
        // Pi writes the folder with "/" as "-", so "demo-app" could not be read back from it.
        write(sessions.resolve("--work-demo-app--/2026-01-02T03-04-05-000Z_abc.jsonl"),
                "{\"type\":\"session\",\"version\":3,\"id\":\"abc\",\"timestamp\":\"2026-01-02T03:04:05Z\",\"cwd\":\""
                        + project + "\"}",
                "{\"type\":\"message\",\"id\":\"1\",\"timestamp\":\"2026-01-02T03:04:06Z\",\"message\":"
                        + "{\"role\":\"user\",\"content\":[{\"type\":\"text\",\"text\":\"Explain the build\"}]}}",
                "{\"type\":\"message\",\"id\":\"2\",\"timestamp\":\"2026-01-02T03:04:07Z\",\"message\":"
                        + "{\"role\":\"assistant\",\"content\":[{\"type\":\"toolCall\",\"id\":\"t1\",\"name\":\"read\","
                        + "\"arguments\":{\"path\":\"build.sh\"}}],\"stopReason\":\"toolUse\"}}",
                "{\"type\":\"message\",\"id\":\"3\",\"timestamp\":\"2026-01-02T03:04:08Z\",\"message\":"
                        + "{\"role\":\"toolResult\",\"toolCallId\":\"t1\",\"content\":[{\"type\":\"text\",\"text\":\"echo hi\"}],"
                        + "\"isError\":false}}",
                "{\"type\":\"message\",\"id\":\"4\",\"timestamp\":\"2026-01-02T03:04:09Z\",\"message\":"
                        + "{\"role\":\"assistant\",\"content\":[{\"type\":\"text\",\"text\":\"It prints hi.\"}],"
                        + "\"stopReason\":\"stop\"}}");
        // The source is rooted at the sessions folder itself, not at the home folder above it.
        PiSessionSource source = new PiSessionSource(sessions);

        // The filter accepts every candidate, so whatever is listed shows only what the source
        // itself keeps or drops.
        List<ForeignSession> found = source.list(_ -> true);

        assertEquals(1, found.size());
        ForeignSession session = found.getFirst();
        assertEquals("abc", session.getId());
        // This compares equal to the Path built above, which is the value parsed from cwd and not
        // from the dashed folder name.
        assertEquals(project, session.getWorkingDirectory());
        assertEquals("Explain the build", session.getTitle());
        // history replays the same file as AgentEvents, with the user's text first. The tool's
        // output "echo hi" comes from the toolResult entry's text content. The final answer is
        // checked with contains, because a reply may arrive split over several MessageChunk
        // events.
        List<AgentEvent> events = source.history(session);
        assertEquals("Explain the build", assertInstanceOf(AgentEvent.UserMessage.class, events.getFirst()).text());
        assertTrue(events.stream().anyMatch(e -> e instanceof AgentEvent.ToolResult r && r.output().equals("echo hi")));
        assertTrue(events.stream().anyMatch(e -> e instanceof AgentEvent.MessageChunk m && m.text().contains("hi.")));
    }

    @Test
    void aSessionNothingWasAskedInIsNotListed() throws IOException {
        // Here the root is a plain "sessions" folder, so listing does not depend on the .pi/agent
        // layout used in the first test.
        Path sessions = home.resolve("sessions");
        // There is only a header and a model_change entry and no message line, so nothing was
        // asked and there is no title to show.
        write(sessions.resolve("--x--/s.jsonl"),
                "{\"type\":\"session\",\"id\":\"s\",\"cwd\":\"" + home + "\"}",
                "{\"type\":\"model_change\",\"id\":\"1\"}");

        assertTrue(new PiSessionSource(sessions).list(_ -> true).isEmpty());
    }

    /**
     * Creates missing parent folders, then writes the lines joined by newlines plus a trailing
     * newline, so every record, the last included, ends with a line break. An existing file is
     * replaced.
     */
    static void write(Path file, String... lines) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n", lines) + "\n");
    }
}
