package dev.brivezo.plugin.core.ai.projects.agent.team;

import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The mapping from a task's tier to the model that does it: the model for that tier is chosen from
 * whatever the CLI offers, and the nearest thinking level the model accepts is used.
 */
public final class TeamTiers {

    /** Hard problems on which quality is decided: design, the risky change, the bug of uncertain cause. */
    public static final String FRONTIER = "frontier";

    /** Ordinary coding: an endpoint, a page, a fix that needs understanding. */
    public static final String STRONG = "strong";

    /** Clear, small tasks whose thinking is already done. */
    public static final String FAST = "fast";

    /** Repetitive edits that are easy to check: a rename across the tree, boilerplate, headers. */
    public static final String MECHANICAL = "mechanical";

    /** Checking work rather than making it: review, testing. */
    public static final String REVIEW = "review";

    /** Each tier and when to use it. */
    public static final Map<String, String> TIERS = tiers();

    /** Each tier's model, best first, as family keywords. */
    static final Map<String, List<String>> PREFERRED = Map.of(
            FRONTIER, List.of("opus", "fable", "sonnet"),
            STRONG, List.of("sonnet", "opus", "fable"),
            FAST, List.of("haiku", "sonnet"),
            MECHANICAL, List.of("haiku", "sonnet"),
            REVIEW, List.of("sonnet", "opus", "fable"));

    /** The same tiers in Codex's own model names. */
    static final Map<String, List<String>> PREFERRED_CODEX = Map.of(
            FRONTIER, List.of("astra", "sol"),
            STRONG, List.of("sol", "terra", "astra"),
            FAST, List.of("luna", "terra", "sol"),
            MECHANICAL, List.of("luna", "terra", "sol"),
            REVIEW, List.of("sol", "astra"));

    /** Every tier on Grok is its grok model. */
    static final Map<String, List<String>> PREFERRED_GROK = Map.of(
            FRONTIER, List.of("grok"),
            STRONG, List.of("grok"),
            FAST, List.of("grok"),
            MECHANICAL, List.of("grok"),
            REVIEW, List.of("grok"));

    /** Antigravity's models, best first, with the flash family for fast and mechanical work. */
    static final Map<String, List<String>> PREFERRED_ANTIGRAVITY = Map.of(
            FRONTIER, List.of("pro", "gemini", "opus", "sonnet"),
            STRONG, List.of("pro", "gemini", "sonnet"),
            FAST, List.of("flash", "gemini"),
            MECHANICAL, List.of("flash", "gemini"),
            REVIEW, List.of("pro", "gemini", "sonnet"));

    /** The fast tiers: the ones a local model keeps, and only those, since it is far weaker. */
    static final List<String> LOCAL = List.of(FAST, MECHANICAL);

    /** Thinking wanted per tier; {@link #nearest} picks the closest level a model accepts. */
    static final Map<String, String> THINKING = Map.of(
            FRONTIER, "high",
            STRONG, "medium",
            FAST, "low",
            MECHANICAL, "low",
            REVIEW, "medium");

    /** Thinking levels from the least to the most, for choosing the nearest one a model accepts. */
    private static final List<String> LEVELS = List.of("none", "off", "minimal", "low", "medium", "high", "xhigh", "max", "ultra");

    /** The model and thinking that serve a tier, with the reason for the choice. */
    public record Choice(String model, String effort, String reason) {}

    private TeamTiers() {}

    private static Map<String, String> tiers() {
        LinkedHashMap<String, String> tiers = new LinkedHashMap<>();
        tiers.put(FRONTIER, "design and hard problems");
        tiers.put(STRONG, "ordinary coding: an endpoint, a page, a fix that needs understanding");
        tiers.put(FAST, "clear, small tasks with nothing left to decide");
        tiers.put(MECHANICAL, "repetitive edits that are easy to check: renames, boilerplate, headers");
        tiers.put(REVIEW, "checking someone else's work: review, testing");
        return Collections.unmodifiableMap(tiers);
    }

    /**
     * The model and thinking that serve {@code tier} under {@code catalog}, with the reason why.
     *
     * @throws IllegalArgumentException for an unknown tier, or when the provider offers none of the
     *     tier's models
     */
    public static Choice resolve(String tier, ModelCatalog catalog) {
        return resolve(tier, catalog, null);
    }

