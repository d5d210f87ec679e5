/*
 * Turns a transcript of one JSON object per line into AgentEvent values, in order. Blank lines,
 * lines not starting with "{" and lines that fail to parse are skipped, so a damaged transcript
 * still yields its readable events. For turn-end events that lack a per-turn cost, that cost is
 * filled in from the previous running total. Both public methods parse the whole transcript again
 * on each call.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Rebuilds normalized events from a Brivezo-authored local JSON transcript. */
public final class TranscriptEvents {

    private TranscriptEvents() { }

    static List<AgentEvent> parse(String transcript) {
        var events = new ArrayList<AgentEvent>();
        // Running cumulative cost from the last costed turn end, starting at 0. For example,
        // totals of 0.10 and then 0.25 make costBetween get (0, 0.10) and then (0.10, 0.25).
        double lastCost = 0;
        for (String line : transcript.split("\n")) {
            if (line.isBlank() || !line.startsWith("{")) { continue; }
            try {
                AgentEvent event = Json.fromJson(line, AgentEvent.class);
                if (event instanceof AgentEvent.TurnEnded turn && turn.costUsd() != null && turn.costUsd() > 0) {
                    if (turn.turnCostUsd() == null) {
                        event = turn.turnCost(AgentEvent.TurnEnded.costBetween(lastCost, turn.costUsd()));
                    }
                    // Updated even when the turn already had its own cost, so the next turn counts
                    // from the latest total; turns with a null or zero total leave it unchanged.
                    lastCost = turn.costUsd();
                }
                if (event != null) { events.add(event); }
            } catch (IOException ignored) {
                // Keep even a damaged transcript usable.
            }
        }
        return events;
    }

    /** All events of the transcript. */
    public static List<AgentEvent> events(String transcript) {
        return parse(transcript);
    }

    /** Only the user's prompts of the transcript. */
    public static List<AgentEvent.UserMessage> prompts(String transcript) {
        return parse(transcript).stream()
                .filter(AgentEvent.UserMessage.class::isInstance)
                .map(AgentEvent.UserMessage.class::cast)
                .toList();
    }
}
