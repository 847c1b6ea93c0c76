/*
 * Holds the game options, 86 text lines and three save slots, and keeps the options and slots in
 * two RMS record stores. At start-up, init loads the options or writes defaults, reads the text
 * resource, then loads the slots or resets and writes them. Finally it raises maxUnlocked to the
 * highest slot trackLevel. Each store keeps one record: saving deletes the newest record before
 * adding a new one, and loading reads the record whose ID is getNextRecordID() minus one. profiles
 * and hasName share the slot index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameSettings {
	private final String optionsStoreName = "OptionsCarma";
	private final String savedStoreName = "SavedCarma";
	public boolean musicOn, soundOn, vibrationOn;
	public int language;
	public String strings[];
	public byte maxUnlocked = 3;
	public ProfileRecord profiles[];
	public boolean hasName[];
	/**
	 * Read offset into the loaded text; readLine moves it past each newline and loadTexts sets it
	 * back to 0.
	 */
	public int textPos = 0;

	public GameSettings() {
		strings = new String[86];
		profiles = new ProfileRecord[3];
		profiles[0] = new ProfileRecord(this);
		profiles[1] = new ProfileRecord(this);
		profiles[2] = new ProfileRecord(this);
		hasName = new boolean[3];
	}

	public boolean init() {
		boolean result = false;
		// Options
		if (loadOptions() == false) {
			// No options record could be read, so defaults are set and written at once, which lets
			// the next start find a record.
			language = 0;
			soundOn = true;
			musicOn = true;
			vibrationOn = true;
			saveOptions();
		}
		// Texts
		loadTexts();
		// Slots
		maxUnlocked = 3;
		// maxUnlocked restarts at 3 just above, and the checks below raise it to the largest slot
		// trackLevel: trackLevels 3, 5 and 4 give 5.
		if (loadSaved() == false) {
			resetSlot(0);
			resetSlot(1);
			resetSlot(2);
			persist();
		}
		if (maxUnlocked < profiles[0].trackLevel) {
			maxUnlocked = profiles[0].trackLevel;
		}
		if (maxUnlocked < profiles[1].trackLevel) {
			maxUnlocked = profiles[1].trackLevel;
		}
		if (maxUnlocked < profiles[2].trackLevel) {
			maxUnlocked = profiles[2].trackLevel;
		}
		return result;
	}

	// Reads the text resource up to the '^' terminator and splits it into lines
	public void loadTexts() {
		char c;
		String s = "";
		int i;
		DataInputStream dis;
		textPos = 0;
		for (i = 0; i < 86; i++) {
			strings[i] = null;
		}
		System.gc();
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/s.txt"));
			// Each byte becomes one char from 0 to 255, with no multibyte decoding. If the
			// resource is missing or ends before '^', s keeps whatever was read and the exception
			// is printed.
			c = (char) dis.readUnsignedByte();
			while (c != '^') {
				s = s + c;
				c = (char) dis.readUnsignedByte();
			}
			dis.close();
			dis = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exactly 86 lines are taken; once the text runs out, readLine returns empty strings for
		// the rest.
		for (i = 0; i < 86; i++) {
			strings[i] = readLine(s);
		}
		s = null;
		System.gc();
	}

	// Returns the next line from textPos, dropping its last character before the newline
	public String readLine(String parent) {
		char c;
		int i;
		String s = "";
		try {
			// Example: parent "abc\nde\n" at textPos 0 yields "ab" and sets textPos to 4.
			i = textPos;
			c = parent.charAt(i);
			while (c != '\n') {
				s = s + c;
				c = parent.charAt(++i);
			}
			textPos = i + 1;
			s = s.substring(0, s.length() - 1);
		} catch (Exception e) {
			s = "";
		}
		return s;
	}

	public void saveOptions() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(optionsStoreName, true);
			if (rs.getNumRecords() > 0) {
				// Deleting the newest record keeps one options record, and the new record's ID is
				// the one loadOptions computes.
				rs.deleteRecord(rs.getNextRecordID() - 1);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Layout, 17 bytes: sound, vibration and music as ints 1 or 0, then language as an
			// int, then maxUnlocked as one byte. loadOptions reads them in this same order.
			try {
				if (soundOn) {
					dos.writeInt(1);
				} else {
					dos.writeInt(0);
				}
				if (vibrationOn) {
					dos.writeInt(1);
				} else {
					dos.writeInt(0);
				}
				if (musicOn) {
					dos.writeInt(1);
				} else {
					dos.writeInt(0);
				}
				dos.writeInt(language);
				dos.writeByte(maxUnlocked);
				dos.flush();
			} catch (IOException ioe) {
				System.out.println("[IOException] TheOptions.Save");
			}
			byte bf[] = baos.toByteArray();
			rs.addRecord(bf, 0, bf.length);
			dos.close();
			dos = null;
			baos.close();
			baos = null;
			rs.closeRecordStore();
			rs = null;
		} catch (RecordStoreException rse) {
			System.out.println("[RecordStoreException] TheOptions.Save");
		} catch (Exception e) {
			System.out.println("[Exception] TheOptions.Save");
		} finally {
			// Closes the store when an exception skipped the close inside the try; after a
			// success, rs is already null.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public boolean loadOptions() {
		boolean result = false;
		try {
			RecordStore rs;
			rs = RecordStore.openRecordStore(optionsStoreName, false);
			int index = rs.getNextRecordID()-1;
			byte b[] = rs.getRecord(index);
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			try {
				if (dis.readInt() == 1) {
					soundOn = true;
				} else {
					soundOn = false;
				}
				if (dis.readInt() == 1) {
					vibrationOn = true;
				} else {
					vibrationOn = false;
				}
				if (dis.readInt() == 1) {
					musicOn = true;
				} else {
					musicOn = false;
				}
				language = dis.readInt();
				maxUnlocked = dis.readByte();
			} catch (IOException ioe) {
			}
			rs.closeRecordStore();
			rs = null;
			// result becomes true once the record is opened, even if the stream ended early; any
			// fields not yet read keep their previous values.
			result = true;
			dis.close();
			dis = null;
			bais.close();
			bais = null;
			b = null;
		} catch (RecordStoreNotFoundException rsnfe) {
			result = false;
		} catch (RecordStoreException rse) {
		} catch (Exception e) {
		}
		return result;
	}

	public boolean loadSaved() {
		boolean result = false;
		try {
			RecordStore rs;
			rs = RecordStore.openRecordStore(savedStoreName, false);
			int index = rs.getNextRecordID()-1;
			byte b[] = rs.getRecord(index);
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			try {
				// Each slot is a UTF name followed by 14 bytes: money, five upgrades, driver,
				// carType, trackLevel, rank and four collected flags, in the order persist writes
				// them.
				for (int i = 0; i < 3; i++) {
					profiles[i].name = dis.readUTF();
					// The name is compared with "_NONE" before trimming, so only the exact marker
					// marks a slot empty.
					if (profiles[i].name.compareTo("_NONE") == 0) {
						hasName[i] = false;
					} else {
						hasName[i] = true;
					}
					profiles[i].name = profiles[i].name.trim();
					profiles[i].money = dis.readByte();
					profiles[i].upgrades[0] = dis.readByte();
					profiles[i].upgrades[1] = dis.readByte();
					profiles[i].upgrades[2] = dis.readByte();
					profiles[i].upgrades[3] = dis.readByte();
					profiles[i].upgrades[4] = dis.readByte();
					profiles[i].driver = dis.readByte();
					profiles[i].carType = dis.readByte();
					profiles[i].trackLevel = dis.readByte();
					profiles[i].rank = dis.readByte();
					if (dis.readByte() == 0) {
						profiles[i].collected[0] = false;
					} else {
						profiles[i].collected[0] = true;
					}
					if (dis.readByte() == 0) {
						profiles[i].collected[1] = false;
					} else {
						profiles[i].collected[1] = true;
					}
					if (dis.readByte() == 0) {
						profiles[i].collected[2] = false;
					} else {
						profiles[i].collected[2] = true;
					}
					if (dis.readByte() == 0) {
						profiles[i].collected[3] = false;
					} else {
						profiles[i].collected[3] = true;
					}
				}
				result = true;
			} catch (IOException ioe) {
				result = false;
			}
			rs.closeRecordStore();
			rs = null;
			dis.close();
			dis = null;
			bais.close();
			bais = null;
			b = null;
		} catch (RecordStoreNotFoundException rsnfe) {
			result = false;
		} catch (RecordStoreException rse) {
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Sets one slot to the values persist writes for an unnamed slot: trackLevel 3, rank 36, and 0
	 * or false for everything else. It does not save; persist must be called afterwards.
	 */
	public void resetSlot(int index) {
		hasName[index] = false;
		profiles[index].name = "_NONE";
		profiles[index].upgrades[0] = 0;
		profiles[index].upgrades[1] = 0;
		profiles[index].upgrades[2] = 0;
		profiles[index].upgrades[3] = 0;
		profiles[index].upgrades[4] = 0;
		profiles[index].money = 0;
		profiles[index].rank = 36;
		profiles[index].driver = 0;
		profiles[index].carType = 0;
		profiles[index].trackLevel = 3;
		profiles[index].collected[0] = false;
		profiles[index].collected[1] = false;
		profiles[index].collected[2] = false;
		profiles[index].collected[3] = false;
	}

	public void persist() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(savedStoreName, true);
			if (rs.getNumRecords() > 0) {
				rs.deleteRecord(rs.getNextRecordID() - 1);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				for (int i = 0; i < 3; i++) {
					// Named slots are written from their fields, while unnamed slots get the fixed
					// empty form, so their in-memory values are never stored.
					if (hasName[i]) {
						dos.writeUTF(profiles[i].name.trim());
						dos.writeByte(profiles[i].money);
						dos.writeByte(profiles[i].upgrades[0]);
						dos.writeByte(profiles[i].upgrades[1]);
						dos.writeByte(profiles[i].upgrades[2]);
						dos.writeByte(profiles[i].upgrades[3]);
						dos.writeByte(profiles[i].upgrades[4]);
						dos.writeByte(profiles[i].driver);
						dos.writeByte(profiles[i].carType);
						dos.writeByte(profiles[i].trackLevel);
						dos.writeByte(profiles[i].rank);
						for (int j = 0; j < 4; j++) {
							if (profiles[i].collected[j] == true) {
								dos.writeByte(1);
							} else {
								dos.writeByte(0);
							}
						}
					} else {
						// The empty form is "_NONE", then eight zeros (money, upgrades, driver,
						// carType), then trackLevel 3, rank 36 and four cleared flags. That is 7
						// bytes of UTF plus 14, giving 21 bytes per slot.
						dos.writeUTF("_NONE");
						for (int j = 0; j < 8; j++) {
							dos.writeByte(0);
						}
						dos.writeByte(3);
						dos.writeByte(36);
						for (int j = 0; j < 4; j++) {
							dos.writeByte(0);
						}
					}
				}
				dos.flush();
			} catch (IOException ioe) {
			}
			byte bf[] = baos.toByteArray();
			rs.addRecord(bf, 0, bf.length);
			dos.close();
			dos = null;
			baos.close();
			baos = null;
			rs.closeRecordStore();
			rs = null;
		} catch (RecordStoreException rse) {
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
}
