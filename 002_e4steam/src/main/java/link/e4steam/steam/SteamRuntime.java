package link.e4steam.steam;

import java.net.SocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamFriendsCallback;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamUser;
import com.codedisaster.steamworks.SteamUserCallback;

// TEMPORARY (transfer branch): minimal contract members until the hosting branch lands.
public final class SteamRuntime {
	private static SteamRuntime instance;
	private boolean available;
	private SteamUser user;
	private SteamFriends friends;

	private SteamRuntime() {}

	public static synchronized SteamRuntime get() {
		if (instance == null) {
			instance = new SteamRuntime();
			try {
				instance.available = SteamAPI.init();
			} catch (Exception e) {
				return instance;
			}
			instance.user = new SteamUser(empty(SteamUserCallback.class));
			instance.friends = new SteamFriends(empty(SteamFriendsCallback.class));
			Thread pump = new Thread(() -> {
				while (true) {
					SteamAPI.runCallbacks();
					try {Thread.sleep(15);} catch (InterruptedException e) {return;}
				}
			}, "Steam callbacks");
			pump.setDaemon(true);
			pump.start();
		}
		return instance;
	}

	private static <T> T empty(Class<T> type) {
		return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> null));
	}

	public boolean available() {return available && SteamAPI.isSteamRunning();}

	public long localUser() {return SteamNativeHandle.getNativeHandle(user.getSteamID());}

	public Map<Long, String> friends() {
		Map<Long, String> all = new LinkedHashMap<>();
		for (int i = 0; i < friends.getFriendCount(SteamFriends.FriendFlags.Immediate); i++) {
			SteamID id = friends.getFriendByIndex(i, SteamFriends.FriendFlags.Immediate);
			all.put(SteamNativeHandle.getNativeHandle(id), friends.getFriendPersonaName(id));
		}
		return all;
	}

	public void clientMinecraftJoined(SocketAddress remote) {}
}
