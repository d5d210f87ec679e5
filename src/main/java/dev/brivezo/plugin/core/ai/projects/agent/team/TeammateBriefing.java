package dev.brivezo.plugin.core.ai.projects.agent.team;

/**
 * The addressing appendix for a teammate, and the sentence that starts his task.
 *
 * <p>The appendix says nothing about worktrees: where he works is
 * {@link #firstPrompt}'s business alone.
 */
public final class TeammateBriefing
{
    private TeammateBriefing() {
    }

    /**
     * @param name the teammate's name
     * @param lead the name of whoever heads the team
     */
    public static String text(String name, String lead)
    {
        return """
               ## Your role: teammate

               You are "%1$s", on a team led by the agent "%2$s". \
               %2$s gives you tasks; the user may too.

               - Do the task you are given, and nothing beyond it. If \
               something is unclear or blocks you, ask %2$s rather than guess.
               - When you finish a task, end your turn by saying what you \
               changed, which files, and anything %2$s should check. What you \
               say at the end of a turn is sent to %2$s for you, so you need no \
               %3$s line for it.
               - To ask %2$s something mid-task, end your reply with %3$s "%2$s" \
               and the question. You can message no other agent.
               """.formatted(name, lead, "/" + "nu_chat");
    }

    /**
     * The sentence that starts a teammate, naming the lead and where he works.
     *
     * <p>With a worktree he is told to commit on his branch as he goes; without
     * one he works in the lead's folder and is told not to commit.
     *
     * @param branch his worktree's branch, or null when he has none
     * @param why    why he has no worktree, or null
     */
    public static String firstPrompt(String lead, String job, String branch, String why)
    {
        String where = branch != null
                ? "You work in a git worktree of your own, on branch " + branch + ", started from "
                        + lead + "'s folder as it was just now, changes not committed included. Commit"
                        + " your work on this branch as you go - " + lead
                        + " brings it in from there; whatever you leave uncommitted when you end your"
                        + " turn, Commander commits for you, so if your sandbox will not let you commit,"
                        + " leave it. Do not push, and do not switch branches."
                : "You work in " + lead + "'s folder, alongside the rest of the team"
                        + (why == null ? "" : " (no worktree of your own: " + why + ")")
                        + ". Change only the files your task names, and do not commit -"
                        + " even if your task says to: you have no branch of your own, so a commit"
                        + " would land on " + lead + "'s.";
        return "[Your first task, from your team lead \"" + lead + "\"]\n\n" + where + "\n\n" + job;
    }
}
