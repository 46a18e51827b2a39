// Stand-in for Minecraft's integrated server: the client's own world on a server thread, opened to LAN on request.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    public class_1132(Path worldDir) {
        super(worldDir);
    }

    @Override
    public void method_3748(BooleanSupplier shouldKeepTicking) {
        super.method_3748(shouldKeepTicking);
    }

    @Override
    public int getMaxPlayers() {
        return 8;
    }

    @Override
    public boolean method_3724() {
        return true;
    }

    public boolean method_3860() {
        return port > -1;
    }

    /** Opens the world to LAN on the port; false when the port cannot be bound. */
    public boolean method_3763(class_1934 gameMode, boolean cheats, int port) {
        try {
            // Nothing announces the world on the local network here, while Minecraft also starts
            // its LAN broadcast when opening to LAN.
            method_3787().method_14354(null, port);
        } catch (IOException failure) {
            return false;
        }
        this.port = port;
        method_3838(gameMode);
        method_3760().method_14607(cheats);
        return true;
    }

    /** Closes the LAN listener; false when the world was not open to LAN. */
    public boolean unpublishServer() {
        if (port < 0) {
            return false;
        }
        method_3787().method_14356();
        port = -1;
        return true;
    }
}
