// Stand-in for Minecraft's main class: a short host run that opens a world to LAN through the Open to LAN screen and prints what resulted.
package net.minecraft.client.main;

import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.client.gui.screens.MultiplayerOptionsScreen;

/** Usage: {@code Main [world name]}; the world folder is saves/<name> in the game folder. */
public final class Main {
    /**
     * This main takes only an optional world name and runs one scripted pass through the Open to
     * LAN screen, unlike Minecraft's, which parses the launch options and runs the game loop.
     */
    public static void main(String[] args) throws Exception {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        class_310 client = new class_310(gameDir, "Player");
        class_1132 server = client.startServer(args.length > 0 ? args[0] : "New World");
        try {
            client.method_1507(new MultiplayerOptionsScreen(null));
            class_437 shown = client.field_1755;
            System.out.println("Screen shown: " + shown.getClass().getSimpleName() + " \"" + shown.method_25440().getString() + "\"");
            Path frame = Files.createDirectories(gameDir.resolve("screenshots")).resolve("open-to-lan.png");
            client.renderFrame().save(frame);
            System.out.println("Frame saved: " + frame);

            String start = class_2561.method_43471("lanServer.start").getString();
            class_339 button = shown.widget(start);
            System.out.println("Pressed " + start + ": " + shown.click(button));
            client.tickUntil(() -> client.field_1755 != shown || !start.equals(button.method_25369().getString()), 5000);

            System.out.println("Published: " + server.method_3860());
            System.out.println("Port: " + server.method_3756());
            System.out.println("Settings: online mode " + server.method_3828() + ", PvP " + server.method_3852()
                    + ", max players " + server.getMaxPlayers() + ", game mode " + server.method_3790().method_8381()
                    + ", cheats " + server.method_3760().method_14579());
            System.out.println("Screen now: " + (client.field_1755 == null ? "none"
                    : client.field_1755.getClass().getSimpleName() + ", button reads \"" + button.method_25369().getString() + "\""));
        } finally {
            client.stopServer();
        }
    }
}
