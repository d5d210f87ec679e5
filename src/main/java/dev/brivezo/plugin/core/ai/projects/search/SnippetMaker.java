package dev.brivezo.plugin.core.ai.projects.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermToBytesRefAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.ByteRunAutomaton;

/**
 * Finds what matched, where it is, and cuts the passage to show it in.
 *
 * <p>The terms, patterns and phrases of the query are collected per field; a text is
 * run through the same analyzer, field by field, to find them. A phrase is found when
 * its words stand at the positions the query asked for.</p>
 */
final class SnippetMaker {

    /** How much of a passage is shown. */
    static final int LENGTH = 220;
    /** Never more before a match than is worth reading. */
    private static final int LEAD = 50;

    private static final List<String> FIELDS = List.of(
            "text", "text_en", "code");

    private final Analyzer analyzer;
    private final Map<String, Set<BytesRef>> terms = new HashMap<>();
    private final Map<String, List<ByteRunAutomaton>> patterns = new HashMap<>();
    private final Map<String, List<Phrase>> phrases = new HashMap<>();

    SnippetMaker(Analyzer analyzer, Query query) {
        this.analyzer = analyzer;
        if (query != null) {
            query.visit(new Collector());
        }
    }

    boolean hasWords() {
        return !terms.isEmpty() || !patterns.isEmpty() || !phrases.isEmpty();
    }

    Snippet snippet(String text) {
        if (text == null || text.isEmpty()) {
            return Snippet.NONE;
        }
        List<Snippet.Span> found = spans(text);
        if (found.isEmpty()) {
            /* Nothing to mark: show the start. */
            return cut(text, 0, Math.min(text.length(), LENGTH), found, null);
        }

        /* The stretch with the most of them in it. */
        int bestFrom = 0, bestCount = 0, bestTo = 0;
        int to = 0;
        for (int from = 0; from < found.size(); from++) {
            to = Math.max(to, from);
            while (to + 1 < found.size()
                    && found.get(to + 1).end() - found.get(from).start() <= LENGTH) {
                to++;
            }
            if (to - from + 1 > bestCount) {
                bestCount = to - from + 1;
                bestFrom = from;
                bestTo = to;
            }
        }

        /* Whatever is left over is split around the passage, up to {@link #LEAD}. */
        int used = found.get(bestTo).end() - found.get(bestFrom).start();
        int lead = Math.clamp((LENGTH - used) / 2, 0, LEAD);
        int from = wordStart(text, Math.max(0, found.get(bestFrom).start() - lead), found.get(bestFrom).start());
        if (from <= 15) {
            from = 0;
        }
        int through = Math.min(text.length(), Math.max(from + LENGTH, found.get(bestTo).end()));
        int end = wordEnd(text, through);
        return cut(text, from, end, found, matched(text, found, bestFrom));
    }

    /**
     * The text of the first match in the passage, joined with the matches right after it
     * while only a short stretch of whitespace lies between them.
     */
    private static String matched(String text, List<Snippet.Span> found, int first) {
        Snippet.Span spanned = found.get(first);
        int end = spanned.end();
        for (int i = first + 1; i < found.size(); i++) {
            Snippet.Span next = found.get(i);
            if (next.start() - end > 3 || !text.substring(end, next.start()).isBlank()) {
                break;
            }
            end = next.end();
        }
        return text.substring(spanned.start(), end).replaceAll("\\s+", " ");
    }

    /**
     * Where the query is in {@code text}, in character offsets.
     */
    List<Snippet.Span> spans(String text) {
        ArrayList<Snippet.Span> raw = new ArrayList<>();
        if (!hasWords()) {
            return raw;
        }
        for (String field : FIELDS) {
            Set<BytesRef> wanted = terms.getOrDefault(field, Set.of());
            List<ByteRunAutomaton> like = patterns.getOrDefault(field, List.of());
            List<Phrase> together = phrases.getOrDefault(field, List.of());
            if (wanted.isEmpty() && like.isEmpty() && together.isEmpty()) {
                continue;
            }

            /* Tokens by position are only kept when there is a phrase to find. */
            HashMap<Integer, List<Token>> tokens = together.isEmpty() ? null : new HashMap<>();
            try (TokenStream stream = analyzer.tokenStream(field, text)) {
                TermToBytesRefAttribute term = stream.addAttribute(TermToBytesRefAttribute.class);
                OffsetAttribute offset = stream.addAttribute(OffsetAttribute.class);
                PositionIncrementAttribute increment = stream.addAttribute(PositionIncrementAttribute.class);
                int position = -1;
                stream.reset();
                while (stream.incrementToken()) {
                    position += increment.getPositionIncrement();
                    BytesRef bytes = term.getBytesRef();
                    int start = Math.clamp(offset.startOffset(), 0, text.length());
                    int end = Math.clamp(offset.endOffset(), start, text.length());
                    if (end <= start) {
                        continue;
                    }
                    if (wanted.contains(bytes) || matchesAny(like, bytes)) {
                        raw.add(new Snippet.Span(start, end));
                    }
                    if (tokens != null) {
                        tokens.computeIfAbsent(position, p -> new ArrayList<>())
                                .add(new Token(BytesRef.deepCopyOf(bytes), start, end));
                    }
                }
                stream.end();
            } catch (IOException ignored) {
                /* Whatever was found so far is kept. */
            }
            if (tokens != null) {
                for (Phrase phrase : together) {
                    phrase.find(tokens, raw);
                }
            }
        }

        /* The same place is often found by several terms: overlapping spans are merged. */
        raw.sort((a, b) -> a.start() != b.start()
                ? Integer.compare(a.start(), b.start())
                : Integer.compare(b.end(), a.end()));
        ArrayList<Snippet.Span> merged = new ArrayList<>();
        for (Snippet.Span span : raw) {
            Snippet.Span last = merged.isEmpty() ? null : merged.getLast();
            if (last != null && span.start() <= last.end()) {
                if (span.end() > last.end()) {
                    merged.set(merged.size() - 1, new Snippet.Span(last.start(), span.end()));
                }
            } else {
                merged.add(span);
            }
        }
        return merged;
    }

