/*
 * GrokConnector plugs the Grok Build CLI into the AgentConnector contract. Almost every setting,
 * whether model, effort, tools, commands, sandbox, extra folders or MCP, yields no command-line
 * arguments and reports the same message that Grok Build keeps its own settings. discover starts
 * the executable as "agent stdio", sends a JSON-RPC initialize request, waits for the models
 * notification and turns its availableModels into a catalog. builtIn returns a fixed fallback
 * list. Both catalogs give every model the ACCESS set.
 */
package dev.brivezo.plugin.core.ai.projects.connector;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.model.McpServerSpec;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import tools.jackson.databind.JsonNode;

/** The Grok Build harness. */
final class GrokConnector implements AgentConnector {

    /** The CLI's own JSON-RPC notification that carries discovered models. */
    static final String MODELS_UPDATE = "_x.ai/models/update";

    /**
     * CUSTOM is not in this set, so models never list it, yet accessArguments still accepts
     * CUSTOM.
     */
    static final Set<AccessMode> ACCESS =
        Set.of(AccessMode.ASK, AccessMode.AUTO, AccessMode.FULL_ACCESS);

    @Override public AgentProvider provider() { return AgentProvider.GROK; }

    /**
     * The built-in catalog uses these names, in the same low-to-high order that rank applies.
     */
    @Override public List<String> efforts() {
        return List.of("low", "medium", "high", "xhigh");
    }

    /**
     * Effort never becomes arguments, because effortArguments returns an empty list; this is the
     * setting name reported for it instead.
     */
    @Override public String effortSetting() { return "thought_level"; }

    @Override public List<String> modelArguments(String model) { return List.of(); }
    @Override public List<String> effortArguments(String effort) { return List.of(); }

    /** Supported modes take no command line arguments; Grok Build keeps its own settings. */
    @Override public Optional<List<String>> accessArguments(AccessMode mode) {
        // An empty list means the mode is supported and adds no arguments. Optional.empty marks
        // any other mode as unsupported, and unsupportedReason supplies the text for it.
        return ACCESS.contains(mode) || mode == AccessMode.CUSTOM
            ? Optional.of(List.of()) : Optional.empty();
    }

    /**
     * The mode is not consulted, so every unsupported mode gets this one message.
     */
    @Override public String unsupportedReason(AccessMode mode) {
        return Messages.tr("connector.grok.unsupported");
    }

    @Override public List<Tool> tools() { return List.of(); }
    @Override public boolean canRestrictTools() { return false; }
    /**
     * The other *Meaning methods below return this text, so changing this message changes all of
     * them.
     */
    @Override public String allowedToolsMeaning() {
        return Messages.tr("connector.grok.own.settings");
    }
    @Override public String blockedToolsMeaning() {
        return allowedToolsMeaning();
    }
    @Override public List<String> allowedToolArguments(List<String> allowed) { return List.of(); }
    @Override public List<String> blockedToolArguments(List<String> blocked) { return List.of(); }
    @Override public List<String> toolProblems(List<String> allowed, List<String> blocked,
            AccessMode access) { return List.of(); }

    @Override public boolean supportsCommandRules() { return false; }
    @Override public String allowedCommandsMeaning() {
        return allowedToolsMeaning();
    }
    @Override public String blockedCommandsMeaning() {
        return allowedToolsMeaning();
    }

    /**
     * Skills are delivered by briefing, and ownSkillFolders reports no folders of Grok's own.
     */
    @Override public SkillLoading skillLoading() { return SkillLoading.BRIEFING; }
    @Override public String skillsMeaning() {
        return allowedToolsMeaning();
    }
    @Override public List<SkillCatalog.Folder> ownSkillFolders(Path home, List<Path> projects) {
        return List.of();
    }

    @Override public String sandboxNetworkMeaning(AccessMode access) {
        return allowedToolsMeaning();
    }
    @Override public List<String> sandboxNetworkArguments(AccessMode access) { return List.of(); }
    @Override public String extraFoldersMeaning(AccessMode access) {
        return allowedToolsMeaning();
    }
    @Override public List<String> extraFolderArguments(List<String> folders) { return List.of(); }

    /**
     * With MCP unsupported, mcpSetup returns none and mcpProblems reports nothing, whatever
     * servers are enabled.
     */
    @Override public boolean supportsMcp() { return false; }
    @Override public boolean canRestrictMcpServers() { return false; }
    @Override public boolean canSwitchOffMcpServers() { return false; }
    @Override public String mcpMeaning() {
        return allowedToolsMeaning();
    }
    @Override public McpSetup mcpSetup(List<McpServerSpec> enabled, boolean ownConfigAllowed,
        List<String> triggers, Path directory) { return McpSetup.none(); }
    @Override public List<String> mcpProblems(List<McpServerSpec> enabled,
            boolean ownConfigAllowed, List<String> triggers) { return List.of(); }

