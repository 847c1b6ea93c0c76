/*
 * Moves one car around the track in random straight runs. update steps it by dx and dy each tick
 * until its timer runs out or a probe ahead of it finds a blocked spot. It then picks a new step,
 * dir and run length. draw shows the matching 4×4 sprite cell.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Rival {
	private final Track track; // Link to the Map
	public int x, y, dx, dy, probeX, probeY;
	public boolean active, moving, wide;
	public byte dir;
	public int frame, spare;
	public short timer;
	public int pathIndex;

	public Rival(Track m) {
		track = m;
		active = false;
		frame = 0;
		timer = 0;
	}

	public final void init(Random rng, int iX, int iY, boolean roam) {
		wide = roam;
		active = true;
		x = iX;
		y = iY;
		dx = rng.nextInt() & 1;
		dy = rng.nextInt() & 1;
		dx = 0;
		dy = 0;
		probeX = 0;
		probeY = 0;
		if (dy > 0) {
			if (dx > 0) {
				if (dx >= dy) {
					dir = 3;
				} else {
					dir = 0;
				}
			} else if (dx < 0) {
				if (-dx >= dy) {
					dir = 2;
				} else {
					dir = 0;
				}
			} else {
				dir = 0;
			}
		} else if (dy < 0) {
			if (dx > 0) {
				if (dx >= -dy) {
					dir = 3;
				} else {
					dir = 1;
				}
			} else if (dx < 0) {
				if (dx < dy) {
					dir = 2;
				} else {
					dir = 1;
				}
			} else {
				dir = 1;
			}
		} else {
			if (dx > 0) {
				dir = 3;
			} else if (dx < 0) {
				dir = 2;
			} else {
				dir = 0;
			}
		}
		// nextInt() & 127 keeps the run length between 0 and 127 ticks.
		timer = (short) track.abs(rng.nextInt() & 127);
	}

	public final void draw(Graphics g, SpriteImage car, SpriteImage shadow,
			int camX, int camY, int sx, int sy) {
		// Only positions strictly inside the view (offsets above 0 and below sx or sy) are drawn.
		// The source cell is at 4 × (frame >> 1) across and 4 × dir down, so frames 0 to 4 use
		// columns 0, 0, 1, 1 and 2.
		int tx = x - camX;
		int ty = y - camY;
		if (tx > 0 && tx < sx) {
			if (ty > 0 && ty < sy) {
					g.setClip(tx, ty, 4, 4);
					car.draw(g, tx, ty, 4, 4, 4 * (frame >> 1), 4 * dir, 0);
			}
		}
	}

	public final void update(Random rng) {
		moving = true;
		if (timer > 0) {
			timer--;
			x += dx;
			y += dy;
			// The probe sits six steps ahead; its pixel position shifted right by 4 gives the cell
			// passed to hasPickupInCell.
			probeX = x + 6 * dx;
			probeY = y + 6 * dy;
			if (x > 6 && y > 6 && x < track.mapPixelWidth - 6
					&& y < track.mapPixelHeight - 6) {
				if (track.hasPickupInCell(probeX >> 4, probeY >> 4)) {
					moving = false;
				} else if (track.isInZone3(track.tileAt(probeX, probeY))) {
					moving = false;
				}
			} else {
				moving = false;
			}
			// A blocked step is undone, and a new heading is picked below in the same tick.
			if (moving == false) {
				x -= dx;
				y -= dy;
			} else {
				frame += 1;
				if (frame > 4) {
					frame = 0;
				}
			}
		}
		if (moving == false || timer == 0) {
			// Java's remainder keeps the sign, so dx and dy are each -1, 0 or 1. dx 1 with dy 1
			// gives dir 3, while dx -1 with dy -1 gives dir 1 because dx < dy is false.
			dx = rng.nextInt() % 2;
			dy = rng.nextInt() % 2;
			if (dy > 0) {
				if (dx > 0) {
					if (dx >= dy) {
						dir = 3;
					} else {
						dir = 0;
					}
				} else if (dx < 0) {
					if (-dx >= dy) {
						dir = 2;
					} else {
						dir = 0;
					}
				} else {
					dir = 0;
				}
			} else if (dy < 0) {
				if (dx > 0) {
					if (dx >= -dy) {
						dir = 3;
					} else {
						dir = 1;
					}
				} else if (dx < 0) {
					if (dx < dy) {
						dir = 2;
					} else {
						dir = 1;
					}
				} else {
					dir = 1;
				}
			} else {
				if (dx > 0) {
					dir = 3;
				} else if (dx < 0) {
					dir = 2;
				} else {
					dir = 0;
				}
			}
			timer = (short) track.abs(rng.nextInt() & 127);
		}
	}
}
