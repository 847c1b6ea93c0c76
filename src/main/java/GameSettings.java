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
	public boolean musicOn, soundOn, vibrateOn;
	public int volume;
	public String texts[];
	public byte maxUnlocked = 3;
	public CarSlot slots[];
	public boolean slotUsed[];
	public int textPos = 0;

	public GameSettings() {
		texts = new String[86];
		slots = new CarSlot[3];
		slots[0] = new CarSlot(this);
		slots[1] = new CarSlot(this);
		slots[2] = new CarSlot(this);
		slotUsed = new boolean[3];
	}

	public boolean init() {
		boolean result = false;
		// Options
		if (loadOptions() == false) {
			volume = 0;
			soundOn = true;
			musicOn = true;
			vibrateOn = true;
			saveOptions();
		}
		// Texts
		loadTexts();
		// Slots
		maxUnlocked = 3;
		if (loadSaved() == false) {
			resetSlot(0);
			resetSlot(1);
			resetSlot(2);
			saveSaved();
		}
		if (maxUnlocked < slots[0].level) {
			maxUnlocked = slots[0].level;
		}
		if (maxUnlocked < slots[1].level) {
			maxUnlocked = slots[1].level;
		}
		if (maxUnlocked < slots[2].level) {
			maxUnlocked = slots[2].level;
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
			texts[i] = null;
		}
		System.gc();
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/s.txt"));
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
		for (i = 0; i < 86; i++) {
			texts[i] = readLine(s);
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
		try {
			RecordStore rs;
			rs = RecordStore.openRecordStore(optionsStoreName, true);
			if (rs.getNumRecords() > 0) {
				rs.deleteRecord(rs.getNextRecordID() - 1);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				if (soundOn) {
					dos.writeInt(1);
				} else {
					dos.writeInt(0);
				}
				if (vibrateOn) {
					dos.writeInt(1);
				} else {
					dos.writeInt(0);
				}
				if (musicOn) {
					dos.writeInt(1);
				} else {
					dos.writeInt(0);
				}
				dos.writeInt(volume);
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
					vibrateOn = true;
				} else {
					vibrateOn = false;
				}
				if (dis.readInt() == 1) {
					musicOn = true;
				} else {
					musicOn = false;
				}
				volume = dis.readInt();
				maxUnlocked = dis.readByte();
			} catch (IOException ioe) {
			}
			rs.closeRecordStore();
			rs = null;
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
				for (int i = 0; i < 3; i++) {
					slots[i].name = dis.readUTF();
					if (slots[i].name.compareTo("_NONE") == 0) {
						slotUsed[i] = false;
					} else {
						slotUsed[i] = true;
					}
					slots[i].name = slots[i].name.trim();
					slots[i].points = dis.readByte();
					slots[i].parts[0] = dis.readByte();
					slots[i].parts[1] = dis.readByte();
					slots[i].parts[2] = dis.readByte();
					slots[i].parts[3] = dis.readByte();
					slots[i].parts[4] = dis.readByte();
					slots[i].tier = dis.readByte();
					slots[i].wins = dis.readByte();
					slots[i].level = dis.readByte();
					slots[i].speed = dis.readByte();
					if (dis.readByte() == 0) {
						slots[i].flags[0] = false;
					} else {
						slots[i].flags[0] = true;
					}
					if (dis.readByte() == 0) {
						slots[i].flags[1] = false;
					} else {
						slots[i].flags[1] = true;
					}
					if (dis.readByte() == 0) {
						slots[i].flags[2] = false;
					} else {
						slots[i].flags[2] = true;
					}
					if (dis.readByte() == 0) {
						slots[i].flags[3] = false;
					} else {
						slots[i].flags[3] = true;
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

	public void resetSlot(int index) {
		slotUsed[index] = false;
		slots[index].name = "_NONE";
		slots[index].parts[0] = 0;
		slots[index].parts[1] = 0;
		slots[index].parts[2] = 0;
		slots[index].parts[3] = 0;
		slots[index].parts[4] = 0;
		slots[index].points = 0;
		slots[index].speed = 36;
		slots[index].tier = 0;
		slots[index].wins = 0;
		slots[index].level = 3;
		slots[index].flags[0] = false;
		slots[index].flags[1] = false;
		slots[index].flags[2] = false;
		slots[index].flags[3] = false;
	}

	public void saveSaved() {
		try {
			RecordStore rs;
			rs = RecordStore.openRecordStore(savedStoreName, true);
			if (rs.getNumRecords() > 0) {
				rs.deleteRecord(rs.getNextRecordID() - 1);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				for (int i = 0; i < 3; i++) {
					if (slotUsed[i]) {
						dos.writeUTF(slots[i].name.trim());
						dos.writeByte(slots[i].points);
						dos.writeByte(slots[i].parts[0]);
						dos.writeByte(slots[i].parts[1]);
						dos.writeByte(slots[i].parts[2]);
						dos.writeByte(slots[i].parts[3]);
						dos.writeByte(slots[i].parts[4]);
						dos.writeByte(slots[i].tier);
						dos.writeByte(slots[i].wins);
						dos.writeByte(slots[i].level);
						dos.writeByte(slots[i].speed);
						for (int j = 0; j < 4; j++) {
							if (slots[i].flags[j] == true) {
								dos.writeByte(1);
							} else {
								dos.writeByte(0);
							}
						}
					} else {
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
		}
	}
}
