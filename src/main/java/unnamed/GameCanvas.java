/*
 * Gives the game a full-screen canvas that shows an off-screen image and turns key presses into
 * keypad codes. Drawing goes into the image through getBufferGraphics, and paint only copies that
 * image to the screen. keyPressed maps each press onto a numeric-keypad or star/pound code and
 * stores it in two static fields that other threads read through synchronized accessors. The
 * static helpers turn those keypad codes into eight-way direction numbers, where 0 is up (dy -1)
 * and numbers rise clockwise, or into a one-cell grid step.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class GameCanvas extends Canvas {
	Image buffer;
	
	private static int lastKey = -1;
	private static int heldKey = -1;
	private Graphics bufferGraphics = null;

	/**
	 * Set by the constructor and returned by the overridden getWidth and getHeight, so later size
	 * changes are not seen, and a second instance overwrites the values of the first.
	 */
	private static int canvasWidth = -1;
	private static int canvasHeight= -1;
	
	/**
	 * Diagonal keys collapse to their vertical direction: 7 and 9 give 4 (down, like 8) and 1 and
	 * 3 give 0 (up, like 2). Any other key, including 5, gives -1.
	 */
	final public static byte directionOf(int key) {
		switch(key) {
		case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9: return 4; 
		case Canvas.KEY_NUM6: return 2; 
		case Canvas.KEY_NUM3: case Canvas.KEY_NUM2: case Canvas.KEY_NUM1: return 0; 
		case Canvas.KEY_NUM4: return 6;
		}
		return -1;
	}
	/**
	 * Only unit offsets are accepted; (0,0) or any step larger than one throws.
	 */
	final public static byte offsetToDirection(int dx, int dy) {
		if (dx==-1&&dy==0) return 6; 
		if (dx==-1&&dy==-1) return 7; 
		if (dx==0&&dy==-1) return 0; 
		if (dx==1&&dy==-1) return 1; 
		if (dx==1&&dy==0) return 2; 
		if (dx==1&&dy==1) return 3; 
		if (dx==0&&dy==1) return 4; 
		if (dx==-1&&dy==1) return 5; 
		throw new RuntimeException("Error: "+dx+"/"+dy);		
	}
	final public static boolean isDirectionKey(int keyCode) {
		return keyCode == Canvas.KEY_NUM8
				|| keyCode == Canvas.KEY_NUM6				
				|| keyCode == Canvas.KEY_NUM1				
				|| keyCode == Canvas.KEY_NUM7				
				|| keyCode == Canvas.KEY_NUM3				
				|| keyCode == Canvas.KEY_NUM2				
				|| keyCode == Canvas.KEY_NUM9 				
				|| keyCode == Canvas.KEY_NUM4				;
	}
	/**
	 * Key 8 adds 1 to y and key 2 subtracts 1, matching direction 4 and 0. An unknown key returns
	 * a new array with the same position, and the short cast wraps, so 32767+1 becomes -32768.
	 */
	final public static short[] stepFrom(short x, short y, int key) {
		switch(key) {
		case Canvas.KEY_NUM8: return new short[] {x,(short)(y+1)};
		case Canvas.KEY_NUM6: return new short[] {(short)(x+1),y};
		case Canvas.KEY_NUM2: return new short[] {x,(short)(y-1)};
		case Canvas.KEY_NUM4: return new short[] {(short)(x-1),y};
		case Canvas.KEY_NUM9: return new short[] {(short)(x+1),(short)(y+1)};
		case Canvas.KEY_NUM3: return new short[] {(short)(x+1),(short)(y-1)};
		case Canvas.KEY_NUM7: return new short[] {(short)(x-1),(short)(y+1)};
		case Canvas.KEY_NUM1: return new short[] {(short)(x-1),(short)(y-1)};
		}
		return new short[] {x,y};
	}
	

	public GameCanvas() {
		this.setFullScreenMode(true);
		canvasWidth = super.getWidth();
		canvasHeight = super.getHeight();
		// getWidth here is the overridden one, so the two assignments above must run first or the
		// image would be created with size -1.
		buffer = Image.createImage(getWidth(), getHeight());
	}
	
	public final Graphics getBufferGraphics() {
		// One Graphics object is cached and shared, so a colour, font or clip set by one caller
		// stays in place for the next.
		if (bufferGraphics==null) bufferGraphics = buffer.getGraphics();
		return bufferGraphics;
	}

	// Soft keys and game actions are mapped onto the numeric keypad codes.
	protected final void keyPressed(int keyCode) {
		int key = -1;
		
		if (keyCode == -6) {
			key = Canvas.KEY_STAR;
		} else if (keyCode == -7) {
			key = Canvas.KEY_POUND;
		} else if (keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9 || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3) {
			key = keyCode;
		} else {
			switch(this.getGameAction(keyCode)) {
			case Canvas.UP:
				key = Canvas.KEY_NUM2;
				break;
			case Canvas.DOWN:
				key = Canvas.KEY_NUM8;
				break;
			case Canvas.LEFT:
				key = Canvas.KEY_NUM4;
				break;
			case Canvas.RIGHT:
				key = Canvas.KEY_NUM6;
				break;
			case Canvas.FIRE:
				key = Canvas.KEY_NUM5;
				break;
			case Canvas.GAME_A:
			case Canvas.GAME_C:
				key = Canvas.KEY_STAR;
				break;
			case Canvas.GAME_B:
			case Canvas.GAME_D:
				key = Canvas.KEY_POUND;
				break;
			default:
				key = keyCode;
				break;
			}
		}
		
		// lastKey keeps the press until a caller resets it through setLastKey, while heldKey is
		// cleared on release.
		GameCanvas.setLastKey(key);
		GameCanvas.setHeldKey(key);
		System.currentTimeMillis();
	}
	protected final void keyReleased(int keyCode) {
		// The released key code is ignored, so releasing any key clears heldKey even if another
		// key is still down.
		GameCanvas.setHeldKey(-1);
	}

	protected final void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
	}

	public static final synchronized int getLastKey() {
		return lastKey;
	}
	public static final synchronized void setLastKey(int key) {
		GameCanvas.lastKey = key;
	}
	public static final synchronized int getHeldKey() {
		return heldKey;
	}
	private static final synchronized void setHeldKey(int key) {
		GameCanvas.heldKey = key;
	}
	final public int getHeight() {
		return canvasHeight;
	}
	final public int getWidth() {
		return canvasWidth;
	}
}
