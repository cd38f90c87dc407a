/*
 * Plays inspecting, using the door, the locked chest and the items of the chest and the floor on
 * one game that a_ starts with New game. The tests share Lev's position and the map's state, so
 * they run in name order; d_ opens the chest whose items e_ moves, and f_ checks that the floor
 * and the chest keep what was left there.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Inspecting, using the door, picking the chest's lock, the chest's and the floor's items, from New game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UseJobsTest {
	/**
	 * b_ tells the door's state on screen by which of the two shows and which is absent.
	 */
	static final int CLOSED = 0x8B4513, OPEN = 0xD2A46E; // the door's pictures

	@Test
	public void a_inspectShowsLookTextsAndFloorItems() throws Exception {
		Phone.newGame();
		// Lev starts at (2,2), so F1 then 1 inspects the tile up-left, (1,1), where a potion lies.
		Phone.press("F1", "1");
		assertEquals("\n\nHealing potion <br> Heals 15 hit points.", Phone.text());
		Phone.close();
		Phone.press("F1", "UP");
		assertEquals("\n\nYou see nothing special.", Phone.text());
		Phone.close();
		// Four DOWNs reach Inspect, the fifth entry, which works the same way as F1.
		Phone.press("#", "DOWN", "DOWN", "DOWN", "DOWN");
		assertEquals("Inspect", Phone.menu()[4]);
		// Key 7 aims down-left at (1,3), the stairs; inspecting them does not move Lev, as the
		// last assertion shows.
		Phone.press("ENTER", "7");
		assertEquals("\n\nStairs lead down.", Phone.text());
		Phone.close();
		assertEquals("0:2,2", Explore.lev());
	}

	@Test
	public void b_useOpensAndClosesTheDoor() throws Exception {
		Phone.walkTo(4, 3);
		Phone.press("F1", "RIGHT");
		assertEquals("\n\nA wooden door. It is closed.", Phone.text());
		Phone.close();
		assertTrue(Explore.pixels(CLOSED) > 0);
		assertEquals(0, Explore.pixels(OPEN));
		Phone.press("ENTER", "RIGHT");
		assertEquals(1, Explore.state(Explore.DOOR));
		assertTrue(Explore.pixels(OPEN) > 0);
		assertEquals(0, Explore.pixels(CLOSED));
		// the right key, held a moment, may walk Lev on into the open doorway
		Phone.walkTo(4, 3);
		// The door's cell reads 3 while closed and 1 while open, and it returns to 3 when the door
		// is used again.
		assertEquals(1, Explore.cell(5, 3));
		Phone.press("F1", "RIGHT");
		assertEquals("\n\nA wooden door. It is open.", Phone.text());
		Phone.close();
		Phone.press("ENTER", "RIGHT");
		assertEquals(0, Explore.state(Explore.DOOR));
		assertEquals(3, Explore.cell(5, 3));
		assertTrue(Explore.pixels(CLOSED) > 0);
		assertEquals("0:4,3", Explore.lev());
	}

	@Test
	public void c_useOnAnEmptyTileFindsNothing() throws Exception {
		// Use is the sixth entry, one below Inspect.
		Phone.press("#", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
		assertEquals("Use", Phone.menu()[5]);
		// From (4,3), UP aims at (4,2), where there is nothing to use.
		Phone.press("ENTER", "UP");
		assertEquals("\n\nThere is nothing to use.", Phone.text());
		Phone.close();
	}

	@Test
	public void d_theLockedChestOffersAChoiceAndTheLockOpens() throws Exception {
		// From (2,3), key 7 aims at the chest at (1,4); a locked chest first offers Pick lock.
		Phone.walkTo(2, 3);
		Phone.press("ENTER", "7");
		assertEquals("What now...", Phone.read("ChoiceMenu.title"));
		assertEquals(Arrays.asList("Pick lock", "Cancel"), Arrays.asList(Phone.menu()));
		// Leaving the choice without picking keeps the lock shut, so the chest's state stays 0.
		Phone.press("0");
		assertEquals(0, Explore.state(Explore.CHEST));
		Phone.press("ENTER", "7", "ENTER");
		assertEquals("\n\nThe lock opens with a slight click.", Phone.text());
		Phone.close();
		assertEquals(1, Explore.state(Explore.CHEST));
	}

	@Test
	public void e_theOpenChestsItemsAreTakenLookedAtAndDropped() throws Exception {
		// Once it is open, the same aim shows the chest's items beside Lev's; closeAll dismisses
		// the messages first.
		Phone.press("ENTER", "7");
		Phone.closeAll();
		assertEquals("Silver coin,Mana ring,Iron key", Explore.names(Phone.read("InventoryScreen.leftItems")));
		Phone.press("ENTER", "ENTER"); // Take the coin
		// With the coin taken, the key has moved up to second, so one DOWN selects it.
		Phone.press("DOWN", "ENTER");
		assertEquals(Arrays.asList("Take", "Look...", "Exit", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("ENTER"); // Take the key
		Phone.press("UP", "ENTER", "DOWN", "ENTER"); // Look... at the ring, which Lev cannot wear
		assertTrue(Phone.text().startsWith("\nMana ring\n"));
		Phone.close();
		// LEFT moves to Lev's items, and the second entry of their menu is Drop.
		Phone.press("LEFT", "UP", "ENTER", "DOWN", "ENTER"); // Drop the coin, the first of Lev's items
		assertEquals("Iron key", Explore.names(Phone.read("InventoryScreen.rightItems")));
		Phone.press("0");
		// A dropped item goes to the end of the chest's list, so the coin now follows the ring.
		assertEquals("Mana ring,Silver coin", Explore.names(Phone.get(Explore.element(Explore.CHEST), "items")));
		assertEquals("Iron key", Explore.names(Phone.read("Party.current().items")));
	}

	@Test
	public void f_floorItemsAreTakenAndDroppedAndStayOnTheMap() throws Exception {
		// From (2,3), key 9 aims down-right at the bread on the floor at (3,4).
		Phone.press("ENTER", "9");
		assertEquals("Bread", Explore.names(Phone.read("InventoryScreen.leftItems")));
		Phone.press("ENTER", "ENTER"); // Take
		Phone.press("RIGHT", "RIGHT", "ENTER"); // the helmet, top of the middle column
		Phone.closeAll();
		// Put away comes first in the menu because the helmet is worn; two DOWNs reach Drop.
		assertEquals(Arrays.asList("Put away", "Use with...", "Drop", "Look...", "Exit", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("DOWN", "DOWN", "ENTER");
		Phone.press("0");
		// The helmet now lies on the floor where the bread was taken from.
		assertEquals("Iron helmet", Explore.floor(3, 4));
		assertEquals("Iron key,Bread", Explore.names(Phone.read("Party.current().items")));
		// Taking the stairs down and back up reloads the map, which the assertions below check for
		// kept items.
		Phone.press("LEFT"); // down the stairs and back up
		Phone.close();
		Phone.press("LEFT");
		Phone.close();
		assertEquals("0:2,3", Explore.lev());
		assertEquals("Iron helmet", Explore.floor(3, 4));
		assertEquals("Mana ring,Silver coin", Explore.names(Phone.get(Explore.element(Explore.CHEST), "items")));
	}
}
