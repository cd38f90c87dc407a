/*
 * Reads scripted events from a data stream and runs them. Each event pairs a trigger with a
 * condition list and an ordered array of effects. The trigger is a kind plus a set of item
 * instances. findEvents picks the events for a trigger kind and an item, and execute runs one
 * event when its condition holds. execute handles each effect in two passes: the first switch
 * changes party, inventory or map state, sometimes through dialogs and the level-up panel, and the
 * second switch reports the change to a MessageSink as a ChangeEvent. Much of that work reads and
 * writes static state in Party, GameThread, MapView and LevelPanel, so those must be set up before
 * execute is called.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An instance holds one event: the trigger that findEvents matches, a name index, a mode byte, the
 * condition that gates execute and the effect array that execute walks. The public constructor
 * builds the event from the stream. The protected one builds an event with no effects around a
 * given trigger and condition.
 */
public final class Event
{
    /**
     * Returns the events whose trigger kind equals kind. When item is not null, an event must also list
     * that exact instance among its items, compared by identity. A null array gives an empty list.
     * A null item filters by kind alone.
     */
    public static final ObjectList findEvents(Event[] events, byte kind, Weapon item)
    {
        // A new list is made on every call, so callers may keep or change it. A null events array
        // still gives this empty list rather than null.
        ObjectList list = new ObjectList();
        if(events == null)
            return list;
        // Events are checked in array order, so the result keeps the order of the input array.
        // Elements must not be null, because each one's trigger is read below.
        for(short i = 0; i < events.length; i++)
        {
            Event event = events[i];
            // hasItem records whether the item filter passes. It is reset for each event, so a
            // match cannot carry over from one event to the next.
            boolean hasItem = false;
            if(item != null)
            {
                // The scan stops at the first match because the loop condition tests !hasItem.
                // Matching uses ==, so an equal but different Weapon object does not count.
                // getItems() is called again on every pass.
                for(int j = 0; j < event.trigger.getItems().length && !hasItem; j++)
                    if(event.trigger.getItems()[j] == item)
                        hasItem = true;

            } else
            {
                // With no item given, the item test always passes and only the kind decides.
                hasItem = true;
            }
            // Both tests must pass. Example: with kind 2 and item W, an event of kind 2 whose
            // items do not include W is left out, and so is an event of kind 3 that lists W.
            if(event.trigger.kind == kind && hasItem)
                list.add(event);
        }

        return list;
    }

    /**
     * Fields are read in stream order: items, name index, mode, condition, effect count, then the
     * effects. Changing the order breaks every stored event.
     */
    public Event(DataInputStream in, ObjectList elements, ObjectList items, ObjectList npcs, RecordFactory factory)
        throws IOException
    {
        // mode and actions start with the same values as in the protected constructor. Stream data
        // then overwrites both: mode right away, and actions once the condition has been read.
        mode = 1;
        actions = new Effect[0];
        // The trigger is read first, and the items list is passed to its constructor along with
        // the stream.
        trigger = new ItemGroup(in, items);
        nameIndex = in.readShort();
        mode = in.readByte();
        // The condition reader gets the same element, item and npc lists and the factory. It
        // consumes its part of the stream before the effect count is read.
        condition = RecordFactory.readConditionList(in, elements, items, npcs, factory);
        // The effect count is a signed short, so at most 32767 effects can be stored. A negative
        // count makes the array allocation throw NegativeArraySizeException, and no event is
        // built.
        actions = new Effect[in.readShort()];
        // Each Effect reads its own fields in turn. The effects therefore come out in stored
        // order, which is the order execute runs them in.
        for(short i = 0; i < actions.length; i++)
            actions[i] = new Effect(in, elements, factory);

    }

    /**
     * An event made here keeps mode 1 and no effects, so execute only tests its condition and returns
     * the result.
     */
    protected Event(ItemGroup itemGroup, ConditionList conditions)
    {
        mode = 1;
        actions = new Effect[0];
        // The name index is whatever GameStrings.addString returns for the empty string it is
        // given. It is not read from a stream.
        nameIndex = GameStrings.addString("");
        // The trigger and condition objects are stored by reference. Later changes to them are
        // seen by findEvents and execute.
        trigger = itemGroup;
        condition = conditions;
    }

