/*
 * Sends log output to sendToDevs/mts_uploader.log. setupLogging creates the directory if needed,
 * opens a FileHandler and attaches it to the root logger, and shutdown flushes and closes that
 * handler before exit. If the handler can't be opened, the error is logged and the existing
 * logging setup is left unchanged.
 */
package com.megacrit.moduploader;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

class Logging {
    private static final File logDir = new File("sendToDevs");
    /**
     * Shared by setupLogging and shutdown. It stays null when opening the file fails, and then
     * shutdown does nothing.
     */
    private static FileHandler fh = null;

    static void setupLogging(Logger l) {
        if (!logDir.isDirectory()) {
            l.fine("The path '" + logDir.toString() + "' does not exist. Creating it.");
            boolean success = logDir.mkdirs();
            if (!success) {
                l.severe("Failed to create missing directory: '" + logDir.toString() + "'");
            }
        }

        File logPath = new File(logDir, "mts_uploader.log");
        try {
            // Opened without appending, so each run replaces the previous log file.
            fh = new FileHandler(logPath.toString());
        } catch (IOException e) {
            l.log(Level.SEVERE, "Failed to create filehandler for log: '" + logPath.toString() + "'", e);
        }

        if (fh != null) {
            Logger rootLogger= LogManager.getLogManager().getLogger("");
            // Setting FINER on the root logger lets fine and finer records from every logger
            // through to the handlers.
            rootLogger.setLevel(Level.FINER);
            rootLogger.addHandler(fh);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
        }
    }

    static void shutdown() {
        if (fh != null) {
            fh.flush();
            fh.close();
        }
    }
}
