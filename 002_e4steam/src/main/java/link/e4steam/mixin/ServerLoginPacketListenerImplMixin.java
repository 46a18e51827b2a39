/*
 * Changes the server login handler for connections that SteamMinecraftAuthentication reports as
 * authenticated Steam peers, keyed by the remote address from method_10755. A Steam id of zero
 * means the connection is not a peer, and every hook then keeps the vanilla path. For peers, the
 * method_3828 check follows the peer's session choice and the profile is replaced through
 * SteamLoginIdentity.resolve. A profile key is kept only for a verified session, and the login
 * timeout is lengthened. A resolve failure sets e4steam$identityRejected and disconnects, after
 * which the cancelling hooks stop further login steps and ticks.
 */
package link.e4steam.mixin;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.lang.reflect.Field;

import link.e4steam.lan.LanReflection;
import link.e4steam.steam.MinecraftConnectionEncryption;
import link.e4steam.steam.SteamLoginIdentity;
import link.e4steam.steam.SteamMinecraftAuthentication;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_3248;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3248.class)
public abstract class ServerLoginPacketListenerImplMixin {
	/**
	 * Replaces the constant 600 in the tick method, making the limit four times longer for Steam
	 * peers.
	 */
	private static final int E4STEAM_LOGIN_TIMEOUT_TICKS = 2400;

	@Shadow @Final private class_2535 field_14158;
	@Shadow @Final private MinecraftServer field_14162;

	private long e4steam$authenticatedSteamId;
	private boolean e4steam$identityRejected;

	private long e4steam$authenticatedSteamId() {
		// Only a nonzero id is cached, so a lookup that returns zero is repeated on later calls
		// until the connection is recognised.
		long current = e4steam$authenticatedSteamId;
		if (current != 0L)
			return current;
		current = SteamMinecraftAuthentication.authenticatedPeer(field_14158.method_10755());
		if (current != 0L)
			e4steam$authenticatedSteamId = current;
		return current;
	}

	/**
	 * For Steam peers, the method_3828 result is replaced by the peer's own session choice; other
	 * connections keep the server's answer.
	 */
	@Redirect(
			method = "method_12641(Lnet/minecraft/class_2915;)V",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;method_3828()Z")
	)
	private boolean e4steam$useSteamAuthentication(MinecraftServer server) {
		return e4steam$authenticatedSteamId() == 0L
				? server.method_3828()
				: SteamMinecraftAuthentication.usesMinecraftSession(field_14158.method_10755());
	}

	@Inject(method = "method_12641(Lnet/minecraft/class_2915;)V", at = @At("HEAD"), cancellable = true)
	private void e4steam$rejectDirectDedicatedLogin(CallbackInfo ci) {
		// Only connections that are not Steam peers can be refused here; a refusal disconnects and
		// cancels the rest of method_12641.
		if (e4steam$authenticatedSteamId() == 0L && SteamMinecraftAuthentication.rejectUntrustedDedicatedIngress(field_14158.method_10755())) {
			field_14158.method_10747(class_2561.method_43470("This server requires an authenticated e4steam connection"));
			ci.cancel();
		}
	}

	@Redirect(
			method = {"/^(handleAcceptedLogin|acceptPlayer|method_14384|m_10055_)$/"},
			remap = false,
			at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;method_43420()Z", remap = true),
			require = 0
	)
	private boolean e4steam$requireMojangProfileKey(MinecraftServer server) {
		// For Steam peers, method_43420 applies only with a verified session and method_3828 true;
		// otherwise the result is false.
		return (e4steam$authenticatedSteamId() == 0L || e4steam$verifiedSession() && server.method_3828()) && server.method_43420();
	}

	@ModifyVariable(
			method = "method_52418(Lcom/mojang/authlib/GameProfile;)V",
			at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0
	)
	private GameProfile e4steam$bindProfileToSteamIdentity(GameProfile original) {
		// Connections that are not Steam peers keep the profile they arrived with.
		long authenticatedSteamId = e4steam$authenticatedSteamId();
		if (authenticatedSteamId == 0L)
			return original;
		try {
			return SteamLoginIdentity.resolve(field_14162, original, authenticatedSteamId, e4steam$verifiedSession());
		} catch (IOException unavailable) {
			// The flag is set so the cancelling hooks stop the login. The original profile is
			// returned only because the modifier must return a value.
			e4steam$identityRejected = true;
			field_14158.method_10747(class_2561.method_43470(unavailable.getMessage()));
			return original;
		}
	}

