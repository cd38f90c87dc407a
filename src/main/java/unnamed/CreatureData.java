/*
 * Holds a combatant's attribute scores, their maxima and its numbered skills, derives secondary
 * ratings from them, and saves or restores them as a fixed sequence of bytes. Both constructors
 * pick a sprite from the class group and end with recalcStats, which copies the derived ratings
 * into the Combatant base fields before the superclass recalculates. setStat writes one value by
 * numeric id and recalculates, and getStat reads by the same ids, optionally adding attribute
 * bonuses. The stream constructor reads its fields from classFlag onward in the order writeFields
 * writes them, then movementLeft and the item list in the order save writes them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A combatant with attribute scores, their maxima, skills and class-specific values, which can be
 * saved to a stream and read back from it.
 */
public final class CreatureData extends Combatant {
	
	/**
	 * Written with writeUTF in writeFields, so it must be non-null when saving; setHp also uses it
	 * to name the body item.
	 */
	public String name;
	/**
	 * A single class value; classIndex maps nine values to three sprite groups and throws for any
	 * other, and the save format uses the raw value to decide which magic skill bytes are present.
	 */
	public short classFlag;
	/**
	 * Set to 0 by the array constructor and otherwise only carried through the stream as the byte
	 * after classFlag.
	 */
	private byte extraFlags;
	/**
	 * Both constructors overwrite these initial values; the maxima are stored and saved, but
	 * nothing in this class compares scores against them.
	 */
	public byte
			strengthScore = 10,
			constitutionScore = 9,
			dexterityScore = 12,
			perceptionScore = 12,
			intelligenceScore = 11,
			charismaScore = 10,
			maxStrength = 10,
			maxConstitution = 9,
			maxDexterity = 12,
			maxPerception = 12,
			maxIntelligence = 11,
			maxCharisma = 10;
	/**
	 * Weapon skills, read through getStat with ids 21 to 27; getAttack adds whichever stat the
	 * equipped item's skillId names.
	 */
	private byte piercing = -1, bladed = -1;
	private byte blunt = -1, pole = -1, twoHanded = -1, shooting = -1, throwing = -1;
	/**
	 * Ids 1 to 4 in setStat and getStat; stealthSkill also feeds stealthRating in recalcStats.
	 */
	private byte talkingSkill = -1, healingSkill = -1, lockpickSkill = -1, stealthSkill = -1;
	/* effective talking, healing and lockpick skills.
	 * are local versions of those skills, changed during recalculation.
	 */
	private byte effectiveTalking = -1, effectiveHealing = -1, effectiveLockpick = -1;
	/**
	 * The three divine skills are in the stream only for class flags 4 and 8.
	 */
	private byte divineHealing = -1;
	private byte divineAid = -1;
	private byte divineWrath = -1;
	/**
	 * The essence and mind skills are in the stream for flags 16, 32 and 64, and blackMagic only
	 * for 32 and 64.
	 */
	private byte essenceFire = -1;
	private byte essenceAir = -1;
	private byte essenceWaterEarth = -1;
	private byte mindDomination = -1;
	private byte mindProtection = -1;
	private byte mindOffensive = -1;
	private byte blackMagic = -1;
	/**
	 * Adventure skills, ids 50 to 57; they are in the stream for every class flag.
	 */
	private byte weaponMaintenance = -1;
	private byte prayer = -1;
	private byte rumours = -1;
	private byte trickery = -1;
	private byte hunting = -1;
	private byte herbLore = -1;
	private byte weaponPoison = -1;
	private byte study = -1;
	/**
	 * Recomputed on every recalcStats call and copied into the Combatant base fields, so values
	 * set any other way are lost at the next recalculation.
	 */
	private byte detectionRating, stealthRating, meleeDamageRating, rangedDamageRating, movementRating, meleeAttackRating, meleeDefenseRating, rangedAttackRating, rangedDefenseRating;
	/**
	 * Rebuilt from intelligence and perception on each recalcStats call.
	 */
	public byte knowledgePoints;
	/**
	 * Holds Byte spell ids; writeFields casts each element to Byte and stores the size in one
	 * byte.
	 */
	public ObjectList knownSpells;
	/**
	 * Counts the non -1 entries of recentSpells when they are loaded from a stream.
	 */
	public byte recentSpellCount = 0;
	/**
	 * Four slots where -1 marks an empty one; saved and loaded only when effectiveMaxMp is
	 * positive.
	 */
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
		// Unlike the stream constructor, the first four Combatant values are fixed here rather
		// than read, and resists is passed on as given.
		super(30, 30, 0, 0, null, null,
				-1, 0, -1, -1, 11, resists,
				null
		);
		this.name = name;
		this.classFlag = classFlag;
		extraFlags = 0;
		this.knownSpells = spells;

