package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the prompts an agent suggests as next steps out of its streamed reply.
 *
 * <p>An agent marks each suggestion as {@code <suggested-prompt>…</suggested-prompt>}. The reply
 * arrives in chunks that may cut a mark anywhere, so {@link #feed} holds back text that may still
 * turn out to be a mark and {@link #flush} lets it go when the reply ends.</p>
 */
final class SuggestedPrompt {

    static final String OPEN = "<suggested-prompt>";
    static final String CLOSE = "</suggested-prompt>";

    private final StringBuilder pending = new StringBuilder();
    private final List<String> found = new ArrayList<>();

    /** The part of the reply so far that can be shown, with every complete mark taken out. */
    String feed(String chunk) {
        pending.append(chunk);
        StringBuilder shown = new StringBuilder();
        while (true) {
            int open = pending.indexOf(OPEN);
            if (open < 0) {
                // Keep back a tail that may be the start of a mark still arriving.
                int keep = partialOpen();
                shown.append(pending, 0, pending.length() - keep);
                pending.delete(0, pending.length() - keep);
                return shown.toString();
            }
            int close = pending.indexOf(CLOSE, open + OPEN.length());
            shown.append(pending, 0, open);
            if (close < 0) {
                // An open mark: wait for its end.
                pending.delete(0, open);
                return shown.toString();
            }
            String prompt = pending.substring(open + OPEN.length(), close).strip();
            if (!prompt.isEmpty()) {
                found.add(prompt);
            }
            pending.delete(0, close + CLOSE.length());
        }
    }

    /** What was held back, as text: the reply ended without completing a mark. */
    String flush() {
        String rest = pending.toString();
        pending.setLength(0);
        return rest;
    }

    /** The suggestions found since the last call. */
    List<String> take() {
        List<String> taken = List.copyOf(found);
        found.clear();
        return taken;
    }

    /** Length of the longest tail of {@link #pending} that begins the open mark. */
    private int partialOpen() {
        for (int length = Math.min(OPEN.length() - 1, pending.length()); length > 0; length--) {
            if (OPEN.startsWith(pending.substring(pending.length() - length))) {
                return length;
            }
        }
        return 0;
    }
}
