package dev.brivezo.plugin.core.ai.projects.store;

import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationIndex;
import dev.brivezo.plugin.core.ai.projects.runtime.SessionRecord;
import dev.brivezo.plugin.core.ai.projects.search.ConversationSearch;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * One open project's records: the project itself, its desktop layout, each agent's session, the
 * conversation history and the transcripts.
 *
 * <p>Changes are made in memory and marked dirty; {@link #flush()} writes what was marked, so a
 * burst of changes costs one write per file.</p>
 */
@Slf4j
public final class ProjectStore implements AutoCloseable {

    private final ProjectPaths paths;
    private final AiProject project;
    private final Desktop desktop;
    private final ConversationIndex history;
    private final TranscriptStore transcripts;
    private final Map<String, SessionRecord> sessions = new ConcurrentHashMap<>();

    private final Set<String> dirtySessions = ConcurrentHashMap.newKeySet();
    private volatile boolean projectDirty;
    private volatile boolean desktopDirty;
    private volatile boolean historyDirty;
    private ConversationSearch search;

    private ProjectStore(ProjectPaths paths, AiProject project, Desktop desktop, ConversationIndex history) {
        this.paths = paths;
        this.project = project;
        this.desktop = desktop;
        this.history = history;
        this.transcripts = new TranscriptStore(paths);
        history.normalise();
    }

    /** Writes a new project's record where {@code paths} says, and opens it. */
    public static ProjectStore create(ProjectPaths paths, AiProject project) throws IOException {
        Json.write(paths.projectFile(), project);
        return new ProjectStore(paths, project, new Desktop(), new ConversationIndex());
    }

    /** Opens a project's records; a missing layout or history starts empty. */
    public static ProjectStore open(ProjectPaths paths) throws IOException {
        AiProject project = Json.read(paths.projectFile(), AiProject.class);
        Desktop desktop = Json.readOrDefault(paths.desktopFile(), Desktop.class, new Desktop());
        ConversationIndex history = Json.readOrDefault(paths.historyFile(), ConversationIndex.class,
            new ConversationIndex());
        return new ProjectStore(paths, project, desktop, history);
    }

    public ProjectPaths paths() {
        return paths;
    }

    public AiProject project() {
        return project;
    }

    public Desktop desktop() {
        return desktop;
    }

    public ConversationIndex history() {
        return history;
    }

    public TranscriptStore transcripts() {
        return transcripts;
    }

    /** The agent's session record, read on first use; a new one when it has none yet. */
    public SessionRecord session(String agentId) {
        return sessions.computeIfAbsent(agentId, id -> {
            SessionRecord record = Json.readOrDefault(paths.sessionFile(id), SessionRecord.class, null);
            if (record == null) {
                record = new SessionRecord();
                record.setAgentId(id);
            }
            return record;
        });
    }

    /** The history's search index, opened on first use. */
    public synchronized ConversationSearch search() {
        if (search == null) {
            search = new ConversationSearch(paths.searchDirectory(), transcripts);
        }
        return search;
    }

    public void markProjectDirty() {
        projectDirty = true;
    }

    public void markDesktopDirty() {
        desktopDirty = true;
    }

    public void markHistoryDirty() {
        historyDirty = true;
    }

    public void markSessionDirty(String agentId) {
        dirtySessions.add(agentId);
    }

    /**
     * Writes everything marked dirty. A file that cannot be written is logged and stays marked, so
     * the next flush tries again.
     */
    public synchronized void flush() {
        if (projectDirty) {
            projectDirty = false;
            if (!write(paths.projectFile(), project)) {
                projectDirty = true;
            }
        }
        if (desktopDirty) {
            desktopDirty = false;
            if (!write(paths.desktopFile(), desktop)) {
                desktopDirty = true;
            }
        }
        if (historyDirty) {
            historyDirty = false;
            if (!write(paths.historyFile(), history)) {
                historyDirty = true;
            }
        }
        for (String agentId : List.copyOf(dirtySessions)) {
            dirtySessions.remove(agentId);
            SessionRecord record = sessions.get(agentId);
            // Only the project's agents keep a record here; an incognito agent's lives in its room.
            if (record != null && project.getAgents().stream().anyMatch(agent -> agent.getId().equals(agentId))
                    && !write(paths.sessionFile(agentId), record)) {
                dirtySessions.add(agentId);
            }
        }
    }

    private static boolean write(Path file, Object value) {
        try {
            Json.write(file, value);
            return true;
        } catch (IOException e) {
            log.warn("Could not save {}: {}", file, e.getMessage());
            return false;
        }
    }

    /** Saves what is marked and lets go of the search index and the transcripts. */
    @Override
    public synchronized void close() {
        flush();
        if (search != null) {
            search.close();
        }
        transcripts.close();
    }

    /** The project window's layout: one entry per agent window, in stacking order, topmost last. */
    @Data
    public static class Desktop {
        private List<Window> windows = new CopyOnWriteArrayList<>();

        public Optional<Window> window(String agentId) {
            return windows.stream().filter(w -> agentId.equals(w.getAgentId())).findFirst();
        }

        /** The agent's window entry, added on top when it has none. */
        public Window windowOrCreate(String agentId) {
            return window(agentId).orElseGet(() -> {
                Window made = new Window();
                made.setAgentId(agentId);
                windows.add(made);
                return made;
            });
        }

        public void remove(String agentId) {
            windows.removeIf(w -> agentId.equals(w.getAgentId()));
        }
    }

    /** One agent window's place on the desktop; a zero size means "not placed yet". */
    @Data
    public static class Window {
        private String agentId;
        private int x;
        private int y;
        private int width;
        private int height;
        private boolean maximized;
        private boolean iconified;
    }
}
