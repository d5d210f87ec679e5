package dev.brivezo.plugin.core.ai.projects.loaderfx;

import dev.brivezo.plugin.core.ai.projects.loaderfx.Loader.Origin;
import dev.brivezo.plugin.core.ai.projects.store.Json;
import dev.brivezo.plugin.core.ai.projects.store.ProjectPaths;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Where Loader FX live on disk. Built-ins ship inside the plugin and are never
 * written here.
 *
 * <p>Imports unpack into staging and will not overwrite an installed loader
 * without asking, and storage is capped at 16384 characters. Any change fires
 * the listeners.</p>
 */
@Slf4j
public final class LoaderLibrary {

	public static final String DIRECTORY = "loaderfx";
	public static final String EXTENSION = ".loaderfx";

	/** Caps on an unpacked archive. */
	static final long MAX_FILE = 10 * 1024 * 1024;
	static final long MAX_TOTAL = 16 * 1024 * 1024;
	static final int  MAX_FILES = 64;

	public static final int MAX_STORAGE = 16 * 1024;

	private static final String BUILT_IN = "/dev/brivezo/plugin/core/ai/projects/loaderfx/builtin/";
	private static final String DRAFTS   = ".drafts";
	private static final String STORAGE  = ".storage";
	private static final String SETTINGS = ".settings.json";

	/** A draft's check folder; removed when the draft is installed. */
	public static final String CHECK = ".check";

	private static LoaderLibrary shared;

	private final Path root;
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	/** Overrides where Loader FX live. */
	public static final String ROOT_PROPERTY = "brivezo.loaderfx.root";

	/**
	 * The one shared library, rooted at {@link #ROOT_PROPERTY} when that is set
	 * and under the commander home otherwise.
	 */
	public static synchronized LoaderLibrary shared() {
		if (shared == null) {
			String elsewhere = System.getProperty(ROOT_PROPERTY);
			shared = new LoaderLibrary(elsewhere != null && !elsewhere.isBlank()
					? Path.of(elsewhere) : ProjectPaths.defaultCommanderHome().resolve(DIRECTORY));
		}
		return shared;
	}

	public LoaderLibrary(Path root) {
		this.root = root;
	}

	public Path root() {
		return root;
	}

	public Path draftsFolder() {
		return root.resolve(DRAFTS);
	}

	// --- change notification -------------------------------------------------

	/** Runs whenever the library changes. */
	public void onChange(Runnable listener) {
		listeners.add(listener);
	}

	public void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	private void changed() {
		for (Runnable listener : listeners) {
			try {
				listener.run();
			} catch (RuntimeException e) {
				log.debug("A Loader FX listener failed: {}", e.toString());
			}
		}
	}

	// --- reading loaders -----------------------------------------------------

	/** The built-ins in season today. */
	public List<Loader> builtIns() {
		return builtIns(LocalDate.now());
	}

	public List<Loader> builtIns(LocalDate today) {
		return readBuiltIns(today);
	}

	/** Every built-in the plugin ships, whatever the month. */
	public List<Loader> everyBuiltIn() {
		return readBuiltIns(null);
	}

	/** A null date keeps them all. */
	private List<Loader> readBuiltIns(LocalDate today) {
		ArrayList<Loader> loaders = new ArrayList<>();
		try (InputStream in = LoaderLibrary.class.getResourceAsStream(BUILT_IN + "index.txt")) {
			if (in == null) {
				return loaders;
			}
			for (String line : new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toList()) {
				String[] fields = line.strip().split("\\s+");
				String id = fields[0];
				if (id.isEmpty() || id.startsWith("#")
						|| today != null && fields.length > 1 && !inSeason(fields[1], today.getMonth())) {
					continue;
				}
				String base = BUILT_IN + id + "/";
				try (InputStream manifest = LoaderLibrary.class.getResourceAsStream(base + "loader.json")) {
					if (manifest == null) {
						continue;
					}
					LoaderManifest parsed =
							Json.fromJson(new String(manifest.readAllBytes(), StandardCharsets.UTF_8), LoaderManifest.class);
					loaders.add(new Loader(parsed, Origin.BUILT_IN, null, base));
				}
			}
		} catch (IOException e) {
			log.warn("Could not read the built-in loaders: {}", e.toString());
		}
		return loaders;
	}

