package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Lev stands in the open gate and lets the archer shoot him: the death and the main menu. */
public class LevDiesTest {

	@Test
	public void levDiesAndTheGameReturnsToTheMainMenu() throws Exception {
		Fight.newGame();
		Fight.toGate();
		Fight.openGate();
		Fight.close();
		Object lev = Phone.read("Party.current()");
		Fight.dice(20); // the archer closes in and hits for 6 every round; the guard only turns
		Fight.press("DOWN");
		for (int round = 0; round < 5; round++) Fight.press("0");
		assertEquals(0, Fight.number(lev, "hp"));
		assertEquals(1, Fight.number(lev, "status"));
		// the dead see nobody, but combat does not end around them: the death is all that follows
		assertEquals("\n\nLev died. <br> Be more careful the next time.", Phone.text());
		Fight.close();
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
		assertTrue(Phone.running());
	}
}
