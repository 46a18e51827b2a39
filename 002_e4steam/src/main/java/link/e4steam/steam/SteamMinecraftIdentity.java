/*
 * Derives the UUID a Steam peer played under before its profile was bound, and keeps, for the
 * running process, the id each peer's accepted login uses in a map shared across threads.
 */
package link.e4steam.steam;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The ids a Steam peer plays under. */
public final class SteamMinecraftIdentity {
	/** Peer SteamID64 to the id its last accepted login uses, in this run. */
	private static final Map<Long, UUID> VERIFIED = new ConcurrentHashMap<>();

	private SteamMinecraftIdentity() {}

	public static String profileName(GameProfile profile) {return profile.getName();}

	/**
	 * The id a peer played under before its profile was bound: the name-based UUID of
	 * "SteamPlayer:" followed by the peer's SteamID64 in decimal.
	 */
	public static UUID legacyUuid(long peer) {
		// Unsigned formatting prints the SteamID64 as its plain decimal digits even when the top
		// bit is set, e.g. peer -1 becomes 18446744073709551615.
		return UUID.nameUUIDFromBytes(("SteamPlayer:" + Long.toUnsignedString(peer)).getBytes(StandardCharsets.UTF_8));
	}

	/** Records the id the peer's accepted login uses. */
	public static void verified(long peer, UUID id) {VERIFIED.put(peer, id);}
}
