/*
 * Asks a Minecraft connection whether it is encrypted, through method_10771.
 */
package link.e4steam.steam;

import net.minecraft.class_2535;

/** Whether a Minecraft connection has turned encryption on. */
public final class MinecraftConnectionEncryption {
	private MinecraftConnectionEncryption() {}

	public static boolean isEncrypted(class_2535 connection) {return connection.method_10771();}
}
