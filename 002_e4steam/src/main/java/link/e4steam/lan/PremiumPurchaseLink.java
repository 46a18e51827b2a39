package link.e4steam.lan;

// TODO(Support screen, Steam address forms, status ping and address preview)
public final class PremiumPurchaseLink {
	private PremiumPurchaseLink() {}

	public static boolean open(String url) {return false;}
}
