/*
 * Splits WorldOptionsScreen into two tabs when method_1576() is non-null. A plain init cancels and
 * opens LanSettingsScreen instead. When WorldOptionsScreenSupport.consumeNativeWorldTab(this)
 * returns true, the native page builds normally, and a flag set at HEAD tells the TAIL hook to add
 * a LAN tab button and a World tab with an empty action.
 */
package link.e4steam.mixin;

import link.e4steam.MinecraftUiCompat;
import link.e4steam.Mirror;
import link.e4steam.lan.LanSettingsScreen;
import link.e4steam.lan.WorldOptionsScreenSupport;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the E4Steam LAN tab above Minecraft's native World Options page. */
@Pseudo
@Mixin(targets = "net/minecraft/client/gui/screens/WorldOptionsScreen", remap = false)
public abstract class WorldOptionsScreenMixin extends class_437 {
	@Shadow @Final private class_437 lastScreen;
	/**
	 * Set at HEAD and cleared at TAIL of the same init, so the tabs are added only by an init that
	 * let the native page build.
	 */
	private boolean e4steam$showWorldTab;

	protected WorldOptionsScreenMixin(class_2561 title) { super(title); }

	@Inject(method = "init", at = @At("HEAD"), cancellable = true, remap = false)
	private void e4steam$openLanTab(CallbackInfo callback) {
		class_310 client = field_22787;
		// When method_1576() is null, the native init runs unchanged and the flag stays false, so
		// no tabs are added.
		if (client.method_1576() == null) return;
		if (WorldOptionsScreenSupport.consumeNativeWorldTab(this)) {
			e4steam$showWorldTab = true;
			return;
		}
		callback.cancel();
		MinecraftUiCompat.setScreen(client, new LanSettingsScreen(lastScreen, this));
	}

	@Inject(method = "init", at = @At("TAIL"), remap = false)
	private void e4steam$addLanTab(CallbackInfo callback) {
		if (!e4steam$showWorldTab) return;
		e4steam$showWorldTab = false;

		// Two equal tabs centred at the top of the screen.
		int available = Math.max(1, field_22789 - 24);
		// Tab width is half of what remains after 24 pixels of margin and an 8-pixel gap, clamped
		// to 70..168. For example, field_22789 = 400 gives available 376, width min(168, 184) =
		// 168, and left (400 - 336 - 8) / 2 = 28.
		int width = Math.min(168, Math.max(70, (available - 8) / 2));
		int left = (field_22789 - width * 2 - 8) / 2;
		method_37063(MinecraftUiCompat.button(
			Mirror.translatable("text.e4steam_minecraft.lan.tabLan"),
			button -> MinecraftUiCompat.setScreen(field_22787, new LanSettingsScreen(lastScreen, this)),
			left, 6, width, 20
		));
		class_4185 worldTab = method_37063(MinecraftUiCompat.button(
			Mirror.translatable("text.e4steam_minecraft.lan.tabWorld"), button -> {}, left + width + 8, 6,
			width, 20
		));
		// The World tab's press action is empty; field_22763 is set false on it after it is added.
		worldTab.field_22763 = false;
	}
}
