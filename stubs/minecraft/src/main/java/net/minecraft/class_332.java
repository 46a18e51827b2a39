// Stand-in for Minecraft's DrawContext: paints fills and text onto an image that can be saved as PNG.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class class_332 {
    private final BufferedImage image;
    private final Graphics2D graphics;

    public class_332(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        String value = text.getString();
        if (shadow) {
            draw(value, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
        }
        draw(value, x, y, color);
        return x + font.method_1727(value);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_51439(font, text, centerX - font.method_1727(text.getString()) / 2, y, color, true);
    }

    /**
     * Uses AWT's monospaced font, so drawn widths need not match Minecraft's glyphs or the 6 px
     * per character the text renderer reports.
     */
    private void draw(String text, int x, int y, int color) {
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, x, y + 8);
    }

    public BufferedImage image() {
        return image;
    }

    public void save(Path png) throws IOException {
        ImageIO.write(image, "png", png.toFile());
    }
}
