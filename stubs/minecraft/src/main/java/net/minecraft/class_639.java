// Stand-in for Minecraft's ServerAddress: the host and port a player typed.
package net.minecraft;

public final class class_639 {
    private final String host;
    private final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String method_2952() {
        return host;
    }

    public int method_2954() {
        return port;
    }
}
