package dev.brivezo.plugin.core.ai.projects.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SuggestedPromptTest {

    /** A mark cut across chunks is held back until complete, then taken out of the reply and handed out. */
    @Test
    void takesSuggestionsOutOfAStreamedReply() {
        SuggestedPrompt filter = new SuggestedPrompt();
        String shown = filter.feed("Done. <sugg") + filter.feed("ested-prompt>Run the tests</suggested-") + filter.feed("prompt> Bye <")
                + filter.flush();
        assertEquals("Done.  Bye <", shown);
        assertEquals(List.of("Run the tests"), filter.take());
        assertEquals(List.of(), filter.take());
    }
}
