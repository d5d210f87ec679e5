/*
 * Stand-in for the agent CLIs (claude, codex, pi, opencode, grok, agy), which can't be had here.
 * stubs/bin/<cli> runs `StandInAgent <protocol> <the CLI's own arguments>`; each protocol is one
 * part (`claude`, Claude Code's stream-json, in ClaudeStream; `acp` in AcpAgent; `pi` in PiAgent;
 * `codex` in CodexAgent). Another protocol is
 * added as one more part and one more case in main.
 *
 * The agent computes its answer from the prompt: its reply repeats the prompt, and these plain
 * directives, one per line of the prompt, make it act instead:
 *
 *   write <path>: <text>      writes the text to the file (relative to the working folder), as a tool call
 *   ask write <path>: <text>  the same, after asking the user's permission; a refusal fails the tool call
 *   question: <q>? <a> | <b>  asks the user a question with those options, then replies with the answer
 *   think: <text>             thinks the text before replying
 *   say: <text>               replies with exactly the text instead of repeating the prompt (each say: line one line)
 *   fail: <message>           ends the turn as failed, with the message as the agent's error
 *   usage limit               ends the turn as failed on a usage limit that resets in an hour
 *   slow <n>                  streams the reply in n pieces, one a second (to interrupt it)
 *   commander <tool> <json>   (later) calls a Commander tool over the MCP endpoint the launch names
 */
package dev.brivezo.stubs.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class StandInAgent {

    private StandInAgent() {
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = List.of(args).subList(Math.min(1, args.length), args.length);
        switch (args.length == 0 ? "" : args[0]) {
            case "claude" -> new ClaudeStream(rest).run();
            case "acp" -> AcpAgent.run();
            case "pi" -> PiAgent.run();
            case "codex" -> CodexAgent.run();
            default -> {
                System.err.println("stand-in agent: unknown protocol " + (args.length == 0 ? "(none)" : args[0]));
                System.exit(2);
            }
        }
    }

    /** A file to write; {@code ask} asks the user first. */
    record Write(String path, String text, boolean ask) {
    }

    /** A question and its options. */
    record Question(String question, List<String> options) {
    }

    /**
     * What a prompt asks of the agent; every protocol part acts on the same directives.
     *
     * @param reply the text to reply with: the {@code say:} text, else the prompt repeated
     */
    record Directives(String reply, String thought, List<Write> writes, List<Question> questions,
                      String failure, boolean limited, int pieces, List<String> commanderCalls) {

        static Directives of(String prompt) {
            String say = null;
            String thought = null;
            String failure = null;
            boolean limited = false;
            int pieces = 1;
            List<Write> writes = new ArrayList<>();
            List<Question> questions = new ArrayList<>();
            List<String> commander = new ArrayList<>();
            for (String line : prompt.lines().map(String::strip).toList()) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("write ") || lower.startsWith("ask write ")) {
                    boolean ask = lower.startsWith("ask ");
                    String rest = line.substring(ask ? "ask write ".length() : "write ".length());
                    int colon = rest.indexOf(':');
                    if (colon > 0) {
                        writes.add(new Write(rest.substring(0, colon).strip(), rest.substring(colon + 1).strip(), ask));
                    }
                } else if (lower.startsWith("question:")) {
                    String rest = line.substring("question:".length()).strip();
                    int mark = rest.indexOf('?');
                    List<String> options = mark < 0 ? List.of("Yes", "No")
                            : List.of(rest.substring(mark + 1).split("\\|")).stream().map(String::strip)
                                    .filter(option -> !option.isEmpty()).toList();
                    questions.add(new Question(mark < 0 ? rest : rest.substring(0, mark + 1), options));
                } else if (lower.startsWith("think:")) {
                    thought = line.substring("think:".length()).strip();
                } else if (lower.startsWith("say:")) {
                    // Several say: lines make a reply of several lines, as /nu_team lines need.
                    String said = line.substring("say:".length()).strip();
                    say = say == null ? said : say + "\n" + said;
                } else if (lower.startsWith("fail:")) {
                    failure = line.substring("fail:".length()).strip();
                } else if (lower.equals("usage limit")) {
                    limited = true;
                } else if (lower.matches("slow \\d+")) {
                    pieces = Math.max(1, Integer.parseInt(lower.substring(5)));
                } else if (lower.startsWith("commander ")) {
                    // A later round calls the Commander tool here; until then it is only noted.
                    commander.add(line.substring("commander ".length()).strip());
                }
            }
            return new Directives(say != null ? say : "You said: " + prompt.strip(), thought, writes, questions,
                    failure, limited, pieces, commander);
        }
    }
}
