/*
 * Drives a single world transfer with a Steam friend as a state machine kept in view. Only tick,
 * the engine's own methods and tasks posted from other threads advance it. A sender goes through
 * prepare and offer, then streams the pack in DATA packets, a few per tick, once the friend's
 * ACCEPT arrives, and completes on the receiver's DONE. A receiver records an OFFER, opens a .part
 * file on accept and hashes every DATA packet as it writes it. It then hands the finished file to
 * a worker thread that checks and unpacks it. Either side can send END with a reason, which ends
 * the other side too.
 */
package link.e4steam.worldtransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import link.e4steam.E4steamClient;
import link.e4steam.steam.SteamRuntime;

import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamNetworking;
import com.codedisaster.steamworks.SteamNetworkingCallback;

/**
 * One world transfer at a time with a Steam friend, over P2P channel 1. The sender saves and packs
 * the world (SAVING), offers it (OFFERING) and sends it in chunks once the friend accepts (SENDING);
 * the receiver sees the offer (OFFERED), takes the data (LISTENING), checks its SHA-256 and unpacks
 * it into a new world folder (VERIFYING). Every packet starts with its type and the transfer id.
 * Runs on the client thread: Steam callbacks and workers post their results to the next tick.
 */
public final class TransferEngine {
	public enum State {IDLE, SAVING, OFFERING, OFFERED, LISTENING, SENDING, VERIFYING, COMPLETE, FAILED, CANCELLED}

	public static final class Offer {
		public final String id;
		public final String name;
		/** The Steam user the world came from: the friend who sent it here, else this user. */
		public final long origin;

		public Offer(String id, String name, long origin) {
			this.id = id;
			this.name = name;
			this.origin = origin;
		}
	}

	public static final class View {
		public State state = State.IDLE;
		public Offer offer;
		public long peer;
		public String error = "";
		public Path installed;
		/**
		 * done counts bytes sent or received and total is the pack size from the offer, so done /
		 * total gives progress.
		 */
		public long done;
		public long total;
	}

	static final int CHANNEL = 1;
	/** Written into a received world: the id of the friend who sent it. */
	static final String ORIGIN_FILE = "e4steam_origin.txt";
	/**
	 * Packet type bytes; each packet then carries the transfer id as writeUTF text before its
	 * body.
	 */
	private static final byte OFFER = 0, ACCEPT = 1, DATA = 2, DONE = 3, END = 4;
	private static final int CHUNK = 32 * 1024;
	private static final int CHUNKS_PER_TICK = 8;
	private static final long TIMEOUT_MILLIS = 30_000L;

	private final SteamNetworking network;
	private final Path work;
	private final Queue<Runnable> posted = new ConcurrentLinkedQueue<>();
	/**
	 * The 512 spare bytes leave room for the type byte and the id's length-prefixed text ahead of
	 * a full 32 KiB chunk; longer packets get a one-off buffer.
	 */
	private final ByteBuffer incoming = ByteBuffer.allocateDirect(CHUNK + 512);
	private final ByteBuffer outgoing = ByteBuffer.allocateDirect(CHUNK + 512);
	private View view = new View();
	private byte[] sha;
	private Path file;
	private InputStream reading;
	private OutputStream writing;
	private MessageDigest digest;
	private Path saves;
	/**
	 * Time of acceptance or of the last DATA packet; LISTENING fails after 30 s without one.
	 */
	private long lastData;

	/** work holds the packs and downloads. */
	TransferEngine(Path work) {
		this.work = work;
		network = new SteamNetworking(new SteamNetworkingCallback() {
			@Override
			public void onP2PSessionConnectFail(SteamID user, SteamNetworking.P2PSessionError error) {
				long peer = SteamNativeHandle.getNativeHandle(user);
				// Steam callbacks run on another thread, so the check against the current transfer
				// is posted to the next tick.
				post(() -> {
					if (busy() && view.peer == peer) finish(State.FAILED, "STEAM_DISCONNECTED");
				});
			}

			@Override
			public void onP2PSessionRequest(SteamID user) {
				// Requests from non-friends get no answer here.
				if (SteamRuntime.get().friends().containsKey(SteamNativeHandle.getNativeHandle(user)))
					network.acceptP2PSessionWithUser(user);
			}
		}, SteamNetworking.API.Client);
	}

	public View view() {return view;}

	public boolean busy() {
		return switch (view.state) {
			case SAVING, OFFERING, OFFERED, LISTENING, SENDING, VERIFYING -> true;
			default -> false;
		};
	}

	/** Declines a pending offer, or cancels the transfer on both sides. */
	public void cancel() {
		// Both reasons also become CANCELLED on the friend's side, in receive's END branch.
		if (view.state == State.OFFERED) end(State.CANCELLED, "PEER_DECLINED");
		else if (busy()) end(State.CANCELLED, "TRANSFER_CANCELLED");
	}

	/** Forgets a finished transfer. */
	public void clear() {
		if (!busy()) view = new View();
	}

	/** Runs on another thread's behalf at the next tick. */
	void post(Runnable task) {posted.add(task);}

