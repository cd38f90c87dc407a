package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConditionList
{
	private ConditionClause[] conditions=new ConditionClause[0];
	/**
	 * An empty list, for which allConditionsMet returns true.
	 */
	protected ConditionList()
	{
	}
	public ConditionList(DataInputStream vt, ObjectList halt, ObjectList jump, ObjectList leave, RecordFactory schema)
		throws IOException
	{
		conditions=new ConditionClause[vt.readShort()];
		for (short tH=0; tH<conditions.length; tH++)
			conditions[tH]=new ConditionClause(vt, halt, jump, leave);
	}
	/**
	 * Every clause must hold, negated ones must fail; the first failing clause returns false.
	 */
	public final boolean allConditionsMet()
	{
		for (int a=0; a<conditions.length; a++)
		{
			boolean v=false;
			ConditionClause codeRes=conditions[a];
			switch (codeRes.kind)
			{
				case 0: //possess
					if (codeRes.argument!=null)
					{
						// Matching is by reference; a non-Inventory argument leaves the clause
						// false.
						if (codeRes.argument instanceof Inventory)
						{
							Inventory held=(Inventory)codeRes.argument;
							for (short r=0; r<held.itemCount(); r++)
								if (held.itemAt(r)==codeRes.qualifier) v=true;
						}
					}
					else	//argument is null
					{
						// Counts references to qualifier in each slot's equipment and items,
						// stopping between slots once flag is reached; flag 0 or less holds at
						// once.
						int b=0;
						for (int s=0; s<Party.countSlots() && b<codeRes.flag; s++)
						{
							Combatant c=Party.slot(s);
							Weapon target=codeRes.qualifier;
							for (int ts=0; ts<c.equipment.length; ts++)
								if (c.equipment[ts]==target) b++;
							ObjectList carried=c.items;
							for (int ts=0; ts<carried.size; ts++)
								if (c.items.elementAt(ts)==target) b++;
						}
						if (b >= codeRes.flag) v=true;
					}
					break;
				case 1: //inventory
					Inventory inv=codeRes.target;
					// An unknown operator code leaves the clause false.
					switch (codeRes.value)
					{
						case 0: // ==
							v= inv.columns==codeRes.flag;
							break;
						case 1: // >=
							v= inv.columns>=codeRes.flag;
							break;
						case 2: // >
							v= inv.columns>codeRes.flag;
							break;
						case 3: // <=
							v= inv.columns<=codeRes.flag;
							break;
						case 4: // <
							v= inv.columns<codeRes.flag;
							break;
						case 5: // !=
							v= inv.columns!=codeRes.flag;
							break;
					}
					break;
				case 2: // status
					Unit after=codeRes.condition;
							v= after.status==codeRes.value;
					break;
				case 3: // access
					for (int andit=0; andit<Party.countSlots(); andit++)
					{
						CreatureData sel=Party.slot(andit);
						if ((sel.accessFlags & codeRes.param) > 0) v=true;
					}
					break;
				case 4: // party-mode
					v=Party.gold >= codeRes.param;
					break;
				default:
					// Unknown kinds throw instead of passing.
					throw new RuntimeException("Could not interpret condition-type "+codeRes.kind);
			}
			if ((codeRes.negated) ? v : !v) return false;
		}
		return true;
	}
}
