// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

public class SteamPublishedFileID extends SteamNativeHandle {
    public SteamPublishedFileID(long id) {
        super(id);
    }
}
