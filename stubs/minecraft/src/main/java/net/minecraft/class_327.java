// Stand-in for Minecraft's TextRenderer: every character is 6 px wide.
package net.minecraft;

public class class_327 {
    /**
     * Every character counts 6 px here; Minecraft adds up each glyph's own width.
     */
    public int method_1727(String text) {
        return text.length() * 6;
    }

    public String method_27523(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / 6)));
    }
}
