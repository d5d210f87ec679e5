package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.runtime.ConversationEntry;
import dev.brivezo.plugin.core.ai.projects.runtime.ModelSpend;
import dev.brivezo.plugin.core.ai.projects.runtime.SessionRecord;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;

/**
 * Picks a transcript that predates the structured conversation store apart into
 * its conversations, one stored entry each.
 */
final class LegacyTranscript {

    /** The notice printed when a new conversation starts. */
    private static final String NEW_CONVERSATION = "New conversation.";

    /** The start of the notice printed when the last conversation couldn't be resumed. */
    private static final String RESUME_FAILED = "The previous conversation could not be resumed";

    /** The longest a fallback title may run before it is cut off. */
    static final int TITLE_CHARS = 120;

    private LegacyTranscript() {
    }

    /** One recovered conversation. */
    @Getter
    static final class Piece {
        /** Catalogue metadata, its id minted fresh. */
        private final ConversationEntry entry;
        /** The slice of the original transcript it came from, verbatim. */
        private final String text;

        Piece(ConversationEntry entry, String text) {
            this.entry = entry;
            this.text = text;
        }
    }

    /**
     * Splits the transcript into its conversations.
     *
     * <p>A "New conversation." notice and a session start with an id other than the current
     * conversation's both open a fresh one. A conversation that never sent a prompt contributes
     * no {@link Piece}, except the last one.</p>
     *
     * @param record  the live session's record, whose conversation id and cost belong to the last
     *                conversation; {@code null} when there is none
     */
    static List<Piece> split(String transcript, SessionRecord record) {
        List<Building> built = new ArrayList<>();
        Building at = new Building();
        built.add(at);

        for (String line : transcript.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            AgentEvent event = parse(line);

            if (event instanceof AgentEvent.Notice n && NEW_CONVERSATION.equals(n.text())) {
                at = new Building();
                built.add(at);
                continue;
            }
            if (event instanceof AgentEvent.Notice n && n.text().startsWith(RESUME_FAILED)) {
                at.resumeFailedAt = at.lines.size();
            }
            if (event instanceof AgentEvent.SessionStarted s && s.sessionId() != null
                    && at.sessionId != null && !at.sessionId.equals(s.sessionId())) {
                // A new conversation began where the agent was last open on another. When a resume
                // failed, everything since the failure notice opens the new conversation; otherwise
                // the new conversation starts with this line.
                int cut = at.resumeFailedAt >= 0 ? at.resumeFailedAt : at.lines.size();
                Building next = new Building();
                for (String moved : at.lines.subList(cut, at.lines.size())) {
                    next.add(moved, parse(moved));
                }
                at.cut(cut);
                at = next;
                built.add(at);
            } else if (event instanceof AgentEvent.SessionStarted s && s.sessionId() != null) {
                at.resumeFailedAt = -1; // the agent acknowledged a conversation; the failure is history
            }
            at.add(line, event);
        }

        List<Piece> pieces = new ArrayList<>();
        for (int i = 0; i < built.size(); i++) {
            Building b = built.get(i);
            boolean last = i == built.size() - 1;
            if (b.prompts == 0 && !last) {
                continue;
            }
            ConversationEntry entry = b.entry();
            // The live session's record knows the last conversation's id and cost better than the
            // transcript does.
            if (last && record != null) {
                if (record.getConversationId() != null) {
                    entry.setConversationId(record.getConversationId());
                }
                if (record.getCostUsd() > 0) {
                    entry.setCostUsd(record.getCostUsd());
                    entry.setSpend(ModelSpend.copyOf(record.getSpend()));
                }
            }
            pieces.add(new Piece(entry, b.text()));
        }
        return pieces;
    }

    /** Decodes one transcript line; only events are decoded, everything else is plain text. */
    private static AgentEvent parse(String line) {
        if (!line.startsWith("{")) {
            return null;
        }
        try {
            return Json.fromJson(line, AgentEvent.class);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** A conversation being folded from the lines that opened it. */
    private static final class Building {

        private final List<String> lines = new ArrayList<>();
        private final List<AgentEvent> events = new ArrayList<>();

        private int prompts;
        private String sessionId;
        private int resumeFailedAt = -1;

        void add(String line, AgentEvent event) {
            lines.add(line);
            events.add(event);
            if (event instanceof AgentEvent.UserMessage) {
                prompts++;
            }
            if (event instanceof AgentEvent.SessionStarted s && s.sessionId() != null) {
                sessionId = s.sessionId();
            }
        }

        /** Drops the lines from {@code from} on — they opened the conversation that came after ours. */
        void cut(int from) {
            lines.subList(from, lines.size()).clear();
            events.subList(from, events.size()).clear();
            prompts = (int) events.stream().filter(AgentEvent.UserMessage.class::isInstance).count();
        }

        String text() {
            return lines.isEmpty() ? "" : String.join("\n", lines) + "\n";
        }

        ConversationEntry entry() {
            ConversationEntry entry = new ConversationEntry();
            // A fresh id: a conversation rebuilt from the transcript is not the conversation that
            // opened the line.
            entry.setId(java.util.UUID.randomUUID().toString());

            // Turn-end events report a running cost; only the increment since the previous one is
            // counted.
            List<ModelSpend> spend = new ArrayList<>();
            double total = 0;
            double counted = 0;
            int prompts = 0;
            String model = null;
            String effort = null;

            for (AgentEvent e : events) {
                switch (e) {
                    case AgentEvent.UserMessage m -> {
                        prompts++;
                        stamp(entry, m.at());
                        if (entry.getTitle() == null && !m.text().isBlank()) {
                            entry.setTitle(title(m.text()));
                        }
                    }
                    case AgentEvent.SessionStarted s -> {
                        if (s.sessionId() != null) {
                            entry.setConversationId(s.sessionId());
                        }
                        if (s.model() != null && !s.model().isBlank()) {
                            model = s.model().strip();
                        }
                        String level = thinkingLevel(s.permissionMode());
                        if (level != null) {
                            effort = level;
                        }
                    }
                    case AgentEvent.TurnEnded t -> {
                        stamp(entry, t.at());
                        Double cur = t.costUsd();
                        if (cur != null && cur > 0) {
                            double inc = AgentEvent.TurnEnded.costBetween(counted, cur);
                            counted = cur;
                            if (inc > 0) {
                                total += inc;
                                ModelSpend.add(spend, model, effort, inc);
                            }
                        }
                    }
                    case null, default -> {
                    }
                }
            }
            entry.setPrompts(prompts);
            entry.setModel(model);
            entry.setEffort(effort);
            entry.setCostUsd(total);
            entry.setSpend(spend);
            return entry;
        }

        /** Dates the conversation by its own activity. */
        private static void stamp(ConversationEntry entry, java.time.Instant at) {
            if (at == null) {
                return;
            }
            if (entry.getStartedAt() == null) {
                entry.setStartedAt(at);
            }
            entry.setLastActiveAt(at);
        }
    }

    /** The snippet's opening words, the short reading a title needs: whitespace runs folded. */
    static String title(String prompt) {
        String line = prompt.strip().replaceAll("\\s+", " ");
        return line.length() > TITLE_CHARS ? line.substring(0, TITLE_CHARS - 1) + "…" : line;
    }

    /** The level a "Thinking &lt;level&gt;" permission mode names; anything else names none. */
    private static String thinkingLevel(String mode) {
        if (mode == null) {
            return null;
        }
        String m = mode.strip();
        return m.regionMatches(true, 0, "thinking ", 0, 9) && m.length() > 9 ? m.substring(9).strip() : null;
    }
}
