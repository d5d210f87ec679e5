package dev.brivezo.plugin.core.ai.projects.harness;

import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.ContextSpec;
import dev.brivezo.plugin.core.ai.projects.model.McpServerSpec;
import dev.brivezo.plugin.core.ai.projects.store.ProjectPaths;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Builds the context inventory for one agent run: which instruction files,
 *  skills, files, knowledge, loading rules, variables, MCP servers,
 *  environment, permissions, tools, software and limits apply, and
 *  -- for each entry -- which level of the hierarchy it came from. */
public final class ContextResolver {

    private ContextResolver() {}

    public static ResolvedContext resolve(AiProject project, AgentDefinition agent,
            ProjectPaths paths) {
        var items = new ArrayList<ContextItem>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        EffectiveHarness harness = HarnessResolver.resolve(project, agent);
        List<String> allowedRoots = harness.allowedRoots();

        for (String name : harness.sharedInstructions()) {
            add(items, seen, document(ContextItem.Kind.INSTRUCTION, name,
                paths.resolveLinkedDocument(name, allowedRoots), paths,
                harness.source("sharedInstructions")));
        }
        if (project != null) {
            addContext(items, seen, project.getContext(), paths, allowedRoots, Provenance.PROJECT);
        }
        if (project != null && agent != null) {
            project.template(agent.getTemplateId()).ifPresent(template ->
                addContext(items, seen, template.getContext(), paths, allowedRoots,
                    Provenance.TEMPLATE));
        }
        if (agent != null) {
            addContext(items, seen, agent.getContext(), paths, allowedRoots, Provenance.AGENT);
        }

        for (McpServerSpec server : harness.enabledMcpServers()) {
            add(items, seen, ContextItem.value(ContextItem.Kind.MCP_TOOL, server.getName(),
                server.displayCommandLine(), harness.source("mcpServers")));
        }
        for (var entry : harness.env().entrySet()) {
            add(items, seen, ContextItem.value(ContextItem.Kind.ENVIRONMENT, entry.getKey(),
                entry.getValue(), harness.source("env")));
        }
        // Variables the commander itself sets at launch; no level of the
        // hierarchy chose them, so they are listed as defaults.
        Map<String, String> commanderVariables = AgentEnvironment.commanderVariables(project, agent,
            AgentEnvironment.workingDirectory(agent, paths.root(), allowedRoots));
        for (var entry : commanderVariables.entrySet()) {
            add(items, seen, ContextItem.value(ContextItem.Kind.ENVIRONMENT, entry.getKey(),
                entry.getValue(), Provenance.DEFAULT));
        }

        for (String permission : harness.permissions()) {
            add(items, seen, ContextItem.value(ContextItem.Kind.PERMISSION, permission, "",
                harness.source("permissions")));
        }
        for (String root : harness.allowedRoots()) {
            add(items, seen, ContextItem.value(ContextItem.Kind.ALLOWED_ROOT, root, "",
                harness.source("allowedRoots")));
        }
        for (String tool : harness.tools()) {
            add(items, seen, ContextItem.value(ContextItem.Kind.TOOL, tool, "",
                harness.source("tools")));
        }
        for (String software : harness.software()) {
            add(items, seen, ContextItem.value(ContextItem.Kind.SOFTWARE, software, "",
                harness.source("software")));
        }
        for (String hardware : harness.hardware()) {
            add(items, seen, ContextItem.value(ContextItem.Kind.HARDWARE, hardware, "",
                harness.source("hardware")));
        }
        for (String host : harness.network()) {
            add(items, seen, ContextItem.value(ContextItem.Kind.NETWORK, host, "",
                harness.source("network")));
        }
        if (harness.sandbox() != null && !harness.sandbox().isBlank()) {
            add(items, seen, ContextItem.value(ContextItem.Kind.LIMIT, "Sandbox",
                harness.sandbox(), harness.source("sandbox")));
        }
        if (harness.maxTurns() != null) {
            add(items, seen, ContextItem.value(ContextItem.Kind.LIMIT, "Max turns",
                String.valueOf(harness.maxTurns()), harness.source("maxTurns")));
        }
        if (harness.timeoutMinutes() != null) {
            add(items, seen, ContextItem.value(ContextItem.Kind.LIMIT, "Timeout",
                harness.timeoutMinutes() + " min", harness.source("timeoutMinutes")));
        }
        if (harness.maxBudgetUsd() != null) {
            add(items, seen, ContextItem.value(ContextItem.Kind.LIMIT, "Max budget",
                "$" + harness.maxBudgetUsd(), harness.source("maxBudgetUsd")));
        }
        return new ResolvedContext(agent == null ? null : agent.getId(), items);
    }

