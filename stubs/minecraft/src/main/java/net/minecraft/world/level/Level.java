// Stand-in for Minecraft's world object, here only what the world options screen carries.
package net.minecraft.world.level;

public class Level {
}
