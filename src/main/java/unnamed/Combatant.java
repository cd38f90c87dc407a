/*
 * Models one fighter in a grid battle: hit points, mana, stats, elemental resists, twelve
 * equipment slots, an inventory and a list of timed effects. Stats are kept twice: base values
 * that are set at construction, and derived values that recalcStats rebuilds from scratch out of
 * the base values, then equipment, then effects, all through the numeric stat ids of adjustStat.
 * Combat queries such as getAttack, getDefense, getFoeAttack and susceptibility read only the
 * derived values, so any change to equipment, effects or base stats must be followed by
 * recalcStats. Per-turn upkeep runs through resetTurn, spendAction, applyPassives and endTurn,
 * which collects change events and hands them to GameThread at the end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Subclasses are split at run time into Unit and CreatureData: effects are applied and events
 * posted differently for each, and a combatant of neither kind fails with ClassCastException in
 * the non-Unit branches.
 */
public abstract class Combatant {
    /**
     * Lists the twelve equipment slots 0 to 11. It sizes equipment, and the slot loops in the
     * reading constructor, save and recalcStats walk it. Slot 3 is read as the main hand and slot
     * 4 as the off hand by the defence and foe-attack code.
     */
    public static final byte[] SLOT_INDEXES = new byte[]{
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };

    // base stats
    protected byte baseMeleeAttack = 0;
    protected byte baseMeleeDefense = 0;
    protected byte baseRangedAttack = 0;
    protected byte baseRangedDefense = 0;
    /**
     * The foe stats are private and only the stream constructor sets them, so subclasses and the
     * parameter constructor leave them at 0.
     */
    private byte baseFoeMeleeAttack = 0;
    private byte baseFoeMeleeDefense = 0;
    private byte baseFoeRangedAttack = 0;
    private byte baseFoeRangedDefense = 0;
    protected byte baseMeleeDamage = 0;
    protected byte baseRangedDamage = 0;
    private byte baseArmourClass = 0;
    protected byte baseMovement = 0;
    protected byte baseDetection = 0;
    protected byte baseStealth = 0;
    // derived stats
    private byte meleeAttack;
    /**
     * Derived values are overwritten on every recalcStats call. They are bytes and adjustStat adds
     * with compound assignment, so totals past 127 wrap, for example 120 + 10 gives -126.
     */
    private byte meleeDefense;
    private byte rangedAttack;
    private byte rangedDefense;
    private byte foeMeleeAttack,  foeMeleeDefense, foeRangedAttack, foeRangedDefense;
    public byte meleeDamage;
    public byte rangedDamage;
    private byte armourClass;
    public byte movement;
    public byte detection, stealth;
    /**
     * Resists are the stored values, and affinities are their per-recalc copies that effects 23 to
     * 30 can raise or lower. susceptibility reads only the affinities.
     */
    public byte fireResist, waterResist, earthResist, windResist, lightResist, darkResist, poisonResist, stunResist;
    private byte fireAffinity, waterAffinity, earthAffinity, windAffinity, lightAffinity, darkAffinity, poisonAffinity, stunAffinity;
    /**
     * endTurn stops processing effects once status equals 1.
     */
    public byte status = 0;
    public byte facing = 4;
    /**
     * Starts at -1 in all four fields until placed. save writes each field as a single byte.
     */
    public Position position = new Position(-1, -1, -1, -1);
    /**
     * Holds SpriteData entries whose kind selects the case in recalcStats, applyPassives and
     * endTurn, and whose packed value holds that kind's parameters.
     */
    public ObjectList effects = new ObjectList();
    protected short spriteCol;
    protected short spriteRow;
    public byte frame;
    protected byte spriteVariant;
    /**
     * hp is clamped to effectiveMaxHp and mp to effectiveMaxMp at the end of recalcStats, but
     * setHp and setMp store any value without a clamp.
     */
    public short maxHp, hp, maxMp, mp;
    /**
     * Start each recalcStats at maxHp and maxMp and are changed only by stat ids 61 and 60, which
     * come from equipment stat pairs.
     */
    public short effectiveMaxHp, effectiveMaxMp;
    /**
     * A null slot means empty, and getEquipment turns it into Weapon.fist so callers never see
     * null.
     */
    public Weapon[] equipment = new Weapon[SLOT_INDEXES.length];
    /**
     * Only the stream constructor sets this, and only when the stored index is not -1.
     */
    protected Weapon weapon = null;
    /**
     * Inventory that does not affect stats: recalcStats reads only equipment and effects.
     * setEquipment moves any item it displaces into this list.
     */
    public ObjectList items = new ObjectList();
    // ONSCREEN VARIABLES
    private byte fullBarWidth;
    public byte mpBarWidth,  hpBarWidth;
    /**
     * Colour in 0xRRGGBB form, set by updateHpBar from the hp percentage.
     */
    public int hpBarColor;
    /**
     * Refilled from movement by resetTurn, reduced by spendAction and set to 0 by several effects
     * in endTurn.
     */
    public byte movementLeft;
    /**
     * Reset to 1 on each recalcStats, then raised to the largest light radius of any equipped item
     * or of effects 34 and 35. It never goes below 1 there.
     */
    public byte lightRadius;

