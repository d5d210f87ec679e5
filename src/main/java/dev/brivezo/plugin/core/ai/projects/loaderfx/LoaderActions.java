/*
 * Runs the agent-facing Loader FX actions against a LoaderLibrary and reports each outcome through
 * a plugin callback. run passes the id to call, which dispatches to one handler per id, and each
 * handler returns a map that goes to the callback. The handlers support building a loader as a
 * draft: new creates it, write saves its main.js or manifest fields, check runs a loader headless,
 * and install checks a draft, installs it and selects it. Errors meant for the agent are thrown as
 * AgentActions.Refusal. All calls share the static library field and tell LoaderPreviews when a
 * draft changes or is finished.
 */
package dev.brivezo.plugin.core.ai.projects.loaderfx;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentActions;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ai.loaderfx.* - the actions an agent uses to build its own Loader FX.
 *
 * <p>The actions call the {@link LoaderLibrary} directly and refuse by throwing
 * {@link AgentActions.Refusal}.
 */
public final class LoaderActions
{
    private static final Logger log = LoggerFactory.getLogger(LoaderActions.class);

    /** ai.loaderfx.guide - the guide text and the built-in loaders as examples. */
    public static final String GUIDE = "ai.loaderfx.guide";
    /** ai.loaderfx.list - loaders and drafts, id, name, version, origin: read-only. */
    public static final String LIST = "ai.loaderfx.list";
    /** ai.loaderfx.read - one loader's JS and remembered prompt: read-only. */
    public static final String READ = "ai.loaderfx.read";
    /** ai.loaderfx.new - a new draft, or a draft of an existing loader (never an edit). */
    public static final String NEW = "ai.loaderfx.new";
    /** ai.loaderfx.write - the draft's whole main.js, name or description. */
    public static final String WRITE = "ai.loaderfx.write";
    /** ai.loaderfx.check - run it headless, return timing and snapshot paths: saves nothing. */
    public static final String CHECK = "ai.loaderfx.check";
    /** ai.loaderfx.install - check the saved draft and put it in the library. */
    public static final String INSTALL = "ai.loaderfx.install";

    /** Every id handled. */
    public static final Set<String> IDS = Set.of(GUIDE, LIST, READ, NEW, WRITE, CHECK, INSTALL);

    /**
     * The underscore tool names are what the returned notes tell the agent to call; dispatch uses
     * the dotted ids in IDS.
     */
    public static final String GUIDE_TOOL = "ai_loaderfx_guide";
    public static final String NEW_TOOL = "ai_loaderfx_new";
    public static final String WRITE_TOOL = "ai_loaderfx_write";
    public static final String CHECK_TOOL = "ai_loaderfx_check";
    public static final String INSTALL_TOOL = "ai_loaderfx_install";

    /** The most characters of code a loader may have. */
    public static final int MAX_CODE = 256 * 1024;

    /**
     * Shared by every action; null until use sets it, and library() falls back to the shared
     * library while it stays null.
     */
    private static LoaderLibrary library;

    private LoaderActions()
    {
    }

    /** The library the actions act on; without one they use the shared library. */
    static void use(LoaderLibrary other)
    {
        // Passing null makes the actions go back to the shared library.
        library = other;
    }

    private static LoaderLibrary library()
    {
        return library != null ? library : LoaderLibrary.shared();
    }

    public static boolean handles(String actionType)
    {
        return actionType != null && IDS.contains(actionType);
    }

    /** Run one action; every outcome lands on the callback - a result or an error. */
    public static void run(String id, Map<String, Object> args, BrivezoPluginCallback callback)
    {
        // A null map becomes an empty one, so handlers can call args.get freely and text() yields
        // null for every field.
        var arguments = args == null ? Map.<String, Object>of() : args;
        try
        {
            // onComplete is reached only after a result was delivered; if call throws, only
            // onError runs.
            callback.onResult(call(id, arguments));
            callback.onComplete();
        }
        catch (AgentActions.Refusal refusal)
        {
            // Refusal is unchecked, since methods that declare nothing throw it, so this clause
            // must stay ahead of RuntimeException: refusals reach the agent with their own text
            // and are not logged.
            callback.onError(refusal.getMessage(), refusal);
        }
        catch (IOException | RuntimeException any)
        {
            // Passing the exception as the last argument makes SLF4J log its stack trace as well
            // as the message.
            log.warn("Action {} failed: {}", id, any.toString(), any);
            callback.onError(id + " failed: " + any.getMessage(), any);
        }
    }

