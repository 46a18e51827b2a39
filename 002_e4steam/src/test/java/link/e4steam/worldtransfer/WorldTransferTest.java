/*
 * Launches separate processes for sender, receiver and helper roles, which share one Steam
 * directory through STEAM_STANDIN_DIR. Each test compares the lines a process prints with a "> "
 * prefix. The static helpers drive a client's current screen: until ticks the client until a
 * condition holds, press clicks a widget by label, labels reads WorldTransferScreen's private
 * field, and peers lists the peer buttons. The first test relays two peers into Publisher's world
 * so they count as participants, then Receiver accepts and opens the sent world. The second pairs
 * Sender's three offers with Decliner's decline, cancel and failure, and the third checks the exit
 * variant alone.
 */
package link.e4steam.worldtransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import link.e4steam.E4steamClient;
import link.e4steam.Host;
import link.e4steam.steam.SteamMinecraftAuthentication;
import link.e4steam.worldtransfer.TransferEngine.State;

import net.minecraft.class_1132;
import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5218;
import net.minecraft.client.gui.screens.MultiplayerOptionsScreen;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamID;
import com.mojang.authlib.GameProfile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldTransferTest {
	/**
	 * These ids are parsed with parseUnsignedLong wherever they are used.
	 */
	static final String ALICE = "76561197960265801", BOB = "76561197960265802", CAROL = "76561197960265803";
	@TempDir Path dir;

	/**
	 * Each process runs in a subfolder of the temp directory named after its player.
	 */
	private Process start(String user, String name, Class<?> main) throws Exception {
		return Host.start(Files.createDirectories(dir.resolve(name)), Map.of("STEAM_STANDIN_DIR", dir.resolve("steam").toString(),
				"STEAM_STANDIN_USER", user, "STEAM_STANDIN_NAME", name), main);
	}

	private static String finish(Process process) throws Exception {
		Host.Result result = Host.finish(process);
		assertEquals(0, result.code(), result.out());
		// The exit code must be 0. Only the "> " lines are kept, each followed by a newline, so
		// they match the text blocks exactly.
		return result.out().lines().filter(line -> line.startsWith("> ")).reduce("", (a, b) -> a + b + "\n");
	}

	@Test
	void senderListsItsSteamPeersAndSendsTheWorldThatTheReceiverInstallsAndOpens() throws Exception {
		Process sender = start(ALICE, "Alice", Publisher.class);
		// Waits up to 30 s for Publisher's "ready" file, or for it to exit, before the relaying
		// processes start.
		for (int wait = 0; wait < 600 && sender.isAlive() && !Files.exists(dir.resolve("Alice/ready")); wait++) Thread.sleep(50);
		// The Receiver and Carol's Peer both relay in, which gives Publisher the two relays it
		// waits for.
		Process receiver = start(BOB, "Bob", Receiver.class), peer = start(CAROL, "Carol", Peer.class);
		assertEquals("""
				> pages [Bob, Carol], arrows true/false, Refresh kept true
				> [Home, Bob, Transfer complete] after [SAVING, OFFERING, SENDING, COMPLETE], packing done true, sent true
				> back true IDLE
				""", finish(sender));
		// Peer sleeps for 60 s, so it is killed once the sender's output has been checked.
		peer.destroy();
		assertEquals("""
				> [Home, Alice, 76561197960265801, A friend offers you a world, A friend can send you a world here.]
				> after [LISTENING, VERIFYING], received true; opened Home (1) home from 76561197960265801, screen null
				""", finish(receiver));
	}

	@Test
	void declinedCancelledAndFailedTransfersEndOnBothSides() throws Exception {
		Process receiver = start(BOB, "Bob", Decliner.class), sender = start(ALICE, "Alice", Sender.class);
		assertEquals("""
				> [Home, Bob, Transfer cancelled, The transfer was cancelled.]
				> [Home, Bob, Transfer cancelled, The transfer was cancelled.]
				> [Home, Bob, Transfer failed, The transfer failed.]
				""", finish(sender));
		assertEquals("""
				> CANCELLED PEER_DECLINED
				> [Home, Alice, Transfer cancelled, The transfer was cancelled.]
				> [Home, Alice, Transfer failed, The transfer failed.]
				""", finish(receiver));
	}

	@Test
	void exitVariantRunsTheExitActionAndSendsOnlyWithParticipants() throws Exception {
		// No other process runs here, so there are no participants and no friends.
		assertEquals("> send enabled false, [Before you leave, you can send this world to a friend., No Steam friends are available.]\n> left true\n",
				finish(start(ALICE, "Alice", Exit.class)));
	}

	static class_310 client(String name) {
		return new class_310(Path.of("").toAbsolutePath(), name);
	}

	static void until(class_310 client, BooleanSupplier condition) throws InterruptedException {
		// Throws when tickUntil reports failure, and the message names the engine's state at that
		// moment.
		if (!client.tickUntil(condition, 20_000)) throw new AssertionError("timed out in " + view().state);
	}

	static TransferEngine.View view() {
		// Returns an empty View until an engine exists, so conditions can read the state early.
		return WorldTransferClient.engine() == null ? new TransferEngine.View() : WorldTransferClient.engine().view();
	}

	static void press(class_310 client, String label) {
		client.field_1755.click(client.field_1755.widget(label));
	}

	static void print(class_310 client) throws ReflectiveOperationException {
		System.out.println("> " + labels(client));
	}

	static Object labels(class_310 client) throws ReflectiveOperationException {
		// Reads the private labels field of the current screen by reflection.
		Field labels = WorldTransferScreen.class.getDeclaredField("labels");
		labels.setAccessible(true);
		return labels.get(client.field_1755);
	}

	static List<String> peers(class_310 client) {
		List<String> names = new ArrayList<>();
		// Skips the arrow, Refresh and Back buttons, so every remaining label is a peer.
		for (class_339 widget : client.field_1755.method_25396())
			if (!List.of("←", "→", "Refresh", "Back").contains(widget.method_25369().getString())) names.add(widget.method_25369().getString());
		return names;
	}

	public static final class Sender {
		public static void main(String[] args) throws Exception {
			class_310 client = client("Alice");
			class_1132 server = client.startServer("Home");
			Files.writeString(Path.of("saves/Home/level.txt"), "home");
			client.method_1507(new WorldTransferScreen(null, server, 0));
			// Waits until Bob is among the friends, so the offers have a target.
			until(client, () -> WorldTransferClient.friends().containsKey(Long.parseUnsignedLong(BOB)));
			// Round 0 is declined, round 1 is cancelled here, and round 2 is accepted but fails on
			// the receiver, matching Decliner's steps.
			for (int round = 0; round < 3; round++) {
				WorldTransferClient.send(server, Long.parseUnsignedLong(BOB));
				// Cancel is pressed only while the offer is pending, or the loop moves on if the
				// engine is already idle.
				until(client, () -> view().state == State.OFFERING || !WorldTransferClient.engine().busy());
				if (round == 1) press(client, "Cancel");
				until(client, () -> !WorldTransferClient.engine().busy());
				client.method_1574();
				print(client);
				press(client, "Back");
				// A fresh transfer screen is opened for the next round.
				client.method_1507(new WorldTransferScreen(null, server, 0));
			}
			client.stopServer();
		}
	}

	public static final class Decliner {
		public static void main(String[] args) throws Exception {
			class_310 client = client("Bob");
			// Making "saves" a plain file keeps the receiver from installing the accepted world,
			// which leads to FAILED.
			Files.writeString(Path.of("saves"), "not a folder");
			client.method_1507(new WorldTransferScreen(null, null, 0));
			until(client, () -> view().state == State.OFFERED);
			// Closing the screen while an offer is pending is expected to give CANCELLED with
			// PEER_DECLINED.
			client.field_1755.method_25419();
			System.out.println("> " + view().state + " " + view().error);
			client.method_1507(new WorldTransferScreen(null, null, 0));
			// The current offer is kept so the wait below can detect a new offer by identity.
			TransferEngine.Offer declined = view().offer;
			until(client, () -> view().offer != declined && view().state == State.CANCELLED);
			print(client);
			TransferEngine.Offer cancelled = view().offer;
			until(client, () -> view().offer != cancelled && view().state == State.OFFERED);
			press(client, "Accept");
			until(client, () -> view().state == State.FAILED);
			print(client);
		}
	}

	public static final class Exit {
		public static void main(String[] args) throws Exception {
			class_310 client = client("Alice");
			// Uses a one-element array so the lambda can record that the exit action ran.
			boolean[] left = {false};
			// Builds the exit variant of the screen, with the action that runs on leaving.
			client.method_1507(WorldTransferScreen.exit(null, client.startServer("Home"), () -> left[0] = true));
			until(client, () -> WorldTransferClient.engine() != null);
			System.out.println("> send enabled " + client.field_1755.widget("Send to a friend").field_22763 + ", " + labels(client));
			press(client, "Just leave");
			System.out.println("> left " + left[0]);
			client.stopServer();
		}
	}

	/** The sender: its world published to LAN and Steam; a low window lists one Steam peer a page. */
	public static final class Publisher {
		public static void main(String[] args) throws Exception {
			class_310 client = client("Alice");
			class_1132 server = client.startServer("Home");
			Files.writeString(Path.of("saves/Home/level.txt"), "home");
			client.method_1507(new MultiplayerOptionsScreen(null));
			int port;
			// Binds port 0 to find a free port, then closes it again before the LAN world uses it.
			// The "25565" box is replaced with that port.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			for (class_339 widget : client.field_1755.method_25396())
				if (widget instanceof class_342 box && box.method_1882().equals("25565")) box.method_1852(Integer.toString(port));
			press(client, "Start LAN World");
			until(client, () -> E4steamClient.session != null && server.method_3860());
			Thread.sleep(500);
			Files.createFile(Path.of("ready"));
			// The relays' logins are not this test's: each relayed connection joins as a player at once.
			List<class_2535> relays = new ArrayList<>();
			// Collects connections with a non-zero authenticated Steam peer, recomputed on each
			// tick, until exactly two are present.
			until(client, () -> {
				relays.clear();
				server.method_3787().connections().stream().filter(connection ->
						SteamMinecraftAuthentication.authenticatedPeer(connection.method_10755()) != 0L).forEach(relays::add);
				return relays.size() == 2;
			});
			for (class_2535 relay : relays)
				server.execute(() -> server.method_3760().method_14570(new class_3222(new GameProfile(UUID.randomUUID(), "P"), new class_3244(relay))));
			until(client, () -> WorldTransferClient.participants().size() == 2);
			// At this height the screen is expected to show one peer per page.
			client.height = 130;
			client.method_1507(new WorldTransferScreen(null, server, 0));
			until(client, () -> peers(client).size() == 1);
			// A TreeSet keeps the printed pages sorted whichever peer comes first.
			Set<String> pages = new TreeSet<>(peers(client));
			press(client, "→");
			String second = peers(client).get(0);
			pages.add(second);
			// Recorded on the second page, where the expected result is "true/false".
			String arrows = client.field_1755.widget("←").field_22763 + "/" + client.field_1755.widget("→").field_22763;
			press(client, "Refresh");
			System.out.println("> pages " + pages + ", arrows " + arrows + ", Refresh kept " + peers(client).equals(List.of(second)));
			// Returns to the first page if Bob is not on the second.
			if (!second.equals("Bob")) press(client, "←");
			press(client, "Bob");
			Set<State> states = new LinkedHashSet<>();
			// states.add returns false only for a state already seen, so the wait ends once
			// COMPLETE has been seen on two checks. The set keeps each distinct state in order.
			until(client, () -> !states.add(view().state) && view().state == State.COMPLETE);
			WorldTransferClient.PreparationProgress packed = WorldTransferClient.preparationProgress();
			// Packing counts as done when the "packing" stage reports done equal to a non-zero
			// total.
			System.out.println("> " + labels(client) + " after " + states + ", packing done " + (packed.stage.equals("packing")
					&& packed.done == packed.total && packed.total > 0) + ", sent " + (view().done == view().total && view().total > 0));
			press(client, "Back");
			System.out.println("> back " + (client.field_1755 == null) + " " + view().state);
			client.stopServer();
		}
	}

	/** The receiver, relayed into the sender's world as a Steam peer. */
	public static final class Receiver {
		public static void main(String[] args) throws Exception {
			class_310 client = client("Bob");
			// The existing Home folder is expected to make the received world install as "Home
			// (1)".
			Files.createDirectories(Path.of("saves/Home"));
			client.method_1507(new WorldTransferScreen(null, null, 0));
			until(client, () -> WorldTransferClient.engine() != null);
			// Relays Bob into the sender's world, so he becomes a participant who can receive the
			// offer.
			Peer.join();
			until(client, () -> view().state == State.OFFERED);
			print(client);
			press(client, "Accept");
			Set<State> states = new LinkedHashSet<>();
			long[] received = new long[2];
			// Records each state and the highest progress seen until method_1576 is non-null.
			// Progress counts as complete when done equals a non-zero total.
			until(client, () -> {
				if (client.method_1576() != null) return true;
				states.add(view().state);
				received[0] = Math.max(received[0], view().done);
				received[1] = Math.max(received[1], view().total);
				return false;
			});
			Path world = client.method_1576().method_27050(class_5218.field_24188).normalize();
			System.out.println("> after " + states + ", received " + (received[0] == received[1] && received[0] > 0) + "; opened "
					+ world.getFileName() + " " + Files.readString(world.resolve("level.txt")) + " from "
					+ Files.readString(world.resolve(TransferEngine.ORIGIN_FILE)) + ", screen " + client.field_1755);
			client.stopServer();
		}
	}

	/** Starts a relay into the sender's world over the session bridge (channel 0), as a Steam peer does. */
	public static final class Peer {
		public static void main(String[] args) throws Exception {
			join();
			Thread.sleep(60_000);
		}

		static void join() throws Exception {
			SteamAPI.init();
			// Sends the single byte 1 over the bridge to Alice's Steam id.
			Host.send(Host.bridge(), SteamID.createFromNativeHandle(Long.parseUnsignedLong(ALICE)), new byte[] {1});
		}
	}
}
