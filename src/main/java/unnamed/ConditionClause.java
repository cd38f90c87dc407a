package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConditionClause {
	/** Should this clause be negated? */
	protected boolean negated;
	/** The kind of this clause */
	protected byte kind;
	/** The item read for kind 0. */
	protected Weapon item = null;
	/** The optional container read for kind 0. */
	protected Object container = null;
	/** The inventory read for kind 1 */
	protected Inventory target;
	/** The flag read for kinds 0 and 1 */
	protected byte flag;
	/** The value read for kinds 1 and 2 */
	protected byte value;
	/** The unit read for kind 2 */
	protected Unit npc;
	/** The parameter read for kinds 3 and 4 */
	protected short param;

	public ConditionClause(DataInputStream dis, ObjectList elements, ObjectList items, ObjectList npcs) throws IOException {
		// Negated?
		negated = dis.readBoolean();
		// Type of clause
		kind = dis.readByte();
		// Each kind reads only its own fields; all others keep their defaults, so readers must
		// check kind before using a field.
		switch( kind ) {
			case 0:
				item = (Weapon) items.get(dis.readShort());
				// Container?
				short containerIndex;
				// An index of -1 means no container and leaves container null.
				if( (containerIndex = dis.readShort()) != -1 )
					container = elements.get(containerIndex);
				// flag/stat
				flag = dis.readByte();
				return;
			case 1:
				flag = dis.readByte();
				value = dis.readByte();
				target = (Inventory) elements.get(dis.readShort());
				return;
			case 2:
				value = dis.readByte();
				npc = (Unit) npcs.get(dis.readShort());
				return;
			case 3:
			case 4:
				param = dis.readShort();
				return;
		}
		// Only kinds 0 to 4 return from the switch; any other kind falls through to this
		// exception.
		throw new RuntimeException("Could not load conditionClause-type " + kind);
	}
}
