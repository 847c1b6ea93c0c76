// Stand-in for the Nokia UI API's DirectUtils (not served by any registry):
// getDirectGraphics wraps a MIDP Graphics in PixelGraphics; createImage makes
// a mutable image filled with one colour, transparent where alpha is 0.
// MicroEmulator 2.0.4 backs Image.createImage(w, h) with an opaque
// TYPE_INT_RGB BufferedImage held in the private field "img" of its
// J2SEMutableImage; createImage puts a TYPE_INT_ARGB one there instead, so
// drawing onto the image, reading it and drawing it elsewhere keep alpha.
// This goes through reflection, not through MicroEmulator's classes: under
// its default MIDlet class loader, code in the game jar that names them
// gets a second, uninitialised copy of them.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new PixelGraphics(g);
    }

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[width];
        java.util.Arrays.fill(row, argb);
        for (int y = 0; y < height; y++) {
            pixels.setRGB(0, y, width, 1, row, 0, width);
        }
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, pixels);
        } catch (Exception e) {
            throw new IllegalStateException("not MicroEmulator's mutable image: " + e);
        }
        return image;
    }
}
