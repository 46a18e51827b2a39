/*
 * Works out which game profile a Steam peer joins under, and records that choice. resolve runs
 * resolveOnServer and waits up to ten seconds on a CompletableFuture that both sides share.
 * resolveOnServer picks the player id and refuses the world host's own account and a second
 * connection under the peer's legacy UUID. It then migrates and records player data under the
 * world path and marks the peer as verified. resolve turns timeouts, interrupts and failures of
 * the action into IOException.
 */
package link.e4steam.steam;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;

/**
 * Resolves the game profile a Steam peer logs in with. The checks and data migration run through
 * the server's execute queue, or inline when method_18854() is true, and the caller blocks for the
 * result.
 */
public final class SteamLoginIdentity {
    private SteamLoginIdentity() {
    }

    public static GameProfile resolve(
            MinecraftServer server,
            GameProfile profile,
            long peer,
            boolean verifiedProfile) throws IOException {
        // The future and the deadline are shared with the action, so a queued action that runs
        // after the caller has given up can tell and skip its work.
        CompletableFuture<GameProfile> result = new CompletableFuture<>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
        Runnable action = () -> {
            // A late or cancelled action returns before any checks or data migration, so nothing
            // is written for a login that has already failed.
            if (result.isCancelled() || System.nanoTime() > deadline) {
                return;
            }
            try {
                result.complete(resolveOnServer(server, profile, peer, verifiedProfile));
            } catch (Exception | LinkageError error) {
                LogManager.getLogger("e4steam").warn(
                        "Steam player identity verification failed for peer {}",
                        Long.toUnsignedString(peer),
                        error);
                result.completeExceptionally(error);
            }
        };
        if (server.method_18854()) {
            action.run();
        } else {
            server.execute(action);
        }
        // When the action ran inline, the future is already complete and get returns immediately.
        try {
            return result.get(10L, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // cancel(false) makes a still-queued action see isCancelled and return without
            // touching player data.
            result.cancel(false);
            throw new IOException("Player identity verification interrupted", interrupted);
        } catch (TimeoutException timeout) {
            result.cancel(false);
            throw new IOException("Server did not finish player identity verification", timeout);
        } catch (ExecutionException failure) {
            // An IOException from resolveOnServer is rethrown as is, so its message, such as the
            // world-host refusal, reaches the caller unchanged.
            throw failure.getCause() instanceof IOException ioFailure
                    ? ioFailure
                    : new IOException("Player identity verification failed", failure.getCause());
        }
    }

    private static GameProfile resolveOnServer(
            MinecraftServer server,
            GameProfile profile,
            long peer,
            boolean verifiedProfile) throws IOException {
        // Peer 0 bypasses every check and migration and gets the profile back exactly as passed
        // in.
        if (peer == 0L) {
            return profile;
        }
        String name = SteamMinecraftIdentity.profileName(profile);
        boolean vanillaOnline = server.method_3828();
        // Only a verified profile with method_3828() true keeps its own id. Otherwise the id is the
        // name-based offline UUID, so one name always maps to one id.
        UUID id = verifiedProfile && vanillaOnline
                ? SteamMinecraftProfile.profileId(profile)
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile selected = verifiedProfile && vanillaOnline
                ? profile
                : SteamMinecraftProfile.bind(profile, peer, id);
        if (server.method_3724() && MinecraftOwnerCheck.isOwner(server, selected)) {
            throw new IOException("Use a different Minecraft account or name than the world host");
        }
        UUID legacy = SteamMinecraftIdentity.legacyUuid(peer);
        // Only a legacy UUID that differs from the chosen id is checked, and the login is refused
        // while the player list still returns an entry for it.
        if (!legacy.equals(id) && server.method_3760().method_14602(legacy) != null) {
            throw new IOException("This Steam player is already connected; disconnect the previous client first");
        }
        Path world = server.method_27050(class_5218.field_24188).toAbsolutePath().normalize();
        // The offline-identity step runs only for the name-derived id, the same condition that
        // chose bind above.
        if (!verifiedProfile || !vanillaOnline) {
            SteamPlayerDataMigration.offlineIdentity(world, peer, name, verifiedProfile);
        }
        // Data is migrated only when the player list has no entry for id, so files of a player
        // already connected under that id are left alone.
        if (server.method_3760().method_14602(id) == null) {
            if (verifiedProfile && vanillaOnline) {
                SteamPlayerDataMigration.migrateVerifiedOfflineIdentity(world, peer, name, id);
            }
            SteamPlayerDataMigration.migrate(world, peer, id);
        }
        // Recording and marking the peer verified come last, after every refusal check has passed.
        SteamPlayerDataMigration.recordIdentity(world, peer, id);
        SteamMinecraftIdentity.verified(peer, id);
        return selected;
    }
}
