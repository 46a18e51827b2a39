// Stand-in for Minecraft's ServerLoginNetworkHandler: a login (online mode through the key exchange), verified on the next tick, timed out after 600 ticks.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3248 {
    private final MinecraftServer field_14162;
    private final class_2535 field_14158;
    private class_2915 hello;
    private GameProfile field_14160;
    private GameProfile field_45029;
    private boolean verifying;
    private int loginTicks;

    public class_3248(MinecraftServer server, class_2535 connection) {
        field_14162 = server;
        field_14158 = connection;
    }

    /** An online-mode server asks a remote client for its key first; otherwise the name's offline profile logs in. */
    public void method_12641(class_2915 hello) {
        if (field_14162.method_3828() && !field_14158.method_10756()) {
            this.hello = hello;
            field_14158.method_10743(new class_2905());
            return;
        }
        method_52418(new GameProfile(offlineId(hello.name()), hello.name()));
    }

    /**
     * The key turns encryption on. The stand-in has no session servers: the profile is the hello's,
     * the offline id standing in for a missing one.
     */
    public void method_12642(class_2917 key) {
        if (hello == null) {
            throw new IllegalStateException("Unexpected key packet");
        }
        field_14158.method_10750();
        method_52418(new GameProfile(hello.profileId() == null ? offlineId(hello.name()) : hello.profileId(), hello.name()));
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void method_52418(GameProfile profile) {
        field_14160 = profile;
        verifying = true;
    }

    public void method_18784() {
        if (verifying) {
            verifying = false;
            method_52419(field_14160);
        }
        if (loginTicks++ == 600) {
            field_14158.method_10747(class_2561.method_43471("multiplayer.disconnect.slow_login"));
        }
    }

    /** Joins the player unless the player list refuses; the connection then belongs to the play handler. */
    public void method_52419(GameProfile profile) {
        class_2561 refusal = field_14162.method_3760().method_14586(field_14158.method_10755(), profile);
        if (refusal != null) {
            field_14158.method_10747(refusal);
            return;
        }
        field_45029 = profile;
        field_14158.method_10743(new class_2901(profile.getId(), profile.getName()));
        class_3244 handler = new class_3244(field_14158);
        field_14158.method_10763(handler);
        field_14162.method_3760().method_14570(new class_3222(field_45029, handler));
        field_14158.method_10743(new class_2678());
    }
}
