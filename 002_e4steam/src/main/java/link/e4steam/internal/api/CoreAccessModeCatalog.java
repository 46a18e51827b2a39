/*
 * Maps an access mode to the selection the access button shows: the mode, an empty custom id and a
 * translation key built from the mode's name. next steps through SteamAccessMode in declaration
 * order.
 */
package link.e4steam.internal.api;

import java.util.Locale;

import link.e4steam.steam.SteamAccessMode;

/** The core access modes, in the order the access button cycles through them. */
public final class CoreAccessModeCatalog {
	private CoreAccessModeCatalog() {}

	/** A core mode has an empty custom id and needs no confirmation. */
	public record Selection(SteamAccessMode mode, String customModeId, String translationKey,
			boolean requiresConfirmation, String confirmationTitleKey, String confirmationMessageKey) {}

	/** Only core modes exist, so a custom id is dropped; no mode reads as local only. */
	public static Selection normalize(SteamAccessMode mode, String customModeId) {
		final SteamAccessMode core = mode == null ? SteamAccessMode.LOCAL_ONLY : mode;
		// The key is the lower-cased enum name, for example text.e4steam_minecraft.access.friends
		// for FRIENDS.
		return new Selection(core, "", "text.e4steam_minecraft.access." + core.name().toLowerCase(Locale.ROOT),
				false, null, null);
	}

	/** The mode after this one, the last wrapping round to the first. */
	public static Selection next(SteamAccessMode mode, String customModeId) {
		final SteamAccessMode[] modes = SteamAccessMode.values();
		// With two modes, FRIENDS has ordinal 1, and (1 + 1) % 2 = 0 gives LOCAL_ONLY. LOCAL_ONLY
		// gives FRIENDS, and null is first normalized to LOCAL_ONLY, so it also gives FRIENDS.
		return normalize(modes[(normalize(mode, customModeId).mode().ordinal() + 1) % modes.length], "");
	}
}
