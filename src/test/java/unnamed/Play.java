package unnamed;

/** Steps and reads of the magic and level-up tests on top of Phone: using a tile, the way to the chest and the sage, mana and spells. */
final class Play {

	/** Fire, then a direction: use what lies there. */
	static void use(String direction) throws Exception {
		Phone.press("ENTER", direction);
	}

	/** From (2,2): picks the chest's lock, opens the chest and shows its items. */
	static void openTheChest() throws Exception {
		Phone.walkTo(2, 4);
		use("LEFT");
		Phone.press("ENTER"); // Pick lock
		Phone.close();
		use("LEFT");
		Phone.closeAll(); // the inventory's help, the first time
	}

	/** From (2,4): through the door to (7,3), below the sage. */
	static void walkToTheSage() throws Exception {
		Phone.walkTo(4, 3);
		use("RIGHT"); // the door opens
		Phone.walkTo(7, 3);
	}

	static Object lev() throws Exception {
		return Phone.read("Party.current()");
	}

	static int mana() throws Exception {
		return Phone.number("Party.current().mp");
	}

	/** The spells of a list (an ObjectList of Byte), in order. */
	static String spells(String path) throws Exception {
		StringBuffer b = new StringBuffer();
		for (Object spell : Phone.list(Phone.read(path))) b.append(b.length() > 0 ? " " : "").append(spell);
		return b.toString();
	}

	static String recentSpells() throws Exception {
		byte[] recent = (byte[]) Phone.read("Party.current().recentSpells");
		return recent[0] + " " + recent[1] + " " + recent[2] + " " + recent[3] + " / " + Phone.number("Party.current().recentSpellCount");
	}

	/** Whether a member or unit carries an effect of this kind. */
	static boolean hasEffect(Object combatant, int kind) throws Exception {
		for (Object effect : Phone.list(Phone.get(combatant, "effects")))
			if (Phone.number(effect, "kind") == kind) return true;
		return false;
	}
}
