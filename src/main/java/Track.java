/*
 * Loads and runs one race track: a 70 by 70 tile map with an id and a flag byte per cell, a graph
 * of path nodes, and pools of pickups, bonus boxes, rivals and effects, all read from archive
 * streams. setTrack sets trackIndex, then calls configureZones, then loadTrack. That order matters
 * because mapTileType reads trackIndex, hazardRange and replacementTile while the map bytes are
 * still being read. loadTrack also reads path nodes before objects, so findNearestPath can attach
 * rivals, bonuses and line segments to nodes. During a race, update advances the pools, drawTiles
 * and drawObjects render the scrolled view, and resolveCollisions tests a car's two wheel points
 * against tile id ranges and objects, removes what they touch and returns a turn direction or a
 * negative code.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The tile ranges, map arrays, pools and scroll values are instance fields shared by all methods,
 * so loading, drawing and collision calls all act on whichever track setTrack loaded last. Pixel
 * and tile coordinates convert by shifting 3 bits, which matches the 8-pixel tileSize.
 */
public class Track {

    // ========== Static Track Configuration Tables ==========
    // Track names (36 tracks, indices 0-35)
    public static final String[] trackNames = {
            "Maim street", "Country Hell", "City of the lost", "Run, run, run!",
            "Stoned again", "Scare devil", "Bob slay", "Going down",
            "Take care", "The bruise brothers", "Crash helmet", "To hell and back",
            "Parking lot hero", "Bring it home", "Falling apart", "Take me down",
            "Catch me!", "Counter attack", "Watch out!", "Hold on!",
            "Break point", "Nice shot, sir", "Runaway, runaway", "Force majeure",
            "Tick goes the clock", "Shove thy neighbour", "Westside glory", "Rocky too",
            "Artistic impression", "Murder by number", "Rooky Spooky", "City slicker",
            "Brothers in arms", "Take it easy", "Stuntastic", "Hard core"
    };

    // Track kind per track (0-5): selects the data set and rules used on the track
    public static final int[] trackKinds = {
            0, 0, 1, 2, 0, 4, 5, 1, 2, 3, 4, 0, 2, 4, 5, 1,
            2, 3, 5, 0, 1, 5, 2, 3, 4, 5, 0, 1, 3, 3,
            1, 2, 3, 4, 4, 5
    };

    // Tile style per track (0-2): selects tile set and zone ranges
    public static final int[] trackSurfaces = {
            0, 1, 0, 1, 2, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1, 0, 2, 2,
            2, 0, 2, 0, 0, 1, 2, 2, 2, 1, 0, 2, 2, 2,
            0, 2, 1, 0
    };

    // Per-wheel hit flags filled during collision checks
    private boolean[] wheelHit;

    // Track data arrays (parallel to counts)
    public int pickupCount = 0;         // number of loaded pickups
    /**
     * Set by loadTrack from the object stream. Only bonus slots below this count get positions,
     * and placeBonuses picks its slots from below min(32, bonusCount).
     */
    public int bonusCount = 0;          // number of bonus items

    // Static tile code table (2 groups of 4 bytes)
    public static byte[] defaultTileCodes = {1, 1, 1, 2, 1, 1, 1, 2};

    // ========== Track Game State and Arrays ==========
    // Collectible rival objects on the track
    public Rival[] rivals = null;

    // Pickup objects placed on the track (kinds 3 and 4)
    public Pickup[] pickups = null;

    // Visual effects array (max 32 concurrent)
    public Effect[] effects = null;

    // Bonus boxes on road
    public Bonus[] bonuses = null;

    // Special pickup position (world pixels)
    public int[] specialPos = new int[2];

    // Whether the special pickup has been collected
    public boolean specialHit;

    // ========== Track Layout and Zone Boundaries ==========
    private final int margin;

    // First tile id range
    public int[] zone1Range;

    // Second tile id range; wheels on these tiles make resolveCollisions return -2
    public int[] zone2Range;

    // Third tile id range; wheels on these tiles turn the car
    public int[] zone3Range;

    // Fourth tile id range
    public int[] jumpRange;

    // Tile id range replaced while the map is loaded
    public int[] hazardRange;

    // Tile id written in place of remapped tiles
    public int replacementTile;

    // Map dimensions (set in loadTrack)
    public int mapWidth;
    /**
     * loadTrack fixes both dimensions at 70. drawTiles (row offset r * 70) and mapTileType (index
     * % 70 and the 2660 limit) use 70 directly, so changing the map size means changing those too.
     */
    public int mapHeight;
    /**
     * tileAt uses this as the upper bound of the cell index, so a row past the bottom edge is
     * rejected without a separate row check.
     */
    public int mapSize;          // mapWidth × mapHeight
    public int mapPixelWidth;    // mapWidth * tileSize
    public int mapPixelHeight;   // mapHeight * tileSize

    // Viewport dimensions in tiles (viewTilesX + viewTilesY)
    public int viewTilesX;
    /**
     * Rounded up in the constructor, so a partial tile at the right or bottom edge is still
     * counted.
     */
    public int viewTilesY;

    // Sprite sheets
    public final int tileSize;      // tile size in pixels (8×8)
    /**
     * Offset from an object's top-left pixel to its centre, used in the wheel distance checks of
     * resolveCollisions.
     */
    public final int halfTile;      // half tile size (4)
    /**
     * Drawn from source column 0 and source row tileId * 8, so tile ids index 8-pixel rows of one
     * vertical strip.
     */
    public SpriteImage tileSet;         // main tile image
    /**
     * Pickups use source row kind * 8, or (kind + 3) * 8 when altPickupSprites is set. The special
     * object uses row 40.
     */
    public SpriteImage objectSheet;         // object overlay tiles
    /**
     * loadTrack loads this from sprite group 1, entry 12, and hands it to each active rival's draw
     * together with rivalShadowSheet.
     */
    public SpriteImage rivalSheet;    // sheet used to draw rivals
    public SpriteImage rivalShadowSheet; // second sheet passed to rivals
    /**
     * Each frame is addressed by column sheetCol * 8 and row kind * 8.
     */
    public SpriteImage bonusSheet;    // bonus box graphics
    public SpriteImage finishSheet;

    // Map tile data (lengths = mapWidth × mapHeight)
    public byte[] tileIds;      // tile ID per cell
    /**
     * Filled from the second block of the map stream, after all tile ids.
     */
    public byte[] tileFlags;      // tile attribute/flag per cell

    // Scroll tracking variables (computed during drawTiles)
    private int tileRowStart;       // first visible row
    /**
     * The end bounds are exclusive. drawTiles adds one extra row or column when the view is not
     * aligned to the tile grid.
     */
    private int tileRowEnd;         // last visible row + 1
    private int tileColStart;       // first visible column
    private int tileColEnd;         // last visible column + 1
    /**
     * Range 0 to -7: the negative pixel offset of the first visible tile. For example, rx = 21
     * gives column 2 and an offset of -5.
     */
    private int scrollSubX;            // pixel offset (horizontal, within tile)
    private int scrollSubY;            // pixel offset (vertical, within tile)

    // ========== Miscellaneous Tracking Variables ==========
    private int specialCooldown;
    private int idleCounter;

    // Viewport size
    private int viewWidth;          // viewport width in pixels
    /**
     * Used with viewWidth to cull objects in drawObjects and to set the clip in drawStartLines.
     */
    private int viewHeight;         // viewport height in pixels

    // Six line segments { x1, y1, x2, y2 } in world pixels; the first one is the start line
    public int[][] startPositions;

    // Nearest path node to the middle of each line segment
    public int[] trackCenters;

    public int spawnCount;

