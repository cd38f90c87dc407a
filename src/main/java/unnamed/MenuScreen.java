package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** This class displays the spell menu */
public abstract class MenuScreen {
	/** The player */
	static CreatureData player;
	/** Origin of the menu box */
	private static int originX, originY;
	/** The canvas to draw on */
	static GameCanvas display;
	/** The spell groups, keyed by the code of their spells */
	static Cache spellGroups;
	/** The image used for the frame corners */
	private static Image frameImage;
	/** The image holding the group icons */
	private static Image iconImage;
	/** The index of the group that is selected */
	static byte selectedGroup;
	/** The index of the selected spell within the selected group. */
	static byte selectedSlot;
	/** The spells of the selected group */
	static ObjectList currentGroup;
	/** The result that we'll return */
	static byte result;
	/** The first description line shown, as returned by the last MessageBox.showPage */
	static int scrollOffset;
	/** The description of the selected spell */
	static Message description;
	/** The title passed to showMenu */
	static String title;

	
	/** Draw this screen */
	static final void drawScreen() throws IOException {
		// Redraws the entire menu into the buffer on each call and ends with a blocking
		// serviceRepaints, so every selection change needs a full call.
		Graphics g;
		// Clear screen
		g = display.getBufferGraphics();
		StringBuffer sb = new StringBuffer();
		g.setColor(0x000000); g.setClip(0, 0, display.getWidth(), display.getHeight()); g.fillRect(0, 0, display.getWidth(), display.getHeight());
		// Buttons in the lower corners
		int xx;
		Graphics bg = display.getBufferGraphics();
		bg.setColor(0xbcbcbc);
		final int BUTTON = 19;
		final int BWIDTH = 32;
		int yy = display.getHeight() - BUTTON;
		    xx = display.getWidth()  - BWIDTH;
		bg.fillRoundRect(0, yy, BWIDTH, BUTTON, 5, 5);
		bg.fillRoundRect(xx, yy, BWIDTH, BUTTON, 5, 5);
		// Next group, wrapping around to the first
		int nextIndex = selectedGroup+1;
		// Wraps around: with 3 groups and selected 2 the right button shows group 0; the left
		// button likewise shows the last group when selected is 0.
		if( nextIndex >= spellGroups.keys.size ) nextIndex = 0;
		// The group key is a Byte, which getSlotX turns into an icon offset.
		Byte nextGroup = (Byte) spellGroups.keyAt(nextIndex);
		bg.drawRegion(MapView.getImage(GameThread.DEATH_ICON), 8, 0, 7, 11, Sprite.TRANS_NONE, xx+8, yy+4, Graphics.TOP|Graphics.LEFT);
		bg.drawRegion(MapView.getImage(GameThread.DEATH_ICON), getSlotX(nextGroup.byteValue()), 0, 11, 11, Sprite.TRANS_NONE, xx+8+7, yy+4, Graphics.TOP|Graphics.LEFT);
		// Previous group, wrapping around to the last
		int prevIndex = selectedGroup-1;
		if( prevIndex < 0 ) prevIndex = spellGroups.keys.size-1;
		Byte prevGroup = (Byte) spellGroups.keyAt(prevIndex);
		bg.drawRegion(MapView.getImage(GameThread.DEATH_ICON), getSlotX(prevGroup.byteValue()), 0, 11, 11, Sprite.TRANS_NONE, 8, yy+4, Graphics.TOP|Graphics.LEFT);
		// Transform 3 is a 180 degree rotation, so the same arrow piece points the other way;
		// anchor 20 is top-left.
		bg.drawRegion(MapView.getImage(GameThread.DEATH_ICON), 8, 0, 7, 11, Sprite.TRANS_ROT180, 19, yy+4, Graphics.TOP|Graphics.LEFT);
		// Frame
	    g.setClip(originX, originY,  168+8, 168+8);
	    g.setColor(0x8b8277); g.fillRect(originX+3, originY+3, 170, 170+6);
		InventoryScreen.drawIconRegion(frameImage, (byte) 0, originX-2, originY-2, 0); InventoryScreen.drawIconRegion(frameImage, (byte) 0, originX+168+8-2-3, originY-2, 0); InventoryScreen.drawIconRegion(frameImage, (byte) 0, originX-2, originY+168+8-2-3, 0); InventoryScreen.drawIconRegion(frameImage, (byte) 0, originX+168+8-2-3, originY+168+8-2-3, 0);
		// Set top
		InventoryScreen.drawBevelLine(g, originX, originY, originX+168+8, originY, true, true, false, 0xc9c3bb, 0xc9c3bb, 0);
		// Set bottom
		InventoryScreen.drawBevelLine(g, originX, originY+168+8-3, originX+168+8, originY+168+8-3, true, true, true, 0xc9c3bb, 0xc9c3bb, 0);
		// Set left/right
		InventoryScreen.drawBevelLine(g, originX, originY, originX, originY+168+8, true, true, false, 0xc9c3bb, 0xc9c3bb, 0); InventoryScreen.drawBevelLine(g, originX+168+8-1, originY, originX+168+8-1, originY+168+8, true, true, true, 0xc9c3bb, 0xc9c3bb, 0x716a62);
		// Borders
		        yy = originY+3+29-2;
		int cx = originX+3-1;
		g.setClip(cx, yy, 7,  7); InventoryScreen.drawIconRegion(frameImage, (byte) 0, originX-2, yy, 0);
		        cx = originX+168+8-7+2;
		g.setClip(cx, yy, 3,  7); InventoryScreen.drawIconRegion(frameImage, (byte) 0, originX+168+8-5, yy, 0); g.setClip(originX, originY,  168+8, 168+8);
		yy = originY+3+29;
		InventoryScreen.drawBevelLine(g, originX+3+2, yy, originX+168+8-3-2, yy, false, false, false, 0x716a62, 0xc9c3bb, 0);
		// Prepare for text
		yy = originY+3;
	    TextRenderer.draw(player.name, true, false, (byte) 0, g,  originX+3+2, yy);
	    yy += (3+TextRenderer.height(true, false)+1);
	    TextRenderer.draw(sb.append(GameStrings.classNameFromFlag(player.classFlag)).append(" ").append(player.hp).append("/").append(player.maxHp).append(player.maxMp > 0 ? ", "+player.mp+"/"+player.maxMp : "").toString(), false, false, (byte) 0, g, originX+3+2, yy);
	    yy += (TextRenderer.height(false, false)+9);
		// List of available groups
		int sx = Integer.MAX_VALUE;
		for( int i=0; i<spellGroups.keys.size; i++ ) {
			byte groupCode = ((Byte) spellGroups.keyAt(i)).byteValue();
			        // Group icons are 11 pixels wide with a 14 pixel step, so the third group
			        // starts at originX+33.
			        cx = originX+3+2 + i*14;
				int sxt = getSlotX(groupCode);
				g.drawRegion(iconImage, sxt, 0, 11, 11, Sprite.TRANS_NONE, cx, yy, Graphics.TOP|Graphics.LEFT);
				// Mark/Focus
				if( i == selectedGroup ) { g.setColor(0xffffff); g.drawRect(cx-1, yy-1, 12, 12); g.setColor(0x000000); g.drawRect(cx-2, yy-2, 14, 14); g.setColor( 0); g.drawLine(cx+5, yy+11+1, cx+5, yy+11+3); sx = cx+5; }
		}
		yy += 11;
		// Now the spells
		int sorgX = originX+3+2+7;
		// Spell-connections
		int dx1 = sx;
		g.setColor(0x000000);
		// Centre of the last spell icon: with 3 spells it is sorgX+33; the connector spans from
		// the selected group's centre sx to the outermost spell.
		int dx2 = sorgX+5+(currentGroup.size-1)*14;
		g.drawLine(Math.min(sorgX+5, dx1), yy+3, Math.max(dx2, dx1), yy+3);
		yy += 9;
		// Draw the concerning symbols
		for( int i=0; i<currentGroup.size; i++ ) {
			byte nextSpell = ((Byte) currentGroup.get(i)).byteValue();
			boolean disabled = false;
			// Not enough mana for this spell
			if( player.mp < SpriteData.spellInfo(nextSpell, (byte) 0) ) disabled = true;
			SpriteData.drawIcon(g, nextSpell, sorgX+i*14, yy, disabled);
			// Connection to the line above
				g.setColor(0x000000);
				g.drawLine(sorgX+i*14+5, yy-3+1, sorgX+i*14+5, yy-6);
			// Highlight
			if( i == selectedSlot ) { g.setColor(0xffffff); g.drawRect(sorgX+i*14-1, yy-1, 12, 12); g.setColor(0x000000); g.drawRect(sorgX+i*14-2, yy-2, 14, 14); }
		}
		yy += 14;
		// Line
		InventoryScreen.drawBevelLine(g, originX+3+2, yy, originX+168+8-3-2, yy, false, false, false, 0x716a62, 0xc9c3bb, 0);
		// Borders
		cx = originX+3-1;
		g.setClip(cx, yy-2,  7,  7); InventoryScreen.drawIconRegion(frameImage, (byte) 0, originX-2, yy-2, 0);
		             cx = originX+168+8-7+2;
		                                 g.setClip(cx, yy-2,  3,  7); InventoryScreen.drawIconRegion(frameImage, (byte) 0, originX+168+8-5, yy-2, 0); g.setClip(originX, originY,  168+8, 168+8);
		
		// Finally, text
		    yy += 3;
		    yy += 3;
			// scrollOffset is fed back into showPage so the description keeps its scroll position across
			// redraws; the height is what remains of the box below yy minus 3.
			scrollOffset = MessageBox.showPage(description, scrollOffset, display,  originX+3+1, yy-1,  168-1, originY+168+8-yy-3, 0x8b8277);
		display.repaint();
		display.serviceRepaints();
	}
	
