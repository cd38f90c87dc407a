package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteKey {
  public short col, row;
	byte layer;
  public byte variant;

  /** Maps a pose (0-4) and a facing (0-7) to a frame index. */
  public static final byte frameIndexOf(int pose, int facing) {
  	// Pose 4 ignores the facing. A pose outside 0-4 falls through every case and reaches
  	// the throw, as does a facing outside 0-7.
  	if (pose == 4) return 48;
  	switch (facing) {
			case 0: switch (pose) {
					case 0: return 37;
					case 1: return 41;
					case 2: return 45;
					case 3: return 33;
				}
			case 1: case 2: case 3: switch (pose) {
					case 0: switch (facing) {
						case 1: return 73;
						case 2: return 36;
						case 3: return 74;
						default: return 36;	
					}
					case 1: return 40;
					case 2: return 44;
					case 3: return 32;
				}
			case 4: switch (pose) {
					case 0: return 38;
					case 1: return 42;
					case 2: return 46;
					case 3: return 34;
				}
			case 5: case 6: case 7: switch (pose) {
					case 0: switch (facing) {
						case 5: return 75;
						case 6: return 39;
						case 7: return 76;
						default: return 35;	
					}
					case 1: return 43;
					case 2: return 47;
					case 3: return 35;
				}
		}
  	throw new RuntimeException("Error: " + pose + ", " + facing);
  }
  
  public SpriteKey(SpriteKey other) {
  	this(other.col, other.row, other.layer, other.variant);
  }
  
  /** Creates a new sprite key from the constituting parameters. */
  public SpriteKey(int column, int row, int layer, int variant) {
  	// The casts keep only the low 16 or 8 bits, so out-of-range values wrap.
  	this.col = (short) column;
  	this.row = (short) row;
  	this.layer = (byte) layer;
  	this.variant = (byte) variant;
				}

	public SpriteKey(DataInputStream input) throws IOException {
		// Reads 6 bytes, two shorts then two bytes, in the order col, row, layer, variant. The
		// stream must be written in this order.
		this.col = input.readShort();
		this.row = input.readShort();
		this.layer = input.readByte();
		this.variant = input.readByte();
			}
  
  /** Parses the sprite key from the file name. */
  public SpriteKey(String sprFileName) {
  	// Throws if the name contains no ".png".
  	int cutIndex = sprFileName.indexOf(".png");
  	sprFileName = sprFileName.substring(0, cutIndex);
  	// '>' marks the end of the last field
  	sprFileName = sprFileName + ">";
  	// Fields start after the first ':', or at index 0 if there is none, so toFileName output
  	// parses back. For example, "3_4_1_0.png" gives col 3, row 4, layer 1, variant 0.
  	int pos = sprFileName.indexOf(":") + 1;
  	for (int i = 0; i < 4; i++) {
  		cutIndex = sprFileName.indexOf("_", pos);
  		int cutIndex2 = sprFileName.indexOf(">", pos);
  		int curCut;
  		if (cutIndex != -1)
  			curCut = Math.min(cutIndex, cutIndex2);
  		else
  			curCut = cutIndex2;
  		switch (i) {
  			case 0:
  				col = Short.parseShort(sprFileName.substring(pos, curCut));
  				break;
  			case 1:
  				row = Short.parseShort(sprFileName.substring(pos, curCut));
  				break;
  			case 2:
  				layer = Byte.parseByte(sprFileName.substring(pos, curCut));
  				break;
  			case 3:
  				variant = Byte.parseByte(sprFileName.substring(pos, curCut));
  				break;
			}
  		pos = curCut + 1;
		}
	}
  
  /** Checks for equality in their data. */
  public final boolean equals(Object other) { 
    if (other instanceof SpriteKey) {
    	SpriteKey o = (SpriteKey) other;
  		if (col == o.col
	   		&& row == o.row
	   		&& layer == o.layer
	   		&& variant == o.variant) return true;
  		return false;
    	} else return super.equals(other); }
  
  /** Returns the hash of the sum of column, row and layer. */
  public final int hashCode() {
    // variant is left out, so keys that differ only in variant share a hash but stay unequal. The
    // Integer hash is the sum itself.
    return new Integer(col + row + layer).hashCode();
	}
  
  /** Returns this sprite key in a file name representation. */
  public final String toFileName() {
  	return col + "_" + row + "_" + layer + "_" + variant + ".png";
	}
		
}
