/*
 * Stores, for each project id, the setup-script hash a user approved. It keeps them in the
 * plugin's settings under the prefix plus the id, or in a map when there is no settings store.
 * Both methods are synchronized, so the map is only touched under the object's lock.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.WorktreeSetup;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, per project, the hash of the approved worktree setup script.
 *
 * <p>{@code BrivezoSettings} may be {@code null}; approvals are then kept in memory
 * for the life of this object.
 */
public final class WorktreePreferences implements WorktreeSetup.Approvals {

    /**
     * The project id is appended after the trailing dot; project p1, for example, gives
     * worktree.setupApproved.p1.
     */
    static final String KEY_SETUP_APPROVED = "worktree.setupApproved.";

    private final BrivezoSettings settings;
    private final Map<String, String> fallback = new HashMap<>();

    public WorktreePreferences(BrivezoSettings settings) {
        this.settings = settings;
    }

    @Override
    public synchronized String approved(String projectId) {
        if (settings == null) return fallback.get(projectId);
        Object stored = settings.get("dev.brivezo.plugin.core.ai.projects", KEY_SETUP_APPROVED + projectId);
        // A blank value or one that is not text counts as not approved and gives null.
        return stored instanceof String hash && !hash.isBlank() ? hash.strip() : null;
    }

    @Override
    public synchronized void approve(String projectId, String hash) {
        fallback.put(projectId, hash);
        if (settings != null)
            settings.set("dev.brivezo.plugin.core.ai.projects", KEY_SETUP_APPROVED + projectId, hash);
    }
}
