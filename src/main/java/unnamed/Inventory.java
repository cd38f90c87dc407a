package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Map object that can also act as an item-container.
 */
public final class Inventory {
	public short[] frameData;
	public byte state = 0;
	public byte openState = 0;
	protected Part[] tiles;
	protected byte width;
	private byte height;
	public byte kind;
	public boolean isContainer = false;
	private ObjectList items = null;
	/** Action groups searched by actionsFor. */
	public Event[] actionGroups;
	
  /**
   * Loads the inventory item-object.
   */
  public Inventory(DataInputStream in, Cache cache, ObjectList weaponList) throws IOException {
    // The stream order is: kind, state, open state, width, height, openState + 1 frame records,
    // action group indexes, the container flag, then item indexes.
    kind = in.readByte();
  	state = in.readByte(); openState = in.readByte();
  	width = in.readByte();
  	height = in.readByte();
  	tiles = new Part[width * height];
  	// There are four shorts per record and openState + 1 records. For example, openState = 2 gives 12
  	// entries, with record i starting at i*4.
  	frameData = new short[(openState + 1) << 2];
  	for (byte i = 0; i < openState + 1; i++) { 
    	int j = i << 2;
	    frameData[j]	  = in.readShort();
	    frameData[j + 1]	= in.readShort();
	    frameData[j + 2]	= in.readShort();
	    byte msb = in.readByte();
	    byte lsb = in.readByte();
	    frameData[j + 3]	= (short) ((msb << 8) | (lsb & 0xFF));
  	}
  	short tileCount = in.readShort();
    for (int i = 0; i < tileCount; i++) {
    	// Each action group index is registered with the cache against this object.
    	cache.add(this, new Short(in.readShort()));
  	}
    isContainer = in.readBoolean();
    if (isContainer) {
    	short itemCount = in.readShort();
      for (short i = 0; i < itemCount; i++) {
      	// Item ids index into weaponList. isContainer is already set at this point, so addItem
      	// does not throw.
      	addItem((Weapon) weaponList.get(in.readShort()));
    }
  }
  }

  public final void addItem(Weapon item) {
  	if (!isContainer)
      throw new RuntimeException("This object is no item-container!");
    // The list exists only while it holds items. removeItem resets it to null once it is empty.
    if (items == null)
      items = new ObjectList(1, 1);
    items.add(item);
  }

  public final void removeItem(Weapon item) {
  	if (!isContainer)
      throw new RuntimeException("This object is no item-container!");
    items.remove(item);
    if (items.size == 0)
      items = null;
  }

  public final int itemCount() {
    if (items == null) return 0;
    return items.size;
  }

  public final Weapon itemAt(int index) {
    if (items == null) return null;
    return (Weapon) items.get(index);
  }
  
  public final ObjectList actionsFor(byte type, Weapon matchItem) {
  	// find action groups matching the given type and item
  	if (actionGroups != null) return Event.findEvents(actionGroups, type, matchItem);
  	// Never returns null, so callers can loop over the result without a check.
  	return new ObjectList(0, 1);
	}    
  
  /**
   * Returns if a matching action group whose conditions are met has an action of
   * type 1 whose first byte is 0.
   */
  public final boolean hasUsableState() {
  	ObjectList matches = actionsFor((byte) 0, null); 
  	for (int i = 0; i < matches.size; i++) {
  		Event group = (Event) matches.get(i);
  		if (group.condition.allConditionsMet()) {
  			Effect[] acts = group.actions;
  			for (int j = 0; j < acts.length; j++) {
  				Effect act = acts[j];
  				// Returns on the first qualifying action.
  				if (act.type == 1) {
    				if ((byte) act.getShort((byte) 0) == 0) {
      				return true;
    				}
  				}
  			}
  		}
  	}
  	return false;
	}

}
