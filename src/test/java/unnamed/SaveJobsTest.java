package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save, Continue and back to the main menu, played with the record stores on disk across restarts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobsTest {
	private static String saved;
	private static byte[] record;

	@Test
	public void a_continueWithoutSavesSaysSo() throws Exception {
		Saves.start();
		Phone.pick("Continue");
		assertEquals("\n\nNo savegames present", Phone.text());
		Phone.press("ENTER", "ENTER");
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
	}

	/** Opens the door, takes the bread, reads the sign, moves the sage, takes the letter in the cellar, and saves. */
	@Test
	public void b_saveWritesThePlayersStore() throws Exception {
		Phone.newGame();
		Phone.press("RIGHT", "9");
		Phone.press("ENTER");
		Phone.press("RIGHT"); // opens the door at (5,3)
		Phone.press("7"); // onto the bread at (3,4)
		takeFromTheFloor(true);
		Phone.press("3", "RIGHT", "3");
		Phone.press("ENTER");
		Phone.press("UP"); // reads the sign at (6,1)
		Phone.press("ENTER", "ENTER", "ENTER", "ENTER", "ENTER");
		Phone.press("RIGHT");
		Phone.pick("Step aside"); // the sage walks to (8,1)
		Phone.press("7", "LEFT", "LEFT", "LEFT", "LEFT"); // the stairs down at (1,3)
		Phone.press("ENTER", "ENTER");
		assertEquals("0.1", Phone.read("Party.current().position.mapKey()"));
		Phone.press("9"); // onto the letter at (3,2)
		takeFromTheFloor(false);
		Phone.press("1", "LEFT"); // up the stairs at (1,1), back to (2,3)
		Phone.press("ENTER", "ENTER");
		assertEquals("0.0", Phone.read("Party.current().position.mapKey()"));
		assertEquals((byte) 1, Phone.get(Phone.list(Phone.read("MapLoader.elements"))[2], "state")); // the door
		Saves.save();
		saved = Saves.state();
		record = Saves.record("Spieler-Spielstand");
		assertNotNull(record);
		assertTrue(saved.contains("first: CreatureData(") && saved.contains("Weapon:Bread") && saved.contains("Weapon:Old letter"));
	}

	private static void takeFromTheFloor(boolean firstTime) throws Exception {
		Phone.press("#");
		Phone.pick("Inventory...");
		if (firstTime) Phone.press("ENTER", "ENTER", "ENTER", "ENTER", "ENTER", "ENTER", "ENTER", "ENTER");
		Phone.press("ENTER");
		Phone.pick("Take");
		Phone.press("0");
	}

	@Test
	public void c_mainMenuAsksToSaveOnlyAfterTenSeconds() throws Exception {
		Saves.mainMenu(null); // just saved: no question
		Phone.pick("Continue");
		Phone.press("ENTER", "ENTER", "ENTER"); // the save, and the recorded message shown again
		assertEquals(saved, Saves.state());
		Thread.sleep(10500);
		Phone.press("#");
		Phone.pick("Main menu");
		assertEquals(Arrays.asList("Yes", "No", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.pick("Cancel");
		assertNull(Phone.read("ChoiceMenu.title"));
		Phone.press("RIGHT"); // still in the game
		assertEquals(3, Phone.number("Party.current().position.x"));
		Saves.mainMenu("No");
		assertArrayEquals(record, Saves.record("Spieler-Spielstand"));
		Phone.pick("Continue");
		Phone.press("ENTER", "ENTER", "ENTER");
		Phone.press("RIGHT");
		Thread.sleep(10500);
		Phone.press("#");
		Phone.pick("Main menu");
		Phone.pick("Yes");
		assertEquals("\n\nThe game has been saved.", Phone.text());
		Phone.press("ENTER", "ENTER");
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
		assertFalse(Arrays.equals(record, Saves.record("Spieler-Spielstand")));
	}

	@Test
	public void d_continueAfterARestartBringsTheGameBack() throws Exception {
		Phone.pick("Continue");
		Phone.press("ENTER", "ENTER", "ENTER");
		Phone.press("LEFT");
		Saves.save();
		String before = Saves.state();
		Saves.restart("No");
		Phone.pick("Continue");
		assertEquals(Arrays.asList("Spieler-Spielstand", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("ENTER");
		assertEquals("The gate\n\nFind the key that opens the gate to the south.", Phone.text()); // the sign's change, recorded
		Phone.press("ENTER", "ENTER");
		assertEquals(before, Saves.state());
		Phone.press("LEFT"); // the stairs down: the letter is gone from the cellar's floor
		Phone.press("ENTER", "ENTER");
		assertNull(((Object[][]) Phone.read("MapView.level.items"))[3][2]);
	}

	@Test
	public void e_aSecondNewGameStartsClean() throws Exception {
		Saves.mainMenu("No");
		Phone.newGame();
		assertEquals(0, Phone.number("Party.gold"));
		assertEquals(0, Phone.number("MapView.mapEvents.keys.size"));
		assertEquals((byte) 0, Phone.get(Phone.list(Phone.read("MapLoader.elements"))[2], "state"));
		assertEquals(2, Phone.number("Party.current().position.x"));
		assertEquals("0.0", Phone.read("Party.current().position.mapKey()"));
	}

	/** Saved in combat when no member has action points left, the game comes back through Continue. */
	@Test
	public void f_aGameSavedInCombatWithNoActionPointsLeftLoads() throws Exception {
		Phone.set(Phone.type("GameThread"), "gamePhase", (byte) 2);
		Phone.set(Phone.read("Party.current()"), "movementLeft", (byte) 0);
		Saves.save();
		Phone.closeAll(); // the turn goes on to the enemies, and the hint when the fight ends
		Saves.mainMenu(null);
		Phone.pick("Continue");
		Phone.pick("Spieler-Spielstand");
		assertEquals(2, Phone.number("GameThread.gamePhase"));
		assertEquals(0, Phone.number("Party.current().movementLeft"));
	}
}
