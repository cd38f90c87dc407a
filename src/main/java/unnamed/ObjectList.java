package unnamed;

/**
 * The growable list of the game (CLDC has no ArrayList). Callers read and write the storage
 * directly: elements holds the entries at 0..size-1.
 */
public class ObjectList
{
	public Object[] elements;
	public short size;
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
		++size;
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

	/** The first entry that o equals (o.equals(entry), as Vector compares), or -1. */
	public final short indexOf(Object o)
	{
		for (short i = 0; i < size; i++)
		{
			if (o == null ? elements[i] == null : o.equals(elements[i])) return i;
		}
		return -1;
	}

	public final void remove(int index)
	{
		System.arraycopy(elements, index + 1, elements, index, size - index - 1);
		elements[--size] = null;
	}

	public final boolean remove(Object o)
	{
		int index = indexOf(o);
		if (index < 0) return false;
		remove(index);
		return true;
	}

	public final void clear()
	{
		for (int i = 0; i < size; i++) elements[i] = null;
		size = 0;
	}
}
