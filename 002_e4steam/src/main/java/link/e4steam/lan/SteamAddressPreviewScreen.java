/*
 * A screen that previews a server list address. It names the Steam account the address points to,
 * and closing returns to the screen it was opened from. The render mixin calls renderLabels to
 * draw the title, the address and the parsed meaning as three centered lines. Translation keys
 * share the text.e4steam_minecraft.steamAddress prefix.
 */
package link.e4steam.lan;

import link.e4steam.MinecraftUiCompat;
import link.e4steam.Mirror;
import link.e4steam.steam.SteamAddress;
import link.e4steam.steam.SteamDedicatedAddress;
import link.e4steam.steam.SteamNamedAddress;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/** Shows a server list address and whom it names in the Steam forms; labels are drawn by the render mixin. */
public final class SteamAddressPreviewScreen extends class_437 {
	private final class_437 parent;
	private final String address;

	public SteamAddressPreviewScreen(class_437 parent, String address) {
		super(text("title"));
		this.parent = parent;
		this.address = address;
	}

	private static class_2561 text(String key, Object... args) {
		return Mirror.translatable("text.e4steam_minecraft.steamAddress." + key, args);
	}

	@Override
	public void method_25419() {
		MinecraftUiCompat.setScreen(field_22787, parent);
	}

	public void renderLabels(Object graphics) {
		LanScreenGraphics draw = new LanScreenGraphics(graphics);
		// The title is drawn near the top. The address and its meaning are drawn 12 above and 4
		// below field_22790 / 2, stacked around that middle line.
		draw.drawCenteredString(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFF);
		draw.drawCenteredString(field_22793, Mirror.literal(address), field_22789 / 2, field_22790 / 2 - 12, 0xE8C875);
		draw.drawCenteredString(field_22793, named(), field_22789 / 2, field_22790 / 2 + 4, 0xCBD6DF);
	}

	private class_2561 named() {
		// The forms are tried in order: user address, then dedicated address, then friend name,
		// and the first match wins. For example, 76561197960265729.steam gives the user text with
		// that id, and a host matching none of the forms gives the invalid text.
		return SteamAddress.tryParse(address).map(user -> text("user", Long.toString(user.steamId())))
				.or(() -> SteamDedicatedAddress.tryParse(address).map(server -> text("dedicated", Long.toString(server.steamId()))))
				.or(() -> SteamNamedAddress.tryParse(address).map(friend -> text("friend", friend.name())))
				.orElseGet(() -> text("invalid"));
	}
}
