/*
 * Static helpers that build class_2561 texts from translation keys or literal strings and join two
 * texts.
 */
package link.e4steam;

import net.minecraft.class_2561;

/** Builds Minecraft texts. */
public final class Mirror {
	private Mirror() {}

	public static class_2561 translatable(String key, Object... args) {
		// A key with no arguments goes to method_43471; otherwise method_43469 receives the
		// arguments too.
		return args.length == 0 ? class_2561.method_43471(key) : class_2561.method_43469(key, args);
	}

	public static class_2561 literal(String text) {return class_2561.method_43470(text);}

	/** A copy of the first text followed by the second. */
	public static class_2561 append(class_2561 first, class_2561 second) {
		return first.method_27662().method_10852(second);
	}
}
