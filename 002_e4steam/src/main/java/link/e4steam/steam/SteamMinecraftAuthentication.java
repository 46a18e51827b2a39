/*
 * Answers, for a connection's remote address, whether a Steam relay stands behind it and which
 * peer it carries, by looking the address up in SteamConnectionBridge; every method gives its
 * negative answer when no relay matches.
 */
package link.e4steam.steam;

import java.net.SocketAddress;

/** What the server knows of a connection by its remote address: whether it came through a Steam relay, and from whom. */
public final class SteamMinecraftAuthentication {
	private SteamMinecraftAuthentication() {}

	/** The SteamID64 of the peer whose open relay Minecraft sees as this address; 0 for any other address. */
	public static long authenticatedPeer(SocketAddress remote) {
		// A null result means no open relay is known for this address.
		final SteamConnectionBridge relay = SteamConnectionBridge.at(remote);
		return relay == null ? 0L : relay.peer();
	}

	/** What the relay's peer declared when it connected; false for any other address. */
	public static boolean usesMinecraftSession(SocketAddress remote) {
		final SteamConnectionBridge relay = SteamConnectionBridge.at(remote);
		return relay != null && relay.minecraftSession();
	}

	/** This host is no dedicated server, so no connection is turned away here. */
	public static boolean rejectUntrustedDedicatedIngress(SocketAddress remote) {return false;}
}
