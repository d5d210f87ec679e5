package dev.brivezo.plugin.core.ai.projects.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * How an agent CLI is run and what it may do: the provider and its executable, the folders and
 * tools it may use, its MCP servers, environment and limits. A profile carries one; a project
 * (and, legacy, a template or agent) may set some fields, and {@code HarnessResolver} lays them
 * over each other. A {@code null} or empty field is unset.
 */
@Data
public class HarnessSpec {
    /** The {@code AgentProvider} id. */
    private String provider;
    private String executable;
    private List<String> allowedRoots = new ArrayList<>();
    private List<String> sharedInstructions = new ArrayList<>();
    private List<McpServerSpec> mcpServers = new ArrayList<>();
    private Map<String, String> env = new LinkedHashMap<>();
    private List<String> permissions = new ArrayList<>();
    private List<String> tools = new ArrayList<>();
    private List<String> software = new ArrayList<>();
    private List<String> hardware = new ArrayList<>();
    private List<String> network = new ArrayList<>();
    private String sandbox;
    private Integer maxTurns;
    private Integer timeoutMinutes;
    private BigDecimal maxBudgetUsd;
}
