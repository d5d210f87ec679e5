package dev.brivezo.plugin.core.ai.projects.agent.team;

import dev.brivezo.plugin.core.ai.projects.agent.AgentCli;
import dev.brivezo.plugin.core.ai.projects.agent.chat.ChatAgentWindowProvider;
import dev.brivezo.plugin.core.ai.projects.agent.lmstudio.LmStudio;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/// Which CLIs a lead may create teammates from, and how a name in a command maps to one.
///
/// The teammate CLIs are [#SUPPORTED], in the order their models are listed. The leads are
/// [#LEADS], with Grok and Antigravity added as lead kinds of their own.
public final class TeamClis {

    /// The CLIs that lead a team from the chat window, Claude Code first.
    public static final List<AgentProvider> LEADS =
            List.of(AgentProvider.CLAUDE_CODE, AgentProvider.CODEX);

    public static List<String> leadKinds() {
        ArrayList<String> kinds = new ArrayList<>();
        for (AgentProvider provider : LEADS) kinds.add(ChatAgentWindowProvider.kindFor(provider));
        kinds.add(GROK_LEAD_KIND);
        kinds.add(ANTIGRAVITY_LEAD_KIND);
        return kinds;
    }

    public static String leadLabel(String kind) {
        AgentProvider provider = ofKind(kind);
        return provider != null ? provider.displayName() : kind;
    }

    /// The lead kind of a Grok window.
    public static final String GROK_LEAD_KIND =
            ChatAgentWindowProvider.kindFor(AgentProvider.GROK);

    /// The lead kind of an Antigravity window.
    public static final String ANTIGRAVITY_LEAD_KIND =
            ChatAgentWindowProvider.kindFor(AgentProvider.ANTIGRAVITY);

    /// What a teammate may run on, in the order their models are listed; Pi, for the local models,
    /// is last.
    public static final List<AgentProvider> SUPPORTED = List.of(AgentProvider.CLAUDE_CODE,
            AgentProvider.CODEX, AgentProvider.GROK, AgentProvider.ANTIGRAVITY, AgentProvider.PI);

    /// The teammate CLI a command names as `cli=lmstudio` - never as `cli=pi`, which is only how
    /// the local models are run.
    public static final AgentProvider LOCAL = AgentProvider.PI;

    /// What the local models may be put to, whatever the user has set each to.
    public static final List<AccessMode> LOCAL_ACCESS = List.of(AccessMode.READ_ONLY, AccessMode.AUTO);

    /// How many teammates one local model may have running at once, as LM Studio last reported it;
    /// one when there is no report or the model is not loaded.
    public static int localSlots(String model) {
        LmStudio.Status studio = LmStudio.last();
        return studio == null ? 1
                : studio.loaded(model).map(LmStudio.Model::agents).orElse(1);
    }

    private TeamClis() {
    }

    /// The supported CLIs that are installed and not switched off, in the order of [#SUPPORTED].
    ///
    /// This does not ask the CLIs what they offer; [#catalogs(List)] does that.
    public static List<AgentProvider> available(Collection<String> off) {
        ArrayList<AgentProvider> available = new ArrayList<>();
        for (AgentProvider provider : SUPPORTED) {
            if (off != null && off.contains(provider.id())) continue;
            if (!AgentCli.isInstalled(provider.defaultExecutable())) continue;
            available.add(provider);
        }
        return available;
    }

    /// The CLIs a lead may hire from, with its own CLI first when it is one of them.
    public static List<AgentProvider> available(Collection<String> off, AgentProvider lead) {
        ArrayList<AgentProvider> available = new ArrayList<>(available(off));
        if (lead != null && available.remove(lead)) available.addFirst(lead);
        return available;
    }

    /// The supported provider whose [ChatAgentWindowProvider#kindFor] is `kind`, or `null`.
    public static AgentProvider ofKind(String kind) {
        for (AgentProvider provider : SUPPORTED) {
            if (ChatAgentWindowProvider.kindFor(provider).equals(kind)) return provider;
        }
        return null;
    }

