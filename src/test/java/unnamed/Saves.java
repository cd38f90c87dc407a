package unnamed;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.swing.JPanel;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Helpers of the save, party and end tests: record stores on disk that outlive a restart of the
 * emulator, menu entries picked by name, calls into the game's classes, and the state a saved game
 * holds written out as text, so that a game before a save and after a load can be compared.
 */
final class Saves {
	private static File home;

	/** Starts the game with MicroEmulator's record stores on disk, in a new folder taken as user.home. */
	static void start() throws Exception {
		if (home == null) {
			home = Files.createTempDirectory("saves").toFile();
			System.setProperty("user.home", home.getPath());
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					delete(home);
				}
			});
		}
		Phone.startWith("--rms", "file");
	}

	private static void delete(File file) {
		File[] inside = file.listFiles();
		for (int i = 0; inside != null && i < inside.length; i++) delete(inside[i]);
		file.delete();
	}

	/** Leaves the game for the main menu (answering "Save game?" if asked), exits and starts afresh. */
	static void restart(String answer) throws Exception {
		mainMenu(answer);
		Phone.press("UP", "ENTER");
		assertFalse(Phone.running());
		start();
	}

	/** Action menu, Main menu; answers "Save game?" when the game asks. */
	static void mainMenu(String answer) throws Exception {
		Phone.press("#");
		pick("Main menu");
		if ("Save game?".equals(Phone.read("ChoiceMenu.title"))) pick(answer);
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
	}

	/** Moves the open menu's cursor onto the entry and selects it. */
	static void pick(String entry) throws Exception {
		int index = Arrays.asList(Phone.menu()).indexOf(entry);
		assertTrue(entry + " in " + Arrays.toString(Phone.menu()), index >= 0);
		for (int i = Phone.number("ChoiceMenu.selected"); i < index; i++) Phone.press("DOWN");
		Phone.press("ENTER");
	}

	/**
	 * Walks (or gives a direction): presses each key (UP, DOWN, LEFT, RIGHT, 1, 3, 7, 9) and lets it
	 * go as soon as the game has taken it. The emulator holds every key 50 ms, and the game takes a
	 * direction key still held after a quick step or a quick action as one more step.
	 */
	static void walk(String... keys) throws Exception {
		for (String key : keys) {
			boolean digit = Character.isDigit(key.charAt(0));
			int code = digit ? KeyEvent.VK_0 + key.charAt(0) - '0' : KeyEvent.class.getField("VK_" + key).getInt(null);
			char c = digit ? key.charAt(0) : 0;
			J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
			J2SEButton button = input.getButton(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
			input.buttonPressed(button, c);
			for (int i = 0; i < 5000 && Phone.number("GameCanvas.getHeldKey()") == -1; i++) Thread.sleep(1);
			while (Phone.number("GameCanvas.getLastKey()") != -1) Thread.sleep(1);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(button.getKeyCode());
			input.buttonReleased(button, c);
			Phone.waitIdle();
		}
	}

	/** The action menu's Save, with its message closed. */
	static void save() throws Exception {
		Phone.press("#");
		pick("Save");
		assertEquals("\n\nThe game has been saved.", Phone.text());
		Phone.press("ENTER", "ENTER");
	}

	/** Record 1 of the store, or null when there is no such store. */
	static byte[] record(String store) throws Exception {
		if (!Arrays.asList(stores()).contains(store)) return null;
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	static String[] stores() {
		String[] names = RecordStore.listRecordStores();
		return names == null ? new String[0] : names;
	}

	/** A class of the game, from the emulator's MIDlet class loader. */
	static Class<?> type(String name) throws Exception {
		return Phone.read("ChangeEvent.NONE").getClass().getClassLoader().loadClass("unnamed." + name);
	}

	/** Calls the game's method of that name that takes these arguments (static when on is a Class). */
	static Object call(Object on, String name, Object... args) throws Exception {
		for (Class<?> c = on instanceof Class ? (Class<?>) on : on.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
					m.setAccessible(true);
					return m.invoke(on instanceof Class ? null : on, args);
				}
		throw new NoSuchMethodException(name);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) return false;
		for (int i = 0; i < types.length; i++)
			if (types[i].isPrimitive() ? args[i] == null || !args[i].getClass().getSimpleName().toLowerCase().startsWith(types[i].getName().substring(0, 3)) : args[i] != null && !types[i].isInstance(args[i])) return false;
		return true;
	}

	static Object get(Object on, String name) throws Exception {
		return field(on.getClass(), name).get(on);
	}

	static void set(Object on, String name, Object value) throws Exception {
		field(on.getClass(), name).set(on, value);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// in a superclass
			}
		throw new NoSuchFieldException(name);
	}

	/**
	 * What a saved game brings back, as text: the party and its members field by field, the help
	 * flags and counters, the changes recorded per map, the map elements' states and contents, and
	 * every NPC field by field.
	 */
	static String state() throws Exception {
		StringBuilder b = new StringBuilder();
		for (String p : ("Party.gold Party.priority Party.day Party.currentSlot GameThread.partyMode GameThread.gamePhase "
				+ "GameThread.firstProgressFlag GameThread.secondProgressFlag GameThread.thirdProgressFlag GameThread.fourthProgressFlag "
				+ "GameThread.fifthProgressFlag GameThread.sixthProgressFlag GameThread.hiddenProgressFlag GameThread.partyWarningShown "
				+ "GameThread.combatEndHintShown GameThread.finalWarningShown SpriteData.nextIndexKind0 SpriteData.nextIndexKind6 "
				+ "SpriteData.nextIndexKind18 SpriteData.nextIndexKind20 SpriteData.nextIndexKind42").split(" "))
			b.append(p).append('=').append(Phone.read(p)).append('\n');
		for (String slot : new String[] {"first", "second", "third", "fourth"})
			b.append(slot).append(": ").append(fields(Phone.read("Party." + slot))).append('\n');
		b.append(changes());
		for (Object element : list(Phone.read("MapLoader.unitList")))
			b.append(ref(element)).append(" state ").append(value(field(element.getClass(), "columns").get(element), false))
					.append(" holds ").append(value(field(element.getClass(), "items").get(element), false)).append('\n');
		for (Object npc : list(Phone.read("MapLoader.roadList")))
			b.append(fields(npc)).append('\n');
		return b.toString();
	}

	/** The changes recorded per map (and "Global"), as saveGame writes them. */
	static String changes() throws Exception {
		StringBuilder b = new StringBuilder();
		Object changes = Phone.read("MapView.renderer");
		for (int i = 0; i < Phone.number("MapView.renderer.keys.size"); i++)
			b.append(call(changes, "keyAt", i)).append(": ").append(value(call(changes, "valueAt", i), true)).append('\n');
		return b.toString();
	}

	/** The elements of an ObjectList of the game. */
	static Object[] list(Object objectList) throws Exception {
		if (objectList == null) return new Object[0];
		return Arrays.copyOf((Object[]) field(objectList.getClass(), "elements").get(objectList), ((Number) field(objectList.getClass(), "size").get(objectList)).intValue());
	}

	/**
	 * Every instance field of a game object, references to other game objects by name or index;
	 * a change by its type, keys and values. Left out: the sprite frame, which a load sets from
	 * the class; a missing spell list, which a save keeps only for members with mana; and an NPC's
	 * facing, whose changes the game drops with the others of a map's living units when the party
	 * leaves that map.
	 */
	static String fields(Object o) throws Exception {
		if (o == null) return "none";
		StringBuilder b = new StringBuilder(o.getClass().getSimpleName()).append('(');
		if (o.getClass().getSimpleName().equals("ChangeEvent")) {
			java.util.TreeMap<Object, Object> keys = new java.util.TreeMap<Object, Object>();
			for (char k = 'A'; k <= 'G'; k++) keys.put(get(o, "key" + k), get(o, "val" + k));
			keys.remove((byte) -1);
			return b.append(get(o, "type")).append(keys).append(value(get(o, "refValue"), false)).append(')').toString();
		}
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("frame") && !(f.getName().equals("facing") && c.getSimpleName().equals("Combatant") && o.getClass().getSimpleName().equals("Unit"))) {
					f.setAccessible(true);
					Object v = f.get(o);
					b.append(f.getName()).append('=').append(v == null && f.getName().equals("moveList") ? "[]" : value(v, false)).append(' ');
				}
		return b.append(')').toString();
	}

	private static String value(Object v, boolean deep) throws Exception {
		if (v == null) return "null";
		if (v.getClass().isArray()) {
			StringBuilder b = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(v); i++) b.append(i > 0 ? "," : "").append(value(Array.get(v, i), deep));
			return b.append(']').toString();
		}
		String type = v.getClass().getSimpleName();
		if (type.equals("ObjectList") || type.equals("MessageSink")) return value(list(v), deep);
		if (deep || type.equals("Position") || type.equals("SpriteData") || type.equals("ChangeEvent")) return fields(v);
		return ref(v);
	}

	/** A game object by identity: items by name, elements and NPCs by index, members by name. */
	private static String ref(Object v) throws Exception {
		String type = v.getClass().getSimpleName();
		if (type.equals("Weapon") || type.equals("NamedWeapon") || type.equals("CreatureData")) return type + ":" + call(v, "getName");
		if (type.equals("Inventory")) return "element" + Arrays.asList(list(Phone.read("MapLoader.unitList"))).indexOf(v);
		if (type.equals("Unit")) return "npc" + Arrays.asList(list(Phone.read("MapLoader.roadList"))).indexOf(v);
		if (v instanceof Number || v instanceof String || v instanceof Boolean) return String.valueOf(v);
		return type;
	}
}
