package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Position
{
	public short areaX, areaY, x, y;
	
	public Position(Position another)
	{
		this(another.areaX, another.areaY, another.x, another.y);
	}
	
	public Position(int areaX, int areaY, int x, int y)
	{
		this.areaX = (short)areaX;
		this.areaY = (short)areaY;
		this.x = (short)x;
		this.y = (short)y;
	}
	
	public Position(DataInputStream stream) throws IOException
	{
		// Java evaluates arguments left to right, so the shorts are read as areaX, areaY, x,
		// y.
		this(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
	}
	
	/**
	 * Only areaX and areaY are shown; x and y are left out.
	 */
	public final String mapKey()
	{
		return areaX + "." + areaY;
	}
	
	public final void set(int areaX, int areaY, int x, int y)
	{
		this.areaX = (short)areaX;
		this.areaY = (short)areaY;
		this.x = (short)x;
		this.y = (short)y;
	}
	
	public final boolean equals(Object o)
	{
		// Any argument that is not a Position throws ClassCastException instead of returning false.
		Position other = (Position)o;
	
		return (areaX == other.areaX && areaY == other.areaY && x == other.x && y == other.y);
	}
}
