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
	public NodeList(DataInputStream dis, ObjectList il, ObjectList sl, ObjectList dl, RecordFactory rif) throws IOException {
		// placements
		short npps = dis.readShort();
		// A count of zero or less leaves nodes null rather than an empty array, so users must
		// check for null.
		if (npps > 0) {
			nodes = new Placement[npps];
			for (short j = 0; j < nodes.length; j++) nodes[j] = new Placement(dis, il, sl, dl, rif);
		}
	}
}
