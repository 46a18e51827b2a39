/*
 * Opens a link through the platform's link opener and reports whether it worked.
 */
package link.e4steam.lan;

import net.minecraft.class_156;

/** Hands the support page's link to the platform's link opener. */
public final class PremiumPurchaseLink {
	private PremiumPurchaseLink() {}

	/** False when the platform could not open the link. */
	public static boolean open(String url) {
		try {
			class_156.method_668().method_670(url);
			return true;
		} catch (RuntimeException failure) {
			return false;
		}
	}
}
