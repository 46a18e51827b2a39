// Stand-in for Minecraft's ButtonWidget: runs its action when clicked while active and visible.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    protected void method_25348(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Flat fills stand in for Minecraft's textured button background.
        context.method_25294(x, y, x + width, y + height, faded(0xFF000000));
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, faded(field_22763 ? 0xFF6F6F6F : 0xFF2E2E2E));
        class_327 font = class_310.method_1551().field_1772;
        context.method_27534(font, method_25369(), x + width / 2, y + (height - 8) / 2, faded(field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0));
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
