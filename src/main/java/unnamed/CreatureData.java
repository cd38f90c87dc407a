package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A combatant with attribute scores, their maxima, skills and class-specific values, which can be
 * saved to a stream and read back from it.
 */
public final class CreatureData extends Combatant {
	
	public String name;
	public short accessFlags;
	private byte extraFlags;
	public byte
			vitality2 = 10,
			agility2 = 9,
			intellect2 = 12,
			dexterity = 12,
			intellect = 11,
			stamina = 10,
			resolve = 10,
			speed = 9,
			defense = 12,
			spirit = 12,
			magic = 11,
			luck = 10;
	private byte ivHp = -1, ivAtk = -1;
	private byte ivDef = -1, ivSpAtk = -1, ivSpDef = -1, ivSpeed = -1, ivAcc = -1;
	private byte atkBase = -1, defBase = -1, spdBase = -1, hpBase = -1;
	/* effective talking, healing and lockpick skills.
	 * are local versions of those skills, changed during recalculation.
	 */
	private byte atkEff = -1, defEff = -1, spdEff = -1;
	private byte minRange = -1;
	private byte maxRange = -1;
	private byte rangeBonus = -1;
	private byte skillA = -1;
	private byte skillB = -1;
	private byte skillC = -1;
	private byte skillD = -1;
	private byte skillE = -1;
	private byte skillF = -1;
	private byte skillG = -1;
	private byte hitRate2 = -1;
	private byte critRate = -1;
	private byte evadeRate2 = -1;
	private byte accuracy = -1;
	private byte dodgeRate = -1;
	private byte blockRate = -1;
	private byte counterRate = -1;
	private byte absorbRate = -1;
	private byte dexterityRating, hpBonus, vitalityModifier, vitalityBonus, intellectRating, spellCount, spellLevel, skillCount, skillLevel;
	public byte bonusPoints;
	public ObjectList moveList;
	public byte recentSpellCount = 0;
	public byte[] recentSpells = {-1, -1, -1, -1};

	/**
	 * attributes and maxima need at least 6 entries, weaponSkills 7, generalSkills 4 and
	 * adventureSkills 8.
	 */
	public CreatureData(String name, short classFlag, byte level,
						short maxHp, short maxMp,
						byte[] attributes, byte[] maxima,
						byte[] weaponSkills,
						byte[] generalSkills,
						byte[] battleRange,
						byte[] adventureSkills,
						int[] resists, ObjectList spells
	) {
		super(30, 30, 0, 0, null, null,
				-1, 0, -1, -1, 11, resists,
				null
		);
		this.name = name;
		this.accessFlags = classFlag;
		extraFlags = 0;
		this.moveList = spells;

		// An unknown flag throws here, before any stats are copied.
		switch (classIndex(this.accessFlags)) {
			case 0:
				this.framesOffset = 45;
				this.frameWidth = 103;
				this.frame = 38;
				this.supplyHeight = 4;
				break;
			case 1:
				this.framesOffset = 43;
				this.frameWidth = 104;
				this.frame = 38;
				this.supplyHeight = 4;
				break;
			case 2:
				this.framesOffset = 44;
				this.frameWidth = 105;
				this.frame = 38;
				this.supplyHeight = 4;
				break;
			default:{
				throw new RuntimeException("Error: " + classIndex(this.accessFlags));
			}
		}

		/* Attributes:
		 */
		this.stamina = attributes[0];
		this.agility2 = attributes[1];
		this.intellect2 = attributes[2];
		this.intellect = attributes[3];
		this.dexterity = attributes[4];
		this.vitality2 = attributes[5];

		/* Maxima:
		 */
		this.luck = maxima[0];
		this.speed = maxima[1];
		this.defense = maxima[2];
		this.magic = maxima[3];
		this.spirit = maxima[4];
		this.resolve = maxima[5];

		this.ivAtk = weaponSkills[0];
		this.ivDef = weaponSkills[1];
		this.ivHp = weaponSkills[2];
		this.ivSpAtk = weaponSkills[3];
		this.ivSpeed = weaponSkills[4];
		this.ivAcc = weaponSkills[5];
		this.ivSpDef = weaponSkills[6];
		this.defBase = generalSkills[0];
		this.spdBase = generalSkills[1];
		this.hpBase = generalSkills[2];
		this.atkBase = generalSkills[3];
		
		/* Adventure skills:
		 */
		this.blockRate = adventureSkills[0];
		this.dodgeRate = adventureSkills[1];
		this.critRate = adventureSkills[2];
		this.evadeRate2 = adventureSkills[3];
		this.absorbRate = adventureSkills[4];
		this.accuracy = adventureSkills[5];
		this.hitRate2 = adventureSkills[6];
		this.counterRate = adventureSkills[7];
		recalcStats();
	}

