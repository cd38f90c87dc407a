package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the exploring jobs rest on: cell types, the walls that block sight, element states across maps, step-on conditions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapRulesTest {
	static final String[] STOREROOM = { // DataGen's map: # wall, A door, B gate, C chest, s sign, R bed; L Lev, G N g a NPCs
		"############",
		"#p.b.#s...M#",
		"#.L..#.G..N#",
		"#vu..A.....#",
		"#C.r$#....R#",
		"########B###",
		"#..........#",
		"#.a.....g..#",
		"#..........#",
		"############",
	};

	/** Whether a wall line of the map shown runs through the centre of a tile. */
	static boolean wallThrough(int x, int y) throws Exception {
		Object segments = Phone.read("MapView.level.wallSegments");
		int cx = x * 32 + 16, cy = y * 32 + 16;
		for (int i = 0; i < ((Number) Phone.get(segments, "size")).intValue(); i++) {
			short[] s = (short[]) Phone.call(segments, "get", i);
			if (s[0] == s[2] && s[0] == cx && Math.min(s[1], s[3]) <= cy && cy <= Math.max(s[1], s[3])) return true;
			if (s[1] == s[3] && s[1] == cy && Math.min(s[0], s[2]) <= cx && cx <= Math.max(s[0], s[2])) return true;
		}
		return false;
	}

	@Test
	public void a_cellTypesFollowThePartsTheirStatesAndTheOccupants() throws Exception {
		Phone.newGame();
		for (int y = 0; y < STOREROOM.length; y++)
			for (int x = 0; x < STOREROOM[y].length(); x++) {
				char c = STOREROOM[y].charAt(x);
				// blocked: walls, the gate (only a key opens it), chest, sign and bed; openable: the
				// closed door with its use action; taken: Lev and the NPCs; free: floor and markers
				int type = "#BCsR".indexOf(c) >= 0 ? 0 : c == 'A' ? 3 : "LGNga".indexOf(c) >= 0 ? 2 : 1;
				assertEquals(c + " at " + x + "," + y, type, Explore.cell(x, y));
			}
		assertEquals(0, Explore.cell(-1, 0));
		assertEquals(0, Explore.cell(12, 0));
	}

	@Test
	public void b_theDoorsStateOpensItsWallLineAndStaysAcrossMaps() throws Exception {
		assertTrue(wallThrough(5, 3));
		Phone.walkTo(4, 3);
		Phone.press("ENTER", "RIGHT");
		Phone.walkTo(4, 3);
		assertFalse(wallThrough(5, 3));
		assertTrue(wallThrough(5, 2));
		assertTrue(wallThrough(5, 4));
		Phone.walkTo(2, 3);
		Phone.press("LEFT"); // down to the cellar, whose map is loaded in place of the storeroom's
		Phone.close();
		Phone.press("LEFT");
		Phone.close();
		assertEquals(1, Explore.state(Explore.DOOR));
		assertEquals(1, Explore.cell(5, 3));
		assertFalse(wallThrough(5, 3));
		Phone.walkTo(4, 3);
		Phone.press("ENTER", "RIGHT");
		assertEquals(3, Explore.cell(5, 3));
		assertTrue(wallThrough(5, 3));
	}

	@Test
	public void c_aStepOnActionWaitsForItsCondition() throws Exception {
		Phone.walkTo(2, 3);
		Phone.press("LEFT");
		Phone.close();
		Phone.walkTo(5, 3);
		Phone.press("RIGHT"); // the plaque records a victory only for a party with a class other than Knight
		assertEquals("1:6,3", Explore.lev());
		assertNull(Phone.text());
		Object plaque = Explore.element(12);
		Object group = ((Object[]) Phone.get(plaque, "actionGroups"))[0];
		assertEquals(Boolean.FALSE, Phone.call(Phone.get(group, "condition"), "allConditionsMet"));
	}
}
