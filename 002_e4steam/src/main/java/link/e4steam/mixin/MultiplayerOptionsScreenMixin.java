/*
 * Replaces the init of the pseudo-targeted MultiplayerOptionsScreen with a switch to
 * LanSettingsScreen whenever method_1576() on the class_310 instance is non-null.
 */
package link.e4steam.mixin;

import link.e4steam.MinecraftUiCompat;
import link.e4steam.lan.LanSettingsScreen;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Routes the "Open to LAN" screen to the shared LAN settings page. */
@Pseudo
@Mixin(targets = "net/minecraft/client/gui/screens/MultiplayerOptionsScreen", remap = false)
public abstract class MultiplayerOptionsScreenMixin {
	@Inject(method = "init", at = @At("HEAD"), cancellable = true, remap = false)
	private void e4steam$openLanSettings(CallbackInfo callback) {
		class_310 client = class_310.method_1551();
		// When method_1576() is null, the original init runs unchanged.
		if (client.method_1576() == null) return;
		// Cancelling at HEAD stops the native screen from building its widgets before the screen
		// switch.
		callback.cancel();
		MinecraftUiCompat.setScreen(client, new LanSettingsScreen(null));
	}
}
