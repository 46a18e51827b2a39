package link.e4steam.mixin;

import link.e4steam.worldtransfer.WorldTransferClient;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class WorldTransferTickMixin {
	/**
	 * Calls WorldTransferClient.tick once per method_1574 call, after the method's own body has run.
	 */
	@Inject(method = "method_1574()V", at = @At("TAIL"))
	private void e4steam$transferTick(CallbackInfo ci) {
		WorldTransferClient.tick((class_310) (Object) this);
	}
}
