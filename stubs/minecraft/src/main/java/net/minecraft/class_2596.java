// Stand-in for Minecraft's Packet: applies itself to the listener it is for.
package net.minecraft;

public interface class_2596<T> {
    void method_11054(T listener);
}
