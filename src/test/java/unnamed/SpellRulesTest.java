package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The spell table that the spell book, the quick bar, castSpell and the level-up read: the mana
 * cost (0), the target (4: 0 self, 1 an enemy, 2 a member), the group, which is the skill (5), and
 * the skill a level-up asks (7).
 */
public class SpellRulesTest {

	private static int code(int spell, int column) {
		return SpriteData.spellInfo((byte) spell, (byte) column);
	}

	@Test
	public void theAdventuresSpellsCostAimAndBelongAsTheJobsUseThem() {
		int[][] rows = { // spell, cost, target, group, skill to learn
				{9, 4, 0, 31, 2}, // Holy armour
				{28, 4, 0, 31, 2}, // Death ward
				{35, 2, 0, 31, 2}, // Holy light
				{37, 4, 1, 32, 2}, // Fear of god
				{13, 8, 1, 39, 4}, // Black sleep
				{17, 8, 2, 35, 5}, // Find weakness
				{7, 4, 2, 30, 2}, // Healing
		};
		for (int[] row : rows) {
			String spell = GameStrings.spellName((byte) row[0]);
			assertEquals(spell, row[1], code(row[0], 0));
			assertEquals(spell, row[2], code(row[0], 4));
			assertEquals(spell, row[3], code(row[0], 5));
			assertEquals(spell, row[4], code(row[0], 7));
		}
	}

	@Test
	public void everySpellAimsAtOneOfTheThreeTargetsAndBelongsToAGroup() {
		for (int spell = 0; spell <= 41; spell++) {
			if (spell == 15 || spell == 19 || spell == 27 || spell == 31 || spell == 32) continue;
			assertTrue("spell " + spell, code(spell, 4) >= 0 && code(spell, 4) <= 2);
			assertTrue("spell " + spell, code(spell, 5) >= 30 && code(spell, 5) <= 39);
			assertTrue("spell " + spell, code(spell, 0) > 0);
		}
	}

	@Test
	public void aSpellWithoutARowThrows() {
		int[] none = {15, 19, 27, 31, 32, 42, -1};
		for (int spell : none) {
			try {
				code(spell, 0);
				fail("spell " + spell);
			} catch (RuntimeException expected) {
				assertEquals("Error: " + spell, expected.getMessage());
			}
		}
	}
}
