/*
 * Weapon that keeps its name and description as plain text instead of GameStrings ids. One
 * constructor builds it from a SpriteKey with fixed slot and usage values. The other reads the
 * same field sequence that Weapon.write emits, up to the effect block, and then rebuilds at most
 * one Event.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class NamedWeapon extends Weapon
{
	private String name, description;
	
	public NamedWeapon(String name, String description, SpriteKey key)
	{
		this.name = name;
		this.description = description;
		
		spriteCol = key.col;
		spriteRow = key.row;
		spriteLayer = key.layer;
		spriteVariant = key.variant;
		
		// Both slots start at -1. Usage 1022 sets bits 1 to 9, so hasUsage matches any mask
		// touching those bits but not a mask of bit 0 alone.
		slot = -1;
		altSlot = -1;
		
		usage = 1022;
	}
	
	public NamedWeapon(DataInputStream stream) throws IOException
	{
		name = stream.readUTF();
		description = stream.readUTF();
		
		slot = stream.readByte();
		altSlot = stream.readByte();
		
		lightRadius = stream.readByte();
		
		usage = stream.readShort();
		
		value = stream.readInt();

    	cost = stream.readShort();
    	weight = stream.readShort();		
		
		spriteCol = stream.readShort();
		spriteRow = stream.readShort();
		
		spriteLayer = stream.readByte();
		spriteVariant = stream.readByte();
			
		// weaponry	   	    	    	    	
		kind = stream.readByte();
		
		// Only kinds 1 and 2 carry the weaponry block, and here extraFlags sits inside it, so
		// other kinds keep flags 0. Kind 2 then adds nine range bytes.
		if (kind == 1 || kind == 2)
		{
			skillId = stream.readByte();

			diceCount = stream.readByte();
			damage = stream.readByte();
			
			penetration = stream.readByte();
			attackClass = stream.readByte(); 
			
			beamType = stream.readByte();
			extraFlags = stream.readByte();		
			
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
		
		// A true flag means one Event follows. It holds a type-2 Effect pointing back at this
		// weapon, then a second Effect whose type byte decides what else is read. A type other
		// than 9, 14 or 15 leaves actions[1] null and reads nothing more.
		if (stream.readBoolean())
		{		
			effects = new Event[1];

			Event event = new Event(new ItemGroup((byte)0), new ConditionList());
					
			Effect[] actions = new Effect[2];
					
			actions[0] = new Effect((byte)2,  new byte[]{4}, new Object[]{this});
		
			byte actionType;
		
			switch (actionType = stream.readByte())			
			{
				case 9:
				// Type 9 reads a short and a byte, and the byte is widened into a Short so both
				// values share one type.
				actions[1] = new Effect(actionType,  new byte[]{1, 11}, new Object[]{new Short(stream.readShort()), new Short(stream.readByte())});				
				break;

				case 15:
				byte count;
			
				// This local list shadows the effects field, which is why the finished event is
				// stored through this.effects.
				ObjectList effects = new ObjectList(count = stream.readByte(), 1);
				
				for (int index = 0; index < count; index++)
					effects.add(new SpriteData(stream));
								
				actions[1] = new Effect(actionType, new byte[]{8, 12}, new Object[]{effects, new Short((short)0)});
				
				break;

				case 14:
				actions[1] = new Effect(actionType, new byte[]{1}, new Object[]{new Short(stream.readShort())});
				
				break;				
			}
			
			event.actions = actions;
			
			this.effects[0] = event;
		}
		
		return;
	}
	
	///////////////////////////////

	public final String getDescription()
	{
		return description;
	}
	
	public final String getName()
	{
		return name;
	}
	
	///////////////////////////////

	public final boolean equals(Object o)
	{		
		// Compares resolved text, so any Weapon whose getName and getDescription give the same
		// strings and whose four sprite fields agree counts as equal.
		if (o instanceof Weapon)
		{
			Weapon w = (Weapon)o;
			
			if (!(name.equals(w.getName())))
				return false;
					
			if (!description.equals(w.getDescription()) || spriteCol != w.spriteCol || spriteRow != w.spriteRow || spriteVariant != w.spriteVariant || spriteLayer != w.spriteLayer)
				return false;
						
			return true;
		}
		
		return false;
	}
}
