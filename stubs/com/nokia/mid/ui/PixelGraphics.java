// Part of the stand-in for the Nokia UI API: the DirectGraphics returned by
// DirectUtils.getDirectGraphics, for the 4444 ARGB format and the flips only.
// drawPixels goes through Image.createRGBImage and Graphics.drawImage rather
// than Graphics.drawRGB, because MicroEmulator 2.0.4's drawRGB writes straight
// into the target image: it ignores translation and clip, replaces pixels
// instead of blending, and throws when the block leaves the image.
// getPixels reads the image behind a MicroEmulator Graphics, which its
// getImage() (from org.microemu.device.DisplayGraphics) gives; it is called
// by reflection for the class loader reason given in DirectUtils.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PixelGraphics implements DirectGraphics {

    private final Graphics g;

    PixelGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        checkFormat(format);
        if (width <= 0 || height <= 0) {
            return;
        }
        // Rotation bits in manipulation are ignored here, unlike Nokia's DirectGraphics, which
        // also rotates the block.
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int src = offset + (flipY ? height - 1 - row : row) * scanlength;
            for (int col = 0; col < width; col++) {
                int p = pixels[src + (flipX ? width - 1 - col : col)];
                int c = ((p & 0xF000) << 12) | ((p & 0x0F00) << 8) | ((p & 0x00F0) << 4) | (p & 0x000F);
                c |= c << 4;
                argb[row * width + col] = transparency ? c : c | 0xFF000000;
            }
        }
        Image block = Image.createRGBImage(argb, width, height, true);
        g.drawImage(block, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format) {
        checkFormat(format);
        if (width <= 0 || height <= 0) {
            return;
        }
        Image image;
        try {
            image = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalArgumentException("no image behind this Graphics: " + e);
        }
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xF000)
                        | ((c >>> 12) & 0x0F00) | ((c >>> 8) & 0x00F0) | ((c >>> 4) & 0x000F));
            }
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        // the alpha byte is ignored: the game passes opaque colours only
        int saved = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(saved);
    }

    private static void checkFormat(int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("unsupported format " + format);
        }
    }
}