	/** Sender: the transfer starts while the world is saved and packed. */
	void prepare(long peer, Offer offer) {
		// A fresh View drops any finished transfer's state.
		view = new View();
		view.state = State.SAVING;
		view.peer = peer;
		view.offer = offer;
	}

	/** Sender: offers the packed world, unless its transfer ended meanwhile (then false). */
	boolean offer(Offer offer, Path pack, long size, byte[] sha) {
		// view.offer is compared by reference, so only the Offer given to prepare matches; a
		// cancel or a new prepare in between makes this false.
		if (view.state != State.SAVING || view.offer != offer) return false;
		file = pack;
		view.total = size;
		// If the send fails, send has already set FAILED, and true is still returned.
		if (send(OFFER, out -> {
			out.writeUTF(offer.name);
			out.writeLong(offer.origin);
			out.writeLong(size);
			out.write(sha);
		})) view.state = State.OFFERING;
		return true;
	}

	/** Receiver: takes the offered world, to unpack into a new folder of saves. */
	void accept(Path saves) {
		if (view.state != State.OFFERED) return;
		try {
			Files.createDirectories(work);
			// Twice the size must be free, room for the download and the unpacked world at once: a
			// 500 MB offer needs 1 GB usable.
			if (Files.getFileStore(work).getUsableSpace() < 2 * view.total) {
				end(State.FAILED, "NOT_ENOUGH_SPACE");
				return;
			}
			digest = MessageDigest.getInstance("SHA-256");
			file = work.resolve(view.offer.id + ".part");
			writing = Files.newOutputStream(file);
		} catch (IOException | NoSuchAlgorithmException failure) {
			E4steamClient.LOGGER.warn("World transfer: cannot receive", failure);
			end(State.FAILED, "WORLD_INSTALL_FAILED");
			return;
		}
		this.saves = saves;
		lastData = System.currentTimeMillis();
		if (send(ACCEPT, out -> {})) view.state = State.LISTENING;
	}

	void fail(String error) {
		if (busy()) end(State.FAILED, error);
	}

	void tick() {
		// Posted tasks run first, so callback and worker results are applied before this tick's
		// packets.
		for (Runnable task; (task = posted.poll()) != null; ) task.run();
		try {
			while (true) {
				int size = network.isP2PPacketAvailable(CHANNEL);
				ByteBuffer into = size > incoming.capacity() ? ByteBuffer.allocateDirect(size) : incoming.clear();
				// Only a set sender tells an empty packet from none.
				SteamID from = new SteamID();
				byte[] packet = new byte[network.readP2PPacket(from, into, CHANNEL)];
				// An invalid sender means no packet was waiting, which ends the drain; an empty
				// packet from a valid sender is skipped.
				if (!from.isValid()) break;
				into.get(0, packet);
				if (packet.length > 0) receive(SteamNativeHandle.getNativeHandle(from), new DataInputStream(new ByteArrayInputStream(packet)));
			}
			if (view.state == State.SENDING) {
				byte[] chunk = new byte[CHUNK];
				// The sender sends no DONE of its own: after the last chunk it stays SENDING until
				// the receiver's DONE or END arrives.
				for (int i = 0; i < CHUNKS_PER_TICK && view.done < view.total; i++) {
					int read = reading.read(chunk);
					if (read < 0) throw new IOException("The pack ended early");
					// send copies chunk into the packet before the next read reuses it; a failed
					// send has already ended the transfer.
					if (!send(DATA, out -> out.write(chunk, 0, read))) return;
					view.done += read;
				}
			}
		} catch (IOException | SteamException failure) {
			E4steamClient.LOGGER.warn("World transfer failed", failure);
			fail("TRANSFER_FAILED");
		}
		if (view.state == State.LISTENING && System.currentTimeMillis() - lastData > TIMEOUT_MILLIS)
			end(State.FAILED, "TRANSFER_TIMEOUT");
	}

	private void receive(long from, DataInputStream in) throws IOException {
		byte type = in.readByte();
		String id = in.readUTF();
		if (type == OFFER) {
			Offer offer = new Offer(id, in.readUTF(), in.readLong());
			long total = in.readLong();
			byte[] checksum = in.readNBytes(32);
			// A busy side answers with END, addressed to the offering peer under the offer's own
			// id, so its current transfer is untouched.
			if (busy()) {
				send(from, id, END, out -> out.writeUTF("PEER_BUSY"));
				return;
			}
			view = new View();
			view.state = State.OFFERED;
			view.peer = from;
			view.offer = offer;
			view.total = total;
			sha = checksum;
			return;
		}
		// Every other type must come from the current peer with the current id during a transfer;
		// anything else is ignored.
		if (!busy() || view.peer != from || !view.offer.id.equals(id)) return;
		if (type == ACCEPT && view.state == State.OFFERING) {
			reading = Files.newInputStream(file);
			view.state = State.SENDING;
		} else if (type == DATA && view.state == State.LISTENING) {
			byte[] data = in.readAllBytes();
			writing.write(data);
			digest.update(data);
			view.done += data.length;
			lastData = System.currentTimeMillis();
			if (view.done >= view.total) verify();
		} else if (type == DONE && view.state == State.SENDING) {
			finish(State.COMPLETE, "");
		} else if (type == END) {
			String error = in.readUTF();
			// Only the two cancel reasons map to CANCELLED; PEER_BUSY and every failure reason
			// become FAILED.
			finish(error.equals("PEER_DECLINED") || error.equals("TRANSFER_CANCELLED") ? State.CANCELLED : State.FAILED, error);
		}
	}

