package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The portal of the cellar: a script's save (effect 23), then the end of the adventure (effect 12)
 * back to the main menu; Continue's list afterwards.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndJobsTest {
	private static final List<int[]> creditLines = new ArrayList<int[]>();
	private static volatile boolean sampling;
	private static int logoAndCopyright;

	@Test
	public void a_thePortalSavesAndEndsTheAdventure() throws Exception {
		Phone.newGame();
		Phone.press("7"); // down the stairs
		Phone.press("ENTER", "ENTER");
		Phone.press("RIGHT", "RIGHT");
		Phone.press("ENTER");
		Phone.press("RIGHT"); // uses the portal at (5,1)
		Phone.pick("Step through");
		assertEquals("\n\nThe game has been saved.", Phone.text());
		assertNotNull(Saves.record("Autosave"));
		Phone.press("ENTER", "ENTER");
		assertEquals("Epilogue\n\nLev steps through the portal. Placeholder epilogue.", Phone.text());
		Phone.press("ENTER");
		Thread watcher = new Thread() {
			public void run() {
				watchTheScreen();
			}
		};
		sampling = true;
		watcher.start();
		Phone.press("ENTER"); // the credits, the logo, and back
		sampling = false;
		watcher.join();
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
		assertNull(Phone.read("Party.current()"));
		assertNull(Phone.read("MapView.level"));
		boolean gaps = false;
		for (int[] tops : creditLines) // "+Data and art by DataGen" stands 50 pixels below the first line, the third 25 below it
			gaps |= tops.length == 3 && Math.abs(tops[1] - tops[0] - 50) <= 1 && Math.abs(tops[2] - tops[1] - 25) <= 1;
		assertTrue("credit lines " + creditLines.size(), gaps);
		assertTrue("logo and copyright line", logoAndCopyright > 0);
	}

	/**
	 * Reads the screen while the end sequence runs: the tops of the white text lines of the
	 * scrolling credits, and whether the white logo and a white line in the bottom text row stand
	 * together on it.
	 */
	private static void watchTheScreen() {
		try {
			int w = Phone.number("GameThread.gameCanvas.getWidth()"), h = Phone.number("GameThread.gameCanvas.getHeight()");
			int[] rgb = new int[w * h];
			while (sampling) {
				((Image) Phone.read("GameThread.gameCanvas.buffer")).getRGB(rgb, 0, w, 0, 0, w, h);
				int[] white = new int[h];
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++)
						if ((rgb[y * w + x] & 0xFFFFFF) == 0xFFFFFF) white[y]++;
				List<Integer> tops = new ArrayList<Integer>();
				for (int y = 1; y < h; y++)
					if (white[y] > 0 && white[y - 1] == 0) tops.add(y);
				int[] t = new int[tops.size()];
				for (int i = 0; i < t.length; i++) t[i] = tops.get(i);
				creditLines.add(t);
				int logoRows = 0;
				for (int y = 0; y < h; y++)
					if (white[y] >= 64) logoRows++;
				if (logoRows >= 30 && white[h - 3] + white[h - 4] + white[h - 5] + white[h - 6] > 0) logoAndCopyright++;
				Thread.sleep(30);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void b_continueListsTheSavedGamesThePlayersFirst() throws Exception {
		RecordStore.openRecordStore("PartyStorage", true).closeRecordStore(); // a party kept for a later episode
		Phone.pick("Continue");
		assertEquals(Arrays.asList("Autosave", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.pick("Autosave");
		assertEquals("0.1", Phone.read("Party.current().position.mapKey()"));
		assertEquals(4, Phone.number("Party.current().position.x"));
		Saves.save();
		Saves.mainMenu(null);
		Phone.pick("Continue");
		assertEquals(Arrays.asList("Spieler-Spielstand", "Autosave", "Cancel"), Arrays.asList(Phone.menu()));
		Phone.pick("Cancel");
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
	}
}
