package dev.brivezo.plugin.core.ai.projects.harness;

import java.nio.file.Path;

/**
 * One entry of an agent's context inventory.
 *
 * @param value    what the entry says (a file's resolved path, a variable's value); may be empty
 * @param path     the file behind a document entry, or {@code null}
 * @param external whether that file lies outside the project
 * @param source   the level of the hierarchy it came from
 */
public record ContextItem(Kind kind, String label, String value, Path path, boolean external, Provenance source) {

    public enum Kind {
        INSTRUCTION,
        SKILL,
        INJECTED_FILE,
        KNOWLEDGE,
        LOADING_RULE,
        VARIABLE,
        MCP_TOOL,
        ENVIRONMENT,
        PERMISSION,
        ALLOWED_ROOT,
        TOOL,
        SOFTWARE,
        HARDWARE,
        NETWORK,
        LIMIT
    }

    public static ContextItem value(Kind kind, String label, String value, Provenance source) {
        return new ContextItem(kind, label, value == null ? "" : value, null, false, source);
    }

    public static ContextItem file(Kind kind, String reference, Path resolved, Provenance source) {
        return file(kind, reference, resolved, source, false);
    }

    /** A document by its reference; an unresolved one keeps an empty value. */
    public static ContextItem file(Kind kind, String reference, Path resolved, Provenance source, boolean external) {
        return new ContextItem(kind, reference, resolved == null ? "" : resolved.toString(), resolved, external, source);
    }
}