    /// One catalog per CLI, in the order asked, with a built-in list where the CLI could not be
    /// asked in time.
    ///
    /// Blocks for as long as the probe takes, up to 30 seconds per CLI, so call it off the event
    /// thread. Use [#catalogsNow(List)] to read only what is ready.
    public static List<ModelCatalog> catalogs(List<AgentProvider> clis) {
        ArrayList<ModelCatalog> catalogs = new ArrayList<>();
        for (AgentProvider provider : clis) {
            if (provider == LOCAL) {
                local(LmStudio.probe()).ifPresent(catalogs::add);
                continue;
            }
            try {
                catalogs.add(ModelCatalogs.shared().catalog(provider, "")
                        .get(30, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                catalogs.add(provider.connector().builtIn("interrupted"));
            } catch (ExecutionException | TimeoutException e) {
                catalogs.add(provider.connector().builtIn(e.toString()));
            }
        }
        return catalogs;
    }

    /// The catalogs that need no waiting: the ones the probe already has, and nothing for a CLI it
    /// has not finished. LM Studio is read from its last report, if there is one.
    public static List<ModelCatalog> catalogsNow(List<AgentProvider> clis) {
        ArrayList<ModelCatalog> catalogs = new ArrayList<>();
        for (AgentProvider provider : clis) {
            if (provider == LOCAL) {
                LmStudio.Status studio = LmStudio.last();
                if (studio != null) local(studio).ifPresent(catalogs::add);
                continue;
            }
            ModelCatalog catalog = ModelCatalogs.shared().catalog(provider, "").getNow(null);
            if (catalog != null) catalogs.add(catalog);
        }
        return catalogs;
    }

    /// LM Studio as a catalog, or nothing at all when it is not usable. Loaded models whose context
    /// is too small are left out.
    ///
    /// Models trained to call tools are listed first, and the others below them.
    public static Optional<ModelCatalog> local(LmStudio.Status studio) {
        if (!studio.usable()) return Optional.empty();
        ArrayList<ModelCatalog.Model> models = new ArrayList<>();
        for (Boolean tools : List.of(true, false)) {
            for (LmStudio.Model model : studio.loaded()) {
                if (model.contextTooSmall() || model.toolUse() != tools) continue;
                models.add(new ModelCatalog.Model(model.id(), model.label(),
                        tools
                                ? "Runs on this computer, free; trained to call tools. " + room(model)
                                : "Runs on this computer, free; not trained to call tools, so it"
                                + " may fumble its edits. " + room(model),
                        List.of(), null, Set.copyOf(LOCAL_ACCESS)));
            }
        }
        return Optional.of(new ModelCatalog(LOCAL, models, true, "LM Studio"));
    }

    private static String room(LmStudio.Model model) {
        return model.agents() == 1 ? "Room for one teammate at a time."
                : "Room for " + model.agents() + " teammates at a time.";
    }

    public static String label(AgentProvider provider) {
        return provider == LOCAL ? "LM Studio" : provider.displayName();
    }

    /// The supported teammate CLI a command names, whether or not it is installed; the caller is
    /// the one that can say so.
    public static Optional<AgentProvider> named(String name) {
        String key = name.strip().toLowerCase(Locale.ROOT);
        for (AgentProvider provider : SUPPORTED) {
            if (provider.id().equals(key)
                    || provider.displayName().toLowerCase(Locale.ROOT).equals(key)
                    || provider.defaultExecutable().equals(key)
                    // The local models are also named by LM Studio, the name the user knows them by.
                    || (provider == LOCAL && List.of("lmstudio", "lm studio", "lm-studio", "local")
                    .contains(key))) {
                return Optional.of(provider);
            }
        }
        return Optional.empty();
    }

    /// The catalog a named CLI is hired from, or the first of the catalogs when no CLI is named.
    /// `null` when there are no catalogs at all.
    public static ModelCatalog catalogFor(String cli, List<ModelCatalog> catalogs) {
        if (cli == null) return catalogs.isEmpty() ? null : catalogs.getFirst();
        AgentProvider provider = named(cli)
                .orElseThrow(() -> new IllegalArgumentException("there is no CLI \"" + cli
                        + "\" for teammates; use "
                        + String.join(" or ", SUPPORTED.stream().map(TeamClis::option).toList())
                        + "."));
        if (catalogs.isEmpty()) return null;
        return catalogs.stream().filter(c -> c.provider() == provider).findFirst().orElseThrow(
                () -> new IllegalArgumentException(label(provider) + " is not available to"
                        + " teammates here: "
                        + (provider == LOCAL
                        ? "Pi is not installed, the user turned it off, or LM Studio has"
                        + " no model loaded that an agent can use"
                        : "it is not installed, or the user turned it off")
                        + ". Use "
                        + String.join(" or ", catalogs.stream()
                        .map(c -> option(c.provider())).toList()) + "."));
    }

    /// The option that offers a CLI as `cli=`. The local models run through Pi, and are offered as
    /// `cli=lmstudio`, under the name the user knows them by.
    public static String option(AgentProvider provider) {
        return "cli=" + (provider == LOCAL ? "lmstudio" : provider.defaultExecutable());
    }
}
