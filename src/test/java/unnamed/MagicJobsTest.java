package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Magic. Lev, the knight of New game, has no magic (a knight's magic skills stand at -1), so the
 * spells are played by a Paladin: a saved game that the game writes (Save) after Lev has been
 * made one, loaded with Continue. He has the divine skills 2, 10 mana of his own and the spells
 * Holy armour (9) and Death ward (28) on himself, Fear of god (37) and Black sleep (13) on an
 * enemy, Find weakness (17) on a member; the sage teaches him Healing (7), the purse a level up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MagicJobsTest {

	/** From (10,3): the bed below, as often as it takes to fill the mana (a rest gives 2d4 + 8 and more). */
	private static void rest() throws Exception {
		for (int i = 0; Play.mana() < Phone.number("Party.current().effectiveMaxMp"); i++) {
			assertTrue("three rests fill the mana", i < 3);
			Play.use("DOWN");
			assertTrue(Phone.text().contains("Mana"));
			Phone.close();
		}
	}

	@Test
	public void a_aKnightIsNoCasterAndCannotWearTheManaRing() throws Exception {
		Phone.newGame();
		Phone.press("#", "ENTER");
		assertTrue(Phone.text().contains("There is no active Wizard in the group."));
		Phone.close();
		Play.openTheChest();
		Phone.press("DOWN", "ENTER");
		assertEquals(Arrays.asList("Take", "Look...", "Exit", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("0", "0");
		assertEquals(0, Phone.number("Party.current().effectiveMaxMp"));
	}

	@Test
	public void b_aSavedPaladinComesBackWithContinue() throws Exception {
		Object lev = Play.lev();
		Phone.set(lev, "classFlag", (short) 4);
		for (int skill = 30; skill <= 32; skill++) Phone.call(lev, "setStat", skill, 2);
		Phone.call(lev, "setStat", 60, 10);
		Object spells = Phone.get(lev, "knownSpells");
		for (byte spell : new byte[] {9, 28, 37, 13, 17}) spells.getClass().getMethod("add", Object.class).invoke(spells, Byte.valueOf(spell));
		Phone.press("#", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "ENTER"); // Save
		assertTrue(Phone.text().contains("The game has been saved."));
		Phone.close();
		Phone.press("#", "UP", "UP", "ENTER"); // Main menu
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
		Phone.press("DOWN", "ENTER"); // Continue
		assertEquals(Arrays.asList("Spieler-Spielstand", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("ENTER");
		assertNotSame(lev, Play.lev());
		assertEquals("Paladin", GameStrings.classNameFromFlag(((Number) Phone.read("Party.current().classFlag")).shortValue()));
		assertEquals("9 28 37 13 17", Play.spells("Party.current().knownSpells"));
		assertEquals(10, Phone.number("Party.current().maxMp"));
		assertEquals(0, Play.mana());
	}

	@Test
	public void c_theManaRingRaisesAPaladinsMaximumMana() throws Exception {
		Play.use("LEFT");
		Phone.press("DOWN", "ENTER");
		assertEquals("Equip", Phone.menu()[0]);
		Phone.press("ENTER", "0");
		assertEquals(20, Phone.number("Party.current().effectiveMaxMp"));
	}

	@Test
	public void d_theSageTeachesHealing() throws Exception {
		Play.walkToTheSage();
		Play.use("UP");
		Phone.press("DOWN", "ENTER"); // Learn a spell
		assertTrue(Phone.text().contains("The sage explains a spell of healing."));
		Phone.close();
		assertEquals("9 28 37 13 17 7", Play.spells("Party.current().knownSpells"));
	}

	@Test
	public void e_theSpellBookShowsGroupsSpellsAndTheirCosts() throws Exception {
		// No recent spell yet: Cast... opens the book at once, with its help the first time.
		Phone.press("#", "ENTER");
		assertTrue(Phone.text().contains("#-key"));
		Phone.close();
		assertEquals("Cast...", Phone.read("MenuScreen.title"));
		assertEquals("9 28", Play.spells("MenuScreen.currentGroup")); // Divine Aid
		assertTrue(Phone.text().contains("Holy armour"));
		assertTrue(Phone.text().contains("Mana-costs: 4"));
		Phone.press("RIGHT");
		assertTrue(Phone.text().contains("Death ward"));
		Phone.press("#");
		assertEquals("37", Play.spells("MenuScreen.currentGroup")); // Divine Wrath
		Phone.press("*", "ENTER");
		assertEquals("Cast...?", Phone.read("ChoiceMenu.title"));
		Phone.press("ENTER");
		assertTrue(Phone.text().contains("You don't have enough Mana."));
		Phone.close();
		Phone.press("0");
		assertEquals(0, Phone.number("GameThread.gameMode"));
		assertEquals("-1 -1 -1 -1 / 0", Play.recentSpells());
	}

	@Test
	public void f_theBookCastsOnThePaladinHimself() throws Exception {
		Phone.walkTo(10, 3);
		rest();
		Phone.press("#", "ENTER", "ENTER", "ENTER");
		assertTrue(Play.hasEffect(Play.lev(), 9));
		assertEquals(16, Play.mana());
		assertEquals("9 -1 -1 -1 / 1", Play.recentSpells());
	}

	@Test
	public void g_theBarsLastPlaceOpensTheBookForAMemberSpell() throws Exception {
		Phone.press("#", "ENTER");
		assertEquals(8, Phone.number("GameThread.gameMode"));
		Phone.press("LEFT"); // wraps to the last place: the recent spell, close, book
		assertEquals(2, Phone.number("MapView.selectedSlot"));
		Phone.press("ENTER", "#", "#", "#"); // Find weakness, the group Essence Water/Earth
		assertEquals("17", Play.spells("MenuScreen.currentGroup"));
		Phone.press("ENTER", "ENTER");
		assertEquals(Arrays.asList("Lev", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("ENTER");
		assertTrue(Play.hasEffect(Play.lev(), 17));
		assertEquals(8, Play.mana());
		assertEquals("17 9 -1 -1 / 2", Play.recentSpells());
	}

	@Test
	public void h_theBarCastsOnSelfAndMovesTheSpellToTheFront() throws Exception {
		Phone.press("#", "ENTER", "RIGHT", "ENTER");
		assertEquals(4, Play.mana());
		assertEquals("9 17 -1 -1 / 2", Play.recentSpells());
	}

	@Test
	public void i_theBarRefusesASpellBeyondTheMana() throws Exception {
		Phone.press("#", "ENTER", "RIGHT", "ENTER");
		assertTrue(Phone.text().contains("You don't have enough Mana."));
		Phone.close();
		assertEquals(0, Phone.number("GameThread.gameMode"));
		assertEquals(4, Play.mana());
	}

	@Test
	public void j_theBarCastsOnAMember() throws Exception {
		rest();
		Phone.press("#", "ENTER", "RIGHT", "ENTER");
		assertEquals("Select target", Phone.read("ChoiceMenu.title"));
		Phone.press("ENTER");
		assertEquals(12, Play.mana());
		assertEquals("17 9 -1 -1 / 2", Play.recentSpells());
	}

	@Test
	public void k_aLevelUpTeachesACasterASpell() throws Exception {
		Phone.walkTo(4, 3);
		Phone.walkTo(4, 4); // the purse
		Phone.close();
		int gain = Phone.number("Party.current().maxMp") - 10; // 1d4 + 3
		assertTrue("mana +" + gain, gain >= 4 && gain <= 7);
		assertEquals(12 + gain, Play.mana());
		Phone.press("ENTER", "ENTER", "ENTER", "DOWN", "DOWN", "ENTER"); // Strength; Accept
		assertTrue(Arrays.asList((Object[]) Phone.read("LevelPanel.entries.elements")).containsAll(
				Arrays.asList("Magic skills", "Divine Healing", "Divine Aid", "Divine Wrath")));
		for (int i = 0; i < 4; i++) Phone.press("DOWN", "ENTER", "ENTER"); // Blunt, Piercing, Shoot (2), Throw
		Phone.press("ENTER", "DOWN", "DOWN", "ENTER"); // Accept
		assertTrue(Phone.text().contains("Learn a new spell."));
		Phone.close();
		assertEquals("Learn", Phone.read("MenuScreen.title"));
		assertEquals("35", Play.spells("MenuScreen.currentGroup")); // Holy light, within Divine Aid 2
		Phone.press("ENTER", "ENTER");
		assertEquals("9 28 37 13 17 7 35", Play.spells("Party.current().knownSpells"));
		Phone.press("DOWN", "ENTER"); // Overview
		assertTrue(Phone.text().contains("Mana <tab> +" + gain));
		assertTrue(Phone.text().endsWith("Learned spells\nHoly light"));
		Phone.close();
		Phone.press("ENTER"); // Accept
		assertEquals(0, Phone.number("GameThread.gameMode"));
	}

	@Test
	public void l_theBarCastsOnAnEnemyInSight() throws Exception {
		Phone.walkTo(10, 3);
		rest();
		int full = Play.mana();
		Play.use("UP"); // the bandit
		Phone.press("DOWN", "ENTER"); // Insult
		Phone.close();
		Phone.close(); // the combat's help
		assertEquals(2, Phone.number("GameThread.gamePhase"));
		Object bandit = Phone.get(((Object[]) Phone.read("Party.spottedUnits.elements"))[0], "unit");
		assertEquals("Bandit", Phone.call(bandit, "getName"));
		// Black sleep from the book, which the bar's last place opens; then the target mode.
		Phone.press("#", "ENTER", "LEFT", "ENTER", "#", "#", "ENTER", "ENTER");
		assertEquals(7, Phone.number("GameThread.gameMode"));
		Phone.press("6");
		assertEquals(0, Phone.number("GameThread.selectedIndex"));
		Phone.press("ENTER");
		assertTrue(Play.hasEffect(bandit, 1));
		assertEquals(full - 8, Play.mana());
		assertEquals("13 17 9 -1 / 3", Play.recentSpells());
		// Again from the bar, whose first place now holds it; 4 also reaches the bandit.
		Phone.press("#", "ENTER", "ENTER", "4", "ENTER");
		assertEquals(full - 16, Play.mana());
		assertEquals("13 17 9 -1 / 3", Play.recentSpells());
	}
}
