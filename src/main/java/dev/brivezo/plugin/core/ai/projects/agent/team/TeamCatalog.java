/*
 * Builds the prompt section that tells a team lead which CLIs and models it may give teammates,
 * followed by the access modes. `render` walks the catalogs in the order given. For each CLI it
 * writes a heading with its `cli=` option from `TeamClis`, plus any access limits of that CLI.
 * Each model then gets one line, with a tier guessed by `tier` and thinking levels from
 * `thinking`. The first catalog is the one marked as the default, so callers put the preferred CLI
 * first.
 */
package dev.brivezo.plugin.core.ai.projects.agent.team;

import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.util.List;
import java.util.Locale;

/// What a lead may give a teammate to do its work: every CLI that will hand teammates a model, and
/// every access mode, in the words the prompt puts to it.
public final class TeamCatalog {

    private TeamCatalog() {
    }

    /// The catalogs as one block of text, in the order given; the first is marked as the default.
    public static String render(List<ModelCatalog> catalogs) {
        StringBuilder out = new StringBuilder("## Agents you can create\n");
        for (ModelCatalog catalog : catalogs) {
            // The default note is matched by reference against `getFirst()`, so it goes on the
            // first entry. An empty list skips the loop, leaving only the headings and the access
            // modes.
            out.append('\n').append(TeamClis.label(catalog.provider())).append(" - ")
                    .append(TeamClis.option(catalog.provider()))
                    .append(catalog == catalogs.getFirst() ? ", the default" : "");
            if (catalog.provider() == TeamClis.LOCAL) out.append(": models on this computer, through Pi. They cost nothing but are far weaker and slower than the others, so Commander gives them only "
                    + String.join(" and ", TeamTiers.LOCAL) + " work, read-only or auto access - auto here edits files but runs no commands, not even tests - and only as many at once as each model has room for. Name the files in the job, say exactly what to change, and check what comes back before you bring it in");
            if (catalog.provider() == AgentProvider.GROK) out.append(": no read-only access - ask, auto or full-access");
            if (catalog.provider() == AgentProvider.ANTIGRAVITY)
                out.append(": Google's models, and others through a Google account. No read-only and no ask access - auto or full-access");
            // A catalog that is not live is a built-in fallback list, so the lead is told these
            // models may not match what is installed.
            if (!catalog.live()) out.append(" (could not ask the CLI; these are its usual models)");
            out.append('\n');
            for (ModelCatalog.Model model : catalog.models()) {
                out.append("- `").append(model.id()).append('`');
                // The label is shown only when it adds something, so a model whose label equals
                // its id is not written as `x` (`x`).
                if (model.label() != null && !model.label().equals(model.id()))
                    out.append(" (").append(model.label()).append(')');
                // Local models get no tier line; their allowed work is stated once in the LM
                // Studio heading instead.
                String tier = catalog.provider() == TeamClis.LOCAL ? null : tier(model);
                if (tier != null) out.append(": ").append(tier);
                out.append(". ").append(thinking(catalog, model)).append('.');
                if (model.description() != null && !model.description().isBlank())
                    out.append(' ').append(model.description().strip());
                out.append('\n');
            }
        }
        out.append("\nAccess modes, least first:\n");
        for (AccessMode mode : AccessMode.values()) {
            // `CUSTOM` is left out of the modes a lead is offered.
            if (mode == AccessMode.CUSTOM) continue;
            out.append("- `").append(mode.id()).append("`: ").append(mode.description()).append('\n');
        }
        return out.toString();
    }

    /// What a model is for, read from the name the CLI offers it by. `null` when the name says
    /// nothing, and then nothing is claimed.
    static String tier(ModelCatalog.Model model) {
        // The id and label are joined and lowercased, so a keyword in either one matches. The
        // checks run in order and the first substring hit wins. For example, id `claude-opus-4`
        // contains `opus` and gets the most-capable line.
        String name = (model.id() + " " + (model.label() == null ? "" : model.label()))
                .toLowerCase(Locale.ROOT);
        if (name.contains("fable") || name.contains("opus"))
            return "most capable and slowest; for design, hard problems and review";
        if (name.contains("sonnet")) return "strong and quicker; for most coding and testing";
        if (name.contains("haiku")) return "fast; for well-defined, mechanical tasks";
        if (name.contains("astra")) return "most capable; for design, hard problems and review";
        if (name.contains("-sol") || name.contains("terra")) return "strong; for most coding and testing";
        if (name.contains("luna")) return "fast; for well-defined, mechanical tasks";
        return null;
    }

    private static String thinking(ModelCatalog catalog, ModelCatalog.Model model) {
        // A model's own effort list overrides the provider's. With efforts `[low, high]` and
        // default `high`, this gives "Thinking: low, high (default high)".
        List<String> efforts = model.efforts() != null ? model.efforts() : catalog.provider().efforts();
        if (efforts.isEmpty()) return "No thinking setting";
        return "Thinking: " + String.join(", ", efforts)
                + (model.defaultEffort() == null ? "" : " (default " + model.defaultEffort() + ")");
    }
}
