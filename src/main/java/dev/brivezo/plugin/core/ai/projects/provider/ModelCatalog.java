package dev.brivezo.plugin.core.ai.projects.provider;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The models one CLI offers, asked of the CLI ({@code live}) or its built-in list when it could
 * not be asked; {@code note} says which, or why not.
 */
public record ModelCatalog(AgentProvider provider, List<Model> models, boolean live, String note) {

    /**
     * One model. {@code efforts} is null when unknown (then the provider's efforts apply) and
     * empty when the model has no thinking setting; {@code access} holds the modes it runs in.
     */
    public record Model(String id, String label, String description, List<String> efforts,
                        String defaultEffort, Set<AccessMode> access) {
    }

    /** The model with this id, or failing that this label, ignoring case. */
    public Optional<Model> model(String id) {
        if (id == null) {
            return Optional.empty();
        }
        String wanted = id.strip();
        return models.stream().filter(model -> model.id().equalsIgnoreCase(wanted)).findFirst()
                .or(() -> models.stream()
                        .filter(model -> model.label() != null && model.label().equalsIgnoreCase(wanted))
                        .findFirst());
    }

    /** The thinking levels a model takes: its own when known, else the provider's. */
    public List<String> effortsFor(String modelId) {
        return model(modelId).map(Model::efforts).orElseGet(provider::efforts);
    }

    /** Whether the model runs in this access mode; a custom mode is the CLI's own business. */
    public boolean supports(String modelId, AccessMode access) {
        if (access == AccessMode.CUSTOM) {
            return true;
        }
        return model(modelId).map(model -> model.access() == null || model.access().contains(access))
                .orElse(false);
    }
}
