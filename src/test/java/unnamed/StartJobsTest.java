/*
 * Plays the opening screens on one emulator started in the first test, and each later test relies
 * on the screen the previous one left behind. JUnit runs the methods in name order, so d_ exits
 * the midlet before e_ runs; e_ reads only the resource files, so it needs no running game.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.util.Arrays;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title, the main menu, the manual, New game and Exit game, played from the start of PrologueMidlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest {

	@Test
	public void a_titleShowsTheMainMenu() throws Exception {
		Phone.start();
		// b_ picks Manual with ENTER and c_ reaches New game with two DOWNs, so both rely on this
		// order of entries.
		assertEquals(Arrays.asList("Manual", "Continue", "New game", "Exit game"), Arrays.asList(Phone.menu()));
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
		assertTrue(((String) Phone.read("GameThread.gameTitle")).length() > 0);
	}

	@Test
	public void b_manualOpensScrollsAndCloses() throws Exception {
		Phone.press("ENTER");
		assertTrue(Phone.text().startsWith("manual"));
		// Lines beyond what the box shows; with 12 lines and 8 visible, hidden is 4 and one DOWN
		// moves the offset to 1, while with none hidden DOWN has nothing to scroll and the offset
		// stays 0.
		int hidden = Phone.number("MessageBox.lines.size") - Phone.number("MessageBox.visibleLines");
		Phone.press("DOWN");
		assertEquals(hidden > 0 ? 1 : 0, Phone.number("MessageBox.scrollOffset"));
		Phone.press("ENTER", "ENTER");
		assertNull(Phone.text());
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
	}

	@Test
	public void c_newGamePutsLevOnTheStartMap() throws Exception {
		// The cursor is back on Manual, so two DOWNs reach New game, the third entry.
		Phone.press("DOWN", "DOWN", "ENTER");
		assertTrue(Phone.text().startsWith("Prologue"));
		Phone.press("ENTER", "ENTER");
		assertEquals("Lev", Phone.read("Party.current().name"));
		assertEquals(Phone.read("GameThread.episode.start.x"), Phone.read("Party.current().position.x"));
		assertEquals(Phone.read("GameThread.episode.start.y"), Phone.read("Party.current().position.y"));
		int x = Phone.number("Party.current().position.x");
		int y = Phone.number("Party.current().position.y");
		// The level's objects grid is indexed [x][y] and must hold the very instance of the
		// current member at his position.
		assertSame(Phone.read("Party.current()"), ((Object[][]) Phone.read("MapView.level.objects"))[x][y]);
		assertTrue(Phone.running());
	}

	@Test
	public void e_musicAndSoundsLoadAsTheEmulatorsPlayersReadThem() throws Exception {
		// MicroEmulator plays audio/midi through javax.sound.midi and audio/x-wav through
		// javax.sound.sampled; the placeholders are silent but must be files those read.
		assertTrue(MidiSystem.getSequence(getClass().getResourceAsStream("/33_38_0_0.png")).getTracks().length > 0);
		// s4 is an mp3, which neither javax reader parses, so it is only checked to exist.
		String[] sounds = {"/s1.wav", "/s2.wav", "/s3.wav", "/s5.wav"};
		for (int i = 0; i < sounds.length; i++)
			assertTrue(AudioSystem.getAudioInputStream(new BufferedInputStream(getClass().getResourceAsStream(sounds[i]))).getFrameLength() > 0);
		assertNotNull(getClass().getResourceAsStream("/s4.mp3"));
	}

	@Test
	public void d_exitGameEndsTheMidlet() throws Exception {
		// back to the main menu first: # opens the action menu, whose last-but-one entry is Main menu
		Phone.press("#", "UP", "UP", "ENTER");
		// A message or the "Save game?" question may stand in the way; DOWN then ENTER picks its
		// second option, No, without saving.
		if (Phone.text() != null || "Save game?".equals(Phone.read("ChoiceMenu.title"))) Phone.press("DOWN", "ENTER");
		assertEquals("Main Menu", Phone.read("ChoiceMenu.title"));
		// From the top entry, UP followed by ENTER has to land on Exit game, as the two assertions
		// below require.
		Phone.press("UP", "ENTER");
		assertTrue(Phone.midletDestroyed());
		assertFalse(Phone.running());
	}
}
