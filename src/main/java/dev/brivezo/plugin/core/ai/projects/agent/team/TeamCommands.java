package dev.brivezo.plugin.core.ai.projects.agent.team;

import dev.brivezo.plugin.core.ai.projects.agent.messages.ChatMail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// The `/nu_team` commands an agent writes in its reply.
///
/// Each arrives with its task body as everything written on the lines under it, up to the next
/// command.
public final class TeamCommands {

    public static final String COMMAND = "/nu_team";
    public static final String ADD = "add";
    public static final String PROPOSE = "propose";
    public static final String RELEASE = "release";
    /// How long the work will take, in minutes: as a team, and optionally alone.
    public static final String ESTIMATE = "estimate";
    static final int MAX_ESTIMATE = 24 * 60;
    private static final Pattern DURATION =
            Pattern.compile("(?i)\\A(?:(\\d{1,2})h)?(?:(\\d{1,4})m?)?\\z");
    /// Stands for the whole team in a release, so a teammate cannot be named `all` unquoted.
    public static final String ALL = "all";
    /// What a teammate's work came to, sent with its release.
    public static final String OUTCOME = "outcome";
    /// The outcomes, best news first.
    public static final Map<String, String> OUTCOMES = outcomes();

    public static final Set<String> OPTIONS =
            Set.of("cli", "tier", "model", "thinking", "access");

    private static final Pattern HEADER = Pattern.compile("\\A" + Pattern.quote(COMMAND)
            + "\\s+(\\S+)(?:\\s+(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)))?(.*)\\z");
    private static final Pattern OPTION = Pattern.compile("([A-Za-z]+)=(\\S+)");
    private static final Pattern FENCE = Pattern.compile("\\A {0,3}(```|~~~)");

    private TeamCommands() {
    }

    private static Map<String, String> outcomes() {
        LinkedHashMap<String, String> outcomes = new LinkedHashMap<>();
        outcomes.put("used", "its work was used as it was");
        outcomes.put("fixed", "its work was used after fixes, by it or by you");
        outcomes.put("redone", "its work had to be done again");
        outcomes.put("dropped", "its work was not used");
        return Collections.unmodifiableMap(outcomes);
    }

    /// One `/nu_team` line in an agent's reply, parsed.
    ///
    /// [#problem] is non-null when the line is not something this program can do, and then says
    /// what failed and what was meant instead.
    ///
    /// `verb` is `null` only when the line has no verb at all.
    public record Command(String verb, String name, Map<String, String> options, String text,
                          String line, String problem) {

        public Command {
            options = Map.copyOf(options);
        }
    }

    /// Every `/nu_team` command in a reply, in the order written, with whatever follows its line.
    ///
    /// A command inside a ```` ``` ```` fence is an example, not an instruction, so is not returned.
    public static List<Command> in(String reply) {
        ArrayList<Command> commands = new ArrayList<>();
        if (reply == null || !reply.contains(COMMAND)) return commands;

        String header = null;
        StringBuilder body = null;
        String fence = null;

        for (String line : reply.split("\\R", -1)) {
            Matcher fenced = FENCE.matcher(line);
            if (fenced.find()) {
                // A fence closes only the same kind that opened it: ~~~ inside ``` is text.
                String marker = fenced.group(1);
                fence = fence == null ? marker : marker.equals(fence) ? null : fence;
            } else if (fence == null && (startsCommand(line) || ChatMail.startsCommand(line))) {
                if (header != null) commands.add(parse(header, body.toString().strip()));
                header = startsCommand(line) ? line.strip() : null;
                body = header == null ? null : new StringBuilder();
                continue;
            }
            // A mail command line closes a command's body and is not collected into it.
            if (body != null) body.append('\n').append(line);
        }
        if (header != null) commands.add(parse(header, body.toString().strip()));
        return commands;
    }

    /// Whether this line begins with the command - which is not the same as containing the word.
    public static boolean startsCommand(String line) {
        return ChatMail.startsCommand(line, COMMAND);
    }

