// Stand-in for Minecraft's ClickableWidget: a box on a screen with a message, tooltip, alpha, focus and the active and visible flags.
package net.minecraft;

public abstract class class_339 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    protected float alpha = 1.0F;
    protected boolean focused;
    private class_2561 message;
    private class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25350(float alpha) {
        this.alpha = alpha;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Acts only while active and visible and under the pointer. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The button is ignored; Minecraft's widget takes only its valid buttons, the left one by
        // default, and plays the click sound.
        if (!field_22763 || !method_25405(mouseX, mouseY)) {
            return false;
        }
        method_25348(mouseX, mouseY);
        return true;
    }

    protected void method_25348(double mouseX, double mouseY) {
    }

    public boolean method_25400(char typed, int modifiers) {
        return false;
    }

    public abstract void method_25394(class_332 context, int mouseX, int mouseY, float delta);

    /** The colour with this widget's alpha applied. */
    protected int faded(int argb) {
        return Math.round((argb >>> 24) * alpha) << 24 | argb & 0xFFFFFF;
    }
}
