/*
 * Decides whether a login profile belongs to the player hosting the server.
 */
package link.e4steam.steam;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

/** Tells the world host's own profile from its guests'. */
public final class MinecraftOwnerCheck {
	private MinecraftOwnerCheck() {}

	/** True when the profile has the host's id or, ignoring case, the host's name. */
	public static boolean isOwner(MinecraftServer server, GameProfile profile) {
		GameProfile host = server.method_3811();
		// Either a matching id or a matching name is enough, so Steve matches steve. A server with
		// no host profile owns nothing, and null ids or names on either side never match.
		return host != null && (host.getId() != null && host.getId().equals(profile.getId())
				|| host.getName() != null && host.getName().equalsIgnoreCase(profile.getName()));
	}
}
