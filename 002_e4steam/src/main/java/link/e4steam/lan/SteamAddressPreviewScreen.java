package link.e4steam.lan;

import net.minecraft.class_2561;
import net.minecraft.class_437;

// TODO(Support screen, Steam address forms, status ping and address preview)
public final class SteamAddressPreviewScreen extends class_437 {
	private SteamAddressPreviewScreen(class_2561 title) {super(title);}

	public void renderLabels(Object graphics) {}
}
