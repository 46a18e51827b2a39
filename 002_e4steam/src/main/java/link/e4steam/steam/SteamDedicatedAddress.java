package link.e4steam.steam;

import java.util.Optional;

// TODO(Support screen, Steam address forms, status ping and address preview)
public final class SteamDedicatedAddress {
	private SteamDedicatedAddress() {}

	public static Optional<SteamDedicatedAddress> tryParse(String host) {return Optional.empty();}
}
