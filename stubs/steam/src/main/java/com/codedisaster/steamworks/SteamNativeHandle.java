// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

public abstract class SteamNativeHandle {
    long handle;

    SteamNativeHandle(long handle) {
        this.handle = handle;
    }

    public static <T extends SteamNativeHandle> long getNativeHandle(T value) {
        return value.handle;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(handle);
    }

    /**
     * Handles of different subclasses never match here, unlike steamworks4j, which compares only
     * the handle.
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((SteamNativeHandle) other).handle == handle;
    }

    @Override
    public String toString() {
        return Long.toHexString(handle);
    }
}
