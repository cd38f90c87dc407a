/*
 * Draws a level-up panel from static fields that other code fills before renderPanel is called.
 * These are graphics, frameImage, stats, experience, knowledgePoints and the lists read per entry
 * index. entries, bonusFlags, statIds and maxLevels are indexed in parallel, so statIds and
 * maxLevels must hold a value wherever bonusFlags is non-null. renderPanel paints into graphics
 * and then requests a repaint of MapView.canvas.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class LevelPanel {
  /** Width of the panel in game pixels. */
  static final int WIDTH = 176;
  /** Height of the panel in game pixels. */
  static final int HEIGHT = 176;
  public static Graphics graphics;
  /** Screen x of the panel. */
  public static int originX;
  /** Screen y of the panel. */
  public static int originY;
  /**
   * Index into entries of the first visible row.
   */
  public static int scrollOffset;
  /**
   * Row on screen, 0-7, not an entries index, since it is compared with i rather than j.
   */
  public static int selectedIndex;
  
  public static Image frameImage;
  public static CreatureData stats;
  
  public static ObjectList entries;
  public static ObjectList statIds;
  public static byte raisedAttribute;
  public static ObjectList raisedSkills;
  public static ObjectList learnedSpells;
  public static int experience;
  /**
   * A null entry marks a plain row. A Boolean marks a stat row, and true also draws "+1".
   */
  public static ObjectList bonusFlags;
  public static ObjectList maxLevels;
  public static int knowledgePoints;
  /**
   * At 0, stat rows show "/max" after the value.
   */
  public static int phase;
  
  
  /** 
   * Draws the panel: frame, name, level and knowledge points, up to eight
   * entries starting at the scroll offset, and a scrollbar when there are more.
   */
  public static final void renderPanel() throws IOException {
    // Fills the interior inside the 3-pixel border.
    graphics.setColor(0x8B8277);
		graphics.fillRect(originX+3, originY+3, WIDTH-6, HEIGHT-3);
		// draw frame
		InventoryScreen.drawIconRegion(frameImage, (byte)0, originX-2, originY-2, 0);
		InventoryScreen.drawIconRegion(frameImage, (byte)0, originX + WIDTH-5, originY-2, 0);
		InventoryScreen.drawIconRegion(frameImage, (byte)0, originX-2, originY + HEIGHT-5, 0);
		InventoryScreen.drawIconRegion(frameImage, (byte)0, originX + WIDTH-5, originY + HEIGHT-5, 0);
		// top
		InventoryScreen.drawBevelLine(graphics, originX, originY, originX + WIDTH, originY, true, true, false, 0xC9C3BB, 0xC9C3BB, 0x000000);
		// bottom
		InventoryScreen.drawBevelLine(graphics, originX, originY + HEIGHT-3, originX + WIDTH, originY + HEIGHT-3, true, true, true, 0xC9C3BB, 0xC9C3BB, 0x000000);
		// left
		InventoryScreen.drawBevelLine(graphics, originX, originY, originX, originY + HEIGHT, true, true, false, 0xC9C3BB, 0xC9C3BB, 0x000000);
		// right
		InventoryScreen.drawBevelLine(graphics, originX + WIDTH-1, originY , originX + WIDTH-1, originY + HEIGHT, true, true, true, 0xC9C3BB, 0xC9C3BB, 0x716A62);
		
		// start TabPane gfx
		graphics.setClip(originX + 3-1, originY+3 + 43-2, 7, 7);
		InventoryScreen.drawIconRegion(frameImage, (byte)0, originX-2, originY + 3 + 43-2, 0);
		graphics.setClip(originX + WIDTH-7+2, originY+3 + 43-2, 3, 7);
		InventoryScreen.drawIconRegion(frameImage, (byte)0, originX + WIDTH-5, originY + 3 + 43-2, 0);
		graphics.setClip(originX, originY, WIDTH, HEIGHT);
		
		// draw panel-separator
		InventoryScreen.drawBevelLine(graphics, originX+3+2, originY+3+43, originX + WIDTH-3-2 , originY+3+43, false, false, false, 0x716A62, 0xC9C3BB, 0x000000);
		// draw info
		int xPos = originX+3+2;
		int yPos = originY+3+1;
		TextRenderer.draw(stats.name, true, false, (byte)0, graphics, xPos, yPos);
		yPos += TextRenderer.height(true, false) + 3;
		// The level shown is derived from experience through stats.
		TextRenderer.draw("Reaches level " + stats.rankOf(experience), false, false, (byte)0, graphics, xPos, yPos);
		yPos += TextRenderer.height(true, false) + 3;
		TextRenderer.draw("Knowledge points: " + knowledgePoints, false, false, (byte)0, graphics, xPos, yPos);
		yPos += TextRenderer.height(true, false) + 6;
		// At most eight rows are drawn. For example, scrollOffset 3 with 10 entries shows entries
		// 3-9 on 7 rows.
		for (int i = 0; i < 8; i++) {
			int j = i + scrollOffset;
			if (j >= entries.size) break;
			
			StringBuffer buf = new StringBuffer((String) entries.get(j));
			int boldFlag = 0;
			
			// The highlight applies only to stat rows. Plain rows always use style 0.
			if (i == selectedIndex) boldFlag = 1;
			if (bonusFlags.get(j) == null) {
				TextRenderer.draw(buf.toString(), true, false, (byte)0, graphics, xPos, yPos);	
			} else {
				// statIds must hold a Byte at every flagged index. The text becomes e.g. "Name
				// (5/2)", or "Name (5)" when phase is nonzero.
				buf.append(" ("); buf.append(stats.getStat(((Byte)statIds.get(j)).byteValue(), false));
				if (phase == 0) {
					buf.append("/"); buf.append(maxLevels.get(j));
				}
				buf.append(")"); 
				TextRenderer.draw(buf.toString(), false, false, (byte)boldFlag, graphics, xPos, yPos);
				if (((Boolean) bonusFlags.get(j)).booleanValue()) {
					buf.setLength(0);
					buf.append(" +1");
					// "+1" sits at a fixed x near the right edge, regardless of the text length.
					TextRenderer.draw(buf.toString(), false, false, (byte)1, graphics, originX + WIDTH-30, yPos);
				}
			}
			
			yPos += TextRenderer.height(true, false) + 3;
		}		
	
		// The scrollbar gets the total count, the 8 visible rows and the offset.
		if (entries.size > 8)
			MessageBox.drawScrollbar(graphics, originX+WIDTH-3-3-4, originY+3+43+3+3, 118, entries.size, 8, scrollOffset);
		MapView.canvas.repaint();
  }
}
