/*
 * Simulates a ball on a grid of 65536-wide cells and 32768-tall layers in 16.16 fixed point, and
 * draws it with its shadow. Each update runs any handler of the cell under the ball, then a
 * downward test sweep finds what the ball rests on. It then applies slope acceleration, surface
 * friction and pushes, and advances in sub-steps. In each sub-step sweepCollisions finds the
 * earliest contact among the cells the moving box can reach, the ball moves to just short of it,
 * and the velocity is reflected and damped. The hit tests share the velocity, step, collisionMode,
 * hitSide and normal fields, each narrowing step when it finds an earlier contact, so the fields
 * describe the earliest hit when a sweep ends. Cells come through an eight-slot cache that hit
 * clears for each shot, and drawScene must run before drawBall, which reuses the screen corner it
 * stores.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BallPhysics
{
    public static int STATE_READY = 0;
    public static int STATE_ROLLING = 1;
    public static int STATE_SUNK = 2;
    /**
     * Gates loading: the constructor reads the sine table only while this is true and then clears
     * it, whereas loadSprites loads only while it is false.
     */
    public static boolean needsLoad = false;
    /**
     * Eight-slot cell cache: cells holds what MapRenderer.probeCell returned, and
     * cellX/cellY/cellZ hold the matching cell and layer keys, with -1 marking a slot emptied by
     * clearCache.
     */
    private MenuItem[] cells = new MenuItem[8];
    private int[] cellX = new int[8];
    private int[] cellY = new int[8];
    private int[] cellZ = new int[8];
    /**
     * Slot the next cache miss overwrites; it cycles 0..7, so the oldest entry is replaced first.
     */
    private int cacheNext;
    /**
     * Consecutive updates whose summed absolute velocity was at most 512; more than 20 in a row
     * stops the ball.
     */
    private int stillFrames;
    /**
     * update does nothing and returns false while this is false; hit sets it, and update checks it
     * again after every cell handler call because a handler may end the shot.
     */
    public boolean active;
    /**
     * update and sweepCollisions turn posX and posY into cell indices with >> 16 and height into a
     * layer index with >> 15.
     */
    public int height;
    public int posX;
    public int posY;
    /**
     * Velocity per 65536 units of time: a move of chunk time adds vel * chunk >> 16 to the
     * position. sweepCollisions swaps these fields for its test velocity while it runs and puts
     * them back at the end.
     */
    private int velX;
    private int velY;
    private int velZ;
    /**
     * Kind of the earliest contact from the last sweep: 0 none, 1 horizontal plane, 2 x wall, 3 y
     * wall, 4 diagonal face, 5 inclined plane, 6 a passed hole test; isInHole reads 6.
     */
    private int collisionMode;
    /**
     * Time of the earliest contact found in the current sweep. It starts at the sweep length plus
     * 256, so any real hit is shorter; update then moves by step - 64 and takes step off its
     * budget.
     */
    private int step;
    /**
     * Which cell edge the contact centre lies beyond (0..3), or -1 for a contact over the cell or
     * flat on a face. An equal-time hit may replace a stored contact only when this is not -1, and
     * update turns 0..3 into a small nudge.
     */
    private int hitSide;
    private MenuItem currentCell;
    /**
     * Surface type at the previous contact, so event 7 plays only when the ball moves onto surface
     * 2, not on every update spent on it.
     */
    private byte lastSurface;
    /**
     * Unit contact normal in 16.16 (length 65536), pointing against the motion that produced the
     * hit.
     */
    private int normalX;
    private int normalY;
    private int normalZ;
    /**
     * Column of the contact cell; surfaces 5 and 6 measure their circling offset from a corner of
     * this column.
     */
    private int groundCellX;
    private int groundCellY;
    /**
     * The dx/dy/dz push of the previous update; update carries a third of any change in the push
     * into the velocity.
     */
    private int prevPushX;
    private int prevPushY;
    private int prevPushZ;
    private static PngSprite ballSprite;
    /**
     * Half sizes are cached so drawScene can centre the ball and shadow sprites on the projected
     * point.
     */
    private static int ballHalfWidth;
    private static int ballHalfHeight;
    private static PngSprite ballTransSprite;
    private static PngSprite shadowSprite;
    private static int shadowHalfWidth;
    private static int shadowHalfHeight;
    private static int SLOPE_NORMAL_XY = 29308;
    private static int SLOPE_NORMAL_Z = 0xe4f9;
    /**
     * Filled by the constructor; each entry is two bytes, high byte first, and the lookups read
     * entries 0 through 64.
     */
    private static byte[] sinCosTable = null;
    /**
     * With neighborDy, the three columns at (+1, 0), (0, +1) and (+1, +1) that drawScene redraws
     * over the ball.
     */
    private static int[] neighborDx = {1, 0, 1};
    private static int[] neighborDy = {0, 1, 1};
    /**
     * Top-left corner of the ball sprite from the last drawScene, reused by drawBall.
     */
    private static int screenX;
    private static int screenY;

    public BallPhysics()
    {
        // When needsLoad is false the constructor returns at once, so neither the table load nor
        // reset and clearCache run on this path.
        if (!needsLoad)
        {
            return;
        }
        try
        {
            DataInputStream stream;
            // The leading unsigned short sizes the array, so the table length follows the
            // resource, and the bytes after it fill the table.
            sinCosTable = new byte[(stream = new DataInputStream(Minigolf2.instance.getClass().getResourceAsStream("/res/sincos.bin"))).readUnsignedShort()];
            stream.read(sinCosTable);
            stream.close();
        }
        catch (Exception ex)
        {
        }
        // reset and clearCache put velocity, push history and the cache keys in their empty state
        // before needsLoad is cleared.
        reset();
        clearCache();
        needsLoad = false;
    }

    public final void loadSprites()
    {
        // Loads only while needsLoad is false. The half sizes come from each sprite's frame size;
        // ballTransSprite needs none because drawBall draws it at the ball sprite's corner.
        if (!needsLoad)
            try
            {
                ballSprite = GameCanvas.loadSprite("ball.png", 3);
                ballHalfWidth = ballSprite.frameWidth / 2;
                ballHalfHeight = ballSprite.frameHeight / 2;
                shadowSprite = new PngSprite("ball_shad.spr", -1);
                shadowHalfWidth = shadowSprite.frameWidth / 2;
                shadowHalfHeight = shadowSprite.frameHeight / 2;
                ballTransSprite = new PngSprite("ball_trns.spr", -1);
            }
            catch (Exception ex)
            {
            }
    }

    public final void unloadSprites()
    {
        // Only the ball and shadow sprites are dropped before asking for a collection;
        // ballTransSprite stays as it is.
        ballSprite = null;
        shadowSprite = null;
        System.gc();
        needsLoad = false;
    }

    private void clearCache()
    {
        // Sets every key to -1 and restarts the round-robin at slot 0; the cell references
        // themselves are left in place.
        cacheNext = 0;
        for (int slot = 0; slot < 8; slot++)
        {
            cellX[slot] = cellY[slot] = cellZ[slot] = -1;
        }
    }

    private MenuItem cachedCell(int x, int y, int z)
    {
        // Linear search of the eight slots keyed by cell x, cell y and layer. A miss probes
        // MapRenderer.probeCell and overwrites slot cacheNext, which then advances modulo 8, so a
        // ninth distinct cell replaces slot 0.
        for (int slot = 0; slot < 8; slot++)
        {
            if (cellX[slot] == x && cellY[slot] == y && cellZ[slot] == z)
            {
                return cells[slot];
            }
        }
        MenuItem cell = MapRenderer.probeCell(x, y, z);
        cells[cacheNext] = cell;
        cellX[cacheNext] = x;
        cellY[cacheNext] = y;
        cellZ[cacheNext] = z;
        cacheNext++;
        if (cacheNext >= 8)
        {
            cacheNext = 0;
        }
        return cell;
    }

    public final boolean update()
    {
        if (!active)
        {
            return false;
        }
        // Time budget for this update, two units of 65536; each pass of the movement loop spends
        // step of it.
        int limit = 0x20000;
        // The handler of the cell holding the ball's centre runs first and may end the shot by
        // clearing active.
        MenuItem cell = cachedCell(posX >> 16, posY >> 16, height >> 15);
        if (cell.handler != null)
        {
            cell.handler.applyShape(this);
            if (!active)
            {
                return true;
            }
        }
        // Test sweep with velocity (0, 0, -2620), the same downward pull applied in the air, to
        // find what the ball is resting on; it sets collisionMode, the normal, hitSide and
        // currentCell, then restores the real velocity.
        sweepCollisions(65536, 0, 0, -2620);
        int dx = 0;
        int dy = 0;
        int dz = 0;
        // Lets the wall sound (event 6) play at most once per update.
        int kickPending = 1;
        if (collisionMode != 0)
        {
            MenuItem currentCell = this.currentCell;
            // Resting on the hole: with speedSq below 2621 (a speed under about 13106, since
            // 13106² ≈ 2621 · 65536) the ball stops, the handler runs and limit 0 skips the
            // movement loop.
            if (collisionMode == 6)
            {
                int speedSq = velX * velX + velY * velY + velZ * velZ >> 16;
                if (speedSq < 2621)
                {
                    velX = velY = velZ = 0;
                    currentCell.handler.applyShape(this);
                    limit = 0;
                }
            }
            else if (collisionMode != 0 && currentCell.collisionKind != 4 && currentCell.collisionKind != 5 && currentCell.handler != null)
            {
                currentCell.handler.applyShape(this);
                if (!active)
                {
                    return true;
                }
            }
            // Rolling physics applies only to floor and inclined-plane contacts (modes 1 and 5); a
            // resting wall or diagonal contact gets none of it.
            if (collisionMode == 1 || collisionMode == 5)
            {
                // surfaceType is read from the contact cell, which can differ from the cell under
                // the centre.
                byte surface = currentCell.surfaceType();
                // An edge contact reads surface 2 as ordinary surface 1, and velocity gains 436
                // toward the side the centre has crossed: side 0 means beyond the low-x edge, so
                // velX drops by 436.
                if ((collisionMode == 1 || collisionMode == 5) && hitSide != -1)
                {
                    if (surface == 2)
                    {
                        surface = 1;
                    }
                    switch (hitSide)
                    {
                        case 0:
                            velX -= 436;
                            break;
                        case 1:
                            velY -= 436;
                            break;
                        case 2:
                            velX += 436;
                            break;
                        case 3:
                            velY += 436;
                            break;
                    }
                }
                // Gravity split by the contact normal, applied at half strength. Flat floor (0, 0,
                // 65536) gives drive -2620 and accelZ 2620 - 2620 = 0, so the ball does not sink.
                // The slope normal (29308, 0, 58617) gives drive -2343, accelX 1048 and accelZ
                // -524, so velX grows by 524 per update down the slope.
                int drive = -(normalZ * 2 * 1310 >> 16);
                int accelX = -(normalX * drive >> 16);
                int accelY = -(normalY * drive >> 16);
                int accelZ = -(normalZ * drive >> 16) - 2620;
                velX += accelX >> 1;
                velY += accelY >> 1;
                velZ += accelZ >> 1;
                // Rolling friction by surface: reduceSpeed takes 916 off the speed on surface 2,
                // 274 on surfaces 3 to 6 and 90 elsewhere, each update.
                if (surface == 2)
                {
                    reduceSpeed(916);
                    if (lastSurface != 2)
                    {
                        GameCanvas.gameField.playEvent(7, 0);
                    }
                }
                else if (surface == 6 || surface == 5 || surface == 4 || surface == 3)
                {
                    reduceSpeed(274);
                }
                else
                {
                    reduceSpeed(90);
                }
                lastSurface = surface;
                // Surfaces 3 and 4 add a constant push of 3932 along the cell's direction,
                // with 4 pushing the opposite way.
                if (surface == 3 || surface == 4)
                {
                    switch (currentCell.direction)
                    {
                        case 0:
                            dx = 3932;
                            break;
                        case 1:
                            dy = 3932;
                            break;
                        case 2:
                            dx = -3932;
                            break;
                        case 3:
                            dy = -3932;
                            break;
                    }
                    if (surface == 4)
                    {
                        dx = -dx;
                        dy = -dy;
                    }
                }
                else if (surface == 5 || surface == 6)
                {
                    // Surfaces 5 and 6 push at right angles to the offset from a direction-chosen cell
                    // corner, making the ball circle that corner. For example, an offset (32768,0)
                    // on surface 6 adds dy of 1966.
                    int offX = -posX;
                    int offY = -posY;
                    // Reference corner per direction in groundCell coordinates: 0 is (x, y + 1), 1
                    // is (x, y), 2 is (x + 1, y), 3 is (x + 1, y + 1), each shifted into 16.16.
                    switch (currentCell.direction)
                    {
                        case 0:
                            offX += groundCellX << 16;
                            offY += groundCellY + 1 << 16;
                            break;
                        case 1:
                            offX += groundCellX << 16;
                            offY += groundCellY << 16;
                            break;
                        case 2:
                            offX += groundCellX + 1 << 16;
                            offY += groundCellY << 16;
                            break;
                        case 3:
                            offX += groundCellX + 1 << 16;
                            offY += groundCellY + 1 << 16;
                            break;
                    }
                    int ox = offX;
                    int oy = offY;
                    int rx;
                    int ry;
                    // (rx, ry) is the offset turned a quarter turn; surfaces 6 and 5 turn opposite
                    // ways, so the circling direction flips between them.
                    if (surface == 6)
                    {
                        rx = -oy;
                        ry = ox;
                    }
                    else
                    {
                        rx = oy;
                        ry = -ox;
                    }
                    int scale = 0x10000;
                    // Long products keep rx * 3932 in range; the result is the turned offset
                    // scaled by 3932 / 65536.
                    dx += (int) (rx * 3932L / scale);
                    dy += (int) (ry * 3932L / scale);
                }
            }
        }
        else
        {
            // In the air the ball gains 2620 of downward speed each update, capped at a fall speed
            // of 32768.
            velZ -= 2620;
            if (velZ < -32768)
            {
                velZ = -32768;
            }
        }
        // The push is added only for this update's movement and taken off again after the loop, so
        // it moves the ball without piling up in the velocity.
        velX += dx;
        velY += dy;
        velZ += dz;
        // Sub-step loop: each pass sweeps from the current position, moves to just before the
        // earliest contact, responds to it and spends step of the budget. It ends when the budget
        // is gone, the ball is still, or a stop breaks out.
        for (; limit > 0; limit -= step)
        {
            // Components smaller than 32 are dropped to 0; once all three are 0 there is nothing
            // to sweep and the loop ends.
            if (Math.abs(velX) < 32)
            {
                velX = 0;
            }
            if (Math.abs(velY) < 32)
            {
                velY = 0;
            }
            if (Math.abs(velZ) < 32)
            {
                velZ = 0;
            }
            if (velX == 0 && velY == 0 && velZ == 0)
            {
                break;
            }
            // A remaining budget below 65536 is still swept over a full 65536, and a larger budget
            // is swept whole. With no contact, step stays at the sweep length plus 256, which
            // exceeds the budget, so the loop exits after one move.
            if (limit < 65536)
            {
                sweepCollisions(65536, velX, velY, velZ);
            }
            else
            {
                sweepCollisions(limit, velX, velY, velZ);
            }
            int chunk;
            // The move stops 64 short of the contact time, so step 30000 gives chunk 29936 and a
            // step under 64 gives no move. A chunk past the budget means the contact lies beyond
            // this update, so the move is cut to the budget and collisionMode cleared so no
            // response runs.
            if ((chunk = step - 64) < 0)
            {
                chunk = 0;
            }
            if (chunk > limit)
            {
                chunk = limit;
                collisionMode = 0;
            }
            // Long products keep vel * chunk from overflowing. Each move also raises height by 16,
            // the same 16 that setPosition adds above 9011.
            posX = (int) (posX + ((long) velX * chunk >> 16));
            posY = (int) (posY + ((long) velY * chunk >> 16));
            height = (int) (height + (((long) velZ * chunk >> 16) + 16L));
            if (collisionMode != 0)
            {
                // Event 6 plays on the first wall or diagonal contact of this update only.
                if ((collisionMode == 2 || collisionMode == 3 || collisionMode == 4) && kickPending != 0)
                {
                    GameCanvas.gameField.playEvent(6, 0);
                    kickPending = 0;
                }
                MenuItem currentCell = this.currentCell;
                int impact;
                // Reflection: impact is minus the speed into the surface, and adding twice impact
                // along the normal mirrors the velocity. Velocity (10000, 0, 0) against normal
                // (-65536, 0, 0) gives impact 10000 and velX 10000 - 20000 = -10000.
                if ((impact = -(velX * normalX + velY * normalY + velZ * normalZ >> 16)) != 0)
                {
                    velX += 2 * (impact * normalX >> 16);
                    velY += 2 * (impact * normalY >> 16);
                    velZ += 2 * (impact * normalZ >> 16);
                    // Walls, diagonals and hole contacts lose 1638 of speed per bounce.
                    if (collisionMode != 1 && collisionMode != 5)
                    {
                        reduceSpeed(1638);
                    }
                    else
                    {
                        // On floors and inclined planes, up to cap of the rebound along the normal
                        // is absorbed. Landing at velZ -20000 on an ordinary floor reflects to
                        // 20000, then 5242 is taken off, leaving a bounce of 14758. At -4000 the
                        // whole 4000 is absorbed and the ball rolls on.
                        int cap = 5242;
                        byte surface;
                        if ((surface = currentCell.surfaceType()) == 2)
                        {
                            cap = 32768;
                            if (lastSurface != 2)
                            {
                                GameCanvas.gameField.playEvent(7, 0);
                            }
                        }
                        else if (surface == 6 || surface == 5 || surface == 4 || surface == 3)
                        {
                            cap = 15728;
                        }
                        lastSurface = surface;
                        int along;
                        if ((along = velX * normalX + velY * normalY + velZ * normalZ >> 16) > cap)
                        {
                            along = cap;
                        }
                        velX -= along * normalX >> 16;
                        velY -= along * normalY >> 16;
                        velZ -= along * normalZ >> 16;
                    }
                }
                // After a hole contact the ball keeps moving while speedSq is 2621 or more, and
                // continue skips the handler below. In a cell of collisionKind 5 a mode-6 contact
                // always stops the ball and hands over to the cell's handler.
                if (collisionMode == 6)
                {

                    if (currentCell.collisionKind != 5)
                    {
                        int speedSq = velX * velX + velY * velY + velZ * velZ >> 16;
                        if (speedSq >= 2621)
                        {
                            continue;
                        }
                    }
                    velX = velY = velZ = 0;
                    currentCell.handler.applyShape(this);
                    if (!active)
                    {
                        return true;
                    }
                    break;
                }
                // Other contacts run the hit cell's handler, except for collisionKind 4 and 5
                // cells; a handler that clears active ends the update at once.
                if (collisionMode != 0 && currentCell.collisionKind != 5 && currentCell.collisionKind != 4)
                {
                    if (currentCell.handler != null)
                    {
                        currentCell.handler.applyShape(this);
                    }
                    if (!active)
                    {
                        return true;
                    }
                }
            }
        }
        // Stillness check, made with this update's push still in the velocity: a summed absolute
        // velocity at or below 512 for more than 20 updates in a row stops the ball and plays
        // event 2. Any faster update restarts the count.
        if (Math.abs(velX) + Math.abs(velY) + Math.abs(velZ) <= 512)
        {
            stillFrames++;
            if (stillFrames > 20)
            {
                if (active)
                {
                    velX = velY = velZ = 0;
                    active = false;
                    GameCanvas.gameField.playEvent(2, 0);
                }
                stillFrames = 0;
            }
        }
        else
        {
            stillFrames = 0;
        }
        // The push is taken back out, and a third of its change since the last update is kept as
        // momentum. Leaving a surface-3 cell of direction 0 has prevPushX 3932 and dx 0, so velX
        // gains 1310; the first update on one gives -1310.
        velX -= dx;
        velY -= dy;
        velZ -= dz;
        velX += (prevPushX - dx) / 3;
        velY += (prevPushY - dy) / 3;
        velZ += (prevPushZ - dz) / 3;
        prevPushX = dx;
        prevPushY = dy;
        prevPushZ = dz;
        return true;
    }

    public final void reset()
    {
        // Stops the ball and forgets push and surface history; position and the cell cache are
        // left as they are.
        velY = velX = velZ = 0;
        active = false;
        prevPushX = prevPushY = prevPushZ = 0;
        lastSurface = 0;
    }

    public final void hit(int angle, int power)
    {
        // Power is a percentage of the top speed 21626, so power 50 gives 10813. angle << 16 puts
        // the angle in the bits the lookups read, so 64 angle steps make a quadrant and 256 a full
        // turn.
        int speed = 21626 * power / 100;
        int newVx = (int) ((long) cosLookup(angle << 16) * speed >> 16);
        int newVy = (int) ((long) sinLookup(angle << 16) * speed >> 16);
        velX = newVx;
        velY = newVy;
        // The shot is flat and the ball keeps its position; the cache is cleared so the shot
        // probes cells afresh.
        velZ = 0;
        clearCache();
        active = true;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
        // Height is the sampled ground plus 9011 + 16, so the bottom of the ±9011 box used by the
        // hit tests sits 16 above that ground.
        height = MapRenderer.sampleHeight(x, y, false) + 9011 + 16;
    }

    public final boolean isInHole()
    {
        // Reflects whichever sweep ran last, and reads false after a move is cut to the update's
        // budget, which clears collisionMode.
        return collisionMode == 6;
    }

    private void sweepCollisions(int sweep, int vx, int vy, int vz)
    {
        // Finds the earliest contact for a move of up to sweep time at velocity (vx, vy, vz). The
        // hit tests read velX, velY and velZ, so the real velocity is swapped out here and
        // restored at the end. The extra 256 widens the search and keeps step - 64 above the
        // caller's budget when nothing is hit.
        int margin = sweep + 256;
        int savedVelX = velX;
        int savedVelY = velY;
        int savedVelZ = velZ;
        velY = vy;
        velX = vx;
        velZ = vz;
        int px = posX;
        int py = posY;
        int pz = height;
        // The box spans 9011 + 16 each way from the centre and is stretched by margin · vel >> 16
        // on the side the ball moves toward; for sweep 65536 and velX 10000, maxX grows by 10039.
        int minX = px - 9011 - 16;
        int maxX = px + 9011 + 16;
        int minY = py - 9011 - 16;
        int maxY = py + 9011 + 16;
        int minZ = pz - 9011 - 16;
        int maxZ = pz + 9011 + 16;
        if (velX > 0)
        {
            maxX = (int) (maxX + ((long) margin * velX >> 16));
        }
        else if (velX < 0)
        {
            minX = (int) (minX - ((long) margin * -velX >> 16));
        }
        if (velY > 0)
        {
            maxY = (int) (maxY + ((long) margin * velY >> 16));
        }
        else if (velY < 0)
        {
            minY = (int) (minY - ((long) margin * -velY >> 16));
        }
        if (velZ > 0)
        {
            maxZ = (int) (maxZ + ((long) margin * velZ >> 16));
        }
        else if (velZ < 0)
        {
            minZ = (int) (minZ - ((long) margin * -velZ >> 16));
        }
        // The shifts floor the bounds, negative ones included, so every cell and layer the
        // stretched box touches is probed.
        int cellMinX = minX >> 16;
        int cellMaxX = maxX >> 16;
        int cellMinY = minY >> 16;
        int cellMaxY = maxY >> 16;
        // Height layers are 32768 tall (>> 15), unlike the 65536 horizontal cells. cellMinY..cellMaxY
        // is the cell range in y.
        int cellMinZ = minZ >> 15;
        int cellMaxZ = maxZ >> 15;
        step = margin;
        // Each test accepts only a contact earlier than step, or one tying it while the stored
        // contact is an edge one. So once the loops end, step, collisionMode, hitSide and the
        // normal belong to the earliest hit.
        collisionMode = 0;

        for (int cx = cellMinX; cx <= cellMaxX; cx++)
        {
            for (int cy = cellMinY; cy <= cellMaxY; cy++)
            {
                for (int cz = cellMinZ; cz <= cellMaxZ; cz++)
                {
                    MenuItem collisionCell = cachedCell(cx, cy, cz);
                    boolean anyHit = false;
                    // Per collisionKind, only faces the ball moves toward are tested: moving +x
                    // checks the plane at the cell's low x (cx), moving -x the plane at cx + 1,
                    // and likewise in y. The top plane at layer cz + 1 is tested only while
                    // falling.
                    switch (collisionCell.collisionKind)
                    {
                        // Kind 1: a solid block with four plain walls and a top.
                        case 1:
                            if (velX > 0)
                            {
                                anyHit |= hitWallX(cx, cy, cz, -1);
                            }
                            else if (velX < 0)
                            {
                                anyHit |= hitWallX(cx + 1, cy, cz, -1);
                            }
                            if (velY > 0)
                            {
                                anyHit |= hitWallY(cx, cy, cz, -1);
                            }
                            else if (velY < 0)
                            {
                                anyHit |= hitWallY(cx, cy + 1, cz, -1);
                            }
                            if (velZ < 0)
                            {
                                anyHit |= hitZPlane(cx, cy, cz + 1, -1);
                            }
                            break;
                        // Kind 2: a block cut by a diagonal chosen by direction. Two walls are
                        // plain, and the two the diagonal meets are tested only within 9011 of one
                        // end (side 5). The top counts only over one triangular half (side =
                        // direction), and hitDiagonal tests the slanted face.
                        case 2:
                            switch (collisionCell.direction)
                            {
                                case 0:
                                    if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy, cz, -1);
                                    }
                                    else if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy, cz, 5);
                                    }
                                    if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx, cy, cz, -1);
                                    }
                                    else if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx, cy + 1, cz, 5);
                                    }
                                    break;
                                case 1:
                                    if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx, cy, cz, -1);
                                    }
                                    else if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx + 1, cy + 1, cz, 5);
                                    }
                                    if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy, cz, -1);
                                    }
                                    else if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy, cz, 5);
                                    }
                                    break;
                                case 2:
                                    if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy, cz, -1);
                                    }
                                    else if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy + 1, cz, 5);
                                    }
                                    if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx, cy + 1, cz, -1);
                                    }
                                    else if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx + 1, cy, cz, 5);
                                    }
                                    break;
                                case 3:
                                    if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx, cy + 1, cz, -1);
                                    }
                                    else if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx, cy, cz, 5);
                                    }
                                    if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy, cz, -1);
                                    }
                                    else if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy + 1, cz, 5);
                                    }
                                    break;
                            }
                            if (velZ < 0)
                            {
                                anyHit |= hitZPlane(cx, cy, cz + 1, collisionCell.direction);
                            }
                            anyHit |= hitDiagonal(cx, cy, cz, collisionCell.direction);
                            break;
                        // Kind 3: a ramp. One wall is plain, and the two side walls count only
                        // under the sloped profile (sides 0 and 3). The inclined surface goes to
                        // hitPost, and a strip along the high edge at the top of the layer goes to
                        // hitSlope while falling.
                        case 3:
                            switch (collisionCell.direction)
                            {
                                case 0:
                                    if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy, cz, -1);
                                    }
                                    if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx, cy, cz, 0);
                                    }
                                    else if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx, cy + 1, cz, 0);
                                    }
                                    // For direction 0, hitPost runs only when velX + 2·velZ is
                                    // negative, that is, when the motion closes on the inclined
                                    // plane; direction 1 uses velY the same way.
                                    if (velX < -(velZ << 1))
                                    {
                                        anyHit |= hitPost(cx, cy, cz, 0);
                                    }
                                    break;
                                case 1:
                                    if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx, cy, cz, -1);
                                    }
                                    if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy, cz, 0);
                                    }
                                    else if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy, cz, 0);
                                    }
                                    if (velY < -(velZ << 1))
                                    {
                                        anyHit |= hitPost(cx, cy, cz, 1);
                                    }
                                    break;
                                case 2:
                                    if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy, cz, -1);
                                    }
                                    if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx, cy, cz, 3);
                                    }
                                    else if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx, cy + 1, cz, 3);
                                    }
                                    if (65536 - velX >= -(velZ << 1))
                                    {
                                        anyHit |= hitPost(cx, cy, cz, 2);
                                    }
                                    break;
                                case 3:
                                    if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx, cy + 1, cz, -1);
                                    }
                                    if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy, cz, 3);
                                    }
                                    else if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy, cz, 3);
                                    }
                                    if (65536 - velY >= -(velZ << 1))
                                    {
                                        anyHit |= hitPost(cx, cy, cz, 3);
                                    }
                                    break;
                            }
                            if (velZ < 0)
                            {
                                anyHit |= hitSlope(cx, cy, cz, collisionCell.direction);
                            }
                            break;
                        // Kind 4: like kind 1, except that a falling contact on the top with the
                        // centre inside the middle square gives mode 6.
                        case 4:
                            if (velX > 0)
                            {
                                anyHit |= hitWallX(cx, cy, cz, -1);
                            }
                            else if (velX < 0)
                            {
                                anyHit |= hitWallX(cx + 1, cy, cz, -1);
                            }
                            if (velY > 0)
                            {
                                anyHit |= hitWallY(cx, cy, cz, -1);
                            }
                            else if (velY < 0)
                            {
                                anyHit |= hitWallY(cx, cy + 1, cz, -1);
                            }
                            if (velZ < 0)
                            {
                                anyHit |= hitZPlane(cx, cy, cz + 1, 4);
                            }
                            break;
                        // Kind 5: a block where one wall, chosen by direction, carries the hole
                        // test (side 4); the other three walls and the top are plain.
                        case 5:
                            switch (collisionCell.direction)
                            {
                                case 0:
                                    if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy, cz, -1);
                                    }
                                    else if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy, cz, 4);
                                    }
                                    if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx, cy, cz, -1);
                                    }
                                    else if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx, cy + 1, cz, -1);
                                    }
                                    break;
                                case 1:
                                    if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy, cz, -1);
                                    }
                                    else if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy, cz, -1);
                                    }
                                    if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx, cy, cz, -1);
                                    }
                                    else if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx, cy + 1, cz, 4);
                                    }
                                    break;
                                case 2:
                                    if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy, cz, 4);
                                    }
                                    else if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy, cz, -1);
                                    }
                                    if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx, cy, cz, -1);
                                    }
                                    else if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx, cy + 1, cz, -1);
                                    }
                                    break;
                                case 3:
                                    if (velX > 0)
                                    {
                                        anyHit |= hitWallX(cx, cy, cz, -1);
                                    }
                                    else if (velX < 0)
                                    {
                                        anyHit |= hitWallX(cx + 1, cy, cz, -1);
                                    }
                                    if (velY > 0)
                                    {
                                        anyHit |= hitWallY(cx, cy, cz, 4);
                                    }
                                    else if (velY < 0)
                                    {
                                        anyHit |= hitWallY(cx, cy + 1, cz, -1);
                                    }
                                    break;
                            }
                            if (velZ < 0)
                            {
                                anyHit |= hitZPlane(cx, cy, cz + 1, -1);
                            }
                            break;
                    }
                    // A later success is never later in time than the stored hit, so recording
                    // this cell whenever any of its tests hit leaves currentCell and the ground
                    // column on the earliest contact's cell.
                    if (anyHit)
                    {
                        currentCell = collisionCell;
                        groundCellX = cx;
                        groundCellY = cy;
                    }
                }
            }
        }
        // The real velocity comes back; the test velocity passed in is gone after this.
        velX = savedVelX;
        velY = savedVelY;
        velZ = savedVelZ;
    }

    /**
     * Takes amount off the speed's magnitude rather than capping it. Speed 10000 with amount 916
     * becomes 9084, and any speed at or below amount becomes 0. Direction is kept.
     */
    private void reduceSpeed(int amount)
    {
        int speedSq;
        // A zero speed is left alone, which also keeps speed from being a divisor of zero below.
        if ((speedSq = velX * velX + velY * velY + velZ * velZ) != 0)
        {
            int speed;
            int excess;
            if ((excess = (speed = isqrt(speedSq)) - amount) < 0)
            {
                excess = 0;
            }
            // scale = (speed - amount) / speed in 16.16. For 10000 and 916 it is about 59532, and
            // each component is multiplied by it.
            int scale = (excess << 16) / speed;
            velX = velX * scale >> 16;
            velY = velY * scale >> 16;
            velZ = velZ * scale >> 16;
        }
    }

    private boolean hitWallX(int cx, int cy, int cz, int side)
    {
        if (velX == 0)
        {
            return false;
        }
        int time;
        if ((time = timeToPlane(cx << 16, posX, velX)) < 0)
        {
            return false;
        }
        if (time >= step && (time != step || hitSide == -1))
        {
            return false;
        }
        int zAt;
        if ((zAt = height + (int) ((long) velZ * time >> 16) - (cz << 15)) <= -9011 || zAt >= 41779)
        {
            return false;
        }
        int yAt = posY + (int) ((long) velY * time >> 16) - (cy << 16);
        int edge = -1;
        if (side != 5)
        {
            // 74547 is 65536 + 9011, the farthest offset at which the box still touches the cell.
            // Touching exactly at an end counts only with y motion, and then it is an edge contact
            // (hitSide 0).
            if (yAt < -9011 || yAt > 74547)
            {
                return false;
            }
            if (yAt == -9011)
            {
                if (velY == 0)
                {
                    return false;
                }
                edge = 0;
            }
            else if (yAt == 74547)
            {
                if (velY == 0)
                {
                    return false;
                }
                edge = 0;
            }
        }
        else if (yAt <= -9011 || yAt >= 9011)
        {
            return false;
        }
        int ok = 1;
        if (side != -1 && side != 5)
        {
            switch (side)
            {
                // Side 0 keeps hits where (yAt - 9011) + 2·(zAt - 9011) < 65536, under a line that
                // falls 32768 in height across the cell. Side 3 keeps yAt + 9011 > 2·(zAt - 9011),
                // the mirror line rising across it.
                case 0:
                    ok = yAt - 9011 + (zAt - 9011) * 2 < 65536 ? 1 : 0;
                    break;
                case 3:
                    ok = yAt + 9011 > (zAt - 9011) * 2 ? 1 : 0;
                    break;
                case 4:
                    // Side 4 makes a hole of any hit with zAt under 18022 (2·9011) and yAt between
                    // 14746 and 50790, symmetric about the cell's middle. zAt 9011 with yAt 32768
                    // gives mode 6, and anything else on that wall is an ordinary wall hit.
                    ok = zAt < 18022 && yAt > 14746 && yAt < 50790 ? 1 : 0;
                    break;
            }
            if (ok == 0 && side != 4)
            {
                return false;
            }
        }
        if (ok != 0 && side == 4)
        {
            collisionMode = 6;
        }
        else
        {
            collisionMode = 2;
        }
        step = time;
        hitSide = edge;
        // The normal points against velX: a ball moving +x gets (-65536, 0, 0).
        normalX = velX > 0 ? -65536 : 65536;
        normalY = 0;
        normalZ = 0;
        return true;
    }

    private boolean hitWallY(int cx, int cy, int cz, int side)
    {
        if (velY == 0)
        {
            return false;
        }
        int time;
        if ((time = timeToPlane(cy << 16, posY, velY)) < 0)
        {
            return false;
        }
        if (time >= step && (time != step || hitSide == -1))
        {
            return false;
        }
        int zAt;
        if ((zAt = height + (int) ((long) velZ * time >> 16) - (cz << 15)) <= -9011 || zAt >= 41779)
        {
            return false;
        }
        int xAt = posX + (int) ((long) velX * time >> 16) - (cx << 16);
        int edge = -1;
        if (side != 5)
        {
            if (xAt < -9011 || xAt > 74547)
            {
                return false;
            }
            if (xAt == -9011)
            {
                if (velX == 0)
                {
                    return false;
                }
                edge = 0;
            }
            else if (xAt == 74547)
            {
                if (velX == 0)
                {
                    return false;
                }
                edge = 0;
            }
        }
        else if (xAt <= -9011 || xAt >= 9011)
        {
            return false;
        }
        int ok = 1;
        if (side != -1 && side != 5)
        {
            switch (side)
            {
                case 0:
                    ok = xAt - 9011 + (zAt - 9011) * 2 < 65536 ? 1 : 0;
                    break;
                case 3:
                    ok = xAt + 9011 > (zAt - 9011) * 2 ? 1 : 0;
                    break;
                case 4:
                    ok = zAt < 18022 && xAt > 14746 && xAt < 50790 ? 1 : 0;
                    break;
            }
            if (ok == 0 && side != 4)
            {
                return false;
            }
        }
        if (ok != 0 && side == 4)
        {
            collisionMode = 6;
        }
        else
        {
            collisionMode = 3;
        }
        step = time;
        hitSide = edge;
        normalX = 0;
        normalY = velY > 0 ? -65536 : 65536;
        normalZ = 0;
        return true;
    }

    private boolean hitZPlane(int cx, int cy, int cz, int side)
    {
        if (velZ == 0)
        {
            return false;
        }
        int time;
        if ((time = timeToPlane(cz << 15, height, velZ)) < 0)
        {
            return false;
        }
        if (time >= step && (time != step || hitSide == -1))
        {
            return false;
        }
        int xAt;
        if ((xAt = posX + (int) ((long) velX * time >> 16) - (cx << 16)) <= -9011 || xAt >= 74547)
        {
            return false;
        }
        int yAt;
        if (!((yAt = posY + (int) ((long) velY * time >> 16) - (cy << 16)) > -9011 && yAt < 74547))
        {
            return false;
        }
        int edge = -1;
        // hitSide records which edge the centre has passed at contact, checked in this order: 0
        // low x, 1 low y, 2 high x, 3 high y. It is -1 when the centre is over the cell.
        if (xAt <= 0)
        {
            edge = 0;
        }
        else if (yAt <= 0)
        {
            edge = 1;
        }
        else if (xAt >= 65536)
        {
            edge = 2;
        }
        else if (yAt >= 65536)
        {
            edge = 3;
        }
        int ok = 1;
        if (side != -1)
        {
            switch (side)
            {
                // Sides 0..3 keep one triangular half widened by 18022 (2·9011): side 0 needs x +
                // y < 83558 (65536 + 18022), and side 2 needs x + y > 47514 (65536 - 18022). Side
                // 1 needs x - y < 18022 and side 3 needs y - x < 18022.
                case 0:
                    ok = yAt < 83558 - xAt ? 1 : 0;
                    break;
                case 1:
                    ok = yAt > xAt - 18022 ? 1 : 0;
                    break;
                case 2:
                    ok = yAt > 47514 - xAt ? 1 : 0;
                    break;
                case 3:
                    ok = yAt < xAt + 18022 ? 1 : 0;
                    break;
                case 4:
                    // Side 4 makes a hole of a centre inside the square 14746..50790 on both axes:
                    // (32768, 32768) gives mode 6, while (10000, 32768) is a floor hit.
                    ok = xAt > 14746 && xAt < 50790 && yAt > 14746 && yAt < 50790 ? 1 : 0;
                    break;
            }
            if (ok == 0 && side != 4)
            {
                return false;
            }
        }
        if (ok != 0 && side == 4)
        {
            collisionMode = 6;
        }
        else
        {
            collisionMode = 1;
        }
        step = time;
        hitSide = edge;
        normalX = 0;
        normalY = 0;
        normalZ = velZ > 0 ? -65536 : 65536;
        return true;
    }

    private int timeToPlane(int plane, int pos, int vel)
    {
        int diff = plane - pos;
        int bound;
        if (vel > 0)
        {
            if (diff + 9011 <= 0)
            {
                return Integer.MAX_VALUE;
            }
            if (diff >= 9011)
            {
                bound = -9011;
            }
            else
            {
                bound = 9011;
            }
        }
        else
        {
            if (-diff + 9011 <= 0)
            {
                return Integer.MAX_VALUE;
            }
            if (-diff >= 9011)
            {
                bound = 9011;
            }
            else
            {
                bound = -9011;
            }
        }
        int sum;
        // sum << 16 fits an int only while |sum| is below 32768. Up to 524288 (eight cells) the
        // shift is done in long, and anything farther counts as no contact.
        if ((sum = diff + bound) < 32768 && sum > -32768)
        {
            return (sum << 16) / vel;
        }
        if (sum < 524288 && sum > -524288)
        {
            return (int) (((long) sum << 16) / vel);
        }
        return Integer.MAX_VALUE;
    }

    private boolean hitDiagonal(int cx, int cy, int cz, int kind)
    {
        int rate = 0;
        int offset = 0;
        int px = posX;
        int py = posY;
        switch (kind)
        {
            case 0:
                rate = velX + velY;
                offset = px - 9011 + (py - 9011) - ((cx + 1) << 16) - (cy << 16);
                if (rate > 0)
                {
                    rate = 0;
                }
                break;
            case 1:
                rate = velX - velY;
                offset = px + 9011 - (py - 9011) + (cy << 16) - (cx << 16);
                if (rate < 0)
                {
                    rate = 0;
                }
                break;
            case 2:
                rate = velX + velY;
                offset = px + 9011 + (py + 9011) - ((cx + 1) << 16) - (cy << 16);
                if (rate < 0)
                {
                    rate = 0;
                }
                break;
            case 3:
                rate = velX - velY;
                offset = px - 9011 - (py + 9011) + (cy << 16) - (cx << 16);
                if (rate > 0)
                {
                    rate = 0;
                }
                break;
        }
        if (rate == 0)
        {
            return false;
        }
        long time;
        // Times beyond ±1048576 (16 units) are dropped; the position checks after it accept the
        // box bounds inclusively.
        if ((time = -((long) offset << 16) / rate) < -1048576L || time > 1048576L)
        {
            return false;
        }
        int tInt;
        if ((tInt = (int) time) < 0)
        {
            return false;
        }
        if (tInt >= step && (step != tInt || hitSide == -1))
        {
            return false;
        }
        int hx;
        if ((hx = posX + (int) ((long) velX * tInt >> 16) - (cx << 16)) < -9011 || hx > 74547)
        {
            return false;
        }
        int hy;
        if ((hy = posY + (int) ((long) velY * tInt >> 16) - (cy << 16)) < -9011 || hy > 74547)
        {
            return false;
        }
        int hz;
        if ((hz = height + (int) ((long) velZ * tInt >> 16) - (cz << 15)) <= -9011 || hz >= 41779)
        {
            return false;
        }
        collisionMode = 4;
        step = tInt;
        hitSide = -1;
        normalZ = 0;
        // The normal (±46340, ±46340) has length about 65536, since 46340² ≈ 2^31, and points
        // against the motion: kind 0 only hits with rate below 0 and gets (46340, 46340).
        switch (kind & 1)
        {
            case 0:
                if (rate < 0)
                {
                    normalX = 46340;
                    normalY = 46340;
                }
                else
                {
                    normalX = -46340;
                    normalY = -46340;
                }
                break;
            case 1:
                if (rate < 0)
                {
                    normalX = 46340;
                    normalY = -46340;
                }
                else
                {
                    normalX = -46340;
                    normalY = 46340;
                }
                break;
        }
        return true;
    }

    private boolean hitPost(int cx, int cy, int cz, int kind)
    {
        int zBase = height - 9011;
        int px = posX;
        int py = posY;
        int rate = 0;
        int offset = 0;
        switch (kind)
        {
            case 0:
                rate = velX + (velZ << 1);
                offset = px - 9011 + (zBase << 1) - (((cx + 1) << 16) + (cz << 16));
                break;
            case 1:
                rate = velY + (velZ << 1);
                offset = py - 9011 + (zBase << 1) - (((cy + 1) << 16) + (cz << 16));
                break;
            case 2:
                rate = -velX + (velZ << 1);
                offset = -(px + 9011) + (zBase << 1) + (cx << 16) - (cz << 16);
                break;
            case 3:
                rate = -velY + (velZ << 1);
                offset = -(py + 9011) + (zBase << 1) + (cy << 16) - (cz << 16);
                break;
        }
        // An offset smaller than 16 counts as touching (0), and then only rate below 0 can hit.
        // Otherwise offset and rate must have opposite signs, meaning the corner is closing on the
        // plane.
        if (Math.abs(offset) < 16)
        {
            offset = 0;
        }
        if (offset < 0)
        {
            if (rate <= 0)
            {
                return false;
            }
        }
        else if (rate >= 0)
        {
            return false;
        }
        long time;
        // Times beyond ±524288 (8 units) are dropped.
        if ((time = -((long) offset << 16) / rate) < -524288L || time > 524288L)
        {
            return false;
        }
        int tInt;
        if ((tInt = (int) time) < 0)
        {
            return false;
        }
        if (tInt >= step && (step != tInt || hitSide == -1))
        {
            return false;
        }
        int xAt;
        if ((xAt = posX + (int) ((long) velX * tInt >> 16) - (cx << 16)) <= -9011 || xAt >= 74547)
        {
            return false;
        }
        int yAt;
        if ((yAt = posY + (int) ((long) velY * tInt >> 16) - (cy << 16)) <= -9011 || yAt >= 74547)
        {
            return false;
        }
        int zAt;
        if ((zAt = height + (int) ((long) velZ * tInt >> 16) - (cz << 15)) <= -9011 || zAt >= 41779)
        {
            return false;
        }
        collisionMode = 5;
        step = tInt;
        int edge = -1;
        if (xAt <= 0)
        {
            edge = 0;
        }
        else if (yAt <= 0)
        {
            edge = 1;
        }
        else if (xAt >= 65536)
        {
            edge = 2;
        }
        else if (yAt >= 65536)
        {
            edge = 3;
        }
        hitSide = edge;
        setNormal(kind);
        return true;
    }

    private boolean hitSlope(int cx, int cy, int cz, int kind)
    {
        if (velZ >= 0)
        {
            return false;
        }
        int time;
        if ((time = timeToPlane((cz + 1) << 15, height, velZ)) < 0)
        {
            return false;
        }
        if (time >= step && (time != step || hitSide == -1))
        {
            return false;
        }
        int hx = posX + (int) ((long) velX * time >> 16);
        int hy = posY + (int) ((long) velY * time >> 16);
        int dA = 0;
        int dB = 0;
        switch (kind)
        {
            case 0:
                dA = hx - ((cx << 16) - 9011);
                dB = hy - ((cy << 16) - 9011);
                break;
            case 1:
                dA = hy - ((cy << 16) - 9011);
                dB = hx - ((cx << 16) - 9011);
                break;
            case 2:
                dA = ((cx + 1) << 16) + 9011 - hx;
                dB = hy - ((cy << 16) - 9011);
                break;
            case 3:
                dA = ((cy + 1) << 16) + 9011 - hy;
                dB = hx - ((cx << 16) - 9011);
                break;
        }
        if (dB <= 0 || dB >= 83558)
        {
            return false;
        }
        if (dA <= 0 || dA >= 18022)
        {
            return false;
        }
        // With dA already checked positive, hitSide is kind ^ 2. For kind 0 that is 2, so when
        // update's resting sweep lands on this strip it adds 436 to velX.
        hitSide = dA < 0 ? kind : kind ^ 2;
        collisionMode = 1;
        step = time;
        normalX = 0;
        normalY = 0;
        normalZ = 65536;
        return true;
    }

    /**
     * Slope normals have length close to 1.0 in 16.16, since 29308² + 58617² ≈ 2^32. That is the
     * direction (1,0,2)/√5, perpendicular to a rise of one layer (32768) over one cell (65536).
     * The sign of the horizontal part follows the slope's direction.
     */
    private void setNormal(int kind)
    {
        switch (kind)
        {
            case 0:
                normalY = 0;
                normalX = SLOPE_NORMAL_XY;
                normalZ = SLOPE_NORMAL_Z;
                return;
            case 1:
                normalX = 0;
                normalY = SLOPE_NORMAL_XY;
                normalZ = SLOPE_NORMAL_Z;
                return;
            case 2:
                normalY = 0;
                normalX = -SLOPE_NORMAL_XY;
                normalZ = SLOPE_NORMAL_Z;
                return;
            case 3:
                normalX = 0;
                normalY = -SLOPE_NORMAL_XY;
                normalZ = SLOPE_NORMAL_Z;
                break;
        }
    }

    public final static int sinLookup(int angle)
    {
        // Bits 16..21 of angle give an index 0..63 within a quadrant and bits 22..23 the quadrant;
        // higher bits are ignored. Quadrants 1 and 3 read the table mirrored (64 - index) and 2
        // and 3 negate, so one quadrant of entries serves the whole turn.
        int idx = (angle & 0x3f0000) >> 16;
        byte quadrant;
        int sign;
        switch (quadrant = (byte) ((angle &  0xc00000) >> 22))
        {
            case 0:
                sign = 1;
                break;
            case 1:
                idx = 64 - idx;
                sign = 1;
                break;
            case 2:
                sign = -1;
                break;
            default:
                idx = 64 - idx;
                sign = -1;
                break;
        }
        // Entries are two bytes, high byte first, read unsigned, so index 64 needs bytes 128 and
        // 129. A zero at a nonzero index is taken as a full 65536, which two bytes cannot hold,
        // with the quadrant's sign.
        int value = sign * (((sinCosTable[idx * 2] & 0xff) << 8) + (sinCosTable[idx * 2 + 1] & 0xff));
        if (idx != 0 && value == 0)
        {
            if (quadrant != 0 && quadrant != 1)
            {
                value = -65536;
            }
            else
            {
                value = 65536;
            }
        }

        return value;
    }

    public final static int cosLookup(int angle)
    {
        // Same reading as sinLookup with the mirroring moved by a quadrant: quadrants 0 and 2 read
        // 64 - index, and quadrants 1 and 2 are negative.
        int idx = (angle & 0x3f0000) >> 16;
        byte quadrant;
        int sign;
        switch (quadrant = (byte) ((angle &  0xc00000) >> 22))
        {
            case 0:
                idx = 64 - idx;
                sign = 1;
                break;
            case 1:
                sign = -1;
                break;
            case 2:
                idx = 64 - idx;
                sign = -1;
                break;
            default:
                sign = 1;
                break;
        }
        int value = sign * (((sinCosTable[idx * 2] & 0xff) << 8) + (sinCosTable[idx * 2 + 1] & 0xff));
        if (idx != 0 && value == 0)
        {
            if (quadrant != 2 && quadrant != 1)
            {
                value = 65536;
            }
            else
            {
                value = -65536;
            }
        }

        return value;
    }

    private int isqrt(int value)
    {
        // Floor of the square root, built one bit at a time from bit 15 down, or bit 7 down for
        // values below 65536, whose roots are under 256. Each trial bit is kept when the remainder
        // allows it: for 100 it keeps bits 3 and 1 and returns 10.
        int rem = value;
        int root = 0;
        int bit = 16;
        if ((value & ~0xffff) == 0)
        {
            bit = 8;
        }
        do
        {
            bit--;
            int trial = (root << 1) + (1 << bit);
            if (rem >> bit >= trial)
            {
                rem -= trial << bit;
                root += 1 << bit;
            }
        }
        while (bit > 0);
        return root;
    }

    public final static void drawScene(GameScreen screen, int x, int y, int z, int frame)
    {
        int sx = MapRenderer.isoToScreenX(x, y, z);
        int sy = MapRenderer.isoToScreenY(x, y, z);
        int shadowX = Integer.MIN_VALUE;
        int shadowY = 0;
        int groundH;
        // The shadow is drawn only off special cells and when the ground is at least 9011 below z.
        // Its frame is whole layers of drop (dh / 32768) up to 3, and it moves 5 pixels down per
        // layer: dh 70000 gives frame 2 and shadowSy = sy + 10 - 2.
        if (!MapRenderer.isSpecialCell(x, y) && (groundH = MapRenderer.sampleHeight(x, y, true)) <= z - 9011)
        {
            int dh;
            int shadowFrame;
            if ((shadowFrame = (dh = z - groundH) / 32768) >= 4)
            {
                shadowFrame = 3;
            }
            int shadowSy = sy + dh * 5 / 32768;
            shadowSy -= 2;
            shadowX = sx - shadowHalfWidth;
            shadowY = shadowSy;
            screen.drawSprite(shadowSprite, shadowX, shadowY, shadowFrame);
        }
        sy -= 3;
        screenY = sy - ballHalfHeight;
        screenX = sx - ballHalfWidth;
        screen.drawSprite(ballSprite, screenX, screenY, frame);
        // Without a shadow the clip covers just the ball's box.
        if (shadowX == Integer.MIN_VALUE)
        {
            shadowX = screenX;
            shadowY = screenY;
        }
        // The clip is the union of the shadow and ball sprite boxes, each measured as twice its
        // half sizes.
        int left = Math.min(shadowX, screenX);
        int top = Math.min(shadowY, screenY);
        int spanW = Math.max(shadowX + shadowHalfWidth * 2, screenX + ballHalfWidth * 2) -
                    left + 1;
        int spanH = Math.max(shadowY + shadowHalfHeight * 2, screenY + ballHalfHeight * 2) -
                    top;
        GameField.mapRenderer.setClip(left, top, spanW, spanH);
        // tileX and tileY are the ball's column, and baseX/baseY that column's screen point at
        // level 0. A neighbour at (dx, dy) is drawn 10·(dx - dy) across and 5·(dx + dy) down from
        // it.
        int tileX = x / 65536;
        int tileY = y / 65536;
        int baseX = MapRenderer.tileToScreenX(tileX, tileY, 0);
        int baseY = MapRenderer.tileToScreenY(tileX, tileY, 0);
        for (int di = 0; di < neighborDx.length; di++)
        {
            // cellH is the neighbour's ground plus the same 9011 + 16 that setPosition uses,
            // compared with the ball's z.
            int cellH = MapRenderer.sampleHeight(x + neighborDx[di] * 65536, y + neighborDy[di] * 65536, true) + 9011 + 16;
            int layer = 0;
            while (layer < 3)
            {
                short tile = MapRenderer.getCellTile(tileX + neighborDx[di], tileY + neighborDy[di], layer++);
                // Only neighbour columns taller than the ball are redrawn. layer is still advanced,
                // so all three layers are visited.
                if (cellH <= z)
                {
                    continue;
                }
                int dx = baseX + 10 * (neighborDx[di] - neighborDy[di]);
                int dy = baseY + 5 * (neighborDx[di] + neighborDy[di]);
                int kind;
                // Bits 8..14 of a tile give its kind, and kinds 2..4, 16 and 21..29 are redrawn.
                // For kinds 3 and 4 that are not solid, the top bit is cleared and the draw point
                // shifts by (+10, +5) or (-10, +5).
                if ((kind = (tile & 0x7f00) >> 8) >= 2 && kind <= 4 || kind >= 21 && kind <= 29 || kind == 16)
                {
                    if (kind >= 3 && kind <= 6 && !MapRenderer.isSolid(tile))
                    {
                        tile &= 0x7fff;
                        switch (kind)
                        {
                            case 3:
                                dx += 10;
                                dy += 5;
                                break;
                            case 4:
                                dx -= 10;
                                dy += 5;
                                break;
                            case 5:
                                dx += 10;
                                dy += 5;
                                break;
                            case 6:
                                dx -= 10;
                                dy += 5;
                                break;
                        }
                    }
                    GameField.mapRenderer.drawTileStack(screen, dx, dy, tile);
                }
            }
        }
        short centerTile;
        // A kind-9 top tile in the ball's own column is also redrawn over it.
        if ((((centerTile = MapRenderer.findTopTile(tileX, tileY)) & 0x7f00) >> 8) == 9)
        {
            GameField.mapRenderer.drawTileStack(screen, baseX, baseY, centerTile);
        }
        // The top tiles of the three neighbours are redrawn, whatever their height, when their
        // kind is 7..15, 39, 40, 110..113 or 121. Non-solid kinds 12..15 get the same bit clearing
        // and (±10, +5) shift.
        for (int ui = 0; ui < neighborDx.length; ui++)
        {
            short upper = MapRenderer.findTopTile(tileX + neighborDx[ui], tileY + neighborDy[ui]);
            int ux = baseX + 10 * (neighborDx[ui] - neighborDy[ui]);
            int uy = baseY + 5 * (neighborDx[ui] + neighborDy[ui]);
            int uk;
            if ((uk = (upper & 0x7f00) >> 8) >= 7 && uk <= 15 || uk == 39 || uk == 40 || uk == 121 || uk >= 110 && uk <= 113)
            {
                if (uk >= 12 && uk <= 15 && !MapRenderer.isSolid(upper))
                {
                    upper &= 0x7fff;
                    switch (uk)
                    {
                        case 12:
                            ux += 10;
                            uy += 5;
                            break;
                        case 13:
                            ux -= 10;
                            uy += 5;
                            break;
                        case 14:
                            ux += 10;
                            uy += 5;
                            break;
                        case 15:
                            ux -= 10;
                            uy += 5;
                            break;
                    }
                }
                GameField.mapRenderer.drawTileStack(screen, ux, uy, upper);
            }
        }
    }

    public final void drawBall(GameScreen screen)
    {
        // Draws the overlay sprite at the corner stored by the last drawScene, so it must follow
        // drawScene; it is skipped while isInHole is true.
        if (!isInHole())
        {
            screen.drawSprite(ballTransSprite, screenX, screenY, 0);
        }
    }

    public final void save(DataOutputStream stream)
    {
        try
        {
            // Writes eleven values in a fixed order that load reads back in the same order, so the
            // two lists must change together. collisionMode, lastSurface, contact data and the
            // cell cache are not stored.
            stream.writeBoolean(active);
            stream.writeInt(posX);
            stream.writeInt(posY);
            stream.writeInt(height);
            stream.writeInt(stillFrames);
            stream.writeInt(velX);
            stream.writeInt(velY);
            stream.writeInt(velZ);
            stream.writeInt(prevPushX);
            stream.writeInt(prevPushY);
            stream.writeInt(prevPushZ);
        }
        catch (IOException ex)
        {
        }
    }

    public final void load(DataInputStream stream)
    {
        try
        {
            // Reads the values in save's order; fields that save does not write keep their current
            // contents.
            active = stream.readBoolean();
            posX = stream.readInt();
            posY = stream.readInt();
            height = stream.readInt();
            stillFrames = stream.readInt();
            velX = stream.readInt();
            velY = stream.readInt();
            velZ = stream.readInt();
            prevPushX = stream.readInt();
            prevPushY = stream.readInt();
            prevPushZ = stream.readInt();
        }
        catch (IOException ex)
        {
        }
    }
}
