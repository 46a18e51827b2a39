// Stand-in for Minecraft's ClientLoginNetworkHandler: the client's side of a login, from its hello to the game.
package net.minecraft;

import java.net.SocketAddress;

public class class_635 {
    private final class_2535 connection;

    public class_635(class_2535 connection) {
        this.connection = connection;
    }

    /** Host: connects the client to the server and sends the hello of its session's player. */
    public static class_2535 connect(class_310 client, SocketAddress server) throws InterruptedException {
        class_2535 connection = new class_2535();
        connection.method_10763(new class_635(connection));
        connection.open(server);
        connection.method_10743(new class_2915(client.method_1548().method_1676(), null));
        return connection;
    }

    /** The encryption request: the key goes back, then encryption is on. */
    public void method_12587(class_2905 request) {
        // The key packet here is built with no arguments, so it carries no key, unlike Minecraft,
        // which sends back a secret key encrypted with the server's public key.
        connection.method_10743(new class_2917());
        connection.method_10750();
    }

    /** The login is done: the game's packets go to the play handler. */
    public void method_12588(class_2901 success) {
        connection.method_10763(new class_634(connection));
    }

    public void method_12584(class_2909 disconnect) {
        connection.method_10747(disconnect.reason());
    }
}
