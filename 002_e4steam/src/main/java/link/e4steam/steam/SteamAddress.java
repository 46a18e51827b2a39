package link.e4steam.steam;

import java.util.Optional;

// TODO(Support screen, Steam address forms, status ping and address preview)
public final class SteamAddress {
	private SteamAddress() {}

	public static Optional<SteamAddress> tryParse(String host) {return Optional.empty();}
}
