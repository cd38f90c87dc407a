/*
 * Reads a short count, then that many Placement records, each read with the shared element, item
 * and NPC lists and the factory.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class NodeList {
	/** The placements of this list. */
	public Placement[] nodes = null;

	/** Constructor for dummy-list */
	protected NodeList() {
		super();
	}

	/** Load list */
	public NodeList(DataInputStream in, ObjectList elements, ObjectList items, ObjectList npcs, RecordFactory factory) throws IOException {
		// placements
		short count = in.readShort();
		// A zero or negative count leaves nodes null, as in the dummy list, rather than an empty
		// array.
		if (count > 0) {
			nodes = new Placement[count];
			for (short j = 0; j < nodes.length; j++) nodes[j] = new Placement(in, elements, items, npcs, factory);
		}
	}
}
