/*
 * Recognises server list hosts of the form <SteamID64>.steam-server that name a public game server
 * account, giving the parsed id or empty for any other host.
 */
package link.e4steam.steam;

import java.util.Optional;

/**
 * A server list host naming a dedicated server reached over Steam: {@code <SteamID64>.steam-server},
 * seventeen digits of a public game server account (persistent or anonymous) with a non-zero
 * account id.
 */
public record SteamDedicatedAddress(long steamId) {
	public static Optional<SteamDedicatedAddress> tryParse(String host) {
		long id = SteamAddress.steamId(host, ".steam-server");
		// The top twelve bits hold the universe (1, public) and the account type (3 or 4).
		long kind = id >>> 52;
		// The low 32 bits are the account id, and zero there is rejected even when the top bits
		// match.
		return (kind == 0x13 || kind == 0x14) && (id & 0xFFFFFFFFL) != 0L
				? Optional.of(new SteamDedicatedAddress(id)) : Optional.empty();
	}
}
