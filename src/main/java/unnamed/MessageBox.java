/*
 * Shows a message in a framed, word-wrapped, scrollable box drawn into the canvas's buffer. open
 * picks the frame strips and sizes from whether the message has a title. For untitled messages it
 * also uses how many lines buildLines produced when wrapping at textWidth. It then draws the frame
 * and text and runs a KeyRepeater loop. handleKey and showPage redraw through drawText, which
 * reads the shared static state (lines, headerLines, insets, visibleLines, scrollOffset), so only
 * one box can be live at a time.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class MessageBox {
    /**
     * Offsets from the box corner to the text area; open takes them from strip thicknesses and
     * showPage sets all four to 0.
     */
    private static short insetLeft;
    private static short insetRight;
    private static short insetTop;
    private static short insetBottom;
    /**
     * Wrap width for buildLines; drawText fills textWidth + 4 pixels, leaving a 4-pixel strip
     * right of the text.
     */
    private static short textWidth;
    private static short textHeight;
    private static Image image;
    /**
     * -1 marks the titled frame, which has no top strip, so open skips drawing one.
     */
    private static int topSrcX;
    private static int topSrcY;
    private static int topSrcWidth;
    private static int topSrcHeight;
    private static int topTransform;
    private static int bottomSrcX;
    private static int bottomSrcY;
    private static int bottomSrcWidth;
    private static int bottomSrcHeight;
    private static int bottomTransform;
    private static int leftSrcX;
    private static int leftSrcY;
    private static int leftSrcWidth;
    private static int leftSrcHeight;
    private static int leftTransform;
    private static int rightSrcX;
    private static int rightSrcY;
    private static int rightSrcWidth;
    private static int rightSrcHeight;
    private static int rightTransform;
    /**
     * The *Edge fields hold strip thicknesses; leftHeight, topLength and bottomLength hold strip
     * lengths, which give boxHeight and boxWidth.
     */
    private static int rightEdge;
    private static int bottomEdge;
    private static int leftHeight;
    private static int bottomLength;
    private static int topLength;
    private static int leftEdge;
    private static int topEdge;
    private static int backgroundColor;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Index into lines of the first line shown; handleKey keeps it between 0 and lines.size -
     * visibleLines.
     */
    private static short scrollOffset;
    private static GameCanvas canvas;
    private static ObjectList lines;
    private static ObjectList headerLines;
    private static boolean scrollable;
    private static int visibleLines;
    /**
     * Also showPage's cache key: lines are rebuilt only when a different Message object arrives.
     */
    private static Message message;
    
    /**
     * Returns only after KeyRepeater.runLoop returns. x and y matter only for the small frame,
     * where -1 centres that axis; the other frames are always centred. For example, the titled
     * frame is 176 by 8 + 167 = 175, with textWidth 176 - 12 - 13 - 4 = 147 and textHeight 175 - 4
     * - 8 = 163.
     */
    public static final void open(final GameCanvas gameCanvas, final Message msg, final int x, final int y) throws Exception {
        canvas = gameCanvas;
        boxX = x;
        boxY = y;
        scrollOffset = 0;
        message = msg;
        // A titled message gets the large centred frame; otherwise the frame is chosen after wrapping the text
        if (msg.title.length() > 0) {
            image = MapView.getImage(GameThread.TITLED_BOX_FRAME);
            topSrcX = -1;
            bottomSrcX = 26;
            bottomSrcY = 0;
            bottomSrcWidth = 8;
            bottomSrcHeight = 176;
            bottomTransform = Sprite.TRANS_ROT90;
            bottomEdge = bottomSrcWidth;
            bottomLength = bottomSrcHeight;
            leftSrcX = 0;
            leftSrcY = 0;
            leftSrcWidth = 12;
            leftSrcHeight = 167;
            leftTransform = Sprite.TRANS_NONE;
            leftHeight = leftSrcHeight;
            leftEdge = leftSrcWidth;
            rightSrcX = 13;
            rightSrcY = 0;
            rightSrcWidth = 13;
            rightSrcHeight = 167;
            rightTransform = Sprite.TRANS_NONE;
            rightEdge = rightSrcWidth;
            boxWidth = bottomLength;
            boxHeight = bottomEdge + leftHeight;
            // Subtraction binds tighter than >>, so this is (screen width - 176) / 2; a
            // 240-pixel-wide screen gives 32.
            boxX = canvas.getWidth() - bottomLength >> 1;
            boxY = canvas.getHeight() - boxHeight >> 1;
            insetLeft = (short) leftEdge;
            insetRight = (short) rightEdge;
            insetTop = 4;
            insetBottom = (short) bottomEdge;
            textWidth = (short) (boxWidth - insetLeft - insetRight - 4);
            textHeight = (short) (boxHeight - insetTop - insetBottom);
            backgroundColor = 15983301;
            visibleLines = 12;
        }
        else {
            image = MapView.getImage(GameThread.BOX_FRAME);
            topSrcX = 23;
            topSrcY = 0;
            topSrcWidth = 16;
            topSrcHeight = 130;
            topTransform = Sprite.TRANS_ROT90;
            topLength = topSrcHeight;
            topEdge = topSrcWidth;
            // The untitled frame is only chosen after wrapping, so text is wrapped at 130 * 0.9 -
            // 4 = 113 pixels, which fits both untitled frames.
            textWidth = (short) (topLength * 0.9 - 4.0);
        }
        // Needs message and textWidth set above; the untitled branch below reads the resulting
        // line count.
        buildLines();
        if (message.title.length() == 0) {
            leftSrcX = 0;
            leftSrcY = 0;
            leftSrcWidth = 7;
            leftSrcHeight = 128;
            leftTransform = Sprite.TRANS_NONE;
            leftHeight = leftSrcHeight;
            leftEdge = leftSrcWidth;
            backgroundColor = 14337956;
            // More than four lines take the taller frame: 130 wide, 16 + 16 + 128 = 160 high,
            // textHeight 128, nine visible lines, textWidth left at 113.
            if (lines.size > 4) {
                image = MapView.getImage(GameThread.BOX_FRAME);
                bottomSrcX = 7;
                bottomSrcY = 0;
                bottomSrcWidth = 16;
                bottomSrcHeight = 130;
                bottomTransform = Sprite.TRANS_ROT90;
                bottomEdge = bottomSrcWidth;
                rightSrcX = 0;
                rightSrcY = 0;
                rightSrcWidth = leftEdge;
                rightSrcHeight = leftHeight;
                // The right strip reuses the left strip's region turned 180 degrees, mirroring it.
                rightTransform = Sprite.TRANS_ROT180;
                rightEdge = rightSrcWidth;
                boxWidth = topLength;
                boxHeight = topEdge + bottomEdge + leftHeight;
                boxX = canvas.getWidth() - boxWidth >> 1;
                boxY = canvas.getHeight() - boxHeight >> 1;
                insetLeft = (short) leftEdge;
                insetRight = (short) rightEdge;
                insetTop = (short) topEdge;
                insetBottom = (short) bottomEdge;
                textHeight = (short) (boxHeight - insetTop - insetBottom);
                visibleLines = 9;
            }
            else {
                // Four or fewer lines use the small frame: 130 wide, 4 + 4 + 72 = 80 high,
                // textHeight 72 and textWidth 130 - 5 - 5 - 4 = 116.
                image = MapView.getImage(GameThread.SMALL_BOX_FRAME);
                topSrcX = 5;
                topSrcY = 0;
                topSrcWidth = 4;
                topSrcHeight = 130;
                topTransform = Sprite.TRANS_ROT90;
                topLength = topSrcHeight;
                topEdge = topSrcWidth;
                bottomSrcX = 5;
                bottomSrcY = 0;
                bottomSrcWidth = 4;
                bottomSrcHeight = 130;
                bottomTransform = Sprite.TRANS_ROT270;
                bottomEdge = bottomSrcWidth;
                leftSrcX = 0;
                leftSrcY = 0;
                leftSrcWidth = 5;
                leftSrcHeight = 72;
                leftTransform = Sprite.TRANS_NONE;
                leftHeight = leftSrcHeight;
                leftEdge = leftSrcWidth;
                rightSrcX = 0;
                rightSrcY = 0;
                rightSrcWidth = leftSrcWidth;
                rightSrcHeight = leftSrcHeight;
                rightTransform = Sprite.TRANS_ROT180;
                rightEdge = rightSrcWidth;
                boxWidth = topLength;
                boxHeight = topEdge + bottomEdge + leftHeight;
                // -1 asks for the box to be centred on that axis
                if (boxX == -1) {
                    boxX = canvas.getWidth() - boxWidth >> 1;
                }
                if (boxY == -1) {
                    boxY = canvas.getHeight() - boxHeight >> 1;
                }
                insetLeft = (short) leftEdge;
                insetRight = (short) rightEdge;
                insetTop = (short) topEdge;
                insetBottom = (short) bottomEdge;
                textHeight = (short) (boxHeight - insetTop - insetBottom);
                textWidth = (short) (boxWidth - insetLeft - insetRight - 4);
                visibleLines = 4;
            }
        }
        if (lines.size > visibleLines) {
            scrollable = true;
        }
        else {
            scrollable = false;
        }
        final Graphics bufferGraphics = canvas.getBufferGraphics();
        if (topSrcX != -1) {
            bufferGraphics.drawRegion(image, topSrcX, 0, topSrcWidth, topSrcHeight, topTransform, boxX, boxY, Graphics.TOP | Graphics.LEFT);
            insetTop = (byte) topEdge;
        }
        // Side strips start at insetTop, so they sit under the top strip when one is drawn.
        bufferGraphics.drawRegion(image, 0, 0, leftSrcWidth, leftSrcHeight, Sprite.TRANS_NONE, boxX, boxY + insetTop, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawRegion(image, rightSrcX, 0, rightSrcWidth, rightSrcHeight, rightTransform, boxX + boxWidth - rightEdge, boxY + insetTop, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawRegion(image, bottomSrcX, 0, bottomSrcWidth, bottomSrcHeight, bottomTransform, boxX, boxY + boxHeight - bottomEdge, Graphics.TOP | Graphics.LEFT);
        drawText(scrollOffset, backgroundColor);
        // Repaints only the box area and forces it out before the key loop starts.
        canvas.repaint(boxX, boxY, boxWidth, boxHeight);
        canvas.serviceRepaints();
        new KeyRepeater(400, 100, 1500).runLoop((byte) 2);
        // With message null afterwards, the next showPage rebuilds its lines.
        image = null;
        canvas = null;
        lines = null;
        message = null;
    }
    
    // Splits the message into display lines, wrapping words to textWidth and expanding the inline tags
    private static final void buildLines() throws IOException {
        lines = new ObjectList();
        headerLines = new ObjectList();
        if (message.title.length() > 0) {
            lines.add(message.title);
            headerLines.add(new Short((short) (lines.size - 1)));
        }
        // Each section is a pair: element 0 an optional header, element 1 the body; an empty body
        // adds no lines.
        for (short n = 0; n < message.sections().length; ++n) {
            int pos = 0;
            if (message.sections()[n][0].length() > 0) {
                lines.add(message.sections()[n][0]);
                headerLines.add(new Short((short) (lines.size - 1)));
            }
            final String text = message.sections()[n][1];
            final StringBuffer sb = new StringBuffer();
            int lineWidth = 0;
            sb.setLength(0);
            while (pos < text.length()) {
                // A word runs up to and including the next space, so its width counts that space;
                // "Go north" splits into "Go " and "north".
                int end = text.indexOf(" ", pos) + 1;
                if (end == 0) {
                    end = text.length();
                }
                final String word = text.substring(pos, end);
                // The whole word holding the tag is consumed, and the line is closed even when
                // empty, so two breaks in a row leave a blank line.
                if (word.indexOf("<br>") != -1) {
                    lines.add(sb.toString());
                    pos = end;
                    lineWidth = 0;
                    sb.setLength(0);
                    continue;
                }
                if (word.indexOf("<tab>") != -1) {
                    // The stop sits a quarter of the width from the right: with textWidth 113 it
                    // is 113 - 28 = 85. The tag stays in the text so drawText can split there.
                    final int tabWidth = textWidth - (textWidth >> 2);
                    if (lineWidth < tabWidth) {
                        lineWidth = tabWidth;
                    }
                    sb.append(word);
                    pos = end;
                    continue;
                }
                if (word.indexOf("<Image:") != -1) {
                    // The tag word gets a line of its own, which drawText loads as an image.
                    lines.add(sb.toString());
                    lines.add(text.substring(pos, end));
                    pos = end;
                    lineWidth = 0;
                    sb.setLength(0);
                    continue;
                }
                if (word.indexOf("<ClassMem:") != -1) {
                    // The tag lists two-letter class codes; it is replaced by the name of the first party member of one of those classes
                    final ObjectList codes = new ObjectList();
                    // Starts at the ':' and reads two-letter codes one separator apart until '>':
                    // <ClassMem:Kn,Wi> yields Kn at 10 and Wi at 13, and stops at the '>' at 15.
                    for (int index = "<ClassMem:".length() - 1; !word.substring(index, index + 1).equals(">"); index += 2) {
                        index++;
                        codes.add(word.substring(index, index + 2));
                    }
                    String name = null;
                    for (int j = 0; j < codes.size && name == null; ++j) {
                        // An unrecognised code keeps 2, the same flag as Kn.
                        int classFlag = 2;
                        final Object code = codes.get(j);
                        if (code.equals("Cl")) {
                            classFlag = 8;
                        }
                        else if (code.equals("Kn")) {
                            classFlag = 2;
                        }
                        else if (code.equals("Me")) {
                            classFlag = 256;
                        }
                        else if (code.equals("Pa")) {
                            classFlag = 4;
                        }
                        else if (code.equals("Ra")) {
                            classFlag = 512;
                        }
                        else if (code.equals("Sh")) {
                            classFlag = 64;
                        }
                        else if (code.equals("Th")) {
                            classFlag = 128;
                        }
                        else if (code.equals("Wa")) {
                            classFlag = 32;
                        }
                        else if (code.equals("Wi")) {
                            classFlag = 16;
                        }
                        final byte slotIndex = CreatureData.classIndex((short) classFlag);
                        // The name is used only if the member in the slot classIndex returns has
                        // that class; the loop stops at the first match.
                        if (Party.slot(slotIndex).classFlag == classFlag) {
                            name = Party.slot(slotIndex).name;
                        }
                    }
                    if (name == null) {
                        name = Party.bestMatch((byte) 2).name;
                    }
                    final String label = new StringBuffer(String.valueOf(name)).append(": ").toString();
                    final int labelWidth = TextRenderer.width(label, false, false);
                    // When the label does not fit on a non-empty line, the line is closed and pos
                    // is left as is, so the tag is handled again on a fresh line.
                    if (lineWidth != 0 && lineWidth + labelWidth >= textWidth) {
                        lines.add(sb.toString());
                        lineWidth = 0;
                        sb.setLength(0);
                        continue;
                    }
                    sb.append(label);
                    lineWidth += labelWidth;
                    pos = end;
                    if (end < text.length()) {
                        continue;
                    }
                }
                else {
                    final int wordWidth = TextRenderer.width(word, false, false);
                    // A word always goes onto an empty line, even if wider than textWidth, so
                    // wrapping always advances; a word that does not fit keeps pos and is retried
                    // after the flush below.
                    if (lineWidth == 0 || lineWidth + wordWidth < textWidth) {
                        sb.append(word);
                        lineWidth += wordWidth;
                        pos = end;
                        if (end < text.length()) {
                            continue;
                        }
                    }
                }
                // Reached when a word did not fit or when the body's last word was placed.
                lines.add(sb.toString());
                lineWidth = 0;
                sb.setLength(0);
            }
        }
    }
    
    /**
     * Draws from line first onwards until visibleLines lines are shown or lines runs out; the
     * frame strips are left untouched.
     */
    private static final void drawText(final short first, final int color) throws IOException {
        final Graphics bufferGraphics = canvas.getBufferGraphics();
        bufferGraphics.setColor(color);
        bufferGraphics.fillRect(boxX + insetLeft, boxY + insetTop, textWidth + 4, textHeight);
        int y = boxY + insetTop + 4;
        final int x = boxX + insetLeft;
        final int headerHeight = TextRenderer.height(true, false);
        for (short line = first; line - first < visibleLines && line < lines.size; ++line) {
            final String s = (String) lines.get(line);
            if (headerLines.indexOf(new Short(line)) != -1) {
                TextRenderer.draw(s, true, false, (byte) 0, bufferGraphics, x, y + ((line > 0) ? 3 : 0));
                y += headerHeight + ((line > 0) ? 3 : 0) + 1;
            }
            else if (s.indexOf("<Image:") != -1) {
                // The whole line, tag included, is handed to SpriteKey, and y moves down by the
                // image height plus 1.
                final Image picture = MapView.getImage(new SpriteKey(s));
                canvas.getBufferGraphics().drawImage(picture, boxX + insetLeft, y, Graphics.TOP | Graphics.LEFT);
                y += picture.getHeight() + 1;
            }
            else if (s.indexOf("<tab>") != -1) {
                final int tabX = x + textWidth - (textWidth >> 2);
                final int index = s.indexOf("<tab>");
                TextRenderer.draw(s.substring(0, index), false, false, (byte) 0, bufferGraphics, x, y);
                // The text after the tag and its following space starts three quarters across, at
                // the stop buildLines reserved.
                TextRenderer.draw(s.substring(index + "<tab>".length() + 1), false, false, (byte) 0, bufferGraphics, tabX, y);
                y += TextRenderer.height(false, false) + 1;
            }
            else {
                TextRenderer.draw(s, false, false, (byte) 0, bufferGraphics, x, y);
                y += TextRenderer.height(false, false) + 1;
            }
        }
        if (scrollable) {
            // The bar's five pixels fill the 4-pixel strip after the text column and the column's
            // last pixel, which wrapping leaves free.
            drawScrollbar(bufferGraphics, boxX + insetLeft + textWidth - 1, boxY + insetTop + 1, textHeight - 2, lines.size, visibleLines, first);
        }
    }
    
    /**
     * Draws a 5-pixel-wide outline and a 1-pixel thumb down its middle, scaled so height - 8
     * pixels stand for all total lines. For example, with height 70, total 10, visible 4 and first
     * 3, step is 6.2, so the thumb starts 22 pixels down and is 24 long.
     */
    public static final void drawScrollbar(final Graphics graphics, final int x, final int y, final int height, final int total, final int visible, final int first) {
        graphics.setColor(0);
        graphics.drawRect(x, y, 4, height);
        final int track = height - 8;
        final float step = (float) track / total;
        graphics.fillRect(x + 2, y + (int) (first * step) + 4, 1, (int) (visible * step));
    }
    
    /**
     * Returns true only when Exit is picked in the menu that 5 or # opens, which ends the box.
     * Direction keys 2 and 4 scroll up one line, and 6 and 8 scroll down one. Every key that does
     * not end the box triggers a redraw.
     */
    public static final boolean handleKey(final int key) throws Exception {
        if (GameCanvas.isDirectionKey(key)) {
            if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM2) {
                if (scrollable && scrollOffset > 0) {
                    --scrollOffset;
                }
            }
            else if ((key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8) && scrollable && scrollOffset < lines.size - visibleLines) {
                ++scrollOffset;
            }
        }
        else if (key == Canvas.KEY_NUM5 || key == Canvas.KEY_POUND) {
            if (ChoiceMenu.showChoice(canvas, "", new String[] { "Exit", "Cancel" }) == "Exit") {
                return true;
            }
        }
        drawText(scrollOffset, backgroundColor);
        canvas.repaint();
        return false;
    }
    
    /**
     * Draws msg into the given rectangle without a frame and returns the first line shown after
     * clamping, for the caller to pass back. With 20 lines, 6 visible and first 17 it returns 14;
     * a negative first, or text that fits, gives 0.
     */
    public static final int showPage(final Message msg, int first, final GameCanvas gameCanvas, final int x, final int y, final int width, final int height, final int color) throws IOException {
        insetTop = 0;
        insetBottom = 0;
        insetRight = 0;
        insetLeft = 0;
        boxX = x;
        boxY = y;
        // Minus 4 so drawText's fill of textWidth + 4 covers exactly width.
        textWidth = (short) (width - 4);
        textHeight = (short) height;
        canvas = gameCanvas;
        if (message != msg) {
            message = msg;
            buildLines();
            visibleLines = 0;
            boxHeight = 0;
            // boxHeight serves as a running pixel total. Up to two header rows are reserved, then
            // normal rows fill the rest. If header rows took 16 pixels and normal ones 11, a
            // height of 80 would give 2 + 4 = 6 lines.
            for (int i = 0; i < 2; ++i) {
                if (boxHeight + TextRenderer.height(true, false) + 3 + 1 < textHeight) {
                    boxHeight += TextRenderer.height(true, false) + 3 + 1;
                    ++visibleLines;
                }
            }
            while (boxHeight + TextRenderer.height(false, false) + 1 < textHeight) {
                boxHeight += TextRenderer.height(false, false) + 1;
                ++visibleLines;
            }
            if (lines.size > visibleLines) {
                scrollable = true;
            }
            else {
                scrollable = false;
            }
        }
        if (first >= 0 && scrollable) {
            if (first > lines.size - visibleLines) {
                first = lines.size - visibleLines;
            }
        }
        else {
            first = 0;
        }
        drawText((short) first, color);
        canvas.repaint();
        return first;
    }
    
    /**
     * Because message becomes null, the next showPage rebuilds its lines even for the same
     * Message.
     */
    public static final void close() {
        canvas = null;
        lines = null;
        headerLines = null;
        message = null;
    }
}
