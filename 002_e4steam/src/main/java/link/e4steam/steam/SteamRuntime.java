/*
 * Holds the process-wide Steam connection, opened when the class is first used. If initialisation
 * fails, the user and friends handles stay null and every query returns its empty answer;
 * otherwise a daemon thread keeps dispatching callbacks for as long as Steam runs. Other classes
 * query the local user and friends list here, and record the address of the last joined game.
 */
package link.e4steam.steam;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamAuth;
import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamFriendsCallback;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUser;
import com.codedisaster.steamworks.SteamUserCallback;

import java.net.SocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import link.e4steam.E4steamClient;

/**
 * The process's one connection to Steam, opened on first use. Callbacks are pumped on a daemon
 * thread, so every Steam callback of the process fires there.
 */
public final class SteamRuntime {
	/**
	 * Created during class initialisation, so the first call to get opens Steam and later calls
	 * share it.
	 */
	private static final SteamRuntime INSTANCE = new SteamRuntime();

	private final boolean initialised;
	private SteamUser user;
	private SteamFriends friends;
	/** The remote address of the game the client joined last, as its connection sees it; null before any join. */
	private volatile SocketAddress joinedAddress;

	private SteamRuntime() {
		boolean started = false;
		// LinkageError covers the native library failing to load, which would otherwise escape
		// class initialisation.
		try {
			started = SteamAPI.init();
		} catch (SteamException | LinkageError failure) {
			E4steamClient.LOGGER.warn("Steam could not be initialised", failure);
		}
		this.initialised = started;
		// Without Steam, user and friends stay null; localUser and friends check initialised
		// before touching them.
		if (!started) return;
		this.user = new SteamUser(new UserCallbacks());
		this.friends = new SteamFriends(new FriendsCallbacks());
		final Thread pump = new Thread(() -> {
			// The loop ends once Steam stops running or the thread is interrupted, and the daemon
			// flag keeps it from holding the process open. Sleeping 15 ms between passes runs
			// callbacks roughly 66 times a second.
			while (SteamAPI.isSteamRunning()) {
				SteamAPI.runCallbacks();
				try {
					Thread.sleep(15L);
				} catch (InterruptedException interrupted) {
					return;
				}
			}
		}, "Steam callbacks");
		pump.setDaemon(true);
		pump.start();
	}

	public static SteamRuntime get() {return INSTANCE;}

	/**
	 * initialised alone is not enough, because Steam may have stopped since start-up.
	 */
	public boolean available() {return this.initialised && SteamAPI.isSteamRunning();}

	/** The local user's SteamID64; 0 without Steam. */
	public long localUser() {return this.initialised ? SteamNativeHandle.getNativeHandle(this.user.getSteamID()) : 0L;}

	/** Friends' SteamID64s and persona names, in Steam's order; empty without Steam. */
	public Map<Long, String> friends() {
		final Map<Long, String> result = new LinkedHashMap<>();
		if (!this.initialised) return result;
		final int count = this.friends.getFriendCount(SteamFriends.FriendFlags.Immediate);
		for (int index = 0; index < count; index++) {
			final SteamID friend = this.friends.getFriendByIndex(index, SteamFriends.FriendFlags.Immediate);
			// The key is the SteamID64, the same form SteamSession and TransferEngine look peers
			// up by.
			result.put(SteamNativeHandle.getNativeHandle(friend), this.friends.getFriendPersonaName(friend));
		}
		return result;
	}

	/** The client finished logging in to the game at this address. */
	public void clientMinecraftJoined(SocketAddress remote) {this.joinedAddress = remote;}

	public SocketAddress joinedAddress() {return this.joinedAddress;}

	/** Steam requires the callback objects; nothing here listens to them. */
	private static final class UserCallbacks implements SteamUserCallback {
		@Override
		public void onValidateAuthTicket(SteamID steamID, SteamAuth.AuthSessionResponse response, SteamID owner) {}

		@Override
		public void onMicroTxnAuthorization(int appID, long orderID, boolean authorized) {}
	}

	private static final class FriendsCallbacks implements SteamFriendsCallback {
		@Override
		public void onSetPersonaNameResponse(boolean success, boolean localSuccess, SteamResult result) {}

		@Override
		public void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change) {}

		@Override
		public void onGameOverlayActivated(boolean active) {}

		@Override
		public void onGameLobbyJoinRequested(SteamID lobby, SteamID friend) {}

		@Override
		public void onAvatarImageLoaded(SteamID steamID, int image, int width, int height) {}

		@Override
		public void onFriendRichPresenceUpdate(SteamID friend, int appID) {}

		@Override
		public void onGameRichPresenceJoinRequested(SteamID friend, String connect) {}
	}
}
