// Stand-in for Minecraft's Text: translatable or literal text, read through the en_us.json language files.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43471(String key) {
        return new class_5250(key, null);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(key, null, args);
    }

    static class_5250 method_43470(String text) {
        return new class_5250(null, text);
    }

    String getString();

    class_5250 method_27662();
}
