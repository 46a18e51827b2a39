// Stand-in for Minecraft's PlayerManager: the players on the server, the join check and the cheats flag.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.net.SocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private volatile boolean cheats;

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14602(UUID id) {
        return players.stream().filter(p -> id.equals(p.method_7334().getId())).findFirst().orElse(null);
    }

    /** The reason a login is refused, or null: the server is full at its player limit. */
    public class_2561 method_14586(SocketAddress address, GameProfile profile) {
        // Only the player limit refuses; Minecraft first checks bans, IP bans and the whitelist.
        return players.size() >= server.getMaxPlayers() ? class_2561.method_43471("multiplayer.disconnect.server_full") : null;
    }

    public void method_14570(class_3222 player) {
        players.add(player);
    }

    public boolean method_14579() {
        return cheats;
    }

    public void method_14607(boolean cheats) {
        this.cheats = cheats;
    }
}