	public CreatureData(DataInputStream stream) throws IOException {
		// Java evaluates arguments left to right, so these are read in the order they are written:
		// four shorts, then eight resist bytes. Reordering them changes the stream format.
		super(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), null, null,
				-1, 0, -1, -1, 11,
				new int[]{stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(),
						stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte()},
				null
		);
		this.status = stream.readByte();
		this.facing = stream.readByte();
		this.position.set(stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte());
		for (short s = 0; s < Combatant.SLOT_INDEXES.length; s++) {
			byte slot = Combatant.SLOT_INDEXES[s];
			short key;
			// A key of -1 marks an empty slot.
			if ((key = stream.readShort()) == -1) {
				this.setEquipment(null, slot);
			} else {
				this.setEquipment((Weapon) MapLoader.items.get(key), slot);
			}
		}
		byte effectCount = stream.readByte();
		for (int i = 0; i < effectCount; i++) {
			this.addEffect(new SpriteData(stream));
		}
		// From here on, the reads must mirror writeFields field for field, followed by the acted
		// flag and the item keys that save writes.
		this.accessFlags = stream.readShort();
		this.extraFlags = stream.readByte();
		this.name = stream.readUTF();
		// The four recentSpells bytes, and later the spell list, are present only when effectiveMaxMp is
		// positive. It must have the same value when saving and when loading, or every later read
		// falls out of step.
		if (this.effectiveMaxMp > 0) {
			for (int i = 0; i < recentSpells.length; i++) {
				recentSpells[i] = stream.readByte();
				if (recentSpells[i] != -1) {
					recentSpellCount++;
				}
			}
		}
		this.frame = SpriteKey.frameIndexOf(0, this.facing);
		switch (classIndex(this.accessFlags)) {
			case 0:
				this.framesOffset = 45;
				this.frameWidth = 103;
				this.frame = 38;
				this.supplyHeight = 4;
				break;
			case 1:
				this.framesOffset = 43;
				this.frameWidth = 104;
				this.frame = 38;
				this.supplyHeight = 4;
				break;
			case 2:
				this.framesOffset = 44;
				this.frameWidth = 105;
				this.frame = 38;
				this.supplyHeight = 4;
				break;
			default:{
				throw new RuntimeException("Error: " + classIndex(this.accessFlags));
			}
		}
		this.stamina = stream.readByte();
		this.agility2 = stream.readByte();
		this.intellect2 = stream.readByte();
		this.intellect = stream.readByte();
		this.dexterity = stream.readByte();
		this.vitality2 = stream.readByte();
		//
		this.luck = stream.readByte();
		this.speed = stream.readByte();
		this.defense = stream.readByte();
		this.magic = stream.readByte();
		this.spirit = stream.readByte();
		this.resolve = stream.readByte();
		//
		this.ivAtk = stream.readByte();
		this.ivDef = stream.readByte();
		this.ivHp = stream.readByte();
		this.ivSpAtk = stream.readByte();
		this.ivSpeed = stream.readByte();
		this.ivAcc = stream.readByte();
		this.ivSpDef = stream.readByte();
		//
		this.atkBase = stream.readByte();
		this.defBase = stream.readByte();
		this.spdBase = stream.readByte();
		this.hpBase = stream.readByte();
		//
		switch (accessFlags) {
			case 4:
			case 8:
			 {
				this.rangeBonus = stream.readByte();
				this.minRange = stream.readByte();
				this.maxRange = stream.readByte();
				break;
			}
			
			// There is no break here, so these flags carry blackMagic plus the essence and mind skills.
			case 32:
			case 64: {
				this.skillG = stream.readByte();
			}
			case 16:
			 {
				this.skillA = stream.readByte();
				this.skillB = stream.readByte();
				this.skillC = stream.readByte();
				this.skillD = stream.readByte();
				this.skillE = stream.readByte();
				this.skillF = stream.readByte();
				break;
			}
			default:
				break;
		}
		//
		this.hitRate2 = stream.readByte();
		this.critRate = stream.readByte();
		this.evadeRate2 = stream.readByte();
		//
		this.accuracy = stream.readByte();
		this.dodgeRate = stream.readByte();
		this.blockRate = stream.readByte();
		//
		this.counterRate = stream.readByte();
		this.absorbRate = stream.readByte();
		if (this.effectiveMaxMp > 0) {
			byte moveCount = stream.readByte();
			this.moveList = new ObjectList(moveCount, 1);
			for (int i = 0; i < moveCount; i++) {
				this.moveList.add(new Byte(stream.readByte()));
			}
		}
		this.actedFlag = stream.readByte();
		short itemCount = stream.readShort();
		for (int i = 0; i < itemCount; i++) {
			short key = stream.readShort();
			this.addItem((Weapon) MapLoader.items.get(key));
		}
		recalcStats();
	}

	public final String getName() {
		return name;
	}

	/* Maps an attribute score to its bonus.
	 */
	public static final byte bonus(int score) {
		if (score <= 4) {
			return -3;
		}
		if (score <= 6) {
			return -2;
		}
		if (score <= 8) {
			return -1;
		}
		if (score <= 12) {
			return 0;
		}
		if (score <= 15) {
			return 1;
		}
		if (score <= 17) {
			return 2;
		}
		if (score <= 19) {
			return 3;
		}
		if (score <= 20) {
			return 4;
		}
		return 5;
	}

	/* Derives the secondary values from the attribute scores.
	 */
	public final void recalcStats() {
		// Effective values restart from the bases on every recalculation, so anything added
		// through adjustStat is lost. setStat always triggers this.
		defEff = defBase;
		spdEff = spdBase;
		atkEff = atkBase;
		if (dexterity <= 3) {
			dexterityRating = 13;
		} else if (dexterity <= 4) {
			dexterityRating = 14;
		} else if (dexterity <= 5) {
			dexterityRating = 16;
		} else if (dexterity <= 6) {
			dexterityRating = 17;
		} else if (dexterity <= 8) {
			dexterityRating = 18;
		} else if (dexterity <= 15) {
			dexterityRating = 19;
		} else if (dexterity <= 17) {
			dexterityRating = 20;
		} else if (dexterity <= 18) {
			dexterityRating = 21;
		} else {
			dexterityRating = 22;
		}
		int stealthScore;
		// Example: stealthSkill 3 with dexterity 14 (bonus 1) scores 4, which gives stealthRating 0.
		if ((stealthScore = hpBase + bonus(intellect2)) <= -1) {
			hpBonus = -3;
		} else if (stealthScore <= 1) {
			hpBonus = -2;
		} else if (stealthScore <= 3) {
			hpBonus = -1;
		} else if (stealthScore <= 4) {
			hpBonus = 0;
		} else if (stealthScore <= 5) {
			hpBonus = 1;
		} else if (stealthScore <= 6) {
			hpBonus = 2;
		} else if (stealthScore <= 8) {
			hpBonus = 3;
		} else if (stealthScore <= 11) {
			hpBonus = 4;
		} else if (stealthScore <= 14) {
			hpBonus = 5;
		} else if (stealthScore <= 17) {
			hpBonus = 6;
		} else {
			hpBonus = 7;
		}
		if (vitality2 <= 5) {
			vitalityModifier = -2;
		} else if (vitality2 <= 8) {
			vitalityModifier = -1;
		} else if (vitality2 <= 14) {
			vitalityModifier = 0;
		} else if (vitality2 <= 17) {
			vitalityModifier = 1;
		} else if (vitality2 <= 19) {
			vitalityModifier = 2;
		} else {
			vitalityModifier = 3;
		}
		if (vitality2 <= 5) {
			vitalityBonus = -1;
		} else if (vitality2 <= 16) {
			vitalityBonus = 0;
		} else if (vitality2 <= 19) {
			vitalityBonus = 1;
		} else {
			vitalityBonus = 2;
		}
		if (intellect2 <= 5) {
			intellectRating = 2;
		} else if (intellect2 <= 17) {
			intellectRating = 3;
		} else if (intellect2 <= 19) {
			intellectRating = 4;
		} else {
			intellectRating = 5;
		}
		// Intelligence sets the base and perception adds to it. Example: intelligence 10 gives 3,
		// and perception 16 adds 3, for 6.
		if (intellect <= 4) {
			bonusPoints = 2;
		} else if (intellect <= 8) {
			bonusPoints = 2;
		} else if (intellect <= 14) {
			bonusPoints = 3;
		} else if (intellect <= 18) {
			bonusPoints = 3;
		} else if (intellect <= 20) {
			bonusPoints = 4;
		} else {
			bonusPoints = 5;
		}
		if (dexterity <= 4) {
			bonusPoints++;
		} else if (dexterity <= 8) {
			bonusPoints += 2;
		} else if (dexterity <= 14) {
			bonusPoints += 2;
		} else if (dexterity <= 18) {
			bonusPoints += 3;
		} else if (dexterity <= 20) {
			bonusPoints += 3;
		} else {
			bonusPoints += 4;
		}
		if (intellect2 <= 5) {
			spellCount = 0;
			spellLevel = 0;
		} else if (intellect2 <= 7) {
			spellCount = 1;
			spellLevel = 0;
		} else if (intellect2 <= 9) {
			spellCount = 2;
			spellLevel = 1;
		} else if (intellect2 <= 11) {
			spellCount = 3;
			spellLevel = 2;
		} else if (intellect2 <= 13) {
			spellCount = 4;
			spellLevel = 3;
		} else if (intellect2 <= 16) {
			spellCount = 5;
			spellLevel = 4;
		} else if (intellect2 <= 18) {
			spellCount = 6;
			spellLevel = 5;
		} else if (intellect2 <= 20) {
			spellCount = 7;
			spellLevel = 5;
		} else {
			spellCount = 8;
			spellLevel = 5;
		}
		// Dexterity sets the base ranged attack and defence, and perception adds to them below.
		// Example: dexterity 14 gives 2, and perception 11 adds 1, for 3.
		if (intellect2 <= 9) {
			skillCount = 0;
			skillLevel = 0;
		} else if (intellect2 <= 12) {
			skillCount = 1;
			skillLevel = 0;
		} else if (intellect2 <= 15) {
			skillCount = 2;
			skillLevel = 0;
		} else if (intellect2 <= 17) {
			skillCount = 3;
			skillLevel = 1;
		} else if (intellect2 <= 19) {
			skillCount = 4;
			skillLevel = 1;
		} else {
			skillCount = 5;
			skillLevel = 2;
		}
		if (dexterity <= 9) {
			skillCount = (byte) skillCount;
		} else if (dexterity <= 12) {
			skillCount++;
		} else if (dexterity <= 16) {
			skillCount += 2;
		} else if (dexterity <= 18) {
			skillCount += 3;
			skillLevel++;
		} else if (dexterity <= 20) {
			skillCount += 4;
			skillLevel++;
		} else {
			skillCount += 4;
			skillLevel += 2;
		}
		// The values above are the base values of Combatant, from which it derives its own.
		baseHitRate = dexterityRating;
		baseEvadeRate = hpBonus;
		baseSpeed = vitalityModifier;
		baseMoveRange = vitalityBonus;
		baseRecovery = intellectRating;
		baseStrength = spellCount;
		baseAgility = spellLevel;
		baseIntellect = skillCount;
		baseVitality = skillLevel;
		// This runs after all of this class's derived values are set.
		super.recalcStats();
	}

	public final int computeDamage(
			final byte mode, byte slot,
			Combatant target, int distance
	) {
		int attack;
		// Adds the effective stat named by the equipment's skillId and clamps the result at 0. The
		// slot must hold equipment.
		if ((attack = super.computeDamage(mode, slot, target, distance) +
				getStat(getEquipment(slot).skillId, true)) < 0) {
			attack = 0;
		}
		return attack;
	}

	/**
	 * Values are narrowed by a cast, so 200 stored in a byte field becomes -56. Unknown ids throw,
	 * and every successful set recalculates.
	 */
	public final void setStat(byte id, int value) {
		switch (id) {
			case 1: {
				this.hpBase = (byte) value;
				break;
			}
			case 2: {
				this.atkBase = (byte) value;
				break;
			}
			case 3: {
				this.defBase = (byte) value;
				break;
			}
			case 4: {
				this.spdBase = (byte) value;
				break;
			}
			case 21: {
				this.ivHp = (byte) value;
				break;
			}
			case 22: {
				this.ivAtk = (byte) value;
				break;
			}
			case 23: {
				this.ivDef = (byte) value;
				break;
			}
			case 24: {
				this.ivSpAtk = (byte) value;
				break;
			}
			case 25: {
				this.ivSpDef = (byte) value;
				break;
			}
			case 26: {
				this.ivSpeed = (byte) value;
				break;
			}
			case 27: {
				this.ivAcc = (byte) value;
				break;
			}
			case 30: {
				this.minRange = (byte) value;
				break;
			}
			case 31: {
				this.maxRange = (byte) value;
				break;
			}
			case 32: {
				this.rangeBonus = (byte) value;
				break;
			}

			case 33: {
				this.skillA = (byte) value;
				break;
			}

			case 34: {
				this.skillB = (byte) value;
				break;
			}

			case 35: {
				this.skillC = (byte) value;
				break;
			}

			case 36: {
				this.skillD = (byte) value;
				break;
			}

			case 37: {
				this.skillE = (byte) value;
				break;
			}

			case 38: {
				this.skillF = (byte) value;
				break;
			}

			case 39: {
				this.skillG = (byte) value;
				break;
			}

			case 50: {
				this.hitRate2 = (byte) value;
				break;
			}

			case 51: {
				this.critRate = (byte) value;
				break;
			}

			case 52: {
				this.evadeRate2 = (byte) value;
				break;
			}

			case 53: {
				this.accuracy = (byte) value;
				break;
			}

			case 54: {
				this.dodgeRate = (byte) value;
				break;
			}

			case 55: {
				this.blockRate = (byte) value;
				break;
			}

			case 56: {
				this.counterRate = (byte) value;
				break;
			}

			case 57: {
				this.absorbRate = (byte) value;
				break;
			}

			case 60: {
				this.maxMp = (short) value;
				break;
			}

			case 61: {
				this.maxHp = (short) value;
				break;
			}

			case 100: {
				this.vitality2 = (byte) value;
				break;
			}

			case 101: {
				this.agility2 = (byte) value;
				break;
			}

			case 102: {
				this.intellect2 = (byte) value;
				break;
			}

			case 103: {
				this.dexterity = (byte) value;
				break;
			}

			case 104: {
				this.intellect = (byte) value;
				break;
			}

			case 105: {
				this.stamina = (byte) value;
				break;
			}

			default: {
				throw new RuntimeException("Error: " + id);
			}
		}
		this.recalcStats();
	}

	/**
	 * Returns the stored value for an id. With effective set, talking, healing and the skills 50
	 * to 56 add attribute bonuses, and lockpick, mp and hp use their effective fields. Id 63 can
	 * be read but not set, and unknown ids throw.
	 */
	public final int getStat(byte id, boolean effective) {
		switch (id) {
			case 1: {
				return hpBase;
			}
			case 2: {
				if (effective) {
					if (atkBase <= 0) {
						return atkEff;
					}
					return atkEff + bonus(stamina);
				}
				return atkBase;
			}
			case 3: {
				if (effective) {
					if (defEff <= 0) {
						return defEff;
					}
					return defEff + bonus(stamina);
				}
				return defBase;
			}
			case 4: {
				return effective ? spdEff : spdBase;
			}
			case 21: {
				return this.ivHp;
			}
			case 22: {
				return this.ivAtk;
			}
			case 23: {
				return this.ivDef;
			}
			case 24: {
				return this.ivSpAtk;
			}
			case 25: {
				return this.ivSpDef;
			}
			case 26: {
				return this.ivSpeed;
			}
			case 27: {
				return this.ivAcc;
			}
			case 30: {
				return minRange;
			}
			case 31: {
				return maxRange;
			}
			case 32: {
				return rangeBonus;
			}

			case 33: {
				return skillA;
			}

			case 34: {
				return skillB;
			}

			case 35: {
				return skillC;
			}

			case 36: {
				return skillD;
			}

			case 37: {
				return skillE;
			}

			case 38: {
				return skillF;
			}

			case 39: {
				return skillG;
			}

			case 50: {
				// Zero or negative skills, including the unset value -1, are returned without any
				// attribute bonus.
				if (hitRate2 <= 0) {
					return hitRate2;
				}
				return hitRate2 + (effective ? bonus(intellect2) : 0);
			}

			case 51: {
				if (critRate <= 0) {
					return critRate;
				}
				return critRate + (effective ? bonus(stamina) : 0);
			}

			case 52: {
				if (evadeRate2 <= 0) {
					return evadeRate2;
				}
				// >> on a negative bonus rounds down: -3 >> 1 is -2, and 3 >> 1 is 1.
				return evadeRate2 + (effective ? (bonus(stamina) >> 1) + (bonus(intellect) >> 1) : 0);
			}

			case 53: {
				if (accuracy <= 0) {
					return accuracy;
				}
				// The dexterity bonus is halved rounding down and the perception bonus is halved
				// rounding up. Example: trickery 5, dexterity 16 (bonus 2, halved to 1), perception
				// 13 (bonus 1, rounded up to 1) gives 7.
				return (int) (accuracy + (effective ? (bonus(intellect2) >> 1) + Math.ceil(bonus(dexterity) / 2.0) : 0.0));
			}

			case 54: {
				if (dodgeRate <= 0) {
					return dodgeRate;
				}
				return (int) (dodgeRate + (effective ? (bonus(intellect2) >> 1) + Math.ceil(bonus(dexterity) / 2.0) : 0.0));
			}

			case 55: {
				if (blockRate <= 0) {
					return blockRate;
				}
				return (int) (blockRate + (effective ? (bonus(intellect2) >> 1) + Math.ceil(bonus(dexterity) / 2.0) : 0.0));
			}

			case 56: {
				if (counterRate <= 0) {
					return counterRate;
				}
				return (int) (counterRate + (effective ? (bonus(intellect) >> 1) + Math.ceil(bonus(intellect2) / 2.0) : 0.0));
			}

			case 57: {
				return absorbRate;
			}

			case 60: {
				return effective ? effectiveMaxMp : maxMp;
			}

			case 61: {
				return effective ? effectiveMaxHp : maxHp;
			}

			case 63: {
				return this.hitRate;
			}

			case 100: {
				return vitality2;
			}

			case 101: {
				return agility2;
			}

			case 102: {
				return intellect2;
			}

			case 103: {
				return dexterity;
			}

			case 104: {
				return intellect;
			}

			case 105: {
				return stamina;
			}

		}

		throw new RuntimeException("Error: " + id);
	}
	public final int getDamageBase(byte mode, int bonus) {
		int defence = super.getDamageBase(mode, bonus);
		// Only mode 0 adds the stat named by the equipment in slot 3.
		if (mode == 0) {
			defence += getStat(getEquipment((byte) 3).skillId, true);
		}
		return defence < 0 ? 0 : defence;
	}

	public final void setHp(int hp) throws Exception {
		super.setHp(hp);
		if (hp <= 0) {
			/*
			 * Dead:
			 * 1) status.
			 * 2) appearance to corpse.
			 * 3) cell cleared and the body registered.
			 */
			this.status = 1;
			this.frame = SpriteKey.frameIndexOf(4, -1);
			MapView.level.setObjectAt(this.position.x, this.position.y,
					null
			);
			NamedWeapon body = new NamedWeapon(
					this.name,
					"The body of " + this.name,
					this.getSpriteKey()
			);
			// The body is registered in weapons before the event is built, because keyOf(body)
			// below needs it to be present.
			MapLoader.extraItems.add(body);
			MapLoader.items.add(body);
			MessageSink sink = new MessageSink();
			sink.add(new ChangeEvent(
					(byte) 4,
					new byte[]{
							11,
							12,
							9,
							1
					}, new Object[] {
					new Short(this.position.x),
					new Short(this.position.y),
					null,
					new Short(MapLoader.items.indexOf(body))
			}
			));
			GameThread.executeActions(sink);
		}
	}
	
	/* Searches the 5x5 area around (targetX, targetY) for the reachable
	 * cells of type 1 and returns the one closest to target, or null.
	 */
	public final static short[] findFreeSpot(
			short[] target,
			int targetX,
			int targetY
	) {
		// Cell [i][j] maps to map cell (targetX + i - 2, targetY + j - 2), so [2][2] is the
		// centre.
		byte[][] steps = new byte[5][5];
		
		final TileMap level = MapView.level;
		byte mark;
		for (int i = 0; i < steps.length; i++) {
			for (int j = 0; j < steps[0].length; j++) {
				if (level.getCellType(
							i - 2 + targetX,
							j - 2 + targetY
					) == 0
				) {
					// Type-0 level get -1 and are never reached. All other level get -2, meaning
					// not yet reached.
					mark = -1;
				} else {
					mark = -2;
				}
				steps[i][j] = mark;
			}
		}
		
		final byte centre = 2;
		/* Initialize the source point.
		 */
		steps[centre][centre] = 0;
		
		byte round = 0;
		boolean changed = true;
		short[] point;
		
		ObjectList foundPoints = new ObjectList();
		
		// Each round marks unreached level next to the previous ring, as Unit.hasNeighbor decides,
		// with the round number. The loop stops after the first round that finds any type-1 cell,
		// or after a round that marks nothing; in that case the result is null.
		while (changed && (foundPoints.size == 0)) {
			round++;
			changed = false;
			for (int i = 0; i < steps.length; i++) {
				for (int j = 0; j < steps[0].length; j++) {
					if ((steps[i][j] == -2) && Unit.hasNeighbor(
							steps, i, j, (byte) (round - 1))
					) {
						steps[i][j] = round;
						changed = true;
						if (level.getCellType(
									i + (targetX - centre),
									j + (targetY - centre)
							) == 1
						) {
							point = new short[2];
							point[0] = (short) (i + (targetX - centre));
							point[1] = (short) (j + (targetY - centre));
							foundPoints.add(point);
						}
					}
				}
			}
		}
		
		int min = Integer.MAX_VALUE;
		int best = -1;
		int gap;
		for (int i = 0; i < foundPoints.size; i++) {
			point = (short[]) foundPoints.get(i);
			// Uses the larger of the x and y gaps to target. The strict comparison keeps the first
			// of equal candidates. Example: target (10,4) and candidate (8,5) give 2.
			if (min > (gap = Math.max(Math.abs(target[0] - point[0]), Math.abs(target[1] - point[1])))) {
				min = gap;
				best = i;
			}
		}
		if (best != -1) {
			point = (short[]) foundPoints.get(best);
		} else {
			point = null;
		}
		return point;
	}
	
	/**
	 * Groups class flags into three indices: 2, 4 and 512 give 0; 8, 16 and 32 give 1; 64, 128 and
	 * 256 give 2. Any other flag throws.
	 */
	public static final byte classIndex(short classFlag) {
		switch (classFlag) {
			case 2:
			case 4:
			case 512: {
				return 0;
			}
			case 8:
			case 16:
			case 32: {
				return 1;
			}
			case 64:
			case 128:
			case 256: {
				return 2;
			}
		}
		throw new RuntimeException("Wrong class: " + classFlag);
	}
	
	/**
	 * True when the item has no effects. It is also true when its single effect is of kind 0 and
	 * has exactly two actions: one of type 9, 14, or 15 with short 12 equal to 0, and one of type
	 * 2 whose object 4 is this item.
	 */
	public static final boolean isPersistent(Weapon item) {
		if (item.getEffects().length == 0) {
			return true;
		} else if (item.getEffects().length == 1) {
			Event effect = item.getEffects()[0];
			if (effect.trigger.kind == 0) {
				if (effect.actions.length == 2) {
					boolean damage0 = false, destructed = false;
					for (int i = 0; i < effect.actions.length; i++) {
						// && binds tighter than ||, so the short-12 check applies only to type 15.
						// Types 9 and 14 count whatever that value is.
						if (effect.actions[i].type == 9 ||
								effect.actions[i].type == 14 ||
								effect.actions[i].type == 15 &&
								effect.actions[i].getShort((byte) 12) == 0
						) {
							damage0 = true;
						}
						if (effect.actions[i].type == 2 && effect.actions[i].getObject((byte) 4) == item) {
							destructed = true;
						}
					}
					if (damage0 && destructed) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public final void writeFields(DataOutputStream dos)
	throws IOException {
		dos.writeShort(accessFlags);
		dos.writeByte(extraFlags);
		dos.writeUTF(this.name);
		if (this.effectiveMaxMp > 0) {
			for (int i = 0; i < recentSpells.length; i++) {
				dos.writeByte(recentSpells[i]);
			}
		}
		dos.writeByte(this.stamina);
		dos.writeByte(this.agility2);
		dos.writeByte(this.intellect2);
		dos.writeByte(this.intellect);
		dos.writeByte(this.dexterity);
		dos.writeByte(this.vitality2);
		//
		dos.writeByte(this.luck);
		dos.writeByte(this.speed);
		dos.writeByte(this.defense);
		dos.writeByte(this.magic);
		dos.writeByte(this.spirit);
		dos.writeByte(this.resolve);
		//
		dos.writeByte(this.ivAtk);
		dos.writeByte(this.ivDef);
		dos.writeByte(ivHp);
		dos.writeByte(ivSpAtk);
		dos.writeByte(this.ivSpeed);
		dos.writeByte(this.ivAcc);
		dos.writeByte(this.ivSpDef);
		//
		dos.writeByte(this.atkBase);
		dos.writeByte(this.defBase);
		dos.writeByte(this.spdBase);
		dos.writeByte(this.hpBase);
		//
		switch (accessFlags) {
			case 4:
			case 8:
			 {
				dos.writeByte(this.rangeBonus);
				dos.writeByte(this.minRange);
				dos.writeByte(this.maxRange);
				break;
			}
			
			case 32:
			case 64: {
				dos.writeByte(this.skillG);
			}
			case 16:
			 {
				dos.writeByte(this.skillA);
				dos.writeByte(this.skillB);
				dos.writeByte(this.skillC);
				dos.writeByte(this.skillD);
				dos.writeByte(this.skillE);
				dos.writeByte(this.skillF);
				break;
			}
			default:
				break;
		}
		//
		dos.writeByte(this.hitRate2);
		dos.writeByte(this.critRate);
		dos.writeByte(this.evadeRate2);
		//
		dos.writeByte(this.accuracy);
		dos.writeByte(this.dodgeRate);
		dos.writeByte(this.blockRate);
		//
		dos.writeByte(this.counterRate);
		dos.writeByte(this.absorbRate);
		if (this.effectiveMaxMp > 0) {
			dos.writeByte(this.moveList.size);
			for (int i = 0; i < this.moveList.size; i++) {
				dos.writeByte(((Byte) moveList.get(i)).byteValue());
			}
		}
	}

	/**
	 * Order: combatant fields, then writeFields, the acted flag, the item count as a short, and
	 * one registry key per item.
	 */
	public final void save(DataOutputStream dos)
	throws IOException {
		super.save(dos);
		writeFields(dos);
		dos.writeByte(this.actedFlag);
		ObjectList carried = this.items;
		dos.writeShort(carried.size);
		for (short j = 0; j < carried.size; j++) {
			dos.writeShort(MapLoader.items.indexOf(carried.get(j)));
		}
	}
	
	/**
	 * Fills the type slot if it is empty, otherwise the category slot if the category is not -1
	 * and that slot is empty. Otherwise it replaces whatever is in the type slot.
	 */
	public final void placeMove(Weapon item) {
		if (this.equipment[item.slot] == null) {
			this.setEquipment(item, item.slot);
		} else if ((item.altSlot != -1) && (this.equipment[item.altSlot] == null)) {
			this.setEquipment(item, item.altSlot);
		} else {
			this.setEquipment(item, item.slot);
		}
	}
	
	/**
	 * Only talking, healing and lockpick adjust this class's effective values; other ids go to the
	 * superclass.
	 */
	public final void adjustStat(int id, int value) {
		switch (id) {
			case 2: {
				atkEff += value;
				break;
			}

			case 3: {
				defEff += value;
				break;
			}

			case 4: {
				spdEff += value;
				break;
			}
			default: {
				super.adjustStat(id, value);
			}
		}
	}

	/**
	 * Maps experience to a rank using per-class thresholds. Example: flag 16 with 300 gives 3.
	 */
	public final byte rankOf(int experience) {
		switch (this.accessFlags) {
			case 128:
			case 256:
			{
				if (experience < 80) {
					return 1;
				}
				if (experience < 160) {
					return 2;
				}
				if (experience < 330) {
					return 3;
				}
				if (experience < 600) {
					return 4;
				}
			}

			case 2:
			case 512:
				{
					if (experience < 100) {
						return 1;
					}
					if (experience < 200) {
						return 2;
					}
					if (experience < 400) {
						return 3;
					}
					if (experience < 700) {
						return 4;
					}
				}

			case 4:
			case 8:
			case 64:
			{
					if (experience < 120) {
						return 1;
					}
					if (experience < 240) {
						return 2;
					}
					if (experience < 470) {
						return 3;
					}
					if (experience < 800) {
						return 4;
					}
			}

			case 16:
			case 32:
			{
					if (experience < 140) {
						return 1;
					}
					if (experience < 280) {
						return 2;
					}
					if (experience < 540) {
						return 3;
					}
					if (experience < 900) {
						return 4;
					}
					break;
			}
			default:
				break;
		}
		throw new RuntimeException("Error: " + experience);
	}
}
