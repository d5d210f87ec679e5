/*
 * Describes which server and instance an agent runs on and which folder that instance mounts.
 * Everything except the plain flag is stored with the agent record; plain is both transient and
 * JsonIgnore'd, so it never reaches storage.
 */
package dev.brivezo.plugin.core.ai.projects.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

/**
 * Inline brivezo-server instance config: which server runs this agent and the
 * project folder the instance mounts.
 */
@Data
public class ServerSpec {

    /** which server exposes this agent's endpoint. */
    private String server;
    /** Name of the instance to use on that server. */
    private String serverName;
    /** the project folder the instance mounts. */
    private String folder;
    /** Skip the brivezo-server path for this one launch; never persisted. */
    @JsonIgnore
    private transient boolean plain;

    /** Whether a server is configured. */
    @JsonIgnore
    public boolean isSet() {
        // Only server decides this, so a spec with a serverName or folder but a blank server still
        // counts as unset.
        return server != null && !server.isBlank();
    }

    /** Copy of this spec. */
    public ServerSpec copy() {
        ServerSpec copy = new ServerSpec();
        copy.setServer(this.server);
        copy.setServerName(this.serverName);
        copy.setFolder(this.folder);
        // plain is copied too, so a copy taken during a launch keeps that launch's choice to skip
        // the brivezo-server path.
        copy.setPlain(this.plain);
        return copy;
    }
}
