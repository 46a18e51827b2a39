/*
 * Shows a support panel whose layout comes from measuring wrapped text, with a link button and a
 * back button, all faded in and out over time. method_25426 measures each text block to place the
 * sections and size the panel. background and labels then paint at the current opacity. Opacity is
 * derived from the opened and closing timestamps. method_25419 records the close time and the
 * opacity reached so far, and method_25393 switches to parent once the fade-out ends.
 * updateButtons keeps button state in step with that opacity.
 */
package link.e4steam.lan;

import java.util.ArrayList;
import java.util.List;

import link.e4steam.MinecraftUiCompat;
import link.e4steam.Mirror;

import net.minecraft.class_2561;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Panel screen whose layout is set in method_25426 and whose drawing is done by background and labels,
 * called from the render mixin. It fades in, and on close fades out before returning to parent.
 */
public final class SupportScreen extends class_437 {
	private final class_437 parent;
	private final List<class_4185> buttons = new ArrayList<>();
	/**
	 * Set when the object is constructed, so the fade-in counts from construction and not from
	 * when method_25426 runs.
	 */
	private long opened = UiTime.millis();
	/**
	 * A value of -1 means the screen is not closing; any value of zero or more is the time the
	 * close was requested.
	 */
	private long closing = -1L;
	/**
	 * Holds the eased opacity at the moment of closing, so a close during the fade-in fades out
	 * from that partial level instead of jumping to full.
	 */
	private float closeOpacity;
	private int left;
	private int top;
	private int panelWidth;
	private int panelHeight;
	private int premiumTitleY;
	private int detailsY;
	private int donateY;
	private int linkY;
	private int thanksY;
	private boolean compact;
	/**
	 * When null, the thanks text fills its slot; it is set only when opening the link fails.
	 */
	private String feedback;

	public SupportScreen(class_437 parent) {
		super(text("title"));
		this.parent = parent;
	}

	private static class_2561 text(String key) {
		return Mirror.translatable("text.e4steam_minecraft.support." + key);
	}

	@Override
	protected void method_25426() {
		buttons.clear();
		panelWidth = Math.min(340, field_22789 - 16);
		int content = panelWidth - 24;
		int introLines = wrap(text("intro").getString(), content).size();
		int premiumLines = wrap(text("premium").getString(), content).size();
		int donateLines = wrap(text("donate").getString(), content).size();
		compact = field_22790 < 230;
		// Example: with 3 intro lines, premiumTitleY = 34 + 33 + 8 = 75 and detailsY = 90. With 2
		// premium lines, donateY = 90 + 22 + 8 = 120; with 2 donate lines, linkY = 150 and thanksY
		// = 179.
		premiumTitleY = compact ? 28 : 34 + introLines * 11 + 8;
		detailsY = premiumTitleY + 15;
		donateY = detailsY + premiumLines * 11 + 8;
		linkY = donateY + donateLines * 11 + 8;
		thanksY = linkY + 29;
		// Compact height linkY + 56 puts the back button at linkY + 28, which leaves 8 pixels
		// below the 20-pixel link button.
		panelHeight = compact ? linkY + 56 : thanksY + wrap(text("thanks").getString(), content).size() * 11 + 37;
		// If the full layout is taller than field_22790 minus 8, recompute as compact even above the
		// 230 threshold.
		if (!compact && panelHeight > field_22790 - 8) {
			compact = true;
			premiumTitleY = 28;
			detailsY = premiumTitleY + 15;
			donateY = detailsY + premiumLines * 11 + 8;
			linkY = donateY + donateLines * 11 + 8;
			panelHeight = linkY + 56;
		}
		left = (field_22789 - panelWidth) / 2;
		// Clamping to 4 keeps a panel taller than field_22790 pinned near the top instead of
		// moving to a negative position.
		top = Math.max(4, (field_22790 - panelHeight) / 2);

		// Button positions are offsets from top and are resolved in add, so the buttons must be
		// created after left and top are set.
		add(text("premiumButton"), linkY, () -> confirm("https://donate.example/creator"));
		add(Mirror.translatable("gui.back"), panelHeight - 28, this::method_25419);
		updateButtons();
	}

	private void add(class_2561 label, int y, Runnable action) {
		// The added widget is kept in buttons so updateButtons can change its activity, visibility
		// and alpha on each tick and draw.
		buttons.add(method_37063(MinecraftUiCompat.button(label, button -> action.run(),
				left + 12, top + y, panelWidth - 24, 20)));
	}

