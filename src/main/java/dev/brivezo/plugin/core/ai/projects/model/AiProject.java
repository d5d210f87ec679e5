package dev.brivezo.plugin.core.ai.projects.model;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

/**
 * A project's saved record: where it is, where its records live, its agents and what they share.
 */
@Data
public class AiProject {
    private String id;
    private String name;
    /** The project's folder, absolute. */
    private String root;
    private ProjectStorageMode storageMode = ProjectStorageMode.COMMANDER_PRIVATE;
    /** Copy-on-write: the desktop reads the list on the EDT while a background save walks it. */
    private List<AgentDefinition> agents = new CopyOnWriteArrayList<>();
    /** What every agent of the project reads. */
    private ContextSpec context = new ContextSpec();
    /** The project's layer of harness settings, under each agent's own. */
    private HarnessSpec harness = new HarnessSpec();
    /** Legacy agent templates, still named by older agents' {@code templateId}. */
    private List<Template> templates = new ArrayList<>();
    /** The shell command run in a new worktree before its agent starts; blank for none. */
    private String worktreeSetup;
    private Instant createdAt = Instant.now();

    /** The name, else the root folder's name, else the id. */
    public String displayName() {
        if (name != null && !name.isBlank()) {
            return name;
        }
        if (root != null && !root.isBlank()) {
            Path folder = Path.of(root).getFileName();
            return folder == null ? root : folder.toString();
        }
        return id;
    }

    public Optional<Template> template(String id) {
        if (id == null || templates == null) {
            return Optional.empty();
        }
        return templates.stream().filter(t -> id.equals(t.getId())).findFirst();
    }

    /** A legacy agent template: shared context and harness settings agents were made from. */
    @Data
    public static class Template {
        private String id;
        private String name;
        private ContextSpec context = new ContextSpec();
        private HarnessSpec harness = new HarnessSpec();
    }
}
