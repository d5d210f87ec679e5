package dev.brivezo.plugin.core.ai.projects.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class LaunchOverridesTest {

    @Test
    void modelAndEffortReplaceTheFlagsEachCliAlreadyHas() {
        assertEquals(List.of("claude", "-p", "--model", "sonnet", "--effort", "high"),
                LaunchOverrides.apply(List.of("claude", "-p", "--model", "opus", "--effort=low"),
                        AgentProvider.CLAUDE_CODE.connector(), "sonnet", " high "));
        assertEquals(List.of("codex", "app-server", "--model", "gpt-6-sol", "-c", "model_reasoning_effort=xhigh"),
                LaunchOverrides.apply(List.of("codex", "app-server", "--model", "gpt-6-luna"),
                        AgentProvider.CODEX.connector(), "gpt-6-sol", "xhigh"));
        assertEquals(List.of("pi", "--mode", "rpc", "--model", "openai/gpt-6-sol", "--thinking", "low"),
                LaunchOverrides.apply(List.of("pi", "--mode", "rpc", "--thinking", "high"),
                        AgentProvider.PI.connector(), "openai/gpt-6-sol", "low"));
        // Grok and Antigravity take their model inside the session, so the command stays as it is.
        assertEquals(List.of("grok", "agent", "stdio"),
                LaunchOverrides.apply(List.of("grok", "agent", "stdio"), AgentProvider.GROK.connector(), "grok-4.7", "high"));
    }

    @Test
    void anAccessModeReplacesTheModeTheCommandHad() {
        assertEquals(Optional.of(List.of("claude", "-p", "--permission-mode", "bypassPermissions")),
                LaunchOverrides.applyAccess(List.of("claude", "--permission-mode", "plan", "-p"),
                        AgentProvider.CLAUDE_CODE.connector(), AccessMode.FULL_ACCESS));
        assertEquals(Optional.of(List.of("codex", "app-server", "--sandbox", "read-only", "--ask-for-approval", "on-request")),
                LaunchOverrides.applyAccess(List.of("codex", "--sandbox", "danger-full-access", "app-server",
                        "--ask-for-approval", "never"), AgentProvider.CODEX.connector(), AccessMode.READ_ONLY));
        assertEquals(Optional.of(List.of("pi", "--tools", "read,grep,find,ls,edit,write")),
                LaunchOverrides.applyAccess(List.of("pi", "--tools", "read,grep,find,ls"),
                        AgentProvider.PI.connector(), AccessMode.AUTO));
    }

    @Test
    void aModeTheCliCannotRunInIsRefused() {
        assertTrue(LaunchOverrides.applyAccess(List.of("pi"), AgentProvider.PI.connector(), AccessMode.ASK).isEmpty());
    }
}
