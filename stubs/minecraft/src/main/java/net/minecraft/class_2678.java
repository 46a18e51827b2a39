// Stand-in for Minecraft's game join packet, handled once the login is done.
package net.minecraft;

/**
 * Carries none of the join data Minecraft's packet holds, such as the player's entity id.
 */
public record class_2678() implements class_2596<class_634> {
    @Override
    public void method_11054(class_634 listener) {
        listener.method_11120(this);
    }
}
