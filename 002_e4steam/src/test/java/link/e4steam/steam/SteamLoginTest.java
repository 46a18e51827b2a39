/*
 * Starts a world host process and a Steam peer process for each server mode, then checks what both
 * print. The host publishes a world and prints every player it saw, the world's files and its
 * recorded identity lines. The peer sends a session byte and an optional "hello" line over the
 * bridge for each step, and prints the replies it gets. Each mode runs only once, lazily, and the
 * result is cached in static fields, so every test reads the same pair: index 0 is the host's
 * output and index 1 the peer's. The two processes coordinate only through marker files in the
 * host's directory: "ready", one numbered file per step, "legacy" and "done".
 */
package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNetworking;
import com.mojang.api.ProfileService;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.sun.net.httpserver.HttpServer;

import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import link.e4steam.E4steamClient;
import link.e4steam.Host;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3248;
import net.minecraft.class_5218;
import net.minecraft.class_635;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Steam peer logging in to a published world through the session bridge, on an online- and an offline-mode server. */
class SteamLoginTest {
	/**
	 * Both are parsed as 64-bit Steam IDs. PEER also feeds SteamMinecraftIdentity.legacyUuid in
	 * the host, so the legacy data files written there are named from it.
	 */
	private static final String HOST = "76561197960265729", PEER = "76561197960265730";
	/**
	 * Sent as the id in the peer's "hello" with session choice 1. Tests expect it as the profile
	 * id and in the data file names on the online world only.
	 */
	private static final UUID VERIFIED = UUID.fromString("0123abcd-0000-4000-8000-00000000000b");

	@TempDir
	static Path root;
	/**
	 * Null until first requested, then filled with one full host and peer run each.
	 */
	private static String[] online, offline;
	/**
	 * These are the expected offline UUIDs, computed by offline(...) below.
	 */
	private static final String BOB = offline("Bob").toString(), CARL = offline("Carl").toString();

	/** Online-mode world: Bob unverified, Bob verified, then a peer using the host's name. */
	private static String[] onlineWorld() throws Exception {
		// Each step reads "<session byte> <name> <id>". The lowercase "alice" is still expected to
		// be refused as the host's name, as checked further down.
		if (online == null) online = run(root.resolve("online"), "online", "0 Bob -", "1 Bob " + VERIFIED, "0 alice -");
		return online;
	}

	/** Offline-mode world: Carl verified, a second session while his legacy UUID is online, then a login left to time out. */
	private static String[] offlineWorld() throws Exception {
		// "await legacy" holds the peer until the host has listed a player under the peer's legacy
		// UUID. The last step, "0", sends only the session byte with no hello, so that login is
		// left to time out.
		if (offline == null) offline = run(root.resolve("offline"), "offline", "1 Carl " + VERIFIED, "await legacy", "0 Dave -", "0");
		return offline;
	}

	@Test
	void helloTakesThePeersSessionChoice() throws Exception {
		// Peer joins the reply lines of one step with " | ", so the match spans the end of step 1
		// and the start of step 2. Choice 0 gets success straight away, while choice 1 first gets
		// "encrypt".
		assertTrue(onlineWorld()[1].contains("login: success " + BOB + " Bob | join\nlogin: encrypt | "), onlineWorld()[1]);
		assertTrue(offlineWorld()[1].contains("login: encrypt | "), offlineWorld()[1]);
	}

	@Test
	void profileIsOfflineUnlessVerifiedOnAnOnlineServer() throws Exception {
		// After the peer answers "encrypt" with "key", the online world uses VERIFIED as the
		// profile id. The offline world below keeps Carl's offline UUID instead.
		assertTrue(onlineWorld()[1].contains("login: encrypt | success " + VERIFIED + " Bob | join\n"), onlineWorld()[1]);
		// The players come from a CopyOnWriteArraySet, which keeps insertion order, so unverified
		// Bob is printed before verified Bob.
		assertTrue(onlineWorld()[0].contains("player Bob " + BOB + " textures dGV4\nplayer Bob " + VERIFIED + " "), onlineWorld()[0]);
		assertTrue(offlineWorld()[1].contains("login: encrypt | success " + CARL + " Carl | join\n"), offlineWorld()[1]);
	}

