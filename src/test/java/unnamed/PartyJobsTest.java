package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Divide and unite, the magic circle's unite (effect 21) and the plaque's victory record (effect
 * 22), with Lev alone and with a party of three loaded through Continue from a saved game made for
 * it; then a second New game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyJobsTest {
	private static Object lev, mira, oren;

	@Test
	public void a_divideAndUniteWithLevAlone() throws Exception {
		Saves.start();
		Phone.newGame();
		Phone.press("#");
		Phone.pick("Divide");
		assertEquals(1, Phone.number("GameThread.partyMode"));
		Phone.press("#");
		Phone.pick("Unite");
		assertEquals(0, Phone.number("GameThread.partyMode"));
		assertEquals(2, Phone.number("Party.current().position.x"));
	}

	/**
	 * Two members made as New game makes Lev, of the second and third class (slots 1 and 2), with
	 * hit points, mana, items, equipment, an effect and a spell; the party gets gold, experience
	 * and a day, and is saved with the menu's Save, then loaded after a restart.
	 */
	@Test
	public void b_aPartyOfThreeComesBackThroughContinue() throws Exception {
		Object[] items = Phone.list(Phone.read("MapLoader.items"));
		lev = Phone.read("Party.current()");
		Phone.call(lev, "setHp", 25);
		mira = member("Mira", 8);
		Phone.call(mira, "setHp", 22);
		Phone.call(mira, "equip", items[3]); // short bow
		Phone.call(mira, "addItem", items[0]); // healing potion
		oren = member("Oren", 64);
		Phone.set(oren, "maxMp", (short) 12);
		Phone.call(oren, "setMp", 9); // sets the mana
		Phone.call(Phone.get(oren, "knownSpells"), "add", Byte.valueOf((byte) 7));
		Phone.set(oren, "recentSpells", new byte[] {7, -1, -1, -1});
		Phone.set(oren, "recentSpellCount", (byte) 1);
		Phone.call(oren, "equip", items[2]); // mana ring
		Phone.call(oren, "addEffect", Phone.call(Phone.type("SpriteData"), "create", (byte) 3, -1, 0x12));
		Phone.call(Phone.type("Party"), "setSlots", lev, mira, oren, 90, 120, (short) 2);
		Saves.save();
		String saved = Saves.state();
		assertTrue(saved.contains("second: CreatureData(name=Mira classFlag=8") && saved.contains("third: CreatureData(name=Oren classFlag=64"));
		Saves.restart("No");
		Phone.pick("Continue");
		Phone.pick("Spieler-Spielstand");
		assertEquals(saved, Saves.state());
		lev = Phone.read("Party.first");
		mira = Phone.read("Party.second");
		oren = Phone.read("Party.third");
		assertEquals(22, Phone.number("Party.third.effectiveMaxMp"));
	}

	private static Object member(String name, int classFlag) throws Exception {
		Class<?> objectList = Phone.type("ObjectList");
		Object member = Phone.type("CreatureData").getConstructor(String.class, short.class, byte.class, short.class, short.class, byte[].class, byte[].class,
				byte[].class, byte[].class, byte[].class, byte[].class, int[].class, objectList).newInstance(name, (short) classFlag, (byte) 0, (short) 30, (short) 0,
				new byte[] {10, 9, 13, 10, 13, 9}, new byte[] {10, 9, 13, 10, 13, 9}, new byte[] {0, 4, 4, -1, 0, 4, -1}, new byte[] {1, 3, 4, 4}, null,
				new byte[] {-1, -1, -1, -1, -1, -1, -1, -1}, new int[8], objectList.getConstructor().newInstance());
		Phone.call(Phone.get(member, "position"), "set", 0, 0, 2, 2); // with Lev
		return member;
	}

	/** Lev at (2,2) facing down: Mira (slot 1) goes to (3,1), Oren (slot 2) to (1,1); * switches, each walks alone. */
	@Test
	public void c_divideSetsTheMembersBesideTheLeader() throws Exception {
		assertEquals(4, ((Number) Phone.get(lev, "facing")).intValue());
		Phone.press("#");
		Phone.pick("Divide");
		assertEquals(1, Phone.number("GameThread.partyMode"));
		assertAt(lev, 2, 2);
		assertAt(mira, 3, 1);
		assertAt(oren, 1, 1);
		Phone.press("*");
		assertSame(mira, Phone.read("Party.current()"));
		Phone.press("RIGHT");
		assertAt(mira, 4, 1);
		assertAt(lev, 2, 2);
		Phone.press("*");
		assertSame(oren, Phone.read("Party.current()"));
		Phone.press("*");
		assertSame(lev, Phone.read("Party.current()"));
	}

	private static void assertAt(Object member, int x, int y) throws Exception {
		Object at = Phone.get(member, "position");
		assertEquals(x + "," + y, Phone.get(at, "x") + "," + Phone.get(at, "y"));
		assertSame(member, ((Object[][]) Phone.read("MapView.level.objects"))[x][y]);
	}

	/** Lev goes through the door to (6,3), five tiles from Oren: too far; back at (4,3) the three gather there. */
	@Test
	public void d_uniteNeedsEveryMemberWithinThreeTiles() throws Exception {
		Phone.press("9", "RIGHT");
		Phone.press("ENTER");
		Phone.press("RIGHT", "RIGHT", "RIGHT"); // opens the door, and through
		assertAt(lev, 6, 3);
		Phone.press("#");
		Phone.pick("Unite");
		assertEquals("\n\nThe members are too far apart to regroup.", Phone.text());
		Phone.press("ENTER", "ENTER");
		assertEquals(1, Phone.number("GameThread.partyMode"));
		Phone.press("LEFT", "LEFT");
		Phone.press("#");
		Phone.pick("Unite");
		assertEquals(0, Phone.number("GameThread.partyMode"));
		assertAt(lev, 4, 3);
		for (Object member : new Object[] {mira, oren})
			assertEquals("0.0 4,3", Phone.call(Phone.get(member, "position"), "mapKey") + " " + Phone.get(Phone.get(member, "position"), "x") + ","
					+ Phone.get(Phone.get(member, "position"), "y"));
		assertNull(((Object[][]) Phone.read("MapView.level.objects"))[4][1]);
		assertNull(((Object[][]) Phone.read("MapView.level.objects"))[1][1]);
	}

	/** In the cellar, divided, Lev steps onto the magic circle: the party is united and taken to (4,4). */
	@Test
	public void e_theMagicCircleUnitesTheParty() throws Exception {
		Phone.press("LEFT", "LEFT", "LEFT"); // the stairs down
		Phone.press("ENTER", "ENTER");
		Phone.press("DOWN"); // (2,2) in the cellar
		Phone.press("#");
		Phone.pick("Divide");
		assertEquals(1, Phone.number("GameThread.partyMode"));
		Phone.press("7");
		assertEquals(0, Phone.number("GameThread.partyMode"));
		assertAt(lev, 4, 4);
		for (Object member : new Object[] {mira, oren})
			assertEquals("0.1 4,4", Phone.call(Phone.get(member, "position"), "mapKey") + " " + Phone.get(Phone.get(member, "position"), "x") + ","
					+ Phone.get(Phone.get(member, "position"), "y"));
	}

	/** The plaque at (6,3): gold, experience, day (with the effect's bit) and the three members in "victory001", then "victory002". */
	@Test
	public void f_thePlaqueWritesAVictoryRecord() throws Exception {
		Phone.press("RIGHT", "3");
		assertAt(lev, 6, 3);
		assertEquals("Victory\n\nYour deeds are recorded.", Phone.text());
		Phone.press("ENTER", "ENTER");
		byte[] record = Saves.record("victory001");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		assertEquals(120, in.readInt());
		assertEquals(90, in.readInt());
		assertEquals(3, in.readShort());
		assertEquals(30, in.readShort()); // Lev's maximum hit points, mana, resistances, class, flags, name
		assertEquals(0, in.readShort());
		in.skipBytes(8);
		assertEquals(2, in.readShort());
		in.readByte();
		assertEquals("Lev", in.readUTF());
		String rest = new String(record, "ISO-8859-1");
		assertTrue(rest.indexOf("\0\4Mira") > 0 && rest.indexOf("\0\4Oren") > rest.indexOf("\0\4Mira"));
		Phone.press("LEFT", "RIGHT");
		Phone.press("ENTER", "ENTER");
		assertNotNull(Saves.record("victory002"));
	}

	@Test
	public void g_continueListsNoVictoryRecords() throws Exception {
		Saves.mainMenu("No");
		Phone.pick("Continue");
		assertEquals(Arrays.asList("Spieler-Spielstand", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.pick("Spieler-Spielstand");
	}

	/** After a game whose current member was Oren, divided, New game puts Lev alone at the start, united. */
	@Test
	public void h_aSecondNewGameAfterThePartyStartsClean() throws Exception {
		Phone.press("#");
		Phone.pick("Divide");
		Phone.press("*", "*");
		assertEquals(2, Phone.number("Party.currentSlot"));
		Saves.mainMenu("No");
		Phone.newGame();
		assertEquals("Lev", Phone.read("Party.current().name"));
		assertNull(Phone.read("Party.second"));
		assertEquals(0, Phone.number("GameThread.partyMode"));
		assertEquals(2, Phone.number("Party.current().position.x"));
		assertTrue(Phone.running());
	}

	/** United, the party is placed as one: a member in the fourth slot too, with the two before it empty. */
	@Test
	public void i_aMemberAfterEmptySlotsIsPlacedWithTheParty() throws Exception {
		Object leader = Phone.read("Party.current()"); // the new game's Lev
		Phone.set(Phone.type("Party"), "fourth", oren);
		Phone.call(Phone.type("Party"), "setPosition", 0, 0, 5, 3);
		assertEquals("5,3 5,3", Phone.number(leader, "position.x") + "," + Phone.number(leader, "position.y") + " "
				+ Phone.number(oren, "position.x") + "," + Phone.number(oren, "position.y"));
	}
}
