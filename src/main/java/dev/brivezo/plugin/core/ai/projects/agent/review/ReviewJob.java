package dev.brivezo.plugin.core.ai.projects.agent.review;

/**
 * What a reviewer is told and asked for: its role briefing and the instruction for one review round.
 */
public final class ReviewJob {

    private ReviewJob() {}

    /** The role briefing for a reviewer. */
    public static String briefing(String name, String author) {
        return """
                ## Your role: reviewer

                You are "%1$s". The user asked you to review the work of the agent "%2$s". You find what is \
                wrong with it; you do not fix it. Your findings go to the user, who decides which of them %2$s \
                gets to fix - so say plainly where each problem is and why it matters, and leave out matters of taste.
                """.formatted(name, author);
    }

    /**
     * The instruction one review round sends. {@code uncommitted} is whether the target's work had to
     * be committed just now: if so, the last commit holds exactly it, so both phrasings point at the
     * same diff — what differs is whether the author committed it themselves.
     */
    public static String prompt(String author, String task, boolean uncommitted) {
        String what = uncommitted
                ? author + "'s changes that were not committed yet - the last commit here holds exactly those, "
                        + "on top of " + author + "'s last commit: see them with git show --stat HEAD and git diff HEAD~1 HEAD"
                : author + "'s last commit, as there was nothing uncommitted: see it with git show --stat HEAD and git show HEAD";
        return "[A review, asked for by the user]\n\nReview the work of the agent \"" + author + "\""
                + (task == null || task.isBlank() ? "" : ", whose conversation is about: " + task.strip())
                + ".\n\nYou work in a git worktree made for this review: a copy of " + author + "'s folder. What you "
                + "review is " + what + ".\n\n"
                + "1. Read the change, and as much of the code around it as you need to judge it.\n"
                + "2. Build it and run its tests, if the project has them. Run whatever you need: this is a copy, "
                + "and nothing you do here reaches " + author + "'s folder.\n"
                + "3. Change no source files and commit nothing: " + author + " fixes what you find.\n\n"
                + "Look for what is wrong, not for what you would have done differently: bugs, missed cases, "
                + "broken or missing tests, and code that does not do what the task asked.\n\n"
                + "End your turn with your findings, most severe first, one per line, in exactly this form:\n"
                + "- [high] path/to/File.java:42 - what is wrong, and why it matters\n"
                + "- [medium] ...\n"
                + "- [low] ...\n"
                + "If you found nothing wrong, write \"No findings.\" instead. Then a last line:\n"
                + "Tests: passed, failed (say which), or not run (say why).";
    }
}
