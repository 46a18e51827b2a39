// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every process that points at the same folder is on the same Steam: the folder plays Steam's
 * servers. Each user has a file in users/ with its persona name and the port it takes packets on.
 */
public class SteamAPI {
    static final Path DIR = Paths.get(env("STEAM_STANDIN_DIR", "steam-standin"));
    static final long USER = Long.parseLong(env("STEAM_STANDIN_USER", "76561197960265729"));
    static final String NAME = env("STEAM_STANDIN_NAME", "Player");
    private static final Path USERS = DIR.resolve("users");
    private static final Queue<Runnable> callbacks = new ConcurrentLinkedQueue<>();
    private static volatile boolean running;

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * Sign-in here means opening the P2P port and writing this user's entry into the shared
     * folder. It never returns false, while steamworks4j returns false when no Steam client is
     * running.
     */
    public static boolean init() throws SteamException {
        Properties entry = new Properties();
        entry.setProperty("name", NAME);
        try {
            entry.setProperty("port", Integer.toString(SteamNetworking.listen()));
            Files.createDirectories(USERS);
            try (Writer out = Files.newBufferedWriter(USERS.resolve(Long.toString(USER)))) {
                entry.store(out, null);
            }
        } catch (IOException e) {
            throw new SteamException("Cannot sign in to " + DIR.toAbsolutePath(), e);
        }
        running = true;
        return true;
    }

    public static boolean isSteamRunning() {
        return running;
    }

    /** Delivers the queued callbacks on the calling thread. */
    public static void runCallbacks() {
        for (Runnable callback; (callback = callbacks.poll()) != null; ) {
            callback.run();
        }
    }

    public static void shutdown() {
        // Only the flag is cleared here: the user entry and the P2P listener stay, unlike
        // steamworks4j, which shuts the Steam API down.
        running = false;
    }

    static void post(Runnable callback) {
        callbacks.add(callback);
    }

    /** The registered users' ids, in order. */
    static List<Long> users() {
        try (Stream<Path> files = Files.list(USERS)) {
            return files.map(f -> Long.parseLong(f.getFileName().toString())).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    /** A user's entry (name, port), or null for a user that never signed in here. */
    static Properties user(long id) {
        Properties entry = new Properties();
        try (Reader in = Files.newBufferedReader(USERS.resolve(Long.toString(id)))) {
            entry.load(in);
            return entry;
        } catch (IOException e) {
            return null;
        }
    }
}
