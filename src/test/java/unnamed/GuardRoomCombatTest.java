package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One fight from New game: Lev takes the short bow, opens the gate to the guard room and meets the
 * guard (8,7, club, walks up) and the archer (2,7, bow). Spotting, the bow, the guard's approach and
 * blow, melee, loot, the end of combat, the archer's turns and the dead after leaving the area and
 * coming back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuardRoomCombatTest {
	private static Object lev, guard, archer;

	@Test
	public void a_openingTheGateStartsCombat() throws Exception {
		Phone.newGame();
		Fight.takeBow();
		Fight.toGate();
		lev = Phone.read("Party.current()");
		guard = Fight.npc(Fight.GUARD);
		archer = Fight.npc(Fight.ARCHER);
		// Lev's perception (19) reaches the guard three tiles away, but the closed gate hides it
		assertEquals(19, Phone.number(lev, "detection"));
		assertEquals(0, Phone.number("GameThread.gamePhase"));
		assertEquals(0, Phone.number("Party.spottedUnits.size"));
		// seeing nobody, the guard stands at home and turns on a d20 of 3 or less
		int facing = Phone.number(guard, "facing");
		Fight.dice(1);
		Phone.press("0");
		assertEquals((facing + 1) % 8, Phone.number(guard, "facing"));
		assertEquals(Arrays.asList(8, 7), Arrays.asList(Phone.number(guard, "position.x"), Phone.number(guard, "position.y")));
		Fight.openGate();
		assertTrue(Phone.text().endsWith("The gate swings open."));
		Phone.press("ENTER", "ENTER");
		assertTrue(Phone.text().contains("To attack with a short-range weapon"));
		Phone.closeAll();
		assertEquals(2, Phone.number("GameThread.gamePhase"));
		// the guard is spotted and sees Lev; the archer stays behind the wall
		assertEquals(1, Phone.number("Party.spottedUnits.size"));
		assertSame(guard, Phone.get(((Object[]) Phone.read("Party.spottedUnits.elements"))[0], "unit"));
		assertEquals(1, Phone.number(guard, "targets.size"));
		assertEquals(0, Phone.number(archer, "targets.size"));
		// a fresh turn: full action points, two rounds before combat may end
		assertEquals(3, Phone.number(lev, "movement"));
		assertEquals(3, Phone.number(lev, "movementLeft"));
		assertEquals(2, Phone.number("GameThread.turnsLeft"));
	}

	@Test
	public void b_theBowHitsTheGuardWhoWalksUpToLev() throws Exception {
		Fight.dice(20, 1, 6); // to-hit 20, the guard's parry 1, then 6 on every die
		Phone.press("ENTER");
		assertEquals(6, Phone.number("GameThread.gameMode"));
		Phone.press("6");
		assertEquals(0, Phone.number("GameThread.selectedIndex"));
		Phone.press("ENTER");
		assertEquals(1, Phone.number(guard, "hp")); // 10 - 9
		// the arrow leaves effect 42: perception +3 for 5 turns
		Object effect = ((Object[]) Phone.get(guard, "effects.elements"))[0];
		assertEquals(42, Phone.number(effect, "kind"));
		assertEquals(13, Phone.number(guard, "detection"));
		// the shot took the whole turn: the guard (mode 0) walked up into the open gate beside Lev,
		// its blows missed (6 to hit), and Lev's next turn began
		assertEquals(Arrays.asList(8, 5), Arrays.asList(Phone.number(guard, "position.x"), Phone.number(guard, "position.y")));
		assertEquals(30, Phone.number(lev, "hp"));
		assertEquals(0, Phone.number("GameThread.gameMode"));
		assertEquals(3, Phone.number(lev, "movementLeft"));
		assertEquals(1, Phone.number("GameThread.turnsLeft"));
	}

	@Test
	public void c_theGuardStrikesLev() throws Exception {
		// the enemies' round: the sage and the bandit do not turn (20); the guard hits (20), Lev
		// fails to parry (1), the club rolls 4; its second blow misses (1); the archer does not turn
		Fight.dice(20, 20, 20, 1, 4, 1, 20);
		Phone.press("0"); // Lev waits
		assertEquals(22, Phone.number(lev, "hp")); // 16 x (4 + 2 + 2 - 3) / 10 = 8
		assertEquals(5, Phone.number(guard, "position.y")); // beside Lev it stays and strikes
		assertEquals(3, Phone.number(lev, "movementLeft"));
	}

	@Test
	public void d_meleeKillsTheGuardWhoLeavesItsClubAndFangsAndTheFightEnds() throws Exception {
		Fight.dice(20, 1, 8, 1); // hit, no parry, 8 on the sword's d8, then every die 1
		Phone.press("ENTER");
		assertEquals(4, Phone.number("GameThread.gameMode"));
		Phone.press("DOWN");
		assertEquals(1, Phone.number(guard, "status"));
		assertFalse(Fight.onMap(guard));
		assertEquals(Arrays.asList("Guard's club", "Guard's fangs"), Fight.itemsAt(8, 5));
		// nobody is left in sight and the rounds have run out: combat ends, the party is united
		assertTrue(Phone.text().contains("To reunite them"));
		Phone.closeAll();
		assertEquals(0, Phone.number("GameThread.gamePhase"));
		assertEquals(0, Phone.number("GameThread.partyMode"));
	}

	@Test
	public void e_levTakesTheGuardsClubAndFangs() throws Exception {
		// # Use (out of combat the menu holds Divide as well), down: the floor of the gate (8,5) in
		// the inventory; take both
		Phone.press("#", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "ENTER", "DOWN");
		Phone.press("ENTER", "ENTER"); // the fangs: Take
		Phone.press("ENTER", "DOWN", "ENTER", "0"); // the club: Equip, Take; leave
		assertEquals(Arrays.asList(), Fight.itemsAt(8, 5));
		assertTrue(Phone.names(Phone.get(lev, "items")).containsAll(Arrays.asList("Guard's club", "Guard's fangs")));
	}

	@Test
	public void f_theArcherClosesInAndShoots() throws Exception {
		Fight.dice(20);
		Phone.press("DOWN"); // into the gate: the archer, 7 away, sees Lev and a new fight begins
		assertEquals(2, Phone.number("GameThread.gamePhase"));
		assertEquals(1, Phone.number(archer, "targets.size"));
		assertEquals(3, Phone.number(lev, "movementLeft"));
		Phone.press("0"); // Lev waits
		// beyond its mid range (5) the archer rolled 10 on a d10 and stepped closer, twice, then
		// shot from 5 away: 6 on the d6, no bonus at mid range, whole on a to-hit of 23+: 22 x (6 - 3) / 10
		assertEquals(Arrays.asList(4, 7), Arrays.asList(Phone.number(archer, "position.x"), Phone.number(archer, "position.y")));
		assertEquals(16, Phone.number(lev, "hp"));
	}

	@Test
	public void g_theArcherGoesHomeWhenItSeesNobody() throws Exception {
		Phone.press("UP", "0"); // behind the wall again, and wait
		assertEquals(0, Phone.number(archer, "targets.size"));
		assertEquals(Arrays.asList(2, 7), Arrays.asList(Phone.number(archer, "position.x"), Phone.number(archer, "position.y")));
		assertEquals(0, Phone.number("GameThread.gamePhase")); // a party of one leaves combat at once
	}

	@Test
	public void h_theArcherFalls() throws Exception {
		Phone.press("DOWN"); // into the gate: the archer sees Lev again
		Fight.dice(20, 1, 6, 8); // Lev's arrow wounds the archer far off; it rolls 8 and steps closer
		Phone.press("ENTER", "6", "ENTER");
		assertEquals(2, Phone.number(archer, "hp"));
		assertTrue(Phone.number(archer, "position.x") > 2);
		Fight.dice(20, 1, 6, 1);
		Phone.press("ENTER", "6", "ENTER");
		assertEquals(1, Phone.number(archer, "status"));
		assertFalse(Fight.onMap(archer));
		// all it carried, wore and had: arrows, bow, knife
		assertEquals(Arrays.asList("Arrows", "Archer's bow", "Archer's knife"), Fight.itemsAt(Phone.number(archer, "position.x"), 7));
		assertEquals(0, Phone.number("GameThread.gamePhase"));
		assertEquals(0, Phone.number("GameThread.partyMode"));
	}

	@Test
	public void i_theDeadStayDeadWhenLevComesBack() throws Exception {
		int x = Phone.number(archer, "position.x");
		// by the door and the stairs down (1,3) to the cellar, and back up at once
		Phone.press("UP", "1", "LEFT", "LEFT", "LEFT", "LEFT", "LEFT", "LEFT");
		assertTrue(Phone.text().endsWith("You climb down the stairs."));
		Phone.closeAll();
		Phone.press("LEFT");
		assertTrue(Phone.text().endsWith("You climb back up."));
		Phone.closeAll();
		assertTrue(Phone.running());
		// the replay let them die once more where they fell, and keep their loot there
		assertFalse(Fight.onMap(guard));
		assertFalse(Fight.onMap(archer));
		assertEquals(Arrays.asList(x, 7), Arrays.asList(Phone.number(archer, "position.x"), Phone.number(archer, "position.y")));
		assertEquals(Arrays.asList("Arrows", "Archer's bow", "Archer's knife"), Fight.itemsAt(x, 7));
		assertEquals(Arrays.asList(), Fight.itemsAt(8, 5)); // Lev took the guard's
	}
}
