package dev.brivezo.plugin.core.ai.projects.connector;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.IncognitoRoom;
import dev.brivezo.plugin.core.ai.projects.model.McpServerSpec;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import tools.jackson.databind.JsonNode;

/** The Antigravity CLI, driven over ACP (agy acp). It takes no command-line arguments for models, efforts, tools, skills or MCP;
 * its own settings decide those. */
final class AntigravityConnector implements AgentConnector {

    /** The access modes Antigravity runs in; none of them needs a flag. */
    static final Set<AccessMode> ACCESS = Set.of(AccessMode.AUTO, AccessMode.FULL_ACCESS);

    @Override
    public AgentProvider provider() {
        return AgentProvider.ANTIGRAVITY;
    }

    @Override
    public List<String> efforts() {
        return List.of("low", "medium", "high", "xhigh", "max");
    }

    @Override
    public String effortSetting() {
        return "thought_level";
    }

    @Override
    public List<String> modelArguments(String model) {
        return List.of();
    }

    @Override
    public List<String> effortArguments(String effort) {
        return List.of();
    }

    /** The modes in ACCESS and CUSTOM are accepted without any argument; every other mode is unsupported. */
    @Override
    public Optional<List<String>> accessArguments(AccessMode mode) {
        return ACCESS.contains(mode) || mode == AccessMode.CUSTOM ? Optional.of(List.of()) : Optional.empty();
    }

    @Override
    public String unsupportedReason(AccessMode mode) {
        return Messages.tr("connector.antigravity.unsupported");
    }

    // Antigravity has no tool restriction flags: its own settings control its tools.
    @Override
    public List<Tool> tools() {
        return List.of();
    }

    @Override
    public boolean canRestrictTools() {
        return false;
    }

    @Override
    public String allowedToolsMeaning() {
        return Messages.tr("connector.antigravity.own.settings");
    }

    @Override
    public String blockedToolsMeaning() {
        return allowedToolsMeaning();
    }

    @Override
    public List<String> allowedToolArguments(List<String> names) {
        return List.of();
    }

    @Override
    public List<String> blockedToolArguments(List<String> names) {
        return List.of();
    }

    @Override
    public List<String> toolProblems(List<String> allowed, List<String> blocked, AccessMode mode) {
        return List.of();
    }

    @Override
    public boolean supportsCommandRules() {
        return false;
    }

    @Override
    public String allowedCommandsMeaning() {
        return allowedToolsMeaning();
    }

    @Override
    public String blockedCommandsMeaning() {
        return allowedToolsMeaning();
    }

    // No flag names the skills, so Brivezo's briefing lists them in the prompt instead.
    @Override
    public SkillLoading skillLoading() {
        return SkillLoading.BRIEFING;
    }

    @Override
    public String skillsMeaning() {
        return allowedToolsMeaning();
    }

    @Override
    public List<SkillCatalog.Folder> ownSkillFolders(Path home, List<Path> projects) {
        return List.of();
    }

    @Override
    public String sandboxNetworkMeaning(AccessMode mode) {
        return allowedToolsMeaning();
    }

    @Override
    public List<String> sandboxNetworkArguments(AccessMode mode) {
        return List.of();
    }

    @Override
    public String extraFoldersMeaning(AccessMode mode) {
        return allowedToolsMeaning();
    }

    @Override
    public List<String> extraFolderArguments(List<String> folders) {
        return List.of();
    }

    // Antigravity has no MCP flags: what it loads is decided by its own settings.
    @Override
    public boolean supportsMcp() {
        return false;
    }

    @Override
    public boolean canRestrictMcpServers() {
        return false;
    }

    @Override
    public boolean canSwitchOffMcpServers() {
        return false;
    }

    @Override
    public String mcpMeaning() {
        return allowedToolsMeaning();
    }

    @Override
    public AgentConnector.McpSetup mcpSetup(List<McpServerSpec> servers, boolean onlyProfileServers, List<String> switchedOff, Path runtimeDirectory) {
        return AgentConnector.McpSetup.none();
    }

    @Override
    public List<String> mcpProblems(List<McpServerSpec> servers, boolean onlyProfileServers, List<String> switchedOff) {
        return List.of();
    }

