package dev.brivezo.plugin.core.ai.projects.agent;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.model.McpServerSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The shape of the Brivezo Commander tools endpoint — the reserved MCP server name, the
 * address/token variables the client config references, the URL indirection, and the access
 * modes with their display text and ids.
 */
public final class CommanderTools {

    /** The reserved MCP server name. */
    public static final String SERVER_NAME = "brivezo-commander";

    /** The environment variable referenced for the endpoint address. */
    public static final String URL_VARIABLE = "BRIVEZO_COMMANDER_MCP_URL";

    /** The environment variable carrying the endpoint's bearer token. */
    public static final String TOKEN_VARIABLE = "BRIVEZO_COMMANDER_MCP_TOKEN";

    /** The URL placeholder that resolves to the endpoint address. */
    public static final String URL_REFERENCE = "${" + URL_VARIABLE + "}";

    /** What the agent is allowed to do through the endpoint. */
    public enum Mode {
        READ_ONLY("read-only"),
        ASK("ask"),
        AUTO("auto"),
        FULL_ACCESS("full-access");

        private final String id;

        Mode(String id) {
            this.id = id;
        }

        /** The stable id (read-only/ask/auto/full-access). */
        public String id() {
            return id;
        }

        /** The short display name. */
        public String label() {
            return Messages.tr("agent.tools.mode." + id + ".label");
        }

        /** What the mode allows, spelled out. */
        public String meaning() {
            return Messages.tr("agent.tools.mode." + id + ".meaning");
        }

        @Override
        public String toString() {
            return label();
        }

        /** The mode with this id; empty for a null, blank or unknown id. */
        public static Optional<Mode> byId(String id) {
            if (id == null || id.isBlank()) {
                return Optional.empty();
            }
            for (Mode mode : values()) {
                if (mode.id.equals(id.strip())) {
                    return Optional.of(mode);
                }
            }
            return Optional.empty();
        }
    }

    /** The endpoint's concrete address and token. */
    public record Endpoint(String url, String token) {}

    private CommanderTools() {
    }

    /**
     * The server spec for the endpoint: HTTP, the URL indirection, and the bearer token through
     * the token variable.
     */
    public static McpServerSpec serverSpec() {
        McpServerSpec server = McpServerSpec.remote(SERVER_NAME, "http", URL_REFERENCE);
        server.setHeaders(Map.of("Authorization", "Bearer ${" + TOKEN_VARIABLE + "}"));
        return server;
    }

    /**
     * The given servers without any entry named {@link #SERVER_NAME}, followed by the endpoint's
     * spec.
     */
    public static List<McpServerSpec> withCommander(List<McpServerSpec> servers) {
        List<McpServerSpec> all = new ArrayList<>();
        if (servers != null) {
            servers.stream().filter(server -> !SERVER_NAME.equals(server.getName())).forEach(all::add);
        }
        all.add(serverSpec());
        return all;
    }

    /** Whether {@code server} is the endpoint's entry — the shape {@link #serverSpec} emits. */
    public static boolean is(McpServerSpec server) {
        return server != null
                && SERVER_NAME.equals(server.getName())
                && URL_REFERENCE.equals(server.getUrl());
    }

    /** Replaces {@link #URL_REFERENCE} in every argument of a command line with {@code url}. */
    public static void withAddress(List<String> arguments, String url) {
        arguments.replaceAll(value -> value.replace(URL_REFERENCE, url));
    }
}
