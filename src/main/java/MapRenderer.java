/*
 * Loads a tileset and a map from resource files and keeps the map's three tile layers, the
 * per-tile draw table and the tile-group tables in static fields that the other methods read. Each
 * tile is a 16-bit value whose bit fields the getTile helpers decode, and computeMoveCost,
 * probeCell and sampleHeight turn those tiles into move costs, probe results and heights at
 * fractional positions. loadMap also builds a list of animated objects, which updateObjects steps
 * over time and drawObjects draws, redrawing nearby tiles clipped to each object. setupMap and
 * then repeated calls to updateCostMap, until isCostMapDone, grow a cost map outward from a
 * type-14 cell, stored as sorted packed keys that findKeyValue looks up. loadTileset fills
 * tileInfo, which loadMap reads, so it has to run first.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class MapRenderer 
{
	/**
	 * Has the same value as the 65536 that sampleHeight, isSpecialCell and setupMap divide
	 * positions by to get a cell index.
	 */
	public static int tileUnit = 65536;
	public static boolean initialized = false;

	/**
	 * Holds ten bytes per tile type for 256 types. Bytes 0-1 are subtracted to get the sheet
	 * origin, 2 is the total width, 3 the height, 4-5 a draw offset, 6 selects tilesetAlt when
	 * nonzero, 7 the column (frame) count, 8 the animation step and 9 a linked type, where 255
	 * means none.
	 */
	public static byte[] tileInfo;
	public static PngSprite tilesetNormal;
	public static PngSprite tilesetAlt;
	/**
	 * Indexed by a group's compositionType minus one.
	 */
	public static TerrainCell[] tileTypes;
	public int compositionCount;
	/**
	 * Indexed by tile group (bits 8-14 of a tile). The loader fills slots 1 to compositionCount,
	 * so slot 0 keeps 0.
	 */
	public static byte[] compositionType;
	public static byte[] compositionFlags;
	public static short[] compositionTile;

	/**
	 * Three layers, each with two bytes per cell (high byte first), stored row by row.
	 */
	public static byte[][] mapLayers;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * loadMap stores the left and upper values 7 below the bytes read.
	 */
	public static int upperBorder;
	public static int lowerBorder;
	public static int leftBorder;
	public static int rightBorder;
	public static int pointCount;
	public static int[] pointX;
	public static int[] pointY;

	/**
	 * Search cursor shared by startSearch and findNextCell; cursorTile is the tile found at the
	 * cursor.
	 */
	public static int startX;
	public static int startY;
	public static short cursorTile;

	/**
	 * Parallel arrays with one slot per animated object. Only the first objCount slots are in use
	 * after loadMap.
	 */
	public int[] objTileType;
	public int[] objX;
	public int[] objY;
	public int[] objFrame;
	public long[] objLastTime;
	public int[] objDelay;
	public byte[] objDir;
	public int objCount;
	public byte[] cellX;
	public byte[] cellY;

	public static int tilesetId;
	public static int mapId;

	/**
	 * Start values that loadMap takes from the type-19 cell.
	 */
	public static int spawnFacing;
	public static int spawnX;
	public static int spawnY;
	public static int spawnSteps;

	/**
	 * Set by computeMoveCost and read by its callers straight after each call, so another call in
	 * between overwrites them.
	 */
	public static byte lastAction;
	public static boolean lastBlocked;
	public static short lastTile;
	/**
	 * Eleven cell offsets, each from 0 to 3 on both axes, that drawObjects revisits around an
	 * object's cell.
	 */
	private static int[] neighborDx = { 1, 0, 1, 2, 3, 0, 1, 2, 3, 2, 3 };
	private static int[] neighborDy = { 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3 };
	/**
	 * Clip rectangle in screen pixels, set by setClip and applied by drawTileStack.
	 */
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	/**
	 * Shared scratch value that drawStack rewrites on every call.
	 */
	private static int stackHeight;
	/**
	 * Holds keyCount packed keys in ascending order, which is row-major since the row sits in the
	 * highest bits. keyCapacity is the array length.
	 */
	public long[] sortedKeys;
	public int keyCapacity;
	public int keyCount;
	/**
	 * Ring buffer of 48 queue entries, read at queueHead and written at queueTail. It is empty
	 * when the two are equal.
	 */
	public PendingCell[] pendingEntries;
	public int queueHead;
	public int queueTail;
	/**
	 * Built only once the queue drains. Until then findKeyIndex searches every key.
	 */
	public long[] keyIndex;
	/**
	 * Lowest and highest rows dequeued, used to offset into keyIndex.
	 */
	public int minRow;
	public int maxRow;
	/**
	 * Landing cell of setupMap's simulated roll, or -1 when there is none.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Per-map switches that setupMap sets and expandCell reads.
	 */
	public boolean relaxedCost;
	public boolean fullSearch;
	public boolean turnRule;
	/**
	 * Per-map lists that end with 255. linkedCells is read in groups of four by updateCostMap,
	 * skipTiles in pairs by enqueueCell.
	 */
	public short[] linkedCells;
	public short[] skipTiles;

	/**
	 * Sets up the tables only when initialized is true; otherwise every static field keeps its
	 * current value.
	 */
	public MapRenderer()
	{
		if (!initialized)
		{
			return;
		}

		// Uses Integer.MAX_VALUE as the id, so the first loadTileset call never takes its early
		// return.
		tilesetId = 2147483647;
		mapId = 2147483647;
		tileInfo = new byte[10 * 256];
		mapLayers = new byte[3][];
		initTileTypes();
		loadCompositionTable();
	}
	
	/**
	 * Drops the layers and both sprites and resets both ids, so the next loadTileset reloads
	 * everything. The layer array itself stays in place for loadMap to refill.
	 */
	public static final void releaseMemory()
	{
    	for (int i = 0; i < mapLayers.length; i++)
    	{
    		mapLayers[i] = null;
    	}

    	tilesetNormal = null;
    	tilesetAlt = null;
		mapId = 2147483647;
		tilesetId = 2147483647;
    	System.gc();

		try
		{
		  Thread.sleep(10L);
		}
		catch (Exception e)
		{
		}
	}

	public final void initTileTypes()
	{
		// The 24 entries match the five-bit type field of the composition table minus one.
		// sampleHeight and computeMoveCost use their partCount and selectPart, and isSpecialCell
		// uses their shape.
		tileTypes = new TerrainCell[24];
		tileTypes[0] = new TerrainCell((byte) 0, (byte) 1, (byte) 1, 2);
		tileTypes[1] = new TerrainCell((byte) 1, (byte) 0, (byte) 1, 0);
		tileTypes[2] = new TerrainCell((byte) 0, (byte) 1, (byte) 0, 256);
		tileTypes[3] = new TerrainCell((byte) 0, (byte) 2, (byte) 0, 256);
		tileTypes[4] = new TerrainCell((byte) 0, (byte) 1, (byte) 0, 256);
		tileTypes[5] = new TerrainCell((byte) 4, (byte) 0, (byte) 0, 0);
		tileTypes[6] = new TerrainCell((byte) 0, (byte) 1, (byte) 2, 2);
		tileTypes[7] = new TerrainCell((byte) 0, (byte) 1, (byte) 3, 2);
		tileTypes[8] = new TerrainCell((byte) 0, (byte) 1, (byte) 5, 2);
		tileTypes[9] = new TerrainCell((byte) 0, (byte) 1, (byte) 6, 2);
		tileTypes[10] = new TerrainCell((byte) 1, (byte) 0, (byte) 4, 0);
		tileTypes[11] = new TerrainCell((byte) 1, (byte) 0, (byte) 3, 0);
		tileTypes[12] = new TerrainCell((byte) 0, (byte) 1, (byte) 1, 1);
		tileTypes[13] = new TerrainCell((byte) 0, (byte) 1, (byte) 1, 1);
		tileTypes[14] = new TerrainCell((byte) 2, (byte) 0, (byte) 0, 0);
		tileTypes[15] = new TerrainCell((byte) 3, (byte) 0, (byte) 0, 0);
		tileTypes[16] = new TerrainCell((byte) 0, (byte) 1, (byte) 0, 2);
		tileTypes[17] = new TerrainCell((byte) 5, (byte) 0, (byte) 0, 0);
		tileTypes[18] = new TerrainCell((byte) 0, (byte) 1, (byte) 1, 2);
		tileTypes[19] = new TerrainCell((byte) 0, (byte) 1, (byte) 1, 2);
		tileTypes[20] = new TerrainCell((byte) 0, (byte) 1, (byte) 0, 2);
		tileTypes[21] = new TerrainCell((byte) 0, (byte) 1, (byte) 0, 2);
		tileTypes[22] = new TerrainCell((byte) 0, (byte) 2, (byte) 1, 2);
		tileTypes[23] = new TerrainCell((byte) 0, (byte) 2, (byte) 1, 2);
	}

	/**
	 * checklist.bin holds a count byte followed by two bytes per group. Any read error is
	 * swallowed and leaves the tables as far as they were filled.
	 */
	public final void loadCompositionTable()
	{
		try
		{
			InputStream file = GameCanvas.openResource("checklist.bin");
			this.compositionCount = (file.read() & 0xFF);
			compositionType = new byte[this.compositionCount + 1];
			compositionFlags = new byte[this.compositionCount + 1];
			compositionTile = new short[this.compositionCount + 1];

			for (int i = 0; i < this.compositionCount; i++)
			{
				int value = file.read() & 0xFF;
				// Example: the byte 0x1A gives type 0x1A >> 3 = 3 and flags 0x1A & 7 = 2.
				compositionType[(i + 1)] = ((byte)(value >> 3 & 0x1F));
				compositionFlags[(i + 1)] = ((byte)(value & 0x7));
				compositionTile[(i + 1)] = ((short)(file.read() & 0xFF));
			}

			file.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns true at once when id is already loaded. A false return means a read failed or
	 * requestRepaint refused to continue.
	 */
	public final boolean loadTileset(int id)
	{
		if (tilesetId == id)
		{
			return true;
		}

		GameCanvas.releaseResources();
		tilesetId = id;
		mapId = 2147483647;
		GameView currentScr = GameCanvas.currentScreen();

		try
		{
			// The same resource is decoded twice, with the second PngSprite argument false and
			// then true, and tileInfo byte 6 chooses between the two results.
			tilesetNormal = new PngSprite(GameCanvas.openResource("tileset" + tilesetId + ".tls"), false);

			// The numbers passed to requestRepaint rise through loading (8, 16, 20, then 21 to 30
			// in loadMap). A false answer stops loading.
			if (!currentScr.requestRepaint(8))
			{
				return false;
			}

			System.gc();
			tilesetAlt = new PngSprite(GameCanvas.openResource("tileset" + tilesetId + ".tls"), true);

			if (!currentScr.requestRepaint(16))
			{
				return false;
			}

			System.gc();
			Thread.sleep(100L);
		}
		catch (Exception e)
		{
			return false;
		}

		try
		{
			InputStream file;
		
			(file = GameCanvas.openResource("all.info")).skip(3 * tilesetId);
			// Reads a three-byte little-endian offset, counted from just after these bytes, with
			// two more bytes skipped before the data. Example: bytes 0x10 0x02 0x00 give 528.
			int offset = file.read() + ((file.read() << 8) + (file.read() << 16));
			file.skip(offset + 2);
			file.read(tileInfo);
			file.close();

			if (!currentScr.requestRepaint(20))
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		} finally {
			System.gc();
		}

		return true;
	}

	/**
	 * Read as a signed byte, unlike drawStack, which masks the same byte.
	 */
	private int tileColumns(int type)
	{
		return tileInfo[(type * 10 + 7)];
	}

	private byte tileAnimDirection(int type)
	{
		return tileInfo[(type * 10 + 8)];
	}

	private int tileLinkedType(int type)
	{
		return tileInfo[(type * 10 + 9)] & 0xFF;
	}

	/**
	 * Reads the map picked by gameMode and course, replacing the layers, control points, borders
	 * and object list, then finds the spawn cell. It returns false on any exception or when
	 * requestRepaint refuses to continue.
	 */
	public final boolean loadMap(int id)
    {
    	mapId = id;

    	for (int i = 0; i < 3; i++)
    	{
    		mapLayers[i] = null;
    	}

    	System.gc();
    	GameView currentScr = GameCanvas.currentScreen();
    	InputStream file = null;

    	try
        {
        	// Drops any cost map from the previous map, because its keys refer to old cells.
        	clearCostMap();
    		objCount = 0;

    		String filename = null;

    		if (GameCanvas.gameMode == 4)
    		{
    			filename = "/res/maps/maps0.map";
    		}
    		else
    		{
    			filename = "/res/maps/maps" + (GameCanvas.currentCourse + 1) + ".map";
    		}

    		file = getClass().getResourceAsStream(filename);
    		file.skip(3 * mapId);
			int offset = file.read() + ((file.read() & 0xFF) << 8) + ((file.read() & 0xFF) << 16);
    		file.skip(offset + 2);

    		if (!currentScr.requestRepaint(21)) 
    			return false;

    		// Width and height are single bytes, so both are at most 255. This also keeps x within
    		// the eight bits that the cost-map keys give it.
    		mapWidth = file.read();
    		mapHeight = file.read();
    		pointCount = file.read() & 0xFF;
    		pointX = new int[pointCount];
    		pointY = new int[pointCount];
    		DataInputStream dis = new DataInputStream(file);

    		for (int i = 0; i < pointCount; i++)
    		{
    			// DataInputStream reads each coordinate as a signed big-endian short.
    			pointX[i] = dis.readShort();
    			pointY[i] = dis.readShort();
    		}

    		if (!currentScr.requestRepaint(22))
    			return false; 

    		leftBorder = (file.read() - 7);
    		upperBorder = (file.read() - 7);
    		rightBorder = file.read();
    		lowerBorder = file.read();

    		for (int i = 0; i < 3; i++)
    		{
    			mapLayers[i] = new byte[mapWidth * mapHeight * 2];

    			// Example: for layers 0, 1 and 2 the value is 22 + 13/10 = 23, 22 + 26/10 = 24 and
    			// 22 + 40/10 = 26.
    			if (!currentScr.requestRepaint(22 + 40 * (i + 1) / 3 / 10))
    				return false;

    			dis.readFully(mapLayers[i]);
    		}

    		// A cell gives up to two objects, so the object arrays have room for two per cell;
    		// cellX and cellY hold each object's cell.
    		objCount = file.read();
    		objX = new int[2 * objCount];
    		objY = new int[2 * objCount];
    		objTileType = new int[2 * objCount];
    		objFrame = new int[2 * objCount];
    		objLastTime = new long[2 * objCount];
    		objDelay = new int[2 * objCount];
    		objDir = new byte[2 * objCount];
    		cellX = new byte[2 * objCount];
    		cellY = new byte[2 * objCount];
    		byte[] columns = new byte[objCount];
    		byte[] rows = new byte[objCount];
    		byte[] layers = new byte[objCount];
    		int k = 0;
    		dis.readFully(columns);
    		dis.readFully(rows);
    		dis.readFully(layers);
			file.close();
            short cell;
    		for (int i = 0; i < objCount; i++)
    		{
    			// Only cells whose tile has bit 15 clear produce objects. The group's start tile
    			// is animated only when it has more than one column, and its linked type is always
    			// added when it is not 255.
    			if (isSolid(cell = getCellTile(columns[i], rows[i], layers[i])))
    			{
    				short type = getTileStart(cell);
    				int span = getTileSpan(cell);

    				if (tileColumns(type) > 1)
    				{
    					cellX[k] = columns[i];
    					cellY[k] = rows[i];
    					objX[k] = tileToScreenX(columns[i], rows[i], span);
    					objY[k] = tileToScreenY(columns[i], rows[i], span);
    					objTileType[k] = type;
    					objLastTime[k] = 0L;
    					// Types 190 and 191 hold for 5000 ms between runs, while every other type
    					// steps every 200 ms.
    					objDelay[k] = (type == 190 || type == 191 ? 5000 : 200);
	
    					if (tileColumns(type) > 1)
    					{
    						objDir[k] = tileAnimDirection(type);
    					}
    					else
    						objDir[k] = 0;
    					
    					// A type that steps backwards starts on its last frame so that it counts
    					// down. The other types start at frame 0, the array default.
    					if (objDir[k] == -1)
    					{
    						objFrame[k] = (tileColumns(type) - 1);
    					}

    					k++;
    				}

    				if ((type = (short)tileLinkedType(type)) != 255)
    				{
    					cellX[k] = columns[i];
    					cellY[k] = rows[i];
    					objX[k] = tileToScreenX(columns[i], rows[i], span);
    					objY[k] = tileToScreenY(columns[i], rows[i], span);
    					objTileType[k] = type;
    					objLastTime[k] = 0L;
    					objDelay[k] = (type == 190 || type == 191 ? 5000 : 200);
	
    					if (tileColumns(type) > 1)
    					{
    						objDir[k] = tileAnimDirection(type);
    					}
    					else
    					{
    						objDir[k] = 0;
    						// A linked type with a single column never animates: with
    						// Long.MAX_VALUE as its last time, currentTime minus it is never above
    						// the delay.
    						objLastTime[k] = 9223372036854775807L;
    					}
    					
    					if (objDir[k] == -1)
    					{
    						objFrame[k] = (tileColumns(type) - 1);
    					}
    					
    					k++;
    				}
    			}

    			// The loop body does not run when objCount is 0, so the division never sees 0.
    			if (!currentScr.requestRepaint(26 + 40 * (i + 1) / objCount / 10))
    				return false;
    		}

    		// k can reach twice the cell count, which is why the arrays hold two slots per listed
    		// cell.
    		objCount = k;

    		// The last cell found in the scan order that holds type 19 becomes the spawn point.
    		// cursorTile 0 means nothing was found, and steps then default to 2.
    		startSearch(19);
    		spawnX = startX;
    		spawnY = startY;
    		spawnSteps = (cursorTile != 0 ? tileTypes[(compositionType[((cursorTile & 0x7F00) >> 8)] - 1)].partCount : 2);
    		spawnFacing = compositionFlags[((cursorTile & 0x7F00) >> 8)];
    		System.gc();
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    	finally
    	{
    		// An early return or a read error leaves the stream open; closing it twice is harmless.
    		try
    		{
    			file.close();
    		}
    		catch (Exception e)
    		{
    		}
    		System.gc();
    	}
    	
    	return true;
    }

	/**
	 * Reads one cell of one layer as an unsigned 16-bit value. Off the map, layer 0 gives a fixed
	 * nonzero tile and the other layers give 0, so hasNextLayer stops at layer 0.
	 */
	public static final short getCellTile(int x, int y, int z)
	{
		if ((x >= mapWidth) || (y >= mapHeight) || (z >= 3) || (x < 0) || (y < 0))
		{
			return (short)(z == 0 ? 384 : 0);
		}

		int base = (x + y * mapWidth) << 1;

		return (short)(((mapLayers[z][base] & 0xFF) << 8) + (mapLayers[z][(base + 1)] & 0xFF));
	}

	/**
	 * Returns the highest layer's tile that is nonzero, falling back to layer 0's tile even when
	 * it is 0.
	 */
	public static final short findTopTile(int x, int y)
	{
		if ((x >= mapWidth) || (y >= mapHeight) || (x < 0) || (y < 0))
		{
			return 384;
		}

		short tile = 0;
		int z = 3;
		int base = (x + y * mapWidth) << 1;

		do
		{
			z--;
			tile = (short)(((mapLayers[z][base] & 0xFF) << 8) + (mapLayers[z][(base + 1)] & 0xFF));
		}
		while ((z > 0) && (tile == 0));

		return tile;
	}

	/**
	 * Returns the top layer's span plus the index of the first part whose currentCollisionKind is 0, 2 or 3,
	 * and leaves that action and tile in lastAction and lastTile for the caller to read right
	 * after. With no such part it returns span plus length, or 256 when the part count is 256 or
	 * more.
	 */
	public static final int computeMoveCost(int x, int y, boolean diagonal)
	{
		lastBlocked = diagonal;
		int z;

		// walk up to the topmost occupied layer
		for (z = 0; hasNextLayer(x, y, z); z++)
		{
		}

		short tile = getCellTile(x, y, z);
		int length = getTileLength(tile);
		int c = length;
		lastBlocked = false;

		// A part count of 256 or more makes the loop test only two parts and sets lastBlocked,
		// which updateCostMap turns into a 256 penalty. Example: span 2 whose first part is kind 1
		// and second kind 0 returns 3.
		if (c >= 256)
		{
			c = 2;
			lastBlocked = true;
		}

		TerrainCell type = tileTypes[getTileTypeIndex(tile)];
		int span = getTileSpan(tile);
		int base = span;

		for (; c > 0; c--)
		{
			// Parts are indexed from the tile's low three bits, so the part selected is the one
			// that base - span steps above the span.
			type.selectPart(getTileStep(tile, base - span));

			if ((TerrainCell.currentCollisionKind == 2) || (TerrainCell.currentCollisionKind == 3) || (TerrainCell.currentCollisionKind == 0))
			{
				lastAction = TerrainCell.currentCollisionKind;
				lastTile = tile;
				return base;
			}

			base++;
		}

		if (length >= 256)
		{
			base = 256;
		}

		lastAction = 0;
		lastTile = 0;
		return base;
	}

	/**
	 * Returns an empty MenuItem outside the map. Otherwise it walks the layers from 0: z below a
	 * layer's span ends the walk, with collisionKind 1 if no lower layer covered z. z inside a layer's
	 * parts records that part.
	 */
	public static final MenuItem probeCell(int x, int y, int z)
	{
		MenuItem probe = new MenuItem();

		if ((x < 0) || (x >= mapWidth) || (y < 0) || (y >= mapHeight) || (z < 0))
		{
			return probe;
		}

		int layer = 0;
		boolean found = false;

		while (true)
		{
			short tile = getCellTile(x, y, layer);
			int span = getTileSpan(tile);

			if (z < span)
			{
				if (!found)
				{
					probe.collisionKind = 1;
				}

				return probe;
			}
			
			if ((z < span + getTileLength(tile)))
			{
				probe.handler = tileTypes[getTileTypeIndex(tile)];
				probe.partId = getTileStep(tile, z - span);
				probe.direction = getTileFlags(tile);
				probe.handler.selectPart(probe.partId);
				probe.collisionKind = TerrainCell.currentCollisionKind;
				found = true;
			}

			if (!hasNextLayer(x, y, layer))
			{
				return probe;
			}

			layer++;
		}
	}

	/**
	 * Advances every object whose delay has passed by its direction, then wraps it or, for types
	 * 190 and 191, bounces it at the ends. Returns true if any object was due, so callers can tell
	 * whether a redraw is needed.
	 */
	public final boolean updateObjects()
	{
		long currentTime = GameCanvas.totalPlayTime;
		boolean updated = false;

		for (int i = 0; i < objCount; i++)
		{
			// 190 and 191 keep their old time on middle frames, so once their hold ends they step
			// on every call until they reach an end.
			if (currentTime - objLastTime[i] <= objDelay[i])
				continue;

			updated = true;
			int type = objTileType[i];
			int fr = (objFrame[i] + objDir[i]);

			// The switch reads the type's own direction byte, not objDir. Types with any other
			// value skip the frame write entirely.
			switch (tileAnimDirection(type))
			{
			case -1:
			{
				if (fr < 0)
				{
					if ((type == 190) || (type == 191))
					{
						objDir[i] = 1;
						fr += objDir[i];
						// fr is -1 here, so adding the new direction of 1 gives frame 0. Setting
						// the time to currentTime + 500 - delay makes the next step due 500 ms
						// later instead of 5000.
						objLastTime[i] = (currentTime + 500L - objDelay[i]);
					}
					else
					{
						fr = (tileColumns(type) - 1);
						objLastTime[i] = currentTime;
					}
				}
				else if (fr >= tileColumns(type))
				{
					if ((type == 190) || (type == 191))
					{
						fr--;
						objDir[i] = -1;
					}
					else
					{
						fr = 0;
					}

					// A bounce at the top end for 190 and 191 restarts the full 5000 ms hold.
					objLastTime[i] = currentTime;
				} 
				else if ((type != 190) && (type != 191))
				{
					objLastTime[i] = currentTime;
				}

				break;
			}
			case 1:
			{
				if (fr >= tileColumns(type))
				{
					if ((type == 190) || (type == 191))
					{
						objDir[i] = -1;
						fr--;
						objLastTime[i] = (currentTime + 500L - objDelay[i]);
					}
					else
					{
						fr = 0;
						objLastTime[i] = currentTime;
					}
				}
				else if (fr < 0)
				{
					if ((type == 190) || (type == 191))
					{
						fr = 0;
						objDir[i] = 1;
					}
					else
					{
						fr = (tileColumns(type) - 1);
					}

					objLastTime[i] = currentTime;
				} 
				else if ((type != 190) && (type != 191))
				{
					objLastTime[i] = currentTime;
				}

				break;
			}
			default:
				continue;
			}

			// The byte cast keeps the value unchanged, since frames stay below the column count.
			objFrame[i] = ((byte)fr);
		}

		return updated;
	}

	/**
	 * Draws each object's current frame and then redraws the tiles in front of it, clipped to the
	 * object's rectangle, so that those tiles cover the object.
	 */
	public final void drawObjects(GameScreen scr)
	{
		for (int i = 0; i < objCount; i++)
		{
			int type = objTileType[i];
			int o = type * 10;
			// Each frame is the total width divided by the column count, and frame n starts n
			// widths further along the sheet. Example: width 60 with 3 columns gives 20-pixel
			// frames, and frame 2 moves the sheet origin 40 pixels.
			int width = ((tileInfo[(o + 2)] & 0xFF) / tileInfo[(o + 7)]);
			int height = tileInfo[(o + 3)] & 0xFF;
			int x = objX[i] + tileInfo[(o + 4)];
			int y = objY[i] + tileInfo[(o + 5)];
			int lx = x - (tileInfo[(o + 0)] & 0xFF) - width * objFrame[i];
			int ly = y - (tileInfo[(o + 1)] & 0xFF);

			// When the sprite is not added, the overlap redraw for that object is skipped as well.
			if (!scr.addClippedSprite(tileInfo[(o + 6)] != 0 ? tilesetAlt : tilesetNormal, lx, ly, x, y, width, height, 0))
				continue;

			// All the redrawn tiles below are clipped to this rectangle by drawTileStack.
			GameField.mapRenderer.setClip(x, y, width, height);
			byte cX = cellX[i];
			byte cY = cellY[i];
			int scX = tileToScreenX(cX, cY, 0);
			int scY = tileToScreenY(cX, cY, 0);
			short cell = 0;
			int group = ((cell = findTopTile(cX, cY)) & 0x7F00) >> 8;

			if (group == 9)
			{
				GameField.mapRenderer.drawTileStack(scr, scX, scY, cell);
			}
			
			// redraw neighbouring cells that may overlap the object
			for (int di = 0; di < neighborDx.length; di++)
			{
				int z = 0;

				while (z < 3)
				{
					cell = getCellTile(cX + neighborDx[di], cY + neighborDy[di], z++);
					// Moving one cell along x shifts 10 pixels right and 5 down, and one cell
					// along y shifts 10 left and 5 down, the same steps as tileToScreenX and
					// tileToScreenY.
					int dx = scX + 10 * (neighborDx[di] - neighborDy[di]);
					int dy = scY + 5 * (neighborDx[di] + neighborDy[di]);

					// Only these groups are redrawn. Off-map neighbours read as group 1 on layer 0
					// and 0 above it, and neither is in the list.
					if (((group = getTileGroup(cell)) >= 2) && (group <= 6) || ((group >= 7) && (group <= 20)) || (group == 106) || ((group >= 121) && (group <= 123)) || ((group >= 22) && (group <= 29)))
					{
						if ((cell & 0x80) >> 7 != 0)
						{
							GameField.mapRenderer.setClip(x, y, width, height);
						}

						// For these groups, tiles with bit 15 set are drawn with that bit cleared,
						// moved half a cell in a direction chosen by the group.
						if ((((group >= 12) && (group <= 15)) || ((group >= 3) && (group <= 6))) && !isSolid(cell))
						{
							cell = (short)(cell & 0x7FFF);

							switch (group)
							{
							default:
								break;
							case 12:
							case 3:
								dx += 10;
								dy += 5;
								break;
							case 13:
							case 4:
								dx -= 10;
								dy += 5;
								break;
							case 14:
							case 5:
								dx += 10;
								dy += 5;
								break;
							case 15:
							case 6:
								dx -= 10;
								dy += 5;
							}
						}

						GameField.mapRenderer.drawTileStack(scr, dx, dy, cell);
					}
				}
			}
		}
	}

	/**
	 * Stores the rectangle for later drawTileStack calls on this instance. Nothing is drawn here.
	 */
	public final void setClip(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	/**
	 * Draws a cell's levels bottom to top using the unanimated images of its group's start type
	 * and of the start type's linked type. Types with more than one column are left to the object
	 * list, and tiles with bit 15 set draw nothing.
	 */
	public final void drawStack(int x, int y, short cell)
    {
		if ((cell & 0x8000) >> 15 == 0)
		{
			int type = (cell & 0x7F00) >> 8;
			short start = compositionTile[type];
			int linked = tileLinkedType(start);

			// A cell of 0 takes 2 parts without reading tileTypes, since group 0's type slot is
			// never loaded.
			type = (cell != 0 ? tileTypes[(compositionType[type] - 1)].partCount : 2);

			// With bit 7 clear, bits 3-6 plus one give the level count. With bit 7 set, a single
			// level is raised 10 pixels per unit in those bits. Example: bits 3-6 equal to 3 with
			// bit 7 clear give 4 levels.
			if ((cell & 0x80) >> 7 == 0)
			{
				stackHeight = (((cell & 0x78) >> 3) + 1);
				y -= 10;
			}
			else
			{
				stackHeight = 1;
				y -= ((cell & 0x78) >> 3 << 1) * 5;
			}

			int o = start * 10;
			int linkedOffset = linked * 10;
			int startColumns = tileInfo[(o + 7)] & 0xFF;
			int linkedColumns = tileInfo[(linkedOffset + 7)] & 0xFF;

			for (int i = 0; i < stackHeight; i++)
			{
				if (startColumns == 1)
				{
					GameView.drawTiled(tileInfo[(o + 6)] != 0 ? tilesetAlt : tilesetNormal, x, y, tileInfo[(o + 2)] & 0xFF, tileInfo[(o + 3)] & 0xFF, tileInfo[(o + 4)], tileInfo[(o + 5)], tileInfo[(o + 0)] & 0xFF, tileInfo[(o + 1)] & 0xFF);
				}

				if ((linkedColumns == 1) && (linked != 255))
				{
					GameView.drawTiled(tileInfo[(linkedOffset + 6)] != 0 ? tilesetAlt : tilesetNormal, x, y, tileInfo[(linkedOffset + 2)] & 0xFF, tileInfo[(linkedOffset + 3)] & 0xFF, tileInfo[(linkedOffset + 4)], tileInfo[(linkedOffset + 5)], tileInfo[(linkedOffset + 0)] & 0xFF, tileInfo[(linkedOffset + 1)] & 0xFF);
				}

				// Each level sits 5 pixels per part above the one below it. Example: 2 parts gives
				// 10 pixels.
				y -= 5 * type;
			}
		}
    }

	/**
	 * Same level layout as drawStack, but it draws only the start type's first frame and crops
	 * every level to the clip rectangle from setClip.
	 */
	public final void drawTileStack(GameView scr, int x, int y, short cell)
	{
		int type = getTileGroup(cell);
		short start = compositionTile[type];
		// type now holds the pixel rise per level, which is 5 times the part count.
		type = tileTypes[(compositionType[((cell & 0x7F00) >> 8)] - 1)].partCount * 5;
		int stackHeight;

		if ((cell & 0x80) >> 7 == 0)
		{
			stackHeight = ((cell & 0x78) >> 3) + 1;
			y -= 10;
		}
		else
		{
			stackHeight = 1;
			y -= ((cell & 0x78) >> 3 << 1) * 5;
		}

		int o = start * 10;
		int width = (tileInfo[(o + 2)] & 0xFF) / tileInfo[(o + 7)];
		int height = tileInfo[(o + 3)] & 0xFF;
		int lx = x + tileInfo[(o + 4)];
		int ly = y + tileInfo[(o + 5)];
		int offsetX = lx - (tileInfo[(o + 0)] & 0xFF);
		int offsetY = ly - (tileInfo[(o + 1)] & 0xFF);
		// The horizontal crop is the same for every level, so it is computed once. The vertical
		// crop moves with each level.
		int curX = Math.max(clipX, lx);
		int curW = Math.min(clipX + clipW, lx + width) - curX;

		for (int i = 0; i < stackHeight; i++)
		{
			int curY = Math.max(clipY, ly);
			int curH = Math.min(clipY + clipH, ly + height) - curY;
			scr.addClippedSprite(tileInfo[(o + 6)] != 0 ? tilesetAlt : tilesetNormal, offsetX, offsetY, curX, curY, curW, curH, 0);
			offsetY -= type;
			ly -= type;
		}
	}

	/**
	 * Starting from the map size makes the first scan cover every cell, beginning at the
	 * bottom-right corner.
	 */
	public static final boolean startSearch(int tileType)
	{
		startX = mapWidth;
		startY = mapHeight;
		return findNextCell(tileType);
	}

	/**
	 * Each later call starts one row above the last hit and, on every row, tests only the columns
	 * left of the last hit's column. Returns false and leaves the cursor unchanged when nothing
	 * matches.
	 */
	public static final boolean findNextCell(int tileType)
	{
		// scans backwards from the last found position
		int y = startY;

		while (y-- > 0)
		{
			int x = startX;

			while (x-- > 0)
			{
				int z = 3;

				// Layers are tested from the top down, so the highest matching tile in a cell is
				// the one found.
				while (z-- > 0)
				{
					int base = x + y * mapWidth << 1;
					short tile = (short)((mapLayers[z][base + 1] & 0xFF) + ((mapLayers[z][base] & 0xFF) << 8));

					if ((tile != 0) && (getTileTypeIndex(tile) == tileType))
					{
						startX = x;
						startY = y;
						cursorTile = tile;
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * tx and ty are in 1/65536 of a cell. The result counts heights where 32768 is one part,
	 * climbing through the layers until an open part or the top is reached. Off the map it returns
	 * 256.
	 */
	public static final int sampleHeight(int tx, int ty, boolean bounds)
	{
		int mx = tx / 65536;
		int my = ty / 65536;

		if ((mx < 0) || (mx >= mapWidth) || (my < 0) || (my >= mapHeight))
		{
			return 256;
		}

		int z = 0;
		int base = (mx + my * mapWidth << 1);
		short tile = (short)(((mapLayers[0][base] & 0xFF) << 8) + (mapLayers[0][(base + 1)] & 0xFF));
		int h;

		do
		{
			int type = (tile & 0x7F00) >> 8;
			TerrainCell ts = tileTypes[(compositionType[type] - 1)];
			int parts = tile != 0 ? ts.partCount : 2;
			// Matches getTileSpan: 2 for tiles with bit 7 clear, otherwise twice bits 3-6.
			int span = (tile & 0x80) >> 7 == 0 ? 2 : (tile & 0x78) >> 3 << 1;

			// The span is counted in parts, so shifting left by 15 scales it by 32768.
			h = span << 15;

			for (int i = 0; i < parts; i++)
			{
				ts.selectPart((tile & 0x7) + i % ts.partCount); 

				switch (TerrainCell.currentCollisionKind)
				{
				case 0:
				{
					// With bounds set, a part whose currentSurface is 5 adds a full 65536 and the scan
					// continues instead of returning.
					if (bounds && (TerrainCell.currentSurface == 5))
					{
						h += 65536;
						break;
					}

					return h;
				}
				case 2:
				{
					int fx = tx % 65536;
					int fy = ty % 65536;

					boolean passable = false;
					// The flags choose which half of the cell, split along a diagonal, is open.
					// Example with flags 1: at fx 16384 and fy 32768, fy > fx, so the height
					// returns without the extra 32768.
					switch (compositionFlags[type])
					{
					default:
						break;
					case 0:
						passable = fy > 65536 - fx;
						break;
					case 1:
						passable = fy > fx;
						break;
					case 2:
						passable = fy < 65536 - fx;
						break;
					case 3:
						passable = fy < fx;
					}

					if (!passable)
					{
						h += 32768;
						break;
					}

					return h;
				}
				case 3:
				{
					int fx = tx % 65536;
					int fy = ty % 65536;

					switch (compositionFlags[type])
					{
					default:
						break;
					case 0:
						// Adds a ramp that runs from 0 to 32768 across the cell. Example with
						// flags 0: fx 16384 adds 32768 * 49152 / 65536 = 24576.
						h += 32768 * (65536 - fx) / 65536;
						break;
					case 1:
						h += 32768 * (65536 - fy) / 65536;
						break;
					case 2:
						h += 32768 * fx / 65536;
						break;
					case 3:
						h += 32768 * fy / 65536;
					}

					return h;
				}
				default:
					h += 32768;
					break;
				}

				// After one part of a 256-part tile, the result is 256 << 15, whatever that part
				// contributed.
				if (parts == 256)
				{
					return parts << 15;
				}
			}

			if (z + 1 >= 3)
			{
				return h;
			}

			++z;
		}
		while ((tile = (short)(((mapLayers[z][base] & 0xFF) << 8) + (mapLayers[z][(base + 1)] & 0xFF))) != 0);
		return h;
	}

	/**
	 * Returns true when the top tile's type has shape 4, and false off the map.
	 */
	public static final boolean isSpecialCell(int tx, int ty)
	{
		int mx = tx / 65536;
		int my = ty / 65536;

		if ((mx < 0) || (mx >= mapWidth) || (my < 0) || (my >= mapHeight))
		{
			return false;
		}

		short tile = findTopTile(mx, my);
		int type = (tile & 0x7F00) >> 8;

		return tileTypes[(compositionType[type] - 1)].shape == 4;
	}

	/**
	 * Layers above 2 do not exist, and an empty (0) layer above means z is the top.
	 */
	public static final boolean hasNextLayer(int x, int y, int z)
	{
		return (z + 1 < 3) && (getCellTile(x, y, z + 1) != 0);
	}

	public static final short getTileFlags(short tile)
	{
		return (short)compositionFlags[getTileGroup(tile)];
	}

	public final short getTileStart(short tile)
	{
		return compositionTile[getTileGroup(tile)];
	}

	public static final int getTileTypeIndex(short tile)
	{
		return compositionType[(getTileGroup(tile))] - 1;
	}

	/**
	 * Bits 8-14 of a tile give the index into the composition tables.
	 */
	public static final int getTileGroup(short tile)
	{
		return (tile & 0x7F00) >> 8;
	}

	/**
	 * Tile 0 is answered with 2 rather than read through tileTypes, since group 0's type slot
	 * stays 0.
	 */
	public static final int getTileLength(short tile)
	{
		return tile != 0 ? tileTypes[(getTileTypeIndex(tile))].partCount : 2;
	}

	/**
	 * Example: low bits 1 with a part count of 3 give 1, 2 and 3 for i values of 0, 1 and 2.
	 */
	public static final int getTileStep(short tile, int i)
	{
		return ((tile & 0x7) + i % tileTypes[(getTileTypeIndex(tile))].partCount);
	}

	public static final boolean isForward(short tile)
	{
		return (tile & 0x80) >> 7 == 0;
	}

	/**
	 * Example: bit 7 set with bits 3-6 equal to 3 gives 6, and with bit 7 clear the span is always
	 * 2.
	 */
	public static final int getTileSpan(short tile)
	{
		return isForward(tile) ? 2 : ((tile & 0x78) >> 3) * 2;
	}

	/**
	 * True when bit 15 is clear.
	 */
	public static final boolean isSolid(short tile)
	{
		return (tile & 0x8000) >> 15 == 0;
	}

	/**
	 * Takes fractional positions: each whole cell moves 10 pixels across, and height z moves 5
	 * pixels up per 32768. Example: (65536, 0, 0) gives x 8 and y 6.
	 */
	public static final int isoToScreenX(int x, int y, int z)
	{
		return ((x - y) * 10 / 65536 - 2);
	}

	public static final int isoToScreenY(int x, int y, int z)
	{
		return ((x + y) * 5 / 65536 + 1 - z * 5 / 32768);
	}

	/**
	 * Takes whole cells. h raises the result 5 pixels per unit and is not used for x.
	 */
	public static final int tileToScreenX(int tx, int ty, int h)
	{
		return (tx - ty) * 10 - 10;
	}

	public static final int tileToScreenY(int tx, int ty, int h)
	{
		return (tx + ty) * 5 + 10 - h * 5;
	}

	/**
	 * Inverts tileToScreenX and tileToScreenY. Example: cell (3, 1) maps to pixel (10, 30), and
	 * screenToTileX(10, 30) = 600/200 = 3 while screenToTileY(10, 30) = 200/200 = 1.
	 */
	public static final int screenToTileX(int x, int y)
	{
		return (x * 10 + y * 20 - 100) / 200;
	}

	public static final int screenToTileY(int x, int y)
	{
		return (y * 20 - x * 10 - 300) / 200;
	}

	/**
	 * Resets the search state, applies per-map switches and seeds the queue from a type-14 cell.
	 * updateCostMap then has to be called until isCostMapDone.
	 */
	public final void setupMap()
	{
		clearCostMap();
		// If no type-14 cell exists, the cursor stays at the map size and that cell is the one
		// enqueued.
		startSearch(14);
		int sx = startX;
		int sy = startY;
		sortedKeys = new long[128];
		keyCapacity = 128;
		pendingEntries = new PendingCell[48];
		queueTail = 0;
		queueHead = 0;
		keyCount = 0;
		targetX = -1;
		targetY = -1;
		boolean hasTilt = true;
		fullSearch = true;
		relaxedCost = false;
		turnRule = true;
		linkedCells = null;
		skipTiles = null;

		int mi = mapId;
		int ti = tilesetId;

		// Each switch depends on both tilesetId and mapId, so it assumes both were loaded.
		if ((ti == 2) && (mi == 6))
		{
			hasTilt = false;
		}

		if ((ti == 1) && (mi == 8))
		{
			hasTilt = false;
		}

		if ((ti == 3) && (mi == 6))
		{
			fullSearch = false;
		}

		if ((ti == 5) && (mi == 4))
		{
			relaxedCost = true;
		}

		if ((ti == 3) && (mi == 4))
		{
			turnRule = false;
		}

		if ((ti == 3) && (mi == 8))
		{
			linkedCells = new short[] { 16, 15, 17, 11, 255, };
		}

		if ((ti == 4) && (mi == 6))
		{
			skipTiles = new short[] { 22, 17, 22, 18, 14, 17, 14, 18, 14, 22, 17, 24, 20, 24, 255 };
		}

		if ((ti == 5) && (mi == 9))
		{
			linkedCells = new short[] { 18, 24, 19, 13, 23, 19, 13, 18, 255 };
		}

		if ((ti == 5) && (mi == 5))
		{
			skipTiles = new short[] { 14, 19, 24, 19, 255 };
		}

		if ((ti == 0) && (mi == 6))
		{
			skipTiles = new short[] {  19, 23, 255 };
		}

		if ((ti == 4) && (mi == 3))
		{
			skipTiles = new short[] { 21, 22, 13, 27, 13, 24, 18, 19, 22, 21, 12, 28, 19, 18, 12, 22, 255 };
		}

		// The start cell is enqueued with cost 1, and each cell taken from the queue adds one
		// more.
		enqueueCell(sx, sy, 1, 0, 0);
		int targetType = 18;

		// The ball is rolled from the type 18 cell. Its position, height and GameField.loading are
		// saved first and restored after.
		if ((hasTilt) && (startSearch(targetType)))
		{
			targetX = startX;
			targetY = startY;
			short tile = cursorTile;
			boolean wasSimulating = GameField.simulatingShot;
			GameField.simulatingShot = true;
			BallPhysics ph = GameCanvas.gameField.ball;
			int x = ph.posX;
			int y = ph.posY;
			int h = ph.height;
			// The roll starts from the cell's center, with 32768 added to each coordinate. The
			// hit's first argument is the cell's flags times 64, so flags 2 give 128.
			ph.setPosition(targetX * 65536 + 32768, targetY * 65536 + 32768);
			GameCanvas.gameField.view.reset();
			// simulate a roll from the target tile to find where it ends
			ph.hit(getTileFlags(tile) * 256 / 4, 55);

			while (ph.active)
			{
				ph.update();
			}

			int tx = ph.posX;
			int ty = ph.posY;
			ph.posX = x;
			ph.posY = y;
			ph.height = h;
			int cx = tx / 65536;
			int cy = ty / 65536;

			// A roll that stops in its own cell leaves no target. updateCostMap compares later
			// dequeued cells against the target.
			if ((cx == targetX) && (cy == targetY))
			{
				targetX = -1;
				targetY = -1;
			}
			else
			{
				targetX = cx;
				targetY = cy;
			}

			GameField.simulatingShot = wasSimulating;
		}

		// Extreme values, so the first dequeued row sets both bounds.
		minRow = 65536;
		maxRow = -65536;
	}

	/**
	 * Handles at most four queue entries per call, so each call does bounded work. Once the queue
	 * is empty it frees the queue and builds keyIndex instead, after which isCostMapDone returns
	 * true.
	 */
	public final void updateCostMap()
	{
		int i;
	
		if (!hasPending())
		{
			pendingEntries = null;
			System.gc();
			// One keyIndex slot per row from minRow to maxRow, packing the start index in the low
			// 16 bits and the end index above. A row with no key keeps keyCount in both halves, an
			// empty range. Example: keyCount 5, with row 2 holding keys 0-2 and row 4 holding 3-4,
			// gives 0|3<<16, 5|5<<16 and 3|5<<16.
			i = maxRow - minRow + 1;
			keyIndex = new long[i];
	
			for (int j = 0; j < i; j++)
			{
				keyIndex[j] = (keyCount | keyCount << 16);
			}
	
			// per row: start index in the low 16 bits, end index above
			i = (int)(sortedKeys[0] >> 24);
			int di = 0;
			int mi = 0;

			for (int key; di < keyCount; di++)
			{
				if ((key = (int)(sortedKeys[di] >> 24)) != i)
				{
					keyIndex[(i - minRow)] = (mi | di << 16);
					i = key;
					mi = di;
				}
			}
	
			keyIndex[(i - minRow)] = (mi | di << 16);
			return;
		}
	
		int it = 4;
	
		while ((it != 0) && (hasPending()))
		{
			it--;
			// Every cell reached from this entry costs one more than this entry.
			int cost = pendingEntries[queueHead].cost + 1;
			int tx = pendingEntries[queueHead].x;
			int ty = pendingEntries[queueHead].y;
			int prevDir = pendingEntries[queueHead].dir;
			int prevPred = pendingEntries[queueHead].pred;
			queueHead++;
	
			if (queueHead >= 48)
			{
				queueHead = 0;
			}
	
			if (minRow > ty)
			{
				minRow = ty;
			}
	
			if (maxRow < ty)
			{
				maxRow = ty;
			}
	
			// linkedCells is read in groups of four: source x, source y, target x, target y. A
			// 255 in the first slot of a group ends the list. Reaching the source cell also
			// enqueues the target cell at the same cost.
			if (linkedCells != null)
			{
				int j = 0;
	
				for (short[] elements = linkedCells; elements[j] != 255; j += 4)
				{
					if (elements[j] != tx)
						continue;
					if (elements[(j + 1)] != ty)
						continue;
					if (findKeyValue(elements[(j + 2)], elements[(j + 3)]) == -1L)
					{
						enqueueCell(elements[(j + 2)], elements[(j + 3)], cost, 0, 0);
					}
				}
			}
	
			if ((tx == targetX) && (ty == targetY) && (startSearch(17)))
			{
				int sx = startX;
				int sy = startY;
	
				if (findKeyValue(sx, sy) == -1)
				{
					enqueueCell(sx, sy, cost, 0, 0);
				}
	
				while (findNextCell(17))
				{
					int cx = startX;
					int cy = startY;
	
					if (findKeyValue(cx, cy) != -1)
						continue;
					enqueueCell(cx, cy, cost, 0, 0);
				}
			}
	
			// c0 to c3 start from the cell's base cost for the four directions of expandCell (-x,
			// -y, +x, +y), and slopes raise some of them.
			int c0 = computeMoveCost(tx, ty, false);
			int c1 = c0;
			int c2 = c0;
			int c3 = c0;
			int mul = 1;
			byte action = lastAction;
			short cFlags = getTileFlags(lastTile);
	
			// Blocked tiles raise the affected directions by 256, which pushes them past the 256
			// cut below.
			if (lastBlocked)
			{
				mul = 256;
			}
	
			// Example: kind 2 with flags 1 raises directions 1 and 2, and kind 3 with flags 1
			// raises 0, 1 and 2.
			if (action == 2)
			{
				switch (cFlags)
				{
				case 0:
				{
					c0 += mul;
					c1 += mul;
					break;
				}
				case 1:
				{
					c1 += mul;
					c2 += mul;
					break;
				}
				case 2:
				{
					c2 += mul;
					c3 += mul;
					break;
				}
				case 3:
				{
					c3 += mul;
					c0 += mul;
				}
				}
			}
			else if (action == 3)
			{
				switch (cFlags)
				{
				case 0:
				{
					c3 += mul;
					c0 += mul;
					c1 += mul;
					break;
				}
				case 1:
				{
					c0 += mul;
					c1 += mul;
					c2 += mul;
					break;
				}
				case 2:
				{
					c1 += mul;
					c2 += mul;
					c3 += mul;
					break;
				}
				case 3:
				{
					c2 += mul;
					c3 += mul;
					c0 += mul;
				}
				}
			}
	
			// Costs of 256 or more skip that direction.
			if (c0 < 256)
			{
				expandCell(tx, ty, 0, cost, c0, action, cFlags, prevDir, prevPred);
			}
	
			if (c1 < 256)
			{
				expandCell(tx, ty, 1, cost, c1, action, cFlags, prevDir, prevPred);
			}
	
			if (c2 < 256)
			{
				expandCell(tx, ty, 2, cost, c2, action, cFlags, prevDir, prevPred);
			}
	
			if (c3 >= 256)
				continue;
			expandCell(tx, ty, 3, cost, c3, action, cFlags, prevDir, prevPred);
		}
	}

	public final boolean isCostMapDone()
	{
		return pendingEntries == null;
	}

	public final void clearCostMap()
	{
		sortedKeys = null;
		pendingEntries = null;
		keyIndex = null;
		System.gc();
	}

	public final boolean hasKeys()
	{
		return sortedKeys != null;
	}

	/**
	 * Returns the cost stored for the cell, or -1 when it has no key. A cell counts as known as
	 * soon as it is enqueued, not only after it is expanded.
	 */
	public final int findKeyValue(int x, int y)
	{
		int index;
	
		if ((index = findKeyIndex(x, y)) != keyCount)
		{
			// The search gives the insertion point, so its key is compared without the low 16 bits
			// to confirm the cell matches.
			if ((sortedKeys[index] & 0xFFFFFFFFFFFF0000L) == (y << 24 | x << 16))
			{
				return (int)(sortedKeys[index] & 0xFFFF);
			}
		}
	
		return -1;
	}

	/**
	 * Records the cell's key at once and inserts the entry behind every queued entry of lower or
	 * equal cost. dir and pred are stored unchanged. Example: queued costs 2, 3 and 5 with 4
	 * inserted become 2, 3, 4 and 5.
	 */
	public final void enqueueCell(int tx, int ty, int score, int dir, int pred)
	{
		if (skipTiles != null)
		{
			int j = 0;

			// Cells listed as pairs in skipTiles are neither keyed nor queued.
			for (short[] elements = skipTiles; elements[j] != 255; j += 2)
			{
				if (tx != elements[j])
					continue;
				if (ty == elements[(j + 1)])
				{
					return;
				}
			}
		}

		// Keying before queueing lets later findKeyValue checks reject the cell while it is still
		// waiting.
		insertKey(tx, ty, score);
		int pos = queueTail;
		int pos1;

		// ring buffer kept sorted by cost
		while ((pos != queueHead) && ((pos1 = pos - 1) >= 0 || (pos1 = 47) >= 0) && ((pendingEntries[pos1]).cost > score))
		{
			pos = pos1;
		}

		int k;
		// The object in the slot at the tail is reused for the new entry, and the shift below
		// moves every other entry up one slot.
		PendingCell spare = pendingEntries[queueTail];

		for (int i = queueTail; i != pos; i = k)
		{
			k = i - 1;

			if (k < 0)
				k = 47;
			
			pendingEntries[i] = pendingEntries[k];
		}

		pendingEntries[pos] = spare;

		if (pendingEntries[pos] == null)
		{
			pendingEntries[pos] = new PendingCell();
		}

		pendingEntries[pos].y = ty;
		pendingEntries[pos].x = tx;
		pendingEntries[pos].cost = score;
		pendingEntries[pos].dir = dir;
		pendingEntries[pos].pred = pred;
		queueTail += 1;

		if (queueTail >= 48)
		{
			queueTail = 0;
		}
	}

	/**
	 * Stores the cell in sorted position, shifting larger keys up one place. cost must fit in 16
	 * bits.
	 */
	public final void insertKey(int x, int y, int cost)
	{
		// Grows in steps of 64 slots, copying the old array.
		if (keyCount >= keyCapacity)
		{
			keyCapacity += 64;
			long[] buf = new long[keyCapacity];
			System.arraycopy(sortedKeys, 0, buf, 0, sortedKeys.length);
			sortedKeys = buf;
		}

		int i = findKeyIndex(x, y);

		for (int k = keyCount; k > i; k--)
		{
			int j = k;
			sortedKeys[j] = sortedKeys[(j - 1)];
		}

		// key layout: y << 24 | x << 16 | cost
		sortedKeys[i] = (y << 24 | x << 16 | cost);
		keyCount += 1;
	}

	/**
	 * Binary search for the first key not below (y, x) with the cost bits cleared, so it lands on
	 * that cell's entry if there is one. It returns keyCount when every key is smaller. Once
	 * keyIndex exists, the search is limited to row y's range, and rows outside minRow..maxRow
	 * return keyCount at once.
	 */
	public final int findKeyIndex(int x, int y)
	{
		int i = 0;
		int j = keyCount;
		long key = y << 24 | x << 16;

		if (keyIndex != null)
		{
			if ((y > maxRow) || (y < minRow))
			{
				return keyCount;
			}

			long range = keyIndex[(y - minRow)];
			i = (int)(range & 0xFFFF);
			j = (int)(range >> 16);
		}

		while (i != j)
		{
			int l = (i + j >> 1);

			if (key > sortedKeys[l])
			{
				i = l + 1;
			}
			else
			{
				j = l;
			}
		}

		return i;
	}

	public final boolean hasPending()
	{
		return queueTail != queueHead;
	}

	/**
	 * Walks from (x, y) in direction dir up to 6 cells, or only 1 when fullSearch is false, and
	 * enqueues the first cell whose doubled cost reaches a limit. That limit starts at twice
	 * outCost and rises by one each step.
	 */
	public final void expandCell(int x, int y, int dir, int score, int outCost, byte action, int nextFlags, int dirFlags, int dirPred)
	{
		int dx = 0;
		int dy = 0;

		switch (dir)
		{
		default:
			break;
		case 0:
			dx = -1;
			break;
		case 1:
			dy = -1;
			break;
		case 2:
			dx = 1;
			break;
		case 3:
			dy = 1;
		}

		// Example: outCost 3 gives a limit of 6. A first cell of cost 2 doubles to 4, which is
		// under 6, so the walk moves on with the limit at 7. A second cell of cost 4 doubles to 8
		// and is enqueued with score + 1.
		int maxCost = outCost * 2;

		int range = fullSearch ? 7 : 2;

		for (int step = 1; step < range; step++)
		{
			int cx = x + step * dx;
			int cy = y + step * dy;
	
			// The walk stops at any cell that is already keyed, so it never passes through known
			// cells.
			if (findKeyValue(cx, cy) != -1)
				return;
			int cost = computeMoveCost(cx, cy, false);
			byte prevAction = lastAction;
			short tileFlags = getTileFlags(lastTile);
	
			// A slope makes entry one step dearer when its flags face dir + 1 or dir + 2 (kind 2),
			// or dir + 2 (kind 3). Kind 3 is also dearer when the origin is kind 3 with the same
			// flags.
			if ((prevAction == 2) && ((tileFlags == (dir + 1 & 0x3)) || (tileFlags == (dir + 2 & 0x3))))
			{
				cost++;
			}
			else if ((prevAction == 3) && ((tileFlags == (dir + 2 & 0x3)) || ((action == 3) && (tileFlags == nextFlags))))
			{
				cost++;
			}
	
			if (cost >= 256)
				return;
	
			// Cells below the limit are skipped over without being keyed, so only the stopping
			// cell joins the map.
			if ((cost *= 2) >= maxCost)
			{
				// Applies to the first step only, when the target's part kind is 1 and its flags
				// face the opposite way to dir. If either side cell is already keyed with a cost
				// below score - 2, the move is dropped.
				if ((step == 1) && (prevAction == 1) && (turnRule) && ((dir - tileFlags & 0x3) == 2))
				{
					long key = findKeyValue(x + dy, y - dx);
					long key1 = findKeyValue(x - dy, y + dx);

					// An unknown side counts as 65536, which never blocks. With relaxedCost it
					// stays -1, and so blocks, when its own move cost is below the doubled cost.
					if (key == -1L)
					{
						if (!relaxedCost)
						{
							key = 65536L;
						}
						else if (computeMoveCost(x + dy, y - dx, false) >= cost)
						{
							key = 65536L;
						}
					}

					if (key1 == -1L)
					{
						if (!relaxedCost)
						{
							key1 = 65536L;
						}
						else if (computeMoveCost(x - dy, y + dx, false) >= cost)
						{
							key1 = 65536L;
						}
					}

					if ((key < score - 2) || (key1 < score - 2))
					{
						return;
					}
				}

				// Skipped cells each count as one step, so a cell reached at step 3 gets score +
				// 2.
				enqueueCell(cx, cy, score + step - 1, dirFlags, dirPred);
				return;
			}

			maxCost++;
		}
	}


	/**
	 * One queue entry. enqueueCell fills it and reuses it, while updateCostMap reads cost, x and y
	 * and passes dir and pred on to expandCell.
	 */
	private static final class PendingCell
	{
		public int cost;
		public int x;
		public int y;
		public int dir;
		public int pred;
	}
}
