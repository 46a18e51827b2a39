// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

public class SteamException extends Exception {
    public SteamException(String message) {
        super(message);
    }

    public SteamException(String message, Throwable cause) {
        super(message, cause);
    }
}