    /**
     * Builds a fresh combatant from numbers. Movement, detection and stealth bases are -1, while
     * the other base stats and the sprite fields keep their zero defaults.
     */
    protected Combatant(int hp, int currentHp, int mp, int currentMp, int[] stats1, int[] stats2, int startWeapon, int startArmor, int startClassNumber, int startTeam, int startUnitNumber, int[] resists, SpriteKey bounds) {
        this.maxHp = (short) hp;
        this.hp = (short) currentHp;
        this.maxMp = (short) mp;
        this.mp = (short) currentMp;

        this.baseMovement = -1;
        this.baseArmourClass = 0;
        this.baseDetection = -1;
        this.baseStealth = -1;

        fullBarWidth = 11;
        // Maps resists by index: 0 dark, 1 fire, 2 water, 3 wind, 4 earth, 5 poison, 6 stun and 7
        // light. The array needs at least 8 entries or this throws ArrayIndexOutOfBoundsException.
        this.darkResist = (byte) resists[0];
        this.fireResist = (byte) resists[1];
        this.waterResist = (byte) resists[2];
        this.windResist = (byte) resists[3];
        this.earthResist = (byte) resists[4];
        this.lightResist = (byte) resists[7];
        this.poisonResist = (byte) resists[5];
        this.stunResist = (byte) resists[6];

        // The bars are drawn from the raw hp and mp before recalcStats may clamp them, and they
        // are not redrawn afterwards. With hp and maxHp both 0, the division gives NaN: the width
        // becomes 0, is raised to the floor of 2, and the colour falls through to green.
        updateHpBar();
        updateMpBar();
        recalcStats();
    }

    /**
     * Field order must match the writer byte for byte: four shorts, 14 base bytes, 8 resist bytes,
     * then the effect count, effects, and the sprite key's col, row, frame and variant. After those
     * come 12 slot shorts, the item count and indexes, and the weapon index. Indexes resolve
     * against weapons, and -1 marks an empty slot.
     */
    protected Combatant(DataInputStream in, ObjectList weapons, byte method) throws IOException {
        this.maxHp = in.readShort();
        this.hp = in.readShort();
        this.maxMp = in.readShort();
        this.mp = in.readShort();
        baseMeleeAttack = in.readByte();
        baseMeleeDefense = in.readByte();
        baseMeleeDamage = in.readByte();
        baseRangedAttack = in.readByte();
        baseRangedDefense = in.readByte();
        baseRangedDamage = in.readByte();
        baseArmourClass = in.readByte();
        baseMovement = in.readByte();
        baseDetection = in.readByte();
        baseStealth = in.readByte();
        baseFoeMeleeAttack = in.readByte();
        baseFoeMeleeDefense = in.readByte();
        baseFoeRangedAttack = in.readByte();
        baseFoeRangedDefense = in.readByte();
        this.darkResist = in.readByte();
        this.fireResist = in.readByte();
        this.waterResist = in.readByte();
        this.windResist = in.readByte();
        this.earthResist = in.readByte();
        this.poisonResist = in.readByte();
        this.stunResist = in.readByte();
        this.lightResist = in.readByte();

        // The count is a signed byte, so a stored value of 128 or more reads as negative and loads
        // no effects.
        byte effectCount = in.readByte();

        for (int i = 0; i < effectCount; i++) {
            this.effects.add(new SpriteData(in));
        }
        this.spriteCol = in.readShort();
        this.spriteRow = in.readShort();
        this.frame = in.readByte();
        this.spriteVariant = in.readByte();

        // The bar base is 27 on this path, so the same hp gives a wider bar than after the
        // parameter constructor. For example, a full bar is 27 instead of 11.
        fullBarWidth = 27;

        for (int i = 0; i < SLOT_INDEXES.length; i++) {
            byte slot = SLOT_INDEXES[i];
            short weaponIndex;

            // Each slot short is an index into weapons, cast to Weapon, so an entry of another
            // type throws ClassCastException.
            if ((weaponIndex = in.readShort()) != -1) {
                equipment[slot] = (Weapon) weapons.get(weaponIndex);
            } else {
                equipment[slot] = (null);
            }
        }

        // Inventory entries are added without a cast, so anything in weapons can enter items.
        short itemCount = in.readShort();
        for (int j = 0; j < itemCount; j++) {
            short itemIndex = in.readShort();
            items.add(weapons.get(itemIndex));
        }
        short weaponIndex;

        if ((weaponIndex = in.readShort()) != -1) {
            weapon = ((Weapon) weapons.get(weaponIndex));
        }

        // Bars use the loaded hp and mp. recalcStats then applies the loaded equipment and effects
        // to the derived stats.
        updateHpBar();
        updateMpBar();
        recalcStats();
    }

    /**
     * Stores the value as a short with no clamp to maxHp or effectiveMaxHp, then redraws the hp
     * bar.
     */
    public void setHp(int newHp) throws Exception {
        this.hp = (short) newHp;
        updateHpBar();
    }

