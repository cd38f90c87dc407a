package unnamed;

public final class UnitRecord
{
	public Combatant unit;
	public Version version;
	
	public UnitRecord(Combatant unit, Version version)
	{
		this.unit = unit;
		this.version = version;
	}
	
	public final boolean equals(Object o)
	{
		if (o instanceof UnitRecord)
		{
			UnitRecord another = (UnitRecord)o;
		
			// Requires the same unit instance, by identity, and an equal version.
			return (unit == another.unit && version.equals(another.version));
		}
		
		return false;
	}
}
