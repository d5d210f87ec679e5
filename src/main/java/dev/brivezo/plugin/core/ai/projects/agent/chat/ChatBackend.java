package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentCli;
import dev.brivezo.plugin.core.ai.projects.host.AgentHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * An agent CLI the chat window talks to: the command that starts it in its machine-readable
 * mode, and the session that speaks that mode. The window kind of a backend is
 * {@code "chat." + id()}.
 *
 * <p>A backend whose protocol has no session yet lists its command all the same, so its sign-in
 * and install hints work; {@link #open} refuses it. A session joins by taking the place of the
 * {@code null} with its constructor ({@code (ChatBackend, Launch, Consumer<AgentEvent>)}).</p>
 */
public enum ChatBackend {

    /** Claude Code in stream-json mode, asking for permissions over its standard streams. */
    CLAUDE_CODE("claude-code", ClaudeCodeSession::new, "-p", "--input-format", "stream-json",
            "--output-format", "stream-json", "--verbose", "--include-partial-messages",
            "--permission-prompt-tool", "stdio"),
    /** Codex's app-server JSON-RPC. */
    CODEX("codex", CodexSession::new, "app-server"),
    /** Pi's RPC mode. */
    PI("pi", PiSession::new, "--mode", "rpc"),
    /** OpenCode, Grok and Antigravity speak ACP. */
    OPENCODE("opencode", AcpSession::new, "acp"),
    GROK("grok", AcpSession::new, "agent", "stdio"),
    ANTIGRAVITY("antigravity", AcpSession::new, "acp");

    /**
     * What one session is started with, as the launch code decided it: the command already carries
     * the profile's flags ({@link LaunchOverrides}); {@code resume} is the agent's own conversation id
     * to carry on, or null for a new one.
     */
    public record Launch(AgentHost host, List<String> command, Map<String, String> environment,
                         String workingDirectory, String resume) {
        // The host passes on only this environment, so it is the whole of it, not the overrides.
    }

    /** Makes the session of a backend; it reports to {@code events} from its own threads. */
    interface Sessions {
        AgentSession open(ChatBackend backend, Launch launch, Consumer<AgentEvent> events);
    }

    private final String id;
    private final Sessions sessions;
    private final List<String> arguments;

    ChatBackend(String id, Sessions sessions, String... arguments) {
        this.id = id;
        this.sessions = sessions;
        this.arguments = List.of(arguments);
    }

    public String id() {
        return id;
    }

    /** The CLI this backend runs, for its name and usual executable. */
    public AgentCli cli() {
        return AgentCli.byId(id).orElseThrow();
    }

    /** The command with the usual executable. */
    public List<String> defaultCommand() {
        return command(cli().executable());
    }

    /** The command with another executable, as a profile may name one. */
    public List<String> command(String executable) {
        List<String> command = new ArrayList<>();
        command.add(executable);
        command.addAll(arguments);
        return command;
    }

    /** Whether this backend's protocol has a session. */
    public boolean hasSession() {
        return sessions != null;
    }

    /** A new, not yet started session reporting to {@code events}. */
    AgentSession open(Launch launch, Consumer<AgentEvent> events) throws IOException {
        if (sessions == null) {
            throw new IOException(Messages.tr("chat.backend.unsupported", cli().displayName()));
        }
        return sessions.open(this, launch, events);
    }

    public static Optional<ChatBackend> byId(String id) {
        for (ChatBackend backend : values()) {
            if (backend.id.equals(id)) {
                return Optional.of(backend);
            }
        }
        return Optional.empty();
    }
}
