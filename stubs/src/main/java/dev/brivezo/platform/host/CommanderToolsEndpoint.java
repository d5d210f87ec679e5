/*
 * Stand-in for Brivezo Commander's tools endpoint (part of the host program, which is not rebuilt
 * here): the MCP server "brivezo-commander" that an agent's CLI reaches over HTTP, and the host's
 * answers to the plug-in's bus events commander.tools.open / .close / .approval.
 */
package dev.brivezo.platform.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.plugin.core.ai.projects.agent.CommanderTools;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentActions;
import dev.brivezo.plugin.core.ai.projects.agent.tasks.TaskActions;
import dev.brivezo.plugin.core.ai.projects.loaderfx.LoaderActions;
import dev.brivezo.plugin.core.ai.projects.store.Json;
import lombok.extern.slf4j.Slf4j;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The Commander tools endpoint of the stand-in host.
 *
 * <p>Start it once with {@link #start(BrivezoEventBus, Relay)}, giving the bus the plug-in was handed
 * and the plug-in's action entry (in the launcher: {@code CommanderToolsEndpoint.start(bus,
 * plugin::run)}). It listens on the loopback address and answers on the bus:</p>
 * <ul>
 * <li>{@code commander.tools.open} {@code {agentId, label, mode}} → {@code {url, token, sessionId}}:
 *     a new session whose bearer token the agent's CLI sends; the plug-in binds the session id
 *     with {@code AgentDirectory.bind};</li>
 * <li>{@code commander.tools.close} {@code {agentId}} → {@code {closed}}: the agent's sessions end and
 *     their tokens stop working;</li>
 * <li>{@code commander.tools.approval} {@code {approvalId, approved}} → {@code {}}: acknowledged only,
 *     since this stand-in raises no approvals of its own (the plug-in asks the user itself through
 *     {@link BrivezoPluginCallback#confirm}, which is shown here as a dialog).</li>
 * </ul>
 * <p>Over HTTP it speaks MCP's streamable transport with plain JSON answers: {@code initialize},
 * {@code tools/list} (every action id of AgentActions, TaskActions and LoaderActions, {@code .} written
 * as {@code _}) and {@code tools/call}, which runs the action of that id with the caller's session
 * handed to the plug-in, which adds it as {@code _caller: {sessionId}}.</p>
 */
@Slf4j
public final class CommanderToolsEndpoint {

    /**
     * The plug-in's action entry for an agent's session, {@code AiProjectsPlugin.run}, which adds the
     * caller as {@code _caller}; it answers through the callback before returning.
     */
    @FunctionalInterface
    public interface Relay {
        void run(String actionId, Map<String, Object> args, String sessionId, BrivezoPluginCallback callback);
    }

    /** One opened Commander tools session. */
    private record Session(String id, String agentId, String label, String mode) {}

    // The arguments each action reads, for the schema the agent sees; all strings but these few.
    private static final Map<String, String> ARGUMENTS = Map.ofEntries(
            Map.entry("ai.agents.list", "project"),
            Map.entry("ai.agents.send", "to text"),
            Map.entry("ai.conversations.search", "query limit project"),
            Map.entry("ai.conversations.open", "conversation start project"),
            Map.entry("ai.agents.cron.create", "cron prompt recurring to"),
            Map.entry("ai.agents.cron.list", "project"),
            Map.entry("ai.agents.cron.delete", "id"),
            Map.entry("ai.tasks.start", "name prompt profile"),
            Map.entry("ai.tasks.message", "task text"),
            Map.entry("ai.tasks.stop", "task"),
            Map.entry("ai.tasks.progress", "text"),
            Map.entry("ai.tasks.done", "summary status"),
            Map.entry("ai.tasks.ask", "question"),
            Map.entry("ai.loaderfx.read", "id"),
            Map.entry("ai.loaderfx.new", "name prompt code from"),
            Map.entry("ai.loaderfx.write", "id code name description"),
            Map.entry("ai.loaderfx.check", "id code"),
            Map.entry("ai.loaderfx.install", "id"));
    private static final Map<String, String> TYPES = Map.of("limit", "number", "start", "boolean", "recurring", "boolean");

    private final Relay relay;
    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private CommanderToolsEndpoint(HttpServer server, Relay relay) {
        this.server = server;
        this.relay = relay;
    }

    /** Serves the endpoint on a free loopback port and answers the plug-in's {@code commander.tools.*} events. */
    public static CommanderToolsEndpoint start(BrivezoEventBus bus, Relay relay) throws IOException {
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        var endpoint = new CommanderToolsEndpoint(server, relay);
        server.createContext("/mcp", endpoint::exchange);
        // Each tool call may wait on a confirmation dialog, so every request gets its own thread.
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        bus.subscribe("commander.tools.open", (source, request, callback) -> callback.onResult(endpoint.open(request)));
        bus.subscribe("commander.tools.close", (source, request, callback) -> callback.onResult(endpoint.close(request)));
        bus.subscribe("commander.tools.approval", (source, request, callback) -> callback.onResult(Map.of()));
        log.info("Commander tools endpoint at {}", endpoint.url());
        return endpoint;
    }

    /** The address agents are given as {@code BRIVEZO_COMMANDER_MCP_URL}. */
    public String url() {
        var address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/mcp";
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> open(Map<String, Object> request) {
        var session = new Session(UUID.randomUUID().toString(), text(request.get("agentId")),
                text(request.get("label")), text(request.get("mode")));
        var token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);
        log.info("Commander tools opened for {} ({}, {})", session.label(), session.agentId(), session.mode());
        return Map.of("url", url(), "token", token, "sessionId", session.id());
    }

    private Map<String, Object> close(Map<String, Object> request) {
        var agentId = text(request.get("agentId"));
        boolean closed = sessions.values().removeIf(session -> session.agentId().equals(agentId));
        return Map.of("closed", closed);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try (exchange) {
            // No server-sent stream is offered: GET (and anything but POST) is refused, as the transport allows.
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            var authorization = exchange.getRequestHeaders().getFirst("Authorization");
            var session = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
            if (session == null) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> message = Json.fromJson(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
            // A notification (no id) wants no answer.
            if (!message.containsKey("id")) {
                exchange.sendResponseHeaders(202, -1);
                return;
            }
            var answer = new LinkedHashMap<String, Object>();
            answer.put("jsonrpc", "2.0");
            answer.put("id", message.get("id"));
            var params = message.get("params") instanceof Map<?, ?> map ? map : Map.of();
            switch (String.valueOf(message.get("method"))) {
                case "initialize" -> answer.put("result", Map.of(
                        "protocolVersion", params.get("protocolVersion") instanceof String version ? version : "2025-06-18",
                        "capabilities", Map.of("tools", Map.of()),
                        "serverInfo", Map.of("name", CommanderTools.SERVER_NAME, "version", "1")));
                case "ping" -> answer.put("result", Map.of());
                case "tools/list" -> answer.put("result", Map.of("tools", tools()));
                case "tools/call" -> answer.put("result", call(session, params));
                default -> answer.put("error", Map.of("code", -32601, "message", "Unknown method " + message.get("method")));
            }
            var body = Json.toJsonLine(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static List<Map<String, Object>> tools() {
        var ids = new TreeSet<String>();
        ids.addAll(AgentActions.IDS);
        ids.addAll(TaskActions.IDS);
        ids.addAll(LoaderActions.IDS);
        var tools = new ArrayList<Map<String, Object>>();
        for (var id : ids) {
            var properties = new LinkedHashMap<String, Object>();
            for (var name : ARGUMENTS.getOrDefault(id, "").split(" ")) {
                if (!name.isEmpty()) {
                    properties.put(name, Map.of("type", TYPES.getOrDefault(name, "string")));
                }
            }
            tools.add(Map.of("name", id.replace('.', '_'), "description", "Brivezo Commander action " + id + ".",
                    "inputSchema", Map.of("type", "object", "properties", properties)));
        }
        return tools;
    }

    /** Runs the action; its result, or its refusal marked as an error, is the tool's one text block. */
    private Map<String, Object> call(Session session, Map<?, ?> params) {
        var args = new LinkedHashMap<String, Object>();
        if (params.get("arguments") instanceof Map<?, ?> given) {
            given.forEach((key, value) -> args.put(String.valueOf(key), value));
        }
        Object[] result = new Object[1];
        String[] failure = new String[1];
        relay.run(String.valueOf(params.get("name")).replace('_', '.'), args, session.id(), new BrivezoPluginCallback() {
            @Override
            public void onResult(Map<String, Object> value) {
                result[0] = value;
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(String description, Exception ex) {
                failure[0] = description;
            }

            @Override
            public boolean confirm(String title, String message, Component owner) {
                return ask(title, message, owner);
            }
        });
        var text = failure[0] != null ? failure[0]
                : result[0] != null ? Json.toJsonLine(result[0]) : "No Commander action answered this tool.";
        return Map.of("content", List.of(Map.of("type", "text", "text", text)),
                "isError", failure[0] != null || result[0] == null);
    }

    /** The host's yes/no question, asked on the event thread; with no screen there is nobody to say yes. */
    private static boolean ask(String title, String message, Component owner) {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        boolean[] yes = new boolean[1];
        try {
            SwingUtilities.invokeAndWait(() -> yes[0] = JOptionPane.showConfirmDialog(
                    owner, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
        } catch (Exception e) {
            log.warn("Could not ask \"{}\": {}", title, e.toString());
        }
        return yes[0];
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
