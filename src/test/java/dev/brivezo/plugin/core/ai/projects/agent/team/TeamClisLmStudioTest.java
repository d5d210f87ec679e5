/*
 * Builds an LM Studio status in the READY state with one loaded model. It checks that
 * TeamClis.local turns this into a catalog that TeamCatalog.render offers under cli=lmstudio, and
 * that catalogFor finds that same catalog again by the name "lmstudio".
 */
package dev.brivezo.plugin.core.ai.projects.agent.team;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.agent.lmstudio.LmStudio;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A lead is offered LM Studio's loaded models as {@code cli=lmstudio}, and hires from them by that name. */
class TeamClisLmStudioTest {

    @Test
    void aLeadSeesLmStudioOfferedAndHiresFromIt() {
        // The assertions look only for this model's id, qwen/qwen3-4b, in the offered text.
        LmStudio.Model qwen = new LmStudio.Model("qwen/qwen3-4b", "qwen/qwen3-4b", "Qwen3 4B", 32768, 32768, true, 2);
        LmStudio.Status ready = new LmStudio.Status(LmStudio.State.READY, List.of(qwen), List.of());
        ModelCatalog local = TeamClis.local(ready).orElseThrow();

        String offered = TeamCatalog.render(List.of(local));
        assertTrue(offered.contains("cli=lmstudio") && offered.contains("qwen/qwen3-4b"), offered);
        assertSame(local, TeamClis.catalogFor("lmstudio", List.of(local)));
    }
}
