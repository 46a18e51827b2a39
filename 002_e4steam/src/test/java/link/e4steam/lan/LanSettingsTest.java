/*
 * Checks the LAN settings feature end to end by running small main classes in child JVMs through
 * Host. Each child prints markers or "ok" for the JUnit side to search; a failed check throws and
 * gives a non-zero exit, which run reports together with the output. store writes e4steam.json
 * into the child's game/config folder before a run, and host() starts an integrated world for
 * scenarios that need one. Runs within one test share the game folder, so settings saved by one
 * run are loaded by the next.
 */
package link.e4steam.lan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import link.e4steam.Config;
import link.e4steam.E4steamClient;
import link.e4steam.Host;
import link.e4steam.steam.SteamAccessMode;
import link.e4steam.steam.SteamSession;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.client.gui.screens.MultiplayerOptionsScreen;
import net.minecraft.client.gui.screens.WorldOptionsScreen;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

class LanSettingsTest {
	@TempDir Path dir;

	private String run(Class<?> main) throws Exception {
		// All runs of a test use dir/game, so a config written by store or saved by the Screen run
		// is seen by later runs.
		final Host.Result result = Host.run(Files.createDirectories(this.dir.resolve("game")), main);
		assertEquals(0, result.code(), result.out());
		return result.out();
	}

	private void store(String config) throws Exception {
		Files.writeString(Files.createDirectories(this.dir.resolve("game/config")).resolve("e4steam.json"), config);
	}

	@Test
	void startAppliesMixinsAndInstallsStoredPreferences() throws Exception {
		this.store("{\"lanOnlineMode\":false,\"lanPvp\":false,\"lanMaxPlayers\":12,\"lanPort\":2000,\"lanGameMode\":\"creative\",\"lanAllowCheats\":true}");
		String out = run(Start.class);
		final Set<String> mixins = new TreeSet<>();
		// Mixin names are taken from the mixins config as quoted words ending in Mixin. Start must
		// report exactly this set as merged.
		final Matcher names = Pattern.compile("\"(\\w+Mixin)\"").matcher(new String(
				getClass().getResourceAsStream("/e4steam.mixins.json").readAllBytes()));
		while (names.find()) mixins.add(names.group(1));
		// The config must list exactly 11 mixins.
		assertEquals(11, mixins.size());
		assertTrue(out.contains("merged " + mixins), out);
		assertTrue(out.contains("settings Snapshot[onlineMode=false, pvp=false, maxPlayers=12, port=2000, gameMode=creative, allowCheats=true]"), out);
		// A fully valid stored config must load without any warning or error.
		assertFalse(out.contains("WARN") || out.contains("ERROR"), out);
		// A max of 65 players is out of range, and the next assertion expects every field to fall
		// back to its default, including the port 2000 that was valid. A WARN is expected too.
		this.store("{\"lanMaxPlayers\":65,\"lanPort\":2000}");
		out = run(Start.class);
		assertTrue(out.contains("settings Snapshot[onlineMode=true, pvp=true, maxPlayers=8, port=25565, gameMode=survival, allowCheats=false]") && out.contains("WARN") && out.contains("using safe defaults"), out);
	}

	@Test
	void openToLanShowsLanSettingsOnlyWithIntegratedServer() throws Exception {
		assertTrue(run(OpenToLan.class).contains("ok"));
	}

	@Test
	void worldOptionsSwitchBetweenLanAndNativeWorldTab() throws Exception {
		assertTrue(run(WorldOptions.class).contains("ok"));
	}

	@Test
	void lanScreenChecksStartsSavesAndApplies() throws Exception {
		// Screen prints the snapshot it saved, and a later Start in the same game folder must load
		// that exact snapshot.
		final Matcher saved = Pattern.compile("saved (Snapshot\\[.*])").matcher(run(Screen.class));
		assertTrue(saved.find());
		assertTrue(run(Start.class).contains("settings " + saved.group(1)));
	}

	@Test
	void frameDrawsPanelUnderWidgetsAndIndicatorsOver() throws Exception {
		assertTrue(run(Drawing.class).contains("ok"));
	}

	@Test
	void activeSettingsSetCapacityUntilUnpublished() throws Exception {
		assertTrue(run(Capacity.class).contains("ok"));
	}

	/**
	 * Runs inside the child JVMs, where an uncaught AssertionError ends main with a non-zero exit
	 * code.
	 */
	static void check(boolean ok, String what) {
		if (!ok) throw new AssertionError(what);
	}

	/**
	 * Starting the integrated world is what makes the LAN screen replace the vanilla one, as
	 * OpenToLan shows.
	 */
	static class_310 host() throws Exception {
		final class_310 client = new class_310(Path.of(""), "Alice");
		client.startServer("World");
		return client;
	}

	/**
	 * When the label is missing, the failure lists every widget label on the screen. The widget is
	 * returned so callers can read its label after the click.
	 */
	static class_339 press(class_437 screen, String label) {
		final class_339 widget = screen.widget(label);
		check(widget != null, "no widget " + label + " in " + screen.method_25396().stream().map(w -> w.method_25369().getString()).toList());
		screen.click(widget);
		return widget;
	}

