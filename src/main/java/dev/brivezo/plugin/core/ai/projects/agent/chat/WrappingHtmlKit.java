package dev.brivezo.plugin.core.ai.projects.agent.chat;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;

/**
 * The HTML kit of rendered replies. Swing's own kit sizes a page to its longest unbreakable run (a
 * path, an address, a code line), which widens the whole transcript; here a run that does not fit
 * breaks between characters instead.
 */
final class WrappingHtmlKit extends HTMLEditorKit {
    private static final long serialVersionUID = 1L;

    private final ViewFactory factory = new HTMLFactory() {
        @Override
        public View create(Element element) {
            View view = super.create(element);
            // Only plain runs: a <br> is an InlineView too (Swing's BRView) and must keep its forced break.
            return view.getClass() == InlineView.class ? new WrappingInlineView(element) : view;
        }
    };

    @Override
    public ViewFactory getViewFactory() {
        return factory;
    }

    /**
     * A run of text that asks for no width of its own, so the paragraph may be as narrow as the
     * pane; the glyph view then breaks it where the line ends, between words or, failing that,
     * between characters.
     */
    private static final class WrappingInlineView extends InlineView {

        WrappingInlineView(Element element) {
            super(element);
        }

        @Override
        public float getMinimumSpan(int axis) {
            return axis == X_AXIS ? 0 : super.getMinimumSpan(axis);
        }
    }
}
