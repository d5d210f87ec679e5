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

    // The defaults below are the answers of a CLI that keeps tools, commands, skills, sandbox and
    // MCP in its own settings: nothing to pass, and every meaning is allowedToolsMeaning().

    default List<Tool> tools() { return List.of(); }

    default boolean canRestrictTools() { return false; }

    String allowedToolsMeaning();

    default String blockedToolsMeaning() { return allowedToolsMeaning(); }

    default List<String> allowedToolArguments(List<String> allowed) { return List.of(); }

    default List<String> blockedToolArguments(List<String> blocked) { return List.of(); }

    /** What is wrong with a tool selection under an access mode; empty when nothing is. */
    default List<String> toolProblems(List<String> allowed, List<String> blocked, AccessMode access) {
        return List.of();
    }

    default boolean supportsCommandRules() { return false; }

    default String allowedCommandsMeaning() { return allowedToolsMeaning(); }

    default String blockedCommandsMeaning() { return allowedToolsMeaning(); }

    default SkillLoading skillLoading() { return SkillLoading.BRIEFING; }

    default String skillsMeaning() { return allowedToolsMeaning(); }

    /** The folders the CLI loads skills from by itself. */
    default List<SkillCatalog.Folder> ownSkillFolders(Path home, List<Path> projects) { return List.of(); }

    default String sandboxNetworkMeaning(AccessMode access) { return allowedToolsMeaning(); }

    default List<String> sandboxNetworkArguments(AccessMode access) { return List.of(); }

    default String extraFoldersMeaning(AccessMode access) { return allowedToolsMeaning(); }

    default List<String> extraFolderArguments(List<String> folders) { return List.of(); }

    default boolean supportsMcp() { return false; }

    default boolean canRestrictMcpServers() { return false; }

    default boolean canSwitchOffMcpServers() { return false; }

    default String mcpMeaning() { return allowedToolsMeaning(); }

    /** The flags, files and variables that hand the CLI its MCP servers. */
    default McpSetup mcpSetup(List<McpServerSpec> servers, boolean onlyProfileServers, List<String> switchedOff,
            Path runtimeDirectory) {
        return McpSetup.none();
    }

    default List<String> mcpProblems(List<McpServerSpec> servers, boolean onlyProfileServers,
            List<String> switchedOff) {
        return List.of();
    }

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
