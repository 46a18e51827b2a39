// Stand-in for Minecraft's ServerPlayNetworkHandler: a playing player's connection.
package net.minecraft;

public class class_3244 {
    public final class_2535 field_14127;

    public class_3244(class_2535 connection) {
        field_14127 = connection;
    }

    /** The client answered a keep-alive; the stand-in never times a player out. */
    public void method_12082(class_2827 keepAlive) {
    }
}
