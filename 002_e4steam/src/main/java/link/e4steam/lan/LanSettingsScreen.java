/*
 * Builds a one-panel screen for editing the running integrated server's LAN settings and access
 * mode, then applies and publishes them. The constructor seeds a draft snapshot and a normalized
 * access-mode selection. method_25426 rebuilds every widget from that draft, keeps text already
 * typed into existing boxes, and wires the number boxes to validate(), which folds valid values
 * into the draft and enables or disables the done button. The two public render hooks draw around
 * the widgets using coordinates stored during layout. save() runs confirmation and the public-name
 * step, then applies on the server thread and reports back on the client thread.
 */
package link.e4steam.lan;

import java.util.Arrays;

import link.e4steam.Config;
import link.e4steam.E4steamClient;
import link.e4steam.MinecraftUiCompat;
import link.e4steam.Mirror;
import link.e4steam.internal.api.CoreAccessModeCatalog;

import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Compact one-panel LAN settings screen with access-mode selection. */
public final class LanSettingsScreen extends class_437 {
	/**
	 * Screen restored by method_25419, and passed on as the parent of a recreated world-options
	 * screen.
	 */
	private final class_437 parent;
	/**
	 * Non-null only when opened from a world-options screen; then the tab row is built and the
	 * world tab rebuilds that screen from it.
	 */
	private final class_437 worldOptions;
	/**
	 * Working copy of the settings; each toggle replaces it with a modified snapshot, and
	 * validate() copies the typed player count and port into it.
	 */
	private LanSettings.Snapshot draft;
	/**
	 * Access mode shown on screen; it is written back to E4steamClient's static fields only once
	 * save gets past confirmation and the public-name step.
	 */
	private CoreAccessModeCatalog.Selection mode;
	private class_342 players, port, publicName;
	private class_4185 onlineButton;
	private class_4185 done;
	/**
	 * Set when save queues work on the server thread and cleared on failure or world change; while
	 * set, method_25419 does nothing and validate keeps done off.
	 */
	private boolean saving;
	/**
	 * Whether the server was already published at layout time; it picks Apply over Start, locks
	 * the port box and makes validate skip port parsing.
	 */
	private boolean published;
	/**
	 * Results of the last validate(), drawn as red captions and outlines.
	 */
	private boolean playersValid = true, portValid = true;
	/**
	 * Layout coordinates stored by method_25426 so the render hooks and outline() draw at the same
	 * positions as the widgets.
	 */
	private int panelLeft, panelTop, panelWidth, panelHeight, gameTop, networkTop, sectionHeight;
	private int columnWidth, doneX, doneY, doneWidth, tabsLeft, tabWidth;

	public LanSettingsScreen(class_437 parent) {this(parent, null);}

	public LanSettingsScreen(class_437 parent, class_437 worldOptions) {
		super(Mirror.translatable("text.e4steam_minecraft.lan.settings"));
		this.parent = parent;
		this.worldOptions = worldOptions;
		this.draft = LanSettings.current();
		// Normalizes the globally remembered mode and custom id into one selection that the access
		// button cycles from.
		this.mode = CoreAccessModeCatalog.normalize(E4steamClient.selectedAccessMode,
				E4steamClient.selectedCustomAccessMode);
	}

