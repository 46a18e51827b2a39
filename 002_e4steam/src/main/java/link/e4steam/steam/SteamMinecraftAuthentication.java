package link.e4steam.steam;

import java.net.SocketAddress;

// TODO(Steam hosting: the session bridge, peer mapping, diagnostics, client join)
public final class SteamMinecraftAuthentication {
	private SteamMinecraftAuthentication() {}

	public static long authenticatedPeer(SocketAddress remote) {return 0L;}

	public static boolean usesMinecraftSession(SocketAddress remote) {return false;}

	public static boolean rejectUntrustedDedicatedIngress(SocketAddress remote) {return false;}
}