    /**
     * Returns false and changes nothing when the condition fails. Otherwise it handles each effect
     * in array order and returns true, even if some effects were skipped. Each effect passes
     * through two switches: the first changes game state, the second posts a ChangeEvent to
     * sink. x and y are used only as the first two posted values for types 4 and 5,
     * narrowed to short. An unknown type throws a RuntimeException, and effects earlier in the
     * array keep their changes.
     */
    public final boolean execute(MessageSink sink, int x, int y)
        throws Exception
    {
        // Nothing is changed or posted before this test, so a failing condition leaves every
        // effect untouched.
        if(condition.allConditionsMet())
        {
            // Each effect goes through both switches before the next one starts. A later effect
            // therefore sees the state left by the earlier ones.
            for(short i = 0; i < actions.length; i++)
            {
                // While partyMode is 1, a type 0 effect only shows a message. continue skips both
                // switches, so the effect makes no state change and posts no ChangeEvent, and the
                // loop goes on with the next effect.
                if(actions[i].type == 0 && GameThread.partyMode == 1)
                {
                    MapView.showMessage("You are unable to leave the map as the group is not together .", "");
                    continue;
                }
                // Apply the effect to the game state
                switch(actions[i].type)
                {
                // These types change no state in this switch. Their whole effect is the
                // ChangeEvent posted in the second switch.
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

                // Builds one dialogue page from every placement whose condition is null or met. A
                // party text is prefixed with the name of the best-matching party member, a
                // speaker text with s when s is not empty. Every part after the first is preceded by two
                // line breaks. Example: "Name: A", break, break, "Guard: B".
                case 11:
                {
                    String speaker;
                    CreatureData talker;
                    Placement placements[];
                    // The speaker name comes from the string index in short 10. An empty name
                    // leaves speaker lines without a prefix.
                    speaker = GameStrings.getString(actions[i].getShort((byte)10));
                    NodeList nodelist = (NodeList)actions[i].getObject((byte)2);
                    // A node list whose array is null counts as having no placements. That yields
                    // a single page with empty text.
                    placements = nodelist.nodes == null ? new Placement[0] : nodelist.nodes;
                    Message message = new Message(speaker, null);
                    StringBuffer text = new StringBuffer();
                    // The party speaker is looked up once and used for every party line on the
                    // page. The lookup happens even when no placement has party text.
                    talker = Party.bestMatch((byte)2);
                    boolean hasText = false;
                    for(int k = 0; k < placements.length; k++)
                        if(placements[k].condition == null || placements[k].condition.allConditionsMet())
                        {
                            if(GameStrings.getString(placements[k].partyText).length() > 0)
                            {
                                if(hasText)
                                    text.append(GameStrings.lineBreakTag).append(GameStrings.lineBreakTag);
                                text.append(talker.name).append(": ").append(GameStrings.getString(placements[k].partyText));
                                hasText = true;
                            }
                            if(GameStrings.getString(placements[k].speakerText).length() > 0)
                            {
                                if(hasText)
                                    text.append(GameStrings.lineBreakTag).append(GameStrings.lineBreakTag);
                                if(speaker.length() > 0)
                                    text.append(speaker).append(": ");
                                text.append(GameStrings.getString(placements[k].speakerText));
                                hasText = true;
                            }
                        }

                    // All collected text goes on one page whose title is an empty string.
                    message.addPage(new String[] {
                        "", text.toString()
                    });
                    MessageBox.open(MapView.canvas, message, -1, -1);
                    break;
                }

                // The current member is tried first. Only if it does not remove the item are the
                // slots tried in order, stopping at the first one that does. At most one copy is
                // removed, and if no one holds the item nothing changes and no error is raised.
                case 2:
                    if(!Party.current().removeEquipment((Weapon)actions[i].getObject((byte)4)))
                    {
                        boolean removed = false;
                        for(int j = 0; j < Party.countSlots() && !removed; j++)
                        {
                            CreatureData member = Party.slot(j);
                            removed = member.removeEquipment((Weapon)actions[i].getObject((byte)4));
                        }

                    }
                    break;

                case 3:
                    // The item goes to the current member only.
                    Party.current().addItem((Weapon)actions[i].getObject((byte)4));
                    break;

                case 4:
                    ((Inventory)actions[i].getObject((byte)5)).addItem((Weapon)actions[i].getObject((byte)4));
                    break;

                case 5:
                    ((Inventory)actions[i].getObject((byte)5)).removeItem((Weapon)actions[i].getObject((byte)4));
                    break;

                case 6:
                    // Short 3 gives the message text and short 10 the second argument, both as
                    // string indices looked up in GameStrings.
                    MapView.showMessage(GameStrings.getString(actions[i].getShort((byte)3)), GameStrings.getString(actions[i].getShort((byte)10)));
                    break;

                case 9:
                {
                    CreatureData member = Party.current();
                    // Heals the current member by short 1. When short 11 is 1 and the stat 3 of
                    // Party.bestMatch(3) is above 0, the amount is scaled by a band of that stat
                    // and rounded up. Example: amount 10 and stat 5 fall in the 4 to 6 band, and
                    // 10 * 1.25 = 12.5 rounds up to 13.
                    int amount = actions[i].getShort((byte)1);
                    int healing;
                    // The bands are: up to 3 gives times 1.1, up to 6 gives times 1.25, up to 9
                    // gives times 1.4, up to 12 and up to 15 both give times 1.6, and above 15
                    // gives times 2. When short 11 is not 1, && stops early and the stat is never
                    // read.
                    if(actions[i].getShort((byte)11) == 1 && (healing = Party.bestMatch((byte)3).getStat((byte)3, true)) > 0)
                        if(healing <= 3)
                            amount = (int)Math.ceil(amount * 1.1D);
                        else
                        if(healing <= 6)
                            amount = (int)Math.ceil(amount * 1.25D);
                        else
                        if(healing <= 9)
                            amount = (int)Math.ceil(amount * 1.4D);
                        else
                        if(healing <= 12)
                            amount = (int)Math.ceil(amount * 1.6D);
                        else
                        if(healing <= 15)
                            amount = (int)Math.ceil(amount * 1.6D);
                        else
                            amount = (int)Math.ceil(amount * 2D);
                    // hp + amount is narrowed to short before setHp. Only the upper cap is applied
                    // below, so a negative amount lowers hp with no floor here.
                    member.setHp((short)(member.hp + amount));
                    if(member.hp > member.effectiveMaxHp)
                        member.setHp(member.effectiveMaxHp);
                    break;
                }

                case 14:
                {
                    Combatant member;
                    (member = Party.current()).setMp((short)(member.mp + actions[i].getShort((byte)1)));
                    if(member.mp > member.effectiveMaxMp)
                        member.setMp(member.effectiveMaxMp);
                    break;
                }

                case 21:
                    // The second switch posts nothing for type 21, so this call is its whole
                    // effect.
                    GameThread.uniteParty(Party.current());
                    break;

                case 22:
                    // The bits of short 15 are ORed into Party.flags. This effect can set bits but
                    // never clear them.
                    Party.flags |= actions[i].getShort((byte)15);
                    break;

                // Every slot whose stat for the looked-up skill is above 0 gains the spell.
                // knownSpells is not checked first, so running this again adds the same Byte again.
                case 20:
                {
                    byte spell;
                    // The spell id is short 14 narrowed to byte. spellInfo with argument 5 gives
                    // the skill stat that a slot must have above 0 to gain the spell.
                    byte skill = SpriteData.spellInfo(spell = (byte)actions[i].getShort((byte)14), (byte)5);
                    for(int j = 0; j < Party.countSlots(); j++)
                    {
                        CreatureData member;
                        if((member = Party.slot(j)).getStat(skill, false) > 0)
                            member.knownSpells.add(new Byte(spell));
                    }

                    break;
                }

                case 15:
                {
                    // Object 8 is a list of SpriteData templates. Each target gets a new effect
                    // built by SpriteData.create from the template's kind, turnsLeft and value, so
                    // members never share one effect object.
                    ObjectList sprites = (ObjectList)actions[i].getObject((byte)8);
                    for(int j = 0; j < sprites.size; j++)
                    {
                        SpriteData sprite = (SpriteData)sprites.get(j);
                        // Short 12 picks the target: 1 means every active slot, 0 means the
                        // current member. Any other value throws at the first template, before
                        // anything is applied for this effect. With an empty template list,
                        // nothing is thrown.
                        switch(actions[i].getShort((byte)12))
                        {
                        case 1:
                            ObjectList members = Party.activeSlots();
                            for(int k = 0; k < members.size; k++)
                                ((CreatureData)members.get(k)).addEffect(SpriteData.create(sprite.kind, sprite.turnsLeft, sprite.value));

                            break;

                        case 0:
                            Party.current().addEffect(SpriteData.create(sprite.kind, sprite.turnsLeft, sprite.value));
                            break;

                        default:
                            throw new RuntimeException((new StringBuffer()).append("Error: : ").append(actions[i].getShort((byte)12)).toString());
                        }
                    }

                    break;
                }

                case 16:
                {
                    // Changes Party.gold by short 1. When short 11 is 1 and the stat 2 of
                    // Party.bestMatch(2) is above 0, a gain is raised and a loss is shrunk by
                    // bands of that stat. The int cast then cuts the result toward zero.
                    int amount = actions[i].getShort((byte)1);
                    int talking;
                    // Gains: up to 3 gives times 1.05, up to 6 times 1.1, up to 9 times 1.2, up to
                    // 12 times 1.3, up to 15 times 1.4, and above that times 1.5. Losses stay
                    // unchanged for stats up to 3, then are scaled by 0.95, 0.9, 0.85, 0.8 and
                    // 0.75. Example: with stat 7, 100 becomes 120 and -100 becomes -90. An amount
                    // of 0 takes the loss branch and stays 0.
                    if(actions[i].getShort((byte)11) == 1 && (talking = Party.bestMatch((byte)2).getStat((byte)2, true)) > 0)
                        if(amount > 0)
                            if(talking <= 3)
                                amount = (int)(amount * 1.05D);
                            else
                            if(talking <= 6)
                                amount = (int)(amount * 1.1D);
                            else
                            if(talking <= 9)
                                amount = (int)(amount * 1.2D);
                            else
                            if(talking <= 12)
                                amount = (int)(amount * 1.3D);
                            else
                            if(talking <= 15)
                                amount = (int)(amount * 1.4D);
                            else
                                amount = (int)(amount * 1.5D);
                        else
                        if(talking > 3)
                            if(talking <= 6)
                                amount = (int)(amount * 0.94999999999999996D);
                            else
                            if(talking <= 9)
                                amount = (int)(amount * 0.90000000000000002D);
                            else
                            if(talking <= 12)
                                amount = (int)(amount * 0.84999999999999998D);
                            else
                            if(talking <= 15)
                                amount = (int)(amount * 0.80000000000000004D);
                            else
                                amount = (int)(amount * 0.75D);
                    // Gold is added with no lower bound here, so a loss larger than the purse
                    // leaves Party.gold negative.
                    Party.gold += amount;
                    break;
                }

                // Raises Party.experience by short 1 and runs a level-up panel for each of slots 0
                // to 2 whose rank goes up. Empty slots are skipped.
                case 17:
                {
                    // The amount is read once and the same value is tested for every slot.
                    short amount = actions[i].getShort((byte)1);
                    for(int j = 0; j <= 2; j++)
                    {
                        CreatureData member;
                        if ((member = Party.slot(j)) != null)
                        {
                            // Both ranks come from the shared Party.experience, so all three slots
                            // are judged against the same total.
                            byte oldRank = member.rankOf(Party.experience);
                            if(member.rankOf(Party.experience + amount) > oldRank)
                            {
                                // This is the new total the panel works with. Party.experience
                                // itself is not raised until after the slot loop.
                                int experience = Party.experience + amount;
                                // LevelPanel is driven only through static fields. Each slot's
                                // panel runs to the end, and its fields are nulled below, before
                                // the next slot is checked.
                                LevelPanel.stats = member;
                                LevelPanel.experience = experience;
                                LevelPanel.phase = 0;
                                // Subtraction binds tighter than >>, so the panel is centered at
                                // (canvas width - WIDTH) / 2. Example: a 240 wide canvas and a 200
                                // wide panel give originX 20.
                                LevelPanel.originX = MapView.canvas.getWidth() - LevelPanel.WIDTH >> 1;
                                LevelPanel.originY = MapView.canvas.getHeight() - LevelPanel.HEIGHT >> 1;
                                LevelPanel.graphics = MapView.canvas.getBufferGraphics();
                                // The whole canvas is filled with color 0 under a full-canvas
                                // clip. The clip is then narrowed to the panel rectangle for the
                                // drawing that follows.
                                LevelPanel.graphics.setColor(0);
                                LevelPanel.graphics.setClip(0, 0, MapView.canvas.getWidth(), MapView.canvas.getHeight());
                                LevelPanel.graphics.fillRect(0, 0, MapView.canvas.getWidth(), MapView.canvas.getHeight());
                                LevelPanel.graphics.setClip(LevelPanel.originX, LevelPanel.originY, LevelPanel.WIDTH, LevelPanel.HEIGHT);
                                // New lists are made for each slot's level-up, so raised skills
                                // and learned spells from one slot never carry over to the next.
                                LevelPanel.entries = new ObjectList();
                                LevelPanel.statIds = new ObjectList();
                                LevelPanel.bonusFlags = new ObjectList();
                                LevelPanel.maxLevels = new ObjectList();
                                LevelPanel.raisedSkills = new ObjectList();
                                LevelPanel.learnedSpells = new ObjectList();
                                LevelPanel.frameImage = MapView.getImage(GameThread.STATUS_ICON);
                                // The help message is shown only while the flag is still false,
                                // and setting it stops later level-ups from showing it again.
                                if(!GameThread.levelUpHelpShown)
                                {
                                    GameThread.levelUpHelpShown = true;
                                    MessageBox.open(MapView.canvas, new Message("", new String[][] {GameStrings.levelUpHelp
                                    }), -1, -1);
                                }
                                // accepted becomes true only through the Accept choice in the
                                // summary menu. Nothing else ends the phase loop below.
                                boolean accepted = false;
                                int hpGain = 1;
                                int manaGain = 1;
                                // Both bonuses come from CreatureData.bonus applied to the
                                // effective stats 101 and 104, read before any attribute point of
                                // this level-up is added. The << 1 shifts below double them.
                                int constitutionBonus = CreatureData.bonus(LevelPanel.stats.getStat((byte)101, true));
                                int intelligenceBonus = CreatureData.bonus(LevelPanel.stats.getStat((byte)104, true));
                                // Each gain is 6 (or 3)
                                // plus twice the band, plus a dice roll.
                                // Example: band 2 and a roll of 3 give 6 + 4 + 3 = 13. A flag
                                // value not listed keeps both at 1. Flags 2, 128, 256 and 512
                                // leave manaGain at 1.
                                switch(LevelPanel.stats.classFlag)
                                {
                                case 2:
                                    hpGain = 6 + (constitutionBonus << 1) + GameThread.rollDice(1, 8);
                                    break;

                                case 4:
                                    hpGain = 6 + (constitutionBonus << 1) + GameThread.rollDice(1, 8);
                                    manaGain = GameThread.rollDice(1, 4) + 3 + (intelligenceBonus << 1);
                                    break;

                                case 8:
                                    hpGain = 6 + (constitutionBonus << 1) + GameThread.rollDice(1, 6);
                                    manaGain = 6 + (intelligenceBonus << 1) + GameThread.rollDice(1, 8);
                                    break;

                                case 16:
                                    hpGain = 6 + (constitutionBonus << 1) + GameThread.rollDice(1, 4);
                                    manaGain = 6 + (intelligenceBonus << 1) + GameThread.rollDice(1, 8);
                                    break;

                                case 32:
                                    hpGain = 6 + (constitutionBonus << 1) + GameThread.rollDice(1, 4);
                                    manaGain = 6 + (intelligenceBonus << 1) + GameThread.rollDice(1, 8);
                                    break;

                                case 64:
                                    hpGain = 6 + (constitutionBonus << 1) + GameThread.rollDice(1, 6);
                                    manaGain = 3 + (intelligenceBonus << 1) + GameThread.rollDice(1, 4);
                                    break;

                                case 128: 
                                    hpGain = 6 + (constitutionBonus << 1) + GameThread.rollDice(1, 6);
                                    break;

                                case 256: 
                                    hpGain = 6 + (constitutionBonus << 1) + GameThread.rollDice(1, 8);
                                    break;

                                case 512: 
                                    hpGain = 6 + (constitutionBonus << 1) + GameThread.rollDice(1, 6);
                                    break;
                                }
                                // The floor of 1 matters when a bonus is negative. Example: bonus
                                // -4 and a roll of 1 give 6 - 8 + 1 = -1, which is raised to 1.
                                if(hpGain < 1)
                                    hpGain = 1;
                                if(manaGain < 1)
                                    manaGain = 1;
                                // Stat 61 and current hp rise by the same gain. These gains are
                                // applied once, before the phase loop, so Restart neither rolls
                                // them again nor takes them back.
                                LevelPanel.stats.setStat((byte)61, LevelPanel.stats.getStat((byte)61, false) + hpGain);
                                LevelPanel.stats.setHp(LevelPanel.stats.hp + hpGain);
                                // Mana rises only when stat 60 is above 0. The summary shows the
                                // mana line based on effectiveMaxMp instead, a separate test.
                                if(LevelPanel.stats.getStat((byte)60, false) > 0)
                                {
                                    LevelPanel.stats.setStat((byte)60, LevelPanel.stats.getStat((byte)60, false) + manaGain);
                                    LevelPanel.stats.setMp(LevelPanel.stats.mp + manaGain);
                                }
                                // phase steps through the phases: 0 attributes, 1 skills, 2
                                // spells, 3 summary. Only Accept ends the loop. Restart starts
                                // again from phase 0.
                                while(!accepted) 
                                {
                                    // Every pass resets the scroll and starts the selection at 1,
                                    // the row after the header placed at index 0 in phases 0 and
                                    // 1.
                                    LevelPanel.selectedIndex = 1;
                                    LevelPanel.scrollOffset = 0;
                                    switch(LevelPanel.phase)
                                    {
                                    case 0:
                                        // Phase 0 grants exactly one attribute point. The four
                                        // lists are parallel: row k of entries matches row k of
                                        // statIds, bonusFlags and maxLevels. The header row has
                                        // null in the other three.
                                        LevelPanel.knowledgePoints = 1;
                                        LevelPanel.entries.clear();
                                        LevelPanel.statIds.clear();
                                        LevelPanel.bonusFlags.clear();
                                        LevelPanel.maxLevels.clear();
                                        LevelPanel.entries.add("Attributes");
                                        LevelPanel.bonusFlags.add(null);
                                        LevelPanel.statIds.add(null);
                                        LevelPanel.maxLevels.add(null);
                                        LevelPanel.entries.add("Strength");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        // Attribute rows carry stat ids 100 to 105, with Charisma
                                        // (105) listed before Intelligence (104). Each row's cap
                                        // comes from the creature's own maximum for that
                                        // attribute.
                                        LevelPanel.statIds.add(new Byte((byte)100));
                                        LevelPanel.maxLevels.add(new Byte(LevelPanel.stats.maxStrength));
                                        LevelPanel.entries.add("Constitution");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.statIds.add(new Byte((byte)101));
                                        LevelPanel.maxLevels.add(new Byte(LevelPanel.stats.maxConstitution));
                                        LevelPanel.entries.add("Dexterity");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.statIds.add(new Byte((byte)102));
                                        LevelPanel.maxLevels.add(new Byte(LevelPanel.stats.maxDexterity));
                                        LevelPanel.entries.add("Perception");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.statIds.add(new Byte((byte)103));
                                        LevelPanel.maxLevels.add(new Byte(LevelPanel.stats.maxPerception));
                                        LevelPanel.entries.add("Charisma");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.statIds.add(new Byte((byte)105));
                                        LevelPanel.maxLevels.add(new Byte(LevelPanel.stats.maxCharisma));
                                        LevelPanel.entries.add("Intelligence");
                                        LevelPanel.bonusFlags.add(Boolean.FALSE);
                                        LevelPanel.statIds.add(new Byte((byte)104));
                                        LevelPanel.maxLevels.add(new Byte(LevelPanel.stats.maxIntelligence));
                                        break;

                                    // Phase 1 spends knowledgePoints. A skill row appears only when
                                    // its raw stat is above -1, so -1 hides it. The magic group
                                    // appears only when effectiveMaxMp is above 0.
                                    case 1:
                                        // Phase 1 takes its point budget from the creature's
                                        // stored knowledgePoints instead of a fixed count. Only
                                        // entries and statIds are filled while rows are chosen.
                                        LevelPanel.knowledgePoints = LevelPanel.stats.knowledgePoints;
                                        LevelPanel.entries.clear();
                                        LevelPanel.statIds.clear();
                                        LevelPanel.bonusFlags.clear();
                                        LevelPanel.maxLevels.clear();
                                        // Group headers get a null stat id. The rows under each
                                        // header follow the fixed display order written here, not
                                        // stat id order.
                                        LevelPanel.entries.add("Weapon skills");
                                        LevelPanel.statIds.add(null);
                                        if(LevelPanel.stats.getStat((byte)22, false) > -1)
                                        {
                                            LevelPanel.entries.add("Bladed");
                                            LevelPanel.statIds.add(new Byte((byte)22));
                                        }
                                        if(LevelPanel.stats.getStat((byte)23, false) > -1)
                                        {
                                            LevelPanel.entries.add("Blunt");
                                            LevelPanel.statIds.add(new Byte((byte)23));
                                        }
                                        if(LevelPanel.stats.getStat((byte)21, false) > -1)
                                        {
                                            LevelPanel.entries.add("Piercing");
                                            LevelPanel.statIds.add(new Byte((byte)21));
                                        }
                                        if(LevelPanel.stats.getStat((byte)26, false) > -1)
                                        {
                                            LevelPanel.entries.add("Shoot");
                                            LevelPanel.statIds.add(new Byte((byte)26));
                                        }
                                        if(LevelPanel.stats.getStat((byte)27, false) > -1)
                                        {
                                            LevelPanel.entries.add("Throw");
                                            LevelPanel.statIds.add(new Byte((byte)27));
                                        }
                                        if(LevelPanel.stats.getStat((byte)25, false) > -1)
                                        {
                                            LevelPanel.entries.add("2-Handed");
                                            LevelPanel.statIds.add(new Byte((byte)25));
                                        }
                                        LevelPanel.entries.add("General skills");
                                        LevelPanel.statIds.add(null);
                                        if(LevelPanel.stats.getStat((byte)3, false) > -1)
                                        {
                                            LevelPanel.entries.add("Healing");
                                            LevelPanel.statIds.add(new Byte((byte)3));
                                        }
                                        if(LevelPanel.stats.getStat((byte)4, false) > -1)
                                        {
                                            LevelPanel.entries.add("Lockpick");
                                            LevelPanel.statIds.add(new Byte((byte)4));
                                        }
                                        if(LevelPanel.stats.getStat((byte)1, false) > -1)
                                        {
                                            LevelPanel.entries.add("Stealth");
                                            LevelPanel.statIds.add(new Byte((byte)1));
                                        }
                                        if(LevelPanel.stats.getStat((byte)2, false) > -1)
                                        {
                                            LevelPanel.entries.add("Talking");
                                            LevelPanel.statIds.add(new Byte((byte)2));
                                        }
                                        LevelPanel.entries.add("Adventure skills");
                                        LevelPanel.statIds.add(null);
                                        if(LevelPanel.stats.getStat((byte)55, false) > -1)
                                        {
                                            LevelPanel.entries.add("Herb Lore");
                                            LevelPanel.statIds.add(new Byte((byte)55));
                                        }
                                        if(LevelPanel.stats.getStat((byte)54, false) > -1)
                                        {
                                            LevelPanel.entries.add("Hunting");
                                            LevelPanel.statIds.add(new Byte((byte)54));
                                        }
                                        if(LevelPanel.stats.getStat((byte)51, false) > -1)
                                        {
                                            LevelPanel.entries.add("Prayer");
                                            LevelPanel.statIds.add(new Byte((byte)51));
                                        }
                                        if(LevelPanel.stats.getStat((byte)52, false) > -1)
                                        {
                                            LevelPanel.entries.add("Rumours");
                                            LevelPanel.statIds.add(new Byte((byte)52));
                                        }
                                        if(LevelPanel.stats.getStat((byte)57, false) > -1)
                                        {
                                            LevelPanel.entries.add("Study");
                                            LevelPanel.statIds.add(new Byte((byte)57));
                                        }
                                        if(LevelPanel.stats.getStat((byte)53, false) > -1)
                                        {
                                            LevelPanel.entries.add("Trickery");
                                            LevelPanel.statIds.add(new Byte((byte)53));
                                        }
                                        if(LevelPanel.stats.getStat((byte)50, false) > -1)
                                        {
                                            LevelPanel.entries.add("Weapon Maintainance");
                                            LevelPanel.statIds.add(new Byte((byte)50));
                                        }
                                        if(LevelPanel.stats.getStat((byte)56, false) > -1)
                                        {
                                            LevelPanel.entries.add("Weapon Poison");
                                            LevelPanel.statIds.add(new Byte((byte)56));
                                        }
                                        if(LevelPanel.stats.effectiveMaxMp > 0)
                                        {
                                            LevelPanel.entries.add("Magic skills");
                                            LevelPanel.statIds.add(null);
                                            if(LevelPanel.stats.getStat((byte)39, false) > -1)
                                            {
                                                LevelPanel.entries.add("Black Magic");
                                                LevelPanel.statIds.add(new Byte((byte)39));
                                            }
                                            if(LevelPanel.stats.getStat((byte)30, false) > -1)
                                            {
                                                LevelPanel.entries.add("Divine Healing");
                                                LevelPanel.statIds.add(new Byte((byte)30));
                                            }
                                            if(LevelPanel.stats.getStat((byte)31, false) > -1)
                                            {
                                                LevelPanel.entries.add("Divine Aid");
                                                LevelPanel.statIds.add(new Byte((byte)31));
                                            }
                                            if(LevelPanel.stats.getStat((byte)32, false) > -1)
                                            {
                                                LevelPanel.entries.add("Divine Wrath");
                                                LevelPanel.statIds.add(new Byte((byte)32));
                                            }
                                            if(LevelPanel.stats.getStat((byte)34, false) > -1)
                                            {
                                                LevelPanel.entries.add("Essenz Air");
                                                LevelPanel.statIds.add(new Byte((byte)34));
                                            }
                                            if(LevelPanel.stats.getStat((byte)33, false) > -1)
                                            {
                                                LevelPanel.entries.add("Essence Fire");
                                                LevelPanel.statIds.add(new Byte((byte)33));
                                            }
                                            if(LevelPanel.stats.getStat((byte)35, false) > -1)
                                            {
                                                LevelPanel.entries.add("Essenz Water/Earth");
                                                LevelPanel.statIds.add(new Byte((byte)35));
                                            }
                                            if(LevelPanel.stats.getStat((byte)36, false) > -1)
                                            {
                                                LevelPanel.entries.add("Mind Domination");
                                                LevelPanel.statIds.add(new Byte((byte)36));
                                            }
                                            if(LevelPanel.stats.getStat((byte)38, false) > -1)
                                            {
                                                LevelPanel.entries.add("Mind Offensive");
                                                LevelPanel.statIds.add(new Byte((byte)38));
                                            }
                                            if(LevelPanel.stats.getStat((byte)37, false) > -1)
                                            {
                                                LevelPanel.entries.add("Mind Protection");
                                                LevelPanel.statIds.add(new Byte((byte)37));
                                            }
                                        }
                                        // bonusFlags and maxLevels are filled afterwards so they
                                        // line up with entries. A null level marks a header row.
                                        for(int k = 0; k < LevelPanel.entries.size; k++)
                                            if(LevelPanel.statIds.get(k) == null)
                                            {
                                                LevelPanel.bonusFlags.add(null);
                                                LevelPanel.maxLevels.add(null);
                                            } else
                                            {
                                                LevelPanel.bonusFlags.add(Boolean.FALSE);
                                                // Every skill row has the same cap of 18, while
                                                // attribute rows use per-creature maxima.
                                                LevelPanel.maxLevels.add(new Byte((byte)18));
                                            }

                                        break;

                                    case 2:
                                        // classFlag 16 picks two spells per level-up, every
                                        // other value picks one.
                                        if(LevelPanel.stats.getStat((byte)60, false) > 0)
                                        {
                                            if(LevelPanel.stats.classFlag == 16)
                                                LevelPanel.knowledgePoints = 2;
                                            else
                                                LevelPanel.knowledgePoints = 1;
                                            // This list fixes the order in which candidates are
                                            // offered. It is not sorted by spell id.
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
                                            for(int k = 0; k < LevelPanel.knowledgePoints; k++)
                                            {
                                                MessageBox.open(MapView.canvas, new Message("", new String[][] {
                                                    new String[] {
                                                        "", "Learn a new spell."
                                                    }
                                                }), -1, -1);
                                                // The candidates are rebuilt for every pick. A spell
                                                // chosen earlier in this level-up is now in
                                                // learnedSpells and drops out.
                                                ObjectList candidates = new ObjectList();
                                                // Offer only spells whose skill is high enough and that are not yet known or chosen
                                                for(int l = 0; l < spells.size; l++)
                                                {
                                                    // Each spell's required skill and threshold both
                                                    // come from SpriteData.spellInfo, read with
                                                    // arguments 5 and 7.
                                                    Byte spell = (Byte)spells.get(l);
                                                    byte skillId = SpriteData.spellInfo(spell.byteValue(), (byte)5);
                                                    // A spell is offered when the creature's skill
                                                    // reaches the value from spellInfo with argument 7
                                                    // and the spell is neither known nor already picked.
                                                    // A spell whose skill code is 39 is never offered.
                                                    if(LevelPanel.stats.getStat(skillId, true) >= SpriteData.spellInfo(spell.byteValue(), (byte)7) && LevelPanel.stats.knownSpells.indexOf(spell) == -1 && LevelPanel.learnedSpells.indexOf(spell) == -1 && skillId != 39)
                                                        candidates.add(spell);
                                                }

                                                byte chosen;
                                                if(candidates.size != 0)
                                                {
                                                    // A result of -1 from the menu counts as a refusal.
                                                    if((chosen = MenuScreen.showMenu(LevelPanel.stats, candidates, "Learn")) != -1)
                                                        LevelPanel.learnedSpells.add(new Byte(chosen));
                                                    else
                                                    {
                                                        // Stepping k back repeats the same pick, so as long
                                                        // as any candidate exists the player cannot leave a
                                                        // point unspent.
                                                        k--;
                                                        MessageBox.open(MapView.canvas, new Message("", new String[][] {
                                                            new String[] {
                                                                "", "You must learn some new magic!"
                                                            }
                                                        }), -1, -1);
                                                    }
                                                } else
                                                {
                                                    // With no candidates the pick is forfeited and the
                                                    // loop moves on. A creature with two points and no
                                                    // candidates sees the prompt and this message twice.
                                                    MessageBox.open(MapView.canvas, new Message("", new String[][] {
                                                        new String[] {
                                                            "", "You are unfortuanately unable to learn any new magic. Improve your magic skills!"
                                                        }
                                                    }), -1, -1);
                                                }
                                            }

                                            // Chosen spells go into knownSpells only after every pick
                                            // is made. Until then, learnedSpells keeps a spell from
                                            // being offered twice in the same level-up.
                                            LevelPanel.stats.knownSpells.addAll(LevelPanel.learnedSpells);
                                        }
                                        // Phase 2 ends by setting phase 3 directly, so the
                                        // render-and-increment block below is skipped for it.
                                        LevelPanel.phase = 3;
                                        break;
                                    }
                                    // Phases 0 and 1 draw the panel and run the input loop.
                                    // Afterwards, every row flagged TRUE gains one point. In phase
                                    // 0 raisedAttribute keeps the chosen attribute, which the summary
                                    // and Restart read back. In phase 1 each raised skill is
                                    // recorded in raisedSkills for the same purpose.
                                    if(LevelPanel.phase != 3)
                                    {
                                        // The panel is drawn before the key loop runs, and
                                        // bonusFlags is read only after runLoop returns.
                                        LevelPanel.renderPanel();
                                        (new KeyRepeater(400, 150, 1500)).runLoop((byte)6);
                                        // Flags are compared with == against Boolean.TRUE, so only
                                        // that shared instance counts as set. Header rows hold
                                        // null and are never raised.
                                        for(int k = 0; k < LevelPanel.bonusFlags.size; k++)
                                            if(LevelPanel.bonusFlags.get(k) == Boolean.TRUE)
                                                if(LevelPanel.phase == 0)
                                                {
                                                    LevelPanel.raisedAttribute = ((Byte)LevelPanel.statIds.get(k)).byteValue();
                                                    LevelPanel.stats.setStat(LevelPanel.raisedAttribute, LevelPanel.stats.getStat(LevelPanel.raisedAttribute, false) + 1);
                                                } else
                                                if(LevelPanel.phase == 1)
                                                {
                                                    LevelPanel.raisedSkills.add(LevelPanel.statIds.get(k));
                                                    byte skill = ((Byte)LevelPanel.statIds.get(k)).byteValue();
                                                    LevelPanel.stats.setStat(skill, LevelPanel.stats.getStat(skill, false) + 1);
                                                }

                                        // The increment moves phase 0 to 1 and phase 1 to 2. The
                                        // next outer pass then runs the spell phase.
                                        LevelPanel.phase++;
                                    }
                                    if(LevelPanel.phase == 3)
                                    {
                                        // text is reused for the General and Skills pages, and
                                        // setLength(0) empties it before each use.
                                        StringBuffer text = new StringBuffer();
                                        ObjectList pageList = new ObjectList();
                                        text.setLength(0);
                                        // The hit point line always appears. The mana line follows
                                        // only when effectiveMaxMp is above 0.
                                        text.append("Hit points").append(GameStrings.tabTag).append("+").append(hpGain).append(GameStrings.lineBreakTag);
                                        if(LevelPanel.stats.effectiveMaxMp > 0)
                                            text.append("Mana").append(GameStrings.tabTag).append("+").append(manaGain);
                                        pageList.add(new String[] {
                                            "General", text.toString()
                                        });
                                        // The Attributes page shows the raised attribute's name
                                        // and its value after the point was added.
                                        pageList.add(new String[] {
                                            "Attributes", (new StringBuffer()).append(GameStrings.skillName(LevelPanel.raisedAttribute)).append(GameStrings.tabTag).append("-> ").append(LevelPanel.stats.getStat(LevelPanel.raisedAttribute, false)).toString()
                                        });
                                        text.setLength(0);
                                        // Each raised skill gets one line with its new raw value,
                                        // and every line ends in a break.
                                        for(int k = 0; k < LevelPanel.raisedSkills.size; k++)
                                        {
                                            byte skill = ((Byte)LevelPanel.raisedSkills.get(k)).byteValue();
                                            text.append(GameStrings.skillName(skill)).append(GameStrings.tabTag).append("-> ").append(LevelPanel.stats.getStat(skill, false)).append(GameStrings.lineBreakTag);
                                        }

                                        pageList.add(new String[] {
                                            "Skills", text.toString()
                                        });
                                        // The Learned spells page is added only when at least one
                                        // spell was chosen, so the summary has three or four
                                        // pages.
                                        if(LevelPanel.learnedSpells.size > 0)
                                        {
                                            text.setLength(0);
                                            for(int k = 0; k < LevelPanel.learnedSpells.size; k++)
                                            {
                                                byte spell = ((Byte)LevelPanel.learnedSpells.get(k)).byteValue();
                                                text.append(GameStrings.spellName(spell));
                                                // The last spell name gets no trailing break.
                                                if(k != LevelPanel.learnedSpells.size - 1)
                                                    text.append(GameStrings.lineBreakTag);
                                            }

                                            pageList.add(new String[] {
                                                "Learned spells", text.toString()
                                            });
                                        }
                                        // The page list is copied into a String[][] for the
                                        // Message constructor.
                                        String pages[][] = new String[pageList.size][];
                                        for(int k = 0; k < pages.length; k++)
                                            pages[k] = (String[])pageList.get(k);

                                        Message summary = new Message("Adventure skills", pages);
                                        // The row lists are emptied before the menu loop, so the
                                        // panel drawn there is built from empty lists.
                                        LevelPanel.entries.clear();
                                        LevelPanel.statIds.clear();
                                        LevelPanel.bonusFlags.clear();
                                        LevelPanel.maxLevels.clear();
                                        String choices[] = {
                                            "Accept", "Overview", "Restart"
                                        };
                                        for(boolean answered = false; !answered;)
                                        {
                                            LevelPanel.renderPanel();
                                            MapView.canvas.repaint();
                                            String choice;
                                            // The result is compared by identity with string
                                            // literals. Equal literals are the same interned
                                            // instance, so this matches when showMenu returns an
                                            // element of choices. Any result that is neither
                                            // Accept nor Overview is handled as Restart.
                                            if((choice = ChoiceMenu.showMenu((byte)1, -1, LevelPanel.originY + 43 + 3 + 20, MapView.canvas, "Accept?", choices)) == "Accept")
                                            {
                                                answered = true;
                                                accepted = true;
                                            } else
                                            if(choice == "Overview")
                                            {
                                                // Overview blanks the panel area with color 0 and
                                                // shows the summary. answered stays false, so the
                                                // menu comes back afterwards.
                                                LevelPanel.graphics.setColor(0);
                                                LevelPanel.graphics.fillRect(LevelPanel.originX, LevelPanel.originY, LevelPanel.WIDTH, LevelPanel.HEIGHT);
                                                MessageBox.open(MapView.canvas, summary, -1, -1);
                                            } else
                                            {
                                                // Restart: undo all choices made in this level-up
                                                LevelPanel.stats.setStat(LevelPanel.raisedAttribute, LevelPanel.stats.getStat(LevelPanel.raisedAttribute, false) - 1);
                                                for(int k = 0; k < LevelPanel.raisedSkills.size; k++)
                                                {
                                                    byte skill = ((Byte)LevelPanel.raisedSkills.get(k)).byteValue();
                                                    LevelPanel.stats.setStat(skill, LevelPanel.stats.getStat(skill, false) - 1);
                                                }

                                                // remove is given the same Byte objects that addAll
                                                // put into knownSpells earlier in this level-up.
                                                for(int k = 0; k < LevelPanel.learnedSpells.size; k++)
                                                    LevelPanel.stats.knownSpells.remove(LevelPanel.learnedSpells.get(k));

                                                // Setting answered ends the menu loop while accepted
                                                // stays false, so the outer loop runs again from
                                                // phase 0. entries and maxLevels are not cleared
                                                // here because phase 0 clears them itself.
                                                LevelPanel.phase = 0;
                                                answered = true;
                                                LevelPanel.raisedSkills.clear();
                                                LevelPanel.bonusFlags.clear();
                                                LevelPanel.learnedSpells.clear();
                                                LevelPanel.statIds.clear();
                                            }
                                        }

                                    }
                                }

                                // After Accept, every static panel field is set to null so
                                // LevelPanel keeps no reference to this member or its lists. The
                                // map view is then redrawn.
                                LevelPanel.frameImage = null;
                                LevelPanel.stats = null;
                                LevelPanel.graphics = null;
                                LevelPanel.entries = null;
                                LevelPanel.statIds = null;
                                LevelPanel.bonusFlags = null;
                                LevelPanel.maxLevels = null;
                                LevelPanel.raisedSkills = null;
                                LevelPanel.learnedSpells = null;
                                MapView.redrawView(false);
                            }
                        }
                    }

                    // The experience is raised only after all three slots have been checked. That
                    // way every slot compares its rank at the old experience with its rank at the
                    // new one. A slot gets at most one level-up panel per run, even if its rank
                    // rises by more than one step.
                    Party.experience += amount;
                    break;
                }

                case 18:
                {
                    // Every active slot gets one page. An empty active list gives a message with
                    // no pages.
                    ObjectList pageList = new ObjectList();
                    ObjectList members = Party.activeSlots();
                    for(int j = 0; j < members.size; j++)
                    {
                        StringBuffer text = new StringBuffer();
                        CreatureData member = (CreatureData)members.get(j);
                        boolean healed = false;
                        // Hit points are restored only while below effectiveMaxHp. The gain is 2d4
                        // + 8 plus twice the constitution bonus, scaled by the same healer bands
                        // as type 9 but with no short 11 switch. It is then cut so hp lands
                        // exactly on the maximum. Example: hp 20 of 30 and a gain of 14 give 10.
                        if(member.hp < member.effectiveMaxHp)
                        {
                            int hpGain = GameThread.rollDice(2, 4) + 8 + 2 * CreatureData.bonus(member.getStat((byte)101, true));
                            int healing;
                            if((healing = Party.bestMatch((byte)3).getStat((byte)3, true)) > 0)
                                if(healing <= 3)
                                    hpGain = (int)Math.ceil(hpGain * 1.1D);
                                else
                                if(healing <= 6)
                                    hpGain = (int)Math.ceil(hpGain * 1.25D);
                                else
                                if(healing <= 9)
                                    hpGain = (int)Math.ceil(hpGain * 1.3999999999999999D);
                                else
                                if(healing <= 12)
                                    hpGain = (int)Math.ceil(hpGain * 1.6000000000000001D);
                                else
                                if(healing <= 15)
                                    hpGain = (int)Math.ceil(hpGain * 1.6000000000000001D);
                                else
                                    hpGain = (int)Math.ceil(hpGain * 2D);
                            if(member.hp + hpGain > member.effectiveMaxHp)
                                hpGain = member.effectiveMaxHp - member.hp;
                            member.setHp(member.hp + hpGain);
                            text.append("Regenerates ").append(hpGain).append(" ").append("Hits");
                            healed = true;
                        }
                        if(member.mp < member.effectiveMaxMp)
                        {
                            // Mana uses the same 2d4 + 8 base plus twice the intelligence bonus,
                            // with no skill scaling and the same cap at the maximum.
                            int manaGain = GameThread.rollDice(2, 4) + 8 + 2 * CreatureData.bonus(member.getStat((byte)104, true));
                            if(member.mp + manaGain > member.effectiveMaxMp)
                                manaGain = member.effectiveMaxMp - member.mp;
                            member.setMp(member.mp + manaGain);
                            // The wording joins the parts, as in "Regenerates 10 Hits, 5 Mana.",
                            // or uses only the part that applied.
                            if(!healed)
                                text.append("Regenerates ");
                            else
                                text.append(", ");
                            text.append(manaGain).append(" ").append("Mana");
                        }
                        // A member already at both maxima gets the fixed line instead of a
                        // regeneration report.
                        if(text.length() > 0)
                        {
                            text.append(".");
                            pageList.add(new String[] {
                                member.name, text.toString()
                            });
                        } else
                        {
                            text.append(".");
                            pageList.add(new String[] {
                                member.name, "Is very fit."
                            });
                        }
                    }

                    String pages[][] = new String[pageList.size][];
                    for(int j = 0; j < pages.length; j++)
                        pages[j] = (String[])pageList.get(j);

                    // All pages go into one message with an empty title, and the map is redrawn
                    // afterwards.
                    MessageBox.open(MapView.canvas, new Message("", pages), -1, -1);
                    MapView.redrawView(false);
                    break;
                }

                default:
                    // An unknown type throws before the second switch, so nothing is posted for
                    // it.
                    throw new RuntimeException((new StringBuffer()).append("Error: ").append(actions[i].type).toString());
                }
                // Report the change to the message sink
                Effect effect = actions[i];
                switch(effect.type)
                {
                case 4:
                {
                    // keys and values pair by position. values[2] is never set, so the third key
                    // is posted with a null value. x and y are narrowed to short, so 70000 is
                    // posted as 4464.
                    short itemIndex = MapLoader.items.indexOf(effect.getObject((byte)4));
                    byte keys[] = {
                        11, 12, 9, 1
                    };
                    Object values[] = new Object[4];
                    values[0] = new Short((short)x);
                    values[1] = new Short((short)y);
                    values[3] = new Short(itemIndex);
                    // Type 4 posts ChangeEvent kind 4. Type 5 below builds the same values but
                    // posts kind 3.
                    sink.post(new ChangeEvent((byte)4, keys, values));
                    break;
                }

                case 5:
                {
                    short itemIndex = MapLoader.items.indexOf(effect.getObject((byte)4));
                    byte keys[] = {
                        11, 12, 9, 1
                    };
                    Object values[] = new Object[4];
                    values[0] = new Short((short)x);
                    values[1] = new Short((short)y);
                    values[3] = new Short(itemIndex);
                    sink.post(new ChangeEvent((byte)3, keys, values));
                    break;
                }

                case 0:
                {
                    // Object 6 gives the position. Its x and y are posted twice, as the first pair
                    // and again as values 3 and 4, with a fixed 4 between them and areaY last.
                    Position position = (Position)effect.getObject((byte)6);
                    String text = GameStrings.getString(effect.getShort((byte)3));
                    byte keys[] = {
                        11, 12, 0, 3, 4, 24
                    };
                    Object values[] = new Object[6];
                    values[0] = new Short(position.x);
                    values[1] = new Short(position.y);
                    values[2] = new Short((short)4);
                    values[3] = new Short(position.x);
                    values[4] = new Short(position.y);
                    values[5] = new Short(position.areaY);
                    sink.post(new ChangeEvent((byte)1, keys, values));
                    // The second post happens only when the string for short 3 is not empty. It
                    // sends the two string indices, not the strings.
                    if(text.length() > 0)
                    {
                        byte messageKeys[] = {
                            7, 8
                        };
                        Object messageValues[] = new Object[2];
                        messageValues[0] = new Short(effect.getShort((byte)3));
                        messageValues[1] = new Short(effect.getShort((byte)10));
                        sink.post(new ChangeEvent((byte)7, messageKeys, messageValues));
                    }
                    break;
                }

                // Type 1 changes nothing in the first switch, and inventory.state is not changed
                // here. Its only effect is this post.
                case 1:
                {
                    Inventory inventory = (Inventory)effect.getObject((byte)5);
                    // Short 9 is narrowed to byte, so modes 1 and 3 compare and post it as a byte.
                    byte value = (byte)effect.getShort((byte)9);
                    byte newState = 0;
                    // Mode 0 posts the next state and wraps to 0 past openState. Mode 1 posts
                    // value as given. Mode 2 posts the next state and stays 0 past openState. Mode
                    // 3 posts value only if it is the next state, else 0. Example with state 2 and
                    // openState 3: mode 0 and mode 2 post 3. With state 3 and openState 3, both
                    // post 0.
                    switch(effect.getShort((byte)0))
                    {
                    case 0:
                        if(inventory.state + 1 > inventory.openState)
                            newState = 0;
                        else
                            newState = (byte)(inventory.state + 1);
                        break;

                    case 1:
                        newState = value;
                        break;

                    case 2:
                        if(inventory.state + 1 <= inventory.openState)
                            newState = (byte)(inventory.state + 1);
                        break;

                    case 3:
                        // Example: with state 1, a value of 2 posts 2, and a value of 3 posts 0.
                        if(inventory.state + 1 == value)
                            newState = value;
                        break;

                    default:
                        // An unknown mode throws before anything is posted for this effect.
                        // Earlier effects keep their changes and posts.
                        throw new RuntimeException((new StringBuffer()).append("Could not handle setStateType ").append(effect.getShort((byte)0)).toString());
                    }
                    byte keys[] = {
                        9, 6
                    };
                    Object values[] = new Object[2];
                    // The inventory object itself is posted, not an index, and newState is widened
                    // to Short.
                    values[0] = inventory;
                    values[1] = new Short(newState);
                    sink.post(new ChangeEvent((byte)2, keys, values));
                    break;
                }

                // These types changed state in the first switch and post nothing here.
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
                    // The combatant in object 7 is located on the current level, and the returned
                    // array must hold at least two entries.
                    short position[] = MapView.level.findObjectPosition((Combatant)effect.getObject((byte)7));
                    byte keys[] = {
                        11, 12, 2, 5
                    };
                    Object values[] = new Object[4];
                    values[0] = new Short(position[0]);
                    values[1] = new Short(position[1]);
                    values[2] = new Short(MapLoader.npcs.indexOf(effect.getObject((byte)7)));
                    // The amount in short 1 is posted negated, so 5 becomes -5.
                    values[3] = new Short((short)-effect.getShort((byte)1));
                    sink.post(new ChangeEvent((byte)6, keys, values));
                    break;
                }

                case 19:
                {
                    byte keys[] = {
                        2, 27
                    };
                    Object values[] = new Object[2];
                    // Type 19 posts the index of object 7 in MapLoader.npcs and the value of short
                    // 13 under ChangeEvent kind 18.
                    values[0] = new Short(MapLoader.npcs.indexOf(effect.getObject((byte)7)));
                    values[1] = new Short(effect.getShort((byte)13));
                    sink.post(new ChangeEvent((byte)18, keys, values));
                    break;
                }

                case 12:
                    // Type 12 posts null keys and values, while type 22 posts empty arrays, so the
                    // two forms differ.
                    sink.post(new ChangeEvent((byte)14, null, null));
                    break;

                case 10:
                {
                    // Type 10 posts the position from object 6 and the index of object 7 in
                    // MapLoader.npcs.
                    Position position = (Position)effect.getObject((byte)6);
                    byte keys[] = {
                        11, 12, 2
                    };
                    Object values[] = new Object[3];
                    values[0] = new Short(position.x);
                    values[1] = new Short(position.y);
                    values[2] = new Short(MapLoader.npcs.indexOf(effect.getObject((byte)7)));
                    sink.post(new ChangeEvent((byte)13, keys, values));
                    break;
                }

                case 7:
                {
                    byte keys[] = {
                        22, 21
                    };
                    // Types 7 and 8 pass their values as a Short array rather than Object[]. Type
                    // 7 puts short 10 first and short 3 second.
                    Short values[] = new Short[2];
                    values[0] = new Short(effect.getShort((byte)10));
                    values[1] = new Short(effect.getShort((byte)3));
                    sink.post(new ChangeEvent((byte)8, keys, values));
                    break;
                }

                case 8:
                {
                    byte keys[] = {
                        22
                    };
                    Short values[] = new Short[1];
                    values[0] = new Short(effect.getShort((byte)10));
                    sink.post(new ChangeEvent((byte)9, keys, values));
                    break;
                }

                // The default label comes before cases 22 and 23, but Java chooses a label by
                // value, not by position, so those two still reach their own cases.
                default:
                    throw new RuntimeException((new StringBuffer()).append("Error: ").append(effect.type).toString());

                case 22:
                    sink.post(new ChangeEvent((byte)20, new byte[0], new Object[0]));
                    break;

                case 23:
                    sink.post(new ChangeEvent((byte)19, new byte[] {
                        8
                    }, new Object[] {
                        new Short(effect.getShort((byte)10))
                    }));
                    break;
                }
            }

            // Returns true even when every effect was skipped by the partyMode check.
            return true;
        } else
        {
            // Only a failed condition gives false.
            return false;
        }
    }

    /**
     * execute reads this without a null check, so every event needs a condition.
     */
    public ConditionList condition;
    /**
     * 0 menu choice, 1 automatic, 2 fallback (chooseAction).
     */
    public byte mode;
    /**
     * An index into GameStrings: read from the stream, or returned by addString in the protected
     * constructor.
     */
    public short nameIndex;
    /**
     * Never null after either constructor. The protected one leaves it empty.
     */
    protected Effect actions[];
    /**
     * findEvents reads its kind and getItems(), and execute does not use it.
     */
    public ItemGroup trigger;
}
