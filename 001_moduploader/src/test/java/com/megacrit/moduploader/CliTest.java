/*
 * Tests the uploader's command line by running Main in a child JVM through UploadTest.run. That
 * helper makes the temporary directory both the working directory and HOME, so every file the
 * child writes lands there. Each test checks the exit status and the merged output, then the files
 * that new leaves behind, including the log under sendToDevs.
 */
package com.megacrit.moduploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.megacrit.moduploader.UploadTest.run;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CliTest {
    @TempDir
    Path dir;

    @Test
    void helpListsBothCommands() throws Exception {
        // An empty argument list and -h must both print the usage naming both commands and exit
        // with status 0, so asking for help does not count as an error.
        for (String[] args : new String[][] {{}, {"-h"}}) {
            String result = run(dir, 0, args);
            assertTrue(result.contains("Usage:") && result.contains("new") && result.contains("upload"), result);
        }
    }

    @Test
    void badCommandLinePrintsErrorAndUsageAndExits1() throws Exception {
        String unknown = run(dir, 1, "--bogus");
        assertTrue(unknown.contains("Unknown option: '--bogus'") && unknown.contains("Usage:"), unknown);
        // new without its -w option is rejected by the parser with status 1, and the usage is
        // printed again after the message.
        String missing = run(dir, 1, "new");
        assertTrue(missing.contains("Missing required option") && missing.contains("Usage:"), missing);
    }

    @Test
    void newCreatesTheWorkspaceOnceAndLogs() throws Exception {
        String first = run(dir, 0, "new", "-w", "mymod");
        assertTrue(first.contains("Success!") && first.contains("config.json") && first.contains("image.jpg")
                && first.contains("README.md") && first.contains("content"), first);
        Path mymod = dir.resolve("mymod");
        assertTrue(Files.isDirectory(mymod.resolve("content")));
        assertTrue(Files.readString(mymod.resolve("config.json")).contains("\"visibility\": \"private\""));
        assertTrue(Files.readString(mymod.resolve("README.md")).contains("steamPublishedID"));
        assertTrue(javax.imageio.ImageIO.read(mymod.resolve("image.jpg").toFile()) != null);

        // The config is replaced by hand so the second new can be shown to leave an existing file
        // alone. The file must match exactly afterwards, and the skip is only reported in the log,
        // not in the output.
        Files.writeString(mymod.resolve("config.json"), "{\"title\": \"mine\"}");
        run(dir, 0, "new", "-w", "mymod");
        assertEquals("{\"title\": \"mine\"}", Files.readString(mymod.resolve("config.json")));
        String log = Files.readString(dir.resolve("sendToDevs/mts_uploader.log"));
        assertTrue(log.contains("already exists. Not overwriting it..."), log);
    }

    @Test
    void newRefusesARegularFileAndExpandsTilde() throws Exception {
        Files.writeString(dir.resolve("plain"), "x");
        // A regular file named as the workspace fails with status 1, and the reason is written to
        // the log rather than checked in the output.
        run(dir, 1, "new", "-w", "plain");
        assertTrue(Files.readString(dir.resolve("sendToDevs/mts_uploader.log")).contains("is not a directory"));

        // ~ expands to HOME, which run sets to dir, so ~/x ends up at dir/x and not in the real
        // home directory.
        run(dir, 0, "new", "-w", "~/x");
        assertTrue(Files.isRegularFile(dir.resolve("x/config.json")));
    }
}
