package unnamed;

/** The resources of the adventure. */
public final class DataFiles
{
	/** The resource name of the adventure data file. */
	public static final String mainFile()
	{
		return GameThread.DATA_FILE.toFileName();
	}
}