    /**
     * Gives the hit value for the item in slot, or -1 when mode and weapon do not match: mode 0
     * needs kind 1 and mode 1 needs kind 2. The target's own foe attack is added, so its foe stats
     * change how easily it is hit. Example: meleeAttack 3, item attack 2 and target foe attack 1
     * give 6. A null target adds nothing.
     */
    public int getAttack(byte mode, byte slot, Combatant target, int distance) {
        Weapon item = getEquipment(slot);
        if (mode == 0 && item.kind == 1) {
            return meleeAttack + item.attack + (target != null ? (target.getFoeAttack((byte) 0)) : 0);
        } else if (mode == 1 && item.kind == 2) {
            return rangedAttack + item.getRangeModifier(distance) + item.attack + (target != null ? (target.getFoeAttack((byte) 1)) : 0);
        } else {
            return -1;
        }
    }

    /**
     * Melee defence adds the main hand's defence even if negative, but adds the off hand's only
     * when positive. Example: meleeDefense 2, main 1, off hand 3 and bonus 0 give 6, and with an
     * off hand of -1 they give 3. Any mode other than 0 counts as ranged and uses only a positive
     * off-hand defence.
     */
    public int getDefense(byte mode, int bonus) {
        if (mode == 0) {
            byte mainDefence = getEquipment((byte) 3).defence;
            byte offHandDefence;
            if ((offHandDefence = getEquipment((byte) 4).defence) > 0) {
                return meleeDefense + mainDefence + offHandDefence + bonus;
            }
            return meleeDefense + mainDefence + bonus;
        } else {
            byte offHandDefence;
            if ((offHandDefence = getEquipment((byte) 4).defence) > 0) {
                return rangedDefense + offHandDefence + bonus;
            } else {
                return rangedDefense + bonus;
            }
        }
    }

    /**
     * Returns Weapon.fist for an empty slot. A slot outside 0 to 11 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Weapon getEquipment(byte slot) {
        Weapon item;
        if ((item = equipment[slot]) == null) {
            return Weapon.fist;
        } else {
            return item;
        }
    }

    /**
     * Builds "low-high", where low is 1 plus the bonus and high is the weapon damage plus the
     * bonus. Any mode other than 0 takes rangedDamage for the bonus.
     */
    public final String getDamageRange(byte slot, byte mode) {
        Weapon item = getEquipment(slot);
        int bonus;
        // Example: penetration 1, meleeDamage 2 and damage 3 give "4-6".
        return new StringBuffer().append(1 + (bonus = (item.penetration + (mode == 0 ? meleeDamage : rangedDamage)))).append("-").append(item.damage + bonus).toString();
    }

    /**
     * Passing null clears the slot. The old item goes to items and is not removed from any other
     * slot that holds it, and stats are recalculated on every call.
     */
    protected final void setEquipment(Weapon w, short slot) {
        if (equipment[slot] != null) {
            items.add(equipment[slot]);
        }
        equipment[slot] = w;
        recalcStats();
    }

    public abstract String getName();

    public final SpriteKey getSpriteKey() {
        return new SpriteKey(spriteCol, spriteRow, frame, spriteVariant);
    }

    /**
     * Compares by identity. Each slot holding w is cleared through setEquipment, which pushes w
     * into items, and then a single match is taken out of items. So success is true whenever w was
     * equipped or carried, and w ends in items once for each extra slot beyond the first it
     * filled.
     */
    public final boolean removeEquipment(Weapon w) {
        boolean success = false;
        for (short slot = 0; slot < SLOT_INDEXES.length; slot++) {
            if (equipment[slot] == w) {
                setEquipment(null, slot);
            }
        }
        short itemSlot;
        if ((itemSlot = items.indexOf(w)) != -1) {
            items.remove(itemSlot);
            success = true;
        }
        recalcStats();
        return success;
    }

    /**
     * Adds to the inventory only, with no recalcStats, because items do not feed the derived
     * stats.
     */
    public final void addItem(Weapon item) {
        items.add(item);
    }

    /**
     * Stores the value with no clamp and redraws only the mp bar.
     */
    public final void setMp(int newMp) {
        this.mp = (short) newMp;
        updateMpBar();
    }

