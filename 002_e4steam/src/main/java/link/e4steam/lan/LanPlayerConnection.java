package link.e4steam.lan;

import java.net.SocketAddress;

import net.minecraft.class_3244;

// TODO(Steam hosting: the session bridge, peer mapping, diagnostics, client join)
public final class LanPlayerConnection {
	private LanPlayerConnection() {}

	public static SocketAddress clientRemoteAddress(Object handler) {return null;}

	public static SocketAddress remoteAddress(class_3244 handler) {return null;}
}
