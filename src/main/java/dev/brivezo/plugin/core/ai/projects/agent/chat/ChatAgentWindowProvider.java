package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentCli;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindow;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowContext;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowProvider;
import dev.brivezo.plugin.core.ai.projects.model.HarnessSpec;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The chat window kind of one backend, {@code "chat." + backend id}. The registry lists one per
 * {@link ChatBackend}.
 */
public final class ChatAgentWindowProvider implements AgentWindowProvider {

    private static final String PREFIX = "chat.";

    // The CLIs that have a throwaway home of their own (GrokIncognito, OpenCodeIncognito,
    // AntigravityIncognito); the others keep their sessions where they always do.
    private static final Set<String> INCOGNITO = Set.of("grok", "opencode", "antigravity");

    private final ChatBackend backend;

    public ChatAgentWindowProvider(ChatBackend backend) {
        this.backend = backend;
    }

    /** One provider per backend, in the backends' order. */
    public static List<AgentWindowProvider> all() {
        return Arrays.stream(ChatBackend.values()).<AgentWindowProvider>map(ChatAgentWindowProvider::new).toList();
    }

    /** The chat window kind of a provider. */
    public static String kindFor(AgentProvider provider) {
        return PREFIX + provider.id();
    }

    @Override
    public String kind() {
        return PREFIX + backend.id();
    }

    @Override
    public String displayName() {
        return backend.cli().displayName();
    }

    @Override
    public boolean isAvailable() {
        return AgentCli.isInstalled(backend.cli().executable());
    }

    @Override
    public String unavailableReason() {
        return isAvailable() ? null : Messages.tr("agent.launch.not.installed", backend.cli().executable());
    }

    /** The backend's CLI: the greeting looks for it on the PATH. */
    @Override
    public HarnessSpec defaultHarness() {
        HarnessSpec harness = new HarnessSpec();
        harness.setProvider(backend.id());
        harness.setExecutable(backend.cli().executable());
        return harness;
    }

    @Override
    public boolean supportsIncognito() {
        return INCOGNITO.contains(backend.id());
    }

    @Override
    public AgentWindow createWindow(AgentWindowContext context) {
        return new ChatAgentWindow(backend, context);
    }
}
