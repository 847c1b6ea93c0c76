/**
 * A position in world pixels.
 */
public class Point {
	public int x, y;
}
