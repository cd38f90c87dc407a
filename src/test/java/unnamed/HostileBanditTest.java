package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bandit (10,2), whom the "Insult" choice turns hostile (effect 19), fights like the other
 * hostiles: it chases Lev, strikes and takes his blows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostileBanditTest {
	private static Object lev, bandit;

	@Test
	public void a_anInsultTurnsTheBanditHostile() throws Exception {
		Phone.newGame();
		lev = Phone.read("Party.current()");
		bandit = Fight.npc(Fight.BANDIT);
		// by the door (opened from (4,3)) to (9,2), beside the bandit
		Phone.press("9", "RIGHT", "ENTER", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "3");
		assertEquals(0, Phone.number("GameThread.gamePhase")); // a peaceful unit is not an enemy
		Phone.press("ENTER", "RIGHT");
		assertEquals(Arrays.asList("Talk", "Insult", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.press("DOWN", "ENTER");
		assertTrue(Phone.text().endsWith("The bandit draws his club!"));
		Phone.closeAll();
		assertEquals(1, Phone.number(bandit, "faction"));
		assertEquals(2, Phone.number("GameThread.gamePhase"));
		assertSame(bandit, Phone.get(((Object[]) Phone.read("Party.spottedUnits.elements"))[0], "unit"));
	}

	@Test
	public void b_theBanditChasesLevAndStrikes() throws Exception {
		Phone.press("7", "LEFT"); // (7,3): each step costs an action point
		assertEquals(1, Phone.number(lev, "movementLeft"));
		// the enemies' round: the sage turns (20: no), the bandit hits (20), Lev fails to parry (1),
		// the club rolls 6; the archer and the guard turn (20: no)
		Fight.dice(20, 20, 1, 6, 20);
		Phone.press("0"); // waiting ends the turn
		// the bandit (mode 0) walked up to Lev and struck him: 6 on the d6 and its 1, armour 3
		int dx = Math.abs(Phone.number(bandit, "position.x") - 7), dy = Math.abs(Phone.number(bandit, "position.y") - 3);
		assertTrue(dx <= 1 && dy <= 1);
		assertEquals(24, Phone.number(lev, "hp"));
		assertEquals(3, Phone.number(lev, "movementLeft"));
	}

	@Test
	public void c_levStrikesBack() throws Exception {
		int x = Phone.number(bandit, "position.x"), y = Phone.number(bandit, "position.y");
		String key = "" + "123456789".charAt((y - 3 + 1) * 3 + (x - 7 + 1));
		Fight.dice(20, 1, 1); // hit, no parry, 1 on the sword's d8: 3 damage
		Phone.press("ENTER");
		assertEquals(4, Phone.number("GameThread.gameMode"));
		Phone.press(key);
		assertEquals(5, Phone.number(bandit, "hp"));
		assertEquals(1, Phone.number(lev, "movementLeft")); // a blow costs half the action points
	}
}
