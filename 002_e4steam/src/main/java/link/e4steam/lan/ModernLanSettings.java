/*
 * Moves LAN settings between snapshots and the persistent Config and keeps the shared Steam
 * session matching the selected access mode. initialize() installs the stored preferences, save()
 * writes every field of a snapshot to Config and installs it, and refreshSteamSession() replaces
 * the session only when the access mode or custom id changed.
 */
package link.e4steam.lan;

import java.util.Objects;

import link.e4steam.Config;
import link.e4steam.E4steamClient;
import link.e4steam.steam.SteamAccessMode;
import link.e4steam.steam.SteamSession;

import net.minecraft.class_1132;

/** Owns LAN preference persistence and the already-published Steam session. */
public final class ModernLanSettings {
	private ModernLanSettings() {}

	/**
	 * If the stored values are rejected with IllegalArgumentException, defaults are installed
	 * instead.
	 */
	public static void initialize() {
		final Config config = Config.INSTANCE;
		try {
			LanSettings.install(new LanSettings.Snapshot(
					config.lanOnlineMode.value(),
					config.lanPvp.value(),
					config.lanMaxPlayers.value(),
					config.lanPort.value(),
					config.lanGameMode.value(),
					config.lanAllowCheats.value()));
		} catch (final IllegalArgumentException invalid) {
			E4steamClient.LOGGER.warn("Invalid e4steam LAN preferences; using safe defaults", invalid);
			LanSettings.install(LanSettings.defaults());
		}
	}

	public static void save(LanSettings.Snapshot settings) {
		// Called for its checks before any Config write; its result is not used.
		settings.validated();
		final Config config = Config.INSTANCE;
		config.lanOnlineMode.setValue(settings.onlineMode());
		config.lanPvp.setValue(settings.pvp());
		config.lanMaxPlayers.setValue(settings.maxPlayers());
		config.lanPort.setValue(settings.port());
		config.lanGameMode.setValue(settings.gameMode());
		config.lanAllowCheats.setValue(settings.allowCheats());
		LanSettings.install(settings);
	}

	public static void refreshSteamSession(class_1132 server) {
		final SteamSession previous = E4steamClient.session;
		// With hosting disabled the mode is LOCAL_ONLY. A session with the same mode and custom id
		// keeps running; otherwise the old one is stopped and, unless the mode is LOCAL_ONLY, a
		// new one starts on the server's current port.
		final SteamAccessMode selected = Config.INSTANCE.hostEnabled.value()
				? E4steamClient.selectedAccessMode : SteamAccessMode.LOCAL_ONLY;
		if (previous != null && previous.accessMode() == selected
				&& Objects.equals(previous.customAccessModeId(),
				E4steamClient.selectedCustomAccessMode)) return;
		if (previous != null) previous.stop();
		E4steamClient.session = null;
		if (selected != SteamAccessMode.LOCAL_ONLY) {
			final SteamSession replacement = new SteamSession(
					LanServerSettingsApplier.port(server), selected,
					E4steamClient.selectedCustomAccessMode);
			E4steamClient.session = replacement;
			replacement.startAsync();
		}
	}
}