    /**
     * Writes four hp and mp shorts, then eight resist bytes in the order dark, fire, water, wind,
     * earth, poison, stun, light. Then come status, facing, the four position bytes, twelve slot
     * shorts, the effect count and the effects.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeShort(maxHp);
        out.writeShort(hp);
        out.writeShort(maxMp);
        out.writeShort(mp);
        out.writeByte(darkResist);
        out.writeByte(fireResist);
        out.writeByte(waterResist);
        out.writeByte(windResist);
        out.writeByte(earthResist);
        out.writeByte(poisonResist);
        out.writeByte(stunResist);
        out.writeByte(lightResist);
        out.writeByte(status);
        out.writeByte(facing);
        out.writeByte(position.areaX);
        out.writeByte(position.areaY);
        out.writeByte(position.x);
        out.writeByte(position.y);

        for (int j = 0; j < SLOT_INDEXES.length; j++) {
            byte slot = SLOT_INDEXES[j];
            Weapon w;
            if ((w = equipment[slot]) != null) {
                // Slot items are saved by their index in MapLoader.items, so they must be in that
                // list to be found again on load.
                out.writeShort(MapLoader.items.indexOf(w));
            } else {
                out.writeShort(-1);
            }
        }

        // writeByte keeps only the low 8 bits of the count, so 256 effects would be written as 0.
        out.writeByte(effects.size);
        for (int i = 0; i < effects.size; i++) {
            ((SpriteData) effects.get(i)).write(out);
        }
    }

    /**
     * Below 25% the colour is red, below 85% it is yellow, and otherwise it is green. Example: hp
     * 20 of 100 gives red, 50 of 100 gives yellow and 90 of 100 gives green.
     */
    private final void updateHpBar() {
        int barMax = Math.max(maxHp, hp);
        // Dividing by max(maxHp, hp) keeps the width within fullBarWidth even when hp exceeds
        // maxHp. Example: base 27, hp 50 of 100 gives 13.5, which becomes 13. The width never
        // drops below 2.
        this.hpBarWidth = (byte) (fullBarWidth / ((double) barMax) * hp);
        if (hpBarWidth < 2) {
            hpBarWidth = 2;
        }
        double percent;
        if ((percent = (hp * 100.0) / barMax) < 25.0) {
            hpBarColor = 0xFF0000;
        } else if (percent < 85.0) {
            hpBarColor = 0xFFFF00;
        } else {
            hpBarColor = 0x00FF00;
        }
    }

    /**
     * Uses the same width rule as the hp bar but has no floor of 2 and no colour, so an empty mana
     * bar has width 0.
     */
    private final void updateMpBar() {
        int barMax = Math.max(maxMp, mp);
        this.mpBarWidth = (byte) (fullBarWidth / ((double) barMax) * mp);
    }

