package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parameters live in seven key/short slots plus one key/object slot; lookups scan the slots in
 * order and the first matching key wins.
 */
public final class ChangeEvent {
	
	public static final ChangeEvent NONE = new ChangeEvent((byte)0, null, null);
	/** Up to seven short values, each stored under a key (-1 = unused). */
	private byte keyA = -1; private short valA;
	private byte keyB = -1; private short valB;
	private byte keyC = -1; private short valC;
	private byte keyD = -1; private short valD;
	private byte keyE = -1; private short valE;
	private byte keyF = -1; private short valF;
	private byte keyG = -1; private short valG;
	/** The single non-short value and its key */
	private byte refKey;	private Object refValue;
	
	/** The type of this change event */
	public byte type;
	
	/** Standard constructor which takes the values from the given arrays and writes them into the correct fields.
	* Short values go into the short fields in order, any other value into the object field.
	* @param type the type of this change event
	* @param keys an array of keys
	* @param values an array of Short or Object values (corresponding with each key)
	*/
	public ChangeEvent(byte type, byte[] keys, Object[] values) {
		// Shorts fill fields 0 to 6 in order and non-shorts start at field 7, so an eighth short
		// or a second object makes put throw.
		byte shorts = 0; byte objects = 7;	// The counters for both kinds
		this.type = type;
		if( keys != null ) {
			// Assign the keys and values
		 	for( int i=0; i<keys.length; i++ ) {
		 		// values must be at least as long as keys, and each Short entry is taken as a
		 		// short parameter, never as the object.
		 		if( values[i] instanceof Short ) { put(shorts, keys[i], values[i]); shorts++; }
		 		else { put(objects, keys[i], values[i]); objects++; }
		 	}
		}
	 }
	 /** Puts the given key and value into the field with the given number. */
	 private final void put(byte fieldNo, byte key, Object value) {
	 	switch( fieldNo ) {
	 		case 0:	keyA=key;	valA=((Short) value).shortValue();	return;
			case 1:	keyB=key;	valB=((Short) value).shortValue();	return;
			case 2:	keyC=key;	valC=((Short) value).shortValue();	return;
			case 3:	keyD=key;	valD=((Short) value).shortValue();	return;
			case 4:	keyE=key;	valE=((Short) value).shortValue();	return;
			case 5:	keyF=key;	valF=((Short) value).shortValue();	return;
			case 6:	keyG=key;	valG=((Short) value).shortValue();	return;
			case 7:	refKey=key;	refValue=value;	return;
			default:	throw new RuntimeException("Cannot put key/value into field " + fieldNo);
	 	}
	 }
	
	
	/**	 Returns the short value stored under the given key */
	 public final short getShort(byte key) {
	 	if( keyA == key ) return valA;
	 	if( keyB == key ) return valB;
	 	if( keyC == key ) return valC;
	 	if( keyD == key ) return valD;
	 	if( keyE == key ) return valE;
	 	if( keyF == key ) return valF;
	 	if( keyG == key ) return valG;
	 	throw new RuntimeException("Error: " + key);
	 }
	 public final Object getObject(byte key) {
	 	if( refKey == key ) return refValue;
	 	throw new RuntimeException("Error: " + key);
	 }
	
	/** Load a ChangeEvent with custom parameters depending on its type */
	public ChangeEvent(DataInputStream dis, byte type) throws IOException {
		this.type = type;	// Receive the type
		/*	Read the parameters according to the type's specifications, and assign the
			 *	corresponding key/value to the event.
			 */
			switch ( type ) {
				// Each case reads its parameters in exactly the order they were stored; a type
				// without a case throws, so every new type needs its own layout here.
				case 2:
					// Get the owner
					 refKey = 9;
					 // The owner is resolved by index through MapLoader.elements, so that list has
					 // to be filled before events are read.
					 refValue = MapLoader.elements.get(dis.readShort());
					keyA = 6;
					valA = dis.readByte();	// byte!
					break;
				case 3:
				case 4:
					keyA = 11;
					valA = dis.readShort();
					keyB = 12;
					valB = dis.readShort();
					// Get the owner
					refKey = 9;
					refValue = MapLoader.elements.get(dis.readShort());
					keyC = 1;
					valC = dis.readShort();
					break;
				case 5:
					keyA = 11;
					valA = dis.readShort();
					keyB = 12;
					valB = dis.readShort();
					keyC = 0;
					valC = dis.readShort();
					keyD = 2;
					valD = dis.readShort();
					keyE = 3;
					valE = dis.readShort();
					keyF = 4;
					valF = dis.readShort();
					keyG = 13;
					// Read as a signed byte and widened, so stored values above 127 arrive as
					// negative shorts.
					valG = dis.readByte();
					break;
				case 6:
					keyA = 11;
					valA = dis.readShort();
					keyB = 12;
					valB = dis.readShort();
					keyC = 2;
					valC = dis.readShort();
					keyD = 5;
					valD = dis.readByte();
					break;
				case 8:
					keyA = 22;
					valA = dis.readShort();
					keyB = 21;
					valB = dis.readShort();
					break;
				case 9:
					keyA = 22;
					valA = dis.readShort();
					break;
				case 12:
					keyA = 2;
					valA = dis.readShort();
					break;
				case 11:
				case 13:
					keyA = 11;
					valA = dis.readShort();
					keyB = 12;
					valB = dis.readShort();
					keyC = 2;
					valC = dis.readShort();
					break;
				case 15:
					keyA = 0;
					valA = dis.readByte();
					keyB = 2;
					valB = dis.readShort();
					break;
				case 16:
					keyA = 19;
					valA = dis.readByte();
					keyB = 18;
					valB = dis.readShort();
					keyC = 17;
					valC = dis.readByte();
					keyD = 2;
					valD = dis.readShort();
					keyE = 20;
					valE = dis.readByte();
					break;
				case 17:
					keyA = 19;
					valA = dis.readByte();
					keyB = 17;
					valB = dis.readByte();
					keyC = 2;
					valC = dis.readShort();
					break;
				case 18:
					keyA = 2;
					valA = dis.readShort();
					keyB = 27;
					valB = dis.readByte();
					break;
				default:
					throw new RuntimeException("Could not interpret ChangeEventType " + type);
			}
	}
	/** Return whether the other event refers to an owner of the same kind as this one.
	 * Answers true, if neither event has an owner.
	 */
	final boolean matches(byte typeOr1, ChangeEvent other) {
		// getObject throws unless refKey is 9, so both events must carry an owner slot; only a
		// stored null owner reaches the checks below.
		Inventory owner = (Inventory) getObject((byte) 9);
		Inventory otherOwner = (Inventory) other.getObject((byte) 9);
		// Only one of both has an owner
		if( (otherOwner == null && owner != null) || (owner == null && otherOwner != null) ) return false;
		// Both have no owner
		if( otherOwner == null || owner == null ) return true;
		// Both owners must be of the same kind
		return otherOwner.kind == owner.kind;
	}
	/**
	 * Only overwrites a slot whose key already exists; an unknown key throws and no new slot is
	 * created.
	 */
	final void setShort(byte key, short val) {
	 	if( keyA == key ) { valA = val; return; }
	 	if( keyB == key ) { valB = val; return; }
	 	if( keyC == key ) { valC = val; return; }
	 	if( keyD == key ) { valD = val; return; }
	 	if( keyE == key ) { valE = val; return; }
	 	if( keyF == key ) { valF = val; return; }
	 	if( keyG == key ) { valG = val; return; }
	 	throw new RuntimeException("Error: " + key);
	 }
}
