package link.e4steam.lan;

// TODO(Support screen, Steam address forms, status ping and address preview)
public final class UiTime {
	private UiTime() {}

	public static long millis() {return 0L;}
}
