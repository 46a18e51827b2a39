/*
 * Parses <name>.steam-friend server list hosts into the friend's persona name, or empty when the
 * suffix or the name rules fail.
 */
package link.e4steam.steam;

import java.util.Optional;

/**
 * A server list host naming a Steam friend by persona name: {@code <name>.steam-friend}, the name
 * being 1 to 32 printable ASCII characters that neither begin nor end with a space.
 */
public record SteamNamedAddress(String name) {
	public static Optional<SteamNamedAddress> tryParse(String host) {
		// 13 is the length of ".steam-friend"; a host without the suffix yields a name the pattern
		// cannot match, since it needs at least one character.
		String name = host.endsWith(".steam-friend") ? host.substring(0, host.length() - 13) : "";
		return name.matches("[!-~]([ -~]{0,30}[!-~])?") ? Optional.of(new SteamNamedAddress(name)) : Optional.empty();
	}
}
