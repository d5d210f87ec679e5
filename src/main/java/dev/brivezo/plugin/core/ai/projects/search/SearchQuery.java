/*
 * Turns one search line into a Lucene query. parse scans the text piece by piece with PART; each
 * piece becomes either a filter (agent, model, role, tool, file, after, before) or a word match
 * over every text field. Positive pieces are joined into one query that all must match. Negated
 * pieces are collected into a separate query, any one of which matching counts. Dates that cannot
 * be read are skipped and reported in problems, each message once.
 */
package dev.brivezo.plugin.core.ai.projects.search;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.QueryBuilder;

/**
 * Turns the user's one-line search into a Lucene query.
 *
 * <p>Plain words are sought in every text field. {@code "an exact phrase"} must appear
 * together. {@code -boring} is excluded. {@code agent:}, {@code model:}, {@code role:} and
 * {@code tool:} keep only the conversations whose column matches;
 * {@code file:Document.java} keeps only the ones that mention that file, in the changed
 * files or in the code; {@code after:} and {@code before:} narrow by date.</p>
 */
final class SearchQuery {

    /** One piece of what the user typed: a bare word, or {@code field:what}. */
    private static final Pattern PART =
            Pattern.compile("(-?)(?:([A-Za-z]+):)?(?:\"([^\"]*)\"?|(\\S+))");
    /** {@code 2d}, {@code 3w}. */
    private static final Pattern AGO = Pattern.compile("(\\d{1,4})([dw])");

    /**
     * Null when no piece produced a clause; otherwise every positive piece must hold, with filters
     * not affecting score.
     */
    private final Query query;
    /**
     * Null when nothing was negated; otherwise a document matches if any negated piece matches it.
     */
    private final Query excluded;
    /** What was ignored, to be shown to the user. */
    private final List<String> problems;

    private SearchQuery(Query query, Query excluded, List<String> problems) {
        this.query = query;
        this.excluded = excluded;
        this.problems = problems;
    }

    Query query() {
        return query;
    }

    Query excluded() {
        return excluded;
    }

    List<String> problems() {
        return problems;
    }

