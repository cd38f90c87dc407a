package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

/**
 * Helpers of the save, party and end tests: record stores on disk that outlive a restart of the
 * emulator, the main menu and Save from the game, and the state a saved game holds written out as
 * text, so that a game before a save and after a load can be compared.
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
		Phone.pick("Main menu");
		if ("Save game?".equals(Phone.read("ChoiceMenu.title"))) Phone.pick(answer);
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
	}

	/** The action menu's Save, with its message closed. */
	static void save() throws Exception {
		Phone.press("#");
		Phone.pick("Save");
		assertEquals("\n\nThe game has been saved.", Phone.text());
		Phone.close();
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

	/**
	 * What a saved game brings back, as text: the party and its members field by field, the help
	 * flags and counters, the changes recorded per map, the map elements' states and contents, and
	 * every NPC field by field.
	 */
	static String state() throws Exception {
		StringBuilder b = new StringBuilder();
		for (String p : ("Party.gold Party.experience Party.flags Party.currentSlot GameThread.partyMode GameThread.gamePhase "
				+ "GameThread.inventoryHelpShown GameThread.weaponsHelpShown GameThread.armourHelpShown GameThread.fourthProgressFlag "
				+ "GameThread.levelUpHelpShown GameThread.sixthProgressFlag GameThread.lightHelpShown GameThread.combatHelpShown "
				+ "GameThread.combatEndHintShown GameThread.enemyNearHelpShown SpriteData.nextIndexKind0 SpriteData.nextIndexKind6 "
				+ "SpriteData.nextIndexKind18 SpriteData.nextIndexKind20 SpriteData.nextIndexKind42").split(" "))
			b.append(p).append('=').append(Phone.read(p)).append('\n');
		for (String slot : new String[] {"first", "second", "third", "fourth"})
			b.append(slot).append(": ").append(fields(Phone.read("Party." + slot))).append('\n');
		b.append(changes());
		for (Object element : Phone.list(Phone.read("MapLoader.elements")))
			b.append(ref(element)).append(" state ").append(value(Phone.get(element, "state"), false))
					.append(" holds ").append(value(Phone.get(element, "items"), false)).append('\n');
		for (Object npc : Phone.list(Phone.read("MapLoader.npcs")))
			b.append(fields(npc)).append('\n');
		return b.toString();
	}

	/** The changes recorded per map (and "Global"), as saveGame writes them. */
	static String changes() throws Exception {
		StringBuilder b = new StringBuilder();
		Object changes = Phone.read("MapView.mapEvents");
		for (int i = 0; i < Phone.number("MapView.mapEvents.keys.size"); i++)
			b.append(Phone.call(changes, "keyAt", i)).append(": ").append(value(Phone.call(changes, "valueAt", i), true)).append('\n');
		return b.toString();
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
			for (char k = 'A'; k <= 'G'; k++) keys.put(Phone.get(o, "key" + k), Phone.get(o, "val" + k));
			keys.remove((byte) -1);
			return b.append(Phone.get(o, "type")).append(keys).append(value(Phone.get(o, "refValue"), false)).append(')').toString();
		}
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("frame") && !(f.getName().equals("facing") && c.getSimpleName().equals("Combatant") && o.getClass().getSimpleName().equals("Unit"))) {
					f.setAccessible(true);
					Object v = f.get(o);
					b.append(f.getName()).append('=').append(v == null && f.getName().equals("knownSpells") ? "[]" : value(v, false)).append(' ');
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
		if (type.equals("ObjectList") || type.equals("MessageSink")) return value(Phone.list(v), deep);
		if (deep || type.equals("Position") || type.equals("SpriteData") || type.equals("ChangeEvent")) return fields(v);
		return ref(v);
	}

	/** A game object by identity: items by name, elements and NPCs by index, members by name. */
	private static String ref(Object v) throws Exception {
		String type = v.getClass().getSimpleName();
		if (type.equals("Weapon") || type.equals("NamedWeapon") || type.equals("CreatureData")) return type + ":" + Phone.call(v, "getName");
		if (type.equals("Inventory")) return "element" + Arrays.asList(Phone.list(Phone.read("MapLoader.elements"))).indexOf(v);
		if (type.equals("Unit")) return "npc" + Arrays.asList(Phone.list(Phone.read("MapLoader.npcs"))).indexOf(v);
		if (v instanceof Number || v instanceof String || v instanceof Boolean) return String.valueOf(v);
		return type;
	}
}
