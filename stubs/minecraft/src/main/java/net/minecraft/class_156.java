// Stand-in for Minecraft's Util: the operating system, which hands a link to the host's browser.
package net.minecraft;

public final class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {
    }

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    public static final class class_158 {
        /** Prints the link as opened; a host without a browser (system property minecraft.standin.browser=none) throws. */
        public void method_670(String url) {
            if ("none".equals(System.getProperty("minecraft.standin.browser"))) {
                throw new IllegalStateException("No browser to open " + url);
            }
            System.out.println("Opening link: " + url);
        }
    }
}
