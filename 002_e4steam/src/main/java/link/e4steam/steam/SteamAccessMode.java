package link.e4steam.steam;

/** Who may join a published world through Steam. */
public enum SteamAccessMode {
	/** LAN only; no Steam session runs. */
	LOCAL_ONLY,
	/** Steam friends may join. */
	FRIENDS
}