    private static boolean matchesAny(List<ByteRunAutomaton> patterns, BytesRef bytes) {
        for (ByteRunAutomaton pattern : patterns) {
            if (pattern.run(bytes.bytes, bytes.offset, bytes.length)) {
                return true;
            }
        }
        return false;
    }

    /** One token of the text, and where it is. */
    private record Token(BytesRef term, int start, int end) {}

    /** A sequence of words in the same places the query asked. */
    private static final class Phrase {
        private final BytesRef[] terms;
        /** The position of each term, as Lucene recorded it. */
        private final int[] positions;

        Phrase(BytesRef[] terms, int[] positions) {
            this.terms = terms;
            this.positions = positions;
        }

        void find(Map<Integer, List<Token>> tokens, List<Snippet.Span> into) {
            for (Map.Entry<Integer, List<Token>> entry : tokens.entrySet()) {
                for (Token first : entry.getValue()) {
                    if (!first.term.equals(terms[0])) {
                        continue;
                    }
                    int start = first.start;
                    int end = first.end;
                    boolean whole = true;
                    for (int i = 1; i < terms.length && whole; i++) {
                        Token next = null;
                        for (Token token : tokens.getOrDefault(
                                entry.getKey() + positions[i] - positions[0], List.of())) {
                            if (token.term.equals(terms[i])) {
                                next = token;
                                break;
                            }
                        }
                        whole = next != null;
                        if (next != null) {
                            start = Math.min(start, next.start);
                            end = Math.max(end, next.end);
                        }
                    }
                    if (whole) {
                        into.add(new Snippet.Span(start, end));
                    }
                }
            }
        }
    }

    /**
     * Walks the query and remembers its terms, patterns and phrases per field; prohibited
     * clauses are skipped.
     */
    private final class Collector extends QueryVisitor {

        @Override
        public boolean acceptField(String field) {
            return FIELDS.contains(field) || "files".equals(field);
        }

        @Override
        public void consumeTerms(Query query, Term... found) {
            if (query instanceof PhraseQuery phrase && found.length > 1 && acceptField(phrase.getField())) {
                BytesRef[] bytes = new BytesRef[found.length];
                for (int i = 0; i < found.length; i++) {
                    bytes[i] = BytesRef.deepCopyOf(found[i].bytes());
                }
                phrases.computeIfAbsent(fieldOf(phrase.getField()), f -> new ArrayList<>())
                        .add(new Phrase(bytes, phrase.getPositions()));
                return;
            }
            for (Term term : found) {
                if (acceptField(term.field())) {
                    terms.computeIfAbsent(fieldOf(term.field()), f -> new HashSet<>())
                            .add(BytesRef.deepCopyOf(term.bytes()));
                }
            }
        }

        @Override
        public void consumeTermsMatching(Query query, String field, Supplier<ByteRunAutomaton> automaton) {
            if (acceptField(field)) {
                patterns.computeIfAbsent(fieldOf(field), f -> new ArrayList<>()).add(automaton.get());
            }
        }

        @Override
        public QueryVisitor getSubVisitor(BooleanClause.Occur occur, Query parent) {
            return occur == BooleanClause.Occur.MUST_NOT ? QueryVisitor.EMPTY_VISITOR : this;
        }

        /** {@code files} is looked for in the {@code code} field. */
        private String fieldOf(String field) {
            return "files".equals(field) ? "code" : field;
        }
    }

    /** The text from {@code start} to {@code end}, whitespace collapsed, with the spans moved along. */
    private static Snippet cut(String text, int start, int end, List<Snippet.Span> spans, String matched) {
        StringBuilder out = new StringBuilder(end - start + 8);
        if (start > 0) {
            out.append("... ");
        }
        int[] at = new int[end - start];
        boolean space = false;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                space = !out.isEmpty() && out.charAt(out.length() - 1) != ' ';
            } else {
                if (space) {
                    out.append(' ');
                    space = false;
                }
                out.append(c);
            }
            at[i - start] = out.length() - 1;
        }

        /* Each span moved to where its characters ended up after collapsing. */
        ArrayList<Snippet.Span> moved = new ArrayList<>();
        for (Snippet.Span span : spans) {
            int s = Math.max(span.start(), start);
            int e = Math.min(span.end(), end);
            if (e > s) {
                moved.add(new Snippet.Span(at[s - start], at[e - 1 - start] + 1));
            }
        }
        if (end < text.length()) {
            out.append(" ...");
        }
        return new Snippet(out.toString(), moved, matched == null ? null : matched.strip());
    }

    /** {@code at}, backed to where the word it lands in starts, if that is near. */
    private static int wordStart(String text, int at, int limit) {
        int back = at;
        while (back > 0 && back > at - 15 && !Character.isWhitespace(text.charAt(back - 1))) {
            back--;
        }
        return back > 0 && !Character.isWhitespace(text.charAt(back - 1)) ? Math.min(at, limit) : back;
    }

    /** {@code at}, advanced to where the word it lands in ends, if that is near. */
    private static int wordEnd(String text, int at) {
        int on = at;
        while (on < text.length() && on < at + 15 && !Character.isWhitespace(text.charAt(on))) {
            on++;
        }
        return on < text.length() && !Character.isWhitespace(text.charAt(on)) ? at : on;
    }
}
