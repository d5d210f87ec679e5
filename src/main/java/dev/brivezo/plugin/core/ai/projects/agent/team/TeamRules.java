package dev.brivezo.plugin.core.ai.projects.agent.team;

import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The team's rules: what a Team Lead may request, checked before anything comes online. No teammate
 * gets more access than the lead that made it.
 */
public final class TeamRules {

    /** The most teammates a team may have. */
    public static final int MAX_TEAM = 8;

    /** The longest name a teammate may have. */
    public static final int MAX_NAME = 40;

    /** A checked request: everything a new teammate needs. */
    public record Teammate(String name, String model, String effort, AccessMode access, String job,
                           AgentProvider cli) {
        /** A teammate on Claude Code. */
        public Teammate(String name, String model, String effort, AccessMode access, String job) {
            this(name, model, effort, access, job, AgentProvider.CLAUDE_CODE);
        }
    }

    private TeamRules() {}

    /** The ceiling: the lead's own access. With none, or a custom one, the ceiling is ask. */
    public static AccessMode ceiling(AccessMode effective) {
        return effective == null || effective == AccessMode.CUSTOM ? AccessMode.ASK : effective;
    }

    /** Is the wanted access within the ceiling? {@code CUSTOM} never is. */
    public static boolean within(AccessMode wanted, AccessMode ceiling) {
        return wanted != AccessMode.CUSTOM && rank(wanted) <= rank(ceiling);
    }

    /**
     * Checks a request and turns it into a {@link Teammate}. Every failed check throws an
     * {@link IllegalArgumentException} with a reason for the Team Lead. With a {@code catalog} the model,
     * access and thinking level are checked against it; with {@code null} the teammate's CLI follows the
     * {@code cli} option.
     *
     * @param taken    the names already in use
     * @param teamSize how many teammates the team has now
     */
    public static Teammate check(TeamCommands.Command command, ModelCatalog catalog, AccessMode ceiling,
                                 Collection<String> taken, int teamSize) {
        String name = command.name();
        if (teamSize >= MAX_TEAM) {
            throw new IllegalArgumentException("\"" + name + "\" was not added: you already have " + teamSize
                    + " teammates, the most a team may have. Release one first.");
        }
        if (name.length() > MAX_NAME) {
            throw new IllegalArgumentException("\"" + name + "\" was not added: keep a name under " + MAX_NAME + " characters.");
        }
        if (taken.stream().anyMatch(existing -> existing.equalsIgnoreCase(name))) {
            throw new IllegalArgumentException("\"" + name + "\" was not added: an agent of this project already has that name. Choose another.");
        }

        String model = command.options().get("model");
        if (model == null) {
            throw new IllegalArgumentException("\"" + name + "\" was not added: give its model, as in model=sonnet.");
        }
        String accessWord = command.options().get("access");
        if (accessWord == null) {
            throw new IllegalArgumentException("\"" + name + "\" was not added: give its access, as in access=read-only.");
        }
        AccessMode access = AccessMode.byId(accessWord.toLowerCase(Locale.ROOT))
                .filter(mode -> mode != AccessMode.CUSTOM)
                .orElseThrow(() -> new IllegalArgumentException("\"" + name + "\" was not added: there is "
                        + "no access \"" + accessWord + "\". Use read-only, ask, auto or full-access."));
        if (!within(access, ceiling)) {
            throw new IllegalArgumentException("\"" + name + "\" was not added: it cannot have " + access.id()
                    + " access, which is more than your own (" + ceiling.id() + ").");
        }

        String effort = command.options().get("thinking");
        if (catalog != null) {
            ModelCatalog.Model chosen = catalog.model(model).orElse(null);
            if (chosen == null) {
                throw new IllegalArgumentException("\"" + name + "\" was not added: there is no model \"" + model
                        + "\". Use one of "
                        + catalog.models().stream().map(ModelCatalog.Model::id).collect(Collectors.joining(", "))
                        + ".");
            }
            model = chosen.id();
            // LM Studio teammates take only the accesses in TeamClis.LOCAL_ACCESS; other CLIs ask the catalog.
            if (catalog.provider() == TeamClis.LOCAL) {
                if (!TeamClis.LOCAL_ACCESS.contains(access)) {
                    throw new IllegalArgumentException("\"" + name + "\" was not added: a teammate in LM Studio "
                            + "can have " + String.join(" or ",
                            TeamClis.LOCAL_ACCESS.stream().map(AccessMode::id).toList())
                            + " access, not " + access.id() + ".");
                }
            } else if (!catalog.supports(model, access)) {
                throw new IllegalArgumentException("\"" + name + "\" was not added: " + model + " cannot run with "
                        + access.id() + " access. Choose another access or model.");
            }
            if (effort != null) {
                List<String> efforts = catalog.effortsFor(model);
                String level = efforts.stream().filter(effort::equalsIgnoreCase).findFirst().orElse(null);
                if (level == null) {
                    throw new IllegalArgumentException("\"" + name + "\" was not added: " + model
                            + (efforts.isEmpty() ? " has no thinking setting; leave thinking out."
                            : " does not take thinking=" + effort + ". Use one of " + String.join(", ", efforts) + "."));
                }
                effort = level;
            }
        }

        AgentProvider cli = catalog != null ? catalog.provider()
                : command.options().containsKey("cli")
                ? TeamClis.named((String) command.options().get("cli")).orElse(AgentProvider.CLAUDE_CODE)
                : AgentProvider.CLAUDE_CODE;
        return new Teammate(name, model, effort, access, command.text(), cli);
    }

    /** The accesses within the ceiling, narrowest first. */
    public static List<AccessMode> allowed(AccessMode ceiling) {
        return java.util.Arrays.stream(AccessMode.values())
                .filter(mode -> within(mode, ceiling))
                .sorted(Comparator.comparingInt(TeamRules::rank))
                .toList();
    }

    private static int rank(AccessMode mode) {
        return switch (mode) {
            case READ_ONLY -> 0;
            case ASK -> 1;
            case AUTO -> 2;
            case FULL_ACCESS -> 3;
            case CUSTOM -> 4;
        };
    }
}
