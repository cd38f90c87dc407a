/*
 * Reads a grid map from a binary stream and keeps it as parallel [x][y] arrays: four tile layers,
 * one occupant per cell and lazily created item lists. The stream gives the header, the events,
 * the cells row by row, and then a check string. After loading, the constructor builds
 * axis-aligned wall lines in pixel space through the centres of 32px cells that hold a
 * non-transparent part. The query methods read these grids. The static applyEvents replays a list
 * of change events onto the map, units, party and quest log, and keeps wallSegments in step when
 * an element changes state. It applies the last movement of the party only after all other events.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap {
    /**
     * Read as shorts from the stream; every grid below is sized width by height and indexed
     * [x][y].
     */
    public short width, height;
    /**
     * Four layers per cell: part kind 0 goes to groundTiles, kind 1 to decorTiles, and kind 2
     * fills itemTiles first and then overlayTiles.
     */
    public Part[][] groundTiles;
    public Part[][] decorTiles;
    public Part[][] itemTiles;
    public Part[][] overlayTiles;
    /**
     * At most one occupant per cell; applyEvents and the loader move occupants only through
     * setObjectAt.
     */
    public Combatant[][] objects;
    /**
     * Per-cell item lists, created on the first add; applyEvents sets a cell back to null once its
     * list empties, so null means no items.
     */
    private ObjectList[][] items;
    /**
     * Stays null when the stream announces zero events, so callers must check for null before
     * reading it.
     */
    public Event[] events;
    /**
     * Each entry is a short[4] {x1, y1, x2, y2} in pixels, either horizontal or vertical; the
     * constructor stores the smaller coordinate first, and applyEvents edits entries in place.
     */
    public ObjectList wallSegments = new ObjectList();
    public byte mapFlags = 0;

    /**
     * Reads in a fixed order: width, height, flags, event count, events, then for each row y every
     * cell x, then the check string. Part IDs are looked up in MapLoader.elementParts, unit
     * indexes in npcList and item IDs in itemList, so those must be filled before this runs.
     */
    public TileMap(DataInputStream in, ObjectList itemList, ObjectList npcList, RecordFactory factory) throws IOException {
        this.width = in.readShort();
        this.height = in.readShort();
        this.mapFlags = in.readByte();

        byte numTriggers = in.readByte();
        if (numTriggers != 0) {
            this.events = new Event[numTriggers];
            for (int i = 0; i < numTriggers; i++) {
                this.events[i] = RecordFactory.readEvent(in, MapLoader.elements, itemList, npcList, factory);
            }
        } else {
            this.events = null;
        }
        this.groundTiles = new Part[this.width][this.height];
        this.decorTiles = new Part[this.width][this.height];
        this.itemTiles = new Part[this.width][this.height];
        this.overlayTiles = new Part[this.width][this.height];
        this.items = new ObjectList[this.width][this.height];
        this.objects = new Combatant[this.width][this.height];

        // Cells are stored row-major, so y is the outer loop; swapping the loops would read every
        // cell into the wrong place.
        for (short y = 0; y < this.height; y++) {
            for (short x = 0; x < this.width; x++) {
                // bits 0-2: part count, bits 3-6: item count, bit 7: a unit stands here
                byte flags = in.readByte();
                // Example: flags 0x9A gives partCount 0x9A & 0x07 = 2, itemCount (0x18 >> 3) = 3
                // and unitFlag 1. Masking the sign-extended byte with 0x80 still yields 1 for the
                // top bit.
                byte partCount = (byte)(flags & 0x07);
                byte itemCount = (byte)((flags & 0x78) >> 3);
                byte unitFlag = (byte)((flags & 0x80) >> 7);
                
                // Ground and decor parts overwrite earlier ones of the same kind. A third kind-2
                // part on one cell throws. A part of any other kind is read but not placed,
                // because the switch has no default.
                for (byte j = 0; j < partCount; j++) {
                    short id = in.readShort();
                    Part part = (Part)MapLoader.elementParts.get(id);
                    switch (part.element.kind) {
                        case 0:
                            this.groundTiles[x][y] = part;
                            continue;
                        case 1:
                            this.decorTiles[x][y] = part;
                            continue;
                        case 2:
                            if (this.itemTiles[x][y] == null) {
                                this.itemTiles[x][y] = part;
                            } else if (this.overlayTiles[x][y] == null) {
                                this.overlayTiles[x][y] = part;
                            } else {
                                throw new RuntimeException(new StringBuffer().append("Could not add additional on field ").append(x).append("/").append(y).append(", because there is no free room!").toString());
                            }
                            continue;
                    }
                }
                
                if (unitFlag > 0) {
                    // The unit index is a single signed byte into npcList; the unit's position
                    // gets this cell, with both area fields set to -1.
                    Combatant entity = (Unit)npcList.get(in.readByte());
                    setObjectAt(x, y, entity);
                    entity.position.set(-1, -1, x, y);
                } else {
                    // The cell is cleared explicitly so a reused map slot never keeps an old
                    // occupant.
                    setObjectAt(x, y, null);
                }

                for (short k = 0; k < itemCount; k++) {
                    addItemAt(x, y, (Weapon)itemList.get(in.readShort()));
                }
            }
        }
        // The check string follows the last cell; a mismatch means the cell data was read with the
        // wrong length, and loading fails instead of keeping a shifted map.
        String checkString = in.readUTF();
        if (!checkString.equals("***MAP_CONTENT***")) {
            throw new RuntimeException("Check code is not as expected. It should be ***MAP_CONTENT***");
        }

        // collect wall lines through the centres (32px cells) of blocked fields
        ObjectList segments = new ObjectList(20, 10);
        // Centre of the last column in pixels: (width - 1) * 32 + 16, for example 304 for width
        // 10; shift binds looser than minus, so the subtraction comes first.
        short centreX = (short)((this.width - 1 << 5) + 16);
        for (int x = this.width - 1; x >= 0; x--) {
            short centreY = (short)((this.height - 1 << 5) + 16);
            for (int y = this.height - 1; y >= 0; y--) {
                // A cell is blocked when any of its parts is not transparent. Each blocked cell
                // adds half-segments from its centre towards each blocked neighbour, and
                // addWallSegment joins these half-segments into longer lines. A blocked cell with
                // no blocked neighbour adds nothing.
                if (inBounds(x, y) && !isOpenAt(x, y)) {
                    // Example in one row: cells 0 and 1 are blocked, with centres 16 and 48. Cell
                    // 1 is visited first and adds 32..48. Cell 0 then adds 16..32, and
                    // addWallSegment joins it into 16..48.
                    boolean rightBlocked = (inBounds(x + 1, y) && !isOpenAt(x + 1, y));
                    boolean leftBlocked = (inBounds(x - 1, y) && !isOpenAt(x - 1, y));
                    if (leftBlocked) {
                        if (rightBlocked) {
                            addWallSegment(segments, (short)(centreX - 16), centreY, (short)(centreX + 16), centreY);
                        } else {
                            addWallSegment(segments, (short)(centreX - 16), centreY, centreX, centreY);
                        }
                    } else if (rightBlocked) {
                        addWallSegment(segments, centreX, centreY, (short)(centreX + 16), centreY);
                    }
                    
                    // Same rule vertically: half-segments towards the blocked cells above and
                    // below, 16px each from the centre.
                    boolean downBlocked = (inBounds(x, y + 1) && !isOpenAt(x, y + 1));
                    boolean upBlocked = (inBounds(x, y - 1) && !isOpenAt(x, y - 1));
                    if (upBlocked) {
                        if (downBlocked) {
                            addWallSegment(segments, centreX, (short)(centreY - 16), centreX, (short)(centreY + 16));
                        } else {
                            addWallSegment(segments, centreX, (short)(centreY - 16), centreX, centreY);
                        }
                    } else if (downBlocked) {
                        addWallSegment(segments, centreX, centreY, centreX, (short)(centreY + 16));
                    }
                }
                // Kept in step with y so the centre always matches the current cell without a
                // multiplication.
                centreY -= 32;
            }
            centreX -= 32;
        }
        // Rebuilds the list with each segment's coordinates ordered min first. Because segments
        // are axis-aligned, sorting x and y separately keeps the same line.
        this.wallSegments = new ObjectList();
        for (short i = 0; i < segments.size; i++) {
            short[] ordered = new short[4];
            short[] segment = (short[])segments.get(i);
            ordered[0] = (short)Math.min(segment[0], segment[2]);
            ordered[2] = (short)Math.max(segment[0], segment[2]);
            ordered[1] = (short)Math.min(segment[1], segment[3]);
            ordered[3] = (short)Math.max(segment[1], segment[3]);
            this.wallSegments.add(ordered);
        }
    }

    /**
     * Clears the caller's list first, so one list can be reused across cells. Out-of-range cells
     * leave it empty. Parts are added in layer order: ground, decor, item, overlay.
     */
    public final void collectTilesAt(int x, int y, ObjectList out) {
        out.clear();
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return;
        }
        if (this.groundTiles[x][y] != null) {
            out.add(this.groundTiles[x][y]);
        }
        if (this.decorTiles[x][y] != null) {
            out.add(this.decorTiles[x][y]);
        }
        if (this.itemTiles[x][y] != null) {
            out.add(this.itemTiles[x][y]);
        }
        if (this.overlayTiles[x][y] != null) {
            out.add(this.overlayTiles[x][y]);
        }
    }

    /**
     * Out-of-range cells are ignored. The list is created on first use with small initial sizes,
     * because most cells hold one item or none.
     */
    private void addItemAt(int x, int y, Weapon item) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return;
        }
        if (this.items[x][y] == null) {
            this.items[x][y] = new ObjectList(1, 1);
        }
        this.items[x][y].add(item);
    }

    /**
     * Out-of-range and itemless cells both count 0.
     */
    public final int itemCountAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return 0;
        }
        return (this.items[x][y] == null) ? 0 : this.items[x][y].size;
    }

    /**
     * Returns the map's own list when one exists, so changes to it change the map; otherwise a
     * fresh empty list that the map does not keep.
     */
    public final ObjectList getItemsAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return new ObjectList(0, 1);
        }
        return (this.items[x][y] == null) ? new ObjectList(0, 1) : this.items[x][y];
    }

    /**
     * Goes through the layers in order. A part with status 0 returns 0 at once and wins over
     * everything else. A part with status 3 makes the result 3. An occupant then turns any
     * non-zero result into 2. Example: ground with status 3 and decor with status 0 gives 0, while
     * ground with status 3 plus a unit gives 2. An empty cell gives 1, and a cell outside the map
     * gives 0.
     */
    public final byte getCellType(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return 0;
        }
        byte type = 1;
        if (this.groundTiles[x][y] != null) {
            if (this.groundTiles[x][y].getStatus() == 3) {
                type = 3;
            } else if (this.groundTiles[x][y].getStatus() == 0) {
                return 0;
            }
        }
        if (this.decorTiles[x][y] != null) {
            if (this.decorTiles[x][y].getStatus() == 3) {
                type = 3;
            } else if (this.decorTiles[x][y].getStatus() == 0) {
                return 0;
            }
        }
        if (this.itemTiles[x][y] != null) {
            if (this.itemTiles[x][y].getStatus() == 3) {
                type = 3;
            } else if (this.itemTiles[x][y].getStatus() == 0) {
                return 0;
            }
        }
        if (this.overlayTiles[x][y] != null) {
            if (this.overlayTiles[x][y].getStatus() == 3) {
                type = 3;
            } else if (this.overlayTiles[x][y].getStatus() == 0) {
                return 0;
            }
        }
        if (this.objects[x][y] != null) {
            return 2;
        }
        return type;
    }

    /**
     * Open only if every present part is transparent, so an empty cell is open. Outside the map
     * counts as not open, but the wall builder checks inBounds first, so map edges get no segments
     * towards the outside.
     */
    private boolean isOpenAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return false;
        }
        boolean open = true;
        if (this.groundTiles[x][y] != null) {
            open = this.groundTiles[x][y].isTransparent();
        }
        if (this.decorTiles[x][y] != null) {
            open = (open && this.decorTiles[x][y].isTransparent());
        }
        if (this.itemTiles[x][y] != null) {
            open = (open && this.itemTiles[x][y].isTransparent());
        }
        if (this.overlayTiles[x][y] != null) {
            open = (open && this.overlayTiles[x][y].isTransparent());
        }
        return open;
    }

    /**
     * Scans every cell from the last row and last column backwards and returns the first match as
     * a new {x, y}, or null if the object is not on the map.
     */
    public final short[] findObjectPosition(Combatant object) {
        for (short y = (short)(this.height - 1); y >= 0; y--) {
            for (short x = (short)(this.width - 1); x >= 0; x--) {
                if (this.objects[x][y] == object) {
                    return new short[] { x, y };
                }
            }
        }
        return null;
    }

    public final Combatant getObjectAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return null;
        }
        return this.objects[x][y];
    }

    /**
     * Out-of-range writes are ignored, and null clears the cell.
     */
    public final void setObjectAt(int x, int y, Combatant object) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return;
        }
        this.objects[x][y] = object;
    }

    /**
     * Unlike the other queries, this does no range check, so x and y must already be inside the
     * map. True if any part's layerOf for its element's current state is 1.
     */
    public final boolean isCovered(int x, int y) {
        if (this.groundTiles[x][y] != null) {
            Part on = this.groundTiles[x][y];
            if (on.layerOf(on.element.state) == 1) {
                return true;
            }
        }
        if (this.decorTiles[x][y] != null) {
            Part on = this.decorTiles[x][y];
            if (on.layerOf(on.element.state) == 1) {
                return true;
            }
        }
        if (this.itemTiles[x][y] != null) {
            Part on = this.itemTiles[x][y];
            if (on.layerOf(on.element.state) == 1) {
                return true;
            }
        }
        if (this.overlayTiles[x][y] != null) {
            Part on = this.overlayTiles[x][y];
            if (on.layerOf(on.element.state) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists only Unit occupants whose status is not 1, which applyEvents sets when a unit dies. A
     * team of -1 takes every faction. Each result pairs the unit with a new Position built from
     * the given area and its cell, in descending y, then descending x order.
     */
    public final ObjectList collectEntities(int areaX, int areaY, int team) {
        ObjectList output = new ObjectList();
        for (int y = this.height - 1; y >= 0; y--) {
            for (int x = this.width - 1; x >= 0; x--) {
                Combatant entity;
                if ((entity = this.objects[x][y]) != null && entity instanceof Unit && entity.status != 1 && (team == -1 || ((Unit)entity).faction == team)) {
                    output.add(new UnitRecord(entity, new Position(areaX, areaY, x, y)));
                }
            }
        }
        return output;
    }

    /**
     * Replays the events in list order. With clientOnly set, most changes to unit fields,
     * inventories and element states are skipped. Map moves, map item changes, messages, sounds,
     * effect removal and the death check still run. Only the last type-1 event is kept and applied
     * after the loop.
     */
    public static final void applyEvents(MessageSink list, TileMap map, boolean clientOnly) throws Exception {
        ChangeEvent lastMovement = null;
        for (short i = 0; i < list.size; i++) {
            ChangeEvent currentCommand;
            switch ((currentCommand = (ChangeEvent)list.get(i)).type)  {
                case 1:
                    lastMovement = currentCommand;
                    break;
                case 5:
                    // Moves the occupant of the cell in fields 3 and 4 to the cell in fields 11
                    // and 12; a unit must stand on the source cell. Field 0 sets its facing and
                    // frame: 1 to 3 give frame 36, 0 gives 37, 4 gives 38, and 5 to 7 give 39.
                    short cellX = currentCommand.getShort((byte)3);
                    short cellY = currentCommand.getShort((byte)4);
                    Combatant entity = map.getObjectAt(cellX, cellY);
                    entity.facing = (byte)currentCommand.getShort((byte)0);

                    switch (currentCommand.getShort((byte)0)) {
                        case 1:
                        case 2:
                        case 3:
                            entity.frame = 36;
                            break;
                        case 0:
                            entity.frame = 37;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            entity.frame = 39;
                            break;
                        case 4:
                            entity.frame = 38;
                            break;
                    }
                    // The old cell is cleared before the new one is set, so a move onto the same
                    // cell still leaves the unit in place.
                    map.setObjectAt(cellX, cellY, null);
                    
                    map.setObjectAt(currentCommand.getShort((byte)11), currentCommand.getShort((byte)12), entity);

                    entity.position.x = currentCommand.getShort((byte)11);
                    entity.position.y = currentCommand.getShort((byte)12);

                    ((Unit)MapLoader.npcs.get(currentCommand.getShort((byte)2))).waypointIndex = (byte)currentCommand.getShort((byte)13);
                    break;
                case 13:
                    if (!clientOnly) {
                        // Only the waypoint of the unit indexed by field 2 changes; the map is not
                        // touched.
                        cellX = currentCommand.getShort((byte)11);
                        cellY = currentCommand.getShort((byte)12);
                        ((Unit)MapLoader.npcs.get(currentCommand.getShort((byte)2))).setWaypoint(cellX, cellY);
                    }
                    break;
                case 3:
                    // Field 9 picks the holder. For an Inventory, the item is removed from it;
                    // otherwise it is removed from the map cell in fields 11 and 12.
                    Object host = currentCommand.getObject((byte)9);
                    Weapon item = (Weapon)MapLoader.items.get(currentCommand.getShort((byte)1));
                    if (host != null && host instanceof Inventory)  {
                        if (!clientOnly) {
                            ((Inventory)host).removeItem(item);
                        }
                    } else {
                        cellX = currentCommand.getShort((byte)11);
                        cellY = currentCommand.getShort((byte)12);
                        if (cellX >= 0 && cellY >= 0 && cellX < map.width && cellY < map.height && map.items[cellX][cellY] != null) {
                            map.items[cellX][cellY].remove(item);
                            // An emptied list is dropped, so the null-means-empty rule for items
                            // holds and addItemAt will create a new list later.
                            if (map.items[cellX][cellY].size == 0) {
                                map.items[cellX][cellY] = null;
                            }
                        }
                    }
                    break;
                case 4:
                    // Mirror of type 3: the item from field 1 goes into the Inventory in field 9,
                    // or onto the map cell through addItemAt, which ignores cells outside the map.
                    host = currentCommand.getObject((byte)9);
                    item = (Weapon)MapLoader.items.get(currentCommand.getShort((byte)1));
                    if (host != null && host instanceof Inventory) {
                        if (!clientOnly) {
                            ((Inventory)host).addItem(item);
                        }
                    } else {
                        cellX = currentCommand.getShort((byte)11);
                        cellY = currentCommand.getShort((byte)12);
                        map.addItemAt(cellX, cellY, item);
                    }
                    break;
                case 15:
                    if (!clientOnly) {
                        ((Unit)MapLoader.npcs.get(currentCommand.getShort((byte)2))).facing = (byte)currentCommand.getShort((byte)0);
                    }
                    break;
                case 9:
                    // The string in field 22 is used both as the sound to play and as the
                    // quest-log key.
                    MapView.playSound(GameStrings.getString(currentCommand.getShort((byte)22)));
                    // The title of a quest that is done leaves the quest log.
                    Party.questLog.remove(GameStrings.getString(currentCommand.getShort((byte)22)));
                    break;
                case 18:
                    if (!clientOnly) {
                        ((Unit)MapLoader.npcs.get(currentCommand.getShort((byte)2))).faction = (byte)currentCommand.getShort((byte)27);
                    }
                    break;
                case 6:
                    // Type 6 is a hit: field 5 is subtracted from the hp of the unit in field 2.
                    // The death check below runs even when clientOnly skips the subtraction.
                    Unit target = (Unit)MapLoader.npcs.get(currentCommand.getShort((byte)2));
                    if (!clientOnly) {
                        target.setHp((short)(target.hp - currentCommand.getShort((byte)5)));
                    }
                    // A replayed unit dies at its last recorded hit, after the moves before it, and
                    // drops again what it kept.
                    boolean lastHit = true;
                    // Example: for events [hit on unit 4, move, hit on unit 4], the first hit sees
                    // a later hit on the same unit and gets lastHit false, so the unit can only
                    // die at the second hit.
                    for (int k = i + 1; k < list.size; k++) {
                        lastHit &= ((ChangeEvent)list.get(k)).type != 6 || ((ChangeEvent)list.get(k)).getShort((byte)2) != currentCommand.getShort((byte)2);
                    }
                    // Death also needs the unit to be on the map, so a unit already removed is not
                    // dropped twice.
                    if (target.hp <= 0 && lastHit && map.findObjectPosition(target) != null) {
                        // the dead entity drops its items, equipment and weapon onto its field
                        short[] targetPosition = map.findObjectPosition(target);
                        // Drops land in a fixed order on the unit's cell: carried items, then the
                        // equipment slots in SLOT_INDEXES order, then the weapon.
                        ObjectList toDrop = target.items;
                        for (short j = 0; j < toDrop.size; j++) {
                            map.addItemAt(targetPosition[0], targetPosition[1], (Weapon)toDrop.get(j));
                        }
                        for (int j = 0; j < Combatant.SLOT_INDEXES.length; j++) {
                            if (target.equipment[Combatant.SLOT_INDEXES[j]] != null) {
                                map.addItemAt(targetPosition[0], targetPosition[1], target.equipment[Combatant.SLOT_INDEXES[j]]);
                            }
                        }
                        map.addItemAt(targetPosition[0], targetPosition[1], target.weapon);
                        target.status = 1;
                        map.setObjectAt(targetPosition[0], targetPosition[1], null);
                    }
                    break;
                case 17:
                    Unit affected;
                    (affected = (Unit)MapLoader.npcs.get(currentCommand.getShort((byte)2))).effects.remove(new SpriteData((byte)currentCommand.getShort((byte)19), (byte)currentCommand.getShort((byte)17), -1, -1));
                    affected.recalcStats();
                    break;
                case 2:
                    if (!clientOnly) {
                        Inventory element;
                        (element = (Inventory)currentCommand.getObject((byte)9)).state = (byte)currentCommand.getShort((byte)6);
                        // update the wall lines for every field showing a tile of this element
                        ObjectList positions = map.findTilePositions(element);
                        for (int j = 0; j < positions.size; j++) {
                            short[] cell = (short[])positions.get(j);
                            // Same centre formula as the constructor: cell 3 has centre 3 * 32 +
                            // 16 = 112.
                            int centreX = (cell[0] << 5) + 16;
                            int centreY = (cell[1] << 5) + 16;
                            if (map.isOpenAt(cell[0], cell[1])) {
                                for (int l = 0; l < map.wallSegments.size; l++) {
                                    short[] wallSegment;
                                    if ((wallSegment = (short[])map.wallSegments.get(l))[1] == wallSegment[3] && wallSegment[1] == centreY && ((wallSegment[0] < centreX && wallSegment[2] > centreX) || (wallSegment[2] < centreX && wallSegment[0] > centreX))) {
                                        short maxX = (short)Math.max(wallSegment[0], wallSegment[2]);
                                        wallSegment[0] = (short)Math.min(wallSegment[0], wallSegment[2]);
                                        wallSegment[2] = (short)(centreX - 32);
                                        short[] insertion = new short[4];
                                        insertion[3] = (insertion[1] = wallSegment[1]);
                                        insertion[0] = (short)(centreX + 32);
                                        insertion[2] = maxX;
                                        // The far piece is appended while the loop is still
                                        // running. It does not reach this centre, so later passes
                                        // over it leave it unchanged.
                                        map.wallSegments.add(insertion);
                                    } else if (wallSegment[1] == wallSegment[3] && wallSegment[1] == centreY && (wallSegment[0] == centreX || wallSegment[2] == centreX)) {
                                        int minX = Math.min(wallSegment[0], wallSegment[2]);
                                        int maxX = Math.max(wallSegment[0], wallSegment[2]);
                                        if (minX == centreX) {
                                            wallSegment[0] = (short)(centreX + 32);
                                            wallSegment[2] = (short)maxX;
                                        } else {
                                            wallSegment[0] = (short)minX;
                                            wallSegment[2] = (short)(centreX - 32);
                                        }
                                    }
                                    
                                    // Same split and trim for vertical lines in the cell's column,
                                    // checked separately, so one cell can cut one horizontal and
                                    // one vertical line.
                                    if (wallSegment[0] == wallSegment[2] && wallSegment[0] == centreX && ((wallSegment[1] < centreY && wallSegment[3] > centreY) || (wallSegment[3] < centreY && wallSegment[1] > centreY))) {
                                        short maxY = (short)Math.max(wallSegment[1], wallSegment[3]);
                                        wallSegment[1] = (short)Math.min(wallSegment[1], wallSegment[3]);
                                        wallSegment[3] = (short)(centreY - 32);
                                        short[] insertion = new short[4];
                                        insertion[2] = (insertion[0] = wallSegment[0]);
                                        insertion[1] = (short)(centreY + 32);
                                        insertion[3] = maxY;
                                        map.wallSegments.add(insertion);
                                    }
                                    else if (wallSegment[0] == wallSegment[2] && wallSegment[0] == centreX && (wallSegment[1] == centreY || wallSegment[3] == centreY)) {
                                        int minY = Math.min(wallSegment[1], wallSegment[3]);
                                        int maxY = Math.max(wallSegment[1], wallSegment[3]);
                                        if (minY == centreY) {
                                            wallSegment[1] = (short)(centreY + 32);
                                            wallSegment[3] = (short)maxY;
                                        } else {
                                            wallSegment[1] = (short)minY;
                                            wallSegment[3] = (short)(centreY - 32);
                                        }
                                    }
                                }
                                continue;
                            }
                            // A closed cell looks for lines that end one cell away on each side;
                            // the search stops once all four are found.
                            short[] leftFence = null;
                            short[] rightFence = null;
                            short[] upperFence = null;
                            short[] lowerFence = null;
                            for (int l = 0; l < map.wallSegments.size && (leftFence == null || rightFence == null || upperFence == null || lowerFence == null); l++) {
                                short[] wallSegment;
                                if ((wallSegment = (short[])map.wallSegments.get(l))[1] == wallSegment[3] && wallSegment[1] == centreY) {
                                    if (Math.max(wallSegment[0], wallSegment[2]) == centreX - 32) {
                                        leftFence = wallSegment;
                                    } else if (Math.min(wallSegment[0], wallSegment[2]) == centreX + 32) {
                                        rightFence = wallSegment;
                                    }
                                } else if (wallSegment[0] == wallSegment[2] && wallSegment[0] == centreX) {
                                    if (Math.max(wallSegment[1], wallSegment[3]) == centreY - 32) {
                                        upperFence = wallSegment;
                                    } else if (Math.min(wallSegment[1], wallSegment[3]) == centreY + 32) {
                                        lowerFence = wallSegment;
                                    }
                                }
                            }
                            if (leftFence != null && rightFence != null) {
                                leftFence[0] = (short)Math.min(leftFence[0], leftFence[2]);
                                leftFence[2] = (short)Math.max(rightFence[0], rightFence[2]);
                                map.wallSegments.remove(rightFence);
                            } else if (leftFence != null) {
                                leftFence[0] = (short)Math.min(leftFence[0], leftFence[2]);
                                leftFence[2] = (short)(leftFence[2] + 32);
                            } else if (rightFence != null) {
                                rightFence[2] = (short)Math.max(rightFence[0], rightFence[2]);
                                rightFence[0] = (short)(rightFence[0] - 32);
                            }
                            
                            // Same merging and extending for the vertical lines above and below
                            // the cell.
                            if (upperFence != null && lowerFence != null) {
                                upperFence[1] = (short)Math.min(upperFence[1], upperFence[3]);
                                upperFence[3] = (short)Math.max(lowerFence[1], lowerFence[3]);
                                map.wallSegments.remove(lowerFence);
                            } else if (upperFence != null) {
                                upperFence[1] = (short)Math.min(upperFence[1], upperFence[3]);
                                upperFence[3] = (short)(upperFence[3] + 32);
                            } else if (lowerFence != null) {
                                lowerFence[3] = (short)Math.max(lowerFence[1], lowerFence[3]);
                                lowerFence[1] = (short)(lowerFence[1] - 32);
                            }
                        }
                    }
                    break;
                case 16:
                    if (!clientOnly) {
                        ((Unit)MapLoader.npcs.get(currentCommand.getShort((byte)2))).addEffect(new SpriteData((byte)currentCommand.getShort((byte)19), currentCommand.getShort((byte)17), currentCommand.getShort((byte)20), currentCommand.getShort((byte)18)));
                    }
                    break;
                case 8:
                    MapView.showMessage(GameStrings.getString(currentCommand.getShort((byte)21)), GameStrings.getString(currentCommand.getShort((byte)22)));
                    // The message is also a quest: its title and text stand in the quest log.
                    Party.questLog.put(GameStrings.getString(currentCommand.getShort((byte)22)), GameStrings.getString(currentCommand.getShort((byte)21)));
                    break;
                case 11:
                    if (!clientOnly) {
                        ((Unit)MapLoader.npcs.get(currentCommand.getShort((byte)2))).destination = new Position(Party.current().position.areaX, Party.current().position.areaY, currentCommand.getShort((byte)11), currentCommand.getShort((byte)12));
                    }
                    break;
            }
        }
        // The party moves from its current cell to the cell in fields 11 and 12 of the last
        // movement. Field 24 gives the new area y, and the area x is kept.
        if (lastMovement != null) {
            short startX = Party.current().position.x;
            short startY = Party.current().position.y;
            short targetX = lastMovement.getShort((byte)11);
            short targetY = lastMovement.getShort((byte)12);
            short targetAreaY = lastMovement.getShort((byte)24);
            // The start cell is cleared only if the party really stands there, so another occupant
            // on it is not erased.
            if (map.getObjectAt(startX, startY) == Party.current()) {
                map.setObjectAt(startX, startY, null);
            }
            Position startPosition = Party.current().position;
            Combatant entity;
            // an actor standing on the target field swaps onto the start field
            if ((entity = map.getObjectAt(targetX, targetY)) != null && entity instanceof CreatureData && map.inBounds(startX, startY)) {
                map.setObjectAt(startX, startY, entity);
                entity.position.x = startX;
                entity.position.y = startY;
            }
            Party.setPosition(startPosition.areaX, targetAreaY, targetX, targetY);
            // Party.setPosition runs even when the target is outside the map, but the grid is
            // written only for a cell inside it.
            if (map.inBounds(targetX, targetY)) {
                map.setObjectAt(targetX, targetY, Party.current());
            }
            Party.current().facing = (byte)lastMovement.getShort((byte)0);
        }
    }

    /**
     * The same range test that the other accessors repeat inline.
     */
    public final boolean inBounds(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return false;
        }
        return true;
    }

    /**
     * Scans column by column and adds a cell once for each of its layers that shows the element,
     * so a cell with two such parts is listed twice.
     */
    public final ObjectList findTilePositions(Inventory element) {
        ObjectList output = new ObjectList();
        ObjectList parts = new ObjectList(4, 1);
        for (short x = 0; x < this.width; x++) {
            for (short y = 0; y < this.height; y++) {
                parts.clear();
                collectTilesAt(x, y, parts);
                for (int i = parts.size - 1; i >= 0; i--) {
                    Part part = (Part)parts.get(i);
                    if (part.element == element) {
                        output.add(new short[] { x, y });
                    }
                }
            }
        }
        return output;
    }

    // extends a collinear segment sharing an endpoint, otherwise adds a new segment
    private static final void addWallSegment(ObjectList segments, short x1, short y1, short x2, short y2) {
        short i = (short)(segments.size - 1);
        boolean added = false;
        for (; i >= 0 && !added; i--) {
            short[] segment;
            short sx = (segment = (short[])segments.get(i))[0];
            short sy = segment[1];
            short ex = segment[2];
            short ey = segment[3];
            if ((sx == x1 && sy == y1 && ex == x2 && ey == y2) || (sx == x2 && sy == y2 && ex == x1 && ey == y1) ||
                    ((sx != ex || x1 != x2 || sx != x1) && (sy != ey || y1 != y2 || sy != y1))) {
                continue;
            }
            // Example: an existing 32..48 with a new 16..32 fails the two end checks and meets the
            // start check sx == x2, so the start becomes 16 and the segment becomes 16..48.
            if (ex == x1 && ey == y1) {
                segment[2] = x2;
                segment[3] = y2;
                added = true;
                continue;
            }
            if (ex == x2 && ey == y2) {
                segment[2] = x1;
                segment[3] = y1;
                added = true;
                continue;
            }
            if (sx == x1 && sy == y1) {
                segment[0] = x2;
                segment[1] = y2;
                added = true;
                continue;
            }
            if (sx == x2 && sy == y2) {
                segment[0] = x1;
                segment[1] = y1;
                added = true;
            }
        }
        // With no join found, the piece becomes a new segment in the order it was given; the
        // constructor orders it later.
        if (!added) {
            segments.add(new short[] { x1, y1, x2, y2 });
        }
    }
}
