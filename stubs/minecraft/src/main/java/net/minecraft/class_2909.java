// Stand-in for Minecraft's login disconnect packet: why the server ends a login.
package net.minecraft;

public record class_2909(class_2561 reason) implements class_2596<class_635> {
    @Override
    public void method_11054(class_635 listener) {
        listener.method_12584(this);
    }
}
