package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * run passes this.menuItems to the main menu, and no code in this class assigns that field, so the
 * instance has to supply it. Every other field is static and shared by all the methods below, so
 * only one game can be in progress at a time.
 */
public abstract class GameThread extends Thread {
    /**
     * Seeded from the clock once, when the class loads. rollDice is its only user here, so every
     * dice roll in combat, spell and NPC code draws from this one sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * These flags are written by saveGame and read back by loadGame as ten booleans in a fixed
     * order: armour, light, combat, inventory, weapons, fourth, level-up, combat-end, sixth,
     * enemy-near. That order differs from the declaration order, so both methods must change
     * together. menuHelpShown is not part of the record.
     */
    public static boolean lightHelpShown = false;
    public static boolean inventoryHelpShown = false;
    private static boolean combatHelpShown = false;
    public static boolean weaponsHelpShown = false;
    public static boolean armourHelpShown = false;
    public static boolean fourthProgressFlag = false;
    public static boolean levelUpHelpShown = false;
    /**
     * Set in refreshGameState the first time the phase leaves 2, right after the uniting hint has
     * been shown.
     */
    public static boolean combatEndHintShown = false;
    public static boolean sixthProgressFlag = false;
    /**
     * Set the first time phase 1 is reached. The field is private, yet it is saved and loaded
     * together with the public flags.
     */
    private static boolean enemyNearHelpShown = false;
    public static boolean menuHelpShown = false;
    /**
     * Keys whose first number is 33 name shared resources turned into paths by toFileName. Not all
     * of them are images: stringsFileId and midiFileId below are opened as data and MIDI files.
     */
    public static final SpriteKey TITLED_BOX_FRAME = new SpriteKey(33, 0, 0, 0);
    public static final SpriteKey COMBAT_ICON = new SpriteKey(33, 3, 0, 0);
    private static SpriteKey bottomImageId = new SpriteKey(33, 4, 0, 0);
    private static SpriteKey subtitleImageId = new SpriteKey(33, 5, 0, 0);
    public static final SpriteKey CURSOR_ICON = new SpriteKey(33, 6, 0, 0);
    public static final SpriteKey TARGET_ICON = new SpriteKey(33, 7, 0, 0);
    public static final SpriteKey INSPECT_ICON = new SpriteKey(33, 8, 0, 0);
    public static final SpriteKey ITEM_ICON = new SpriteKey(33, 9, 0, 0);
    public static final SpriteKey MOVE_ICON = new SpriteKey(33, 10, 0, 0);
    public static final SpriteKey USE_ICON = new SpriteKey(33, 11, 0, 0);
    public static final SpriteKey HELP_ICON = new SpriteKey(33, 12, 0, 0);
    public static final SpriteKey STATUS_ICON = new SpriteKey(33, 13, 0, 0);
    public static final SpriteKey DEATH_ICON = new SpriteKey(33, 18, 0, 0);
    private static SpriteKey backgroundImageId = new SpriteKey(33, 21, 0, 0);
    private static SpriteKey titleImageId = new SpriteKey(33, 22, 0, 0);
    public static final SpriteKey LOGO = new SpriteKey(33, 23, 0, 0);
    public static final SpriteKey CHOICE_ROW = new SpriteKey(33, 24, 0, 0);
    public static final SpriteKey BOX_FRAME = new SpriteKey(33, 26, 0, 0);
    public static final SpriteKey SMALL_BOX_FRAME = new SpriteKey(33, 29, 0, 0);
    public static final SpriteKey MUSIC_ICON = new SpriteKey(33, 32, 0, 0);
    public static final SpriteKey MAP_ICON = new SpriteKey(33, 33, 0, 0);
    public static final SpriteKey DATA_FILE = new SpriteKey(33, 36, 0, 0);
    private static SpriteKey stringsFileId = new SpriteKey(33, 37, 0, 0);
    private static SpriteKey midiFileId = new SpriteKey(33, 38, 0, 0);
    public static final SpriteKey MAGIC_ICON = new SpriteKey(33, 39, 0, 0);
    public static final SpriteKey EFFECT_SPRITES = new SpriteKey(33, 40, 0, 0);
    public static final SpriteKey SPELL_ICONS = new SpriteKey(33, 41, 0, 0);
    /**
     * Kept only so that the Exit game choice can call notifyDestroyed.
     */
    private static MIDlet midlet = null;
    /**
     * Set by playMusic. stopMusic stops and closes it and then sets it back to null, so a second
     * stopMusic does nothing.
     */
    private static Player musicPlayer = null;
    /**
     * The adventure header read by loadGameData. The ending sequence takes its epilogue and credit
     * string ids from it.
     */
    protected static Adventure episode = null;
    /**
     * Read in mode 5 as the item to try on the target cell's parts through actionsFor kind 2.
     * While it is null, mode 5 reports that there is nothing to use.
     */
    public static Weapon pendingItem = null;
    /**
     * -1 means no spell selected. castSpell resets it together with casterRecord and selectedIndex.
     */
    private static byte selectedSpellId = -1;
    /**
     * Pairs the casting member with the position used as the origin of the spell. It is set by the
     * Cast choice, read by mode 8, chooseCastTarget and castSpell, and cleared at the end of
     * castSpell.
     */
    public static UnitRecord casterRecord = null;
    /**
     * Index into the visible-unit list rebuilt in modes 6 and 7. Keys 4 and 6 cycle it through
     * -1..size-1, where -1 means no target is picked.
     */
    public static byte selectedIndex = -1;
    /**
     * 0 while the party is united: one figure stands on the map and detection runs once for the
     * whole party. 1 after divideParty: each active member stands on its own cell and detects on
     * its own.
     */
    public static byte partyMode = 0;
    /**
     * Highest sight level found by detectEnemies. 0 means nothing is seen, 1 means the party sees
     * a unit, 2 means a unit also sees the party. In phase 2 every key's cost is taken from action
     * points.
     */
    public static byte gamePhase = 0;
    /**
     * Within handleKey, 127 means that no member with action points left has been found.
     */
    private static byte nextMemberIndex = 0;
    /**
     * Its repeatDelay and repeatInterval are the only things setMode changes besides gameMode.
     */
    protected static KeyRepeater keyRepeater = null;
    /**
     * Time of the last successful saveGame. Main menu offers to save only when more than 10000 ms
     * have passed since then. It starts at class-load time, so the first ten seconds count as
     * saved.
     */
    private static long lastSaveTime = System.currentTimeMillis();
    /**
     * Mode read by handleKey. 0 walks, 1 inspects a direction, 2 scrolls a free view, 3 uses a
     * direction, 4 strikes in melee, 5 uses pendingItem, 6 and 7 pick a visible target for a shot
     * or a spell, and 8 is the recent-spell bar. It stays -1 until the first setMode.
     */
    public static int gameMode = -1;
    protected static GameCanvas gameCanvas;
    /**
     * Enemy rounds left before the phase may leave combat. It is set to 2 when combat starts, and
     * advanceTurns lowers it by one.
     */
    private static byte turnsLeft;
    /**
     * true while handleKey runs the NPC round. It is cleared when that round completes normally.
     */
    public static boolean inMovement;
    protected String[] menuItems;
    /**
     * Both are read in run from the adventure header of the main data file, before the main menu
     * is first drawn.
     */
    private static int backgroundColor;
    private static String gameTitle;

    /**
     * Adds howMany rolls of 1..sides, so rollDice(3, 6) lies in 3..18 and rollDice(1, 100) in
     * 1..100. The total is a byte and wraps past 127; the pools used here (1d100, 3d6, 4d4, 2d8
     * and smaller) stay below that. sides must be positive, because Random.nextInt rejects 0.
     */
    public static final byte rollDice(final int howMany, final int sides) {
        byte sum = 0;
        for (byte i = 0; i < howMany; ++i) {
            sum += (byte)(random.nextInt(sides) + 1);
        }
        return sum;
    }
    
