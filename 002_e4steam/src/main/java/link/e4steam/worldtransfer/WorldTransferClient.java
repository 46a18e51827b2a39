package link.e4steam.worldtransfer;

import java.util.Map;

import net.minecraft.class_1132;
import net.minecraft.class_310;

// TODO(World transfer between Steam friends)
public final class WorldTransferClient {
	private WorldTransferClient() {}

	public static final class PreparationProgress {
		public String transfer;
		public String stage;
		public long done;
		public long total;
	}

	public static void tick(class_310 client) {}

	public static long revision() {return 0L;}

	public static TransferEngine engine() {return null;}

	public static Map<Long, String> participants() {return Map.of();}

	public static Map<Long, String> friends() {return Map.of();}

	public static boolean housekeeping() {return false;}

	public static String preparationError() {return "";}

	public static PreparationProgress preparationProgress() {return null;}

	public static boolean canSend(class_1132 server) {return false;}

	public static boolean canSendTo(class_1132 server, long peer) {return false;}

	public static void send(class_1132 server, long peer) {}

	public static void acceptIncoming() {}
}