	/** Shows the menu dialog and performs interaction until the user closes it.
	* Returns the result set during the interaction. */
	public static final byte showMenu(CreatureData pl, ObjectList spellList, String t) throws Exception {
		player = pl;
		display = MapView.canvas;
		scrollOffset = 0;
		// The shift binds looser than the minus, so this is (width-176)/2: a 240 pixel wide screen
		// gives originX 32.
		originX =  display.getWidth() -168-8 >>1; originY= display.getHeight()-168-8 >>1;
		title = t;
		frameImage = MapView.getImage(GameThread.STATUS_ICON);
		          iconImage = MapView.getImage(GameThread.DEATH_ICON);
		// Initialize list
		spellGroups= new Cache();
		for( int i=0; i<spellList.size; i++ ) {
			// Sort the spell into its group
			Byte spellByte = (Byte) spellList.get(i);
			// Spells are grouped by spellInfo(spell, 5), and that group key must be one of the
			// codes getSlotX accepts.
			Byte key = new Byte(SpriteData.spellInfo(spellByte.byteValue(), (byte) 5));
			ObjectList group = (ObjectList) spellGroups.get(key);
			if( group == null ) { group = new ObjectList(); group.add(spellByte); spellGroups.put(key, group); }
			else group.add(spellByte);
		}

		selectedGroup = 0;
		    selectedSlot = 0;
			// spellList must not be empty, since group 0 and its first spell are selected right
			// away.
			currentGroup = (ObjectList) spellGroups.get(spellGroups.keyAt(selectedGroup));
			description = new Message("", GameStrings.spellDescription(((Byte) currentGroup.get(selectedSlot)).byteValue()));
			   
				// Draw screen
				drawScreen();

				// Show the help dialog once
				if( !GameThread.menuHelpShown ) {
					// The flag is static and set before showing, so the help appears only on the
					// first menu of a run.
					GameThread.menuHelpShown = true;
					MessageBox.open(display, new Message("", new String[][] {GameStrings.spellsHelp}), -1, -1);
					drawScreen();
				}

				// Start the event loop
				new KeyRepeater(400, 150, 500).runLoop((byte) 4);

		// Unref
		frameImage = null; iconImage = null;
		// Static references are cleared so the images, player and description are not held between
		// menus; result keeps its value for the return.
		MenuScreen.player = null; display = null; currentGroup = null; description = null;
		MessageBox.close();
		MenuScreen.title = null;
		// Return
		return result;
	}

	/**
	 * Maps group codes 30 to 39 to the x offset of their 11 pixel icon, starting at 63 (code 33
	 * gives 96); codes 37 and 38 take swapped slots and any other code throws.
	 */
	private static final int getSlotX(byte groupCode) {
		int sx;
		switch( groupCode ) {
			case 30:
				sx = 0*11+74-11;
				break;
			case 31:
				sx = 1*11+74-11;
				break;
			case 32:
				sx = 2*11+74-11;
				break;
			case 33:
				sx = 3*11+74-11;
				break;
			case 34:
				sx = 4*11+74-11;
				break;
			case 35:
				sx = 5*11+74-11;
				break;
			case 36:
				sx = 6*11+74-11;
				break;
			case 37:
				sx = 8*11+74-11;
				break;
			case 38:
				sx = 7*11+74-11;
				break;
			case 39:
				sx = 9*11+74-11;
				break;
			default: throw new RuntimeException("Error: " + groupCode);
		}
		return sx;
	}
}
