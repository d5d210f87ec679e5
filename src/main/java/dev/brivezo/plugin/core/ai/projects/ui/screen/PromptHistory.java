package dev.brivezo.plugin.core.ai.projects.ui.screen;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The instructions recently sent in one project, newest first and each once,
 * so the instruction and broadcast dialogs can offer them again.
 */
public final class PromptHistory {

    /** How many prompts are kept; the oldest goes first. */
    static final int LIMIT = 20;

    /** Longest menu label, in characters, before it is cut with an ellipsis. */
    private static final int LABEL_LENGTH = 60;

    private final LinkedList<String> prompts = new LinkedList<>();

    /** Records a sent prompt; sending one again moves it to the front instead of repeating it. */
    public synchronized void add(String prompt) {
        if (prompt == null || prompt.isBlank()) {
            return;
        }
        prompts.remove(prompt);
        prompts.addFirst(prompt);
        if (prompts.size() > LIMIT) {
            prompts.removeLast();
        }
    }

    public synchronized boolean isEmpty() {
        return prompts.isEmpty();
    }

    /** The prompts, newest first, as a copy the caller may keep. */
    public synchronized List<String> entries() {
        return new ArrayList<>(prompts);
    }

    /** A one-line menu label for a prompt: whitespace runs and line breaks become one space. */
    public static String label(String prompt) {
        String line = prompt.strip().replaceAll("\\s+", " ");
        return line.length() <= LABEL_LENGTH ? line : line.substring(0, LABEL_LENGTH - 1).strip() + "\u2026";
    }
}
