// Stand-in for Minecraft's ServerLoginNetworkHandler: an offline-mode login, verified on the next tick, timed out after 600 ticks.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3248 {
    private final MinecraftServer field_14162;
    private final class_2535 field_14158;
    private GameProfile field_14160;
    private GameProfile field_45029;
    private boolean verifying;
    private int loginTicks;

    public class_3248(MinecraftServer server, class_2535 connection) {
        field_14162 = server;
        field_14158 = connection;
    }

    /** The stand-in has no session servers, so an online-mode server turns away remote logins. */
    public void method_12641(class_2915 hello) {
        if (field_14162.method_3828() && !field_14158.method_10756()) {
            field_14158.method_10747(class_2561.method_43471("multiplayer.disconnect.unverified_username"));
            return;
        }
        byte[] offline = ("OfflinePlayer:" + hello.name()).getBytes(StandardCharsets.UTF_8);
        method_52418(new GameProfile(UUID.nameUUIDFromBytes(offline), hello.name()));
    }

    public void method_52418(GameProfile profile) {
        field_14160 = profile;
        field_45029 = profile;
        verifying = true;
    }

    /** Verifies the profile on each tick until a verification runs to its end. */
    public void method_18784() {
        if (verifying) {
            method_52419(field_45029);
        }
        if (loginTicks++ == 600) {
            field_14158.method_10747(class_2561.method_43471("multiplayer.disconnect.slow_login"));
        }
    }

    /** Joins the player unless the player list refuses; the connection then belongs to the play handler. */
    public void method_52419(GameProfile profile) {
        verifying = false;
        class_2561 refusal = field_14162.method_3760().method_14586(field_14158.method_10755(), profile);
        if (refusal != null) {
            field_14158.method_10747(refusal);
            return;
        }
        class_3244 handler = new class_3244(field_14158);
        field_14158.method_10763(handler);
        field_14162.method_3760().method_14570(new class_3222(profile, handler));
    }
}
