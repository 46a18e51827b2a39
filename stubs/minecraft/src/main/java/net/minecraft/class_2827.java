// Stand-in for Minecraft's keep-alive packet from a playing client to the server.
package net.minecraft;

/**
 * Carries no id, unlike Minecraft's, which echoes the id from the server's keep-alive.
 */
public record class_2827() implements class_2596<class_3244> {
    @Override
    public void method_11054(class_3244 listener) {
        listener.method_12082(this);
    }
}
