package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Version
{
	public short major, minor, build, revision;
	
	public Version(Version another)
	{
		this(another.major, another.minor, another.build, another.revision);
	}
	
	public Version(int major, int minor, int build, int revision)
	{
		this.major = (short)major;
		this.minor = (short)minor;
		this.build = (short)build;
		this.revision = (short)revision;
	}
	
	public Version(DataInputStream stream) throws IOException
	{
		// Java evaluates arguments left to right, so the shorts are read as major, minor, build,
		// revision.
		this(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
	}
	
	/**
	 * Only major and minor are shown; build and revision are left out.
	 */
	public final String format()
	{
		return major + "." + minor;
	}
	
	public final void set(int major, int minor, int build, int revision)
	{
		this.major = (short)major;
		this.minor = (short)minor;
		this.build = (short)build;
		this.revision = (short)revision;
	}
	
	public final boolean equals(Object o)
	{
		// Any argument that is not a Version throws ClassCastException instead of returning false.
		Version other = (Version)o;
	
		return (major == other.major && minor == other.minor && build == other.build && revision == other.revision);
	}
}