	@Override
	protected void method_25426() {
		final class_1132 server = this.field_22787.method_1576();
		// With no integrated server there is nothing to configure, so the screen closes.
		if (server == null) {
			method_25419();
			return;
		}
		if (this.worldOptions != null) this.addWorldSettingsTabs();
		this.published = LanServerSettingsApplier.published(server);
		final LanSettings.Snapshot active = LanSettings.active(server);
		// Active server settings replace the draft only on the first layout, while players is
		// still null; a relayout keeps the edited draft.
		if (active != null && this.players == null) this.draft = active;
		// Once published, the bound port is shown instead of the stored one; out-of-range values
		// fall back to 25565, e.g. 0 or 70000 shows 25565.
		int visiblePort = published ? LanServerSettingsApplier.port(server) : this.draft.port();
		if (visiblePort < 1 || visiblePort > 65_535) visiblePort = 25_565;
		// On a relayout the old boxes' text is carried over as digits only, e.g. "a1b2" becomes
		// "12", while "abc" falls back to the draft value.
		final String playersText = this.numericValue(this.players == null
				? Integer.toString(this.draft.maxPlayers()) : this.players.method_1882(), this.draft.maxPlayers());
		final String portText = this.numericValue(this.port == null
				? Integer.toString(visiblePort) : this.port.method_1882(), visiblePort);
		// The panel is at most 420 by 288 with 12- and 6-pixel margins per side; e.g. a 320x240
		// window gives a 296x228 panel at (12, 6).
		this.panelWidth = Math.min(420, this.field_22789 - 24);
		this.panelHeight = Math.min(288, this.field_22790 - 12);
		this.panelLeft = (this.field_22789 - this.panelWidth) / 2;
		this.panelTop = (this.field_22790 - this.panelHeight) / 2;
		// Below 252 pixels tall the sections shrink and renderLanLabels drops the status line; the
		// 228-tall example is compact, with 68-high sections starting 28 below the panel top.
		final boolean compact = this.panelHeight < 252;
		this.sectionHeight = compact ? 68 : 80;
		this.gameTop = this.panelTop + (compact ? 28 : 40);
		this.networkTop = this.gameTop + this.sectionHeight + 4;
		final int contentLeft = this.panelLeft + 22;
		final int contentWidth = this.panelWidth - 44;
		// Two columns split the content width with an 8-pixel gap; a 296 panel gives 252 of
		// content, 122-wide columns and a right column starting 130 past contentLeft.
		this.columnWidth = (contentWidth - 8) / 2;
		final int right = contentLeft + this.columnWidth + 8;
		final int row1 = this.gameTop + 22;

		final class_4185 gameMode = this.method_37063(MinecraftUiCompat.button(this.gameModeLabel(), button -> {
			// Clicks cycle through these four modes and wrap; an unknown mode gives index -1, so
			// the next pick is survival.
			final String[] modes = new String[]{"survival", "creative", "adventure", "spectator"};
			final int index = Arrays.asList(modes).indexOf(this.draft.gameMode());
			this.draft = this.draft.withGameMode(modes[(index + 1) % modes.length]);
			button.method_25355(this.gameModeLabel());
			MinecraftUiCompat.tooltip(button,
					Mirror.translatable("text.e4steam_minecraft.lan.gameMode",
							this.gameModeLabel()));
		}, contentLeft, row1, this.columnWidth, 20));
		MinecraftUiCompat.tooltip(gameMode,
				Mirror.translatable("text.e4steam_minecraft.lan.gameMode", this.gameModeLabel()));
		final class_4185 cheats = this.method_37063(MinecraftUiCompat.button(this.state("cheats",
				this.draft.allowCheats()), button -> {
			this.draft = this.draft.withAllowCheats(!this.draft.allowCheats());
			button.method_25355(this.state("cheats", this.draft.allowCheats()));
		}, right, row1, this.columnWidth, 20));
		MinecraftUiCompat.tooltip(cheats,
				Mirror.translatable("text.e4steam_minecraft.lan.cheatsHelp"));
		this.method_37063(MinecraftUiCompat.button(this.state("pvp", this.draft.pvp()), button -> {
			this.draft = this.draft.withPvp(!this.draft.pvp());
			button.method_25355(this.state("pvp", this.draft.pvp()));
		}, contentLeft, row1 + 24, this.columnWidth, 20));
		// The players box is right-aligned in the right column; its 2-character limit overrides
		// numberBox's 5, so at most 99 can be typed, while validate accepts 2 to 64.
		this.players = this.numberBox(right + this.columnWidth - 44, row1 + 24, 44, this.draft.maxPlayers());
		this.players.method_1880(2);
		this.players.method_1852(playersText);
		MinecraftUiCompat.tooltip(this.players,
				Mirror.translatable("text.e4steam_minecraft.lan.playersHelp"));

		final int row2 = this.networkTop + 22;
		final class_4185 access = this.method_37063(MinecraftUiCompat.button(this.accessLabel(), button -> {
			// Each click advances to the catalog's next mode and updates the server-name field's
			// visibility to match.
			this.mode = CoreAccessModeCatalog.next(this.mode.mode(), this.mode.customModeId());
			button.method_25355(this.accessLabel());
			MinecraftUiCompat.tooltip(button, this.accessLabel());
			this.updatePublicNameVisibility();
		}, contentLeft, row2, contentWidth, 20));
		// The access button can be clicked only when hosting is enabled in Config; the current
		// mode is still shown.
		access.field_22763 = Config.INSTANCE.hostEnabled.value();
		MinecraftUiCompat.tooltip(access, this.accessLabel());
		this.onlineButton = this.method_37063(MinecraftUiCompat.button(this.state("onlineMode",
				this.draft.onlineMode()), button -> {
			this.draft = this.draft.withOnlineMode(!this.draft.onlineMode());
			button.method_25355(this.state("onlineMode", this.draft.onlineMode()));
		}, contentLeft, row2 + 24, this.columnWidth, 20));
		MinecraftUiCompat.tooltip(this.onlineButton,
				Mirror.translatable("text.e4steam_minecraft.lan.onlineHelp"));
		final int portWidth = 64;
		this.port = this.numberBox(right + this.columnWidth - portWidth, row2 + 24, portWidth, visiblePort);
		// Once published the port box is not editable, and validate ignores its text.
		this.port.method_1888(!published);
		this.port.method_1852(portText);
		MinecraftUiCompat.tooltip(this.port,
				Mirror.translatable(published
						? "text.e4steam_minecraft.lan.portLocked"
						: "text.e4steam_minecraft.lan.portHelp"));
		// Typed names survive relayouts; otherwise Config supplies the name, and a blank one
		// becomes the method_1676 name plus " server".
		String publicDefault = this.publicName == null ? Config.INSTANCE.publicServerName.value() : this.publicName.method_1882();
		if (publicDefault.isBlank()) publicDefault = this.field_22787.method_1548().method_1676() + " server";
		this.publicName = this.method_37063(new class_342(this.field_22793, contentLeft + 88,
				row2 + 48, contentWidth - 88, 20, Mirror.literal("\u0418\u043c\u044f \u0441\u0435\u0440\u0432\u0435\u0440\u0430")));
		// Server names are capped at 48 characters.
		this.publicName.method_1880(48);
		this.publicName.method_1852(publicDefault);
		// Must run after onlineButton and port exist, since updatePublicNameVisibility writes to
		// both.
		this.updatePublicNameVisibility();

		// Buttons sit below the connection section, which is sectionHeight + 24 tall, after a gap
		// of 8 or 12.
		final int buttonY = this.networkTop + this.sectionHeight + 24 + (compact ? 8 : 12);
		final int buttonWidth = (this.panelWidth - 32) / 2;
		this.method_37063(MinecraftUiCompat.button(Mirror.translatable("gui.cancel"),
				button -> method_25419(), this.panelLeft + 12, buttonY, buttonWidth, 20));
		// The done button's position is kept for the underline drawn in renderLanIndicators.
		this.doneX = this.panelLeft + this.panelWidth - 12 - buttonWidth;
		this.doneY = buttonY;
		this.doneWidth = buttonWidth;
		this.done = this.method_37063(MinecraftUiCompat.button(Mirror.translatable(published
				? "text.e4steam_minecraft.lan.apply" : "lanServer.start"), button -> this.save(),
				this.panelLeft + this.panelWidth - 12 - buttonWidth, buttonY, buttonWidth, 20));
		// Responders are attached only once both boxes and done exist, which validate's null guard
		// needs; the direct call sets the initial flags and button state.
		MinecraftUiCompat.numericResponder(this.players, value -> this.validate());
		MinecraftUiCompat.numericResponder(this.port, value -> this.validate());
		this.validate();
	}

