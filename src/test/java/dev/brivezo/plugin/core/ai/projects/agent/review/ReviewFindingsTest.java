/*
 * Checks how ReviewFindings.parse reads a reviewer's free reply into findings with a severity, a
 * tests line and a clean verdict. The first test mixes three finding shapes with prose and a bold
 * tests line. The second sets an explicit "No findings." reply against one that says nothing about
 * findings.
 */
package dev.brivezo.plugin.core.ai.projects.agent.review;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReviewFindingsTest {

    @Test
    void readsFindingsInTheShapesModelsWriteAndTheTestsLine() {
        ReviewFindings review = ReviewFindings.parse("""
                I read the last commit.

                - [high] Orders.java:42 - the total ignores discounts
                2. **[Medium]** Api.java:7 - no timeout on the call
                - Low: README.md - a typo
                This line is prose, not a finding.
                **Tests:** ran mvn test, all green
                """);

        // The bracketed, bold-and-numbered and "Low:" shapes all give a lowercase severity with
        // the marker stripped, and the prose lines give no finding.
        assertEquals(List.of(
                new ReviewFindings.Finding("high", "Orders.java:42 - the total ignores discounts"),
                new ReviewFindings.Finding("medium", "Api.java:7 - no timeout on the call"),
                new ReviewFindings.Finding("low", "README.md - a typo")), review.findings());
        assertEquals("ran mvn test, all green", review.tests());
        // line() keeps the finding's source line as written, list marker and brackets included.
        assertEquals("- [high] Orders.java:42 - the total ignores discounts", review.findings().getFirst().line());
        assertFalse(review.clean());
    }

    @Test
    void cleanOnlyWhenTheReviewerSaysSo() {
        assertTrue(ReviewFindings.parse("No findings.\nTests: none run").clean());
        // A reply with no findings is not enough; it counts as clean only when it says there are
        // none.
        assertFalse(ReviewFindings.parse("I could not read the diff.").clean());
    }
}
