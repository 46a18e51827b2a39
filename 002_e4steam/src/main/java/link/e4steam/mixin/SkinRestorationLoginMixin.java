package link.e4steam.mixin;

import java.lang.reflect.Field;

import link.e4steam.lan.LanReflection;
import link.e4steam.skin.SkinRestoration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the skin profile transformation before Minecraft's
 * version-specific login handler completes the connection. */
@Mixin(targets = "net/minecraft/class_3248")
public abstract class SkinRestorationLoginMixin {
	/**
	 * One state per login handler instance, shared by both hooks.
	 */
	@Unique
	private final SkinRestoration.LoginState e4steam$skins =
		new SkinRestoration.LoginState();

	@Inject(
		method = "/^(handleAcceptedLogin|acceptPlayer|method_14384|m_10055_)$/",
		at = @At("HEAD"),
		cancellable = true,
		require = 0,
		remap = false
	)
	private void e4steam$prepareLegacySkin(CallbackInfo callback) {
		try {
			// Each name is tried in turn; null means none matched and login proceeds untouched.
			Field profileField = LanReflection.field(this, "gameProfile", "profile", "field_14160", "f_10021_");
			if (profileField == null) return;
			Object profile = profileField.get(this);
			// A false result from prepare() cancels this call of the handler.
			if (!e4steam$skins.prepare(profile)) {
				callback.cancel();
				return;
			}
			// The field is written back only when prepare() produced a different profile object.
			if (e4steam$skins.profile() != profile) profileField.set(this, e4steam$skins.profile());
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// Skin failures must not prevent login.
		}
	}

	@Inject(
		method = "/^(verifyLoginAndFinishConnectionSetup|method_52419|m_294778_)$/",
		at = @At("HEAD"),
		cancellable = true,
		require = 0,
		remap = false
	)
	private void e4steam$prepareModernSkin(@Coerce Object profile, CallbackInfo callback) {
		try {
			if (!e4steam$skins.prepare(profile)) {
				callback.cancel();
				return;
			}
			// Same object: the original method finishes with it.
			if (e4steam$skins.profile() == profile) return;

			Field profileField = LanReflection.field(this, "authenticatedProfile", "field_45029", "f_291112_");
			// If no field matched, the call is not cancelled and proceeds with the unmodified
			// profile.
			if (profileField != null) {
				profileField.set(this, e4steam$skins.profile());
				// Cancel so the original profile argument is not used to finish the login.
				callback.cancel();
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// Match the legacy path: skin failures must not prevent login.
		}
	}
}
