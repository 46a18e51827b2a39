/*
 * Tests the three Steam address forms. Parsing edge cases run in-process. In child JVMs, status
 * pings of Steam forms must yield nothing without any host lookup, while other hosts are looked up
 * inside the status probe, and the preview screen must draw the expected labels.
 */
package link.e4steam.lan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import link.e4steam.Host;
import link.e4steam.steam.SteamAddress;
import link.e4steam.steam.SteamDedicatedAddress;
import link.e4steam.steam.SteamNamedAddress;
import link.e4steam.steam.SteamResolverContext;

import net.minecraft.class_310;
import net.minecraft.class_6370;
import net.minecraft.class_639;
import net.minecraft.class_644;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SteamAddressTest {
	/**
	 * One address for each parser's form, in the same order as the preview labels checked below.
	 */
	static final String[] FORMS = {"76561197960265729.steam", "90071992547409921.steam-server", "Bob B.steam-friend"};

	public static final class Ping {
		public static void main(String[] args) {
			List<String> seen = new ArrayList<>();
			// Every lookup records its host and whether it ran inside the status probe.
			class_6370.lookups = host -> seen.add(host + " probe=" + SteamResolverContext.inStatusProbe());
			for (String host : args)
				System.out.println(host + " -> " + new class_644().method_3003(new class_639(host, 25565)).isPresent());
			System.out.println("looked up " + seen);
		}
	}

	public static final class Preview {
		public static void main(String[] args) {
			class_310 client = new class_310(Path.of("."), "Alice");
			for (String host : args) {
				client.method_1507(new SteamAddressPreviewScreen(null, host));
				// Frame.of records each centred text with its y, so the output shows which labels
				// the preview drew and where.
				System.out.println(SupportScreenTest.Frame.of(client.field_1755));
			}
		}
	}

	static String run(Path dir, Class<?> main, String... args) throws Exception {
		Host.Result result = Host.run(Files.createDirectories(dir.resolve("game")), main, args);
		assertEquals(0, result.code(), result.out());
		return result.out();
	}

	@Test
	void formsAreStrict() {
		// Each string must be refused by all three parsers. The list covers wrong case, a leading
		// space, a 33-character name, a too-short id and ids outside the accepted range. The two
		// accepted ids that follow each differ by one from a rejected one.
		for (String bad : List.of("76561197960265728.steam", "76561202255233024.steam", "7656119796026573.steam", "76561197960265729.Steam",
				"76561197960265729.steam-server", "85568392920039424.steam-server", " Bob.steam-friend", "a".repeat(33) + ".steam-friend"))
			assertTrue(SteamAddress.tryParse(bad).isEmpty() && SteamDedicatedAddress.tryParse(bad).isEmpty()
					&& SteamNamedAddress.tryParse(bad).isEmpty(), bad);
		assertEquals(76561202255233023L, SteamAddress.tryParse("76561202255233023.steam").orElseThrow().steamId());
		assertEquals(85568392920039425L, SteamDedicatedAddress.tryParse("85568392920039425.steam-server").orElseThrow().steamId());
	}

	@Test
	void steamFormsPingEmptyWithoutLookUpAndOtherHostsResolveInsideStatusProbe(@TempDir Path dir) throws Exception {
		String out = run(dir, Ping.class, FORMS[0], FORMS[1], FORMS[2], "localhost");
		for (String host : FORMS)
			assertTrue(out.contains(host + " -> false\n"), out);
		// Only localhost reaches the lookup hook, exactly once, with probe=true.
		assertTrue(out.contains("localhost -> true\nlooked up [localhost probe=true]\n"), out);
	}

	@Test
	void previewLabelsAreDrawnByTheRenderMixin(@TempDir Path dir) throws Exception {
		String out = run(dir, Preview.class, FORMS);
		for (String labels : List.of("|20 Steam Address|108 76561197960265729.steam|124 The Steam user with SteamID64 76561197960265729|",
				"|124 The dedicated server 90071992547409921, reached over Steam|", "|108 Bob B.steam-friend|124 Your Steam friend named Bob B|"))
			assertTrue(out.contains(labels), out);
	}
}
