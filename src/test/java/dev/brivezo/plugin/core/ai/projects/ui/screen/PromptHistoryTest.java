/*
 * Checks PromptHistory's ordering, its size limit and its one-line labels.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PromptHistoryTest {

    @Test
    void newestComesFirstAndResendingMovesItUp() {
        PromptHistory history = new PromptHistory();
        history.add("build it");
        history.add("test it");
        history.add("  ");
        history.add("build it");
        // The blank "  " is not kept, and the second "build it" moves to the front instead of
        // being stored twice.
        assertEquals(List.of("build it", "test it"), history.entries());
    }

    @Test
    void theOldestGoesPastTheLimit() {
        PromptHistory history = new PromptHistory();
        // Adds LIMIT + 1 prompts (0 through LIMIT), one more than fits, so "prompt 0" falls out
        // and "prompt LIMIT" is first.
        for (int i = 0; i <= PromptHistory.LIMIT; i++) {
            history.add("prompt " + i);
        }
        assertEquals(PromptHistory.LIMIT, history.entries().size());
        assertEquals("prompt " + PromptHistory.LIMIT, history.entries().getFirst());
        assertTrue(!history.entries().contains("prompt 0"));
    }

    @Test
    void aLongPromptGetsAOneLineLabel() {
        // Newlines and runs of spaces collapse to single spaces, and a label that is too long ends
        // in an ellipsis within 60 characters.
        String label = PromptHistory.label("Fix the\n\nbuild   " + "x".repeat(100));
        assertTrue(label.startsWith("Fix the build x"), label);
        assertTrue(label.endsWith("\u2026") && label.length() <= 60, label);
    }
}
