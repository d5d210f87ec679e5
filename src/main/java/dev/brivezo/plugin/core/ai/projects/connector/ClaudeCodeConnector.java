/*
 * Maps Claude Code's settings onto its flags and learns its models by starting it once in
 * stream-json mode. discover sends one initialize control request through a JsonLineProcess, waits
 * for the matching control_response and turns its nested model list into catalog entries. If that
 * fails, builtIn gives fixed aliases instead. mcpSetup packs all servers into one --mcp-config
 * argument, and every model from either path carries ACCESS.
 */
package dev.brivezo.plugin.core.ai.projects.connector;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.model.McpServerSpec;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import tools.jackson.databind.JsonNode;

/**
 * Anthropic's Claude Code. Model and effort are its {@code --model} and {@code --effort} flags,
 * an access mode one of its {@code --permission-mode}s; the models come from the answer to the
 * stream-json {@code initialize} control request.
 */
final class ClaudeCodeConnector implements AgentConnector {

    /**
     * Every access mode but CUSTOM, which the exhaustive switch in accessArguments shows is the
     * only other one; each model, discovered or built in, gets this set.
     */
    static final Set<AccessMode> ACCESS =
        EnumSet.of(AccessMode.READ_ONLY, AccessMode.ASK, AccessMode.AUTO, AccessMode.FULL_ACCESS);

    @Override public AgentProvider provider() { return AgentProvider.CLAUDE_CODE; }

    @Override public List<String> efforts() { return List.of("low", "medium", "high", "max"); }

    @Override public String effortSetting() { return "effort"; }

    @Override public List<String> modelArguments(String model) { return List.of("--model", model); }
    @Override public List<String> effortArguments(String effort) { return List.of("--effort", effort); }

    /** Plan mode reads only; custom leaves Claude's settings files in charge. */
    @Override public Optional<List<String>> accessArguments(AccessMode mode) {
        // Always a present Optional: CUSTOM yields an empty list, meaning no flag at all, which
        // differs from Optional.empty, the sign that a mode is refused.
        return Optional.of(switch (mode) {
            case READ_ONLY -> List.of("--permission-mode", "plan");
            case ASK -> List.of("--permission-mode", "default");
            case AUTO -> List.of("--permission-mode", "acceptEdits");
            case FULL_ACCESS -> List.of("--permission-mode", "bypassPermissions");
            case CUSTOM -> List.of();
        });
    }

    @Override public String unsupportedReason(AccessMode mode) {
        // accessArguments never refuses a mode, so the mode is ignored and one text serves for
        // all.
        return Messages.tr("connector.claude.unsupported");
    }

    /**
     * The interface defaults return this same text for blocked tools, commands, skills, sandbox
     * network, extra folders and MCP, since none of those meanings is overridden here.
     */
    @Override public String allowedToolsMeaning() {
        return Messages.tr("connector.claude.own.settings");
    }

    /** Claude Code reads skills from the user's ~/.claude/skills and each project's .claude/skills. */
    @Override public List<SkillCatalog.Folder> ownSkillFolders(Path home, List<Path> projects) {
        List<SkillCatalog.Folder> folders = new ArrayList<>();
        folders.add(new SkillCatalog.Folder(home.resolve(".claude").resolve("skills"), "USER"));
        projects.forEach(project -> folders.add(new SkillCatalog.Folder(project.resolve(".claude").resolve("skills"), "PROJECT")));
        return folders;
    }

    @Override public boolean supportsMcp() { return true; }
    /** The servers go in as {@code --mcp-config} JSON; Claude fills in the {@code ${VAR}} references from its environment. */
    @Override public McpSetup mcpSetup(List<McpServerSpec> servers, boolean onlyProfileServers,
            List<String> switchedOff, Path runtimeDirectory) {
        // Insertion order keeps the servers in list order; two servers with the same name leave
        // only the later one, since put replaces.
        Map<String, Object> entries = new java.util.LinkedHashMap<>();
        for (McpServerSpec server : servers) {
            // A non-blank URL makes a remote entry with transport, URL and headers, otherwise a
            // command entry; Map.of rejects null values, so a null in any of these fields ends in
            // a NullPointerException.
            entries.put(server.getName(), server.getUrl() != null && !server.getUrl().isBlank()
                    ? Map.of("type", server.getTransport(), "url", server.getUrl(), "headers", server.getHeaders())
                    : Map.of("command", server.getCommand(), "args", server.getArgs(), "env", server.getEnv()));
        }
        List<String> arguments = new ArrayList<>(List.of("--mcp-config",
                Json.toJsonLine(Map.of("mcpServers", entries))));
        // Added only when onlyProfileServers is set; with an empty server list the --mcp-config
        // argument still goes in, holding an empty mcpServers object.
        if (onlyProfileServers) {
            arguments.add("--strict-mcp-config");
        }
        return new McpSetup(arguments, Map.of());
    }

    /** Starts Claude Code in stream-json mode and asks with an initialize control request. */
    @Override public ModelCatalog discover(String executable, Duration timeout) throws IOException {
        // Closing at the end of the try gives Claude two seconds after its input closes, then
        // kills it and what it started.
        try (JsonLineProcess claude = JsonLineProcess.start(List.of(executable, "-p",
                "--input-format", "stream-json", "--output-format", "stream-json", "--verbose"))) {
            claude.send(Map.of("type", "control_request", "request_id", "models",
                "request", Map.of("subtype", "initialize")));
            // The answer is matched by the request_id inside its response object; other lines and
            // non-JSON lines are skipped until the timeout.
            JsonNode response = claude.await(message -> "control_response".equals(CodexConnector.text(message, "type"))
                && "models".equals(CodexConnector.text(message.path("response"), "request_id")),
                timeout, "initialize response").path("response");
            if ("error".equals(CodexConnector.text(response, "subtype"))) {
                throw new IOException("Claude Code lists no models: " + CodexConnector.text(response, "error")
                    + "; is it signed in (claude auth login)?");
            }
            List<ModelCatalog.Model> models = new ArrayList<>();
            // The models sit one level further down, at message.response.response.models; an entry
            // without a value is skipped and a missing displayName falls back to the id.
            for (JsonNode entry : response.path("response").path("models")) {
                String id = CodexConnector.text(entry, "value");
                if (id == null) continue;
                String name = CodexConnector.text(entry, "displayName");
                models.add(new ModelCatalog.Model(id, name == null ? id : name,
                    CodexConnector.text(entry, "description"), null, null, ACCESS));
            }
            // An answer with no usable entries counts as a failure too, so a catalog from discover
            // always holds at least one model.
            if (models.isEmpty()) {
                throw new IOException("Claude Code lists no models; is it signed in (claude auth login)?");
            }
            return new ModelCatalog(provider(), models, true,
                "Models from Claude Code (initialize). " + models.size() + " available.");
        }
    }

    /** The aliases Claude Code takes for its current models. */
    @Override public ModelCatalog builtIn(String reason) {
        return new ModelCatalog(provider(), List.of(
            new ModelCatalog.Model("opus", "Opus", null, null, null, ACCESS),
            new ModelCatalog.Model("sonnet", "Sonnet", null, null, null, ACCESS),
            new ModelCatalog.Model("haiku", "Haiku", null, null, null, ACCESS)),
            false, reason);
    }
}
