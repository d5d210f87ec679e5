package dev.brivezo.plugin.core.ai.projects.search;

import java.util.Map;

/**
 * The names of the index's fields and of its kinds of documents, in one place.
 */
final class SearchFields {

    private SearchFields() {
    }

    // What kind of document this is.
    static final String KIND = "kind";
    static final String MESSAGE = "message";
    static final String STAMP = "stamp";

    // A conversation's stamp and a message's own facts.
    static final String CONVERSATION = "conversation";
    static final String VERSION = "version";
    static final String SEQ = "seq";
    static final String PROMPT = "prompt";
    static final String ROLE = "role";
    static final String TOOL = "tool";
    static final String AGENT = "agent";
    static final String MODEL = "model";
    static final String AT = "at";

    // A message's text, indexed under several analyses, and the files it names.
    static final String TEXT = "text";
    static final String TEXT_EN = "text_en";
    static final String CODE = "code";
    static final String FILES = "files";

    /** The text fields and their weights. */
    static final Map<String, Float> TEXT_FIELDS =
            Map.of(TEXT, 1.0f, TEXT_EN, 0.6f, CODE, 0.4f);
}
