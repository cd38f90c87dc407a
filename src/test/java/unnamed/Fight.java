package unnamed;

import java.util.List;
import java.util.Random;

/**
 * The combat tests' side of the phone: the way to the hostiles of map 0.0, the NPCs by index,
 * dice whose faces a test chooses and the game's own attack rule.
 */
final class Fight {
	/** NPC indices of the adventure data (tools/datagen/DataGen.java). */
	static final int BANDIT = 1, GUARD = 2, ARCHER = 3;

	/** From the start (2,2): takes the short bow from (3,1) and equips it in the ranged slot. */
	static void takeBow() throws Exception {
		Phone.press("ENTER", "3");                                // use up-right: the inventory
		Phone.closeAll();                                         // its help pages, the first time
		Phone.press("ENTER");                                     // the bow: the weapons help first
		Phone.closeAll();
		Phone.press("ENTER", "0");                                // Equip, leave
	}

	/** From the start: picks the chest's lock, takes the iron key, opens the door, walks to (8,4). */
	static void toGate() throws Exception {
		Phone.press("DOWN", "DOWN", "ENTER", "LEFT", "ENTER");     // (2,4): pick the chest's lock
		Phone.closeAll();
		Phone.press("ENTER", "LEFT");                             // the open chest: the inventory
		Phone.closeAll();                                         // its help pages, the first time
		Phone.press("DOWN", "DOWN", "ENTER", "ENTER", "0");       // take the iron key (row 2)
		Phone.press("UP", "RIGHT", "RIGHT", "ENTER", "RIGHT");    // (4,3): open the door
		Phone.press("RIGHT", "RIGHT", "RIGHT", "9");              // (8,4)
	}

	/** From (8,4): the key in the rucksack, "Use with...", down on the gate. */
	static void openGate() throws Exception {
		Phone.press("#", "DOWN", "ENTER", "LEFT", "ENTER", "ENTER", "DOWN");
	}

	/** The names of the items on a tile of the map. */
	static List<String> itemsAt(int x, int y) throws Exception {
		return Phone.names(((Object[][]) Phone.read("MapView.level.items"))[x][y]);
	}

	/** Whether the NPC stands on the map. */
	static boolean onMap(Object npc) throws Exception {
		return npc == ((Object[][]) Phone.read("MapView.level.objects"))[Phone.number(npc, "position.x")][Phone.number(npc, "position.y")];
	}

	/** The NPC of the given index. */
	static Object npc(int index) throws Exception {
		return ((Object[]) Phone.read("MapLoader.npcs.elements"))[index];
	}

	/**
	 * Replaces the game's dice (GameThread.random): each roll takes the next of the given faces,
	 * the last one for ever after; a face above the die's sides gives its highest.
	 */
	static void dice(final int... faces) throws Exception {
		Phone.set(Phone.type("GameThread"), "random", new Random() {
			int next;

			public int nextInt(int sides) {
				return Math.min(faces[Math.min(next++, faces.length - 1)], sides) - 1;
			}
		});
	}

	/**
	 * Weapon.resolveAttack of the game's own combatants, with the weapon in the given slot (3 melee,
	 * 4 ranged): {outcome, damage dealt, events posted}.
	 */
	static int[] attack(Object attacker, Object target, int slot, int distance) throws Exception {
		Object events = Phone.type("MessageSink").newInstance();
		int packed = ((Integer) Phone.call(Phone.type("Weapon"), "resolveAttack", attacker, target, events, (byte) slot, distance)).intValue();
		return new int[] {(byte) packed, (byte) (packed >> 8), Phone.number(events, "size")};
	}
}
