package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A loader: its {@code loader.json} manifest and the JS it plays, read from a
 * folder on disk or, for {@link Origin#BUILT_IN built-in} loaders, from the
 * classpath.
 */
public final class Loader
{
    /** Where a loader comes from. */
    public enum Origin
    {
        BUILT_IN,
        USER,
        DRAFT
    }

    private final LoaderManifest manifest;
    private final Origin origin;
    /** The folder on disk, for user loaders and drafts. */
    private final Path folder;
    /** Classpath dir for built-ins, or null. */
    private final String resources;
    /** Code given in place of the saved main.js, or null. */
    private final String code;

    Loader(LoaderManifest manifest, Origin origin, Path folder, String resources)
    {
        this(manifest, origin, folder, resources, null);
    }

    private Loader(LoaderManifest manifest, Origin origin, Path folder, String resources, String code)
    {
        this.manifest = manifest;
        this.origin = origin;
        this.folder = folder;
        this.resources = resources;
        this.code = code;
    }

    /** The same loader with other code, never saved: {@link LoaderCheck} can run it from here. */
    public Loader withCode(String other)
    {
        return new Loader(manifest, origin, folder, resources, other);
    }

    public LoaderManifest manifest()
    {
        return manifest;
    }

    public String id()
    {
        return manifest.getId();
    }

    public String name()
    {
        return manifest.getName();
    }

    public Origin origin()
    {
        return origin;
    }

    /** Where it lives on disk, or null for built-ins. */
    public Path folder()
    {
        return folder;
    }

    /** Why it cannot run, or null, as the manifest reports it. */
    public String unrunnable()
    {
        return manifest.unrunnable();
    }

    /** The JS source: the given code if there is one, otherwise main.js. */
    public String source() throws IOException
    {
        if (code != null)
        {
            return code;
        }
        var bytes = file("main.js");
        if (bytes == null)
        {
            throw new IOException("the loader has no main.js");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A plain file from the loader's own folder, or from its classpath dir for
     * built-ins. Null when it is not there.
     *
     * @throws IOException when the name is not a plain name
     */
    public byte[] file(String name) throws IOException
    {
        if (!LoaderManifest.plainName(name))
        {
            throw new IOException("'" + name + "' is not a plain file name in the loader's folder");
        }
        if (folder != null)
        {
            var file = folder.resolve(name);
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        try (var in = Loader.class.getResourceAsStream(resources + name))
        {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** When main.js last changed, 0 for built-ins or when it cannot be read. */
    public long modified()
    {
        if (folder == null)
        {
            return 0;
        }
        try
        {
            return Files.getLastModifiedTime(folder.resolve("main.js")).toMillis();
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    @Override
    public String toString()
    {
        return name() + " (" + id() + ", " + origin + ")";
    }
}
