package link.e4steam.steam;

import java.nio.file.Path;
import java.util.UUID;

// TODO(Steam-peer login: identity, player data and skins)
public final class SteamPlayerDataMigration {
	private SteamPlayerDataMigration() {}

	public static void offlineIdentity(Path world, long peer, String name, boolean verifiedProfile) {}

	public static void migrateVerifiedOfflineIdentity(Path world, long peer, String name, UUID id) {}

	public static void migrate(Path world, long peer, UUID id) {}

	public static void recordIdentity(Path world, long peer, UUID id) {}
}