    @Override public ModelCatalog discover(String executable, Duration timeout)
            throws IOException {
        // Try-with-resources stops the process on every path, including a timeout or the no-models
        // IOException.
        try (JsonLineProcess server =
                JsonLineProcess.start(List.of(executable, "agent", "stdio"))) {
            // The initialize request declares that this client can neither read nor write text
            // files and offers no terminal.
            server.send(Map.of("jsonrpc", "2.0", "id", 1, "method", "initialize",
                "params", Map.of("protocolVersion", 1,
                    "clientCapabilities", Map.of("fs",
                        Map.of("readTextFile", false, "writeTextFile", false),
                        "terminal", false),
                    "clientInfo", Map.of("name", "brivezo-commander",
                        "title", "Brivezo Commander", "version", "1"))));
            // The model list arrives as a notification after initialize; no prompt is needed.
            JsonNode update = server.await(message ->
                MODELS_UPDATE.equals(message.path("method").asString("")), timeout,
                MODELS_UPDATE + " notification");
            // A missing params node reaches parseModels, which rejects it because it is not an
            // array.
            List<ModelCatalog.Model> models = parseModels(update.path("params"));
            // An empty list counts as failure, and the message suggests signing in.
            if (models.isEmpty()) {
                throw new IOException("Grok Build lists no models; is it signed in (grok login)?");
            }
            // The flag is true here and false in builtIn, which keeps the discovered list apart
            // from the fixed one.
            return new ModelCatalog(provider(), models, true,
                "Models from Grok Build (" + MODELS_UPDATE + "). " + models.size()
                    + " available.");
        }
    }

    /**
     * This is the fallback catalog, with issue passed through as its note; each model gets
     * efforts() and a default of "high".
     */
    @Override public ModelCatalog builtIn(String issue) {
        List<String> efforts = efforts();
        return new ModelCatalog(provider(),
            List.of(new ModelCatalog.Model("grok-4.7", "Grok 4.7", null, efforts, "high", ACCESS),
                new ModelCatalog.Model("grok-4.6", "Grok 4.6", null, efforts, "high", ACCESS),
                new ModelCatalog.Model("grok-4.7-build-fast", "Grok 4.7 Fast",
                    "Fast variant. 2x the price.", efforts, "high", ACCESS)),
            false, issue);
    }

    /** Parses the announced models, usual variants first and the "-fast" ones after. */
    static List<ModelCatalog.Model> parseModels(JsonNode params) throws IOException {
        JsonNode available = params.path("availableModels");
        if (!available.isArray()) throw new IOException("unexpected " + MODELS_UPDATE
            + " from Grok Build");
        List<ModelCatalog.Model> usual = new ArrayList<>();
        List<ModelCatalog.Model> fast = new ArrayList<>();
        for (JsonNode entry : available) {
            String id = CodexConnector.text(entry, "modelId");
            // An entry without modelId text is skipped, not rejected.
            if (id == null) continue;
            JsonNode meta = entry.path("_meta");
            List<String> efforts;
            String preferred = null;
            // There are three cases. supportsReasoningEffort set to false gives an empty list; a
            // reasoningEfforts array gives its sorted values; otherwise efforts stays null,
            // meaning the model says nothing about effort.
            if (meta.has("supportsReasoningEffort")
                    && !meta.path("supportsReasoningEffort").asBoolean(false)) {
                efforts = List.of();
            } else if (meta.path("reasoningEfforts").isArray()) {
                List<String> values = new ArrayList<>();
                for (JsonNode choice : meta.path("reasoningEfforts")) {
                    String value = CodexConnector.text(choice, "value");
                    if (value == null) continue;
                    values.add(value);
                    // If several choices are flagged default, the last one wins.
                    if (choice.path("default").asBoolean(false)) preferred = value;
                }
                // The sort is stable. Example: announced high, ultra, low, medium sorts to low,
                // medium, high, ultra, with unknown levels last in their announced order.
                values.sort(Comparator.comparingInt(GrokConnector::rank));
                efforts = values;
            } else {
                efforts = null;
            }
            // This fallback applies when no choice was flagged default, including the empty and
            // null effort cases.
            if (preferred == null) preferred = CodexConnector.text(meta, "reasoningEffort");
            String title = CodexConnector.text(entry, "name");
            ModelCatalog.Model model = new ModelCatalog.Model(id,
                title == null ? id : title, CodexConnector.text(entry, "description"),
                efforts, preferred, ACCESS);
            (id.endsWith("-fast") ? fast : usual).add(model);
        }
        // Both groups keep their announced order, so a, b-fast, c becomes a, c, b-fast.
        usual.addAll(fast);
        return usual;
    }

    /** Low first, whatever order xAI chose to announce it in; unknown levels last. */
    private static int rank(String effort) {
        // The result is the position in this fixed ladder; for example, "low" is 3.
        int at = List.of("none", "off", "minimal", "low", "medium", "high",
            "xhigh", "max").indexOf(effort);
        // An unknown effort gets MAX_VALUE so it sorts after every known level.
        return at < 0 ? Integer.MAX_VALUE : at;
    }
}
