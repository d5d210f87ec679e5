/*
 * Builds a new privately stored project rooted at a normalized folder, named uniquely among
 * projects already at that folder. startNew adds one fresh agent window. carryOn adds one agent
 * per readable session, each with its conversation id and transcript. Both paths end in finish,
 * which marks the project and desktop dirty, flushes the store, and registers the resulting entry
 * in the catalog before the store is closed by try-with-resources.
 */
package dev.brivezo.plugin.core.ai.projects.ui.welcome;

import dev.brivezo.plugin.core.ai.projects.agent.chat.ForeignSession;
import dev.brivezo.plugin.core.ai.projects.agent.chat.SessionImports;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;
import dev.brivezo.plugin.core.ai.projects.store.ProjectCatalog;
import dev.brivezo.plugin.core.ai.projects.store.ProjectCreator;
import dev.brivezo.plugin.core.ai.projects.store.ProjectEntry;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.Getter;

/**
 * Creates a project at the chosen folder with its agent windows as the desktop
 * restores them - for conversations to carry on, one window per conversation.
 * <p>
 * Nothing here opens a window; the created project is registered in the catalog
 * and its entry returned to the caller.
 */
public final class WelcomeSetup {

    private WelcomeSetup() {
    }

    /** The result of a creation: the indexed entry and any per-conversation problems. */
    @Getter
    public static final class Result {
        private final ProjectEntry entry;
        private final List<String> problems;

        Result(ProjectEntry entry, List<String> problems) {
            this.entry = entry;
            // Copied, so later changes to the caller's list do not reach the result.
            this.problems = List.copyOf(problems);
        }

    }

    /** Transcript reader; throws on an unreadable session, which is skipped and reported. */
    @FunctionalInterface
    public interface Transcripts {
        String read(ForeignSession session) throws IOException;
    }

    /** Project over the folder itself: one agent window the desktop opens maximized. */
    public static Result startNew(ProjectCatalog catalog, Path folder,
                                  String windowKind, String agentName, String lmStudioModel) throws IOException {
        // Normalized before naming and registration, so "proj/." and "proj" resolve to one root.
        Path root = folder.toAbsolutePath().normalize();
        AiProject project = ProjectCreator.define(projectName(catalog, root), root,
                ProjectStorageMode.COMMANDER_PRIVATE);
        // The store closes only after finish has flushed and registered, because finish is called
        // inside the try.
        try (ProjectStore store = ProjectCreator.create(project, catalog.commanderHome())) {
            AgentDefinition agent = new AgentDefinition();
            // A random UUID id, which also keys this agent's desktop window.
            agent.setId(UUID.randomUUID().toString());
            agent.setName(agentName);
            agent.setWindowKind(windowKind);
            agent.setLmStudioModel(lmStudioModel);
            store.project().getAgents().add(agent);
            store.desktop().windowOrCreate(agent.getId()).setMaximized(true);
            return finish(catalog, store, List.of());
        }
    }

    /**
     * Project that carries the conversations over: one window per
     * conversation, oldest opened first so the newest ends up topmost, and the
     * newest maximized. A conversation whose transcript could not be read is
     * skipped and reported instead of failing the whole carry-over.
     */
    public static Result carryOn(ProjectCatalog catalog, Path folder,
                                 List<ForeignSession> sessions, Transcripts transcripts) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        AiProject project = ProjectCreator.define(projectName(catalog, root), root,
                ProjectStorageMode.COMMANDER_PRIVATE);
        var problems = new ArrayList<String>();
        var oldestFirst = new ArrayList<>(sessions);
        // Sessions with no timestamp go first, so they are opened earliest and stay underneath the
        // dated ones.
        oldestFirst.sort(Comparator.comparing(ForeignSession::getUpdatedAt,
                Comparator.nullsFirst(Comparator.naturalOrder())));
        try (ProjectStore store = ProjectCreator.create(project, catalog.commanderHome())) {
            var taken = new ArrayList<String>();
            AgentDefinition newest = null;
            for (ForeignSession s : oldestFirst) {
                String transcript;
                try {
                    transcript = transcripts.read(s);
                } catch (IOException | RuntimeException e) {
                    problems.add(s.displayTitle() + ": " + e.getMessage());
                    continue;
                }
                // Names are unique within this project only; a second "Chat" becomes "Chat 2".
                String name = unique(SessionImports.agentName(s), taken);
                taken.add(name);
                AgentDefinition agent = SessionImports.agentFor(s, root, name);
                store.project().getAgents().add(agent);
                // Binds the agent to the session's conversation id and seeds its transcript,
                // marking the session dirty so the flush in finish writes it.
                store.session(agent.getId()).setConversationId(s.getId());
                store.markSessionDirty(agent.getId());
                store.transcripts().append(agent.getId(), transcript);
                // Opened in transcript order: the last open lands on top.
                store.desktop().windowOrCreate(agent.getId());
                // After the loop this holds the last readable session, which is the newest one
                // dated; skipped sessions never become it.
                newest = agent;
            }
            if (newest != null) {
                // If every transcript failed, no agents exist and no window is maximized, but the
                // empty project is still created and registered.
                store.desktop().windowOrCreate(newest.getId()).setMaximized(true);
            }
            return finish(catalog, store, problems);
        }
    }

    private static Result finish(ProjectCatalog catalog, ProjectStore store, List<String> problems) {
        store.markProjectDirty();
        store.markDesktopDirty();
        // The entry is built only after the flush, from the store's flushed state.
        store.flush();
        ProjectEntry entry = ProjectCreator.entry(store);
        catalog.register(entry);
        return new Result(entry, problems);
    }

    /** The folder's name, disambiguated when the folder already carries a project. */
    static String projectName(ProjectCatalog catalog, Path root) {
        String folderName = root.getFileName() == null ? root.toString() : root.getFileName().toString();
        var sameFolder = catalog.entriesAt(root).stream()
                .map(e -> e.name().toLowerCase(Locale.ROOT))
                .toList();
        String base = folderName;
        int n = 1;
        // The comparison ignores case: for folder "app" with projects "App" and "app 2" already at
        // that root, "app" and "app 2" are both taken and "app 3" is returned. After 999 tries, a
        // random UUID suffix is used instead.
        while (sameFolder.contains(base.toLowerCase(Locale.ROOT))) {
            n++;
            base = folderName + " " + n;
            if (n > 999) {
                return folderName + " " + UUID.randomUUID();
            }
        }
        return base;
    }

    private static String unique(String preferred, List<String> taken) {
        String base = preferred;
        int n = 1;
        // Unlike projectName, this check is case-sensitive, so "chat" and "Chat" can both exist.
        while (taken.contains(base)) {
            n++;
            base = preferred + " " + n;
            if (n > 999) {
                return preferred + " " + UUID.randomUUID();
            }
        }
        return base;
    }
}