	private void addWorldSettingsTabs() {
		// Two tabs are centred at the top, each 70 to 168 wide with an 8 gap; e.g. a 320-wide
		// window gives 144-wide tabs starting at x 12. The LAN tab is disabled because it is the
		// current one.
		final int available = Math.max(1, this.field_22789 - 24);
		this.tabWidth = Math.min(168, Math.max(70, (available - 8) / 2));
		this.tabsLeft = (this.field_22789 - this.tabWidth * 2 - 8) / 2;
		final class_4185 current = this.method_37063(MinecraftUiCompat.button(Mirror.translatable("text.e4steam_minecraft.lan.tabLan"),
				button -> {}, this.tabsLeft, 6, this.tabWidth, 20));
		current.field_22763 = false;
		this.method_37063(MinecraftUiCompat.button(Mirror.translatable("text.e4steam_minecraft.lan.tabWorld"), button -> WorldOptionsScreenSupport.openNativeWorldTab(
				this.field_22787, this.worldOptions, this.parent),
				this.tabsLeft + this.tabWidth + 8, 6, this.tabWidth, 20));
	}

	/** Renders the dimmed backdrop, the panel frame and the section backgrounds. */
	public void renderLanPanel(Object rawGraphics) {
		// Draws a full-screen translucent backdrop, a shadow offset 3 right and 4 down, the panel
		// body, one-pixel left, right and bottom borders, a 2-pixel top accent, then both section
		// boxes.
		final LanScreenGraphics graphics = new LanScreenGraphics(rawGraphics);

		graphics.fill(0, 0, this.field_22789, this.field_22790, 0xB80A1019);
		graphics.fill(this.panelLeft + 3, this.panelTop + 4, this.panelLeft + this.panelWidth + 3,
				this.panelTop + this.panelHeight + 4, 0x50000000);
		graphics.fill(this.panelLeft, this.panelTop, this.panelLeft + this.panelWidth,
				this.panelTop + this.panelHeight, 0xF216202C);
		graphics.fill(this.panelLeft, this.panelTop, this.panelLeft + 1, this.panelTop
				+ this.panelHeight, 0xFF334A5E);
		graphics.fill(this.panelLeft + this.panelWidth - 1, this.panelTop, this.panelLeft
				+ this.panelWidth, this.panelTop + this.panelHeight, 0xFF334A5E);
		graphics.fill(this.panelLeft, this.panelTop + this.panelHeight - 1, this.panelLeft
				+ this.panelWidth, this.panelTop + this.panelHeight, 0xFF334A5E);
		graphics.fill(this.panelLeft, this.panelTop, this.panelLeft + this.panelWidth, this.panelTop + 2, 0xFF54CFBC);
		this.section(graphics, this.gameTop, "rules");
		this.section(graphics, this.networkTop, "connection");
	}

