// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

public class SteamID extends SteamNativeHandle {
    public SteamID() {
        super(0);
    }

    SteamID(long id) {
        super(id);
    }

    /** A SteamID64 holds the universe in its top byte and the account in its low 32 bits. */
    public boolean isValid() {
        return getAccountID() != 0 && (handle >>> 56) != 0;
    }

    public int getAccountID() {
        return (int) handle;
    }

    public static SteamID createFromNativeHandle(long id) {
        return new SteamID(id);
    }
}
