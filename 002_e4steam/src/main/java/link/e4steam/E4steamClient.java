/*
 * Client entrypoint and shared state for Steam hosting. onInitializeClient loads the stored config
 * and then lets ModernLanSettings install the LAN preferences. The static volatile fields hold the
 * running session and the chosen access mode. The confirmed set remembers add-on access modes the
 * player has accepted, only for the current run.
 */
package link.e4steam;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import link.e4steam.lan.ModernLanSettings;
import link.e4steam.steam.SteamAccessMode;
import link.e4steam.steam.SteamSession;

import net.fabricmc.api.ClientModInitializer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Client entrypoint: reads the config and installs the stored LAN preferences. Holds the Steam hosting state. */
public final class E4steamClient implements ClientModInitializer {
	public static final Logger LOGGER = LogManager.getLogger("e4steam");
	/** The running Steam session of the published world, or null. */
	public static volatile SteamSession session;
	public static volatile SteamAccessMode selectedAccessMode = SteamAccessMode.FRIENDS;
	/** Empty for the core access modes. */
	public static volatile String selectedCustomAccessMode = "";
	/**
	 * A concurrent set, so confirmations from any thread are seen. It is never persisted, so every
	 * restart asks again, and confirming an id twice has no further effect.
	 */
	private static final Set<String> CONFIRMED_CUSTOM_ACCESS = ConcurrentHashMap.newKeySet();

	@Override
	public void onInitializeClient() {
		// Loading first means the LAN settings are installed from the stored values and not from
		// the defaults.
		Config.INSTANCE.load();
		ModernLanSettings.initialize();
	}

	/** Whether the player has already confirmed this add-on access mode in this run. */
	public static boolean customAccessConfirmed(String customModeId) {
		return CONFIRMED_CUSTOM_ACCESS.contains(customModeId);
	}

	public static void confirmCustomAccess(String customModeId) {
		CONFIRMED_CUSTOM_ACCESS.add(customModeId);
	}
}