    private boolean racing;

    // Whether pickups use alternate sprites and are always collectable
    public boolean altPickupSprites;
    // Number of skip tile entries
    public int skipCount;

    // Track index
    public int trackIndex;
    /**
     * Supplies the shared random source, raceTicks, camera position, the cars array, and the popup
     * and effect spawning used by the collision code.
     */
    public GameCanvas game;
    /**
     * The calls in this class open data streams from group 0 and load sprites from group 1.
     */
    public ArchiveReader resources;
    /**
     * The node count comes from the first byte of the path stream, or is 0 when loadTrack gets
     * path index -1. With 0 nodes, findNearestPath returns -1.
     */
    public byte pathNodeCount;
    /**
     * Two bytes per node: tile x at 2n and tile y at 2n + 1. findNearestPath multiplies them by
     * tileSize to get pixels.
     */
    public byte[] pathPoints;
    /**
     * An n by n matrix stored row by row: the entry for nodes j and k is at j * n + k.
     */
    public byte[] pathAdjacency;
    /**
     * One flag per path node, allocated together with the path data.
     */
    public boolean[] pathVisited;
    /**
     * A loop index kept in a field and reused, one loop after another, by the pickup, bonus and
     * rival loops of resolveCollisions.
     */
    public int pickupIndex;
    /**
     * Wheel 0 and wheel 1 index the two wheel points of Car. Setting this to 8 ends a wheel loop
     * early.
     */
    public int wheelIndex;
    /**
     * The first object collected in a call decides the code, because later branches only write it
     * while it is still negative. A zone3 hit sets 0, which blocks all of them.
     */
    public int collisionResult;
    public int deltaY;
    /**
     * The last per-axis distance between a wheel point and an object centre, compared against the
     * local margin of 5.
     */
    public int deltaX;

    // ========== Initialisation ==========
    public Track(int width, int height, GameCanvas game) {
        margin = 20;
        // Placeholder ranges. configureZones writes into these same arrays, so they must exist
        // before setTrack runs. Every surface value in trackSurfaces (0 to 2) has a case that
        // overwrites all five ranges and replacementTile.
        zone1Range = new int[]{0, 32};
        zone2Range = new int[]{33, 70};
        zone3Range = new int[]{71, 100};
        jumpRange = new int[]{23, 24};
        hazardRange = new int[]{0, 0};
        replacementTile = 0;
        tileSize = 8;     // tile size in pixels (8×8)
        halfTile = 4;     // half tile size
        specialCooldown = 0;
        idleCounter = 0;
        // Filled by loadTrack; getStartX and getStartY read segment 0.
        startPositions = new int[6][4];         // 6 × {x1, y1, x2, y2}
        trackCenters = new int[6];
        spawnCount = 0;
        racing = true;
        this.game = game;
        resources = game.resources;
        viewWidth = width;
        viewHeight = height;
        // Reused by every resolveCollisions call instead of allocating new flags.
        wheelHit = new boolean[2];

        viewTilesX = viewWidth / tileSize;
        viewTilesY = viewHeight / tileSize;

        // Shifting by 3 multiplies by the tile size. For example, width 130 gives 130 / 8 = 16
        // tiles; 16 * 8 = 128 is less than 130, so the count becomes 17.
        if (viewTilesX << 3 < viewWidth) {
            viewTilesX++;
        }
        if (viewTilesY << 3 < viewHeight) {
            viewTilesY++;
        }
    }

    // ========== Core Gameplay Methods ==========

