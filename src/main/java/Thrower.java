/*
 * Holds one player figure's aim, power, swing animation, screen framing and an automatic aiming
 * search, drawn from shared sprite and palette tables. update() is a per-tick state machine over
 * mode: in aim mode, a change of angle sector picks a facing with countCollisions; power mode
 * bounces power; hit mode animates and then calls ball.hit; auto-charge runs simulateStep until
 * the search ends and then calls startSwing. Sprites and palettes are static, indexed by body type
 * and shared by every instance, so loadAll or loadSprites must fill them before draw, and each
 * draw recolors a sprite with applyPalettes just before using it. save and load move the same
 * fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Each frameTable row is picked by bodyType, facing and angleSector; index 3 is used as a modulo
 * for the hand frame, and the probe pairs at 6..11 are shifted left by 16 in countCollisions, so
 * each unit there is one whole map cell.
 */
public final class Thrower {

    // frame table: [player][facing][angle sector][data]
    // data layout: { bodyFrame, bodyX, bodyY, handFrameCount, handX, handY, probe offsets (6..11),
    //                win offset (12, 13), lose offset (14, 15), bodyFlipped, handSprite }
    public final static byte frameTable[][][][] = {
        { // player 0
            { // direction 0
                {0, -24, -58, 3, 5, 10, -1, -1, -1, 0, -1, 1, -28, -74, -29, -59, 0, 0},
                {1, -14, -62, 3, -4, 5, -1, -1, 0, -1, -1, 0, -18, -77, -19, -61, 0, 1},
                {0, -3, -61, 4, -10, 10, -1, -1, 0, -1, 1, -1, -3, -75, -4, -61, 1, 2},
                {2, -1, -60, 4, -4, 10, 0, -1, 1, -1, 1, 0, 1, -73, -2, -58, 0, 3},
                {3, 2, -57, 4, -3, 13, 1, -1, 1, 0, 1, 1, 2, -68, 1, -53, 0, 4},
                {4, -10, -54, 3, 2, 9, 1, 0, 1, 1, 0, 1, -12, -63, -14, -48, 0, 5},
                {3, -19, -51, 3, 11, 13, -1, 1, 0, 1, 1, 1, -22, -63, -25, -48, 1, 6},
                {2, -22, -55, 3, 6, 10, -1, 0, -1, 1, 0, 1, -26, -68, -27, -53, 1, 7}
            },
            { // direction 1
                {3, -4, -51, 3, -11, 13, 1, -1, 1, 0, 1, 1, -4, -63, -5, -48, 0, 6},
                {4, -13, -54, 3, -2, 9, 1, 0, 1, 1, 0, 1, -14, -63, -16, -48, 0, 5},
                {3, -25, -57, 4, 4, 13, -1, 1, 0, 1, 1, 1, -27, -68, -31, -53, 1, 4},
                {2, -22, -60, 4, 5, 10, -1, 0, -1, 1, 0, 1, -27, -73, -27, -58, 1, 3},
                {0, -20, -61, 4, 5, 10, -1, -1, -1, 0, -1, 1, -23, -75, -25, -61, 0, 2},
                {1, -6, -62, 3, 1, 5, -1, -1, 0, -1, -1, 0, -9, -76, -11, -61, 0, 1},
                {0, 1, -58, 3, -2, 10, -1, -1, 0, -1, 1, -1, 1, -72, -1, -59, 1, 0},
                {2, -1, -55, 3, -2, 10, 0, -1, 1, -1, 1, 0, -1, -68, 0, -53, 0, 7}
            }
        },
        { // player 1
            { // direction 0
                {0, -21, -57, 3, 2, 9, -1, -1, -1, 0, -1, 1, -22, -62, -22, -62, 0, 0},
                {1, -13, -61, 3, -5, 7, -1, -1, 0, -1, -1, 0, -13, -65, -13, -65, 0, 1},
                {0, -4, -60, 4, -11, 9, -1, -1, 0, -1, 1, -1, 0, -65, 0, -65, 1, 2},
                {2, 2, -59, 4, -7, 9, 0, -1, 1, -1, 1, 0, 4, -61, 4, -61, 0, 3},
                {3, 4, -56, 4, -5, 11, 1, -1, 1, 0, 1, 1, 5, -58, 5, -58, 0, 4},
                {4, -8, -52, 3, 1, 10, 1, 0, 1, 1, 0, 1, -8, -52, -8, -52, 0, 5},
                {3, -20, -50, 3, 12, 12, -1, 1, 0, 1, 1, 1, -18, -52, -18, -52, 1, 6},
                {2, -23, -54, 3, 6, 9, -1, 0, -1, 1, 0, 1, -22, -56, -22, -56, 1, 7}
            },
            { // direction 1
                {3, -1, -50, 3, -13, 12, 1, -1, 1, 0, 1, 1, 0, -52, 0, -52, 0, 6},
                {4, -11, -52, 3, -4, 10, 1, 0, 1, 1, 0, 1, -10, -52, -10, -52, 0, 5},
                {3, -25, -56, 4, 12, 11, -1, 1, 0, 1, 1, 1, -23, -58, -23, -58, 1, 4},
                {2, -23, -59, 4, 5, 9, -1, 0, -1, 1, 0, 1, -22, -61, -22, -61, 1, 3},
                {0, -17, -60, 4, 4, 9, -1, -1, -1, 0, -1, 1, -18, -65, -18, -65, 0, 2},
                {1, -8, -61, 3, 4, 7, -1, -1, 0, -1, -1, 0, -5, -65, -5, -65, 1, 1},
                {0, 0, -57, 3, -1, 9, -1, -1, 0, -1, 1, -1, 4, -62, 4, -62, 1, 0},
                {2, 2, -54, 3, -5, 9, 0, -1, 1, -1, 1, 0, 4, -56, 4, -56, 0, 7}
            }
        }
    };

