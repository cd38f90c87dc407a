package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Every change type the game records per map or globally (2, 3, 4, 5, 6, 8, 9, 11, 12, 13, 15, 16,
 * 17, 18) goes through saveGame and comes back from loadGame with its type, keys and values. The
 * changes are made with the game's ChangeEvent constructor, with values as the posting code gives
 * them, and filed where executeActions files them.
 */
public class ChangeRoundTripTest {

	@Test
	public void everyRecordedChangeComesBackFromASave() throws Exception {
		Phone.newGame();
		Object door = Phone.list(Phone.read("MapLoader.elements"))[2];
		java.util.List<String> strings = Arrays.asList((String[]) Phone.read("GameStrings.strings"));
		short title = (short) strings.indexOf("The gate"), text = (short) strings.indexOf("Find the key that opens the gate to the south.");
		record("Global", 2, new int[] {9, 6}, door, 1); // the door opens
		record("0.0", 3, new int[] {11, 12, 9, 1}, 3, 4, null, 13); // the bread leaves the floor
		record("0.0", 4, new int[] {11, 12, 9, 1}, 2, 3, null, 0); // a potion on the floor
		record("0.0", 5, new int[] {2, 11, 12, 3, 4, 0, 13}, 0, 8, 1, 7, 2, 1, 0); // the sage steps to (8,1)
		record("0.0", 6, new int[] {11, 12, 2, 5}, 8, 7, 2, 3); // the guard loses 3 hit points
		record("Global", 8, new int[] {22, 21}, title, text); // a message
		record("Global", 9, new int[] {22}, title); // its quest is done
		record("0.0", 11, new int[] {2, 11, 12}, 2, 8, 6); // the guard's destination
		record("0.0", 12, new int[] {2}, 2); // cleared
		record("0.0", 13, new int[] {11, 12, 2}, 8, 1, 0); // the sage's new home
		record("0.0", 15, new int[] {0, 2}, 6, 1); // the bandit turns
		record("0.0", 16, new int[] {19, 18, 17, 2, 20}, 42, 0x21, 0, 3, 2); // an effect on the archer
		record("0.0", 17, new int[] {19, 17, 2}, 42, 0, 3); // and its end
		record("Global", 18, new int[] {2, 27}, 1, 2); // the bandit changes sides
		String recorded = Saves.changes();
		for (int type : new int[] {2, 3, 4, 5, 6, 8, 9, 11, 12, 13, 15, 16, 17, 18})
			assertTrue(type + " in " + recorded, recorded.contains("ChangeEvent(" + type + "{"));
		Saves.save();
		Saves.mainMenu("No");
		Phone.pick("Continue");
		Phone.press("ENTER");
		assertEquals("The gate\n\nFind the key that opens the gate to the south.", Phone.text());
		Phone.press("ENTER", "ENTER");
		assertEquals(recorded, Saves.changes());
		assertEquals((short) 7, Phone.get(Phone.list(Phone.read("MapLoader.npcs"))[2], "hp")); // and they were applied
	}

	/** Files a change of the type with the keys and values (numbers as shorts) under the map key. */
	private static void record(String key, int type, int[] keys, Object... values) throws Exception {
		byte[] k = new byte[keys.length];
		for (int i = 0; i < keys.length; i++) {
			k[i] = (byte) keys[i];
			if (values[i] instanceof Integer) values[i] = Short.valueOf(((Integer) values[i]).shortValue());
		}
		Object change = Phone.type("ChangeEvent").getConstructor(byte.class, byte[].class, Object[].class).newInstance((byte) type, k, values);
		Object changes = Phone.read("MapView.mapEvents");
		Object sink = Phone.call(changes, "get", (Object) key);
		if (sink == null) {
			sink = Phone.type("MessageSink").getConstructor().newInstance();
			Phone.call(changes, "put", key, sink);
		}
		Phone.call(sink, "add", change);
	}
}
