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
 * The Pi coding agent. Model and thinking are its {@code --model} and {@code --thinking} flags.
 * Pi never asks before it acts, so an access mode is the set of tools it gets ({@code --tools});
 * it has no ask mode. The models come from its RPC mode's {@code get_available_models}.
 */
final class PiConnector implements AgentConnector {

    static final Set<AccessMode> ACCESS =
        EnumSet.of(AccessMode.READ_ONLY, AccessMode.AUTO, AccessMode.FULL_ACCESS);

    @Override public AgentProvider provider() { return AgentProvider.PI; }

    @Override public List<String> efforts() {
        return List.of("off", "minimal", "low", "medium", "high", "xhigh");
    }

    @Override public String effortSetting() { return "thinking"; }

    @Override public List<String> modelArguments(String model) { return List.of("--model", model); }
    @Override public List<String> effortArguments(String effort) { return List.of("--thinking", effort); }

    /** Read-only reads and searches; auto also edits but runs no commands; full access runs them too. */
    @Override public Optional<List<String>> accessArguments(AccessMode mode) {
        return switch (mode) {
            case READ_ONLY -> Optional.of(List.of("--tools", "read,grep,find,ls"));
            case AUTO -> Optional.of(List.of("--tools", "read,grep,find,ls,edit,write"));
            case FULL_ACCESS -> Optional.of(List.of("--tools", "read,grep,find,ls,edit,write,bash"));
            case CUSTOM -> Optional.of(List.of());
            case ASK -> Optional.empty();
        };
    }

    @Override public String unsupportedReason(AccessMode mode) {
        return Messages.tr("connector.pi.unsupported");
    }

    @Override public String allowedToolsMeaning() {
        return Messages.tr("connector.pi.own.settings");
    }

    /** Asks {@code pi --mode rpc} for the models of the providers it is signed in to. */
    @Override public ModelCatalog discover(String executable, Duration timeout) throws IOException {
        try (JsonLineProcess pi = JsonLineProcess.start(List.of(executable, "--mode", "rpc", "--no-session"))) {
            pi.send(Map.of("id", "models", "type", "get_available_models"));
            JsonNode response = pi.await(message -> "response".equals(CodexConnector.text(message, "type"))
                && "models".equals(CodexConnector.text(message, "id")), timeout, "get_available_models response");
            if (!response.path("success").asBoolean(false)) {
                throw new IOException("Pi lists no models: " + CodexConnector.text(response, "error"));
            }
            List<ModelCatalog.Model> models = new ArrayList<>();
            for (JsonNode entry : response.path("data").path("models")) {
                String id = CodexConnector.text(entry, "id");
                if (id == null) continue;
                String owner = CodexConnector.text(entry, "provider");
                String name = CodexConnector.text(entry, "name");
                // Pi takes provider/id, which tells apart one model offered by two providers.
                models.add(new ModelCatalog.Model(owner == null ? id : owner + "/" + id, name == null ? id : name,
                    null, entry.path("reasoning").asBoolean(true) ? null : List.of(), null, ACCESS));
            }
            if (models.isEmpty()) {
                throw new IOException("Pi lists no models; is a provider signed in (pi, then /login)?");
            }
            return new ModelCatalog(provider(), models, true,
                "Models from Pi (get_available_models). " + models.size() + " available.");
        }
    }

    /** Pi's models are those of the providers the user signed in to, so there is no usual list. */
    @Override public ModelCatalog builtIn(String reason) {
        return new ModelCatalog(provider(), List.of(), false, reason);
    }
}
