/*
 * Checks that a lead with CUSTOM access is capped at ask. TeamRules.check throws on an add that
 * asks for auto, with the same refusal sentence the router sends to a lead.
 */
package dev.brivezo.plugin.core.ai.projects.agent.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TeamRulesTest {

    @Test
    void aLeadWithCustomAccessCanGiveNoMoreThanAsk() {
        TeamCommands.Command add = new TeamCommands.Command("add", "API",
                Map.of("model", "sonnet", "access", "auto"), "Build it.", "(test)", null);

        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> TeamRules.check(add, null, TeamRules.ceiling(AccessMode.CUSTOM), List.of(), 0));

        assertEquals("\"API\" was not added: it cannot have auto access, which is more than your own (ask).",
                refused.getMessage());
        // At ask only read-only and ask are allowed, listed in that order.
        assertEquals(List.of(AccessMode.READ_ONLY, AccessMode.ASK), TeamRules.allowed(AccessMode.ASK));
    }
}
