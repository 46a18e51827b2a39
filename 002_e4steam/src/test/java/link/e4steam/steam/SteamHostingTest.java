/*
 * Starts a hosting child JVM that publishes a LAN world with diagnostics on and writes a "ready"
 * file. Once the file appears, or the wait ends, a stranger peer and then a friend peer speak to
 * it over the P2P bridge. Finally a separate client JVM joins its own LAN world. All outputs are
 * collected in BeforeAll, and each test searches them for printed markers. The host also prints
 * how relayed and direct connections look, switches access modes through the LAN screen and
 * unpublishes, printing the session after each step.
 */
package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNetworking;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import link.e4steam.E4steamClient;
import link.e4steam.Host;
import link.e4steam.lan.LanSettings;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_2535;
import net.minecraft.class_2827;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_635;
import net.minecraft.client.gui.screens.MultiplayerOptionsScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A host publishing its world (diagnostics on) with a stranger and a friend on the same Steam; then a client joining a LAN world. */
class SteamHostingTest {
	private static final String HOST = "76561197960265729", FRIEND = "76561197960265730", STRANGER = "76561197960265731";
	private static String host, friend, join;

	@BeforeAll
	static void run(@TempDir Path root) throws Exception {
		final Path game = Files.createDirectories(root.resolve("host"));
		// JAVA_TOOL_OPTIONS enables diagnostics for the host only. The join run lacks it, which
		// the diagnostics test checks.
		final Process hosting = Host.start(game, Map.of("STEAM_STANDIN_USER", HOST,
				"JAVA_TOOL_OPTIONS", "-De4steam.networkDiagnostics=true"), HostWorld.class);
		// The output is read on another thread so the host keeps running while the peers start.
		final CompletableFuture<String> hosted = CompletableFuture.supplyAsync(() -> out(() -> Host.finish(hosting)));
		// Polls up to 600 times every 50 ms, ending early if the host exits.
		for (int wait = 0; wait < 600 && hosting.isAlive() && !Files.exists(game.resolve("ready")); wait++) Thread.sleep(50);
		// The stranger runs first; only its exit code is checked.
		peer(root, STRANGER, "Mallory");
		friend = peer(root, FRIEND, "Bob");
		// The host must finish within 90 seconds, after both peers have ended.
		host = hosted.get(90, TimeUnit.SECONDS);
		join = out(() -> Host.run(Files.createDirectories(root.resolve("join")), ClientJoin.class));
	}

	@Test
	void sessionRelaysAFriendRefusesOthersAndFollowsTheLanListener() {
		assertTrue(host.contains("mode FRIENDS"), host);
		assertTrue(host.contains("Refused Steam peer " + STRANGER + ": FRIENDS access"), host);
		assertFalse(host.contains("Refused Steam peer " + FRIEND), host);
		// The friend peer must print the text it received, then see the zero-length packet that
		// marks the relay closing.
		assertTrue(friend.contains("received encrypt, then the relay closed"), friend);
		for (String step : List.of("same mode kept true", "LAN only null", "restarted true", "unpublished null"))
			assertTrue(host.contains(step), host);
	}

	@Test
	void relayedAddressMapsToItsPeerAndWhatItDeclared() {
		assertTrue(host.contains("relay: peer " + FRIEND + " session true encrypted false"), host);
		// The direct loopback join has peer 0 and no Minecraft session, but it is encrypted.
		assertTrue(host.contains("direct: peer 0 session false encrypted true"), host);
	}

	@Test
	void tickCountsThePlayersThatAreNoSteamPeers() {
		assertTrue(host.contains("non-Steam players 1"), host);
	}

	@Test
	void diagnosticsLogCappedLinesAndASummaryWithTheBridgePort() {
		final Matcher relay = Pattern.compile("relay: .* port (\\d+)").matcher(host);
		assertTrue(relay.find(), host);
		assertTrue(Pattern.compile("\\[E4NET-MC] connection=\\w+ bridgePort=" + relay.group(1) + " ").matcher(host).find(), host);
		final Map<String, Long> packets = host.lines().filter(line -> line.contains("[E4NET-PACKET]"))
				.collect(Collectors.groupingBy(line -> line.replaceAll(".*connection=(\\w+).*", "$1"), Collectors.counting()));
		// Per connection at most 16 packet lines are logged, even though 20 packets were sent on
		// the direct one.
		assertEquals(16L, packets.values().stream().mapToLong(Long::longValue).max().orElse(0L), host);
		// Exactly four error lines must appear in the host's output.
		assertEquals(4L, host.lines().filter(line -> line.contains("[E4NET-ERROR]")).count(), host);
		assertFalse(join.contains("[E4NET"), join);
	}

