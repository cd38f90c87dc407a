package unnamed;

/**
 * The exploring tests' reads of what the map holds (cells, elements, NPCs, floor items, the
 * screen) through the game's own objects.
 */
final class Explore {
	/** Element and NPC indices of the adventure (DataGen). */
	static final int DOOR = 2, CHEST = 3, GATE = 4, SAGE = 0;

	/** Lev's place: area row, x, y. */
	static String lev() throws Exception {
		return Phone.number("Party.current().position.areaY") + ":" + Phone.number("Party.current().position.x") + "," + Phone.number("Party.current().position.y");
	}

	/** The walking type of a cell of the map shown: 0 blocked, 1 free, 2 taken, 3 openable. */
	static int cell(int x, int y) throws Exception {
		return ((Number) Phone.call(Phone.read("MapView.level"), "getCellType", x, y)).intValue();
	}

	/** A map element of the adventure by its index. */
	static Object element(int index) throws Exception {
		return Phone.call(Phone.read("MapLoader.elements"), "get", index);
	}

	/** The state of a map element. */
	static int state(int index) throws Exception {
		return Phone.number(element(index), "state");
	}

	/** Where an NPC stands on the map shown, "x,y". */
	static String npc(int index) throws Exception {
		short[] at = (short[]) Phone.call(Phone.read("MapView.level"), "findObjectPosition", Phone.call(Phone.read("MapLoader.npcs"), "get", index));
		return at[0] + "," + at[1];
	}

	/** The names of the items of a game list, in its order, between commas. */
	static String names(Object list) throws Exception {
		return String.join(",", Phone.names(list));
	}

	/** The names of the items lying on a tile of the map shown. */
	static String floor(int x, int y) throws Exception {
		return names(Phone.call(Phone.read("MapView.level"), "getItemsAt", x, y));
	}

	/** How many pixels of the phone's screen have this colour. */
	static int pixels(int rgb) throws Exception {
		Object image = Phone.read("GameThread.gameCanvas.buffer");
		int w = Phone.number(image, "getWidth()"), h = Phone.number(image, "getHeight()");
		int[] data = new int[w * h];
		Phone.call(image, "getRGB", data, 0, w, 0, 0, w, h);
		int n = 0;
		for (int i = 0; i < data.length; i++) if ((data[i] & 0xFFFFFF) == rgb) n++;
		return n;
	}
}
