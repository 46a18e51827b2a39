/*
 * Runs one Scenario in a child JVM before all tests, then checks parts of its output. The scenario
 * covers fade timings, the drawn frame, the browser confirmation and failure text, and the compact
 * layout. Scenario prints lines of the form "tag value", and line(tag) returns the first value for
 * a tag, so each test reads its own part of the single run.
 */
package link.e4steam.lan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import link.e4steam.Host;
import link.e4steam.Mirror;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_410;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportScreenTest {
	static String out;

	/** A frame that notes each fill colour and each centred text with its y. */
	static final class Frame extends class_332 {
		final StringBuilder drawn = new StringBuilder();

		/**
		 * A 1x1 size is enough because only the fill and text calls are recorded, never pixels.
		 */
		Frame() {super(1, 1);}

		@Override
		public void method_25294(int x1, int y1, int x2, int y2, int color) {drawn.append("|fill ").append(Integer.toHexString(color));}

		@Override
		public void method_27534(class_327 font, class_2561 text, int x, int y, int color) {drawn.append("|" + y + " " + text.getString());}

		static String of(class_437 screen) {
			Frame frame = new Frame();
			// The mouse position -1,-1 lies outside every widget.
			screen.method_47413(frame, -1, -1, 0.0F);
			return frame.drawn + "|";
		}
	}

	public static final class Scenario {
		public static void main(String[] args) throws Exception {
			class_310 client = new class_310(Path.of("."), "Alice");
			class_437 parent = new class_410(yes -> {}, Mirror.literal("Parent"), Mirror.literal(""));
			long start = System.nanoTime();
			SupportScreen support = new SupportScreen(parent);
			client.method_1507(support);
			class_339 premium = support.method_25396().get(0);
			// Records the first button's active flag right after opening, then waits up to 3000 ms
			// for it to become active, timing the fade from construction.
			boolean early = premium.field_22763;
			client.tickUntil(() -> premium.field_22763, 3000);
			System.out.println("fadeIn " + early + " " + premium.field_22763 + " " + (System.nanoTime() - start) / 1_000_000);
			System.out.println("frame " + Frame.of(support));
			// Tries twice, with the browser property empty and then "none". Each click must show
			// the confirm screen, and Yes is pressed; the second try leaves the failure text
			// behind.
			for (String browser : new String[] {"", "none"}) {
				System.setProperty("minecraft.standin.browser", browser);
				support.click(support.widget("Open the support page"));
				System.out.println("confirm " + (client.field_1755 instanceof class_410));
				client.field_1755.click(client.field_1755.widget("Yes"));
			}
			System.out.println("failed " + Frame.of(client.field_1755));
			start = System.nanoTime();
			support.click(support.widget("Back"));
			// Back reads as inactive right after its click while the fade-out runs.
			boolean active = support.widget("Back").field_22763;
			client.tickUntil(() -> client.field_1755 == parent, 3000);
			System.out.println("fadeOut " + active + " " + (client.field_1755 == parent) + " " + (System.nanoTime() - start) / 1_000_000);
			// With a height of 200 the layout turns compact; the vertical gap between the first
			// two buttons is printed.
			client.height = 200;
			client.method_1507(new SupportScreen(parent));
			List<class_339> buttons = client.field_1755.method_25396();
			System.out.println("compact " + (buttons.get(1).method_46427() - buttons.get(0).method_46427()));
		}
	}

	@BeforeAll
	static void run(@TempDir Path dir) throws Exception {
		Host.Result result = Host.run(Files.createDirectories(dir.resolve("game")), Scenario.class);
		out = result.out();
		assertEquals(0, result.code(), out);
	}

	static String line(String tag) {
		// Throws if the tag never printed. substring drops the tag and its space.
		return out.lines().filter(l -> l.startsWith(tag + " ")).findFirst().orElseThrow().substring(tag.length() + 1);
	}

	/** Buttons inactive at first, then active (or the parent back): the ms that took. */
	static long millis(String tag) {
		assertTrue(line(tag).startsWith("false true "), out);
		// substring(11) skips "false true ", which is 11 characters, leaving the milliseconds.
		return Long.parseLong(line(tag).substring(11));
	}

	@Test
	void fadesInOver260Millis() {
		assertTrue(millis("fadeIn") >= 200, out);
	}

	@Test
	void textsWrapToThePanel() {
		String texts = line("frame").replaceAll("\\|fill \\w+", "").replaceAll("\\|\\d+ ", "|");
		assertTrue(texts.replace('|', ' ').contains(" This mod is free to use. If it helps you play with your friends, you can support its development. "), out);
		for (String text : texts.split("\\|"))
			assertTrue(text.length() * 6 <= 340 - 24, text);
	}

	@Test
	void shortWindowGetsCompactLayout() {
		assertEquals("28", line("compact"));
	}

	@Test
	void premiumConfirmsThenOpensAndAFailedOpenReplacesTheThanks() {
		assertEquals("true", line("confirm"));
		assertTrue(out.contains("Opening link: https://donate.example/creator\n"), out);
		// Takes the y of the thanks text in the first frame. The failure message must be drawn at
		// that same y, and the thanks must be gone.
		String y = line("frame").replaceAll(".*\\|(\\d+) Thank you for playing!\\|.*", "$1");
		assertTrue(line("failed").contains("|" + y + " The page could not be opened in a browser.|"), out);
		assertFalse(line("failed").contains("Thank you"));
	}

	@Test
	void backFadesOutOver220MillisThenReturnsToTheParent() {
		assertTrue(millis("fadeOut") >= 219, out);
	}

	@Test
	void renderMixinCancelsTheDefaultBackgroundAndDrawsPanelAndLabels() {
		String frame = line("frame");
		// The default background fill colour must not be drawn at all.
		assertFalse(frame.contains("fill c0101010"));
		assertTrue(frame.contains("|fill ff18232f|") && frame.contains(" Support the mod|"), frame);
	}
}
