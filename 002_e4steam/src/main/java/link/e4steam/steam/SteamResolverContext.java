/*
 * Marks, per thread, that the current host look-up serves a status probe.
 */
package link.e4steam.steam;

import java.util.function.Supplier;

/** Tells a host look-up on this thread whether it is made for a server list status probe. */
public final class SteamResolverContext {
	private static final ThreadLocal<Boolean> STATUS_PROBE = ThreadLocal.withInitial(() -> false);

	private SteamResolverContext() {}

	public static <T> T statusProbe(Supplier<T> probe) {
		boolean outer = STATUS_PROBE.get();
		STATUS_PROBE.set(true);
		try {
			return probe.get();
		} finally {
			// Restoring the outer value rather than false keeps a nested probe from clearing the
			// flag of the enclosing one, also when the call throws.
			STATUS_PROBE.set(outer);
		}
	}

	/** True while this thread resolves a host inside statusProbe. */
	public static boolean inStatusProbe() {return STATUS_PROBE.get();}
}
