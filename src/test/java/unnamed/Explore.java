package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The exploring tests' side of the game: New game, walking by keys to a tile, and reads of what
 * the map holds (cells, elements, NPCs, floor items, the screen) through the game's own objects.
 */
final class Explore {
	/** Element and NPC indices of the adventure (DataGen). */
	static final int DOOR = 2, CHEST = 3, GATE = 4, SAGE = 0;

	/** Starts the MIDlet and picks New game; Lev stands on (2,2) of the storeroom. */
	static void newGame() throws Exception {
		Phone.start();
		Phone.press("DOWN", "DOWN", "ENTER", "ENTER", "ENTER");
		assertEquals("0:2,2", lev());
	}

	/**
	 * Walks Lev to (x, y) of the map shown, a key at a time towards it, straight or diagonal, looking
	 * where he stands after each: the game walks on while a direction key is held, and the phone
	 * holds each key 50 ms, so after a quick action (opening a door) the key may take a step more.
	 */
	static void walkTo(int x, int y) throws Exception {
		for (int steps = 0; steps < 20; steps++) {
			int dx = Integer.signum(x - number("x")), dy = Integer.signum(y - number("y"));
			if (dx == 0 && dy == 0) return;
			String key = dy < 0 ? (dx < 0 ? "1" : dx > 0 ? "3" : "UP") : dy > 0 ? (dx < 0 ? "7" : dx > 0 ? "9" : "DOWN") : dx < 0 ? "LEFT" : "RIGHT";
			Phone.press(key);
		}
		fail("Lev does not reach " + x + "," + y + ": " + lev());
	}

	private static int number(String axis) throws Exception {
		return Phone.number("Party.current().position." + axis);
	}

	/** Lev's place: area row, x, y. */
	static String lev() throws Exception {
		return Phone.number("Party.current().position.areaY") + ":" + number("x") + "," + number("y");
	}

	/** Closes the open message box (fire, then Exit). */
	static void close() throws Exception {
		assertNotNull(Phone.text());
		Phone.press("ENTER", "ENTER");
	}

	/** Closes the help boxes the inventory shows the first time it opens or meets a kind of item. */
	static void help() throws Exception {
		while (Phone.text() != null) close();
	}

	/** Calls a method of a game object by name; numbers are narrowed to the parameter types. */
	static Object call(Object on, String name, Object... args) throws Exception {
		for (Class<?> c = on.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods()) {
				Class<?>[] types = m.getParameterTypes();
				if (!m.getName().equals(name) || types.length != args.length) continue;
				Object[] values = args.clone();
				for (int i = 0; i < types.length; i++)
					if (types[i] == byte.class) values[i] = Byte.valueOf(((Number) values[i]).byteValue());
					else if (types[i] == short.class) values[i] = Short.valueOf(((Number) values[i]).shortValue());
				m.setAccessible(true);
				return m.invoke(on, values);
			}
		throw new NoSuchMethodException(name);
	}

	/** A field of a game object, private ones too. */
	static Object get(Object on, String name) throws Exception {
		for (Class<?> c = on.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f.get(on);
				}
		throw new NoSuchFieldException(name);
	}

	/** The walking type of a cell of the map shown: 0 blocked, 1 free, 2 taken, 3 openable. */
	static int cell(int x, int y) throws Exception {
		return ((Number) call(Phone.read("MapView.level"), "getCellType", x, y)).intValue();
	}

	/** A map element of the adventure by its index. */
	static Object element(int index) throws Exception {
		return call(Phone.read("MapLoader.unitList"), "get", index);
	}

	/** The state of a map element. */
	static int state(int index) throws Exception {
		return ((Number) get(element(index), "columns")).intValue();
	}

	/** Where an NPC stands on the map shown, "x,y". */
	static String npc(int index) throws Exception {
		short[] at = (short[]) call(Phone.read("MapView.level"), "findObjectPosition", call(Phone.read("MapLoader.roadList"), "get", index));
		return at[0] + "," + at[1];
	}

	/** The names of the items of a game list, in its order. */
	static String names(Object list) throws Exception {
		StringBuffer b = new StringBuffer();
		int n = ((Number) get(list, "size")).intValue();
		for (int i = 0; i < n; i++) b.append(i > 0 ? "," : "").append(call(call(list, "get", i), "getName"));
		return b.toString();
	}

	/** The names of the items lying on a tile of the map shown. */
	static String floor(int x, int y) throws Exception {
		return names(call(Phone.read("MapView.level"), "getEdgesAt", x, y));
	}

	/** How many pixels of the phone's screen have this colour. */
	static int pixels(int rgb) throws Exception {
		Object image = get(Phone.read("GameThread.gameCanvas"), "buffer");
		int w = ((Number) call(image, "getWidth")).intValue(), h = ((Number) call(image, "getHeight")).intValue();
		int[] data = new int[w * h];
		call(image, "getRGB", data, 0, w, 0, 0, w, h);
		int n = 0;
		for (int i = 0; i < data.length; i++) if ((data[i] & 0xFFFFFF) == rgb) n++;
		return n;
	}
}
