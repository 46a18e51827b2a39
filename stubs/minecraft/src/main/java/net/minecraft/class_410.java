// Stand-in for Minecraft's ConfirmScreen: a question whose Yes and No buttons answer the callback.
package net.minecraft;

public class class_410 extends class_437 {
    private final BooleanConsumer callback;
    private final class_2561 message;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.yes"), b -> callback.accept(true))
                .method_46434(field_22789 / 2 - 155, field_22790 / 6 + 96, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.no"), b -> callback.accept(false))
                .method_46434(field_22789 / 2 + 5, field_22790 / 6 + 96, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFFFF);
        // One unwrapped line; Minecraft wraps the message to fit the screen's width.
        context.method_27534(field_22793, message, field_22789 / 2, 90, 0xFFFFFFFF);
    }

    public interface BooleanConsumer {
        void accept(boolean value);
    }
}
