/*
 * Plays the sage's talk, his stepping aside, the sign and the gate quest on one game that a_
 * starts with New game. Each test goes on from where the last left Lev, so the methods run in name
 * order and none of them works alone. d_ fetches the key from the chest, which e_ and f_ then use.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talking to the sage, his step aside and waiting, the sign's messages and quest, and the key used with the gate, from New game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkJobsTest {
	/**
	 * The sage's first exchange; d_ expects it again, with the lines unlocked by the key appended
	 * after the same " <br>  <br> " separator.
	 */
	static final String FIRST = "Lev: Greetings. <br>  <br> Sage: Welcome, knight. The chest by the west wall hides a key.";

	@Test
	public void a_talkingShowsTheLinesWhoseConditionsHold() throws Exception {
		Phone.newGame();
		Phone.walkTo(4, 3);
		// ENTER with a direction acts on the neighbouring tile: here the closed door at (5,3),
		// which opens.
		Phone.press("ENTER", "RIGHT");
		Phone.walkTo(6, 3);
		Phone.walkTo(6, 2);
		// From (6,2) the sage stands to the right, so his choice menu opens.
		Phone.press("ENTER", "RIGHT");
		assertEquals("What now...", Phone.read("ChoiceMenu.title"));
		assertEquals(Arrays.asList("Talk", "Learn a spell", "Step aside", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("ENTER");
		assertEquals("Sage\n\n" + FIRST, Phone.text());
		Phone.close();
	}

	@Test
	public void b_theSageStepsAsideAndWalksOnWhileLevWaits() throws Exception {
		// ENTER RIGHT reopens the sage's menu and two DOWNs pick Step aside, its third entry.
		Phone.press("ENTER", "RIGHT", "DOWN", "DOWN", "ENTER");
		assertEquals("8,2", Explore.npc(Explore.SAGE));
		String[] to = {"9,2", "10,1", "10,1"};
		for (int i = 0; i < to.length; i++) {
			// Lev waits a turn while the sage walks his path: (9,2), then (10,1), where he stays.
			Phone.press("0");
			assertEquals(to[i], Explore.npc(Explore.SAGE));
		}
		assertEquals("0:6,2", Explore.lev());
		// the walk turned his picture to a facing; his waypoint index is another field
		Object sage = Phone.call(Phone.read("MapLoader.npcs"), "get", Explore.SAGE);
		assertTrue(Arrays.asList(36, 37, 38, 39).contains(((Number) Phone.get(sage, "frame")).intValue()));
		assertEquals(0, ((Number) Phone.get(sage, "waypointIndex")).intValue());
	}

	@Test
	public void c_theSignShowsTwoMessagesAndTheQuestLogListsTheSecond() throws Exception {
		// The sign stands at (6,1), straight above Lev.
		Phone.press("ENTER", "UP");
		assertEquals("Signpost\n\nSouth: the guard room. West: the storeroom.", Phone.text());
		Phone.close();
		assertEquals("The gate\n\nFind the key that opens the gate to the south.", Phone.text());
		Phone.close();
		// The action menu's second entry opens the inventory screen.
		Phone.press("#", "DOWN", "ENTER");
		Phone.closeAll();
		// Each # moves the screen on by one tab, so three presses from the first reach tab 3,
		// whose sections list the quest's title and text.
		Phone.press("#", "#", "#");
		assertEquals(3, Phone.number("InventoryScreen.tab"));
		assertEquals("The gate", ((String[][]) Phone.read("InventoryScreen.centerPanel.sections()"))[0][0]);
		assertEquals("Find the key that opens the gate to the south.", ((String[][]) Phone.read("InventoryScreen.centerPanel.sections()"))[0][1]);
		Phone.press("0");
	}

	@Test
	public void d_withTheKeyTheSageSaysMore() throws Exception {
		Phone.walkTo(2, 3);
		// From (2,3), key 7 aims at the chest at (1,4); ENTER picks Pick lock and the message is
		// closed.
		Phone.press("ENTER", "7", "ENTER");
		Phone.close();
		// In the chest the key is the third item, after the coin and the ring, hence two DOWNs.
		Phone.press("ENTER", "7", "DOWN", "DOWN", "ENTER", "ENTER", "0"); // take the key from the chest
		assertEquals("Iron key", Explore.names(Phone.read("Party.current().items")));
		Phone.walkTo(4, 3);
		Phone.walkTo(6, 3);
		Phone.walkTo(9, 2);
		// From (9,2), key 3 aims up-right at the sage, who now stands at (10,1).
		Phone.press("ENTER", "3", "ENTER");
		assertEquals("Sage\n\n" + FIRST + " <br>  <br> Lev: I have the key. <br>  <br> Sage: Then open the gate to the south. Beware of the guards.", Phone.text());
		Phone.close();
	}

	@Test
	public void e_anItemUsedWithAnEmptyTileFindsNothing() throws Exception {
		Phone.press("#", "DOWN", "ENTER", "LEFT", "ENTER");
		assertEquals(Arrays.asList("Use with...", "Drop", "Look...", "Exit", "Cancel"), Arrays.asList(Phone.menu()));
		// ENTER picks Use with... and UP aims at the empty tile (9,1).
		Phone.press("ENTER", "UP");
		assertEquals("\n\nThere is nothing to use.", Phone.text());
		Phone.close();
		// A use that finds nothing keeps the key.
		assertEquals("Iron key", Explore.names(Phone.read("Party.current().items")));
	}

	@Test
	public void f_theKeyUsedWithTheGateOpensItAndEndsTheQuest() throws Exception {
		Phone.walkTo(8, 4);
		assertEquals(0, Explore.cell(8, 5));
		// From (8,4), DOWN aims the key at the gate below, at (8,5).
		Phone.press("#", "DOWN", "ENTER", "LEFT", "ENTER", "ENTER", "DOWN");
		assertEquals("\n\nThe key turns. The gate swings open.", Phone.text());
		Phone.close();
		assertEquals(1, Explore.state(Explore.GATE));
		// The gate's cell changes from 0 to 1, and using it consumes the key and closes the quest.
		assertEquals(1, Explore.cell(8, 5));
		assertEquals("", Explore.names(Phone.read("Party.current().items")));
		assertEquals(0, Phone.number("Party.questLog.keys.size"));
	}
}
