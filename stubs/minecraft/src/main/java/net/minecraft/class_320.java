// Stand-in for Minecraft's client session: the player's name.
package net.minecraft;

/**
 * Holds only the name; Minecraft's session also holds the player's id and access token.
 */
public class class_320 {
    private final String username;

    public class_320(String username) {
        this.username = username;
    }

    public String method_1676() {
        return username;
    }
}
