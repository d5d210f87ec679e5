package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Which draft each agent is working on, by agent id. */
public final class LoaderPreviews {

    private static final Map<String, String> DRAFTS = new ConcurrentHashMap<>();

    private LoaderPreviews() {}

    /** Records that an agent works on a draft. */
    public static void working(String agentId, String draftId) {
        if (agentId != null && draftId != null) {
            DRAFTS.put(agentId, draftId);
        }
    }

    /** The draft an agent works on, or null. */
    public static String of(String agentId) {
        return agentId == null ? null : DRAFTS.get(agentId);
    }

    /** Drops every agent's link to a finished draft. */
    public static void finished(String draftId) {
        DRAFTS.values().removeIf(draftId::equals);
    }

    public static void forget(String agentId) {
        if (agentId != null) {
            DRAFTS.remove(agentId);
        }
    }
}
