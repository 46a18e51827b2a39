// Stand-in for Minecraft's login success packet: the profile the player joins with.
package net.minecraft;

import java.util.UUID;

public record class_2901(UUID id, String name) implements class_2596<class_635> {
    @Override
    public void method_11054(class_635 listener) {
        listener.method_12588(this);
    }
}
