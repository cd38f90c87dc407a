package unnamed;

/** The list of ChangeEvents that an action posts, for the map, the view and the save to apply. */
public class MessageSink extends ObjectList
{
	public final void post(ChangeEvent event)
	{
		add(event);
	}

	/** The index of the first event of the type, or -1. */
	public final int indexOfType(byte type)
	{
		for (int i = 0; i < size; i++)
		{
			if (((ChangeEvent)elements[i]).type == type) return i;
		}
		return -1;
	}
}
