// Stand-in for Minecraft's login hello packet: the name a player logs in with.
package net.minecraft;

import java.util.UUID;

public record class_2915(String name, UUID profileId) implements class_2596<class_3248> {
    @Override
    public void method_11054(class_3248 listener) {
        listener.method_12641(this);
    }
}
