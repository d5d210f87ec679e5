package dev.brivezo.plugin.core.ai.projects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import dev.brivezo.plugin.core.ai.projects.harness.Provenance;
import dev.brivezo.plugin.core.ai.projects.ui.AgentAccents;

class MessagesTest {

    private static final Path SOURCES = Path.of("src/main/java");

    /** A call of Messages.tr, or of tr in a file that imports it statically. */
    private static final Pattern CALL = Pattern.compile("(?<![\\w.])(Messages\\.)?tr\\(");
    private static final Pattern KEY = Pattern.compile("\"([a-z0-9-]+(?:\\.[a-z0-9-]+)+)\"");

    private final ResourceBundle bundle = Messages.load(Locale.ENGLISH);

    @Test
    void everyLiteralKeyOfTheCodeHasAnEnglishText() throws IOException {
        TreeSet<String> keys = new TreeSet<>();
        try (Stream<Path> files = Files.walk(SOURCES)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                keys.addAll(literalKeys(Files.readString(file)));
            }
        }
        // A broken scan would find next to nothing and pass; the code holds several hundred keys.
        assertTrue(keys.size() > 600, "only " + keys.size() + " keys found");
        assertEquals(List.of(), keys.stream().filter(key -> !bundle.containsKey(key)).toList());
    }

    @Test
    void keysBuiltAtRunTimeHaveTexts() {
        // Where the family's class compiles, its own values build the keys: tr returns the key
        // itself when it is missing.
        AgentAccents.PALETTE.forEach(accent ->
                assertTrue(!accent.label().startsWith("ui.accent."), accent.name()));
        for (Provenance level : Provenance.values()) {
            assertTrue(!level.label().startsWith("harness.source."), level.name());
        }
        // Keys passed through variables, arrays and switches, and CommanderTools.Mode ids.
        List<String> listed = new ArrayList<>();
        for (String reason : List.of("locked", "server", "incognito", "team", "no.repository", "no.commit",
                "outside")) {
            listed.add("screen.agent.worktree." + reason);
        }
        for (String column : List.of("next", "schedule", "agent", "set.by", "last", "prompt")) {
            listed.add("screen.tasks.column." + column);
        }
        for (String reason : List.of("pattern", "outside", "missing", "tracked", "not.ignored", "failed")) {
            listed.add("worktree.include." + reason);
        }
        for (String mode : List.of("read-only", "ask", "auto", "full-access")) {
            listed.add("agent.tools.mode." + mode + ".label");
            listed.add("agent.tools.mode." + mode + ".meaning");
        }
        listed.add("screen.remote.scan");
        listed.add("screen.remote.scan.own.relay");
        assertEquals(List.of(), listed.stream().filter(key -> !bundle.containsKey(key)).toList());
    }

    @Test
    void olderDatesFollowTheBundlesPattern() {
        // WelcomeDialog hands this text to DateTimeFormatter.ofPattern.
        String shown = DateTimeFormatter.ofPattern(Messages.tr("welcome.ago.date"), Locale.ENGLISH)
                .withZone(ZoneOffset.UTC).format(Instant.parse("2026-03-05T10:00:00Z"));
        assertEquals("5 Mar 2026", shown);
    }

    @Test
    void argumentsAreFilledInAndApostrophesSurvive() {
        assertEquals("There is already an agent called Ann.", Messages.tr("screen.agent.name.taken", "Ann"));
        assertEquals("Ann can't work with full access here; the nearest level it allows is chosen.",
                Messages.tr("screen.plan.access.unsupported", "Ann", "full"));
        // Fragments keep their leading separator.
        assertEquals(" (not installed)", Messages.tr("screen.agent.unavailable"));
    }

    /** The string-literal keys in the first argument of each tr call of one source file. */
    private static List<String> literalKeys(String source) {
        boolean staticImport = source.contains("import static dev.brivezo.plugin.core.ai.projects.Messages.tr;");
        List<String> keys = new ArrayList<>();
        Matcher call = CALL.matcher(source);
        while (call.find()) {
            if (call.group(1) == null && !staticImport) {
                continue;
            }
            Matcher key = KEY.matcher(firstArgument(source, call.end()));
            while (key.find()) {
                keys.add(key.group(1));
            }
        }
        return keys;
    }

    /** The text from {@code start} to the first comma or closing parenthesis at the call's own depth. */
    private static String firstArgument(String source, int start) {
        int depth = 0;
        for (int i = start; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '"') {
                // Skips the literal, so commas and parentheses inside it don't count.
                for (i++; source.charAt(i) != '"'; i++) {
                    if (source.charAt(i) == '\\') i++;
                }
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && depth > 0) {
                depth--;
            } else if ((c == ',' || c == ')') && depth == 0) {
                return source.substring(start, i);
            }
        }
        return source.substring(start);
    }
}
