// Stand-in for Minecraft's Open to LAN screen: its start button opens the running world to LAN on a free port.
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.net.ServerSocket;
import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class MultiplayerOptionsScreen extends class_437 {
    private final class_437 parent;

    public MultiplayerOptionsScreen(class_437 parent) {
        super(class_2561.method_43471("lanServer.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        init();
    }

    protected void init() {
        method_37063(class_4185.method_46430(class_2561.method_43471("lanServer.start"), b -> start())
                .method_46434(field_22789 / 2 - 155, field_22790 - 28, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), b -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 + 5, field_22790 - 28, 150, 20).method_46431());
    }

    private void start() {
        class_1132 server = field_22787.method_1576();
        field_22787.method_1507(null);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        } catch (IOException failure) {
            port = 25564;
        }
        // Game mode and cheats are fixed here, unlike Minecraft's screen, which lets the player
        // choose both before the world opens.
        server.method_3763(class_1934.field_9215, false, port);
    }
}
