/**
 * One career profile, saved by GameSettings in the "SavedCarma" record.
 */
public class ProfileRecord {
	public String name;
	/**
	 * Each field is a byte, so it holds -128 to 127.
	 */
	public byte money, driver, carType, trackLevel, rank;
	public byte upgrades[] = new byte[5];
	public boolean collected[] = new boolean[4];

	public ProfileRecord(GameSettings settings) {
	}
}
