package link.e4steam.lan;

import java.lang.reflect.Field;

// TODO(Steam-peer login: identity, player data and skins)
public final class LanReflection {
	private LanReflection() {}

	public static Field field(Object target, String... names) {return null;}
}
