// Stand-in for Minecraft's Screen: title, size, child widgets, init, render, input, tick and close.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** Drops the old widgets and builds the screen for this size. */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public List<class_339> method_25396() {
        return List.copyOf(children);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25393() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : method_25396()) {
            if (child.field_22764) {
                child.method_25394(context, mouseX, mouseY, delta);
            }
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // One flat fill, where Minecraft's background is a gradient or a texture rather than a
        // single colour.
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /** A frame: the background, then the screen. */
    public void method_47413(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        method_25394(context, mouseX, mouseY, delta);
    }

    /** The widget under the pointer takes the focus and the click. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The first widget under the pointer takes the focus even when it refuses the click, and
        // widgets behind it are never tried; Minecraft tries each child and focuses only the one
        // that takes the click.
        for (class_339 child : method_25396()) {
            if (child.method_25405(mouseX, mouseY)) {
                if (focused != null) {
                    focused.method_25365(false);
                }
                focused = child;
                child.method_25365(true);
                return child.method_25402(mouseX, mouseY, button);
            }
        }
        return false;
    }

    public boolean method_25400(char typed, int modifiers) {
        return focused != null && focused.method_25400(typed, modifiers);
    }

    /** Host helper: the first visible widget whose message reads {@code message}, or null. */
    public class_339 widget(String message) {
        return method_25396().stream().filter(w -> w.field_22764 && message.equals(w.method_25369().getString()))
                .findFirst().orElse(null);
    }

    /** Host helper: a left click on the middle of the widget. */
    public boolean click(class_339 widget) {
        return method_25402(widget.x + widget.width / 2.0, widget.y + widget.height / 2.0, 0);
    }

    /** Host helper: types the characters into the focused widget. */
    public void type(String text) {
        text.chars().forEach(c -> method_25400((char) c, 0));
    }
}
