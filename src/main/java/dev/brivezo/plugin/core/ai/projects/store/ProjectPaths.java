package dev.brivezo.plugin.core.ai.projects.store;

import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Where one project's records live. A project-local project keeps them in
 * {@code <root>/.brivezo/projects/<folder>}, so several projects can share a root; a private one in
 * {@code <home>/projects/<id>}.
 */
public final class ProjectPaths {

    /** The folder inside a project's root that holds everything of the Commander's. */
    public static final String LOCAL_DIRECTORY = ".brivezo";
    /** Points the Commander home elsewhere, as tests and tries do. */
    public static final String HOME_PROPERTY = "brivezo.home";
    private static final String PROJECT_FILE = "project.json";

    private final Path root;
    private final Path directory;
    private final String folder;

    private ProjectPaths(Path root, Path directory, String folder) {
        this.root = root.toAbsolutePath().normalize();
        this.directory = directory.toAbsolutePath().normalize();
        this.folder = folder;
    }

    /** {@code ~/.brivezo}, unless the {@value #HOME_PROPERTY} system property names another folder. */
    public static Path defaultCommanderHome() {
        String elsewhere = System.getProperty(HOME_PROPERTY);
        return elsewhere != null && !elsewhere.isBlank()
            ? Path.of(elsewhere)
            : Path.of(System.getProperty("user.home"), LOCAL_DIRECTORY);
    }

    /** A new project-local folder named after the project, numbered when the name is taken. */
    public static ProjectPaths newProjectLocal(Path root, String name) {
        Path projects = projectsDirectory(root);
        String base = slug(name);
        String folder = base;
        for (int n = 2; Files.exists(projects.resolve(folder)); n++) {
            folder = base + "-" + n;
        }
        return new ProjectPaths(root, projects.resolve(folder), folder);
    }

    /** An existing project-local folder. */
    public static ProjectPaths projectLocal(Path root, String folder) {
        return new ProjectPaths(root, projectsDirectory(root).resolve(folder), folder);
    }

    /**
     * The records of a project by its storage mode. A project-local one is looked up by its id
     * among the root's folders, and gets a new folder when none holds it.
     */
    public static ProjectPaths of(Path root, ProjectStorageMode mode, String projectId, Path commanderHome) {
        if (mode == ProjectStorageMode.PROJECT_LOCAL) {
            for (ProjectPaths paths : projectsIn(root)) {
                AiProject stored = Json.readOrDefault(paths.projectFile(), AiProject.class, null);
                if (stored != null && projectId.equals(stored.getId())) {
                    return paths;
                }
            }
            return newProjectLocal(root, projectId);
        }
        return new ProjectPaths(root, commanderHome.resolve("projects").resolve(projectId), null);
    }

    /** Records kept in a folder of their own, outside both homes (an incognito chat's). */
    public static ProjectPaths elsewhere(Path projectRoot, Path directory) {
        return new ProjectPaths(projectRoot, directory, null);
    }

    /** The project-local projects kept under a root, in folder-name order. */
    public static List<ProjectPaths> projectsIn(Path root) {
        Path projects = projectsDirectory(root);
        List<ProjectPaths> found = new ArrayList<>();
        if (!Files.isDirectory(projects)) {
            return found;
        }
        try (Stream<Path> folders = Files.list(projects)) {
            folders.filter(folder -> Files.isRegularFile(folder.resolve(PROJECT_FILE)))
                .sorted()
                .forEach(folder -> found.add(projectLocal(root, folder.getFileName().toString())));
        } catch (IOException e) {
            // An unreadable folder holds no project we could open.
        }
        return found;
    }

    private static Path projectsDirectory(Path root) {
        return root.resolve(LOCAL_DIRECTORY).resolve("projects");
    }

    /** A folder name from a project name: letters, digits and dashes. */
    private static String slug(String name) {
        String slug = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-")
            .replaceAll("^-+|-+$", "");
        return slug.isEmpty() ? "project" : slug;
    }

    public Path root() {
        return root;
    }

    /** The folder holding this project's records. */
    public Path directory() {
        return directory;
    }

    /** The project-local folder's name; {@code null} for records outside the project. */
    public String folder() {
        return folder;
    }

    public Path projectFile() {
        return directory.resolve(PROJECT_FILE);
    }

    public Path desktopFile() {
        return directory.resolve("desktop.json");
    }

    public Path historyFile() {
        return directory.resolve("history.json");
    }

    public Path sessionFile(String agentId) {
        return directory.resolve("sessions").resolve(agentId + ".json");
    }

    /** One file per agent: everything its window showed, as JSON lines. */
    public Path transcriptsDirectory() {
        return directory.resolve("transcripts");
    }

    /** One file per finished or carried-over conversation. */
    public Path conversationsDirectory() {
        return directory.resolve("conversations");
    }

    public Path searchDirectory() {
        return directory.resolve("search");
    }

    public Path skillsDirectory() {
        return directory.resolve("skills");
    }

    public Path profilesDirectory() {
        return directory.resolve("profiles");
    }

    /** Whether a path lies in the project's folder or in its records. */
    public boolean owns(Path path) {
        return PathContainment.contains(path, List.of(root, directory), List.of());
    }

    /**
     * A document the project names: relative references stand for the project's folder. Null when
     * the reference is blank or leads outside the project and the allowed roots.
     */
    public Path resolveDocument(String reference, List<String> allowedRoots) {
        if (reference == null || reference.isBlank()) {
            return null;
        }
        Path resolved = root.resolve(reference.strip()).normalize();
        return PathContainment.contains(resolved, List.of(root, directory), allowedRoots) ? resolved : null;
    }

    /**
     * Like {@link #resolveDocument}, but a document the project's folder does not hold is looked
     * for among the project's records too, where the Commander keeps the documents it wrote.
     */
    public Path resolveLinkedDocument(String reference, List<String> allowedRoots) {
        Path inRoot = resolveDocument(reference, allowedRoots);
        if (inRoot == null || Files.exists(inRoot)) {
            return inRoot;
        }
        Path inRecords = directory.resolve(reference.strip()).normalize();
        return Files.exists(inRecords) && PathContainment.contains(inRecords, List.of(directory), List.of())
            ? inRecords : inRoot;
    }
}
