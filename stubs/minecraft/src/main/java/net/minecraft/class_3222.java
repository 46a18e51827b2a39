// Stand-in for Minecraft's ServerPlayerEntity: a logged-in player's profile and play handler.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 {
    private final GameProfile profile;
    public class_3244 field_13987;

    public class_3222(GameProfile profile, class_3244 handler) {
        this.profile = profile;
        field_13987 = handler;
    }

    public GameProfile method_7334() {
        return profile;
    }
}