    /**
     * Rebuilds every derived stat from base values first, so calling it repeatedly never stacks
     * bonuses. Equipment is applied before effects, and hp and mp are clamped last to the new
     * effective maxima.
     */
    public void recalcStats() {
        this.lightRadius = 1;
        effectiveMaxHp = maxHp;
        effectiveMaxMp = maxMp;

        // ADJUSTING INITIAL ATTRIBS
        meleeAttack = baseMeleeAttack;
        meleeDefense = baseMeleeDefense;
        rangedAttack = baseRangedAttack;
        rangedDefense = baseRangedDefense;
        foeMeleeAttack = baseFoeMeleeAttack;
        foeMeleeDefense = baseFoeMeleeDefense;
        foeRangedAttack = baseFoeRangedAttack;
        foeRangedDefense = baseFoeRangedDefense;
        meleeDamage = baseMeleeDamage;
        rangedDamage = baseRangedDamage;
        armourClass = baseArmourClass;
        movement = baseMovement;
        detection = baseDetection;
        stealth = baseStealth;
        darkAffinity = darkResist;
        fireAffinity = fireResist;
        waterAffinity = waterResist;
        windAffinity = windResist;
        earthAffinity = earthResist;
        poisonAffinity = poisonResist;
        stunAffinity = stunResist;
        lightAffinity = lightResist;

        // EQUIPMENT EFFECTS
        for (int j = 0; j < SLOT_INDEXES.length; j++) {
            Weapon item;
            if ((item = equipment[SLOT_INDEXES[j]]) != null) {
                // Armour class from equipment is added directly, not through stat id 73, so it
                // skips that id's clamp at 0.
                armourClass += item.armourClass;
                if (item.lightRadius > lightRadius) {
                    lightRadius = item.lightRadius;
                }
                byte[] factors = new byte[]{item.statId1, item.statAmount1, item.statId2, item.statAmount2, item.statId3, item.statAmount3, item.statId4, item.statAmount4, item.statId5, item.statAmount5, item.statId6, item.statAmount6};
                // The 12 entries form 6 (stat id, amount) pairs, for example statId1 is the id
                // and statAmount1 its amount. Ids that adjustStat does not know have no effect.
                for (int i = 0; i < (factors.length >> 1); i++) {
                    // entries are (stat, amount) pairs
                    adjustStat(factors[i << 1], factors[(i << 1) + 1]);
                }
            }
        }

        // SPRITE EFFECTS
        for (int i = 0; i < effects.size; i++) {
            SpriteData effect = (SpriteData) effects.get(i);
            int v1;
            int v2;
            int v3;
            int v4;
            int v5;
            switch (effect.kind) {
                // Reads five 3-bit fields at offsets 0, 3, 6, 9 and 12. It adds the first to melee
                // defence, subtracts the second from foe melee attack, adds the third to ranged
                // defence, subtracts the fourth from foe ranged attack and adds ten times the
                // fifth to armour class. Example: fields 2, 1, 0, 0, 1 give +2, -1, 0, 0 and +10.
                case 2:
                case 9:
                case 36:
                    v1 = SpriteData.extractBits(effect.value, 0, 3);
                    v2 = -SpriteData.extractBits(effect.value, 3, 3);
                    v3 = SpriteData.extractBits(effect.value, 6, 3);
                    v4 = -SpriteData.extractBits(effect.value, 9, 3);
                    v5 = SpriteData.extractBits(effect.value, 12, 3) * 10;
                    this.adjustStat(66, v1);
                    this.adjustStat(69, v2);
                    this.adjustStat(68, v3);
                    this.adjustStat(74, v4);
                    this.adjustStat(73, v5);
                    break;
                // Two 4-bit fields: the low one raises stealth (64) and the next raises detection
                // (63).
                case 3:
                case 41:
                case 42:
                    v1 = SpriteData.extractBits(effect.value, 0, 4);
                    v2 = SpriteData.extractBits(effect.value, 4, 4);
                    this.adjustStat(64, v1);
                    this.adjustStat(63, v2);
                    break;
                // Raises ranged attack by 4 plus the value and ranged damage by 1. Example: value
                // 2 gives +6 and +1.
                case 4:
                    this.adjustStat(67, 4 + effect.value);
                    this.adjustStat(72, 1);
                    break;
                // Subtracts four 3-bit fields from melee attack, melee defence, ranged attack and
                // ranged defence in that order. Bits 12 to 14 of these values are a counter that
                // endTurn clears for kind 5.
                case 5:
                case 12:
                case 22:
                    v1 = -SpriteData.extractBits(effect.value, 0, 3);
                    v2 = -SpriteData.extractBits(effect.value, 3, 3);
                    v3 = -SpriteData.extractBits(effect.value, 6, 3);
                    v4 = -SpriteData.extractBits(effect.value, 9, 3);
                    this.adjustStat(65, v1);
                    this.adjustStat(66, v2);
                    this.adjustStat(67, v3);
                    this.adjustStat(68, v4);
                    break;
                // Adds the fields at offsets 0 and 3 to melee damage and melee attack, and those
                // at offsets 9 and 12 to foe melee attack and foe melee defence. Bits 6 to 8 are
                // not read here.
                case 8:
                    v1 = SpriteData.extractBits(effect.value, 0, 3);
                    v2 = SpriteData.extractBits(effect.value, 3, 3);
                    v3 = SpriteData.extractBits(effect.value, 9, 3);
                    v4 = SpriteData.extractBits(effect.value, 12, 3);
                    this.adjustStat(71, v1);
                    this.adjustStat(65, v2);
                    this.adjustStat(69, v3);
                    this.adjustStat(70, v4);
                    break;
                // Lowers armour class by ten per point of value. Stat id 73 clamps the result at
                // 0, so value 3 on armour class 20 leaves 0.
                case 18:
                case 38:
                case 40:
                    this.adjustStat(73, -(effect.value * 10));
                    break;
                case 21:
                    // low byte: amount, high byte: divisor
                    int amount = effect.value & 0xFF;
                    int divisor = (effect.value & 0xFF00) >> 8;
                    int rangePenalty;
                    if ((rangePenalty = (2 + amount) / divisor) > 0) {
                        this.adjustStat(71, -rangePenalty);
                    }
                    int speedPenalty;
                    if ((speedPenalty = amount / divisor) > 0) {
                        this.adjustStat(72, -speedPenalty);
                    }
                    break;
                // Cases 23 to 30 add the raw value to one affinity each: poison, dark, light,
                // earth, fire, water and stun. Wind has no case.
                case 23:
                    this.adjustStat(82, effect.value);
                    break;
                case 24:
                    this.adjustStat(81, effect.value);
                    break;
                case 25:
                    this.adjustStat(80, effect.value);
                    break;
                case 26:
                    this.adjustStat(78, effect.value);
                    break;
                case 28:
                    this.adjustStat(76, effect.value);
                    break;
                case 29:
                    this.adjustStat(77, effect.value);
                    break;
                case 30:
                    this.adjustStat(83, effect.value);
                    break;
                // Adds four 3-bit fields to melee damage, melee attack, melee defence and ranged
                // damage.
                case 33:
                    v1 = SpriteData.extractBits(effect.value, 0, 3);
                    v2 = SpriteData.extractBits(effect.value, 3, 3);
                    v3 = SpriteData.extractBits(effect.value, 6, 3);
                    v4 = SpriteData.extractBits(effect.value, 9, 3);
                    this.adjustStat(71, v1);
                    this.adjustStat(65, v2);
                    this.adjustStat(66, v3);
                    this.adjustStat(72, v4);
                    break;
                case 34:
                case 35:
                    // Only raises the radius. A smaller value leaves the larger radius from
                    // equipment or earlier effects.
                    if (lightRadius < effect.value) {
                        this.lightRadius = (byte) effect.value;
                    }
                    break;
                default:
                    break;
            }
        }

        // The clamp runs after all adjustments, so losing an effect or item that raised the
        // maximum also trims current hp and mp.
        if (hp > effectiveMaxHp) {
            hp = effectiveMaxHp;
        }
        if (mp > effectiveMaxMp) {
            mp = effectiveMaxMp;
        }
    }

