package link.e4steam.mixin;

import java.util.Optional;

import link.e4steam.steam.SteamAddress;
import link.e4steam.steam.SteamDedicatedAddress;
import link.e4steam.steam.SteamNamedAddress;
import link.e4steam.steam.SteamResolverContext;

import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerStatusPinger.class)
public abstract class ServerStatusPingerMixin {
	/**
	 * The three Steam address forms are not DNS hosts, so the status ping gets an empty result for
	 * them instead of a lookup. Other hosts resolve inside statusProbe.
	 */
	@Redirect(
			method = {"/^(pingServer|method_3003|m_105459_)$/"},
			remap = false, at = @At(value = "INVOKE", remap = true,
					target = "Lnet/minecraft/client/multiplayer/resolver/ServerNameResolver;m_171890_(Lnet/minecraft/client/multiplayer/resolver/ServerAddress;)Ljava/util/Optional;"),
			require = 0
	)
	private Optional<ResolvedServerAddress> e4steam$skipSteamStatusProbe(ServerNameResolver resolver, ServerAddress address) {
		String host = address.m_171863_();
		if (SteamAddress.tryParse(host).isPresent() || SteamDedicatedAddress.tryParse(host).isPresent()
				|| SteamNamedAddress.tryParse(host).isPresent())
			return Optional.empty();
		return SteamResolverContext.statusProbe(() -> resolver.m_171890_(address));
	}
}
