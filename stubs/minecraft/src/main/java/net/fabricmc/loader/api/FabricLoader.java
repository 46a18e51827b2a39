// Stand-in for Fabric Loader's API: the game folder (the working directory) and its config folder.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        // A new object each call; Fabric returns one shared loader.
        return new FabricLoader() {};
    }

    default Path getGameDir() {
        return Path.of("").toAbsolutePath();
    }

    default Path getConfigDir() {
        try {
            return Files.createDirectories(getGameDir().resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
