package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.util.List;
import java.util.Locale;

/// The nudge to compact a conversation whose context window is nearly closed.
final class ContextHint {

    /// How full the window must be before the hint is due.
    static final double SHARE = 0.7;

    /// The used token count at which the hint is due whatever window size is reported, or when none is.
    static final long CAP = 200_000;

    /// The sentence that ends every hint, and so marks a notice as one.
    static final String TAIL = " - compacting summarises the conversation so far, so turns get cheaper and the agent stays focused.";

    /// What the transcript says once a compaction has run.
    static final String COMPACTED = "The conversation was compacted.";

    private ContextHint() {
    }

    static boolean due(AgentEvent.ContextUsage usage) {
        if (usage == null || usage.getUsedTokens() == null) {
            return false;
        }
        long used = usage.getUsedTokens();
        Long limit = usage.getMaxTokens();
        return used >= CAP
                || limit != null && limit > 0
                && used >= SHARE * limit;
    }

    /// Whether the hint has already been given, scanning back from the newest event: a hint settles it true, while a
    /// [COMPACTED] notice or a usage without a count settles it false, since after either the window is owed a fresh hint.
    static boolean given(List<AgentEvent> history) {
        for (var i = history.size() - 1; i >= 0; i--) {
            switch (history.get(i)) {
                case AgentEvent.Notice t when ContextHint.isHint(t.text()) -> {
                    return true;
                }
                case AgentEvent.Notice t when COMPACTED.equals(t.text()) -> {
                    return false;
                }
                case AgentEvent.ContextUsage previous when previous.getUsedTokens() == null -> {
                    return false;
                }
                default -> {
                }
            }
        }
        return false;
    }

    /// The nudge itself: the untranslated usage label ([ContextTokens#label]) followed by the reason to compact.
    static String text(AgentEvent.ContextUsage usage, Locale locale) {
        return ContextTokens.label(usage, locale, false) + TAIL;
    }

    /// Whether a transcript line is the nudge. The trailing sentence identifies the hint independently of the usage wording before it.
    static boolean isHint(String text) {
        return text != null && text.endsWith(TAIL);
    }
}
