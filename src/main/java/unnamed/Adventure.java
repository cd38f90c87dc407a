package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Adventure {
	/** The start position read from the adventure-file, -1 for the dummy */
	public Position start = new Position(-1, -1, -1, -1);
	/** The stringNumber of the game's title */
	public short titleId;
	/** The menu background colour read from the adventure-file */
	public int backgroundColor;
	/** The stringNumbers of the intro- and outro-text */
	public short prologId, epilogId;
	/** The string ids of the credit lines. */
	public short[] creditIds;
	
	/** Protected constructor for dummy-adventure */
	protected Adventure() {
		super();

		titleId = GameStrings.addString("Adventute-title");
		prologId = GameStrings.addString("Prolog");
		epilogId = GameStrings.addString("Epilog");
		creditIds = new short[0];
	}
	
	/** Constructor, reading the contents of the adventure-file */
	public Adventure(DataInputStream dis, RecordFactory factory) throws IOException {
		// Skipped int at the start
		dis.readInt();
		// The leading int is read only to skip it, so the title id sits at byte offset 4.
		titleId = dis.readShort();
		backgroundColor = dis.readInt();
		start = RecordFactory.readPosition(dis);
        prologId = dis.readShort();
        epilogId = dis.readShort();
		// Credits
		byte creditCount = dis.readByte();
		// The credit count is a signed byte, so a stored count above 127 turns negative and the
		// array allocation throws.
		creditIds = new short[creditCount];
		for (byte j=0; j < creditCount; j++) { creditIds[j] = dis.readShort(); }

		// Checkstring at end
		// The checkstring must directly follow the last credit id; any size mismatch in the reads
		// above surfaces here as a failed check or a read error.
		if( !dis.readUTF().equals("***ADVENTURE***") )
			throw new RuntimeException("Error while reading adventure from file. Checkstring ***ADVENTURE*** was not ok.");
	}
}
