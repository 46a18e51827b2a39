/*
 * Counts decoded packets for each class_2535 connection and logs diagnostics, but only while
 * SteamConnectionBridge.NETWORK_DIAGNOSTICS is set. The decode hook bumps a running total, plus
 * chunk, position, teleport-ack and keepalive counters chosen by the packet's simple class name.
 * The method_10754 hook prints a summary of these counters at most once every five seconds. The
 * exception hook logs detail for the first four failures. None of the three hooks logs when
 * method_10756() is true.
 */
package link.e4steam.mixin;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicLong;

import link.e4steam.steam.SteamConnectionBridge;

import net.minecraft.class_2535;
import net.minecraft.class_2596;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public abstract class ConnectionDiagnosticsMixin {
	@Shadow public abstract SocketAddress method_10755();
	@Shadow public abstract boolean method_10756();

	/**
	 * Each connection instance has its own counters, and each update is an atomic increment.
	 */
	@Unique private final AtomicLong e4steam$packets = new AtomicLong();
	@Unique private final AtomicLong e4steam$chunks = new AtomicLong();
	@Unique private final AtomicLong e4steam$positions = new AtomicLong();
	@Unique private final AtomicLong e4steam$teleportAcks = new AtomicLong();
	@Unique private final AtomicLong e4steam$keepalives = new AtomicLong();
	@Unique private final AtomicLong e4steam$errors = new AtomicLong();
	/**
	 * This is the earliest wall-clock millisecond at which the next summary may print. It starts
	 * at 0, so the first summary is not delayed.
	 */
	@Unique private long e4steam$nextLog;

	@Inject(
		method = "method_10770(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/class_2596;)V",
		at = @At("HEAD")
	)
	private void e4steam$decodedPacket(ChannelHandlerContext context, class_2596<?> packet, CallbackInfo callback) {
		if (!SteamConnectionBridge.NETWORK_DIAGNOSTICS) return;
		long sequence = e4steam$packets.incrementAndGet();
		String name = packet.getClass().getSimpleName();
		// Only the first 16 packets are logged one by one; from sequence 17 onward packets are
		// counted but not printed.
		if (!method_10756() && sequence <= 16) {
			LogManager.getLogger("e4steam").info(
				"[E4NET-PACKET] connection={} sequence={} type={} autoRead={} active={}",
				Integer.toHexString(System.identityHashCode(this)),
				sequence,
				name,
				context.channel().config().isAutoRead(),
				context.channel().isActive()
			);
		}
		// Matching uses the runtime simple class name, so these counters move only when a packet
		// class carries exactly this name; otherwise only the total grows.
		if (name.equals("ClientboundLevelChunkWithLightPacket")) e4steam$chunks.incrementAndGet();
		if (name.equals("ClientboundPlayerPositionPacket")) e4steam$positions.incrementAndGet();
		if (name.equals("ServerboundAcceptTeleportationPacket")) e4steam$teleportAcks.incrementAndGet();
		if (name.equals("ClientboundKeepAlivePacket") || name.equals("ServerboundKeepAlivePacket")) {
			e4steam$keepalives.incrementAndGet();
		}
	}

	@Inject(
		method = "exceptionCaught(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Throwable;)V",
		at = @At("HEAD")
	)
	private void e4steam$networkFailure(ChannelHandlerContext context, Throwable throwable, CallbackInfo callback) {
		if (!SteamConnectionBridge.NETWORK_DIAGNOSTICS || method_10756()) return;
		// The counter keeps incrementing past 4, so the summary's errors figure stays complete
		// while only the first four failures are logged in detail.
		if (e4steam$errors.incrementAndGet() > 4) return;
		Throwable cause = throwable.getCause();
		LogManager.getLogger("e4steam").warn(
			"[E4NET-ERROR] connection={} exception={} cause={} autoRead={} active={}",
			Integer.toHexString(System.identityHashCode(this)),
			throwable.getClass().getName(),
			cause == null ? "none" : cause.getClass().getName(),
			context.channel().config().isAutoRead(),
			context.channel().isActive()
		);
	}

	@Inject(method = "method_10754()V", at = @At("TAIL"))
	private void e4steam$logDecodedPackets(CallbackInfo callback) {
		if (!SteamConnectionBridge.NETWORK_DIAGNOSTICS || method_10756()) return;
		// No summary is printed until at least one packet has been decoded.
		if (e4steam$packets.get() == 0) return;

		long now = System.currentTimeMillis();
		if (now < e4steam$nextLog) return;
		// For example, a summary at now = 10000 sets the next allowed time to 15000, so calls in
		// between return early.
		e4steam$nextLog = now + 5000L;

		SocketAddress remote = method_10755();
		// -1 marks a remote address that is not an InetSocketAddress.
		int bridgePort = remote instanceof InetSocketAddress address ? address.getPort() : -1;
		LogManager.getLogger("e4steam").info(
			"[E4NET-MC] connection={} bridgePort={} decoded={} chunks={} positions={} teleportAcks={} keepalives={} errors={}",
			Integer.toHexString(System.identityHashCode(this)),
			bridgePort,
			e4steam$packets.get(),
			e4steam$chunks.get(),
			e4steam$positions.get(),
			e4steam$teleportAcks.get(),
			e4steam$keepalives.get(),
			e4steam$errors.get()
		);
	}
}