    /**
     * Filters are split off first; everything else is matched as words. Excluded parts
     * are collected into a query of their own.
     */
    static SearchQuery parse(String text, Analyzer analyzer, ZoneId zone, LocalDate today) {
        QueryBuilder analyzed = new QueryBuilder(analyzer);
        List<String> problems = new ArrayList<>();
        BooleanQuery.Builder and = new BooleanQuery.Builder();
        BooleanQuery.Builder not = new BooleanQuery.Builder();
        boolean any = false;
        boolean anyNegative = false;

        // PART splits `-agent:"build bot"` into the sign "-", the field "agent" and the quoted
        // "build bot"; a missing closing quote runs to the end of the text.
        Matcher matcher = PART.matcher(text == null ? "" : text);
        while (matcher.find()) {
            // Group 1 always takes part in the match, so it is empty rather than null when there
            // is no minus.
            boolean negative = !matcher.group(1).isEmpty();
            String field = matcher.group(2) == null ? null : matcher.group(2).toLowerCase(Locale.ROOT);
            String quoted = matcher.group(3);
            String value = quoted != null ? quoted : matcher.group(4);
            // Skips empty quotes such as `""` or `tool:""`, which would otherwise search for
            // nothing.
            if (value == null || value.isBlank()) {
                continue;
            }

            Query clause;
            boolean filter;
            if (field != null && isFilter(field)) {
                clause = filter(field, value.strip(), analyzed, zone, today, problems);
                filter = true;
            } else {
                // An unknown prefix is put back, in the case it was typed, so `http:foo` is
                // searched as plain words.
                String words = field == null ? value : matcher.group(2) + ":" + value;
                // A quoted value is never treated as a prefix search, even if it ends in `*`.
                clause = words(words, quoted != null, analyzed);
                filter = false;
            }
            // Null comes from a date that could not be read, or from words the analyzer reduced to
            // nothing.
            if (clause == null) {
                continue;
            }

            if (negative) {
                // SHOULD makes the excluded query match when any one negated piece does.
                not.add(clause, BooleanClause.Occur.SHOULD);
                anyNegative = true;
            } else {
                // Filters use FILTER so they narrow without changing the score; words use MUST so
                // they rank the results.
                and.add(clause, filter ? BooleanClause.Occur.FILTER : BooleanClause.Occur.MUST);
                any = true;
            }
        }

        // Nothing usable gives both queries null, though problems can still hold messages.
        if (!any && !anyNegative) {
            return new SearchQuery(null, null, problems);
        }
        // With only negated pieces, such as `-boring`, everything matches first so that the
        // exclusion has something to remove.
        if (!any) {
            and.add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER);
        }
        return new SearchQuery(and.build(), anyNegative ? not.build() : null, problems);
    }

    private static boolean isFilter(String field) {
        return switch (field) {
            case "agent", "model", "role", "tool", "file", "after", "before" -> true;
            default -> false;
        };
    }

    /**
     * Every field it is found in, any of them being enough, scaled by how much each
     * is worth.
     */
    private static Query words(String text, boolean quoted, QueryBuilder analyzed) {
        BooleanQuery.Builder fields = new BooleanQuery.Builder();
        boolean any = false;
        /* {@code porto*} finds every word it starts, unless quoted. The English field
         * is left out of prefix searches. */
        boolean starts = !quoted && text.length() > 1 && text.endsWith("*");
        // Each text field carries its own boost as the map value.
        for (Map.Entry<String, Float> field : SearchFields.TEXT_FIELDS.entrySet()) {
            Query in;
            if (starts) {
                if (field.getKey().equals("text_en")) {
                    continue;
                }
                // normalize lower-cases and folds the stem the way the field does, without
                // splitting it into words; a stem that normalizes to nothing is skipped.
                BytesRef word =
                        analyzed.getAnalyzer().normalize(field.getKey(), text.substring(0, text.length() - 1));
                in = word.length == 0 ? null : new PrefixQuery(new Term(field.getKey(), word));
            } else {
                in = analyzed.createPhraseQuery(field.getKey(), text);
            }
            if (in != null) {
                // SHOULD lets a match in any one field be enough.
                fields.add(new BoostQuery(in, field.getValue()), BooleanClause.Occur.SHOULD);
                any = true;
            }
        }
        // Null when no field produced a query, so the caller drops the piece.
        return any ? fields.build() : null;
    }

    private static Query filter(String field, String value, QueryBuilder analyzed, ZoneId zone,
                                LocalDate today, List<String> problems) {
        // The lower-cased form is used for wildcard, role and date matching; file keeps the typed
        // value because the analyzer handles it.
        String word = value.toLowerCase(Locale.ROOT);
        return switch (field) {
            case "agent" -> contains("agent", word);
            case "model" -> contains("model", word);
            case "tool" -> contains("tool", word);
            case "role" -> new TermQuery(new Term("role", role(word)));
            case "file" -> file(value, analyzed);
            case "after", "before" -> {
                LocalDate day = day(word, today);
                if (day == null) {
                    problem(problems, SearchText.notADate(field, value));
                    yield null;
                }
                // Midnight of the day in the given zone; after keeps times at or past it, so that
                // day is included, while before ends one millisecond earlier, so that day is
                // excluded.
                long mark = day.atStartOfDay(zone).toInstant().toEpochMilli();
                yield field.equals("after")
                        ? LongPoint.newRangeQuery("at", mark, Long.MAX_VALUE)
                        : LongPoint.newRangeQuery("at", Long.MIN_VALUE, mark - 1);
            }
            default -> null;
        };
    }

    private static Query file(String value, QueryBuilder analyzed) {
        // Either phrase can be null when the value analyzes to no tokens, so both are checked.
        Query mentioned = analyzed.createPhraseQuery("files", value);
        Query found = analyzed.createPhraseQuery("code", value);
        if (mentioned != null && found != null) {
            return new BooleanQuery.Builder()
                    .add(mentioned, BooleanClause.Occur.SHOULD)
                    .add(found, BooleanClause.Occur.SHOULD)
                    .build();
        }
        return mentioned != null ? mentioned : found;
    }

    /** Maps the words users write for a voice to the role the index stores. */
    private static String role(String word) {
        // An unknown word is passed through, so a stored role name typed exactly still matches.
        return switch (word) {
            case "you", "user", "me", "prompt", "prompts" -> "user";
            case "agent", "assistant", "ai", "reply", "replies", "answer" -> "assistant";
            case "thought", "thoughts", "thinking", "think" -> "thought";
            case "tool", "tools", "command", "output" -> "tool";
            default -> word;
        };
    }

    private static Query contains(String field, String value) {
        // Escaping makes a `*`, `?` or backslash the user typed literal, and the surrounding stars
        // match the value anywhere in the column.
        String escaped = value.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
        return new WildcardQuery(new Term(field, "*" + escaped + "*"));
    }

    /** {@code today}, {@code yesterday}, {@code 3d}, {@code 2w}, {@code 2026-09-15}, {@code 2026-09}, {@code 2026}. */
    static LocalDate day(String text, LocalDate today) {
        // Relative forms are counted from today, which the caller supplies, so the result does not
        // depend on the clock.
        return switch (text) {
            case "today" -> today;
            case "yesterday" -> today.minusDays(1);
            default -> {
                Matcher ago = AGO.matcher(text);
                if (ago.matches()) {
                    // At most four digits, so `3d` is three days back and `2w` fourteen days back.
                    int n = Integer.parseInt(ago.group(1));
                    yield ago.group(2).equals("d") ? today.minusDays(n) : today.minusWeeks(n);
                }
                try {
                    // A bare year means its first day and a year with a month means that month's
                    // first day; months and days may have one or two digits.
                    if (text.matches("\\d{4}")) {
                        yield LocalDate.of(Integer.parseInt(text), 1, 1);
                    }
                    if (text.matches("\\d{4}-\\d{1,2}")) {
                        String[] parts = text.split("-");
                        yield YearMonth.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])).atDay(1);
                    }
                    if (text.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                        String[] parts = text.split("-");
                        yield LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                                Integer.parseInt(parts[2]));
                    }
                    yield null;
                } catch (DateTimeException e) {
                    yield null;
                }
            }
        };
    }

    /**
     * A repeated bad value, such as the same before: typed twice, is reported only once.
     */
    private static void problem(List<String> problems, String message) {
        if (!problems.contains(message)) {
            problems.add(message);
        }
    }
}
