/*
 * Checks how TeamCommands.in reads an agent's reply. Each command line is taken with its verb, its
 * quoted name and its key=value options, and the plain lines under it become its text. A line that
 * cannot be carried out gets a problem sentence, and the second test pins the exact wording of
 * each one.
 */
package dev.brivezo.plugin.core.ai.projects.agent.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TeamCommandsTest {

    @Test
    void readsEachLineWithTheTaskWrittenUnderIt() {
        List<TeamCommands.Command> commands = TeamCommands.in("""
                Here is the plan.
                ```
                /nu_team propose "Example" tier=fast
                ```
                /nu_team propose "API \\"v2\\"" tier=strong access=auto
                Build the endpoint.
                Test it.
                /nu_chat "Docs" start when API is done
                /nu_team release "Old" outcome=USED
                /nu_team estimate alone=1h team=25m
                """);

        // Three commands come out, not five: the line inside the ``` fence is skipped, and the
        // /nu_chat line gives no command.
        assertEquals(3, commands.size()); // the fenced example is not an order
        TeamCommands.Command propose = commands.get(0);
        assertEquals("propose", propose.verb());
        // The escaped quotes inside the name come out as plain quote characters.
        assertEquals("API \"v2\"", propose.name());
        assertEquals(Map.of("tier", "strong", "access", "auto"), propose.options());
        // The text runs from the line after the command up to the next slash line; here the
        // /nu_chat line ends it.
        assertEquals("Build the endpoint.\nTest it.", propose.text()); // the letter ends it
        assertNull(propose.problem());
        // Option values are lowercased, so outcome=USED reads as "used".
        assertEquals(Map.of("outcome", "used"), commands.get(1).options());
        // Times become minutes, written as strings: 1h gives "60" and 25m gives "25".
        assertEquals(Map.of("alone", "60", "team", "25"), commands.get(2).options());
    }

    @Test
    void namesWhatALineCannotDo() {
        List<TeamCommands.Command> commands = TeamCommands.in("""
                /nu_team spawn "API"
                /nu_team add "API" access=auto
                Do it.
                /nu_team add "Web" tier=fast
                /nu_team release "Old" outcome=great
                /nu_team estimate soon
                """);

        // There is one problem for each line, in order. The first add has a job but neither tier
        // nor model, while "Web" has a tier but no lines under it.
        assertEquals(List.of(
                "\"/nu_team spawn \"API\"\": /nu_team knows propose, add, release and estimate, not \"spawn\".",
                "\"/nu_team add \"API\" access=auto\" says neither what the teammate's work needs nor its model:"
                        + " add tier=... (or model=...).",
                "\"/nu_team add \"Web\" tier=fast\" gives the teammate nothing to do: write its job and first task"
                        + " on the lines under it.",
                "\"/nu_team release \"Old\" outcome=great\": there is no outcome \"great\"; use one of used, fixed,"
                        + " redone, dropped.",
                "\"/nu_team estimate soon\": write the estimate as a time, as in /nu_team estimate 25m or"
                        + " /nu_team estimate alone=40m team=15m."),
                commands.stream().map(TeamCommands.Command::problem).toList());
    }
}
