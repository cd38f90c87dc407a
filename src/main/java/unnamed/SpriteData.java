/*
 * Handles small effect records: it creates them with a per-kind slot counter, writes and reads
 * them as five stream bytes, and compares them by kind and slot. The same class holds a fixed
 * spell table read by spell and column, a bit-field helper, two methods that post ChangeEvents to
 * a MessageSink, and icon drawing. drawIcon ties to the table through column 8, which gives the
 * icon's cell in the spell icon strip. The counters used by create are public statics that are
 * never reset here, so slot numbers keep rising for as long as the class is loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plain holder of a kind, a per-kind slot, turns left and a value; it is written to a stream and sent
 * as an object event.
 */
final public class SpriteData {
	public short value;
	public byte kind;
	public byte slot;
	public byte turnsLeft;
	
	/**
	 * The int arguments are narrowed without checks, so a slot of 200 is stored as -56 and a value
	 * of 40000 as -25536.
	 */
	public SpriteData(byte kind, int slot, int turnsLeft, int value) {
		this.kind = kind;
		this.slot = (byte)slot;
		this.turnsLeft = (byte)turnsLeft;
		this.value = (short)(value);
	}
	
	/**
	 * Byte counters: after 127 the next increment wraps to -128, so slots repeat after 256
	 * creations of one kind.
	 */
	public static byte nextIndexKind0 = 0;
	public static byte nextIndexKind6 = 0;
	public static byte nextIndexKind18 = 0;
	public static byte nextIndexKind20 = 0;
	public static byte nextIndexKind42 = 0;
	private static byte fallbackSlot = -1;
	/**
	 * Kinds other than 0, 6, 18, 20 and 42 all get slot -1, so by equals any two such records of
	 * the same kind count as equal.
	 */
	public static final SpriteData create(byte kind, int turnsLeft, int value) {
		byte slot = fallbackSlot;
		switch(kind) {
		case 0: 
			slot = nextIndexKind0++; break;
		case 6:
			slot = nextIndexKind6++;break;
		case 18:
			slot = nextIndexKind18++;break;
		case 20:
			slot = nextIndexKind20++;break;
		case 42:
			slot = nextIndexKind42++;break;
		}
		return new SpriteData(kind, slot, turnsLeft, value);
	}
	/**
	 * Identity is kind plus slot only; turns left and value are ignored, so two objects that differ
	 * only in those are equal.
	 */
	public final boolean equals(Object obj) {
		if (obj instanceof SpriteData) {
			final SpriteData data = (SpriteData)obj;
			return data.kind == this.kind && data.slot == this.slot;
		} else
			return false;
	}

	
	// Table lookup per spell; a spell or column without an entry throws.
	public static final byte spellInfo(byte spell, byte column) {
		// -1 marks a missing entry
		byte code=-1;
		// Spells 15, 19, 27, 31, 32 and anything above 41 or below 0 have no table and throw at
		// once.
		switch(spell) {
		// Every listed spell fills columns 0 to 8. For example, spellInfo(2, 5) returns 34 and
		// spellInfo(0, 8) returns 2.
		case 0:
			switch(column) {
			case 0: code=4;break;
			case 1: code=0;break;
			case 2: code=0;break;
			case 3: code=6;break;
			case 4: code=1;break;
			case 5: code=33;break;
			case 6: code=0;break;
			case 7: code=4;break;
			case 8: code=2;break;
			}
			break;
		case 1:
			switch(column) {
			case 0: code=4;break;
			case 1: code=0;break;
			case 2: code=1;break;
			case 3: code=7;break;
			case 4: code=1;break;
			case 5: code=33;break;
			case 6: code=1;break;
			case 7: code=3;break;
			case 8: code=3;break;
			}
			break;
		case 2:
			switch(column) {
			case 0: code=2;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=34;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=4;break;
			}
			break;
		case 3:
			switch(column) {
			case 0: code=6;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=34;break;
			case 6: code=1;break;
			case 7: code=3;break;
			case 8: code=5;break;
			}
			break;
		case 4:
			switch(column) {
			case 0: code=4;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=34;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=6;break;
			}
			break;
		case 5:
			switch(column) {
			case 0: code=4;break;
			case 1: code=0;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=1;break;
			case 5: code=35;break;
			case 6: code=1;break;
			case 7: code=5;break;
			case 8: code=7;break;
			}
			break;
		case 6:
			switch(column) {
			case 0: code=6;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=2;break;
			case 5: code=35;break;
			case 6: code=1;break;
			case 7: code=4;break;
			case 8: code=8;break;
			}
			break;
		case 7:
			switch(column) {
			case 0: code=4;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=2;break;
			case 5: code=30;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=9;break;
			}
			break;
		case 8:
			switch(column) {
			case 0: code=6;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=31;break;
			case 6: code=1;break;
			case 7: code=3;break;
			case 8: code=10;break;
			}			
			break;
		case 9:
			switch(column) {
			case 0: code=4;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=31;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=11;break;
			}			
			break;
		case 10:
			switch(column) {
			case 0: code=8;break;
			case 1: code=0;break;
			case 2: code=0;break;
			case 3: code=9;break;
			case 4: code=1;break;
			case 5: code=32;break;
			case 6: code=1;break;
			case 7: code=6;break;
			case 8: code=12;break;
			}			
			break;
		case 11:
			switch(column) {
			case 0: code=4;break;
			case 1: code=0;break;
			case 2: code=0;break;
			case 3: code=9;break;
			case 4: code=1;break;
			case 5: code=38;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=13;break;
			}			
			break;
		case 12:
			switch(column) {
			case 0: code=4;break;
			case 1: code=0;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=1;break;
			case 5: code=38;break;
			case 6: code=1;break;
			case 7: code=4;break;
			case 8: code=14;break;
			}			
			break;
		case 13:
			switch(column) {
			case 0: code=8;break;
			case 1: code=0;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=1;break;
			case 5: code=39;break;
			case 6: code=1;break;
			case 7: code=4;break;
			case 8: code=15;break;
			}			
			break;
		case 14:
			switch(column) {
			case 0: code=6;break;
			case 1: code=0;break;
			case 2: code=0;break;
			case 3: code=10;break;
			case 4: code=1;break;
			case 5: code=39;break;
			case 6: code=1;break;
			case 7: code=6;break;
			case 8: code=16;break;
			}
			break;
		case 16:
			switch(column) {
			case 0: code=6;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=2;break;
			case 5: code=35;break;
			case 6: code=1;break;
			case 7: code=8;break;
			case 8: code=18;break;
			}
			break;
		case 17:
			switch(column) {
			case 0: code=8;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=2;break;
			case 5: code=35;break;
			case 6: code=1;break;
			case 7: code=5;break;
			case 8: code=19;break;
			}
			break;
		case 18:
			switch(column) {
			case 0: code=6;break;
			case 1: code=0;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=1;break;
			case 5: code=35;break;
			case 6: code=0;break;
			case 7: code=8;break;
			case 8: code=20;break;
			}
			break;			
		case 20:
			switch(column) {
			case 0: code=6;break;
			case 1: code=0;break;
			case 2: code=0;break;
			case 3: code=10;break;
			case 4: code=1;break;
			case 5: code=35;break;
			case 6: code=0;break;
			case 7: code=8;break;
			case 8: code=22;break;
			}
			break;			
		case 21:
			switch(column) {
			case 0: code=4;break;
			case 1: code=0;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=1;break;
			case 5: code=39;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=23;break;
			}
			break;			
		case 22:
			switch(column) {
			case 0: code=4;break;
			case 1: code=0;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=1;break;
			case 5: code=36;break;
			case 6: code=1;break;
			case 7: code=4;break;
			case 8: code=24;break;
			}
			break;			
		case 23:
			switch(column) {
			case 0: code=4;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=37;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=25;break;
			}
			break;			
		case 24:
			switch(column) {
			case 0: code=6;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=37;break;
			case 6: code=1;break;
			case 7: code=4;break;
			case 8: code=26;break;
			}
			break;
		case 25:
			switch(column) {
			case 0: code=6;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=37;break;
			case 6: code=1;break;
			case 7: code=4;break;
			case 8: code=27;break;
			}
			break;			
		case 26:
			switch(column) {
			case 0: code=6;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=37;break;
			case 6: code=1;break;
			case 7: code=4;break;
			case 8: code=28;break;
			}
			break;			
		case 28:
			switch(column) {
			case 0: code=4;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=31;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=30;break;
			}
			break;			
		case 29:
			switch(column) {
			case 0: code=8;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=39;break;
			case 6: code=1;break;
			case 7: code=4;break;
			case 8: code=31;break;
			}
			break;			
		case 30:
			switch(column) {
			case 0: code=6;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=35;break;
			case 6: code=1;break;
			case 7: code=6;break;
			case 8: code=32;break;
			}
			break;			
		case 33:
			switch(column) {
			case 0: code=6;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=2;break;
			case 5: code=35;break;
			case 6: code=1;break;
			case 7: code=8;break;
			case 8: code=21;break;
			}
			break;		
		case 34:
			switch(column) {
			case 0: code=2;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=33;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=33;break;
			}
			break;		
		case 35:
			switch(column) {
			case 0: code=2;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=31;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=33;break;
			}
			break;		
		case 36:
			switch(column) {
			case 0: code=4;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=34;break;
			case 6: code=1;break;
			case 7: code=5;break;
			case 8: code=34;break;
			}
			break;		
		case 37:
			switch(column) {
			case 0: code=4;break;
			case 1: code=0;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=1;break;
			case 5: code=32;break;
			case 6: code=1;break;
			case 7: code=2;break;
			case 8: code=35;break;
			}			
			break;		
		case 38:
			switch(column) {
			case 0: code=4;break;
			case 1: code=0;break;
			case 2: code=0;break;
			case 3: code=9;break;
			case 4: code=1;break;
			case 5: code=32;break;
			case 6: code=1;break;
			case 7: code=3;break;
			case 8: code=36;break;
			}			
			break;		
		case 39:
			switch(column) {
			case 0: code=6;break;
			case 1: code=0;break;
			case 2: code=0;break;
			case 3: code=9;break;
			case 4: code=1;break;
			case 5: code=32;break;
			case 6: code=1;break;
			case 7: code=4;break;
			case 8: code=37;break;
			}			
			break;
		case 40:
			switch(column) {
			case 0: code=8;break;
			case 1: code=0;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=36;break;
			case 6: code=1;break;
			case 7: code=5;break;
			case 8: code=38;break;
			}
			break;			
		case 41:
			switch(column) {
			case 0: code=4;break;
			case 1: code=1;break;
			case 2: code=1;break;
			case 3: code=8;break;
			case 4: code=0;break;
			case 5: code=36;break;
			case 6: code=1;break;
			case 7: code=4;break;
			case 8: code=39;break;
			}
			break;			
		default: throw new RuntimeException("Error: "+spell);
		}
		// A listed spell with column outside 0..8 leaves -1 and also throws; both messages name
		// only the spell.
		if (code == -1) throw new RuntimeException("Error: "+spell);
		return code;
	}
	
