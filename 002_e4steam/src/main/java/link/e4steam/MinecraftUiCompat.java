/*
 * Thin static wrappers over the Minecraft calls that switch screens, build buttons, attach
 * tooltips and listen to text boxes. Callers reach the game through these single points.
 */
package link.e4steam;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/** The screen, button, tooltip and text box calls the mod's screens make. */
public final class MinecraftUiCompat {
	private MinecraftUiCompat() {}

	public static void setScreen(class_310 client, class_437 screen) {client.method_1507(screen);}

	public static class_4185 button(class_2561 label, class_4185.class_4241 action, int x, int y, int width, int height) {
		// Chains method_46430 with the label and action, method_46434 with position and size, and
		// method_46431 for the finished button.
		return class_4185.method_46430(label, action).method_46434(x, y, width, height).method_46431();
	}

	/**
	 * Wraps the text with class_7919.method_47407 before setting it on the widget.
	 */
	public static void tooltip(class_339 widget, class_2561 text) {widget.method_47400(class_7919.method_47407(text));}

	/** Calls the responder with the box's text after every change. */
	public static void numericResponder(class_342 box, Consumer<String> responder) {box.method_1863(responder);}
}
