package dev.brivezo.plugin.core.ai.projects.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * What an agent is given to read: instruction files, skills, injected files, knowledge, loading
 * rules and variables. Set on a project, and (legacy) on templates and agents.
 */
@Data
public class ContextSpec {
    private List<String> instructions = new ArrayList<>();
    private List<String> skills = new ArrayList<>();
    private List<String> injectedFiles = new ArrayList<>();
    private List<String> knowledge = new ArrayList<>();
    private List<String> loadingRules = new ArrayList<>();
    private Map<String, String> variables = new LinkedHashMap<>();

    /** Older records may hold {@code null} where a list belongs. */
    public static List<String> nullToEmpty(List<String> values) {
        return values == null ? List.of() : values;
    }
}
