/*
 * Ties E4steamClient.session to this listener's lifetime. method_14354 replaces any earlier
 * session with one for the port just bound. method_14356 closes the LAN settings and stops the
 * current session.
 */
package link.e4steam.mixin;

import java.net.InetAddress;

import link.e4steam.Config;
import link.e4steam.E4steamClient;
import link.e4steam.lan.LanSettings;
import link.e4steam.steam.SteamAccessMode;
import link.e4steam.steam.SteamSession;

import net.minecraft.class_3242;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts the Steam bridge only after the integrated server has opened its
 * local TCP socket, and stops it when the listener shuts down.
 */
@Mixin(class_3242.class)
public abstract class IntegratedServerConnectionListenerMixin {
	@Inject(method = "method_14354(Ljava/net/InetAddress;I)V", at = @At("TAIL"))
	private void e4steam$startSteamBridge(InetAddress address, int localPort, CallbackInfo callback) {
		// The earlier session is always stopped first. The identity check leaves the field alone
		// if a different session was stored during stop().
		SteamSession oldSession = E4steamClient.session;
		if (oldSession != null) {
			oldSession.stop();
			if (E4steamClient.session == oldSession) E4steamClient.session = null;
		}
		// With hosting disabled or LOCAL_ONLY access, the old session is still stopped but no new
		// one replaces it.
		if (!Config.INSTANCE.hostEnabled.value()) return;
		if (E4steamClient.selectedAccessMode == SteamAccessMode.LOCAL_ONLY) return;

		// The session is stored in the shared field before startAsync, so the stop hooks can find
		// it even while it is still starting.
		SteamSession session = new SteamSession(localPort, E4steamClient.selectedAccessMode, E4steamClient.selectedCustomAccessMode);
		E4steamClient.session = session;
		session.startAsync();
	}

	@Inject(method = "method_14356()V", at = @At("TAIL"))
	private void e4steam$stopSteamBridge(CallbackInfo callback) {
		LanSettings.closed();
		SteamSession session = E4steamClient.session;
		if (session == null) return;
		session.stop();
		if (E4steamClient.session == session) E4steamClient.session = null;
	}
}
