package dev.brivezo.plugin.core.ai.projects.search;

import dev.brivezo.plugin.core.ai.projects.Messages;

/**
 * The text the search screen shows.
 */
public final class SearchText {

    private SearchText() {}

    /** Shown while the field is empty. */
    public static String placeholder() {
        return Messages.tr("misc.search.placeholder");
    }

    /** What can be asked in one line. */
    public static String syntaxHelp() {
        return Messages.tr("misc.search.syntax");
    }

    public static String conversations(int total) {
        return Messages.tr("misc.search.conversations", String.valueOf(total));
    }

    public static String searching() {
        return Messages.tr("misc.search.searching");
    }

    public static String indexing(int count) {
        return Messages.tr("misc.search.indexing", String.valueOf(count));
    }

    public static String matches(int shown, int total) {
        return shown < total
                ? Messages.tr("misc.search.matches.some", String.valueOf(shown), String.valueOf(total))
                : Messages.tr("misc.search.matches", String.valueOf(total));
    }

    /**
     * A match can start before the first prompt; it is not shown as prompt one.
     */
    public static String beforeFirstPrompt() {
        return Messages.tr("misc.search.before.first.prompt");
    }

    public static String prompt(int number) {
        return Messages.tr("misc.search.prompt", String.valueOf(number));
    }

    /** The label a matching block carries on the conversation: who said it. */
    public static String role(String role, String tool) {
        return switch (role) {
            case "user" -> Messages.tr("misc.search.role.you");
            case "assistant" -> Messages.tr("misc.search.role.agent");
            case "thought" -> Messages.tr("misc.search.role.thought");
            case "tool" ->
                    tool != null && !tool.isBlank() ? tool : Messages.tr("misc.search.role.tool");
            default -> role;
        };
    }

    public static String filesOnly() {
        return "(files changed)";
    }

    /** A conversation found only by its name. */
    public static String foundByTitle() {
        return Messages.tr("misc.search.found.by.title");
    }

    public static String unavailable() {
        return Messages.tr("misc.search.unavailable");
    }

    public static String notADate(String filter, String value) {
        return "\"" + value + "\" is not a date for " + filter
                + ": use 2026, 2026-09, 2026-09-15, today, 3d or 2w";
    }

    public static String hint() {
        return Messages.tr("misc.search.hint");
    }
}
