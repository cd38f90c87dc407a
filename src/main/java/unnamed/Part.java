package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Part {
	/** The position of this part. Consists of the x/y coordinates, where
	 * x is in the lower 4 bits and y in the upper 4 bits.
	 */
	private byte cell;
	/** The element that this part belongs to */
	public Inventory element;
	/** The drawing layer of this part in each state, read bit by bit with layerOf */
	private byte layerBits;
	/** Type of the part, evaluated by getStatus and isTransparent */
	private byte type;
	/** 1, if sight passes this part */
	private byte transparent;
	/** Left of the box that items on this part are placed in */
	public byte boundX = 0;
	/** Top of the box that items on this part are placed in */
	public byte boundY = 0;
	/** Width and height of the box that items on this part are placed in */
	public byte boundWidth = 32, boundHeight = 32;
	
	/** Constructor */
	public Part(DataInputStream in, ObjectList elements) throws IOException {
		// Fields are read in file order; reordering or resizing any read misaligns every later
		// record in the stream.
		cell = in.readByte();
		element = (Inventory) elements.get(in.readShort());
		layerBits = in.readByte();
		type = in.readByte();
		transparent = in.readByte();
        boundX = in.readByte();
        boundY = in.readByte();
        boundWidth = in.readByte();
        boundHeight = in.readByte();
        
		// Register this part in the tile grid of its element
		if( element.tiles[ (getCol() +  getRow() * element.width) ] != null ) {
			// A second part on an already occupied cell stops loading instead of replacing the
			// first one.
			throw new RuntimeException("The part " + getCol() + "/" + getRow() + " of " + element + " is already set!");
		}
		// Cell index is column plus row times width: column 2, row 3 with width 5 gives
		// slot 17.
		element.tiles[ (getCol() +  getRow() * element.width) ] = this;
	}
	
	/** Return the drawing layer of this part in a state */
	public final byte layerOf(byte state) {
		return (byte) SpriteData.extractBits(layerBits, state, 1);
	}
	
	/** Return the status of type for this part */
	public final byte getStatus() {
		if( type == 1 )
			return 1;
		if( type == 2  &&  element.state == element.openState )
			return 1;
		if( type == 2  &&  element.state != element.openState  &&  element.hasUsableState() )
			return 3;
		return 0;
	}
	
	/** Returns true, if sight passes this part */
	public final boolean isTransparent() {
		if( transparent == 1 )
			return true;
		// An open type 2 part lets sight pass whatever transparent holds.
		if( type == 2  &&  element.state == element.openState )
			return true;
		return false;
	}
	
	/** Return the column of this part (lower 4 bits of cell) */
	public final byte getCol() {
		return (byte) (cell & 0xf);
	}
	/** Return the row of this part (upper 4 bits of cell) */
	public final byte getRow() {
		// Masking before the shift drops the sign extension of the byte: cell 0xA3 gives row 10,
		// column 3.
		return (byte) ((cell & 0xf0) >> 4);
	}
}
