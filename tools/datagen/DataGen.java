/*
 * DataGen: a generator of placeholder data and of blank placeholder art and sound for the game.
 * Every image is one flat colour (a different colour per kind of thing), every sound is silent,
 * and the adventure is the smallest one in which each job of the game can be tried from New game.
 *
 * Run from the repository root (JDK 17, no other libraries):
 *
 *     java tools/datagen/DataGen.java src/main/resources
 *
 * Files written into the given directory (the classpath root; the game loads them as "/name"):
 *   33_37_0_0.png   strings (short count, writeUTF each, "***STRINGS***")
 *   33_36_0_0.png   adventure data (header, items, map elements, parts, NPCs, action groups,
 *                   empty image index), each section closed by its check string
 *   0.0.dat 0.1.dat the two maps (area 0.0 = storeroom, area 0.1 = cellar)
 *   33_38_0_0.png   silent MIDI;  s1.wav s2.wav s3.wav s5.wav silent WAV;  s4.mp3 silent MP3
 *   *.png           placeholder images: UI icons 33_n_0_0, items 60_<item>_0_0,
 *                   map elements 70_<element>_0_<state>, NPCs 50_<npc>_<frame>_0,
 *                   Lev (Knight) 45_103_<frame>_4, members of class index 1 and 2 (only from a
 *                   saved game) 43_104_<frame>_4 and 44_105_<frame>_4
 *
 * Map 0.0, storeroom (12x10), x to the right, y down.  # wall, . floor
 *       0 1 2 3 4 5 6 7 8 9 10 11
 *   0   # # # # # # # # # # #  #
 *   1   # p . b . # s . . . M  #    p (1,1) healing potion     b (3,1) short bow
 *   2   # . L . . # . G . . N  #    L (2,2) start              s (6,1) signpost: Read (effects 6, 7: quest "The gate")
 *   3   # v u . . A . . . . .  #    v (1,3) stairs down (travel to 0.1)   A (5,3) door: open/close
 *   4   # C . r $ # . . . . R  #    C (1,4) locked chest (pick lock 3): iron key, mana ring (casters), coin
 *   5   # # # # # # # # B # #  #    r (3,4) bread (Eat: -20 hp)   $ (4,4) purse: once, +50 gold, +150 exp (level up)
 *   6   # . . . . . . . . . .  #    R (10,4) bed: Rest      B (8,5) gate: Use with... the iron key (ends the quest: effect 8)
 *   7   # . a . . . . . g . .  #    G (7,2) sage: Talk / Learn a spell / Step aside (walks to M (10,1))
 *   8   # . . . . . . . . . .  #    N (10,2) bandit: Talk / Insult (turns hostile)
 *   9   # # # # # # # # # # #  #    g (8,7) hostile guard (club, walks up)   a (2,7) hostile archer
 *                                   (bow, holds its place); both behind the gate, seen once it opens
 *                                   u (2,3) where the stairs up of the cellar lead to
 *
 * Map 0.1, cellar (8x6)
 *       0 1 2 3 4 5 6 7
 *   0   # # # # # # # #
 *   1   # ^ d . . O . #    ^ (1,1) stairs up (travel to 0.0 (2,3))   d (2,1) arrival from 0.0
 *   2   # . . l . . . #    O (5,1) portal: Step through (saves to "Autosave", end sequence)
 *   3   # m . . . . V #    m (1,3) magic circle: gathers the party, teleport to T (4,4)
 *                          l (3,2) old letter
 *   4   # . . . T . . #    V (6,3) plaque: victory record, only for a party with a non-Knight
 *   5   # # # # # # # #
 *
 * Lev starts with the long sword (item 11), chain mail (16) and iron helmet (17); the bow and the
 * mana ring can be equipped. The sage teaches spell 7, which a Knight cannot learn (his magic
 * skills are -1), so Lev gets mana but no spell. Every element state has a look text (Inspect).
 * Indices of the items, elements, NPCs and action groups are the constants below.
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class DataGen {

    // ---- items (Weapon records); 11, 16 and 17 are equipped by New game ----
    static final int POTION = 0, KEY = 1, MANA_RING = 2, BOW = 3, GUARD_CLUB = 4, GUARD_FANGS = 5,
            ARCHER_BOW = 6, ARCHER_KNIFE = 7, SAGE_STAFF = 8, BANDIT_FISTS = 9, BANDIT_CLUB = 10,
            SWORD = 11, COIN = 12, BREAD = 13, LETTER = 14, ARROWS = 15, MAIL = 16, HELMET = 17;
    static final int ITEM_COUNT = 18;

    // ---- map elements (Inventory records); part i belongs to element i ----
    static final int FLOOR = 0, WALL = 1, DOOR = 2, CHEST = 3, GATE = 4, STAIRS_DOWN = 5, PURSE = 6,
            SIGN = 7, BED = 8, STAIRS_UP = 9, CIRCLE = 10, PORTAL = 11, PLAQUE = 12;
    static final int ELEMENT_COUNT = 13;

    // ---- NPCs (Unit records) ----
    static final int SAGE = 0, BANDIT = 1, GUARD = 2, ARCHER = 3;

    // ---- action groups (Event records) ----
    static final int G_POTION = 0, G_DOOR = 1, G_CHEST_PICK = 2, G_GATE_KEY = 3, G_STAIRS_DOWN = 4,
            G_PURSE = 5, G_SIGN = 6, G_REST = 7, G_STAIRS_UP = 8, G_CIRCLE = 9, G_PORTAL = 10,
            G_VICTORY = 11, G_SAGE_TALK = 12, G_SAGE_TEACH = 13, G_SAGE_ASIDE = 14,
            G_BANDIT_TALK = 15, G_BANDIT_INSULT = 16, G_BREAD = 17;

    // ---- ItemGroup triggers, Event modes, item slots and skills ----
    static final int T_USE = 0, T_STEP = 1, T_USE_WITH = 2, T_PICK_LOCK = 4;
    static final int M_MENU = 0, M_AUTO = 1;
    static final int NO_SLOT = -1, ALL_CLASSES = 0x7FFF;
    static final int BLADED = 22, BLUNT = 23, SHOOT = 26; // weapon skills (CreatureData.getStat ids)
    static final int CASTERS = 4 | 8 | 16 | 32 | 64; // Paladin, Cleric, Wizard, Warlock, Shadow
    static final int SPELL_TAUGHT = 7; // Divine Healing group (skill 30), 4 mana

    // ---- sprite columns ----
    static final int ITEM_COL = 60, ELEMENT_COL = 70, NPC_COL = 50;
    static final int LEV_COL = 45, LEV_ROW = 103, LEV_VARIANT = 4; // CreatureData, class index 0
    static final int START_FRAME = 38;

    static final String[] STOREROOM = {
        "############",
        "#p.b.#s...M#",
        "#.L..#.G..N#",
        "#vu..A.....#",
        "#C.r$#....R#",
        "########B###",
        "#..........#",
        "#.a.....g..#",
        "#..........#",
        "############",
    };
    static final String[] CELLAR = {
        "########",
        "#^d..O.#",
        "#..l...#",
        "#m....V#",
        "#...T..#",
        "########",
    };

    static File out;
    static final List<String> strings = new ArrayList<>();

    /** Adds a string to the pool and returns its id. */
    static int s(String text) {
        strings.add(text);
        return strings.size() - 1;
    }

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        s(""); // id 0: no text
        write("33_36_0_0.png", adventureData());
        write("0.0.dat", map(STOREROOM, 0));
        write("0.1.dat", map(CELLAR, 1));
        write("33_37_0_0.png", stringsFile()); // last: the other files add strings
        images();
        sounds();
        System.out.println("DataGen: wrote " + strings.size() + " strings, data, 2 maps, images and sounds to " + out);
    }

    // =============================================================================================
    // Adventure data file
    // =============================================================================================

    static byte[] adventureData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);

        // header
        int background = 0x203040;
        int[] start = at(STOREROOM, 'L');
        d.writeInt(background);                 // skipped int (colour written here as well)
        d.writeShort(s("Placeholder Quest"));   // title
        d.writeInt(background);                 // menu background colour
        position(d, 0, 0, start[0], start[1]);  // start area 0.0 and tile
        d.writeShort(s("Lev, a knight, wakes in an old storeroom. Placeholder prologue."));
        d.writeShort(s("Lev steps through the portal. Placeholder epilogue."));
        int[] credits = { s("Placeholder adventure"), s("+Data and art by DataGen"), s("Thanks for testing") };
        d.writeByte(credits.length);
        for (int c : credits) d.writeShort(c);
        d.writeUTF("***ADVENTURE***");

        items(d);
        d.writeUTF("***ITEMS***");
        elements(d);
        d.writeUTF("***MAP_ELEMENTS***");
        parts(d);
        d.writeUTF("***MAP_ELEMENT_PARTS***");
        npcs(d);
        d.writeUTF("***NPCS***");
        groups(d);
        d.writeUTF("***ACTIONGROUPSS***");
        d.writeShort(0); // image index: empty, every key is its own "/col_row_layer_variant.png"
        d.writeUTF("***IMAGEIDXS***");
        return bytes.toByteArray();
    }

    static void items(DataOutputStream d) throws IOException {
        d.writeShort(ITEM_COUNT);
        plain(d, POTION, "Healing potion", "Heals 15 hit points.", G_POTION);
        plain(d, KEY, "Iron key", "A heavy key. It fits the gate.");
        equip(d, MANA_RING, "Mana ring", "Raises maximum mana by 10.", 6, 7, 0, 60, 10);
        ranged(d, BOW, "Short bow", "A hunting bow.");
        melee(d, GUARD_CLUB, "Guard's club", "A studded club.", BLUNT, 8, 2);
        plain(d, GUARD_FANGS, "Guard's fangs", "Teeth, apparently.");
        ranged(d, ARCHER_BOW, "Archer's bow", "A worn bow.");
        plain(d, ARCHER_KNIFE, "Archer's knife", "A small knife.");
        plain(d, SAGE_STAFF, "Sage's staff", "A walking stick.");
        plain(d, BANDIT_FISTS, "Bandit's knuckles", "Brass knuckles.");
        melee(d, BANDIT_CLUB, "Bandit's club", "A crude club.", BLUNT, 6, 0);
        melee(d, SWORD, "Long sword", "Lev's sword.", BLADED, 8, 1);
        plain(d, COIN, "Silver coin", "An old coin.");
        plain(d, BREAD, "Bread", "Stale bread.", G_BREAD);
        plain(d, LETTER, "Old letter", "The ink has faded.");
        plain(d, ARROWS, "Arrows", "A bundle of arrows.");
        equip(d, MAIL, "Chain mail", "Armour class 2.", 2, NO_SLOT, 20, -1, 0);
        equip(d, HELMET, "Iron helmet", "Armour class 1.", 0, NO_SLOT, 10, -1, 0);
    }

    /** An item that cannot be worn, optionally with "Use" action groups. */
    static void plain(DataOutputStream d, int index, String name, String text, int... groups) throws IOException {
        weapon(d, index, name, text, NO_SLOT, NO_SLOT, 0, 0, null, null, 0, -1, 0, groups);
    }

    /** A worn item: slot, alternative slot, armour class (tenths) and one (stat, amount) pair. */
    static void equip(DataOutputStream d, int index, String name, String text, int slot, int altSlot,
                      int armour, int stat, int amount) throws IOException {
        weapon(d, index, name, text, slot, altSlot, 0, 0, null, null, armour, stat, amount);
    }

    /** A kind-1 melee weapon for slot 3, 1d(sides); bonus = penetration, attack and defence. */
    static void melee(DataOutputStream d, int index, String name, String text, int skill, int sides, int bonus) throws IOException {
        int[] weaponry = { skill, 1, sides, bonus, 1, 0, bonus, bonus, 0, 0 };
        weapon(d, index, name, text, 3, NO_SLOT, 0, 1, weaponry, null, 0, -1, 0);
    }

    /** A kind-2 ranged weapon for slot 4, 1d6, beam type 0, range 2/5/8. */
    static void ranged(DataOutputStream d, int index, String name, String text) throws IOException {
        int[] weaponry = { SHOOT, 1, 6, 0, 1, 0, 1, 0, 0, 0 };
        int[] bands = { 2, 5, 8, 0, -2, -4, 1, 0, 0 };
        weapon(d, index, name, text, 4, NO_SLOT, 4, 2, weaponry, bands, 0, -1, 0);
    }

    /** One WEAPON record, in the order Weapon(DataInputStream, Cache) reads it. */
    static void weapon(DataOutputStream d, int index, String name, String text, int slot, int altSlot,
                       int extraFlags, int kind, int[] weaponry, int[] bands, int armour,
                       int stat, int amount, int... groups) throws IOException {
        d.writeShort(s(name));
        d.writeShort(s(text));
        d.writeByte(slot);
        d.writeByte(altSlot);
        spriteKey(d, ITEM_COL, index, 0, 0);
        d.writeByte(0);            // light radius
        d.writeShort(index == MANA_RING ? CASTERS : ALL_CLASSES); // usage: who may equip it
        d.writeInt(10);            // value
        d.writeShort(0);           // cost
        d.writeShort(0);           // weight
        d.writeByte(extraFlags);
        d.writeByte(kind);
        if (kind != 0) for (int b : weaponry) d.writeByte(b); // skill, dice, sides, penetration, class, beam type, attack, defence, fog x2
        if (kind == 2) for (int b : bands) d.writeByte(b);    // near/mid/far range, modifier, bonus
        d.writeByte(armour);
        for (int pair = 0; pair < 6; pair++) {                // six (stat, amount) pairs
            d.writeByte(pair == 0 ? stat : -1);
            d.writeByte(pair == 0 ? amount : 0);
        }
        refs(d, groups);
    }

    static void elements(DataOutputStream d) throws IOException {
        d.writeShort(ELEMENT_COUNT);
        element(d, FLOOR, 0, 0, false, new String[] { "" });
        element(d, WALL, 1, 0, false, new String[] { "A stone wall." });
        element(d, DOOR, 1, 0, false, new String[] { "A wooden door. It is closed.", "A wooden door. It is open." }, G_DOOR);
        element(d, CHEST, 1, 0, true, new String[] { "A locked chest.", "An open chest." }, G_CHEST_PICK);
        element(d, GATE, 1, 0, false, new String[] { "A heavy gate with a keyhole.", "The gate stands open." }, G_GATE_KEY);
        element(d, STAIRS_DOWN, 2, 0, false, new String[] { "Stairs lead down." }, G_STAIRS_DOWN);
        element(d, PURSE, 2, 0, false, new String[] { "Something glitters here.", "" }, G_PURSE);
        element(d, SIGN, 1, 0, false, new String[] { "A signpost." }, G_SIGN);
        element(d, BED, 1, 0, false, new String[] { "A bed. Use it to rest." }, G_REST);
        element(d, STAIRS_UP, 2, 0, false, new String[] { "Stairs lead up." }, G_STAIRS_UP);
        element(d, CIRCLE, 2, 0, false, new String[] { "A magic circle." }, G_CIRCLE);
        element(d, PORTAL, 1, 0, false, new String[] { "A shimmering portal." }, G_PORTAL);
        element(d, PLAQUE, 2, 0, false, new String[] { "A plaque: only a party of many classes may claim victory here." }, G_VICTORY);
    }

    /**
     * One INVENTORY record: draw layer (0 ground, 1 decor, 2 object), initial state, a 1x1 grid, one
     * look text and sprite per state (the last state is the "open" one), action groups, contents.
     */
    static void element(DataOutputStream d, int index, int layer, int state, boolean container,
                        String[] looks, int... groups) throws IOException {
        d.writeByte(layer);
        d.writeByte(state);
        d.writeByte(looks.length - 1); // open state
        d.writeByte(1);                // grid width
        d.writeByte(1);                // grid height
        for (int st = 0; st < looks.length; st++) {
            d.writeShort(s(looks[st]));
            spriteKey(d, ELEMENT_COL, index, 0, st);
        }
        refs(d, groups);
        d.writeBoolean(container);
        if (container) {
            int[] contents = { KEY, MANA_RING, COIN };
            d.writeShort(contents.length);
            for (int item : contents) d.writeShort(item);
        }
    }

    static void parts(DataOutputStream d) throws IOException {
        d.writeShort(ELEMENT_COUNT);
        for (int e = 0; e < ELEMENT_COUNT; e++) {
            // type: 1 walkable, 2 door, 0 blocked; seeThrough: 1 = does not block sight
            int type, seeThrough;
            switch (e) {
                case WALL: type = 0; seeThrough = 0; break;
                case DOOR: case GATE: type = 2; seeThrough = 0; break;
                case CHEST: case SIGN: case BED: case PORTAL: type = 0; seeThrough = 1; break;
                default: type = 1; seeThrough = 1; // floor and the markers one walks onto
            }
            d.writeByte(0);     // column 0, row 0 of the element's grid
            d.writeShort(e);    // element
            d.writeByte(0);     // layer bits: drawn in the lower pass in every state
            d.writeByte(type);
            d.writeByte(seeThrough);
            d.writeByte(0);     // item placement box x, y, w, h
            d.writeByte(0);
            d.writeByte(32);
            d.writeByte(32);
        }
    }

    static void npcs(DataOutputStream d) throws IOException {
        d.writeShort(4);
        // base: melee attack, melee defence, melee damage, ranged attack, ranged defence, ranged
        // damage, armour class, movement (action points), detection (perception), stealth, and the
        // 4 foe bonuses
        unit(d, SAGE, "Sage", 12, new int[] { 1, 1, 0, 1, 1, 0, 0, 3, 10, 0, 0, 0, 0, 0 },
                -1, -1, -1, SAGE_STAFF, 0, 0, G_SAGE_TALK, G_SAGE_TEACH, G_SAGE_ASIDE);
        unit(d, BANDIT, "Bandit", 8, new int[] { 3, 2, 1, 2, 2, 0, 0, 4, 10, 0, 0, 0, 0, 0 },
                BANDIT_CLUB, -1, -1, BANDIT_FISTS, 0, 0, G_BANDIT_TALK, G_BANDIT_INSULT);
        unit(d, GUARD, "Guard", 10, new int[] { 4, 2, 2, 2, 2, 0, 0, 4, 10, 0, 0, 0, 0, 0 },
                GUARD_CLUB, -1, -1, GUARD_FANGS, 1, 0);
        unit(d, ARCHER, "Archer", 6, new int[] { 2, 1, 0, 4, 1, 1, 0, 4, 12, 0, 0, 0, 0, 0 },
                -1, ARCHER_BOW, ARROWS, ARCHER_KNIFE, 1, 1);
    }

    /**
     * One UNIT record (Combatant stream constructor, then Unit's fields). Side 1 = hostile. Mode 0
     * walks up to its targets, mode 1 (the archer) holds its place and shoots. Home = the tile the
     * map places it on.
     */
    static void unit(DataOutputStream d, int index, String name, int hp, int[] base, int meleeItem,
                     int rangedItem, int carried, int natural, int side, int mode, int... groups) throws IOException {
        d.writeShort(hp);  // max hp
        d.writeShort(hp);
        d.writeShort(0);   // max mp
        d.writeShort(0);
        for (int b : base) d.writeByte(b);
        for (int r = 0; r < 8; r++) d.writeByte(0); // resistances
        d.writeByte(0);    // no effects
        d.writeShort(NPC_COL);
        d.writeShort(index);
        d.writeByte(START_FRAME);
        d.writeByte(0);
        for (int slot = 0; slot < 12; slot++)
            d.writeShort(slot == 3 ? meleeItem : slot == 4 ? rangedItem : -1);
        if (carried >= 0) {
            d.writeShort(1);
            d.writeShort(carried);
        } else {
            d.writeShort(0);
        }
        d.writeShort(natural); // natural weapon: dropped on death, must be an item
        d.writeShort(s(name));
        d.writeByte(side);
        d.writeByte(mode);
        int[] home = at(STOREROOM, "GNga".charAt(index));
        d.writeShort(home[0]);
        d.writeShort(home[1]);
        refs(d, groups);
    }

    static void groups(DataOutputStream d) throws IOException {
        int[] down = at(CELLAR, 'd'), up = at(STOREROOM, 'u'), circleTarget = at(CELLAR, 'T');
        int[] aside = at(STOREROOM, 'M');
        int gateQuest = s("The gate");
        d.writeShort(18);

        // G_POTION: Use in the inventory heals and uses the potion up
        group(d, T_USE, s("Drink"), M_AUTO, null, heal(15), removeItem(POTION));
        // G_DOOR: open/close (state + 1, wrapping)
        group(d, T_USE, s("Open or close"), M_AUTO, null, setState(DOOR, 0, 0));
        // G_CHEST_PICK: shown as "Pick lock" while the chest is locked; lockpick 3 suffices
        pickLock(d, 3, setState(CHEST, 1, 1));
        // G_GATE_KEY: Use with... the iron key opens the gate and takes the key
        useWith(d, KEY, setState(GATE, 1, 1), removeItem(KEY),
                message(6, 0, s("The key turns. The gate swings open.")), questDone(gateQuest));
        // G_STAIRS_DOWN / G_STAIRS_UP: travel between the areas
        group(d, T_STEP, 0, M_AUTO, null, travel(0, 1, down, s("Cellar"), s("You climb down the stairs.")));
        // G_PURSE: once (while in state 0): gold, experience for one level up, then state 1
        group(d, T_STEP, 0, M_AUTO, stateIs(PURSE, 0),
                message(6, s("A purse"), s("You find 50 coins and feel more experienced.")),
                gold(50), experience(150), setState(PURSE, 1, 1));
        // G_SIGN: two messages (effect 6 at once, effect 7 through the change list: also a quest)
        group(d, T_USE, s("Read"), M_AUTO, null,
                message(6, s("Signpost"), s("South: the guard room. West: the storeroom.")),
                message(7, gateQuest, s("Find the key that opens the gate to the south.")));
        // G_REST
        group(d, T_USE, s("Rest"), M_AUTO, null, new byte[] { 18 });
        group(d, T_STEP, 0, M_AUTO, null, travel(0, 0, up, s("Storeroom"), s("You climb back up.")));
        // G_CIRCLE: unites a divided party (effect 21), then teleports it within the cellar (no
        // message: it is dropped within an area)
        group(d, T_STEP, 0, M_AUTO, null, new byte[] { 21 }, travel(0, 1, circleTarget, 0, 0));
        // G_PORTAL: a script's save to the store "Autosave" (effect 23), then the end sequence
        // (menu, so Cancel is possible)
        group(d, T_USE, s("Step through"), M_MENU, null, save(s("Autosave")), new byte[] { 12 });
        // G_VICTORY: victory record; needs a member of a class other than Knight (flags 4..512)
        group(d, T_STEP, 0, M_AUTO, classIn(0x3FC), victory(1),
                message(6, s("Victory"), s("Your deeds are recorded.")));
        // G_SAGE_TALK: two lines, the second only while the party carries the iron key
        group(d, T_USE, s("Talk"), M_MENU, null, dialogue(s("Sage"),
                s("Greetings."), s("Welcome, knight. The chest by the west wall hides a key."), null,
                s("I have the key."), s("Then open the gate to the south. Beware of the guards."), carries(KEY)));
        // G_SAGE_TEACH
        group(d, T_USE, s("Learn a spell"), M_MENU, null, teach(SPELL_TAUGHT),
                message(6, 0, s("The sage explains a spell of healing.")));
        // G_SAGE_ASIDE: moves the sage's home; he walks there
        group(d, T_USE, s("Step aside"), M_MENU, null, moveNpc(SAGE, aside));
        // G_BANDIT_TALK
        group(d, T_USE, s("Talk"), M_MENU, null, dialogue(s("Bandit"),
                s("Who are you?"), s("Nobody you need to know."), null));
        // G_BANDIT_INSULT: turns the bandit hostile
        group(d, T_USE, s("Insult"), M_MENU, null,
                message(6, 0, s("The bandit draws his club!")), hostile(BANDIT));
        // G_BREAD: Use in the inventory; the stale bread costs 20 hit points (the potion and rest heal them)
        group(d, T_USE, s("Eat"), M_AUTO, null, heal(-20), removeItem(BREAD));
    }

    /** One EVENT record: ItemGroup (trigger only), label, mode, conditions, effects. */
    static void group(DataOutputStream d, int trigger, int label, int mode, byte[] condition, byte[]... effects) throws IOException {
        d.writeByte(trigger);
        eventTail(d, label, mode, condition, effects);
    }

    static void pickLock(DataOutputStream d, int difficulty, byte[]... effects) throws IOException {
        d.writeByte(T_PICK_LOCK);
        d.writeByte(difficulty);
        eventTail(d, s("Pick lock"), M_MENU, null, effects); // lock groups must have mode 0
    }

    static void useWith(DataOutputStream d, int item, byte[]... effects) throws IOException {
        d.writeByte(T_USE_WITH);
        d.writeByte(1);
        d.writeShort(item);
        eventTail(d, s("Use the key"), M_AUTO, null, effects);
    }

    static void eventTail(DataOutputStream d, int label, int mode, byte[] condition, byte[][] effects) throws IOException {
        d.writeShort(label);
        d.writeByte(mode);
        conditions(d, condition);
        d.writeShort(effects.length);
        for (byte[] e : effects) d.write(e);
    }

    /** A CONDITIONLIST of zero or one clause. */
    static void conditions(DataOutputStream d, byte[] clause) throws IOException {
        d.writeShort(clause == null ? 0 : 1);
        if (clause != null) d.write(clause);
    }

    // ---- condition clauses (negated = false) ----

    static byte[] stateIs(int element, int state) throws IOException {
        return bytes(b -> { b.writeBoolean(false); b.writeByte(1); b.writeByte(state); b.writeByte(0); b.writeShort(element); });
    }

    static byte[] carries(int item) throws IOException {
        return bytes(b -> { b.writeBoolean(false); b.writeByte(0); b.writeShort(item); b.writeShort(-1); b.writeByte(1); });
    }

    static byte[] classIn(int mask) throws IOException {
        return bytes(b -> { b.writeBoolean(false); b.writeByte(3); b.writeShort(mask); });
    }

    // ---- effects ----

    static byte[] travel(int areaX, int areaY, int[] tile, int title, int text) throws IOException {
        return bytes(b -> { b.writeByte(0); position(b, areaX, areaY, tile[0], tile[1]); b.writeShort(title); b.writeShort(text); });
    }

    static byte[] setState(int element, int value, int mode) throws IOException {
        return bytes(b -> { b.writeByte(1); b.writeShort(element); b.writeByte(value); b.writeByte(mode); });
    }

    static byte[] removeItem(int item) throws IOException {
        return bytes(b -> { b.writeByte(2); b.writeShort(item); });
    }

    static byte[] message(int type, int title, int text) throws IOException {
        return bytes(b -> { b.writeByte(type); b.writeShort(title); b.writeShort(text); });
    }

    static byte[] heal(int amount) throws IOException {
        return bytes(b -> { b.writeByte(9); b.writeShort(amount); b.writeByte(0); });
    }

    /** Effect 8: the quest of that title is done (and a sound of that name would play). */
    static byte[] questDone(int title) throws IOException {
        return bytes(b -> { b.writeByte(8); b.writeShort(title); });
    }

    static byte[] moveNpc(int npc, int[] tile) throws IOException {
        return bytes(b -> { b.writeByte(10); position(b, 0, 0, tile[0], tile[1]); b.writeShort(npc); });
    }

    /** Effect 11: speaker, then (player line, speaker line, condition or null) triples. */
    static byte[] dialogue(int speaker, Object... lines) throws IOException {
        return bytes(b -> {
            b.writeByte(11);
            b.writeShort(speaker);
            b.writeShort(lines.length / 3);
            for (int i = 0; i < lines.length; i += 3) {
                b.writeShort((Integer) lines[i]);
                b.writeShort((Integer) lines[i + 1]);
                b.writeBoolean(lines[i + 2] != null);
                if (lines[i + 2] != null) conditions(b, (byte[]) lines[i + 2]);
            }
        });
    }

    static byte[] gold(int amount) throws IOException {
        return bytes(b -> { b.writeByte(16); b.writeShort(amount); b.writeByte(0); });
    }

    static byte[] experience(int amount) throws IOException {
        return bytes(b -> { b.writeByte(17); b.writeShort(amount); });
    }

    static byte[] hostile(int npc) throws IOException {
        return bytes(b -> { b.writeByte(19); b.writeShort(npc); b.writeByte(1); });
    }

    static byte[] teach(int spell) throws IOException {
        return bytes(b -> { b.writeByte(20); b.writeByte(spell); });
    }

    static byte[] victory(int bits) throws IOException {
        return bytes(b -> { b.writeByte(22); b.writeShort(bits); });
    }

    static byte[] save(int storeName) throws IOException {
        return bytes(b -> { b.writeByte(23); b.writeShort(storeName); });
    }

    // =============================================================================================
    // Maps, strings and small writers
    // =============================================================================================

    /** A map file: size, no darkness, no map-wide groups, then each cell row by row. */
    static byte[] map(String[] rows, int area) throws IOException {
        return bytes(d -> {
            d.writeShort(rows[0].length());
            d.writeShort(rows.length);
            d.writeByte(0); // not dark
            d.writeByte(0); // no map-wide action groups
            for (String row : rows) {
                for (char c : row.toCharArray()) cell(d, c, area);
            }
            d.writeUTF("***MAP_CONTENT***");
        });
    }

    /** One cell: flags (part count, item count << 3, 0x80 = NPC), parts, NPC index, items. */
    static void cell(DataOutputStream d, char c, int area) throws IOException {
        int object = -1, item = -1, npc = -1;
        switch (c) {
            case '#': d.writeByte(1); d.writeShort(WALL); return;
            case '.': case 'L': case 'u': case 'M': case 'd': case 'T': break;
            case 'p': item = POTION; break;
            case 'b': item = BOW; break;
            case 'r': item = BREAD; break;
            case 'l': item = LETTER; break;
            case 'A': object = DOOR; break;
            case 'B': object = GATE; break;
            case 'C': object = CHEST; break;
            case 'v': object = STAIRS_DOWN; break;
            case '$': object = PURSE; break;
            case 's': object = SIGN; break;
            case 'R': object = BED; break;
            case '^': object = STAIRS_UP; break;
            case 'm': object = CIRCLE; break;
            case 'O': object = PORTAL; break;
            case 'V': object = PLAQUE; break;
            case 'G': npc = SAGE; break;
            case 'N': npc = BANDIT; break;
            case 'g': npc = GUARD; break;
            case 'a': npc = ARCHER; break;
            default: throw new IllegalArgumentException("map " + area + ": unknown cell " + c);
        }
        int partCount = object >= 0 ? 2 : 1;
        d.writeByte(partCount | (item >= 0 ? 1 << 3 : 0) | (npc >= 0 ? 0x80 : 0));
        d.writeShort(FLOOR);
        if (object >= 0) d.writeShort(object);
        if (npc >= 0) d.writeByte(npc);
        if (item >= 0) d.writeShort(item);
    }

    static byte[] stringsFile() throws IOException {
        return bytes(d -> {
            d.writeShort(strings.size());
            for (String t : strings) d.writeUTF(t);
            d.writeUTF("***STRINGS***");
        });
    }

    /** Where a character stands in a map (exactly once). */
    static int[] at(String[] rows, char c) {
        int[] found = null;
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                if (rows[y].charAt(x) != c) continue;
                if (found != null) throw new IllegalStateException("twice in a map: " + c);
                found = new int[] { x, y };
            }
        }
        if (found == null) throw new IllegalStateException("not in the map: " + c);
        return found;
    }

    static void position(DataOutputStream d, int areaX, int areaY, int x, int y) throws IOException {
        d.writeShort(areaX);
        d.writeShort(areaY);
        d.writeShort(x);
        d.writeShort(y);
    }

    static void spriteKey(DataOutputStream d, int col, int row, int layer, int variant) throws IOException {
        d.writeShort(col);
        d.writeShort(row);
        d.writeByte(layer);
        d.writeByte(variant);
    }

    /** Action-group references of a holder: short count, then the group indices. */
    static void refs(DataOutputStream d, int[] groups) throws IOException {
        d.writeShort(groups.length);
        for (int g : groups) d.writeShort(g);
    }

    interface Writer { void write(DataOutputStream d) throws IOException; }

    static byte[] bytes(Writer w) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        w.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    // =============================================================================================
    // Placeholder images: one flat colour each
    // =============================================================================================

    static final int FILL = 0, FRAME = 1, FIGURE = 2, SQUARE = 3;

    static void images() throws IOException {
        // title screen and main menu
        png("33_22_0_0.png", 160, 60, 0x2E4A7D, FILL);  // title
        png("33_5_0_0.png", 160, 24, 0x4A6FA5, FILL);   // subtitle
        png("33_4_0_0.png", 160, 40, 0x6B8EC6, FILL);   // bottom
        png("33_21_0_0.png", 176, 120, 0x35506E, FILL); // menu background
        // frames of the message boxes (strips cut from x 0 to the widths given)
        png("33_0_0_0.png", 34, 176, 0x7A5230, FILL);   // titled box: 0..12, 13..26, 26..34 x 176
        png("33_26_0_0.png", 39, 130, 0x8A6240, FILL);  // tall box: 0..7 x 128, 7..23 and 23..39 x 130
        png("33_29_0_0.png", 9, 130, 0x9A7250, FILL);   // small box: 0..5 x 72, 5..9 x 130
        png("33_24_0_0.png", 120, 18, 0xE0D0B0, FILL);  // choice menu row (width and height < 128)
        // panels cut by drawRegion
        png("33_12_0_0.png", 45, 40, 0xB0A080, FILL);   // inventory frame pieces up to (30+15, 25+15)
        png("33_13_0_0.png", 63, 11, 0xC08040, FILL);   // status icons up to x 55+8, frame corner (30,0,7,7)
        png("33_18_0_0.png", 227, 27, 0xC04040, FILL);  // slot pictures up to x 204+23 and h 27; icons x 173
        png("33_40_0_0.png", 114, 27, 0xFFFF80, FILL);  // beams up to x 94+20, y 24+3
        png("33_41_0_0.png", 440, 11, 0x80C0FF, FILL);  // 40 spell icons of 11x11
        png("33_23_0_0.png", 64, 32, 0xFFFFFF, FILL);   // closing logo
        // markers drawn whole over the map or on the soft keys
        png("33_10_0_0.png", 32, 32, 0xFFFFFF, FRAME);  // centre marker, drawn at the tile corner
        png("33_6_0_0.png", 24, 24, 0xFFFF00, FRAME);   // cursor
        png("33_7_0_0.png", 24, 24, 0xFF0000, FRAME);   // target
        png("33_11_0_0.png", 24, 24, 0x00FFFF, FRAME);  // turn cursor
        png("33_8_0_0.png", 16, 11, 0x2040A0, FILL);    // soft key icons in a 32x19 button
        png("33_9_0_0.png", 16, 11, 0x20A040, FILL);
        png("33_3_0_0.png", 40, 10, 0xFF4040, FILL);    // combat indicator, top centre
        png("33_32_0_0.png", 16, 16, 0x808080, FILL);   // declared, not drawn by the code
        png("33_33_0_0.png", 16, 16, 0x808080, FILL);
        png("33_39_0_0.png", 16, 16, 0x808080, FILL);

        // map elements, one image per state
        int[][] elementColours = {
            { 0x8C7B5A }, { 0x404040 }, { 0x8B4513, 0xD2A46E }, { 0xB8860B, 0xFFD700 },
            { 0x6B1F1F, 0xC08080 }, { 0x00CED1 }, { 0xFFA500, 0x806040 }, { 0xA0522D },
            { 0x4682B4 }, { 0x00CED1 }, { 0x9370DB }, { 0x00FF7F }, { 0xF0F0F0 },
        };
        for (int e = 0; e < ELEMENT_COUNT; e++) {
            boolean marker = e == STAIRS_DOWN || e == PURSE || e == STAIRS_UP || e == CIRCLE || e == PLAQUE;
            for (int st = 0; st < elementColours[e].length; st++)
                png(ELEMENT_COL + "_" + e + "_0_" + st + ".png", 32, 32, elementColours[e][st], marker ? SQUARE : FILL);
        }
        // items: 16x16 squares, shades of yellow
        for (int i = 0; i < ITEM_COUNT; i++)
            png(ITEM_COL + "_" + i + "_0_0.png", 16, 16, 0xFFFF00 - i * 0x080800, FILL);
        // characters: every frame the code can set (SpriteKey.frameIndexOf, MapView's tables)
        int[] npcColours = { 0x32CD32, 0xFF8C00, 0xDC143C, 0xFF1493 };
        for (int frame = 32; frame <= 76; frame++) {
            if (frame > 48 && frame < 61) continue;
            png(LEV_COL + "_" + LEV_ROW + "_" + frame + "_" + LEV_VARIANT + ".png", 32, 32, 0x1E90FF, FIGURE);
            png("43_104_" + frame + "_" + LEV_VARIANT + ".png", 32, 32, 0x9ACD32, FIGURE);
            png("44_105_" + frame + "_" + LEV_VARIANT + ".png", 32, 32, 0xBA55D3, FIGURE);
            for (int n = 0; n < npcColours.length; n++)
                png(NPC_COL + "_" + n + "_" + frame + "_0.png", 32, 32, npcColours[n], FIGURE);
        }
    }

    /** FILL: whole image; FRAME: 2-pixel border; FIGURE: 20x28 standing block; SQUARE: 16x16 centre. */
    static void png(String name, int w, int h, int rgb, int style) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int colour = 0xFF000000 | rgb;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean on;
                switch (style) {
                    case FRAME: on = x < 2 || y < 2 || x >= w - 2 || y >= h - 2; break;
                    case FIGURE: on = x >= 6 && x < 26 && y >= 4; break;
                    case SQUARE: on = x >= 8 && x < 24 && y >= 8 && y < 24; break;
                    default: on = true;
                }
                if (on) image.setRGB(x, y, colour);
            }
        }
        ImageIO.write(image, "png", new File(out, name));
    }

    // =============================================================================================
    // Silent sounds
    // =============================================================================================

    static void sounds() throws IOException {
        for (String name : new String[] { "s1.wav", "s2.wav", "s3.wav", "s5.wav" }) write(name, silentWav());
        write("s4.mp3", silentMp3());
        write("33_38_0_0.png", silentMidi());
    }

    /** 0.1 s of 8-bit mono PCM at 8000 Hz, all samples at the midpoint. */
    static byte[] silentWav() throws IOException {
        int samples = 800;
        byte[] header = bytes(d -> {
            d.writeBytes("RIFF");
            d.writeInt(Integer.reverseBytes(36 + samples));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));    // PCM
            d.writeShort(Short.reverseBytes((short) 1));    // mono
            d.writeInt(Integer.reverseBytes(8000));         // sample rate
            d.writeInt(Integer.reverseBytes(8000));         // byte rate
            d.writeShort(Short.reverseBytes((short) 1));    // block align
            d.writeShort(Short.reverseBytes((short) 8));    // bits per sample
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(samples));
        });
        byte[] wav = new byte[header.length + samples];
        System.arraycopy(header, 0, wav, 0, header.length);
        java.util.Arrays.fill(wav, header.length, wav.length, (byte) 0x80);
        return wav;
    }

    /** Ten MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) whose side info and data are zero. */
    static byte[] silentMp3() {
        int frameSize = 144 * 128000 / 44100; // 417 bytes, no padding
        byte[] mp3 = new byte[frameSize * 10];
        for (int f = 0; f < 10; f++) {
            mp3[f * frameSize] = (byte) 0xFF;
            mp3[f * frameSize + 1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
            mp3[f * frameSize + 2] = (byte) 0x90; // 128 kbit/s, 44.1 kHz
            mp3[f * frameSize + 3] = (byte) 0xC0; // mono
        }
        return mp3;
    }

    /** A format-0 standard MIDI file with one track: tempo, one bar of nothing, end of track. */
    static byte[] silentMidi() throws IOException {
        byte[] track = { 0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20,
                         (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00 };
        return bytes(d -> {
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);  // format 0
            d.writeShort(1);  // one track
            d.writeShort(96); // ticks per quarter note
            d.writeBytes("MTrk");
            d.writeInt(track.length);
            d.write(track);
        });
    }
}
