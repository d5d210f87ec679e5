package dev.brivezo.plugin.core.ai.projects.agent.review;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamClis;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamTiers;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * An engine and model that may review work done by a given author. The author is the engine that
 * produced the change; engines other than the author's come first, the author's own engine last.
 */
public record ReviewChoice(AgentProvider cli, String model, String effort, String why) {

    public String label() {
        return effort == null
                ? TeamClis.label(cli) + " · " + model
                : Messages.tr("review.choice.with.effort", TeamClis.label(cli), model, effort);
    }

    /**
     * Every usable reviewer resolved against {@code catalogs}, one entry per catalog that has a
     * {@code review} model, best pick first: other engines before the author's own. Local catalogs
     * are skipped.
     */
    public static List<ReviewChoice> of(AgentProvider author, List<ModelCatalog> catalogs) {
        List<ReviewChoice> cross = new ArrayList<>();
        List<ReviewChoice> same = new ArrayList<>();
        for (ModelCatalog catalog : catalogs) {
            if (catalog.provider() == TeamClis.LOCAL) continue;
            try {
                TeamTiers.Choice c = TeamTiers.resolve("review", catalog, AccessMode.AUTO);
                ReviewChoice choice = new ReviewChoice(catalog.provider(), c.model(), c.effort(), c.reason());
                (catalog.provider() == author ? same : cross).add(choice);
            } catch (IllegalArgumentException ignored) {
                // no review tier could be resolved for this engine - skip it.
            }
        }
        cross.addAll(same);
        return cross;
    }
}
