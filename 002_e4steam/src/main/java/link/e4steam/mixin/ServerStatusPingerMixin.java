/*
 * Intercepts address resolution during a server status ping. Hosts that parse as any of the three
 * Steam address forms get an empty result and no resolver lookup. All other hosts resolve through
 * the original resolver, run inside SteamResolverContext.statusProbe.
 */
package link.e4steam.mixin;

import java.util.Optional;

import link.e4steam.steam.SteamAddress;
import link.e4steam.steam.SteamDedicatedAddress;
import link.e4steam.steam.SteamNamedAddress;
import link.e4steam.steam.SteamResolverContext;

import net.minecraft.class_6350;
import net.minecraft.class_6370;
import net.minecraft.class_639;
import net.minecraft.class_644;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_644.class)
public abstract class ServerStatusPingerMixin {
	@Redirect(
			method = {"/^(pingServer|method_3003|m_105459_)$/"},
			remap = false, at = @At(value = "INVOKE", remap = true,
					target = "Lnet/minecraft/class_6370;method_36903(Lnet/minecraft/class_639;)Ljava/util/Optional;"),
			require = 0
	)
	private Optional<class_6350> e4steam$skipSteamStatusProbe(class_6370 resolver, class_639 address) {
		String host = address.method_2952();
		// The parsers are tried in order, and the first that matches ends the check.
		if (SteamAddress.tryParse(host).isPresent() || SteamDedicatedAddress.tryParse(host).isPresent()
				|| SteamNamedAddress.tryParse(host).isPresent())
			return Optional.empty();
		return SteamResolverContext.statusProbe(() -> resolver.method_36903(address));
	}
}
