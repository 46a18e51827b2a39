// Stand-in for Minecraft's encryption request, sent by an online-mode server in answer to the hello.
package net.minecraft;

/**
 * Carries no server id, public key or nonce, all of which Minecraft's request sends.
 */
public record class_2905() implements class_2596<class_635> {
    @Override
    public void method_11054(class_635 listener) {
        listener.method_12587(this);
    }
}
