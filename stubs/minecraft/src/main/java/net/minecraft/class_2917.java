// Stand-in for Minecraft's login key packet: the client's answer to the encryption request (the stand-in carries no keys).
package net.minecraft;

public record class_2917() implements class_2596<class_3248> {
    @Override
    public void method_11054(class_3248 listener) {
        listener.method_12642(this);
    }
}
