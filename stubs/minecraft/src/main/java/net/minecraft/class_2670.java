// Stand-in for Minecraft's keep-alive packet from the server to a playing client.
package net.minecraft;

/**
 * Carries no id, unlike Minecraft's keep-alive packet, whose long id the client must send back.
 */
public record class_2670() implements class_2596<class_634> {
    @Override
    public void method_11054(class_634 listener) {
        listener.method_11147(this);
    }
}
