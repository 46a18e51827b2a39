/*
 * Reads the remote socket address of a player's connection, either from the server-side handler or
 * from the client's play handler.
 */
package link.e4steam.lan;

import java.net.SocketAddress;

import net.minecraft.class_3244;
import net.minecraft.class_634;

/** The remote address of a connection, on the server's side or on the client's. */
public final class LanPlayerConnection {
	private LanPlayerConnection() {}

	/** handler is the client's play handler (class_634); the address is the server it is connected to. */
	public static SocketAddress clientRemoteAddress(Object handler) {return ((class_634) handler).method_2872().method_10755();}

	/** The address a player's connection comes from, as the server sees it. */
	public static SocketAddress remoteAddress(class_3244 handler) {return handler.field_14127.method_10755();}
}
