package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.loaderfx.Loader;
import dev.brivezo.plugin.core.ai.projects.loaderfx.LoaderBriefing;
import dev.brivezo.plugin.core.ai.projects.loaderfx.LoaderLibrary;
import dev.brivezo.plugin.core.ai.projects.loaderfx.LoaderPreviews;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The desktop's loader builders: a request from a chat's Loader FX strip becomes a draft and a
 * new agent window of the same CLI, whose first message is the builder's briefing. The window
 * shows the draft in its own strip while the agent works on it.
 */
final class DesktopLoaders {

    private final Function<String, AgentDefinition> agents;
    private final Consumer<AgentDefinition> open;
    /** Briefings waiting for their builder's session to run, by agent id. */
    private final Map<String, String> briefings = new HashMap<>();

    /**
     * @param agents the project's agent by id, or null
     * @param open   adds an agent to the project and opens its window
     */
    DesktopLoaders(Function<String, AgentDefinition> agents, Consumer<AgentDefinition> open) {
        this.agents = agents;
        this.open = open;
    }

    void build(String agentId, String request, String fromId) {
        AgentDefinition asking = agents.apply(agentId);
        if (asking == null) {
            throw new IllegalStateException("there is no agent " + agentId + " in this project.");
        }
        LoaderLibrary library = LoaderLibrary.shared();
        Loader from = fromId == null ? null : library.find(fromId).orElse(null);
        Loader draft;
        try {
            draft = from == null
                    ? library.createDraft(LoaderBriefing.nameFor(request), request, System.getProperty("user.name"))
                    : library.draftFrom(fromId);
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
        // The builder runs the same CLI as the agent that asked, so it has the same tools.
        AgentDefinition builder = new AgentDefinition();
        builder.setId(UUID.randomUUID().toString());
        builder.setName(draft.name());
        builder.setWindowKind(asking.getWindowKind());
        builder.setCommand(asking.getCommand());
        builder.setProfileId(asking.getProfileId());
        builder.setLmStudioModel(asking.getLmStudioModel());
        builder.setServer(asking.getServer() == null ? null : asking.getServer().copy());
        builder.setWorkingDirectory(asking.getWorkingDirectory());
        LoaderPreviews.working(builder.getId(), draft.id());
        briefings.put(builder.getId(), LoaderBriefing.builderPrompt(request, draft, from));
        open.accept(builder);
    }

    /**
     * The briefing waiting for an agent, once its session is ready for it; null otherwise. A
     * window takes no prompt before its session runs.
     */
    String due(String agentId, AgentStatus status) {
        return status == AgentStatus.IDLE ? briefings.remove(agentId) : null;
    }
}
