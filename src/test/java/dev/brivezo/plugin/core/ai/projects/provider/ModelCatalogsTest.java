/*
 * Checks two fallbacks in model catalogs. Asking for a catalog with an executable path that does
 * not exist still completes, with live false and exactly the provider's built-in models. A model
 * built with only an id and a name answers effortsFor with the provider's own efforts, while a
 * built-in model answers with its listed ones.
 */
package dev.brivezo.plugin.core.ai.projects.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ModelCatalogsTest {

    @Test
    void aCliThatCannotBeAskedGivesItsBuiltInList() throws Exception {
        // The future is bounded at 30 seconds, so a probe that hangs fails the test instead of
        // stalling it.
        ModelCatalog catalog = new ModelCatalogs().catalog(AgentProvider.CODEX, "/no/such/folder/codex")
                .get(30, TimeUnit.SECONDS);

        assertFalse(catalog.live());
        assertEquals(AgentProvider.CODEX.connector().builtIn("").models(), catalog.models());
    }

    @Test
    void aModelWithUnknownEffortsTakesTheProvidersOwn() {
        ModelCatalog catalog = AgentProvider.GROK.connector().builtIn("test");
        ModelCatalog unknown = new ModelCatalog(AgentProvider.CODEX,
                List.of(new ModelCatalog.Model("gpt-6-sol", "GPT-6 Sol", null, null, null, null)), true, "");

        assertEquals(AgentProvider.CODEX.efforts(), unknown.effortsFor("GPT-6-SOL"));
        assertEquals(List.of("low", "medium", "high", "xhigh"), catalog.effortsFor("grok-4.7"));
    }
}
