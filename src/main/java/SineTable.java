/**
 * Sine of the 256 headings of a full turn, 1.0 = 65536. The direction of
 * heading h is (sin h, -cos h); cos h = values[(h + 64) & 255].
 */
public class SineTable {
	public static final int[] values = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			// Adding 0.5 before flooring rounds to nearest: values[64] = 65536, values[32] =
			// 46341.
			values[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 65536 + 0.5);
		}
	}
}