	/**
	 * Opens a fresh screen with no parent, then clicks each label in order.
	 */
	static LanSettingsScreen open(class_310 client, String... labels) {
		final LanSettingsScreen screen = new LanSettingsScreen(null);
		client.method_1507(screen);
		for (final String label : labels) press(screen, label);
		return screen;
	}

	/**
	 * The box is cleared first, then clicked and typed into, so input passes through the screen's
	 * key handling and filters. For example, "2x" ends up as "2".
	 */
	static void typeInto(class_437 screen, class_342 box, String text) {
		box.method_1852("");
		screen.click(box);
		screen.type(text);
	}

	static List<class_342> boxes(class_437 screen) {
		return screen.method_25396().stream().filter(class_342.class::isInstance).map(class_342.class::cast).toList();
	}

	/**
	 * Binding port 0 picks a free port, which is released when the socket closes, so another
	 * process could take it before it is used.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Ticks for up to 5000 ms, waiting for the screen to close.
	 */
	static void startAndClose(class_310 client, class_437 screen, String label) throws Exception {
		press(screen, label);
		check(client.tickUntil(() -> client.field_1755 == null, 5000), label + " did not close the screen");
	}

	public static class Start {
		public static void main(String[] args) throws Exception {
			final Set<String> merged = new TreeSet<>();
			// Collects the methods marked MixinMerged on each target class and strips the package
			// prefix, giving the simple names compared with the config.
			for (final String target : List.of("class_634", "class_2535", "class_3242", "class_1132", "class_437", "class_3248",
					"class_644", "class_310", "client.gui.screens.MultiplayerOptionsScreen", "client.gui.screens.WorldOptionsScreen"))
				for (final Method method : Class.forName("net.minecraft." + target).getDeclaredMethods())
					if (method.isAnnotationPresent(MixinMerged.class))
						merged.add(method.getAnnotation(MixinMerged.class).mixin().replace("link.e4steam.mixin.", ""));
			System.out.println("merged " + merged);
			System.out.println("settings " + LanSettings.current());
		}
	}

	public static class OpenToLan {
		public static void main(String[] args) throws Exception {
			final class_310 client = new class_310(Path.of(""), "Alice");
			// Without an integrated server the vanilla screen stays. After startServer, the same
			// setScreen call yields LanSettingsScreen.
			client.method_1507(new MultiplayerOptionsScreen(null));
			check(client.field_1755 instanceof MultiplayerOptionsScreen && client.field_1755.widget("Start LAN World") != null, "vanilla screen");
			client.startServer("World");
			client.method_1507(new MultiplayerOptionsScreen(null));
			check(client.field_1755 instanceof LanSettingsScreen, "LAN settings screen");
			System.out.println("ok");
		}
	}

	public static class WorldOptions {
		public static void main(String[] args) throws Exception {
			final class_310 client = host();
			final class_437 parent = new class_442();
			client.method_1507(new WorldOptionsScreen(parent, new Level()));
			final class_437 lan = client.field_1755;
			// The current tab's button is the one that is inactive.
			check(lan instanceof LanSettingsScreen && !lan.widget("LAN").field_22763, "LAN tab current");
			press(lan, "World");
			final class_437 world = client.field_1755;
			check(world instanceof WorldOptionsScreen && world.widget("Done") != null && !world.widget("World").field_22763, "native World tab");
			press(world, "LAN");
			check(client.field_1755 instanceof LanSettingsScreen, "back on the LAN tab");
			press(client.field_1755, "Cancel");
			// Cancel returns to the parent handed to WorldOptionsScreen, not to the World tab.
			check(client.field_1755 == parent, "Cancel returns to the world's parent");
			System.out.println("ok");
		}
	}