    /**
     * An InterruptedException is swallowed, so the pause may end early and the caller cannot tell.
     */
    public static final void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {}
    }
    
    /**
     * Opens the MIDI resource named by midiFileId and starts it. IO and media errors are ignored,
     * so a missing or unplayable file just means silence. It is called before the main menu and
     * again when the ending sequence begins.
     */
    private static void playMusic() {
        try {
            // new Object().getClass() is java.lang.Object, so the path is made absolute with a
            // leading slash to resolve from the resource root.
            GameThread.musicPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream("/" + GameThread.midiFileId.toFileName()), "audio/midi");
            GameThread.musicPlayer.start();
        }
        catch (IOException e) {}
        catch (MediaException e2) {}
    }
    
    /**
     * With no player it does nothing. A MediaException from stop or close is printed, and the
     * field is cleared anyway.
     */
    public static final void stopMusic() {
        if (GameThread.musicPlayer != null) {
            try {
                GameThread.musicPlayer.stop();
                GameThread.musicPlayer.close();
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
            GameThread.musicPlayer = null;
        }
    }
    
    /**
     * Creates the one GameCanvas, makes it current on the display and keeps the MIDlet. The canvas
     * field is static, so a second GameThread would replace the canvas that every method draws on.
     * Nothing is loaded until run.
     */
    public GameThread(final Display display, final MIDlet midlet) {
        GameThread.gameCanvas = new GameCanvas();
        display.setCurrent(GameThread.gameCanvas);
        GameThread.midlet = midlet;
    }
    
    /**
     * Gives every active member a fresh turn and makes the first member of Party.activeSlots() the
     * one to act. Then it uses up one of the enemy rounds counted in turnsLeft. It runs when
     * combat starts and after each enemy round while the phase is 2.
     */
    private static void advanceTurns() throws Exception {
        byte nextSlot = -1;
        final ObjectList activeSlots = Party.activeSlots();
        for (int i = 0; i < activeSlots.size; ++i) {
            final CreatureData member = (CreatureData)activeSlots.get(i);
            member.resetTurn();
            if (nextSlot == -1) {
                // The class index stands in for the slot number here, as it does everywhere
                // currentSlot is set from a member. If no member is active, both nextMemberIndex
                // and currentSlot end up -1.
                nextSlot = CreatureData.classIndex(member.classFlag);
            }
        }
        GameThread.nextMemberIndex = nextSlot;
        Party.currentSlot = nextSlot;
        // refreshGameState lets the phase leave 2 only once this has reached 0 or less.
        --GameThread.turnsLeft;
    }
    
    /**
     * Handles one main-menu choice and tells run whether to keep looping; only Exit game returns
     * false. Manual opens the manual pages. Continue runs a whole game session and returns when it
     * ends or is cancelled. Any other string does nothing and keeps the menu.
     */
    protected boolean handleMenuChoice(final Graphics graphics, final String choice) throws Exception {
        // Choices are compared with ==, which matches only the same String instance. String
        // literals are interned, so this works for entries built from these same literals.
        if (choice == "Manual") {
            MessageBox.open(GameThread.gameCanvas, GameStrings.manualPage, -1, -1);
        }
        else {
            if (choice == "Continue") {
                // The view is set up before any store is opened, since a loaded game draws into
                // it. At the end of this branch it is disposed again, both after a session and
                // after Cancel.
                MapView.init(GameThread.gameCanvas);
                // listRecordStores returns null when the suite owns no stores, and the loop
                // condition guards against that.
                final String[] stores = RecordStore.listRecordStores();
                ObjectList saves = new ObjectList(2, 1);
                for (int i = 0; stores != null && i < stores.length; ++i) {
                    if (stores[i].equals("Spieler-Spielstand")) {
                        // the player's own savegame is listed first
                        final ObjectList list = new ObjectList();
                        list.add("Spieler-Spielstand");
                        list.addAll(saves);
                        saves = list;
                    }
                    else if (!stores[i].equals("PartyStorage") && stores[i].indexOf("victory") == -1) {
                        saves.add(stores[i]);
                    }
                }
                // With nothing to load, a message is shown and true keeps the main menu running.
                if (saves.size == 0) {
                    MapView.showMessage("No savegames present", "");
                    return true;
                }
                // Cancel is always the last entry, so the menu is never empty.
                saves.add("Cancel");
                final String[] names = new String[saves.size];
                for (int j = 0; j < saves.size; ++j) {
                    names[j] = (String)saves.get(j);
                }
                // showMenu hands back one of these names, so the reference comparison with the
                // literal "Cancel" below matches the entry appended above.
                final String storeName = ChoiceMenu.showMenu((byte)0, -1, -1, GameThread.gameCanvas, "Load Game", names);
                RecordStore store = null;
                // Cancel leaves store null, which skips loading and goes straight to the cleanup
                // below.
                if (storeName != "Cancel") {
                    store = RecordStore.openRecordStore(storeName, true);
                }
                if (store != null) {
                    // loadGame returns null on success and an "Error: ..." text otherwise. The
                    // store is closed before the result is checked, so it is closed on both paths.
                    final String loadError = loadGame(store, false);
                    store.closeRecordStore();
                    if (loadError != null) {
                        MapView.showMessage("Error while loading saved game.", "");
                        // The exception leaves handleMenuChoice and reaches the catch in run,
                        // which shows it on the error screen and ends the thread.
                        throw new RuntimeException(loadError);
                    }
                    // Sight and phase are worked out anew, because loadGame restores positions but
                    // not spottedUnits or NPC targets.
                    refreshGameState();
                    MapView.redrawView(true);
                    // The menu music is stopped only once the map is ready to play.
                    stopMusic();
                    // keyRepeater must exist before setMode(0) and the key loop. It is cleared once
                    // runLoop returns, after which setMode must not be called.
                    GameThread.keyRepeater = new KeyRepeater(0, 0, 1500);
                    setMode(0);
                    GameThread.keyRepeater.runLoop((byte)0);
                    GameThread.keyRepeater = null;
                }
                // Clearing the slots, experience, gold and flags after the session means a later
                // Continue starts from an empty party. The argument order matches the setSlots
                // call in loadGame.
                MapView.dispose();
                Party.setSlots(null, null, null, 0, 0, (short)0);
                return true;
            }
            if (choice == "Exit game") {
                // Returning false ends the menu loop in run after the MIDlet has asked to be
                // destroyed.
                GameThread.midlet.notifyDestroyed();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Reads the string table as a short count, that many UTF strings, then the marker
     * "***STRINGS***". GameStrings.strings stays null while reading and is set only after the
     * marker matches, so a bad file leaves no table rather than a partial one. stringCount is
     * updated from the header even when the rest of the read fails.
     */
    protected static final void loadStrings() throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/" + GameThread.stringsFileId.toFileName()));
        GameStrings.strings = null;
        final String[] strings = new String[GameStrings.stringCount = dataInputStream.readShort()];
        for (short n = 0; n < GameStrings.stringCount; ++n) {
            strings[n] = dataInputStream.readUTF();
        }
        if (!dataInputStream.readUTF().equals("***STRINGS***")) {
            throw new RuntimeException("Expected '***STRINGS***' to load.");
        }
        GameStrings.strings = strings;
        dataInputStream.close();
    }
    
    /**
     * Reads the main data file in fixed sections, each closed by a UTF marker that must match
     * exactly: adventure header, items, map elements, element parts, NPCs, action groups and the
     * image index. Items, elements and NPCs are built with the pending cache, which then holds an
     * action-group index per holder; those references are resolved once all groups are read. The
     * results replace the shared MapLoader lists, so this must run before any map is loaded.
     */
    public static final void loadGameData(final String fileName) throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/" + fileName));
        final RecordFactory recordFactory = new RecordFactory();
        GameThread.episode = RecordFactory.readAdventure(dataInputStream, recordFactory);
        final Cache pending = new Cache();
        // items is cleared, but extraItems is not; its entries are merged in after the data-file
        // items.
        MapLoader.items.clear();
        for (short itemCount = dataInputStream.readShort(), n = 0; n < itemCount; ++n) {
            MapLoader.items.add(new Weapon(dataInputStream, pending));
        }
        if (!dataInputStream.readUTF().equals("***ITEMS***")) {
            throw new RuntimeException("Expected '***ITEMS***' to load.");
        }
        // Any extra item already found in items is dropped from extraItems first, so appending
        // extraItems does not list it twice. Removal runs in a second loop, so the first loop
        // never walks a list that is shrinking.
        final ObjectList duplicates = new ObjectList();
        for (int j = 0; j < MapLoader.extraItems.size; ++j) {
            if (MapLoader.items.indexOf(MapLoader.extraItems.get(j)) != -1) {
                duplicates.add(MapLoader.extraItems.get(j));
            }
        }
        for (int k = 0; k < duplicates.size; ++k) {
            MapLoader.extraItems.remove(duplicates.get(k));
        }
        MapLoader.items.addAll(MapLoader.extraItems);
        // Both element lists are sized from the element count. The parts themselves are counted
        // separately after the element marker.
        final short elementCount = dataInputStream.readShort();
        MapLoader.elements = new ObjectList(elementCount, 10);
        MapLoader.elementParts = new ObjectList(elementCount, 10);
        for (int l = 0; l < elementCount; ++l) {
            // Elements are built with the finished item list, which is why the item section must
            // come first.
            MapLoader.elements.add(new Inventory(dataInputStream, pending, MapLoader.items));
        }
        final String elementsCheck = dataInputStream.readUTF();
        if (!elementsCheck.equals("***MAP_ELEMENTS***")) {
            throw new RuntimeException("Check code is not as expected. It should be '***MAP_ELEMENTS***' but it is '" + elementsCheck + "'!");
        }
        final short partCount = dataInputStream.readShort();
        for (int i = 0; i < partCount; ++i) {
            // Parts are read against the element list, so elements must be complete before them.
            final Part part = new Part(dataInputStream, MapLoader.elements);
            MapLoader.elementParts.add(part);
        }
        final String partsCheck = dataInputStream.readUTF();
        if (!partsCheck.equals("***MAP_ELEMENT_PARTS***")) {
            throw new RuntimeException("Check code '" + partsCheck + " is not as expected. It should be " + "***MAP_ELEMENT_PARTS***");
        }
        final short npcCount = dataInputStream.readShort();
        MapLoader.npcs = new ObjectList(npcCount, 10);
        for (short i = 0; i < npcCount; ++i) {
            // An NPC's index in MapLoader.npcs is what ChangeEvents use to name it later, so this
            // list order must not change while a game runs.
            MapLoader.npcs.add(new Unit(dataInputStream, MapLoader.items, pending));
        }
        if (!dataInputStream.readUTF().equals("***NPCS***")) {
            throw new RuntimeException("Expected '***NPCS***' to load.");
        }
        final ObjectList allGroups = new ObjectList();
        for (short groupCount = dataInputStream.readShort(), i = 0; i < groupCount; ++i) {
            // Action groups can refer to elements, items and NPCs, so this section comes after all
            // three. They are kept in read order because pending stores indexes into this list.
            allGroups.add(RecordFactory.readEvent(dataInputStream, MapLoader.elements, MapLoader.items, MapLoader.npcs, recordFactory));
        }
        // The marker must match the file exactly, including the doubled S.
        if (!dataInputStream.readUTF().equals("***ACTIONGROUPSS***")) {
            throw new RuntimeException("Check code is not as expected. It should be ***ACTIONGROUPSS***");
        }
        // attach every loaded action group to the holder that referenced it
        while (pending.keys.size > 0) {
            // Each pass takes the first pending holder, appends its group to that holder's array
            // and removes the holder, so the loop ends when pending is empty. Appending copies
            // into an array one longer: a holder with two groups gets a three-element array with
            // the new group last.
            final Object holder = pending.keyAt(0);
            // The stored value is a Short index into allGroups.
            final Event group = (Event)allGroups.get(((Short)pending.get(holder)).shortValue());
            // Elements and NPCs keep their groups in actionGroups, and items keep them in effects.
            // Any other holder type is an error.
            if (holder instanceof Inventory) {
                final Inventory element = (Inventory)holder;
                if (element.actionGroups != null) {
                    final Event[] groups = new Event[element.actionGroups.length + 1];
                    System.arraycopy(element.actionGroups, 0, groups, 0, element.actionGroups.length);
                    groups[groups.length - 1] = group;
                    element.actionGroups = groups;
                }
                else {
                    final Event[] groups = new Event[1];
                    groups[0] = group;
                    element.actionGroups = groups;
                }
            }
            else if (holder instanceof Weapon) {
                final Weapon weapon = (Weapon)holder;
                if (weapon.effects != null) {
                    final Event[] groups = new Event[weapon.effects.length + 1];
                    System.arraycopy(weapon.effects, 0, groups, 0, weapon.effects.length);
                    groups[groups.length - 1] = group;
                    weapon.effects = groups;
                }
                else {
                    final Event[] groups = new Event[1];
                    groups[0] = group;
                    weapon.effects = groups;
                }
            }
            else {
                if (!(holder instanceof Unit)) {
                    throw new RuntimeException("Could not handle ActionGroupHolder " + holder);
                }
                final Unit unit = (Unit)holder;
                Event[] groups;
                if (unit.actionGroups == null) {
                    groups = new Event[1];
                    groups[0] = group;
                }
                else {
                    groups = new Event[unit.actionGroups.length + 1];
                    System.arraycopy(unit.actionGroups, 0, groups, 0, unit.actionGroups.length);
                    groups[groups.length - 1] = group;
                }
                unit.actionGroups = groups;
            }
            pending.remove(holder);
        }
        // Each entry maps a SpriteKey to {srcX, width, height}. Width and height are read as
        // signed bytes, so only sizes up to 127 come out positive.
        MapLoader.imageIndex.clear();
        for (short indexCount = dataInputStream.readShort(), i = 0; i < indexCount; ++i) {
            final SpriteKey spriteKey = new SpriteKey(dataInputStream);
            final short srcX = dataInputStream.readShort();
            final byte width = dataInputStream.readByte();
            final byte height = dataInputStream.readByte();
            MapLoader.imageIndex.put(spriteKey, new short[] { srcX, width, height });
        }
        if (!dataInputStream.readUTF().equals("***IMAGEIDXS***")) {
            throw new RuntimeException("Expected '***IMAGEIDXS***' to load.");
        }
        dataInputStream.close();
    }
    
    /**
     * Processes one key press and returns true when the session should end: after a death message,
     * after the ending sequence, or when the action menu gave -1 for Main menu. The mode branch
     * yields a status byte that is the cost of what was done: 0 for nothing, 1 for a step, 3 for a
     * shot, 4 for a spell, 10 for a melee blow and 11 for other actions. In combat that cost comes
     * off the current member's action points; outside combat any positive cost gives the NPCs a
     * turn.
     */
    public static boolean handleKey(final int key) throws Exception {
        final MessageSink messageSink = new MessageSink();
        byte result;
        switch (GameThread.gameMode) {
            case 0: {
                byte status = 0;
                // A step is allowed onto an in-bounds cell of type 1, or onto a type-2 cell
                // holding a party member. Anything else is ignored and costs nothing.
                if (GameCanvas.isDirectionKey(key)) {
                    final short x = Party.current().position.x;
                    final short y = Party.current().position.y;
                    final short[] step = GameCanvas.stepFrom(x, y, key);
                    final short stepX = step[0];
                    final short stepY = step[1];
                    if (stepX >= 0 && stepY >= 0 && stepX < MapView.level.width && stepY < MapView.level.height && MapView.level.getCellType(stepX, stepY) == 1) {
                        // The old cell is emptied before the move event is queued.
                        MapView.level.setObjectAt(x, y, null);
                        // Event keys pair with the values by position: 11 and 12 take the new x
                        // and y, 3 and 4 the old x and y, and 24 the area row. keys[4] is left 0,
                        // so the direction goes under key 0.
                        final byte[] keys = new byte[6];
                        keys[0] = 11;
                        keys[1] = 12;
                        keys[2] = 3;
                        keys[3] = 4;
                        keys[5] = 24;
                        messageSink.add(new ChangeEvent((byte)1, keys, new Object[] { new Short(step[0]), new Short(step[1]), new Short(x), new Short(y), new Short(GameCanvas.directionOf(key)), new Short(Party.current().position.areaY) }));
                        status = 1;
                    }
                    else {
                        final TileMap map = MapView.level;
                        // A cell of type 2 may be entered only when a party member stands there,
                        // and entering it queues the same move event as a free cell.
                        if (map.inBounds(step[0], step[1]) && map.getCellType(step[0], step[1]) == 2 && map.getObjectAt(step[0], step[1]) instanceof CreatureData) {
                            map.setObjectAt(x, y, null);
                            final byte[] keys = new byte[6];
                            keys[0] = 11;
                            keys[1] = 12;
                            keys[2] = 3;
                            keys[3] = 4;
                            keys[5] = 24;
                            messageSink.add(new ChangeEvent((byte)1, keys, new Object[] { new Short(step[0]), new Short(step[1]), new Short(x), new Short(y), new Short(GameCanvas.directionOf(key)), new Short(Party.current().position.areaY) }));
                            status = 1;
                        }
                    }
                }
                else if (key == Canvas.KEY_NUM0) {
                    // NONE makes the sink non-empty, so executeActions below also runs
                    // refreshGameState, and status 11 lets time pass.
                    messageSink.add(ChangeEvent.NONE);
                    status = 11;
                }
                else if (key == Canvas.KEY_NUM5) {
                    // With the nearest seen enemy one tile away, key 5 goes to melee. Further
                    // away, it goes to ranged targeting, but only with a ranged weapon (kind 2)
                    // and, in combat, at least 3 action points or full action points. Every other
                    // case goes to "use".
                    if (Unit.nearestDistance(Party.spottedUnits, Party.current().position) == 1) {
                        setMode(4);
                    }
                    else if (Unit.nearestDistance(Party.spottedUnits, Party.current().position) > 1) {
                        if (Party.current().equipment[4] != null) {
                            if (Party.current().equipment[4].kind == 2 && (GameThread.gamePhase != 2 || Party.current().movementLeft >= 3 || Party.current().movementLeft == Party.current().movement)) {
                                setMode(6);
                                // No target is picked yet. Keys 4 and 6 in mode 6 pick one, and
                                // key 5 with nothing picked opens the action menu.
                                GameThread.selectedIndex = -1;
                            }
                            else {
                                setMode(3);
                            }
                        }
                        else {
                            setMode(3);
                        }
                    }
                    else {
                        setMode(3);
                    }
                    MapView.redrawView(false);
                }
                else if (key == Canvas.KEY_STAR) {
                    // While united, * starts inspecting. While divided, it selects the next living
                    // member and centres the view on it, at no cost.
                    if (GameThread.partyMode == 0) {
                        setMode(1);
                        MapView.redrawView(false);
                    }
                    else {
                        // switch to the next living party member
                        do {
                            // Slots wrap from 3 back to 0. The loop ends only once it finds a slot
                            // with hp above 0, so at least one must exist.
                            if (++Party.currentSlot > 3) {
                                Party.currentSlot = 0;
                            }
                        } while (Party.slot(Party.currentSlot) == null || Party.slot(Party.currentSlot).hp <= 0);
                        final CreatureData member = Party.slot(Party.currentSlot);
                        MapView.centerOn(member.position.x, member.position.y, false, 0);
                    }
                }
                else if (key == Canvas.KEY_POUND) {
                    // The action menu's status is returned as this key's cost, including -1 for
                    // Main menu.
                    status = showActionMenu(messageSink);
                }
                result = status;
                break;
            }
            case 1: {
                int status = 0;
                if (GameCanvas.isDirectionKey(key)) {
                    // Type 10 carries only the direction, under key 0, since new byte[1] holds a
                    // single 0.
                    messageSink.add(new ChangeEvent((byte)10, new byte[1], new Short[] { new Short(GameCanvas.directionOf(key)) }));
                    if (messageSink.size == 0) {
                        messageSink.add(ChangeEvent.NONE);
                    }
                    final short[] target = GameCanvas.stepFrom(Party.current().position.x, Party.current().position.y, key);
                    final ObjectList parts = new ObjectList(4, 1);
                    // Every part lying on the target cell is collected, and each shows the text of
                    // its element's current state.
                    MapView.level.collectTilesAt(target[0], target[1], parts);
                    final Message message = new Message("", null);
                    final StringBuffer sb = new StringBuffer();
                    for (byte j = 0; j < parts.size; ++j) {
                        final Inventory element = ((Part)parts.get(j)).element;
                        // Texts are stored four per state, so state 2 reads frameData[8].
                        final String text = GameStrings.getString(element.frameData[element.state << 2]);
                        if (text.length() > 0) {
                            // Entries are separated by two <br> tokens. An item adds its name and
                            // description with one <br> between them.
                            if (sb.length() > 0) {
                                sb.append(" <br> <br> ");
                            }
                            sb.append(text);
                        }
                    }
                    final ObjectList items = MapView.level.getItemsAt(target[0], target[1]);
                    for (byte k = 0; k < items.size; ++k) {
                        if (sb.length() > 0) {
                            sb.append(" <br> <br> ");
                        }
                        final Weapon item = (Weapon)items.get(k);
                        sb.append(item.getName());
                        sb.append(" <br> ");
                        sb.append(item.getDescription());
                    }
                    if (sb.length() > 0) {
                        message.addPage(new String[] { "", sb.toString() });
                    }
                    else {
                        message.addPage(new String[] { "", "You see nothing special." });
                    }
                    // Mode goes back to 0 before the box opens, and inspecting costs 11 like other
                    // actions.
                    setMode(0);
                    MessageBox.open(GameThread.gameCanvas, message, -1, -1);
                    MapView.redrawView(false);
                    status = 11;
                }
                else {
                    // Any other key just leaves inspect mode at no cost.
                    setMode(0);
                }
                result = (byte)status;
                break;
            }
            case 2: {
                int status = 0;
                if (GameCanvas.isDirectionKey(key)) {
                    // Watch mode moves a free focus point and scrolls by the old position minus
                    // the new one. For example, focusX 10 moving to 11 scrolls by dx -1, dy 0.
                    final short[] target = GameCanvas.stepFrom(MapView.focusX, MapView.focusY, key);
                    final int dx = MapView.focusX - target[0];
                    final int dy = MapView.focusY - target[1];
                    MapView.focusX = target[0];
                    MapView.focusY = target[1];
                    MapView.scrollView(dx, dy, false);
                }
                else if (key == Canvas.KEY_NUM0) {
                    messageSink.add(ChangeEvent.NONE);
                    status = 11;
                }
                else if (key == Canvas.KEY_NUM5) {
                    // Key 5 ends watching and snaps the view back to the current member.
                    setMode(0);
                    MapView.centerOn(Party.current().position.x, Party.current().position.y, false, 0);
                }
                result = (byte)status;
                break;
            }
            case 3: {
                byte status = 0;
                // The target cell is computed for every key but used only with a direction.
                final short[] target = GameCanvas.stepFrom(Party.current().position.x, Party.current().position.y, key);
                if (GameCanvas.isDirectionKey(key)) {
                    messageSink.add(new ChangeEvent((byte)10, new byte[1], new Short[] { new Short(GameCanvas.directionOf(key)) }));
                    setMode(0);
                    final Combatant occupant = MapView.level.getObjectAt(target[0], target[1]);
                    // With no NPC on the cell, the parts' actions are tried first. Kind-0 actions
                    // always count; kind-4 actions count only while an element's state is below
                    // its openState.
                    if (occupant == null || !(occupant instanceof Unit)) {
                        boolean handled = false;
                        final ObjectList parts = new ObjectList(4, 1);
                        MapView.level.collectTilesAt(target[0], target[1], parts);
                        final ObjectList actions = new ObjectList();
                        for (int l = 0; l < parts.size; ++l) {
                            final Inventory element = ((Part)parts.get(l)).element;
                            actions.addAll(element.actionsFor((byte)0, null));
                            if (element.state < element.openState) {
                                actions.addAll(element.actionsFor((byte)4, null));
                            }
                        }
                        // chooseAction runs only when there are actions, and its result is stored
                        // in handled inside the condition.
                        if (actions.size > 0 && (handled = chooseAction(actions, messageSink, target[0], target[1]))) {
                            status = 11;
                        }
                        // Open container parts lead to the inventory screen. The status counts as
                        // time spent even when nothing matched here.
                        if (!handled) {
                            for (int i = 0; i < parts.size; ++i) {
                                final Inventory element = ((Part)parts.get(i)).element;
                                if (element.isContainer && element.state == element.openState) {
                                    showItemsAt(key, messageSink);
                                    handled = true;
                                }
                            }
                            status = 11;
                        }
                        // Items lying on the ground are the last option before the player is told
                        // that nothing can be used.
                        if (!handled && MapView.level.itemCountAt(target[0], target[1]) > 0) {
                            showItemsAt(key, messageSink);
                            handled = true;
                            status = 11;
                        }
                        if (!handled) {
                            MapView.showMessage("There is nothing to use.", "");
                            // Only this case makes Use free.
                            status = 0;
                        }
                    }
                    else {
                        // An NPC on the cell offers its kind-0 events. With none, nothing happens
                        // and the key costs 0.
                        final ObjectList actions = Event.findEvents(((Unit)occupant).actionGroups, (byte)0, null);
                        if (actions.size > 0) {
                            chooseAction(actions, messageSink, target[0], target[1]);
                            status = 11;
                        }
                    }
                    MapView.redrawView(false);
                }
                else if (key == Canvas.KEY_NUM5) {
                    status = showActionMenu(messageSink);
                }
                else if (key == Canvas.KEY_NUM0) {
                    setMode(0);
                    MapView.redrawView(false);
                }
                result = status;
                break;
            }
            case 4: {
                byte status = 0;
                final short[] target = GameCanvas.stepFrom(Party.current().position.x, Party.current().position.y, key);
                if (GameCanvas.isDirectionKey(key)) {
                    final Combatant occupant = MapView.level.getObjectAt(target[0], target[1]);
                    // Only occupants that are not party members can be struck. A direction into an
                    // empty cell or onto a member keeps mode 4 and costs nothing.
                    if (occupant != null && !(occupant instanceof CreatureData)) {
                        setMode(0);
                        // resolveAttack returns a packed outcome that the melee animation shows.
                        // The 3 and 1 are the same attack kind and distance the NPC melee below
                        // uses.
                        final int outcome = Weapon.resolveAttack(Party.current(), occupant, messageSink, (byte)3, 1);
                        MapView.redrawView(false);
                        MapView.animateMelee(outcome, Party.current().position.x, Party.current().position.y, target[0], target[1]);
                        // A melee blow costs 10.
                        status = 10;
                    }
                }
                else if (key == Canvas.KEY_NUM5) {
                    status = showActionMenu(messageSink);
                }
                else if (key == Canvas.KEY_NUM0) {
                    setMode(0);
                    MapView.redrawView(false);
                }
                result = status;
                break;
            }
            case 5: {
                int status = 0;
                if (GameCanvas.isDirectionKey(key)) {
                    messageSink.add(new ChangeEvent((byte)10, new byte[1], new Short[] { new Short(GameCanvas.directionOf(key)) }));
                    setMode(0);
                    boolean used = false;
                    // Without a pending item nothing is tried and the message appears. Either way
                    // the attempt costs 11.
                    if (GameThread.pendingItem != null) {
                        final short[] target = GameCanvas.stepFrom(Party.current().position.x, Party.current().position.y, key);
                        final ObjectList parts = new ObjectList(4, 1);
                        MapView.level.collectTilesAt(target[0], target[1], parts);
                        for (byte i = 0; i < parts.size; ++i) {
                            // Every part whose element has kind-2 actions for this item gets its
                            // own chooser, so one key may run actions of several parts.
                            final ObjectList actions = ((Part)parts.get(i)).element.actionsFor((byte)2, GameThread.pendingItem);
                            if (actions.size > 0) {
                                chooseAction(actions, messageSink, target[0], target[1]);
                                used = true;
                            }
                        }
                    }
                    if (!used) {
                        MapView.showMessage("There is nothing to use.", "");
                    }
                    status = 11;
                }
                else {
                    setMode(0);
                }
                result = (byte)status;
                break;
            }
            case 6:
            case 7: {
                byte status = 0;
                // The list is rebuilt on every key, walking spottedUnits from the end and keeping
                // only the units in sight of the current member. selectedIndex indexes this
                // rebuilt list.
                final ObjectList queue = Party.spottedUnits;
                final ObjectList visible = new ObjectList();
                for (int i = queue.size - 1; i >= 0; --i) {
                    final UnitRecord record = (UnitRecord)queue.get(i);
                    if (Unit.inSight(Party.current().position.x, Party.current().position.y, record.position.x, record.position.y)) {
                        visible.add(record);
                    }
                }
                if (key != Canvas.KEY_NUM6 && key != Canvas.KEY_NUM4) {
                    if (key == Canvas.KEY_NUM5) {
                        // With no target picked, 5 opens the action menu without a sink, so its
                        // Inventory choice adds no NONE event.
                        if (GameThread.selectedIndex == -1) {
                            status = showActionMenu(null);
                        }
                        else {
                            final UnitRecord target = (UnitRecord)visible.get(GameThread.selectedIndex);
                            final short x = Party.current().position.x;
                            final short y = Party.current().position.y;
                            final short targetX = target.position.x;
                            final short targetY = target.position.y;
                            // turn towards the target
                            if (Math.abs(x - targetX) > Math.abs(y - targetY)) {
                                if (x - targetX < 0) {
                                    Party.current().facing = 2;
                                    Party.current().frame = SpriteKey.frameIndexOf(0, 2);
                                }
                                else {
                                    Party.current().facing = 6;
                                    Party.current().frame = SpriteKey.frameIndexOf(0, 6);
                                }
                            }
                            else if (y - targetY < 0) {
                                Party.current().facing = 4;
                                Party.current().frame = SpriteKey.frameIndexOf(0, 4);
                            }
                            else {
                                Party.current().facing = 0;
                                Party.current().frame = SpriteKey.frameIndexOf(0, 0);
                            }
                            switch (GameThread.gameMode) {
                                case 6: {
                                    // The shot has its own sink, executed right here so its
                                    // results show before the pause. The outer sink gets nothing
                                    // from it.
                                    final MessageSink attackSink = new MessageSink();
                                    final short ax = Party.current().position.x;
                                    final short ay = Party.current().position.y;
                                    final int distance = Unit.distance(ax, ay, targetX, targetY);
                                    final Weapon weapon = Party.current().getEquipment((byte)4);
                                    int outcomeStatus;
                                    // A range modifier of Byte.MAX_VALUE or more means no shot:
                                    // the status stays 0 and no points are spent, but the mode
                                    // still returns to 0 below.
                                    if (weapon.getRangeModifier(distance) < Byte.MAX_VALUE && Unit.inSight(ax, ay, ax, ay)) {
                                        final int attack = Weapon.resolveAttack(Party.current(), target.unit, attackSink, (byte)4, distance);
                                        // Field 1 of the packed outcome is checked. Values 1, 3
                                        // and 4 mark the NPC with effect 42 through a type-16
                                        // event, whose keys 19, 17, 20, 18 and 2 carry the
                                        // effect's kind, slot, turnsLeft, value and the NPC's
                                        // index.
                                        final byte hit = Weapon.unpack(attack, (byte)1);
                                        if (hit == 1 || hit == 3 || hit == 4) {
                                            final Unit npc = (Unit)target.unit;
                                            final SpriteData effect = SpriteData.create((byte)42, 5, 48);
                                            attackSink.add(new ChangeEvent((byte)16, new byte[] { 19, 17, 20, 18, 2 }, new Object[] { new Short(effect.kind), new Short(effect.slot), new Short(effect.turnsLeft), new Short(effect.value), new Short(MapLoader.npcs.indexOf(npc)) }));
                                        }
                                        MapView.animateRanged(attack, weapon.beamType, ax, ay, targetX, targetY);
                                        executeActions(attackSink);
                                        sleep(300L);
                                        MapView.centerOn(ax, ay, false, 0);
                                        GameThread.selectedIndex = -1;
                                        // A shot costs 3, and the target selection is cleared for
                                        // the next one.
                                        outcomeStatus = 3;
                                    }
                                    else {
                                        outcomeStatus = 0;
                                    }
                                    status = (byte)outcomeStatus;
                                    break;
                                }
                                case 7: {
                                    // castSpell applies the chosen spell to the picked unit and
                                    // returns its cost of 4.
                                    status = castSpell(target, messageSink);
                                    break;
                                }
                                default: {
                                    throw new RuntimeException("Error: " + GameThread.gameMode);
                                }
                            }
                            // Both branches end targeting, even when the shot was out of range.
                            setMode(0);
                            MapView.redrawView(false);
                        }
                    }
                    else if (key == Canvas.KEY_NUM0) {
                        setMode(0);
                        MapView.redrawView(false);
                    }
                }
                else {
                    // Keys 4 and 6 step through -1..size-1 and wrap around. With three visible
                    // units, 6 goes -1, 0, 1, 2, -1 and 4 goes -1, 2, 1, 0, -1. At -1 the view
                    // returns to the current member.
                    if (key == Canvas.KEY_NUM6) {
                        if (++GameThread.selectedIndex >= visible.size) {
                            GameThread.selectedIndex = -1;
                        }
                    }
                    else if (--GameThread.selectedIndex < -1) {
                        GameThread.selectedIndex = (byte)(visible.size - 1);
                    }
                    if (GameThread.selectedIndex != -1) {
                        final UnitRecord selected = (UnitRecord)visible.get(GameThread.selectedIndex);
                        MapView.centerOn(selected.position.x, selected.position.y, false, 0);
                    }
                    else {
                        MapView.centerOn(Party.current().position.x, Party.current().position.y, false, 0);
                    }
                }
                result = status;
                break;
            }
            // Mode 8 is the recent-spell bar. Slots 0..recentSpellCount-1 hold spells, and two
            // more entries follow. Slot recentSpellCount+1 opens the full spell menu; slot
            // recentSpellCount falls through to setMode(0) and just closes the bar.
            case 8: {
                byte status = 0;
                switch (key) {
                    case Canvas.KEY_NUM4: {
                        // Left wraps from slot 0 to the last entry; with three recent spells, 0
                        // goes to 4.
                        if (--MapView.selectedSlot < 0) {
                            MapView.selectedSlot = (byte)(((CreatureData)GameThread.casterRecord.unit).recentSpellCount + 2 - 1);
                        }
                        break;
                    }
                    case Canvas.KEY_NUM5: {
                        final CreatureData caster = (CreatureData)GameThread.casterRecord.unit;
                        if (MapView.selectedSlot < caster.recentSpellCount) {
                            GameThread.selectedSpellId = caster.recentSpells[MapView.selectedSlot];
                            // spellInfo field 0 is the mana cost and field 4 the targeting kind.
                            // Kind 0 casts on the caster, 2 asks for a party member, and 1
                            // switches to mode 7 to pick a visible unit.
                            if (caster.mp >= SpriteData.spellInfo(GameThread.selectedSpellId, (byte)0)) {
                                switch (SpriteData.spellInfo(GameThread.selectedSpellId, (byte)4)) {
                                    case 0: {
                                        setMode(0);
                                        status = chooseCastTarget(true, messageSink);
                                        break;
                                    }
                                    case 1: {
                                        setMode(7);
                                        break;
                                    }
                                    case 2: {
                                        setMode(0);
                                        status = chooseCastTarget(false, messageSink);
                                        break;
                                    }
                                    default: {
                                        throw new RuntimeException("Error: " + SpriteData.spellInfo(GameThread.selectedSpellId, (byte)4));
                                    }
                                }
                                // After a successful choice, this break skips the setMode(0)
                                // below, so mode 7 stays set when it was chosen.
                                break;
                            }
                            // Too little mana shows a box and falls through to setMode(0), at no
                            // cost.
                            MessageBox.open(GameThread.gameCanvas, new Message("", new String[][] { { "", "You don't have enough Mana." } }), -1, -1);
                        }
                        else if (MapView.selectedSlot == caster.recentSpellCount + 1) {
                            status = castFromMenu(messageSink);
                            break;
                        }
                        setMode(0);
                        break;
                    }
                    case Canvas.KEY_NUM6: {
                        if (++MapView.selectedSlot >= ((CreatureData)GameThread.casterRecord.unit).recentSpellCount + 2) {
                            MapView.selectedSlot = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MapView.redrawView(false);
                result = status;
                break;
            }
            default: {
                throw new RuntimeException("Error: " + GameThread.gameMode);
            }
        }
        // In combat, the key's cost comes off the current member's action points before anything
        // queued is executed.
        if (GameThread.gamePhase == 2) {
            Party.current().spendAction(result);
        }
        // Everything queued by the mode branch is applied, shown and, where lasting, recorded.
        executeActions(messageSink);
        // lastKey is cleared and then compared with this key. Unless the canvas reports the same
        // key again in between, a move ends with a standing frame chosen by facing: 0 gives 37, 1
        // to 3 give 36, 4 gives 38 and 5 to 7 give 39.
        GameCanvas.setLastKey(-1);
        if (messageSink.indexOfType((byte)1) != -1 && GameCanvas.getLastKey() != key) {
            switch (Party.current().facing) {
                case 0: {
                    Party.current().frame = 37;
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    Party.current().frame = 36;
                    break;
                }
                case 4: {
                    Party.current().frame = 38;
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    Party.current().frame = 39;
                    break;
                }
                default: {
                    break;
                }
            }
            MapView.redrawView(false);
        }
        // A type-14 event ends the game through the ending sequence.
        if (handleSinkEvents(messageSink)) {
            return true;
        }
        // After a move, the step actions (kind 1) of the new cell run, and again after each
        // further move they queue. When a pass queues nothing, the sink is empty and the loop
        // ends.
        while (messageSink.indexOfType((byte)1) != -1) {
            messageSink.clear();
            runActionsAt(messageSink, Party.current().position.x, Party.current().position.y);
            if (messageSink.size > 0) {
                executeActions(messageSink);
                if (handleSinkEvents(messageSink)) {
                    return true;
                }
            }
        }
        boolean enemyTurn = false;
        if (GameThread.gamePhase == 2) {
            // A member's turn passes only when its action points reach 0; until then the same
            // member keeps acting.
            if (Party.current().movementLeft == 0) {
                sleep(300L);
                boolean anyActive = false;
                // Reset to the 127 marker before the search for a member with points left.
                GameThread.nextMemberIndex = 127;
                // The search starts at the current member's class index and wraps by countSlots;
                // with three slots and index 1 it checks 1, 2, 0. Members with status 1 count as
                // inactive.
                for (byte i = 0; i < Party.countSlots() && GameThread.nextMemberIndex == 127; ++i) {
                    final CreatureData member = Party.slot((i + CreatureData.classIndex(Party.current().classFlag)) % Party.countSlots());
                    if (member.status != 1) {
                        anyActive = true;
                        if (member.movementLeft > 0) {
                            GameThread.nextMemberIndex = CreatureData.classIndex(member.classFlag);
                        }
                    }
                }
                // With no active member left, the death message is shown and the session ends.
                if (!anyActive) {
                    MessageBox.open(GameThread.gameCanvas, new Message("", new String[][] { { "", "Lev died. <br> Be more careful the next time." } }), -1, -1);
                    return true;
                }
                // If nobody has points left, the NPCs act; otherwise the member found becomes
                // current.
                if (GameThread.nextMemberIndex == 127) {
                    enemyTurn = true;
                }
                else {
                    Party.currentSlot = GameThread.nextMemberIndex;
                }
            }
        }
        else if (result > 0) {
            enemyTurn = true;
        }
        if (enemyTurn) {
            GameThread.inMovement = true;
            messageSink.clear();
            // All NPCs of the current area are collected and handled from the end of the list.
            final ObjectList units = MapView.level.collectEntities(Party.current().position.areaX, Party.current().position.areaY, -1);
            for (int i = units.size - 1; i >= 0; --i) {
                final UnitRecord unitRecord = (UnitRecord)units.get(i);
                final Unit npc = (Unit)unitRecord.unit;
                npc.resetTurn();
                npc.endTurn();
                // position is a copy that tracks where the NPC stands, refreshed from the map
                // after every action.
                final Position position = new Position(unitRecord.position);
                boolean acted = false;
                boolean interrupted = false;
                while (npc.status != 1) {
                    // In combat the NPC keeps acting while it has action points; outside combat it
                    // acts at most once. Status 1 stops it before it starts.
                    if ((GameThread.gamePhase != 2 || npc.movementLeft <= 0) && (GameThread.gamePhase == 2 || acted)) {
                        break;
                    }
                    // tried collects the targets given up on, so nextTarget offers a different
                    // one.
                    final ObjectList tried = new ObjectList();
                    UnitRecord target = npc.nextTarget(position, tried);
                    // skip targets that are crowded by allies or cannot be reached
                    while (target != null) {
                        boolean reachable = true;
                        byte crowd = 0;
                        int cellX = target.position.x - 1;
                        // Counts faction-1 units other than this NPC in the 3x3 block around the
                        // target. The third one found makes the target crowded, and it is skipped.
                        for (int col = 0; col < 3 && reachable; ++col, ++cellX) {
                            int cellY = target.position.y - 1;
                            for (int row = 0; row < 3; ++row, ++cellY) {
                                final Combatant occupant = MapView.level.getObjectAt(cellX, cellY);
                                if (occupant != null && occupant != npc && occupant instanceof Unit && ((Unit)occupant).faction == 1 && ++crowd > 2) {
                                    reachable = false;
                                    break;
                                }
                            }
                        }
                        if (reachable) {
                            // With a null sink, only the boolean result of moveTowards is used
                            // here.
                            reachable = Unit.moveTowards(npc, npc.position.x, npc.position.y, target.position.x, target.position.y, null);
                        }
                        // The search stops at a reachable target, or once all but one target have
                        // been tried. The last target is then kept even if it cannot be reached.
                        if (reachable || tried.size >= npc.targets.size - 1) {
                            break;
                        }
                        tried.add(target.unit);
                        target = npc.nextTarget(position, tried);
                    }
                    if (target != null) {
                        // The destination is remembered, and a type-11 event records the NPC's
                        // index with the target's x and y.
                        npc.destination = target.position;
                        messageSink.add(new ChangeEvent((byte)11, new byte[] { 2, 11, 12 }, new Object[] { new Short(MapLoader.npcs.indexOf(npc)), new Short(target.position.x), new Short(target.position.y) }));
                        // Within one cell on both axes, the NPC strikes in melee at a cost of 10.
                        if (Math.abs(target.position.x - position.x) <= 1 && Math.abs(target.position.y - position.y) <= 1) {
                            MapView.animateMelee(Weapon.resolveAttack(npc, target.unit, messageSink, (byte)3, 1), position.x, position.y, target.position.x, target.position.y);
                            npc.spendAction((byte)10);
                        }
                        else if (npc.equipment[4] != null && npc.equipment[4].kind == 2) {
                            final Weapon weapon = npc.equipment[4];
                            UnitRecord best = null;
                            int bestValue = Integer.MIN_VALUE;
                            int bestDistance = Integer.MAX_VALUE;
                            for (int j = 0; j < npc.targets.size; ++j) {
                                final UnitRecord candidate = (UnitRecord)npc.targets.get(j);
                                final int dx = Math.abs(position.x - candidate.position.x);
                                final int dy = Math.abs(position.y - candidate.position.y);
                                // Euclidean distance rounded up: dx 3 and dy 4 give 5, and a
                                // diagonal neighbour with dx 1, dy 1 gives ceil(1.41) = 2.
                                final int distance = (int)Math.ceil(Math.sqrt(dx * dx + dy * dy));
                                final int value = weapon.getRangeModifier(distance) - candidate.unit.getArmour();
                                if (value >= bestValue && Unit.moveTowards(npc, npc.position.x, npc.position.y, candidate.position.x, candidate.position.y, null)) {
                                    bestValue = value;
                                    best = candidate;
                                    bestDistance = distance;
                                }
                            }
                            // Beyond farRange the NPC closes in. Between midRange and farRange it
                            // shoots on a d10 roll of 1..6 (60%) and otherwise moves. Within
                            // midRange, roll stays -1, so it always shoots.
                            if (bestDistance > weapon.farRange) {
                                // A step towards the target costs 1. A failed move costs 11, so
                                // the NPC's points still run down and the loop ends.
                                if (Unit.moveTowards(npc, position.x, position.y, best.position.x, best.position.y, messageSink)) {
                                    npc.spendAction((byte)1);
                                }
                                else {
                                    npc.spendAction((byte)11);
                                }
                            }
                            else {
                                byte roll = -1;
                                if (bestDistance > weapon.midRange) {
                                    roll = rollDice(1, 10);
                                }
                                if (roll <= 6) {
                                    // A shot costs 11. The view follows the shooter, then the
                                    // target, then returns to the shooter.
                                    final int outcome = Weapon.resolveAttack(npc, best.unit, messageSink, (byte)4, bestDistance);
                                    if (MapView.centerOn(position.x, position.y, true, 0)) {
                                        MapView.drawBeam(weapon.beamType, position.x, position.y, best.position.x, best.position.y);
                                    }
                                    MapView.centerOn(best.position.x, best.position.y, true, 0);
                                    MapView.animateRanged(outcome, weapon.beamType, position.x, position.y, best.position.x, best.position.y);
                                    MapView.centerOn(position.x, position.y, true, 0);
                                    npc.spendAction((byte)11);
                                }
                                else if (Unit.moveTowards(npc, position.x, position.y, best.position.x, best.position.y, messageSink)) {
                                    npc.spendAction((byte)1);
                                }
                                else {
                                    npc.spendAction((byte)11);
                                }
                            }
                        }
                        else if (npc.mode == 0 || npc.mode == 2 || npc.mode == 3) {
                            if (Unit.moveTowards(npc, position.x, position.y, target.position.x, target.position.y, messageSink)) {
                                npc.spendAction((byte)1);
                            }
                            else {
                                npc.destination = null;
                                messageSink.add(new ChangeEvent((byte)12, new byte[] { 2 }, new Object[] { new Short(MapLoader.npcs.indexOf(npc)) }));
                                npc.wander(position, messageSink);
                            }
                        }
                        else {
                            npc.wander(position, messageSink);
                        }
                    }
                    else if (npc.destination != null) {
                        // At its remembered destination the NPC forgets it, records that with a
                        // type-12 event and heads for its waypoint. Modes other than 0 and 3
                        // wander instead of following the destination.
                        if (npc.destination.equals(position)) {
                            npc.destination = null;
                            messageSink.add(new ChangeEvent((byte)12, new byte[] { 2 }, new Object[] { new Short(MapLoader.npcs.indexOf(npc)) }));
                            Unit.moveTowards(npc, position.x, position.y, npc.getWaypoint()[0], npc.getWaypoint()[1], messageSink);
                        }
                        else if (npc.mode != 0 && npc.mode != 3) {
                            npc.wander(position, messageSink);
                        }
                        else if (Unit.moveTowards(npc, position.x, position.y, npc.destination.x, npc.destination.y, messageSink)) {
                            npc.spendAction((byte)1);
                        }
                        else {
                            npc.destination = null;
                            messageSink.add(new ChangeEvent((byte)12, new byte[] { 2 }, new Object[] { new Short(MapLoader.npcs.indexOf(npc)) }));
                            npc.wander(position, messageSink);
                        }
                    }
                    else {
                        npc.wander(position, messageSink);
                    }
                    // The party is checked after every NPC action, so a death ends the session in
                    // the middle of the round.
                    if (!Party.isAlive()) {
                        MessageBox.open(GameThread.gameCanvas, new Message("", new String[][] { { "", "Lev died. <br> Be more careful the next time." } }), -1, -1);
                        return true;
                    }
                    if (messageSink.size > 0) {
                        executeActions(messageSink);
                        // A type-5 event among this action's results marks the NPC for a standing
                        // frame once its actions are done.
                        interrupted = messageSink.indexOfType((byte)5) != -1;
                        messageSink.clear();
                    }
                    final short[] location = MapView.level.findObjectPosition(npc);
                    position.x = location[0];
                    position.y = location[1];
                    acted = true;
                }
                // Same frame choice by facing as for the hero: 0 gives 37, 1 to 3 give 36, 4 gives
                // 38 and 5 to 7 give 39.
                if (interrupted) {
                    switch (npc.facing) {
                        case 0: {
                            npc.frame = 37;
                            break;
                        }
                        case 1:
                        case 2:
                        case 3: {
                            npc.frame = 36;
                            break;
                        }
                        case 4: {
                            npc.frame = 38;
                            break;
                        }
                        case 5:
                        case 6:
                        case 7: {
                            npc.frame = 39;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    MapView.redrawView(false);
                }
            }
            // Each party slot up to countSlots ends its turn after the NPCs have acted.
            for (int i = 0; i < Party.countSlots(); ++i) {
                Party.slot(i).endTurn();
            }
            if (!Party.isAlive()) {
                MessageBox.open(GameThread.gameCanvas, new Message("", new String[][] { { "", "Lev died. <br> Be more careful the next time." } }), -1, -1);
                return true;
            }
            if (GameThread.gamePhase == 2) {
                // Only in combat: fresh action points for the party and one round fewer in
                // turnsLeft.
                advanceTurns();
            }
            // The level's own events run once per NPC round, with -1, -1 as coordinates, and their
            // results are applied together.
            if (MapView.level.events != null && MapView.level.events.length != 0) {
                messageSink.clear();
                final Event[] actions = (MapView.level.events != null) ? MapView.level.events : new Event[0];
                for (int i = 0; i < actions.length; ++i) {
                    actions[i].execute(messageSink, -1, -1);
                }
                executeActions(messageSink);
            }
            GameThread.inMovement = false;
        }
        // In walking mode the hero layer is updated and the view follows the current member.
        if (GameThread.gameMode == 0) {
            MapView.updateHeroLayer();
            MapView.centerOn(Party.current().position.x, Party.current().position.y, false, 0);
        }
        GameCanvas.setLastKey(-1);
        // result is -1 only after the Main menu choice, so this ends the session just for that.
        return result == -1;
    }
    
    private static boolean handleSinkEvents(final MessageSink messageSink) throws Exception, IOException {
        if (messageSink.indexOfType((byte)14) != -1) {
            playMusic();
            GameThread.gameCanvas.getBufferGraphics().setColor(0);
            GameThread.gameCanvas.getBufferGraphics().fillRect(0, 0, GameThread.gameCanvas.getWidth(), GameThread.gameCanvas.getHeight());
            GameThread.gameCanvas.repaint();
            GameThread.gameCanvas.serviceRepaints();
            sleep(500L);
            if (GameStrings.getString(GameThread.episode.epilogId) != null && GameStrings.getString(GameThread.episode.epilogId).length() > 0) {
                MessageBox.open(GameThread.gameCanvas, new Message("Epilogue", new String[][] { { "", GameStrings.getString(GameThread.episode.epilogId) } }), -1, -1);
            }
            sleep(500L);
            GameThread.gameCanvas.getBufferGraphics().setColor(0);
            GameThread.gameCanvas.getBufferGraphics().fillRect(0, 0, GameThread.gameCanvas.getWidth(), GameThread.gameCanvas.getHeight());
            GameThread.gameCanvas.repaint();
            GameThread.gameCanvas.serviceRepaints();
            final Adventure adventure = GameThread.episode;
            // Cached images are dropped before the credit line images are built.
            MapView.clearCache((byte)0);
            final Image[] lineImages = new Image[adventure.creditIds.length];
            final int[] lineOffsets = new int[adventure.creditIds.length];
            // Each credit line is rendered once into its own image. lineOffsets[n] is its start,
            // 25 below the line before, or 50 when the line starts with '+', which is then cut
            // off. For example, "A", "+B", "C" get 25, 75 and 100. A '+' on the first line is kept
            // and drawn.
            for (short n = 0; n < adventure.creditIds.length; ++n) {
                // Every credit string must be non-empty, because its first character is taken
                // below.
                String line = GameStrings.getString(adventure.creditIds[n]);
                // a leading '+' adds extra space before the line
                if (line.substring(0, 1).equals("+") && n > 0) {
                    if (n - 1 >= 0) {
                        lineOffsets[n] = lineOffsets[n - 1] + 50;
                    }
                    else {
                        lineOffsets[n] = 50;
                    }
                    line = line.substring(1);
                }
                else if (n - 1 >= 0) {
                    lineOffsets[n] = lineOffsets[n - 1] + 25;
                }
                else {
                    lineOffsets[n] = 25;
                }
                // The image is two pixels taller than the text and is filled black before the text
                // is drawn.
                lineImages[n] = Image.createImage(TextRenderer.width(line, false, true), TextRenderer.height(false, true) + 2);
                final Graphics graphics = lineImages[n].getGraphics();
                graphics.setColor(0);
                graphics.fillRect(0, 0, lineImages[n].getWidth(), lineImages[n].getHeight());
                TextRenderer.draw(line, false, true, (byte)1, lineImages[n].getGraphics(), 0, 0);
            }
            int lastLine = 0;
            int scrolled = 0;
            // Scrolling runs one pixel per frame until the last line has moved a full screen
            // height past its offset.
            final int scrollEnd = lineOffsets[lineOffsets.length - 1] + MapView.canvas.getHeight();
            while (scrolled < scrollEnd) {
                final long frameStart = System.currentTimeMillis();
                for (int j = 0; j <= lastLine; ++j) {
                    // Line j is drawn at height - scrolled + offset. For example, height 200,
                    // scrolled 50 and offset 75 give y 225, still below the screen. The last line
                    // stops at one third of the height and stays there.
                    int lineY = MapView.canvas.getHeight() - scrolled + lineOffsets[j];
                    if (j == lineImages.length - 1 && lineY < MapView.canvas.getHeight() / 3) {
                        lineY = MapView.canvas.getHeight() / 3;
                    }
                    MapView.canvas.getBufferGraphics().drawImage(lineImages[j], 0, lineY, Graphics.TOP | Graphics.LEFT);
                }
                MapView.canvas.repaint();
                MapView.canvas.serviceRepaints();
                ++scrolled;
                // Lines join the drawn set one at a time, as scrolled reaches each offset.
                if (lastLine < lineImages.length - 1 && scrolled >= lineOffsets[lastLine]) {
                    ++lastLine;
                }
                // Each frame aims at 30 ms and sleeps only when it is more than 5 ms early. A 10
                // ms frame gives -20 and sleeps 20 ms.
                final long overrun = System.currentTimeMillis() - frameStart - 30L;
                if (overrun < -5L) {
                    sleep(-overrun);
                }
            }
            sleep(500L);
            final Image logo = MapView.loadImage("/" + GameThread.LOGO.toFileName());
            final String copyright = "(c) 2006 by R. Holloway";
            MapView.canvas.getBufferGraphics().drawImage(logo, MapView.canvas.getWidth() - logo.getWidth() >> 1, MapView.canvas.getHeight() / 3 + TextRenderer.height(false, true) + 5, Graphics.TOP | Graphics.LEFT);
            TextRenderer.draw(copyright, false, true, (byte)0, MapView.canvas.getBufferGraphics(), MapView.canvas.getWidth() - TextRenderer.width(copyright, false, true) >> 1, MapView.canvas.getHeight() - TextRenderer.height(false, true));
            MapView.canvas.repaint();
            MapView.canvas.serviceRepaints();
            sleep(7500L);
            MapView.canvas.getBufferGraphics().setColor(0, 0, 0);
            MapView.canvas.getBufferGraphics().fillRect(0, 0, MapView.canvas.getWidth(), MapView.canvas.getHeight());
            MapView.canvas.repaint();
            MapView.canvas.serviceRepaints();
            // The view is released before true sends the session back to the main menu.
            MapView.dispose();
            return true;
        }
        return false;
    }
    
    /**
     * Casts the selected spell on the caster (self) or on a party member chosen from those in
     * sight of casterRecord, plays the spell effect over the target and calls castSpell. Cancel
     * returns 0 at no cost and sets mode 0; otherwise it returns 4.
     */
    private static final byte chooseCastTarget(final boolean self, final MessageSink messageSink) throws Exception {
        CreatureData target = null;
        if (!self) {
            final ObjectList activeSlots = Party.activeSlots();
            final ObjectList inReach = new ObjectList(3, 1);
            for (int i = 0; i < activeSlots.size; ++i) {
                final CreatureData member = (CreatureData)activeSlots.get(i);
                if (Unit.inSight(GameThread.casterRecord.position.x, GameThread.casterRecord.position.y, member.position.x, member.position.y)) {
                    inReach.add(member);
                }
            }
            final String[] names = new String[inReach.size + 1];
            for (int j = 0; j < inReach.size; ++j) {
                names[j] = ((CreatureData)inReach.get(j)).name;
            }
            names[names.length - 1] = "Cancel";
            final String choice;
            if ((choice = ChoiceMenu.showChoice(GameThread.gameCanvas, "Select target", names)) == "Cancel") {
                setMode(0);
                return 0;
            }
            MapView.redrawView(false);
            // The first active member whose name matches is taken, so members with the same name
            // resolve to the earliest one.
            for (int k = 0; k < activeSlots.size && target == null; ++k) {
                if (choice.equals(((CreatureData)activeSlots.get(k)).name)) {
                    target = (CreatureData)activeSlots.get(k);
                }
            }
        }
        else {
            target = (CreatureData)GameThread.casterRecord.unit;
        }
        MapView.centerOn(target.position.x, target.position.y, true, 0);
        int effectX;
        int effectY;
        int effectWidth;
        int effectHeight;
        // While united, the effect plays over a fixed 12 by 11 box at x = class index * 12 on the
        // top row; class index 2 gives x 24. While divided, it covers the target's sprite on
        // screen.
        if (GameThread.partyMode == 0) {
            effectX = CreatureData.classIndex(target.classFlag) * 12;
            effectY = 0;
            effectWidth = 12;
            effectHeight = 11;
        }
        else {
            final Image image = MapView.getImage(target.getSpriteKey());
            effectX = MapView.toScreenX(target.position.x);
            effectY = MapView.toScreenY(target.position.y);
            effectWidth = image.getWidth();
            effectHeight = image.getHeight();
        }
        MapView.animateSpell(effectX, effectY, effectWidth, effectHeight, SpriteData.spellInfo(GameThread.selectedSpellId, (byte)3));
        MapView.redrawView(false);
        // United members share the caster's cell, so the caster's position is used; divided, the
        // target's own position is used.
        if (GameThread.partyMode == 0) {
            castSpell(new UnitRecord(target, GameThread.casterRecord.position), messageSink);
        }
        else {
            castSpell(new UnitRecord(target, target.position), messageSink);
        }
        MapView.redrawView(true);
        return 4;
    }
    
    /**
     * Applies selectedSpellId from casterRecord to target, takes the mana cost from spellInfo(spell,
     * 0), and clears the selection. Susceptibility 0 skips a spell, 1 halves it, and other values
     * apply it in full.
     */
    private static final byte castSpell(final UnitRecord target, final MessageSink messageSink) throws Exception {
        final byte spell = GameThread.selectedSpellId;
        final UnitRecord casterRecord = GameThread.casterRecord;
        int outcome = 0;
        final CreatureData caster = (CreatureData)casterRecord.unit;
        // move the spell to the front of the caster's recent spells
        int found = -1;
        for (int i = caster.recentSpells.length - 1; i >= 0 && found == -1; --i) {
            if (spell == caster.recentSpells[i]) {
                found = i;
            }
        }
        int last;
        if (found != -1) {
            last = found;
        }
        else {
            last = caster.recentSpells.length - 1;
            if (caster.recentSpellCount < caster.recentSpells.length) {
                ++caster.recentSpellCount;
            }
        }
        for (int j = last; j > 0; --j) {
            caster.recentSpells[j] = caster.recentSpells[j - 1];
        }
        caster.recentSpells[0] = spell;
        // Each spell id has its own case. An id without one throws after the recent list has
        // changed but before any mana is taken.
        switch (spell) {
            case 0: {
                // The bonus comes from the average of maxPerception and intelligenceScore. The
                // spell hits when the target's defense, lowered by the bonus, plus a d20 is at
                // most 20. Damage is d6 + 3 + bonus - armour, halved for susceptibility 1, and an
                // effect of the same id follows with 5, or 5 / 2 = 2 when halved, as its second
                // argument.
                final byte bonus = CreatureData.bonus(caster.maxPerception + caster.intelligenceScore >> 1);
                if (target.unit.getDefense((byte)1, -bonus) + rollDice(1, 20) <= 20) {
                    int divisor = 1;
                    final int susceptibility = target.unit.susceptibility((byte)78);
                    if (susceptibility != 0) {
                        if (susceptibility == 1) {
                            divisor = 2;
                        }
                        final int damage = (rollDice(1, 6) + 3 + bonus - target.unit.getArmour()) / divisor;
                        if (damage > 0) {
                            SpriteData.damage(target.unit, damage, messageSink);
                            outcome = Weapon.pack((byte)1, damage, (byte)1);
                        }
                        SpriteData.apply(SpriteData.create(spell, 5 / divisor, -1), target.unit, messageSink);
                    }
                }
                break;
            }
            case 1: {
                // Half the perception bonus widens the radius to 2 plus that bonus when it is
                // positive; bonus 2 gives radius 3 and a 7 by 7 square. Every susceptible
                // faction-1 unit in the square gets strength d3 + bonus - distance, halved for
                // susceptibility 1. A strength of 0 or less does nothing.
                final int bonus = CreatureData.bonus(caster.maxPerception) >> 1;
                final int radius = 2 + ((bonus > 0) ? bonus : 0);
                int x = target.position.x - radius;
                for (int col = 0; col < (radius << 1) + 1; ++col) {
                    int y = target.position.y - radius;
                    for (int row = 0; row < (radius << 1) + 1; ++row) {
                        final Combatant occupant = MapView.level.getObjectAt(x, y);
                        int susceptibility;
                        if (occupant != null && occupant instanceof Unit && ((Unit)occupant).faction == 1 && (susceptibility = occupant.susceptibility((byte)78)) != 0) {
                            int divisor;
                            if (susceptibility == 1) {
                                divisor = 2;
                            }
                            else {
                                divisor = 1;
                            }
                            final int distance = Unit.distance(target.position.x, target.position.y, x, y);
                            final int strength = (rollDice(1, 3) + bonus - distance) / divisor;
                            if (strength > 0) {
                                SpriteData.apply(SpriteData.create(spell, strength, -1), occupant, messageSink);
                            }
                        }
                        ++y;
                    }
                    ++x;
                }
                break;
            }
            case 2:
            case 9:
            case 36: {
                // Spells 2, 9 and 36 pack their values into fields 3 bits apart, at bits 0, 3, 6,
                // 9 and 12, so each value must stay below 8. Spell 2 with bonus 1 sets bits9 = 3,
                // which gives 3 << 9 = 1536. Negative bonuses count as 0.
                int bits0 = 0;
                int bits3 = 0;
                int bits6 = 0;
                int bits9 = 0;
                int bits12 = 0;
                switch (spell) {
                    case 2: {
                        byte bonus = CreatureData.bonus(caster.intelligenceScore);
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        bits9 = 2 + bonus;
                        break;
                    }
                    case 9: {
                        int bonus = CreatureData.bonus(caster.intelligenceScore) >> 1;
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        bits12 = 1 + bonus;
                        break;
                    }
                    case 36: {
                        int bonus = CreatureData.bonus(caster.intelligenceScore) >> 1;
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        bits0 = 2 + bonus;
                        bits3 = bonus;
                        bits6 = 2 + bonus;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                target.unit.addEffect(SpriteData.create(spell, 25, bits0 | bits3 << 3 | bits6 << 6 | bits9 << 9 | bits12 << 12));
                break;
            }
            case 3:
            case 41: {
                // Spells 3 and 41 use a low and a high 4-bit field. With bonus 2, spell 3 gives 5,
                // and spell 41 the same 5 shifted up by 4, which is 80.
                int low = 0;
                int high = 0;
                switch (spell) {
                    case 3: {
                        byte bonus = CreatureData.bonus(caster.intelligenceScore);
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        low = 3 + bonus;
                        break;
                    }
                    case 41: {
                        byte bonus = CreatureData.bonus(caster.intelligenceScore);
                        if (bonus < 0) {
                            bonus = 0;
                        }
                        high = 3 + bonus;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                target.unit.addEffect(SpriteData.create(spell, 50, low | high << 4));
                break;
            }
            case 4: {
                // Shifts bind more loosely than +, so this is ((intelligence >> 1) +
                // maxPerception) >> 1. Intelligence 14 and perception 12 give bonus(9).
                byte bonus = CreatureData.bonus((caster.intelligenceScore >> 1) + caster.maxPerception >> 1);
                if (bonus < 0) {
                    bonus = 0;
                }
                target.unit.addEffect(SpriteData.create(spell, 5, bonus));
                break;
            }
            case 5: {
                // The shift applies after the addition: 0x820 | ((2 + bonus / 2) << 12), so bonus
                // 2 gives 0x820 | 0x3000 = 0x3820. This spell goes through SpriteData.apply with
                // the sink rather than addEffect.
                SpriteData.apply(SpriteData.create(spell, 25, 0x820 | 2 + (CreatureData.bonus(caster.intelligenceScore) >> 1) << 12), target.unit, messageSink);
                break;
            }
            case 6: {
                // The second argument is 10 plus twice the bonus, narrowed to a byte. Bonus 3
                // gives 16, and bonus -2 gives 6.
                target.unit.addEffect(SpriteData.create(spell, (byte)(10 + (CreatureData.bonus(caster.intelligenceScore) << 1)), 0));
                break;
            }
            case 7: {
                final Combatant healed = target.unit;
                // Heals 10 plus twice a non-negative bonus, capped at effectiveMaxHp. For example,
                // hp 15, bonus 1 and maximum 30 give 27.
                int extra = CreatureData.bonus(caster.intelligenceScore) << 1;
                if (extra < 0) {
                    extra = 0;
                }
                int hitPoints = healed.hp + 10 + extra;
                if (hitPoints > healed.effectiveMaxHp) {
                    hitPoints = healed.effectiveMaxHp;
                }
                target.unit.setHp(hitPoints);
                break;
            }
            case 8: {
                int bonus = CreatureData.bonus(caster.intelligenceScore) >> 1;
                if (bonus < 0) {
                    bonus = 0;
                }
                // The 8 sets bit 3, and 1 + bonus fills the low bits. Bonus 1 gives 2 | 8 = 10;
                // from bonus 7 on, the two overlap.
                target.unit.addEffect(SpriteData.create((byte)8, 25, (1 + bonus) | 8));
                break;
            }
            case 10: {
                // Spell 10 rolls 3d6 plus a non-negative bonus taken from twice the intelligence
                // score, halved for susceptibility 1. When it deals damage, it may also apply kind
                // 0 (40%), kind 18 (20%) and kind 1 when (d4 - 1) / divisor is positive. A halved
                // stun therefore needs a roll of 3 or 4.
                int divisor = 1;
                final int susceptibility = target.unit.susceptibility((byte)77);
                if (susceptibility != 0) {
                    if (susceptibility == 1) {
                        divisor = 2;
                    }
                    byte bonus = CreatureData.bonus(caster.intelligenceScore << 1);
                    if (bonus < 0) {
                        bonus = 0;
                    }
                    final int damage = (rollDice(3, 6) + bonus) / divisor;
                    if (damage > 0) {
                        SpriteData.damage(target.unit, damage, messageSink);
                        outcome = Weapon.pack((byte)1, damage, (byte)1);
                        if (rollDice(1, 100) <= 40) {
                            SpriteData.apply(SpriteData.create((byte)0, 5 / divisor, 0), target.unit, messageSink);
                        }
                        if (rollDice(1, 100) <= 20) {
                            SpriteData.apply(SpriteData.create((byte)18, 25, 2 / divisor), target.unit, messageSink);
                        }
                        final int stun = (rollDice(1, 4) - 1) / divisor;
                        if (stun > 0) {
                            SpriteData.apply(SpriteData.create((byte)1, stun, -1), target.unit, messageSink);
                        }
                    }
                }
                break;
            }
            case 11: {
                int divisor = 1;
                final int susceptibility = target.unit.susceptibility((byte)82);
                if (susceptibility == 0) {
                    // An immune target gets only the outcome pack(6, 0, 3) for the animation. A
                    // roll whose damage comes out 0 or less gets the same outcome, since the bonus
                    // here is not clamped.
                    outcome = Weapon.pack((byte)6, 0, (byte)3);
                    break;
                }
                if (susceptibility == 1) {
                    divisor = 2;
                }
                final byte bonus = CreatureData.bonus(caster.intelligenceScore);
                final int damage = (rollDice(2, 8) + 2 + bonus) / divisor;
                if (damage > 0) {
                    SpriteData.damage(target.unit, damage, messageSink);
                    outcome = Weapon.pack((byte)1, damage, (byte)1);
                    break;
                }
                outcome = Weapon.pack((byte)6, 0, (byte)3);
                break;
            }
            case 12: {
                int divisor = 1;
                final int susceptibility = target.unit.susceptibility((byte)82);
                if (susceptibility != 0) {
                    if (susceptibility == 1) {
                        divisor = 2;
                    }
                    byte bonus = CreatureData.bonus(caster.intelligenceScore);
                    if (bonus < 0) {
                        bonus = 0;
                    }
                    // Two values share one int: (2 + bonus / 2) / divisor in the low bits and (4 +
                    // bonus) / divisor from bit 6. Bonus 2 with divisor 1 gives 3 | 6 << 6 = 387.
                    SpriteData.apply(SpriteData.create(spell, 25, (2 + (bonus >> 1)) / divisor | (4 + bonus) / divisor << 6), target.unit, messageSink);
                }
                break;
            }
            case 13: {
                // Sleep: the enemy loses its turns for a while, as effect 1 does.
                int divisor = 1;
                final int susceptibility = target.unit.susceptibility((byte)76);
                if (susceptibility != 0) {
                    if (susceptibility == 1) {
                        divisor = 2;
                    }
                    byte bonus = CreatureData.bonus(caster.intelligenceScore);
                    if (bonus < 0) {
                        bonus = 0;
                    }
                    // Strength is 2 plus a non-negative bonus. Halving 3 still gives 1, so a
                    // halved cast with bonus 1 applies kind 1.
                    final int strength = (2 + bonus) / divisor;
                    if (strength > 0) {
                        SpriteData.apply(SpriteData.create((byte)1, strength, -1), target.unit, messageSink);
                    }
                }
                break;
            }
            case 14: {
                int divisor = 1;
                final int susceptibility = target.unit.susceptibility((byte)76);
                if (susceptibility != 0) {
                    if (susceptibility == 1) {
                        divisor = 2;
                    }
                    // the caster pays with own hit points
                    final int cost = rollDice(1, 6) + 2;
                    outcome = Weapon.pack((byte)1, cost, (byte)1);
                    MapView.centerOn(casterRecord.position.x, casterRecord.position.y, true, 0);
                    MapView.showFloatingText(outcome, casterRecord.position.x, casterRecord.position.y, true);
                    casterRecord.unit.setHp(casterRecord.unit.hp - cost);
                    final byte bonus = CreatureData.bonus(caster.intelligenceScore << 1);
                    final int damage = (rollDice(4, 4) + bonus) / divisor;
                    if (damage > 0) {
                        SpriteData.damage(target.unit, damage, messageSink);
                        MapView.centerOn(target.position.x, target.position.y, true, 0);
                        outcome = Weapon.pack((byte)1, damage, (byte)1);
                    }
                }
                break;
            }
            case 16: {
                target.unit.addEffect(SpriteData.create(spell, (byte)(10 + (CreatureData.bonus(caster.intelligenceScore) << 1)), 0));
                break;
            }
            case 17: {
                // The comrade finds a weakness: effect 17 adds the target's armour to its hits with
                // a chance of value percent.
                target.unit.addEffect(SpriteData.create(spell, 25, 30 + CreatureData.bonus(caster.intelligenceScore) * 10));
                break;
            }
            case 18:
            case 38:
            case 40: {
                byte bonus;
                int strength;
                switch (spell) {
                    case 18: {
                        bonus = CreatureData.bonus(caster.intelligenceScore >> 1);
                        strength = 3;
                        break;
                    }
                    case 38: {
                        bonus = CreatureData.bonus(caster.intelligenceScore);
                        strength = 1;
                        break;
                    }
                    case 40: {
                        bonus = CreatureData.bonus(caster.intelligenceScore);
                        strength = 3;
                        break;
                    }
                    default: {
                        bonus = 0;
                        strength = 0;
                        break;
                    }
                }
                // Only a positive bonus raises the base strength; spell 40 with bonus 2 gives 5.
                // The outcome packs kind 7 with that strength for the animation.
                if (bonus > 0) {
                    strength += bonus;
                }
                SpriteData.apply(SpriteData.create(spell, 25, strength), target.unit, messageSink);
                outcome = Weapon.pack((byte)7, strength, (byte)1);
                break;
            }
            case 20: {
                int divisor = 1;
                final int susceptibility = target.unit.susceptibility((byte)83);
                if (susceptibility != 0) {
                    if (susceptibility == 1) {
                        divisor = 2;
                    }
                    final byte bonus = CreatureData.bonus(caster.intelligenceScore >> 1);
                    // The second argument is 4 + bonus, and the strength is 4 + bonus / 2, halved
                    // for susceptibility 1. The outcome pack(5, 0, 2) is set even when the
                    // strength came out 0.
                    final int duration = 4 + bonus;
                    final int strength = (4 + (bonus >> 1)) / divisor;
                    if (strength > 0) {
                        SpriteData.apply(SpriteData.create((byte)20, duration, strength), target.unit, messageSink);
                    }
                    outcome = Weapon.pack((byte)5, 0, (byte)2);
                }
                break;
            }
            case 21: {
                int divisor = 1;
                final int susceptibility = target.unit.susceptibility((byte)76);
                if (susceptibility != 0) {
                    if (susceptibility == 1) {
                        divisor = 2;
                    }
                    // The short cast covers only bonus / 2, and the divisor then goes into bit 8
                    // and up. Bonus 3 with divisor 2 gives 1 | 512 = 513.
                    SpriteData.apply(SpriteData.create(spell, 25, (short)(CreatureData.bonus(caster.intelligenceScore) >> 1) | divisor << 8), target.unit, messageSink);
                }
                break;
            }
            case 22: {
                int divisor = 1;
                final int susceptibility = target.unit.susceptibility((byte)82);
                if (susceptibility != 0) {
                    if (susceptibility == 1) {
                        divisor = 2;
                    }
                    final int half = CreatureData.bonus(caster.intelligenceScore) >> 1;
                    final int value = (2 + ((half > 0) ? half : 0)) / divisor;
                    // The same value fills four 3-bit fields, so value 3 gives 3 | 24 | 192 | 1536
                    // = 1755.
                    SpriteData.apply(SpriteData.create(spell, 25, (short)(value | value << 3 | value << 6 | value << 9)), target.unit, messageSink);
                }
                break;
            }
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30: {
                // Spells 23 to 26 and 28 to 30 add an effect with value 6 + bonus. The bonus is
                // not clamped here.
                target.unit.addEffect(SpriteData.create(spell, 25, 6 + CreatureData.bonus(caster.intelligenceScore)));
                break;
            }
            case 33: {
                int bonus = CreatureData.bonus(caster.intelligenceScore) >> 1;
                if (bonus < 0) {
                    bonus = 0;
                }
                // Bit 9 (0x200) is set next to 2 + bonus in the low bits, so bonus 1 gives 0x203.
                target.unit.addEffect(SpriteData.create((byte)33, 25, (2 + bonus) | 0x200));
                break;
            }
            case 34:
            case 35: {
                // The second argument grows by 8 per bonus point: bonus 1 gives 83, and bonus -1
                // gives 67.
                target.unit.addEffect(SpriteData.create(spell, 75 + (CreatureData.bonus(caster.intelligenceScore) << 3), 6));
                break;
            }
            case 37: {
                int divisor = 1;
                final int susceptibility = target.unit.susceptibility((byte)77);
                if (susceptibility != 0) {
                    if (susceptibility == 1) {
                        divisor = 2;
                    }
                    byte bonus = CreatureData.bonus(caster.intelligenceScore);
                    if (bonus < 0) {
                        bonus = 0;
                    }
                    // Strength 1 + bonus, halved for susceptibility 1, becomes the second argument
                    // with value 0. Bonus 0 halved gives 0, and then nothing is applied.
                    final int strength = (1 + bonus) / divisor;
                    if (strength > 0) {
                        SpriteData.apply(SpriteData.create(spell, strength, 0), target.unit, messageSink);
                    }
                }
                break;
            }
            case 39: {
                int divisor = 1;
                final int susceptibility = target.unit.susceptibility((byte)77);
                if (susceptibility != 0) {
                    if (susceptibility == 1) {
                        divisor = 2;
                    }
                    // Three times a non-negative bonus is added to 2d4, and the sum is halved for
                    // susceptibility 1. Bonus 2 with a roll of 5 gives 11, or 5 when halved.
                    int bonus = CreatureData.bonus(caster.intelligenceScore) * 3;
                    if (bonus < 0) {
                        bonus = 0;
                    }
                    final int damage = (rollDice(2, 4) + bonus) / divisor;
                    if (damage > 0) {
                        SpriteData.damage(target.unit, damage, messageSink);
                        outcome = Weapon.pack((byte)1, damage, (byte)1);
                    }
                }
                break;
            }
            default: {
                throw new RuntimeException("Error: " + spell);
            }
        }
        // The mana cost is taken after the effect, including when the target turned out to be
        // immune.
        casterRecord.unit.setMp(casterRecord.unit.mp - SpriteData.spellInfo(spell, (byte)0));
        // A spellInfo field 2 of 0 marks a projectile spell. This branch casts target.unit to
        // Unit, so it needs an NPC target, tags that NPC with effect 42 through a type-16 event,
        // runs the ranged animation with field 3 as its beam kind, and pauses 300 ms. Other spells
        // on an NPC play the spell effect over its sprite.
        if (SpriteData.spellInfo(GameThread.selectedSpellId, (byte)2) == 0) {
            final Unit npc = (Unit)target.unit;
            final SpriteData effect = SpriteData.create((byte)42, 5, 48);
            messageSink.add(new ChangeEvent((byte)16, new byte[] { 19, 17, 20, 18, 2 }, new Object[] { new Short(effect.kind), new Short(effect.slot), new Short(effect.turnsLeft), new Short(effect.value), new Short(MapLoader.npcs.indexOf(npc)) }));
            MapView.animateRanged(outcome, SpriteData.spellInfo(GameThread.selectedSpellId, (byte)3), GameThread.casterRecord.position.x, GameThread.casterRecord.position.y, target.position.x, target.position.y);
            sleep(300L);
        }
        else if (target.unit instanceof Unit) {
            final Image image = MapView.getImage(target.unit.getSpriteKey());
            MapView.animateSpell(MapView.toScreenX(target.position.x), MapView.toScreenY(target.position.y), image.getWidth(), image.getHeight(), SpriteData.spellInfo(GameThread.selectedSpellId, (byte)3));
        }
        // The view returns to the caster, and all selection state is cleared, so one selection
        // serves exactly one castSpell call. A spell costs 4.
        MapView.centerOn(GameThread.casterRecord.position.x, GameThread.casterRecord.position.y, false, 0);
        GameThread.selectedIndex = -1;
        GameThread.selectedSpellId = -1;
        GameThread.casterRecord = null;
        return 4;
    }
    
    /**
     * Applies a sink's events to the current map and shows them. If there were any, it reruns
     * refreshGameState and stores each lasting event in MapView.mapEvents under the current map
     * key or "Global". Then a type-19 event saves the game and a type-20 event writes a victory
     * record.
     */
    public static final void executeActions(final MessageSink messageSink) throws Exception {
        TileMap.applyEvents(messageSink, MapView.level, false);
        MapView.showEvents(messageSink, true);
        if (messageSink.size > 0) {
            refreshGameState();
            for (int i = 0; i < messageSink.size; ++i) {
                final ChangeEvent changeEvent = (ChangeEvent)messageSink.get(i);
                // remember the change for the current map, globally, or not at all
                int scope;
                switch (changeEvent.type) {
                    case 3:
                    case 4:
                    case 5:
                    case 15:
                    case 6:
                    case 13:
                    case 11:
                    case 12:
                    case 16:
                    case 17: {
                        // Types 3, 4, 5, 6, 11, 12, 13, 15, 16 and 17 belong to the map the
                        // current member stands on. Types 2, 8, 9 and 18 hold on every map. All
                        // others, such as types 1 and 10, are not stored. Every stored type needs
                        // a case in saveGame, or saving throws.
                        scope = 0;
                        break;
                    }
                    case 2:
                    case 8:
                    case 18:
                    case 9: {
                        scope = 1;
                        break;
                    }
                    default: {
                        scope = 2;
                        break;
                    }
                }
                String key;
                switch (scope) {
                    case 0: {
                        key = Party.current().position.mapKey();
                        break;
                    }
                    case 1: {
                        key = "Global";
                        break;
                    }
                    default: {
                        key = null;
                        break;
                    }
                }
                if (key != null) {
                    MessageSink sink;
                    // Each key gets its own sink on first use. Events keep their order, and
                    // loadGame replays them in that order.
                    if ((sink = (MessageSink)MapView.mapEvents.get(key)) == null) {
                        sink = new MessageSink();
                        MapView.mapEvents.put(key, sink);
                    }
                    sink.add(changeEvent);
                }
            }
        }
        final int saveIndex = messageSink.indexOfType((byte)19);
        if (saveIndex != -1) {
            // The store name comes from the string id under key 8 of the first type-19 event.
            saveGame(GameStrings.getString(((ChangeEvent)messageSink.get(saveIndex)).getShort((byte)8)));
        }
        if (messageSink.indexOfType((byte)20) != -1) {
            // store the party in a new numbered victory record
            final String[] stores = RecordStore.listRecordStores();
            int highest = 0;
            for (int j = 0; stores != null && j < stores.length; ++j) {
                final String name = stores[j];
                int number;
                // indexOf finds "victory" anywhere in the name, but the number is read from
                // character 7 on, the length of that word; "victory012" gives 12. Such a name must
                // continue with digits there, or parseInt throws.
                if (name.indexOf("victory") != -1 && (number = Integer.parseInt(name.substring(7))) > highest) {
                    highest = number;
                }
            }
            String suffix;
            // The number is padded to three digits: 1 gives "victory001" and 42 gives
            // "victory042"; from 100 on there is no padding.
            if (++highest < 10) {
                suffix = "00" + highest;
            }
            else if (highest < 100) {
                suffix = "0" + highest;
            }
            else {
                suffix = "" + highest;
            }
            final String s2 = "victory" + suffix;
            final String s3 = "CoA:ChimaeraDemo";
            final String s4 = "NorthwindStudio";
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Victory record layout: gold, experience and flags, then for slots 0 to 2 the maxima,
            // the eight resistances, writeFields, persistent equipped items with their slot index,
            // persistent inventory items and the effects.
            dataOutputStream.writeInt(Party.gold);
            dataOutputStream.writeInt(Party.experience);
            dataOutputStream.writeShort(Party.flags);
            // Exactly three slots are written, so all three must be filled; a fourth member is not
            // stored.
            for (byte i = 0; i <= 2; ++i) {
                final CreatureData slot = Party.slot(i);
                dataOutputStream.writeShort(slot.maxHp);
                dataOutputStream.writeShort(slot.maxMp);
                dataOutputStream.writeByte(slot.darkResist);
                dataOutputStream.writeByte(slot.fireResist);
                dataOutputStream.writeByte(slot.waterResist);
                dataOutputStream.writeByte(slot.windResist);
                dataOutputStream.writeByte(slot.earthResist);
                dataOutputStream.writeByte(slot.poisonResist);
                dataOutputStream.writeByte(slot.stunResist);
                dataOutputStream.writeByte(slot.lightResist);
                slot.writeFields(dataOutputStream);
                final Cache equipped = new Cache();
                for (short k = 0; k < Combatant.SLOT_INDEXES.length; ++k) {
                    final byte slotIndex = Combatant.SLOT_INDEXES[k];
                    final Weapon weapon;
                    // Only items that CreatureData.isPersistent accepts are kept. Equipment is
                    // keyed by its slot index, so it can go back into the same slot.
                    if ((weapon = slot.equipment[slotIndex]) != null && CreatureData.isPersistent(weapon)) {
                        equipped.put(new Byte(slotIndex), weapon);
                    }
                }
                // Counts are written as single bytes, so each list must stay below 128 entries.
                dataOutputStream.writeByte(equipped.keys.size);
                for (int l = 0; l < equipped.keys.size; ++l) {
                    dataOutputStream.writeByte(((Byte)equipped.keyAt(l)).byteValue());
                    ((Weapon)equipped.valueAt(l)).write(dataOutputStream);
                }
                final ObjectList inventory = slot.items;
                final ObjectList kept = new ObjectList();
                for (short j = 0; j < inventory.size; ++j) {
                    final Weapon item;
                    if (CreatureData.isPersistent(item = (Weapon)inventory.get(j))) {
                        kept.add(item);
                    }
                }
                dataOutputStream.writeByte(kept.size);
                for (int j = 0; j < kept.size; ++j) {
                    ((Weapon)kept.get(j)).write(dataOutputStream);
                }
                dataOutputStream.writeByte(slot.effects.size);
                for (int j = 0; j < slot.effects.size; ++j) {
                    ((SpriteData)slot.effects.get(j)).write(dataOutputStream);
                }
            }
            RecordStore recordStore;
            if (s4 == "NorthwindStudio" && s3 == "GaA-ChimaeraStones") {
                recordStore = RecordStore.openRecordStore(s2, true);
            }
            else {
                // Authmode 1 (AUTHMODE_ANY) with writable false lets other MIDlet suites read the
                // store but not change it.
                recordStore = RecordStore.openRecordStore(s2, true, 1, false);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // A new store gets an empty record first, so that record ID 1 exists for setRecord.
            // The data always lives in record 1.
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(null, 0, 0);
            }
            recordStore.setRecord(1, byteArray, 0, byteArray.length);
            byteArrayOutputStream.close();
            dataOutputStream.close();
            recordStore.closeRecordStore();
        }
    }
    
    /**
     * Returns 0 when nothing is seen, 1 when the party sees an unseen unit, and 2 when a unit also
     * sees the party. A null member stands for the united party: it uses the lowest stealth of any
     * slot and Party.maxDetection() as perception. Newly spotted units are added to
     * Party.spottedUnits as copies, and each unit that sees the party gets the watcher(s) added to
     * its targets.
     */
    private static final byte detectEnemies(final CreatureData member, final ObjectList units) throws Exception {
        int state = 0;
        final Position position;
        byte stealth;
        byte perception;
        if (member == null) {
            position = Party.current().position;
            // The united party is only as stealthy as its least stealthy member. With no slot
            // filled, the value stays 127.
            byte lowest = 127;
            for (int i = 0; i <= 3; ++i) {
                final Combatant slot = Party.slot(i);
                if (slot != null && slot.stealth < lowest) {
                    lowest = slot.stealth;
                }
            }
            stealth = lowest;
            perception = Party.maxDetection();
        }
        else {
            position = member.position;
            stealth = member.stealth;
            perception = member.detection;
        }
        // The party's reach depends on its light radius; the units' check below uses a fixed 10
        // instead.
        final int lightRadius = Party.maxLightRadius();
        for (int j = units.size - 1; j >= 0; --j) {
            final UnitRecord unitRecord = (UnitRecord)units.get(j);
            // A unit counts as spotted when isHidden says no and it is in sight. It is added as a
            // copy with its own Position, and only if spottedUnits does not already hold it.
            if (!Unit.isHidden(perception, unitRecord.unit.stealth, lightRadius, position.x, position.y, unitRecord.position.x, unitRecord.position.y) && Party.spottedUnits.indexOf(unitRecord) == -1) {
                if (Unit.inSight(position.x, position.y, unitRecord.position.x, unitRecord.position.y)) {
                    Party.spottedUnits.add(new UnitRecord(unitRecord.unit, new Position(unitRecord.position)));
                    if (state < 1) {
                        state = 1;
                    }
                }
            }
            final Unit unit = (Unit)unitRecord.unit;
            // When the unit sees the watcher, it adds the watcher to its targets, or every active
            // member for the united party, each with its own Position copy.
            if (!Unit.isHidden(unitRecord.unit.detection, stealth, 10, unitRecord.position.x, unitRecord.position.y, position.x, position.y)) {
                if (Unit.inSight(unitRecord.position.x, unitRecord.position.y, position.x, position.y)) {
                    if (member == null) {
                        final ObjectList activeSlots = Party.activeSlots();
                        for (int k = activeSlots.size - 1; k >= 0; --k) {
                            final Combatant seen = (CreatureData)activeSlots.get(k);
                            unit.targets.add(new UnitRecord(seen, new Position(seen.position)));
                        }
                    }
                    else {
                        unit.targets.add(new UnitRecord(member, new Position(member.position)));
                    }
                    // state reaches 2 only if some unit has already raised it to 1 in this pass. A
                    // unit that sees the party while nothing is spotted adds targets but leaves
                    // state at 0.
                    if (state == 1) {
                        state = 2;
                    }
                }
            }
        }
        return (byte)state;
    }
    
    /**
     * Rebuilds who sees whom in the current area and moves gamePhase along. It clears every
     * collected NPC's targets and spottedUnits, then runs detectEnemies once per active member
     * while divided, or once for the whole party while united, and keeps the highest result. A
     * phase change shows the one-time help boxes, and entering combat while united splits the
     * party.
     */
    protected static final void refreshGameState() throws IOException, Exception {
        byte phase = 0;
        // Called with argument 1 here, where the NPC round uses -1. The lists are rebuilt from
        // scratch on every call.
        final ObjectList units = MapView.level.collectEntities(Party.current().position.areaX, Party.current().position.areaY, 1);
        for (int i = units.size - 1; i >= 0; --i) {
            ((Unit)((UnitRecord)units.get(i)).unit).targets.clear();
        }
        Party.spottedUnits.clear();
        if (GameThread.partyMode != 0) {
            final ObjectList activeSlots = Party.activeSlots();
            for (int j = 0; j < activeSlots.size; ++j) {
                final byte detected;
                if ((detected = detectEnemies((CreatureData)activeSlots.get(j), units)) > phase) {
                    phase = detected;
                }
            }
        }
        else {
            phase = detectEnemies(null, units);
        }
        // The phase changes only outside combat, or once turnsLeft has run out. Combat start runs
        // advanceTurns and then sets turnsLeft to 2, and every enemy round in combat lowers it by
        // one. So a fight holds phase 2 for at least two enemy rounds, even if every enemy drops
        // out of sight: 2 → 1 → 0, and only then can the phase fall.
        // A dead party sees nobody, but nothing changes for it: the death message follows.
        if (GameThread.gamePhase != phase && Party.isAlive()) {
            if (GameThread.gamePhase != 2 || GameThread.turnsLeft <= 0) {
                // Leaving combat shows the uniting hint, but only the first time.
                if (!GameThread.combatEndHintShown && GameThread.gamePhase == 2) {
                    GameThread.combatEndHintShown = true;
                    MessageBox.open(GameThread.gameCanvas, new Message("", new String[][] { GameStrings.uniteGroupHelp }), -1, -1);
                    MapView.redrawView(false);
                }
                GameThread.gamePhase = phase;
                // Entering combat while united puts Party.bestMatch(63) on the party's cell as the
                // current member, and divideParty spreads the others around it.
                if (phase == 2 && GameThread.partyMode == 0) {
                    final CreatureData leader = Party.bestMatch((byte)63);
                    MapView.level.setObjectAt(Party.current().position.x, Party.current().position.y, leader);
                    Party.currentSlot = CreatureData.classIndex(leader.classFlag);
                    divideParty();
                }
                if (phase == 2) {
                    MapView.playSound("s5.wav");
                    advanceTurns();
                    // advanceTurns has already taken one round off; turnsLeft is then set to 2.
                    GameThread.turnsLeft = 2;
                }
                // These help boxes appear once per saved game, since their flags are saved.
                if (!GameThread.combatHelpShown && GameThread.gamePhase == 2) {
                    MapView.redrawView(false);
                    GameThread.combatHelpShown = true;
                    MessageBox.open(GameThread.gameCanvas, new Message("", new String[][] { GameStrings.combatHelp }), -1, -1);
                    MapView.redrawView(false);
                }
                if (!GameThread.enemyNearHelpShown && GameThread.gamePhase == 1) {
                    MapView.redrawView(false);
                    GameThread.enemyNearHelpShown = true;
                    MessageBox.open(GameThread.gameCanvas, new Message("", new String[][] { GameStrings.enemyNearHelp }), -1, -1);
                    MapView.redrawView(false);
                }
            }
            // A party of one is united again and keeps the new phase, even in combat.
            if (Party.filledCount == 1) {
                uniteParty(Party.current());
                GameThread.gamePhase = phase;
            }
            // The full redraw follows any phase difference, whether or not the phase actually
            // changed.
            MapView.redrawView(true);
        }
    }
    
    /**
     * Shows a loading line, then rebuilds the whole game from record 1 of the store. Strings and
     * the data file are reloaded. The help flags, effect counters, modes, extra items, party and
     * recorded map changes are read in the order saveGame writes them, and then the current map is
     * loaded and populated. Any exception is caught and returned as "Error: ..." text; null means
     * success.
     */
    private static String loadGame(final RecordStore recordStore, final boolean silent) throws IOException {
        final Graphics graphics = GameThread.gameCanvas.getBufferGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameThread.gameCanvas.getWidth(), GameThread.gameCanvas.getHeight());
        TextRenderer.draw("Loading saved game...", true, false, (byte)1, graphics, GameThread.gameCanvas.getWidth() - TextRenderer.width("Loading saved game...", true, false) >> 1, GameThread.gameCanvas.getHeight() - TextRenderer.height(true, false) >> 1);
        GameThread.gameCanvas.repaint();
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            final Cache mapEvents = new Cache();
            // Strings and data are reloaded fresh, because saved indexes refer to the data file's
            // lists.
            loadStrings();
            // extraItems is emptied before loadGameData, so items holds only the data file's
            // items. The saved extras are appended afterwards.
            MapLoader.extraItems.clear();
            loadGameData(DataFiles.mainFile());
            GameThread.armourHelpShown = dataInputStream.readBoolean();
            GameThread.lightHelpShown = dataInputStream.readBoolean();
            GameThread.combatHelpShown = dataInputStream.readBoolean();
            GameThread.inventoryHelpShown = dataInputStream.readBoolean();
            GameThread.weaponsHelpShown = dataInputStream.readBoolean();
            GameThread.fourthProgressFlag = dataInputStream.readBoolean();
            GameThread.levelUpHelpShown = dataInputStream.readBoolean();
            GameThread.combatEndHintShown = dataInputStream.readBoolean();
            GameThread.sixthProgressFlag = dataInputStream.readBoolean();
            GameThread.enemyNearHelpShown = dataInputStream.readBoolean();
            // These counters are restored in the same order saveGame writes them.
            SpriteData.nextIndexKind0 = dataInputStream.readByte();
            SpriteData.nextIndexKind6 = dataInputStream.readByte();
            SpriteData.nextIndexKind18 = dataInputStream.readByte();
            SpriteData.nextIndexKind20 = dataInputStream.readByte();
            SpriteData.nextIndexKind42 = dataInputStream.readByte();
            GameThread.partyMode = dataInputStream.readByte();
            // The current slot is held back and applied only after setSlots has filled the party.
            final byte currentSlot = dataInputStream.readByte();
            GameThread.gamePhase = dataInputStream.readByte();
            MapLoader.extraItems.clear();
            final short extraCount = dataInputStream.readShort();
            for (int i = 0; i < extraCount; ++i) {
                MapLoader.extraItems.add(new NamedWeapon(dataInputStream));
            }
            MapLoader.items.addAll(MapLoader.extraItems);
            final int gold = dataInputStream.readInt();
            final int experience = dataInputStream.readInt();
            final short flags = dataInputStream.readShort();
            final byte memberCount = dataInputStream.readByte();
            final CreatureData[] members = new CreatureData[4];
            // memberCount can be at most 4. Slots beyond the count stay null, and a fourth member is
            // stored apart from the three passed to setSlots.
            for (int j = 0; j < memberCount; ++j) {
                members[j] = new CreatureData(dataInputStream);
            }
            Party.setSlots(members[0], members[1], members[2], experience, gold, flags);
            if (memberCount == 4) {
                Party.fourth = members[3];
            }
            Party.currentSlot = currentSlot;
            MapView.resetCamera();
            if (GameThread.gamePhase == 2) {
                // From the first slot, past the last when no member has action points left.
                GameThread.nextMemberIndex = 0;
                while (GameThread.nextMemberIndex < 4 && (Party.slot(GameThread.nextMemberIndex) == null || Party.slot(GameThread.nextMemberIndex).movementLeft <= 0 || Party.slot(GameThread.nextMemberIndex).hp <= 0)) {
                    ++GameThread.nextMemberIndex;
                }
            }
            // Recorded changes are stored as a map count, then per map its key, an event count and
            // the events. Each event is a type byte followed by the fields the ChangeEvent
            // constructor reads for that type.
            for (short mapCount = dataInputStream.readShort(), k = 0; k < mapCount; ++k) {
                final String mapKey = dataInputStream.readUTF();
                final short eventCount = dataInputStream.readShort();
                final MessageSink events = new MessageSink();
                for (int l = 0; l < eventCount; ++l) {
                    events.add(new ChangeEvent(dataInputStream, dataInputStream.readByte()));
                }
                mapEvents.put(mapKey, events);
            }
            final String key = Party.current().position.mapKey();
            // The current member's map becomes the live level before the saved changes are
            // replayed.
            MapView.level = MapLoader.loadMap(key);
            // Saved changes for other maps are applied to those maps now. The current map gets its
            // own list and the global list only after recenterView, and both are also recorded.
            for (byte n = 0; n < mapEvents.keys.size; ++n) {
                final String mapKey = (String)mapEvents.keyAt(n);
                if (!mapKey.equals(key) && !mapKey.equals("Global")) {
                    TileMap.applyEvents((MessageSink)mapEvents.valueAt(n), MapLoader.loadMap(mapKey), false);
                }
            }
            // The restored changes become the live record, so later events append to them and the
            // next save writes them again.
            MapView.mapEvents = mapEvents;
            final MessageSink currentEvents = (MessageSink)mapEvents.get(key);
            MapView.recenterView();
            if (currentEvents != null) {
                TileMap.applyEvents(currentEvents, MapView.level, false);
                MapView.showEvents(currentEvents, false);
            }
            final MessageSink globalEvents;
            if ((globalEvents = (MessageSink)MapView.mapEvents.get("Global")) != null) {
                TileMap.applyEvents(globalEvents, MapView.level, false);
                MapView.showEvents(globalEvents, false);
            }
            // While united, only the current member is put on the map; while divided, slots 0 to 2
            // each stand on their own cell.
            if (GameThread.partyMode == 0) {
                MapView.level.setObjectAt(Party.current().position.x, Party.current().position.y, Party.current());
                return null;
            }
            for (int i = 0; i < 3; ++i) {
                final Combatant slot = Party.slot(i);
                if (slot != null) {
                    MapView.level.setObjectAt(slot.position.x, slot.position.y, slot);
                }
            }
            return null;
        }
        catch (Exception ex) {
            return "Error: " + ex;
        }
    }

    /**
     * Writes the game state to record 1 of the named store in the layout loadGame reads, then
     * shows a confirmation and updates lastSaveTime. An OutOfMemoryError on the first try frees
     * half the image cache and tries once more. A second one clears the whole cache and returns
     * without saving or telling the player. Other exceptions propagate.
     */
    private static void saveGame(final String storeName) throws Exception {
        byte attempts = 0;
        boolean saved = false;
        while (!saved && attempts <= 1) {
            ++attempts;
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(GameThread.armourHelpShown);
                dataOutputStream.writeBoolean(GameThread.lightHelpShown);
                dataOutputStream.writeBoolean(GameThread.combatHelpShown);
                dataOutputStream.writeBoolean(GameThread.inventoryHelpShown);
                dataOutputStream.writeBoolean(GameThread.weaponsHelpShown);
                dataOutputStream.writeBoolean(GameThread.fourthProgressFlag);
                dataOutputStream.writeBoolean(GameThread.levelUpHelpShown);
                dataOutputStream.writeBoolean(GameThread.combatEndHintShown);
                dataOutputStream.writeBoolean(GameThread.sixthProgressFlag);
                dataOutputStream.writeBoolean(GameThread.enemyNearHelpShown);
                dataOutputStream.writeByte(SpriteData.nextIndexKind0);
                dataOutputStream.writeByte(SpriteData.nextIndexKind6);
                dataOutputStream.writeByte(SpriteData.nextIndexKind18);
                dataOutputStream.writeByte(SpriteData.nextIndexKind20);
                dataOutputStream.writeByte(SpriteData.nextIndexKind42);
                dataOutputStream.writeByte(GameThread.partyMode);
                dataOutputStream.writeByte(Party.currentSlot);
                dataOutputStream.writeByte(GameThread.gamePhase);
                dataOutputStream.writeShort(MapLoader.extraItems.size);
                for (int i = 0; i < MapLoader.extraItems.size; ++i) {
                    ((NamedWeapon)MapLoader.extraItems.get(i)).write(dataOutputStream);
                }
                dataOutputStream.writeInt(Party.gold);
                dataOutputStream.writeInt(Party.experience);
                dataOutputStream.writeShort(Party.flags);
                // Only countSlots members are written, and memberCount tells loadGame how many to
                // read back, at most 4.
                final byte memberCount = Party.countSlots();
                dataOutputStream.writeByte(memberCount);
                for (byte i = 0; i < memberCount; ++i) {
                    Party.slot(i).save(dataOutputStream);
                }
                final Cache mapEvents = MapView.mapEvents;
                // For each map key: the key, the number of events, and then each event's type byte
                // with its fields.
                dataOutputStream.writeShort(mapEvents.keys.size);
                for (short n = 0; n < mapEvents.keys.size; ++n) {
                    dataOutputStream.writeUTF((String)mapEvents.keyAt(n));
                    final MessageSink events = (MessageSink)mapEvents.valueAt(n);
                    dataOutputStream.writeShort(events.size);
                    for (short i = 0; i < events.size; ++i) {
                        final ChangeEvent changeEvent = (ChangeEvent)events.get(i);
                        dataOutputStream.writeByte(changeEvent.type);
                        // Each type writes only the payload keys its reader expects, with a fixed
                        // width per field. An unknown type throws, and the save fails.
                        switch (changeEvent.type) {
                            case 2: {
                                // Elements are saved as their index in MapLoader.elements.
                                // loadGame reloads the data file first, so the index means the
                                // same element there.
                                dataOutputStream.writeShort(MapLoader.elements.indexOf(changeEvent.getObject((byte)9)));
                                dataOutputStream.writeByte(changeEvent.getShort((byte)6));
                                break;
                            }
                            case 3:
                            case 4: {
                                dataOutputStream.writeShort(changeEvent.getShort((byte)11));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)12));
                                final Object element = changeEvent.getObject((byte)9);
                                // A missing element is saved as index -1.
                                if (element != null) {
                                    dataOutputStream.writeShort(MapLoader.elements.indexOf(element));
                                }
                                else {
                                    dataOutputStream.writeShort(-1);
                                }
                                dataOutputStream.writeShort(changeEvent.getShort((byte)1));
                                break;
                            }
                            case 5: {
                                dataOutputStream.writeShort(changeEvent.getShort((byte)11));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)12));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)0));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)2));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)3));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)4));
                                dataOutputStream.writeByte(changeEvent.getShort((byte)13));
                                break;
                            }
                            case 6: {
                                dataOutputStream.writeShort(changeEvent.getShort((byte)11));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)12));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)2));
                                dataOutputStream.writeByte(changeEvent.getShort((byte)5));
                                break;
                            }
                            case 8: {
                                dataOutputStream.writeShort(changeEvent.getShort((byte)22));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)21));
                                break;
                            }
                            case 9: {
                                dataOutputStream.writeShort(changeEvent.getShort((byte)22));
                                break;
                            }
                            case 12: {
                                dataOutputStream.writeShort(changeEvent.getShort((byte)2));
                                break;
                            }
                            case 11:
                            case 13: {
                                dataOutputStream.writeShort(changeEvent.getShort((byte)11));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)12));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)2));
                                break;
                            }
                            case 15: {
                                dataOutputStream.writeByte(changeEvent.getShort((byte)0));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)2));
                                break;
                            }
                            case 16: {
                                // Type 16 writes its keys in the order 19, 18, 17, 2, 20, which
                                // differs from the order the event was built with.
                                dataOutputStream.writeByte(changeEvent.getShort((byte)19));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)18));
                                dataOutputStream.writeByte(changeEvent.getShort((byte)17));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)2));
                                dataOutputStream.writeByte(changeEvent.getShort((byte)20));
                                break;
                            }
                            case 17: {
                                dataOutputStream.writeByte(changeEvent.getShort((byte)19));
                                dataOutputStream.writeByte(changeEvent.getShort((byte)17));
                                dataOutputStream.writeShort(changeEvent.getShort((byte)2));
                                break;
                            }
                            case 18: {
                                dataOutputStream.writeShort(changeEvent.getShort((byte)2));
                                dataOutputStream.writeByte(changeEvent.getShort((byte)27));
                                break;
                            }
                            default: {
                                throw new RuntimeException("Error: " + changeEvent.type);
                            }
                        }
                    }
                }
                RecordStore store;
                // Same access settings as the victory record. A new store gets an empty record 1
                // first.
                if ((store = RecordStore.openRecordStore(storeName, true, 1, false)).getNumRecords() == 0) {
                    store.addRecord(null, 0, 0);
                }
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                store.setRecord(1, byteArray, 0, byteArray.length);
                dataOutputStream.close();
                byteArrayOutputStream.close();
                store.closeRecordStore();
                // Updated only after the record is written, so a failed save leaves the Main menu
                // prompt in place.
                GameThread.lastSaveTime = System.currentTimeMillis();
                MapView.showMessage("The game has been saved.", "");
                saved = true;
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // free memory and try once more
                if (attempts < 2) {
                    // Only the first failure frees half the cache and retries.
                    MapView.clearCache(MapView.clearHalf);
                    continue;
                }
                MapView.clearCache((byte)0);
            }
        }
    }
    
    /**
     * Opens the inventory for a ground stack, or for the first container part if it is open, and
     * reports "Locked." otherwise. The map itself is passed as null. It always returns false;
     * callers decide the status themselves.
     */
    private static final boolean showItemsAt(final int key, final MessageSink messageSink) throws Exception {
        setMode(0);
        if (GameCanvas.isDirectionKey(key)) {
            // NONE makes the sink non-empty, so the later executeActions reruns refreshGameState.
            messageSink.add(ChangeEvent.NONE);
            final short[] target = GameCanvas.stepFrom(Party.current().position.x, Party.current().position.y, key);
            Object source = null;
            // Items on the ground take priority. Only without them is a container part looked for,
            // and the first one found decides.
            if (MapView.level.itemCountAt(target[0], target[1]) <= 0) {
                final ObjectList parts = new ObjectList(4, 1);
                MapView.level.collectTilesAt(target[0], target[1], parts);
                for (int i = 0; i < parts.size && source == null; ++i) {
                    final Inventory element = ((Part)parts.get(i)).element;
                    if (element.isContainer) {
                        if (element.state != element.openState) {
                            MapView.showMessage("Locked.", "");
                            return false;
                        }
                        source = element;
                    }
                }
            }
            else {
                source = MapView.level;
            }
            if (source != null) {
                // Choosing "Use with..." in the inventory leads to mode 5, where the next
                // direction applies pendingItem.
                if (InventoryScreen.show(GameThread.gameCanvas, target[0], target[1], (source instanceof TileMap) ? null : source, false) == "Use with...") {
                    setMode(5);
                }
                MapView.redrawView(true);
            }
            else {
                MapView.showMessage("There is nothing to pick up.", "");
            }
        }
        return false;
    }
    
    /**
     * Builds and shows the action menu for the current member and carries out the choice. It
     * returns the cost of what was done: 0 for most choices, 4 for a spell cast straight away, and
     * -1 for Main menu.
     */
    private static byte showActionMenu(final MessageSink messageSink) throws Exception {
        byte result = 0;
        final ObjectList entries = new ObjectList();
        if (GameThread.partyMode == 1) {
            // While divided, Cast is offered only to a member with mana capacity that, in combat,
            // has at least 4 action points or all of them. While united, it is always offered, and
            // the caster is chosen below.
            if (Party.current().effectiveMaxMp > 0 && (GameThread.gamePhase != 2 || Party.current().movementLeft >= 4 || Party.current().movementLeft == Party.current().movement)) {
                entries.add("Cast...");
            }
        }
        else {
            entries.add("Cast...");
        }
        entries.add("Inventory...");
        // Divide and Unite are offered only outside combat.
        if (GameThread.gamePhase != 2) {
            entries.add((GameThread.partyMode == 0) ? "Divide" : "Unite");
        }
        entries.add("Watch");
        entries.add("Inspect");
        entries.add("Use");
        entries.add("Save");
        entries.add("Main menu");
        entries.add("Cancel");
        final String[] options = new String[entries.size];
        for (int i = 0; i < entries.size; ++i) {
            options[i] = (String)entries.get(i);
        }
        final String choice;
        if ((choice = ChoiceMenu.showChoice(GameThread.gameCanvas, "What now...", options)) == "Inspect") {
            setMode(1);
        }
        else if (choice == "Cast...") {
            CreatureData currentCaster = null;
            if (GameThread.partyMode == 0) {
                // Only members with effectiveMaxMp above 0 can cast. A single such member is used
                // directly; when there are more, the player picks one by name.
                final ObjectList casters = new ObjectList();
                final ObjectList activeSlots = Party.activeSlots();
                for (int j = 0; j < activeSlots.size; ++j) {
                    final CreatureData member = (CreatureData)activeSlots.get(j);
                    if (member.effectiveMaxMp > 0) {
                        casters.add(member);
                    }
                }
                if (casters.size == 0) {
                    setMode(0);
                    MapView.showMessage("There is no active Wizard in the group.", "");
                    return 0;
                }
                if (casters.size > 1) {
                    MapView.redrawView(false);
                    final String[] names = new String[casters.size + 1];
                    for (int k = 0; k < casters.size; ++k) {
                        names[k] = ((CreatureData)casters.get(k)).name;
                    }
                    names[names.length - 1] = "Cancel";
                    final String casterChoice;
                    if ((casterChoice = ChoiceMenu.showChoice(GameThread.gameCanvas, "Select caster", names)) == "Cancel") {
                        setMode(0);
                        return 0;
                    }
                    for (int l = 0; l < names.length && currentCaster == null; ++l) {
                        if (casterChoice.equals(((CreatureData)casters.get(l)).name)) {
                            currentCaster = (CreatureData)casters.get(l);
                        }
                    }
                }
                else {
                    currentCaster = (CreatureData)casters.get(0);
                }
            }
            else {
                currentCaster = Party.current();
            }
            GameThread.casterRecord = new UnitRecord(currentCaster, currentCaster.position);
            // An empty first recent slot (-1) means no spell has been cast yet, so the full list
            // opens instead of the bar.
            if (currentCaster.recentSpells[0] != -1) {
                MapView.selectedSlot = 0;
                setMode(8);
            }
            else {
                result = castFromMenu(messageSink);
            }
        }
        else if (choice == "Watch") {
            setMode(2);
        }
        else if (choice == "Use") {
            setMode(3);
        }
        else if (choice == "Inventory...") {
            setMode(0);
            if (InventoryScreen.show(GameThread.gameCanvas, Party.current().position.x, Party.current().position.y, null, false) == "Use with...") {
                setMode(5);
            }
            else if (messageSink != null) {
                messageSink.add(ChangeEvent.NONE);
            }
            MapView.redrawView(true);
        }
        else if (choice == "Divide") {
            divideParty();
            setMode(0);
        }
        else {
            if (choice == "Unite") {
                final CreatureData current = Party.current();
                final short x = current.position.x;
                final short y = current.position.y;
                final ObjectList activeSlots = Party.activeSlots();
                for (int n = 0; n < activeSlots.size; ++n) {
                    // Every other active member must be within 3 cells on both axes: a gap of 3 is
                    // fine, and 4 aborts the regrouping.
                    if (activeSlots.get(n) != Party.current() && (Math.abs(x - ((CreatureData)activeSlots.get(n)).position.x) > 3 || Math.abs(y - ((CreatureData)activeSlots.get(n)).position.y) > 3)) {
                        MessageBox.open(GameThread.gameCanvas, new Message("", new String[][] { { "", "The members are too far apart to regroup." } }), -1, -1);
                        setMode(0);
                        MapView.redrawView(false);
                        return 0;
                    }
                }
                uniteParty(current);
                setMode(0);
                MapView.redrawView(false);
                return result;
            }
            if (choice == "Save") {
                setMode(0);
                saveGame("Spieler-Spielstand");
            }
            else if (choice == "Cancel") {
                setMode(0);
            }
            else {
                if (choice == "Main menu") {
                    // Leaving asks to save only when the last save is more than 10 seconds old.
                    // Cancel keeps the player in the game.
                    if (System.currentTimeMillis() - GameThread.lastSaveTime > 10000L) {
                        MapView.redrawView(false);
                        String answer;
                        if ((answer = ChoiceMenu.showMenu((byte)0, -1, -1, GameThread.gameCanvas, "Save game?", new String[] { "Yes", "No", "Cancel" })) == "Yes") {
                            saveGame("Spieler-Spielstand");
                        }
                        else if (answer == "Cancel") {
                            setMode(0);
                            MapView.redrawView(false);
                            return 0;
                        }
                    }
                    setMode(0);
                    // -1 makes handleKey return true, which ends the session.
                    return -1;
                }
                if (choice == "Use with...") {
                    if (GameThread.pendingItem == null) {
                        setMode(0);
                    }
                    else {
                        setMode(5);
                    }
                }
            }
        }
        MapView.redrawView(false);
        return result;
    }
    
    /**
     * Takes every filled slot off the map and moves it to the leader's cell. It then places the
     * first active member there and makes it current, which need not be the leader passed in.
     */
    public static final void uniteParty(final CreatureData leader) {
        for (int i = 0; i < Party.countSlots(); ++i) {
            final Combatant slot = Party.slot(i);
            MapView.level.setObjectAt(slot.position.x, slot.position.y, null);
            MapView.redrawTile(slot.position.x, slot.position.y);
            final Position target = leader.position;
            slot.position.set(target.areaX, target.areaY, target.x, target.y);
        }
        final CreatureData first = (CreatureData)Party.activeSlots().get(0);
        Party.currentSlot = CreatureData.classIndex(first.classFlag);
        MapView.level.setObjectAt(first.position.x, first.position.y, first);
        MapView.redrawTile(first.position.x, first.position.y);
        GameThread.partyMode = 0;
    }

    /**
     * Opens the caster's full spell list. A choice stores selectedSpellId and routes by spellInfo
     * field 4 just as the recent-spell bar does, while -1 closes the list with mode 0. It returns
     * chooseCastTarget's cost, or 0 when mode 7 is entered or nothing is chosen.
     */
    private static final byte castFromMenu(final MessageSink messageSink) throws Exception {
        byte result = 0;
        final CreatureData caster = (CreatureData)GameThread.casterRecord.unit;
        final byte spell;
        if ((spell = MenuScreen.showMenu(caster, caster.knownSpells, "Cast...")) != -1) {
            GameThread.selectedSpellId = spell;
            switch (SpriteData.spellInfo(spell, (byte)4)) {
                case 0: {
                    setMode(0);
                    result = chooseCastTarget(true, messageSink);
                    break;
                }
                case 1: {
                    setMode(7);
                    break;
                }
                case 2: {
                    setMode(0);
                    result = chooseCastTarget(false, messageSink);
                    break;
                }
                default: {
                    throw new RuntimeException("Error: " + SpriteData.spellInfo(GameThread.selectedSpellId, (byte)4));
                }
            }
        }
        else {
            setMode(0);
        }
        MapView.redrawView(false);
        return result;
    }
    
    /**
     * Splits the party: each other active member is placed beside the current one by facing and
     * slot. Slot 0 takes side 1 when the current member is in slot 0, else side 2. A spot that
     * is not of tile type 1 is replaced by CreatureData.findFreeSpot.
     */
    private static final void divideParty() {
        GameThread.partyMode = 1;
        final ObjectList activeSlots = Party.activeSlots();
        for (int i = 0; i < activeSlots.size; ++i) {
            final CreatureData member = (CreatureData)activeSlots.get(i);
            if (member != Party.current()) {
                short[] spot = new short[2];
                final short x = Party.current().position.x;
                final short y = Party.current().position.y;
                int side;
                if (member == Party.current()) {
                    side = 0;
                }
                else {
                    // Class index 0 goes to side 1 when the current member is slot 0 and to side 2
                    // otherwise. Index 1 always takes side 1, and index 2 side 2.
                    switch (CreatureData.classIndex(member.classFlag)) {
                        case 0: {
                            side = ((Party.current() == Party.slot(0)) ? 1 : 2);
                            break;
                        }
                        case 1: {
                            side = 1;
                            break;
                        }
                        case 2: {
                            side = 2;
                            break;
                        }
                        case 3: {
                            side = 3;
                            break;
                        }
                        default: {
                            throw new RuntimeException("Error: " + CreatureData.classIndex(member.classFlag));
                        }
                    }
                }
                if (side == 1) {
                    // Side-1 offsets depend on the current facing; facing 0 at (10, 10) gives (9,
                    // 11).
                    switch (Party.current().facing) {
                        case 0: {
                            spot[0] = (short)(x - 1);
                            spot[1] = (short)(y + 1);
                            break;
                        }
                        case 1: {
                            spot[0] = (short)(x - 1);
                            spot[1] = y;
                            break;
                        }
                        case 2: {
                            spot[0] = (short)(x - 1);
                            spot[1] = (short)(y - 1);
                            break;
                        }
                        case 3: {
                            spot[0] = x;
                            spot[1] = (short)(y + 1);
                            break;
                        }
                        case 4: {
                            spot[0] = (short)(x + 1);
                            spot[1] = (short)(y - 1);
                            break;
                        }
                        case 5: {
                            spot[0] = (short)(x + 1);
                            spot[1] = y;
                            break;
                        }
                        case 6: {
                            spot[0] = (short)(x + 1);
                            spot[1] = (short)(y - 1);
                            break;
                        }
                        case 7: {
                            spot[0] = x;
                            spot[1] = (short)(y + 1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (MapView.level.getCellType(spot[0], spot[1]) != 1) {
                        spot = CreatureData.findFreeSpot(spot, x, y);
                    }
                }
                else if (side == 2) {
                    // Side-2 offsets mirror side 1; facing 0 at (10, 10) gives (11, 11).
                    switch (Party.current().facing) {
                        case 0: {
                            spot[0] = (short)(x + 1);
                            spot[1] = (short)(y + 1);
                            break;
                        }
                        case 1: {
                            spot[0] = x;
                            spot[1] = (short)(y + 1);
                            break;
                        }
                        case 2: {
                            spot[0] = (short)(x - 1);
                            spot[1] = (short)(y + 1);
                            break;
                        }
                        case 3: {
                            spot[0] = (short)(x - 1);
                            spot[1] = y;
                            break;
                        }
                        case 4: {
                            spot[0] = (short)(x - 1);
                            spot[1] = (short)(y - 1);
                            break;
                        }
                        case 5: {
                            spot[0] = x;
                            spot[1] = (short)(y - 1);
                            break;
                        }
                        case 6: {
                            spot[0] = (short)(x + 1);
                            spot[1] = (short)(y + 1);
                            break;
                        }
                        case 7: {
                            spot[0] = (short)(x + 1);
                            spot[1] = y;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (MapView.level.getCellType(spot[0], spot[1]) != 1) {
                        spot = CreatureData.findFreeSpot(spot, x, y);
                    }
                }
                // The member takes the current member's area as well as the chosen cell, so all
                // members end up in one area.
                member.position.areaX = Party.current().position.areaX;
                member.position.areaY = Party.current().position.areaY;
                member.position.x = spot[0];
                member.position.y = spot[1];
                MapView.level.setObjectAt(member.position.x, member.position.y, member);
                MapView.redrawTile(member.position.x, member.position.y);
            }
        }
    }
    
    /**
     * Runs the step actions (kind 1) of every part on the cell through chooseAction, which may ask
     * the player when several apply.
     */
    protected static void runActionsAt(final MessageSink messageSink, final int x, final int y) throws Exception {
        final ObjectList parts = new ObjectList(4, 1);
        MapView.level.collectTilesAt(x, y, parts);
        for (byte i = 0; i < parts.size; ++i) {
            chooseAction(((Part)parts.get(i)).element.actionsFor((byte)1, null), messageSink, x, y);
        }
    }
    
    /**
     * Counts the events whose conditions hold: mode 1 as automatic and mode 0 as selectable. With
     * no selectable event and at most one automatic, events run in order until one succeeds.
     * Otherwise a menu lists every event not of mode 2 whose conditions hold, showing lock events
     * (trigger kind 4) as "Pick lock", and Cancel counts as handled. If nothing was handled,
     * mode-2 events run as a fallback. It returns true when something was handled.
     */
    private static boolean chooseAction(final ObjectList actions, final MessageSink messageSink, final int x, final int y) throws Exception {
        boolean handled = false;
        if (actions.size == 0) {
            return false;
        }
        short automatic = 0;
        short selectable = 0;
        for (short i = 0; i < actions.size; ++i) {
            final Event event = (Event)actions.get(i);
            if (event.mode == 1 && event.condition.allConditionsMet()) {
                ++automatic;
            }
            else if (event.mode == 0 && event.condition.allConditionsMet()) {
                ++selectable;
            }
        }
        // For example, one automatic and no selectable event means all events are tried in order,
        // whatever their mode.
        if (selectable == 0 && automatic == 1 || selectable == 0 && automatic == 0) {
            return runActionsOf((byte)(-1), actions, messageSink, x, y);
        }
        final String[] options = new String[selectable + automatic + 1];
        short optionIndex = 0;
        for (short i = 0; i < actions.size; ++i) {
            final Event event = (Event)actions.get(i);
            if (event.mode != 2 && event.condition.allConditionsMet()) {
                if (event.trigger.kind == 4) {
                    options[optionIndex] = "Pick lock";
                }
                else {
                    options[optionIndex] = GameStrings.getString(event.nameIndex);
                }
                ++optionIndex;
            }
        }
        options[options.length - 1] = "Cancel";
        final String choice = ChoiceMenu.showChoice(GameThread.gameCanvas, "What now...", options);
        MapView.redrawView(false);
        if (choice != "Cancel") {
            for (byte i = 0; i < actions.size && !handled; ++i) {
                final Event event = (Event)actions.get(i);
                if (event.trigger.kind == 4 && choice == "Pick lock") {
                    // While divided, the current member's stat 4 must reach the lock difficulty;
                    // while united, the member best at it tries. A failed attempt still counts as
                    // handled.
                    final byte difficulty = event.trigger.lockDifficulty;
                    int skill;
                    if (GameThread.partyMode == 1) {
                        skill = Party.current().getStat((byte)4, true);
                    }
                    else {
                        skill = Party.bestMatch((byte)4).getStat((byte)4, true);
                    }
                    if (skill < difficulty) {
                        MapView.showMessage("You are not able to pick the lock.", "");
                    }
                    else {
                        MapView.showMessage("The lock opens with a slight click.", "");
                        event.execute(messageSink, x, y);
                    }
                    handled = true;
                }
                else if (GameStrings.getString(event.nameIndex) == choice) {
                    handled = event.execute(messageSink, x, y);
                }
            }
        }
        else {
            handled = true;
        }
        if (!handled && !runActionsOf((byte)2, actions, messageSink, x, y)) {
            return false;
        }
        return true;
    }
    
    /**
     * Runs events of the given mode, or of any mode for -1, in order until one reports success.
     */
    private static boolean runActionsOf(final byte mode, final ObjectList actions, final MessageSink messageSink, final int x, final int y) throws Exception {
        boolean done = false;
        for (short i = 0; i < actions.size && !done; ++i) {
            final Event event = (Event)actions.get(i);
            if (event.mode == mode || mode == -1) {
                done = event.execute(messageSink, x, y);
            }
        }
        return done;
    }
    
    /**
     * Shows the title screen for three seconds, reads the string table and the adventure header
     * for the title and background colour, starts the music, and then loops over the main menu
     * until handleMenuChoice returns false. Any Throwable, including one from a game session, ends
     * up on an error screen that stays for five seconds before the thread ends.
     */
    public void run() {
        try {
            final Graphics graphics = GameThread.gameCanvas.getBufferGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameThread.gameCanvas.getWidth(), GameThread.gameCanvas.getHeight());
            final Image title = MapView.loadImage("/" + GameThread.titleImageId.toFileName());
            final Image subtitle = MapView.loadImage("/" + GameThread.subtitleImageId.toFileName());
            final Image bottom = MapView.loadImage("/" + GameThread.bottomImageId.toFileName());
            // The gap between the title images is a third of the spare height, clamped to 0..10.
            // Height 320 with images totalling 260 gives 20, which is clamped to 10.
            int gap = (GameThread.gameCanvas.getHeight() - (title.getHeight() + subtitle.getHeight() + bottom.getHeight())) / 3;
            if (gap < 0) {
                gap = 0;
            }
            else if (gap > 10) {
                gap = 10;
            }
            graphics.drawImage(subtitle, GameThread.gameCanvas.getWidth() - subtitle.getWidth() >> 1, gap, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(title, GameThread.gameCanvas.getWidth() - title.getWidth() >> 1, gap + subtitle.getHeight() + gap, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(bottom, GameThread.gameCanvas.getWidth() - bottom.getWidth() >> 1, gap + subtitle.getHeight() + gap + title.getHeight() + gap, Graphics.TOP | Graphics.LEFT);
            GameThread.gameCanvas.repaint();
            GameThread.gameCanvas.serviceRepaints();
            sleep(3000L);
            loadStrings();
            // Only the header is read here, to get the title and background colour; loadGame reads
            // the full file later.
            final DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/" + DataFiles.mainFile()));
            final Adventure adventure = RecordFactory.readAdventure(dataInputStream, new RecordFactory());
            GameThread.gameTitle = GameStrings.getString(adventure.titleId);
            GameThread.backgroundColor = adventure.backgroundColor;
            dataInputStream.close();
            playMusic();
            Graphics menuGraphics;
            // The loop body draws the menu background first, and the update part then shows the
            // menu and handles the choice. So the screen is redrawn after every choice that keeps
            // the loop going.
            for (boolean running = true; running; running = this.handleMenuChoice(menuGraphics, ChoiceMenu.showMenu((byte)1, -1, GameThread.gameCanvas.getHeight() - 176 - 10 + 83, GameThread.gameCanvas, "Main Menu", this.menuItems))) {
                menuGraphics = GameThread.gameCanvas.getBufferGraphics();
                int lineY = 1;
                final Image background = MapView.getImage(GameThread.backgroundImageId);
                System.out.println(new StringBuffer().append(GameThread.backgroundColor).toString());
                GameThread.gameCanvas.getBufferGraphics().setColor(GameThread.backgroundColor);
                menuGraphics.setClip(0, 0, GameThread.gameCanvas.getWidth(), GameThread.gameCanvas.getHeight());
                menuGraphics.fillRect(0, 0, GameThread.gameCanvas.getWidth(), GameThread.gameCanvas.getHeight());
                menuGraphics.drawImage(background, GameThread.gameCanvas.getWidth() - background.getWidth() >> 1, GameThread.gameCanvas.getHeight() - background.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
                String line = null;
                // Four header lines are drawn centred, each below the one before. Only the second
                // is not bold.
                for (int i = 0; i < 4; ++i) {
                    switch (i) {
                        case 0: {
                            line = "Northwind Studio";
                            break;
                        }
                        case 1: {
                            line = "presents";
                            break;
                        }
                        case 2: {
                            line = "Chronicles of Avael";
                            break;
                        }
                        case 3: {
                            line = GameThread.gameTitle;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    boolean bold = true;
                    if (i == 1) {
                        bold = false;
                    }
                    TextRenderer.draw(line, bold, false, (byte)1, menuGraphics, GameThread.gameCanvas.getWidth() - TextRenderer.width(line, bold, false) >> 1, lineY);
                    lineY += TextRenderer.height(bold, false) + 4;
                }
                menuGraphics.setColor(0);
                // A 10-pixel black strip at the bottom holds the credit line.
                menuGraphics.fillRect(0, GameThread.gameCanvas.getHeight() - 10, GameThread.gameCanvas.getWidth(), 10);
                TextRenderer.draw("(c) by Robin Holloway", false, false, (byte)1, menuGraphics, 3, GameThread.gameCanvas.getHeight() - TextRenderer.height(false, false));
                GameThread.gameCanvas.repaint();
                GameThread.gameCanvas.serviceRepaints();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            final Graphics errorGraphics = GameThread.gameCanvas.getBufferGraphics();
            errorGraphics.setColor(16777215);
            try {
                errorGraphics.fillRect(0, 0, GameThread.gameCanvas.getWidth(), GameThread.gameCanvas.getHeight());
                errorGraphics.setColor(0);
                errorGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                errorGraphics.drawString("An exception occured!", 0, 10, Graphics.TOP | Graphics.LEFT);
                int y = 10 + TextRenderer.height(false, false);
                int pos = 0;
                final String text = t.toString() + ", free mem: " + Runtime.getRuntime().freeMemory() + ", total mem: " + Runtime.getRuntime().totalMemory();
                // print the message in chunks of 25 characters
                while (pos < text.length()) {
                    if (pos + 25 < text.length()) {
                        errorGraphics.drawString(text.substring(pos, pos + 25), 0, y, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        errorGraphics.drawString(text.substring(pos), 0, y, Graphics.TOP | Graphics.LEFT);
                    }
                    // The text wraps every 25 characters, so 60 characters print as lines of 25,
                    // 25 and 10.
                    pos += 25;
                    y += TextRenderer.height(false, false) + 5;
                }
                GameThread.gameCanvas.repaint();
                GameThread.gameCanvas.serviceRepaints();
                sleep(5000L);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Dereferences keyRepeater, so it may only be called while the loop started under "Continue" is
     * running. Modes 0 and 2 set delay and interval to 0, modes 1 and 3..7 set -1, and every other
     * mode, including 8, sets 400 and 150.
     */
    public static final void setMode(final int gameMode) {
        switch (gameMode) {
            case 0:
            case 2: {
                GameThread.keyRepeater.repeatDelay = 0;
                GameThread.keyRepeater.repeatInterval = 0;
                break;
            }
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                GameThread.keyRepeater.repeatDelay = -1;
                GameThread.keyRepeater.repeatInterval = -1;
                break;
            }
            default: {
                GameThread.keyRepeater.repeatDelay = 400;
                GameThread.keyRepeater.repeatInterval = 150;
                break;
            }
        }
        // The mode is stored after the repeat settings have changed.
        GameThread.gameMode = gameMode;
    }
}
