package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text over the phone's fonts. bold picks the bold face, small the small size; the colour byte is
 * 0 black, 1 white or 4 grey. x and y are the top-left corner. The Graphics keeps its own font
 * and colour.
 */
public final class TextRenderer
{
	private static final Font[] fonts = new Font[4];

	private static final Font font(boolean bold, boolean small)
	{
		int i = (bold ? 1 : 0) + (small ? 2 : 0);
		if (fonts[i] == null)
			fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, small ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
		return fonts[i];
	}

	public static final void draw(String s, boolean bold, boolean small, byte colour, Graphics g, int x, int y) throws IOException
	{
		Font oldFont = g.getFont();
		int oldColour = g.getColor();
		g.setFont(font(bold, small));
		g.setColor(colour == 1 ? 0xFFFFFF : colour == 4 ? 0x7F7F7F : 0x000000);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		g.setFont(oldFont);
		g.setColor(oldColour);
	}

	public static final void drawString(String s, boolean bold, boolean small, byte colour, Graphics g, int x, int y) throws IOException
	{
		draw(s, bold, small, colour, g, x, y);
	}

	public static final void drawText(String s, boolean bold, boolean small, byte colour, Graphics g, int x, int y) throws IOException
	{
		draw(s, bold, small, colour, g, x, y);
	}

	public static final int width(String s, boolean bold, boolean small)
	{
		return font(bold, small).stringWidth(s);
	}

	public static final int stringWidth(String s, boolean bold, boolean small)
	{
		return width(s, bold, small);
	}

	public static final int measureWidth(String s, boolean bold, boolean small)
	{
		return width(s, bold, small);
	}

	public static final int textWidth(String s, boolean bold, boolean small)
	{
		return width(s, bold, small);
	}

	public static final int height(boolean bold, boolean small)
	{
		return font(bold, small).getHeight();
	}

	public static final int lineHeight(boolean bold, boolean small)
	{
		return height(bold, small);
	}

	public static final int getLineHeight(boolean bold, boolean small)
	{
		return height(bold, small);
	}

	public static final int fontHeight(boolean bold, boolean small)
	{
		return height(bold, small);
	}

	public static final int measure(boolean bold, boolean small)
	{
		return height(bold, small);
	}

	public static final int textHeight(boolean bold, boolean small)
	{
		return height(bold, small);
	}
}