	@Inject(
			method = {"/^(handleAcceptedLogin|acceptPlayer|method_14384|m_10055_)$/"},
			at = @At("HEAD"), cancellable = true, require = 0, remap = false
	)
	private void e4steam$bindOlderProfile(CallbackInfo ci) {
		long peer = e4steam$authenticatedSteamId();
		if (peer == 0L)
			return;
		// Tries several field names; if none is found, the login continues with the unchanged
		// profile.
		Field field = LanReflection.field(this, "gameProfile", "profile", "field_14160", "f_10021_");
		if (field == null)
			return;
		try {
			GameProfile original = (GameProfile) field.get(this);
			try {
				field.set(this, SteamLoginIdentity.resolve(field_14162, original, peer, e4steam$verifiedSession()));
			} catch (IOException unavailable) {
				e4steam$identityRejected = true;
				field_14158.method_10747(class_2561.method_43470(unavailable.getMessage()));
				ci.cancel();
				return;
			}
			// The profile key is kept only for a verified session with method_3828 true; otherwise
			// any key data field is cleared to null.
			if (e4steam$verifiedSession() && field_14162.method_3828())
				return;
			Field key = LanReflection.field(this, "profilePublicKeyData", "publicKeyData", "field_39743");
			if (key == null) {
				// If no name matches, the first declared field whose type name looks like a
				// profile key data type is used.
				for (Field candidate : getClass().getDeclaredFields()) {
					String type = candidate.getType().getTypeName();
					if (type.endsWith("ProfilePublicKey$Data") || type.equals("net.minecraft.class_7428$class_7443")) {
						candidate.setAccessible(true);
						key = candidate;
						break;
					}
				}
			}
			if (key != null)
				key.set(this, null);
		} catch (IllegalAccessException failure) {
			// An access failure on a field made accessible is turned into an unchecked exception,
			// which aborts the login.
			throw new IllegalStateException("Cannot bind accepted Steam profile", failure);
		}
	}

	@ModifyConstant(
			method = {
					"/^(tick|method_18784|m_10050_|m_9933_)$/"
			},
			remap = false,
			constant = @Constant(intValue = 600),
			require = 0
	)
	private int e4steam$extendAuthenticatedSteamLoginTimeout(int vanillaTimeout) {
		// Every 600 literal in a matched tick method passes through here, and only Steam peers
		// receive the longer value.
		return e4steam$authenticatedSteamId() == 0L ? vanillaTimeout : E4STEAM_LOGIN_TIMEOUT_TICKS;
	}

	@Inject(
			method = "method_52418(Lcom/mojang/authlib/GameProfile;)V",
			at = @At("HEAD"), cancellable = true, require = 0
	)
	private void e4steam$stopRejectedIdentity(GameProfile profile, CallbackInfo ci) {
		// Also stops when method_10758 on the connection reports false.
		if (e4steam$identityRejected || !field_14158.method_10758())
			ci.cancel();
	}

	@Inject(
			method = "method_52419(Lcom/mojang/authlib/GameProfile;)V",
			at = @At("HEAD"), cancellable = true, require = 0
	)
	private void e4steam$rejectFailedVerification(GameProfile profile, CallbackInfo ci) {
		if (e4steam$identityRejected)
			ci.cancel();
	}

	@Inject(
			method = {
					"/^(tick|method_18784|m_10050_|m_9933_)$/"
			},
			remap = false,
			at = @At("HEAD"), cancellable = true, require = 1
	)
	private void e4steam$stopFailedLogin(CallbackInfo ci) {
		// require = 1 makes startup fail if this hook finds no target, unlike the optional hooks
		// above. While a peer is flagged as rejected, its ticks do nothing.
		if (e4steam$identityRejected)
			ci.cancel();
	}

	private boolean e4steam$verifiedSession() {
		// A session counts as verified only when the peer chose a session and the connection is
		// encrypted.
		return SteamMinecraftAuthentication.usesMinecraftSession(field_14158.method_10755())
				&& MinecraftConnectionEncryption.isEncrypted(field_14158);
	}
}