	public static class Screen {
		public static void main(String[] args) throws Exception {
			final class_310 client = host();
			final class_1132 server = client.method_1576();
			final class_437 parent = new class_442();
			client.method_1507(new LanSettingsScreen(parent));
			press(client.field_1755, "Cancel");
			check(client.field_1755 == parent, "Cancel returns to the parent");
			// Each label names the state before the click, so after these three clicks cheats are
			// on, PvP is off and online mode is off.
			final LanSettingsScreen screen = open(client, "Allow cheats: OFF", "PvP: ON", "Online mode: ON");
			final class_339 mode = screen.widget("Survival Mode");
			final StringBuilder modes = new StringBuilder();
			// Each press uses the button's current label. Five presses wrap after Spectator back
			// to Survival and on to Creative.
			for (int i = 0; i < 5; i++) modes.append(press(screen, mode.method_25369().getString()).method_25369().getString()).append(',');
			check(modes.toString().equals("Creative Mode,Adventure Mode,Spectator Mode,Survival Mode,Creative Mode,"), modes.toString());
			check(screen.widget("Allow cheats: ON") != null && screen.widget("PvP: OFF") != null && screen.widget("Online mode: OFF") != null, "toggles");
			final class_339 start = screen.widget("Start LAN World");
			// The first text box is max players and the second is the port.
			final class_342 players = boxes(screen).get(0), port = boxes(screen).get(1);
			typeInto(screen, players, "65");
			final BufferedImage invalid = client.renderFrame().image();
			// At 65 the start button is inactive, and a pixel two rows above the box shows the
			// outline colour.
			check(!start.field_22763 && invalid.getRGB(players.method_46426(), players.method_46427() - 2) == 0xFFFF8E8E, "65 players refused and outlined");
			typeInto(screen, players, "2x");
			check(start.field_22763 && players.method_1882().equals("2"), "2 players taken, x stripped");
			check(client.renderFrame().image().getRGB(players.method_46426(), players.method_46427() - 2) != 0xFFFF8E8E, "outline gone");
			typeInto(screen, port, "0");
			check(!start.field_22763, "port 0 refused");
			// A port held by another socket makes publishing fail. The button must become active
			// again with a retry label, the screen must stay, and the server must remain
			// unpublished.
			try (ServerSocket busy = new ServerSocket(0)) {
				typeInto(screen, port, Integer.toString(busy.getLocalPort()));
				press(screen, "Start LAN World");
				check(client.tickUntil(() -> start.field_22763, 5000) && start.method_25369().getString().equals("Failed - try again")
						&& client.field_1755 == screen && !server.method_3860(), "failed publish unlocks");
			}
			final int free = freePort();
			typeInto(screen, port, Integer.toString(free));
			// The retry button now publishes on the free port and closes the screen.
			startAndClose(client, screen, "Failed - try again");
			// Checks the published server against the port and the toggles chosen above.
			check(server.method_3860() && server.method_3756() == free && !server.method_3828() && !server.method_3852()
					&& server.method_3790() == class_1934.field_9220 && server.method_3760().method_14579(), "published with the settings");
			final SteamSession first = E4steamClient.session;
			check(first != null && first.accessMode() == SteamAccessMode.FRIENDS, "session started");
			// Applying a change to PvP alone must keep the same Steam session object.
			startAndClose(client, open(client, "PvP: OFF"), "Apply");
			check(server.method_3852() && E4steamClient.session == first, "applied, same session kept");
			// The access label names the current mode. Clicking it from Steam friends switches to
			// LAN only, which ends the session; clicking it again makes a new FRIENDS session.
			startAndClose(client, open(client, "Access: Steam friends"), "Apply");
			check(E4steamClient.session == null, "LAN only stops the session");
			startAndClose(client, open(client, "Access: LAN only"), "Apply");
			check(E4steamClient.session != first && E4steamClient.session.accessMode() == SteamAccessMode.FRIENDS, "new session");
			// With hosting disabled, the access button is inactive. Its label still reads Steam
			// friends because the mode is FRIENDS again.
			Config.INSTANCE.hostEnabled.setValue(false, false);
			check(!open(client).widget("Access: Steam friends").field_22763, "access locked while hosting is off");
			// Read by the lanScreenChecksStartsSavesAndApplies test to compare with the next Start
			// run.
			System.out.println("saved " + LanSettings.current());
		}
	}

	public static class Drawing {
		public static void main(String[] args) throws Exception {
			final class_310 client = host();
			final class_339 pvp = open(client).widget("PvP: ON");
			// The frame is written to a file and read back, so pixels are checked as saved.
			client.renderFrame().save(Path.of("lan.png"));
			final BufferedImage frame = ImageIO.read(new File("lan.png"));
			final int x = pvp.method_46426(), y = pvp.method_46427();
			// Pixels beside the PvP button, on it and at its indicator must show three distinct
			// colours, which proves the panel is drawn under the widgets and the indicator over
			// them.
			check(frame.getRGB(x - 5, y + 2) == 0xFF202D3B, "panel");
			check(frame.getRGB(x + 10, y + 2) == 0xFF6F6F6F, "button over the panel");
			check(frame.getRGB(x + 3, y + 10) == 0xFF66D5AF, "indicator over the button");
			System.out.println("ok");
		}
	}

	public static class Capacity {
		public static void main(String[] args) throws Exception {
			final class_310 client = host();
			final class_1132 server = client.method_1576();
			final LanSettingsScreen screen = open(client);
			// Values are set directly, without typing: 3 players and a free port.
			boxes(screen).get(0).method_1852("3");
			boxes(screen).get(1).method_1852(Integer.toString(freePort()));
			startAndClose(client, screen, "Start LAN World");
			check(server.getMaxPlayers() == 3 && E4steamClient.session != null, "limit 3 and a session");
			// unpublishServer runs on the server's executor. Afterwards the limit returns to 8, no
			// active settings remain and the session is gone.
			server.execute(server::unpublishServer);
			check(client.tickUntil(() -> !server.method_3860(), 5000), "unpublished");
			check(server.getMaxPlayers() == 8 && LanSettings.active(server) == null && E4steamClient.session == null, "closed");
			System.out.println("ok");
		}
	}
}
