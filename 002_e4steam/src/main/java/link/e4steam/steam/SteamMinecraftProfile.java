/*
 * Builds a copy of a login profile under another UUID, keeping its name and every property.
 */
package link.e4steam.steam;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.UUID;

/** The game profile a Steam peer logs in with. */
public final class SteamMinecraftProfile {
	private SteamMinecraftProfile() {}

	public static UUID profileId(GameProfile profile) {return profile.getId();}

	/** The profile under the id, with the same name and properties. */
	public static GameProfile bind(GameProfile profile, long peer, UUID id) {
		GameProfile bound = new GameProfile(id, profile.getName());
		// Each Property object is re-added under its own name, so the new profile shares them
		// rather than copying them.
		for (Property property : profile.getProperties().values()) bound.getProperties().put(property.name(), property);
		return bound;
	}
}
