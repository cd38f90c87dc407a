package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;

/**
 * The combat tests' side of the phone: New game, keys that wait until the game is really idle,
 * the way to the hostiles of map 0.0, the NPCs by index and dice whose faces a test chooses.
 */
final class Fight {
	/** NPC indices of the adventure data (tools/datagen/DataGen.java). */
	static final int BANDIT = 1, GUARD = 2, ARCHER = 3;

	/**
	 * Starts the MIDlet and a new game. The emulator's keyboard releases a key 50 ms late, and the
	 * game repeats a held direction key at once, so a test's tap would walk twice: the device is
	 * told it has no repeat events, which makes a release immediate.
	 */
	static void newGame() throws Exception {
		Phone.start();
		Field repeat = DeviceImpl.class.getDeclaredField("hasRepeatEvents");
		repeat.setAccessible(true);
		repeat.setBoolean(DeviceFactory.getDevice(), false);
		press("DOWN", "DOWN", "ENTER");
		close();
	}

	/**
	 * Presses keys one by one. Phone.press counts a sleep inside handleKey as idle, so this waits on
	 * until the game thread sleeps in the poll of its innermost key loop.
	 */
	static void press(String... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			long end = System.currentTimeMillis() + 30000;
			for (int quiet = 0; quiet < 3; quiet = polling() ? quiet + 1 : 0) {
				if (System.currentTimeMillis() > end) throw new AssertionError("the game does not wait for a key");
				Thread.sleep(30);
			}
		}
	}

	private static boolean polling() throws Exception {
		if (Phone.number("GameCanvas.getLastKey()") != -1) return false;
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			boolean game = false;
			for (Class<?> c = e.getKey().getClass(); c != null; c = c.getSuperclass()) game |= c.getName().equals("unnamed.GameThread");
			if (game) {
				StackTraceElement[] stack = e.getValue();
				return stack.length > 1 && stack[0].getMethodName().equals("sleep") && stack[1].getMethodName().equals("runLoop");
			}
		}
		return true;
	}

	/** Closes every open message box (ENTER, then ENTER on "Exit"). */
	static void close() throws Exception {
		while (Phone.text() != null) press("ENTER", "ENTER");
	}

	/** From the start (2,2): takes the short bow from (3,1) and equips it in the ranged slot. */
	static void takeBow() throws Exception {
		press("ENTER", "3");                                      // use up-right: the inventory
		close();                                                  // its help pages, the first time
		press("ENTER");                                           // the bow: the weapons help first
		close();
		press("ENTER", "0");                                      // Equip, leave
	}

	/** From the start: picks the chest's lock, takes the iron key, opens the door, walks to (8,4). */
	static void toGate() throws Exception {
		press("DOWN", "DOWN", "ENTER", "LEFT", "ENTER");           // (2,4): pick the chest's lock
		close();
		press("ENTER", "LEFT");                                   // the open chest: the inventory
		close();                                                  // its help pages, the first time
		press("DOWN", "DOWN", "ENTER", "ENTER", "0");             // take the iron key (row 2)
		press("UP", "RIGHT", "RIGHT", "ENTER", "RIGHT");          // (4,3): open the door
		press("RIGHT", "RIGHT", "RIGHT", "9");                     // (8,4)
	}

	/** From (8,4): the key in the rucksack, "Use with...", down on the gate. */
	static void openGate() throws Exception {
		press("#", "DOWN", "ENTER", "LEFT", "ENTER", "ENTER", "DOWN");
	}

	/** The names of the items on a tile of the map. */
	static List<String> itemsAt(int x, int y) throws Exception {
		return names(((Object[][]) Phone.read("MapView.level.edges"))[x][y]);
	}

	/** The names of the items of an ObjectList (or none for null). */
	static List<String> names(Object list) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; list != null && i < number(list, "size"); i++) {
			Object item = ((Object[]) get(list, "elements"))[i];
			names.add((String) item.getClass().getMethod("getName").invoke(item));
		}
		return names;
	}

	/** Whether the NPC stands on the map. */
	static boolean onMap(Object npc) throws Exception {
		return npc == ((Object[][]) Phone.read("MapView.level.objects"))[number(npc, "position.x")][number(npc, "position.y")];
	}

	/** The NPC of the given index. */
	static Object npc(int index) throws Exception {
		return ((Object[]) Phone.read("MapLoader.roadList.elements"))[index];
	}

	/** A field path on an object, such as "position.x". */
	static Object get(Object on, String path) throws Exception {
		for (String name : path.split("\\.")) {
			Field f = null;
			for (Class<?> c = on.getClass(); f == null && c != null; c = c.getSuperclass())
				for (Field g : c.getDeclaredFields())
					if (g.getName().equals(name)) f = g;
			f.setAccessible(true);
			on = f.get(on);
		}
		return on;
	}

	static int number(Object on, String path) throws Exception {
		return ((Number) get(on, path)).intValue();
	}

	/**
	 * Replaces the game's dice (GameThread.random): each roll takes the next of the given faces,
	 * the last one for ever after; a face above the die's sides gives its highest.
	 */
	static void dice(int... faces) throws Exception {
		dice(false, faces);
	}

	/** As dice, but the faces come round again and again. */
	static void cycle(int... faces) throws Exception {
		dice(true, faces);
	}

	private static void dice(final boolean cycle, final int... faces) throws Exception {
		Field random = game().loadClass("unnamed.GameThread").getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random() {
			int next;

			public int nextInt(int sides) {
				int face = faces[cycle ? next++ % faces.length : Math.min(next++, faces.length - 1)];
				return Math.min(face, sides) - 1;
			}
		});
	}

	/** A static method of a game class, found by name and number of arguments. */
	static Object call(String type, String name, Object... args) throws Exception {
		for (Method m : game().loadClass("unnamed." + type).getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Weapon.resolveAttack of the game's own combatants, with the weapon in the given slot (3 melee,
	 * 4 ranged): {outcome, damage dealt, events posted}.
	 */
	static int[] attack(Object attacker, Object target, int slot, int distance) throws Exception {
		Class<?> combatant = game().loadClass("unnamed.Combatant"), sink = game().loadClass("unnamed.MessageSink");
		Object events = sink.newInstance();
		Method resolve = game().loadClass("unnamed.Weapon").getMethod("resolveAttack", combatant, combatant, sink, byte.class, int.class);
		int packed = ((Integer) resolve.invoke(null, attacker, target, events, (byte) slot, distance)).intValue();
		return new int[] {(byte) packed, (byte) (packed >> 8), number(events, "size")};
	}

	/** The MIDlet's class loader, which holds the game's classes. */
	private static ClassLoader game() throws Exception {
		return Phone.read("GameThread.gameCanvas").getClass().getClassLoader();
	}
}
