/*
 * Parses hosts of the form seventeen digits followed by .steam. It accepts the number only inside
 * the SteamID64 range the record comment gives for individual accounts.
 */
package link.e4steam.steam;

import java.util.Optional;

/**
 * A server list host naming a Steam user: {@code <SteamID64>.steam}, seventeen digits of a
 * public individual account (account id 1 to 2^32 - 1).
 */
public record SteamAddress(long steamId) {
	private static final long FIRST_USER = 76561197960265729L;
	/**
	 * LAST_USER minus FIRST_USER is 4294967294, which is 2^32 - 2, so the range covers exactly
	 * 2^32 - 1 ids.
	 */
	private static final long LAST_USER = 76561202255233023L;

	public static Optional<SteamAddress> tryParse(String host) {
		long id = steamId(host, ".steam");
		return id >= FIRST_USER && id <= LAST_USER ? Optional.of(new SteamAddress(id)) : Optional.empty();
	}

	/** The SteamID64 written as seventeen digits right before the suffix, else 0. */
	static long steamId(String host, String suffix) {
		String digits = host.endsWith(suffix) ? host.substring(0, host.length() - suffix.length()) : "";
		// Seventeen digits are at most 99999999999999999, which fits in a long, so parseLong
		// cannot overflow. The 0 returned for anything else is below FIRST_USER and is always
		// rejected.
		return digits.matches("[0-9]{17}") ? Long.parseLong(digits) : 0L;
	}
}
