package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates the events of a transcript imported from another agent.
 *
 * <p>The importers walk each provider's logs and feed this class an event
 * stream: tool calls become call-and-result cards, assistant replies are
 * merged into chunks, and each turn is closed by one
 * {@link AgentEvent.TurnEnded}.</p>
 */
final class ImportedHistory {

    /** Keeps rebuilt tool cards readable. */
    static final int OUTPUT_LIMIT = 4_000;

    private final List<AgentEvent> events = new ArrayList<>();
    private final SuggestedPrompt suggestions = new SuggestedPrompt();
    private boolean turnOpen;
    private boolean replying;
    private List<String> suggestion = List.of();
    private Instant last;

    /** A submitted prompt. Any open turn is closed first, cleanly. */
    void user(String text, Instant at) {
        if (text == null || text.isBlank()) {
            return;
        }
        endTurn(false, null, null);
        seen(at);
        suggestion = List.of();
        events.add(new AgentEvent.UserMessage(text.strip(), List.of(), at));
        turnOpen = true;
    }

    /** An assistant reply chunk in file order. */
    void reply(String text, Instant at) {
        if (text == null || text.isBlank()) {
            return;
        }
        seen(at);
        String piece = replying ? "\n\n" + text.strip() : text.strip();
        replying = true;
        add(new AgentEvent.MessageChunk(suggestions.feed(piece), at));
    }

    void thought(String text, Instant at) {
        if (text == null || text.isBlank()) {
            return;
        }
        endReply();
        seen(at);
        events.add(new AgentEvent.ThoughtChunk(text));
    }

    void toolCall(String id, String name, String title, String detail, Instant at) {
        endReply();
        seen(at);
        events.add(new AgentEvent.ToolCall(id, null, name == null ? "tool" : name,
                title == null ? "" : title, detail == null ? "" : detail));
    }

    void toolResult(String id, boolean error, String output, Instant at) {
        endReply();
        seen(at);
        events.add(new AgentEvent.ToolResult(id, error,
                ClaudeStreamTranslator.limit(output == null ? "" : output, OUTPUT_LIMIT)));
    }

    /** A turn completion with its error state, message and duration. */
    void turnEnded(boolean error, String message, Long durationMs, Instant at) {
        seen(at);
        endTurn(error, message, durationMs);
    }

    void notice(String text) {
        endReply();
        events.add(new AgentEvent.Notice(text, false));
    }

    List<AgentEvent> events() {
        endTurn(false, null, null);
        if (!suggestion.isEmpty()) {
            events.add(AgentEvent.Suggestion.of(suggestion));
            suggestion = List.of();
        }
        return List.copyOf(events);
    }

    private void endReply() {
        if (!replying) {
            return;
        }
        add(new AgentEvent.MessageChunk(suggestions.flush()));
        List<String> offered = suggestions.take();
        if (!offered.isEmpty()) {
            suggestion = offered;
        }
        if (!events.isEmpty() && events.getLast() instanceof AgentEvent.MessageChunk(
                String text, Instant chunkAt)) {
            String trimmed = text.stripTrailing();
            if (trimmed.isEmpty()) {
                events.removeLast();
            } else {
                events.set(events.size() - 1, new AgentEvent.MessageChunk(trimmed, chunkAt));
            }
        }
        replying = false;
    }

    private void endTurn(boolean error, String message, Long durationMs) {
        endReply();
        if (turnOpen) {
            events.add(new AgentEvent.TurnEnded(error, message, null, durationMs, last));
            turnOpen = false;
        }
    }

    /** Lets a turn that ends without a completion event borrow the latest time seen. */
    private void seen(Instant at) {
        if (at != null) {
            last = at;
        }
    }

    /** Merges adjacent reply chunks into one row. */
    private void add(AgentEvent.MessageChunk chunk) {
        if (chunk.text().isEmpty()) {
            return;
        }
        if (!events.isEmpty() && events.getLast() instanceof AgentEvent.MessageChunk before) {
            events.set(events.size() - 1, before.join(chunk));
        } else {
            events.add(chunk);
        }
    }
}
