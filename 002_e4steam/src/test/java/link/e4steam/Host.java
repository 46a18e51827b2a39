/*
 * A test helper that runs a main class through the Fabric launcher in a separate headless JVM. The
 * child gets the test classpath, runs in a given game folder, and its merged stdout and stderr are
 * returned with its exit code. It can also build a Steamworks P2P handle and send single reliable
 * packets, so a test process can act as a remote Steam peer.
 */
package link.e4steam;

import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNetworking;
import com.codedisaster.steamworks.SteamNetworkingCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts a main class through the launcher in a child JVM, as the host starts the mod. */
public final class Host {
	public record Result(int code, String out) {}

	private Host() {}

	/** Starts main in game folder dir; env adds variables such as the Steam stand-in's. */
	public static Process start(Path dir, Map<String, String> env, Class<?> main, String... args) throws IOException {
		// Uses surefire.test.class.path when that property is set, otherwise java.class.path.
		final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"net.fabricmc.loader.launch.Launcher", main.getName()));
		command.addAll(List.of(args));
		final ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		// Every child shares the "steam" folder beside its game folder. env is applied afterwards,
		// so a caller can override this variable.
		builder.environment().put("STEAM_STANDIN_DIR", dir.resolveSibling("steam").toString());
		builder.environment().putAll(env);
		return builder.start();
	}

	public static Result finish(Process process) throws IOException, InterruptedException {
		// Output is read to the end before waitFor, so a child that fills its pipe cannot block
		// while the parent waits.
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(process.waitFor(), out);
	}

	public static Result run(Path dir, Class<?> main, String... args) throws IOException, InterruptedException {
		return finish(start(dir, Map.of(), main, args));
	}

	/** A Steam peer's P2P handle, as a test peer speaks the session bridge wire with it. */
	public static SteamNetworking bridge() {
		// Both callbacks ignore their events; callers use the handle only to send and read
		// packets.
		return new SteamNetworking(new SteamNetworkingCallback() {
			@Override
			public void onP2PSessionConnectFail(SteamID peer, SteamNetworking.P2PSessionError error) {}

			@Override
			public void onP2PSessionRequest(SteamID peer) {}
		}, SteamNetworking.API.Client);
	}

	/** Sends one packet on the session bridge's channel 0. */
	public static void send(SteamNetworking steam, SteamID host, byte[] packet) throws SteamException {
		// The direct buffer is flipped, giving position 0 and limit equal to the packet length,
		// then sent reliably on channel 0.
		steam.sendP2PPacket(host, ByteBuffer.allocateDirect(packet.length).put(packet).flip(), SteamNetworking.P2PSend.Reliable, 0);
	}
}
