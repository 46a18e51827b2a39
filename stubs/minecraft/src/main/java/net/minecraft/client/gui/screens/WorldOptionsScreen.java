// Stand-in for Minecraft's world options page of the running world.
package net.minecraft.client.gui.screens;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.world.level.Level;

public class WorldOptionsScreen extends class_437 {
    private final class_437 lastScreen;
    private final Level level;

    public WorldOptionsScreen(class_437 lastScreen, Level level) {
        super(class_2561.method_43471("options.title"));
        this.lastScreen = lastScreen;
        this.level = level;
    }

    @Override
    protected void method_25426() {
        init();
    }

    protected void init() {
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> field_22787.method_1507(lastScreen))
                .method_46434(field_22789 / 2 - 100, field_22790 - 28, 200, 20).method_46431());
    }
}
