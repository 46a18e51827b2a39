/*
 * Fills in missing skin textures during a login by asking a profile service. textures chains two
 * HTTP look-ups, name to id and then id to signed profile, through a shared client.
 * LoginState.prepare starts that look-up once and then reports, on each call, whether the login
 * may go on. When the look-up has finished, prepare builds the profile to use, copying the found
 * textures in.
 */
package link.e4steam.skin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import link.e4steam.E4steamClient;

/**
 * Gives a profile without skin textures the textures of the same name from Mojang's profile
 * service. The system property e4steam.profileService, when set, is the base address of both of
 * the service's look-ups in place of Mojang's own.
 */
public final class SkinRestoration {
	/**
	 * Every request gets a 10 second connect timeout here and a 10 second response timeout in get.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private SkinRestoration() {}

	/** The textures the service holds for the name, or null when it has none. */
	private static CompletableFuture<Property> textures(String name) {
		String base = System.getProperty("e4steam.profileService");
		// The name is URL-encoded, so a space becomes a plus sign. The first reply's id then names
		// the profile in the second request, and unsigned=false asks for the signature too.
		return get((base == null ? "https://api.mojang.com" : base) + "/users/profiles/minecraft/" + URLEncoder.encode(name, StandardCharsets.UTF_8))
			.thenCompose(found -> get((base == null ? "https://sessionserver.mojang.com" : base)
				+ "/session/minecraft/profile/" + found.get("id").getAsString() + "?unsigned=false"))
			.thenApply(profile -> {
				// A missing properties array or id throws inside the chain and fails the future.
				// Only a profile with no textures entry yields null.
				for (JsonElement element : profile.getAsJsonArray("properties")) {
					JsonObject property = element.getAsJsonObject();
					if (property.get("name").getAsString().equals("textures"))
						return new Property("textures", property.get("value").getAsString(),
							property.has("signature") ? property.get("signature").getAsString() : null);
				}
				return null;
			});
	}

	private static CompletableFuture<JsonObject> get(String address) {
		HttpRequest request = HttpRequest.newBuilder(URI.create(address)).timeout(Duration.ofSeconds(10)).build();
		return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
			// Any status but 200 fails the future, so a name the service does not know ends as a
			// failure, not an empty result.
			if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode() + " from " + address);
			return JsonParser.parseString(response.body()).getAsJsonObject();
		});
	}

	/** The skin of one login: looked up while the login waits, then applied once. */
	public static final class LoginState {
		private CompletableFuture<Property> lookup;
		private Object profile;

		/**
		 * False while the look-up for a profile without textures runs; then true, and profile() is
		 * the profile to log in with: a copy with the textures found, else the given one.
		 */
		public boolean prepare(Object profile) {
			// The look-up starts on the first call only. It runs only for a GameProfile with a
			// name and no textures, and its failures are logged and turned into null, so join
			// below never throws.
			if (this.lookup == null) {
				this.lookup = profile instanceof GameProfile game && game.getName() != null && game.getProperties().get("textures").isEmpty()
					? textures(game.getName()).exceptionally(failure -> {
						E4steamClient.LOGGER.warn("No skin found for {}: {}", game.getName(), failure.toString());
						return null;
					})
					: CompletableFuture.completedFuture(null);
			}
			if (!this.lookup.isDone()) return false;
			// join cannot block here because isDone was checked just before.
			Property textures = this.lookup.join();
			// Resetting to a completed null means a later call returns true at once and passes the
			// given profile through unchanged, so the textures are applied to one profile only.
			this.lookup = CompletableFuture.completedFuture(null);
			this.profile = profile;
			if (textures != null && profile instanceof GameProfile game) {
				// A new profile with the same id and name receives every old property plus the
				// found textures. The given profile is left unchanged.
				GameProfile textured = new GameProfile(game.getId(), game.getName());
				for (Property property : game.getProperties().values()) textured.getProperties().put(property.name(), property);
				textured.getProperties().put("textures", textures);
				this.profile = textured;
			}
			return true;
		}

		public Object profile() {return this.profile;}
	}
}