		// classIndex returns 0, 1 or 2 or throws itself, so the default branch is not reached by
		// any flag it accepts; each group sets its own sprite column and row, and all three use
		// frame 38 and variant 4.
		switch (classIndex(this.classFlag)) {
			case 0:
				this.spriteCol = 45;
				this.spriteRow = 103;
				this.frame = 38;
				this.spriteVariant = 4;
				break;
			case 1:
				this.spriteCol = 43;
				this.spriteRow = 104;
				this.frame = 38;
				this.spriteVariant = 4;
				break;
			case 2:
				this.spriteCol = 44;
				this.spriteRow = 105;
				this.frame = 38;
				this.spriteVariant = 4;
				break;
			default:{
				throw new RuntimeException("Error: " + classIndex(this.classFlag));
			}
		}

		/* Attributes:
		 */
		this.charismaScore = attributes[0];
		this.constitutionScore = attributes[1];
		this.dexterityScore = attributes[2];
		this.intelligenceScore = attributes[3];
		this.perceptionScore = attributes[4];
		this.strengthScore = attributes[5];

		/* Maxima:
		 */
		this.maxCharisma = maxima[0];
		this.maxConstitution = maxima[1];
		this.maxDexterity = maxima[2];
		this.maxIntelligence = maxima[3];
		this.maxPerception = maxima[4];
		this.maxStrength = maxima[5];

		// Array indices follow alphabetical skill names. For attributes, maxima and weapon skills
		// that matches the stream order, but general and adventure skills are read and written in
		// a different order, so an index here doesn't carry over to the stream.
		this.bladed = weaponSkills[0];
		this.blunt = weaponSkills[1];
		this.piercing = weaponSkills[2];
		this.pole = weaponSkills[3];
		this.shooting = weaponSkills[4];
		this.throwing = weaponSkills[5];
		this.twoHanded = weaponSkills[6];
		this.healingSkill = generalSkills[0];
		this.lockpickSkill = generalSkills[1];
		this.stealthSkill = generalSkills[2];
		this.talkingSkill = generalSkills[3];
		
