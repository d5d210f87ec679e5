package dev.brivezo.plugin.core.ai.projects.provider;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.util.Optional;

/**
 * How much an agent may do on its own, least first. Each connector turns a mode into its CLI's
 * flags; {@link #CUSTOM} leaves the CLI's own settings in charge.
 */
public enum AccessMode {
    READ_ONLY("read-only"),
    ASK("ask"),
    AUTO("auto"),
    FULL_ACCESS("full-access"),
    CUSTOM("custom");

    private final String id;

    AccessMode(String id) {
        this.id = id;
    }

    /** The stable id stored in profiles and used in team commands (read-only, ask, ...). */
    public String id() {
        return id;
    }

    /** The short display name. */
    public String label() {
        return Messages.tr("provider.access." + id + ".label");
    }

    /** What the mode allows, spelled out. */
    public String description() {
        return Messages.tr("provider.access." + id + ".description");
    }

    @Override
    public String toString() {
        return label();
    }

    /** The mode with this id; empty for a null, blank or unknown id. */
    public static Optional<AccessMode> byId(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        for (AccessMode mode : values()) {
            if (mode.id.equals(id.strip())) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }
}
