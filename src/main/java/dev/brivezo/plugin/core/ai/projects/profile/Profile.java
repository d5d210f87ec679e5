package dev.brivezo.plugin.core.ai.projects.profile;

import dev.brivezo.plugin.core.ai.projects.model.HarnessSpec;

import lombok.Data;

/**
 * A named way to run agents: which CLI and the harness settings it gets. Kept as one JSON file in
 * a project's or the library's profile folder.
 */
@Data
public class Profile {
    private String id;
    private String name;
    private String description;
    private HarnessSpec harness = new HarnessSpec();

    /** The name, falling back to the id. */
    public String displayName() {
        return name == null || name.isBlank() ? id : name;
    }
}