	/**
	 * Whether the comma-separated {@code months} include {@code month}. A month
	 * that is not a number is logged and skipped.
	 */
	static boolean inSeason(String months, Month month) {
		for (String each : months.split(",")) {
			try {
				if (Integer.parseInt(each.strip()) == month.getValue()) {
					return true;
				}
			} catch (NumberFormatException e) {
				log.warn("A built-in loader's season has a month that is not one: '{}'", each);
			}
		}
		return false;
	}

	/** Installed on disk, in name order. */
	public List<Loader> installed() {
		return scan(root, Origin.USER);
	}

	public List<Loader> drafts() {
		List<Loader> drafts = scan(draftsFolder(), Origin.DRAFT);
		drafts.sort(Comparator.comparingLong(Loader::modified).reversed());
		return drafts;
	}

	/** Built-ins first. */
	public List<Loader> all() {
		ArrayList<Loader> all = new ArrayList<>(builtIns());
		all.addAll(installed());
		return all;
	}

	/** Looks across built-ins AND installed loaders. */
	public Optional<Loader> find(String id) {
		return all().stream().filter(loader -> loader.id().equals(id)).findFirst();
	}

	public Optional<Loader> draft(String id) {
		if (!LoaderManifest.validId(id)) {
			return Optional.empty();
		}
		return load(draftsFolder().resolve(id), Origin.DRAFT);
	}

	/** A draft by its folder, which must sit directly in the drafts folder. */
	public Optional<Loader> draftAt(Path folder) {
		if (folder == null) {
			return Optional.empty();
		}
		Path absolute = folder.toAbsolutePath().normalize();
		Path drafts = draftsFolder().toAbsolutePath().normalize();
		if (!drafts.equals(absolute.getParent())) {
			return Optional.empty();
		}
		return draft(absolute.getFileName().toString());
	}

	private List<Loader> scan(Path folder, Origin origin) {
		ArrayList<Loader> loaders = new ArrayList<>();
		if (!Files.isDirectory(folder)) {
			return loaders;
		}
		try (Stream<Path> children = Files.list(folder)) {
			for (Path child : children.sorted().toList()) {
				if (child.getFileName().toString().startsWith(".")) {
					continue; // drafts, staging, storage, settings
				}
				load(child, origin).ifPresent(loaders::add);
			}
		} catch (IOException e) {
			log.warn("Could not list {}: {}", folder, e.toString());
		}
		if (origin == Origin.USER) {
			// Installed loaders sort by name; drafts are kept newest first by
			// the caller, which owns that order.
			loaders.sort(Comparator.comparing(loader -> loader.name().toLowerCase(Locale.ROOT)));
		}
		return loaders;
	}

	/**
	 * A malformed loader is skipped with a warning rather than aborting the
	 * scan. One broken folder must not take the rest of the library with it.
	 */
	private Optional<Loader> load(Path folder, Origin origin) {
		Path file = folder.resolve("loader.json");
		if (!Files.isRegularFile(file)) {
			return Optional.empty();
		}
		try {
			LoaderManifest manifest = Json.read(file, LoaderManifest.class);
			String problem = manifest.problem();
			if (problem != null) {
				log.warn("Skipping the loader in {}: {}", folder, problem);
				return Optional.empty();
			}
			return Optional.of(new Loader(manifest, origin, folder, null));
		} catch (IOException e) {
			log.warn("Skipping the loader in {}: {}", folder, e.getMessage());
			return Optional.empty();
		}
	}

	// --- writing loaders -----------------------------------------------------

	/** A new draft with a working starter {@code main.js}. */
	public Loader createDraft(String name, String prompt, String author) throws IOException {
		LoaderManifest manifest = new LoaderManifest();
		manifest.setId(freeId(LoaderManifest.idFrom(name)));
		manifest.setName(name != null && !name.isBlank() ? name.strip() : "New loader");
		manifest.setPrompt(prompt);
		manifest.setAuthor(author);
		manifest.setCreated(Instant.now().toString());

		Path folder = draftsFolder().resolve(manifest.getId());
		Files.createDirectories(folder);
		Json.write(folder.resolve("loader.json"), manifest);
		Files.writeString(folder.resolve("main.js"), starter(manifest.getName()), StandardCharsets.UTF_8);
		changed();
		return draft(manifest.getId()).orElseThrow();
	}

