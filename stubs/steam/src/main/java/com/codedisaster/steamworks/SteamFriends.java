// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/** Every other user registered in the shared folder is a friend. */
public class SteamFriends extends SteamInterface {
    public enum FriendFlags {
        Immediate, All
    }

    public SteamFriends(SteamFriendsCallback callback) {
    }

    public String getPersonaName() {
        return SteamAPI.NAME;
    }

    public int getFriendCount(FriendFlags flags) {
        return friends(flags).size();
    }

    public SteamID getFriendByIndex(int index, FriendFlags flags) {
        List<Long> friends = friends(flags);
        return new SteamID(index >= 0 && index < friends.size() ? friends.get(index) : 0);
    }

    public String getFriendPersonaName(SteamID steamIDFriend) {
        Properties entry = SteamAPI.user(steamIDFriend.handle);
        return entry == null ? "[unknown]" : entry.getProperty("name", "");
    }

    public void activateGameOverlayToWebPage(String url) {
        // The address is only printed here, unlike Steam, which opens it in the overlay's browser.
        System.out.println("Steam overlay: " + url);
    }

    private static List<Long> friends(FriendFlags flags) {
        if (flags != FriendFlags.Immediate && flags != FriendFlags.All) {
            return List.of();
        }
        return SteamAPI.users().stream().filter(id -> id != SteamAPI.USER).collect(Collectors.toList());
    }
}
