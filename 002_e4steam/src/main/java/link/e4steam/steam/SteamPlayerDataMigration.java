/*
 * Keeps per-world player data in step with the UUID a Steam peer plays under. Each record change
 * reads the whole properties file, sets one key and writes it back. The migrate methods work out a
 * source UUID, either the legacy Steam UUID or the offline UUID of the last recorded offline name,
 * and move its data files to the target id.
 */
package link.e4steam.steam;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/**
 * Moves a Steam peer's player data (playerdata/&lt;id&gt;.dat, stats/&lt;id&gt;.json,
 * advancements/&lt;id&gt;.json) to the id it now plays under, and keeps the record of each peer's
 * ids in the world folder: e4steam/steam-identities.properties, where &lt;peer&gt; is the id in use
 * and &lt;peer&gt;.offline the name of its last login under an offline UUID.
 */
public final class SteamPlayerDataMigration {
	private static final String[] DATA = {"playerdata/%s.dat", "stats/%s.json", "advancements/%s.json"};

	private SteamPlayerDataMigration() {}

	/** Records that the peer plays under the offline UUID of the name. */
	public static void offlineIdentity(Path world, long peer, String name, boolean verifiedProfile) throws IOException {
		Properties record = read(world);
		record.setProperty(Long.toUnsignedString(peer) + ".offline", name);
		write(world, record);
	}

	/** Moves the data of the offline UUID the peer last played under, if any, to the id. */
	public static void migrateVerifiedOfflineIdentity(Path world, long peer, String name, UUID id) throws IOException {
		String offline = read(world).getProperty(Long.toUnsignedString(peer) + ".offline");
		// This is the offline-mode UUID Minecraft derives from a name: the name-based UUID of
		// "OfflinePlayer:" plus the name. Nothing moves if no offline login was recorded.
		if (offline != null) move(world, UUID.nameUUIDFromBytes(("OfflinePlayer:" + offline).getBytes(StandardCharsets.UTF_8)), id);
	}

	/** Moves the data of the peer's legacy UUID to the id. */
	public static void migrate(Path world, long peer, UUID id) throws IOException {
		move(world, SteamMinecraftIdentity.legacyUuid(peer), id);
	}

	public static void recordIdentity(Path world, long peer, UUID id) throws IOException {
		Properties record = read(world);
		record.setProperty(Long.toUnsignedString(peer), id.toString());
		write(world, record);
	}

	/** Each file of the source id moves unless the target id already has one of its own. */
	private static void move(Path world, UUID from, UUID to) throws IOException {
		// Equal ids would make source and target the same file.
		if (from.equals(to)) return;
		for (String data : DATA) {
			Path source = world.resolve(String.format(data, from));
			Path target = world.resolve(String.format(data, to));
			// Source and target sit in the same folder, so the target's parent exists whenever the
			// source does; the exists check keeps an id's own data, and the source then stays
			// where it is.
			if (Files.exists(source) && !Files.exists(target)) Files.move(source, target);
		}
	}

	private static Path file(Path world) {return world.resolve("e4steam/steam-identities.properties");}

	private static Properties read(Path world) throws IOException {
		Properties record = new Properties();
		// A world without the file yields an empty record rather than an error.
		if (Files.exists(file(world))) {
			try (Reader in = Files.newBufferedReader(file(world))) {
				record.load(in);
			}
		}
		return record;
	}

	private static void write(Path world, Properties record) throws IOException {
		// The e4steam folder is created on the first write.
		Files.createDirectories(file(world).getParent());
		try (Writer out = Files.newBufferedWriter(file(world))) {
			record.store(out, "Steam peers' player ids in this world");
		}
	}
}
