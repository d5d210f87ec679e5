package dev.brivezo.plugin.core.ai.projects.agent.messages;

import dev.brivezo.plugin.core.ai.projects.agent.team.TeamCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Messaging agents from inside a reply: a line starting with
 * {@code /nu_chat "AgentName" <prompt>} sends that prompt to the agent called
 * {@code AgentName}. The message may run over several lines; it ends with the
 * reply, with the next {@code /nu_chat} line, or with a {@link TeamCommands} line.
 *
 * <p>Lines inside code fences are never read as commands.</p>
 */
public final class ChatMail
{
    /** The command that starts a message to an agent. */
    public static final String COMMAND = "/nu_chat";
    /** The instructions on messaging given to an agent. */
    public static final String BRIEFING = "## Messaging other agents\n\nOther AI agents may work in this project alongside you, each in a window with its own name. To send one a message, put a line at the end of your reply that starts with %1$s, then the agent's name in double quotes, then the message:\n\n%1$s \"Researcher\" check whether the relay drops messages over 64 KB, then tell me what you find.\n\nThe message runs to the end of your reply, or to the next %1$s line, so it may take several lines; send several by starting each with its own %1$s line. It is sent once your reply is finished, and you do not wait for an answer: if the agent answers, that comes to you as a message of its own. A message from another agent reaches you behind a header that names it; answer it the same way. A line inside a code block is never sent, so you can show the syntax safely. If no agent has the name, or the message cannot be sent, you are told with your next prompt, along with the names you can use. Only message another agent when the work calls for it or the user asked you to.\n\nUse %1$s for every agent of this project, even if you also have Brivezo Commander's %2$s tool: that tool is only for agents of other projects.\n"
            .formatted(COMMAND, "ai_agents_send");
    /** A command line: optionally the agent's name in double quotes, then the message. */
    private static final Pattern LINE = Pattern.compile(
            "\\A" + Pattern.quote(COMMAND) + "(?:\\s+\"((?:[^\"\\\\]|\\\\.)*)\"(.*))?\\z");
    /** A code fence; while one is open the model is showing syntax, not sending. */
    private static final Pattern FENCE = Pattern.compile("\\A {0,3}(```|~~~)");

    /**
     * One outgoing message read out of a reply's text.
     *
     * @param to      the agent's name as typed, or null for an unparsable line,
     *                which is still reported so the model hears it came to nothing
     * @param text    the message, whitespace-stripped
     * @param line    the command line as written
     */
    public record Letter(String to, String text, String line) { }

    private ChatMail()
    {
    }

    /** The messages of a reply's text, in the order given; empty when there are none. */
    public static List<Letter> in(final String replyText)
    {
        final List<Letter> letters = new ArrayList<>();
        if (replyText == null || !replyText.contains(COMMAND))
        {
            return letters;
        }
        String to = null;
        String source = null;
        StringBuilder text = null;
        String fence = null;
        for (String line : replyText.split("\\R", -1))
        {
            final Matcher toFence = FENCE.matcher(line);
            if (toFence.find())
            {
                final String used = toFence.group(1);
                fence = fence == null ? used : used.equals(fence) ? null : fence;
            }
            else if (fence == null && startsCommand(line))
            {
                // A new command ends the one before it; a malformed line is a message
                // in its own right (to null) so the model can be told about it.
                if (source != null)
                {
                    letters.add(new Letter(to, text.toString().strip(), source));
                }
                final Matcher m = LINE.matcher(line.strip());
                source = line.strip();
                if (m.find() && m.group(1) != null)
                {
                    to = unquote(m.group(1)).strip();
                    text = new StringBuilder(m.group(2).strip());
                }
                else
                {
                    to = null;
                    text = new StringBuilder();
                }
                continue;
            }
            else if (fence == null && TeamCommands.startsCommand(line))
            {
                // The other channel ends this message; the line itself is not part of it.
                if (source != null)
                {
                    letters.add(new Letter(to, text.toString().strip(), source));
                }
                source = null;
                text = null;
                continue;
            }
            if (text != null)
            {
                text.append('\n').append(line);
            }
        }
        if (source != null)
        {
            letters.add(new Letter(to, text.toString().strip(), source));
        }
        return letters;
    }

    /** True when the text starts with the command. */
    public static boolean startsWithCommand(final String line)
    {
        return line != null && startsCommand(line);
    }

    /**
     * True when the line starts with the command: indented four spaces or more it
     * is code, not a command; followed by anything but whitespace it is a longer
     * word, not the command.
     */
    public static boolean startsCommand(final String line)
    {
        return startsCommand(line, COMMAND);
    }

    /**
     * {@link #startsCommand(String)} for any given command.
     */
    public static boolean startsCommand(final String line, final String command)
    {
        if (line == null)
        {
            return false;
        }
        int indentation = 0;
        while (indentation < line.length() && indentation < 4 && line.charAt(indentation) == ' ')
        {
            indentation++;
        }
        final int end = indentation + command.length();
        return indentation < 4
            && line.startsWith(command, indentation)
            && (line.length() == end || Character.isWhitespace(line.charAt(end)));
    }

    /** Removes the backslash escapes from a quoted agent name. */
    private static String unquote(final String quoted)
    {
        return quoted.replaceAll("\\\\(.)", "$1");
    }
}