    /** The models come out of `agy acp`: initialize, then session/new, whose result carries a config option with
     * category "model" whose options are the models.
     *
     * @throws IOException agy could not be started, does not speak ACP, session/new failed or listed no models. */
    @Override
    public ModelCatalog discover(String executable, Duration timeout) throws IOException {
        // A throwaway directory serves as agy's Gemini directory and as the session's working directory;
        // the user's settings are copied into it when they exist.
        var emptyCwd = Files.createTempDirectory("brivezo-agy-models");
        try {
            var lent = Path.of(System.getProperty("user.home"), ".gemini", "antigravity-cli", "settings.json");
            if (Files.isRegularFile(lent)) {
                Files.copy(lent, Files.createDirectories(emptyCwd.resolve("antigravity-cli")).resolve("settings.json"));
            }
            try (var acp = JsonLineProcess.start(List.of(executable, "acp", "--gemini-dir", emptyCwd.toString(), "--disable-telemetry"))) {
                acp.send(Map.of("jsonrpc", "2.0", "id", 1, "method", "initialize", "params", Map.of(
                        "protocolVersion", 1,
                        "clientCapabilities", Map.of("fs", Map.of("readTextFile", false, "writeTextFile", false), "terminal", false),
                        "clientInfo", Map.of("name", "brivezo-commander", "title", "Brivezo Commander", "version", "1"))));
                acp.await(response -> answers(response, 1), timeout, "initialize response");
                acp.send(Map.of("jsonrpc", "2.0", "id", 2, "method", "session/new", "params", Map.of("cwd", emptyCwd.toString(), "mcpServers", List.of())));
                var response = acp.await(it -> answers(it, 2), timeout, "session/new response");
                if (response.has("error")) {
                    throw new IOException("Antigravity opened no session: " + response.path("error").path("message").asString("unknown error")
                            + "; is it signed in (agy acp --login)?");
                }
                var models = parseModels(response.path("result"));
                if (models.isEmpty()) {
                    throw new IOException("Antigravity lists no models; is it signed in (agy acp --login)?");
                }
                return new ModelCatalog(provider(), models, true,
                        "Models from Antigravity (agy acp). " + models.size() + " available.");
            }
        } finally {
            IncognitoRoom.deleteTree(emptyCwd);
        }
    }

    private static boolean answers(JsonNode message, long id) {
        return !message.has("method") && message.path("id").asLong(-1) == id;
    }

    /** When `agy acp` cannot list: a fixed list as an estimate. */
    @Override
    public ModelCatalog builtIn(String reason) {
        return new ModelCatalog(provider(), List.of(
                new ModelCatalog.Model("gemini-3.8-flash", "Gemini 3.8 Flash", null, List.of("low", "medium", "high"), "high", ACCESS),
                new ModelCatalog.Model("claude-sonnet-4-6", "Claude Sonnet 4.6 (Thinking)", null, List.of(), null, ACCESS),
                new ModelCatalog.Model("claude-opus-4-6-thinking", "Claude Opus 4.6 (Thinking)", null, List.of(), null, ACCESS),
                new ModelCatalog.Model("gpt-oss-120b-medium", "GPT-OSS 120B (Medium)", null, List.of(), null, ACCESS)
        ), false, reason);
    }

    /** A config option with category "model": the models; and "thought_level": the efforts of the current model. For the other
     * models the efforts are derived from the available model ids: a model supports a level when "id-level" is listed. */
    static List<ModelCatalog.Model> parseModels(JsonNode result) throws IOException {
        JsonNode modelOption = null;
        JsonNode levelOption = null;
        for (var option : result.path("configOptions")) {
            var category = option.path("category").asString("");
            if (modelOption == null && "model".equals(category)) {
                modelOption = option;
            } else if (levelOption == null && "thought_level".equals(category)) {
                levelOption = option;
            }
        }
        if (modelOption == null || !modelOption.path("options").isArray()) {
            throw new IOException("unexpected session/new result from Antigravity: no model option");
        }
        var currentModel = CodexConnector.text(modelOption, "currentValue");
        var levels = new ArrayList<>(List.of("low", "medium", "high", "xhigh", "max"));
        var currentLevels = new ArrayList<String>();
        if (levelOption != null) {
            for (var level : levelOption.path("options")) {
                var value = CodexConnector.text(level, "value");
                if (value != null) {
                    currentLevels.add(value);
                    if (!levels.contains(value)) {
                        levels.add(value);
                    }
                }
            }
        }
        var listed = new HashSet<String>();
        for (var entry : result.path("models").path("availableModels")) {
            var id = CodexConnector.text(entry, "modelId");
            if (id != null) {
                listed.add(id);
            }
        }
        var models = new ArrayList<ModelCatalog.Model>();
        for (var option : modelOption.path("options")) {
            var id = CodexConnector.text(option, "value");
            if (id == null) {
                continue;
            }
            List<String> efforts;
            if (id.equals(currentModel)) {
                efforts = List.copyOf(currentLevels);
            } else if (listed.isEmpty()) {
                efforts = null; // unknown
            } else {
                efforts = levels.stream().filter(level -> listed.contains(id + "-" + level)).toList();
            }
            var name = CodexConnector.text(option, "name");
            models.add(new ModelCatalog.Model(id, name != null ? name : id, CodexConnector.text(option, "description"),
                    efforts, id.equals(currentModel) && levelOption != null ? CodexConnector.text(levelOption, "currentValue") : null, ACCESS));
        }
        return models;
    }
}
