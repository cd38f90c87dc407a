/*
 * Runs one New game through the inventory, with the tests in name order sharing its state: only
 * the first starts the game, and each later test begins where the one before left Lev. Items are
 * handled through keys on the inventory screen and checked through the party's equipment, its
 * rucksack and the floor of the map.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The inventory: equip, put away, look at, drop and use items, the status tabs, and rest on the bed, from New game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InventoryJobsTest {

	/**
	 * The name of what Lev wears in an equipment slot, or null when it is empty; slot 3 holds the
	 * sword and slot 4 the bow.
	 */
	static String worn(int slot) throws Exception {
		Object item = ((Object[]) Phone.read("Party.current().equipment"))[slot];
		return item == null ? null : (String) Phone.call(item, "getName");
	}

	/** Opens the inventory from the action menu, on Lev's own tile. */
	static void inventory() throws Exception {
		Phone.press("#", "DOWN", "ENTER");
		// Clears any text that is still open, such as help pages, so the keys that follow reach
		// the inventory.
		Phone.closeAll();
	}

	@Test
	public void a_itemsAreEquippedPutAwayLookedAtAndDropped() throws Exception {
		Phone.newGame();
		Phone.walkTo(3, 1);
		inventory();
		assertEquals("Short bow", Explore.names(Phone.read("InventoryScreen.leftItems")));
		Phone.press("ENTER");
		// The first look at the bow may bring weapons help, which must be closed before its menu
		// takes keys.
		Phone.closeAll();
		assertEquals(Arrays.asList("Equip", "Take", "Look...", "Exit", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("ENTER");
		assertEquals("Short bow", worn(4));
		Phone.press("RIGHT", "DOWN", "ENTER"); // the sword, second in the left column
		assertEquals(Arrays.asList("Put away", "Use with...", "Drop", "Look...", "Exit", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("ENTER");
		assertNull(worn(3));
		assertEquals("Long sword", Explore.names(Phone.read("Party.current().items")));
		Phone.press("LEFT", "LEFT", "UP", "ENTER", "DOWN", "DOWN", "DOWN", "ENTER"); // Look... at it in the rucksack
		assertTrue(Phone.text().startsWith("\nLong sword\n"));
		Phone.close();
		Phone.press("ENTER", "DOWN", "DOWN", "ENTER"); // Drop
		// Dropping returns to the inventory, and 0 leaves it before the rucksack and floor are
		// read.
		Phone.press("0");
		assertEquals("", Explore.names(Phone.read("Party.current().items")));
		assertEquals("Long sword", Explore.floor(3, 1));
	}

	@Test
	public void b_theBreadHurtsAndThePotionHeals() throws Exception {
		Phone.walkTo(3, 4);
		inventory();
		Phone.press("ENTER", "ENTER", "0"); // Take the bread
		Phone.walkTo(1, 1);
		inventory();
		Phone.press("ENTER", "ENTER"); // Take the potion
		// The first item of the rucksack is the bread, since the potion is still there after it is
		// used.
		Phone.press("LEFT", "ENTER");
		assertEquals(Arrays.asList("Use", "Use with...", "Drop", "Look...", "Exit", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("ENTER");
		// The bread leaves Lev at 10 hit points; the potion then heals 15, giving 25.
		assertEquals(10, Phone.number("Party.current().hp"));
		assertEquals("Healing potion", Explore.names(Phone.read("Party.current().items")));
		Phone.press("ENTER", "ENTER");
		assertEquals(25, Phone.number("Party.current().hp"));
		assertEquals("", Explore.names(Phone.read("Party.current().items")));
		Phone.press("0");
	}

	@Test
	public void c_restOnTheBedRegenerates() throws Exception {
		Phone.walkTo(4, 3);
		Phone.press("ENTER", "RIGHT");
		Phone.walkTo(6, 3);
		Phone.walkTo(9, 4);
		Phone.press("ENTER", "RIGHT");
		// The bed adds 5 to the 25 left by the potion, giving the full 30.
		assertEquals("\nLev\nRegenerates 5 Hits.", Phone.text());
		Phone.close();
		assertEquals(30, Phone.number("Party.current().hp"));
	}

	@Test
	public void d_theStatusTabsShowStatsSkillsAndQuests() throws Exception {
		inventory();
		// Each # moves to the next tab: stats, then skills, then quests.
		Phone.press("#");
		String[][] stats = (String[][]) Phone.read("InventoryScreen.centerPanel.sections()");
		assertEquals("Misc", stats[1][0]);
		assertTrue(stats[0][1].startsWith("Fist 8/1, 1-4 <br> Short bow 5, 1-6 <br> Armour: 3"));
		Phone.press("#");
		String[][] skills = (String[][]) Phone.read("InventoryScreen.centerPanel.sections()");
		assertEquals("General skills", skills[1][0]);
		assertTrue(skills[1][1].contains("Lockpick  <tab> 3"));
		Phone.press("#"); // no quest yet: the tab shows its heading alone
		assertEquals(3, Phone.number("InventoryScreen.tab"));
		assertNull(Phone.read("InventoryScreen.centerPanel"));
		Phone.press("#", "0");
	}
}
