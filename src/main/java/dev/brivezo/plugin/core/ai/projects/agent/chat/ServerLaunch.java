package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.agent.AgentLaunch;
import dev.brivezo.plugin.core.ai.projects.host.NetServers;
import dev.brivezo.plugin.core.ai.projects.host.RemoteShell;
import dev.brivezo.plugin.core.ai.projects.host.SshHost;
import dev.brivezo.plugin.core.ai.projects.model.ServerSpec;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The launch of an agent whose definition names a server: its CLI runs there through
 * {@link SshHost}, over the Net plug-in's shell on that server, in the server's folder.
 */
final class ServerLaunch {

    private ServerLaunch() {
    }

    /** The launch on the agent's server, reached through the Net plug-in. */
    static ChatBackend.Launch on(ServerSpec server, List<String> command, String resume) throws IOException {
        return on(NetServers.shell(server.getServer(), server.getServerName()), server, command, resume);
    }

    /**
     * The launch through {@code shell}. The CLI is looked for first, so a missing one shows the
     * not-installed card naming the server rather than the script's own message.
     */
    static ChatBackend.Launch on(RemoteShell shell, ServerSpec server, List<String> command, String resume)
            throws IOException {
        // One host per shell, so the script is uploaded once per server and session.
        SshHost host = SshHost.of(shell);
        String executable = command.getFirst();
        if (!host.has(executable)) {
            AgentLaunch.NotInstalled missing = new AgentLaunch.NotInstalled(executable, shell.name());
            throw new IOException(missing.getMessage(), missing);
        }
        // The server's own login environment applies: this computer's would not fit there.
        return new ChatBackend.Launch(host, command, Map.of(), host.folder(server.getFolder()), resume);
    }
}
