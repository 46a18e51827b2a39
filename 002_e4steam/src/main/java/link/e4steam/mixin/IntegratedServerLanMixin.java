/*
 * Hooks class_1132 for per-save LAN behaviour keyed on LanSettings.active(this). Active settings
 * override the max player count. A successful unpublish closes the settings and stops the Steam
 * session. Each method_3748 tick records how many players are not Steam-authenticated.
 */
package link.e4steam.mixin;

import link.e4steam.E4steamClient;
import link.e4steam.lan.LanPlayerConnection;
import link.e4steam.lan.LanSettings;
import link.e4steam.steam.SteamMinecraftAuthentication;
import link.e4steam.steam.SteamSession;

import net.minecraft.class_1132;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Per-save LAN hooks: the effective player limit, unpublish lifecycle, and
 * non-Steam player count.
 */
@Mixin(class_1132.class)
public abstract class IntegratedServerLanMixin {
	/**
	 * Regex names with remap = false and require = 0 bind by runtime name, or skip the hook if the
	 * method is absent. With no active settings, the original value is returned.
	 */
	@Inject(method = "/^getMaxPlayers$/", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private void e4steam$modernCapacity(CallbackInfoReturnable<Integer> callback) {
		LanSettings.Snapshot settings = LanSettings.active(this);
		if (settings != null) callback.setReturnValue(settings.maxPlayers());
	}

	@Inject(method = "/^unpublishServer$/", at = @At("RETURN"), require = 0, remap = false)
	private void e4steam$stopUnpublishedWorld(CallbackInfoReturnable<Boolean> callback) {
		// Only a TRUE return counts as unpublished; false or null leave the session running.
		if (!Boolean.TRUE.equals(callback.getReturnValue())) return;
		LanSettings.closed();
		SteamSession session = E4steamClient.session;
		if (session != null) {
			session.stop();
			if (E4steamClient.session == session) E4steamClient.session = null;
		}
	}

	@Inject(method = "method_3748(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"))
	private void e4steam$countLanPlayers(CallbackInfo callback) {
		// With no active settings, the tick does nothing and no count is recorded.
		if (LanSettings.active(this) == null) return;
		MinecraftServer server = (MinecraftServer) (Object) this;
		int lanPlayers = 0;
		for (class_3222 player : server.method_3760().method_14571()) {
			// A player counts as non-Steam when field_13987 is null or authenticatedPeer returns 0
			// for its address; for example, three players with one authenticated give lanPlayers =
			// 2.
			if (player.field_13987 != null
				&& SteamMinecraftAuthentication.authenticatedPeer(
					LanPlayerConnection.remoteAddress(player.field_13987)
				) != 0L) continue;
			lanPlayers++;
		}
		LanSettings.nonSteamPlayers(this, lanPlayers);
	}
}
