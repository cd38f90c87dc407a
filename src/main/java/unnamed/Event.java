package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An event whose effects are applied and reported, in order, whenever its condition holds.
 */
public final class Event
{
    /**
     * Returns the events whose kind equals b. When weapon is not null, an event must also list
     * that exact instance among its items, compared by identity. A null array gives an empty list.
     * A null weapon filters by kind alone.
     */
    public static final ObjectList findEvents(Event[] events, byte b, Weapon weapon)
    {
        ObjectList list = new ObjectList();
        if(events == null)
            return list;
        // The short counter limits this to 32767 events.
        for(short i = 0; i < events.length; i++)
        {
            Event event = events[i];
            boolean flag = false;
            if(weapon != null)
            {
                // Stops at the first matching item.
                for(int j = 0; j < event.info.getItems().length && !flag; j++)
                    if(event.info.getItems()[j] == weapon)
                        flag = true;

            } else
            {
                flag = true;
            }
            if(event.info.kind == b && flag)
                list.add(event);
        }

        return list;
    }

    /**
     * Fields are read in stream order: items, name index, kind, condition, effect count, then the
     * effects. Changing the order breaks every stored event.
     */
    public Event(DataInputStream datainputstream, ObjectList objectlist, ObjectList objectlist1, ObjectList objectlist2, RecordFactory recordfactory)
        throws IOException
    {
        // Both defaults are replaced by the values read below.
        kind = 1;
        actions = new Effect[0];
        info = new ItemGroup(datainputstream, objectlist1);
        nameIndex = datainputstream.readShort();
        kind = datainputstream.readByte();
        condition = RecordFactory.readAction(datainputstream, objectlist, objectlist1, objectlist2, recordfactory);
        // The count is a signed short, so a negative value throws NegativeArraySizeException.
        actions = new Effect[datainputstream.readShort()];
        for(short i = 0; i < actions.length; i++)
            actions[i] = new Effect(datainputstream, objectlist, recordfactory);

    }

    /**
     * An event made here keeps kind 1 and no effects, so run only tests its condition and returns
     * the result.
     */
    protected Event(ItemGroup itemgroup, ConditionList conditionlist)
    {
        kind = 1;
        actions = new Effect[0];
        nameIndex = GameStrings.addString("");
        info = itemgroup;
        condition = conditionlist;
    }

