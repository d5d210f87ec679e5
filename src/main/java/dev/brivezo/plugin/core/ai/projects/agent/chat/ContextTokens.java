package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.text.NumberFormat;
import java.util.Locale;

import tools.jackson.databind.JsonNode;

/// Reduces a vendor's usage accounting to what a tab bar can say: how much of the window this conversation has used, against how much it has.
final class ContextTokens {

    private ContextTokens() {
    }

    /// A JSON field read as a token count: a non-negative whole number that fits a long, or null otherwise.
    static Long count(JsonNode node) {
        return node.isIntegralNumber() && node.canConvertToLong() && node.asLong() >= 0
                ? node.asLong() : null;
    }

    /// The tokens an Anthropic `usage` block occupies inside the window: its input plus cache reads, cache creation and output.
    static Long claude(JsonNode usage) {
        Long input = count(usage.path("input_tokens"));
        if (input == null) {
            return null;
        }
        return input + nonnegative(usage.path("cache_read_input_tokens"))
                + nonnegative(usage.path("cache_creation_input_tokens"))
                + nonnegative(usage.path("output_tokens"));
    }

    private static long nonnegative(JsonNode node) {
        Long count = count(node);
        return count == null ? 0 : count;
    }

    /// The translated usage label, or null where no count is known.
    static String label(AgentEvent.ContextUsage usage, Locale locale) {
        return label(usage, locale, true);
    }

    /// The usage label, either translated or in fixed English notation (`Context 12.4k / 200k (6%)`); null where no count is known.
    static String label(AgentEvent.ContextUsage usage, Locale locale, boolean translated) {
        if (usage == null || usage.getUsedTokens() == null) {
            return null;
        }
        Long used = usage.getUsedTokens();
        Long limit = usage.getMaxTokens();
        if (translated) {
            return limit == null
                    ? Messages.tr("chat.context.tokens", compact(used, locale))
                    : Messages.tr("chat.context.share", compact(used, locale),
                            compact(limit, locale),
                            String.valueOf(Math.round(100.0 * used / limit)));
        }
        return limit == null
                ? "Context " + compact(used, locale) + " tokens"
                : "Context " + compact(used, locale) + " / " + compact(limit, locale) + " " + "(" + Math.round(100.0 * used / limit) + "%)";
    }

    /// Below a thousand the count itself; above it thousands or millions with at most one fraction digit (`12.4k`).
    private static String compact(long tokens, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMaximumFractionDigits(tokens < 1000 ? 0 : 1);
        return tokens < 1_000
                ? format.format(tokens)
                : tokens < 1_000_000
                        ? format.format(tokens / 1_000d) + "k" : format.format(tokens / 1_000_000d) + "M";
    }
}