    // assets
    private static short[][][][] palettes = new short[2][5][][];
    /**
     * Start index and length of each part's color range within a sprite palette, per body line and
     * part, read from the palette resource. palettes[line][part][choice] holds the colors of one
     * choice.
     */
    private static int[][] paletteStart = new int[2][5];
    private static int[][] paletteLength = new int[2][5];

    /**
     * Indexed by bodyType, not by instance, so two throwers with the same body type draw from the
     * same sprite objects.
     */
    private static PngSprite[] bodySprites = new PngSprite[2];
    /**
     * Loaded only by adjustCamera when the result is framed; holds either the win or the lose
     * sprite, whichever outcome was current.
     */
    private static PngSprite[] winLoseSprites = new PngSprite[2];
    /**
     * Each entry holds 8 slots chosen by frameTable index 17; loadSprites and drawPlayer fill only
     * slots 0 and 6.
     */
    private static PngSprite[][] handSprites = new PngSprite[2][];

    static {
        // Palettes are read once when the class is initialized; no sprite is loaded here.
        loadPalettes();
        // Starts false so the first loadAll does the full sprite load.
        assetsLoaded = false;
    }

    // thrower mode
    public final static int MODE_IDLE = 0;
    /**
     * update handles AIM, POWER, HIT, RESULT and AUTO_CHARGE; MODE_IDLE matches no case, so an
     * idle thrower only reacts to its wake timer.
     */
    public final static int MODE_AIM = 2;
    public final static int MODE_POWER = 3;
    public final static int MODE_HIT = 4;
    public final static int MODE_RESULT = 5;
    public final static int MODE_AUTO_CHARGE = 6;

    /**
     * Set only by a loadAll that ran to the end; every releaseSprites clears it again.
     */
    public static boolean assetsLoaded;

    /**
     * A full turn is 256 units: computeAngleSector folds by 256 and the search masks angles with
     * 255.
     */
    public int aimAngle;

    /**
     * Stays between 2 and 110 while charging, and is set to 0 once the ball is hit.
     */
    public int power;
    /**
     * Time of the last power change; one power step is due per 15 ms after it.
     */
    public long lastPowerTick;
    /**
     * Shared timer base for the tutorial rotation, the swing frames, the result frames and the
     * search pacing.
     */
    public long lastActionTime;

    /**
     * Counted once per hit and held at 99 at most.
     */
    public int attempts;

    /**
     * Saved and loaded as single signed bytes, so a value of 200 comes back as -56.
     */
    public int[] stats = new int[9]; // per-player statistics

    // position in map units and height
    private int posX, posY, depth;

    /**
     * Only saved and loaded here.
     */
    public int kind;

    /**
     * Frame of the hand animation outside result mode, and of the win or lose sprite in result
     * mode.
     */
    private int frame;
    /**
     * Row 0..7 of frameTable, derived from aimAngle by computeAngleSector.
     */
    private int angleSector;
    /**
     * variant is the preferred facing (0 or 1); facing is the column in actual use, moved off
     * variant only when the other facing has fewer probe collisions.
     */
    private int variant, facing;

    /**
     * Any value other than OUTCOME_WIN draws with the lose offsets and loads the lose sprite.
     */
    public int outcome;
    public static final int OUTCOME_WIN = 0;
    /**
     * Selects the frameTable row, the sprite set and the palette line.
     */
    public int bodyType; // 0 or 1
    /**
     * applyPalettes takes skin, hair, shirt, pants, shoes in that order, so callers pass indices
     * 4, 0, 3, 1, 2.
     */
    private int[] paletteIndices = new int[5]; // hair, pants, shoes, shirt, skin

    /**
     * A new thrower starts aiming, not idle.
     */
    public int mode = MODE_AIM;
    public boolean visible = true;
    /**
     * Set by wake so the next update reports a change even if nothing else moved.
     */
    private boolean dirty = false;

    /**
     * Long.MAX_VALUE means no pending wake; update shows the thrower once the play time passes
     * this value.
     */
    private long wakeTime = Long.MAX_VALUE;

    /**
     * True while power is counting down in MODE_POWER.
     */
    private boolean powerFalling;

    /**
     * True while the auto-aim search still has shots to test; simulateStep clears it after the
     * last round.
     */
    public boolean simulating;

    /**
     * Copies the chosen appearance; the part indices are stored at the slots named by the
     * paletteIndices comment.
     */
    public Thrower(PlayerData data) {
        paletteIndices[0] = data.hairColor;
        paletteIndices[1] = data.trousersColor;
        paletteIndices[3] = data.shirtColor;
        paletteIndices[2] = data.shoeColor;
        paletteIndices[4] = data.skinTone;
        variant = data.handStyle;
        bodyType = data.bodyType;

        // Clears the shared sprites for every body type and resets assetsLoaded, so loadAll must
        // run again before any thrower is drawn.
        releaseSprites();
    }

    public Thrower() {
        // Random preferred facing and body type, each 0 or 1.
        variant = GameCanvas.randomInRange(0, 1);
        bodyType = GameCanvas.randomInRange(0, 1);
        for (int i = 0; i < 5; i++) {
            // Each part gets a random choice bounded by the number of colors loaded for that body
            // type and part, so the static palettes must already be read.
            paletteIndices[i] = GameCanvas.randomInRange(0, palettes[bodyType][i].length);
        }
        releaseSprites();
        simulating = false;
    }

