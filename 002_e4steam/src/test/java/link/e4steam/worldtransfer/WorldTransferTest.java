package link.e4steam.worldtransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import link.e4steam.Host;
import link.e4steam.worldtransfer.TransferEngine.State;

import net.minecraft.class_1132;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldTransferTest {
	static final String ALICE = "76561197960265801", BOB = "76561197960265802";
	@TempDir Path dir;

	private Process start(String user, String name, Class<?> main) throws Exception {
		return Host.start(Files.createDirectories(dir.resolve(name)), Map.of("STEAM_STANDIN_DIR", dir.resolve("steam").toString(),
				"STEAM_STANDIN_USER", user, "STEAM_STANDIN_NAME", name), main);
	}

	private static String finish(Process process) throws Exception {
		Host.Result result = Host.finish(process);
		assertEquals(0, result.code(), result.out());
		return result.out().lines().filter(line -> line.startsWith("> ")).reduce("", (a, b) -> a + b + "\n");
	}

	@Test
	void declinedCancelledAndFailedTransfersEndOnBothSides() throws Exception {
		Process receiver = start(BOB, "Bob", Receiver.class), sender = start(ALICE, "Alice", Sender.class);
		assertEquals("""
				> [Home, Bob, Transfer cancelled, The transfer was cancelled.]
				> [Home, Bob, Transfer cancelled, The transfer was cancelled.]
				> [Home, Bob, Transfer failed, The transfer failed.]
				""", finish(sender));
		assertEquals("""
				> [Home, Alice, 76561197960265801, A friend offers you a world, A friend can send you a world here.]
				> CANCELLED PEER_DECLINED
				> [Home, Alice, Transfer cancelled, The transfer was cancelled.]
				> [Home, Alice, Transfer failed, The transfer failed.]
				""", finish(receiver));
	}

	@Test
	void exitVariantRunsTheExitActionAndSendsOnlyWithParticipants() throws Exception {
		assertEquals("> send enabled false, [Before you leave, you can send this world to a friend., No Steam friends are available.]\n> left true\n",
				finish(start(ALICE, "Alice", Exit.class)));
	}

	static class_310 client(String name) {
		return new class_310(Path.of("").toAbsolutePath(), name);
	}

	static void until(class_310 client, BooleanSupplier condition) throws InterruptedException {
		if (!client.tickUntil(condition, 20_000)) throw new AssertionError("timed out in " + view().state);
	}

	static TransferEngine.View view() {
		return WorldTransferClient.engine() == null ? new TransferEngine.View() : WorldTransferClient.engine().view();
	}

	static void press(class_310 client, String label) {
		client.field_1755.click(client.field_1755.widget(label));
	}

	static void print(class_310 client) throws ReflectiveOperationException {
		System.out.println("> " + labels(client));
	}

	static Object labels(class_310 client) throws ReflectiveOperationException {
		Field labels = WorldTransferScreen.class.getDeclaredField("labels");
		labels.setAccessible(true);
		return labels.get(client.field_1755);
	}

	public static final class Sender {
		public static void main(String[] args) throws Exception {
			class_310 client = client("Alice");
			class_1132 server = client.startServer("Home");
			Files.writeString(Path.of("saves/Home/level.txt"), "home");
			client.method_1507(new WorldTransferScreen(null, server, 0));
			until(client, () -> WorldTransferClient.friends().containsKey(Long.parseUnsignedLong(BOB)));
			for (int round = 0; round < 3; round++) {
				WorldTransferClient.send(server, Long.parseUnsignedLong(BOB));
				until(client, () -> view().state == State.OFFERING || !WorldTransferClient.engine().busy());
				if (round == 1) press(client, "Cancel");
				until(client, () -> !WorldTransferClient.engine().busy());
				client.method_1574();
				print(client);
				press(client, "Back");
				client.method_1507(new WorldTransferScreen(null, server, 0));
			}
			client.stopServer();
		}
	}

	public static final class Receiver {
		public static void main(String[] args) throws Exception {
			class_310 client = client("Bob");
			Files.writeString(Path.of("saves"), "not a folder");
			client.method_1507(new WorldTransferScreen(null, null, 0));
			until(client, () -> view().state == State.OFFERED);
			print(client);
			client.field_1755.method_25419();
			System.out.println("> " + view().state + " " + view().error);
			client.method_1507(new WorldTransferScreen(null, null, 0));
			TransferEngine.Offer declined = view().offer;
			until(client, () -> view().offer != declined && view().state == State.CANCELLED);
			print(client);
			TransferEngine.Offer cancelled = view().offer;
			until(client, () -> view().offer != cancelled && view().state == State.OFFERED);
			press(client, "Accept");
			until(client, () -> view().state == State.FAILED);
			client.method_1574();
			print(client);
		}
	}

	public static final class Exit {
		public static void main(String[] args) throws Exception {
			class_310 client = client("Alice");
			boolean[] left = {false};
			client.method_1507(WorldTransferScreen.exit(null, client.startServer("Home"), () -> left[0] = true));
			until(client, () -> WorldTransferClient.engine() != null);
			System.out.println("> send enabled " + client.field_1755.widget("Send to a friend").field_22763 + ", " + labels(client));
			press(client, "Just leave");
			System.out.println("> left " + left[0]);
			client.stopServer();
		}
	}
}
