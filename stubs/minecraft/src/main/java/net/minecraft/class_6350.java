// Stand-in for Minecraft's resolved server address.
package net.minecraft;

import java.net.InetSocketAddress;

public record class_6350(InetSocketAddress address) {
}
