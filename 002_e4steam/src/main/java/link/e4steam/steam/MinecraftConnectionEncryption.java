package link.e4steam.steam;

import net.minecraft.class_2535;

// TODO(Steam hosting: the session bridge, peer mapping, diagnostics, client join)
public final class MinecraftConnectionEncryption {
	private MinecraftConnectionEncryption() {}

	public static boolean isEncrypted(class_2535 connection) {return false;}
}
