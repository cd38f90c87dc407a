package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules under the fights, on the combatants and the map of a new game: what an attack comes
 * to (Weapon.resolveAttack) and who sees whom (Unit.isHidden, Unit.inSight).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatRulesTest {
	private static Object lev, guard;

	@Test
	public void a_anAttackMissesIsParriedIsAbsorbedOrWounds() throws Exception {
		Phone.newGame();
		lev = Phone.read("Party.current()");
		guard = Fight.npc(Fight.GUARD);
		// the guard's club on Lev: {outcome, damage, events}
		Fight.dice(1); // to-hit 1 + 6 < 15
		assertEquals(Arrays.toString(new int[] {2, 0, 0}), Arrays.toString(Fight.attack(guard, lev, 3, 1)));
		Fight.dice(20, 20); // Lev's parry roll 20 + his defence beats 20
		assertEquals(Arrays.toString(new int[] {3, 0, 0}), Arrays.toString(Fight.attack(guard, lev, 3, 1)));
		Fight.dice(16, 1, 3); // a to-hit total of 15 to 22 halves the blow: (3 + 2 + 2) / 2 - 3 = 0
		assertEquals(Arrays.toString(new int[] {4, 0, 0}), Arrays.toString(Fight.attack(guard, lev, 3, 1)));
		assertEquals(30, Phone.number(lev, "hp"));
		Fight.dice(20, 1, 3); // 23 or more keeps it whole: 16 x (3 + 2 + 2 - 3) / 10; a member loses them at once
		assertEquals(Arrays.toString(new int[] {1, 6, 0}), Arrays.toString(Fight.attack(guard, lev, 3, 1)));
		assertEquals(24, Phone.number(lev, "hp"));
	}

	@Test
	public void b_aUnitTakesItsDamageAsAnEvent() throws Exception {
		Fight.dice(20, 1, 8); // 16 x (8 + 1) / 10, posted as change 6: the guard's hp waits for it
		assertEquals(Arrays.toString(new int[] {1, 14, 2}), Arrays.toString(Fight.attack(lev, guard, 3, 1)));
		assertEquals(10, Phone.number(guard, "hp"));
		Fight.dice(15, 1, 8); // halved: 16 x ((8 + 1) / 2) / 10
		assertEquals(6, Fight.attack(lev, guard, 3, 1)[1]);
	}

	@Test
	public void c_sightStopsAtWallsAndDetectionAtRange() throws Exception {
		// Lev (2,2) and the bandit (10,2): the storeroom's wall; the sage (7,2) sees the bandit
		assertEquals(false, Phone.call(Phone.type("Unit"), "inSight", 2, 2, 10, 2));
		assertEquals(true, Phone.call(Phone.type("Unit"), "inSight", 7, 2, 10, 2));
		assertEquals(true, Phone.call(Phone.type("Unit"), "inSight", 4, 2, 5, 3)); // a neighbour, wall or not
		// hidden when distance + stealth passes perception; never a neighbour
		assertEquals(false, Phone.call(Phone.type("Unit"), "isHidden", 4, 1, 10, 2, 2, 5, 2));
		assertEquals(true, Phone.call(Phone.type("Unit"), "isHidden", 3, 1, 10, 2, 2, 5, 2));
		assertEquals(false, Phone.call(Phone.type("Unit"), "isHidden", 0, 50, 10, 2, 2, 3, 3));
	}
}