    /**
     * Maps ids 60 to 83 to one derived field each. Unknown ids do nothing. Only id 73 clamps, at
     * 0, and the byte fields wrap on overflow.
     */
    public void adjustStat(int stat, int amount) {
        switch (stat) {
            case 60:
                effectiveMaxMp += amount;
                break;
            case 61:
                effectiveMaxHp += amount;
                break;
            case 62:
                movement += amount;
                break;
            case 63:
                detection += amount;
                break;
            case 64:
                stealth += amount;
                break;
            case 65:
                meleeAttack += amount;
                break;
            case 66:
                meleeDefense += amount;
                break;
            case 67:
                rangedAttack += amount;
                break;
            case 68:
                rangedDefense += amount;
                break;
            case 69:
                foeMeleeAttack += amount;
                break;
            case 70:
                foeMeleeDefense += amount;
                break;
            case 71:
                meleeDamage += amount;
                break;
            case 72:
                rangedDamage += amount;
                break;
            case 73:
                armourClass += amount;
                if (armourClass < 0) {
                    armourClass = 0;
                }
                break;
            case 74:
                foeRangedAttack += amount;
                break;
            case 75:
                foeRangedDefense += amount;
                break;
            case 76:
                fireAffinity += amount;
                break;
            case 77:
                waterAffinity += amount;
                break;
            case 78:
                earthAffinity += amount;
                break;
            case 79:
                windAffinity += amount;
                break;
            case 80:
                lightAffinity += amount;
                break;
            case 81:
                darkAffinity += amount;
                break;
            case 82:
                poisonAffinity += amount;
                break;
            case 83:
                stunAffinity += amount;
                break;
            default:
                break;
        }
    }

    /**
     * Melee uses the larger fogAttack of the main hand and the off hand, counting the off hand
     * only if it is kind 1. Starting from Byte.MIN_VALUE means the main hand alone wins otherwise.
     * Example: main 1 and off hand 3 give foeMeleeAttack + 3. Ranged ignores equipment.
     */
    public final int getFoeAttack(byte mode) {
        if (mode == 0) {
            Weapon offHand = getEquipment((byte) 4);
            byte fogAttack = Byte.MIN_VALUE;
            if (offHand.kind == 1) {
                fogAttack = offHand.fogAttack;
            }
            fogAttack = (byte) Math.max((getEquipment((byte) 3).fogAttack), fogAttack);
            return foeMeleeAttack + fogAttack;
        }
        return foeRangedAttack;
    }

    /**
     * Adds the given slot's fogDefence to the foe defence for the mode. An empty slot uses
     * Weapon.fist.
     */
    public final int getFoeDefense(byte mode, byte slot) {
        if (mode == 0) {
            Weapon item = getEquipment(slot);
            return foeMeleeDefense + item.fogDefence;
        } else {
            Weapon item = getEquipment(slot);
            return foeRangedDefense + item.fogDefence;
        }
    }

    /**
     * Turns armour class into points: tenths, rounded up only when the remainder is above 5.
     * Example: 16 gives 2, 15 gives 1 and 25 gives 2.
     */
    public final byte getArmour() {
        int cost = armourClass / 10;
        if (armourClass % 10 > 5) {
            cost += 1;
        }
        return (byte) cost;
    }

    /**
     * Must run at the start of a turn, after recalcStats has set movement, or movementLeft keeps
     * the last turn's value.
     */
    public final void resetTurn() {
        this.movementLeft = movement;
    }

    public final void spendAction(byte value) {
        // 10 and 11 are control codes rather than amounts. Example: baseMovement 5 takes off
        // ceil(2.5) = 3. The result never goes below 0.
        switch (value) {
            case 10:
                movementLeft -= (int) Math.ceil(baseMovement / 2.0);
                break;
            case 11:
                movementLeft = 0;
                break;
            default:
                movementLeft -= value;
        }
        if (movementLeft < 0) {
            movementLeft = 0;
        }
    }

