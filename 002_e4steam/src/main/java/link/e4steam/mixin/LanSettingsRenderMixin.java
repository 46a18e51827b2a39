/*
 * Adds drawing around class_437's render methods for the mod's screens. At HEAD of a render
 * method, the panel or background layer is drawn; at TAIL, the labels are painted after the
 * method's own body. The same pairs are applied to both the render-name family and
 * extractRenderState. Each hook uses require = 0, so names missing from the running game are
 * skipped. The graphics argument is passed as Object through @Coerce. SupportScreen, for example,
 * wraps it in LanScreenGraphics itself.
 */
package link.e4steam.mixin;

import link.e4steam.lan.LanSettingsScreen;
import link.e4steam.lan.SteamAddressPreviewScreen;
import link.e4steam.lan.SupportScreen;
import link.e4steam.worldtransfer.WorldTransferScreen;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public abstract class LanSettingsRenderMixin {
	/**
	 * Cancelling the default background here lets SupportScreen and WorldTransferScreen draw their
	 * own full-screen fill in background instead. With remap = false, the three descriptors are
	 * matched exactly as written.
	 */
	@Inject(method = {
			"m_280273_(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
			"method_25420(Lnet/minecraft/class_332;IIF)V",
			"extractBackground(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"
	}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private void e4steam$supportOwnBackground(@Coerce Object graphics, int x, int y, float delta, CallbackInfo ci) {
		if ((Object) this instanceof SupportScreen || (Object) this instanceof WorldTransferScreen)
			ci.cancel();
	}

	/**
	 * The regex matches any of the four listed method names, and the panel is drawn before that
	 * method's body runs.
	 */
	@Inject(method = { "/^(render|method_25394|m_88315_|m_6305_)$/" }, at = @At("HEAD"), require = 0, remap = false)
	private void e4steam$panel(@Coerce Object graphics, int x, int y, float delta, CallbackInfo ci) {
		if ((Object) this instanceof WorldTransferScreen)
			((WorldTransferScreen) (Object) this).background(graphics);
		if ((Object) this instanceof SupportScreen)
			((SupportScreen) (Object) this).background(graphics);
		if ((Object) this instanceof LanSettingsScreen)
			((LanSettingsScreen) (Object) this).renderLanPanel(graphics);
	}

	/**
	 * SteamAddressPreviewScreen gets only this label pass and no panel pass.
	 */
	@Inject(method = { "/^(render|method_25394|m_88315_|m_6305_)$/" }, at = @At("TAIL"), require = 0, remap = false)
	private void e4steam$indicators(@Coerce Object graphics, int x, int y, float delta, CallbackInfo ci) {
		if ((Object) this instanceof WorldTransferScreen)
			((WorldTransferScreen) (Object) this).labels(graphics);
		if ((Object) this instanceof LanSettingsScreen)
			((LanSettingsScreen) (Object) this).renderLanIndicators(graphics);
		if ((Object) this instanceof SupportScreen)
			((SupportScreen) (Object) this).labels(graphics);
		if ((Object) this instanceof SteamAddressPreviewScreen)
			((SteamAddressPreviewScreen) (Object) this).renderLabels(graphics);
	}

	/**
	 * Repeats the HEAD panel pass for extractRenderState, so screens get their panel under either
	 * render family.
	 */
	@Inject(method = "extractRenderState", at = @At("HEAD"), require = 0, remap = false)
	private void e4steam$panelExtracted(@Coerce Object graphics, int x, int y, float delta, CallbackInfo ci) {
		if ((Object) this instanceof WorldTransferScreen)
			((WorldTransferScreen) (Object) this).background(graphics);
		if ((Object) this instanceof SupportScreen)
			((SupportScreen) (Object) this).background(graphics);
		if ((Object) this instanceof LanSettingsScreen)
			((LanSettingsScreen) (Object) this).renderLanPanel(graphics);
	}

	@Inject(method = "extractRenderState", at = @At("TAIL"), require = 0, remap = false)
	private void e4steam$indicatorsExtracted(@Coerce Object graphics, int x, int y, float delta, CallbackInfo ci) {
		if ((Object) this instanceof WorldTransferScreen)
			((WorldTransferScreen) (Object) this).labels(graphics);
		if ((Object) this instanceof LanSettingsScreen)
			((LanSettingsScreen) (Object) this).renderLanIndicators(graphics);
		if ((Object) this instanceof SupportScreen)
			((SupportScreen) (Object) this).labels(graphics);
		if ((Object) this instanceof SteamAddressPreviewScreen)
			((SteamAddressPreviewScreen) (Object) this).renderLabels(graphics);
	}
}
