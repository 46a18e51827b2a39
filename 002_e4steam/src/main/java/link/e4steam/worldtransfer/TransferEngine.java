package link.e4steam.worldtransfer;

import java.nio.file.Path;

// TODO(World transfer between Steam friends)
public final class TransferEngine {
	public enum State {LISTENING, OFFERING, OFFERED, SAVING, VERIFYING, COMPLETE, FAILED, CANCELLED}

	public static final class Offer {
		public String id;
		public String name;
		public long origin;
	}

	public static final class View {
		public State state;
		public Offer offer;
		public long peer;
		public String error = "";
		public Path installed;
		public long done;
		public long total;
	}

	public View view() {return new View();}

	public boolean busy() {return false;}

	public void cancel() {}

	public void clear() {}
}
