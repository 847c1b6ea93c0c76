/**
 * A bonus box on the road (kind 0..7, -1 when empty); sheetCol is its frame on the bonus sheet.
 */
public class Bonus {
	public int x, y, kind, pathIndex, sheetCol;

	public Bonus(Track track) {
	}

	// Animates the box across the four columns of the bonus sheet
	public final void update() {
		// The & 3 wraps 3 back to 0, so frames run 0 to 3.
		sheetCol = (sheetCol + 1) & 3;
	}
}
