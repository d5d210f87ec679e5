package dev.brivezo.plugin.core.ai.projects.model;

/** Where a project keeps its records. */
public enum ProjectStorageMode {
    /** In a {@code .brivezo} folder inside the project's own root, so the records travel with it. */
    PROJECT_LOCAL,
    /** In the Commander's home folder, leaving the project's folder untouched. */
    COMMANDER_PRIVATE
}
