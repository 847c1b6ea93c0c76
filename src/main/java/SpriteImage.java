/*
 * Converts an image into a 16-bit 4444 ARGB pixel array and draws sub-rectangles of it through
 * Nokia DirectGraphics, optionally flipped. load and fromImage both draw the source onto a scratch
 * image, read it back with capturePixels, then store the size. The static scratch fields are
 * shared by every instance.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage {
	private static Image loaded, buffer;
	private short[] pixels;
	private int width, height;

	public SpriteImage() {
	}

	public void draw(Graphics o, int dx, int dy, int destWidth, int destHeight,
			int sx, int sy, int manip) {
		try {
			DirectGraphics p = DirectUtils.getDirectGraphics(o);
			int njs = width;
			int flip = 0;
			// Bit 0 of manip flips horizontally and bit 1 vertically; both can be set.
			if ((manip & 1) == 1) {
				flip |= DirectGraphics.FLIP_HORIZONTAL;
			}
			if ((manip & 2) == 2) {
				flip |= DirectGraphics.FLIP_VERTICAL;
			}
			// The offset sy × width + sx picks the source corner, with width as the scan length:
			// width 32, sx 8 and sy 4 start at 136.
			p.drawPixels(pixels, true, (sy * njs) + sx, njs, dx, dy, destWidth,
					destHeight, flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
			p = null;
		} catch (Exception e) {
		}
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void fromImage(Image im) {
		try {
			int w = im.getWidth();
			int h = im.getHeight();
			buffer = DirectUtils.createImage(w, h, 0xFFFF);
			Graphics b = buffer.getGraphics();
			b.drawImage(im, 0, 0, 20);
			b = null;
			im = null;
			capturePixels(w, h);
			buffer = null;
			// The size is stored only after capturing, so an exception earlier in the try keeps
			// the previous width and height.
			width = w;
			height = h;
		} catch (Exception e) {
		}
	}

	// Create and load image
	public void load(String URL) {
		try {
			loaded = Image.createImage(URL);
			int w = loaded.getWidth();
			int h = loaded.getHeight();
			buffer = DirectUtils.createImage(w, h, 0xFFFF);
			Graphics b = buffer.getGraphics();
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, which places the image at the origin.
			b.drawImage(loaded, 0, 0, 20);
			b = null;
			loaded = null;
			capturePixels(w, h);
			buffer = null;
			width = w;
			height = h;
		} catch (Exception e) {
		}
	}

	private void capturePixels(int w, int h) {
		DirectGraphics p;
		p = DirectUtils.getDirectGraphics(buffer.getGraphics());
		try {
			pixels = new short[(w * h)];
			p.getPixels(pixels, 0, w, 0, 0, w, h, DirectGraphics.TYPE_USHORT_4444_ARGB);
		} catch (IllegalArgumentException i) {
		}
		p = null;
	}
}
