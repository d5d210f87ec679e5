package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.agent.lmstudio.LmStudio;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pi on an LM Studio model. Pi reaches a local server as a custom provider of its
 * {@code models.json} (an OpenAI-compatible API at a base URL, with its models' ids), and its
 * {@code --model} takes that provider's model as {@code provider/id}.
 */
final class PiLmStudio {

    /** The provider's name in Pi's models.json. */
    static final String PROVIDER = "lmstudio";

    private PiLmStudio() {
    }

    /** The model as Pi's {@code --model} takes it. */
    static String model(String id) {
        return PROVIDER + "/" + id;
    }

    /** Pi's models.json on this computer, honouring {@code $PI_CODING_AGENT_DIR} as Pi does. */
    static Path modelsFile() {
        String configured = System.getenv("PI_CODING_AGENT_DIR");
        Path agent = configured == null || configured.isBlank()
                ? Path.of(System.getProperty("user.home"), ".pi", "agent") : Path.of(configured);
        return agent.resolve("models.json");
    }

    /**
     * Makes sure Pi knows LM Studio at its current address and this model there; the user's other
     * providers and settings are kept as they are.
     */
    @SuppressWarnings("unchecked")
    static void register(Path models, String id) throws IOException {
        Map<String, Object> config = Files.exists(models) ? Json.read(models, Map.class) : new LinkedHashMap<>();
        Map<String, Object> providers = (Map<String, Object>) config.computeIfAbsent("providers", k -> new LinkedHashMap<>());
        Map<String, Object> studio = (Map<String, Object>) providers.computeIfAbsent(PROVIDER, k -> new LinkedHashMap<>());
        studio.put("baseUrl", LmStudio.url() + "/v1");
        studio.put("api", "openai-completions");
        // LM Studio asks for no key, but Pi wants one before it offers a provider's models.
        studio.putIfAbsent("apiKey", "lmstudio");
        List<Object> listed = studio.get("models") instanceof List<?> present ? new ArrayList<>(present) : new ArrayList<>();
        if (listed.stream().noneMatch(model -> model instanceof Map<?, ?> entry && id.equals(entry.get("id")))) {
            listed.add(Map.of("id", id));
        }
        studio.put("models", listed);
        Files.createDirectories(models.getParent());
        Json.write(models, config);
    }
}
