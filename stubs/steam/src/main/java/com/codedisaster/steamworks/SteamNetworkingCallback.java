// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

public interface SteamNetworkingCallback {
    void onP2PSessionConnectFail(SteamID steamIDRemote, SteamNetworking.P2PSessionError sessionError);

    void onP2PSessionRequest(SteamID steamIDRemote);
}
