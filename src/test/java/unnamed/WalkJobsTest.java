package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking the storeroom, watching, the stairs to the cellar and back, and the purse, from New game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkJobsTest {

	@Test
	public void a_walksEightWaysAndWallsAndTheClosedDoorStopHim() throws Exception {
		Phone.newGame();
		// 1 3 7 9 are the diagonals of the keypad: 1 up-left, 3 up-right, 7 down-left, 9 down-right
		String[] keys = {"1", "1", "9", "3", "7", "UP", "UP", "DOWN", "LEFT", "RIGHT"};
		String[] to = {"0:1,1", "0:1,1", "0:2,2", "0:3,1", "0:2,2", "0:2,1", "0:2,1", "0:2,2", "0:1,2", "0:2,2"};
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			assertEquals(keys[i], to[i], Explore.lev());
		}
		Phone.walkTo(4, 3);
		assertEquals(3, Explore.cell(5, 3));
		Phone.press("RIGHT");
		assertEquals("0:4,3", Explore.lev());
		Object[][] objects = (Object[][]) Phone.read("MapView.level.objects");
		assertSame(Phone.read("Party.current()"), objects[4][3]);
		assertNull(objects[2][2]);
	}

	@Test
	public void b_watchScrollsTheViewAndFireReturnsToLev() throws Exception {
		Phone.press("#", "DOWN", "DOWN", "DOWN");
		assertEquals("Watch", Phone.menu()[3]);
		Phone.press("ENTER");
		assertEquals(2, Phone.number("GameThread.gameMode"));
		Phone.press("RIGHT");
		assertTrue(Phone.number("MapView.focusX") > 4);
		Phone.press("DOWN");
		assertTrue(Phone.number("MapView.focusY") > 3);
		Phone.press("ENTER");
		assertEquals(0, Phone.number("GameThread.gameMode"));
		assertEquals(4, Phone.number("MapView.focusX"));
		assertEquals(3, Phone.number("MapView.focusY"));
		assertEquals("0:4,3", Explore.lev());
	}

	@Test
	public void c_stairsTakeHimToTheCellarWhereTheCircleTeleportsAndBack() throws Exception {
		Phone.walkTo(2, 3);
		Phone.press("LEFT");
		assertEquals("Cellar\n\nYou climb down the stairs.", Phone.text());
		Phone.close();
		assertEquals("1:2,1", Explore.lev());
		assertEquals(8, Phone.number("MapView.level.width"));
		Phone.walkTo(2, 2);
		Phone.press("7");
		assertNull(Phone.text());
		assertEquals("1:4,4", Explore.lev());
		// the view's ground buffer is drawn for the new tile, and the next step scrolls it with him
		assertEquals(4, Phone.number("MapView.prevFocusX"));
		assertEquals(4, Phone.number("MapView.prevFocusY"));
		Phone.press("UP");
		assertEquals("1:4,3", Explore.lev());
		assertEquals(3, Phone.number("MapView.prevFocusY"));
		Phone.walkTo(2, 2);
		Phone.press("1");
		assertEquals("Storeroom\n\nYou climb back up.", Phone.text());
		Phone.close();
		assertEquals("0:2,3", Explore.lev());
		assertEquals(12, Phone.number("MapView.level.width"));
	}

	@Test
	public void d_thePurseGivesGold() throws Exception {
		Phone.walkTo(4, 3);
		Phone.press("DOWN");
		assertEquals("A purse\n\nYou find 50 coins and feel more experienced.", Phone.text());
		Phone.close();
		assertEquals(50, Phone.number("Party.gold"));
		// the experience opens the level-up panel, the job of another test
	}
}
