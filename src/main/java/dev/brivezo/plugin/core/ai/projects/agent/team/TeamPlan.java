package dev.brivezo.plugin.core.ai.projects.agent.team;

import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.util.List;

/**
 * One proposed roster from a hiring round: who leads, the teammates, time estimates, the
 * model catalogs per provider, the access ceiling and shared instructions.
 * <p>
 * {@link #catalogs()} holds at most the catalogs that were available; the {@link Row#cli} of
 * each row says which provider its model belongs to.
 *
 * @param aloneMinutes how long the task takes if one teammate does it alone, in minutes; null if unknown
 * @param teamMinutes  how long the whole roster takes, in minutes; null if unknown
 * @param ceiling the access ceiling for the roster
 * @param shared project-level instructions for the roster, or null
 */
public record TeamPlan(String leadId, List<Row> rows, Integer aloneMinutes, Integer teamMinutes,
                       List<ModelCatalog> catalogs, AccessMode ceiling, String shared) {

    public TeamPlan {
        rows = List.copyOf(rows);
        catalogs = catalogs == null ? List.of() : List.copyOf(catalogs);
    }

    /** A plan without shared instructions. */
    public TeamPlan(String leadId, List<Row> rows, Integer aloneMinutes, Integer teamMinutes,
                    List<ModelCatalog> catalogs, AccessMode ceiling) {
        this(leadId, rows, aloneMinutes, teamMinutes, catalogs, ceiling, null);
    }

    /** A plan with at most one catalog and no shared instructions. */
    public TeamPlan(String leadId, List<Row> rows, Integer aloneMinutes, Integer teamMinutes,
                    ModelCatalog catalog, AccessMode ceiling) {
        this(leadId, rows, aloneMinutes, teamMinutes, catalog == null ? List.of() : List.of(catalog), ceiling);
    }

    /** The catalog for a provider, or null when there is none. */
    public ModelCatalog catalog(AgentProvider cli) {
        return catalogs.stream().filter(each -> each.provider() == cli).findFirst().orElse(null);
    }

    /** One proposed teammate. */
    public record Row(String name, String tier, String model, String effort,
                      AccessMode access, String job, String why, AgentProvider cli) {

        /** A row on Claude Code. */
        public Row(String name, String tier, String model, String effort,
                   AccessMode access, String job, String why) {
            this(name, tier, model, effort, access, job, why, AgentProvider.CLAUDE_CODE);
        }
    }
}