		/* Adventure skills:
		 */
		this.herbLore = adventureSkills[0];
		this.hunting = adventureSkills[1];
		this.prayer = adventureSkills[2];
		this.rumours = adventureSkills[3];
		this.study = adventureSkills[4];
		this.trickery = adventureSkills[5];
		this.weaponMaintenance = adventureSkills[6];
		this.weaponPoison = adventureSkills[7];
		// Runs last because it reads the scores and skills assigned above to fill the effective
		// skills and derived ratings.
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
		// status, facing and the four position bytes follow the eight resist bytes in this order.
		this.status = stream.readByte();
		this.facing = stream.readByte();
		this.position.set(stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte());
		// One short per slot, in SLOT_INDEXES order; -1 leaves the slot empty, and any other value
		// is an index into MapLoader.items, cast to Weapon.
		for (short s = 0; s < Combatant.SLOT_INDEXES.length; s++) {
			byte slot = Combatant.SLOT_INDEXES[s];
			short key;
			if ((key = stream.readShort()) == -1) {
				this.setEquipment(null, slot);
			} else {
				this.setEquipment((Weapon) MapLoader.items.get(key), slot);
			}
		}
		// The count is a signed byte, so a negative value restores no effects; each SpriteData
		// consumes its own bytes from the stream.
		byte effectCount = stream.readByte();
		for (int i = 0; i < effectCount; i++) {
			this.addEffect(new SpriteData(stream));
		}
		// From here on, fields are read in the order writeFields writes them.
		this.classFlag = stream.readShort();
		this.extraFlags = stream.readByte();
		this.name = stream.readUTF();
		// The four recentSpells bytes, and later the spell list, are present only when effectiveMaxMp is
		// positive. It must have the same value when saving and when loading, or every later read
		// falls out of step.
		if (this.effectiveMaxMp > 0) {
			// recentSpellCount starts at 0 from its initializer, so slots {3, -1, 7, -1} leave it
			// at 2.
			for (int i = 0; i < recentSpells.length; i++) {
				recentSpells[i] = stream.readByte();
				if (recentSpells[i] != -1) {
					recentSpellCount++;
				}
			}
		}
		this.frame = SpriteKey.frameIndexOf(0, this.facing);
		switch (classIndex(this.classFlag)) {
			case 0:
				this.spriteCol = 45;
				this.spriteRow = 103;
				this.frame = 38;
				this.spriteVariant = 4;
				break;
			case 1:
				this.spriteCol = 43;
				this.spriteRow = 104;
				this.frame = 38;
				this.spriteVariant = 4;
				break;
			case 2:
				this.spriteCol = 44;
				this.spriteRow = 105;
				this.frame = 38;
				this.spriteVariant = 4;
				break;
			default:{
				throw new RuntimeException("Error: " + classIndex(this.classFlag));
			}
		}
		// Attributes, then maxima, in the same alphabetical order as writeFields.
		this.charismaScore = stream.readByte();
		this.constitutionScore = stream.readByte();
		this.dexterityScore = stream.readByte();
		this.intelligenceScore = stream.readByte();
		this.perceptionScore = stream.readByte();
		this.strengthScore = stream.readByte();
		//
		this.maxCharisma = stream.readByte();
		this.maxConstitution = stream.readByte();
		this.maxDexterity = stream.readByte();
		this.maxIntelligence = stream.readByte();
		this.maxPerception = stream.readByte();
		this.maxStrength = stream.readByte();
		//
		this.bladed = stream.readByte();
		this.blunt = stream.readByte();
		this.piercing = stream.readByte();
		this.pole = stream.readByte();
		this.shooting = stream.readByte();
		this.throwing = stream.readByte();
		this.twoHanded = stream.readByte();
		//
		this.talkingSkill = stream.readByte();
		this.healingSkill = stream.readByte();
		this.lockpickSkill = stream.readByte();
		this.stealthSkill = stream.readByte();
		//
		switch (classFlag) {
			case 4:
			case 8:
			 {
				this.divineWrath = stream.readByte();
				this.divineHealing = stream.readByte();
				this.divineAid = stream.readByte();
				break;
			}
			
			// There is no break here, so these flags carry blackMagic plus the essence and mind skills.
			case 32:
			case 64: {
				this.blackMagic = stream.readByte();
			}
			case 16:
			 {
				this.essenceFire = stream.readByte();
				this.essenceAir = stream.readByte();
				this.essenceWaterEarth = stream.readByte();
				this.mindDomination = stream.readByte();
				this.mindProtection = stream.readByte();
				this.mindOffensive = stream.readByte();
				break;
			}
			default:
				break;
		}
		//
		this.weaponMaintenance = stream.readByte();
		this.prayer = stream.readByte();
		this.rumours = stream.readByte();
		//
		this.trickery = stream.readByte();
		this.hunting = stream.readByte();
		this.herbLore = stream.readByte();
		//
		this.weaponPoison = stream.readByte();
		this.study = stream.readByte();
		if (this.effectiveMaxMp > 0) {
			// A signed count byte followed by that many spell ids, each boxed as a Byte because
			// writeFields casts the elements back to Byte.
			byte moveCount = stream.readByte();
			this.knownSpells = new ObjectList(moveCount, 1);
			for (int i = 0; i < moveCount; i++) {
				this.knownSpells.add(new Byte(stream.readByte()));
			}
		}
		// movementLeft and the item list follow what writeFields wrote; save writes them in this
		// order.
		this.movementLeft = stream.readByte();
		short itemCount = stream.readShort();
		// Each carried item is a short index into MapLoader.items, so that list must be in the
		// same order as when the creature was saved.
		for (int i = 0; i < itemCount; i++) {
			short key = stream.readShort();
			this.addItem((Weapon) MapLoader.items.get(key));
		}
		// The effective skills and derived ratings are not stored in the stream, so they are
		// rebuilt here from the loaded values.
		recalcStats();
	}

	public final String getName() {
		return name;
	}

	/* Maps an attribute score to its bonus.
	 */
	public static final byte bonus(int score) {
		// Each threshold is an inclusive upper bound: score 12 gives 0, 13 gives 1, 20 gives 4,
		// above 20 gives 5, and 4 or below, negatives included, gives -3.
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
		// The effective talking, healing and lockpick values are reset to their base skills here,
		// so adjustStat changes to them last only until the next recalculation.
		effectiveHealing = healingSkill;
		effectiveLockpick = lockpickSkill;
		effectiveTalking = talkingSkill;
		// Example: perception 12 falls in the 9 to 15 band and gives detectionRating 19.
		if (perceptionScore <= 3) {
			detectionRating = 13;
		} else if (perceptionScore <= 4) {
			detectionRating = 14;
		} else if (perceptionScore <= 5) {
			detectionRating = 16;
		} else if (perceptionScore <= 6) {
			detectionRating = 17;
		} else if (perceptionScore <= 8) {
			detectionRating = 18;
		} else if (perceptionScore <= 15) {
			detectionRating = 19;
		} else if (perceptionScore <= 17) {
			detectionRating = 20;
		} else if (perceptionScore <= 18) {
			detectionRating = 21;
		} else {
			detectionRating = 22;
		}
		int stealthScore;
		// Example: stealthSkill 3 with dexterity 14 (bonus 1) scores 4, which gives stealthRating 0.
		if ((stealthScore = stealthSkill + bonus(dexterityScore)) <= -1) {
			stealthRating = -3;
		} else if (stealthScore <= 1) {
			stealthRating = -2;
		} else if (stealthScore <= 3) {
			stealthRating = -1;
		} else if (stealthScore <= 4) {
			stealthRating = 0;
		} else if (stealthScore <= 5) {
			stealthRating = 1;
		} else if (stealthScore <= 6) {
			stealthRating = 2;
		} else if (stealthScore <= 8) {
			stealthRating = 3;
		} else if (stealthScore <= 11) {
			stealthRating = 4;
		} else if (stealthScore <= 14) {
			stealthRating = 5;
		} else if (stealthScore <= 17) {
			stealthRating = 6;
		} else {
			stealthRating = 7;
		}
		// Strength sets both damage ratings on different bands. Example: strength 10 gives 0 for
		// each, and strength 18 gives 2 melee and 1 ranged.
		if (strengthScore <= 5) {
			meleeDamageRating = -2;
		} else if (strengthScore <= 8) {
			meleeDamageRating = -1;
		} else if (strengthScore <= 14) {
			meleeDamageRating = 0;
		} else if (strengthScore <= 17) {
			meleeDamageRating = 1;
		} else if (strengthScore <= 19) {
			meleeDamageRating = 2;
		} else {
			meleeDamageRating = 3;
		}
		if (strengthScore <= 5) {
			rangedDamageRating = -1;
		} else if (strengthScore <= 16) {
			rangedDamageRating = 0;
		} else if (strengthScore <= 19) {
			rangedDamageRating = 1;
		} else {
			rangedDamageRating = 2;
		}
		// Example: dexterity 12 gives movementRating 3, and anything from 6 to 17 gives the same.
		if (dexterityScore <= 5) {
			movementRating = 2;
		} else if (dexterityScore <= 17) {
			movementRating = 3;
		} else if (dexterityScore <= 19) {
			movementRating = 4;
		} else {
			movementRating = 5;
		}
		// Intelligence sets the base and perception adds to it. Example: intelligence 10 gives 3,
		// and perception 16 adds 3, for 6.
		if (intelligenceScore <= 4) {
			knowledgePoints = 2;
		} else if (intelligenceScore <= 8) {
			knowledgePoints = 2;
		} else if (intelligenceScore <= 14) {
			knowledgePoints = 3;
		} else if (intelligenceScore <= 18) {
			knowledgePoints = 3;
		} else if (intelligenceScore <= 20) {
			knowledgePoints = 4;
		} else {
			knowledgePoints = 5;
		}
		if (perceptionScore <= 4) {
			knowledgePoints++;
		} else if (perceptionScore <= 8) {
			knowledgePoints += 2;
		} else if (perceptionScore <= 14) {
			knowledgePoints += 2;
		} else if (perceptionScore <= 18) {
			knowledgePoints += 3;
		} else if (perceptionScore <= 20) {
			knowledgePoints += 3;
		} else {
			knowledgePoints += 4;
		}
		// Melee defence trails attack by one step and stops at 5 from dexterity 17 up. Example:
		// dexterity 12 gives attack 4 and defence 3.
		if (dexterityScore <= 5) {
			meleeAttackRating = 0;
			meleeDefenseRating = 0;
		} else if (dexterityScore <= 7) {
			meleeAttackRating = 1;
			meleeDefenseRating = 0;
		} else if (dexterityScore <= 9) {
			meleeAttackRating = 2;
			meleeDefenseRating = 1;
		} else if (dexterityScore <= 11) {
			meleeAttackRating = 3;
			meleeDefenseRating = 2;
		} else if (dexterityScore <= 13) {
			meleeAttackRating = 4;
			meleeDefenseRating = 3;
		} else if (dexterityScore <= 16) {
			meleeAttackRating = 5;
			meleeDefenseRating = 4;
		} else if (dexterityScore <= 18) {
			meleeAttackRating = 6;
			meleeDefenseRating = 5;
		} else if (dexterityScore <= 20) {
			meleeAttackRating = 7;
			meleeDefenseRating = 5;
		} else {
			meleeAttackRating = 8;
			meleeDefenseRating = 5;
		}
		// Dexterity sets the base ranged attack and defence, and perception adds to them below.
		// Example: dexterity 14 gives 2, and perception 11 adds 1, for 3.
		if (dexterityScore <= 9) {
			rangedAttackRating = 0;
			rangedDefenseRating = 0;
		} else if (dexterityScore <= 12) {
			rangedAttackRating = 1;
			rangedDefenseRating = 0;
		} else if (dexterityScore <= 15) {
			rangedAttackRating = 2;
			rangedDefenseRating = 0;
		} else if (dexterityScore <= 17) {
			rangedAttackRating = 3;
			rangedDefenseRating = 1;
		} else if (dexterityScore <= 19) {
			rangedAttackRating = 4;
			rangedDefenseRating = 1;
		} else {
			rangedAttackRating = 5;
			rangedDefenseRating = 2;
		}
		// Perception of 17 or more also raises ranged defence, by 1 up to 20 and by 2 above.
		if (perceptionScore <= 9) {
			rangedAttackRating = (byte) rangedAttackRating;
		} else if (perceptionScore <= 12) {
			rangedAttackRating++;
		} else if (perceptionScore <= 16) {
			rangedAttackRating += 2;
		} else if (perceptionScore <= 18) {
			rangedAttackRating += 3;
			rangedDefenseRating++;
		} else if (perceptionScore <= 20) {
			rangedAttackRating += 4;
			rangedDefenseRating++;
		} else {
			rangedAttackRating += 4;
			rangedDefenseRating += 2;
		}
		// The values above are the base values of Combatant, from which it derives its own.
		baseDetection = detectionRating;
		baseStealth = stealthRating;
		baseMeleeDamage = meleeDamageRating;
		baseRangedDamage = rangedDamageRating;
		baseMovement = movementRating;
		baseMeleeAttack = meleeAttackRating;
		baseMeleeDefense = meleeDefenseRating;
		baseRangedAttack = rangedAttackRating;
		baseRangedDefense = rangedDefenseRating;
		super.recalcStats();
	}

	/**
	 * Adds the effective stat named by the slot item's skillId to the superclass attack and clamps
	 * the sum at 0. Example: base 2 with a skill of -1 gives 1, and base 0 with -3 gives 0. The
	 * slot must hold an item whose skillId getStat knows, or the read fails.
	 */
	public final int getAttack(
			final byte mode, byte slot,
			Combatant target, int distance
	) {
		int attack;
		if ((attack = super.getAttack(mode, slot, target, distance) +
				getStat(getEquipment(slot).skillId, true)) < 0) {
			attack = 0;
		}
		return attack;
	}

	/**
	 * Stores the value narrowed to a byte, or to a short for ids 60 and 61, so 200 is stored as
	 * -56. Unknown ids, including 63, throw before recalcStats runs; every known id triggers a
	 * full recalculation.
	 */
	public final void setStat(byte id, int value) {
		switch (id) {
			case 1: {
				this.stealthSkill = (byte) value;
				break;
			}
			case 2: {
				this.talkingSkill = (byte) value;
				break;
			}
			case 3: {
				this.healingSkill = (byte) value;
				break;
			}
			case 4: {
				this.lockpickSkill = (byte) value;
				break;
			}
			case 21: {
				this.piercing = (byte) value;
				break;
			}
			case 22: {
				this.bladed = (byte) value;
				break;
			}
			case 23: {
				this.blunt = (byte) value;
				break;
			}
			case 24: {
				this.pole = (byte) value;
				break;
			}
			case 25: {
				this.twoHanded = (byte) value;
				break;
			}
			case 26: {
				this.shooting = (byte) value;
				break;
			}
			case 27: {
				this.throwing = (byte) value;
				break;
			}
			case 30: {
				this.divineHealing = (byte) value;
				break;
			}
			case 31: {
				this.divineAid = (byte) value;
				break;
			}
			case 32: {
				this.divineWrath = (byte) value;
				break;
			}

			case 33: {
				this.essenceFire = (byte) value;
				break;
			}

			case 34: {
				this.essenceAir = (byte) value;
				break;
			}

			case 35: {
				this.essenceWaterEarth = (byte) value;
				break;
			}

			case 36: {
				this.mindDomination = (byte) value;
				break;
			}

			case 37: {
				this.mindProtection = (byte) value;
				break;
			}

			case 38: {
				this.mindOffensive = (byte) value;
				break;
			}

			case 39: {
				this.blackMagic = (byte) value;
				break;
			}

			case 50: {
				this.weaponMaintenance = (byte) value;
				break;
			}

			case 51: {
				this.prayer = (byte) value;
				break;
			}

			case 52: {
				this.rumours = (byte) value;
				break;
			}

			case 53: {
				this.trickery = (byte) value;
				break;
			}

			case 54: {
				this.hunting = (byte) value;
				break;
			}

			case 55: {
				this.herbLore = (byte) value;
				break;
			}

			case 56: {
				this.weaponPoison = (byte) value;
				break;
			}

			case 57: {
				this.study = (byte) value;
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
				this.strengthScore = (byte) value;
				break;
			}

			case 101: {
				this.constitutionScore = (byte) value;
				break;
			}

			case 102: {
				this.dexterityScore = (byte) value;
				break;
			}

			case 103: {
				this.perceptionScore = (byte) value;
				break;
			}

			case 104: {
				this.intelligenceScore = (byte) value;
				break;
			}

			case 105: {
				this.charismaScore = (byte) value;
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
				return stealthSkill;
			}
			case 2: {
				if (effective) {
					// Talking tests its base skill while healing below tests its effective value;
					// in each case a tested value of zero or less is returned without the charisma
					// bonus. Example: talkingSkill 3 adjusted to an effective 5 with charisma 14
					// gives 6.
					if (talkingSkill <= 0) {
						return effectiveTalking;
					}
					return effectiveTalking + bonus(charismaScore);
				}
				return talkingSkill;
			}
			case 3: {
				if (effective) {
					if (effectiveHealing <= 0) {
						return effectiveHealing;
					}
					return effectiveHealing + bonus(charismaScore);
				}
				return healingSkill;
			}
			case 4: {
				return effective ? effectiveLockpick : lockpickSkill;
			}
			case 21: {
				return this.piercing;
			}
			case 22: {
				return this.bladed;
			}
			case 23: {
				return this.blunt;
			}
			case 24: {
				return this.pole;
			}
			case 25: {
				return this.twoHanded;
			}
			case 26: {
				return this.shooting;
			}
			case 27: {
				return this.throwing;
			}
			case 30: {
				return divineHealing;
			}
			case 31: {
				return divineAid;
			}
			case 32: {
				return divineWrath;
			}

			case 33: {
				return essenceFire;
			}

			case 34: {
				return essenceAir;
			}

			case 35: {
				return essenceWaterEarth;
			}

			case 36: {
				return mindDomination;
			}

			case 37: {
				return mindProtection;
			}

			case 38: {
				return mindOffensive;
			}

			case 39: {
				return blackMagic;
			}

			case 50: {
				// Zero or negative skills, including the unset value -1, are returned without any
				// attribute bonus.
				if (weaponMaintenance <= 0) {
					return weaponMaintenance;
				}
				return weaponMaintenance + (effective ? bonus(dexterityScore) : 0);
			}

			case 51: {
				if (prayer <= 0) {
					return prayer;
				}
				return prayer + (effective ? bonus(charismaScore) : 0);
			}

			case 52: {
				if (rumours <= 0) {
					return rumours;
				}
				// Both bonuses are halved with a shift, which rounds toward negative infinity.
				// Example: charisma 16 (bonus 2, halved to 1) and intelligence 8 (bonus -1, stays
				// -1) add 0.
				return rumours + (effective ? (bonus(charismaScore) >> 1) + (bonus(intelligenceScore) >> 1) : 0);
			}

			case 53: {
				if (trickery <= 0) {
					return trickery;
				}
				// The dexterity bonus is halved rounding down and the perception bonus is halved
				// rounding up. Example: trickery 5, dexterity 16 (bonus 2, halved to 1), perception
				// 13 (bonus 1, rounded up to 1) gives 7.
				return (int) (trickery + (effective ? (bonus(dexterityScore) >> 1) + Math.ceil(bonus(perceptionScore) / 2.0) : 0.0));
			}

			case 54: {
				if (hunting <= 0) {
					return hunting;
				}
				// Uses the same dexterity-down, perception-up halving as trickery.
				return (int) (hunting + (effective ? (bonus(dexterityScore) >> 1) + Math.ceil(bonus(perceptionScore) / 2.0) : 0.0));
			}

			case 55: {
				if (herbLore <= 0) {
					return herbLore;
				}
				// Uses the same dexterity-down, perception-up halving as trickery.
				return (int) (herbLore + (effective ? (bonus(dexterityScore) >> 1) + Math.ceil(bonus(perceptionScore) / 2.0) : 0.0));
			}

			case 56: {
				if (weaponPoison <= 0) {
					return weaponPoison;
				}
				// Here intelligence is halved down and dexterity up. Example: weaponPoison 4,
				// intelligence 13 (bonus 1, halved to 0), dexterity 16 (bonus 2, halved to 1)
				// gives 5.
				return (int) (weaponPoison + (effective ? (bonus(intelligenceScore) >> 1) + Math.ceil(bonus(dexterityScore) / 2.0) : 0.0));
			}

			case 57: {
				return study;
			}

			case 60: {
				// With effective set, ids 60 and 61 return the superclass's effective maxima
				// instead of the stored ones.
				return effective ? effectiveMaxMp : maxMp;
			}

			case 61: {
				return effective ? effectiveMaxHp : maxHp;
			}

			case 63: {
				return this.detection;
			}

			case 100: {
				return strengthScore;
			}

			case 101: {
				return constitutionScore;
			}

			case 102: {
				return dexterityScore;
			}

			case 103: {
				return perceptionScore;
			}

			case 104: {
				return intelligenceScore;
			}

			case 105: {
				return charismaScore;
			}

		}

		// Ids that match no case leave the switch and reach this throw.
		throw new RuntimeException("Error: " + id);
	}
	/**
	 * The result is clamped at 0. In mode 0, slot 3 must hold an item whose skillId getStat knows.
	 */
	public final int getDefense(byte mode, int bonus) {
		int defence = super.getDefense(mode, bonus);
		// Only mode 0 adds the stat named by the equipment in slot 3.
		if (mode == 0) {
			defence += getStat(getEquipment((byte) 3).skillId, true);
		}
		return defence < 0 ? 0 : defence;
	}

	/**
	 * The superclass sees the new value first; death handling runs on each call with hp at or
	 * below zero.
	 */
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
			// Clears the creature's cell before the body is placed through the event below.
			MapView.level.setObjectAt(this.position.x, this.position.y,
					null
			);
			// Built after the frame change, so getSpriteKey is read with the corpse frame already
			// set.
			NamedWeapon body = new NamedWeapon(
					this.name,
					"The body of " + this.name,
					this.getSpriteKey()
			);
			// The body is registered in weapons before the event is built, because indexOf(body)
			// below needs it to be present.
			MapLoader.extraItems.add(body);
			MapLoader.items.add(body);
			MessageSink sink = new MessageSink();
			// A kind-4 change whose id array and value array have the same length, given in
			// matching order: the two coordinates, a null, and the body's index in
			// MapLoader.items.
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
			// The event takes effect only when the sink is executed here.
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
		
		// Cells of type 0 are marked -1 and never expanded into; all other cells are marked -2 and
		// can be reached.
		final TileMap level = MapView.level;
		byte mark;
		for (int i = 0; i < steps.length; i++) {
			for (int j = 0; j < steps[0].length; j++) {
				if (level.getCellType(
							i - 2 + targetX,
							j - 2 + targetY
					) == 0
				) {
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
		
		// Each round marks reachable cells next to cells of the previous round, so a cell's mark
		// is its step count from the centre. The loop stops after the first round that finds any
		// type-1 cell, or when a round marks nothing, so all found cells share the smallest step
		// count.
		while (changed && (foundPoints.size == 0)) {
			round++;
			changed = false;
			for (int i = 0; i < steps.length; i++) {
				for (int j = 0; j < steps[0].length; j++) {
					// Comparing with round - 1 keeps a cell marked earlier in this sweep from
					// spreading further in the same round.
					if ((steps[i][j] == -2) && Unit.hasNeighbor(
							steps, i, j, (byte) (round - 1))
					) {
						steps[i][j] = round;
						changed = true;
						// Any reachable cell spreads the search, but only cells of type 1 are
						// collected as results.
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
		
		// Picks the found cell nearest to target by the larger of the two axis distances; on a tie
		// the first found, in row-then-column order, wins. Example: target (10, 10) with (11, 12)
		// and (12, 10) gives gap 2 for each, so (11, 12) is kept.
		int min = Integer.MAX_VALUE;
		int best = -1;
		int gap;
		for (int i = 0; i < foundPoints.size; i++) {
			point = (short[]) foundPoints.get(i);
			if (min > (gap = Math.max(Math.abs(target[0] - point[0]), Math.abs(target[1] - point[1])))) {
				min = gap;
				best = i;
			}
		}
		// Returns null when no round reached a type-1 cell, for example when the centre is
		// enclosed by type-0 cells.
		if (best != -1) {
			point = (short[]) foundPoints.get(best);
		} else {
			point = null;
		}
		return point;
	}
	
	/**
	 * Nine flags map to three groups. Example: 16 gives 1 and 512 gives 0; any other value throws.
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
	 * True for an item with no effects, or with exactly one effect whose trigger kind is 0 and
	 * that has exactly two actions, one of which matches the first test below and one the second.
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
						// && binds tighter than ||, so the zero check on short field 12 applies
						// only to type 15; types 9 and 14 match on their own.
						if (effect.actions[i].type == 9 ||
								effect.actions[i].type == 14 ||
								effect.actions[i].type == 15 &&
								effect.actions[i].getShort((byte) 12) == 0
						) {
							damage0 = true;
						}
						// Compares by identity: the action's object field 4 must be this same item
						// instance.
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
	
	/**
	 * Writes everything from classFlag on; the stream constructor reads these fields back in the
	 * same order, and extra bytes appear only under the same conditions as there.
	 */
	public final void writeFields(DataOutputStream dos)
	throws IOException {
		dos.writeShort(classFlag);
		dos.writeByte(extraFlags);
		dos.writeUTF(this.name);
		// Uses the same effectiveMaxMp test as the reader, so both sides agree on whether these
		// four bytes exist.
		if (this.effectiveMaxMp > 0) {
			for (int i = 0; i < recentSpells.length; i++) {
				dos.writeByte(recentSpells[i]);
			}
		}
		dos.writeByte(this.charismaScore);
		dos.writeByte(this.constitutionScore);
		dos.writeByte(this.dexterityScore);
		dos.writeByte(this.intelligenceScore);
		dos.writeByte(this.perceptionScore);
		dos.writeByte(this.strengthScore);
		//
		dos.writeByte(this.maxCharisma);
		dos.writeByte(this.maxConstitution);
		dos.writeByte(this.maxDexterity);
		dos.writeByte(this.maxIntelligence);
		dos.writeByte(this.maxPerception);
		dos.writeByte(this.maxStrength);
		//
		dos.writeByte(this.bladed);
		dos.writeByte(this.blunt);
		dos.writeByte(piercing);
		dos.writeByte(pole);
		dos.writeByte(this.shooting);
		dos.writeByte(this.throwing);
		dos.writeByte(this.twoHanded);
		//
		dos.writeByte(this.talkingSkill);
		dos.writeByte(this.healingSkill);
		dos.writeByte(this.lockpickSkill);
		dos.writeByte(this.stealthSkill);
		//
		switch (classFlag) {
			case 4:
			case 8:
			 {
				dos.writeByte(this.divineWrath);
				dos.writeByte(this.divineHealing);
				dos.writeByte(this.divineAid);
				break;
			}
			
			case 32:
			case 64: {
				dos.writeByte(this.blackMagic);
			}
			case 16:
			 {
				dos.writeByte(this.essenceFire);
				dos.writeByte(this.essenceAir);
				dos.writeByte(this.essenceWaterEarth);
				dos.writeByte(this.mindDomination);
				dos.writeByte(this.mindProtection);
				dos.writeByte(this.mindOffensive);
				break;
			}
			default:
				break;
		}
		//
		dos.writeByte(this.weaponMaintenance);
		dos.writeByte(this.prayer);
		dos.writeByte(this.rumours);
		//
		dos.writeByte(this.trickery);
		dos.writeByte(this.hunting);
		dos.writeByte(this.herbLore);
		//
		dos.writeByte(this.weaponPoison);
		dos.writeByte(this.study);
		if (this.effectiveMaxMp > 0) {
			// writeByte keeps only the low eight bits and the reader treats the count as signed,
			// so the list size must stay within 0 to 127 to load back as the same count.
			dos.writeByte(this.knownSpells.size);
			for (int i = 0; i < this.knownSpells.size; i++) {
				dos.writeByte(((Byte) knownSpells.get(i)).byteValue());
			}
		}
	}

	/**
	 * Order matters: the superclass fields, then writeFields, then movementLeft, the item count
	 * and one MapLoader.items index per carried item.
	 */
	public final void save(DataOutputStream dos)
	throws IOException {
		super.save(dos);
		writeFields(dos);
		dos.writeByte(this.movementLeft);
		ObjectList carried = this.items;
		dos.writeShort(carried.size);
		for (short j = 0; j < carried.size; j++) {
			dos.writeShort(MapLoader.items.indexOf(carried.get(j)));
		}
	}
	
	/**
	 * Fills the item's slot if it is empty, otherwise its altSlot if that is not -1 and empty.
	 * Otherwise it replaces whatever is in the item's slot.
	 */
	public final void equip(Weapon item) {
		// Example: an item with slot 2 and altSlot 5 goes to 2 if that slot is empty, to 5 if 2 is
		// taken and 5 is free, and otherwise replaces what is in 2.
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
		// Example: effectiveTalking 3 adjusted by +2 becomes 5, which getStat(2, true) then
		// combines with the charisma bonus.
		switch (id) {
			case 2: {
				effectiveTalking += value;
				break;
			}

			case 3: {
				effectiveHealing += value;
				break;
			}

			case 4: {
				effectiveLockpick += value;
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
		switch (this.classFlag) {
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
		// Every listed flag ends in the 16 and 32 block, whose last limit is 900, so experience of
		// 900 or more throws for all of them, as does any unlisted flag.
		throw new RuntimeException("Error: " + experience);
	}
}
