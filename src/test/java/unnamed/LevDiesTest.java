package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Lev fells the guard in the open gate, then lets the archer shoot him from afar: the death and the
 * main menu.
 */
public class LevDiesTest {

	@Test
	public void levDiesAndTheGameReturnsToTheMainMenu() throws Exception {
		Phone.newGame();
		Fight.toGate();
		Fight.openGate();
		Phone.closeAll();
		Object lev = Phone.read("Party.current()"), guard = Fight.npc(Fight.GUARD);
		Fight.dice(1); // Lev waits: the guard walks up into the gate, its blows miss
		Phone.press("0");
		Fight.dice(20, 1, 8); // Lev's sword: 16 x (8 + 1) / 10 = 14 fells the guard (10)
		Phone.press("ENTER", "DOWN");
		assertEquals(1, Phone.number(guard, "status"));
		assertNull(Phone.text());
		assertEquals(0, Phone.number("GameThread.gamePhase")); // nobody in sight: the fight ends
		Fight.dice(20); // the archer closes in and hits for 6 every round
		Phone.press("DOWN");
		for (int round = 0; round < 5; round++) Phone.press("0");
		assertEquals(0, Phone.number(lev, "hp"));
		assertEquals(1, Phone.number(lev, "status"));
		// the dead see nobody, but combat does not end around them: the death is all that follows
		assertEquals("\n\nLev died. <br> Be more careful the next time.", Phone.text());
		Phone.closeAll();
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
		assertTrue(Phone.running());
	}
}
