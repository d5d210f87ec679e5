/*
 * Checks SearchQuery.parse and SearchQuery.day. parse splits query text into a main query, an
 * exclusion query and a list of problems. day turns written dates into a day relative to a fixed
 * today. parse is given the query analyzer, UTC and TODAY, so results never depend on the clock.
 */
package dev.brivezo.plugin.core.ai.projects.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class SearchQueryTest {

    /**
     * Fixed, so relative forms such as 3d name the same day on every run.
     */
    private static final LocalDate TODAY = LocalDate.of(2026, 12, 18);

    private static SearchQuery parse(String text) {
        return SearchQuery.parse(text, SearchAnalyzers.forQuery(), ZoneOffset.UTC, TODAY);
    }

    @Test
    void filtersWordsAndExclusionsAreSplit() {
        SearchQuery query = parse("agent:ann \"build failed\" -flaky");
        assertNotNull(query.query());
        String text = query.query().toString();
        // agent:ann appears as agent:*ann*, a match of ann anywhere in the agent field.
        assertTrue(text.contains("agent:*ann*"), text);
        assertTrue(text.contains("build failed"), text);
        assertNotNull(query.excluded());
        assertTrue(query.excluded().toString().contains("flaky"));
    }

    @Test
    void onlyAnExclusionMatchesEverythingElse() {
        SearchQuery query = parse("-flaky");
        // With only an exclusion, the main query is match-all *:*, so the exclusion has something
        // to subtract from.
        assertTrue(query.query().toString().contains("*:*"));
    }

    @Test
    void emptyTextIsNoQuery() {
        assertNull(parse("  ").query());
    }

    @Test
    void badDateIsReportedAndDropped() {
        SearchQuery query = parse("after:someday");
        assertNull(query.query());
        assertEquals(1, query.problems().size());
    }

    @Test
    void datesInEveryWrittenForm() {
        // Relative forms count back from TODAY in days or weeks. A year-month gives that month's
        // first day and a bare year gives its first day. A day that does not exist gives null.
        assertEquals(TODAY.minusDays(3), SearchQuery.day("3d", TODAY));
        assertEquals(TODAY.minusWeeks(2), SearchQuery.day("2w", TODAY));
        assertEquals(LocalDate.of(2026, 9, 1), SearchQuery.day("2026-09", TODAY));
        assertEquals(LocalDate.of(2026, 1, 1), SearchQuery.day("2026", TODAY));
        assertNull(SearchQuery.day("2026-02-30", TODAY));
    }
}