	private void renderLanLabels(LanScreenGraphics graphics) {
		// The status line below the title only fits the non-compact layout, so it uses the same
		// 252 threshold as method_25426.
		graphics.drawCenteredString(this.field_22793, this.field_22785, this.field_22789 / 2, this.panelTop + 12, 0xF1F6FB);
		if (this.panelHeight >= 252) {
			graphics.drawCenteredString(this.field_22793,
					Mirror.translatable(this.published ? "text.e4steam_minecraft.lan.live" : "text.e4steam_minecraft.lan.ready"),
					this.field_22789 / 2, this.panelTop + 27, this.published ? 0x7DE1C7 : 0x98AABD);
		}
		this.sectionLabel(graphics, this.gameTop, "rules");
		this.sectionLabel(graphics, this.networkTop, "connection");
		// Recomputes the right column's x exactly as the layout did.
		final int right = this.panelLeft + 22 + this.columnWidth + 8;
		graphics.drawString(this.field_22793, Mirror.translatable("text.e4steam_minecraft.lan.players"),
				right, this.gameTop + 52, this.playersValid ? 0xB7C6D5 : 0xFF8E8E, false);
		// The server-name caption appears only with the public-name field, for the public mode.
		if (this.isPublicServer()) graphics.drawString(this.field_22793,
				Mirror.literal("\u0418\u043c\u044f \u0441\u0435\u0440\u0432\u0435\u0440\u0430"),
				this.panelLeft + 22, this.networkTop + 76, 0xB7C6D5, false);
		graphics.drawString(this.field_22793, Mirror.translatable("text.e4steam_minecraft.lan.port"),
				right, this.networkTop + 52, !this.portValid ? 0xFF8E8E : (this.published ? 0x738497 : 0xB7C6D5), false);
		if (!this.playersValid) this.outline(graphics, this.players, 44);
		if (!this.portValid) this.outline(graphics, this.port, 64);
	}

