package link.e4steam.steam;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

// TODO(Steam-peer login: identity, player data and skins)
public final class MinecraftOwnerCheck {
	private MinecraftOwnerCheck() {}

	public static boolean isOwner(MinecraftServer server, GameProfile profile) {return false;}
}
