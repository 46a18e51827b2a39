// Stand-in for Minecraft's ClientPlayNetworkHandler: the client side of a joined game.
package net.minecraft;

public class class_634 {
    private final class_2535 connection;

    public class_634(class_2535 connection) {
        this.connection = connection;
    }

    public class_2535 method_2872() {
        return connection;
    }

    /** The game join, handled on the client thread. */
    public void method_11120(class_2678 packet) {
        // Once on the client thread this stub does nothing with the join, unlike Minecraft, which
        // builds the client world and player from the packet.
        class_310 client = class_310.method_1551();
        if (!client.method_18854()) {
            client.execute(() -> method_11120(packet));
            return;
        }
    }

    public void method_11147(class_2670 keepAlive) {
        connection.method_10743(new class_2827());
    }
}