	/** Draws the labels, the toggle indicators and the tab and button underlines. */
	public void renderLanIndicators(Object rawGraphics) {
		final LanScreenGraphics graphics = new LanScreenGraphics(rawGraphics);
		this.renderLanLabels(graphics);
		// The underline marks the LAN tab as the current one.
		if (this.worldOptions != null) graphics.fill(this.tabsLeft, 27, this.tabsLeft + this.tabWidth, 29, 0xFF54CFBC);
		final int right = this.panelLeft + 22 + this.columnWidth + 8;
		// Each toggle gets a 2-pixel bar just inside its button's left edge, coloured by the draft
		// value.
		this.indicator(graphics, right + 3, this.gameTop + 25, this.draft.allowCheats());
		this.indicator(graphics, this.panelLeft + 25, this.gameTop + 49, this.draft.pvp());
		this.indicator(graphics, this.panelLeft + 25, this.networkTop + 49, this.draft.onlineMode());
		// The done underline colour follows whether the done button is enabled.
		graphics.fill(this.doneX, this.doneY + 19, this.doneX + this.doneWidth, this.doneY + 20, this.done.field_22763 ? 0xFF54CFBC : 0xFF43505E);
	}

	private void section(LanScreenGraphics graphics, int top, String key) {
		final int left = this.panelLeft + 12;
		// The connection box is 24 taller than the rules box to hold the server-name row; this
		// height is used for the fill, the bottom border and the left accent.
		graphics.fill(left, top, this.panelLeft + this.panelWidth - 12, top
				+ (key.equals("connection") ? this.sectionHeight + 24 : this.sectionHeight), 0xFF202D3B);
		graphics.fill(left, top, this.panelLeft + this.panelWidth - 12, top + 1, 0xFF2B3D4D);
		graphics.fill(left, top + (key.equals("connection") ? this.sectionHeight + 24 : this.sectionHeight)
				- 1, this.panelLeft + this.panelWidth - 12, top
				+ (key.equals("connection") ? this.sectionHeight + 24 : this.sectionHeight), 0xFF2B3D4D);
		graphics.fill(left, top, left + 2, top + (key.equals("connection") ? this.sectionHeight + 24 : this.sectionHeight), 0xFF334A5E);
	}

	private void sectionLabel(LanScreenGraphics graphics, int top, String key) {
		final int left = this.panelLeft + 12;
		graphics.drawString(this.field_22793, Mirror.translatable("text.e4steam_minecraft.lan." + key),
				left + 10, top + 7, 0x92D9CE, false);
	}

	private void indicator(LanScreenGraphics graphics, int left, int top, boolean enabled) {
		graphics.fill(left, top, left + 2, top + 14, enabled ? 0xFF66D5AF : 0xFF758496);
	}

	private void outline(LanScreenGraphics graphics, class_342 field, int fieldWidth) {
		// Number boxes span top+46 to top+66 of their section, so these red lines sit 2 above and
		// 1 below, reaching 2 pixels past each side; the field decides which section top is used.
		final int right = this.panelLeft + 22 + this.columnWidth + 8 + this.columnWidth;
		final int left = right - fieldWidth;
		final int topOffset = field == this.players ? this.gameTop : this.networkTop;
		graphics.fill(left - 2, topOffset + 44, left + fieldWidth + 2, topOffset + 45, 0xFFFF8E8E);
		graphics.fill(left - 2, topOffset + 67, left + fieldWidth + 2, topOffset + 68, 0xFFFF8E8E);
	}

	private class_342 numberBox(int left, int top, int width, int value) {
		// Five characters are enough for 65535; the box is registered before it is returned.
		final class_342 box = new class_342(this.field_22793, left, top, width, 20, Mirror.literal(""));
		box.method_1880(5);
		box.method_1852(Integer.toString(value));
		return this.method_37063(box);
	}

