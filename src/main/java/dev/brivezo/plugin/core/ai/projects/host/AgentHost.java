/*
 * Abstracts where an agent's process runs: start launches an already-split command with exactly
 * the given environment and working directory and returns an AgentProcess handle, and folder turns
 * a path of the host into something a panel can open. A host that can hand its paths to panels as
 * they are needs only start.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Where an agent's processes come from, such as this computer or a connected
 * server.
 */
public interface AgentHost {

    /**
     * Starts a program with its argument list already split up; any shell
     * quoting is the host's own business.
     *
     * @param command          the program and its arguments
     * @param environment      the environment variables the process should have
     * @param workingDirectory the folder the process starts in, using this host's paths
     * @return a handle on the started process
     * @throws IOException when the process could not be started
     */
    AgentProcess start(List<String> command, Map<String, String> environment, String workingDirectory)
            throws IOException;

    /**
     * Makes a path of this host openable in a panel. By default the path
     * itself is the answer.
     *
     * @param folder a path on this host
     * @return the path or URL a panel can open
     * @throws IOException when the host could not be made reachable
     */
    default String folder(String folder) throws IOException {
        // With no override, the path goes back unchanged, so hosts whose paths panels can already
        // open need nothing more.
        return folder;
    }
}
