/*
 * Relays one Steam peer's traffic over a loopback TCP socket to the local Minecraft port. The
 * constructor connects and registers the bridge in OPEN under the socket's local port. start then
 * runs a daemon thread that forwards what Minecraft writes to the peer, while fromPeer writes the
 * peer's packets into the socket. close runs once whichever side ends first: it unregisters, tells
 * the owner through closed, closes the socket and may send the peer an empty packet. at lets code
 * that sees Minecraft's side of a connection find the bridge behind it.
 */
package link.e4steam.steam;

import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamNetworking;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * One Steam peer's relay between its P2P packets on channel 0 and a loopback socket connected to the
 * local Minecraft port. An empty packet closes the relay, from either side.
 */
public final class SteamConnectionBridge {
	/** Per-connection packet logging (ConnectionDiagnosticsMixin), on with -De4steam.networkDiagnostics=true. */
	public static final boolean NETWORK_DIAGNOSTICS = Boolean.getBoolean("e4steam.networkDiagnostics");
	/**
	 * Data in both directions and the closing empty packet all use this one channel.
	 */
	static final int CHANNEL = 0;
	/** Open relays by their socket's local port, the port Minecraft sees the peer's connection come from. */
	private static final Map<Integer, SteamConnectionBridge> OPEN = new ConcurrentHashMap<>();

	private final SteamNetworking networking;
	private final SteamID peer;
	private final boolean minecraftSession;
	private final Socket socket;
	private final Consumer<SteamConnectionBridge> closed;
	private final AtomicBoolean open = new AtomicBoolean(true);

	/** Connects to the Minecraft port on the loopback address; closed is told once the relay ends. start() begins the relay. */
	SteamConnectionBridge(SteamNetworking networking, long peer, boolean minecraftSession, int minecraftPort,
			Consumer<SteamConnectionBridge> closed) throws IOException {
		this.networking = networking;
		this.peer = SteamID.createFromNativeHandle(peer);
		this.minecraftSession = minecraftSession;
		this.closed = closed;
		// The bridge is registered only after the connection succeeds, so a refused connection
		// throws and leaves nothing in OPEN. Nagle's algorithm is turned off so small game packets
		// go out without delay.
		this.socket = new Socket(InetAddress.getLoopbackAddress(), minecraftPort);
		this.socket.setTcpNoDelay(true);
		OPEN.put(this.socket.getLocalPort(), this);
	}

	void start() {
		// The peer's handle is printed unsigned, so a value with the top bit set does not appear
		// negative in the thread name.
		final Thread reader = new Thread(this::toPeer, "Steam bridge " + Long.toUnsignedString(this.peer()));
		reader.setDaemon(true);
		reader.start();
	}

	/** The open relay that Minecraft sees as this remote address, or null. */
	static SteamConnectionBridge at(SocketAddress remote) {
		// Minecraft sees a bridged player as coming from the loopback address and the bridge
		// socket's local port, which is the key in OPEN. Any non-loopback address returns null.
		return remote instanceof InetSocketAddress address && address.getAddress() != null
				&& address.getAddress().isLoopbackAddress() ? OPEN.get(address.getPort()) : null;
	}

	long peer() {return SteamNativeHandle.getNativeHandle(this.peer);}

	/** What the peer declared when it connected: it logs in with a Minecraft session. */
	boolean minecraftSession() {return this.minecraftSession;}

	/** A packet from the peer: bytes for Minecraft, or the empty packet that ends the relay. */
	void fromPeer(byte[] data) {
		if (data.length == 0) {
			this.close(false);
			return;
		}
		try {
			this.socket.getOutputStream().write(data);
		} catch (IOException failure) {
			// A failed write closes the relay and tells the peer, unlike the peer's own empty
			// packet above, which needs no reply.
			this.close(true);
		}
	}

	/** Sends what Minecraft writes to the peer until either side ends. */
	private void toPeer() {
		final byte[] bytes = new byte[16 * 1024];
		final ByteBuffer packet = ByteBuffer.allocateDirect(bytes.length);
		try (InputStream in = this.socket.getInputStream()) {
			// read returns -1 when the socket is closed from either end, which ends the loop. The
			// direct buffer is reused: clear, then put, then flip before each send.
			for (int read; (read = in.read(bytes)) > 0; ) {
				packet.clear();
				packet.put(bytes, 0, read).flip();
				if (!this.networking.sendP2PPacket(this.peer, packet, SteamNetworking.P2PSend.Reliable, CHANNEL)) break;
			}
		} catch (IOException | SteamException ended) {
			// The socket was closed or Steam could not send; either ends the relay.
		}
		// When close(false) ran first after the peer's empty packet, the socket closure ends the
		// loop and this call returns early. No empty packet is echoed back.
		this.close(true);
	}

	/** Closes the relay once; tellPeer sends the peer the empty packet that ends it. */
	void close(boolean tellPeer) {
		// The compare-and-set lets only the first of the competing calls, from the reader thread
		// and from fromPeer, do the closing.
		if (!this.open.compareAndSet(true, false)) return;
		// The two-argument remove drops the entry only if it still maps to this bridge, so a later
		// bridge that reuses the same local port stays registered.
		OPEN.remove(this.socket.getLocalPort(), this);
		this.closed.accept(this);
		try {
			this.socket.close();
		} catch (IOException ignored) {
			// Already closed.
		}
		if (!tellPeer) return;
		try {
			this.networking.sendP2PPacket(this.peer, ByteBuffer.allocateDirect(0), SteamNetworking.P2PSend.Reliable, CHANNEL);
		} catch (SteamException ignored) {
			// The peer is gone; nothing is left to tell.
		}
	}
}
