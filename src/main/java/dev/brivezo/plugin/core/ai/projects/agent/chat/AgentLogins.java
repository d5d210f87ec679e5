/*
 * Holds two independent static helpers used by the chat code. `isFailure` scans a failure text for
 * any of the sign-in phrases in FAILURE. `of` builds a Login for a backend from the first word of
 * its default command and a switch over the backend id, returning null for ids it does not know.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.util.regex.Pattern;

/// Recognises a failure caused by a missing or expired sign-in, and names
/// the command that signs in to the agent.
///
/// Only sign-in failures are recognised; rate limits, quotas, outages and
/// ordinary model errors are not.
final class AgentLogins {

    /// Phrases the agents use when a sign-in is missing or has expired,
    /// matched without regard to case.
    private static final Pattern FAILURE = Pattern.compile(
            "run /login|/login\\b|invalid api key|invalid x-api-key|incorrect api key|invalid_api_key"
                    + "|no api key|api key not found|missing api key|api key (?:is )?(?:not set|missing|required)"
                    + "|not logged in|not signed in|logged out|(?:log|sign) ?in again"
                    + "|authentication[_ ](?:error|failed|required)|unauthorized|\\b401\\b"
                    + "|(?:oauth )?token (?:has )?(?:expired|been revoked|is invalid)|invalid (?:oauth )?token"
                    + "|codex login|opencode auth login|grok login|no credentials|credentials (?:not found|missing|expired)",
            Pattern.CASE_INSENSITIVE);

    private AgentLogins() {
    }

    /// A sign-in for one agent, spelled the way that agent spells it.
    static final class Login {

        private final String agent;
        private final String command;
        private final String then;

        Login(String agent, String command, String then) {
            this.agent = agent;
            this.command = command;
            this.then = then;
        }

        String agent() { return agent; }

        String command() { return command; }

        /// What follows the sign-in in some words.  Empty when there is
        /// nothing after it, which is most agents.
        String then() { return then; }
    }

    /// Whether a turn's failure text involves an expired or missing
    /// sign-in.
    static boolean isFailure(String message) {
        // `find` looks for a phrase anywhere in the text, so `Error: 401 Unauthorized` counts. The
        // word boundaries keep `4012` from matching, and a null message is never a failure.
        return message != null && FAILURE.matcher(message).find();
    }

    /// The sign-in command of the agent a chat card runs.  `null` when the
    /// backend has no default command or is not one with a known sign-in.
    static Login of(ChatBackend backend) {
        // The program is the first element of the backend's default command. An empty command list
        // yields null before the switch is reached.
        String program = backend.defaultCommand().isEmpty() ? null : backend.defaultCommand().get(0);
        if (program == null) {
            return null;
        }
        // For example, a program `/opt/bin/codex` under id `codex` gives the command
        // `/opt/bin/codex login`. The `pi` id uses the program on its own, and any id not listed
        // gives null.
        return switch (backend.id()) {
            case "claude-code" ->
                    new Login("Claude Code", program + " auth login", "");
            case "codex" ->
                    new Login("Codex", program + " login", "");
            case "opencode" ->
                    new Login("OpenCode", program + " auth login",
                            Messages.tr("chat.login.then.opencode"));
            case "pi" ->
                    new Login("Pi", program, Messages.tr("chat.login.then.pi"));
            case "grok" ->
                    new Login("Grok Build", program + " login", "");
            case "antigravity" ->
                    new Login("Antigravity", program + " acp --login", "");
            default -> null;
        };
    }
}