	private String numericValue(String raw, int fallback) {
		// Null or digit-free input yields the fallback.
		final String value = raw == null ? "" : raw.replaceAll("[^0-9]", "");
		return value.isEmpty() ? Integer.toString(fallback) : value;
	}

	private void validate() {
		// Runs on every edit, but does nothing until layout has created all three widgets.
		if (this.done == null || this.players == null || this.port == null) return;
		// Non-digits are stripped and written back; if that empties a non-empty box, 8 is put in
		// instead, e.g. "x" becomes "8" but "1x" becomes "1".
		String playerText = this.normalizeDigits(this.players.method_1882());
		if (!playerText.equals(this.players.method_1882())) {
			if (playerText.isEmpty() && !this.players.method_1882().isEmpty()) playerText = "8";
			this.players.method_1852(playerText);
		}
		// Players must be 2 to 64; e.g. "1" or "65" is invalid and leaves the draft unchanged.
		final Integer playerCount = this.number(playerText, 2, 64);
		final Integer port;
		if (this.published) {
			// When published the port is fixed, so the draft's port is reused.
			port = this.draft.port();
		} else {
			String portText = this.port.method_1882(), cleanPort = this.normalizeDigits(portText);
			if (!cleanPort.equals(portText)) {
				if (cleanPort.isEmpty() && !portText.isEmpty()) cleanPort = Integer.toString(25_565);
				this.port.method_1852(cleanPort);
			}
			// An empty box means 25565; otherwise only 1 to 65535 is accepted.
			port = cleanPort.trim().isEmpty() ? Integer.valueOf(25_565) : this.number(cleanPort, 1, 65_535);
		}
		this.playersValid = playerCount != null;
		this.portValid = port != null;
		// Only a fully valid pair reaches the draft, so an invalid edit keeps the last good
		// values.
		if (this.playersValid && this.portValid) this.draft = this.draft.withMaxPlayers(playerCount).withPort(port);
		// Done also stays off while a save is running.
		this.done.field_22763 = this.playersValid && this.portValid && !this.saving;
	}

	private String normalizeDigits(String raw) {
		return raw == null ? "" : raw.replaceAll("[^0-9]", "");
	}

	/**
	 * Returns null for unparsable or out-of-range input; text too long for an int fails parsing
	 * and also gives null.
	 */
	private Integer number(String raw, int minimum, int maximum) {
		try {
			final int value = Integer.parseInt(raw);
			return value >= minimum && value <= maximum ? value : null;
		} catch (NumberFormatException invalid) {
			return null;
		}
	}

	private boolean isPublicServer() {
		// The public mode is recognised by either its custom id or its translation key.
		return mode.customModeId().equals("k2studio:public") || mode.translationKey()
				.equals("e4steam_public_servers.access.public");
	}

	private void updatePublicNameVisibility() {
		if (this.publicName == null) return;
		this.publicName.field_22764 = this.isPublicServer();
		// The online-mode toggle and port box stay visible for every access mode.
		this.onlineButton.field_22764 = true;
		this.port.field_22764 = true;
	}

	private void applyPublicName() {
		// For the public mode only, a blank name gets the fallback, is passed by reflection to a
		// static setIntegratedServerName method, and is stored in Config only after that call
		// succeeds; reflective failures are rethrown unchecked so save can stop.
		if (!this.isPublicServer()) return;
		String name = this.publicName.method_1882().trim();
		if (name.isBlank()) name = this.field_22787.method_1548().method_1676() + " server";
		try {
			final Class<?> runtime = Class.forName("dev.k2studio.e4steam.publicservers.common.PublicServersRuntime");
			runtime.getMethod("setIntegratedServerName", String.class).invoke(null, name);
			Config.INSTANCE.publicServerName.setValue(name, true);
		} catch (final ReflectiveOperationException failure) {
			throw new IllegalStateException("Public Servers name bridge is unavailable", failure);
		}
	}

