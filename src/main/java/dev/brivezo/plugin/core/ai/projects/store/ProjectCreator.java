package dev.brivezo.plugin.core.ai.projects.store;

import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

/**
 * The canonical creation of a Project's storage.
 */
public final class ProjectCreator {

   private ProjectCreator() {
   }

   /**
    * Creates the {@link AiProject} record for a new Project. Its identifier is a random UUID.
    */
   public static AiProject define(String name, Path root, ProjectStorageMode storageMode) {
      AiProject project = new AiProject();
      project.setId(UUID.randomUUID().toString());
      project.setName(name);
      project.setRoot(root.toAbsolutePath().normalize().toString());
      project.setStorageMode(storageMode);
      return project;
   }

   /**
    * Creates the storage for a Project.
    *
    * @param commanderHome the Commander home folder, used when storage is not project-local
    */
   public static ProjectStore create(AiProject project, Path commanderHome) throws IOException {
      Path root = Path.of(project.getRoot());
      ProjectPaths paths = project.getStorageMode() == ProjectStorageMode.PROJECT_LOCAL
         ? ProjectPaths.newProjectLocal(root, project.getName())
         : ProjectPaths.of(root, project.getStorageMode(), project.getId(), commanderHome);
      return ProjectStore.create(paths, project);
   }

   /** The index entry for a project, carrying its project-local folder when one is found. */
   public static ProjectEntry entry(AiProject project) {
      String folder = null;
      if (project.getStorageMode() == ProjectStorageMode.PROJECT_LOCAL) {
         for (ProjectPaths paths : ProjectPaths.projectsIn(Path.of(project.getRoot()))) {
            AiProject stored = Json.readOrDefault(paths.projectFile(), AiProject.class, null);
            if (stored != null && project.getId().equals(stored.getId())) {
               folder = paths.folder();
               break;
            }
         }
      }
      return entry(project, folder);
   }

   public static ProjectEntry entry(ProjectStore store) {
      return entry(store.project(), store.paths().folder());
   }

   private static ProjectEntry entry(AiProject project, String folder) {
      return new ProjectEntry(project.getId(), project.displayName(), project.getRoot(),
         project.getStorageMode(), folder);
   }

}