	@Test
	void aPeerUsingTheHostsNameIsRefusedAndNeverJoins() throws Exception {
		assertTrue(onlineWorld()[1].contains("login: disconnect Use a different Minecraft account or name than the world host\n"), onlineWorld()[1]);
		assertFalse(onlineWorld()[0].contains("player alice"), onlineWorld()[0]);
	}

	@Test
	void aSecondSessionWhileTheLegacyUuidIsOnlineIsRefused() throws Exception {
		// This refusal depends on the "await legacy" step, which put a player named "Old" with the
		// peer's legacy UUID on the host's list.
		assertTrue(offlineWorld()[1].contains("login: disconnect This Steam player is already connected; disconnect the previous client first\n"),
				offlineWorld()[1]);
		assertFalse(offlineWorld()[0].contains("player Dave"), offlineWorld()[0]);
	}

	@Test
	void earlierDataMovesToTheIdInUseAndTheIdentityIsRecorded() throws Exception {
		// The three files written under the legacy UUID are expected to reappear under the id
		// actually used. The identity lines follow in sorted order, with a ".offline" key holding
		// the name.
		assertTrue(onlineWorld()[0].contains("file advancements/" + VERIFIED + ".json\nfile playerdata/" + VERIFIED + ".dat\nfile stats/"
				+ VERIFIED + ".json\n" + PEER + ".offline=Bob\n" + PEER + "=" + VERIFIED + "\n"), onlineWorld()[0]);
		assertTrue(offlineWorld()[0].contains("file advancements/" + CARL + ".json\nfile playerdata/" + CARL + ".dat\nfile stats/" + CARL
				+ ".json\n" + PEER + ".offline=Carl\n" + PEER + "=" + CARL + "\n"), offlineWorld()[0]);
	}

	@Test
	void steamPeersGet2400TicksToLogInAndOthers600() throws Exception {
		assertTrue(offlineWorld()[1].contains("login: disconnect Took too long to log in\n"), offlineWorld()[1]);
		// The plain count must be exactly 601, while the Steam count must fall between 2300 and
		// 2401. The Steam login began before the host's tick loop, so its first non-null tick may
		// come earlier in the loop's own count.
		assertTrue(offlineWorld()[0].matches("(?s).*timeouts plain 601 steam 2(3\\d\\d|40[01])\n.*"), offlineWorld()[0]);
	}

	@Test
	void skinsComeFromTheProfileServiceAndAFailedLookUpChangesNothing() throws Exception {
		// The textures come from the profile service's Bob.json. Carl has no file there, so he
		// keeps no textures.
		assertTrue(onlineWorld()[0].contains("player Bob " + VERIFIED + " textures dGV4\n"), onlineWorld()[0]);
		assertTrue(offlineWorld()[0].contains("player Carl " + CARL + " textures none\n"), offlineWorld()[0]);
	}

	@Test
	void aConnectionThatIsNoSteamPeerLogsInAsBefore() throws Exception {
		// Alice, the host's own name, logs in over plain TCP.
		assertTrue(offlineWorld()[0].contains("player Alice " + offline("Alice") + " textures none\n"), offlineWorld()[0]);
	}

