package dev.brivezo.plugin.core.ai.projects.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One MCP server an agent may use: a local command ({@code stdio}) or a remote endpoint
 * ({@code http}) with its headers.
 */
@Data
public class McpServerSpec {
    private String name;
    /** {@code stdio}, {@code http} or {@code sse}. */
    private String transport = "stdio";
    private String command;
    private List<String> args = new ArrayList<>();
    private Map<String, String> env = new LinkedHashMap<>();
    private String url;
    private Map<String, String> headers = new LinkedHashMap<>();

    public static McpServerSpec remote(String name, String transport, String url) {
        McpServerSpec server = new McpServerSpec();
        server.setName(name);
        server.setTransport(transport);
        server.setUrl(url);
        return server;
    }

    /** What the server runs or where it is, as shown to the user. */
    public String displayCommandLine() {
        if (url != null && !url.isBlank()) {
            return transport + " " + url;
        }
        List<String> words = new ArrayList<>();
        words.add(command == null ? "" : command);
        if (args != null) words.addAll(args);
        return String.join(" ", words).strip();
    }
}
