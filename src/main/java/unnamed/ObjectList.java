package unnamed;

/**
 * The growable list of the game (CLDC has no ArrayList). Callers read and write the storage
 * directly: elements holds the entries at 0..size-1, and count is always equal to size.
 */
public class ObjectList
{
	public Object[] elements;
	public short size, count;
	private int increment;

	public ObjectList()
	{
		this(10, 10);
	}

	public ObjectList(int capacity, int increment)
	{
		elements = new Object[Math.max(capacity, 0)];
		this.increment = Math.max(increment, 1);
	}

	public final void add(Object o)
	{
		if (size == elements.length)
		{
			Object[] grown = new Object[size + Math.max(increment, size)];
			System.arraycopy(elements, 0, grown, 0, size);
			elements = grown;
		}
		elements[size] = o;
		count = ++size;
	}

	public final void addElement(Object o)
	{
		add(o);
	}

	public final void addAll(ObjectList other)
	{
		for (int i = 0; i < other.size; i++) add(other.elements[i]);
	}

	/** Out of range gives null, so an index of -1 read from a save stands for no entry. */
	public final Object get(int index)
	{
		return index >= 0 && index < size ? elements[index] : null;
	}

	public final Object elementAt(int index)
	{
		return get(index);
	}

	/** The first entry that o equals (o.equals(entry), as Vector compares), or -1. */
	public final short indexOf(Object o)
	{
		for (short i = 0; i < size; i++)
		{
			if (o == null ? elements[i] == null : o.equals(elements[i])) return i;
		}
		return -1;
	}

	public final short keyOf(Object o)
	{
		return indexOf(o);
	}

	public final void remove(int index)
	{
		System.arraycopy(elements, index + 1, elements, index, size - index - 1);
		elements[--size] = null;
		count = size;
	}

	public final void removeAt(int index)
	{
		remove(index);
	}

	public final boolean remove(Object o)
	{
		int index = indexOf(o);
		if (index < 0) return false;
		remove(index);
		return true;
	}

	public final boolean removeElement(Object o)
	{
		return remove(o);
	}

	public final void clear()
	{
		for (int i = 0; i < size; i++) elements[i] = null;
		count = size = 0;
	}

	public final void removeAllElements()
	{
		clear();
	}
}
