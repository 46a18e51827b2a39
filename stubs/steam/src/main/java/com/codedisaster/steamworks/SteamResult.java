// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

public enum SteamResult {
    OK, Fail, FileNotFound
}
