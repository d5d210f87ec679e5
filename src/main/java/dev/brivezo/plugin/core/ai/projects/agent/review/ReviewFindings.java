package dev.brivezo.plugin.core.ai.projects.agent.review;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the reviewing agent said this turn: findings, one per line, in the form
 * '- [high] Something.java:42 - what is wrong and why it matters', and a 'Tests:' line.
 *
 * <p>A reply in a different shape is not an error: lines that match no finding form are ignored.</p>
 */
public record ReviewFindings(List<Finding> findings, String tests, String reply) {

    public record Finding(String severity, String text) {
        public String line() {
            return "- [" + severity + "] " + text;
        }
    }

    /**
     * A review line in the shapes a model will actually write: '- [high] path:1 - text' and
     * '1. [medium] ...', plus the unbracketed '- High: ...'. The sign of a finding is its severity word.
     */
    private static final Pattern BRACKETED = Pattern.compile(
            "^\\s*(?:[-*•]|\\d+[.)])?\\s*\\*{0,2}\\[(high|medium|low)]\\*{0,2}\\s*[-:—–]?\\s*(.+)$",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern WORDED = Pattern.compile(
            "^\\s*(?:[-*•]|\\d+[.)])\\s*\\*{0,2}(high|medium|low)\\*{0,2}\\s*[-:—–]\\s*(.+)$",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern TESTS = Pattern.compile("^\\s*\\**tests\\**\\s*:\\s*\\**\\s*(.+)$",
            Pattern.CASE_INSENSITIVE);

    public ReviewFindings {
        findings = List.copyOf(findings);
    }

    public static ReviewFindings parse(String reply) {
        String text = reply == null ? "" : reply.strip();
        List<Finding> findings = new ArrayList<>();
        String tests = null;
        for (String line : text.split("\\R")) {
            Matcher test = TESTS.matcher(line);
            if (test.matches()) { tests = test.group(1).strip(); continue; }
            Matcher finding = BRACKETED.matcher(line);
            if (!finding.matches()) finding = WORDED.matcher(line);
            if (finding.matches()) {
                findings.add(new Finding(finding.group(1).toLowerCase(Locale.ROOT), finding.group(2).strip()));
            }
        }
        return new ReviewFindings(findings, tests, text);
    }

    public boolean clean() {
        return findings.isEmpty() && reply.toLowerCase(Locale.ROOT).contains("no findings");
    }
}
