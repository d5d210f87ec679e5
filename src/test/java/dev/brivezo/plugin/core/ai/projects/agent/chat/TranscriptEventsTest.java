/*
 * Reads a transcript of JSON lines written with Json.toJsonLine back into AgentEvents through
 * TranscriptEvents.events. The cost given to each TurnEnded is a running total, and the read-back
 * events carry each turn's share as turnCostUsd. Attachments and timestamps of user messages
 * survive the round trip.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class TranscriptEventsTest {

    @Test
    void eventsReadBackWithEachTurnsShareOfTheRunningCost() {
        // One fixed instant stamps every event, so the read-back time can be compared exactly.
        Instant at = Instant.parse("2025-01-02T03:04:05Z");
        // The third line is broken JSON. It is skipped, so four lines give three events, and the
        // running total still pairs 0.75 with the previous 0.25 to give 0.5.
        String transcript = String.join("\n",
                Json.toJsonLine(new AgentEvent.UserMessage("fix it", List.of(
                        new AgentEvent.Attachment(AgentEvent.Attachment.Kind.IMAGE, "shot.png", "/tmp/shot.png")), at)),
                Json.toJsonLine(new AgentEvent.TurnEnded(false, null, 0.25, 10L, at)),
                "{\"type\":\"turnEnded\",broken",
                Json.toJsonLine(new AgentEvent.TurnEnded(false, null, 0.75, 10L, at)));

        List<AgentEvent> events = TranscriptEvents.events(transcript);

        assertEquals(3, events.size());
        AgentEvent.UserMessage prompt = assertInstanceOf(AgentEvent.UserMessage.class, events.get(0));
        assertEquals(at, prompt.at());
        assertEquals("shot.png", prompt.attachments().getFirst().name());
        assertEquals(0.25, ((AgentEvent.TurnEnded) events.get(1)).turnCostUsd());
        // 0.75 minus the preceding total 0.25 gives this turn's 0.5.
        assertEquals(0.5, ((AgentEvent.TurnEnded) events.get(2)).turnCostUsd());
    }

    @Test
    void aRunningCostThatFellStartsCountingAfresh() {
        // The total fell from 2.0 to 0.5, so it is taken as a fresh count and the turn's share is
        // the whole 0.5 rather than a negative difference.
        assertEquals(0.5, AgentEvent.TurnEnded.costBetween(2.0, 0.5));
    }
}
