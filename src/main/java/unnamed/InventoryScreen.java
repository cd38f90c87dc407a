/*
 * Runs a modal inventory screen drawn into a 176x176 panel centred on the canvas, with a ground or
 * container column on the left, three equipment columns and a carried-items column on the right.
 * show builds the left list from an Inventory or from the map tile, builds the right list from the
 * current party member, resets all shared static state, draws everything and then runs a
 * KeyRepeater loop. handleKey moves the cursor, switches tabs or members, or builds a context menu
 * whose chosen label runAction carries out on both the character data and the panel lists. Map
 * changes collect in pendingEvents and are executed on Exit or Use with... unless trading.
 * drawPanels redraws header and body; redraw repaints the body only.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All screen state lives in static fields, so only one inventory screen can be open at a time;
 * show overwrites the navigation and list state on each opening and releases most references when
 * its key loop returns.
 */
public abstract class InventoryScreen {

    /** Screen Y-position of the upper scroll arrows. */
    private static int arrowTopY;
    /** Screen Y-position of the lower scroll arrows. */
    private static int arrowBottomY;
    /** Screen X-position of the left panel scroll arrows. */
    private static int leftArrowX;
    /** Screen X-position of the right panel scroll arrows. */
    private static int rightArrowX;
    /** Party slot to restore on exit. */
    private static byte savedSlot;

    /**
     * Exists only between show's construction of it and the line after runLoop; handleKey sets its
     * repeatInterval when the tab changes, so the pound key must only be handled while this field
     * is set.
     */
    private static KeyRepeater timer;

    /** Source regions (x, width, height) of the empty equipment slot pictures. */
    private static final short[] regionRects = new short[] {
        0, 18, 27,
        18, 23, 20,
        41, 20, 19,
        61, 22, 22,
        83, 20, 27,
        103, 16, 22,
        119, 17, 21,
        136, 14, 26,
        150, 18, 18,
        168, 19, 19,
        187, 17, 22,
        204, 23, 19
    };

    /**
     * Parallel lists for the left column: leftItems holds each distinct item once, compared by
     * reference, and leftCounts holds an Integer at the same index giving how many copies there
     * are. Every insertion or removal must touch both lists at the same index, or counts shift
     * onto the wrong items.
     */
    private static ObjectList leftItems, leftCounts;
    /**
     * Same pairing for the right column, derived from the current party member's carried items by
     * rebuildCounts and then adjusted in place by Take, Put away and removeItem.
     */
    private static ObjectList rightItems, rightCounts;
    /**
     * When false, the item menu offers Equip, Take, Use, Drop and the like, and Exit or Use
     * with... executes the queued events; when true only Look..., Exit and Cancel are offered and
     * the pound key skips tab 3.
     */
    private static boolean inTrade;

    /**
     * Index of the first list entry shown in the four visible rows of the left and right column;
     * visible row r shows entry r + scroll.
     */
    private static short leftScroll = 0, rightScroll = 0;
    /**
     * Page or scroll value for tabs 1 to 3: handleKey moves it by one on up or down, and drawBody
     * replaces it with the value MessageBox.showPage returns.
     */
    private static int centerScroll = 0;
    /**
     * currentPanel is the cursor column, 0 for the ground list, 1 to 3 for equipment, 4 for
     * carried items; cursorRow is the visible row, kept between 0 and 3 by handleKey.
     */
    static short currentPanel = 0, cursorRow = 0;
    /**
     * A 4 by 5 grid re-created by show on every opening and set to null when the screen closes.
     */
    private static Weapon[][] slots = new Weapon[4][];

    /**
     * Queue of ChangeEvents collected while the screen is open: ground removals from removeItem,
     * placements from Drop and whatever used items produce. show replaces it on each opening so
     * earlier events are never run twice.
     */
    private static MessageSink pendingEvents = new MessageSink();
    /** Map position the screen was opened for. */
    private static int posX, posY;
    /**
     * Value show returns; reset to "Cancel" on each opening and changed only by the Use with...
     * action.
     */
    private static String result = "Cancel";

    /**
     * Cached page set for tabs 1 to 3, built lazily in drawBody. Anything that changes what those
     * pages show, such as a tab or member change, sets it back to null so the next draw rebuilds
     * it.
     */
    private static Message centerPanel = null;
    /**
     * Strip holding the party-slot icons and the tab icons drawn in the header.
     */
    private static Image headerIcons;
    /**
     * Strip holding the pictures drawn in empty equipment cells; regionRects gives each picture's
     * x, width and height.
     */
    private static Image emptySlotImage;
    /**
     * Source for the frame pieces and the cursor that drawIconRegion cuts out.
     */
    private static Image frameImage;

    /** Current tab to display. */
    static byte tab;

    /** Screen position of the 176x176 panel. */
    static int panelX;
    /**
     * Set by show to centre the panel; all other coordinates in this class are offsets from panelX
     * and panelY.
     */
    static int panelY;

    /**
     * Canvas to draw on.
     */
    static GameCanvas canvas;
    /**
     * Labels of the last context menu, rebuilt for every select key press.
     */
    private static String[] menuItems;
    /**
     * Owner passed to show; written into every ChangeEvent so the event knows which container or
     * tile the item came from.
     */
    private static Object source;

    /**
     * Opens the inventory screen for the items at the given map position
     * or of the given inventory.
     *
     * @return "Use with..." if an item was picked for use, else "Cancel".
     */
    public final static String show(
            GameCanvas drawTo, int x, int y, Object owner, boolean ignored) throws Exception {

        // Saved before anything else so Exit and Use with... can restore the active member after
        // the star key has cycled through the party.
        savedSlot = Party.currentSlot;
        /**
         * Setup items in both panels.
         */
        canvas = drawTo;
        // Kept for the ChangeEvents and for event execution in the Use action.
        posX = x;
        posY = y;
        // An Inventory owner fills the left column with its items; any other owner, including
        // null, makes the left column show the items lying at (x, y) on the current level.
        if(owner != null && owner instanceof Inventory) {
            /**
             * Items of the given inventory.
             */
            final Inventory inventory = (Inventory) owner;
            // Sized for the worst case of all items distinct; the lists end up shorter when copies
            // are merged.
            leftItems = new ObjectList( inventory.itemCount(), 1 );
            leftCounts = new ObjectList( inventory.itemCount(), 1 );
            // Walks the items from last to first and merges copies by reference. Example: items A,
            // B, A give leftItems A, B with counts 2, 1, since i = 2 adds A, i = 1 adds B and i =
            // 0 finds A at j = 0. Two distinct but equal objects would stay separate entries.
            for(int i = inventory.itemCount() - 1; i >= 0; i--) {
                final Weapon weapon = inventory.itemAt(i);
                /**
                 * Take away elements which match other elements.
                 */
                boolean existed = false;
                // The existed flag ends the scan at the first match, so each item bumps exactly
                // one count.
                for(int j = leftItems.size - 1; j >= 0 && existed == false; j--) {
                    if(leftItems.get(j) == weapon) {
                        // Integer values can't change, so the count is replaced with a new Integer
                        // written straight into the backing array at the matching index.
                        leftCounts.elements[j] = new Integer (
                                ( (Integer) leftCounts.get(j)).intValue() + 1);
                        existed = true;
                    }
                }

                if( existed == false ) {
                    leftItems.add(weapon);
                    leftCounts.add(new Integer(1));
                }
            }

            // Both source branches leave trading off, so the full item menu is available.
            inTrade = false;

        }
        else {
            /**
             * Take items from location and add/append normally
             * to left panel.
             */

            final TileMap map = MapView.level;
            // Same merge as the Inventory branch, reading each item from the tile's item list;
            // items stay typed as Object here and are cast to Weapon when itemAt or drawBody reads
            // them.
            leftItems = new ObjectList( map.itemCountAt(x, y), 1 );
            leftCounts = new ObjectList( map.itemCountAt(x, y), 1 );
            for(int i = map.itemCountAt(x, y) - 1; i >= 0; i--) {
                final Object weapon = map.getItemsAt(x, y).get(i);
                /**
                 * Take away elements which match other elements.
                 */
                boolean existed = false;
                for(int j = leftItems.size - 1; j >= 0 && existed == false; j--) {
                    if(leftItems.get(j) == weapon) {
                        leftCounts.elements[j] = new Integer (
                                ( (Integer) leftCounts.get(j)).intValue() + 1);
                        existed = true;
                    }
                }

                if( existed == false ) {
                    leftItems.add(weapon);
                    leftCounts.add(new Integer(1));
                }
            }

            inTrade = false;

        }
        // The right panel must be built before the first draw, since drawBody reads rightItems.
        rebuildCounts();

        // Navigation starts at the top of the ground column on the inventory tab each time,
        // whatever state the previous opening left behind.
        leftScroll = 0;
        rightScroll = 0;
        centerScroll = 0;
        currentPanel = 0;
        cursorRow = 0;
        slots = new Weapon[4][];

        // A fresh queue and result per opening, so nothing from an earlier visit is executed or
        // returned again.
        pendingEvents = new MessageSink();
        result = "Cancel";
        tab = 0;
        source = owner;

        // All three images are fetched before the first draw because drawPanels and drawBody use
        // them unconditionally.
        frameImage = MapView.getImage(GameThread.HELP_ICON);
        headerIcons = MapView.getImage(GameThread.STATUS_ICON);
        emptySlotImage = MapView.getImage(GameThread.DEATH_ICON);

        // Subtraction binds tighter than the shift, so this is (width - 176) / 2. Example: a
        // 240-pixel wide canvas gives panelX = 32.
        panelX = canvas.getWidth() - 176 >> 1;
        panelY = canvas.getHeight() - 176 >> 1;
        leftArrowX = panelX + 10;
        // The up arrows sit 4 pixels below the 30-pixel header and its 3-pixel margin at panelY +
        // 37; the down arrows use panelY + 168, and drawScrollArrow shifts down arrows by another
        // 4 pixels.
        arrowTopY = panelY + 3 + 30 + 4;
        rightArrowX = panelX + 150;
        arrowBottomY = panelY + 176 - 4 - 3 - 1;

        // Five entries per row, one per panel column.
        for(byte i = 0; i < 4; i++) {
            slots[i] = new Weapon[5];
        }

        // The screen is drawn first so the help boxes that follow appear over the finished layout.
        drawPanels();

        /**
         * First-time help.
         */
        if(GameThread.inventoryHelpShown == false) {
            // The flag is set before the first box opens, so the tour runs once for as long as the
            // flag stays set.
            GameThread.inventoryHelpShown = true;
            MessageBox.open(
                canvas,
                new Message(
                    "",
                    new String[][] {
                        GameStrings.inventoryHelp,
                    }
                ),
                -1, -1
            );
            drawPanels();

            /**
             * Left panel content panel.
             */
            canvas.getBufferGraphics().setColor(0xF01414);
            // Each tour step redraws the panels to erase the previous marking, then draws a red
            // double rectangle around the area the next message explains. This one frames the left
            // column: an outer 29x140 box at panelX + 3, panelY + 33 and an inner box one pixel
            // inside it.
            canvas.getBufferGraphics().drawRect(
                    panelX + 3,
                    panelY + 30 + 3,
                    29,
                    140
            );
            canvas.getBufferGraphics().drawRect(
                    panelX + 3 + 1,
                    panelY + 30 + 4 + 1,
                    27,
                    138
            );
            // Forces the marked frame onto the screen before the message box opens over it.
            canvas.repaint();
            canvas.serviceRepaints();
            // Placed to the right of the marked left column, at panelX + 35.
            MessageBox.open(
                canvas,
                new Message(
                    "",
                    new String[][] {
                        GameStrings.floorHelp,
                    }
                ),
                panelX + 32 + 3,
                -1
            );
            // Erases the left-column marking before the equipment area is marked.
            drawPanels();

            /**
             * Main content.
             */
            canvas.getBufferGraphics().setColor(0xF01414);
            // Frames the equipment grid area beside the left column.
            canvas.getBufferGraphics().drawRect(
                    panelX + 32 + 16 + 4,
                    panelY + 30 + 6,
                    72,
                    64
            );
            canvas.getBufferGraphics().drawRect(
                    panelX + 32 + 16 + 4 + 1,
                    panelY + 30 + 6 + 1,
                    70,
                    64
            );
            canvas.repaint();
            canvas.serviceRepaints();
            // Placed at panelY + 96 so it sits below the marked equipment area.
            MessageBox.open(
                canvas,
                new Message(
                    "",
                    new String[][] {
                        GameStrings.equipmentHelp,
                    }
                ),
                -1,
                panelY + 96
            );
            // Erases the equipment marking before the carried column is marked.
            drawPanels();
            /**
             * Right panel content panel.
             */
            canvas.getBufferGraphics().setColor(0xF01414);
            // Frames the carried-items column at the right edge of the panel.
            canvas.getBufferGraphics().drawRect(
                    panelX + 176 - 32 - 2,
                    panelY + 30 + 4,
                    29,
                    140
            );
            canvas.getBufferGraphics().drawRect(
                    panelX + 176 - 32 - 2 + 1,
                    panelY + 30 + 4 + 1,
                    27,
                    138
            );
            canvas.repaint();
            canvas.serviceRepaints();
            // Placed at panelX + 3, away from the marked right column.
            MessageBox.open(
                canvas,
                new Message(
                    "",
                    new String[][] {
                        GameStrings.rucksackHelp,
                    }
                ),
                panelX + 3,
                -1
            );
            // Leaves a clean screen for the key loop.
            drawPanels();

        }

        // The key loop runs here; handleKey later changes this object's repeatInterval to 100 on
        // the text tabs and 150 on the inventory tab.
        timer = new KeyRepeater(
            400,
            150,
            500
        );
        timer.runLoop((byte) 3);
        // Everything after runLoop is teardown: references to lists, images, the canvas and the
        // event queue are dropped so they can be collected while the screen is closed.
        timer = null;
        leftItems = null;
        slots = null;
        pendingEvents = null;
        frameImage = null;
        headerIcons = null;
        canvas = null;
        menuItems = null;
        source = null;
        emptySlotImage = null;
        centerPanel = null;
        // Closes any box a text tab left open before the result goes back to the caller.
        MessageBox.close();
        return result;
    }