    /**
     * Runs the combatant's on-hit effects against target. The damage argument gates only kind 16,
     * and kind 16 touches target only when damage is above 0, so target may be null otherwise.
     */
    public final void applyPassives(boolean magicSkill, int damage, Combatant target, MessageSink sink) {
        for (int i = 0; i < effects.size; i++) {
            SpriteData effect = (SpriteData) effects.get(i);
            switch (effect.kind) {
                case 16: {
                    int duration;
                    // Fields of the packed value: power at bits 0 to 3, max duration at 4 to 6,
                    // type at 7 to 9, charges at 10 to 12 and a counter at 13 to 15. The effect
                    // fires only while charges remain.
                    if ((duration = SpriteData.extractBits(effect.value, 10, 3)) > 0) {
                        int type = SpriteData.extractBits(effect.value, 7, 3);
                        int power = SpriteData.extractBits(effect.value, 0, 4);
                        if (damage > 0) {
                            int divisor = 1;
                            int resistLevel;
                            if ((resistLevel = target.susceptibility((byte) 83)) == 0) {
                                // A full resist breaks out of the switch here, so the duration is
                                // not counted down and no update is sent. When damage is 0 or less,
                                // the duration still ticks down without any effect being applied.
                                break;
                            }
                            // A stun susceptibility of 1 halves the power, and 2 keeps it whole.
                            // Example: power 5 halved gives 2, and an amount of 0 creates nothing
                            // but still uses a charge.
                            if (resistLevel == 1) {
                                divisor = 2;
                            }
                            int amount;
                            if ((amount = power / divisor) > 0) {
                                if (target instanceof Unit) {
                                    SpriteData.apply(SpriteData.create((byte) 20, type, amount), target, sink);
                                } else {
                                    ((CreatureData) target).addEffect(SpriteData.create((byte) 20, type, amount));
                                }
                            }
                        }
                        duration--;
                        int count = SpriteData.extractBits(effect.value, 13, 3);
                        // Repacking keeps the max-duration bits as they are and writes back one
                        // fewer charge.
                        effect.value = (short) (power | SpriteData.extractBits(effect.value, 4, 3) << 4 | type << 7 | duration << 10 | count << 13);
                        if (this instanceof Unit) {
                            // The update names the effect by kind, slot, turnsLeft, value and this
                            // combatant's index in MapLoader.npcs.
                            sink.post(new ChangeEvent((byte) 16, new byte[]{
                                        19, 17, 20, 18, 2
                                    }, new Object[]{
                                        new Short(effect.kind),
                                        new Short(effect.slot), new Short(effect.turnsLeft), new Short(effect.value), new Short(MapLoader.npcs.indexOf(this))
                                    }));
                        }
                    }
                    break;
                }
                case 43: {
                    // The chance is the low 8 bits. It fires when a d20 roll is at most the
                    // chance, so a chance of 20 or more always fires. The power is in the high 8
                    // bits.
                    int chance = SpriteData.extractBits(effect.value, 0, 8);
                    if (GameThread.rollDice(1, 20) <= chance) {
                        int power = SpriteData.extractBits(effect.value, 8, 8);
                        int divisor = 1;
                        int resistLevel;
                        // Earth susceptibility 0 blocks it, 1 halves the power and 2 keeps it
                        // whole. Example: power 7 halved gives 3.
                        if ((resistLevel = target.susceptibility((byte) 78)) != 0) {
                            if (resistLevel == 1) {
                                divisor = 2;
                            }
                            SpriteData created = SpriteData.create((byte) 0, power / divisor, -1);
                            if (target instanceof Unit) {
                                SpriteData.apply(created, target, sink);
                                break;
                            }
                            ((CreatureData) target).addEffect(SpriteData.create((byte) 0, power / divisor, -1));
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Only affinity ids 76 to 83 are valid, and any other throws. The roll is added to the
     * affinity: above 25 returns 0 (resisted), above 20 returns 1 (halved) and otherwise 2 (full).
     * Example: affinity 8 and roll 15 give 23, so 1.
     */
    public final int susceptibility(byte affinityEnum) {
        byte affinity;
        switch (affinityEnum) {
            case 76:
                affinity = fireAffinity;
                break;
            case 77:
                affinity = waterAffinity;
                break;
            case 78:
                affinity = earthAffinity;
                break;
            case 79:
                affinity = windAffinity;
                break;
            case 80:
                affinity = lightAffinity;
                break;
            case 81:
                affinity = darkAffinity;
                break;
            case 82:
                affinity = poisonAffinity;
                break;
            case 83:
                affinity = stunAffinity;
                break;
            default:
                throw new RuntimeException("Error: " + affinityEnum);
        }
        byte roll;
        if ((roll = GameThread.rollDice(1, 20)) + affinity > 25) {
            return 0;
        } else if (roll + affinity > 20) {
            return 1;
        } else {
            return 2;
        }
    }

    public final void endTurn() throws Exception {
        // Events are gathered here and run together by GameThread.executeActions at the end.
        MessageSink events = new MessageSink();

        // Status is checked before each effect, so an effect that sets status to 1 stops the rest.
        // The expiry pass below still runs.
        for (int i = 0; i < effects.size && status != 1; i++) {
            SpriteData effect = (SpriteData) effects.get(i);
            if (effect.turnsLeft > 0) {
                // Counters count down to 0. A negative turnsLeft is never decremented and is skipped
                // by the expiry pass below.
                effect.turnsLeft--; // decrease status counter
            }

            switch (effect.kind) {
                case 0: {
                    // Reads the already decremented turnsLeft. Example: roll 3, turnsLeft 4, armour 2
                    // gives 3 + 2 - 2 = 3.
                    int amount = GameThread.rollDice(1, effect.turnsLeft + 1);
                    amount += effect.turnsLeft >> 1;
                    amount = amount - getArmour();

                    if (amount > 0) {
                        if (this instanceof Unit) {
                            SpriteData.damage(this, amount, events);
                            MapView.centerOn(position.x, position.y, true, 0);
                            MapView.showFloatingText(Weapon.pack((byte) 1, amount, (byte) 1), position.x, position.y, true);
                        } else {
                            ((CreatureData) this).setHp(this.hp - amount);
                        }
                    }
                    break;
                }
                // Kinds 1 and 37 take all remaining movement for this turn.
                case 1:
                case 37:
                    this.movementLeft = 0;
                    break;
                case 5: {
                    // A nonzero counter at bits 12 to 14 takes all movement once, then is cleared
                    // by repacking only bits 0 to 11. The event is posted whatever the subclass
                    // is.
                    int remaining = SpriteData.extractBits(effect.value, 12, 3);
                    if (remaining > 0) {
                        this.movementLeft = 0;
                        effect.value = (short) (SpriteData.extractBits(effect.value, 0, 3)
                                | SpriteData.extractBits(effect.value, 3, 3) << 3
                                | SpriteData.extractBits(effect.value, 6, 3) << 6
                                | SpriteData.extractBits(effect.value, 9, 3) << 9);

                        events.post(new ChangeEvent((byte) 16, new byte[]{
                                    19, 17, 20, 18, 2
                                }, new Object[]{
                                    new Short(effect.kind), new Short(effect.slot), new Short(effect.turnsLeft), new Short(effect.value), new Short(MapLoader.npcs.indexOf(this))
                                }));
                    }
                    break;
                }
                // Regenerates 1 hp per turn without going above effectiveMaxHp.
                case 6:
                    this.hp++;
                    if (hp > effectiveMaxHp) {
                        hp = effectiveMaxHp;
                    }
                    // setHp calls updateHpBar();
                    this.setHp(hp);
                    break;
                case 16: {
                    // Restores charges of the kind-16 effect used by applyPassives: the counter
                    // rises each turn and at 7 wraps to 0 and adds a charge, up to the max.
                    // Example: charges 1, max 3 and counter 6 become charges 2 and counter 0.
                    int duration = SpriteData.extractBits(effect.value, 10, 3);
                    int maxDuration = SpriteData.extractBits(effect.value, 4, 3);

                    if (duration < maxDuration) {
                        int count = SpriteData.extractBits(effect.value, 13, 3);
                        if (++count >= 7) {
                            count = 0;
                            duration++;
                        }
                        int type = SpriteData.extractBits(effect.value, 7, 3);
                        int power = SpriteData.extractBits(effect.value, 0, 4);

                        effect.value = (short) (power | maxDuration << 4 | type << 7 | duration << 10 | count << 13);
                        if (this instanceof Unit) {
                            events.post(new ChangeEvent((byte) 16, new byte[]{
                                        19, 17, 20, 18, 2
                                    }, new Object[]{
                                        new Short(effect.kind), new Short(effect.slot), new Short(effect.turnsLeft), new Short(effect.value), new Short(MapLoader.npcs.indexOf(this))
                                    }));
                        }
                    }
                    break;
                }
                // Deals the stored value as damage each turn with no armour reduction. Unlike kind
                // 0, it centres the view and shows the floating text for any subclass, and for any
                // value, even 0.
                case 20:
                    if (this instanceof Unit) {
                        SpriteData.damage(this, effect.value, events);
                    } else {
                        ((CreatureData) this).setHp(this.hp - effect.value);
                    }
                    MapView.centerOn(position.x, position.y, true, 0);
                    MapView.showFloatingText(Weapon.pack((byte) 1, effect.value, (byte) 2), position.x, position.y, true);
                    break;
                default:
                    break;
            }
        }

        // Remove expiring status messages from the Combatant's status messages list
        ObjectList expiringStatuses = null;
        // Walks backwards and skips negative turnsLeft. A non-CreatureData combatant only posts
        // events here: a kind 17 event for expired effects, which stay in the list, and a kind 16
        // update for running ones. CreatureData gets no events.
        for (int i = effects.size - 1; i >= 0; i--) {
            SpriteData effect;
            if ((effect = (SpriteData) effects.get(i)).turnsLeft >= 0) {
                if (effect.turnsLeft == 0) {
                    if (!(this instanceof CreatureData)) {
                        events.post(new ChangeEvent((byte) 17, new byte[]{19, 17, 2}, new Object[]{new Short(effect.kind), new Short(effect.slot), new Short(MapLoader.npcs.indexOf(this))}));
                    } else {
                        if (expiringStatuses == null) {
                            expiringStatuses = new ObjectList();
                        }
                        expiringStatuses.add(effect);
                    }
                } else if (!(this instanceof CreatureData)) {
                    events.post(new ChangeEvent((byte) 16, new byte[]{19, 17, 20, 18, 2}, new Object[]{new Short(effect.kind), new Short(effect.slot), new Short(effect.turnsLeft), new Short(effect.value), new Short(MapLoader.npcs.indexOf(this))}));
                }
            }
        }

        // Remove expired statuses right away
        if (expiringStatuses != null) {
            // Only CreatureData effects are collected, so only they are removed here, followed by
            // a single recalcStats.
            for (int i = expiringStatuses.size - 1; i >= 0; i--) {
                effects.remove(expiringStatuses.get(i));
            }
            if (expiringStatuses.size > 0) {
                recalcStats();
            }
        }

        GameThread.executeActions(events);
    }

    /**
     * recalcStats runs after adding, so the new effect's stat changes apply at once.
     */
    public final void addEffect(SpriteData effect) {
        effects.remove(effect); // remove existing status
        effects.add(effect);
        recalcStats();
    }
}
