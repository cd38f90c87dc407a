package unnamed;

/**
 * Ordered key/value pairs, looked up with equals. add keeps duplicate keys (one holder registers
 * several action groups); put replaces the value of an equal key.
 */
public final class Cache
{
	public final ObjectList keys = new ObjectList();
	private final ObjectList values = new ObjectList();

	/** The value of the first equal key, or null. */
	public final Object get(Object key)
	{
		return values.get(keys.indexOf(key));
	}

	public final Object keyAt(int index)
	{
		return keys.get(index);
	}

	public final Object valueAt(int index)
	{
		return values.get(index);
	}

	public final void put(Object key, Object value)
	{
		int index = keys.indexOf(key);
		if (index < 0) add(key, value);
		else values.elements[index] = value;
	}

	public final void add(Object key, Object value)
	{
		keys.add(key);
		values.add(value);
	}

	/** Removes the first pair with an equal key. */
	public final void remove(Object key)
	{
		int index = keys.indexOf(key);
		if (index < 0) return;
		keys.remove(index);
		values.remove(index);
	}

	public final void clear()
	{
		keys.clear();
		values.clear();
	}
}