    /**
     * Returns false and changes nothing when the condition fails. Otherwise it handles each effect
     * in array order and returns true, even if some effects were skipped. Each effect passes
     * through two switches: the first changes game state, the second posts a ChangeEvent to
     * messagesink. i and j are used only as the first two posted values for types 4 and 5,
     * narrowed to short. An unknown type throws a RuntimeException, and effects earlier in the
     * array keep their changes.
     */
    public final boolean execute(MessageSink messagesink, int i, int j)
        throws Exception
    {
        if(condition.allConditionsMet())
        {
            for(short i1 = 0; i1 < actions.length; i1++)
            {
                // The continue skips both switches for this effect, so nothing is applied and
                // nothing is posted for it. The remaining effects in the array still run.
                if(actions[i1].type == 0 && GameThread.partyMode == 1)
                {
                    MapView.showMessage("You are unable to leave the map as the group is not together .", "");
                    continue;
                }
                // Apply the effect to the game state
                switch(actions[i1].type)
                {
                // These types change nothing here. Their whole effect is the ChangeEvent the
                // second switch posts for them.
                case 0:
                case 1:
                case 7:
                case 8:
                case 10:
                case 12:
                case 13:
                case 19:
                case 23:
                    break;

                // Builds one dialogue page from every placement whose payload is null or met. A
                // start text is prefixed with the name of the best-matching party member, an end
                // text with s when s is not empty. Every part after the first is preceded by two
                // line breaks. Example: "Name: A", break, break, "Guard: B".
                case 11:
                {
                    String s;
                    CreatureData creaturedata;
                    Placement aplacement[];
                    s = GameStrings.getString(actions[i1].getShort((byte)10));
                    NodeList nodelist = (NodeList)actions[i1].getObject((byte)2);
                    // Null nodes count as no placements, giving a page with an empty body.
                    aplacement = nodelist.nodes == null ? new Placement[0] : nodelist.nodes;
                    Message message = new Message(s, null);
                    StringBuffer stringbuffer1 = new StringBuffer();
                    creaturedata = Party.bestMatch((byte)2);
                    boolean flag2 = false;
                    for(int k = 0; k < aplacement.length; k++)
                        if(aplacement[k].payload == null || aplacement[k].payload.allConditionsMet())
                        {
                            // Empty texts are skipped, so no blank lines or lone prefixes appear.
                            if(GameStrings.getString(aplacement[k].startTick).length() > 0)
                            {
                                if(flag2)
                                    stringbuffer1.append(GameStrings.lineBreakTag).append(GameStrings.lineBreakTag);
                                stringbuffer1.append(creaturedata.name).append(": ").append(GameStrings.getString(aplacement[k].startTick));
                                flag2 = true;
                            }
                            if(GameStrings.getString(aplacement[k].endTick).length() > 0)
                            {
                                if(flag2)
                                    stringbuffer1.append(GameStrings.lineBreakTag).append(GameStrings.lineBreakTag);
                                if(s.length() > 0)
                                    stringbuffer1.append(s).append(": ");
                                stringbuffer1.append(GameStrings.getString(aplacement[k].endTick));
                                flag2 = true;
                            }
                        }

                    message.addPage(new String[] {
                        "", stringbuffer1.toString()
                    });
                    MessageBox.open(MapView.canvas, message, -1, -1);
                    break;
                }

                // The current member is tried first. Otherwise slots are tried in order until one
                // removes the item, so at most one copy is removed.
                case 2:
                    if(!Party.current().removeEquipment((Weapon)actions[i1].getObject((byte)4)))
                    {
                        boolean flag = false;
                        for(int j1 = 0; j1 < Party.countSlots() && !flag; j1++)
                        {
                            CreatureData creaturedata1 = Party.slot(j1);
                            flag = creaturedata1.removeEquipment((Weapon)actions[i1].getObject((byte)4));
                        }

                    }
                    break;

                case 3:
                    Party.current().addItem((Weapon)actions[i1].getObject((byte)4));
                    break;

                case 4:
                    ((Inventory)actions[i1].getObject((byte)5)).addItem((Weapon)actions[i1].getObject((byte)4));
                    break;

                case 5:
                    ((Inventory)actions[i1].getObject((byte)5)).removeItem((Weapon)actions[i1].getObject((byte)4));
                    break;

                case 6:
                    MapView.showMessage(GameStrings.getString(actions[i1].getShort((byte)3)), GameStrings.getString(actions[i1].getShort((byte)10)));
                    break;

                // The amount from short 1 is scaled by the best stat 3 only when short 11 is 1 and
                // that stat is above 0, then rounded up. Example: 10 with stat 5 gives ceil(12.5)
                // = 13, and with stat 20 it gives 20. The result is then held at effectiveMaxHp.
                case 9:
                {
                    CreatureData creaturedata1 = Party.current();
                    int j2 = actions[i1].getShort((byte)1);
                    int i4;
                    if(actions[i1].getShort((byte)11) == 1 && (i4 = Party.bestMatch((byte)3).getStat((byte)3, true)) > 0)
                        if(i4 <= 3)
                            j2 = (int)Math.ceil(j2 * 1.1D);
                        else
                        if(i4 <= 6)
                            j2 = (int)Math.ceil(j2 * 1.25D);
                        else
                        if(i4 <= 9)
                            j2 = (int)Math.ceil(j2 * 1.4D);
                        else
                        if(i4 <= 12)
                            j2 = (int)Math.ceil(j2 * 1.6D);
                        else
                        if(i4 <= 15)
                            j2 = (int)Math.ceil(j2 * 1.6D);
                        else
                            j2 = (int)Math.ceil(j2 * 2D);
                    creaturedata1.setHp((short)(creaturedata1.hp + j2));
                    if(creaturedata1.hp > creaturedata1.effectiveMaxHp)
                        creaturedata1.setHp(creaturedata1.effectiveMaxHp);
                    break;
                }

                // The addition comes first and is then held at effectiveMaxMp, matching the
                // pattern used for hit points in type 9.
                case 14:
                {
                    Combatant combatant;
                    (combatant = Party.current()).setMaxMp((short)(combatant.mp + actions[i1].getShort((byte)1)));
                    if(combatant.mp > combatant.effectiveMaxMp)
                        combatant.setMaxMp(combatant.effectiveMaxMp);
                    break;
                }

                case 21:
                    GameThread.uniteParty(Party.current());
                    break;

                // Bits are only ORed in, so repeating the effect changes nothing further, and
                // nothing in this class clears them.
                case 22:
                    Party.day |= actions[i1].getShort((byte)15);
                    break;

                // Every slot whose stat for the looked-up skill is above 0 gains move byte0.
                // moveList is not checked first, so running this again adds the same Byte again.
                case 20:
                {
                    byte byte0;
                    byte abyte0 = SpriteData.lookupCode(byte0 = (byte)actions[i1].getShort((byte)14), (byte)5);
                    for(int k1 = 0; k1 < Party.countSlots(); k1++)
                    {
                        CreatureData creaturedata4;
                        if((creaturedata4 = Party.slot(k1)).getStat(abyte0, false) > 0)
                            creaturedata4.moveList.add(new Byte(byte0));
                    }

                    break;
                }

                // Short 12 picks the target: 1 means every active slot, 0 means the current
                // member, and any other value throws after the earlier sprites were already given.
                // create is called once for each recipient.
                case 15:
                {
                    ObjectList objectlist = (ObjectList)actions[i1].getObject((byte)8);
                    for(int l1 = 0; l1 < objectlist.size; l1++)
                    {
                        SpriteData spritedata1 = (SpriteData)objectlist.get(l1);
                        switch(actions[i1].getShort((byte)12))
                        {
                        case 1:
                            ObjectList objectlist2 = Party.activeSlots();
                            for(int j4 = 0; j4 < objectlist2.size; j4++)
                                ((CreatureData)objectlist2.get(j4)).addEffect(SpriteData.create(spritedata1.kind, spritedata1.group, spritedata1.value));

                            break;

                        case 0:
                            Party.current().addEffect(SpriteData.create(spritedata1.kind, spritedata1.group, spritedata1.value));
                            break;

                        default:
                            throw new RuntimeException((new StringBuffer()).append("Error: : ").append(actions[i1].getShort((byte)12)).toString());
                        }
                    }

                    break;
                }

                // A positive amount is raised by up to 50 percent and a negative amount is cut by
                // up to 25 percent, but only when short 11 is 1 and the best stat is above 0. A
                // negative amount is unchanged for stat 1 to 3. The int cast truncates toward
                // zero. Example with stat 7: 100 becomes 120 and -100 becomes -90. Zero stays 0.
                case 16:
                {
                    int k2 = actions[i1].getShort((byte)1);
                    int j4;
                    if(actions[i1].getShort((byte)11) == 1 && (j4 = Party.bestMatch((byte)2).getStat((byte)2, true)) > 0)
                        if(k2 > 0)
                            if(j4 <= 3)
                                k2 = (int)(k2 * 1.05D);
                            else
                            if(j4 <= 6)
                                k2 = (int)(k2 * 1.1D);
                            else
                            if(j4 <= 9)
                                k2 = (int)(k2 * 1.2D);
                            else
                            if(j4 <= 12)
                                k2 = (int)(k2 * 1.3D);
                            else
                            if(j4 <= 15)
                                k2 = (int)(k2 * 1.4D);
                            else
                                k2 = (int)(k2 * 1.5D);
                        else
                        if(j4 > 3)
                            if(j4 <= 6)
                                k2 = (int)(k2 * 0.94999999999999996D);
                            else
                            if(j4 <= 9)
                                k2 = (int)(k2 * 0.90000000000000002D);
                            else
                            if(j4 <= 12)
                                k2 = (int)(k2 * 0.84999999999999998D);
                            else
                            if(j4 <= 15)
                                k2 = (int)(k2 * 0.80000000000000004D);
                            else
                                k2 = (int)(k2 * 0.75D);
                    Party.gold += k2;
                    break;
                }

                // Raises Party.priority by short 1 and runs a level-up panel for each of slots 0
                // to 2 whose rank goes up. Empty slots are skipped.
                case 17:
                {
                    short word0 = actions[i1].getShort((byte)1);
                    for(int i3 = 0; i3 <= 2; i3++)
                    {
                        CreatureData creaturedata3;
                        if ((creaturedata3 = Party.slot(i3)) != null)
                        {
                            byte byte2 = creaturedata3.rankOf(Party.priority);
                            if(creaturedata3.rankOf(Party.priority + word0) > byte2)
                            {
                                int l2 = Party.priority + word0;
                                LevelPanel.stats = creaturedata3;
                                LevelPanel.level = l2;
                                LevelPanel.showPenalty = 0;
                                // Centres the 176 by 176 panel. Subtraction binds tighter than the
                                // shift, so a width of 240 gives (240 - 176) >> 1 = 32.
                                LevelPanel.originX = MapView.canvas.getWidth() - 176 >> 1;
                                LevelPanel.originY = MapView.canvas.getHeight() - 176 >> 1;
                                LevelPanel.graphics = MapView.canvas.getBufferGraphics();
                                LevelPanel.graphics.setColor(0);
                                LevelPanel.graphics.setClip(0, 0, MapView.canvas.getWidth(), MapView.canvas.getHeight());
                                // Clears the whole canvas to colour 0 first, then narrows drawing
                                // to the panel.
                                LevelPanel.graphics.fillRect(0, 0, MapView.canvas.getWidth(), MapView.canvas.getHeight());
                                LevelPanel.graphics.setClip(LevelPanel.originX, LevelPanel.originY, 176, 176);
                                LevelPanel.entries = new ObjectList();
                                LevelPanel.levels = new ObjectList();
                                LevelPanel.bonusFlags = new ObjectList();
                                LevelPanel.penalties = new ObjectList();
                                LevelPanel.hoverEntry = new ObjectList();
                                LevelPanel.pressedEntry = new ObjectList();
                                LevelPanel.frameImage = MapView.getImage(GameThread.STATUS_ICON);
                                // The help message is shown only while savedFlagG is still false,
                                // and setting it stops later level-ups from showing it again.
                                if(!GameThread.fifthProgressFlag)
                                {
                                    GameThread.fifthProgressFlag = true;
                                    MessageBox.open(MapView.canvas, new Message("", new String[][] {GameStrings.levelUpHelp
                                    }), -1, -1);
                                }
                                boolean flag = false;
                                int i5 = 1;
                                int j5 = 1;
                                int k5 = CreatureData.bonus(LevelPanel.stats.getStat((byte)101, true));
                                int i6 = CreatureData.bonus(LevelPanel.stats.getStat((byte)104, true));
                                // i5 is the hit point gain and j5 the mana gain. Each is 6 (or 3)
                                // plus twice the band, plus the value from moveGroupTowards.
                                // Example: band 2 and a returned 3 give 6 + 4 + 3 = 13. A flag
                                // value not listed keeps both at 1. Flags 2, 128, 256 and 512
                                // leave j5 at 1.
                                switch(LevelPanel.stats.accessFlags)
                                {
                                case 2:
                                    i5 = 6 + (k5 << 1) + GameThread.rollDice(1, 8);
                                    break;

                                case 4:
                                    i5 = 6 + (k5 << 1) + GameThread.rollDice(1, 8);
                                    j5 = GameThread.rollDice(1, 4) + 3 + (i6 << 1);
                                    break;

                                case 8:
                                    i5 = 6 + (k5 << 1) + GameThread.rollDice(1, 6);
                                    j5 = 6 + (i6 << 1) + GameThread.rollDice(1, 8);
                                    break;

                                case 16:
                                    i5 = 6 + (k5 << 1) + GameThread.rollDice(1, 4);
                                    j5 = 6 + (i6 << 1) + GameThread.rollDice(1, 8);
                                    break;

                                case 32:
                                    i5 = 6 + (k5 << 1) + GameThread.rollDice(1, 4);
                                    j5 = 6 + (i6 << 1) + GameThread.rollDice(1, 8);
                                    break;

                                case 64:
                                    i5 = 6 + (k5 << 1) + GameThread.rollDice(1, 6);
                                    j5 = 3 + (i6 << 1) + GameThread.rollDice(1, 4);
                                    break;

                                case 128: 
                                    i5 = 6 + (k5 << 1) + GameThread.rollDice(1, 6);
                                    break;

                                case 256: 
                                    i5 = 6 + (k5 << 1) + GameThread.rollDice(1, 8);
                                    break;

                                case 512: 
                                    i5 = 6 + (k5 << 1) + GameThread.rollDice(1, 6);
                                    break;
                                }
                                // Both gains are at least 1, whatever the band or the returned
                                // value.
                                if(i5 < 1)
                                    i5 = 1;
                                if(j5 < 1)
                                    j5 = 1;
                                LevelPanel.stats.setStat((byte)61, LevelPanel.stats.getStat((byte)61, false) + i5);
                                LevelPanel.stats.setHp(LevelPanel.stats.hp + i5);
                                // Mana is raised only for a creature whose stat 60 is above 0.
                                if(LevelPanel.stats.getStat((byte)60, false) > 0)
                                {
                                    LevelPanel.stats.setStat((byte)60, LevelPanel.stats.getStat((byte)60, false) + j5);
                                    LevelPanel.stats.setMaxMp(LevelPanel.stats.mp + j5);
                                }
                                // showPenalty steps through the phases: 0 attributes, 1 skills, 2
                                // spells, 3 summary. Only Accept ends the loop. Restart starts
                                // again from phase 0.
                                while(!flag) 
                                {
                                    LevelPanel.selectedIndex = 1;
                                    LevelPanel.scrollOffset = 0;
                                    switch(LevelPanel.showPenalty)
                                    {
                                    // Phase 0 gives one point over six attributes under one header
                                    // row. The four lists stay index-aligned; header rows hold
                                    // null.
                                    case 0:
                                        LevelPanel.knowledgePoints = 1;
                                        LevelPanel.entries.clear();
                                        LevelPanel.levels.clear();
                                        LevelPanel.bonusFlags.clear();
                                        LevelPanel.penalties.clear();
                                        LevelPanel.entries.add("Attributes");
                                        LevelPanel.bonusFlags.add(null);
                                        LevelPanel.levels.add(null);
                                        LevelPanel.penalties.add(null);
                                        LevelPanel.entries.add("Strength");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.levels.add(new Byte((byte)100));
                                        LevelPanel.penalties.add(new Byte(LevelPanel.stats.resolve));
                                        LevelPanel.entries.add("Constitution");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.levels.add(new Byte((byte)101));
                                        LevelPanel.penalties.add(new Byte(LevelPanel.stats.speed));
                                        LevelPanel.entries.add("Dexterity");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.levels.add(new Byte((byte)102));
                                        LevelPanel.penalties.add(new Byte(LevelPanel.stats.defense));
                                        LevelPanel.entries.add("Perception");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.levels.add(new Byte((byte)103));
                                        LevelPanel.penalties.add(new Byte(LevelPanel.stats.spirit));
                                        LevelPanel.entries.add("Charisma");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.levels.add(new Byte((byte)105));
                                        LevelPanel.penalties.add(new Byte(LevelPanel.stats.luck));
                                        LevelPanel.entries.add("Intelligence");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.levels.add(new Byte((byte)104));
                                        LevelPanel.penalties.add(new Byte(LevelPanel.stats.magic));
                                        break;

                                    // Phase 1 spends bonusPoints. A skill row appears only when
                                    // its raw stat is above -1, so -1 hides it. The magic group
                                    // appears only when effectiveMaxMp is above 0.
                                    case 1:
                                        LevelPanel.knowledgePoints = LevelPanel.stats.bonusPoints;
                                        LevelPanel.entries.clear();
                                        LevelPanel.levels.clear();
                                        LevelPanel.bonusFlags.clear();
                                        LevelPanel.penalties.clear();
                                        LevelPanel.entries.add("Weapon skills");
                                        LevelPanel.levels.add(null);
                                        if(LevelPanel.stats.getStat((byte)22, false) > -1)
                                        {
                                            LevelPanel.entries.add("Bladed");
                                            LevelPanel.levels.add(new Byte((byte)22));
                                        }
                                        if(LevelPanel.stats.getStat((byte)23, false) > -1)
                                        {
                                            LevelPanel.entries.add("Blunt");
                                            LevelPanel.levels.add(new Byte((byte)23));
                                        }
                                        if(LevelPanel.stats.getStat((byte)21, false) > -1)
                                        {
                                            LevelPanel.entries.add("Piercing");
                                            LevelPanel.levels.add(new Byte((byte)21));
                                        }
                                        if(LevelPanel.stats.getStat((byte)26, false) > -1)
                                        {
                                            LevelPanel.entries.add("Shoot");
                                            LevelPanel.levels.add(new Byte((byte)26));
                                        }
                                        if(LevelPanel.stats.getStat((byte)27, false) > -1)
                                        {
                                            LevelPanel.entries.add("Throw");
                                            LevelPanel.levels.add(new Byte((byte)27));
                                        }
                                        if(LevelPanel.stats.getStat((byte)25, false) > -1)
                                        {
                                            LevelPanel.entries.add("2-Handed");
                                            LevelPanel.levels.add(new Byte((byte)25));
                                        }
                                        LevelPanel.entries.add("General skills");
                                        LevelPanel.levels.add(null);
                                        if(LevelPanel.stats.getStat((byte)3, false) > -1)
                                        {
                                            LevelPanel.entries.add("Healing");
                                            LevelPanel.levels.add(new Byte((byte)3));
                                        }
                                        if(LevelPanel.stats.getStat((byte)4, false) > -1)
                                        {
                                            LevelPanel.entries.add("Lockpick");
                                            LevelPanel.levels.add(new Byte((byte)4));
                                        }
                                        if(LevelPanel.stats.getStat((byte)1, false) > -1)
                                        {
                                            LevelPanel.entries.add("Stealth");
                                            LevelPanel.levels.add(new Byte((byte)1));
                                        }
                                        if(LevelPanel.stats.getStat((byte)2, false) > -1)
                                        {
                                            LevelPanel.entries.add("Talking");
                                            LevelPanel.levels.add(new Byte((byte)2));
                                        }
                                        LevelPanel.entries.add("Adventure skills");
                                        LevelPanel.levels.add(null);
                                        if(LevelPanel.stats.getStat((byte)55, false) > -1)
                                        {
                                            LevelPanel.entries.add("Herb Lore");
                                            LevelPanel.levels.add(new Byte((byte)55));
                                        }
                                        if(LevelPanel.stats.getStat((byte)54, false) > -1)
                                        {
                                            LevelPanel.entries.add("Hunting");
                                            LevelPanel.levels.add(new Byte((byte)54));
                                        }
                                        if(LevelPanel.stats.getStat((byte)51, false) > -1)
                                        {
                                            LevelPanel.entries.add("Prayer");
                                            LevelPanel.levels.add(new Byte((byte)51));
                                        }
                                        if(LevelPanel.stats.getStat((byte)52, false) > -1)
                                        {
                                            LevelPanel.entries.add("Rumours");
                                            LevelPanel.levels.add(new Byte((byte)52));
                                        }
                                        if(LevelPanel.stats.getStat((byte)57, false) > -1)
                                        {
                                            LevelPanel.entries.add("Study");
                                            LevelPanel.levels.add(new Byte((byte)57));
                                        }
                                        if(LevelPanel.stats.getStat((byte)53, false) > -1)
                                        {
                                            LevelPanel.entries.add("Trickery");
                                            LevelPanel.levels.add(new Byte((byte)53));
                                        }
                                        if(LevelPanel.stats.getStat((byte)50, false) > -1)
                                        {
                                            LevelPanel.entries.add("Weapon Maintainance");
                                            LevelPanel.levels.add(new Byte((byte)50));
                                        }
                                        if(LevelPanel.stats.getStat((byte)56, false) > -1)
                                        {
                                            LevelPanel.entries.add("Weapon Poison");
                                            LevelPanel.levels.add(new Byte((byte)56));
                                        }
                                        if(LevelPanel.stats.effectiveMaxMp > 0)
                                        {
                                            LevelPanel.entries.add("Magic skills");
                                            LevelPanel.levels.add(null);
                                            if(LevelPanel.stats.getStat((byte)39, false) > -1)
                                            {
                                                LevelPanel.entries.add("Black Magic");
                                                LevelPanel.levels.add(new Byte((byte)39));
                                            }
                                            if(LevelPanel.stats.getStat((byte)30, false) > -1)
                                            {
                                                LevelPanel.entries.add("Divine Healing");
                                                LevelPanel.levels.add(new Byte((byte)30));
                                            }
                                            if(LevelPanel.stats.getStat((byte)31, false) > -1)
                                            {
                                                LevelPanel.entries.add("Divine Aid");
                                                LevelPanel.levels.add(new Byte((byte)31));
                                            }
                                            if(LevelPanel.stats.getStat((byte)32, false) > -1)
                                            {
                                                LevelPanel.entries.add("Divine Wrath");
                                                LevelPanel.levels.add(new Byte((byte)32));
                                            }
                                            if(LevelPanel.stats.getStat((byte)34, false) > -1)
                                            {
                                                LevelPanel.entries.add("Essenz Air");
                                                LevelPanel.levels.add(new Byte((byte)34));
                                            }
                                            if(LevelPanel.stats.getStat((byte)33, false) > -1)
                                            {
                                                LevelPanel.entries.add("Essence Fire");
                                                LevelPanel.levels.add(new Byte((byte)33));
                                            }
                                            if(LevelPanel.stats.getStat((byte)35, false) > -1)
                                            {
                                                LevelPanel.entries.add("Essenz Water/Earth");
                                                LevelPanel.levels.add(new Byte((byte)35));
                                            }
                                            if(LevelPanel.stats.getStat((byte)36, false) > -1)
                                            {
                                                LevelPanel.entries.add("Mind Domination");
                                                LevelPanel.levels.add(new Byte((byte)36));
                                            }
                                            if(LevelPanel.stats.getStat((byte)38, false) > -1)
                                            {
                                                LevelPanel.entries.add("Mind Offensive");
                                                LevelPanel.levels.add(new Byte((byte)38));
                                            }
                                            if(LevelPanel.stats.getStat((byte)37, false) > -1)
                                            {
                                                LevelPanel.entries.add("Mind Protection");
                                                LevelPanel.levels.add(new Byte((byte)37));
                                            }
                                        }
                                        // bonusFlags and penalties are filled afterwards so they
                                        // line up with entries. A null level marks a header row.
                                        for(int i9 = 0; i9 < LevelPanel.entries.size; i9++)
                                            if(LevelPanel.levels.get(i9) == null)
                                            {
                                                LevelPanel.bonusFlags.add(null);
                                                LevelPanel.penalties.add(null);
                                            } else
                                            {
                                                LevelPanel.bonusFlags.add(Boolean.FALSE);
                                                LevelPanel.penalties.add(new Byte((byte)18));
                                            }

                                        break;

                                    case 2:
                                        // accessFlags 16 picks two spells per level-up, every
                                        // other value picks one.
                                        if(LevelPanel.stats.getStat((byte)60, false) > 0)
                                        {
                                            if(LevelPanel.stats.accessFlags == 16)
                                                LevelPanel.knowledgePoints = 2;
                                            else
                                                LevelPanel.knowledgePoints = 1;
                                            // The order of this list sets the order of the spell
                                            // menu.
                                            ObjectList spells = new ObjectList(41, 5);
                                            spells.add(new Byte((byte)13));
                                            spells.add(new Byte((byte)29));
                                            spells.add(new Byte((byte)14));
                                            spells.add(new Byte((byte)21));
                                            spells.add(new Byte((byte)7));
                                            spells.add(new Byte((byte)28));
                                            spells.add(new Byte((byte)9));
                                            spells.add(new Byte((byte)8));
                                            spells.add(new Byte((byte)35));
                                            spells.add(new Byte((byte)38));
                                            spells.add(new Byte((byte)37));
                                            spells.add(new Byte((byte)39));
                                            spells.add(new Byte((byte)36));
                                            spells.add(new Byte((byte)2));
                                            spells.add(new Byte((byte)4));
                                            spells.add(new Byte((byte)3));
                                            spells.add(new Byte((byte)1));
                                            spells.add(new Byte((byte)0));
                                            spells.add(new Byte((byte)34));
                                            spells.add(new Byte((byte)30));
                                            spells.add(new Byte((byte)6));
                                            spells.add(new Byte((byte)18));
                                            spells.add(new Byte((byte)20));
                                            spells.add(new Byte((byte)5));
                                            spells.add(new Byte((byte)33));
                                            spells.add(new Byte((byte)16));
                                            spells.add(new Byte((byte)41));
                                            spells.add(new Byte((byte)22));
                                            spells.add(new Byte((byte)11));
                                            spells.add(new Byte((byte)12));
                                            spells.add(new Byte((byte)24));
                                            spells.add(new Byte((byte)26));
                                            spells.add(new Byte((byte)23));
                                            spells.add(new Byte((byte)25));
                                            for(int j6 = 0; j6 < LevelPanel.knowledgePoints; j6++)
                                            {
                                                MessageBox.open(MapView.canvas, new Message("", new String[][] {
                                                    new String[] {
                                                        "", "Learn a new spell."
                                                    }
                                                }), -1, -1);
                                                ObjectList objectlist4 = new ObjectList();
                                                // Offer only spells whose skill is high enough and that are not yet known or chosen
                                                for(int i7 = 0; i7 < spells.size; i7++)
                                                {
                                                    Byte spell = (Byte)spells.get(i7);
                                                    byte skillId = SpriteData.lookupCode(spell.byteValue(), (byte)5);
                                                    // A spell is offered when the creature's skill
                                                    // reaches the value from lookupCode with argument 7
                                                    // and the spell is neither known nor already picked.
                                                    // A spell whose skill code is 39 is never offered.
                                                    if(LevelPanel.stats.getStat(skillId, true) >= SpriteData.lookupCode(spell.byteValue(), (byte)7) && LevelPanel.stats.moveList.indexOf(spell) == -1 && LevelPanel.pressedEntry.indexOf(spell) == -1 && skillId != 39)
                                                        objectlist4.add(spell);
                                                }

                                                byte byte0;
                                                if(objectlist4.size != 0)
                                                {
                                                    if((byte0 = MenuScreen.showMenu(LevelPanel.stats, objectlist4, "Learn")) != -1)
                                                        LevelPanel.pressedEntry.add(new Byte(byte0));
                                                    else
                                                    {
                                                        // Cancelling the menu repeats the same pick, so the
                                                        // player cannot skip a spell while candidates exist.
                                                        // With no candidates the pick is used up and only a
                                                        // message is shown.
                                                        j6--;
                                                        MessageBox.open(MapView.canvas, new Message("", new String[][] {
                                                            new String[] {
                                                                "", "You must learn some new magic!"
                                                            }
                                                        }), -1, -1);
                                                    }
                                                } else
                                                {
                                                    MessageBox.open(MapView.canvas, new Message("", new String[][] {
                                                        new String[] {
                                                            "", "You are unfortuanately unable to learn any new magic. Improve your magic skills!"
                                                        }
                                                    }), -1, -1);
                                                }
                                            }

                                            // Chosen spells go into moveList only after every pick
                                            // is made. Until then, pressedEntry keeps a spell from
                                            // being offered twice in the same level-up.
                                            LevelPanel.stats.moveList.addAll(LevelPanel.pressedEntry);
                                        }
                                        // Phase 2 jumps straight to 3 and so bypasses the
                                        // increment below. If stat 60 is not above 0, no spell is
                                        // offered and the summary follows at once.
                                        LevelPanel.showPenalty = 3;
                                        break;
                                    }
                                    // Phases 0 and 1 draw the panel and run the input loop.
                                    // Afterwards, every row flagged TRUE gains one point. In phase
                                    // 0 bonusMode keeps the chosen attribute, which the summary
                                    // and Restart read back. In phase 1 each raised skill is
                                    // recorded in hoverEntry for the same purpose.
                                    if(LevelPanel.showPenalty != 3)
                                    {
                                        LevelPanel.renderPanel();
                                        (new KeyRepeater(400, 150, 1500)).runLoop((byte)6);
                                        for(int k6 = 0; k6 < LevelPanel.bonusFlags.size; k6++)
                                            if(LevelPanel.bonusFlags.get(k6) == Boolean.TRUE)
                                                if(LevelPanel.showPenalty == 0)
                                                {
                                                    LevelPanel.bonusMode = ((Byte)LevelPanel.levels.get(k6)).byteValue();
                                                    LevelPanel.stats.setStat(LevelPanel.bonusMode, LevelPanel.stats.getStat(LevelPanel.bonusMode, false) + 1);
                                                } else
                                                if(LevelPanel.showPenalty == 1)
                                                {
                                                    LevelPanel.hoverEntry.add(LevelPanel.levels.get(k6));
                                                    byte byte6 = ((Byte)LevelPanel.levels.get(k6)).byteValue();
                                                    LevelPanel.stats.setStat(byte6, LevelPanel.stats.getStat(byte6, false) + 1);
                                                }

                                        LevelPanel.showPenalty++;
                                    }
                                    if(LevelPanel.showPenalty == 3)
                                    {
                                        StringBuffer stringbuffer = new StringBuffer();
                                        ObjectList objectlist5 = new ObjectList();
                                        stringbuffer.setLength(0);
                                        stringbuffer.append("Hit points").append(GameStrings.tabTag).append("+").append(i5).append(GameStrings.lineBreakTag);
                                        if(LevelPanel.stats.effectiveMaxMp > 0)
                                            stringbuffer.append("Mana").append(GameStrings.tabTag).append("+").append(j5);
                                        objectlist5.add(new String[] {
                                            "General", stringbuffer.toString()
                                        });
                                        objectlist5.add(new String[] {
                                            "Attributes", (new StringBuffer()).append(GameStrings.skillName(LevelPanel.bonusMode)).append(GameStrings.tabTag).append("-> ").append(LevelPanel.stats.getStat(LevelPanel.bonusMode, false)).toString()
                                        });
                                        stringbuffer.setLength(0);
                                        for(int k8 = 0; k8 < LevelPanel.hoverEntry.size; k8++)
                                        {
                                            byte byte7 = ((Byte)LevelPanel.hoverEntry.get(k8)).byteValue();
                                            stringbuffer.append(GameStrings.skillName(byte7)).append(GameStrings.tabTag).append("-> ").append(LevelPanel.stats.getStat(byte7, false)).append(GameStrings.lineBreakTag);
                                        }

                                        objectlist5.add(new String[] {
                                            "Skills", stringbuffer.toString()
                                        });
                                        if(LevelPanel.pressedEntry.size > 0)
                                        {
                                            stringbuffer.setLength(0);
                                            for(int l8 = 0; l8 < LevelPanel.pressedEntry.size; l8++)
                                            {
                                                byte byte8 = ((Byte)LevelPanel.pressedEntry.get(l8)).byteValue();
                                                stringbuffer.append(GameStrings.spellName(byte8));
                                                if(l8 != LevelPanel.pressedEntry.size - 1)
                                                    stringbuffer.append(GameStrings.lineBreakTag);
                                            }

                                            objectlist5.add(new String[] {
                                                "Learned spells", stringbuffer.toString()
                                            });
                                        }
                                        String as3[][] = new String[objectlist5.size][];
                                        for(int i9 = 0; i9 < as3.length; i9++)
                                            as3[i9] = (String[])objectlist5.get(i9);

                                        Message message1 = new Message("Adventure skills", as3);
                                        LevelPanel.entries.clear();
                                        LevelPanel.levels.clear();
                                        LevelPanel.bonusFlags.clear();
                                        LevelPanel.penalties.clear();
                                        String as4[] = {
                                            "Accept", "Overview", "Restart"
                                        };
                                        // Overview shows the summary and asks again. Only Accept
                                        // or Restart leaves this loop.
                                        for(boolean flag3 = false; !flag3;)
                                        {
                                            LevelPanel.renderPanel();
                                            MapView.canvas.repaint();
                                            String s1;
                                            if((s1 = ChoiceMenu.showMenu((byte)1, -1, LevelPanel.originY + 43 + 3 + 20, MapView.canvas, "Accept?", as4)) == "Accept")
                                            {
                                                // Accept ends both this loop and the outer phase
                                                // loop.
                                                flag3 = true;
                                                flag = true;
                                            } else
                                            if(s1 == "Overview")
                                            {
                                                LevelPanel.graphics.setColor(0);
                                                LevelPanel.graphics.fillRect(LevelPanel.originX, LevelPanel.originY, 176, 176);
                                                MessageBox.open(MapView.canvas, message1, -1, -1);
                                            } else
                                            {
                                                // Restart: undo all choices made in this level-up
                                                LevelPanel.stats.setStat(LevelPanel.bonusMode, LevelPanel.stats.getStat(LevelPanel.bonusMode, false) - 1);
                                                for(int j9 = 0; j9 < LevelPanel.hoverEntry.size; j9++)
                                                {
                                                    byte byte9 = ((Byte)LevelPanel.hoverEntry.get(j9)).byteValue();
                                                    LevelPanel.stats.setStat(byte9, LevelPanel.stats.getStat(byte9, false) - 1);
                                                }

                                                for(int k9 = 0; k9 < LevelPanel.pressedEntry.size; k9++)
                                                    LevelPanel.stats.moveList.remove(LevelPanel.pressedEntry.get(k9));

                                                // Restart reverts the attribute point, the skill
                                                // points and the learned spells, then returns to
                                                // phase 0. The hit point and mana gains applied
                                                // before the loop stay in place and are not granted
                                                // again.
                                                LevelPanel.showPenalty = 0;
                                                flag3 = true;
                                                LevelPanel.hoverEntry.clear();
                                                LevelPanel.bonusFlags.clear();
                                                LevelPanel.pressedEntry.clear();
                                                LevelPanel.levels.clear();
                                            }
                                        }

                                    }
                                }

                                // LevelPanel keeps its state in static fields, so they are reset
                                // here before the next slot or the next call sets them up again.
                                LevelPanel.frameImage = null;
                                LevelPanel.stats = null;
                                LevelPanel.graphics = null;
                                LevelPanel.entries = null;
                                LevelPanel.levels = null;
                                LevelPanel.bonusFlags = null;
                                LevelPanel.penalties = null;
                                LevelPanel.hoverEntry = null;
                                LevelPanel.pressedEntry = null;
                                MapView.redrawView(false);
                            }
                        }
                    }

                    // The priority is raised only after all three slots have been checked. That
                    // way every slot compares its rank at the old priority with its rank at the
                    // new one. A slot gets at most one level-up panel per run, even if its rank
                    // rises by more than one step.
                    Party.priority += word0;
                    break;
                }

                case 18:
                {
                    ObjectList objectlist1 = new ObjectList();
                    ObjectList objectlist6 = Party.activeSlots();
                    for(int j3 = 0; j3 < objectlist6.size; j3++)
                    {
                        StringBuffer stringbuffer2 = new StringBuffer();
                        CreatureData creaturedata5 = (CreatureData)objectlist6.get(j3);
                        boolean flag2 = false;
                        if(creaturedata5.hp < creaturedata5.effectiveMaxHp)
                        {
                            // Same tier scaling as type 9, then capped at the missing hit points,
                            // so the reported number is the real gain. Example: hp 45 of 50 with
                            // 12 computed reports "Regenerates 5 Hits".
                            int k4 = GameThread.rollDice(2, 4) + 8 + 2 * CreatureData.bonus(creaturedata5.getStat((byte)101, true));
                            int l4;
                            if((l4 = Party.bestMatch((byte)3).getStat((byte)3, true)) > 0)
                                if(l4 <= 3)
                                    k4 = (int)Math.ceil(k4 * 1.1D);
                                else
                                if(l4 <= 6)
                                    k4 = (int)Math.ceil(k4 * 1.25D);
                                else
                                if(l4 <= 9)
                                    k4 = (int)Math.ceil(k4 * 1.3999999999999999D);
                                else
                                if(l4 <= 12)
                                    k4 = (int)Math.ceil(k4 * 1.6000000000000001D);
                                else
                                if(l4 <= 15)
                                    k4 = (int)Math.ceil(k4 * 1.6000000000000001D);
                                else
                                    k4 = (int)Math.ceil(k4 * 2D);
                            if(creaturedata5.hp + k4 > creaturedata5.effectiveMaxHp)
                                k4 = creaturedata5.effectiveMaxHp - creaturedata5.hp;
                            creaturedata5.setHp(creaturedata5.hp + k4);
                            stringbuffer2.append("Regenerates ").append(k4).append(" ").append("Hits");
                            flag2 = true;
                        }
                        if(creaturedata5.mp < creaturedata5.effectiveMaxMp)
                        {
                            // Mana gain has no skill scaling but is capped at the missing mana in
                            // the same way.
                            int l4 = GameThread.rollDice(2, 4) + 8 + 2 * CreatureData.bonus(creaturedata5.getStat((byte)104, true));
                            if(creaturedata5.mp + l4 > creaturedata5.effectiveMaxMp)
                                l4 = creaturedata5.effectiveMaxMp - creaturedata5.mp;
                            creaturedata5.setMaxMp(creaturedata5.mp + l4);
                            // Joins the two parts, as in "Regenerates 5 Hits, 7 Mana.". A creature
                            // already at both maxima gets "Is very fit." instead.
                            if(!flag2)
                                stringbuffer2.append("Regenerates ");
                            else
                                stringbuffer2.append(", ");
                            stringbuffer2.append(l4).append(" ").append("Mana");
                        }
                        if(stringbuffer2.length() > 0)
                        {
                            stringbuffer2.append(".");
                            objectlist1.add(new String[] {
                                creaturedata5.name, stringbuffer2.toString()
                            });
                        } else
                        {
                            stringbuffer2.append(".");
                            objectlist1.add(new String[] {
                                creaturedata5.name, "Is very fit."
                            });
                        }
                    }

                    String as[][] = new String[objectlist1.size][];
                    for(int k3 = 0; k3 < as.length; k3++)
                        as[k3] = (String[])objectlist1.get(k3);

                    MessageBox.open(MapView.canvas, new Message("", as), -1, -1);
                    MapView.redrawView(false);
                    break;
                }

                default:
                    throw new RuntimeException((new StringBuffer()).append("Error: ").append(actions[i1].type).toString());
                }
                // Report the change to the message sink
                Effect effect3 = actions[i1];
                // Each ChangeEvent takes a byte array and a value array of the same length, paired
                // by index.
                switch(effect3.type)
                {
                case 4:
                {
                    short word1 = MapLoader.terrainList.indexOf(effect3.getObject((byte)4));
                    byte abyte1[] = {
                        11, 12, 9, 1
                    };
                    Object aobj[] = new Object[4];
                    aobj[0] = new Short((short)i);
                    aobj[1] = new Short((short)j);
                    aobj[3] = new Short(word1);
                    messagesink.post(new ChangeEvent((byte)4, abyte1, aobj));
                    break;
                }

                case 5:
                {
                    short word2 = MapLoader.terrainList.indexOf(effect3.getObject((byte)4));
                    byte abyte2[] = {
                        11, 12, 9, 1
                    };
                    Object aobj1[] = new Object[4];
                    aobj1[0] = new Short((short)i);
                    aobj1[1] = new Short((short)j);
                    aobj1[3] = new Short(word2);
                    messagesink.post(new ChangeEvent((byte)3, abyte2, aobj1));
                    break;
                }

                case 0:
                {
                    Position version = (Position)effect3.getObject((byte)6);
                    String s2 = GameStrings.getString(effect3.getShort((byte)3));
                    byte abyte4[] = {
                        11, 12, 0, 3, 4, 24
                    };
                    Object aobj2[] = new Object[6];
                    aobj2[0] = new Short(version.x);
                    aobj2[1] = new Short(version.y);
                    aobj2[2] = new Short((short)4);
                    aobj2[3] = new Short(version.x);
                    aobj2[4] = new Short(version.y);
                    aobj2[5] = new Short(version.areaY);
                    messagesink.post(new ChangeEvent((byte)1, abyte4, aobj2));
                    // The second change is posted only when the text for short 3 is not empty.
                    if(s2.length() > 0)
                    {
                        byte abyte5[] = {
                            7, 8
                        };
                        Object aobj3[] = new Object[2];
                        aobj3[0] = new Short(effect3.getShort((byte)3));
                        aobj3[1] = new Short(effect3.getShort((byte)10));
                        messagesink.post(new ChangeEvent((byte)7, abyte5, aobj3));
                    }
                    break;
                }

                // Type 1 changes nothing in the first switch, and inventory.columns is not changed
                // here. Its only effect is this post.
                case 1:
                {
                    Inventory inventory = (Inventory)effect3.getObject((byte)5);
                    byte byte10 = (byte)effect3.getShort((byte)9);
                    byte byte11 = 0;
                    // Mode 0 posts the next column and wraps to 0 past rows. Mode 1 posts byte10
                    // as given. Mode 2 posts the next column and stays 0 past rows. Mode 3 posts
                    // byte10 only if it is the next column, else 0. Example with columns 2 and
                    // rows 3: mode 0 and mode 2 post 3. With columns 3 and rows 3, both post 0.
                    switch(effect3.getShort((byte)0))
                    {
                    case 0:
                        if(inventory.columns + 1 > inventory.rows)
                            byte11 = 0;
                        else
                            byte11 = (byte)(inventory.columns + 1);
                        break;

                    case 1:
                        byte11 = byte10;
                        break;

                    case 2:
                        if(inventory.columns + 1 <= inventory.rows)
                            byte11 = (byte)(inventory.columns + 1);
                        break;

                    case 3:
                        if(inventory.columns + 1 == byte10)
                            byte11 = byte10;
                        break;

                    default:
                        throw new RuntimeException((new StringBuffer()).append("Could not handle setStateType ").append(effect3.getShort((byte)0)).toString());
                    }
                    byte abyte6[] = {
                        9, 6
                    };
                    Object aobj4[] = new Object[2];
                    aobj4[0] = inventory;
                    aobj4[1] = new Short(byte11);
                    messagesink.post(new ChangeEvent((byte)2, abyte6, aobj4));
                    break;
                }

                // These types did all their work in the first switch and post nothing.
                case 6:
                case 2:
                case 3:
                case 17:
                case 20:
                case 9:
                case 11:
                case 14:
                case 15:
                case 16:
                case 18:
                case 21:
                    break;

                case 13:
                {
                    short word3[] = MapView.level.findObjectPosition((Combatant)effect3.getObject((byte)7));
                    byte abyte7[] = {
                        11, 12, 2, 5
                    };
                    Object aobj5[] = new Object[4];
                    aobj5[0] = new Short(word3[0]);
                    aobj5[1] = new Short(word3[1]);
                    aobj5[2] = new Short(MapLoader.roadList.indexOf(effect3.getObject((byte)7)));
                    // The amount from short 1 is posted negated.
                    aobj5[3] = new Short((short)-effect3.getShort((byte)1));
                    messagesink.post(new ChangeEvent((byte)6, abyte7, aobj5));
                    break;
                }

                case 19:
                {
                    byte abyte8[] = {
                        2, 27
                    };
                    Object aobj6[] = new Object[2];
                    aobj6[0] = new Short(MapLoader.roadList.indexOf(effect3.getObject((byte)7)));
                    aobj6[1] = new Short(effect3.getShort((byte)13));
                    messagesink.post(new ChangeEvent((byte)18, abyte8, aobj6));
                    break;
                }

                case 12:
                    messagesink.post(new ChangeEvent((byte)14, null, null));
                    break;

                case 10:
                {
                    Position version1 = (Position)effect3.getObject((byte)6);
                    byte abyte9[] = {
                        11, 12, 2
                    };
                    Object aobj7[] = new Object[3];
                    aobj7[0] = new Short(version1.x);
                    aobj7[1] = new Short(version1.y);
                    aobj7[2] = new Short(MapLoader.roadList.indexOf(effect3.getObject((byte)7)));
                    messagesink.post(new ChangeEvent((byte)13, abyte9, aobj7));
                    break;
                }

                case 7:
                {
                    byte abyte10[] = {
                        22, 21
                    };
                    Short aword0[] = new Short[2];
                    aword0[0] = new Short(effect3.getShort((byte)10));
                    aword0[1] = new Short(effect3.getShort((byte)3));
                    messagesink.post(new ChangeEvent((byte)8, abyte10, aword0));
                    break;
                }

                case 8:
                {
                    byte abyte11[] = {
                        22
                    };
                    Short aword1[] = new Short[1];
                    aword1[0] = new Short(effect3.getShort((byte)10));
                    messagesink.post(new ChangeEvent((byte)9, abyte11, aword1));
                    break;
                }

                // Java matches case labels by value, not by position, so types 22 and 23 below
                // this default are still handled. Only a type with no label here reaches the
                // throw, and by then its first-switch change has already been applied.
                default:
                    throw new RuntimeException((new StringBuffer()).append("Error: ").append(effect3.type).toString());

                case 22:
                    messagesink.post(new ChangeEvent((byte)20, new byte[0], new Object[0]));
                    break;

                case 23:
                    messagesink.post(new ChangeEvent((byte)19, new byte[] {
                        8
                    }, new Object[] {
                        new Short(effect3.getShort((byte)10))
                    }));
                    break;
                }
            }

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * run reads this without a null check, so every event needs a condition.
     */
    public ConditionList condition;
    /**
     * findEvents compares this with the requested kind.
     */
    public byte kind;
    public short nameIndex;
    protected Effect actions[];
    public ItemGroup info;
}
