/*
 * Reads entries out of the bundled resource archives. An archive is chosen by its index in
 * archiveNames, and an entry's start is looked up in that archive's offset table. openStream
 * returns a stream already moved to an entry's start. loadPackedImage reads the bytes from an
 * entry's offset up to the next entry's offset and decodes them as an Image, and loadSprite wraps
 * that image in a SpriteImage. Each call opens its own stream, so calls share only the constant
 * tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads entries from the packed resource archives, located by
 * per-archive offset tables.
 */
public class ArchiveReader
{
	
	/**
	 * Indexed by arcIdx, and the order must match the cases in getOffset: 0 maps, 1 game, 2 text,
	 * 3 tiles, 4 midi, 5 amr, 6 wav.
	 */
	public final String[] archiveNames = {
        "/maps.arc",
        "/game.arc",
        "/text.arc",
        "/tiles.arc",
        "/midi.arc",
        "/amr.arc",
        "/wav.arc"
    };
	
	/**
	 * Ascending start offsets of the entries in game.arc. An entry's length is the gap to the next
	 * value: entry 1 runs from 770 to 1587, which is 817 bytes.
	 */
	private final int[] gameOffsets = {
        0,
        770,
        1587,
        2321,
        2932,
        3658,
        4522,
        4925,
        5348,
        5861,
        6394,
        6887,
        7130,
        7307,
        7490,
        7792,
        8193,
        8708,
        9270
    };
	
	/**
	 * Start offsets for maps.arc. For example, entry 4 spans 887 to 10687, which is 9800 bytes.
	 */
	private final int[] mapOffsets = {
        0,
        183,
        208,
        403,
        887,
        10687,
        10912,
        11168,
        11383,
        11464,
        11679,
        11704,
        11889,
        12514,
        22314,
        22647,
        22971,
        23274,
        23355,
        23562,
        23587,
        23784,
        24313,
        34113,
        34374,
        34630,
        34833,
        35089
    };
	
	/**
	 * Start offsets for text.arc.
	 */
	private final int[] textOffsets = {
        0,
        4600,
        7132,
        8062,
        8993,
        9924,
        10855,
        11786
    };
	
	/**
	 * Start offsets for tiles.arc. For example, entry 0 is 5957 bytes long.
	 */
	private final int[] tileOffsets = {
        0,
        5957,
        11003,
        15888
    };

	// no offset tables for these archives
    private final int[] amrOffsets = null;
    private final int[] wavOffsets = null;
    private final int[] midiOffsets = null;
	
    /**
     * Maps an archive and entry index to a byte offset. An arcIdx outside 0 to 6 matches no case
     * and yields 0.
     */
    private int getOffset(byte arcIdx, byte entryIdx)
    {
    	int off=0;
        switch(arcIdx)
        {
        case 0:
        	off = mapOffsets[entryIdx];
            break;

        case 1:
        	off = gameOffsets[entryIdx];
            break;

        case 2:
        	off = textOffsets[entryIdx];
            break;

        case 3:
        	off = tileOffsets[entryIdx];
            break;

        case 4:
        	off = midiOffsets[entryIdx];
            break;

        case 5:
        	off = amrOffsets[entryIdx];
            break;

        case 6:
        	off = wavOffsets[entryIdx];
            break;
        }
        return off;
    }
    
    public DataInputStream openStream(byte arcIdx, byte entryIdx)
    {
    	// A negative entry index returns null before any resource is opened.
    	if(entryIdx < 0)
    		return null;
    	
    	int off=0;
        try
        {
        	// The returned stream is left open, so the caller must close it.
        	DataInputStream dis=new DataInputStream(this.getClass().getResourceAsStream(archiveNames[arcIdx]));
        	dis.skipBytes(getOffset(arcIdx, entryIdx));
        	System.gc();
        	return dis;
        }
        catch(Exception e)
        {
            System.out.println("[Exception] getDataInputStream");
            System.out.println((new StringBuffer()).append("").append(arcIdx).append(" ").append(entryIdx).append(" ").append(off).toString());
            e.printStackTrace();
        }
        return null;
    }
    
    public SpriteImage loadSprite(byte arcIdx, byte entryIdx)
    {
    	SpriteImage spriteimage = new SpriteImage();
    	spriteimage.fromImage(loadPackedImage(arcIdx, entryIdx));
    	System.gc();
    	return spriteimage;
    }
    
    /**
     * Returns null for a negative entry index or when decoding fails.
     */
    public Image loadPackedImage(byte arcIdx, byte entryIdx)
    {
        if(entryIdx < 0)
            return null;
        Image image = null;
        DataInputStream inputstream = null;
        int offset=0,endoffset=0; //archive offsets (start of entry and next entry)
        // Entry bytes are read into this fixed 8000-byte buffer.
        byte data[] = new byte[8000];
        DataInputStream is;
        try
        {
        	is=new DataInputStream(getClass().getResourceAsStream(archiveNames[arcIdx]));
        	offset=getOffset(arcIdx, entryIdx);
        	// The next entry's start marks this entry's end. For tiles entry 1 that is 11003 -
        	// 5957 = 5046 bytes.
        	endoffset=getOffset(arcIdx, (byte)(entryIdx+1));
            try
            {
                is.skipBytes(offset);
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("[Exception] getPackedImage1 ").append(endoffset).append(" ").append(offset).toString());
                exception.printStackTrace();
            }
            try
            {
            	int curlen=0;
                while(curlen<endoffset-offset)
                {
                	// read may return fewer bytes than requested, so the loop keeps adding to
                	// curlen until the whole length has arrived.
                	int readsize=is.read(data, curlen, endoffset-offset-curlen);
                	curlen+=readsize;
                	if((readsize==-1) || (curlen>=data.length))
                		break;
                }
            }
            catch(Exception exception)
            {
                System.out.println("[Exception] getPackedImage2");
                exception.printStackTrace();
            }
            is.close();
            try
            {
                // Decodes exactly endoffset-offset bytes starting at the front of the buffer.
                image=Image.createImage(data, 0, endoffset-offset);
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("[Exception] getPackedImage3 ").append(data).append(",").append(endoffset-offset).toString());
                exception.printStackTrace();
            }
            is = null;
            System.gc();
        }
        catch(Exception e)
        {
            // Logs the message and archive name, then falls through to return whatever image was
            // built, which may be null.
            System.out.println((new StringBuffer()).append("[Exception] getPackedImage ").append(e.getMessage()).toString());
            System.out.println((new StringBuffer()).append("").append(archiveNames[arcIdx]).append(" ").append(offset).append("").toString());
            e.printStackTrace();
        }
        return image;
    }
}
