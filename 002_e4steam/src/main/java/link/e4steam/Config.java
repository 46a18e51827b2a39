/*
 * Holds the mod's settings as typed entries with defaults, read from e4steam.json in the Fabric
 * config directory by load and written back whole by save. Each Entry registers itself in entries
 * as its field is initialized, so that list alone drives both reading and writing, in declaration
 * order. Entry values are volatile, so any thread sees the latest set. setValue saves at once
 * unless told not to.
 */
package link.e4steam;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** The mod's preferences, kept as JSON in the loader's config folder and read back at the next start. */
public final class Config {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	public static final Config INSTANCE = new Config();

	/**
	 * Must be declared before the Entry fields. Each Entry constructor adds itself here, and a
	 * later declaration would leave the list null at that point and fail with a
	 * NullPointerException.
	 */
	private final List<Entry<?>> entries = new ArrayList<>();
	public final Entry<Boolean> hostEnabled = new Entry<>("hostEnabled", Boolean.class, true);
	public final Entry<String> publicServerName = new Entry<>("publicServerName", String.class, "");
	public final Entry<Boolean> lanOnlineMode = new Entry<>("lanOnlineMode", Boolean.class, true);
	public final Entry<Boolean> lanPvp = new Entry<>("lanPvp", Boolean.class, true);
	public final Entry<Integer> lanMaxPlayers = new Entry<>("lanMaxPlayers", Integer.class, 8);
	public final Entry<Integer> lanPort = new Entry<>("lanPort", Integer.class, 25_565);
	public final Entry<String> lanGameMode = new Entry<>("lanGameMode", String.class, "survival");
	public final Entry<Boolean> lanAllowCheats = new Entry<>("lanAllowCheats", Boolean.class, false);

	private Config() {}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("e4steam.json");
	}

	/** A missing file keeps every default; a stored value of the wrong type keeps that entry's default. */
	public void load() {
		final Path file = file();
		// A directory or absent file is skipped silently, keeping defaults.
		if (!Files.isRegularFile(file)) return;
		try (Reader reader = Files.newBufferedReader(file)) {
			// A file that is not a JSON object throws here and is only logged, so every entry
			// keeps its default. A bad single value is handled inside Entry.read and does not stop
			// the other entries.
			final JsonObject stored = JsonParser.parseReader(reader).getAsJsonObject();
			for (final Entry<?> entry : this.entries) entry.read(stored);
		} catch (final IOException | RuntimeException failure) {
			E4steamClient.LOGGER.warn("Cannot read the e4steam config {}", file, failure);
		}
	}

	public synchronized void save() {
		final JsonObject stored = new JsonObject();
		// The whole file is rebuilt from every entry on each save, so keys are written in
		// declaration order and unknown keys in an old file are dropped.
		for (final Entry<?> entry : this.entries) stored.add(entry.name, GSON.toJsonTree(entry.value));
		final Path file = file();
		try {
			Files.writeString(file, GSON.toJson(stored));
		} catch (final IOException failure) {
			E4steamClient.LOGGER.warn("Cannot write the e4steam config {}", file, failure);
		}
	}

	public final class Entry<T> {
		private final String name;
		private final Class<T> type;
		private volatile T value;

		private Entry(String name, Class<T> type, T value) {
			this.name = name;
			this.type = type;
			this.value = value;
			Config.this.entries.add(this);
		}

		public T value() {return this.value;}

		/** Sets the value and writes the config file. */
		public void setValue(T value) {this.setValue(value, true);}

		/**
		 * Passing false lets a caller change several entries and then call save once.
		 */
		public void setValue(T value, boolean save) {
			this.value = value;
			if (save) Config.this.save();
		}

		private void read(JsonObject stored) {
			if (!stored.has(this.name)) return;
			try {
				// Gson returns null for a JSON null, which keeps the default. A value it cannot
				// convert to the type throws and is logged, and the default stays.
				final T read = GSON.fromJson(stored.get(this.name), this.type);
				if (read != null) this.value = read;
			} catch (final RuntimeException wrongType) {
				E4steamClient.LOGGER.warn("Ignoring the stored e4steam setting {}", this.name, wrongType);
			}
		}
	}
}
