/*
 * Runs the upload command end to end in a child JVM and reads what it leaves under
 * steam-standin/workshop/646570 in the temporary directory. Each test starts with workspace() to
 * build mymod with a config, an image and optionally a content jar. item() and itemJson() then
 * locate and parse the item directory and its item.json. run is shared with CliTest, so both
 * suites start Main the same way, with the same class path and the same HOME handling.
 */
package com.megacrit.moduploader;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs `upload` as users do: a child JVM with the Steam stand-in first on its class path. */
class UploadTest {
    /**
     * tags holds an empty string between two real tags; uploadCreatesTheItem expects the stored
     * item to keep only Gameplay and UI. visibility friends is expected back as FriendsOnly.
     */
    private static final String CONFIG = "{\"title\": \"My Mod\", \"description\": \"Does things\","
            + " \"visibility\": \"friends\", \"changeNote\": \"first\", \"tags\": [\"Gameplay\", \"\", \"UI\"]}";

    @TempDir
    Path dir;

    /** Runs Main in dir, with HOME there too, and checks its exit status; returns its standard output and error. */
    static String run(Path dir, int status, String... args) throws Exception {
        // The child uses the same java binary as the test and Surefire's test class path when
        // present, else the plain java.class.path, so the test classes and dependencies are all
        // visible.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "com.megacrit.moduploader.Main"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // Removing STEAM_STANDIN_DIR stops a value from the outer environment from redirecting the
        // child, so items land under dir/steam-standin as item() expects.
        builder.environment().remove("STEAM_STANDIN_DIR");
        builder.environment().put("HOME", dir.toString());
        Path log = Files.createTempFile(dir, "run", ".log");
        // Output goes to a file in dir, not a pipe, so a chatty child can never block on a full
        // pipe while waitFor waits. The file also survives for reading after exit.
        Process process = builder.redirectOutput(log.toFile()).start();
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        // Kills a child that outlived the 30 second wait. The assertTrue on ended then fails with
        // the output, before exitValue is asked of a process that had not ended.
        process.destroyForcibly();
        String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(ended, output);
        assertEquals(status, process.exitValue(), output);
        return output;
    }

    /**
     * Safe to call again on an existing workspace: createDirectories accepts existing directories
     * and the config and image are overwritten. mistakesExitWithStatusOne relies on this between
     * cases.
     */
    private void workspace(String config, boolean content) throws IOException {
        Files.createDirectories(dir.resolve("mymod/content"));
        if (content) {
            Files.writeString(dir.resolve("mymod/content/mod.jar"), "mod bytes");
        }
        Files.write(dir.resolve("mymod/image.jpg"), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        Files.writeString(dir.resolve("mymod/config.json"), config);
    }

    private Path item(int id) {
        return dir.resolve("steam-standin/workshop/646570/" + id);
    }

    private JsonElement itemJson(int id) throws IOException {
        return JsonParser.parseString(Files.readString(item(id).resolve("item.json")));
    }

    @Test
    void uploadCreatesTheItem() throws Exception {
        workspace(CONFIG, true);
        Files.createDirectories(item(41)); // so the new id is 42, "2a" in hex
        String out = run(dir, 0, "upload", "-w", "mymod");
        assertTrue(out.contains("PreparingConfig .") && out.contains("Successfully updated workshop item"), out);
        assertTrue(out.contains("Steam overlay: steam://url/CommunityFilePage/42"), out);
        assertTrue(Files.readString(dir.resolve("mymod/config.json")).contains("\"steamPublishedID\": \"42\""));
        // The stored item shows how the config is translated: changeNote becomes a one-entry
        // changeNotes list, the empty tag is gone and the owner is filled in.
        assertEquals(JsonParser.parseString("{owner: 76561197960265729, title: 'My Mod', description: 'Does things',"
                + " visibility: 'FriendsOnly', tags: ['Gameplay', 'UI'], changeNotes: ['first']}"), itemJson(42));
        assertEquals("mod bytes", Files.readString(item(42).resolve("content/mod.jar")));
        assertArrayEquals(Files.readAllBytes(dir.resolve("mymod/image.jpg")), Files.readAllBytes(item(42).resolve("image.jpg")));
    }

    @Test
    void secondUploadUpdatesTheSameItem() throws Exception {
        workspace(CONFIG, true);
        run(dir, 0, "upload", "-w", "mymod");
        Path config = dir.resolve("mymod/config.json");
        Files.writeString(config, Files.readString(config).replace("My Mod", "My Mod 2").replace("first", "second"));
        run(dir, 0, "upload", "-w", "mymod");
        // The second upload finds steamPublishedID 1 in the config written back by the first, so
        // the workshop holds only item 1. Its changeNotes gains the new note after the old one.
        assertArrayEquals(new String[] {"1"}, item(1).getParent().toFile().list());
        assertEquals("My Mod 2", itemJson(1).getAsJsonObject().get("title").getAsString());
        assertEquals(JsonParser.parseString("['first', 'second']"), itemJson(1).getAsJsonObject().get("changeNotes"));
    }

    @Test
    void mistakesExitWithStatusOne() throws Exception {
        assertTrue(run(dir, 1, "upload", "-w", "missing").contains("does not appear to exist"));
        Files.writeString(dir.resolve("afile"), "");
        assertTrue(run(dir, 1, "upload", "-w", "afile").contains("must be a directory"));
        workspace(CONFIG.replace("friends", "everyone"), true);
        assertTrue(run(dir, 1, "upload", "-w", "mymod").contains("'visibility' value in the config.json is not one of"));
        workspace(CONFIG.replace("[\"Gameplay\", \"\", \"UI\"]", "null"), true);
        assertTrue(run(dir, 1, "upload", "-w", "mymod").contains("'tags' field in the file"));
        // A steamPublishedID that is not decimal, such as 2a, must fail with status 1. The
        // assertFalse below shows this happens before anything is written under the workshop
        // directory.
        workspace(CONFIG.replace("{", "{\"steamPublishedID\": \"2a\", "), true);
        assertTrue(run(dir, 1, "upload", "-w", "mymod").contains("NumberFormatException"));
        assertFalse(Files.exists(dir.resolve("steam-standin/workshop")));
        // Deleting content entirely, unlike leaving it empty in
        // emptyContentWarnsAndUploadsTheRest, must end the upload with status 1.
        Files.delete(dir.resolve("mymod/content/mod.jar"));
        Files.delete(dir.resolve("mymod/content"));
        Files.writeString(dir.resolve("mymod/config.json"), CONFIG);
        run(dir, 1, "upload", "-w", "mymod");
    }

    @Test
    void emptyContentWarnsAndUploadsTheRest() throws Exception {
        workspace(CONFIG, false);
        assertTrue(run(dir, 0, "upload", "-w", "mymod").contains("is empty. You should add your mod files."));
        assertEquals("My Mod", itemJson(1).getAsJsonObject().get("title").getAsString());
        assertTrue(Files.exists(item(1).resolve("image.jpg")));
        // With an empty content directory the item gets the title and image but no content
        // directory at all.
        assertFalse(Files.exists(item(1).resolve("content")));
    }
}
