package link.e4steam.steam;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

// TODO(Steam-peer login: identity, player data and skins)
public final class SteamMinecraftIdentity {
	private SteamMinecraftIdentity() {}

	public static String profileName(GameProfile profile) {return null;}

	public static UUID legacyUuid(long peer) {return null;}

	public static void verified(long peer, UUID id) {}
}
