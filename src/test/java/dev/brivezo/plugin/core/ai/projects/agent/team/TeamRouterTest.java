/*
 * Exercises TeamRouter against a fake Desk. A lead's reply with /nu_team lines becomes a pending
 * TeamPlan that is shown as a card. Approval then adds the teammates and prompts the lead. A line
 * that breaks a rule comes back to the lead as a prompt stating that rule. Desk records each call
 * in lists that the tests read afterwards.
 */
package dev.brivezo.plugin.core.ai.projects.agent.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentMessage;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TeamRouterTest {

    /** The desktop as far as the router sees it: one lead, "Lead", with the access it is given. */
    static final class Desk implements TeamRouter.Desk {
        /**
         * Every agent reports this same access, so the lead's own level decides what it may give
         * its teammates.
         */
        final AccessMode leadAccess;
        /**
         * Seeded with the lead; addTeammate adds each teammate's id and name, so nameOf and
         * branchOf work for teammates too.
         */
        final Map<String, String> names = new LinkedHashMap<>(Map.of("lead", "Lead"));
        final List<String> team = new ArrayList<>();
        final List<TeamPlan> plans = new ArrayList<>();
        final List<String> briefings = new ArrayList<>();
        final List<String> prompts = new ArrayList<>();

        Desk(AccessMode leadAccess) {
            this.leadAccess = leadAccess;
        }

        @Override public String projectName() { return "Shop"; }
        @Override public String nameOf(String agentId) { return names.get(agentId); }
        @Override public boolean isTeamLead(String agentId) { return agentId.equals("lead"); }
        /**
         * Only agents in team have a lead, and it is always "lead".
         */
        @Override public String teamLeadOf(String agentId) { return team.contains(agentId) ? "lead" : null; }
        @Override public List<String> teamOf(String leadId) { return List.copyOf(team); }
        @Override public List<String> agentNames() { return List.copyOf(names.values()); }
        @Override public AccessMode accessOf(String agentId) { return leadAccess; }

        @Override
        public ModelCatalog teammateModels() {
            // Two models are offered, sonnet and haiku; the first test expects tier=strong to turn
            // into sonnet.
            return new ModelCatalog(AgentProvider.CLAUDE_CODE, List.of(
                    new ModelCatalog.Model("sonnet", "Sonnet", "", List.of("low", "medium", "high"), "medium", null),
                    new ModelCatalog.Model("haiku", "Haiku", "", List.of(), null, null)), true, null);
        }

        @Override
        public String addTeammate(String leadId, TeamRules.Teammate mate) {
            // As the project desktop does: the teammate's window starts on its briefing.
            String id = "mate-" + mate.name();
            names.put(id, mate.name());
            team.add(id);
            // The briefing is the teammate's introduction, then a newline, then the first prompt
            // with the lead's job. The first test checks how it starts and that it ends with the
            // job text.
            briefings.add(TeammateBriefing.text(mate.name(), nameOf(leadId)) + "\n"
                    + TeammateBriefing.firstPrompt(nameOf(leadId), mate.job(), null, null));
            return id;
        }

        /**
         * Branches follow team/lead/ plus the lowercased name: Docs gives team/lead/docs.
         */
        @Override public String branchOf(String agentId) { return "team/lead/" + nameOf(agentId).toLowerCase(); }
        @Override public void release(String agentId) { team.remove(agentId); }
        /**
         * Messages are dropped here; only prompt calls are recorded.
         */
        @Override public void enqueue(String agentId, AgentMessage message) {}
        @Override public void prompt(String agentId, String text) { prompts.add(text); }
        /**
         * A null plan means the card was taken off, which the first test checks after approval.
         */
        @Override public void showPlan(String leadId, TeamPlan plan) { plans.add(plan); }
    }

    /**
     * A turn end that carries only the given reply text, from which the router reads the commands.
     */
    private static AgentWindowHost.TurnEnd reply(String text) {
        return new AgentWindowHost.TurnEnd(false, false, null, text);
    }

    @Test
    void proposalBecomesAPlanAndApprovalAddsTheTeammates() {
        Desk desk = new Desk(AccessMode.AUTO);
        TeamRouter router = new TeamRouter(desk, TeamRuns.open(null), TeamLog.none());

        router.turnEnded("lead", reply("""
                Two of us will do this.
                /nu_team propose "API" tier=strong access=auto
                Build the orders endpoint.
                /nu_team propose "Docs" model=haiku access=read-only
                Write up the endpoint.
                /nu_team estimate alone=40m team=15m
                """));

        // The plan is held as pending until approve is called; the estimate line is read with the
        // proposals but adds no row.
        TeamPlan plan = router.pending("lead");
        assertNotNull(plan);
        assertEquals(List.of(plan), desk.plans);
        assertEquals(List.of("API", "Docs"), plan.rows().stream().map(TeamPlan.Row::name).toList());
        assertEquals("sonnet", plan.rows().getFirst().model()); // the strong tier, made a model
        assertTrue(desk.team.isEmpty()); // nothing starts before the user answers

        // Approval adds each teammate through addTeammate, in the order of the plan's rows.
        router.approve("lead", plan.rows());

        assertEquals(List.of("mate-API", "mate-Docs"), desk.team);
        assertTrue(desk.briefings.getFirst().contains("You are \"API\", on a team led by the agent \"Lead\""));
        assertTrue(desk.briefings.getFirst().endsWith("Build the orders endpoint."));
        assertNull(desk.plans.getLast()); // the card is taken off
        // The last prompt to the lead opens with a tag saying that the user approved its plan.
        assertTrue(desk.prompts.getLast().startsWith("[From Brivezo Commander: the user approved your team plan]"));
        // The lead is told each teammate's real branch, to bring its work in from.
        assertTrue(desk.prompts.getLast().contains("Docs (Claude Code: haiku, read-only access, branch team/lead/docs)"));
    }

    @Test
    void moreAccessThanTheLeadIsRefusedWithTheRule() {
        Desk desk = new Desk(AccessMode.ASK);
        TeamRouter router = new TeamRouter(desk, TeamRuns.open(null), TeamLog.none());

        router.turnEnded("lead", reply("""
                /nu_team propose "Ops" model=sonnet access=full-access
                Deploy it.
                """));

        // Full-access is more than the lead's ask, so no plan is pending, no card is shown, and
        // the refusal reaches the lead as a prompt.
        assertNull(router.pending("lead"));
        assertTrue(desk.plans.isEmpty());
        assertTrue(desk.prompts.getLast().contains("\"Ops\" was not added: it cannot have full-access access,"
                + " which is more than your own (ask)."), desk.prompts.getLast());
    }

    @Test
    void aNinthTeammateIsRefusedWithTheRule() {
        Desk desk = new Desk(AccessMode.AUTO);
        TeamRouter router = new TeamRouter(desk, TeamRuns.open(null), TeamLog.none());
        StringBuilder reply = new StringBuilder();
        // Nine proposals, one more than TeamRules.MAX_TEAM, which the refusal text gives as 8.
        for (int i = 1; i <= 9; i++) {
            reply.append("/nu_team propose \"Mate").append(i).append("\" model=haiku access=read-only\nJob ")
                    .append(i).append(".\n");
        }

        router.turnEnded("lead", reply(reply.toString()));

        // The first eight rows are kept; only the ninth is refused, and the refusal names the
        // limit.
        assertEquals(TeamRules.MAX_TEAM, router.pending("lead").rows().size());
        assertTrue(desk.prompts.getLast().contains("\"Mate9\" was not added: you already have 8 teammates,"
                + " the most a team may have."), desk.prompts.getLast());
    }
}
