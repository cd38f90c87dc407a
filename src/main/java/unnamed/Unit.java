package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Unit extends Combatant
{	
	public byte faction;
	private short nameIndex;
	public byte mode=0;	//0=passive, 1=standing guard, 2=random movement, 3=teleport
	public byte initialMode;	//the mode read from the data
	private Object waypoints=null;	//short[2] if mode is 0, 1, 3, else short[lt][2]
	public Event[] actionGroups=null;
	public Position destination=null;
	/**
	 * Both empty arrays are told apart only by reference, so callers must compare with == and
	 * never by length or contents.
	 */
	private static byte[] emptyPath=new byte[0];
	private static byte[] blockedPath=new byte[0];
	/**
	 * Shared by all units and reused between calls; reallocated only when the map size changes.
	 */
	private static byte[][] costMap=null;
	public byte waypointIndex=0;
	public ObjectList targets=new ObjectList();	//ObjectList of UnitRecords
	
	/**
	 * Sign of the cross product of (p2-p1) and (p3-p1): 1 or -1 for the two sides of the line, 0
	 * when the three points are collinear.
	 */
	private static final int orientation(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int cross;
		return ((cross=(x2-x1)*(y3-y1)-(x3-x1)*(y2-y1))>0)?1:((cross<0)?-1:0);
	}
	/**
	 * True only when each segment's end points get different orientations against the other's
	 * line; fully collinear segments never count as crossing.
	 */
	public static final boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		if (orientation(x1, y1, x2, y2, x3, y3)==orientation(x1, y1, x2, y2, x4, y4))
			return false;
		else if (orientation(x3, y3, x4, y4, x1, y1)==orientation(x3, y3, x4, y4, x2, y2))
			return false;
		else
			return true;
	}
	/**
	 * Euclidean distance rounded down, so all eight neighbours give 1: (0,0)-(1,1) is
	 * floor(1.41)=1, (0,0)-(2,1) is floor(2.24)=2.
	 */
	public static final int distance(int x1, int y1, int x2, int y2)
	{
		return (int)Math.floor(Math.sqrt(Math.abs(x1-x2)*Math.abs(x1-x2)+Math.abs(y1-y2)*Math.abs(y1-y2)));
	}
	/**
	 * False for a neighbouring cell; true when distance plus stealth exceeds perception or, with mapFlags
	 * 1, distance exceeds darkRange. A distance of 0 still goes through the range checks.
	 */
	public static final boolean isHidden(int perception, int stealth, int darkRange, int x1, int y1, int x2, int y2)
	{
		int d;
		if ((d=distance(x1, y1, x2, y2))==1) return false;
		else
		{
			if (d+stealth>perception) return true;
			else if (MapView.level.mapFlags==1&&d>darkRange) return true;
			else return false;
		}
	}
	public static final boolean inSight(int x1, int y1, int x2, int y2)
	{
		// Cells at most one apart on each axis, diagonals and the same cell included, always count
		// as clear.
		if ((Math.abs(x1-x2)>1)||(Math.abs(y1-y2)>1))
		{
			// cell centres in pixels, pulled one pixel towards each other
			int
				px1=(x1<<5)+16, py1=(y1<<5)+16,
				px2=(x2<<5)+16, py2=(y2<<5)+16;
			// Cells are 32 pixels wide: cell 3 has its centre at 3*32+16=112.
			if (px1<px2)
			{
				px1++;
				px2--;
			}
			else if (px1>px2)
			{
				px1--;
				px2++;
			}
			if (py1<py2)
			{
				py1++;
				py2--;
			}
			else if (py1>py2)
			{
				py1--;
				py2++;
			}
			ObjectList nearWalls=new ObjectList();
			// pixel bounds of the cells spanned by the two end points
			int
				left=Math.min(x1, x2)<<5, top=Math.min(y1, y2)<<5,
				right=(Math.max(x1, x2)+1)<<5, bottom=(Math.max(y1, y2)+1)<<5;
			ObjectList
				walls=MapView.level.wallSegments;
			// A wall (pixel x1,y1,x2,y2) is kept when one x end is at or past the left bound and
			// one at or before the right, likewise for y. With x1=2, x2=5 the bounds are 64 and
			// 192. A wall spanning the box passes; only walls wholly to one side are dropped.
			for (int l=walls.size-1; l>=0; l--)
			{
				short[] wall;
				if (
					((((wall=(short[])walls.get(l))[0] >= left)||(wall[2] >= left))
						&&((wall[0] <= right)||(wall[2] <= right)))
					&&(((wall[1] >= top)||(wall[3] >= top))
						&&((wall[1] <= bottom)||(wall[3] <= bottom))))
						nearWalls.add(wall);
			}
			for (int n=nearWalls.size-1; n>=0; n--)
			{
				short[] wall;
				if (segmentsCross(px1, py1, px2, py2, (wall=(short[])nearWalls.get(n))[0], wall[1], wall[2], wall[3])) return false;
			}
		}
		return true;
	}
	/**
	 * Closest destination to pos by rounded-up distance, skipping units in exclude; ties keep the
	 * earlier target, and null comes back when targets is empty or all are excluded.
	 */
	public final UnitRecord nextTarget(Position pos, ObjectList exclude)
	{
		UnitRecord nearest=null;
		int min=Integer.MAX_VALUE;
		UnitRecord record;
		for (short q=0; q<targets.size; q++)
			if (Math.ceil(Math.sqrt(Math.abs((record=(UnitRecord)targets.get(q)).position.x-pos.x)*Math.abs(record.position.x-pos.x)+Math.abs(record.position.y-pos.y)*Math.abs(record.position.y-pos.y))) < min
					&&exclude.indexOf(record.unit)==-1)
				{
					min=(int)Math.ceil(Math.sqrt(Math.abs(record.position.x-pos.x)*Math.abs(record.position.x-pos.x)+Math.abs(record.position.y-pos.y)*Math.abs(record.position.y-pos.y)));
					nearest=record;
				}
		return nearest;
	}
	/**
	 * Checks only the neighbours that lie inside the array; the cell itself is skipped.
	 */
	public static final boolean hasNeighbor(byte[][] grid, int x, int y, byte val)
	{
		byte b, c;
		for (b=0; b<3; b++)
			for (c=0; c<3; c++)
				if ((b!=1||c!=1) && (x-b+1 >= 0) && (x-b+1 < grid.length) && (y-c+1 >= 0) && (y-c+1 < grid[0].length)
					&& grid[x-b+1][y-c+1]==val)
					return true;
		return false;
	}
	/**
	 * False when no route exists; true when the unit moved, when no neighbour is steppable, or
	 * when the cell type sends no event.
	 */
	public static final boolean moveTowards(final Unit unit, final short thisX, final short thisY, final short targetX, final short targetY, MessageSink tellOut)
	{
		final byte side=unit.faction;
		// A target at most one cell away is stepped to directly unless it is type 0; farther
		// targets go through the cost map.
		final byte[] move=((Math.abs(thisX-targetX)<=1)&&(Math.abs(thisY-targetY)<=1))?
			MapView.level.getCellType(targetX, targetY)==0 ?
				emptyPath : new byte[] {(byte)(targetX-thisX), (byte)(targetY-thisY)} :
			moveByIntegerMapping(thisX, thisY, targetX, targetY, side);
		if (move==emptyPath) return false;
		else if (move==blockedPath) return true;
		else if (move!=null)
		{
			TileMap map=MapView.level;
			ChangeEvent moveEv;
			int destX, destY;
			if (map.getCellType(destX=thisX+move[0], destY=thisY+move[1])==1)
			{
				// Keys and values pair by position, so both arrays keep the same length and order:
				// new x, new y, direction, unit index, old x, old y, waypoint index.
				moveEv=new ChangeEvent
					((byte)5,
						new byte[]
						{
							11, 12, 0, 2, 3, 4, 13
						}, new Object[]
						{
							new Short((short)(thisX+move[0])), new Short((short)(thisY+move[1])),
							new Short(GameCanvas.offsetToDirection(move[0], move[1])),
							new Short(MapLoader.npcs.indexOf(unit)),
							new Short(thisX), new Short(thisY), new Short(unit.waypointIndex)
						});
			}
			else if (map.getCellType(destX, destY)==3)
			{
				// Uses the element of the first part on the cell whose element has a usable state.
				Inventory element=null;
				ObjectList parts=new ObjectList(4, 1);
				map.collectTilesAt(destX, destY, parts);
				for (int a=0; a<parts.size && element==null; a++)
				{
					Part part=(Part)parts.get(a);
					if (part.element.hasUsableState())
						element=part.element;
				}
				moveEv=new ChangeEvent
					((byte)2,
						new byte[]
						{
							9, 6
						}, new Object[]
						{
							element, new Short(element.openState)
						});
			}
			else moveEv=null;
			if (tellOut!=null&&moveEv!=null) tellOut.post(moveEv);
			return true;
		}
		else return false;
	}
	// Fills costMap outward from the target and picks the neighbouring cell of the mover with the lowest cost.
	// Cost map values: -1 blocked, 0 not yet reached, >0 cost from the target.
	private static final byte[] moveByIntegerMapping(final short thisX, final short thisY, final short targetX, final short targetY, final byte side)
	{
		TileMap map=MapView.level;
		if (costMap==null || costMap.length!=map.width || costMap[0].length!=map.height)
			costMap=new byte[map.width][map.height];
		for (short x=0; x<costMap.length; x++)
			for (short y=0; y<costMap[x].length; y++)
			{
				if (map.getCellType(x, y)==0)
					costMap[x][y]=-1;
				else
				{
					if (x!=targetX || y!=targetY)
					{
						// The mover's own cell is blocked so the flood never costs it and it is
						// never picked as its own step.
						if (x==thisX && y==thisY)
						{
							costMap[x][y]=-1;
							continue;
						}
						// Units of another side block; creatures block only side 1; own-side units
						// and other objects leave the cell open.
						if (map.getObjectAt(x, y)!=null)
						{
							Combatant occupant;
							if ((occupant=map.getObjectAt(x, y)) instanceof Unit)
							{
								if (((Unit)occupant).faction!=side)
									costMap[x][y]=-1;
								else
									costMap[x][y]=0;
							}
							else if (occupant instanceof CreatureData && side==1)
								costMap[x][y]=-1;
							else
								costMap[x][y]=0;
							continue;
						}
					}
					// The target stays 0 even when occupied; 0 is the seed value for step 1.
					costMap[x][y]=0;
				}
			}
		byte step=1;
		int reached=0;	//0=not yet, 1=reached over a longer route, 2=done
		int countdown;
		// Each costed cell raises countdown to the delay it needs. A plain cell allows one empty
		// ring after it; a type 2 cell set at step s holds s+5 and seeds only at step s+6, which
		// countdown 6 leaves room for.
		for (countdown=0; reached!=2 && countdown>=0; countdown--)
		{
			int
				minX=targetX-step, maxX=targetX+step,
				minY=targetY-step, maxY=targetY+step;
			if (minX<0) minX=0;
			if (maxX>map.width-1) maxX=map.width-1;
			if (minY<0) minY=0;
			if (maxY>map.height-1) maxY=map.height-1;
			for (int x=minX; x<=maxX; x++)
				for (int y=minY; y<=maxY; y++)
					if ((x!=targetX || y!=targetY) && costMap[x][y]==0 && hasNeighbor(costMap, x, y, (byte)(step-1)))
					{
						if (map.getCellType(x, y)==3)
						{
							costMap[x][y]=(byte)(step+1);
							countdown=Math.max(countdown, 2);
						}
						else if (map.getCellType(x, y)==2)
						{
							costMap[x][y]=(byte)(step+5);
							countdown=Math.max(countdown, 6);
						}
						else
						{
							costMap[x][y]=step;
							countdown=Math.max(countdown, 1);
						}
						// After each costed cell the mover's neighbours are checked: none
						// unreached means done, and a cheapest cost no more than step cannot be
						// beaten by later rings.
						boolean enclosed=true;
						byte nearest=-1;
						int nx=thisX-1;
						for (int i=0; i<3; i++)
						{
							int ny=thisY-1;
							for (int k=0; k<3; k++)
							{
								if (nx>=0 && nx<costMap.length && ny>=0 && ny<costMap[0].length && (i!=1 || k!=1))
								{
									byte cost;
									if ((cost=costMap[nx][ny])==0) enclosed=false;
									if (cost>0 && (cost<nearest || nearest==-1)) nearest=cost;
								}
								ny++;
							}
							nx++;
						}
						if (enclosed) reached=2;
						if (nearest>0)
						{
							// A cheapest neighbour above step came through a penalised cell, so a
							// cheaper route may still arrive.
							if (nearest<=step) reached=2;
							else reached=1;
						}
					}
			step++;
		}
		// The flood ran out without reaching any neighbour of the mover.
		if (countdown<0 && reached==0) return emptyPath;
		int best=Integer.MAX_VALUE;
		ObjectList steps=new ObjectList();
		for (byte b=0; b<3; b++)
			for (byte c=0; c<3; c++)
				if ((b!=1||c!=1) && thisX-b+1 >= 0 && thisX-b+1 < costMap.length && thisY-c+1 >= 0
					&& thisY-c+1 < costMap[0].length && costMap[thisX-b+1][thisY-c+1] > 0
					&& costMap[thisX-b+1][thisY-c+1] <= best)
				{
					if (costMap[thisX-b+1][thisY-c+1] < best)
					{
						steps.clear();
						best=costMap[thisX-b+1][thisY-c+1];
					}
					steps.add(new short[]{(short)(thisX-b+1), (short)(thisY-c+1)});
				}
		short stepX=-1, stepY=-1;
		boolean straight=false;
		// Only types 1 and 3 are steppable among the tied cells; an orthogonal one wins at once,
		// otherwise the last steppable diagonal is kept.
		for (short s=0; s<steps.size && !straight; s++)
		{
			short[] cell=(short[])steps.get(s);
			byte type;
			if ((type=MapView.level.getCellType(cell[0], cell[1]))==1 || type==3)
			{
				stepX=cell[0];
				stepY=cell[1];
				if (Math.abs(stepX-thisX)+Math.abs(stepY-thisY)==1) straight=true;
			}
		}
		// Mover at (4,4) stepping to (5,3) returns {1,-1}.
		return stepX==-1 ? blockedPath : new byte[]{(byte)(stepX-thisX), (byte)(stepY-thisY)};
	}
	/**
	 * pos goes to moveTowards as the mover's cell and getWaypoint() as the target; when they match
	 * the unit acts by mode.
	 */
	public final void wander(Position pos, MessageSink tellOut)
	{	
		if (pos.x==getWaypoint()[0]&&pos.y==getWaypoint()[1])
			switch (mode)
			{
				case 0:	//passive
				case 1:	//guard
					byte dir;
					// A roll of 3 or less turns the unit one facing step, wrapping 7 to 0.
					if ((dir=GameThread.rollDice(1, 20))<=3)
					{
						if ((dir=(byte)(facing+1)) > 7) dir=0;
						tellOut.post(new ChangeEvent
							((byte)15,
								new byte[]{0, 2},
								new Object[]
								{
									new Short(dir),
									new Short(MapLoader.npcs.indexOf(this))
								}));
					}
					spendAction((byte)11);
					break;
				case 2:	//random
					byte randomDir;
					// Below 9 turns, 9 to 11 moves to the next waypoint, higher stands.
					if ((randomDir=GameThread.rollDice(1, 20))<9)
					{
						if ((randomDir=(byte)(facing+1)) > 7) randomDir=0;
						tellOut.post(new ChangeEvent
							((byte)15,
								new byte[]{0, 2},
								new Object[]
								{
									new Short(randomDir),
									new Short(MapLoader.npcs.indexOf(this))
								}));
					}
					else if (randomDir<12)
					{	
						// waypointIndex advances before getWaypoint() is read, so the move aims at the new
						// waypoint; it wraps to 0 after the last one.
						if (++waypointIndex>=((short[][])waypoints).length) waypointIndex=0;
						moveTowards(this, pos.x, pos.y, getWaypoint()[0], getWaypoint()[1], tellOut);
						spendAction((byte)1);
						break;
					}
					spendAction((byte)11);
					break;
				case 3:	//teleport
					if (GameThread.rollDice(1, 2)==2)	//50% chance of teleporting next to home
					{
						short[] goal=null;
						int drawn=0;	// one bit for each of the eight cells drawn so far
						// Draws cells around home until one is not type 0; when all eight are, the unit
						// stays where it is.
						while (true)
						{
							if (goal!=null && MapView.level.getCellType(goal[0], goal[1])!=0)
							{
								setWaypoint(goal[0], goal[1]);
								tellOut.post(new ChangeEvent
									((byte)13,
										new byte[]{11, 12, 2},
										new Object[]
										{
											new Short(goal[0]),
											new Short(goal[1]),
											new Short(MapLoader.npcs.indexOf(this))
										}));
								// Returning here leaves the action unchanged.
								return;
							}
							if (drawn==0xFF) break;
							short hx=getWaypoint()[0], hy=getWaypoint()[1];
							byte cell=(byte)(GameThread.rollDice(1, 8)-1);
							drawn|=1<<cell;
							switch (cell)
							{
								case 0:
									goal=new short[]{hx, (short)(hy-1)};
									break;
								case 1:
									goal=new short[]{(short)(hx+1), (short)(hy-1)};
									break;
								case 2:
									goal=new short[]{(short)(hx+1), hy};
									break;
								case 3:
									goal=new short[]{(short)(hx+1), (short)(hy+1)};
									break;
								case 4:
									goal=new short[]{hx, (short)(hy+1)};
									break;
								case 5:
									goal=new short[]{(short)(hx-1), (short)(hy+1)};
									break;
								case 6:
									goal=new short[]{(short)(hx-1), hy};
									break;
								case 7:
									goal=new short[]{(short)(hx-1), (short)(hy-1)};
									break;
								default:
									goal=new short[]{hx, hy};
									break;
							}
						}
					}
					spendAction((byte)11);
					break;
			}
		else if (moveTowards(this, pos.x, pos.y, getWaypoint()[0], getWaypoint()[1], tellOut))
			spendAction((byte)1);
		else
			spendAction((byte)11);
	}
	/**
	 * Mode 2 returns the waypoint at waypointIndex; modes outside 0 to 3 give null.
	 */
	public final short[] getWaypoint()
	{
		return (mode==0||mode==1||mode==3) ? (short[])waypoints :
			mode==2 ? ((short[][])waypoints)[waypointIndex] :
			null;
	}
	/**
	 * In mode 2 only waypoint 0 is replaced, not the one at waypointIndex.
	 */
	public final void setWaypoint(int x, int y)
	{
		if (mode==0||mode==1||mode==3) this.waypoints = new short[]{(short)x, (short)y};
		else if (mode==2)
		{
			((short[][])waypoints)[0]=new short[] {(short)x, (short)y};
		}
	}
	public final String getName()
	{
		return GameStrings.getString(nameIndex);
	}
	/**
	 * Stream order: name index short, side byte, mode byte, then for mode 2 a byte count of x,y
	 * short pairs, else one pair, then a short count of action group indexes.
	 */
	public Unit(DataInputStream in, ObjectList items, Cache cache)
		throws IOException
	{
		super(in, items, (byte)27);
		nameIndex=in.readShort();
		faction=in.readByte();
		mode=in.readByte();
		initialMode=mode;
		if (mode==2)
		{
			// The count is a signed byte, so at most 127 waypoints.
			short[][] points=new short[in.readByte()][];
			for (int r=0; r<points.length; r++)
				points[r] = new short[]{in.readShort(), in.readShort()};
			waypoints=points;
		}
		else
			waypoints=new short[]{in.readShort(), in.readShort()};
		int groupCount=in.readShort();
		short groupIndex;
		for (int q=0; q<groupCount; q++)
		{
			groupIndex=in.readShort();
			cache.add(this, new Short(groupIndex));
		}
	}
	/**
	 * Smallest Chebyshev distance from any path destination to target, or -1 for no paths;
	 * differences are narrowed to byte, so results hold only up to 127.
	 */
	public static final byte nearestDistance(ObjectList paths, Position target)
	{
		byte min=-1;
		for (short a=0; a<paths.size; a++)
		{
			byte dist=(byte)Math.max
				((byte)Math.abs(((UnitRecord)paths.get(a)).position.x-target.x),
				(byte)Math.abs(((UnitRecord)paths.get(a)).position.y-target.y)
				);

				if (dist<min ||min==-1) min=dist;
		}
		return min;
	}
	/** Sets the behaviour mode, as setMode(initialMode) restores the one read from the data. */
	public final void setMode(byte state)
	{
		mode=state;
	}
}