    static Map<String, Object> call(String id, Map<String, Object> args) throws IOException
    {
        return switch (id)
        {
            case GUIDE -> guide();
            case LIST -> list();
            case READ -> read(args);
            case NEW -> create(args);
            case WRITE -> write(args);
            case CHECK -> check(args);
            case INSTALL -> install(args);
            default -> throw new AgentActions.Refusal("Unknown action '" + id + "'.");
        };
    }

    private static Map<String, Object> guide() throws IOException
    {
        String text;
        try (var in = LoaderActions.class.getResourceAsStream("guide.md"))
        {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        var examples = new ArrayList<Map<String, Object>>();
        for (var loader : library().everyBuiltIn())
        {
            var example = new LinkedHashMap<String, Object>();
            example.put("id", loader.id());
            example.put("name", loader.name());
            example.put("description", loader.manifest().getDescription());
            // source() throws IOException when a built-in has no main.js, which fails the whole
            // guide call.
            example.put("code", loader.source());
            examples.add(example);
        }
        var result = new LinkedHashMap<String, Object>();
        // The strip size given here is the same 220 by 36 that LoaderBriefing writes into the
        // builder prompt.
        result.put("api", 1);
        result.put("width", 220);
        result.put("height", 36);
        result.put("guide", text);
        result.put("examples", examples);
        return result;
    }

    private static Map<String, Object> list()
    {
        // The selection depends on the date, and an id that matches no loader simply leaves every
        // entry unselected.
        var selected = library().settings().selectedOn(LocalDate.now());
        var loaders = new ArrayList<Map<String, Object>>();
        for (var loader : library().all())
        {
            var entry = describe(loader);
            entry.put("selected", loader.id().equals(selected));
            loaders.add(entry);
        }
        var drafts = new ArrayList<Map<String, Object>>();
        for (var draft : library().drafts())
        {
            drafts.add(describe(draft));
        }
        // Installed and built-in loaders come from all() and drafts from drafts(); only the former
        // carry a 'selected' flag.
        return Map.of("loaders", loaders, "drafts", drafts);
    }

    private static Map<String, Object> read(Map<String, Object> args) throws IOException
    {
        // anyLoader looks for a draft first, so a draft whose id matches an installed loader is
        // the one read.
        var loader = anyLoader(text(args, "id"));
        var result = describe(loader);
        result.put("prompt", loader.manifest().getPrompt());
        result.put("code", loader.source());
        if (loader.origin() != Loader.Origin.DRAFT)
        {
            result.put("note", "To change it, start a draft from it: ai_loaderfx_new with from '" + loader.id() + "'.");
        }
        return result;
    }

    /**
     * Returns a mutable, ordered map so callers can add keys; description and problem are left out
     * when null rather than sent as null.
     */
    private static LinkedHashMap<String, Object> describe(Loader loader)
    {
        var entry = new LinkedHashMap<String, Object>();
        var manifest = loader.manifest();
        entry.put("id", loader.id());
        entry.put("name", loader.name());
        entry.put("version", manifest.getVersion());
        // The switch covers every Origin constant and has no default, so a new constant will not
        // compile until it gets a label here.
        entry.put("origin", switch (loader.origin())
        {
            case BUILT_IN -> "built-in";
            case USER -> "installed";
            case DRAFT -> "draft";
        });
        if (manifest.getDescription() != null)
        {
            entry.put("description", manifest.getDescription());
        }
        entry.put("api", manifest.getApi());
        var problem = loader.unrunnable();
        if (problem != null)
        {
            entry.put("problem", problem);
        }
        return entry;
    }

    private static Map<String, Object> create(Map<String, Object> args) throws IOException
    {
        // When 'from' is given, 'name' and 'prompt' are ignored and the draft copies the existing
        // loader.
        var from = text(args, "from");
        Loader draft;
        if (from != null)
        {
            // Checking first turns an unknown source id into a refusal that points the agent at
            // the list action.
            if (library().find(from).isEmpty())
            {
                throw new AgentActions.Refusal("There is no loader '" + from + "'. " + LIST + " lists them.");
            }
            draft = library().draftFrom(from);
        }
        else
        {
            var name = text(args, "name");
            if (name == null)
            {
                throw new AgentActions.Refusal("Give the loader a short 'name', e.g. \"Neon snake\".");
            }
            draft = library().createDraft(name, text(args, "prompt"), author(args));
        }
        // Blank or non-string code is ignored, leaving whatever main.js the draft was created
        // with.
        if (args.get("code") instanceof String code && !code.isBlank())
        {
            // The limit counts Java chars: 256 * 1024 = 262144.
            if (code.length() > MAX_CODE)
            {
                throw new AgentActions.Refusal("'code' is " + code.length() + " characters; a loader has at most "
                        + MAX_CODE + ".");
            }
            Files.writeString(draft.folder().resolve("main.js"), code, StandardCharsets.UTF_8);
        }
        // Show the draft in the calling agent's strip right away, not only after its first save.
        LoaderPreviews.working(callerAgent(args), draft.id());
        var result = new LinkedHashMap<String, Object>();
        result.put("id", draft.id());
        result.put("name", draft.name());
        // The code is read back from disk, so it is the code just written or the code the draft
        // was seeded with.
        result.put("code", draft.source());
        result.put("note", (from != null ? "A draft of '" + from + "', with its code. " : "A draft. ")
                + "Read " + GUIDE_TOOL + " if you have not. Try code with " + CHECK_TOOL
                + " and its 'code' - it saves nothing - and look at the pictures; save the whole "
                + "of main.js with " + WRITE_TOOL + " when it is good, and install it with "
                + INSTALL_TOOL + ". Each save shows in your own chat window's strip.");
        return result;
    }

    private static Map<String, Object> write(Map<String, Object> args) throws IOException
    {
        var id = text(args, "id");
        var draft = library().draft(id).orElseThrow(() -> new AgentActions.Refusal(library().find(id).isPresent()
                ? "'" + id + "' is installed, not a draft. Start a draft from it with " + NEW_TOOL
                + " and from '" + id + "', and write to that."
                : "There is no draft '" + id + "'. Start one with " + NEW_TOOL + "."));
        // Unlike the other fields, code is not stripped and an empty string still counts as code
        // and gets written.
        var code = args.get("code") instanceof String value ? value : null;
        var name = text(args, "name");
        var description = text(args, "description");
        if (code == null && name == null && description == null)
        {
            throw new AgentActions.Refusal("Nothing to write: give the whole of main.js in 'code', "
                    + "and perhaps a 'name' or 'description'.");
        }
        // The length check comes before any write, so over-long code also leaves the name and
        // description unsaved.
        if (code != null && code.length() > MAX_CODE)
        {
            throw new AgentActions.Refusal("'code' is " + code.length() + " characters; a loader has at most "
                    + MAX_CODE + ".");
        }
        if (name != null || description != null)
        {
            var manifest = draft.manifest();
            if (name != null)
            {
                // Over-long values are cut, not refused: a 75-character name keeps its first 60
                // characters.
                manifest.setName(name.length() > 60 ? name.substring(0, 60) : name);
            }
            if (description != null)
            {
                manifest.setDescription(description.length() > 300
                        ? description.substring(0, 300) : description);
            }
            // The draft's manifest object is changed in place and then written whole to
            // loader.json, before main.js.
            Json.write(draft.folder().resolve("loader.json"), manifest);
        }
        if (code != null)
        {
            Files.writeString(draft.folder().resolve("main.js"), code, StandardCharsets.UTF_8);
        }
        LoaderPreviews.working(callerAgent(args), draft.id());
        // 'saved' reports only whether main.js was written, not whether the manifest was.
        return Map.of("id", draft.id(), "saved", code != null, "note", "Saved; it shows in your strip now. "
                + "Install it with " + INSTALL_TOOL + " when it is good.");
    }

    private static Map<String, Object> check(Map<String, Object> args) throws IOException
    {
        var loader = anyLoader(text(args, "id"));
        // Blank code is treated as absent, so the saved main.js is checked instead.
        var code = args.get("code") instanceof String value && !value.isBlank() ? value : null;
        if (code != null)
        {
            if (code.length() > MAX_CODE)
            {
                throw new AgentActions.Refusal("'code' is " + code.length() + " characters; a loader has at most "
                        + MAX_CODE + ".");
            }
            loader = loader.withCode(code);
        }
        // One folder per loader id under the temp directory, so repeated checks of the same id
        // share a folder.
        var pictures = Path.of(System.getProperty("java.io.tmpdir"), "brivezo-loaderfx-check", loader.id());
        var outcome = LoaderCheck.run(loader, pictures);
        var result = new LinkedHashMap<String, Object>();
        result.put("ok", outcome.ok());
        if (outcome.error() != null)
        {
            result.put("error", outcome.error());
        }
        // Timings are rounded to two decimals: 3.14159 becomes 314.159, rounds to 314, and gives
        // 3.14.
        result.put("averageMs", Math.round(outcome.averageMs() * 100.0) / 100.0);
        result.put("slowestMs", Math.round(outcome.slowestMs() * 100.0) / 100.0);
        result.put("snapshots", outcome.snapshots().stream().map(Object::toString).toList());
        if (!outcome.logs().isEmpty())
        {
            result.put("logs", outcome.logs());
        }
        if (!outcome.notes().isEmpty())
        {
            result.put("notes", outcome.notes());
        }
        result.put("checked", code != null ? "the code given, not saved" : "the saved code");
        result.put("note", outcome.ok()
                ? "It ran 300 frames with the agent's events and a Space press. Look at the snapshots - "
                + "pictures at frames 30, 150 and 290, 3x the strip - before you install it."
                : "Fix the error, save with " + WRITE_TOOL + " and check again.");
        return result;
    }

    private static Map<String, Object> install(Map<String, Object> args) throws IOException
    {
        var id = text(args, "id");
        var draft = library().draft(id).orElseThrow(() -> new AgentActions.Refusal("There is no draft '" + id + "'."));
        // A draft that fails its check is not installed.
        var outcome = LoaderCheck.run(draft, null);
        if (!outcome.ok())
        {
            throw new AgentActions.Refusal("It does not pass its check, so it is not installed: " + outcome.error());
        }
        Loader installed;
        try
        {
            installed = library().install(id);
        }
        catch (IOException e)
        {
            // A failed install becomes a refusal, so the agent sees the reason and nothing is
            // logged as a failure.
            throw new AgentActions.Refusal("It could not be installed: " + e.getMessage());
        }
        // No longer a draft in the builder's strip: installed, it is selected for every strip.
        LoaderPreviews.finished(id);
        var settings = library().settings();
        // The id returned by install is the one selected and reported, not the draft id that was
        // passed in.
        settings.setSelected(installed.id());
        library().save(settings);
        return Map.of("id", installed.id(),
                "name", installed.name(),
                "version", installed.manifest().getVersion(),
                "note", "Installed, and showing in every strip from now on. The user can pick others, "
                + "export it or delete it from the strip's right-click menu.");
    }

    private static Loader anyLoader(String id)
    {
        if (id == null)
        {
            throw new AgentActions.Refusal("Say which loader in 'id'; " + LIST + " lists them.");
        }
        // Drafts are searched before installed loaders, so check and read prefer a draft with the
        // same id.
        return library().draft(id).or(() -> library().find(id))
                .orElseThrow(() -> new AgentActions.Refusal("There is no loader or draft '" + id + "'. "
                        + LIST + " lists them."));
    }

    /** The id of the agent that called, or null when no agent seat called. */
    private static String callerAgent(Map<String, Object> args)
    {
        var seat = AgentActions.caller(args);
        return seat == null ? null : seat.agentId();
    }

    /** The author for {@code loader.json}, or null when no agent seat called. */
    private static String author(Map<String, Object> args)
    {
        var seat = AgentActions.caller(args);
        return seat == null ? null : "Made by an agent of " + seat.desktop().projectName();
    }

    private static String text(Map<String, Object> args, String name)
    {
        // Non-string values such as numbers count as absent; '  Neon  ' becomes 'Neon', and blank
        // text becomes null.
        return args.get(name) instanceof String value && !value.isBlank() ? value.strip() : null;
    }
}