    /// The working time a phrase names, in minutes: `45m`, `2h`, `2h15`, `90`.
    ///
    /// `null` when there is no such time in it, or it is zero or more than [#MAX_ESTIMATE]. A bare
    /// number is minutes.
    public static Integer minutes(String duration) {
        Matcher matcher = DURATION.matcher(duration == null ? "" : duration.strip());
        if (!matcher.find() || (matcher.group(1) == null && matcher.group(2) == null)) return null;
        int total = (matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1)) * 60)
                + (matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2)));
        return total > 0 && total <= MAX_ESTIMATE ? total : null;
    }

    /// Understands a command line, and names what it does not: a line may say nothing to do
    /// (`/nu_team`), something this program is not taught (`/nu_team spawn "API"`), or a teammate
    /// the command itself cannot be (`/nu_team add all`).
    static Command parse(String line, String text) {
        Matcher matcher = HEADER.matcher(line);
        if (!matcher.find()) return new Command(null, null, Map.of(), text, line,
                "\"" + line + "\" says nothing to do: write " + COMMAND + " " + ADD
                        + " \"Name\" ... or " + COMMAND + " " + RELEASE + " \"Name\".");

        String verb = matcher.group(1).toLowerCase(Locale.ROOT);
        String name = matcher.group(2) != null
                // `"(?:[^"\\]|\\.)*"` keeps an escaped quote inside the name; undo it here.
                ? matcher.group(2).replaceAll("\\\\(.)", "$1").strip()
                : matcher.group(3);
        String rest = matcher.group(4).strip();

        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        String problem = null;
        boolean teammate = verb.equals(ADD) || verb.equals(PROPOSE);
        if (!teammate && !verb.equals(RELEASE) && !verb.equals(ESTIMATE)) {
            problem = "\"" + line + "\": " + COMMAND + " knows " + PROPOSE + ", " + ADD + ", "
                    + RELEASE + " and " + ESTIMATE + ", not \"" + verb + "\".";
        } else if (verb.equals(ESTIMATE)) {
            problem = estimate(line, matcher.group(2) == null ? name : null, rest, options);
        } else if (name == null || name.isEmpty()) {
            problem = "\"" + line + "\" names no teammate: write the name in double quotes, as in "
                    + COMMAND + " " + verb + " \"API\".";
        } else if (teammate && ALL.equalsIgnoreCase(name) && matcher.group(2) == null) {
            // `add all` and `propose all` are both this; a quoted "all" is a name.
            problem = "\"" + line + "\": a teammate cannot be called \"" + ALL + "\".";
        } else if (verb.equals(RELEASE) && !rest.isEmpty()) {
            String leftover = OPTION.matcher(rest).replaceAll(found -> {
                options.put(found.group(1).toLowerCase(Locale.ROOT),
                        found.group(2).toLowerCase(Locale.ROOT));
                return "";
            }).strip();
            String outcome = options.get(OUTCOME);
            if (leftover.isEmpty() && options.size() == 1 && outcome != null) {
                if (!OUTCOMES.containsKey(outcome)) problem = "\"" + line
                        + "\": there is no " + OUTCOME + " \"" + outcome + "\"; use one of "
                        + String.join(", ", OUTCOMES.keySet()) + ".";
            } else {
                problem = "\"" + line
                        + "\": " + RELEASE + " takes a name, or " + ALL + ", and how it went, as in "
                        + COMMAND + " " + RELEASE + " \"API\" " + OUTCOME + "=used.";
            }
        } else if (teammate) {
            // Anything left on the line that is not an option is a problem: the task goes on the
            // lines under it.
            String leftover = OPTION.matcher(rest).replaceAll(found -> {
                options.put(found.group(1).toLowerCase(Locale.ROOT), found.group(2));
                return "";
            }).strip();
            List<String> unknown = options.keySet().stream()
                    .filter(key -> !OPTIONS.contains(key)).toList();
            String tier = options.get("tier");

            if (!leftover.isEmpty()) {
                problem = "\"" + line + "\": \"" + leftover + "\" is not a setting; write them"
                        + " as tier=..., model=..., thinking=... and access=..., on the same line.";
            } else if (!unknown.isEmpty()) {
                problem = "\"" + line + "\": " + String.join(", ", unknown)
                        + " is not a setting; there are tier, model, thinking and access.";
            } else if (tier != null && !TeamTiers.TIERS.containsKey(tier.toLowerCase(Locale.ROOT))) {
                problem = "\"" + line + "\": there is no tier \"" + tier + "\"; use one of "
                        + String.join(", ", TeamTiers.TIERS.keySet()) + ".";
            } else if (tier == null && !options.containsKey("model")) {
                problem = "\"" + line + "\" says neither what the teammate's work needs nor its"
                        + " model: add tier=... (or model=...).";
            } else if (text.isEmpty()) {
                // With nothing written underneath, the teammate would be launched with no task.
                problem = "\"" + line + "\" gives the teammate nothing to do: write its job"
                        + " and first task on the lines under it.";
            }
        }
        return new Command(verb, name, options, text, line, problem);
    }

    /// Parses an `estimate`'s figures into `options`, or names what is wrong with them.
    ///
    /// `toChange` is the unquoted word after the verb, when there is one, and is read as the first
    /// figure. A bare time is the `team` figure; otherwise each word is `team=` or `alone=` a time,
    /// and `team` must be among them.
    private static String estimate(String line, String toChange, String words,
                                   Map<String, String> options) {
        words = ((toChange == null ? "" : toChange) + " " + words).strip();
        String wrong = "\"" + line + "\": write the estimate as a time, as in " + COMMAND + " "
                + ESTIMATE + " 25m or " + COMMAND + " " + ESTIMATE + " alone=40m team=15m.";
        if (!words.contains("=")) {
            Integer minutes = words.contains(" ") ? null : minutes(words);
            if (minutes == null) return wrong;
            options.put("team", String.valueOf(minutes));
            return null;
        }
        for (String word : words.split("\\s+")) {
            String[] pair = word.split("=", 2);
            String key = pair[0].toLowerCase(Locale.ROOT);
            Integer minutes = pair.length == 2 ? minutes(pair[1]) : null;
            if (!(key.equals("team") || key.equals("alone")) || minutes == null) return wrong;
            options.put(key, String.valueOf(minutes));
        }
        return options.containsKey("team") ? null : wrong;
    }

}