    // Main track initialization - loads map, tiles, objects, spawns and more
    public final void setTrack(int target) {
        // Must be set first, because mapTileType reads trackSurfaces[trackIndex] during loadTrack.
        // Clearing specialHit lets the special object spin a car again on the new track.
        trackIndex = target;
        specialHit = false;
        try {
            // Surface picks the map stream (4, 13 or 22), the tileset (2 for surface 1, else 1)
            // and the object sprite (15 for surface 1, else 14). Kind picks the path and object
            // stream pair, where the path index is always one above the object index. Kinds 1 to 3
            // remap tiles and turn altPickupSprites off. Example: track 9 has surface 1 and kind
            // 3, giving loadTrack(13, 2, 10, 9, 15, true).
            switch (trackSurfaces[trackIndex]) {
                case 0:
                    configureZones(0);
                    switch (trackKinds[trackIndex]) {
                        case 0:
                            altPickupSprites = true;
                            // Kind 0 tracks are split by index: tracks 0 to 7 use one data pair
                            // and later tracks another.
                            if (trackIndex < 8) {
                                loadTrack((byte) 4, 1, (byte) 6, (byte) 5, (byte) 14, false);
                            } else {
                                loadTrack((byte) 4, 1, (byte) 8, (byte) 7, (byte) 14, false);
                            }
                            break;
                        case 1:
                            altPickupSprites = false;
                            loadTrack((byte) 4, 1, (byte) 1, (byte) 0, (byte) 14, true);
                            break;
                        case 2:
                            altPickupSprites = false;
                            loadTrack((byte) 4, 1, (byte) 1, (byte) 0, (byte) 14, true);
                            break;
                        case 3:
                            altPickupSprites = false;
                            loadTrack((byte) 4, 1, (byte) 1, (byte) 0, (byte) 14, true);
                            break;
                        case 4:
                            altPickupSprites = true;
                            loadTrack((byte) 4, 1, (byte) 3, (byte) 2, (byte) 14, false);
                            break;
                        case 5:
                            altPickupSprites = true;
                            loadTrack((byte) 4, 1, (byte) 3, (byte) 2, (byte) 14, false);
                            break;
                    }
                    break;

                case 1:
                    configureZones(1);
                    switch (trackKinds[trackIndex]) {
                        case 0:
                            altPickupSprites = true;
                            if (trackIndex < 8) {
                                loadTrack((byte) 13, 2, (byte) 15, (byte) 14, (byte) 15, false);
                            } else {
                                loadTrack((byte) 13, 2, (byte) 17, (byte) 16, (byte) 15, false);
                            }
                            break;
                        case 1:
                            altPickupSprites = false;
                            loadTrack((byte) 13, 2, (byte) 10, (byte) 9, (byte) 15, true);
                            break;
                        case 2:
                            altPickupSprites = false;
                            loadTrack((byte) 13, 2, (byte) 10, (byte) 9, (byte) 15, true);
                            break;
                        case 3:
                            altPickupSprites = false;
                            loadTrack((byte) 13, 2, (byte) 10, (byte) 9, (byte) 15, true);
                            break;
                        case 4:
                            altPickupSprites = true;
                            loadTrack((byte) 13, 2, (byte) 12, (byte) 11, (byte) 15, false);
                            break;
                        case 5:
                            altPickupSprites = true;
                            loadTrack((byte) 13, 2, (byte) 12, (byte) 11, (byte) 15, false);
                            break;
                    }
                    break;

                case 2:
                    configureZones(2);
                    switch (trackKinds[trackIndex]) {
                        case 0:
                            altPickupSprites = true;
                            if (trackIndex < 8) {
                                loadTrack((byte) 22, 1, (byte) 24, (byte) 23, (byte) 14, false);
                            } else {
                                loadTrack((byte) 22, 1, (byte) 26, (byte) 25, (byte) 14, false);
                            }
                            break;
                        case 1:
                            altPickupSprites = false;
                            loadTrack((byte) 22, 1, (byte) 19, (byte) 18, (byte) 14, true);
                            break;
                        case 2:
                            altPickupSprites = false;
                            loadTrack((byte) 22, 1, (byte) 19, (byte) 18, (byte) 14, true);
                            break;
                        case 3:
                            altPickupSprites = false;
                            loadTrack((byte) 22, 1, (byte) 19, (byte) 18, (byte) 14, true);
                            break;
                        case 4:
                            altPickupSprites = true;
                            loadTrack((byte) 22, 1, (byte) 21, (byte) 20, (byte) 14, false);
                            break;
                        case 5:
                            altPickupSprites = true;
                            loadTrack((byte) 22, 1, (byte) 21, (byte) 20, (byte) 14, false);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            // Load errors are printed and not rethrown, so setTrack returns normally. Fields set
            // before the failure keep their new values.
            System.out.println(new StringBuffer().append("Error in init track ").append(e.toString()).toString());
        }

        // Trigger garbage collection after setting new track
        System.gc();
    }

    // Loads all track data (map, tiles, objects, spawns) from archive resources
    public final void loadTrack(byte mapResIndex, int tilesetIndex, byte pathDataIndex, byte objectDataIndex, byte objectSpriteIndex, boolean remapTiles) throws IOException {
        // The map stream holds mapSize tile ids followed by mapSize flags. The object stream holds
        // five counted groups of tile-coordinate pairs (three discarded, then kind 3 and kind 4
        // pickups), two counted rival groups, six 4-byte segments, a counted skip list, the
        // special position and a counted bonus list. Each count byte is read unsigned and cast to
        // byte.
        DataInputStream mapHandle = null;
        // Both dimensions are fixed here, not read from the stream; 70 * 70 gives 4900 cells per
        // array.
        mapWidth = 70;
        mapHeight = 70;
        System.gc();
        mapPixelWidth = mapWidth << 3;
        mapPixelHeight = mapHeight << 3;
        tileIds = new byte[mapWidth * mapHeight];
        tileFlags = new byte[mapWidth * mapHeight];
        mapSize = mapWidth * mapHeight;

        System.gc();
        try {
            mapHandle = resources.openStream((byte) 0, mapResIndex);
        } catch (Exception e) {
            System.out.println("[Exception] readMap1");
            e.printStackTrace();
        }

        System.gc();
        int i = 0;
        try {
            while (i < mapSize) {
                // readUnsignedByte returns 0 to 255, and the cast to byte wraps 128 to 255 into
                // -128 to -1.
                this.tileIds[i] = (byte) mapHandle.readUnsignedByte();
                if (remapTiles) {
                    // Each id is remapped as it is read, together with its cell index, which
                    // mapTileType turns into a column with index % 70.
                    this.tileIds[i] = mapTileType(tileIds[i], i);
                }
                i++;
            }
            // Flags start right after the last id, so the id block must be exactly mapSize bytes
            // long.
            for (i = 0; i < mapSize; i++) {
                this.tileFlags[i] = (byte) mapHandle.readUnsignedByte();
            }
        } catch (Exception e) {
            System.out.println("[Exception] readMap2");
            e.printStackTrace();
        }
        mapHandle.close();
        mapHandle = null;

        System.gc();
        System.gc();
        tileSet = new SpriteImage();
        // setTrack only passes 1 and 2; any other value loads the third image.
        if (tilesetIndex == 1) {
            tileSet.load("/t01.png");
        } else if (tilesetIndex == 2) {
            tileSet.load("/t02.png");
        } else {
            tileSet.load("/t03.png");
        }

        System.gc();
        objectSheet = resources.loadSprite((byte) 1, objectSpriteIndex);
        rivalSheet = resources.loadSprite((byte) 1, (byte) 12);
        System.gc();
        bonusSheet = resources.loadSprite((byte) 1, (byte) 16);
        System.gc();
        // Path nodes must be loaded before the objects below, because rivals, bonuses and the line
        // segments all call findNearestPath.
        if (pathDataIndex != -1) {
            loadPathData(pathDataIndex);
        } else {
            pathNodeCount = 0;
        }
        System.gc();

        DataInputStream objFile = resources.openStream((byte) 0, objectDataIndex);
        // Kind -1 marks an empty pickup slot, and drawObjects and resolveCollisions skip such
        // slots.
        pickups = new Pickup[128];
        for (i = 0; i < 128; ++i) {
            pickups[i] = new Pickup(this);
            pickups[i].kind = -1;
        }
        System.gc();

        // Bonus slots stay at kind -1 here; placeBonuses gives kinds to some of them at the end of
        // loading.
        bonuses = new Bonus[32];
        for (i = 0; i < 32; ++i) {
            bonuses[i] = new Bonus(this);
            bonuses[i].kind = -1;
        }
        System.gc();

        // i is the next free pickup slot and carries on from the kind 3 group into the kind 4
        // group.
        i = 0;
        // These three groups are read and dropped only to move the stream past them. Each entry is
        // two bytes.
        byte count = (byte) objFile.readUnsignedByte();
        int numX;
        for (numX = 0; numX < count; ++numX) {
            byte tempA = (byte) objFile.readUnsignedByte();
            byte tempB = (byte) objFile.readUnsignedByte();
        }
        System.gc();

        count = (byte) objFile.readUnsignedByte();
        for (numX = 0; numX < count; ++numX) {
            byte tempA = (byte) objFile.readUnsignedByte();
            byte tempB = (byte) objFile.readUnsignedByte();
        }
        System.gc();

        count = (byte) objFile.readUnsignedByte();
        for (numX = 0; numX < count; ++numX) {
            byte tempA = (byte) objFile.readUnsignedByte();
            byte tempB = (byte) objFile.readUnsignedByte();
        }
        System.gc();

        // Tile coordinates become pixel positions by shifting 3; for example, tile (10, 5) becomes
        // (80, 40).
        count = (byte) objFile.readUnsignedByte();
        for (numX = 0; numX < count; ++numX) {
            byte tileX = (byte) objFile.readUnsignedByte();
            byte tileY = (byte) objFile.readUnsignedByte();
            pickups[i].x = tileX << 3;
            pickups[i].y = tileY << 3;
            pickups[i].kind = 3;
            ++i;
        }
        System.gc();

        count = (byte) objFile.readUnsignedByte();
        for (numX = 0; numX < count; ++numX) {
            byte tileX = (byte) objFile.readUnsignedByte();
            byte tileY = (byte) objFile.readUnsignedByte();
            pickups[i].x = tileX << 3;
            pickups[i].y = tileY << 3;
            pickups[i].kind = 4;
            ++i;
        }
        // The total of both pickup groups; the drawing and collision loops stop at this count.
        pickupCount = i;
        System.gc();

        count = (byte) objFile.readUnsignedByte();
        // All 64 rivals are created, but only the ones read below are passed to init.
        rivals = new Rival[64];
        for (numX = 0; numX < 64; ++numX) {
            rivals[numX] = new Rival(this);
        }

        // numX continues from the first rival group into the second, so the second group follows
        // the first in the array. The two groups differ only in the last argument to init.
        numX = 0;
        System.gc();
        for (i = 0; i < count; i++) {
            byte tileX = (byte) objFile.readUnsignedByte();
            byte tileY = (byte) objFile.readUnsignedByte();
            rivals[numX].init(game.random, tileX << 3, tileY << 3, false);
            // Uses the position that init stored, so this must come after init.
            rivals[numX].pathIndex = findNearestPath(rivals[numX].x, rivals[numX].y);
            ++numX;
        }
        count = (byte) objFile.readUnsignedByte();
        System.gc();
        for (i = 0; i < count; ++i) {
            byte tileX = (byte) objFile.readUnsignedByte();
            byte tileY = (byte) objFile.readUnsignedByte();
            rivals[numX].init(game.random, tileX << 3, tileY << 3, true);
            rivals[numX].pathIndex = findNearestPath(rivals[numX].x, rivals[numX].y);
            ++numX;
        }
        System.gc();

        // Each coordinate is a tile index shifted into pixels. Segment 0 serves as the start line.
        for (i = 0; i < 6; ++i) {
            startPositions[i][0] = objFile.readUnsignedByte() << 3;
            startPositions[i][1] = objFile.readUnsignedByte() << 3;
            startPositions[i][2] = objFile.readUnsignedByte() << 3;
            startPositions[i][3] = objFile.readUnsignedByte() << 3;
        }
        System.gc();

        // Each skip entry is two bytes, read and dropped; only the count is kept.
        skipCount = objFile.readUnsignedByte();
        if (skipCount > 0) {
            for (i = 0; i < 2 * skipCount; ++i) {
                objFile.readUnsignedByte();
            }
        }

        System.gc();

        specialPos[0] = objFile.readUnsignedByte() << 3;
        specialPos[1] = objFile.readUnsignedByte() << 3;

        // i now holds the bonus count. Only position and nearest path node are set here; the kind
        // stays -1 until placeBonuses.
        i = objFile.readUnsignedByte();
        for (numX = 0; numX < i; numX++) {
            bonuses[numX].x = objFile.readUnsignedByte() << 3;
            bonuses[numX].y = objFile.readUnsignedByte() << 3;
            bonuses[numX].pathIndex = findNearestPath(bonuses[numX].x, bonuses[numX].y);
        }
        bonusCount = i;

        objFile.close();
        objFile = null;
        System.gc();

        for (i = 0; i < 6; ++i) {
            // Addition binds tighter than the shift, so this is (x1 + x2) >> 1, the segment
            // midpoint. For example, x1 = 80 and x2 = 120 give 100.
            trackCenters[i] = findNearestPath(startPositions[i][0] + startPositions[i][2] >> 1, startPositions[i][1] + startPositions[i][3] >> 1);
        }

        System.gc();
        // Life 0 marks a free effect slot for spawnEffect.
        effects = new Effect[32];
        for (i = 0; i < 32; ++i) {
            effects[i] = new Effect(this);
            effects[i].life = 0;
        }
        System.gc();

        // Runs last because it needs bonusCount and the bonus pool. It picks kinds by
        // game.level.trackIndex rather than by this.trackIndex.
        placeBonuses();

        System.gc();
    }

    // Loads navigation path waypoints and connection data from resources
    public final void loadPathData(byte pathDataIndex) throws IOException {
        DataInputStream mapStream = null;

        // Layout: a count byte n, then n (x, y) tile pairs, then n * n adjacency bytes. For
        // example, 3 nodes take 1 + 6 + 9 = 16 bytes.
        mapStream = resources.openStream((byte) 0, pathDataIndex);
        this.pathNodeCount = (byte) mapStream.readUnsignedByte();
        this.pathPoints = new byte[pathNodeCount << 1];
        // Sized from the count byte, so the arrays are rebuilt on each load.
        this.pathAdjacency = new byte[pathNodeCount * this.pathNodeCount];
        this.pathVisited = new boolean[this.pathNodeCount];

        for (int j = 0; j < this.pathNodeCount; ++j) {
            this.pathPoints[j << 1] = (byte) mapStream.readUnsignedByte();
            this.pathPoints[(j << 1) + 1] = (byte) mapStream.readUnsignedByte();
        }
        for (int j = 0; j < this.pathNodeCount; ++j) {
            for (int k = 0; k < this.pathNodeCount; ++k) {
                this.pathAdjacency[j * this.pathNodeCount + k] = (byte) mapStream.readUnsignedByte();
            }
        }
        mapStream.close();
    }

    // Spawns visual effects of the given kind at a position
    public final void spawnEffect(int x, int y, int kind) {

        // Six effects, each in the first free slot
        for (int i = 0; i < 6; i++) {
            // Find available slot in effect pool (limit 32 total)
            for (int j = 0; j < 32; j++) {
                // A slot with life below 1 is free. The scan restarts at slot 0 for each of the
                // six effects, and if no slot is free that effect is not created.
                if (effects[j].life < 1) {
                    effects[j].init(kind, x, y, game.random);
                    break;
                }
            }
        }
    }

    // Updates all active rivals, effects and bonuses
    public final void update(Random rng, Car[] players, int levelIndex) {
        // An exception in any object update prints a message and skips the rest of this frame's
        // updates. rng is passed on to each rival.
        try {
            // Update active rivals
            for (int j = 0; j < 32; j++) {
                // loadTrack fills rival slots from 0 upward; inactive ones are skipped.
                if (rivals[j].active) {
                    rivals[j].update(rng);
                }
            }

            // Update effects
            for (int j = 0; j < 32; j++) {
                if (effects[j].life > 0) {
                    effects[j].update();
                }
            }

            // Update and animate bonus objects
            for (int j = 0; j < 32; j++) {
                // Empty and collected bonuses have kind -1 and are not updated.
                if (bonuses[j].kind != -1) {
                    bonuses[j].update();
                }
            }
        } catch (Exception e) {
            System.out.println("[Exception] Track update");
        }
    }

    // Returns true if tile coordinates are within map bounds
    public final boolean isInMap(int col, int row) {
        // Takes tile coordinates and checks both bounds. drawTiles uses this to skip cells past
        // the map edges while still advancing the screen column.
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            return true;
        } else {
            return false;
        }
    }

    // Draws all track objects (pickups, rivals, bonuses, special) and effects
    public final void drawObjects(Graphics g, int screenX, int screenY) {

        // Draw pickups
        for (int i = 0; i < pickupCount; i++) {
            Pickup pickup;
            // Collected or unused pickups have kind -1.
            if ((pickup = pickups[i]).kind == -1) continue;
            int drawX = pickup.x - screenX;
            int drawY = pickup.y - screenY;
            // A pickup is drawn only when its left edge lies between -3 and viewWidth - 1 and its
            // top edge between -3 and viewHeight - 1.
            if (drawX <= -4 || drawX >= viewWidth || drawY <= -4 || drawY >= viewHeight) continue;

            // The 8 by 8 clip keeps only one frame of the sheet on screen.
            g.setClip(drawX, drawY, 8, 8);
            if (altPickupSprites && (pickup.kind == 3 || pickup.kind == 4)) {
                // The shift binds looser than the addition, so the source row is (kind + 3) * 8:
                // kind 3 uses row 48 and kind 4 row 56.
                objectSheet.draw(g, drawX, drawY, 8, 8, 0, pickup.kind + 3 << 3, 0);
            } else {
                objectSheet.draw(g, drawX, drawY, 8, 8, 0, pickup.kind << 3, 0);
            }
        }

        // Draw rivals (0-31)
        for (int i = 0; i < 32; i++) {
            Rival rival;
            if ((rival = rivals[i]).active) {
                // Each active rival culls and draws itself, using both sheets and the view size.
                rival.draw(g, rivalSheet, rivalShadowSheet, screenX, screenY, viewWidth, viewHeight);
            }
        }

        // Draw bonuses (0-31)
        for (int i = 0; i < 32; i++) {
            Bonus bonus;
            if ((bonus = bonuses[i]).kind == -1) continue;
            int drawX = bonus.x - screenX;
            int drawY = bonus.y - screenY;
            // Bonuses use a wider cull margin (-14) than pickups do.
            if (drawX <= -14 || drawX >= viewWidth || drawY <= -14 || drawY >= viewHeight) continue;

            g.setClip(drawX, drawY, 8, 8);
            // The column and the row each select one 8-pixel frame.
            bonusSheet.draw(g, drawX, drawY, 8, 8, bonus.sheetCol << 3, bonus.kind << 3, 0);
        }

        // Draw special object on track kind 2
        if (trackKinds[trackIndex] == 2) {
            // Drawn 3 pixels left of and 6 pixels above specialPos, from row 40 of the object
            // sheet.
            int drawX = specialPos[0] - screenX - 3;
            int drawY = specialPos[1] - screenY - 6;
            if (drawX > -14 && drawX < viewWidth && drawY > -14 && drawY < viewHeight) {
                g.setClip(drawX, drawY, 8, 8);
                objectSheet.draw(g, drawX, drawY, 8, 8, 0, 40, 0);
            }
        }

        // Draw particle effects on top
        for (int i = 0; i < 32; i++) {
            if (effects[i].life > 0) {
                effects[i].draw(g, screenX, screenY, viewWidth, viewHeight);
            }
        }
    }

    // Draws the six line segments on track kind 0; the highlighted one blinks red
    public final void drawStartLines(Graphics g, int screenX, int screenY, int finishHighlight) {
        // Only kind 0 tracks show these segments.
        if (trackKinds[trackIndex] == 0) {
            // drawTiles and drawObjects leave small per-tile clips set, so the full view is
            // restored before drawing lines.
            g.setClip(0, 0, viewWidth, viewHeight);
            for (int i = 0; i < 6; i++) {
                // Default color: yellow
                g.setColor(200, 200, 0);
                // Red on every other tick for the highlighted line
                if (i == finishHighlight && (game.raceTicks & 1L) == 0L) {
                    g.setColor(200, 0, 0);
                }
                // Endpoints are tile top-left pixels; adding 4 runs each line through the tile
                // centres.
                g.drawLine(startPositions[i][0] - screenX + 4, startPositions[i][1] - screenY + 4,
                        startPositions[i][2] - screenX + 4, startPositions[i][3] - screenY + 4);
            }
        }
    }

    // Returns center x of the first start line
    public final int getStartX() {
        // The same (x1 + x2) >> 1 midpoint that loadTrack uses for trackCenters.
        return startPositions[0][0] + startPositions[0][2] >> 1;
    }

    // Returns center y of the first start line
    public final int getStartY() {
        return startPositions[0][1] + startPositions[0][3] >> 1;
    }

    // Draws the background and the visible map tiles
    public final void drawTiles(Graphics g, int rx, int ry) {
        byte[] idMap = tileIds;
        byte[] flagMap = tileFlags;

        // The tile row and column come from shifting by 3, and the in-tile offset from the low 3
        // bits. Example: rx = 21 and ry = 16 give column 2 with offset -5, and row 2 with offset
        // 0.
        this.tileRowStart = ry >> 3;
        this.tileColStart = rx >> 3;
        this.scrollSubX = -(rx & 7);
        this.scrollSubY = -(ry & 7);
        // A non-zero offset leaves partial tiles at both edges, so one more row or column is
        // needed. With 16 view tiles, the example above gives columns 2 to 18 and rows 2 to 17.
        this.tileRowEnd = this.tileRowStart + viewTilesY + (this.scrollSubY == 0 ? 0 : 1);
        this.tileColEnd = this.tileColStart + viewTilesX + (this.scrollSubX == 0 ? 0 : 1);
        int cellIdx, scanCol;

        // Fills a fixed 128 by 128 area with a background colour that depends on whether the
        // surface is 1.
        g.setClip(0, 0, 128, 128);
        if (trackSurfaces[trackIndex] == 1) {
            g.setColor(8222541);
        } else {
            g.setColor(6710886);
        }
        g.fillRect(0, 0, 128, 128);

        int screenY = this.scrollSubY;
        for (int r = this.tileRowStart; r < this.tileRowEnd; r++) {
            int screenX = this.scrollSubX;
            int rowTwice = r << 1;
            // rowTwice * 35 == r * 70 (map width)
            int rowOffset = (rowTwice << 5) + (rowTwice << 1) + rowTwice;
            for (cellIdx = this.tileColEnd - this.tileColStart, scanCol = this.tileColStart; scanCol < this.tileColEnd; scanCol++) {
                // Off-map cells are skipped, but screenX still advances below, which keeps later
                // columns aligned.
                if (isInMap(scanCol, r)) {
                    g.setClip(screenX, screenY, tileSize, tileSize);
                    byte tileId = idMap[scanCol + rowOffset];
                    // Id 0 and wrapped negative ids are not drawn, so the background shows
                    // through.
                    if (tileId > 0) {
                        tileSet.draw(g, screenX, screenY, tileSize, tileSize, 0, tileId << 3, 0);
                    }
                }
                screenX += tileSize;
                --cellIdx;
            }
            screenY += tileSize;
        }
    }

    // Rotates an 8-way direction by a 256-unit angle, in steps of 32
    private final int turnStep(int base, int diff) {
        // diff is an angle where 256 units make a full turn. Each 32-unit band centred on a
        // multiple of 32 adds one step to base, and & 7 wraps the result to 0-7 (addition binds
        // first). Example: base 1 with diff 100 falls below 112 and gives 4; base 7 with diff 40
        // gives (7 + 1) & 7 = 0; a diff of 240 or more counts as 0 steps.
        if (diff < 16) {
            return base;
        } else if (diff < 48) {
            return base + 1 & 7;
        } else if (diff < 80) {
            return base + 2 & 7;
        } else if (diff < 112) {
            return base + 3 & 7;
        } else if (diff < 144) {
            return base + 4 & 7;
        } else if (diff < 176) {
            return base + 5 & 7;
        } else if (diff < 208) {
            return base + 6 & 7;
        } else {
            return diff < 240 ? base + 7 & 7 : base;
        }
    }

    // Returns tile ID at world position, or -1 if out of bounds
    public final int tileAt(int x, int y) {
        // Arithmetic shifts keep negative positions negative, so they are rejected. The combined
        // index check also rejects rows below the map. The id comes back as a signed byte widened
        // to int.
        int tileX = x >> 3;
        int tileY = y >> 3;
        return tileX + tileY * mapWidth < mapSize && tileX >= 0 && tileX < mapWidth && tileY >= 0 ? this.tileIds[tileX + tileY * mapWidth] : -1;
    }

    // Returns true if tile ID falls within zone3 range
    public final boolean isInZone3(int zone) {
        // Inclusive on both ends. The -1 that tileAt returns for off-map points lies below every
        // zone3 range set by configureZones.
        if (zone >= this.zone3Range[0] && zone <= this.zone3Range[1]) {
            return true;
        } else {
            return false;
        }
    }

    // Returns true if tile ID falls within zone2 range
    public final boolean isInZone2(int col) {
        // Inclusive on both ends. On surface 1, tiles 6 to 10 are in zone2.
        if (col >= this.zone2Range[0] && col <= this.zone2Range[1]) {
            return true;
        } else {
            return false;
        }
    }

    // Checks all collisions for a car: zone tiles, pickups, bonuses, special object and rivals
    public final int resolveCollisions(Car car, boolean checkFlag) {
        // -1 means nothing has been collected yet.
        collisionResult = -1;
        // A local value that shadows the field. A wheel must be within 4 pixels of an object
        // centre on both axes, because the test is strict.
        int margin = 5;
        // One flag per wheel; a set flag triggers the turn result at the end. It is set by a zone3
        // tile, or by touching a pickup on a track without altPickupSprites.
        boolean[] skipZone = this.wheelHit;
        skipZone[0] = false;
        skipZone[1] = false;

        // Check front wheel tile against zone3
        if (isInZone3(tileAt(car.wheelX[0], car.wheelY[0]))) {
            // Setting 0 here stops later pickups, bonuses and rivals from setting a code, although
            // they are still collected and applied. A 0 left at the end maps to -1.
            collisionResult = 0;
            skipZone[0] = true;
        }

        // Check rear wheel tile against zone3
        if (isInZone3(tileAt(car.wheelX[1], car.wheelY[1]))) {
            collisionResult = 0;
            skipZone[1] = true;
        }

        // Pickup collision detection (when time is odd)
        if ((this.game.raceTicks & 1L) != 0L) {
            // Check against all pickups on track
            for (this.pickupIndex = 0; this.pickupIndex < this.pickupCount; ++this.pickupIndex) {
                // Pickups are checked only on odd raceTicks and bonuses only on even ones, so a
                // single call handles one of the two groups.
                Pickup pickup;
                if ((pickup = this.pickups[this.pickupIndex]).kind != -1) {
                    // Broad phase: check if car is near pickup
                    if (abs(car.posX - pickup.x) < 12 && abs(car.posY - pickup.y) < 12) {
                        // Narrow phase: check individual wheels against pickup
                        for (this.wheelIndex = 0; this.wheelIndex < 2; ++this.wheelIndex) {
                            // A broad test of 12 pixels per axis, from the car position to the
                            // pickup's top-left corner, comes first. Each wheel is then compared
                            // with the pickup centre.
                            this.deltaX = abs(car.wheelX[this.wheelIndex] - (pickup.x + halfTile));
                            this.deltaY = abs(car.wheelY[this.wheelIndex] - (pickup.y + halfTile));

                            // Wheel overlap - process pickup collection
                            if (this.deltaX < margin && this.deltaY < margin) {
                                // With altPickupSprites, any kind is collected. Otherwise only
                                // kinds 0 to 2 are, so the kind 3 and 4 pickups that loadTrack
                                // places stay on the map and only mark the wheel below.
                                if (altPickupSprites || pickup.kind >= 0 && pickup.kind <= 2) {
                                    // Spawns six effects of kind 1 at the pickup's top-left pixel.
                                    spawnEffect(pickup.x, pickup.y, 1);
                                    pickup.kind = -1;

                                    if (collisionResult < 0) {
                                        collisionResult = 1;
                                    }
                                }
                                if (!altPickupSprites) {
                                    skipZone[this.wheelIndex] = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Bonus collision (when time is even)
        if ((this.game.raceTicks & 1L) == 0L) {
            // Check against all bonus objects
            for (this.pickupIndex = 0; this.pickupIndex < 32; ++this.pickupIndex) {
                // Scans all 32 bonus slots; unplaced ones have kind -1.
                Bonus bonus = bonuses[this.pickupIndex];
                if (bonuses[this.pickupIndex].kind != -1) {
                    // Broad phase: check if car near bonus
                    if (abs(car.posX - bonus.x) < 12 && abs(car.posY - bonus.y) < 12) {
                        // Narrow phase: check individual wheels against bonus
                        for (this.wheelIndex = 0; this.wheelIndex < 2; ++this.wheelIndex) {
                            // The bonus centre is its top-left plus 8. The overlap test rechecks
                            // the kind because the first wheel may already have collected this
                            // bonus in the same loop.
                            this.deltaX = abs(car.wheelX[this.wheelIndex] - (bonus.x + 8));
                            this.deltaY = abs(car.wheelY[this.wheelIndex] - (bonus.y + 8));

                            // Wheel overlap - process bonus collection
                            if (this.deltaX < margin && this.deltaY < margin && bonus.kind != -1) {
                                if (car.playerIndex == 0) {
                                    this.game.spawnPopupAt(2, this.game.screenHeight - (this.game.screenHeight >> 2), (byte) 80);
                                }

                                // Apply the bonus by kind (0-7)
                                switch (bonus.kind) {
                                    case 0:
                                        // (raceTicks >> 1) & 3 picks one of four rewards. This
                                        // branch only runs on even ticks, so bits 1 and 2 do the
                                        // varying. Example: raceTicks 6 gives 3, which adds 80
                                        // boost; raceTicks 4 gives 2, which resets damage to 0.
                                        switch ((int) (this.game.raceTicks >> 1 & 3L)) {
                                            case 0:
                                                car.cash += 100;
                                                if (car.playerIndex == 0) {
                                                    this.game.spawnPopupCentered(15, (byte) 68);
                                                }
                                                break;

                                            case 1:
                                                car.fuel += 100;
                                                if (car.playerIndex == 0) {
                                                    this.game.spawnPopupCentered(15, (byte) 70);
                                                }
                                                break;

                                            case 2:
                                                car.damage = 0;
                                                if (car.playerIndex == 0) {
                                                    this.game.spawnPopupCentered(15, (byte) 71);
                                                }
                                                break;

                                            case 3:
                                                car.boost += 80;
                                                if (car.playerIndex == 0) {
                                                    this.game.spawnPopupCentered(15, (byte) 73);
                                                }
                                                break;
                                        }

                                        break;

                                    case 1:
                                        // On kind 4 tracks the collector scores 10000 whichever
                                        // car it is. On kind 5, a car with a non-zero player index
                                        // gives the points to cars[0], and car 0 also scores when
                                        // it collects. On kinds 0 to 3 this bonus gives nothing,
                                        // and placeBonuses keeps kind 1 off those tracks.
                                        if (car.playerIndex != 0) {
                                            if (trackKinds[trackIndex] == 4) {
                                                car.score += 10000;
                                            }
                                            if (trackKinds[trackIndex] == 5) {
                                                this.game.cars[0].score += 10000;
                                            }
                                        } else if (trackKinds[trackIndex] == 4 || trackKinds[trackIndex] == 5) {
                                            // The effect position converts the bonus centre
                                            // (top-left plus 8) to screen coordinates by
                                            // subtracting the camera position.
                                            this.game.spawnEffect(10, bonus.x + 8 - this.game.cameraX, bonus.y + 8 - this.game.cameraY, 0, (byte) 0);
                                            car.score += 10000;
                                        }
                                        break;

                                    case 2:
                                        car.cash += 100;
                                        if (car.playerIndex == 0) {
                                            this.game.spawnPopupCentered(15, (byte) 68);
                                        }
                                        break;

                                    case 3:
                                        // Every other car among cars[0] to cars[3] gets 30 penalty
                                        // and penaltyFlag 1; the collector is excluded.
                                        for (int playerIdx = 0; playerIdx < 4; ++playerIdx) {
                                            if (playerIdx != car.playerIndex) {
                                                this.game.cars[playerIdx].penalty += 30;
                                                this.game.cars[playerIdx].penaltyFlag = 1;
                                            }
                                        }

                                        if (car.playerIndex == 0) {
                                            this.game.spawnPopupCentered(15, (byte) 69);
                                        } else {
                                            this.game.spawnPopupCentered(15, (byte) 85);
                                        }
                                        break;

                                    case 4:
                                        car.fuel += 100;
                                        if (car.playerIndex == 0) {
                                            this.game.spawnPopupCentered(15, (byte) 70);
                                        }
                                        break;

                                    case 5:
                                        car.damage = 0;
                                        if (car.playerIndex == 0) {
                                            this.game.spawnPopupCentered(15, (byte) 71);
                                        }
                                        break;

                                    case 6:
                                        if (car.playerIndex == 0) {
                                            this.game.spawnPopupCentered(15, (byte) 72);
                                        }
                                        // Sets the game-wide freezeTimer, whichever car collects
                                        // the bonus.
                                        this.game.freezeTimer = 50000;
                                        break;

                                    case 7:
                                        car.boost += 80;
                                        if (car.playerIndex == 0) {
                                            this.game.spawnPopupCentered(15, (byte) 73);
                                        }
                                        break;
                                }

                                // The bonus is removed after its effect is applied, so the other
                                // wheel or a later call cannot collect it again.
                                bonus.kind = -1;
                                if (collisionResult < 0) {
                                    collisionResult = 3;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Special object collision (track kind 2)
        if (trackKinds[trackIndex] == 2 && abs(car.posX - specialPos[0]) < 12 && abs(car.posY - specialPos[1]) < 12) {
            // Only on kind 2 tracks. The wheel is compared with specialPos itself, without a
            // centre offset. specialHit stays true until setTrack, so only the first car to reach
            // the object spins.
            for (this.wheelIndex = 0; this.wheelIndex < 2; ++this.wheelIndex) {
                this.deltaX = abs(car.wheelX[this.wheelIndex] - specialPos[0]);
                this.deltaY = abs(car.wheelY[this.wheelIndex] - specialPos[1]);
                if (this.deltaX < margin && this.deltaY < margin && !specialHit) {
                    specialHit = true;
                    car.spinOut = true;
                    car.spinTimer = 10;
                    // Ends the wheel loop after the first hit.
                    this.wheelIndex = 8;
                }
            }
        }

        // Rival collision detection
        for (this.pickupIndex = 0; this.pickupIndex < 32; ++this.pickupIndex) {
            Rival rival;
            if ((rival = this.rivals[this.pickupIndex]).active) {
                if (abs(car.posX - rival.x) < 12 && abs(car.posY - rival.y) < 12) {
                    for (this.wheelIndex = 0; this.wheelIndex < 2; ++this.wheelIndex) {
                        // Wide rivals use a centre offset of (7, 6) instead of (4, 4).
                        if (rival.wide) {
                            this.deltaX = abs(car.wheelX[this.wheelIndex] - (rival.x + 7));
                            this.deltaY = abs(car.wheelY[this.wheelIndex] - (rival.y + 6));
                        } else {
                            this.deltaX = abs(car.wheelX[this.wheelIndex] - (rival.x + halfTile));
                            this.deltaY = abs(car.wheelY[this.wheelIndex] - (rival.y + halfTile));
                        }

                        // active is checked again because the first wheel may already have removed
                        // this rival.
                        if (this.deltaX < margin && this.deltaY < margin && rival.active) {
                            spawnEffect(rival.x, rival.y, 0);
                            rival.active = false;
                            if (trackKinds[trackIndex] == 4) {
                                if (car.playerIndex == 0) {
                                    this.game.spawnEffect(5, rival.x + halfTile - this.game.cameraX, rival.y + halfTile - this.game.cameraY, 0, (byte) 0);
                                }
                                car.score += 5000;
                            }

                            // lapTimer is set to 50 at every rival hit. If it is still above 0
                            // from the previous hit, car 0 steps lapState from 0 to 1 to 2 with a
                            // popup each time, and repeats the third popup while at 2. A hit when
                            // lapTimer is 0 or below resets lapState to 0.
                            if (car.lapTimer > 0) {
                                if (car.playerIndex == 0) {
                                    if (car.lapState == 0) {
                                        this.game.spawnPopupCentered(15, (byte) 74);
                                        car.lapState = 1;
                                    } else if (car.lapState == 1) {
                                        this.game.spawnPopupCentered(15, (byte) 75);
                                        car.lapState = 2;
                                    } else {
                                        this.game.spawnPopupCentered(15, (byte) 76);
                                    }
                                }
                            } else {
                                car.lapState = 0;
                            }

                            car.lapTimer = 50;
                            ++car.lapCount;

                            // Wide rivals give 4 and others give 2, but only if nothing earlier
                            // set the code.
                            if (collisionResult < 0) {
                                if (rival.wide) {
                                    collisionResult = 4;
                                    if (car.playerIndex == 0) {
                                        this.game.spawnPopupAt(2, this.game.screenHeight - (this.game.screenHeight >> 2), (byte) 77);
                                    }
                                } else {
                                    collisionResult = 2;
                                    if (car.playerIndex == 0) {
                                        this.game.spawnPopupAt(2, this.game.screenHeight - (this.game.screenHeight >> 2), (byte) 80);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Return a turn direction when the leading wheel was hit
        if (car.speed > 0) {
            // The leading wheel is wheel 0 when speed is positive, and wheel 1 otherwise (base 5).
            // A hit on it returns a direction 0 to 7 from turnStep, ahead of every negative code.
            // Example: speed 3, wheel 0 on zone3 and heading 70 give 70 < 80, so 1 + 2 = 3.
            if (skipZone[0]) {
                return turnStep(1, car.heading);
            }
        } else if (skipZone[1]) {
            return turnStep(5, car.heading);
        }

        // A wheel on a zone2 tile returns -2, ahead of any collected object.
        if (isInZone2(tileAt(car.wheelX[0], car.wheelY[0]))) {
            return -2;
        }

        if (isInZone2(tileAt(car.wheelX[1], car.wheelY[1]))) {
            return -2;
        }

        // A collisionResult of 0 also ends at -1; that is a zone3 hit that returned no turn, such
        // as one on the trailing wheel.
        if (collisionResult == 1) {
            return -5; // pickup
        } else if (collisionResult == 3) {
            return -4; // bonus box
        } else if (collisionResult == 2) {
            return -3; // rival
        } else if (collisionResult == 4) {
            return -6; // wide rival
        } else {
            return -1; // nothing collected
        }
    }

    // Checks if car overlaps any bonus box — fills collision point
    public final boolean findTargetHit(Car car, Point point) {
        // Builds two points from the car position, each offset by 4 times SineTable values shifted
        // right by 10. The table angles are heading + 144, + 208, + 112 and + 176, masked to
        // 0-255. findRivalHit builds the same points with 4 * instead of << 2.
        int cosFront = SineTable.values[car.heading + 128 + 16 & 255] >> 10;
        int sinFront = SineTable.values[car.heading + 128 + 80 & 255] >> 10;
        int cosBack = SineTable.values[car.heading + 128 - 16 & 255] >> 10;
        int sinBack = SineTable.values[car.heading + 128 + 48 & 255] >> 10;
        int frontLeftX = car.posX - (cosFront << 2);
        int frontLeftY = car.posY + (sinFront << 2);
        int backRightX = car.posX - (cosBack << 2);
        int backRightY = car.posY + (sinBack << 2);

        // Only bonus kinds 1 and 6 count
        for (int j = 0; j < 32; j++) {
            // Only bonus kinds 1 and 6 count here. The lowest slot that intersects wins and fills
            // point with its top-left pixel; if none does, rivals are tried.
            if (bonuses[j].kind == 1 || bonuses[j].kind == 6) {
                if (car.intersects(bonuses[j].x, bonuses[j].y, car.posX, car.posY, frontLeftX, frontLeftY, backRightX, backRightY)) {
                    point.x = bonuses[j].x;
                    point.y = bonuses[j].y;
                    return true;
                }
            }
        }
        return findRivalHit(car, point);
    }

    // Checks if car overlaps any rival — fills collision point
    public final boolean findRivalHit(Car car, Point point) {
        int cosFront = SineTable.values[car.heading + 128 + 16 & 255] >> 10;
        int sinFront = SineTable.values[car.heading + 128 + 80 & 255] >> 10;
        int cosBack = SineTable.values[car.heading + 128 - 16 & 255] >> 10;
        int sinBack = SineTable.values[car.heading + 128 + 48 & 255] >> 10;
        int frontLeftX = car.posX - 4 * cosFront;
        int frontLeftY = car.posY + 4 * sinFront;
        int backRightX = car.posX - 4 * cosBack;
        int backRightY = car.posY + 4 * sinBack;

        for (int j = 0; j < 32; j++) {
            // The first active rival in slots 0 to 31 that intersects wins. point is left
            // unchanged when the method returns false.
            if (rivals[j].active) {
                if (car.intersects(rivals[j].x, rivals[j].y, car.posX, car.posY, frontLeftX, frontLeftY, backRightX, backRightY)) {
                    point.x = rivals[j].x;
                    point.y = rivals[j].y;
                    return true;
                }
            }
        }
        return false;
    }

    // Finds nearest path node to given position
    public final int findNearestPath(int x, int y) {
        // Returns -1 when there are no nodes. Ties keep the earlier node because the test is
        // strict. A node at tile (10, 5) is compared as pixel (80, 40).
        int bestNode = -1;
        int bestDist = -1;

        for (int nodeIdx = 0; nodeIdx < this.pathNodeCount; nodeIdx++) {
            int pathX = pathPoints[nodeIdx << 1] * tileSize;
            int pathY = pathPoints[(nodeIdx << 1) + 1] * tileSize;
            int dist = GameCanvas.distanceApprox(pathX, pathY, x, y);

            if (bestDist < 0 || dist < bestDist) {
                bestDist = dist;
                bestNode = nodeIdx;
            }
        }
        return bestNode;
    }

    // Releases map data, sprite sheets and object pools
    public final void release() {
        // Drops references so the memory can be reclaimed. Drawing, update or collision calls need
        // a new setTrack first.
        tileIds = null;
        tileSet = null;
        objectSheet = null;
        rivalSheet = null;
        rivalShadowSheet = null;
        bonusSheet = null;
        finishSheet = null;
        pathVisited = null;
        pathPoints = null;
        pathAdjacency = null;
        if (pickups != null) {
            for (int i = 0; i < 128; i++) {
                pickups[i] = null;
            }
        }
        pickups = null;
        if (rivals != null) {
            for (int i = 0; i < 32; i++) {
                rivals[i] = null;
            }
        }
        rivals = null;
        if (bonuses != null) {
            for (int i = 0; i < 32; i++) {
                bonuses[i] = null;
            }
        }
        bonuses = null;
        if (effects != null) {
            for (int i = 0; i < 32; i++) {
                effects[i] = null;
            }
        }
        effects = null;
        System.gc();
    }

    // Returns true if a pickup of kind 3 or 4 lies in the given 16-pixel cell
    public final boolean hasPickupInCell(int col, int row) {
        // Cells are 16 pixels, so the pixel position is shifted by 4; for example, a pickup at
        // (40, 24) is in cell (2, 1). Collected pickups have kind -1 and no longer count.
        for (int i = 0; i < pickupCount; i++) {
            if ((pickups[i].kind == 3 || pickups[i].kind == 4) && pickups[i].x >> 4 == col && pickups[i].y >> 4 == row) {
                return true;
            }
        }
        return false;
    }

    // Gives random kinds to up to 16 random bonus slots
    public final void placeBonuses() {
        // Gives kinds to min(16, bonusCount) bonuses, each in a random, still-empty slot below
        // min(32, bonusCount); for example, bonusCount 5 fills all of slots 0 to 4. The while loop
        // retries until it finds an empty slot.
        for (int i = 0; i < 16 && i < bonusCount; i++) {
            boolean placed = false;
            while (!placed) {
                int slot = abs(game.random.nextInt()) % min(32, bonusCount);
                if (bonuses[slot].kind == -1) {
                    // Kinds 0 to 7 are drawn from the shared random source; on kind 0 to 3 tracks
                    // they are drawn again while they are 1 or 6.
                    bonuses[slot].kind = abs(game.random.nextInt()) % 8;
                    // trackKinds holds only 0 to 5, so every case reached here sets placed.
                    switch (trackKinds[game.level.trackIndex]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            // Kinds 1 and 6 are only used on track kinds 4 and 5
                            while (bonuses[slot].kind == 6 || bonuses[slot].kind == 1) {
                                bonuses[slot].kind = abs(game.random.nextInt()) % 8;
                            }
                            placed = true;
                            break;
                        case 4:
                        case 5:
                            placed = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Defines zone boundaries based on track type
    // Configures tile ID ranges for zone1, zone2, zone3, jump, and hazard detection
    public final void configureZones(int trackType) {
        // Surfaces 0 and 2 share the same ranges. Example for surface 1: a wheel on tile 8 is in
        // zone2 and gives -2, and one on tile 30 is in zone3.
        switch (trackType) {
            case 0:
            case 2:
                zone1Range[0] = 0;
                zone1Range[1] = 1;
                zone2Range[0] = 2;
                zone2Range[1] = 30;
                zone3Range[0] = 31;
                zone3Range[1] = 60;
                jumpRange[0] = 0;
                jumpRange[1] = 1;
                hazardRange[0] = 31;
                hazardRange[1] = 34;
                replacementTile = 23;
                break;

            case 1:
                zone1Range[0] = 0;
                zone1Range[1] = 5;
                zone2Range[0] = 6;
                zone2Range[1] = 10;
                zone3Range[0] = 11;
                zone3Range[1] = 45;
                jumpRange[0] = 0;
                jumpRange[1] = 1;
                hazardRange[0] = 18;
                hazardRange[1] = 21;
                replacementTile = 0;
        }
    }

    // Replaces certain tile IDs while a map is loaded
    public final byte mapTileType(byte tileId, int index) {
        // Tile style 1: hazard range and tile 68 are replaced
        if (trackSurfaces[trackIndex] == 1) {
            // On surface 1, the hazard range 18 to 21 and tile 68 become replacementTile.
            // configureZones sets that to 0, a tile that drawTiles does not draw.
            if (tileId >= this.hazardRange[0] && tileId <= this.hazardRange[1]) return (byte) this.replacementTile;
            if (tileId == 68) return (byte) this.replacementTile;
            // Tiles 7-16 in columns 22-46 of rows 0-37 are replaced too
            int px = index % 70;
            // 2660 is 38 rows of 70. Example: index 1425 is column 25 of row 20, so a tile 9 there
            // is replaced.
            if (px > 21 && px < 47 && index < 2660) {
                if (tileId > 6 && tileId < 17) return (byte) this.replacementTile;
            }
        }

        // Hazard range; a replacement of -1 maps tiles 71-73 to fixed ids
        if (tileId >= this.hazardRange[0] && tileId <= this.hazardRange[1]) {
            if (this.replacementTile == -1) {
                if (tileId == 71) return 6;
                if (tileId == 72) return 1;
                if (tileId == 73) return 7;
                return 4;
            }
            // On surfaces 0 and 2, tiles 31 to 34, which lie in zone3, become tile 23, which lies
            // in zone2. A wheel there then gives -2 instead of a turn.
            return (byte) this.replacementTile;
        }

        // Tiles 22-23 are replaced when the hazard range starts at 55
        if ((tileId == 22 || tileId == 23) && this.hazardRange[0] == 55) {
            return (byte) this.replacementTile;
        }

        // Any other tile keeps its raw ID
        return tileId;
    }

    // Absolute value helper
    public final int abs(int value) {
        // Used for the distance tests in resolveCollisions and for the slot and kind choices in
        // placeBonuses.
        if (value < 0) {
            return -value;
        }
        return value;
    }

    // Smaller of two values
    public final int min(int first, int second) {
        if (first < second) {
            return first;
        }
        return second;
    }
}
