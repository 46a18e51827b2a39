// Stand-in for Minecraft's TextFieldWidget: a one-line box that takes typed characters while focused and editable.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> listener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String method_1882() {
        return text;
    }

    /** Cut to the maximum length; tells the listener. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (listener != null) {
            listener.accept(this.text);
        }
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            method_1852(text);
        }
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    @Override
    public boolean method_25400(char typed, int modifiers) {
        if (!focused || !editable || !field_22763 || text.length() >= maxLength) {
            return false;
        }
        // Always appends at the end, with no cursor, selection or filter on the characters
        // allowed, all of which Minecraft's field has.
        method_1852(text + typed);
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(x, y, x + width, y + height, faded(focused ? 0xFFFFFFFF : 0xFFA0A0A0));
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, faded(0xFF000000));
        context.method_51439(font, class_2561.method_43470(text), x + 4, y + (height - 8) / 2, faded(editable ? 0xFFE0E0E0 : 0xFF707070), true);
    }
}
