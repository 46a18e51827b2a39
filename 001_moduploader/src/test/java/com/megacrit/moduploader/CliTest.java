package com.megacrit.moduploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CliTest {
    @TempDir
    Path dir;

    /** Runs Main in a child JVM in dir, with HOME pointed at dir; returns the exit code and the output. */
    static String[] run(Path dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "com.megacrit.moduploader.Main"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().put("HOME", dir.toString());
        builder.environment().put("STEAM_STANDIN_DIR", dir.resolve("steam").toString());
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {Integer.toString(process.waitFor()), output};
    }

    @Test
    void helpListsBothCommands() throws Exception {
        for (String[] args : new String[][] {{}, {"-h"}}) {
            String[] result = run(dir, args);
            assertEquals("0", result[0]);
            assertTrue(result[1].contains("Usage:") && result[1].contains("new") && result[1].contains("upload"), result[1]);
        }
    }

    @Test
    void badCommandLinePrintsErrorAndUsageAndExits1() throws Exception {
        String[] unknown = run(dir, "--bogus");
        assertEquals("1", unknown[0]);
        assertTrue(unknown[1].contains("Unknown option: '--bogus'") && unknown[1].contains("Usage:"), unknown[1]);
        String[] missing = run(dir, "new");
        assertEquals("1", missing[0]);
        assertTrue(missing[1].contains("Missing required option") && missing[1].contains("Usage:"), missing[1]);
    }

    @Test
    void newCreatesTheWorkspaceOnceAndLogs() throws Exception {
        String[] first = run(dir, "new", "-w", "mymod");
        assertEquals("0", first[0]);
        assertTrue(first[1].contains("Success!") && first[1].contains("config.json") && first[1].contains("image.jpg")
                && first[1].contains("README.md") && first[1].contains("content"), first[1]);
        Path mymod = dir.resolve("mymod");
        assertTrue(Files.isDirectory(mymod.resolve("content")));
        assertTrue(Files.readString(mymod.resolve("config.json")).contains("\"visibility\": \"private\""));
        assertTrue(Files.readString(mymod.resolve("README.md")).contains("steamPublishedID"));
        assertTrue(javax.imageio.ImageIO.read(mymod.resolve("image.jpg").toFile()) != null);

        Files.writeString(mymod.resolve("config.json"), "{\"title\": \"mine\"}");
        String[] second = run(dir, "new", "-w", "mymod");
        assertEquals("0", second[0]);
        assertEquals("{\"title\": \"mine\"}", Files.readString(mymod.resolve("config.json")));
        String log = Files.readString(dir.resolve("sendToDevs/mts_uploader.log"));
        assertTrue(log.contains("already exists. Not overwriting it..."), log);
    }

    @Test
    void newRefusesARegularFileAndExpandsTilde() throws Exception {
        Files.writeString(dir.resolve("plain"), "x");
        String[] file = run(dir, "new", "-w", "plain");
        assertEquals("1", file[0]);
        assertTrue(Files.readString(dir.resolve("sendToDevs/mts_uploader.log")).contains("is not a directory"));

        String[] home = run(dir, "new", "-w", "~" + File.separator + "x");
        assertEquals("0", home[0]);
        assertTrue(Files.isRegularFile(dir.resolve("x/config.json")), home[1]);
    }
}
