/*
 * Rebuilds the world-options screen by reflection and marks each instance it creates in a weak,
 * synchronized map. consumeNativeWorldTab lets other code ask once whether a screen came from
 * here, and the weak keys let discarded screens drop out without cleanup.
 */
package link.e4steam.lan;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import link.e4steam.MinecraftUiCompat;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Reflectively recreates the vanilla world-options screen and marks it so the
 * native world tab can be recognised once.
 */
public final class WorldOptionsScreenSupport {
	private static final Map<class_437, Boolean> NATIVE_TAB = Collections.synchronizedMap(new WeakHashMap<>());

	private WorldOptionsScreenSupport() {}

	/**
	 * Removing the mark means a second query for the same screen returns false.
	 */
	public static boolean consumeNativeWorldTab(class_437 candidate) {return NATIVE_TAB.remove(candidate) != null;}

	/**
	 * Reads the private level field from the interrupted screen and constructs a new screen with
	 * the given parent and that level, using the interrupted screen's class loader; it is marked
	 * before being shown, and any reflective failure becomes an IllegalStateException.
	 */
	public static void openNativeWorldTab(class_310 minecraft, class_437 interrupted, class_437 parent) {
		try {
			final ClassLoader loader = interrupted.getClass().getClassLoader();
			final Class<?> screenType = Class.forName(
					"net.minecraft.client.gui.screens.WorldOptionsScreen", true, loader);
			final Field levelField = screenType.getDeclaredField("level");
			levelField.setAccessible(true);
			final Object level = levelField.get(interrupted);
			final Class<?> levelType = Class.forName("net.minecraft.world.level.Level", true, loader);
			final Constructor<?> constructor = screenType.getDeclaredConstructor(class_437.class, levelType);
			constructor.setAccessible(true);
			final class_437 worldOptions = (class_437) constructor.newInstance(parent, level);
			NATIVE_TAB.put(worldOptions, Boolean.TRUE);
			MinecraftUiCompat.setScreen(minecraft, worldOptions);
		} catch (final ReflectiveOperationException failure) {
			throw new IllegalStateException("Could not create the vanilla world-settings tab", failure);
		}
	}
}
