/**
 * An object lying on the track (kinds 3 and 4; -1 once taken), world pixels.
 */
public class Pickup {
	/**
	 * RulesTest takes a pickup by placing the car at x + 4, y + 4.
	 */
	public int x, y, kind;

	public Pickup(Track track) {
	}
}
