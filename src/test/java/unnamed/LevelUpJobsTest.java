package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The purse's experience (effect 17) raises Lev to rank 2 straight from New game: the level
 * panel's attribute point and skill points, then its summary (a caster's spells: MagicJobsTest).
 * The panel's keys: 2 and 8 move between rows, fire offers Improve, Undo, Accept and Cancel.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelUpJobsTest {

	private static String row() throws Exception {
		int i = Phone.number("LevelPanel.selectedIndex") + Phone.number("LevelPanel.scrollOffset");
		return (String) ((Object[]) Phone.read("LevelPanel.entries.elements"))[i];
	}

	/** Fire, then the n-th entry of the Skill menu (0 Improve, 1 Undo, 2 Accept). */
	private static void skill(int choice) throws Exception {
		Phone.press("ENTER");
		for (int i = 0; i < choice; i++) Phone.press("DOWN");
		Phone.press("ENTER");
	}

	private static void refused(String message) throws Exception {
		assertTrue(Phone.text(), Phone.text().contains(message));
		Phone.close();
	}

	@Test
	public void a_thePurseRaisesLevToRankTwo() throws Exception {
		Phone.newGame();
		Phone.walkTo(4, 4);
		assertTrue(Phone.text().contains("You find 50 coins and feel more experienced."));
		Phone.close();
		assertEquals("Lev", Phone.read("LevelPanel.stats.name"));
		assertEquals(150, Phone.number("LevelPanel.experience"));
		int gain = Phone.number("Party.current().maxHp") - 30;
		assertTrue("hit points +" + gain, gain >= 7 && gain <= 14); // 6 + 1d8, Constitution 9 adds nothing
		assertEquals(30 + gain, Phone.number("Party.current().hp"));
		assertEquals(0, Phone.number("Party.current().maxMp")); // a knight has no mana to gain
		assertEquals(1, Phone.number("LevelPanel.knowledgePoints"));
		assertEquals("Strength", row());
	}

	@Test
	public void b_theAttributePointGoesBelowItsMaximum() throws Exception {
		Phone.press("DOWN", "DOWN", "DOWN", "DOWN");
		assertEquals("Charisma", row()); // 10 of at most 10
		skill(0);
		refused("The maximum has already been reached.");
		skill(2);
		refused("You have not yet spent all your points.");
		Phone.press("UP", "UP", "UP", "UP");
		skill(0);
		assertEquals(0, Phone.number("LevelPanel.knowledgePoints"));
		skill(2);
		assertEquals(10, Phone.number("Party.current().strengthScore")); // Strength 9 -> 10
		assertEquals(1, Phone.number("LevelPanel.phase"));
	}

	@Test
	public void c_theSkillPointsCostTwoFromNothingAndOneOtherwise() throws Exception {
		assertEquals(5, Phone.number("LevelPanel.knowledgePoints"));
		assertEquals("Bladed", row()); // 0
		skill(0);
		assertEquals(3, Phone.number("LevelPanel.knowledgePoints"));
		skill(0);
		refused("This skill has already been improved.");
		Phone.press("DOWN");
		skill(1);
		refused("This skill has not yet been improved.");
		skill(0); // Blunt 4
		Phone.press("DOWN");
		skill(0); // Piercing 4
		assertEquals(1, Phone.number("LevelPanel.knowledgePoints"));
		Phone.press("DOWN");
		skill(0); // Shoot 0
		refused("You have no more improvement points.");
		Phone.press("UP");
		skill(1);
		assertEquals(2, Phone.number("LevelPanel.knowledgePoints"));
		Phone.press("DOWN");
		skill(0);
		assertEquals(0, Phone.number("LevelPanel.knowledgePoints"));
		// 8 passes the headers and stops at the last skill: a header ends the list.
		Phone.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
		assertEquals("Talking", row());
		assertEquals("Adventure skills", ((Object[]) Phone.read("LevelPanel.entries.elements"))[11]);
		skill(2);
		Object lev = Play.lev(); // Bladed, Blunt, Piercing (undone), Shoot
		assertEquals("[1, 5, 4, 1]", Arrays.asList(Phone.get(lev, "bladed"), Phone.get(lev, "blunt"), Phone.get(lev, "piercing"), Phone.get(lev, "shooting")).toString());
		assertEquals("Accept?", Phone.read("ChoiceMenu.title")); // no spells for a knight
	}

	@Test
	public void d_theSummaryListsTheGainsAndAcceptCloses() throws Exception {
		Phone.press("DOWN", "ENTER"); // Overview
		String summary = Phone.text();
		assertTrue(summary, summary.contains("Hit points <tab> +" + (Phone.number("Party.current().maxHp") - 30)));
		assertFalse(summary, summary.contains("Mana"));
		assertTrue(summary, summary.contains("Str <tab> -> 10"));
		assertTrue(summary, summary.contains("Bladed <tab> -> 1 <br> Blunt <tab> -> 5 <br> Shoot <tab> -> 1"));
		Phone.close();
		Phone.press("ENTER"); // Accept
		assertNull(Phone.read("LevelPanel.stats"));
		assertEquals(0, Phone.number("GameThread.gameMode"));
		assertEquals(150, Phone.number("Party.experience"));
	}

	@Test
	public void e_theRankFollowsTheExperience() throws Exception {
		Object lev = Play.lev(); // a knight: rank 2 from 100, 3 from 200, 4 from 400
		int[] experience = {0, 99, 100, 199, 200, 399, 400, 899};
		int[] rank = {1, 1, 2, 2, 3, 3, 4, 4};
		for (int i = 0; i < experience.length; i++)
			assertEquals("experience " + experience[i], rank[i], ((Number) Phone.call(lev, "rankOf", experience[i])).intValue());
		try {
			Phone.call(lev, "rankOf", 900);
			fail("no rank from 900 experience");
		} catch (RuntimeException expected) {
			assertEquals("Error: 900", expected.getMessage());
		}
	}
}
