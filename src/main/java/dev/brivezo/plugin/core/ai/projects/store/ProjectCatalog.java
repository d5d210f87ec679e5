package dev.brivezo.plugin.core.ai.projects.store;

import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * The projects the Commander knows, kept in {@code projects.json} in its home folder, so a
 * project is found again wherever its records live.
 */
@Slf4j
public final class ProjectCatalog {

    private final Path commanderHome;

    public ProjectCatalog(Path commanderHome) {
        this.commanderHome = commanderHome;
    }

    public Path commanderHome() {
        return commanderHome;
    }

    private Path file() {
        return commanderHome.resolve("projects.json");
    }

    /** Every known project, in the order they were first registered. */
    public synchronized List<ProjectEntry> entries() {
        Stored stored = Json.readOrDefault(file(), Stored.class, new Stored());
        return stored.getProjects() == null ? List.of() : List.copyOf(stored.getProjects());
    }

    /** The projects over one folder. */
    public List<ProjectEntry> entriesAt(Path root) {
        Path wanted = root.toAbsolutePath().normalize();
        return entries().stream()
            .filter(e -> e.root() != null && Path.of(e.root()).toAbsolutePath().normalize().equals(wanted))
            .toList();
    }

    /** Adds a project, or replaces the entry of the same id. */
    public synchronized void register(ProjectEntry entry) {
        List<ProjectEntry> projects;
        try {
            // A list that can't be read now is not overwritten: it would lose every project it holds.
            Stored known = Files.isRegularFile(file()) ? Json.read(file(), Stored.class) : new Stored();
            projects = known.getProjects() == null ? new ArrayList<>() : new ArrayList<>(known.getProjects());
        } catch (IOException e) {
            log.warn("Could not read the project list {}, so {} is not added to it: {}", file(), entry.root(), e.getMessage());
            return;
        }
        projects.removeIf(e -> e.id().equals(entry.id()));
        projects.add(entry);
        Stored stored = new Stored();
        stored.setProjects(projects);
        try {
            Json.write(file(), stored);
        } catch (IOException e) {
            log.warn("Could not save the project list {}: {}", file(), e.getMessage());
        }
    }

    /** Opens a listed project's records. */
    public ProjectStore open(ProjectEntry entry) throws IOException {
        Path root = Path.of(entry.root());
        ProjectPaths paths = entry.storageMode() == ProjectStorageMode.PROJECT_LOCAL && entry.folder() != null
            ? ProjectPaths.projectLocal(root, entry.folder())
            : ProjectPaths.of(root, entry.storageMode(), entry.id(), commanderHome);
        return ProjectStore.open(paths);
    }

    /** The file's shape. */
    @Data
    static class Stored {
        private List<ProjectEntry> projects = new ArrayList<>();
    }
}