	/**
	 * A draft seeded from an existing loader.
	 *
	 * <p>A built-in gets a free id of its own ({@code <id>-mine}), a new name
	 * and version 1.0.0; any other loader replaces its earlier draft.</p>
	 */
	public Loader draftFrom(String id) throws IOException {
		Loader original = find(id).orElseThrow(() -> new IOException("there is no loader '" + id + "'"));

		LoaderManifest manifest = Json.fromJson(Json.toJson(original.manifest()), LoaderManifest.class);
		if (original.origin() == Origin.BUILT_IN) {
			manifest.setId(freeId(original.id() + "-mine"));
			manifest.setName(original.name() + " (mine)");
			manifest.setVersion("1.0.0");
		} else {
			// Any earlier draft of this loader is replaced.
			Files.createDirectories(draftsFolder());
			deleteTree(draftsFolder().resolve(id));
		}

		Path folder = draftsFolder().resolve(manifest.getId());
		Files.createDirectories(folder);
		if (original.folder() != null) {
			// Every file of an installed loader comes along, hidden ones left out.
			try (Stream<Path> children = Files.list(original.folder())) {
				for (Path child : children.sorted().toList()) {
					String name = child.getFileName().toString();
					if (Files.isRegularFile(child) && !name.startsWith(".")) {
						Files.copy(child, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} else {
			for (String name : files(original)) {
				byte[] bytes = original.file(name);
				if (bytes != null) {
					Files.write(folder.resolve(name), bytes);
				}
			}
		}
		Json.write(folder.resolve("loader.json"), manifest);
		changed();
		return draft(manifest.getId()).orElseThrow();
	}

	/**
	 * Moves a runnable draft into place as an installed loader, replacing one
	 * with the same id. Its {@link #CHECK} folder is removed first.
	 */
	public Loader install(String draftId) throws IOException {
		Loader draft = draft(draftId).orElseThrow(() -> new IOException("there is no draft '" + draftId + "'"));
		if (everyBuiltIn().stream().anyMatch(loader -> loader.id().equals(draftId))) {
			throw new IOException("'" + draftId + "' is the id of a built-in loader; give the draft another id");
		}
		String problem = draft.unrunnable();
		if (problem != null) {
			throw new IOException("it cannot be installed: " + problem);
		}
		// Read the source before anything is moved.
		draft.source();

		Path target = root.resolve(draftId);
		Files.createDirectories(root);
		deleteTree(draft.folder().resolve(CHECK));
		deleteTree(target);
		Files.move(draft.folder(), target, StandardCopyOption.ATOMIC_MOVE);
		changed();
		return find(draftId).orElseThrow();
	}

	public void delete(Loader loader) throws IOException {
		if (loader.origin() == Origin.BUILT_IN) {
			throw new IOException("built-in loaders cannot be deleted");
		}
		deleteTree(loader.folder());
		changed();
	}

	private static List<String> files(Loader loader) {
		ArrayList<String> names = new ArrayList<>(List.of("loader.json", "main.js", "preview.png"));
		// Local music files are copied too; url tracks are left out.
		loader.manifest().playableMusic().stream()
				.filter(name -> !RemoteMusic.isUrl(name))
				.forEach(names::add);
		return names;
	}

	/**
	 * The id, cut to 56 characters, unless it is taken, then the id with
	 * {@code -2}, {@code -3}, ...
	 */
	private String freeId(String wanted) {
		HashSet<String> taken = new HashSet<>();
		everyBuiltIn().forEach(loader -> taken.add(loader.id()));
		installed().forEach(loader -> taken.add(loader.id()));
		drafts().forEach(loader -> taken.add(loader.id()));

		String base = wanted.length() > 56 ? wanted.substring(0, 56) : wanted;
		String id = base;
		int n = 2;
		while (taken.contains(id)) {
			id = base + "-" + n++;
		}
		return id;
	}

	// --- exporting and importing ---------------------------------------------

	/** Packs a loader's files, hidden ones left out, into a zip at {@code target}. */
	public void export(String id, Path target) throws IOException {
		Loader loader = find(id).or(() -> draft(id))
				.orElseThrow(() -> new IOException("there is no loader '" + id + "'"));

		// Files from a folder are packed in name order.
		LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
		if (loader.folder() != null) {
			try (Stream<Path> children = Files.list(loader.folder())) {
				for (Path child : children.sorted().toList()) {
					String name = child.getFileName().toString();
					if (Files.isRegularFile(child) && !name.startsWith(".")) {
						files.put(name, Files.readAllBytes(child));
					}
				}
			}
		} else {
			for (String name : files(loader)) {
				byte[] bytes = loader.file(name);
				if (bytes != null) {
					files.put(name, bytes);
				}
			}
		}

		Path parent = target.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
	}

	/** Reads a {@code .loaderfx} file's manifest without installing it. */
	public LoaderManifest peek(Path archive) throws IOException {
		return manifestOf(unpack(archive));
	}

	/**
	 * Validates the archive, writes it into a staging folder inside the loaders
	 * root, and only then moves it into place.
	 *
	 * @param replace whether an installed loader with the same id is replaced
	 */
	public Loader importArchive(Path archive, boolean replace) throws IOException {
		Map<String, byte[]> files = unpack(archive);
		LoaderManifest manifest = manifestOf(files);

		if (everyBuiltIn().stream().anyMatch(loader -> loader.id().equals(manifest.getId()))) {
			throw new IOException("'" + manifest.getId() + "' is the id of a built-in loader");
		}
		Optional<Loader> existing = installed().stream().filter(loader -> loader.id().equals(manifest.getId())).findFirst();
		if (existing.isPresent() && !replace) {
			throw new Conflict(existing.get(), manifest);
		}

		Files.createDirectories(root);
		Path staging = Files.createTempDirectory(root, ".import-");
		try {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				Files.write(staging.resolve(file.getKey()), file.getValue());
			}
			Path target = root.resolve(manifest.getId());
			deleteTree(target);
			Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			deleteTree(staging); // no-op on success
		}
		changed();
		return find(manifest.getId()).orElseThrow();
	}

	/** One entry at a time, capped as it is read. */
	static Map<String, byte[]> unpack(Path archive) throws IOException {
		LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
		long total = 0;
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.isDirectory()) {
					continue;
				}

				// Flatten a single leading folder.
				String name = entry.getName();
				int slash = name.indexOf('/');
				if (slash > 0 && slash == name.lastIndexOf('/')) {
					name = name.substring(slash + 1);
				}
				if (name.isEmpty() || name.contains("/") || name.contains("\\")
						|| name.contains("..") || name.startsWith(".") || name.contains(":")) {
					throw new IOException("it holds '" + entry.getName() + "', which is not a plain file name");
				}
				if (files.size() >= MAX_FILES) {
					throw new IOException("it holds more than " + MAX_FILES + " files");
				}

				byte[] bytes = readCapped(zip, MAX_FILE, name);
				total += bytes.length;
				if (total > MAX_TOTAL) {
					throw new IOException("it is bigger than " + (MAX_TOTAL / 1024 / 1024) + " MB unpacked");
				}
				files.put(name, bytes);
			}
		} catch (ZipException e) {
			throw new IOException("it is not a loader file: " + e.getMessage(), e);
		}
		return files;
	}

