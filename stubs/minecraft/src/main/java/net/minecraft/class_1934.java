// Stand-in for Minecraft's GameMode.
package net.minecraft;

public enum class_1934 {
    field_9215("survival"), field_9220("creative"), field_9216("adventure"), field_9219("spectator");

    private final String id;

    class_1934(String id) {
        this.id = id;
    }

    public String method_8381() {
        return id;
    }

    /** Survival for an unknown id. */
    public static class_1934 method_8385(String id) {
        for (class_1934 mode : values()) {
            if (mode.id.equals(id)) {
                return mode;
            }
        }
        return field_9215;
    }
}
