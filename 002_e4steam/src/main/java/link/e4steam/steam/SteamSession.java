package link.e4steam.steam;

// TODO(Steam hosting: the session bridge, peer mapping, diagnostics, client join)
public final class SteamSession {
	private final SteamAccessMode accessMode;
	private final String customAccessModeId;

	public SteamSession(int localPort, SteamAccessMode accessMode, String customAccessModeId) {
		this.accessMode = accessMode;
		this.customAccessModeId = customAccessModeId;
	}

	public SteamAccessMode accessMode() {return this.accessMode;}

	public String customAccessModeId() {return this.customAccessModeId;}

	public void startAsync() {}

	public void stop() {}
}
