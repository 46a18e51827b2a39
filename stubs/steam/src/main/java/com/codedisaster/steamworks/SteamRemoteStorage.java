// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

public class SteamRemoteStorage {
    public enum WorkshopFileType {
        Community
    }

    public enum PublishedFileVisibility {
        Public, FriendsOnly, Private
    }
}
