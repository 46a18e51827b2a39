package link.e4steam.steam;

import java.net.SocketAddress;

// TODO(Steam hosting: the session bridge, peer mapping, diagnostics, client join)
public final class SteamRuntime {
	private static final SteamRuntime INSTANCE = new SteamRuntime();

	private SteamRuntime() {}

	public static SteamRuntime get() {return INSTANCE;}

	public void clientMinecraftJoined(SocketAddress remote) {}
}
