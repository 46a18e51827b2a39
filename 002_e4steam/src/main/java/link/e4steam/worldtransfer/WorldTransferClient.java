/*
 * Drives the client side of world transfer from the per-tick hook. tick creates the TransferEngine
 * once a WorldTransferScreen is showing, ticks it, deletes the sent pack once the engine is no
 * longer busy, and opens a world the engine reports as installed. send first registers an Offer
 * with the engine. It then saves the world on the server's executor, zips it on a worker, and
 * hands the result back through engine.post. All state lives in static fields, and revision is
 * bumped for changes the engine's view does not carry, such as preparationError and housekeeping.
 */
package link.e4steam.worldtransfer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import link.e4steam.E4steamClient;
import link.e4steam.MinecraftUiCompat;
import link.e4steam.lan.LanPlayerConnection;
import link.e4steam.steam.SteamMinecraftAuthentication;
import link.e4steam.steam.SteamRuntime;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_5218;

/**
 * The client's side of world transfer: starts the engine once a WorldTransferScreen shows, saves and
 * packs the world to send, removes the sent pack, opens a received world and keeps the screen current.
 */
public final class WorldTransferClient {
	private WorldTransferClient() {}

	/** Saving and packing a world to send: stage names a progress.* text; total 0 while unknown. */
	public static final class PreparationProgress {
		public final String transfer;
		/**
		 * These fields are volatile because the packing task writes them while the screen reads
		 * them. Only pack, inside one task per transfer, writes done and total.
		 */
		public volatile String stage = "waitingSave";
		public volatile long done;
		public volatile long total;

		PreparationProgress(String transfer) {
			this.transfer = transfer;
		}
	}

	/**
	 * The result of pack: the zip's path, its size on disk, and the SHA-256 of the zip bytes as
	 * written.
	 */
	private record Packed(Path file, long size, byte[] sha) {}

	/**
	 * Assigned only in start and never set back to null here, so every other method treats null as
	 * "Steam not started yet".
	 */
	private static TransferEngine engine;
	/** Changes whenever the screen must be rebuilt for something other than the engine's state. */
	private static long revision;
	/**
	 * True from start until the cleanup thread's posted task clears it; the screen reads it
	 * through housekeeping().
	 */
	private static volatile boolean housekeeping;
	/**
	 * A code string that is empty when nothing failed. It is changed only through error, so every
	 * real change bumps revision.
	 */
	private static String preparationError = "";
	private static volatile PreparationProgress preparation;
	/** The pack of the world being sent, removed when its transfer ends. */
	private static Path pack;
	/**
	 * The last installed world that was tried, compared by reference with view.installed. Each
	 * installed path is attempted at most once, even when opening failed.
	 */
	private static Path opened;

	/** Runs after every client tick. */
	public static void tick(class_310 client) {
		// If start finds Steam unavailable, engine stays null and start runs again on every tick
		// while the screen is shown. error ignores the repeated code, so the screen is not rebuilt
		// each time.
		if (engine == null && client.field_1755 instanceof WorldTransferScreen) start();
		if (engine != null) {
			engine.tick();
			TransferEngine.View view = engine.view();
			// The pack is removed once the engine is idle again, whether the transfer finished or
			// failed. pack is cleared even when the delete fails, so the delete is not retried on
			// every tick.
			if (pack != null && !engine.busy()) {
				try {
					Files.deleteIfExists(pack);
				} catch (IOException failure) {
					E4steamClient.LOGGER.warn("World transfer: cannot remove the sent world's pack", failure);
					error("SOURCE_BACKUP_FAILED");
				}
				pack = null;
			}
			// Returning to IDLE clears any preparation error. Because error compares codes, quiet
			// ticks do not bump revision.
			if (view.state == TransferEngine.State.IDLE) error("");
			// The reference check against opened means a world that failed to open stays unopened
			// until the engine reports a different path object.
			if (view.state == TransferEngine.State.COMPLETE && view.installed != null && view.installed != opened)
				open(client, view.installed);
		}
		// advance runs after the engine has ticked, so the screen sees this tick's state.
		if (client.field_1755 instanceof WorldTransferScreen screen) screen.advance();
	}

