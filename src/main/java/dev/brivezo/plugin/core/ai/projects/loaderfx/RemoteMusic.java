package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Turns an {@code https} address on {@value #HOST} into the bytes of a track, and keeps those bytes
 * in a cache so the address is only fetched once.
 *
 * <p>Every play after the first comes from the cached file, and the least recently played tracks are
 * dropped once the cache grows past {@link #CACHE_BYTES}.
 */
@Slf4j
public final class RemoteMusic {

    /** The only host this will fetch from. */
    public static final String HOST = "tracks.example";

    /** The most bytes one track may have. */
    static final long MAX_BYTES = 20L * 1024 * 1024;

    /** The most the cache may hold before the oldest tracks are allowed to go. */
    static final long CACHE_BYTES = 100L * 1024 * 1024;

    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    private static final Set<String> SCHEMES = Set.of("http", "https");

    /** Created on first use. */
    private static RemoteMusic shared;

    private final Path cache;
    private final Predicate<URI> allowed;
    private final long most;
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .proxy(ProxySelector.getDefault())
            .build();

    RemoteMusic(final Path cache, final Predicate<URI> allowed) {
        this(cache, allowed, MAX_BYTES);
    }

    RemoteMusic(final Path cache, final Predicate<URI> allowed, final long most) {
        this.cache = cache;
        this.allowed = allowed;
        this.most = most;
    }

    /** The instance that caches under the library's root and fetches only what {@link #problem(String)} allows. */
    public static synchronized RemoteMusic shared() {
        if (shared == null) {
            shared = new RemoteMusic(
                    LoaderLibrary.shared().root().resolve(".cache").resolve("music"),
                    uri -> problem(uri) == null);
        }
        return shared;
    }

    /**
     * Whether that name is an address rather than a name.
     */
    public static boolean isUrl(final String name) {
        if (name == null) {
            return false;
        }
        final String lower = name.toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    /** The reason an address may not be fetched, or {@code null} when it may. */
    public static String problem(final String url) {
        try {
            return problem(URI.create(url));
        } catch (final IllegalArgumentException _) {
            return "'" + url + "' is not a web address";
        }
    }

    private static String problem(final URI uri) {
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return "music from the web must come over https";
        }
        if (!HOST.equalsIgnoreCase(uri.getHost())) {
            return "music may only come from " + HOST + " for now, not " + uri.getHost();
        }
        return null;
    }

    /** Whether the bytes for that address are already cached. */
    public boolean cached(final String url) {
        return Files.isRegularFile(file(url));
    }

    /**
     * The bytes for an address, from the cache when they are there and fetched and kept when they are
     * not. First use costs a fetch; every use after that reads the cached file.
     *
     * @throws IOException when the address is refused, the fetch fails, or the cache cannot be written
     */
    public byte[] read(final String url) throws IOException {
        final URI uri;
        try {
            uri = URI.create(url);
        } catch (final IllegalArgumentException cause) {
            throw new IOException("'" + url + "' is not a web address", cause);
        }
        if (!SCHEMES.contains(String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT))
                || !allowed.test(uri)) {
            final String why = problem(uri);
            throw new IOException(why != null ? why : "music may not come from " + uri.getHost());
        }

        final Path file = file(url);
        if (Files.isRegularFile(file)) {
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
            return Files.readAllBytes(file);
        }

        final byte[] bytes = fetch(uri);
        Files.createDirectories(cache);
        // Written to a temporary file and then moved into place, so a half-written track is never
        // taken for a cached one.
        final Path partial = Files.createTempFile(cache, ".fetch-", ".part");
        try {
            Files.write(partial, bytes);
            Files.move(partial, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(partial);
        }
        trim();
        return bytes;
    }

    private byte[] fetch(final URI uri) throws IOException {
        final HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(TIMEOUT)
                .header("User-Agent", "Brivezo Commander Loader FX")
                .GET()
                .build();
        final HttpResponse<InputStream> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (final InterruptedException cause) {
            Thread.currentThread().interrupt();
            throw new IOException("the fetch was interrupted", cause);
        } catch (final IOException cause) {
            throw new Unreachable(uri, cause);
        }
        try (var body = response.body()) {
            if (response.statusCode() != 200) {
                throw new IOException(uri + " answered " + response.statusCode());
            }
            final long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            if (declared > most) {
                throw new IOException(uri + " is " + declared + " bytes; a track may be at most " + most);
            }
            final var out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[65536];
            long read = 0;
            int n;
            while ((n = read(uri, body, buffer)) > 0) {
                read += n;
                if (read > most) {
                    throw new IOException(uri + " is bigger than the " + most + " bytes a track may be at most");
                }
                out.write(buffer, 0, n);
            }
            log.debug("Fetched {} ({} bytes) for Loader FX music", uri, read);
            return out.toByteArray();
        }
    }

    /**
     * Reads from the body, turning a connection that drops while reading into {@link Unreachable}.
     */
    private static int read(final URI uri, final InputStream body, final byte[] buffer) throws Unreachable {
        try {
            return body.read(buffer);
        } catch (final IOException cause) {
            throw new Unreachable(uri, cause);
        }
    }

    /**
     * The host could not be reached, either while connecting or while reading the body.
     */
    public static final class Unreachable extends IOException {
        private static final long serialVersionUID = 1L;
        Unreachable(final URI uri, final IOException cause) {
            super(uri.getHost() + " could not be reached: " + cause, cause);
        }
    }

    /**
     * Deletes the least recently used tracks until the cache holds at most {@link #CACHE_BYTES}.
     * Files whose names start with a dot are left alone.
     */
    private void trim() throws IOException {
        try (Stream<Path> files = Files.list(cache)) {
            final List<Path> tracks = files.filter(path -> !path.getFileName().toString().startsWith("."))
                    .sorted(Comparator.comparingLong(RemoteMusic::modified))
                    .toList();
            long total = 0;
            for (final Path track : tracks) {
                total += Files.size(track);
            }
            for (final Path track : tracks) {
                if (total <= CACHE_BYTES) {
                    return;
                }
                total -= Files.size(track);
                Files.deleteIfExists(track);
            }
        }
    }

    private static long modified(final Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (final IOException _) {
            return 0;
        }
    }

    /**
     * Where the bytes for an address are cached: a hash of the address, followed by the extension of
     * its path when that extension is short.
     */
    private Path file(final String url) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            final String path = URI.create(url).getPath();
            final int dot = path == null ? -1 : path.lastIndexOf('.');
            final String ending = dot >= 0 && dot > path.lastIndexOf('/') && path.length() - dot <= 6
                    ? path.substring(dot).toLowerCase(Locale.ROOT) : "";
            return cache.resolve(HexFormat.of().formatHex(digest, 0, 16) + ending);
        } catch (NoSuchAlgorithmException | IllegalArgumentException _) {
            return cache.resolve(Integer.toHexString(url.hashCode()));
        }
    }
}
