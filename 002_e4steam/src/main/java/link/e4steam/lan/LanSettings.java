/*
 * Keeps two sets of LAN settings: current, the preferences edited on the screen, and the snapshot
 * actually applied to one server. The applied snapshot is tied to that server by identity and is
 * dropped by closed. All state is static and volatile, so the server and client threads see each
 * other's writes. Snapshot is an immutable record whose constructor enforces the allowed ranges,
 * and every with method builds a new record through it.
 */
package link.e4steam.lan;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1132;

/** The LAN preferences, and the settings in force on the published integrated server. */
public final class LanSettings {
	/**
	 * Must precede current: defaults() builds a Snapshot whose constructor reads this list, and a
	 * null list would throw during class initialization.
	 */
	private static final List<String> GAME_MODES = Arrays.asList("survival", "creative", "adventure", "spectator");
	private static volatile Snapshot current = defaults();
	private static volatile Object activeServer;
	private static volatile Snapshot activeSettings;
	/** Players on the active server who did not join through Steam. */
	private static volatile int nonSteamPlayers;

	private LanSettings() {}

	/** Refuses what the LAN screen refuses: players outside 2..64, ports outside 1..65535, other game modes. */
	public record Snapshot(boolean onlineMode, boolean pvp, int maxPlayers, int port, String gameMode, boolean allowCheats) {
		public Snapshot {
			// Bounds are inclusive: 2 and 64 players pass, while 1 or 65 throw, as does port 0 or
			// 65536. A with method given such a value throws IllegalArgumentException rather than
			// returning a copy.
			if (maxPlayers < 2 || maxPlayers > 64) throw new IllegalArgumentException("LAN players must be 2..64, not " + maxPlayers);
			if (port < 1 || port > 65_535) throw new IllegalArgumentException("LAN port must be 1..65535, not " + port);
			if (!GAME_MODES.contains(gameMode)) throw new IllegalArgumentException("Unknown LAN game mode " + gameMode);
		}

		public Snapshot withOnlineMode(boolean value) {return new Snapshot(value, this.pvp, this.maxPlayers, this.port, this.gameMode, this.allowCheats);}

		public Snapshot withPvp(boolean value) {return new Snapshot(this.onlineMode, value, this.maxPlayers, this.port, this.gameMode, this.allowCheats);}

		public Snapshot withMaxPlayers(int value) {return new Snapshot(this.onlineMode, this.pvp, value, this.port, this.gameMode, this.allowCheats);}

		public Snapshot withPort(int value) {return new Snapshot(this.onlineMode, this.pvp, this.maxPlayers, value, this.gameMode, this.allowCheats);}

		public Snapshot withGameMode(String value) {return new Snapshot(this.onlineMode, this.pvp, this.maxPlayers, this.port, value, this.allowCheats);}

		public Snapshot withAllowCheats(boolean value) {return new Snapshot(this.onlineMode, this.pvp, this.maxPlayers, this.port, this.gameMode, value);}

		/** A copy that has passed the checks again. */
		public Snapshot validated() {return new Snapshot(this.onlineMode, this.pvp, this.maxPlayers, this.port, this.gameMode, this.allowCheats);}
	}

	/** Vanilla's LAN settings: online mode, PvP, 8 players, port 25565, survival, no cheats. */
	public static Snapshot defaults() {return new Snapshot(true, true, 8, 25_565, "survival", false);}

	public static Snapshot current() {return current;}

	public static void install(Snapshot settings) {current = settings;}

	/** Records the settings just put onto the server. */
	static void applied(class_1132 server, Snapshot settings) {
		activeServer = server;
		activeSettings = settings;
	}

	/** The settings applied to this server while it is published, else null. */
	public static Snapshot active(Object server) {
		final Snapshot settings = activeSettings;
		// Servers are compared by identity, so another or a stopped server gets null. So does the
		// applied server once it is no longer published, even before closed runs.
		return server == activeServer && LanServerSettingsApplier.published((class_1132) server) ? settings : null;
	}

	/** The world was unpublished or its listener stopped. */
	public static void closed() {
		activeServer = null;
		activeSettings = null;
		nonSteamPlayers = 0;
	}

	public static void nonSteamPlayers(Object server, int count) {
		// Counts reported for any server other than the active one are ignored.
		if (server == activeServer) nonSteamPlayers = count;
	}
}
