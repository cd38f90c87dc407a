package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap {
    public short width, height;
    public Part[][] groundTiles;
    public Part[][] decorTiles;
    public Part[][] itemTiles;
    public Part[][] overlayTiles;
    public Combatant[][] objects;
    private ObjectList[][] edges;
    public Event[] tileSets;
    public ObjectList wallSegments = new ObjectList();
    public byte mapFlags = 0;

    public TileMap(DataInputStream in, ObjectList lootList, ObjectList entityList, RecordFactory filter) throws IOException {
        this.width = in.readShort();
        this.height = in.readShort();
        this.mapFlags = in.readByte();

        byte numTriggers = in.readByte();
        if (numTriggers != 0) {
            this.tileSets = new Event[numTriggers];
            for (int i = 0; i < numTriggers; i++) {
                this.tileSets[i] = RecordFactory.readTrigger(in, MapLoader.unitList, lootList, entityList, filter);
            }
        } else {
            this.tileSets = null;
        }
        this.groundTiles = new Part[this.width][this.height];
        this.decorTiles = new Part[this.width][this.height];
        this.itemTiles = new Part[this.width][this.height];
        this.overlayTiles = new Part[this.width][this.height];
        this.edges = new ObjectList[this.width][this.height];
        this.objects = new Combatant[this.width][this.height];

        for (short y = 0; y < this.height; y++) {
            for (short x = 0; x < this.width; x++) {
                // bits 0-2: tile count, bits 3-6: edge count, bit 7: an entity stands here
                byte flags = in.readByte();
                byte tileNum = (byte)(flags & 0x07);
                byte edgeNum = (byte)((flags & 0x78) >> 3);
                byte pawnFlag = (byte)((flags & 0x80) >> 7);
                
                for (byte j = 0; j < tileNum; j++) {
                    short id = in.readShort();
                    Part tile = (Part)MapLoader.elementParts.get(id);
                    switch (tile.board.kind) {
                        case 0:
                            this.groundTiles[x][y] = tile;
                            continue;
                        case 1:
                            this.decorTiles[x][y] = tile;
                            continue;
                        case 2:
                            if (this.itemTiles[x][y] == null) {
                                this.itemTiles[x][y] = tile;
                            } else if (this.overlayTiles[x][y] == null) {
                                this.overlayTiles[x][y] = tile;
                            } else {
                                throw new RuntimeException(new StringBuffer().append("Could not add additional on field ").append(x).append("/").append(y).append(", because there is no free room!").toString());
                            }
                            continue;
                    }
                }
                
                if (pawnFlag > 0) {
                    Combatant entity = (Unit)entityList.get(in.readByte());
                    setObjectAt(x, y, entity);
                    entity.position.set(-1, -1, x, y);
                } else {
                    setObjectAt(x, y, null);
                }

                for (short k = 0; k < edgeNum; k++) {
                    addEdgeAt(x, y, (Weapon)lootList.get(in.readShort()));
                }
            }
        }
        String checkString = in.readUTF();
        if (!checkString.equals("***MAP_CONTENT***")) {
            throw new RuntimeException("Check code is not as expected. It should be ***MAP_CONTENT***");
        }

        // collect wall lines through the centres (32px cells) of blocked fields
        ObjectList building = new ObjectList(20, 10);
        short texX = (short)((this.width - 1 << 5) + 16);
        for (int x = this.width - 1; x >= 0; x--) {
            short texY = (short)((this.height - 1 << 5) + 16);
            for (int y = this.height - 1; y >= 0; y--) {
                if (inBounds(x, y) && !isOpenAt(x, y)) {
                    boolean rightOpen = (inBounds(x + 1, y) && !isOpenAt(x + 1, y));
                    boolean leftOpen = (inBounds(x - 1, y) && !isOpenAt(x - 1, y));
                    if (leftOpen) {
                        if (rightOpen) {
                            addWallSegment(building, (short)(texX - 16), texY, (short)(texX + 16), texY);
                        } else {
                            addWallSegment(building, (short)(texX - 16), texY, texX, texY);
                        }
                    } else if (rightOpen) {
                        addWallSegment(building, texX, texY, (short)(texX + 16), texY);
                    }
                    
                    boolean downOpen = (inBounds(x, y + 1) && !isOpenAt(x, y + 1));
                    boolean upOpen = (inBounds(x, y - 1) && !isOpenAt(x, y - 1));
                    if (upOpen) {
                        if (downOpen) {
                            addWallSegment(building, texX, (short)(texY - 16), texX, (short)(texY + 16));
                        } else {
                            addWallSegment(building, texX, (short)(texY - 16), texX, texY);
                        }
                    } else if (downOpen) {
                        addWallSegment(building, texX, texY, texX, (short)(texY + 16));
                    }
                }
                texY -= 32;
            }
            texX -= 32;
        }
        this.wallSegments = new ObjectList();
        for (short i = 0; i < building.count; i++) {
            short[] ns = new short[4];
            short[] built = (short[])building.get(i);
            ns[0] = (short)Math.min(built[0], built[2]);
            ns[2] = (short)Math.max(built[0], built[2]);
            ns[1] = (short)Math.min(built[1], built[3]);
            ns[3] = (short)Math.max(built[1], built[3]);
            this.wallSegments.add(ns);
        }
    }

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

    private void addEdgeAt(int x, int y, Weapon edge) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return;
        }
        if (this.edges[x][y] == null) {
            this.edges[x][y] = new ObjectList(1, 1);
        }
        this.edges[x][y].add(edge);
    }

    public final int edgeCountAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return 0;
        }
        return (this.edges[x][y] == null) ? 0 : this.edges[x][y].count;
    }

    public final ObjectList getEdgesAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return new ObjectList(0, 1);
        }
        return (this.edges[x][y] == null) ? new ObjectList(0, 1) : this.edges[x][y];
    }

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

    private boolean isOpenAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return false;
        }
        boolean open = true;
        if (this.groundTiles[x][y] != null) {
            open = this.groundTiles[x][y].isSolved();
        }
        if (this.decorTiles[x][y] != null) {
            open = (open && this.decorTiles[x][y].isSolved());
        }
        if (this.itemTiles[x][y] != null) {
            open = (open && this.itemTiles[x][y].isSolved());
        }
        if (this.overlayTiles[x][y] != null) {
            open = (open && this.overlayTiles[x][y].isSolved());
        }
        return open;
    }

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

    public final void setObjectAt(int x, int y, Combatant object) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return;
        }
        this.objects[x][y] = object;
    }

    public final boolean isCovered(int x, int y) {
        if (this.groundTiles[x][y] != null) {
            Part on = this.groundTiles[x][y];
            if (on.getMasked(on.board.columns) == 1) {
                return true;
            }
        }
        if (this.decorTiles[x][y] != null) {
            Part on = this.decorTiles[x][y];
            if (on.getMasked(on.board.columns) == 1) {
                return true;
            }
        }
        if (this.itemTiles[x][y] != null) {
            Part on = this.itemTiles[x][y];
            if (on.getMasked(on.board.columns) == 1) {
                return true;
            }
        }
        if (this.overlayTiles[x][y] != null) {
            Part on = this.overlayTiles[x][y];
            if (on.getMasked(on.board.columns) == 1) {
                return true;
            }
        }
        return false;
    }

    public final ObjectList collectEntities(int startX, int startY, int team) {
        ObjectList output = new ObjectList();
        for (int y = this.height - 1; y >= 0; y--) {
            for (int x = this.width - 1; x >= 0; x--) {
                Combatant entity;
                if ((entity = this.objects[x][y]) != null && entity instanceof Unit && ((Unit)entity).status != 1 && (team == -1 || ((Unit)entity).faction == team)) {
                    output.add(new UnitRecord(entity, new Position(startX, startY, x, y)));
                }
            }
        }
        return output;
    }

    public static final void applyEvents(MessageSink list, TileMap map, boolean clientOnly) throws Exception {
        ChangeEvent lastMovement = null;
        for (short i = 0; i < list.count; i++) {
            ChangeEvent currentCommand;
            switch ((currentCommand = (ChangeEvent)list.get(i)).type)  {
                case 1:
                    lastMovement = currentCommand;
                    break;
                case 5:
                    short spawnX = currentCommand.getShort((byte)3);
                    short spawnY = currentCommand.getShort((byte)4);
                    Combatant entity = map.getObjectAt(spawnX, spawnY);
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
                    map.setObjectAt(spawnX, spawnY, null);
                    
                    map.setObjectAt(currentCommand.getShort((byte)11), currentCommand.getShort((byte)12), entity);

                    entity.position.x = currentCommand.getShort((byte)11);
                    entity.position.y = currentCommand.getShort((byte)12);

                    ((Unit)MapLoader.roadList.get(currentCommand.getShort((byte)2))).imagePos = (byte)currentCommand.getShort((byte)13);
                    break;
                case 13:
                    if (!clientOnly) {
                        spawnX = currentCommand.getShort((byte)11);
                        spawnY = currentCommand.getShort((byte)12);
                        Unit affectedEntity = (Unit)MapLoader.roadList.get(currentCommand.getShort((byte)2));
                        affectedEntity.setPosition(spawnX, spawnY);
                    }
                    break;
                case 3:
                    Object host = currentCommand.getObject((byte)9);
                    Weapon edge = (Weapon)MapLoader.terrainList.get(currentCommand.getShort((byte)1));
                    if (host != null && host instanceof Inventory)  {
                        if (!clientOnly) {
                            ((Inventory)host).removeItem(edge);
                        }
                    } else {
                        spawnX = currentCommand.getShort((byte)11);
                        spawnY = currentCommand.getShort((byte)12);
                        if (spawnX >= 0 && spawnY >= 0 && spawnX < map.width && spawnY < map.height && map.edges[spawnX][spawnY] != null) {
                            map.edges[spawnX][spawnY].remove(edge);
                            if (map.edges[spawnX][spawnY].count == 0) {
                                map.edges[spawnX][spawnY] = null;
                            }
                        }
                    }
                    break;
                case 4:
                    host = currentCommand.getObject((byte)9);
                    edge = (Weapon)MapLoader.terrainList.get(currentCommand.getShort((byte)1));
                    if (host != null && host instanceof Inventory) {
                        if (!clientOnly) {
                            ((Inventory)host).addItem(edge);
                        }
                    } else {
                        spawnX = currentCommand.getShort((byte)11);
                        spawnY = currentCommand.getShort((byte)12);
                        map.addEdgeAt(spawnX, spawnY, edge);
                    }
                    break;
                case 15:
                    if (!clientOnly) {
                        Unit entity2 = (Unit)MapLoader.roadList.get(currentCommand.getShort((byte)2));
                        entity2.facing = (byte)currentCommand.getShort((byte)0);
                    }
                    break;
                case 9:
                    MapView.playSound(GameStrings.getString(currentCommand.getShort((byte)22)));
                    // The title of a quest that is done leaves the quest log.
                    Party.stateCache.remove(GameStrings.getString(currentCommand.getShort((byte)22)));
                    break;
                case 18:
                    if (!clientOnly) {
                        Unit entity3 = (Unit)MapLoader.roadList.get(currentCommand.getShort((byte)2));
                        entity3.faction = (byte)currentCommand.getShort((byte)27);
                    }
                    break;
                case 6:
                    Unit target = (Unit)MapLoader.roadList.get(currentCommand.getShort((byte)2));
                    if (!clientOnly) {
                        target.setHp((short)(target.hp - currentCommand.getShort((byte)5)));
                    }
                    // A replayed unit dies at its last recorded hit, after the moves before it, and
                    // drops again what it kept.
                    boolean lastHit = true;
                    for (int k = i + 1; k < list.count; k++) {
                        lastHit &= ((ChangeEvent)list.get(k)).type != 6 || ((ChangeEvent)list.get(k)).getShort((byte)2) != currentCommand.getShort((byte)2);
                    }
                    if (target.hp <= 0 && lastHit && map.findObjectPosition(target) != null) {
                        // the dead entity drops its items, equipment and weapon onto its field
                        short[] targetPosition = map.findObjectPosition(target);
                        ObjectList toDrop = target.items;
                        for (short j = 0; j < toDrop.count; j++) {
                            map.addEdgeAt(targetPosition[0], targetPosition[1], (Weapon)toDrop.get(j));
                        }
                        for (int j = 0; j < Combatant.SLOT_INDEXES.length; j++) {
                            if (target.equipment[Combatant.SLOT_INDEXES[j]] != null) {
                                map.addEdgeAt(targetPosition[0], targetPosition[1], target.equipment[Combatant.SLOT_INDEXES[j]]);
                            }
                        }
                        map.addEdgeAt(targetPosition[0], targetPosition[1], target.weapon);
                        target.status = 1;
                        map.setObjectAt(targetPosition[0], targetPosition[1], null);
                    }
                    break;
                case 17:
                    Unit affected;
                    (affected = (Unit)MapLoader.roadList.get(currentCommand.getShort((byte)2))).effects.remove(new SpriteData((byte)currentCommand.getShort((byte)19), (byte)currentCommand.getShort((byte)17), -1, -1));
                    affected.recalcStats();
                    break;
                case 2:
                    if (!clientOnly) {
                        Inventory source;
                        ((Inventory)(source = (Inventory)currentCommand.getObject((byte)9))).columns = (byte)currentCommand.getShort((byte)6);
                        // update the wall lines for every field showing a tile of this source
                        ObjectList toRemove = map.findTilePositions(source);
                        for (int j = 0; j < toRemove.count; j++) {
                            short[] searchPosition = (short[])toRemove.get(j);
                            int searchVirtX = (searchPosition[0] << 5) + 16;
                            int searchVirtY = (searchPosition[1] << 5) + 16;
                            if (map.isOpenAt(searchPosition[0], searchPosition[1])) {
                                for (int l = 0; l < map.wallSegments.count; l++) {
                                    short[] wallSegment;
                                    if ((wallSegment = (short[])map.wallSegments.get(l))[1] == wallSegment[3] && wallSegment[1] == searchVirtY && ((wallSegment[0] < searchVirtX && wallSegment[2] > searchVirtX) || (wallSegment[2] < searchVirtX && wallSegment[0] > searchVirtX))) {
                                        short maxX = (short)Math.max(wallSegment[0], wallSegment[2]);
                                        wallSegment[0] = (short)Math.min(wallSegment[0], wallSegment[2]);
                                        wallSegment[2] = (short)(searchVirtX - 32);
                                        short[] insertion = new short[4];
                                        insertion[3] = (insertion[1] = wallSegment[1]);
                                        insertion[0] = (short)(searchVirtX + 32);
                                        insertion[2] = maxX;
                                        map.wallSegments.add(insertion);
                                    } else if (wallSegment[1] == wallSegment[3] && wallSegment[1] == searchVirtY && (wallSegment[0] == searchVirtX || wallSegment[2] == searchVirtX)) {
                                        int minX = Math.min(wallSegment[0], wallSegment[2]);
                                        int maxX = Math.max(wallSegment[0], wallSegment[2]);
                                        if (minX == searchVirtX) {
                                            wallSegment[0] = (short)(searchVirtX + 32);
                                            wallSegment[2] = (short)maxX;
                                        } else {
                                            wallSegment[0] = (short)minX;
                                            wallSegment[2] = (short)(searchVirtX - 32);
                                        }
                                    }
                                    
                                    if (wallSegment[0] == wallSegment[2] && wallSegment[0] == searchVirtX && ((wallSegment[1] < searchVirtY && wallSegment[3] > searchVirtY) || (wallSegment[3] < searchVirtY && wallSegment[1] > searchVirtY))) {
                                        short maxY = (short)Math.max(wallSegment[1], wallSegment[3]);
                                        wallSegment[1] = (short)Math.min(wallSegment[1], wallSegment[3]);
                                        wallSegment[3] = (short)(searchVirtY - 32);
                                        short[] insertion = new short[4];
                                        insertion[2] = (insertion[0] = wallSegment[0]);
                                        insertion[1] = (short)(searchVirtY + 32);
                                        insertion[3] = maxY;
                                        map.wallSegments.add(insertion);
                                    }
                                    else if (wallSegment[0] == wallSegment[2] && wallSegment[0] == searchVirtX && (wallSegment[1] == searchVirtY || wallSegment[3] == searchVirtY)) {
                                        int minY = Math.min(wallSegment[1], wallSegment[3]);
                                        int maxY = Math.max(wallSegment[1], wallSegment[3]);
                                        if (minY == searchVirtY) {
                                            wallSegment[1] = (short)(searchVirtY + 32);
                                            wallSegment[3] = (short)maxY;
                                        } else {
                                            wallSegment[1] = (short)minY;
                                            wallSegment[3] = (short)(searchVirtY - 32);
                                        }
                                    }
                                }
                                continue;
                            }
                            short[] leftFence = null;
                            short[] rightFence = null;
                            short[] upperFence = null;
                            short[] lowerFence = null;
                            for (int l = 0; l < map.wallSegments.count && (leftFence == null || rightFence == null || upperFence == null || lowerFence == null); l++) {
                                short[] wallSegment;
                                if ((wallSegment = (short[])map.wallSegments.get(l))[1] == wallSegment[3] && wallSegment[1] == searchVirtY) {
                                    if (Math.max(wallSegment[0], wallSegment[2]) == searchVirtX - 32) {
                                        leftFence = wallSegment;
                                    } else if (Math.min(wallSegment[0], wallSegment[2]) == searchVirtX + 32) {
                                        rightFence = wallSegment;
                                    }
                                } else if (wallSegment[0] == wallSegment[2] && wallSegment[0] == searchVirtX) {
                                    if (Math.max(wallSegment[1], wallSegment[3]) == searchVirtY - 32) {
                                        upperFence = wallSegment;
                                    } else if (Math.min(wallSegment[1], wallSegment[3]) == searchVirtY + 32) {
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
                        (affected = (Unit)MapLoader.roadList.get(currentCommand.getShort((byte)2))).addEffect(new SpriteData((byte)currentCommand.getShort((byte)19), currentCommand.getShort((byte)17), currentCommand.getShort((byte)20), currentCommand.getShort((byte)18)));
                    }
                    break;
                case 8:
                    MapView.showMessage(GameStrings.getString(currentCommand.getShort((byte)21)), GameStrings.getString(currentCommand.getShort((byte)22)));
                    // The message is also a quest: its title and text stand in the quest log.
                    Party.stateCache.put(GameStrings.getString(currentCommand.getShort((byte)22)), GameStrings.getString(currentCommand.getShort((byte)21)));
                    break;
                case 11:
                    if (!clientOnly) {
                        (affected = (Unit)MapLoader.roadList.get(currentCommand.getShort((byte)2))).destination = new Position(Party.current().position.areaX, Party.current().position.areaY, currentCommand.getShort((byte)11), currentCommand.getShort((byte)12));
                    }
                    break;
            }
        }
        if (lastMovement != null) {
            short spawnX = Party.current().position.x;
            short spawnY = Party.current().position.y;
            short targetX = lastMovement.getShort((byte)11);
            short targetY = lastMovement.getShort((byte)12);
            short targetZ = lastMovement.getShort((byte)24);
            if (map.getObjectAt(spawnX, spawnY) == Party.current()) {
                map.setObjectAt(spawnX, spawnY, null);
            }
            Position startPosition = Party.current().position;
            Combatant entity;
            // an actor standing on the target field swaps onto the start field
            if ((entity = map.getObjectAt(targetX, targetY)) != null && entity instanceof CreatureData && map.inBounds(spawnX, spawnY)) {
                map.setObjectAt(spawnX, spawnY, entity);
                entity.position.x = spawnX;
                entity.position.y = spawnY;
            }
            Party.setStats(startPosition.areaX, targetZ, targetX, targetY);
            if (map.inBounds(targetX, targetY)) {
                map.setObjectAt(targetX, targetY, Party.current());
            }
            Party.current().facing = (byte)lastMovement.getShort((byte)0);
        }
    }

    public final boolean inBounds(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return false;
        }
        return true;
    }

    public final ObjectList findTilePositions(Inventory group) {
        ObjectList output = new ObjectList();
        ObjectList temporary = new ObjectList(4, 1);
        for (short x = 0; x < this.width; x++) {
            for (short y = 0; y < this.height; y++) {
                temporary.clear();
                collectTilesAt(x, y, temporary);
                for (int i = temporary.count - 1; i >= 0; i--) {
                    Part tile = (Part)temporary.get(i);
                    if (tile.board == group) {
                        output.add(new short[] { x, y });
                    }
                }
            }
        }
        return output;
    }

    // extends a collinear segment sharing an endpoint, otherwise adds a new segment
    private static final void addWallSegment(ObjectList segments, short x1, short y1, short x2, short y2) {
        short i = (short)(segments.count - 1);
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
        if (!added) {
            segments.add(new short[] { x1, y1, x2, y2 });
        }
    }
}
