package dev.brivezo.plugin.core.ai.projects.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

class CodeHighlighterTest {

    private static final List<String> SNIPPET = List.of(
            "class A { /* starts here",
            "   still a comment */ int n = 42; }");

    /** A Java snippet lexes into tokens that cover each line, keywords and comments coloured, a comment running on. */
    @Test
    void tokensOfAJavaSnippet() {
        CodeHighlighter highlighter = new CodeHighlighter(Color.WHITE);

        List<List<CodeHighlighter.Token>> lines = highlighter.tokens(SNIPPET, CodeHighlighter.languageOfPath("src/A.java"));

        assertNotNull(lines);
        for (int at = 0; at < SNIPPET.size(); at++) {
            assertEquals(SNIPPET.get(at), String.join("", lines.get(at).stream().map(CodeHighlighter.Token::getText).toList()));
        }
        CodeHighlighter.Token keyword = lines.getFirst().getFirst();
        assertEquals("class", keyword.getText());
        assertNotNull(keyword.getColour());
        // The second line opens inside the first line's comment.
        CodeHighlighter.Token comment = lines.get(1).getFirst();
        assertTrue(comment.getText().contains("still a comment"));
        assertNotEquals(keyword.getColour(), comment.getColour());
    }

    /** The palette follows the background, an unknown language stays plain, and a fence's info string picks the lexer. */
    @Test
    void paletteLanguagesAndHtml() {
        String light = new CodeHighlighter(Color.WHITE).tokens(SNIPPET, "java").getFirst().getFirst().getColour();
        String dark = new CodeHighlighter(new Color(30, 30, 30)).tokens(SNIPPET, "java").getFirst().getFirst().getColour();
        assertNotEquals(light, dark);

        assertNull(new CodeHighlighter(null).tokens(SNIPPET, "no-such-language"));
        assertEquals("a &lt; b", new CodeHighlighter(null).toHtml("a < b", null));
        assertTrue(new CodeHighlighter(null).toHtml("int x;", "java title=\"A.java\"").contains("<font color="));
        assertEquals(null, CodeHighlighter.styleOf(null));
    }
}
