// Stand-in for Minecraft's ClientPlayNetworkHandler: the client side of a joined game.
package net.minecraft;

public class class_634 {
    public void method_11120(class_2678 packet) {
    }
}