	private static void start() {
		if (!SteamRuntime.get().available()) {
			error("STEAM_UNAVAILABLE");
			return;
		}
		Path work = work();
		engine = new TransferEngine(work);
		error("");
		revision++;
		// With no work folder there is nothing to clean, and housekeeping stays false.
		if (!Files.isDirectory(work)) return;
		// Packs and downloads that an earlier run left behind.
		List<Path> leftovers;
		// The listing is taken on the calling thread; only the deletes run in the background.
		try (Stream<Path> files = Files.list(work)) {
			leftovers = files.toList();
		} catch (IOException failure) {
			E4steamClient.LOGGER.warn("World transfer: cannot list " + work, failure);
			return;
		}
		// Set before the thread starts, so the screen never sees the gap between start and the
		// cleanup.
		housekeeping = true;
		Thread cleanup = new Thread(() -> {
			for (Path leftover : leftovers) {
				try {
					Files.deleteIfExists(leftover);
				} catch (IOException failure) {
					E4steamClient.LOGGER.warn("World transfer: cannot remove " + leftover, failure);
				}
			}
			// The flag is cleared and revision bumped through engine.post rather than directly
			// from the cleanup thread, because revision is a plain field.
			engine.post(() -> {
				housekeeping = false;
				revision++;
			});
		}, "World transfer cleanup");
		// A daemon thread does not keep the JVM running if the game exits during cleanup.
		cleanup.setDaemon(true);
		cleanup.start();
	}

	private static Path work() {
		// Both the leftover cleanup in start and pack use this folder under the game directory.
		return FabricLoader.getInstance().getGameDir().resolve("e4steam-transfer");
	}

	/**
	 * Bumping revision only on an actual change keeps repeated identical calls, such as error("")
	 * on every IDLE tick, from forcing a rebuild.
	 */
	private static void error(String code) {
		if (!preparationError.equals(code)) {
			preparationError = code;
			revision++;
		}
	}

	/** Opens a received world, unless one is open already. */
	private static void open(class_310 client, Path world) {
		// Recorded before trying, so a failed open is not retried for the same installed world.
		opened = world;
		try {
			// An integrated server that is already running is turned into an IOException and
			// reported as WORLD_OPEN_FAILED.
			if (client.method_1576() != null) throw new IOException("A world is open");
			client.startServer(world.getFileName().toString());
			// The engine is cleared only after startServer returned without throwing.
			engine.clear();
			if (client.field_1755 instanceof WorldTransferScreen) MinecraftUiCompat.setScreen(client, null);
		} catch (IOException failure) {
			E4steamClient.LOGGER.warn("World transfer: cannot open " + world, failure);
			error("WORLD_OPEN_FAILED");
		}
	}

	public static long revision() {return revision;}

	public static TransferEngine engine() {return engine;}

	/** The Steam peers playing in the client's published world, named as friends or players. */
	public static Map<Long, String> participants() {
		// Insertion order follows the server's player list.
		Map<Long, String> peers = new LinkedHashMap<>();
		class_310 client = class_310.method_1551();
		class_1132 server = client == null ? null : client.method_1576();
		if (server == null || !server.method_3860()) return peers;
		for (class_3222 player : server.method_3760().method_14571()) {
			// A player with no connection, or whose address maps to no authenticated Steam peer,
			// gives 0 and is left out. Names come from the friends list first, then from the
			// player's profile.
			long peer = player.field_13987 == null ? 0L
				: SteamMinecraftAuthentication.authenticatedPeer(LanPlayerConnection.remoteAddress(player.field_13987));
			if (peer != 0L) peers.put(peer, friends().getOrDefault(peer, player.method_7334().getName()));
		}
		return peers;
	}

	/** Steam friends by id, once the engine runs. */
	public static Map<Long, String> friends() {
		// Empty until start has created the engine.
		return engine == null ? Map.of() : SteamRuntime.get().friends();
	}

	public static boolean housekeeping() {return housekeeping;}

	/** Empty, or what kept the transfer from starting or finishing around the engine. */
	public static String preparationError() {return preparationError;}

	public static PreparationProgress preparationProgress() {return preparation;}

	public static boolean canSend(class_1132 server) {
		// Sending requires a started engine and a server whose method_3860 is true, the same check
		// participants uses for a published world.
		return engine != null && server.method_3860();
	}

	public static boolean canSendTo(class_1132 server, long peer) {
		// A peer qualifies only if it appears in friends(), which is empty before the engine
		// starts.
		return friends().containsKey(peer);
	}

