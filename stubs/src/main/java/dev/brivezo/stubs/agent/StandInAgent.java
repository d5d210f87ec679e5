/*
 * Stand-in for the agent CLIs (claude, codex, pi, opencode, grok, agy), which can't be had here.
 * stubs/bin/<cli> runs `StandInAgent <protocol> <the CLI's own arguments>`; each protocol is one part.
 */
package dev.brivezo.stubs.agent;

public final class StandInAgent {

    private StandInAgent() {
    }

    public static void main(String[] args) throws Exception {
        switch (args.length == 0 ? "" : args[0]) {
            case "acp" -> AcpAgent.run();
            case "pi" -> PiAgent.run();
            case "codex" -> CodexAgent.run();
            default -> {
                System.err.println("stand-in agent: unknown protocol " + (args.length == 0 ? "(none)" : args[0]));
                System.exit(2);
            }
        }
    }
}