    /**
     * Loads only what is missing: the body sprite and hand slots 0 and 6 for each body type,
     * leaving the other hand slots null and assetsLoaded unchanged. A load that throws is ignored,
     * so its slot stays null.
     */
    public static final void loadSprites() {
        for (int player = 0; player < 2; player++) {
            try {

                if (bodySprites[player] == null) {
                    bodySprites[player] = new PngSprite(player == 0 ? "p_body.spr" : "p2_body.spr", -1);
                }
                if (handSprites[player] == null) {
                    handSprites[player] = new PngSprite[8];
                    handSprites[player][0] = new PngSprite((player == 0 ? "p_hands" : "p2_hands") + 0 + ".spr", -1);
                    handSprites[player][6] = new PngSprite((player == 0 ? "p_hands" : "p2_hands") + 6 + ".spr", -1);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Drops every shared sprite reference for both body types and clears assetsLoaded, then asks
     * for garbage collection.
     */
    public static final void releaseSprites() {
        for (int player = 0; player < 2; player++) {
            bodySprites[player] = null;
            winLoseSprites[player] = null;
            for (int i = 0; handSprites[player] != null && i < handSprites[player].length; i++) {
                handSprites[player][i] = null;
            }
        }
        assetsLoaded = false;
        System.gc();
    }

    /**
     * Loads all body and hand sprites in steps, calling requestRepaint with a rising value before
     * each step: 80, then 80 or 90 per body type, then that plus the hand index (body type 1, hand
     * 7 gives 97), then 100. If any call returns false, the method returns false with assetsLoaded
     * still false, and the next call starts over from releaseSprites.
     */
    public static final boolean loadAll() {
        if (!assetsLoaded) {
            releaseSprites();
            GameView screen = GameCanvas.currentScreen();

            if (!screen.requestRepaint(80)) return false;

            for (int player = 0; player < 2; player++) {
                try {
                    bodySprites[player] = new PngSprite(player == 0 ? "p_body.spr" : "p2_body.spr", -1);
                } catch (Exception e) {

                }
                // A body sprite that fails to load is left null, and loading goes on with the
                // hands.
                if (!screen.requestRepaint(80 + 10 * player)) return false;

                handSprites[player] = new PngSprite[8];
                for (int h = 0; h < handSprites[player].length; h++) {

                    if (!screen.requestRepaint(80 + 10 * player + h)) return false;
                    try {
                        handSprites[player][h] = new PngSprite((player == 0 ? "p_hands" : "p2_hands") + h + ".spr", -1);
                    } catch (Exception e) {
                    }
                }
            }
            if (!screen.requestRepaint(100)) return false;
            assetsLoaded = true;
        }
        return true;
    }

    /**
     * Reads five parts for each of the two body lines; each part reopens the resource.
     */
    private static void loadPalettes() {
        for (int line = 0; line < 2; line++) {
            loadPalette(line, 0);
            loadPalette(line, 1);
            loadPalette(line, 2);
            loadPalette(line, 3);
            loadPalette(line, 4);
        }
    }

    private static void loadPalette(int line, int i) {
        try {
            InputStream input = GameCanvas.openResource("all.palette");
            input.skip(3 * (line == 1 ? i + 5 : i)); // select line
            // The offset is counted from the byte after the three-byte entry, and 2 more bytes are
            // skipped after it.
            input.skip(input.read() + (input.read() << 8) + (input.read() << 16) + 2);

            // The section gives the number of choices, then the start and length of the color
            // range, then each choice as length colors of two bytes, high byte first.
            short[][] palette = new short[input.read() & 0xFF][];
            paletteStart[line][i] = input.read() & 0xFF;
            paletteLength[line][i] = input.read() & 0xFF;
            for (int c = 0; c < palette.length; c++) {
                palette[c] = new short[paletteLength[line][i]];
                for (int it = 0; it < paletteLength[line][i]; it++) {
                    palette[c][it] = (short) ((input.read() << 8) | input.read());
                }
            }
            input.close();
            palettes[line][i] = palette;
        } catch (Exception e) {
        }
    }

    /**
     * With drawScene set, first draws the ball marker: for the current player, at the thrower
     * while the ball is inactive and the result is not shown, otherwise at the ball unless it is
     * in the hole; for any other thrower, at its own position with a state picked by whether
     * currentPlayer is 0.
     */
    public final void draw(GameScreen screen, boolean drawScene) {
        if (drawScene) {
            BallPhysics balls = GameCanvas.gameField.ball;
            
            if (GameCanvas.gameField.getCurrentPlayer() == this) {

                if(!balls.active && mode != MODE_RESULT)
                {
                    BallPhysics.drawScene(screen, posX, posY, depth, BallPhysics.STATE_READY);
                }
                else if (!balls.isInHole())
                    BallPhysics.drawScene(screen, balls.posX, balls.posY, balls.height, BallPhysics.STATE_READY);

            } else {
                BallPhysics.drawScene(screen, posX, posY, depth, GameCanvas.gameField.currentPlayer == 0 ? BallPhysics.STATE_SUNK : BallPhysics.STATE_ROLLING);
            }
        }

        // Only the body and hand drawing depends on visible; the ball marker above is drawn even
        // for a hidden thrower.
        if (!visible)
            return;

        // Screen anchor of the thrower's ground point, raised by 2 pixels; every sprite offset
        // below is relative to it.
        int sx = MapRenderer.isoToScreenX(posX, posY, depth);
        int sy = MapRenderer.isoToScreenY(posX, posY, depth) - 2;

        final byte data[] = frameTable[bodyType][facing][angleSector];
        int cx, cy;

        // In result mode only the win or lose sprite is drawn, placed with offsets 12, 13 or 14,
        // 15 of the current row.
        if (mode == MODE_RESULT) {
            // draw result; nothing while the sprite is not loaded, as update waits for it
            if (winLoseSprites[bodyType] == null) {
                return;
            }
            if (outcome == OUTCOME_WIN) {
                cx = sx + data[12];
                cy = sy + data[13];
            } else {
                cx = sx + data[14];
                cy = sy + data[15];
            }

            // Colors are written right before drawing because the sprite is shared with throwers
            // of the same body type that may wear other colors.
            applyPalettes(winLoseSprites[bodyType], bodyType, paletteIndices[4], paletteIndices[0], paletteIndices[3], paletteIndices[1], paletteIndices[2]);
            
            screen.drawSprite(winLoseSprites[bodyType], cx, cy, frame);

        } else {
            cx = sx + data[1];
            cy = sy + data[2];
            // draw player
            applyPalettes(bodySprites[bodyType], bodyType, paletteIndices[4], paletteIndices[0], paletteIndices[3], paletteIndices[1], paletteIndices[2]);
            
            // Body frame comes from index 0 and is mirrored when index 16 is 1.
            screen.drawSpriteFlipped(bodySprites[bodyType], cx, cy, data[0], data[16] == 1);

            applyPalettes(handSprites[bodyType][data[17]], bodyType, paletteIndices[4], paletteIndices[0], paletteIndices[3], paletteIndices[1], paletteIndices[2]);

            // Outside simpleMode, sectors 2 and 4 always show the last hand frame, index 3 minus
            // 1, whatever the swing frame is.
            int hframe = frame;
            if (!GameField.simpleMode && (angleSector == 2 || angleSector == 4)) {
                hframe = data[3] - 1;
            }
            // Hand position is offset from the body's corner; the frame wraps by the row's frame
            // count, so frame 3 on a 3-frame row shows frame 0, and the hand is mirrored when
            // facing is 1.
            screen.drawSpriteFlipped(handSprites[bodyType][data[17]], cx + data[4], cy + data[5], hframe % data[3], facing == 1);
        }
    }

    /**
     * Folds aimAngle into 0..255 using modulo 256, adding 256 to the negative remainder Java gives
     * for negative angles, so -10 becomes 246. Angles below 16 or from 240 up form sector 2. The
     * rest step one sector per 32 units starting at 3 and wrap after 7: 16 gives 3, 48 gives 4,
     * 239 gives 1.
     */
    public final int computeAngleSector() {
        int angle = aimAngle;
        if (angle < 0) {
            angle = 256 + angle % 256;
        } else if (angle > 255) {
            angle = angle % 256;
        }

        if (angle < 16 || angle >= 240) {
            return 2;
        } else {
            // Integer division drops the remainder: angle 100 gives (84 / 32) = 2, so sector 5.
            return (3 + ((angle - 16) / 16 / 2)) % 8;
        }
    }

    /**
     * Puts the thrower back at the ball in idle mode with the first frame, and makes it visible.
     */
    public final void reset() {
        frame = 0;
        mode = MODE_IDLE;
        syncToBall();
        visible = true;
    }

    /**
     * Sets the timer base so the first swing frame advances 50 ms later in update.
     */
    public final void startSwing() {
        lastActionTime = GameCanvas.totalPlayTime;
        GameCanvas.soundPlayer.playSound(1, true);
        mode = MODE_HIT;
    }

    /**
     * Always hides the thrower. With idle false, a thrower that was visible or already waiting is
     * shown again 500 ms later, a repeat call restarting that wait; with idle true any pending
     * wake is cancelled, so it stays hidden until wake(true).
     */
    public final void setIdle(boolean idle) {
        if (!idle) {
            if (visible || wakeTime != Long.MAX_VALUE) {
                wakeTime = GameCanvas.totalPlayTime + 500;
            }
        } else {
            wakeTime = Long.MAX_VALUE;
        }
        visible = false;
    }

    /**
     * Without hard, only a thrower with a pending wake is shown; a hidden thrower set idle stays
     * hidden.
     */
    public final void wake(boolean hard) {
        if (hard || wakeTime != Long.MAX_VALUE) {
            visible = true;
            wakeTime = Long.MAX_VALUE;
            dirty = true;
        }
    }

    /**
     * Moves the ball to the thrower's stored map position.
     */
    public final void placeBall() {
        GameCanvas.gameField.ball.setPosition(posX, posY);
    }
    /**
     * While set, the first update in aim mode hands control to the auto-aim search.
     */
    public boolean autoAim;

    /**
     * Moves the thrower onto the ball, then picks the facing for the current angle sector.
     */
    public final void syncToBall() {
        BallPhysics balls = GameCanvas.gameField.ball;

        posX = balls.posX;
        posY = balls.posY;

        // depth is the ground height sampled under the ball plus a fixed offset; countCollisions
        // compares probe heights against it.
        depth = MapRenderer.sampleHeight(posX, posY, true) + 9011 + 16;

        // pick the facing whose probe points hit fewer height steps
        int otherFacing = (variant + 1) & 1;
        // The preferred facing wins ties: with 1 collision each way, facing stays at variant.
        facing = countCollisions(otherFacing) < countCollisions(variant) ? otherFacing : variant;
        frame = 0;

    }

    /**
     * Facing is only recomputed when the sector changes, so small turns inside one sector never
     * flip the figure.
     */
    public final void setAngle(int angle) {
        aimAngle = angle;

        int sector = computeAngleSector();

        if (sector != angleSector) {
            angleSector = sector;
            int otherFacing = (variant + 1) & 1;
            facing = countCollisions(otherFacing) < countCollisions(variant) ? otherFacing : variant;
        }
    }

    /**
     * Runs one tick of the current mode and returns whether anything visible changed, so the
     * caller knows to redraw.
     */
    public final boolean update() {
        boolean changed;

        changed = dirty;

        // A wake scheduled by setIdle takes effect here once its time has passed.
        if (GameCanvas.totalPlayTime > wakeTime) {
            visible = true;
            changed = true;
            wakeTime = Long.MAX_VALUE;
        }

        switch (mode) {
            case MODE_AIM: {
                // During a putting tutorial in game mode 4, the aim turns by 4 units on each
                // update once 500 ms have passed since lastActionTime, which this branch does not
                // reset.
                if (GameCanvas.gameMode == 4 && GameField.tutorial != null && GameField.tutorial.isPutting()) {
                    if (GameCanvas.totalPlayTime - lastActionTime > 500) {
                        setAngle(aimAngle + 4);
                    }
                    changed = true;
                }

                // autoAim switches the mode to MODE_AUTO_CHARGE, but the rest of this branch still
                // runs during this update.
                if(autoAim)
                {
                    enterAiming();
                }

                // update direction
                int sector = computeAngleSector();

                // Same facing choice as setAngle, but also flags the change for redraw.
                if (sector != angleSector) {
                    changed = true;

                    angleSector = sector;
                    int otherFacing = (variant + 1) & 1;
                    facing = countCollisions(otherFacing) < countCollisions(variant) ? otherFacing : variant;
                }
            }
            break;
            case MODE_POWER: {
            // Elapsed time is turned into whole steps of 15 ms; resetting lastPowerTick drops the
            // remainder, so 40 ms gives 2 steps and the spare 10 ms is lost.
            int powerSteps = (int) ((GameCanvas.totalPlayTime - lastPowerTick) / 15);
            if(powerSteps > 0)
            {
                lastPowerTick = GameCanvas.totalPlayTime;

                        // Power bounces between 2 and 110. While powerFalling is set it goes down,
                        // otherwise up, and at either end it is clamped and turns around.
                        if (powerFalling) {
                            if (power - powerSteps >= 2) {
                                power -= powerSteps;
                            } else {
                                powerFalling = !powerFalling;
                                power = 2;
                            }
                        } else {
                            // For example power 108 rising with 5 steps would reach 113, so it is
                            // clamped to 110 and starts falling on the next step.
                            if (power + powerSteps <= 110) {
                                power += powerSteps;
                            } else {
                                powerFalling = !powerFalling;
                                power = 110;
                            }
                        }

                        changed = true;
                    
                }
            }
            break;
                case MODE_HIT: {
                    // swing animation; the ball is hit on the last frame
                    if (GameCanvas.totalPlayTime - lastActionTime > 50) {

                        // Advances one frame per 50 ms. On reaching 4 the frame is held at 3 and
                        // the ball is struck with the current aim and power, then mode returns to
                        // MODE_IDLE, which this switch leaves alone.
                        frame += 1;

                        boolean move = false;

                        if (frame == 4) {
                            move = true;
                            frame--;
                        }

                        if (move) {
                            // The ball takes the power reached when charging stopped; power is
                            // then zeroed for the next shot.
                            GameCanvas.gameField.ball.hit(aimAngle, power);
                            power = 0;

                            attempts++;
                            if (attempts > 99) {
                                attempts = 99;
                            }
                            mode = MODE_IDLE;
                        }
                        lastActionTime = GameCanvas.totalPlayTime;
                        changed = true;
                    }
                }
                break;
                case MODE_RESULT: {
            // Advances the win or lose animation once every 200 ms and holds its last frame; with
            // no sprite loaded the frame stays put.
            if (GameCanvas.totalPlayTime - lastActionTime > 200) {
                    if (winLoseSprites[bodyType] != null && frame < winLoseSprites[bodyType].frameCount - 1) {
                            frame++;
                        }
                        lastActionTime = GameCanvas.totalPlayTime;
                }
                }
                break;
                case MODE_AUTO_CHARGE: {
                    // On the first update in this mode the search is not running yet, so
                    // startAiming sets it up and later updates run it.
                    if (simulating) {
                        if (GameCanvas.totalPlayTime - lastActionTime > 10) {
                            // run simulation steps for a limited time slice
                            long start = System.currentTimeMillis();
                            // Runs search steps for up to 200 ms of wall time per update and stops early
                            // once the game stops running. The swing starts once the search is done.
                            while (System.currentTimeMillis() - start < 200 && GameCanvas.gameState == 0 && simulating) {
                                simulateStep();
                            }
                        }
                        // Updated on every call, so the search loop only runs when more than 10 ms
                        // have passed since the previous update.
                        lastActionTime = GameCanvas.totalPlayTime;
                        if (!simulating) {
                            // simulateStep has already set the best angle and power, so the swing
                            // uses them.
                            startSwing();
                        }
                    } else {
                        startAiming();
                    }
                }
                break;
            }

        dirty = false;

        return changed;
    }

    /**
     * Tests the body sprite's rectangle at the current frame offsets against the camera view; the
     * body sprite for this body type must be loaded.
     */
    public final boolean isOnScreen() {

        int cx = MapRenderer.isoToScreenX(posX, posY, depth) + frameTable[bodyType][facing][angleSector][1];
        int cy = MapRenderer.isoToScreenY(posX, posY, depth) + frameTable[bodyType][facing][angleSector][2];

        return cx + bodySprites[bodyType].frameWidth > GameView.cameraX && cy + bodySprites[bodyType].frameHeight > GameView.cameraY && cx < GameView.cameraX + GameView.viewWidth && cy < GameView.cameraY + GameView.viewHeight;
    }

    /**
     * Moves the camera toward the thrower and returns whether it moved; without loaded assets it
     * does nothing and returns false. In normal mode it scrolls only as far as needed, while force
     * or snap bring the whole sprite into view, and snap always centers.
     */
    public final boolean adjustCamera(boolean force, boolean snap) {
        if (!assetsLoaded) {
            return false;
        }

        int x = GameView.cameraX;
        int y = GameView.cameraY;

        if (!force && !snap) {
            if (isOnScreen()) {
                // unit is on screen
                int sx = MapRenderer.isoToScreenX(posX, posY, depth);
                int sy = MapRenderer.isoToScreenY(posX, posY, depth);

                // The min then max keeps the anchor at least 10 pixels inside each edge: with
                // cameraX 0 and anchor at 5, x becomes -5.
                x = Math.min(x, sx - 10);
                x = Math.max(x, sx + 10 - GameView.viewWidth);

                y = Math.min(y, sy - 10);
                y = Math.max(y, sy + 10 - GameView.viewHeight);
            } else {
                // unit is not on screen
                int sx = MapRenderer.isoToScreenX(posX, posY, depth);
                // Off screen, the target uses the body's top edge and height, with 30 pixels of
                // side margin and 7 above and 15 below.
                int sy = MapRenderer.isoToScreenY(posX, posY, depth) + frameTable[bodyType][facing][angleSector][2];

                int height = bodySprites[bodyType].frameHeight;

                x = Math.min(x, sx - 30);
                x = Math.max(x, sx + 30 - GameView.viewWidth);

                y = Math.min(y, sy - 7);
                y = Math.max(y, sy + height + 15 - GameView.viewHeight);
            }
        } else {
            // bring the whole sprite into view

            int w, h;

            if (mode == MODE_RESULT) {
                if (winLoseSprites[bodyType] == null) {
                    // Outside game mode 4, all shared sprites are released first, which clears
                    // assetsLoaded, so loadAll has to run again later.
                    if (GameCanvas.gameMode != 4) {
                        releaseSprites();

                        try {
                            Thread.sleep(10);
                        } catch (Exception ex) {
                        }
                    }
                    try {
                        String prefix = bodyType == 1 ? "p2" : "p";
                        // The sprite is picked by the current outcome and cached per body type, so
                        // a later change of outcome keeps the sprite already loaded.
                        winLoseSprites[bodyType] = new PngSprite(prefix + (outcome == OUTCOME_WIN ? "_win.spr" : "_lose.spr"), -1);
                    } catch (Exception e) {
                    }
                }
                // A sprite that failed to load stays null and is framed as 0 by 0.
                if (winLoseSprites[bodyType] != null) {
                    w = winLoseSprites[bodyType].frameWidth;
                    h = winLoseSprites[bodyType].frameHeight;
                } else {
                    w = h = 0;
                }

                frame = 0;
                // Starts the result animation from its first frame, and the extra 100 ms delays
                // the first advance to 300 ms.
                lastActionTime = GameCanvas.totalPlayTime + 100;
            } else {
                w = bodySprites[bodyType].frameWidth;
                h = bodySprites[bodyType].frameHeight;
            }

            int sx = MapRenderer.isoToScreenX(posX, posY, depth) + frameTable[bodyType][facing][angleSector][1];
            int sy = MapRenderer.isoToScreenY(posX, posY, depth) + frameTable[bodyType][facing][angleSector][2];

            // If the sprite overlaps the view horizontally and snap is off, the camera scrolls
            // just far enough to show it with 30 pixels to spare; otherwise it centers the
            // sprite's width.
            if (sx + w >= GameView.cameraX && sx <= GameView.cameraX + GameView.viewWidth && !snap) {
                if (sx < GameView.cameraX) {
                    x = sx - 30;
                } else if (sx + w > GameView.cameraX + GameView.viewWidth) {
                    x = sx + w + 30 - GameView.viewWidth;
                }
            } else {
                x = sx - (GameView.viewWidth - w) / 2;
            }

            if (sy + h >= GameView.cameraY && sy <= GameView.cameraY + GameView.viewHeight && !snap) {
                // thrower is on screen
                if (sy < GameView.cameraY) {
                    // snap to thrower above
                    y = sy - 30;
                } else if (sy + h > GameView.cameraY + GameView.viewHeight) {
                    // snap to thrower below
                    y = sy + h + 30 - GameView.viewHeight;
                }
            } else {
                // center on thrower
                y = sy - (GameView.viewHeight - h) / 2;
            }
        }

        // The full repaint runs only when the camera moved, but a render is forced either way.
        boolean moved = GameView.cameraX != x || GameView.cameraY != y;

        GameView.cameraX = x;
        GameView.cameraY = y;

        if (moved) {
            GameScreen.repaintAll();
        }

        GameView.forceRender = true;
        return moved;
    }

    /**
     * Samples the ground at the three probe offsets of the given facing, in the current body type
     * and angle sector, and counts those whose height differs from depth by at least 49152, giving
     * 0 to 3. Samples above 8388608 are first lowered by 8355840. angleSector must be set before
     * calling.
     */
    public final int countCollisions(int facing) {
        int count = 0;
        int diff;

        for (int i = 0; i < 3; i++) {
            diff = MapRenderer.sampleHeight(posX + (((int) frameTable[bodyType][facing][angleSector][6 + i * 2]) << 16), posY + (((int) frameTable[bodyType][facing][angleSector][7 + i * 2]) << 16), false);
            if (diff > 8388608) {
                diff -= 8355840;
            }
            diff = Math.abs(diff - depth);
            if (diff >= 49152) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws a figure outside the game scene with the given colors, using sector 0 for facing 0 and
     * sector 6 otherwise, and hand frame 0. It always replaces the hand array for p with one
     * holding only slots 0 and 6, so the other hand slots stay null until loadAll runs.
     */
    public static final void drawPlayer(Graphics g, int x, int y, int p, int facing, int skin, int hair, int shirt, int pants, int shoes) {
        try {
            if (bodySprites[p] == null) {
                bodySprites[p] = new PngSprite(p == 0 ? "p_body.spr" : "p2_body.spr", -1);
            }

            handSprites[p] = new PngSprite[8];
            handSprites[p][0] = new PngSprite((p == 0 ? "p_hands" : "p2_hands") + 0 + ".spr", -1);
            handSprites[p][6] = new PngSprite((p == 0 ? "p_hands" : "p2_hands") + 6 + ".spr", -1);
        } catch (Exception e) {
        }

        final int sector = facing == 0 ? 0 : 6;

        applyPalettes(bodySprites[p], p, skin, hair, shirt, pants, shoes);
        byte[] data = frameTable[p][facing][sector];

        byte hid = data[17];
        applyPalettes(handSprites[p][hid], p, skin, hair, shirt, pants, shoes);

        bodySprites[p].drawFlipped(g, x, y, data[0], data[16] == 1);
        handSprites[p][hid].drawFlipped(g, x + data[4], y + data[5], 0, facing == 1);
    }

    /**
     * Writes the five part color ranges into the sprite's palette in the order skin, hair, shirt,
     * pants, shoes; where two ranges overlap, the later write wins. Each choice index must be
     * within the palette choices of that line and part.
     */
    private static void applyPalettes(PngSprite sprite, int line, int skin, int hair, int shirt, int pants, int shoes) {
        sprite.writePalette(paletteStart[line][4], paletteLength[line][4], palettes[line][4][skin]);

        sprite.writePalette(paletteStart[line][0], paletteLength[line][0], palettes[line][0][hair]);

        sprite.writePalette(paletteStart[line][3], paletteLength[line][3], palettes[line][3][shirt]);

        sprite.writePalette(paletteStart[line][1], paletteLength[line][1], palettes[line][1][pants]);

        sprite.writePalette(paletteStart[line][2], paletteLength[line][2], palettes[line][2][shoes]);
    }

    /**
     * Record layout is kind, autoAim, aimAngle, power, attempts, mode, outcome, 9 stats, posX, posY,
     * depth: 34 bytes, plus 6 with all. load reads exactly this order, so the two must change
     * together. Single-byte fields keep only the low 8 bits.
     */
    public final void save(DataOutputStream output, boolean all) {
        try {
            output.writeByte(kind);

            output.writeBoolean(autoAim);
            output.writeInt(aimAngle);
            output.writeInt(power);
            output.writeByte(attempts);
            output.writeByte(mode);
            output.writeByte(outcome);
            for (int i = 0; i < 9; i++) {
                output.writeByte(stats[i]);
            }
            output.writeInt(posX);
            output.writeInt(posY);
            output.writeInt(depth);

            if (all) {
                // Appearance is written in the same slot order that load reads it back.
                output.writeByte(paletteIndices[0]);
                output.writeByte(paletteIndices[1]);
                output.writeByte(paletteIndices[3]);
                output.writeByte(paletteIndices[2]);
                output.writeByte(paletteIndices[4]);
                output.writeByte(variant);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the record written by save in the same order; an exception stops reading, keeping the
     * fields read so far. Byte fields come back signed, so attempts and stats above 127 turn
     * negative.
     */
    public final void load(DataInputStream input, boolean all) {
        try {
            kind = input.readByte();

            autoAim = input.readBoolean();
            aimAngle = input.readInt();
            // The sector is rebuilt from the loaded angle, but facing keeps its previous value.
            angleSector = computeAngleSector();

            power = input.readInt();

            attempts = input.readByte();
            mode = input.readByte();
            outcome = input.readByte();
            // A thrower loaded in result mode sets the field's message deadline 3 seconds ahead.
            if (mode == MODE_RESULT) {
                GameCanvas.gameField.messageDeadline = System.currentTimeMillis() + 3000;
            }

            for (int i = 0; i < 9; i++) {
                stats[i] = input.readByte();
            }

            posX = input.readInt();
            posY = input.readInt();
            depth = input.readInt();

            if (all) {
                paletteIndices[0] = input.readByte();
                paletteIndices[1] = input.readByte();
                paletteIndices[3] = input.readByte();
                paletteIndices[2] = input.readByte();
                paletteIndices[4] = input.readByte();
                variant = input.readByte();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * State of the auto-aim search, kept across simulateStep calls: the best shot so far, the
     * per-round power, step count and angle jitter, the rounds left from 10 down to 1, the step
     * within the round, and up to four direction codes packed one per byte in directionSlots, with
     * count of them in use.
     */
    private int startCost;
    private int bestCost;
    private int bestPower;
    private int bestAngle;
    private int launchPower;
    private int steps;
    private int jitter;
    private int rounds;
    private int step;
    private int count;
    private long directionSlots;

    /**
     * Starts the search at round 10, step 0, which makes the next simulateStep pick search
     * directions first.
     */
    public final void startAiming() {
        simulating = true;
        rounds = 10;
        step = 0;
    }

    /**
     * Tests one shot per call once the map data is ready; the first calls may only build it. After
     * every round's steps, rounds drops by one, and after round 1 the best angle and power are
     * applied and simulating is cleared.
     */
    public final void simulateStep() {
        final MapRenderer mapRenderer = GameField.mapRenderer;
        if (!mapRenderer.hasKeys()) {
            // Setup takes a whole call; the next call goes on from here.
            mapRenderer.setupMap();
            return;
        }
        // While the cost map is still being built, the search is held at its first step so
        // directions are picked from the finished map.
        if (!mapRenderer.isCostMapDone()) {
            mapRenderer.updateCostMap();
            rounds = 10;
            step = 0;

            return;
        }
        BallPhysics ball = GameCanvas.gameField.ball;
        // Only at the start of the whole search are directions chosen and the best shot seeded.
        if (rounds == 10 && step == 0) {
            int bx = ball.posX / 65536;
            int by = ball.posY / 65536;

            startCost = mapRenderer.findKeyValue(bx, by);

            count = 0;
            directionSlots = 0;

            // Looks along +x for up to 9 cells, skipping cells with no value and stopping at the
            // first that has one. If that cell is one or two below startCost, direction code 0
            // takes the next byte slot of directionSlots; code 0 needs no OR because the slot is
            // already zero.
            for (int i = 1; i < 10; i++) {
                int value = mapRenderer.findKeyValue(bx + i, by);
                if (value == -1) {
                    continue;
                }
                if (value == startCost - 1 || value == startCost - 2) {
                    count++;
                }
                break;
            }
            // The same scan runs along +y, -x and -y with codes 1, 2 and 3, each stored in byte
            // slot count. For example, finding only +y and -y gives directionSlots 0x0301 and count 2.
            for (int i = 1; i < 10; i++) {
                int value = mapRenderer.findKeyValue(bx, by + i);
                if (value == -1) {
                    continue;
                }
                if (value == startCost - 1 || value == startCost - 2) {
                    directionSlots |= (long) (1 << count * 8);
                    count++;
                }
                break;
            }
            for (int i = 1; i < 10; i++) {
                int value = mapRenderer.findKeyValue(bx - i, by);
                if (value == -1) {
                    continue;
                }
                if (value == startCost - 1 || value == startCost - 2) {
                    directionSlots |= (long) (2 << count * 8);
                    count++;
                }
                break;
            }
            for (int i = 1; i < 10; i++) {
                int value = mapRenderer.findKeyValue(bx, by - i);
                if (value == -1) {
                    continue;
                }
                if (value == startCost - 1 || value == startCost - 2) {
                    directionSlots |= (long) (3 << count * 8);
                    count++;
                }
                break;
            }
            // With no direction found, all four codes 0 to 3 are used, one per slot.
            if (count == 0) {
                count = 4;
                directionSlots = ((long)1 << 8) | ((long)2 << 16) | ((long)3 << 24);
            }

            // startCost is replaced by the highest value around the ball, and a test shot has to
            // beat it to be kept.
            startCost = maxCostAround(ball.posX, ball.posY);
            bestCost = startCost;

            // The best shot is seeded at random, so if no test shot improves on the start, the
            // search returns a random angle and a power of 10 to 30.
            bestAngle = GameCanvas.randomInRange(0, 255);
            bestPower = GameCanvas.randomInRange(10, 30);
        }


        if (step == 0) {
            // Rounds run from long strong shots to short soft ones: round 10 gives 8 steps at
            // power 110, round 1 gives 4 steps at power 6. With 4 directions, jitter is 14 in
            // round 10 and 30 in round 1; with 1 direction in round 10 it would be 0 and is raised
            // to 2.
            steps = 4 + (rounds - 1) * 4 / 9;
            launchPower = 6 + (rounds - 1) * (110 - 6) / 9;
            jitter = 128 * count / 4 / steps - 2;

            if (jitter < 2) {
                jitter = 2;
            }
        }
        // Steps are split evenly among the directions: with 8 steps and 2 directions, steps 0 to 3
        // use slot 0 and steps 4 to 7 use slot 1.
        int i = step * count / steps;

        int slotStart = i * steps / count;
        int slotEnd = (i + 1) * steps / count;

        // The target starts 32 units before the direction code times 64 and sweeps up to 64 units
        // across its steps: code 1 with 4 steps at offset 2 gives 32 + 32 = 64.
        int target = (int) (-32 + 64 * ((directionSlots >> (i * 8)) & 0xFF));
        target += (step - slotStart) * 256 / 4 / (slotEnd - slotStart);

        // The random jitter may go below 0 or above 255; the mask wraps it back into one turn.
        int testAngle = (target + GameCanvas.randomInRange(-jitter, jitter)) & 255;
        int testPower = launchPower;

        // Power is varied by up to 4 in every round but the first and last.
        if (rounds != 1 && rounds != 10) {
            testPower += GameCanvas.randomInRange(-4, 4);
        }

        // The flag is set only for the duration of the test shot.
        GameField.simulatingShot = true;
        int cost = simulateShot(testAngle, testPower);
        GameField.simulatingShot = false;

        // Equal cost is decided in favor of the softer shot.
        if (cost < bestCost || (cost == bestCost && testPower < bestPower)) {
            bestCost = cost;
            bestAngle = testAngle;
            bestPower = testPower;
        }
        step++;

        if (step >= steps) {
            step = 0;
            rounds--;
            if (rounds <= 0) {
                simulating = false;
                setAngle(bestAngle);
                power = bestPower;
            }
        }
    }

    /**
     * Only switches the mode; update sets up the search on the next tick.
     */
    private void enterAiming() {
        mode = MODE_AUTO_CHARGE;
    }

    /**
     * Plays the shot out to rest in one call and returns 0 if it ends in the hole on a cell of
     * value 1, otherwise the highest value around where it stopped. The thrower's own posX, posY
     * and depth are used to hold the ball's start, so they end equal to the ball's starting
     * position and height.
     */
    private int simulateShot(int testAngle, int testPower) {
        BallPhysics ball = GameCanvas.gameField.ball;

        // remember the ball position so it can be restored after the test shot
        posX = ball.posX;
        posY = ball.posY;
        depth = ball.height;

        ball.hit(testAngle, testPower);

        while (ball.active) {
            ball.update();
        }

        final int x = ball.posX;
        final int y = ball.posY;

        final int v = GameField.mapRenderer.findKeyValue(x / 65536, y / 65536);

        int failPenalty;
        if (v == 1 && ball.isInHole()) {
            failPenalty = 0;
        } else {
            failPenalty = maxCostAround(x, y);
        }

        // Puts the ball back where it started, so each test shot begins from the same place.
        ball.posX = posX;
        ball.posY = posY;
        ball.height = depth;

        ball.reset();

        return failPenalty;
    }

    /**
     * Returns the highest value among the cells covered by a square reaching a third of a cell on
     * each side of the point, counting a cell with no value as 65536. For x at 1.1 cells (72089)
     * the square spans cells 0 and 1; at 1.5 cells (98304) only cell 1.
     */
    private int maxCostAround(int x, int y) {
        int hx = x - 65536 / 3;
        int hy = y - 65536 / 3;

        int xr = x + 65536 / 3;
        int yr = y + 65536 / 3;

        int xa = hx / 65536;
        int xb = xr / 65536;
        int ya = hy / 65536;
        int yb = yr / 65536;

        int maxV = 0;

        final MapRenderer mapRenderer = GameField.mapRenderer;

        for (int ix = xa; ix <= xb; ix++) {
            for (int iy = ya; iy <= yb; iy++) {
                int v = mapRenderer.findKeyValue(ix, iy);

                if (v == -1) {
                    v = 1 << 16;
                }
                if (maxV < v) {
                    maxV = v;
                }
            }
        }
        return maxV;
    }

    public final int distanceToHole() {
        final MapRenderer mapRenderer = GameField.mapRenderer;
        // If the map has no data yet, it is set up and the cost map is finished here in one call.
        if (!mapRenderer.hasKeys()) {
            mapRenderer.setupMap();
            while (!mapRenderer.isCostMapDone()) {
                mapRenderer.updateCostMap();
            }
        }
        // Reads the value at the thrower's cell, or tileUnit when that cell has none.
        int v = mapRenderer.findKeyValue(posX / 65536, posY / 65536);
        return v == -1 ? MapRenderer.tileUnit : v;
    }
}