	/** Saves the world on its server thread, packs it on a worker, then offers it to the friend. */
	public static void send(class_1132 server, long peer) {
		// Only one send runs at a time; a request while the engine is busy or missing is dropped.
		if (engine == null || engine.busy()) return;
		// normalize removes redundant segments, so getFileName yields the world folder's own name
		// for the Offer.
		Path world = server.method_27050(class_5218.field_24188).normalize();
		// The random id names both the transfer and the zip file in the work folder.
		PreparationProgress progress = new PreparationProgress(UUID.randomUUID().toString());
		TransferEngine.Offer offer = new TransferEngine.Offer(progress.transfer, world.getFileName().toString(), origin(world));
		// The offer is registered with the engine before saving starts. The later callback
		// compares against this same object.
		engine.prepare(peer, offer);
		preparation = progress;
		// Captured so the callbacks post to the engine that received the prepare call.
		TransferEngine target = engine;
		// method_39218 runs with the server as executor, then pack runs on the common pool. A
		// failure in either stage reaches whenComplete as failure, with packed null.
		CompletableFuture.supplyAsync(() -> server.method_39218(true, true, true), server)
			.thenApplyAsync(saved -> pack(saved, world, progress))
			.whenComplete((packed, failure) -> target.post(() -> {
				if (failure != null) {
					E4steamClient.LOGGER.warn("World transfer: cannot save the world", failure);
					// The engine fails only if it still holds this exact offer, so a transfer
					// already cancelled or replaced is left alone.
					if (target.view().offer == offer) target.fail("WORLD_SAVE_FAILED");
				} else if (target.offer(offer, packed.file, packed.size, packed.sha)) {
					pack = packed.file;
				} else {
					packed.file.toFile().delete();
				}
			}));
	}

	/** The friend the world came from, else this user. */
	private static long origin(Path world) {
		try {
			// The ORIGIN_FILE inside the world is read as an unsigned decimal id, so a world that
			// was received keeps its sender as origin. A missing or unparsable file falls back to
			// the local user.
			return Long.parseUnsignedLong(Files.readString(world.resolve(TransferEngine.ORIGIN_FILE)).trim());
		} catch (IOException | NumberFormatException absent) {
			return SteamRuntime.get().localUser();
		}
	}

	/** A zip of the world folder in the work folder, with its SHA-256. */
	private static Packed pack(boolean saved, Path world, PreparationProgress progress) {
		try {
			// A save that reports false is handled like an I/O failure.
			if (!saved) throw new IOException("The world was not saved");
			List<Path> files;
			try (Stream<Path> walk = Files.walk(world)) {
				// Only regular files are packed, so empty directories are not recorded in the zip.
				files = walk.filter(Files::isRegularFile).toList();
			}
			// The total is summed before packing, so the bar has a fixed end. For example, files
			// of 3 and 5 bytes give total 8, and done reaches 3 and then 8 as each copy returns
			// its byte count.
			for (Path file : files) progress.total += Files.size(file);
			progress.stage = "packing";
			// The zip is named after the transfer id inside the work folder, which start clears on
			// a later run.
			Path file = Files.createDirectories(work()).resolve(progress.transfer + ".zip");
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			// The digest sits under the zip stream and sees the compressed bytes exactly as
			// written to disk. The hash therefore covers the same file whose size is read after
			// close.
			try (ZipOutputStream zip = new ZipOutputStream(new DigestOutputStream(Files.newOutputStream(file), sha))) {
				for (Path each : files) {
					// Entry names always use forward slashes, so a relative path region\r.0.0.mca
					// on Windows becomes region/r.0.0.mca.
					zip.putNextEntry(new ZipEntry(world.relativize(each).toString().replace('\\', '/')));
					progress.done += Files.copy(each, zip);
					zip.closeEntry();
				}
			}
			return new Packed(file, Files.size(file), sha.digest());
		} catch (IOException failure) {
			// The unchecked wrapper completes the future exceptionally, which send reports as
			// WORLD_SAVE_FAILED.
			throw new UncheckedIOException(failure);
		} catch (NoSuchAlgorithmException failure) {
			throw new IllegalStateException(failure);
		}
	}

	public static void acceptIncoming() {
		// An accepted world is installed under the game directory's saves folder.
		if (engine != null) engine.accept(FabricLoader.getInstance().getGameDir().resolve("saves"));
	}
}