	private static byte[] readCapped(ZipInputStream zip, long cap, String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long read = 0;
		for (int n; (n = zip.read(buffer)) > 0; ) {
			read += n;
			if (read > cap) {
				throw new IOException("'" + name + "' is bigger than " + (cap / 1024 / 1024) + " MB");
			}
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static LoaderManifest manifestOf(Map<String, byte[]> files) throws IOException {
		byte[] json = files.get("loader.json");
		if (json == null) {
			throw new IOException("it is not a loader: it has no loader.json");
		}
		if (!files.containsKey("main.js")) {
			throw new IOException("it is not a loader: it has no main.js");
		}
		LoaderManifest manifest = Json.fromJson(new String(json, StandardCharsets.UTF_8), LoaderManifest.class);
		String problem = manifest.problem();
		if (problem != null) {
			throw new IOException("it cannot be imported: " + problem);
		}
		return manifest;
	}

	/** Raised when importing over an installed loader without replacing it. */
	public static final class Conflict extends IOException {
		private static final long serialVersionUID = 1L;

		private final transient Loader existing;
		private final transient LoaderManifest incoming;

		Conflict(Loader existing, LoaderManifest incoming) {
			super("'" + existing.name() + "' " + existing.manifest().getVersion() + " is already installed");
			this.existing = existing;
			this.incoming = incoming;
		}

		public Loader existing() {
			return existing;
		}

		public LoaderManifest incoming() {
			return incoming;
		}

		/** Whether the incoming version is newer than the installed one. */
		public boolean newer() {
			return LoaderManifest.compareVersions(incoming.getVersion(), existing.manifest().getVersion()) > 0;
		}
	}

	// --- settings and storage ------------------------------------------------

	public Settings settings() {
		return Json.readOrDefault(root.resolve(SETTINGS), Settings.class, new Settings());
	}

	/** A null selection means "the seasonal one"; shuffle is off by default. */
	@EqualsAndHashCode
	@ToString
	public static class Settings {
		/** The selection, or the seasonal one for this day when none is set. */
		public String selectedOn(LocalDate today) {
			return selected != null ? selected : seasonal(today);
		}

		private String selected;
		private boolean shuffle;

		public String getSelected() { return selected; }
		public boolean isShuffle()  { return shuffle; }
		public void setSelected(String selected) { this.selected = selected; }
		public void setShuffle(boolean shuffle)  { this.shuffle = shuffle; }
	}

	/**
	 * The loader that belongs to this month: sleigh-ride in December,
	 * pumpkin-patch in October, and the plain runner otherwise.
	 */
	public static String seasonal(LocalDate today) {
		return switch (today.getMonth()) {
			case DECEMBER -> "sleigh-ride";
			case OCTOBER  -> "pumpkin-patch";
			default       -> "runner";
		};
	}

	public void save(Settings settings) {
		try {
			Files.createDirectories(root);
			Json.write(root.resolve(SETTINGS), settings);
		} catch (IOException e) {
			log.warn("Could not save the Loader FX settings: {}", e.toString());
		}
		changed();
	}

	/** A loader's storage, or null if there is none or it cannot be read. */
	public String storage(String id) {
		Path file = root.resolve(STORAGE).resolve(id + ".json");
		try {
			return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			return null;
		}
	}

	public void store(String id, String json) throws IOException {
		if (json.length() > MAX_STORAGE) {
			throw new IOException("storage holds at most " + MAX_STORAGE + " characters");
		}
		Path folder = root.resolve(STORAGE);
		Files.createDirectories(folder);
		Files.writeString(folder.resolve(id + ".json"), json, StandardCharsets.UTF_8);
	}

	// --- internals -----------------------------------------------------------

	static void deleteTree(Path folder) throws IOException {
		if (folder == null || !Files.exists(folder)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(folder)) {
			for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(path);
			}
		}
	}

	/** What a fresh draft runs: a simple drawing loop. */
	static String starter(String name) {
		return """
				// %s - a Loader FX. Plays in the strip while the agent works.
				// The API: call ai.loaderfx.guide, or see the built-in loaders.

				var t = 0;

				function init(api) {
				}

				function update(dt, input, api) {
				  t += dt;
				}

				function draw(ctx, api) {
				  for (var i = 0; i < 24; i++) {
				    var x = (i * 10 + t * 40) %% api.width;
				    var y = api.height / 2 + Math.sin(t * 3 + i / 2) * 10;
				    ctx.fillStyle = i %% 2 ? api.theme.accent : api.theme.neon;
				    ctx.fillRect(x, y, 4, 4);
				  }
				}
				""".formatted(name);
	}
}
