import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A short-lived object. GameScreen keeps floating score numbers and sliding
 * popups in it (x, y, value, tag, kind, timer; tag -1 = free slot); Track keeps
 * the particles of a small burst in it (life, init, update, draw).
 */
public class Effect {
	public int x, y, value, tag, kind, timer;
	public int life, dx, dy;

	public Effect(GameScreen screen) {
		tag = -1;
	}

	public Effect(Track track) {
		life = 0;
	}

	// Starts one particle at a world position: kind 0 a pedestrian was hit, kind 1 a pickup was taken
	public final void init(int kind, int iX, int iY, Random rng) {
		this.kind = kind;
		x = iX + 4;
		y = iY + 4;
		// Java's remainder keeps the sign of the dividend, so dx and dy each range from -2 to 2
		// pixels per update.
		dx = rng.nextInt() % 3;
		dy = rng.nextInt() % 3;
		// Lives 4 to 7 updates.
		life = 4 + (rng.nextInt() & 3);
	}

	public final void update() {
		x += dx;
		y += dy;
		life--;
	}

	public final void draw(Graphics g, int camX, int camY, int viewW, int viewH) {
		int sx = x - camX;
		int sy = y - camY;
		// Only particles inside the view are drawn, and the clip is reset to the whole view.
		if (sx >= 0 && sy >= 0 && sx < viewW && sy < viewH) {
			g.setClip(0, 0, viewW, viewH);
			g.setColor(kind == 0 ? 0xC00000 : 0xFFE040);
			g.fillRect(sx, sy, 2, 2);
		}
	}
}