	/**
	 * Builds len one-bits, shifts them to start, masks num and shifts back down. For num 44
	 * (101100), start 2 and len 3, the mask is 11100, 44&28 gives 1100, and shifting by 2 gives 3.
	 * num is sign-extended, so for -1 with start 14 and len 4 the bits above 15 read as ones and
	 * the result is 15. len 0 gives 0.
	 */
	public static final int extractBits(short num, int start, int len) { 
	    int result = 0;
	    for (int j = 0; j < len; j++) {
	        result |=  1 << j;
	    }
	    result = result << start;
	    result &= num;
	    result = result >> start;
	    return result;
	}
	

	/**
	 * Writes 5 bytes in the order kind, slot, turns left, value. The stream constructor reads the same
	 * order, so the two must change together.
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(kind);
		out.writeByte(slot);
		out.writeByte(turnsLeft);
		out.writeShort(value);
	}
	/**
	 * Reads the layout that write produces. A stream with fewer than five bytes left makes the
	 * DataInputStream reads throw.
	 */
	public SpriteData(DataInputStream in) throws IOException {
		kind = in.readByte();
		slot = in.readByte();
		turnsLeft = in.readByte();
		value = in.readShort();
	}
	
	
	/**
	 * Posts event type 6, pairing ids 11, 12, 2 and 5 by position with x, y, the combatant's index
	 * in MapLoader.npcs and the amount. The index and the amount are both cast to short.
	 */
	public static final void damage(Combatant character, int amount, MessageSink ms) {
		ms.post(new ChangeEvent((byte) 6, 
				new byte[]{11, 12, 2, 5},
				new Object[]{new Short(character.position.x), new Short(character.position.y), new Short(MapLoader.npcs.indexOf(character)), new Short((short)amount)}));
	}
	/**
	 * Values are paired with ids by position, as in damage; kind, slot and turns left are widened
	 * to short.
	 */
	public static final void apply(SpriteData effect, Combatant character, MessageSink ms) {
		// Event type 16 pairs id 19 with kind, 18 with value, 17 with slot, 2 with the npc index
		// and 20 with turns left.
		ms.post(new ChangeEvent((byte) 16, 
				new byte[]{19, 18, 17, 2, 20},
				new Object[]{new Short(effect.kind), new Short(effect.value), new Short(effect.slot),new Short(MapLoader.npcs.indexOf(character)), new Short(effect.turnsLeft)}));
	}
	
