/*
 * Holds an item's stats and resolves attacks made with it. Instances come from three places: the
 * data-file constructor, which reads string ids and queues trailing references into a Cache; the
 * private builtin constructor used for the fist and body entries; or subclasses through the
 * protected empty constructor. resolveAttack reads the attacker's equipped Weapon to roll hit,
 * defence and damage, and returns the outcome packed by pack. describe turns the stats into
 * display text, and write saves them with names as text in the field order that NamedWeapon's
 * stream constructor reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Weapon
{
	/**
	 * Kind-1 builtin whose weaponryStats give diceCount 1, damage 4, penetration 0, attack class 2
	 * (scale 10), beam type 3, skill 23, attack 0 and defence -6.
	 */
	public static final Weapon fist = new Weapon("Fist", "Fist", (byte)1, null, (short)32767, 0, 0, 3, 4, null, new int[]{1,4,0,2,3,0,23,0,-6,0,0}, 0, null);
	
	/**
	 * The visible effect is the two GameStrings.addString calls that register the body name and
	 * description.
	 */
	static
	{
		// built only for the side effects of its constructor
		new Weapon("Body", "Body", (byte)4, null, (short)32767, 0, 0, 2, -1, null, null, 0, null);
	}
	
	/**
	 * Multiplier in tenths applied to net damage. Class 0 gives 22 (2.2 times), class 1 gives 16,
	 * and class 2 or any other value gives 10.
	 */
	private static byte attackScale(byte attackClass)
	{
		switch (attackClass)
		{
			case 0:
			return (byte)22;
		
			case 1:
			return (byte)16;
			
			case 2:
			return (byte)10;
		}
		
		return (byte)10;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public final static int resolveAttack(Combatant attacker, Combatant target, MessageSink messages, byte slot, int distance) throws Exception
	{		
		// Unit targets get ChangeEvent.NONE before any roll, so it is posted even when the attack
		// misses.
		if (target instanceof Unit)
			messages.post(ChangeEvent.NONE);
		
		Weapon weapon;
	
		int mode;

		
		// Kind 1 uses skill slot 0 and later meleeDamage. Every other kind uses slot 1 and
		// rangedDamage.
		if ((weapon = attacker.getEquipment(slot)).kind == 1)
			mode = 0;
		else
			mode = 1;
		
		// toHit is the attacker's bonus for this mode, slot, target and distance. The variable
		// total later holds first the hit roll and then the raw damage.
		int toHit = attacker.getAttack((byte)mode, slot, target, distance), total;
		
		///////////////////////////////
		
		if ((total = toHit + GameThread.rollDice(1, 20)) < 15)
			return pack((byte)2, 0, (byte)3);
		
		// The hit roll sets the divisor. With toHit 5, a roll of 12 gives 17, which is below 23,
		// so damage is halved; a roll of 18 gives 23 and full damage. Totals under 15 have already
		// returned miss code 2.
		int divisor = total < 23 ? 2 : 1;
		
		///////////////////////////////

		if (target.getDefense((byte)mode, attacker.getFoeDefense((byte)mode, slot)) + GameThread.rollDice(1, 20) > 20)
		{
			// A target whose defence plus its roll exceeds 20 blocks the hit. Passives still run
			// with zero damage, and code 3 is returned.
			attacker.applyPassives(true, 0, target, messages);

			return pack((byte)3, 0, (byte)3);
		}
		
		///////////////////////////////
						
		byte attackScale = attackScale(attacker.getEquipment(slot).attackClass);
		
		// Looked up again for the range and damage fields; it is the same slot lookup as before.
		weapon = attacker.getEquipment(slot);
		
		byte rangeBonus;
		
		// Bands are inclusive upper limits checked in order. With nearRange 2 and midRange 5,
		// distance 4 takes midBonus and distance 6 takes farBonus.
		if (distance <= weapon.nearRange)
			rangeBonus = weapon.nearBonus;
		else if (distance <= weapon.midRange)
			rangeBonus = weapon.midBonus;
		else
			rangeBonus = weapon.farBonus;
		
		// Raw damage is the dice roll plus the range bonus and penetration, plus the attacker's
		// melee damage in mode 0 or ranged damage in mode 1.
		total = GameThread.rollDice(weapon.diceCount, weapon.damage) + rangeBonus + weapon.penetration + (mode == 0 ? attacker.meleeDamage : attacker.rangedDamage);
		
		///////////////////////////////
		
		int effectBonus = 0, change;
		
		SpriteData effect;
				
		// Attacker effects add to effectBonus, each worked out from the same raw total. For kind
		// 17, when rollDice(1, 100) is at most its value, the target's armour is added back,
		// cancelling the later subtraction. Kind 19 scales by value in tenths, so value 15 on
		// total 10 adds 5.
		for (int i = 0; i < attacker.effects.size; i++)
		{
			effect = (SpriteData)attacker.effects.get(i);
			
			change = 0;
						
			switch (effect.kind)
			{
				case 17:
				if (GameThread.rollDice(1, 100) <= effect.value)
					change = target.getArmour();
				
				break;
				
				case 19:
				change = (total * effect.value) / 10 - total;
			}
									
			effectBonus += change;
		}
		
		///////////////////////////////		
		
		byte dealt;
			
		// Example: scale 16, total 10, no bonus, divisor 1 and target cost 4 give 16 * 6 / 10 =
		// 9. Division truncates toward zero, and the byte cast keeps only the low 8 bits.
		if ((dealt = (byte)(((attackScale * (((total + effectBonus) / divisor) - target.getArmour())) / 10))) > 0) // modify strength and take cost into account
		{
			// Unit targets are not changed here; a type-6 ChangeEvent carries their map position,
			// their index in MapLoader.npcs and the damage. Any other target loses hp at once.
			if (target instanceof Unit)
			{							
				short[] position;
				
				messages.post(new ChangeEvent((byte)6, new byte[]{11, 12, 2, 5}, 
							new Object[]{new Short((position = MapView.level.findObjectPosition(target))[0]), new Short(position[1]), new Short(MapLoader.npcs.indexOf(target)), new Short(dealt)}));
			}			
			else
				target.setHp((short)(target.hp - dealt));
		
			attacker.applyPassives(true, dealt, target, messages);
			
			// Code 1 with the damage in the middle byte. Since dealt is a positive byte, it fits
			// the 8 bits that pack gives it.
			return pack((byte)1, dealt, (byte)1);
		}

		// Passives also run with zero or negative damage, before code 4 is reported.
		attacker.applyPassives(true, dealt, target, messages);
		
		return pack((byte)4, 0, (byte)3);
	}		
	
	////////////////////////////////	

	// object layout
	private short name, description;

	public byte slot;
	
	protected byte altSlot;
		
	protected byte lightRadius;
	
	protected int value = 0;
	/**
	 * usage is a bit mask that hasUsage tests against a caller's mask.
	 */
	protected short cost = 0, weight = 0, usage = 0;
	
	protected short spriteCol, spriteRow;
	
	protected byte spriteLayer, spriteVariant;
			
	// weaponry
	public byte kind = 0;
	
	protected byte diceCount = 0, damage = 0, penetration = 0;
	
	public byte beamType = 3;
	
	/**
	 * The extraFlags bit with value 4 marks the weapon undroppable. skillId stays -1 when no
	 * weaponry block is read.
	 */
	protected byte extraFlags = 0, skillId = -1, attackClass = 0;

	/**
	 * Inclusive distance limits for the near, mid and far bands, read in that order by
	 * resolveAttack and getRangeModifier.
	 */
	public byte nearRange = 0, midRange = 0, farRange = 0;
	
	protected byte nearModifier = 0, midModifier = 0, farModifier = 0,
			nearBonus = 0, midBonus = 0, farBonus = 0;
	
	public byte armourClass = 0;
	
	protected byte attack = 0;
	
	public byte defence = 0;
	
	protected byte fogAttack = 0, fogDefence = 0;
	
	/**
	 * Six stat id and amount pairs, with ids defaulting to -1 and amounts to 0; every reader and
	 * writer handles them as consecutive pairs.
	 */
	protected byte statId1 = -1, statAmount1 = 0, statId2 = -1, statAmount2 = 0, statId3 = -1,
			statAmount3 = 0, statId4 = -1, statAmount4 = 0, statId5 = -1, statAmount5 = 0, statId6 = -1,
			statAmount6 = 0;
	
	/**
	 * Null means no effects. getEffects then returns an empty array, and write saves only the
	 * first Event.
	 */
	public Event[] effects = null;
	
	/**
	 * Leaves every field at its declared default, so subclasses such as NamedWeapon fill them in
	 * themselves.
	 */
	protected Weapon()
	{
		
	}

	/**
	 * Reads the data-file layout, which differs from write. The sprite fields follow the string ids,
	 * and extraFlags comes before kind. Any nonzero kind reads the weaponry block, and only kind 2
	 * reads the range bands.
	 */
	public Weapon(DataInputStream stream, Cache pending) throws IOException
	{
		// name and description are string ids read as shorts. getName and getDescription resolve
		// them through GameStrings, and equals compares the ids directly.
		name = stream.readShort();
		description = stream.readShort();	
	
		slot = stream.readByte();
		altSlot = stream.readByte();
		
		spriteCol = stream.readShort();
		spriteRow = stream.readShort();
		
		spriteLayer = stream.readByte();
		spriteVariant = stream.readByte();
		
		lightRadius = stream.readByte();
		
		usage = stream.readShort();
		
		value = stream.readInt();

    	cost = stream.readShort();
    	weight = stream.readShort();
    	
    	extraFlags = stream.readByte();
			
		// weaponry	   	    	    	    	
		kind = stream.readByte();
		
		// Kind 0 skips the weaponry block; any other kind reads it, negative ones included.
		switch (kind)
		{
			case 0:
			break;
			
			default:
			skillId = stream.readByte();

			diceCount = stream.readByte();
			damage = stream.readByte();
			
			penetration = stream.readByte();
			attackClass = stream.readByte(); 
			
			beamType = stream.readByte();
			
			attack = stream.readByte();
			defence = stream.readByte();
			
			fogAttack = stream.readByte();
			fogDefence = stream.readByte();
		}
				
		if (kind == 2)
		{
			nearRange = stream.readByte();
			midRange = stream.readByte();
			farRange = stream.readByte();
			
			nearModifier = stream.readByte();
			midModifier = stream.readByte();
			farModifier = stream.readByte();
			
			nearBonus = stream.readByte();
			midBonus = stream.readByte();
			farBonus = stream.readByte();
		}
		
		armourClass = stream.readByte();
		
		// stat bonuses
		statId1 = stream.readByte();
		statAmount1 = stream.readByte();
		statId2 = stream.readByte();
		statAmount2 = stream.readByte();
		
		statId3 = stream.readByte();
		statAmount3 = stream.readByte();
		statId4 = stream.readByte();
		statAmount4 = stream.readByte();
		
		statId5 = stream.readByte();
		statAmount5 = stream.readByte();
		statId6 = stream.readByte();
		statAmount6 = stream.readByte();		
		
		// Each following short is handed to pending together with this weapon. A count of zero or
		// less reads nothing.
		int references = stream.readShort();
		
		for (int i = 0; i < references; i++)
			pending.add(this, new Short(stream.readShort()));
		
		return;
	}
	
	// builtin
	private Weapon(String name, String description, byte kind, SpriteKey spriteKey, short usage, int lightRadius, int value, int slot, int altSlot,
			int[] statBonuses, int[] weaponryStats, int fogAttack, int[] fogDefenceStats)
	{
		// Registers the text with GameStrings and keeps the returned ids, so builtins resolve
		// through the same lookup as data-file weapons.
		this.name = GameStrings.addString(name);
		this.description = GameStrings.addString(description);
		
		this.kind = kind;
		// 32767 sets all fifteen low bits, so hasUsage is true for any mask touching bits 0 to 14.
		this.usage = 32767;
		this.value = 0;
		this.cost = 0;
		
		this.slot = (byte)slot;
		this.altSlot = (byte)altSlot;
		
		// The weaponryStats order is diceCount, damage, penetration, attackClass, beamType, a flag
		// (nonzero sets extraFlags bit 2), skillId, attack, defence, fogAttack, fogDefence.
		if (weaponryStats != null)
		{		
			this.diceCount = (byte)weaponryStats[0];
			this.damage = (byte)weaponryStats[1];
			
			this.penetration = (byte)weaponryStats[2];
			this.attackClass = (byte)weaponryStats[3];

			this.beamType = (byte)weaponryStats[4];
			this.extraFlags |= (weaponryStats[5] != 0 ? 4 : 0);
					
			this.skillId = (byte)weaponryStats[6];

			this.attack = (byte)weaponryStats[7];
			this.defence = (byte)weaponryStats[8];

			this.fogAttack = (byte)weaponryStats[9];
			this.fogDefence = (byte)weaponryStats[10];
		}
		
		this.armourClass = 0;
		
		return;
	}
	
	////////////////////////////////

	public String getDescription()
	{
		return GameStrings.getString(description);
	}
	
	public String getName()
	{
		return GameStrings.getString(name);
	}

	public final boolean isUndroppable()
	{
		return ((extraFlags & 4) > 0);
	}
		
	public final SpriteKey getSpriteKey()
	{
		return new SpriteKey(spriteCol, spriteRow, spriteLayer, spriteVariant);
	}
			
	public final String describe()
	{
		StringBuffer buffer = new StringBuffer();
		
		// The value line comes first. Kinds 1 and 2 then add the skill, attack (plus defence for
		// kind 1), an optional fog pair, and three armour ratings.
		buffer.append("Value").append(": ").append(InventoryScreen.formatGold(value)).append(GameStrings.lineBreakTag);
		
		if (kind == 1 || kind == 2)
		{
			buffer.append("Skill").append(": ").append(GameStrings.skillName(skillId)).append(GameStrings.lineBreakTag);
	
			buffer.append("At");
	
			if (kind == 1)
				buffer.append("/").append("De");
	
			buffer.append(": ").append(attack > 0 ? "+" : "").append(attack);
			
			if (kind == 1)
				buffer.append("/").append(defence > 0 ? "+" : "").append(defence);
			
			if (fogAttack != 0 || fogDefence != 0)
				buffer.append(", ").append("Fow").append(": ").append(fogAttack > 0 ? "+" : "").append(fogAttack).append("/").append(fogDefence > 0 ? "+" : "").append(fogDefence);
			
			buffer.append(GameStrings.lineBreakTag).append(GameStrings.lineBreakTag);
			
			buffer.append("Damage against armour");
		
			// Rates damage against armour 0, 3 and 6 by averaging three sample hits: 1, half the
			// damage and the full damage. Each sample adds penetration, subtracts the armour and
			// is scaled by attackScale in tenths, and negative samples count as zero.
			for (int i = 0; i < 3; i++)
			{
				int armourStrength = (3 * i);
			
				double sum = 0;			
				
				for (int point = 0; point < 3; point++)
				{		
					double pointDamage = 0;
					
					switch (point)
					{
						case 0:
						pointDamage = ((double)(1 + penetration - armourStrength) * attackScale(attackClass) / 10.0);
						break;
									
						case 1:
						pointDamage = ((damage / 2.0 + penetration - armourStrength) * attackScale(attackClass) / 10.0);
						break;
	
						case 2:
						pointDamage = ((double)(damage + penetration - armourStrength) * attackScale(attackClass) / 10.0);
					}

					if (pointDamage > 0)
						sum += pointDamage;
				}
					
				String rating;
				
				// The mean is rounded up and then rated. The fist at armour 0 gives samples 1, 2
				// and 4, a mean of 2.33, a ceiling of 3 and "Low". At armour 3 only the sample of
				// 1 remains, so the ceiling is 1 and the rating is "Very low".
				int actualDamage = (int)Math.ceil(sum / 3.0);
				
				if (actualDamage <= 1)
					rating = "Very low";
				else if (actualDamage <= 3)
					rating = "Low";
				else if (actualDamage <= 6)
					rating = "Moderate";
				else if (actualDamage <= 10)
					rating = "High";
				else if (actualDamage <= 17)
					rating = "Very high";
				else
					rating = "Exorbitant";
				
				buffer.append(GameStrings.lineBreakTag).append("AC").append(" ").append(armourStrength).append(": ").append(rating);
			}
		}
		
		// armourClass is in tenths, so 15 prints +1.5 and -7 prints -0.7.
		if (armourClass != 0)
			buffer.append("Armour class").append(": ").append(armourClass > 0 ? "+" : "-").append(Math.abs(armourClass) / 10).append(".").append(Math.abs(armourClass) % 10);
		
		buffer.append(GameStrings.lineBreakTag).append(GameStrings.lineBreakTag);
		buffer.append(getDescription());
		
		return buffer.toString();
	}
	
	////////////////////////////////
	
	public final Event[] getEffects()
	{
		if (effects != null)
			return effects;
		
		return new Event[0];
	}
	
	public final boolean hasUsage(short usage)
	{
		// True when any bit overlaps. Usage 1022 against mask 1 gives 0, so the result is false.
		if ((this.usage & usage) > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Bands are inclusive and checked near to far, with Byte.MAX_VALUE beyond farRange. With
	 * limits 2, 5 and 9, range 4 returns midModifier and range 10 returns 127.
	 */
	public final byte getRangeModifier(int range)
	{
		if (range <= nearRange)
			return nearModifier;

		if (range <= midRange)
			return midModifier;

		if (range <= farRange)
			return farModifier;

		return Byte.MAX_VALUE;
	}
	
	///////////////////////////////
	
	public final void write(DataOutputStream stream) throws IOException
	{
		// Names are saved as resolved text, not ids. The field order matches NamedWeapon's stream
		// constructor, not the data-file constructor above.
		stream.writeUTF(getName());
		stream.writeUTF(getDescription());
		
		stream.writeByte(slot);
		stream.writeByte(altSlot);
		
		stream.writeByte(lightRadius);
		
		stream.writeShort(usage);
		
		stream.writeInt(value);
		
    	stream.writeShort(cost);
    	stream.writeShort(weight);
		
		stream.writeShort(spriteCol);
		stream.writeShort(spriteRow);
		
		stream.writeByte(spriteLayer);
		stream.writeByte(spriteVariant);
		
		stream.writeByte(kind);
		
		// extraFlags is written only inside the weaponry block of kinds 1 and 2.
		if (kind == 1 || kind == 2)
		{
			stream.writeByte(skillId);

			stream.writeByte(diceCount);
			stream.writeByte(damage);
			
			stream.writeByte(penetration);
			stream.writeByte(attackClass); 
			
			stream.writeByte(beamType);
			stream.writeByte(extraFlags);		
			
			stream.writeByte(attack);
			stream.writeByte(defence);
			
			stream.writeByte(fogAttack);
			stream.writeByte(fogDefence);
		}
		
		if (kind == 2)
		{
			stream.writeByte(nearRange);
			stream.writeByte(midRange);
			stream.writeByte(farRange);
			
			stream.writeByte(nearModifier);
			stream.writeByte(midModifier);
			stream.writeByte(farModifier);
			
			stream.writeByte(nearBonus);
			stream.writeByte(midBonus);
			stream.writeByte(farBonus);
		}
		
		stream.writeByte(armourClass);
		
		// stat bonuses
		stream.writeByte(statId1);
		stream.writeByte(statAmount1);
		stream.writeByte(statId2);
		stream.writeByte(statAmount2);
		
		stream.writeByte(statId3);
		stream.writeByte(statAmount3);
		stream.writeByte(statId4);
		stream.writeByte(statAmount4);
		
		stream.writeByte(statId5);
		stream.writeByte(statAmount5);
		stream.writeByte(statId6);
		stream.writeByte(statAmount6);
		
		int length = effects != null ? effects.length : 0;
	
		stream.writeBoolean(length > 0);
		
		// Only effects[0] is saved. Of its actions, only types 9, 14 and 15 are written, each
		// after its type byte, so other types such as 2 are skipped.
		if (length > 0)
		{			
			Event event = effects[0];
			ObjectList list;
			
			for (int index = 0; index < event.actions.length; index++)
			{					
				Effect action = event.actions[index];
				
				switch (action.type)
				{
					case 9:
					
					stream.writeByte(action.type);
					
					stream.writeShort(action.getShort((byte)1));
					// Field 11 is narrowed to a byte, which keeps its low 8 bits.
					stream.writeByte(action.getShort((byte)11));
					
					break;
					
					case 14:
										
					stream.writeByte(action.type);
					stream.writeShort(action.getShort((byte)1));
									
					break;
					
					case 15:
					
					stream.writeByte(action.type);					
					
					list = (ObjectList)action.getObject((byte)8);
					
					// The list size goes out as a byte, then each SpriteData, then field 12 as a
					// byte.
					stream.writeByte(list.size);

					for (int i = 0; i < list.size; i++)
						((SpriteData)list.get(i)).write(stream);
					
					stream.writeByte(action.getShort((byte)12));
				}
			}
		}
		
		return;
	}
	
	///////////////////////////////
	
	public static final int pack(byte first, int second, byte third)
	{
		// Packs three fields into one int, one byte each. For example, pack(1, 9, 1) is 1 + 9 *
		// 256 + 65536 = 67841.
		return first | (second << 8) | (third << 16);
	}
	
	public static final byte unpack(int packed, byte field)
	{
		// field picks field 1, 2 or 3 of pack; any other value throws.
		switch (field)
		{
			case 1:	return (byte)packed;
			
			// For example, unpack(67841, 2) masks to 2304 and shifts that down to 9.
			case 2: return (byte)((packed & 0xFF00) >> 8);
			
			case 3: return (byte)((packed & 0xFF0000) >> 16);
		}
		
		throw new RuntimeException("Error: " + field);
	}	
	
	public boolean equals(Object o)
	{		
		if (o instanceof Weapon)
		{
			Weapon w = (Weapon)o;
			
			// Equality uses only the string ids and sprite fields; stats are not compared.
			if (name != w.name || description != w.description || spriteCol != w.spriteCol || spriteRow != w.spriteRow || spriteVariant != w.spriteVariant || spriteLayer != w.spriteLayer)
				return false;
						
			return true;
		}
		
		return false;
	}
}
