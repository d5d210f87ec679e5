/*
 * Builds the text that starts an agent on a Loader FX: a short draft name from the user's request,
 * and the opening prompt. nameFor keeps the request's first phrase, shortens it and capitalises
 * it. builderPrompt fills one text block with the request, the draft id and the tool names from
 * LoaderActions.
 */
package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.util.Locale;

/**
 * The draft's name and the opening message for the agent that builds a
 * Loader FX.
 */
public final class LoaderBriefing
{
    private LoaderBriefing()
    {
    }

    /** The draft's name, taken from the first phrase of the user's request. */
    public static String nameFor(String request)
    {
        // Whitespace, newlines included, collapses to single spaces first, so a null or blank
        // request ends as "New loader".
        var text = request == null ? "" : request.strip().replaceAll("\\s+", " ");
        // "make a neon snake, with walls" keeps "make a neon snake", which becomes "Make a neon
        // snake".
        var cut = text.split("[.,;:!?\\n]", 2)[0];
        if (cut.length() > 40)
        {
            cut = cut.substring(0, 40);
            var space = cut.lastIndexOf(' ');
            // Back off to a word boundary only if the last space lies past the twentieth
            // character, so a short first word is not left on its own.
            if (space > 20)
            {
                cut = cut.substring(0, space);
            }
        }
        if (cut.isBlank())
        {
            return "New loader";
        }
        return cut.substring(0, 1).toUpperCase(Locale.ROOT) + cut.substring(1);
    }

    /** The opening message the builder-agent receives, with its draft already on screen. */
    public static String builderPrompt(String request, Loader draft, Loader from)
    {
        var what = from == null ? "a new Loader FX" : "a change to the Loader FX \"" + from.name() + "\"";
        // Positional arguments are reused (%5$s and %9$s appear twice), and a backslash at a line
        // end joins it to the next line. request must not be null.
        return """
                The user wants %1$s: a small JavaScript animation or game that plays in the %2$d x %3$d \
                strip above the chat box while agents work.

                They asked for: "%4$s"

                A draft is ready for you: id `%5$s`%6$s. The strip above your chat box already shows it, and \
                shows every save you make.

                1. Call %7$s and read it: the API, the rules, and two working loaders to learn from.
                2. Try your code with %8$s (id `%5$s`, your code in `code`) and open the three snapshot \
                pictures it returns. Fix what is broken, slow or ugly and check again until it is right. \
                Checking saves nothing, so it never needs the user's approval.
                3. Save the whole of main.js with %9$s, with a fitting name and a one-line description.
                4. Call %10$s. Then tell the user in a sentence or two what you made and, if it is a game, \
                how to play it: click the strip, then keys; Esc gives the keyboard back.

                Do not write files in the project for this: the draft lives in Brivezo Commander, and you \
                save it with %9$s. If you have no ai_loaderfx tools, tell the user to turn Brivezo Commander \
                tools on in this agent's profile.
                """.formatted(what, 220, 36, request.replace("\"", "'"),
                draft.id(), from == null ? "" : ", a copy of \"" + from.name() + "\" with its code",
                LoaderActions.GUIDE_TOOL, LoaderActions.CHECK_TOOL, LoaderActions.WRITE_TOOL,
                LoaderActions.INSTALL_TOOL);
    }
}
