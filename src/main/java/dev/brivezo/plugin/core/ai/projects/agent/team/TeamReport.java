package dev.brivezo.plugin.core.ai.projects.agent.team;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The running record of one team: who worked, what it cost, what was changed. A live team builds it as
 * lifecycle calls arrive (a teammate {@link #joined joins}, takes a {@link #turn turn}, {@link #left leaves},
 * and the run {@link #end ends}); {@link #markdown markdown} lays it down as a one-page document, and
 * {@link #outcome outcome} lifts a finished member's outcome line out of it.
 */
public final class TeamReport {

    /** How a run ends, with the words that close the document's header line. */
    public enum Ending {
        RELEASED("finished: the team was released"),
        STOPPED("stopped by the user"),
        CLOSED("ended: the Team Lead's window closed"),
        NEW_CONVERSATION("ended: the Team Lead began a new conversation");

        private final String words;

        Ending(String words) { this.words = words; }
    }

    /** One row of the agents table — the lead is the first row, teammates follow as they join. */
    public static final class Member {
        private final String id;
        private final String name;
        private final boolean lead;
        private String model;
        private String effort;
        private String access;
        private String why;     // the lead's rationale for the teammate (null for the lead's own row)
        private String job;     // the job the lead handed over (null for the lead's own row)
        private String branch;  // where the member's edits sit
        private Instant joined;
        private Instant left;
        private String leftHow; // how the member left, as the document words it
        private int turns;
        private int failedTurns;
        private int cutTurns;        // turns cut off when the run ended or the member left
        private int messagesFromLead;
        private int reports;
        private String lastReport;
        private long busyMs;         // time spent working its turns
        private boolean timed;       // did any of the turns carry a duration?
        private Double costAtStart;  // the running cost when the member's cost was first read
        private Double cost;         // the latest running cost reported
        private boolean unpriced;    // this member's CLI reports no costs
        private String cli;          // the CLI the member runs on — part of its outcome
        private String tier;         // its model's routing tier ({@link TeamOutcomes})
        private String verdict;      // the Team Lead's judgment on the finished work (null for none)
        private int fixRounds;       // messages from the lead after a report — the work came back for another pass

        Member(String id, String name, boolean lead) {
            this.id = id;
            this.name = name;
            this.lead = lead;
        }

        /** What this member cost during the run, or {@code null} when either reading is unknown. */
        Double spent() {
            if (costAtStart == null || cost == null) return null;
            return Math.max(0, cost - costAtStart);
        }
    }

    /** One entry of the time line. */
    private record Event(Instant at, String who, String what) {}

    private final String leadId;
    private final String project;
    private final Instant started;
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final List<Event> timeline = new ArrayList<>();

    private String task;
    private String plan;
    private final List<String> laterPlans = new ArrayList<>(); // proposals made after approval
    private boolean approved; // set by changes(); later proposals are kept as extensions
    private Integer aloneMinutes;
    private Integer teamMinutes;
    private final List<String> changes = new ArrayList<>(); // what the user asked to change before approval
    private String leadSaid; // the lead's latest words of the run
    private Instant ended;   // null while the run is alive
    private Ending ending;

    public TeamReport(String leadId, String leadName, String project, Instant started) {
        this.leadId = leadId;
        this.project = project;
        this.started = started;
        members.put(leadId, new Member(leadId, leadName, true));
        members.get(leadId).joined = started;
    }

    /* ---- building ---- */

    public String leadId() { return leadId; }

    /** Did the run end, in any way? After that most updates are ignored. */
    public boolean ended() { return ending != null; }

    /** The team's task; blank titles are ignored. */
    public void task(String text) {
        if (text == null || text.isBlank()) return;
        task = text.strip();
    }

    /** A proposed plan, with the lead's estimates in minutes ({@code null} for none). */
    public void plan(String text, Integer alonePlanMinutes, Integer teamPlanMinutes) {
        if (text != null && !text.isBlank()) {
            // Before approval, the last proposal is the plan. After approval, a proposal is an extension.
            if (approved) {
                laterPlans.add(text.strip());
            } else {
                plan = text.strip();
            }
        }
        aloneMinutes = alonePlanMinutes;
        if (teamPlanMinutes != null) teamMinutes = teamPlanMinutes;
    }

    /** The lead's latest team estimate, without a fresh plan. */
    public void estimate(int teamPlanMinutes) {
        teamMinutes = teamPlanMinutes;
    }

    /** The user's changes to the plan. */
    public void changes(List<String> said) {
        changes.addAll(said);
        // From here on the plan counts as approved: later proposals are recorded as extensions.
        approved = true;
    }

    /** The lead as it was when the run began. Its cost is only counted when its CLI reports one. */
    public void lead(String model, String effort, String access, Double cost, boolean priced) {
        Member member = members.get(leadId);
        member.model = model;
        member.effort = effort;
        member.access = access;
        member.unpriced = !priced;
        member.costAtStart = priced ? cost : null;
        member.cost = member.costAtStart;
    }

    /** A teammate came online. A {@code null} cost marks it as unpriced. */
    public void joined(String id, String name, String model, String effort, String access, String why, String job,
                       Double cost, Instant at) {
        Member member = new Member(id, name, false);
        member.model = model;
        member.effort = effort;
        member.access = access;
        member.why = why;
        member.job = job;
        member.joined = at;
        member.unpriced = cost == null;
        member.costAtStart = member.unpriced ? null : cost;
        member.cost = member.costAtStart;
        members.put(id, member);
    }

    public boolean hasTeammates() { return members.size() > 1; }

    public boolean has(String id) { return members.containsKey(id); }

    /** Is this one out of the team — left, released, stopped? */
    public boolean hasLeft(String id) {
        Member member = members.get(id);
        return member != null && member.left != null;
    }

    /** One finished turn. A {@code null} cost is not recorded; a missing or zero duration adds no time. */
    public void turn(String id, Long durationMs, boolean failed, Double expenses) {
        Member member = members.get(id);
        if (member == null || ended() || member.left != null) return;
        member.turns++;
        if (failed) member.failedTurns++;
        if (durationMs != null && durationMs > 0) {
            member.busyMs += durationMs;
            member.timed = true;
        }
        cost(id, expenses);
    }

    /** A turn that opened but was cut off before it finished. The time from its opening (never before the
     * run started) to the cut counts as work; no cost is taken. */
    public void cutOff(String id, Instant openedAt, Instant closedAt) {
        Member member = members.get(id);
        if (member == null || ended() || member.left != null || openedAt == null) return;
        member.turns++;
        member.cutTurns++;
        Instant from = openedAt.isBefore(started) ? started : openedAt;
        if (closedAt.isAfter(from)) {
            member.busyMs += Duration.between(from, closedAt).toMillis();
            member.timed = true;
        }
    }

    /** A cost reading on its own — the ones that arrive with their turn are recorded by {@link #turn}.
     * Unpriced members take none. The first reading becomes the member's starting point. */
    public void cost(String id, Double cost) {
        Member member = members.get(id);
        if (member == null || cost == null || ended() || member.unpriced) return;
        if (member.costAtStart == null) member.costAtStart = cost;
        member.cost = cost;
    }

    /** The worktree branch a member's edits live in. */
    public void branch(String id, String branch) {
        Member member = members.get(id);
        if (member != null && branch != null) member.branch = branch;
    }

    /** A message from the lead. After one of this member's reports it counts as a fix round. */
    public void messaged(String id) {
        Member member = members.get(id);
        if (member != null && !ended()) {
            member.messagesFromLead++;
            if (member.reports > 0) member.fixRounds++;
        }
    }

    /** The member's CLI and routing tier, for its outcome line ({@link TeamOutcomes}). */
    public void kind(String id, String cli, String tier) {
        Member member = members.get(id);
        if (member == null) return;
        member.cli = cli;
        member.tier = tier;
    }

    /** The Team Lead's judgment on the member's work. */
    public void verdict(String id, String word) {
        Member member = members.get(id);
        if (member != null && word != null) member.verdict = word;
    }

    /** One teammate's {@link TeamOutcomes outcome line}, or {@code null} for an unknown member, the lead,
     * or a member without a model. */
    public TeamOutcomes.Outcome outcome(String id, Instant at) {
        Member member = members.get(id);
        if (member == null || member.lead || member.model == null) return null;
        TeamOutcomes.Outcome line = new TeamOutcomes.Outcome();
        line.setAgentId(id);
        line.setName(member.name);
        line.setCli(member.cli);
        line.setModel(member.model);
        line.setEffort(member.effort);
        line.setTier(member.tier);
        line.setAt(at);
        line.setOutcome(member.verdict);
        line.setTurns(member.turns);
        line.setFailedTurns(member.failedTurns);
        line.setFixRounds(member.fixRounds);
        line.setBusyMs(member.busyMs);
        line.setCost(member.spent());
        return line;
    }

    /** A member's report; the latest one is kept. */
    public void reported(String id, String text) {
        Member member = members.get(id);
        if (member == null || ended()) return;
        member.reports++;
        member.lastReport = text;
    }

    /** The lead's latest words; blank text is ignored. */
    public void leadSaid(String text) {
        if (ended() || text == null || text.isBlank()) return;
        leadSaid = text.strip();
    }

    /** A teammate left — {@code how} is what the document calls it. The lead never leaves this way. */
    public void left(String id, String how, Instant at) {
        Member member = members.get(id);
        if (member == null || member.left != null || member.lead) return;
        member.left = at;
        member.leftHow = how;
    }

    /** A milestone for the time line. Ignored once the run ended. */
    public void event(Instant at, String who, String milestone) {
        if (ended()) return;
        timeline.add(new Event(at, who, milestone));
    }

    /** How the run ends. Everyone still in the team leaves here too; a run ends only once. */
    public void end(Ending how, Instant at) {
        if (ended()) return;
        ending = how;
        ended = at;
        for (Member member : members.values()) {
            if (!member.lead && member.left == null) {
                member.left = at;
                member.leftHow = how == Ending.RELEASED || how == Ending.NEW_CONVERSATION
                        ? "released" : (how == Ending.STOPPED ? "stopped" : "left");
            }
        }
        members.get(leadId).left = at;
    }

    /* ---- laying it down ---- */

    /** The document's file name: {@code yyyy-MM-dd-HHmm-<slug of the lead's name>.md}. */
    public String fileName(ZoneId zone) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm", Locale.ROOT).withZone(zone).format(started)
                + "-" + TeamWorktrees.slug(members.get(leadId).name) + ".md";
    }

    /** The document. Works at any time: a live report ends at its latest event. */
    public String markdown(ZoneId zone) {
        Instant end = ended != null ? ended : (timeline.isEmpty() ? started : timeline.getLast().at());
        Duration span = Duration.between(started, end);
        DateTimeFormatter dateTime = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ROOT).withZone(zone);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).withZone(zone);

        Member lead = members.get(leadId);
        List<Member> teammates = members.values().stream().filter(member -> !member.lead).toList();
        StringBuilder doc = new StringBuilder();

        doc.append("# Team run: ").append(task != null ? oneLine(task) : lead.name).append("\n\n");
        doc.append(lead.name).append(" · ").append(project).append(" · ")
                .append(dateTime.format(started)).append(" - ").append(time.format(end))
                .append(" · ").append(ending == null ? "still running" : ending.words).append("\n\n");

        doc.append("## Summary\n\n| | |\n|---|---|\n");
        doc.append("| Time | ").append(duration(span)).append(", from the turn that planned the team to its end |\n");
        if (teamMinutes != null || aloneMinutes != null) {
            doc.append("| Estimate | ");
            if (teamMinutes != null) doc.append("team ").append(TeamRuns.minutes(teamMinutes));
            if (aloneMinutes != null) {
                doc.append(teamMinutes != null ? ", " : "").append("alone ").append(TeamRuns.minutes(aloneMinutes));
            }
            if (teamMinutes != null && teamMinutes > 0) {
                doc.append(String.format(Locale.ROOT, " - took %.1f× the team estimate",
                        span.toSeconds() / 60.0 / teamMinutes));
            }
            doc.append(" |\n");
        }
        doc.append("| Agents | ").append(lead.name).append(" and ").append(teammates.size())
                .append(teammates.size() == 1 ? " teammate" : " teammates").append(" |\n");
        long busyTotal = members.values().stream().mapToLong(member -> member.busyMs).sum();
        doc.append("| Agent time | ").append(duration(Duration.ofMillis(busyTotal))).append(" at work in all");
        if (span.toSeconds() > 0 && busyTotal > 0) {
            doc.append(String.format(Locale.ROOT, " - %.1f agents at work at a time, on average",
                    busyTotal / 1000.0 / span.toSeconds()));
        }
        doc.append(" |\n");

        Double spent = total();
        List<String> unpriced = members.values().stream().filter(member -> member.unpriced)
                .map(member -> member.name).toList();
        doc.append("| Spent | ");
        if (spent == null) {
            doc.append("not reported").append(unpriced.isEmpty() ? "" : ": " + String.join(", ", unpriced)
                    + (unpriced.size() == 1 ? " runs" : " run") + " on a CLI that does not report costs");
        } else {
            doc.append(dollars(spent)).append(" - API prices as the CLIs report them, not what a subscription charges")
                    .append(unpriced.isEmpty() ? "" : "; " + String.join(", ", unpriced)
                            + " not counted: " + (unpriced.size() == 1 ? "its" : "their") + " CLI does not report costs");
        }
        doc.append(" |\n");
        int turns = members.values().stream().mapToInt(member -> member.turns).sum();
        int failedTurns = members.values().stream().mapToInt(member -> member.failedTurns).sum();
        int cutTurns = members.values().stream().mapToInt(member -> member.cutTurns).sum();
        doc.append("| Turns | ").append(turns).append(turnNotes(failedTurns, cutTurns)).append(" |\n\n");

        if (leadSaid != null) {
            // Mid-run, the lead's words are only the latest; after the end they are the result.
            doc.append(ending == null ? "## Latest from " + lead.name : "## Result").append("\n\n")
                    .append(quote(clip(leadSaid, 12_000))).append("\n\n");
        }

        doc.append("## Agents\n\n");
        doc.append("| Agent | Model | Thinking | Access | On the run | At work | Turns | Spent | Share |\n");
        doc.append("|---|---|---|---|---|---|---|---|---|\n");
        for (Member member : members.values()) {
            Double memberSpent = member.spent();
            doc.append("| ").append(cell(member.name)).append(member.lead ? " (lead)" : "").append(" | ")
                    .append(cell(member.model)).append(" | ").append(cell(member.effort)).append(" | ")
                    .append(cell(member.access)).append(" | ")
                    .append(member.joined == null ? "-" : duration(Duration.between(member.joined,
                            member.left != null ? member.left : end))).append(" | ")
                    .append(member.timed ? duration(Duration.ofMillis(member.busyMs)) : "-").append(" | ")
                    .append(member.turns).append(turnNotes(member.failedTurns, member.cutTurns)).append(" | ")
                    .append(memberSpent == null ? "-" : dollars(memberSpent)).append(" | ")
                    .append(memberSpent == null || spent == null || spent <= 0 ? "-"
                            : Math.round(memberSpent * 100 / spent) + "%")
                    .append(" |\n");
        }
        doc.append('\n');

        // One row per model and thinking level; shown only when the team used more than one.
        LinkedHashMap<String, double[]> byModel = new LinkedHashMap<>(); // model → {spent, busyMs, agents, paid}
        for (Member member : members.values()) {
            String key = (member.model == null ? "unknown" : member.model)
                    + (member.effort == null ? "" : ", thinking " + member.effort);
            double[] row = byModel.computeIfAbsent(key, noKey -> new double[4]);
            row[0] += member.spent() == null ? 0 : member.spent();
            row[1] += member.busyMs;
            row[2]++;
            row[3] += member.spent() == null ? 0 : 1;
        }
        if (byModel.size() > 1) {
            doc.append("## By model\n\n| Model | Agents | At work | Spent |\n|---|---|---|---|\n");
            byModel.forEach((key, row) -> doc.append("| ").append(cell(key)).append(" | ")
                    .append((int) row[2]).append(" | ").append(duration(Duration.ofMillis((long) row[1])))
                    .append(" | ").append(row[3] == 0 ? "-" : dollars(row[0])).append(" |\n"));
            doc.append('\n');
        }

        if (plan != null || !changes.isEmpty()) {
            doc.append("## Plan\n\n");
            if (plan != null) doc.append(quote(plan)).append("\n\n");
            if (!changes.isEmpty()) {
                doc.append("The user changed it before approving:\n\n");
                changes.forEach(change -> doc.append("- ").append(oneLine(change)).append('\n'));
                doc.append('\n');
            }
            // Later proposals are extensions (see plan()), shown after the approved plan.
            for (String proposal : laterPlans) {
                doc.append("Later, the lead proposed more:\n\n").append(quote(clip(proposal, 3_000))).append("\n\n");
            }
        }

        if (!teammates.isEmpty()) {
            doc.append("## Tasks\n\n");
            for (Member member : teammates) {
                doc.append("### ").append(member.name).append("\n\n");
                ArrayList<String> facts = new ArrayList<>();
                facts.add(member.model + (member.effort == null ? "" : ", thinking " + member.effort)
                        + ", " + member.access + " access");
                if (member.why != null) facts.add(member.why);
                if (member.branch != null) facts.add("branch `" + member.branch + "`");
                doc.append(String.join(" · ", facts)).append("  \n");
                doc.append("Joined ").append(time.format(member.joined));
                if (member.left != null) {
                    doc.append(", ").append(member.leftHow).append(' ').append(time.format(member.left));
                }
                doc.append(" · ").append(member.turns).append(member.turns == 1 ? " turn" : " turns");
                if (member.cutTurns > 0) {
                    doc.append(member.turns == 1 ? ", cut off when it " : " (the last cut off when it ")
                            .append("left".equals(member.leftHow) ? "left" : ("was " + member.leftHow))
                            .append(member.turns == 1 ? "" : ")");
                }
                doc.append(" · ").append(member.messagesFromLead)
                        .append(member.messagesFromLead == 1 ? " message" : " messages").append(" from the lead");
                doc.append(" · ").append(member.reports).append(member.reports == 1 ? " report" : " reports");
                if (member.verdict != null) {
                    doc.append(" · outcome: **").append(member.verdict).append("** - ")
                            .append(TeamCommands.OUTCOMES.get(member.verdict));
                }
                doc.append("\n\n");
                if (member.job != null) doc.append("**Job**\n\n").append(quote(member.job)).append("\n\n");
                if (member.lastReport != null) {
                    doc.append("**Last report**\n\n").append(quote(clip(member.lastReport, 2_000))).append("\n\n");
                }
            }
        }

        if (!timeline.isEmpty()) {
            doc.append("## Timeline\n\n");
            for (Event event : timeline) {
                // oneLine folds line breaks into spaces: an event is one line, whatever it carried.
                doc.append("- ").append(time.format(event.at())).append(" **").append(event.who()).append("** ")
                        .append(oneLine(clip(event.what(), 300))).append('\n');
            }
        }
        return doc.toString();
    }

    /* ---- helpers ---- */

    private Double total() {
        Double sum = null;
        for (Member member : members.values()) {
            Double spent = member.spent();
            if (spent != null) sum = (sum == null ? 0 : sum) + spent;
        }
        return sum;
    }

    /** The text quoted as one cleaned line of at most 160 characters. */
    public static String snippet(String brief) {
        return "\"" + clip(oneLine(brief == null ? "" : brief), 160) + "\"";
    }

    /** {@code 45s} below a minute, {@code 25m}, {@code 1h 05m} — whole minutes past that. */
    static String duration(Duration span) {
        long seconds = Math.max(0, span.toSeconds());
        if (seconds < 60) return seconds + "s";
        long minutes = Math.round(seconds / 60.0);
        return minutes < 60 ? minutes + "m"
                : String.format(Locale.ROOT, "%dh %02dm", minutes / 60, minutes % 60);
    }

    private static String dollars(double amount) {
        return String.format(Locale.ROOT, amount < 10 ? "$%.2f" : "$%.0f", amount);
    }

    /** A markdown table cell: one line, with every pipe in its content escaped. */
    private static String cell(String value) {
        if (value == null || value.isBlank()) return "-";
        return oneLine(value).replace("|", "\\|");
    }

    /** Every line break, with the whitespace around it, folded into a single space. */
    private static String oneLine(String value) {
        return value.strip().replaceAll("\\s*\\R\\s*", " ");
    }

    /** The note beside a turn count: {@code " (1 failed, 1 cut off)"}, or nothing. */
    private static String turnNotes(int failedTurns, int cutTurns) {
        ArrayList<String> notes = new ArrayList<>();
        if (failedTurns > 0) notes.add(failedTurns + " failed");
        if (cutTurns > 0) notes.add(cutTurns + " cut off");
        return notes.isEmpty() ? "" : " (" + String.join(", ", notes) + ")";
    }

    /** The stripped text, cut at {@code limit} characters with an ellipsis. */
    private static String clip(String text, int limit) {
        String stripped = text.strip();
        return stripped.length() <= limit ? stripped
                : stripped.substring(0, limit).stripTrailing() + " …";
    }

    /** The text as a blockquote — every line behind {@code >}, empty lines included. */
    private static String quote(String text) {
        return text.strip().lines()
                .map(line -> line.isBlank() ? ">" : "> " + line)
                .reduce((first, second) -> first + "\n" + second)
                .orElse(">");
    }
}
