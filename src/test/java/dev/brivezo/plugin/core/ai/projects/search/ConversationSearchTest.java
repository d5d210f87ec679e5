/*
 * Checks ConversationSearch over a TranscriptStore in a temporary folder. catchUp indexes the
 * transcripts of the given entries and returns how many conversations it added, updated or
 * removed. search turns query text into matching conversations, and snippets marks the matched
 * words in a hit's messages. Each test writes conversations as JSON lines, catches up, then
 * searches; the index folder sits beside the records and is closed after each test.
 */
package dev.brivezo.plugin.core.ai.projects.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.agent.chat.AgentEvent;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationEntry;
import dev.brivezo.plugin.core.ai.projects.store.Json;
import dev.brivezo.plugin.core.ai.projects.store.ProjectPaths;
import dev.brivezo.plugin.core.ai.projects.store.TranscriptStore;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConversationSearchTest {

    @TempDir
    Path temp;

    private TranscriptStore transcripts;
    private ConversationSearch search;

    @BeforeEach
    void open() {
        transcripts = new TranscriptStore(ProjectPaths.elsewhere(temp, temp.resolve("records")));
        search = new ConversationSearch(temp.resolve("index"), transcripts);
    }

    @AfterEach
    void close() {
        search.close();
    }

    /** A conversation of one prompt and its reply, written as the chat window writes it. */
    private ConversationEntry conversation(String id, String agent, String prompt, String reply) {
        Instant at = Instant.now();
        // A transcript is a user message, a reply chunk and a turn end, each a JSON line, joined
        // by newlines and ended with one.
        transcripts.writeConversation(id, String.join("\n",
                Json.toJsonLine(new AgentEvent.UserMessage(prompt, List.of(), at)),
                Json.toJsonLine(new AgentEvent.MessageChunk(reply, at)),
                Json.toJsonLine(new AgentEvent.TurnEnded(false, null, null, null, at))) + "\n");
        ConversationEntry entry = ConversationEntry.begin(id);
        entry.setAgentName(agent);
        // Records one prompt; catchesUpWhenATranscriptGrows raises it to 2 alongside the prompt it
        // appends.
        entry.setPrompts(1);
        return entry;
    }

    private List<String> found(String text, List<ConversationEntry> entries) throws Exception {
        // Searches with UTC and today's date, the zone and day used for date terms, and keeps only
        // conversation ids in the order returned.
        return search.search(text, entries, ZoneOffset.UTC, LocalDate.now()).conversations().stream()
                .map(SearchHits.Conversation::conversationId).toList();
    }

    @Test
    void findsAWordOfAReplyAndMarksItInTheSnippet() throws Exception {
        List<ConversationEntry> entries = List.of(
                conversation("c1", "Ann", "Fix the build", "The gizmo module was missing a semicolon."),
                conversation("c2", "Bob", "Write the notes", "Done, the notes are in NOTES.md."));
        // Both conversations are new, so catchUp reports 2.
        assertEquals(2, search.catchUp(entries));

        SearchHits hits = search.search("gizmo", entries, ZoneOffset.UTC, LocalDate.now());
        assertEquals(List.of("c1"), hits.conversations().stream().map(SearchHits.Conversation::conversationId).toList());
        SearchHits.Conversation hit = hits.conversations().getFirst();
        // The match is in the reply to the first prompt, so the best message's prompt number is 1.
        assertEquals(1, hit.bestMessage().prompt());

        Map<Integer, Snippet> snippets = search.snippets(hits, hit);
        // Snippets are keyed by message sequence number, and the best message's seq picks its
        // snippet. A span's start and end cut the matched word out of the snippet text.
        Snippet snippet = snippets.get(hit.bestMessage().seq());
        Snippet.Span span = snippet.spans().getFirst();
        assertEquals("gizmo", snippet.text().substring(span.start(), span.end()));
    }

    @Test
    void agentFilterAndExclusionNarrowTheConversations() throws Exception {
        List<ConversationEntry> entries = List.of(
                conversation("c1", "Ann", "Run the build", "The build passed."),
                conversation("c2", "Bob", "Run the build again", "The build is flaky today."));
        search.catchUp(entries);

        assertEquals(2, found("build", entries).size());
        // agent:ann keeps only c1, whose entry has agent name Ann in another case; -flaky removes
        // c2, whose reply contains flaky.
        assertEquals(List.of("c1"), found("agent:ann build", entries));
        assertEquals(List.of("c1"), found("build -flaky", entries));
    }

    @Test
    void catchesUpWhenATranscriptGrows() throws Exception {
        ConversationEntry entry = conversation("c1", "Ann", "Hello", "Hi there.");
        search.catchUp(List.of(entry));
        // Before the transcript grows, teapot appears nowhere in it.
        assertTrue(found("teapot", List.of(entry)).isEmpty());

        Instant at = Instant.now();
        // Rewrites c1 as its old text plus a second user message, then counts it as two prompts.
        transcripts.writeConversation("c1", transcripts.readConversation("c1")
                + Json.toJsonLine(new AgentEvent.UserMessage("Describe the teapot", List.of(), at)) + "\n");
        entry.setPrompts(2);

        // Only c1 changed, so catchUp updates one conversation and the new word is found.
        assertEquals(1, search.catchUp(List.of(entry)));
        assertEquals(List.of("c1"), found("teapot", List.of(entry)));
        // Dropped from the history, dropped from the index.
        assertEquals(1, search.catchUp(List.of()));
    }
}
