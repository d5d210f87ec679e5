package dev.brivezo.plugin.core.ai.projects.harness;

import dev.brivezo.plugin.core.ai.projects.model.McpServerSpec;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The harness settings that apply to one agent after the levels were laid over each other, and
 * which level each field came from ({@code sources}, by field name).
 */
public record EffectiveHarness(List<String> allowedRoots, List<String> sharedInstructions,
                               List<McpServerSpec> enabledMcpServers, Map<String, String> env,
                               List<String> permissions, List<String> tools, List<String> software,
                               List<String> hardware, List<String> network, String sandbox, Integer maxTurns,
                               Integer timeoutMinutes, BigDecimal maxBudgetUsd, Map<String, Provenance> sources) {

    /** The level a field's value came from; {@link Provenance#DEFAULT} where no level set it. */
    public Provenance source(String field) {
        return sources.getOrDefault(field, Provenance.DEFAULT);
    }
}
