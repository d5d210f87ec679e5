package dev.brivezo.plugin.core.ai.projects.connector;

/** One of a CLI's built-in tools, by the name its allow and block flags take. */
public record Tool(String name, String description) {
}
