package dev.brivezo.plugin.core.ai.projects.provider;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * The model catalogs of the CLIs, each asked of its CLI once and kept. Asking starts a process,
 * so it runs on a virtual thread; when the CLI can't be asked the connector's built-in list
 * stands in, with the reason as its note.
 */
@Slf4j
public final class ModelCatalogs {

    /** How long a CLI may take to list its models. */
    static final Duration TIMEOUT = Duration.ofSeconds(20);

    private static final ModelCatalogs SHARED = new ModelCatalogs();

    /** One probe per CLI and executable. */
    private final Map<String, CompletableFuture<ModelCatalog>> catalogs = new ConcurrentHashMap<>();

    ModelCatalogs() {
    }

    public static ModelCatalogs shared() {
        return SHARED;
    }

    /**
     * The catalog of a CLI run through {@code executable}; a blank one means the provider's
     * default. The future never fails: a failed probe completes with the built-in list.
     */
    public CompletableFuture<ModelCatalog> catalog(AgentProvider provider, String executable) {
        String program = executable == null || executable.isBlank() ? provider.defaultExecutable() : executable;
        return catalogs.computeIfAbsent(provider.id() + "\n" + program, key -> {
            CompletableFuture<ModelCatalog> probe = new CompletableFuture<>();
            Thread.ofVirtual().start(() -> probe.complete(discover(provider, program)));
            return probe;
        });
    }

    private static ModelCatalog discover(AgentProvider provider, String executable) {
        try {
            return provider.connector().discover(executable, TIMEOUT);
        } catch (Exception e) {
            // Not installed, not signed in, or an answer we don't read: the usual models will do.
            log.info("Could not ask {} for its models: {}", provider.displayName(), e.getMessage());
            return provider.connector().builtIn(e.getMessage());
        }
    }
}
