package dev.brivezo.plugin.core.ai.projects.store;

import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;

/**
 * One project as the catalog lists it.
 *
 * @param folder the project-local storage folder's name, or {@code null} when the records live in
 *               the Commander home
 */
public record ProjectEntry(String id, String name, String root, ProjectStorageMode storageMode, String folder) {
}
