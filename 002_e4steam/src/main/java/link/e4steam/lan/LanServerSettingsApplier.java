/*
 * Pushes a LAN settings snapshot onto an integrated server and opens the world on the snapshot's
 * port.
 */
package link.e4steam.lan;

import net.minecraft.class_1132;
import net.minecraft.class_1934;

/** Puts LAN settings onto the integrated server; apply and publish run on the server thread. */
public final class LanServerSettingsApplier {
	private LanServerSettingsApplier() {}

	public static boolean published(class_1132 server) {return server.method_3860();}

	public static int port(class_1132 server) {return server.method_3756();}

	/** The player limit is not set here: while the settings are active the server reports their maxPlayers. */
	public static void apply(class_1132 server, LanSettings.Snapshot settings) {
		server.method_3864(settings.onlineMode());
		server.method_3815(settings.pvp());
		server.method_3838(class_1934.method_8385(settings.gameMode()));
		server.method_3760().method_14607(settings.allowCheats());
		LanSettings.applied(server, settings);
	}

	/** Opens the world to LAN on the settings' port; false when Minecraft could not open it. */
	public static boolean publish(class_1132 server, LanSettings.Snapshot settings) {
		// The gameMode string has already been checked by Snapshot to be one of its four known
		// names before it reaches method_8385.
		return server.method_3763(class_1934.method_8385(settings.gameMode()), settings.allowCheats(), settings.port());
	}
}
