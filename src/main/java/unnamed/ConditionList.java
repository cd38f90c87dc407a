/*
 * Reads a count-prefixed list of condition clauses from a stream and tests them together against
 * party and world state. allConditionsMet checks the clauses in order and returns false at the
 * first one whose result, after optional negation, is false, so an empty list passes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConditionList
{
	private ConditionClause[] conditions=new ConditionClause[0];
	protected ConditionList()
	{
	}
	public ConditionList(DataInputStream in, ObjectList elements, ObjectList items, ObjectList npcs, RecordFactory factory)
		throws IOException
	{
		// readShort is signed, so a stored count above 32767 comes back negative and the array
		// allocation throws.
		conditions=new ConditionClause[in.readShort()];
		for (short i=0; i<conditions.length; i++)
			conditions[i]=new ConditionClause(in, elements, items, npcs);
	}
	public final boolean allConditionsMet()
	{
		for (int a=0; a<conditions.length; a++)
		{
			boolean met=false;
			ConditionClause clause=conditions[a];
			switch (clause.kind)
			{
				case 0: //possess
					if (clause.container!=null)
					{
						// Matching is by reference; a non-Inventory container leaves the clause
						// false.
						if (clause.container instanceof Inventory)
						{
							Inventory held=(Inventory)clause.container;
							for (short r=0; r<held.itemCount(); r++)
								if (held.itemAt(r)==clause.item) met=true;
						}
					}
					else	//container is null
					{
						// Counts references to item in each slot's equipment and items,
						// stopping between slots once flag is reached; flag 0 or less holds at
						// once.
						int count=0;
						for (int s=0; s<Party.countSlots() && count<clause.flag; s++)
						{
							Combatant member=Party.slot(s);
							Weapon item=clause.item;
							for (int ts=0; ts<member.equipment.length; ts++)
								if (member.equipment[ts]==item) count++;
							ObjectList carried=member.items;
							for (int ts=0; ts<carried.size; ts++)
								if (member.items.get(ts)==item) count++;
						}
						if (count >= clause.flag) met=true;
					}
					break;
				case 1: //inventory
					Inventory element=clause.target;
					// A comparison code outside 0 to 5 leaves met false, so the clause fails
					// unless negated.
					switch (clause.value)
					{
						case 0: // ==
							met= element.state==clause.flag;
							break;
						case 1: // >=
							met= element.state>=clause.flag;
							break;
						case 2: // >
							met= element.state>clause.flag;
							break;
						case 3: // <=
							met= element.state<=clause.flag;
							break;
						case 4: // <
							met= element.state<clause.flag;
							break;
						case 5: // !=
							met= element.state!=clause.flag;
							break;
					}
					break;
				case 2: // status
					Unit npc=clause.npc;
							met= npc.status==clause.value;
					break;
				case 3: // access
					for (int s=0; s<Party.countSlots(); s++)
					{
						CreatureData member=Party.slot(s);
						// Met when any slot's classFlag ANDed with param is positive; a param of 0
						// never matches.
						if ((member.classFlag & clause.param) > 0) met=true;
					}
					break;
				case 4: // gold
					met=Party.gold >= clause.param;
					break;
				default:
					// An unknown kind aborts the whole check instead of counting as an unmet
					// clause.
					throw new RuntimeException("Could not interpret condition-type "+clause.kind);
			}
			// Negation flips the test: a negated clause with met true ends the check, as does a
			// plain clause with met false.
			if ((clause.negated) ? met : !met) return false;
		}
		return true;
	}
}
