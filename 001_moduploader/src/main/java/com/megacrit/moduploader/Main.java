package com.megacrit.moduploader;

import com.megacrit.moduploader.cli.CLI;

import java.awt.GraphicsEnvironment;
import java.io.Console;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

class Main {
    private static final Logger logger = Logger.getLogger(Main.class.getName());

    /* This is the only way to exit. Because we have custom logging. */
    static void exit(int exitStatus) {
        Logging.shutdown();
        System.exit(exitStatus);
    }

    public static void main(String[] args) {
        Logging.setupLogging(logger);

        // Location of the running jar as a URL string, e.g. "file:/C:/mods/uploader.jar".
        String programStr = Main.class.getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .toString();

        // The scheme is stripped to get a file path. On Windows "file:/C:/x.jar" becomes
        // "C:/x.jar". Elsewhere "file:/home/x.jar" becomes "/home/x.jar", keeping the leading
        // slash.
        if (programStr.startsWith("file:")) {
            String os_name = System.getProperty("os.name");
            if (os_name.toLowerCase().contains("windows")) {
                programStr = programStr.replace("file:/", "");
            }
            else {
                programStr = programStr.replace("file:", "");
            }
        }

        logger.fine("programStr=" + programStr);

        Path programPath = Paths.get(programStr);
        // The file name alone names the program for the command line; the relaunch command below
        // uses the whole path, so it works from any working directory.
        String progName = programPath.getFileName().toString();

        Console console = System.console();

        // Relaunch only when there is no console and a display is available.
        if (console == null && !GraphicsEnvironment.isHeadless()) {
            logger.info("This program isn't launched in a console. Relaunching with a console...");
            try {
                String os_name = System.getProperty("os.name");
                logger.info("os_name=" + os_name);
                if (os_name.toLowerCase().contains("windows")) {
                    logger.info("Windows OS detected launching program with 'cmd'.");
                    // start opens a new console window. /k keeps it open after the relaunched jar
                    // finishes. This process then ends, leaving the run to the console copy.
                    Runtime.getRuntime().exec(new String[]{
                            "cmd",
                            "/c",
                            "start",
                            "cmd",
                            "/k",
                            "java -jar \"" + programPath.toAbsolutePath() + "\""
                    });
                    exit(0);
                } else {
                    logger.info("Non-windows OS detected.");
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        CLI.parseArgs(progName, args);
    }
}
