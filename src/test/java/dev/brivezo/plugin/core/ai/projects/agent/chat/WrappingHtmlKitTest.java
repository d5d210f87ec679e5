package dev.brivezo.plugin.core.ai.projects.agent.chat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JEditorPane;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

class WrappingHtmlKitTest {

    /** A two-line prompt shows as two lines: the kit keeps the forced break of a {@code <br>}. */
    @Test
    void keepsLineBreaks() throws Exception {
        JEditorPane pane = new JEditorPane();
        pane.setEditorKit(new WrappingHtmlKit());
        pane.setText("<html><body>hello<br>write</body></html>");
        pane.setSize(400, 200);
        Document document = pane.getDocument();
        String text = document.getText(0, document.getLength());
        assertTrue(pane.modelToView2D(text.indexOf('w')).getY() > pane.modelToView2D(text.indexOf('h')).getY());
    }
}
