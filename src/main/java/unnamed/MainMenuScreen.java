/*
 * Offers the game's main menu as a GameThread with four entries, handling "New game" itself and
 * passing every other choice to the superclass. A new game clears the map and party, loads strings
 * and game data, and builds a starting character with fixed stats and three items. It then shows
 * the prologue, places the character at the episode's start and runs that tile's actions. Next it
 * blocks in a KeyRepeater loop in mode 0 until GameThread.handleKey reports exit. Finally it
 * clears the map and party again and returns true.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainMenuScreen extends GameThread {
	
	public MainMenuScreen(Display display, MIDlet midlet) {
		super(display, midlet);
		// Sets three inherited flags to true for menu play.
		sixthProgressFlag = true;
		fourthProgressFlag = true;
		levelUpHelpShown = true;
		this.menuItems = new String[]{"Manual", "Continue", "New game", "Exit game"};
	}

	protected final boolean handleMenuChoice(Graphics graphics, String choice) throws Exception {
		if (choice != "New game") {
			return super.handleMenuChoice(graphics, choice);
		} else {
			// Disposing the map and emptying the slots first removes anything left from a previous
			// game before the map is set up again.
			MapView.dispose();
			Party.setSlots(null, null, null, 0, 0, (short) 0);
			// A game before may have left another member current, or the party divided.
			Party.currentSlot = 0;
			partyMode = 0;
			MapView.init(gameCanvas);
			loadStrings();
			// Must run before the equip calls below, which read items 11, 16 and 17 from
			// MapLoader.items.
			loadGameData(DataFiles.mainFile());
			
			CreatureData creature;
			(creature = new CreatureData(
					"Lev", 
					(short) 2, 
					(byte) 0, 
					(short) 30, 
					(short) 0, 
					new byte[]{10, 9, 13, 10, 13, 9}, 
					// the maxima of the attributes above, which the level-up may raise them to
					new byte[]{10, 12, 15, 12, 15, 12}, 
					new byte[]{0, 4, 4, -1, 0, 4, -1}, 
					new byte[]{1, 3, 4, 4}, 
					null, 
					new byte[]{-1, -1, -1, -1, -1, -1, -1, -1}, 
					new int[8], 
					new ObjectList())).equip((Weapon) MapLoader.items.get(11));
			creature.equip((Weapon) MapLoader.items.get(16));
			creature.equip((Weapon) MapLoader.items.get(17));

			// The party starts with this single member in slot 0.
			Party.setSlots(creature, null, null, 0, 0, (short) 0);

			// Clears the screen to black and waits 500 ms before the prologue box opens.
			graphics.setColor(0);
			graphics.fillRect(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
			sleep(500L);
			
			MessageBox.open(
					gameCanvas, new Message(
							"Prologue", 
							new String[][]{
									{
										"", 
										GameStrings.getString(episode.prologId)
									}
							}
					), 
					-1, 
					-1);
			Party.setPosition(
					episode.start.areaX, 
					episode.start.areaY, 
					episode.start.x, 
					episode.start.y
			);
			MapView.resetCamera();
			// Runs after setPosition so the map key is that of the start position. The character
			// is then put on the map at its own coordinates.
			MapView.level = MapLoader.loadMap(Party.current().position.mapKey());
			MapView.recenterView();
			MapView.level.setObjectAt(
					Party.current().position.x, 
					Party.current().position.y, 
					Party.current()
			);
			MapView.redrawView(true);
			MessageSink events;
			// Actions at the start tile are first gathered into a fresh sink, then executed.
			runActionsAt(events = new MessageSink(), Party.current().position.x, Party.current().position.y);
			executeActions(events);
			refreshGameState();
			stopMusic();
			// Repeat after 400 ms with no extra interval; idle after 1500 ms, which mode 0 does
			// not use.
			keyRepeater = new KeyRepeater(400, 0, 1500);
			setMode(0);
			// Blocks here for the whole game; the lines after it clear the map and party when play
			// ends.
			keyRepeater.runLoop((byte) 0);
			keyRepeater = null;
			MapView.dispose();
			Party.setSlots(null, null, null, 0, 0, (short) 0);
			return true;
		}
	}
}
