/*
 * Keeps the party as four static member slots with shared experience, gold, flags, quest log and
 * spotted units; currentSlot picks the member current returns. setSlots starts a new state for the
 * first three slots. Most queries go through activeSlots, which keeps only members whose status is
 * 0, in slot order.
 */
package unnamed;

public abstract class Party {
	private static CreatureData first = null;
	public static CreatureData second = null;
	private static CreatureData third = null;
	public static CreatureData fourth = null;
	public static int experience = 0;
	public static short flags = 0;
	public static int gold = 0;
	public static Cache questLog = new Cache();
	public static int filledCount = 0;
	public static ObjectList spottedUnits = new ObjectList();
	public static byte currentSlot = 0;
	
	/**
	 * Clears the spotted units and the quest log. filledCount counts only the non-null members
	 * among the three passed, and fourth is left as it is.
	 */
	public static final void setSlots(final CreatureData member1, final CreatureData member2, final CreatureData member3, final int experience, final int gold, final short flags) {
		spottedUnits.clear();
		questLog.clear();
		Party.experience = experience;
		Party.flags = 0;
		Party.gold = gold;
		Party.flags = flags;
		filledCount = 0;
		Party.first = member1;
		if (member1 != null) {
			++filledCount;
		}
		Party.second = member2;
		if (member2 != null) {
			++filledCount;
		}
		Party.third = member3;
		if (member3 != null) {
			++filledCount;
		}
	}
	
	/**
	 * Unlike slot, an index outside 0 to 3 throws here; an empty slot still returns null.
	 */
	public static final CreatureData current() {
		switch (currentSlot) {
		case 0:
			return Party.first;
		case 1:
			return Party.second;
		case 2:
			return Party.third;
		case 3:
			return Party.fourth;
		default:
			throw new RuntimeException(new StringBuffer("Error: ").append(currentSlot).toString());
		}
	}
	
	/**
	 * With GameThread.partyMode 0 every member gets the same position, otherwise only the current
	 * one. Empty slots are passed over, wherever they lie.
	 */
	public static final void setPosition(final int areaX, final int areaY, final int x, final int y) {
		if (GameThread.partyMode == 0) {
			// Walks all four slots, from fourth down to first.
			for (int i = 3; i >= 0; --i) {
				if (slot(i) == null) {
					continue;
				}
				final Position position = slot(i).position;
				position.areaX = (short)areaX;
				position.areaY = (short)areaY;
				position.x = (short)x;
				position.y = (short)y;
			}
		}
		else {
			final Position position = current().position;
			position.areaX = (short)areaX;
			position.areaY = (short)areaY;
			position.x = (short)x;
			position.y = (short)y;
		}
	}
	
	/**
	 * Any other index gives null, so callers' empty-slot null checks also cover bad indexes.
	 */
	public static final CreatureData slot(final int n) {
		switch (n) {
		case 0:
			return Party.first;
		case 1:
			return Party.second;
		case 2:
			return Party.third;
		case 3:
			return Party.fourth;
		default:
			return null;
		}
	}
	
	/**
	 * Highest detection among active members, or 0 when none are active.
	 */
	public static final byte maxDetection() {
		byte max = 0;
		final ObjectList activeSlots = activeSlots();
		for (int i = 0; i < activeSlots.size; ++i) {
			final CreatureData member = (CreatureData)activeSlots.get(i);
			if (member.detection > max) {
				max = member.detection;
			}
		}
		return max;
	}
	
	/**
	 * Counts all four slots, so it can differ from filledCount, which setSlots works out from
	 * three.
	 */
	public static final byte countSlots() {
		byte count = 0;
		if (Party.first != null) {
			count = 1;
		}
		if (Party.second != null) {
			++count;
		}
		if (Party.third != null) {
			++count;
		}
		if (Party.fourth != null) {
			++count;
		}
		return count;
	}
	
	/**
	 * Builds a new list on each call, ordered first to fourth.
	 */
	public static final ObjectList activeSlots() {
		final ObjectList list = new ObjectList(3, 1);
		if (Party.first != null && Party.first.status == 0) {
			list.add(Party.first);
		}
		if (Party.second != null && Party.second.status == 0) {
			list.add(Party.second);
		}
		if (Party.third != null && Party.third.status == 0) {
			list.add(Party.third);
		}
		if (Party.fourth != null && Party.fourth.status == 0) {
			list.add(Party.fourth);
		}
		return list;
	}
	
	/**
	 * True when any of the first three slots holds a member whose status is not 1; fourth is not
	 * consulted.
	 */
	public static final boolean isAlive() {
		return (Party.first != null && Party.first.status != 1) || (Party.second != null && Party.second.status != 1) || (Party.third != null && Party.third.status != 1);
	}
	
	/**
	 * The strict > keeps the earliest slot on ties; returns null when no member is active.
	 */
	public static final CreatureData bestMatch(final byte stat) {
		int best = Integer.MIN_VALUE;
		CreatureData match = null;
		final ObjectList activeSlots = activeSlots();
		for (int i = 0; i < activeSlots.size; ++i) {
			final CreatureData member = (CreatureData)activeSlots.get(i);
			if (member.getStat(stat, true) > best) {
				match = member;
				best = member.getStat(stat, true);
			}
		}
		return match;
	}
	
	public static final int maxLightRadius() {
		// Starting at 1 makes 1 the smallest result, even with no active members.
		byte max = 1;
		final ObjectList activeSlots = activeSlots();
		for (int i = 0; i < activeSlots.size; ++i) {
			final byte radius = ((CreatureData)activeSlots.get(i)).lightRadius;
			if (radius > max) {
				max = radius;
			}
		}
		return max;
	}
}