    private static void addContext(List<ContextItem> items, LinkedHashSet<String> seen,
            ContextSpec context, ProjectPaths paths, List<String> allowedRoots, Provenance source) {
        if (context == null) {
            return;
        }
        for (String name : ContextSpec.nullToEmpty(context.getInstructions())) {
            add(items, seen, document(ContextItem.Kind.INSTRUCTION, name,
                paths.resolveLinkedDocument(name, allowedRoots), paths, source));
        }
        for (String skill : ContextSpec.nullToEmpty(context.getSkills())) {
            add(items, seen, document(ContextItem.Kind.SKILL, skill,
                skillPath(paths, skill, allowedRoots), paths, source));
        }
        for (String file : ContextSpec.nullToEmpty(context.getInjectedFiles())) {
            add(items, seen, ContextItem.file(ContextItem.Kind.INJECTED_FILE, file,
                paths.resolveDocument(file, allowedRoots), source));
        }
        for (String knowledge : ContextSpec.nullToEmpty(context.getKnowledge())) {
            add(items, seen, ContextItem.value(ContextItem.Kind.KNOWLEDGE, knowledge, "", source));
        }
        for (String rule : ContextSpec.nullToEmpty(context.getLoadingRules())) {
            add(items, seen, ContextItem.value(ContextItem.Kind.LOADING_RULE, rule, "", source));
        }
        if (context.getVariables() != null) {
            for (var entry : context.getVariables().entrySet()) {
                add(items, seen, ContextItem.value(ContextItem.Kind.VARIABLE, entry.getKey(),
                    entry.getValue(), source));
            }
        }
    }

    /** A document entry is marked external when it resolved to a path that
     *  {@link ProjectPaths#owns} does not claim. */
    private static ContextItem document(ContextItem.Kind kind, String reference,
            Path resolved, ProjectPaths paths, Provenance source) {
        return ContextItem.file(kind, reference, resolved, source,
            resolved != null && !paths.owns(resolved));
    }

    /** Resolves a skill reference: a bare name points at a stored skill file,
     *  anything path-shaped is resolved as a linked document. */
    public static Path skillPath(ProjectPaths paths, String reference) {
        return skillPath(paths, reference, java.util.List.of());
    }

    public static Path skillPath(ProjectPaths paths, String reference,
            java.util.List<String> allowedRoots) {
        if (reference == null || reference.isBlank()) {
            return null;
        }
        String trimmed = reference.trim();
        boolean bareName = !trimmed.contains("/") && !trimmed.contains("\\")
            && !trimmed.contains(".");
        return bareName
            ? paths.skillsDirectory().resolve(trimmed + ".md")
            : paths.resolveLinkedDocument(trimmed, allowedRoots);
    }

    /** Appends an item with a label only when its (kind, label) pair has not
     *  been seen yet, so the first level to contribute an entry keeps it. */
    private static void add(List<ContextItem> items, LinkedHashSet<String> seen, ContextItem item) {
        if (item.label() == null || item.label().isBlank()) {
            return;
        }
        if (seen.add(item.kind() + "\u0000" + item.label())) {
            items.add(item);
        }
    }
}
