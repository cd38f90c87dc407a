/*
 * Shows a modal list of text options on a GameCanvas and returns the chosen string, keeping all
 * menu state in static fields. showMenu lays out the rows, builds a brightened copy of the row
 * image as the highlight when frameStyle is 0, and draws. It then runs a KeyRepeater loop and
 * afterwards returns the option at selected. handleKey moves or settles selected and calls redraw,
 * so both depend on showMenu having set canvas and options first.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ChoiceMenu {
  /**
   * Row size comes from the CHOICE_ROW image once, in the static initializer; each menu row, title
   * included, is one frame tall.
   */
  private static byte frameWidth, frameHeight;
  private static byte titleOffset;
  private static String title;
  private static String[] options;
  private static int selected;
  private static Image background = null;
  private static Image highlight = null;
  private static int menuX, menuY;
  private static int menuWidth, menuHeight;
  private static GameCanvas canvas;
  static {
  	Image load = MapView.getImage(GameThread.CHOICE_ROW);
  	frameWidth = (byte) load.getWidth();
		frameHeight = (byte) load.getHeight();
	}
  
  /**
   * Shows a choice-list.
   */
  public static final String showChoice(GameCanvas canvas, String title, String[] options) throws Exception {
  	return showMenu((byte) 0, -1, -1, canvas, title, options);
	}

  /**
   * Shows a dialog with a list of options and returns the chosen one. Unless
   * y is -1 it is used as the menu's y position; otherwise the
   * menu is centered vertically.
   */
  public static final String showMenu(byte frameStyle, int x, 
  	  int y, GameCanvas canvas, String title, String[] options) throws Exception {
  	ChoiceMenu.canvas = canvas;
  	ChoiceMenu.title = title;
  	ChoiceMenu.options = options;
  	ChoiceMenu.selected = 0;
  	// A non-empty title takes one extra row. For example, 3 options with a title and frameHeight
  	// 20 give menuHeight 20 * 4 = 80.
  	if (title.length() > 0) titleOffset = 1; else titleOffset = 0;
  	menuWidth = frameWidth;
  	menuHeight = frameHeight * (options.length + titleOffset);
  	// Halving the leftover width centres the menu horizontally.
  	menuX = (canvas.getWidth() - menuWidth) >> 1;
  	if (y == -1) {
  		menuY = (canvas.getHeight() - menuHeight) >> 1;
  	} else {
  		menuY = y;
		}
  	// create highlight
  	if (frameStyle == 0) {
  		background = MapView.getImage(GameThread.CHOICE_ROW);
  		int[] rgbData = MapView.newIntBuffer(background.getWidth() * background.getHeight());
  		background.getRGB(rgbData, 0, background.getWidth(),
  			0, 0, background.getWidth(), background.getHeight());
  		// Each pixel keeps its alpha, and red, green and blue are scaled by 1.2, truncated and
  		// capped at 255. For example, 100 becomes 120, while 220 gives 264 and is capped to 255.
  		for (int i = rgbData.length - 1; i >= 0; i--) {
  			int pixel = rgbData[i];
  			int alpha = pixel >> 24;
  			int red = (pixel & 0xFF0000) >> 16;
  			int green = (pixel & 0xFF00) >> 8;
  			int blue = (pixel & 0xFF);
  			red *= 1.2;
  			if (red > 255) red = 255;
  			green *= 1.2;
  			if (green > 255) green = 255;
  			blue *= 1.2;
  			if (blue > 255) blue = 255;
  			rgbData[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
			}
  		highlight = Image.createRGBImage(rgbData, 
  			background.getWidth(), background.getHeight(), true);
		}
  	redraw(); 
  	// selected is read only after this loop returns, and handleKey is what changes it.
  	new KeyRepeater(400, 150, 1500).runLoop((byte) 1);
  	String result = ChoiceMenu.options[selected];
  	// The references are cleared so the images and strings are not kept between menus. Because of
  	// this, a later call with a non-zero frameStyle finds background null and draws text-only
  	// rows.
  	ChoiceMenu.title = null;
  	ChoiceMenu.options = null;
  	background = null;
  	highlight = null;
  	return result;
	}
  
  /**
   * Handles keys used for choice-control/selection:<br><br>
   * 2 & 8 (game keys): move selector<br>
   * 0: select the "Cancel" option, if there is one, and finish<br>
   * 5: confirm selected option
   * 
   * @return Returns if the action is finished.
   */
  public static final boolean handleKey(int key) {
  	if (GameCanvas.isDirectionKey(key)) {
  		if (key == Canvas.KEY_NUM2) {
  			// Key 2 moves up and wraps. With 3 options, 0 goes to 2.
  			if (--selected < 0) selected = options.length - 1;
  			redraw();
  		} else
  		if (key == Canvas.KEY_NUM8) {
  			if (++selected == options.length) selected = 0;
  			redraw();
  		}
  	} else
  	if (key == Canvas.KEY_NUM5) {
  		// Key 5 ends the menu on the current selection.
  		return true;
  		} else
  	if (key == Canvas.KEY_NUM0) {
  		// find cancel option and finish
  		for (int i = 0; i < options.length; i++)
  			if (options[i].equals("Cancel")) {
  				// Key 0 picks the first option equal to "Cancel". With no such option it returns
  				// false and the menu stays open.
  				selected = i; return true;
				}
		}
  	return false;
 	}
  
  /**
   * Redraws the title and the list of options, marking the selected option.
   */
  private static void redraw() {
    try {
    	int style = 0;
    	Graphics g = canvas.getBufferGraphics();
    	// title row
    	int yPos = menuY;
    	if (title.length() > 0) {
    		if (background != null)
      		g.drawImage(background, menuX, yPos, Graphics.TOP | Graphics.LEFT);
      	TextRenderer.draw(title, true, 
    			false, (byte) 0, g, menuX + 4, yPos + 3);
    		yPos += frameHeight;
  		}
    	// option rows
    	boolean emptyBackground = (background == null);
    	for (int i = 0; i < options.length; i++) {
    		// Without a background image, the selection is shown by text style 1 against 4. With
    		// one, style is 0 and the highlight image marks it.
    		if (i == selected)
    			style = 1;
    		else
    			style = 4;
    		if (background != null) {
    			style = 0;
    			if (i == selected)
    				g.drawImage(highlight, menuX, yPos, Graphics.TOP | Graphics.LEFT);
      		else
      			g.drawImage(background, menuX, yPos, Graphics.TOP | Graphics.LEFT);
  			} 
    		TextRenderer.draw(options[i], 
    			emptyBackground, false, (byte) style, g, menuX + 4 + (background == null ? 10 : 0), yPos + 3);
    		yPos += frameHeight;
			}
    	canvas.repaint(menuX, menuY, menuWidth, menuHeight);
		  canvas.serviceRepaints();
		} catch (IOException ioe) { }
    // This repaint also runs after an IOException skips the drawing above, so the region is
    // refreshed either way.
    canvas.repaint(menuX, menuY, menuWidth, menuHeight);
	  canvas.serviceRepaints();
	}
  
}