	/** Receiver: checks the data on a worker and unpacks it into a free folder of saves. */
	private void verify() throws IOException {
		// Closing first writes the download out before the worker reads it; nulling writing keeps
		// finish from deleting it and leaves that to the worker's finally.
		writing.close();
		writing = null;
		view.state = State.VERIFYING;
		Offer offer = view.offer;
		long peer = view.peer;
		boolean intact = MessageDigest.isEqual(sha, digest.digest());
		Path download = file;
		Thread worker = new Thread(() -> {
			try {
				if (!intact) throw new IOException("The received world does not match its checksum");
				Path world = install(download, saves, offer.name);
				Files.writeString(world.resolve(ORIGIN_FILE), Long.toUnsignedString(peer));
				post(() -> {
					// If the transfer was cancelled or replaced while the worker ran, its result
					// is dropped.
					if (view.state != State.VERIFYING || view.offer != offer) return;
					send(DONE, out -> {});
					view.installed = world;
					finish(State.COMPLETE, "");
				});
			} catch (IOException failure) {
				E4steamClient.LOGGER.warn("World transfer: cannot install the world", failure);
				post(() -> {
					if (view.offer == offer) fail(intact ? "WORLD_INSTALL_FAILED" : "CHECKSUM_MISMATCH");
				});
			} finally {
				delete(download);
			}
		}, "World transfer install");
		worker.setDaemon(true);
		worker.start();
	}

	private static Path install(Path pack, Path saves, String name) throws IOException {
		// Characters other than letters, digits, space, parentheses, underscore and hyphen become
		// underscores, e.g. "My/World!" becomes "My_World_".
		String base = name.replaceAll("[^\\p{L}\\p{N} ()_-]", "_");
		Path world = saves.resolve(base);
		// A taken name gets a counter: "X", then "X (1)", then "X (2)".
		for (int i = 1; Files.exists(world); i++) world = saves.resolve(base + " (" + i + ")");
		Files.createDirectories(world);
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(pack))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				Path target = world.resolve(entry.getName()).normalize();
				// Normalizing first catches entries such as ../ that would resolve outside the new
				// world folder.
				if (!target.startsWith(world)) throw new IOException("Entry outside the world: " + entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					// Files.copy without options fails if the file exists, so an archive holding
					// the same entry twice aborts the install.
					Files.copy(zip, target);
				}
			}
		}
		return world;
	}

	/** Ends the transfer here and tells the friend why. */
	private void end(State state, String error) {
		// Sending first means that if the send fails, its FAILED result is then replaced by the
		// state asked for.
		send(END, out -> out.writeUTF(error));
		finish(state, error);
	}

	/** Ends the transfer here. The sender's pack stays for WorldTransferClient to remove; a download goes. */
	private void finish(State state, String error) {
		try {
			if (reading != null) reading.close();
			// An open writing stream means an unfinished download, which is removed; reading
			// belongs to the sender, and its pack is kept.
			if (writing != null) {
				writing.close();
				delete(file);
			}
		} catch (IOException failure) {
			E4steamClient.LOGGER.warn("World transfer: cannot close its files", failure);
		}
		reading = null;
		writing = null;
		view.state = state;
		view.error = error;
	}

	private static void delete(Path file) {
		try {
			Files.deleteIfExists(file);
		} catch (IOException failure) {
			E4steamClient.LOGGER.warn("World transfer: cannot remove " + file, failure);
		}
	}

	private interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	private boolean send(byte type, Body body) {
		// Addresses the current transfer's peer and id, so it is only called while view holds an
		// offer.
		return send(view.peer, view.offer.id, type, body);
	}

	/** Sends type, transfer id and body. A failed send ends the transfer: the friend is gone. */
	private boolean send(long peer, String id, byte type, Body body) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeByte(type);
			out.writeUTF(id);
			body.write(out);
		} catch (IOException impossible) {
			throw new UncheckedIOException(impossible);
		}
		ByteBuffer packet = bytes.size() > outgoing.capacity() ? ByteBuffer.allocateDirect(bytes.size()) : outgoing.clear();
		packet.put(bytes.toByteArray()).flip();
		try {
			if (network.sendP2PPacket(SteamID.createFromNativeHandle(peer), packet, SteamNetworking.P2PSend.Reliable, CHANNEL))
				return true;
		} catch (SteamException failure) {
			E4steamClient.LOGGER.warn("World transfer: cannot reach the friend", failure);
		}
		// Only a failure toward the current transfer's peer ends it; a failed PEER_BUSY reply to
		// another peer leaves the transfer alone.
		if (busy() && view.peer == peer) finish(State.FAILED, "STEAM_DISCONNECTED");
		return false;
	}
}
