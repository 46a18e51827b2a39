/*
 * Milliseconds from System.nanoTime, so only differences between readings mean anything.
 */
package link.e4steam.lan;

/** The clock the screens' fades are timed by: monotonic milliseconds. */
public final class UiTime {
	private UiTime() {}

	public static long millis() {return System.nanoTime() / 1_000_000L;}
}
