package link.e4steam.steam;

// TODO(Steam hosting: the session bridge, peer mapping, diagnostics, client join)
public final class SteamConnectionBridge {
	public static final boolean NETWORK_DIAGNOSTICS = false;

	private SteamConnectionBridge() {}
}
