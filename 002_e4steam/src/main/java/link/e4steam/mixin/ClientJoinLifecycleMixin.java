/*
 * After method_11120 finishes on class_634, this reports the join to the Steam runtime with the
 * connection's remote address, but only when method_18854() on the class_310 instance returns
 * true.
 */
package link.e4steam.mixin;

import link.e4steam.lan.LanPlayerConnection;
import link.e4steam.steam.SteamRuntime;

import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ClientJoinLifecycleMixin {
	/**
	 * require = 0 lets the mixin apply even if this target method is absent, and in that case the
	 * hook never runs.
	 */
	@Inject(method = "method_11120(Lnet/minecraft/class_2678;)V", at = @At("TAIL"), require = 0)
	private void e4steam$gameLoginCompleted(CallbackInfo callback) {
		if (class_310.method_1551().method_18854()) {
			SteamRuntime.get().clientMinecraftJoined(LanPlayerConnection.clientRemoteAddress(this));
		}
	}
}
