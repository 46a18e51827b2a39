package link.e4steam.steam;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

// TODO(Steam-peer login: identity, player data and skins)
public final class SteamMinecraftProfile {
	private SteamMinecraftProfile() {}

	public static UUID profileId(GameProfile profile) {return null;}

	public static GameProfile bind(GameProfile profile, long peer, UUID id) {return null;}
}
