// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

abstract class SteamInterface {
    public void dispose() {
    }
}