	private void confirm(String url) {
		MinecraftUiCompat.setScreen(field_22787, new class_410(accepted -> {
			// Feedback is set only when the link was accepted and opening it failed; either way,
			// control returns to this screen.
			if (accepted && !PremiumPurchaseLink.open(url))
				feedback = text("openFailed").getString();
			MinecraftUiCompat.setScreen(field_22787, this);
		}, Mirror.translatable("chat.link.confirm"), Mirror.literal(url)));
	}

	@Override
	public void method_25393() {
		// The 220 ms matches the fade-out length in opacity, so parent appears once the panel has
		// reached zero opacity.
		if (closing >= 0L && UiTime.millis() - closing >= 220L) {
			MinecraftUiCompat.setScreen(field_22787, parent);
			return;
		}
		updateButtons();
	}

	@Override
	public void method_25419() {
		// Repeated close requests are ignored, so the close timestamp and captured opacity are not
		// reset during the fade.
		if (closing < 0L) {
			closeOpacity = opacity();
			closing = UiTime.millis();
			updateButtons();
		}
	}

	// Fade-in after opening, fade-out after closing, with smoothstep easing.
	private float opacity() {
		float value = closing < 0L
				? Math.min(1.0F, (UiTime.millis() - opened) / 260.0F)
				: closeOpacity * Math.max(0.0F, 1.0F - (UiTime.millis() - closing) / 220.0F);
		// Smoothstep: halfway through the fade-in (130 ms), value 0.5 gives 0.5, while value 0.25
		// gives 0.15625.
		return value * value * (3.0F - 2.0F * value);
	}

	private void updateButtons() {
		float alpha = opacity();
		for (class_4185 button : buttons) {
			// Buttons accept input only while not closing and above 0.95 opacity; they remain
			// visible down to 0.04.
			button.field_22763 = closing < 0L && alpha > 0.95F;
			button.field_22764 = alpha > 0.04F;
			button.method_25350(alpha);
		}
	}

	public void background(Object context) {
		updateButtons();
		float alpha = opacity();
		if (alpha < 0.02F)
			return;
		LanScreenGraphics graphics = new LanScreenGraphics(context);
		// The full-area fill is black at up to 65% opacity.
		graphics.fill(0, 0, field_22789, field_22790, color(0, alpha * 0.65F));
		graphics.fill(left, top, left + panelWidth, top + panelHeight, color(0x18232F, alpha));
		graphics.fill(left, top, left + panelWidth, top + 2, color(0x68D5BD, alpha));
	}

	public void labels(Object context) {
		float alpha = opacity();
		if (alpha < 0.02F)
			return;
		LanScreenGraphics graphics = new LanScreenGraphics(context);
		graphics.drawCenteredString(field_22793, field_22785, field_22789 / 2, top + 13, color(0xFFFFFF, alpha));
		// The intro is skipped in compact mode, matching the layout that starts premiumTitleY at
		// 28 with no room left for it.
		if (!compact)
			lines(graphics, text("intro").getString(), 34, 0xCBD6DF, alpha);
		graphics.drawCenteredString(field_22793, Mirror.literal("e4steam Premium"), field_22789 / 2,
				top + premiumTitleY, color(0xE8C875, alpha));
		lines(graphics, text("premium").getString(), detailsY, 0xCBD6DF, alpha);
		lines(graphics, text("donate").getString(), donateY, 0xCBD6DF, alpha);
		if (!compact)
			lines(graphics, feedback == null ? text("thanks").getString() : feedback, thanksY, 0x93BCAF, alpha);
	}

	private void lines(LanScreenGraphics graphics, String value, int y, int rgb, float alpha) {
		for (String line : wrap(value, panelWidth - 24)) {
			graphics.drawCenteredString(field_22793, Mirror.literal(line), field_22789 / 2, top + y,
					color(rgb, alpha));
			y += 11;
		}
	}

	private List<String> wrap(String value, int maxWidth) {
		List<String> result = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : value.split(" ")) {
			// Only a non-empty line is measured, so a word wider than maxWidth stays unbroken on
			// its own line. An empty value yields one empty line.
			if (line.length() > 0 && field_22793.method_1727(line + " " + word) > maxWidth) {
				result.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
		}
		result.add(line.toString());
		return result;
	}

	private static int color(int rgb, float alpha) {
		// rgb must fit in 24 bits, or its high bits would mix into alpha. For example, alpha 0.5
		// rounds to 128 in the top byte.
		return (Math.round(255.0F * alpha) << 24) | rgb;
	}
}