	private static UUID offline(String name) {
		// Builds a name-based (MD5, type 3) UUID from "OfflinePlayer:" plus the name. For example,
		// offline("Bob") always yields the same UUID.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the host, then the peer with its steps; both outputs. */
	private static String[] run(Path root, String mode, String... steps) throws Exception {
		final Path game = Files.createDirectories(root.resolve("host"));
		// The mode is passed as the host's args[0]; STEAM_STANDIN_USER sets which Steam user the
		// process runs as.
		final Process host = Host.start(game, Map.of("STEAM_STANDIN_USER", HOST), HostWorld.class, mode);
		// If "ready" never appears, this returns after 30 s without failing, and the peer starts
		// anyway.
		awaitFile(game.resolve("ready"));
		// The host's game directory goes first, so Peer can wait for and create marker files
		// there.
		final String[] args = Stream.concat(Stream.of(game.toString()), Stream.of(steps)).toArray(String[]::new);
		final Host.Result peer = Host.finish(Host.start(Files.createDirectories(root.resolve("peer")),
				Map.of("STEAM_STANDIN_USER", PEER, "STEAM_STANDIN_NAME", "Bob"), Peer.class, args));
		final Host.Result world = Host.finish(host);
		assertEquals(0, peer.code(), peer.out());
		assertEquals(0, world.code(), world.out());
		return new String[] {world.out(), peer.out()};
	}

	private static void awaitFile(Path file) throws InterruptedException {
		// Polls at most 600 times at 50 ms intervals, giving up after about 30 s without throwing.
		for (int wait = 0; wait < 600 && !Files.exists(file); wait++) Thread.sleep(50);
	}

	/** The world host: Alice's world published with the Steam session, a profile service knowing Bob, the peer's legacy data. */
	public static final class HostWorld {
		public static void main(String[] args) throws Exception {
			final Path dir = Path.of("").toAbsolutePath(), profiles = Files.createDirectories(dir.resolve("profiles"));
			// Only the textures are expected to carry over, since the tests see Bob under VERIFIED
			// or his offline UUID and never under this id.
			Files.writeString(profiles.resolve("Bob.json"), "{\"id\": \"00000000000040008000000000000bbb\", \"name\": \"Bob\", "
					+ "\"properties\": [{\"name\": \"textures\", \"value\": \"dGV4\", \"signature\": \"c2ln\"}]}");
			// Port 0 lets the service take any free port, and the system property points the code
			// under test at it.
			final HttpServer service = ProfileService.start(profiles, 0);
			System.setProperty("e4steam.profileService", ProfileService.address(service));
			final class_310 client = new class_310(dir, "Alice");
			final class_1132 server = client.startServer("World");
			final boolean online = args[0].equals("online");
			server.method_3864(online);
			final Path world = server.method_27050(class_5218.field_24188);
			// Seeds the three data files that the identity test expects to be moved, each named
			// with the peer's legacy UUID.
			final UUID legacy = SteamMinecraftIdentity.legacyUuid(Long.parseLong(PEER));
			for (String data : new String[] {"playerdata/%s.dat", "stats/%s.json", "advancements/%s.json"})
				Files.writeString(Files.createDirectories(world.resolve(data.split("/")[0])).resolve(String.format(data.split("/")[1], legacy)), "data");
			final int port = SteamHostingTest.freePort();
			server.execute(() -> server.method_3763(class_1934.field_9215, false, port));
			// Waits until the server reports method_3860, a session exists and the Steam runtime
			// is available.
			SteamHostingTest.await(client, () -> server.method_3860() && E4steamClient.session != null && SteamRuntime.get().available());
			if (!online) {
				// In offline mode the host itself also connects over TCP, so Alice appears as a
				// player who is not a Steam peer.
				class_635.connect(client, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
				SteamHostingTest.await(client, () -> !server.method_3760().method_14571().isEmpty());
			}
			// A player leaves the list when its connection closes: note each one between ticks.
			final Set<class_3222> seen = new CopyOnWriteArraySet<>();
			// A server task is queued every 5 ms to copy the current player list. The thread is a
			// daemon, so it never keeps the process alive.
			final Thread watch = new Thread(() -> {
				while (true) {
					server.execute(() -> seen.addAll(server.method_3760().method_14571()));
					LockSupport.parkNanos(5_000_000L);
				}
			});
			watch.setDaemon(true);
			watch.start();
			Thread.sleep(500);
			Files.createFile(dir.resolve("ready"));
			if (!online) {
				awaitFile(dir.resolve("1"));
				// Adds a player named "Old" under the legacy UUID with a null second argument,
				// after the peer's step 1 has finished.
				server.execute(() -> server.method_3760().method_14570(new class_3222(new GameProfile(legacy, "Old"), null)));
				Files.createFile(dir.resolve("legacy"));
				// File "3" means the Dave login has ended, and the peer's last step is about to
				// send its session byte alone.
				awaitFile(dir.resolve("3"));
				final class_2535 steam = SteamHostingTest.await(client, () -> server.method_3787().connections().stream()
						.filter(c -> c.method_10758() && SteamMinecraftAuthentication.authenticatedPeer(c.method_10755()) != 0L).findFirst().orElse(null));
				// This plain connection sits on an EmbeddedChannel with no socket, so its login is
				// driven only by the manual ticks below.
				final class_2535 plain = new class_2535();
				new EmbeddedChannel(plain);
				plain.method_10763(new class_3248(server, plain));
				// Runs all 2500 ticks inside one server task, ticking the plain connection and
				// then the server each time. It records the first tick at which each connection's
				// method_10748 becomes non-null.
				server.execute(() -> {
					int plainAt = 0, steamAt = 0;
					for (int tick = 1; tick <= 2500; tick++) {
						plain.method_10754();
						server.method_3748(() -> false);
						if (plainAt == 0 && plain.method_10748() != null) plainAt = tick;
						if (steamAt == 0 && steam.method_10748() != null) steamAt = tick;
					}
					System.out.println("timeouts plain " + plainAt + " steam " + steamAt);
				});
			}
			// Waits for the peer to finish every step before printing, so the seen set is
			// complete.
			awaitFile(dir.resolve("done"));
			for (class_3222 player : seen) {
				final GameProfile profile = player.method_7334();
				System.out.println("player " + profile.getName() + " " + profile.getId() + " textures "
						+ profile.getProperties().get("textures").stream().map(Property::value).findFirst().orElse("none"));
			}
			try (Stream<Path> files = Files.walk(world)) {
				// The .properties files are excluded here and printed below as their sorted,
				// non-comment lines.
				files.filter(f -> Files.isRegularFile(f) && !f.toString().endsWith(".properties")).map(world::relativize).sorted()
						.forEach(f -> System.out.println("file " + f));
			}
			Files.readAllLines(world.resolve("e4steam/steam-identities.properties")).stream().filter(l -> !l.startsWith("#")).sorted()
					.forEach(System.out::println);
			service.stop(0);
			// Shuts down the profile service, then the server.
			client.stopServer();
		}
	}

	/** Steps: "await <host's file>", or "<session 0|1> [<name> <id|->]": a login through the bridge, then the host's file "<step>". */
	public static final class Peer {
		public static void main(String[] args) throws Exception {
			SteamAPI.init();
			final SteamNetworking steam = Host.bridge();
			final SteamID host = SteamID.createFromNativeHandle(Long.parseLong(HOST));
			final Path hostDir = Path.of(args[0]);
			for (int step = 1; step < args.length; step++) {
				final String[] login = args[step].split(" ");
				if (login[0].equals("await")) {
					awaitFile(hostDir.resolve(login[1]));
					continue;
				}
				// The first packet of every step is the single session-choice byte.
				Host.send(steam, host, new byte[] {(byte) Integer.parseInt(login[0])});
				// The hello line is sent only when a name and id follow, so the bare "0" step
				// sends nothing more.
				if (login.length > 1) Host.send(steam, host, ("hello " + login[1] + " " + login[2] + "\n").getBytes(StandardCharsets.UTF_8));
				final StringBuilder received = new StringBuilder();
				final ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
				// Each step listens for up to 30 s and then prints whatever it has received.
				for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
					final SteamID from = new SteamID();
					final int read = steam.readP2PPacket(from, buffer, 0);
					// An invalid sender means no packet was waiting.
					if (!from.isValid()) {
						Thread.sleep(5);
						continue;
					}
					// A zero-length packet ends the step.
					if (read == 0) break;
					final byte[] bytes = new byte[read];
					// The absolute get leaves the buffer's position unchanged, so the same buffer
					// can be reused for the next read.
					buffer.get(0, bytes);
					received.append(new String(bytes, StandardCharsets.UTF_8));
					// Answers only when "encrypt\n" is everything received so far, which happens
					// once, right after the hello.
					if (received.toString().equals("encrypt\n")) Host.send(steam, host, "key\n".getBytes(StandardCharsets.UTF_8));
					if (received.toString().endsWith("join\n")) {
						// Replies to "join" with an empty packet and stops reading.
						Host.send(steam, host, new byte[0]);
						break;
					}
				}
				System.out.println("login: " + received.toString().trim().replace("\n", " | "));
				// The numbered marker file tells the host which step has ended.
				Files.createFile(hostDir.resolve(Integer.toString(step)));
			}
			Files.createFile(hostDir.resolve("done"));
		}
	}
}
