package dev.brivezo.plugin.core.ai.projects.connector;

import dev.brivezo.plugin.core.ai.projects.model.McpServerSpec;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What Brivezo knows of one agent CLI: the flags for a model, an effort, an access mode, tools,
 * folders and MCP servers, what each setting means for this CLI, and how to ask it for its
 * models. The "meaning" texts explain a setting to the user where the CLI handles it its own way.
 */
public interface AgentConnector {

    /** The connector of a provider; connectors hold no state, so a fresh one is as good as any. */
    static AgentConnector of(AgentProvider provider) {
        return switch (provider) {
            case CLAUDE_CODE -> new ClaudeCodeConnector();
            case CODEX -> new CodexConnector();
            case GROK -> new GrokConnector();
            case ANTIGRAVITY -> new AntigravityConnector();
            case PI -> new PiConnector();
        };
    }

    AgentProvider provider();

    /** The thinking levels, least first. */
    List<String> efforts();

    /** The session setting that carries the effort once the CLI runs. */
    String effortSetting();

    /** The flags that pick a model; empty when the CLI takes none. */
    List<String> modelArguments(String model);

    List<String> effortArguments(String effort);

    /** The flags of an access mode; empty when the CLI can't run in it. */
    Optional<List<String>> accessArguments(AccessMode mode);

    /** Why {@link #accessArguments} refuses a mode, for the user. */
    String unsupportedReason(AccessMode mode);

    List<Tool> tools();

    boolean canRestrictTools();

    String allowedToolsMeaning();

    String blockedToolsMeaning();

    List<String> allowedToolArguments(List<String> allowed);

    List<String> blockedToolArguments(List<String> blocked);

    /** What is wrong with a tool selection under an access mode; empty when nothing is. */
    List<String> toolProblems(List<String> allowed, List<String> blocked, AccessMode access);

    boolean supportsCommandRules();

    String allowedCommandsMeaning();

    String blockedCommandsMeaning();

    SkillLoading skillLoading();

    String skillsMeaning();

    /** The folders the CLI loads skills from by itself. */
    List<SkillCatalog.Folder> ownSkillFolders(Path home, List<Path> projects);

    String sandboxNetworkMeaning(AccessMode access);

    List<String> sandboxNetworkArguments(AccessMode access);

    String extraFoldersMeaning(AccessMode access);

    List<String> extraFolderArguments(List<String> folders);

    boolean supportsMcp();

    boolean canRestrictMcpServers();

    boolean canSwitchOffMcpServers();

    String mcpMeaning();

    /** The flags, files and variables that hand the CLI its MCP servers. */
    McpSetup mcpSetup(List<McpServerSpec> servers, boolean onlyProfileServers, List<String> switchedOff,
            Path runtimeDirectory);

    List<String> mcpProblems(List<McpServerSpec> servers, boolean onlyProfileServers, List<String> switchedOff);

    /**
     * Asks the CLI which models it offers.
     *
     * @throws IOException the CLI could not be started, did not answer in time or listed nothing
     */
    ModelCatalog discover(String executable, Duration timeout) throws IOException;

    /** The CLI's usual models, for when it can't be asked; {@code reason} says why. */
    ModelCatalog builtIn(String reason);

    /** What the launch adds for MCP: command-line arguments and environment variables. */
    record McpSetup(List<String> arguments, Map<String, String> environment) {

        /** Nothing to add. */
        public static McpSetup none() {
            return new McpSetup(List.of(), Map.of());
        }
    }
}
