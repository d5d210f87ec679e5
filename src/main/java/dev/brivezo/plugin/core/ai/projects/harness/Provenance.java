package dev.brivezo.plugin.core.ai.projects.harness;

import dev.brivezo.plugin.core.ai.projects.Messages;

/** Which level of the agent hierarchy contributed one effective value. */
public enum Provenance {

    DEFAULT("default"),
    PROJECT("project"),
    TEMPLATE("template"),
    AGENT("agent");

    private final String key;

    Provenance(String key) {
        this.key = key;
    }

    /** The localized label for this hierarchy level. */
    public String label() {
        return Messages.tr("harness.source." + key);
    }
}
