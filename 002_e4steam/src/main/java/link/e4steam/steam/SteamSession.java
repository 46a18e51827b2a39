/*
 * Runs the host side of a Steam-published world. startAsync starts a daemon thread that polls for
 * packets and routes them by sender, while Steam's callback thread decides whether session
 * requests are accepted. A peer's first one-byte packet creates a SteamConnectionBridge to the
 * local port, kept in relays until it closes; later packets go straight to that bridge.
 */
package link.e4steam.steam;

import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamNetworking;
import com.codedisaster.steamworks.SteamNetworkingCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import link.e4steam.E4steamClient;

/**
 * The Steam side of a published world: while running it accepts the Steam peers its access mode
 * allows and relays each to the local Minecraft port.
 */
public final class SteamSession implements SteamNetworkingCallback {
	private final int localPort;
	private final SteamAccessMode accessMode;
	private final String customAccessModeId;
	/**
	 * Keyed by peer SteamID64 and touched by the reading thread, the callback thread and bridges
	 * removing themselves, hence a concurrent map.
	 */
	private final Map<Long, SteamConnectionBridge> relays = new ConcurrentHashMap<>();
	private volatile boolean running;
	/**
	 * Null until run opens Steam; callbacks read it once into a local because it is set on another
	 * thread.
	 */
	private volatile SteamNetworking networking;

	public SteamSession(int localPort, SteamAccessMode accessMode, String customAccessModeId) {
		this.localPort = localPort;
		this.accessMode = accessMode;
		this.customAccessModeId = customAccessModeId;
	}

	public SteamAccessMode accessMode() {return this.accessMode;}

	public String customAccessModeId() {return this.customAccessModeId;}

	/** Opens Steam and reads the peers' packets on a daemon thread, so the caller never waits for Steam. */
	public void startAsync() {
		this.running = true;
		final Thread thread = new Thread(this::run, "Steam session " + this.localPort);
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops accepting peers and closes every relay. */
	public void stop() {
		this.running = false;
		this.relays.values().forEach(relay -> relay.close(true));
	}

	private void run() {
		if (!SteamRuntime.get().available()) {
			E4steamClient.LOGGER.warn("Steam is not available; the world is open to LAN only");
			return;
		}
		final SteamNetworking networking = new SteamNetworking(this, SteamNetworking.API.Client);
		this.networking = networking;
		// Grown, never shrunk, when a waiting packet is larger than 64 KiB.
		ByteBuffer buffer = ByteBuffer.allocateDirect(64 * 1024);
		try {
			while (this.running) {
				final int size = networking.isP2PPacketAvailable(SteamConnectionBridge.CHANNEL);
				if (size > buffer.capacity()) buffer = ByteBuffer.allocateDirect(size);
				// An empty packet reads as 0 bytes, like no packet at all; only a set sender tells them apart.
				final SteamID sender = new SteamID();
				final int read = networking.readP2PPacket(sender, buffer, SteamConnectionBridge.CHANNEL);
				if (!sender.isValid()) {
					// With no packet waiting, a 5 ms pause keeps the loop from spinning.
					Thread.sleep(5L);
					continue;
				}
				final byte[] data = new byte[read];
				buffer.get(0, data);
				this.received(SteamNativeHandle.getNativeHandle(sender), data);
			}
		} catch (SteamException | InterruptedException failure) {
			E4steamClient.LOGGER.warn("The Steam session for port {} failed", this.localPort, failure);
		} finally {
			// stop also clears running here, so once this thread has ended, session requests are
			// no longer accepted.
			this.stop();
			networking.dispose();
		}
	}

	/** A peer's first packet, one byte (1: it logs in with a Minecraft session), starts its relay. */
	private void received(long peer, byte[] data) {
		final SteamConnectionBridge relay = this.relays.get(peer);
		if (relay != null) {
			relay.fromPeer(data);
			return;
		}
		// Without a relay, a packet that is not exactly one byte, or that comes from a peer the
		// mode does not allow, is dropped; any first byte other than 1 means no Minecraft session.
		if (data.length != 1 || !this.allows(peer)) return;
		try {
			// remove(peer, closed) only drops the entry if it is still this bridge, so a closing
			// bridge cannot remove a newer relay for the same peer.
			final SteamConnectionBridge started = new SteamConnectionBridge(this.networking, peer, data[0] == 1,
					this.localPort, closed -> this.relays.remove(peer, closed));
			// Registering before start means a close during or right after start finds its own
			// entry to remove.
			this.relays.put(peer, started);
			started.start();
		} catch (IOException failure) {
			E4steamClient.LOGGER.warn("Cannot relay Steam peer {} to port {}", Long.toUnsignedString(peer), this.localPort, failure);
		}
	}

	/** FRIENDS allows the users on the local user's Steam friends list; LOCAL_ONLY allows no one. */
	private boolean allows(long peer) {
		// The friends list is read fresh from Steam on each call; a relay that already exists is
		// not checked again.
		return this.accessMode == SteamAccessMode.FRIENDS && SteamRuntime.get().friends().containsKey(peer);
	}

	/** A peer the access mode does not allow is refused: its session is closed and its waiting packets dropped. */
	@Override
	public void onP2PSessionRequest(SteamID remote) {
		final SteamNetworking networking = this.networking;
		if (!this.running || networking == null) return;
		final long peer = SteamNativeHandle.getNativeHandle(remote);
		if (this.allows(peer)) {
			networking.acceptP2PSessionWithUser(remote);
			return;
		}
		networking.closeP2PSessionWithUser(remote);
		E4steamClient.LOGGER.info("Refused Steam peer {}: {} access", Long.toUnsignedString(peer), this.accessMode);
	}

	/** A peer that Steam cannot reach loses its relay. */
	@Override
	public void onP2PSessionConnectFail(SteamID remote, SteamNetworking.P2PSessionError error) {
		final SteamConnectionBridge relay = this.relays.get(SteamNativeHandle.getNativeHandle(remote));
		if (relay != null) relay.close(false);
	}
}