    /**
     * As {@link #resolve(String, ModelCatalog)}, but choosing only among the models that support
     * {@code access}.
     */
    public static Choice resolve(String tier, ModelCatalog catalog, AccessMode access) {
        String key = tier.toLowerCase(Locale.ROOT);
        if (catalog.provider() == TeamClis.LOCAL) {
            return local(key, catalog);
        }
        List<String> families = (catalog.provider() == AgentProvider.CODEX ? PREFERRED_CODEX
                : catalog.provider() == AgentProvider.GROK ? PREFERRED_GROK
                : catalog.provider() == AgentProvider.ANTIGRAVITY ? PREFERRED_ANTIGRAVITY
                : PREFERRED).get(key);
        if (families == null) {
            throw new IllegalArgumentException("there is no tier \"" + tier + "\"; use one of " + String.join(", ", TIERS.keySet()) + ".");
        }
        ArrayList<String> tried = new ArrayList<>();
        for (String family : families) {
            ModelCatalog.Model model = family(catalog, family);
            if (model == null) {
                tried.add(family + " (not offered)");
                continue;
            }
            if (access != null && !catalog.supports(model.id(), access)) {
                tried.add(model.id() + " (no " + access.id() + " access)");
                continue;
            }
            String effort = nearest(THINKING.get(key), catalog.effortsFor(model.id()));
            String reason = "tier " + key + " -> " + model.id()
                    + (effort == null ? "" : ", thinking " + effort)
                    + (tried.isEmpty() ? "" : " (passed over " + String.join(", ", tried) + ")");
            return new Choice(model.id(), effort, reason);
        }
        throw new IllegalArgumentException(catalog.provider().displayName() + " offers none of the models for tier "
                + key + (access == null ? "" : " with " + access.id() + " access") + " (" + String.join(", ", tried) + "); name a model instead.");
    }

    /** The first model loaded in LM Studio, for the tiers a local model takes. */
    private static Choice local(String tier, ModelCatalog catalog) {
        if (!TIERS.containsKey(tier)) {
            throw new IllegalArgumentException("there is no tier \"" + tier + "\"; use one of " + String.join(", ", TIERS.keySet()) + ".");
        }
        if (!LOCAL.contains(tier)) {
            throw new IllegalArgumentException("a model in LM Studio takes only " + String.join(" or ", LOCAL)
                    + " work, being far weaker than the others; give " + tier + " work to another CLI.");
        }
        if (catalog.models().isEmpty()) {
            throw new IllegalArgumentException("LM Studio has no model loaded that an agent can use.");
        }
        ModelCatalog.Model model = catalog.models().getFirst();
        return new Choice(model.id(), null, "tier " + tier + " -> " + model.id() + " in LM Studio");
    }

    /** A catalog entry for a family keyword: an exact id first, then a name that contains it. */
    private static ModelCatalog.Model family(ModelCatalog catalog, String family) {
        Optional<ModelCatalog.Model> exact = catalog.model(family);
        if (exact.isPresent()) {
            return exact.get();
        }
        for (ModelCatalog.Model model : catalog.models()) {
            String name = (model.id() + " " + (model.label() == null ? "" : model.label())).toLowerCase(Locale.ROOT);
            if (name.contains(family)) {
                return model;
            }
        }
        return null;
    }

    /** The supported level nearest the wanted one, exact when offered; null when there is no menu. */
    static String nearest(String wanted, List<String> levels) {
        if (levels.isEmpty()) {
            return null;
        }
        Optional<String> exact = levels.stream().filter(wanted::equalsIgnoreCase).findFirst();
        if (exact.isPresent()) {
            return exact.get();
        }
        int target = LEVELS.indexOf(wanted);
        String best = levels.getFirst();
        int distance = Integer.MAX_VALUE;
        for (String level : levels) {
            int at = LEVELS.indexOf(level.toLowerCase(Locale.ROOT));
            int away = at < 0 ? Integer.MAX_VALUE - 1 : Math.abs(at - target);
            if (away < distance) {
                distance = away;
                best = level;
            }
        }
        return best;
    }
}
