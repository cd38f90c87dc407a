package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Steps of the magic and level-up tests on top of Phone: keys, walks to a place, and reads and calls on the game's objects. */
final class Play {

	/** New game from the title; the prologue closed, Lev stands at the start (2,2). */
	static void newGame() throws Exception {
		Phone.start();
		press("DOWN", "DOWN", "ENTER");
		press("ENTER", "ENTER");
	}

	/**
	 * Presses keys as Phone does, each time also waiting while the game sleeps inside an action
	 * (an animation, an enemy's turn): Phone takes such a sleep for the wait for a key, and a key
	 * pressed then is dropped when the action ends.
	 */
	static void press(String... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			long end = System.currentTimeMillis() + 30000;
			for (int quiet = 0; quiet < 4; quiet = idle() ? quiet + 1 : 0) {
				if (System.currentTimeMillis() > end) throw new AssertionError("the game does not wait for a key");
				Thread.sleep(40);
			}
		}
	}

	/** Whether the game thread's innermost frame of the game is the key loop's poll. */
	private static boolean idle() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (!e.getKey().getClass().getSuperclass().getName().equals("unnamed.GameThread")) continue;
			for (StackTraceElement frame : e.getValue())
				if (frame.getClassName().startsWith("unnamed.")) return frame.getMethodName().equals("runLoop");
		}
		return true;
	}

	/** Fire, then a direction: use what lies there. */
	static void use(String direction) throws Exception {
		press("ENTER", direction);
	}

	/** Closes the open message box (Exit). */
	static void close() throws Exception {
		press("ENTER", "ENTER");
	}

	/** From (2,2): picks the chest's lock, opens the chest and shows its items. */
	static void openTheChest() throws Exception {
		walkTo(2, 4);
		use("LEFT");
		press("ENTER"); // Pick lock
		close();
		use("LEFT");
		while (Phone.text() != null) close(); // the inventory's help, the first time
	}

	/** From (2,4): through the door to (7,3), below the sage. */
	static void walkToTheSage() throws Exception {
		walkTo(4, 3);
		use("RIGHT"); // the door opens
		walkTo(7, 3);
	}

	/**
	 * Walks along a column, then a row, a step at a time. A step may come twice when the
	 * emulator hands the key's release over late (mode 0 repeats a held key at once).
	 */
	static void walkTo(int x, int y) throws Exception {
		for (int i = 0; i < 20; i++) {
			int dx = x - Phone.number("Party.current().position.x"), dy = y - Phone.number("Party.current().position.y");
			if (dx == 0 && dy == 0) return;
			press(dy > 0 ? "DOWN" : dy < 0 ? "UP" : dx > 0 ? "RIGHT" : "LEFT");
		}
		throw new AssertionError("Lev does not reach " + x + "," + y);
	}

	static Object lev() throws Exception {
		return Phone.read("Party.current()");
	}

	static int mana() throws Exception {
		return Phone.number("Party.current().mp");
	}

	/** The spells of a list (an ObjectList of Byte), in order. */
	static String spells(String path) throws Exception {
		Object list = Phone.read(path);
		Object[] elements = (Object[]) get(list, "elements");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < ((Number) get(list, "size")).intValue(); i++) b.append(i > 0 ? " " : "").append(elements[i]);
		return b.toString();
	}

	static String recentSpells() throws Exception {
		byte[] recent = (byte[]) Phone.read("Party.current().recentSpells");
		return recent[0] + " " + recent[1] + " " + recent[2] + " " + recent[3] + " / " + Phone.number("Party.current().recentSpellCount");
	}

	/** Whether a member or unit carries an effect of this kind. */
	static boolean hasEffect(Object combatant, int kind) throws Exception {
		Object effects = get(combatant, "effects");
		Object[] elements = (Object[]) get(effects, "elements");
		for (int i = 0; i < ((Number) get(effects, "size")).intValue(); i++)
			if (((Number) get(elements[i], "kind")).intValue() == kind) return true;
		return false;
	}

	static void set(Object on, String name, short value) throws Exception {
		for (Class<?> c = on.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					f.setShort(on, value);
					return;
				}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object on, String name) throws Exception {
		for (Class<?> c = on.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f.get(on);
				}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method of a game object with arguments (ints are passed as the parameter's type). */
	static Object call(Object on, String name, int... args) throws Exception {
		for (Class<?> c = on.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					Object[] values = new Object[args.length];
					for (int i = 0; i < args.length; i++) {
						Class<?> t = m.getParameterTypes()[i];
						values[i] = t == byte.class ? (Object) (byte) args[i] : t == short.class ? (Object) (short) args[i] : (Object) args[i];
					}
					m.setAccessible(true);
					try {
						return m.invoke(on, values);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
		throw new NoSuchMethodException(name);
	}
}
