// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

public class SteamApps extends SteamInterface {
    public SteamID getAppOwner() {
        return new SteamID(SteamAPI.USER);
    }
}