	@Test
	void clientJoinReportsTheConnectionAddressToSteam() {
		final Matcher reported = Pattern.compile("reported (\\S+) connection (\\S+)").matcher(join);
		assertTrue(reported.find(), join);
		// The address reported to Steam must equal the connection's remote address.
		assertEquals(reported.group(2), reported.group(1));
		assertTrue(reported.group(1).contains("127.0.0.1:"), join);
	}

	/**
	 * Wraps checked exceptions so the call can run inside supplyAsync, and asserts exit code 0.
	 */
	private static String out(Callable<Host.Result> run) {
		try {
			final Host.Result result = run.call();
			assertEquals(0, result.code(), result.out());
			return result.out();
		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
	}

	private static String peer(Path root, String id, String name) throws Exception {
		final Path dir = Files.createDirectories(root.resolve(name));
		return out(() -> Host.finish(Host.start(dir, Map.of("STEAM_STANDIN_USER", id, "STEAM_STANDIN_NAME", name), Peer.class, HOST, name)));
	}

	/**
	 * Ticks for up to 30 s until found returns something that is neither null nor Boolean.FALSE,
	 * so it serves both conditions and lookups. The value is held in an array because the lambda
	 * cannot assign a local.
	 */
	static <T> T await(class_310 client, Supplier<T> found) throws InterruptedException {
		final Object[] value = new Object[1];
		if (!client.tickUntil(() -> (value[0] = found.get()) != null && !Boolean.FALSE.equals(value[0]), 30_000))
			throw new IllegalStateException("Timed out");
		@SuppressWarnings("unchecked") final T result = (T) value[0];
		return result;
	}

	static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Logs the client in to the server over TCP and waits until the join reached Steam. */
	static class_2535 join(class_310 client, int port) throws InterruptedException {
		final class_2535 connection = class_635.connect(client, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		// Returns only after SteamRuntime reports a joined address.
		await(client, () -> SteamRuntime.get().joinedAddress());
		return connection;
	}

	static class_437 lanScreen(class_310 client) {
		client.method_1507(new MultiplayerOptionsScreen(null));
		return client.field_1755;
	}

	static void apply(class_310 client, boolean otherMode) throws InterruptedException {
		final class_437 lan = lanScreen(client);
		// With otherMode, the first widget labelled Access is clicked, which toggles the mode
		// before Apply.
		if (otherMode) lan.click(lan.method_25396().stream()
				.filter(widget -> widget.method_25369().getString().startsWith("Access")).findFirst().orElseThrow());
		lan.click(lan.widget("Apply"));
		await(client, () -> client.field_1755 == null);
	}

	static String describe(class_2535 connection) {
		return "peer " + SteamMinecraftAuthentication.authenticatedPeer(connection.method_10755())
				+ " session " + SteamMinecraftAuthentication.usesMinecraftSession(connection.method_10755())
				+ " encrypted " + MinecraftConnectionEncryption.isEncrypted(connection)
				+ " port " + ((InetSocketAddress) connection.method_10755()).getPort();
	}

	public static final class HostWorld {
		public static void main(String[] args) throws Exception {
			final Path dir = Path.of("").toAbsolutePath();
			final class_310 client = new class_310(dir, "Alice");
			final class_1132 server = client.startServer("World");
			final int port = freePort();
			final class_437 lan = lanScreen(client);
			// Finds the port box by its default 25565 and replaces the value with a free port.
			lan.method_25396().stream().filter(widget -> widget instanceof class_342 box && box.method_1882().equals("25565"))
					.forEach(box -> ((class_342) box).method_1852(Integer.toString(port)));
			lan.click(lan.widget("Start LAN World"));
			await(client, () -> server.method_3860() && E4steamClient.session != null && SteamRuntime.get().available());
			final SteamSession first = E4steamClient.session;
			System.out.println("mode " + first.accessMode());
			Thread.sleep(500);
			Files.createFile(dir.resolve("ready"));

			// The first server connection with an authenticated Steam peer is the relay from the
			// friend peer.
			final class_2535 relay = await(client, () -> server.method_3787().connections().stream()
					.filter(connection -> SteamMinecraftAuthentication.authenticatedPeer(connection.method_10755()) != 0L)
					.findFirst().orElse(null));
			System.out.println("relay: " + describe(relay));
			final class_2535 direct = join(client, port);
			// The direct join's server-side connection is taken from the first player in the list.
			System.out.println("direct: " + describe(server.method_3760().method_14571().get(0).field_13987.field_14127));
			for (int packet = 0; packet < 20; packet++) direct.method_10743(new class_2827());
			// A raw socket writes six bogus lines, then reads until the server closes or 5 s pass.
			try (Socket raw = new Socket(InetAddress.getLoopbackAddress(), port)) {
				raw.setSoTimeout(5000);
				raw.getOutputStream().write("bogus\n".repeat(6).getBytes(StandardCharsets.UTF_8));
				raw.getInputStream().readAllBytes();
			}
			// Adds a player on the relayed connection. After the pause, the private
			// nonSteamPlayers count is read by reflection and must be 1.
			server.execute(() -> server.method_3760().method_14570(new class_3222(new GameProfile(UUID.randomUUID(), "Bob"), new class_3244(relay))));
			Thread.sleep(500);
			final Field count = LanSettings.class.getDeclaredField("nonSteamPlayers");
			count.setAccessible(true);
			System.out.println("non-Steam players " + count.getInt(null));

			// apply(false) must keep the session. The first toggle switches to LAN only and the
			// session becomes null; the second makes a new session.
			apply(client, false);
			System.out.println("same mode kept " + (E4steamClient.session == first));
			apply(client, true);
			System.out.println("LAN only " + E4steamClient.session);
			apply(client, true);
			System.out.println("restarted " + (E4steamClient.session != null && E4steamClient.session != first));
			server.execute(server::unpublishServer);
			await(client, () -> !server.method_3860());
			System.out.println("unpublished " + E4steamClient.session);
			client.stopServer();
		}
	}

	/** A peer on the session bridge wire; a stranger never signs in to Steam, so it is on nobody's friends list. */
	public static final class Peer {
		public static void main(String[] args) throws Exception {
			// The stranger is chosen by its name argument and never calls SteamAPI.init.
			final boolean friend = !args[1].equals("Mallory");
			if (friend) SteamAPI.init();
			final SteamNetworking steam = Host.bridge();
			final SteamID host = SteamID.createFromNativeHandle(Long.parseLong(args[0]));
			// Sends a single byte 1, then a text line naming the peer.
			for (byte[] packet : List.of(new byte[] {1}, ("hello " + args[1] + " -\n").getBytes(StandardCharsets.UTF_8)))
				Host.send(steam, host, packet);
			// The stranger exits after sending and waits for nothing.
			if (!friend) return;
			final ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
			final StringBuilder received = new StringBuilder();
			for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
				final SteamID from = new SteamID();
				// An invalid sender means no packet was waiting, so the loop sleeps 5 ms and polls
				// again.
				final int read = steam.readP2PPacket(from, buffer, 0);
				if (!from.isValid()) {
					Thread.sleep(5);
					continue;
				}
				// A zero-length packet means the relay closed; the text gathered so far is
				// printed.
				if (read == 0) {
					System.out.println("received " + received.toString().trim() + ", then the relay closed");
					return;
				}
				final byte[] bytes = new byte[read];
				// The absolute get copies the read bytes from the buffer's start without moving
				// its position.
				buffer.get(0, bytes);
				received.append(new String(bytes, StandardCharsets.UTF_8));
			}
			// Fails if the relay stays open for 60 s.
			throw new IllegalStateException("The relay stayed open after: " + received);
		}
	}

	public static final class ClientJoin {
		public static void main(String[] args) throws Exception {
			final class_310 client = new class_310(Path.of("").toAbsolutePath(), "Alice");
			final class_1132 server = client.startServer("World");
			final int port = freePort();
			// Publishes the world directly with method_3763 on the server thread, without the LAN
			// screen.
			server.execute(() -> server.method_3763(class_1934.field_9215, false, port));
			await(client, server::method_3860);
			final class_2535 connection = join(client, port);
			// Prints the address SteamRuntime recorded beside the connection's remote address for
			// the join test to compare.
			System.out.println("reported " + SteamRuntime.get().joinedAddress() + " connection " + connection.method_10755());
			client.stopServer();
		}
	}
}
