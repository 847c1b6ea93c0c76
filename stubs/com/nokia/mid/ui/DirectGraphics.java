// Stand-in for the Nokia UI API's DirectGraphics (not served by any registry):
// only the constants and methods the game calls. DirectUtils.getDirectGraphics
// returns the working implementation (PixelGraphics).
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