    /**
     * Rebuilds the right panel items and their counts.
     */
    private final static void rebuildCounts() {
        /**
         * Copy of the character's carried items.
         */
        ObjectList itemsCopy = new ObjectList(Party.current().items.size, 1);
        // The character's list is copied and the copy is walked, so the merge works on a snapshot
        // taken at this moment.
        itemsCopy.addAll(Party.current().items);
        // New lists replace the old ones, dropping any counts adjusted in place. Called after
        // Equip, Use and a member change, since those change the carried list in ways the in-place
        // updates don't track.
        rightItems =  new ObjectList();
        rightCounts =  new ObjectList();
        // Walks forward, so entries keep the order of first appearance. Example: carried A, B, A
        // gives rightItems A, B with counts 2, 1.
        for(int j, i = 0; i < itemsCopy.size; i++) {
            final Object weapon = itemsCopy.get(i);
            /**
             * Take away elements which match other elements.
             */
            boolean existed = false;
            for(j = rightItems.size - 1; j >= 0 && existed == false; j--) {
                if(weapon == rightItems.get(j)) {
                    rightCounts.elements[j] = new Integer (
                            ( (Integer) rightCounts.get(j)).intValue() + 1);
                    existed = true;
                }
            }
            if( existed == false ) {
                rightItems.add(weapon);
                rightCounts.add(new Integer(1));
            }
        }
    }