	private void save() {
		// Re-validates so an outdated enabled state cannot push bad values.
		this.validate();
		if (!this.done.field_22763) return;
		// An empty port box is refilled with the draft port, which validate set to 25565.
		if (this.port.method_1882().trim().isEmpty()) this.port.method_1852(Integer.toString(this.draft.port()));
		// Modes needing confirmation open a confirm screen first; on yes the confirmation is
		// recorded and save runs again, now passing this check, and on no this screen simply
		// returns.
		if (this.mode.requiresConfirmation()
				&& !E4steamClient.customAccessConfirmed(this.mode.customModeId())) {
			MinecraftUiCompat.setScreen(this.field_22787, new class_410(confirmed -> {
				if (confirmed) E4steamClient.confirmCustomAccess(this.mode.customModeId());
				MinecraftUiCompat.setScreen(this.field_22787, this);
				if (confirmed) this.save();
			}, Mirror.translatable(this.mode.confirmationTitleKey()),
					Mirror.translatable(this.mode.confirmationMessageKey())));
			return;
		}
		// The server may have gone away while the confirm screen was open.
		final class_1132 server = this.field_22787.method_1576();
		if (server == null) {
			method_25419();
			return;
		}
		// Set before any work is queued, so method_25419 and further clicks are blocked.
		this.saving = true;
		this.done.field_22763 = false;
		// The draft is captured so later edits cannot change what the server thread applies.
		final LanSettings.Snapshot selected = this.draft;
		try {
			this.applyPublicName();
		} catch (final RuntimeException failure) {
			this.saving = false;
			E4steamClient.LOGGER.warn("Cannot set public server name", failure);
			this.done.method_25355(Mirror.translatable("text.e4steam_minecraft.lan.failed"));
			this.validate();
			return;
		}
		// The globals change only after the name step succeeds; refreshSteamSession reads them
		// later.
		E4steamClient.selectedAccessMode = this.mode.mode();
		E4steamClient.selectedCustomAccessMode = this.mode.customModeId();
		// Settings are applied and published on the server thread; UI updates go back to the client thread.
		server.execute(() -> {
			try {
				// Confirms this is still the server the save started with before touching it.
				if (this.field_22787.method_1576() != server) throw new IllegalStateException("The integrated world changed");
				// Settings are applied both before and after publishing; a false result from
				// publish goes down the failure path.
				LanServerSettingsApplier.apply(server, selected);
				if (!this.published && !LanServerSettingsApplier.publish(server, selected))
					throw new IllegalStateException("Minecraft could not open the selected LAN port");
				LanServerSettingsApplier.apply(server, selected);
				this.field_22787.execute(() -> {
					// Back on the client, a world change abandons the save and only clears the
					// flag.
					if (this.field_22787.method_1576() != server) {
						this.saving = false;
						return;
					}
					// Persists the snapshot, refreshes the Steam session only if the server was
					// already published, then sets the screen to null.
					ModernLanSettings.save(selected);
					if (this.published) ModernLanSettings.refreshSteamSession(server);
					MinecraftUiCompat.setScreen(this.field_22787, null);
				});
			} catch (final RuntimeException failure) {
				E4steamClient.LOGGER.warn("Could not apply e4steam LAN settings", failure);
				this.field_22787.execute(() -> {
					this.saving = false;
					this.done.method_25355(Mirror.translatable("text.e4steam_minecraft.lan.failed"));
					this.validate();
				});
			}
		});
	}

	private class_2561 gameModeLabel() {
		return Mirror.translatable("gameMode." + this.draft.gameMode());
	}

	private class_2561 accessLabel() {
		return Mirror.append(Mirror.append(Mirror.translatable("text.e4steam_minecraft.accessMode"),
				Mirror.literal(": ")), Mirror.translatable(
				this.mode.translationKey()));
	}

	/**
	 * The toggle label is a per-key translation that takes the on or off text as its argument.
	 */
	private class_2561 state(String key, boolean enabled) {
		return Mirror.translatable("text.e4steam_minecraft.lan." + key,
				Mirror.translatable(enabled ? "options.on" : "options.off"));
	}

	@Override
	public void method_25419() {
		// Ignored while saving, so the screen cannot be left while work is queued.
		if (!this.saving) MinecraftUiCompat.setScreen(this.field_22787, this.parent);
	}
}
