/*
 * Pumps Steam callbacks by calling runCallbacks about every 66 ms, which is where the Workshop and
 * friends callbacks fire, until Steam stops running. An interrupt is logged and the loop keeps
 * going.
 */
package com.megacrit.moduploader;

import com.codedisaster.steamworks.SteamAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

class SteamTicker implements Runnable {
    private static final Logger logger = Logger.getLogger(SteamTicker.class.getName());

    @Override
    public void run() {
        while (SteamAPI.isSteamRunning()) {
            try {
                Thread.sleep(66);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "SteamAPI stopped running.", e);
            }
            SteamAPI.runCallbacks();
        }
        logger.severe("SteamAPI stopped running.");
    }
}