    /**
     * Repaints the body only, leaving the header as it is; used after cursor moves and after Take
     * or Drop, which don't change the header's text.
     */
    private static void redraw() throws IOException {
        drawBody();
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Draws one of the frame pieces from the given image.
     *
     * @param source
     *      Image data must be retrieved from.
     * @param sourceType
     *      Piece to draw (0 to 4).
     * @param rotation
     *      Transform of the piece.
     */
    public final static void drawIconRegion(
        final javax.microedition.lcdui.Image source,
        final byte sourceType, final int destX,
        final int destY, final int rotation) {

        // Draws through MapView.canvas rather than this class's canvas field, so it doesn't rely
        // on show having set that field.
        Graphics g = MapView.canvas.getBufferGraphics();
        // Every valid case overwrites these values and any other sourceType throws, so the initial
        // values are never drawn.
        int x1 = 0, y1 = 0, width = 7, height = 7;
        // Pieces 0 to 3 are stacked in a column at x = 30, each starting where the one above ends:
        // 0 + 7 = 7, 7 + 7 = 14, 14 + 11 = 25. Piece 4 is the 30x30 block at the origin, used as
        // the cursor.
        switch(sourceType) {
            case 0:
                x1 = 30;
                y1 = 0;
                width = 7;
                height = 7;
                break;
            case 1:
                x1 = 30;
                y1 = 7;
                width = 13;
                height = 7;
                break;
            case 2:
                x1 = 30;
                y1 = 14;
                width = 11;
                height = 11;
                break;
            case 3:
                x1 = 30;
                y1 = 25;
                width = 15;
                height = 15;
                break;
            case 4:
                x1 = 0;
                y1 = 0;
                width = 30;
                height = 30;
                break;
            default:
                throw new RuntimeException("Error: " + sourceType);
        }
        // rotation is passed to drawRegion as its transform; the values used in this class are 0
        // for none, 3 for 180 degrees, 5 for 90 degrees and 6 for 270 degrees.
        g.drawRegion(
            source,
            x1, y1,
            width, height,
            rotation,
            destX, destY,
            Graphics.TOP | Graphics.LEFT
        );

    }

    /**
     * Formats a copper amount as gold, silver and copper; a higher unit is used only when the
     * amount exceeds three of it. Example: 345 gives "3Go 4Si 5Co ", and 250 gives "25Si " because
     * 250 is not above 300. The output ends with a space; zero gives "-", and a negative amount
     * gives an empty string since no branch matches.
     */
    public final static String formatGold(final int gold) {

        // Working copy that shrinks as each larger unit is taken out.
        int value = gold;
        // Zero is handled before any unit test so it shows a dash instead of an empty string.
        if(gold == 0) return ("-");
        StringBuffer result = new StringBuffer();
        /** 1 Gold = 100 Copper; 1 Silver = 10 Copper. */
        if(value > 100 * 3) {
            // Whole gold pieces via integer division.
            result.append(value / 100).append("Go").append(" ");
            // Leaves only the remainder below 100, the same as value % 100.
            value -= (value / 100) * 100;
        }
        // Silver appears only for more than 30 copper. Example: a remainder of 45 gives 4Si and
        // leaves 5.
        if(value > 10 * 3) {
            result.append(value / 10).append("Si").append(" ");
            value -= (value / 10) * 10;
        }
        // Any copper left after the larger units is printed, however small.
        if(value > 0) {
            result.append(value).append("Co").append(" ");
        }
        return(result.toString());

    }


    /**
     * Full redraw: clears the whole canvas, draws the header frame, character or party lines and
     * the status icons, then the body through drawBody, and pushes the result to the screen. Used
     * whenever header text may have changed or a menu or message box has to be erased.
     */
    private static void drawPanels()
        throws IOException
    {
        final Graphics g = canvas.getBufferGraphics();
        final StringBuffer text = new StringBuffer();
        final CreatureData ch = Party.current();

        // Clears the whole canvas, since menus and message boxes can cover areas outside the
        // panel.
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        // The clip makes corner pieces drawn at panelX - 2 lose their outer two pixels at the
        // panel edge.
        g.setClip(panelX, panelY, 176, 176);
        // Header background: 170x30 inside a 3-pixel margin.
        g.setColor(0x8B8277);
        g.fillRect(panelX + 3, panelY + 3, 170, 30);

        /** Corners of the header. */
        drawIconRegion(frameImage, (byte)0, panelX - 2, panelY - 2, 0);
        // Placed at panelX + 171 so the 7-pixel piece overhangs the right edge by 2 pixels,
        // mirroring the left corners at panelX - 2.
        drawIconRegion(frameImage, (byte)0, panelX + 176 - 5, panelY - 2, 0);
        drawIconRegion(frameImage, (byte)0, panelX - 2, panelY + 3 + 30 - 2, 0);
        drawIconRegion(frameImage, (byte)0, panelX + 176 - 5, panelY + 3 + 30 - 2, 0);

        /** Top edge. */
        drawBevelLine(g,
            panelX,
            panelY,
            panelX + 176,
            panelY,
            true, true, false,
            0xC9C3BB, 0xC9C3BB, 0
        );
        /** Left edge. */
        drawBevelLine(
            g,
            panelX,
            panelY,
            panelX,
            panelY + 3 + 30 + 3 - 1,
            true, true, false,
            0xC9C3BB, 0xC9C3BB, 0
        );
        /** Right edge. */
        drawBevelLine(
            g,
            panelX + 176 - 1,
            panelY,
            panelX + 176 - 1,
            panelY + 3 + 30 + 3 - 1,
            true, true, true,
            0xC9C3BB, 0xC9C3BB, 0x716A62
        );


        // Tabs 0 to 2 show the current member in the header; tab 3 shows party-wide experience and
        // gold instead.
        if(tab != 3) {
            TextRenderer.draw(ch.name,
                true, false, (byte)0, g,
                panelX + 3 + 2, panelY + 3
            );
            // Second line: class name, hit points and, only when maxMp is above zero, magic
            // points. Example: hp 12, maxHp 20, mp 5, maxMp 8 gives the class name followed by
            // "12/20, 5/8".
            text.append(GameStrings.classNameFromFlag(ch.classFlag)).append(" ");
            text.append(ch.hp).append("/").append(ch.maxHp);
            text.append(ch.maxMp > 0 ? ", " + ch.mp + "/" + ch.maxMp : "");
            // Placed one pixel below the bold name line, using the bold font height plus a 6-pixel
            // top offset.
            TextRenderer.draw(text.toString(),
                false, false, (byte)0, g,
                panelX + 3 + 2, panelY + 6 +
                    TextRenderer.height(true, false) + 1
            );
        }
        /** Gold. */
        else {
            // The experience text starts 3 pixels after the bold "Party" label, whose width is
            // measured so the two never overlap.
            TextRenderer.draw("Party", true, false, (byte)0, g, panelX + 3 + 2, panelY + 3);
            text.append("(").append(Party.experience).append(" exp)");
            TextRenderer.draw(
                text.toString(), false, false, (byte)0,
                g,
                panelX + 3 + 2 + TextRenderer.width("Party", true, false) + 3,
                panelY + 3 + 2
            );
            // The buffer is reused, so it is emptied before the gold line is built.
            text.setLength(0);
            final int value = Party.gold;
            text.append("Gold: ").append(formatGold(value));
            TextRenderer.draw( text.toString(),
                false, false, (byte)0,
                g,
                panelX + 3 + 2,
                panelY + 6 + TextRenderer.height(true, false) + 1
            );


        }

        /**
         * Small party status icons.
         */
        for(byte i = 0; i < 4; i++) {
            // Four 8x11 cells on a 9-pixel pitch, right-aligned in the header: i = 0 sits at
            // panelX + 137 and i = 3 at panelX + 164. The top row shows source x 0 for an occupied
            // party slot and 23 for an empty one.
            g.drawRegion(
                headerIcons,
                Party.slot(i) != null ? 0 : 23, 0,
                8, 11,
                0,
                panelX + 176 - 3 - (4 - i) * 9,
                panelY + 3,
                Graphics.TOP | Graphics.LEFT
            );
            // Second row: one icon per tab, taken from source x 31 for tab 0, 47 for tab 1, 55 for
            // tab 2 and 39 for tab 3.
            g.drawRegion(
                headerIcons,
                i == 0 ? 31 : (i == 3 ? 39 : (i == 1 ? 47 : 55)),
                0,
                8, 11,
                0,
                panelX + 176 - 3 - (4 - i) * 9,
                panelY + 3 + 11 + 3,
                Graphics.TOP | Graphics.LEFT
            );

            /**
             * Mark the character's class and the current tab.
             */
            if(i == CreatureData.classIndex(ch.classFlag)) {
                // Red frame on the top-row cell whose index matches CreatureData.classIndex of the
                // current member's classFlag.
                g.setColor(0xff0000);
                g.drawRect(
                    panelX + 176 - 3 - (4 - i) * 9,
                    panelY + 3,
                    8,
                    11
                );
            }
            // Red frame on the icon of the tab being shown.
            if(i == tab) {
                g.setColor(0xff0000);
                g.drawRect(
                    panelX + 176 - 3 - (4 - i) * 9,
                    panelY + 3 + 11 + 3,
                    8,
                    11
                );
            }

        }

        // The body is drawn after the header so its fills and frame pieces overwrite the header's
        // lower corners consistently.
        drawBody();

        canvas.repaint();
        canvas.serviceRepaints();


    }

    /**
     * Draws an item icon into the grid cell at the given column and row,
     * with its count if more than one.
     */
    private final static void drawSlot(
        Image icon, int column, int row, boolean usable, boolean highlighted, int count) throws IOException {

        // Draws into the canvas buffer; callers repaint afterwards.
        Graphics g = canvas.getBufferGraphics();
        // Cells are 32 pixels square on a 35-pixel pitch. Example: column 4 starts at panelX + 143.
        final int startX = panelX + 3 + column * 35;
        // Rows start at panelY + 36 below the header; row 3 starts at panelY + 141 and its cell
        // ends at panelY + 173, inside the bottom frame.
        final int startY = panelY + 3 + 30 + 3 + row * 35;
        // The 32x32 cell leaves 3 pixels of frame between cells on the 35-pixel pitch.
        final int w = 32, h = 32;

        // Red when usable is false; callers pass hasUsage there. Yellow when usable and highlighted
        // are true. Otherwise the background is left as it is.
        if(usable == false) {
            g.setColor(0xFF0000);
            g.fillRect(startX, startY, w, h);
        }
        else if(highlighted) {
            g.setColor(0xF7FF79);
            g.fillRect(startX, startY, w, h);
        }

        // Centres the icon in the cell; the shift binds after the subtraction. Example: a 20-pixel
        // wide icon is offset (32 - 20) >> 1 = 6 pixels.
        g.drawImage(
            icon,
            startX + (w - icon.getWidth() >> 1),
            startY + (h - icon.getHeight() >> 1),
            Graphics.TOP | Graphics.LEFT
        );

        // A count is printed only for stacks of two or more, right-aligned to the cell's right
        // edge and bottom-aligned to its lower edge, using the same font flags for measuring and
        // drawing so the text stays inside the cell.
        if(count > 1) {
            TextRenderer.draw(
                new StringBuffer().append(count).toString(),
                false, true,
                (byte)1,
                g,
                panelX + 3 + column * 35 + 32 - TextRenderer.width(
                    new StringBuffer().append(count).toString(),
                    false,
                    true
                    ),
                (panelY + 3 + 30 + 3 + row * 35 + h)
                    - TextRenderer.height(false, true)
            );
        }

    }

    /**
     * Handles a key press.
     *
     * @return true if the screen should be closed.
     */
    public final static boolean handleKey(int keyCode) throws Exception {

        // Direction keys move the cursor, scroll a column or page the text tabs; every other key
        // is handled by the else branch below.
        if(GameCanvas.isDirectionKey(keyCode)) {

            switch(keyCode) {
                case Canvas.KEY_NUM2: {
                    switch(tab) {
                        case 0: {
                            // On the inventory tab, moving above row 0 scrolls the ground or
                            // carried column up if it is scrolled; otherwise, and always in the
                            // equipment columns, the row is clamped back to 0.
                            cursorRow--;
                            if(cursorRow < 0 && currentPanel == 0 && leftScroll > 0) {
                                leftScroll--;
                                cursorRow++;
                            }
                            else if(cursorRow < 0 && currentPanel == 4 && rightScroll > 0) {
                                rightScroll--;
                                cursorRow++;
                            }
                            else if(cursorRow < 0) cursorRow = 0;
                            break;
                        }
                        default: {
                            // On tabs 1 to 3 up and down only change centerScroll; drawBody then
                            // replaces it with what MessageBox.showPage returns.
                            centerScroll--;
                            break;
                        }
                    }
                    break;
                }
                case Canvas.KEY_NUM4:
                    // Left and right wrap across the five columns: 0 goes to 4 and 4 goes to 0.
                    // cursorRow is kept, so the cursor stays on the same row.
                    currentPanel--;
                    currentPanel += currentPanel < 0 ? 5 : 0;
                    break;
                case Canvas.KEY_NUM6:
                    currentPanel++;
                    currentPanel -= currentPanel == 5 ? 5 : 0;
                    break;
                case Canvas.KEY_NUM8: {
                    switch(tab) {
                        case 0: {
                            cursorRow++;
                            // Moving below row 3 scrolls a list column when entries remain below
                            // the visible four. Example: six ground items let leftScroll reach 2,
                            // which shows entries 2 to 5; one more press then clamps the row back
                            // to 3.
                            if(cursorRow == 4 && currentPanel == 0 && leftScroll < leftItems.size - 4) {
                                leftScroll++;
                                cursorRow--;
                            }
                            else if(cursorRow == 4 && currentPanel == 4 && rightScroll < rightItems.size - 4) {
                                rightScroll++;
                                cursorRow--;
                            }
                            else if(cursorRow == 4) cursorRow = 3;
                            break;
                        }
                        default: {
                            centerScroll++;
                            break;
                        }
                    }
                    break;
                }
            }

            // Only the body depends on cursor, scroll and page, so the header isn't redrawn.
            redraw();

        }
        else {

            // The select key opens a context menu whose entries depend on the tab, the column and
            // the item under the cursor.
            if(keyCode == Canvas.KEY_NUM5) {


                // Labels are collected first and copied to an array once the menu is complete.
                final ObjectList menu = new ObjectList();
                // Stays null on tabs 1 to 3 and on an empty cell, so the menu then holds only Exit
                // and Cancel and runAction receives null.
                Weapon weapon = null;
                /** Selected key. */
                switch(tab) {
                    case 0: {
                        /**
                         * Display items
                         */

                        weapon = itemAt(currentPanel, cursorRow);

                        // First-time help for weapons (kind other than 0) and for armour
                        // (armourClass above zero); an item matching both triggers both boxes in
                        // turn, each erased by drawPanels.
                        if(
                                GameThread.weaponsHelpShown == false &&
                                weapon != null &&
                                weapon.kind != 0) {
                            GameThread.weaponsHelpShown = true;
                            MessageBox.open(
                                    canvas,
                                    new Message(
                                            "",
                                            new String[][] {
                                                GameStrings.weaponsHelp,
                                            }
                                    ),
                                    -1,
                                    -1
                            );
                            drawPanels();
                        }
                        if(
                                GameThread.armourHelpShown == false &&
                                weapon != null &&
                                weapon.armourClass > 0) {
                            GameThread.armourHelpShown = true;
                            MessageBox.open(
                                    canvas,
                                    new Message(
                                            "",
                                            new String[][] {
                                                GameStrings.armourHelp,
                                            }
                                    ),
                                    -1,
                                    -1
                            );
                            drawPanels();
                        }
                        // Item actions are offered only when the cursor is on an item; an empty
                        // cell gets no item entries at all.
                        if(weapon != null) {

                            if(!inTrade) {

                                /** Equipment panels. */
                                if(currentPanel != 0 && currentPanel != 4) {
                                    // Equipment columns: Put away is always offered, Use with...
                                    // only when the member's status is 0.
                                    menu.add("Put away");
                                    if(Party.current().status == 0)
                                        menu.add("Use with...");
                                }
                                else {
                                    // Equip requires a slot other than -1, usage by the
                                    // character's access flags, and no combat.
                                    final Weapon w = weapon;
                                    /** Equip */
                                    if(
                                            w.slot != -1 &&
                                            w.hasUsage(Party.current().classFlag) &&
                                            Party.current().status == 0) {
                                        // Equip needs a real slot, usage allowed by the member's
                                        // classFlag and status 0; it can be offered in both the
                                        // ground and carried columns.
                                        menu.add("Equip");
                                    }
                                    /** Take */
                                    if(
                                            currentPanel == 0 &&
                                            Party.current().status == 0) {
                                        // Take only exists in the ground column, since the carried
                                        // column already belongs to the member.
                                        menu.add("Take");
                                    }
                                    /** Use */
                                    if(
                                            currentPanel == 4) {
                                        // Use is offered only in the carried column and only if
                                        // findEvents yields at least one event for the item's
                                        // effects; runAction repeats the same lookup, so the menu
                                        // and the action agree.
                                        final ObjectList triggered =
                                                w.effects != null ?
                                                    Event.findEvents(
                                                        w.effects,
                                                        (byte)0,
                                                        null
                                                    ) :
                                                    new ObjectList(0, 1);
                                        if(
                                                triggered.size > 0 &&
                                                Party.current().status == 0 &&
                                                w.hasUsage(
                                                    Party.current().classFlag) ) {
                                            menu.add("Use");
                                        }
                                    }
                                    /** Use with... */
                                    if(
                                            currentPanel == 4 &&
                                            itemAt(currentPanel, cursorRow) != null &&
                                            Party.current().status == 0) {
                                        // Use with... hands the selected carried item back to the
                                        // caller through GameThread.pendingItem and closes the
                                        // screen.
                                        menu.add("Use with...");
                                    }
                                }
                                /** Drop */
                                if(
                                        currentPanel != 0 &&
                                        !weapon.isUndroppable() ) {
                                    // Drop is offered from every panel except the ground, and only
                                    // for items whose isUndroppable() is false.
                                    menu.add("Drop");
                                }
                            }

                            /** Look at */
                            menu.add("Look...");

                        }
                        // Look... is added for any item, whether trading or not.
                        break;
                    }
                }

                // Exit and Cancel are always the last two entries; Cancel has no branch in
                // runAction, so it just returns false and keeps the screen open.
                menu.add("Exit");
                menu.add("Cancel");
                // ChoiceMenu takes a String array, so the list's entries are copied over in order.
                menuItems = new String[menu.size];
                for(short i = 0; i < menuItems.length; i++) {
                    menuItems[i] = (String)menu.get(i);
                }
                // runAction compares the returned label with == against literals, so this relies
                // on showChoice returning one of the given string objects; literal labels are
                // interned in Java, so an entry from menuItems matches.
                final String action = ChoiceMenu.showChoice(
                    canvas,
                    "What now...",
                    menuItems
                );
                // Erases the menu before the action runs, since some actions only redraw the body.
                drawPanels();
                // The action's result becomes the key handler's result, so Exit and Use with...
                // close the screen.
                return (runAction(weapon, action));


            }
            /**
             * Switch to the next party member.
             */
            else if (keyCode == Canvas.KEY_STAR) {

                // Member switching works only in party mode 0; otherwise a message explains that
                // the group must be united.
                if ( GameThread.partyMode == 0) {
                    // Steps to the next occupied party slot, wrapping 3 to 0. Example: with slots
                    // 0 and 2 occupied and slot 0 active, slot 1 is skipped and slot 2 becomes
                    // active. With only one member the loop comes back to the current slot.
                    int slot = Party.currentSlot;
                    do {
                        slot++;
                        slot -= slot > 3 ? 4 : 0;
                    } while(Party.slot(slot) == null);
                    Party.currentSlot = ( (byte) slot);
                    // The right column and the cached text pages belong to the old member, so both
                    // are rebuilt; all three scroll values are reset, but cursorRow and
                    // currentPanel stay as they were.
                    rebuildCounts();
                    centerPanel = null;
                    MessageBox.close();
                    centerScroll = leftScroll = rightScroll = 0;
                    drawPanels();
                }
                else {
                    // The member stays the same; only the message is shown and then erased.
                    MessageBox.open(
                        canvas,
                        new Message(
                            "",
                            new String[][] {
                                {
                                    "",
                                    "You can only change character when in Group Mode. " +
                                        "Unite your Group!"
                                },
                            }
                        ),
                        -1,
                        -1
                    );
                    drawPanels();
                }
            }
            /**
             * Rotate center-panel data between inventory, stats,
             * skills and quests.
             */
            else if(keyCode == Canvas.KEY_POUND) {
                // Cycles tab 0, 1, 2, 3 and back to 0; while trading, 2 goes to 3, which the next
                // line turns into 4 and then 0. The text pages are dropped so the new tab builds
                // its own.
                centerScroll = 0;
                tab++;
                centerPanel = null;
                MessageBox.close();
                /** Skip the quests when trading. */
                if(inTrade && tab == 3) tab++;
                tab -= tab >= 4 ? 4 : 0;
                switch(tab) {
                    case 1:
                    case 2:
                    case 3:
                        // Text tabs repeat held keys faster than the item grid.
                        timer.repeatInterval = 100;
                        break;
                    default:
                        timer.repeatInterval = 150;
                        break;
                }
                drawPanels();

            }
            else if(keyCode == Canvas.KEY_NUM0) {
                // Key 0 exits directly, the same as choosing Exit from the menu.
                return( runAction(null, "Exit") );
            }
        }
        // Any key that didn't close the screen keeps it open.
        return(false);

    }

    /**
     * Runs the chosen menu action on the given item.
     *
     * @return true if the screen should be closed.
     */
    private final static boolean runAction(
        Weapon weapon, String label) throws IOException, Exception {

            // Take: removeItem lowers the ground count and queues the removal event, the member
            // gets the item, and the right column count is raised in place rather than rebuilt.
            // Labels are compared by reference with the literals used when building the menu.
            if( label == "Take" ) {
                /**
                 * Remove from origin and append to
                 * 'right' panel -list, eg: current character
                 * items.
                 */
                removeItem(weapon);
                Party.current().addItem(weapon);
                // indexOf gives -1 when the item isn't listed yet, in which case a new entry with
                // count 1 is appended.
                short itemIndex = rightItems.indexOf(weapon);
                if(itemIndex != -1) {
                    int value = ((Integer)rightCounts.get(itemIndex)).intValue();
                    rightCounts.elements[itemIndex] = new Integer(value + 1);
                }
                else {
                    rightItems.add(weapon);
                    rightCounts.add(new Integer(1));
                }
                // Only the body changes, so redraw is enough.
                redraw();
            }
            else if( label == "Drop" ) {
                /**
                 * Remove from its panel and put on the ground.
                 */
                removeItem(weapon);

                // Drop: after removeItem takes the item out of its carried or equipment cell, the
                // ground column gains it, either as a higher count on an existing entry or as a
                // new entry with count 1.
                short itemIndex = leftItems.indexOf(weapon);
                if( itemIndex != -1 ) {
                    final Integer value = (Integer)leftCounts.get(itemIndex);
                    leftCounts.elements[itemIndex] = new Integer(value.intValue() + 1);
                }
                else {
                    leftItems.add(weapon);
                    leftCounts.add(new Integer(1));
                }
                // Queues the matching placement event with the same field layout as the removal
                // event in removeItem. The item is identified by its index in
                // MapLoader.items.
                pendingEvents.add(
                    new ChangeEvent(
                        (byte)4,
                        new byte[] {
                            0x0B,
                            0x0C,
                            0x09,
                            0x01,
                        },
                        new Object[] {
                            new Short((short)posX),
                            new Short((short)posY),
                            source,
                            new Short(MapLoader.items.indexOf(weapon))
                        }
                    )
                );
                // The placement event is queued before the redraw; it runs only when the screen is
                // left by Exit or Use with... outside a trade.
                redraw();
            }
            else if( label == "Equip" ) {
                // Equip: removeItem takes the item out of its column, queuing a removal event if
                // it came from the ground; the member then equips it, and the carried column is
                // rebuilt from the member's data instead of being adjusted in place.
                removeItem(weapon);
                Party.current().equip(weapon);
                rebuildCounts();
                drawPanels();
            }
            else if( label == "Put away" ) {
                // Put away: the item leaves the member's equipment, joins the carried items, and
                // the carried column count is raised in place or a new entry is appended.
                Party.current().removeEquipment(weapon);
                Party.current().addItem(weapon);
                short itemIndex = rightItems.indexOf(weapon);
                if(itemIndex != -1) {
                    final Integer value = (Integer)rightCounts.get(itemIndex);
                    rightCounts.elements[itemIndex] = new Integer(value.intValue() + 1);
                }
                else {
                    rightItems.add(weapon);
                    rightCounts.add(new Integer(1));
                }
                drawPanels();
            }
            else if(label == "Exit") {

                // Exit restores the member that was active when the screen opened, runs the queued
                // map changes unless trading, and closes the screen by returning true.
                Party.currentSlot = savedSlot;
                if(!inTrade)
                    GameThread.executeActions(pendingEvents);

                return(true);

            }
            else if(label == "Use with...") {

                // Same restore and event run as Exit; then, if the cursor is on an item, that item
                // is stored in GameThread.pendingItem and show will return "Use with..." instead
                // of "Cancel".
                Party.currentSlot = savedSlot;
                if(!inTrade)
                    GameThread.executeActions(pendingEvents);

                if(itemAt(currentPanel, cursorRow) != null) {

                    GameThread.pendingItem = itemAt(currentPanel, cursorRow);
                    result = "Use with...";

                }
                return(true);

            }
            else if(label == "Look...") {
                // Shows the item's name as the page title and its description as the text, then
                // redraws to erase the box.
                MessageBox.open(
                    canvas,
                    new Message(
                        "",
                        new String[][] {
                            {
                                weapon.getName(),
                                weapon.describe()
                            }
                        }
                    ),
                    -1,
                    -1
                );
                drawPanels();
            }
            else if(label == "Use") {

                // Same event lookup as the one that offered Use in the menu, so at least one event
                // is expected here.
                final ObjectList triggered =
                    weapon.effects != null ?
                        Event.findEvents(
                            weapon.effects,
                            (byte)0,
                            null
                        ) :
                        new ObjectList(0, 1);

                boolean executed = false;
                // Runs the events in order and stops after the first whose execute returns true.
                // Example: with three events where the second returns true, the third never runs.
                for(byte i = 0; i < triggered.size && executed == false; i++) {
                    executed =
                        ((Event)triggered.get(i)).execute(
                            pendingEvents, posX, posY
                    );
                }
                /** Show message events. */
                final ObjectList eventMessages = new ObjectList(1, 1);
                // Type 7 changes are shown right away as messages, with title and text looked up
                // by string id from fields 8 and 7, and are then taken out of the queue so Exit
                // doesn't run them again.
                for(int i = 0; i < pendingEvents.size; i++) {
                    final ChangeEvent change = (ChangeEvent)pendingEvents.get(i);
                    if(change.type == 7) {
                        String
                            title =
                                GameStrings.getString(change.getShort((byte)8)),
                            text =
                                GameStrings.getString(change.getShort((byte)7));
                        MessageBox.open(
                            canvas,
                            new Message(
                                title,
                                new String[][] {
                                    {"", text},
                                }
                            ),
                            -1, -1
                        );
                        drawPanels();
                        eventMessages.add(change);
                    }
                }
                // Removal happens after the scan because removing entries while walking the queue
                // by index would skip the entry after each removed one.
                for(int i = 0; i < eventMessages.size; i++) {
                    pendingEvents.remove(eventMessages.get(i));
                }

                // The events may have changed the member's items, so the carried column is rebuilt
                // from the member's data.
                rebuildCounts();
                drawPanels();

            }
            return(false);
    }

    /**
     * Removes the item from the panel it is shown in.
     * @param weapon
     */
    private final static void removeItem(final Weapon weapon) {

        /**
         * Items on the ground.
         */
        if(currentPanel == 0) {
            // Nothing is removed and no event is queued when the cursor row is beyond the end of
            // the ground list.
            if(cursorRow + leftScroll < leftItems.size) {
                // The entry is found by reference, which gives the same index as the cursor row
                // because every item occurs once in leftItems.
                short itemIndex = leftItems.indexOf(weapon);
                int count = ((Integer)leftCounts.get(itemIndex)).intValue();
                // Removing the last copy deletes the entry from both lists; a larger stack only
                // loses one from its count.
                if(count == 1) {
                    leftItems.remove(itemIndex);
                    leftCounts.remove(itemIndex);
                }
                else {
                    leftCounts.elements[itemIndex] = new Integer(count - 1);
                }
                // Scrolls the ground column up by one whenever it is scrolled, even when only a
                // count dropped.
                if(leftScroll > 0) leftScroll--;
                // Queues a type 3 change carrying the tile position, the owner and the item's
                // index in MapLoader.items; Drop queues type 4 with the same fields.
                pendingEvents.add(
                    new ChangeEvent(
                        (byte)3,
                        new byte[] {
                            0x0B,
                            0x0C,
                            0x09,
                            0x01,
                        },
                        new Object[] {
                            new Short((short)posX),
                            new Short((short)posY),
                            source,
                            new Short(MapLoader.items.indexOf(weapon))
                        }
                    )
                );
            }
        }
        /**
         * Carried or equipped items.
         */
        else {
            // Carried column: scroll up first when scrolled, then lower the count or remove the
            // entry from both lists.
            if(currentPanel == 4) {
                if( rightScroll > 0 ) {
                    rightScroll--;
                }
                final short idx = rightItems.indexOf(weapon);
                int count = ((Integer)rightCounts.get(idx)).intValue();
                if(count > 1) {
                    rightCounts.elements[idx] = new Integer(count - 1);
                }
                else {
                    rightItems.remove(idx);
                    rightCounts.remove(idx);
                }
            }

            // Both the carried and the equipment columns end here; for the equipment columns this
            // is the only step taken.
            Party.current().removeEquipment(weapon);

        }


    }

    /**
     * Returns the item shown at the given panel and row.
     */
    final static Weapon itemAt(int panel, int row) {

        /** Left panel. */
        if(panel == 0) {
            // Visible row plus scroll offset gives the list index; the cast expects every listed
            // item to be a Weapon.
            return((Weapon) leftItems.get(row + leftScroll));
        }
        /** Right panel. */
        if(panel == 4) {
            // Same row plus scroll lookup for the carried column.
            return((Weapon) rightItems.get(row + rightScroll));
        }
        /**
         * Equipment slots.
         */
        switch(row) {
            // This table maps (panel, row) to an equipment index. It must stay the exact inverse
            // of the slot-to-(column, row) switch in drawBody. If the two disagree, the drawn icon
            // and the item acted on differ. Example: row 0, panel 1 gives equipment[10], and
            // drawBody draws slot 10 at column 1, row 0.
            case 0: {
                switch(panel) {
                    case 1: return Party.current().equipment[10];
                    case 2: return Party.current().equipment[0];
                    case 3: return Party.current().equipment[1];
                }
                break;
            }
            case 1: {
                switch(panel) {
                    case 1: return Party.current().equipment[3];
                    case 2: return Party.current().equipment[2];
                    case 3: return Party.current().equipment[4];
                }
                break;
            }
            case 2: {
                switch(panel) {
                    case 1: return Party.current().equipment[6];
                    case 2: return Party.current().equipment[7];
                    case 3: return Party.current().equipment[5];
                }
                break;
            }
            case 3: {
                switch(panel) {
                    case 1: return Party.current().equipment[11];
                    case 2: return Party.current().equipment[8];
                    case 3: return Party.current().equipment[9];
                }
                break;
            }
            default:
                break;
        }
        // Reached for an equipment column with a row outside 0 to 3 or for a panel number outside
        // 0 to 4.
        throw new RuntimeException(
            "Could not associate cursorPosition with item: " +
                panel + "/" + row
        );
    }

    private static void drawBody()
        throws IOException
    {
        // The clip is opened to the whole canvas first because the softkeys are drawn outside the
        // panel.
        final Graphics g;
        (g = canvas.getBufferGraphics()).setClip(0, 0, canvas.getWidth(), canvas.getHeight());

        /** Softkeys */
        MapView.drawSoftKeys((byte)0x2, (byte)0x0);
        // Left softkey always uses code 2; the right softkey code depends on the tab: 4 for tab 0,
        // 6 for tab 1, 3 for tab 2 and 5 for tab 3.
        MapView.drawSoftKeys((byte)(tab == 0 ? 4 :
            (tab == 1 ? 6 :
                (tab == 2 ? 3 : 5))), (byte)0x1);

        /** Boxes. */
        g.setClip(panelX, panelY, 176, 176);

        // The inventory tab gets a lighter 31-pixel strip for the ground column and a darker
        // 139-pixel area for the rest; other tabs get one darker 170-pixel area.
        if(tab == 0) {
            g.setColor(0xA69D93);
            /** Left. */
            g.fillRect(panelX + 3, panelY + 3 + 30 + 3, 31, 140);
            g.setColor(0x8B8277);
            /** Center. */
            g.fillRect(panelX + 3 + 31 + 3, panelY + 3 + 30 + 3, 139, 140);
        }
        else {
            g.setColor(0x8B8277);
            g.fillRect(panelX + 3 + 3, panelY + 3 + 30 + 3, 170, 140);
        }
        // The body fill starting at panelY + 36 covers the lower half of the header's bottom
        // corner pieces, so those are redrawn, clipped to 7x7 so nothing else is overwritten.
        g.setClip(panelX, panelY + 3 + 30, 7, 7);
        drawIconRegion(frameImage, (byte)0, panelX - 2, panelY + 3 + 30 - 2, 0);
        g.setClip(panelX + 176 - 7, panelY + 3 + 30, 7, 7);
        drawIconRegion(frameImage, (byte)0, panelX + 176 - 5, panelY + 3 + 30 - 2, 0);
        // Back to the panel clip for the frame pieces below.
        g.setClip(panelX, panelY, 176, 176);

        /** Frame. */
        drawBevelLine(
            g,
            panelX + 3 + 2,
            panelY + 3 + 30,
            panelX + 176 - 3 - 2,
            panelY + 3 + 30,
            false, false, false,
            0x716A62, 0xC9C3BB, 0
        );
        // Bottom corners, overhanging the panel edges by 2 pixels like the header corners.
        drawIconRegion(frameImage, (byte)0, panelX - 2, panelY + 176 - 5, 0);
        drawIconRegion(frameImage, (byte)0, panelX + 176 - 5, panelY + 176 - 5, 0);
        drawBevelLine(
            g,
            panelX, panelY + 3 + 30,
            panelX, panelY + 176,
            true, true, false,
            0xC9C3BB, 0xC9C3BB, 0
        );
        drawBevelLine(
            g,
            panelX + 176 - 1, panelY + 3 + 30,
            panelX + 176 - 1, panelY + 176,
            true, true, true,
            0xC9C3BB, 0xC9C3BB, 0x716A62
        );
        drawBevelLine(
            g,
            panelX, panelY + 176 - 3,
            panelX + 176, panelY + 176 - 3,
            true, true, true,
            0xC9C3BB, 0xC9C3BB, 0
        );

        if(tab == 0) {
            /**
             * Equipped items.
             */
            final CreatureData ch = Party.current();
            // Equipped items are drawn in reverse slotOrder. Equipped cells always pass usable true,
            // so they never get a red background.
            for(int i = CreatureData.SLOT_INDEXES.length - 1; i >= 0; i--) {
                // Slots are visited in reverse order of CreatureData.SLOT_INDEXES, and only filled
                // slots are drawn; empty slots get their pictures further down.
                final byte slot = CreatureData.SLOT_INDEXES[i];
                final Weapon weapon;
                // This slot-to-cell table must stay the exact inverse of itemAt's table, or the
                // drawn icon and the item acted on will differ.
                if((weapon = ch.equipment[slot]) != null) {
                    int column = -1;
                    int row = -1;
                    switch(slot) {
                        case 0:
                            column = 2;
                            row = 0;
                            break;
                        case 1:
                            column = 3;
                            row = 0;
                            break;
                        case 2:
                            column = 2;
                            row = 1;
                            break;
                        case 3:
                            column = 1;
                            row = 1;
                            break;
                        case 4:
                            column = 3;
                            row = 1;
                            break;
                        case 5:
                            column = 3;
                            row = 2;
                            break;
                        case 6:
                            column = 1;
                            row = 2;
                            break;
                        case 7:
                            column = 2;
                            row = 2;
                            break;
                        case 8:
                            column = 2;
                            row = 3;
                            break;
                        case 9:
                            column = 3;
                            row = 3;
                            break;
                        case 10:
                            column = 1;
                            row = 0;
                            break;
                        case 11:
                            column = 1;
                            row = 3;
                            break;
                        default:
                            break;
                    }
                    // Equipped cells pass usable as true, so the yellow background appears only
                    // for items whose isUndroppable() is true.
                    drawSlot(MapView.getImage(weapon.getSpriteKey()), column, row, true, weapon.isUndroppable(), 1);
                }
            }
            /** Right panel. */
            for(short i = 0; i < 4 && i < rightItems.size; i++) {
                // Row i shows entry i + rightScroll, skipped when the scroll leaves fewer than
                // four entries.
                if(i + rightScroll < rightItems.size) {
                    final Weapon weapon = (Weapon) rightItems.get(i + rightScroll);
                    drawSlot(
                        MapView.getImage(weapon.getSpriteKey()), 4, i,
                        weapon.hasUsage(Party.current().classFlag), weapon.isUndroppable(),
                        ((Integer) rightCounts.get(i + rightScroll)).intValue()
                    );
                }
            }
            /** Left panel. */
            for(short i = 0; i < 4 && i < leftItems.size; i++) {
                final Weapon weapon;
                // Row i shows entry i + leftScroll and is drawn when the list returns a non-null
                // item for that index.
                if((weapon = (Weapon) leftItems.get(i + leftScroll)) != null) {
                    drawSlot(
                        MapView.getImage(weapon.getSpriteKey()), 0, i,
                        weapon.hasUsage(Party.current().classFlag), weapon.isUndroppable(),
                        ((Integer) leftCounts.get(i + leftScroll)).intValue()
                    );
                }
            }
            /** Cursor. */
            drawIconRegion(frameImage, (byte)4,
                panelX + 3 + currentPanel * 35 + 1,
                panelY + 3 + 30 + 3 + cursorRow * 35 + 1, 0);
            /** Scroll arrows. */
            if(leftScroll > 0) {
                // Up arrows appear when a column is scrolled, down arrows when more than four
                // entries lie from the scroll position on. Example: six items with scroll 0 show
                // only a down arrow; with scroll 2 only an up arrow.
                drawScrollArrow(g, true, leftArrowX, arrowTopY);
            }
            if(leftScroll + 4 < leftItems.size) {
                drawScrollArrow(g, false, leftArrowX, arrowBottomY);
            }
            if(rightScroll > 0) {
                drawScrollArrow(g, true, rightArrowX, arrowTopY);
            }
            if(rightScroll + 4 < rightItems.size) {
                drawScrollArrow(g, false, rightArrowX, arrowBottomY);
            }

            /** Panel separators. */
            drawBevelLine(
                g,
                panelX + 3 + 31,
                panelY + 3 + 30 + 5,
                panelX + 3 + 31,
                panelY + 176 - 3,
                false, false, false,
                0x716A62, 0xC9C3BB, 0
            );
            drawBevelLine(
                g,
                panelX + 176 - 3 - 31 - 3,
                panelY + 3 + 30 + 5,
                panelX + 176 - 3 - 31 - 3,
                panelY + 176 - 3,
                false, false, false,
                0x716A62, 0xC9C3BB, 0
            );
            // Clipped to 7x2 so only the top two rows of the corner piece show, joining the bottom
            // of each column separator to the bottom frame.
            g.setClip(panelX - 2 + 31 + 3, panelY + 176 - 5, 7, 2);
            drawIconRegion(frameImage, (byte)0, panelX - 2 + 31 + 3, panelY + 176 - 5, 0);
            g.setClip(panelX + 176 - 5 - 31 - 3, panelY + 176 - 5, 7, 2);
            drawIconRegion(frameImage, (byte)0, panelX + 176 - 5 - 31 - 3, panelY + 176 - 5, 0);
            g.setClip(panelX, panelY, 176, 176);

            /** Insets. */
            int x = panelX + 3 + 31 + 3 + 34 - 7;
            // Piece 1 joints along the top and bottom of the equipment grid between its columns;
            // the bottom ones use transform 3, turning them 180 degrees.
            for(int i = 0; i < 2; i++) {
                drawIconRegion(frameImage, (byte) 1, x + i * 35, panelY + 3 + 30 + 2, 0);
                drawIconRegion(frameImage, (byte) 1, x + i * 35, panelY + 176 - 7 - 2, 3);
            }

            int y = panelY + 3 + 30 + 3 + 34 - 7;
            // Piece 1 joints along the left and right of the equipment grid between its rows,
            // turned 270 degrees with transform 6 on the left and 90 degrees with transform 5 on
            // the right.
            for(int i = 0; i < 3; i++) {
                drawIconRegion(frameImage, (byte) 1, panelX + 3 + 31 + 3 - 1, y + i * 35, 6);
                drawIconRegion(frameImage, (byte) 1, panelX + 176 - 3 - 31 - 3 - 7 + 1, y + i * 35, 5);
            }

            x = panelX + 3 + 31 + 3 + 34 - 7 - 1;
            y = panelY + 3 + 30 + 3 + 34 - 7 - 1;
            // Piece 3 crossings at the two inner column lines, one per pair of adjacent rows,
            // stepping 35 pixels down each time.
            for(int i = 0; i < 3; i++) {
                drawIconRegion(frameImage, (byte) 3, x, y, 0);
                drawIconRegion(frameImage, (byte) 3, x + 34 + 1, y, 0);
                y += 35;
            }
            /** Corners. */
            drawIconRegion(frameImage, (byte) 2, panelX + 3 + 31 - 5 + 1, panelY + 3 + 30 - 5 + 1, 0);
            // Piece 2 corners where each column separator meets the header frame.
            drawIconRegion(frameImage, (byte) 2, panelX + 176 - 3 - 31 - 3 - 5 + 1, panelY + 3 + 30 - 5 + 1, 0);

            /**
             * Pictures of empty equipment slots.
             */
            y = panelY + 3 + 30 + 3 + 105;
            // Walks rows 3 down to 0 and columns 4 down to 0, consuming one triple only in columns
            // 1 to 3, so triple k belongs to row k / 3 and column k % 3 + 1. Example: row 0,
            // column 1 uses the first triple. The index moves on whether or not the slot is
            // filled, so the mapping never shifts.
            int index = regionRects.length - 3;
            for(byte i = 3; i >= 0; i--) {
                // Starts at column 4's x, panelX + 143, and steps back 35 pixels per column; y
                // starts at row 3, panelY + 141.
                int columnX = panelX + 3 + 140;
                for(byte j = 4; j >= 0; j--) {
                    if(j > 0 && j < 4) {
                        if(itemAt(j, i) == null) {
                            // Centres the picture in a 36-pixel box. Example: a width of 18 gives
                            // an offset of (36 - 18) >> 1 = 9.
                            final int deltaX = 36 - regionRects[index + 1] >> 1;
                            final int deltaY = 36 - regionRects[index + 2] >> 1;
                            g.drawRegion(
                                emptySlotImage,
                                regionRects[index],
                                0,
                                regionRects[index + 1],
                                regionRects[index + 2],
                                0,
                                columnX + deltaX, y + deltaY,
                                Graphics.TOP | Graphics.LEFT
                            );
                        }
                        index -= 3;
                    }
                    columnX -= 35;
                }
                y -= 35;
            }

        }
        else if(tab == 1) {
            /**
             * Center panel:
             * Character statistics.
             */
            final CreatureData ch = Party.current();
            // Repaints a 34-pixel strip at the left of the body before the statistics are drawn
            // over it.
            g.setColor(0x8B8277);
            g.fillRect(panelX + 3, panelY + 3 + 30 + 3, 34, 137);
            final short sX = (short) (panelX + 3 + 1);
            final short sY = (short) (panelY + 3 + 30 + 6 + 1);

            final Graphics sg = canvas.getBufferGraphics();
            final StringBuffer text = new StringBuffer();
            // Each statistic row is one font line plus 4 pixels of spacing.
            final int lineStep = TextRenderer.height(false, false) + 4;
            // Two columns 88 pixels apart; in each, the bar starts 32 pixels after the label and
            // the number 36 pixels after the bar start.
            final short leftLabelX = (short) (panelX + 3 + 2);
            final short rightLabelX = (short) (panelX + 3 + 2 + 88);
            final int leftBarX = leftLabelX + 30 + 2;
            final int leftValueX = leftBarX + 34 + 2;
            final int rightBarX = rightLabelX + 30 + 2;
            final int rightValueX = rightBarX + 34 + 2;
            int rowY = sY;

            TextRenderer.draw("Str", false, false, (byte)0, sg, leftLabelX, rowY);
            sg.setColor(0);
            // Bars are 1.7 pixels per point, truncated: a score of 18 gives 30 pixels, and 20
            // fills the 34 pixels before the number. A black copy offset by one pixel right and
            // down sits under the coloured bar as a shadow.
            sg.fillRect(leftBarX + 1, rowY + 3, (int)(ch.strengthScore * 1.7), 5);
            // Colour bands come from colorForValue, so the same score always gets the same colour
            // in every row.
            sg.setColor(colorForValue(ch.strengthScore));
            sg.fillRect(leftBarX, rowY + 2, (int)(ch.strengthScore * 1.7), 5);
            text.setLength(0);
            TextRenderer.draw(text.append(ch.strengthScore).toString(), false, false, (byte)0, sg, leftValueX, rowY);

            TextRenderer.draw("Con", false, false, (byte)0, sg, rightLabelX, rowY);
            sg.setColor(0);
            sg.fillRect(rightBarX + 1, rowY + 3, (int)(ch.constitutionScore * 1.7), 5);
            sg.setColor(colorForValue(ch.constitutionScore));
            sg.fillRect(rightBarX, rowY + 2, (int)(ch.constitutionScore * 1.7), 5);
            text.setLength(0);
            TextRenderer.draw(text.append(ch.constitutionScore).toString(), false, false, (byte)0, sg, rightValueX, rowY);

            rowY += lineStep;
            TextRenderer.draw("Dex", false, false, (byte)0, sg, leftLabelX, rowY);
            sg.setColor(0);
            sg.fillRect(leftBarX + 1, rowY + 3, (int)(ch.dexterityScore * 1.7), 5);
            sg.setColor(colorForValue(ch.dexterityScore));
            sg.fillRect(leftBarX, rowY + 2, (int)(ch.dexterityScore * 1.7), 5);
            text.setLength(0);
            TextRenderer.draw(text.append(ch.dexterityScore).toString(), false, false, (byte)0, sg, leftValueX, rowY);

            TextRenderer.draw("Perc", false, false, (byte)0, sg, rightLabelX, rowY);
            sg.setColor(0);
            sg.fillRect(rightBarX + 1, rowY + 3, (int)(ch.perceptionScore * 1.7), 5);
            sg.setColor(colorForValue(ch.perceptionScore));
            sg.fillRect(rightBarX, rowY + 2, (int)(ch.perceptionScore * 1.7), 5);
            text.setLength(0);
            TextRenderer.draw(text.append(ch.perceptionScore).toString(), false, false, (byte)0, sg, rightValueX, rowY);

            rowY += lineStep;
            TextRenderer.draw("Int", false, false, (byte)0, sg, leftLabelX, rowY);
            sg.setColor(0);
            sg.fillRect(leftBarX + 1, rowY + 3, (int)(ch.intelligenceScore * 1.7), 5);
            sg.setColor(colorForValue(ch.intelligenceScore));
            sg.fillRect(leftBarX, rowY + 2, (int)(ch.intelligenceScore * 1.7), 5);
            text.setLength(0);
            TextRenderer.draw(text.append(ch.intelligenceScore).toString(), false, false, (byte)0, sg, leftValueX, rowY);

            TextRenderer.draw("Cha", false, false, (byte)0, sg, rightLabelX, rowY);
            sg.setColor(0);
            sg.fillRect(rightBarX + 1, rowY + 3, (int)(ch.charismaScore * 1.7), 5);
            sg.setColor(colorForValue(ch.charismaScore));
            sg.fillRect(rightBarX, rowY + 2, (int)(ch.charismaScore * 1.7), 5);
            text.setLength(0);
            TextRenderer.draw(text.append(ch.charismaScore).toString(), false, false, (byte)0, sg, rightValueX, rowY);

            rowY += lineStep;
            // The page area starts 3 pixels below the third statistic row.
            final int baseY = rowY + 3;

            /** Separator below the statistics. */
            drawBevelLine(
                g,
                panelX + 3,
                panelY + 3 + 30 + 3 + 3 * (TextRenderer.height(false, false) + 4),
                panelX + 176 - 3,
                panelY + 3 + 30 + 3 + 3 * (TextRenderer.height(false, false) + 4),
                false, false, false,
                0x716A62, 0xC9C3BB, 0
            );
            // The separator's end pieces are clipped so only the parts joining the outer frame
            // show.
            g.setClip(
                panelX + 3 - 1,
                panelY + 3 + 30 + 3 + 3 * (TextRenderer.height(false, false) + 4) - 2,
                7,
                7
            );
            drawIconRegion(frameImage, (byte)0, panelX - 2,
                    panelY + 3 + 30 + 3 + 3 * (TextRenderer.height(false, false) + 4) - 2, 0);
            g.setClip(
                panelX + 176 - 7 + 2,
                panelY + 3 + 30 + 3 + 3 * (TextRenderer.height(false, false) + 4) - 2,
                3,
                7
            );
            drawIconRegion(frameImage, (byte)0, panelX + 176 - 7 + 2,
                    panelY + 3 + 30 + 3 + 3 * (TextRenderer.height(false, false) + 4) - 2, 0);
            g.setClip(panelX, panelY, 176, 176);

            /** Separator between the two columns. */
            drawIconRegion(frameImage, (byte)2, panelX + 82, panelY + 3 + 30 - 5 + 1, 0);
            drawBevelLine(
                g,
                panelX + 88 - 2,
                panelY + 3 + 30 + 5 + 2,
                panelX + 88 - 2,
                panelY + 3 + 30 + 3 * (TextRenderer.height(false, false) + 4),
                false, false, false,
                0x716A62, 0xC9C3BB, 0
            );
            g.setClip(panelX + 84, panelY + 3 + 30 + 3 * (TextRenderer.height(false, false) + 4) + 1, 7, 3);
            drawIconRegion(frameImage, (byte)0, panelX + 84,
                    panelY + 3 + 30 + 3 * (TextRenderer.height(false, false) + 4) + 1, 0);
            g.setClip(panelX, panelY, 176, 176);

            // The pages are built once and reused by later redraws until centerPanel is set back
            // to null.
            if(centerPanel == null) {

                final CreatureData member = Party.current();
                final StringBuffer info = new StringBuffer();
                info.setLength(0);

                /** Main weapon. */
                info.append(member.getEquipment((byte)3).getName()).append(" ").
                    append(member.getAttack((byte)0, (byte)3, null, 1)).
                    append("/").append(member.getDefense((byte)0, 0)).append(", ").
                    append(member.getDamageRange((byte)3, (byte)0));
                // The bracketed foe values are added only when at least one of them is non-zero.
                if(member.getFoeAttack((byte)0) != 0 || member.getFoeDefense((byte)0, (byte)3) != 0) {
                    info.append(" (").append(member.getFoeAttack((byte)0)).append(
                        "/").append(member.getFoeDefense((byte)0, (byte)3)).append(")");
                }
                info.append(GameStrings.lineBreakTag);
                // The slot 4 line depends on the item's kind: kind 3 shows its armourClass, kind 1
                // attack, defence and damage like the main weapon, kind 2 a ranged attack using
                // the item's nearRange. Any other kind adds only a line break.
                if(member.equipment[4] != null) {
                    final Weapon weapon = member.getEquipment((byte)0x04);
                    if(weapon.kind == 3) {
                        info.append(weapon.getName()).append(" ").append(weapon.armourClass);
                    }
                    else if( weapon.kind == 1 ) {
                        info.append(weapon.getName()).append(" ").
                            append(member.getAttack((byte)0, (byte) 4, null, 1)).
                                append("/").append(member.getDefense((byte)0x0, 0x0)).
                        append(", ").append(member.getDamageRange((byte)0x4, (byte)0x0));
                        info.append(GameStrings.lineBreakTag);
                    }
                    else if( weapon.kind == 2 ) {
                        info.append(weapon.getName()).append(" ").
                            append(member.getAttack((byte)0x1, (byte)4, null, weapon.nearRange)).
                            append(", ").append(member.getDamageRange((byte)4, (byte)0x1));
                    }
                    info.append(GameStrings.lineBreakTag);
                }

                info.append("Armour").append(": ").append(member.getArmour());
                info.append(GameStrings.lineBreakTag);
                info.append("Melee").append(":").append(GameStrings.lineBreakTag);
                info.append("   ").append("Damage bonus").append(": ").
                    append(member.meleeDamage).append(GameStrings.lineBreakTag);
                info.append("Ranged").append(GameStrings.lineBreakTag);
                info.append("   ").append("Damage bonus").append(": ").
                    append(member.rangedDamage).append(GameStrings.lineBreakTag);
                // First page: weapon lines, armour and the melee and ranged damage bonuses.
                final String[] combatValues = new String[] {
                    "Cambat values",
                    info.toString(),
                };

                info.setLength(0);
                info.append("Detect").append(":").append(GameStrings.tabTag).
                    append(member.detection).append(GameStrings.lineBreakTag);
                info.append("Stealth").append(":").append(GameStrings.tabTag).
                    append(member.stealth).append(GameStrings.lineBreakTag);
                info.append("Movement").append(":").append(GameStrings.tabTag).
                    append(member.movement).append(GameStrings.lineBreakTag);
                info.append("Knowledge points").append(":").append(GameStrings.tabTag).
                    append(member.knowledgePoints);
                final String[] misc = new String[] {
                    "Misc",
                    info.toString(),
                };

                // Two pages to start with; a spells page is appended only when the member has
                // effects.
                centerPanel = new Message(
                    "",
                    new String[][] {
                        combatValues,
                        misc
                    }
                );

                final ObjectList spells = member.effects;

                if(spells.size > 0) {

                    info.setLength(0);

                    for(int k = 0; k < spells.size; k++) {
                        final SpriteData spell =
                                ( (SpriteData) spells.get(k) );
                        // One line per effect, named through GameStrings by the effect's kind.
                        info.append(GameStrings.spellName(spell.kind)).append(GameStrings.lineBreakTag);
                    }

                    centerPanel.addPage(new String[] {
                        "Spells/Effects",
                        info.toString()
                    });

                }

            }

            // Draws the current page in the box below the statistics; the returned value is kept
            // so up and down continue from it.
            centerScroll = MessageBox.showPage(
                    centerPanel, centerScroll, canvas,
                    sX, baseY,
                    164, panelY + 176 - baseY - 6,
                    0x8B8277
            );


        }
        else if(tab == 2) {
            /**
             * Skills.
             */
            g.setColor(0x8B8277);
            g.fillRect(panelX + 3, panelY + 3 + 30 + 3, 34, 137);
            final short sY = (short) (panelY + 3 + 30 + 3 + 2);
            final short sX = (short) (panelX + 3 + 1);

            if(centerPanel == null) {
                final CreatureData ch = Party.current();
                final StringBuffer text = new StringBuffer();
                final String space = " ";
                int skill;
                // A skill line appears only when getStat returns zero or more, so skills the
                // member lacks are left out and a page can end up empty.
                if((skill = ch.getStat((byte)22, true)) >= 0) {
                    text.append("Bladed").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)23, true)) >= 0) {
                    text.append("Blunt").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)21, true)) >= 0) {
                    text.append("Piercing").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)24, true)) >= 0) {
                    text.append("Pole").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)25, true)) >= 0) {
                    text.append("2-Handed").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)26, true)) >= 0) {
                    text.append("Shoot").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)27, true)) >= 0) {
                    text.append("Throw").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                final String[] weaponSkills = new String[] {"Weapon skills", text.toString()};
                text.setLength(0);
                if((skill = ch.getStat((byte)3, true)) >= 0) {
                    text.append("Healing").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)4, true)) >= 0) {
                    text.append("Lockpick").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)1, true)) >= 0) {
                    text.append("Stealth").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)2, true)) >= 0) {
                    text.append("Talking").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                final String[] generalSkills = new String[] {"General skills", text.toString()};
                text.setLength(0);
                if((skill = ch.getStat((byte)55, true)) >= 0) {
                    text.append("Herb Lore").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)54, true)) >= 0) {
                    text.append("Hunting").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)51, true)) >= 0) {
                    text.append("Prayer").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)52, true)) >= 0) {
                    text.append("Rumours").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)57, true)) >= 0) {
                    text.append("Study").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)53, true)) >= 0) {
                    text.append("Trickery").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)50, true)) >= 0) {
                    text.append("Weapon Maintainance").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)56, true)) >= 0) {
                    text.append("Weapon Poison").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                final String[] adventureSkills = new String[] {"Adventure skills", text.toString()};
                text.setLength(0);
                if((skill = ch.getStat((byte)30, true)) >= 0) {
                    text.append("Divine Healing").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)31, true)) >= 0) {
                    text.append("Divine Aid").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)32, true)) >= 0) {
                    text.append("Divine Wrath").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)34, true)) >= 0) {
                    text.append("Essenz Air").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)33, true)) >= 0) {
                    text.append("Essence Fire").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)35, true)) >= 0) {
                    text.append("Essenz Water/Earth").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)36, true)) >= 0) {
                    text.append("Mind Domination").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)38, true)) >= 0) {
                    text.append("Mind Offensive").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)37, true)) >= 0) {
                    text.append("Mind Protection").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                if((skill = ch.getStat((byte)39, true)) >= 0) {
                    text.append("Black Magic").append(space).append(GameStrings.tabTag).
                            append(skill).append(GameStrings.lineBreakTag);
                }
                final String[] magicSkills = new String[] {"Magic skills", text.toString()};
                // Four pages in the order weapon, general, adventure and magic skills, paged
                // through with up and down.
                centerPanel = new Message("", new String[][] {
                    weaponSkills, generalSkills, adventureSkills, magicSkills
                });

            }

            // Uses a larger box than tab 1 because no statistics sit above it.
            centerScroll = MessageBox.showPage(
                    centerPanel, centerScroll, canvas,
                    sX, sY, 170, 134,
                    0x8B8277
            );

        }
        else if(tab == 3) {

            /**
             * Quests.
             */
            final short sX = (short) (panelX + 3 + 3);
            final short sY = (short) (panelY + 3 + 30 + 3 + 2);
            g.setColor(0x8B8277);
            g.fillRect(panelX + 3, panelY + 3 + 30 + 3, 34, 137);

            TextRenderer.draw(
                "Quests", true, false, (byte)0, g, sX, sY
            );
            // The list starts 2 pixels below the bold heading.
            final int listY = sY + (TextRenderer.height(true, false) + 2);

            // One page per quest log entry, titled by the key and showing the value. With an empty
            // log centerPanel stays null and only the heading is drawn.
            if( centerPanel == null && Party.questLog.keys.size != 0 ) {

                String[][] questLog = new String[Party.questLog.keys.size][];
                for(byte i = 0; i < Party.questLog.keys.size; i++) {
                    questLog[i] = new String[] {
                        (String)Party.questLog.keyAt(i),
                        (String)Party.questLog.valueAt(i),
                    };
                }
                centerPanel = new Message("", questLog);

            }
            if(centerPanel != null) {
                centerScroll = MessageBox.showPage(
                        centerPanel, centerScroll, canvas,
                        sX, listY, 167,
                        panelY + 176 - listY - 3,
                        0x8B8277
                );
            }

        }
        // Leaves the clip open to the whole canvas for any drawing that follows.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

    }

    /**
     * Colour bands for a score: up to 4, 5 to 7, 8 to 13, 14 to 16, and anything above 16.
     * Example: 10 falls in the third band.
     */
    private final static int colorForValue(byte value) {
        if (value <= 4) {
            return (0xff1508);
        }
        if (value <= 7) {
            return (0xffa200);
        }
        if (value <= 13) {
            return (0xffe747);
        }
        if (value <= 16) {
            return (0xb7eaff);
        }
        return (0x30b9ff);
    }


    /**
     * Draws a horizontal or vertical line as three parallel lines
     * in the given colours for a bevelled look.
     *
     * @param insetStart
     *      Shortens the second and third line at the start.
     * @param insetEnd
     *      Shortens the second and third line at the end.
     * @param reverse
     *      Stacks the lines upwards/leftwards instead.
     */
    public final static void drawBevelLine(
        final Graphics g,
        final int x1, final int y1,
        final int x2, final int y2,
        final boolean insetStart, final boolean insetEnd, final boolean reverse,
        final int secondary, final int main, final int tertiary) {

        // Horizontal: three lines stacked downward. With reverse they cover the same three rows
        // from the bottom up. The second and third lines are inset by 4 at the flagged ends.
        if(y1 == y2) {

            // With reverse, the offsets run 2, 1, 0, so the lines stay in rows y..y+2.
            int offsetY = reverse ? 2 : 0;
            // The step moves the next line one row down, or up with reverse, from the starting
            // offset.
            final int step = reverse ? -1 : 1;
            g.setColor(secondary);
            // The first line is always full length; the insets shorten only the second and third
            // lines, by 4 pixels at each flagged end.
            g.drawLine(x1, y1 + offsetY, x2, y2 + offsetY);
            offsetY += step;
            g.setColor(main);
            g.drawLine(x1 + (insetStart ? 4 : 0), y1 + offsetY, x2 - (insetEnd ? 4 : 0), y2 + offsetY);
            offsetY += step;
            g.setColor(tertiary);
            g.drawLine(x1 + (insetStart ? 4 : 0), y1 + offsetY, x2 - (insetEnd ? 4 : 0), y2 + offsetY);

        }
        else if(x1 == x2) {

            // Vertical: the offsets run 0, 1, 2, or 0, -1, -2 with reverse. Reverse is what keeps a
            // line at panelX + 175 inside the panel. A line that is neither horizontal nor vertical
            // draws nothing.
            int offsetX = 0;
            // Same three-line scheme along x; the first line always lies on x1 itself.
            final int step = reverse ? -1 : 1;
            g.setColor(secondary);
            g.drawLine(x1, y1, x2, y2);
            offsetX += step;
            g.setColor(main);
            g.drawLine(x1 + offsetX, y1 + (insetStart ? 4 : 0), x2 + offsetX, y2 - (insetEnd ? 4 : 0));
            offsetX += step;
            g.setColor(tertiary);
            g.drawLine(x1 + offsetX, y1 + (insetStart ? 4 : 0), x2 + offsetX, y2 - (insetEnd ? 4 : 0));
        }

    }

    private final static void drawScrollArrow(
        final Graphics g, final boolean up,
        int x, int y)
    {
        g.setColor(0xffffff);
        // Up arrows draw rows y to y + 3 with the narrow row on top; down arrows start at y + 4
        // and move upwards, so rows y + 4 to y + 1 have the narrow row at the bottom.
        final int deltaY = up ? 1 : -1;
        y = up ? y : y + 4;
        for(int i = 0; i < 4; i++) {
            // Row i spans x + 6 - 2i to x + 8 + 2i. Every row is centred on x + 7, and the
            // widest row is 14 pixels.
            final int width = 2 + i * 4;
            g.drawLine(
                x + (6 - i * 2), y, x + (6 - i * 2) + width, y
            );
            y += deltaY;
        }

    }

}
