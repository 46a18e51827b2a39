package link.e4steam.steam;

import java.util.Optional;

// TODO(Support screen, Steam address forms, status ping and address preview)
public final class SteamNamedAddress {
	private SteamNamedAddress() {}

	public static Optional<SteamNamedAddress> tryParse(String host) {return Optional.empty();}
}
