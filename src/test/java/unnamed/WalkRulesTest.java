package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The key, direction and step rules that walking rests on, and the file names every resource is found by. */
public class WalkRulesTest {

	@Test
	public void stepsAndDirectionsAgreeForEveryWalkKey() {
		int[] keys = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
				Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};
		for (int key : keys) {
			assertTrue(GameCanvas.isDirectionKey(key));
			short[] to = GameCanvas.stepFrom((short) 10, (short) 10, key);
			byte facing = GameCanvas.offsetToDirection(to[0] - 10, to[1] - 10);
			byte folded = GameCanvas.directionOf(key);
			// Diagonals fold into their vertical facing; straight steps face where they go.
			if (to[1] == 10) assertEquals(facing, folded);
			else assertEquals(to[1] < 10 ? 0 : 4, folded);
		}
		assertFalse(GameCanvas.isDirectionKey(Canvas.KEY_NUM5));
		assertEquals(-1, GameCanvas.directionOf(Canvas.KEY_NUM5));
		assertArrayEquals(new short[] {10, 10}, GameCanvas.stepFrom((short) 10, (short) 10, Canvas.KEY_NUM5));
	}

	@Test(expected = RuntimeException.class)
	public void standingStillHasNoDirection() {
		GameCanvas.offsetToDirection(0, 0);
	}

	@Test
	public void spriteKeysRoundTripThroughTheirFileNames() {
		SpriteKey key = new SpriteKey(33, 36, 0, 0);
		assertEquals("33_36_0_0.png", key.toFileName());
		assertEquals(key, new SpriteKey(key.toFileName()));
		assertEquals(key, new SpriteKey("/img:" + key.toFileName()));
		assertFalse(key.equals(new SpriteKey(33, 36, 0, 1)));
	}
}
