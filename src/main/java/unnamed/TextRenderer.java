package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the phone's small proportional font, plain or bold. An outlined text has a 1 px border
 * in the contrasting colour, so that it stands on any background (the counts over item icons, the
 * credits and the copyright line on black), and is 2 px wider and higher. The colour byte is 0
 * black, 1 white or 4 grey. x and y are the top-left corner. The Graphics keeps its own font and
 * colour.
 */
public final class TextRenderer
{
	private static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private static final Font font(boolean isBold)
	{
		return isBold ? boldFont : plainFont;
	}

	public static final void draw(String s, boolean bold, boolean outlined, byte colour, Graphics g, int x, int y) throws IOException
	{
		Font oldFont = g.getFont();
		int oldColour = g.getColor();
		int rgb = colour == 1 ? 0xFFFFFF : colour == 4 ? 0x7F7F7F : 0x000000;
		g.setFont(font(bold));
		if (outlined)
		{
			g.setColor(colour == 1 ? 0x000000 : 0xFFFFFF);
			g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
			x++;
			y++;
		}
		g.setColor(rgb);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		g.setFont(oldFont);
		g.setColor(oldColour);
	}

	public static final int width(String s, boolean bold, boolean outlined)
	{
		return font(bold).stringWidth(s) + (outlined ? 2 : 0);
	}

	public static final int height(boolean bold, boolean outlined)
	{
		return font(bold).getHeight() + (outlined ? 2 : 0);
	}
}
