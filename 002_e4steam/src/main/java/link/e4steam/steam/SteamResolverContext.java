package link.e4steam.steam;

import java.util.function.Supplier;

// TODO(Support screen, Steam address forms, status ping and address preview)
public final class SteamResolverContext {
	private SteamResolverContext() {}

	public static <T> T statusProbe(Supplier<T> probe) {return probe.get();}
}
