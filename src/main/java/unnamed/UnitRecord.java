package unnamed;

public final class UnitRecord
{
	public Combatant unit;
	public Position position;
	
	public UnitRecord(Combatant unit, Position position)
	{
		this.unit = unit;
		this.position = position;
	}
	
	public final boolean equals(Object o)
	{
		if (o instanceof UnitRecord)
		{
			UnitRecord another = (UnitRecord)o;
		
			// Requires the same unit instance, by identity, and an equal position.
			return (unit == another.unit && position.equals(another.position));
		}
		
		return false;
	}
	
	public final int hashCode()
	{
		// Equal records hold the same unit.
		return unit.hashCode();
	}
}
