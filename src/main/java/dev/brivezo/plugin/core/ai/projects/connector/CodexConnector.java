/*
 * Maps Codex's settings onto its flags and learns its models from its app server, talked to
 * through a JsonLineProcess. discover runs the handshake in order: initialize with id 1, the
 * initialized notification, then model/list with id 2, whose result goes to parseModels. builtIn
 * gives a fixed list when that fails. text is the shared field reader that the Claude Code and Pi
 * connectors call too.
 */
package dev.brivezo.plugin.core.ai.projects.connector;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import tools.jackson.databind.JsonNode;

/**
 * OpenAI's Codex CLI. Model, reasoning effort and access mode are its documented flags
 * ({@code --model}, {@code -c model_reasoning_effort=}, {@code --sandbox} with
 * {@code --ask-for-approval}); the models come from its app server's {@code model/list}.
 */
final class CodexConnector implements AgentConnector {

    /**
     * Every access mode except CUSTOM; attached to each model from parseModels and builtIn.
     */
    static final Set<AccessMode> ACCESS =
        EnumSet.of(AccessMode.READ_ONLY, AccessMode.ASK, AccessMode.AUTO, AccessMode.FULL_ACCESS);

    /** A field's text, or null when it is missing, not text or blank. */
    static String text(JsonNode node, String field) {
        // A null node is allowed and gives null; a field holding 42 or "  " also gives null, so
        // callers treat a wrong type, absence and blank alike.
        JsonNode value = node == null ? null : node.get(field);
        if (value == null || !value.isString()) return null;
        String text = value.asString();
        return text.isBlank() ? null : text;
    }

    @Override public AgentProvider provider() { return AgentProvider.CODEX; }

    @Override public List<String> efforts() {
        return List.of("minimal", "low", "medium", "high", "xhigh");
    }

    /**
     * The same key that effortArguments sets through -c.
     */
    @Override public String effortSetting() { return "model_reasoning_effort"; }

    @Override public List<String> modelArguments(String model) { return List.of("--model", model); }
    @Override public List<String> effortArguments(String effort) {
        return List.of("-c", "model_reasoning_effort=" + effort);
    }

    /** Codex's own presets: a sandbox and when to ask; custom leaves config.toml in charge. */
    @Override public Optional<List<String>> accessArguments(AccessMode mode) {
        return Optional.of(switch (mode) {
            case READ_ONLY -> List.of("--sandbox", "read-only", "--ask-for-approval", "on-request");
            // Ask and auto share the workspace-write sandbox and differ only in the approval
            // policy, untrusted against on-request.
            case ASK -> List.of("--sandbox", "workspace-write", "--ask-for-approval", "untrusted");
            case AUTO -> List.of("--sandbox", "workspace-write", "--ask-for-approval", "on-request");
            case FULL_ACCESS -> List.of("--sandbox", "danger-full-access", "--ask-for-approval", "never");
            // An empty list, not Optional.empty: custom adds no flags but is still accepted, so no
            // mode is ever refused.
            case CUSTOM -> List.of();
        });
    }

    @Override public String unsupportedReason(AccessMode mode) {
        return Messages.tr("connector.codex.unsupported");
    }

    @Override public String allowedToolsMeaning() {
        return Messages.tr("connector.codex.own.settings");
    }

    /** Asks {@code codex app-server}: initialize, initialized, then model/list. */
    @Override public ModelCatalog discover(String executable, Duration timeout) throws IOException {
        try (JsonLineProcess server = JsonLineProcess.start(List.of(executable, "app-server"))) {
            server.send(Map.of("method", "initialize", "id", 1, "params", Map.of("clientInfo",
                Map.of("name", "brivezo-commander", "title", "Brivezo Commander", "version", "1"))));
            // The answer is only waited for, not read, so initialized and model/list go out after
            // Codex has answered initialize.
            server.await(message -> answers(message, 1), timeout, "initialize response");
            server.send(Map.of("method", "initialized"));
            server.send(Map.of("method", "model/list", "id", 2, "params", Map.of()));
            JsonNode response = server.await(message -> answers(message, 2), timeout, "model/list response");
            // An error object fails at once, with its message, or unknown error when it has none.
            if (response.has("error")) {
                throw new IOException("Codex lists no models: "
                    + response.path("error").path("message").asString("unknown error")
                    + "; is it signed in (codex login)?");
            }
            List<ModelCatalog.Model> models = parseModels(response.path("result"));
            if (models.isEmpty()) {
                throw new IOException("Codex lists no models; is it signed in (codex login)?");
            }
            return new ModelCatalog(provider(), models, true,
                "Models from Codex (model/list). " + models.size() + " available.");
        }
    }

    private static boolean answers(JsonNode message, long id) {
        // A line with a method is Codex's own request or notification, not an answer; a missing id
        // reads as -1, which matches no id sent here. Example: {"id":2,"result":{}} answers 2.
        return !message.has("method") && message.path("id").asLong(-1) == id;
    }

    @Override public ModelCatalog builtIn(String reason) {
        // The fifth value is the default effort, the same place parseModels puts
        // defaultReasoningEffort.
        return new ModelCatalog(provider(), List.of(
            new ModelCatalog.Model("gpt-6-astra", "GPT-6 Astra", null, null, "high", ACCESS),
            new ModelCatalog.Model("gpt-6-sol", "GPT-6 Sol", null, null, "medium", ACCESS),
            new ModelCatalog.Model("gpt-6-terra", "GPT-6 Terra", null, null, "medium", ACCESS),
            new ModelCatalog.Model("gpt-6-luna", "GPT-6 Luna", null, null, "low", ACCESS)),
            false, reason);
    }

    /** The listed models that are not hidden, each with the efforts it supports. */
    static List<ModelCatalog.Model> parseModels(JsonNode result) {
        List<ModelCatalog.Model> models = new ArrayList<>();
        for (JsonNode entry : result.path("data")) {
            // The model field wins over id; entries with neither, or with hidden true, are left
            // out.
            String id = text(entry, "model") != null ? text(entry, "model") : text(entry, "id");
            if (id == null || entry.path("hidden").asBoolean(false)) continue;
            // Stays null when supportedReasoningEfforts is no array, so a missing field is kept
            // apart from an empty one; efforts without a reasoningEffort text are dropped.
            List<String> efforts = null;
            if (entry.path("supportedReasoningEfforts").isArray()) {
                efforts = new ArrayList<>();
                for (JsonNode effort : entry.path("supportedReasoningEfforts")) {
                    String value = text(effort, "reasoningEffort");
                    if (value != null) efforts.add(value);
                }
            }
            String name = text(entry, "displayName");
            models.add(new ModelCatalog.Model(id, name == null ? id : name, text(entry, "description"),
                efforts, text(entry, "defaultReasoningEffort"), ACCESS));
        }
        return models;
    }
}
