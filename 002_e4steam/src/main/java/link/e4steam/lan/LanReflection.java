/*
 * Looks up a field by trying several candidate names across a class hierarchy.
 */
package link.e4steam.lan;

import java.lang.reflect.Field;

/** Finds fields that carry other names in other Minecraft versions. */
public final class LanReflection {
	private LanReflection() {}

	/** The first of the named fields that the target's class or one of its superclasses declares, made accessible; null when none. */
	public static Field field(Object target, String... names) {
		// Names win over classes: the first name is searched up the whole hierarchy before the
		// second is tried. So for names a and b, a superclass field a beats a subclass field b.
		for (String name : names) {
			for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
				try {
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field;
				} catch (NoSuchFieldException absent) {
					// Try the superclass, then the next name.
				}
			}
		}
		return null;
	}
}
