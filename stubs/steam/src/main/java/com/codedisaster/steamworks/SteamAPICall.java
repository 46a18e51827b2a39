// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

public class SteamAPICall extends SteamNativeHandle {
    SteamAPICall(long handle) {
        super(handle);
    }
}
