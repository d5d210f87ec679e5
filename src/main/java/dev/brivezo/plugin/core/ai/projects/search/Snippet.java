package dev.brivezo.plugin.core.ai.projects.search;

import java.util.List;

/**
 * A short piece of a message around a search's matches.
 *
 * @param text    the piece as shown
 * @param spans   the matched ranges of {@code text}, sorted and apart
 * @param matched the matched words as they stand in the message, or {@code null}
 */
public record Snippet(String text, List<Span> spans, String matched) {

    /** No snippet; compared by identity. */
    public static final Snippet NONE = new Snippet("", List.of(), null);

    /** Char offsets into the text, {@code end} exclusive. */
    public record Span(int start, int end) {
    }
}
