package dev.brivezo.plugin.core.ai.projects.connector;

/** How an agent comes to know its skills. */
public enum SkillLoading {
    /** The CLI has no way to be handed skills, so Brivezo's briefing lists them in the prompt. */
    BRIEFING
}