	// Icons are 11x11 cells in one strip; disabled icons are drawn in greyscale.
	public static final void drawIcon(Graphics g, byte index, int dx, int dy, boolean disabled) {
		Image img = MapView.getImage(GameThread.SPELL_ICONS);
		// A non-negative index takes its cell from column 8 of spellInfo. A negative one uses
		// index+2, so -2 is cell 0 and -1 is cell 1. Cell 3 starts at x=33.
		final int sourceOffset = index>=0?spellInfo(index, (byte) 8):index+2;
		if (disabled) {
			// getRGB below fills all 121 entries with a scan length of 11, so earlier contents of
			// the buffer do not matter.
			int[] rgb = MapView.newIntBuffer(11*11);
			img.getRGB(rgb, 0, 11, sourceOffset*11, 0, 11, 11);
			for (int i = rgb.length-1; i >= 0; i--) {
				final int val = rgb[i];
				// Plain average of red, green and blue. For 0x306090 that is (48+96+144)/3 = 96,
				// which gives 0x606060, and the alpha byte is dropped.
				final int lum = (((val&0xff0000)>>16)+((val&0xff00)>>8)+(val&0xff))/3;
				rgb[i] = lum | lum << 8 | lum << 16;
			}
			// processAlpha is false, so the grey pixels are drawn opaque even where the icon was
			// transparent.
			g.drawRGB(rgb, 0, 11, dx, dy, 11, 11, false);
		} else {
			g.drawRegion(img, sourceOffset*11, 0, 11, 11, Sprite.TRANS_NONE, dx, dy, Graphics.TOP|Graphics.LEFT);
		}
	}
}
