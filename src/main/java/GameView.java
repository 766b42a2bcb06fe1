/*
 * Holds the back buffer, view size, camera and key-repeat state shared by every screen, plus a
 * per-screen sprite queue. During a frame, subclasses queue sprites with drawSprite,
 * drawSpriteFlipped or addClippedSprite. paintAll draws them in queue order shifted by the camera,
 * and reset empties the queue for the next frame. dispatchKey, tickReady and releaseKey share the
 * static busy, ticked and lastTickTime fields to turn one press into repeated ticks.
 * requestRepaint makes the next paint draw only the loading bar, and drawTiled writes straight
 * into the wrapping buffer inside the rectangle given to setClipBounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base class for all game state screens.
public abstract class GameView {

    public boolean resourcesLoaded = false;
    /**
     * Copied from viewWidth and viewHeight by the constructor; drawTiled wraps its coordinates at
     * these sizes.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Created by the first view constructed and reused by every later one, so its size is fixed by
     * the view size at that first construction.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;

    /**
     * Added by drawTiled to positions before they wrap at bufferWidth and bufferHeight.
     */
    public static int offsetX;
    public static int offsetY;

    /**
     * Subtracted from every queued sprite position and clip cell in paintAll.
     */
    public static int cameraX;
    public static int cameraY;

    // Key repeat state: busy is set while a handled key is held and cleared
    // on release; ticked marks a press that has not yet been consumed.
    public static boolean busy;
    public static boolean ticked;
    /**
     * Time of the last fire, in GameCanvas.elapsedTotal units; tickReady compares its distance
     * against 150 and 350.
     */
    public static long lastTickTime;

    /**
     * The clip is reset to the whole view first, because drawTiled leaves bufferGraphics clipped
     * to the last piece it drew.
     */
    public static final Graphics getGraphics() {
        bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
        return bufferGraphics;
    }

    // Processes a key press for the active state.
    public abstract boolean handleKey(int key);

    /**
     * While busy, a new key is ignored, so a held key is not dispatched again until releaseKey
     * runs. When handleKey returns true, the press is timestamped and busy is set. When it returns
     * false, ticked is cleared again, so tickReady never fires for an unhandled key.
     */
    public final void dispatchKey(int keyCode) {
        if (busy) {
            return;
        }
        // Key codes -7 and -8 set blocked, which makes requestRepaint refuse to draw the loading
        // bar.
        this.blocked = keyCode == -7 || keyCode == -8;

        ticked = true;
        if (this.handleKey(keyCode)) {
            lastTickTime = GameCanvas.elapsedTotal;
            busy = true;
        } else {
            ticked = false;
        }
    }

    // Clears key state on key release.
    public final void releaseKey(int keyCode) {
        // The key code is not checked, so releasing any key ends the repeat of the held one.
        busy = false;
    }

    // Returns true when a held key should fire again.
    public final boolean tickReady() {
        // For a press at 1000 ms, the first call fires and moves lastTickTime to 1350. The next
        // call fires after 1500 ms, and later ones fire more than 150 ms apart.
        // A press released before the loop took it still fires once.
        if (!busy && !ticked) return false;
        if (ticked) {
            // first repeat waits an extra 350 ms
            lastTickTime += 350L;
            ticked = false;
            return true;
        }
        // The test is strictly greater than 150, so a gap of exactly 150 waits for a later call.
        if (GameCanvas.elapsedTotal - lastTickTime > 150L) {
            lastTickTime = GameCanvas.elapsedTotal;
            return true;
        }
        return false;
    }

    /**
     * Drops the reference in every slot up to capacity and then asks for garbage collection;
     * spriteCount and the cell arrays are left unchanged.
     */
    public void clearSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        System.gc();
    }

    // Allocates the shared back buffer and the sprite queue.
    public GameView(int spriteCapacity) {
        // viewWidth and viewHeight must be set before the first view is built, because they size
        // the shared buffer.
        bufferWidth = viewWidth;
        bufferHeight = viewHeight;
        if (buffer == null) {
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
        // Callers must queue no more than spriteCapacity sprites between resets, since each queue
        // method writes at index spriteCount. The cell arrays get the same capacity because each
        // clipped sprite uses one cell.
        capacity = spriteCapacity;
        this.sprites = new PngSprite[capacity];
        this.spriteX = new int[capacity];
        this.spriteY = new int[capacity];
        this.spriteFlip = new boolean[capacity];
        this.spriteSlot = new int[capacity];
        this.spriteFrame = new int[capacity];
        this.spriteCount = 0;
        this.cellX = new int[capacity];
        this.cellY = new int[capacity];
        this.cellW = new int[capacity];
        this.cellH = new int[capacity];
        this.cellCount = 0;
        this.reset();
    }

    /**
     * Any exception during painting is caught and ends this paint without drawing the rest.
     */
    public void paintAll(Graphics graphics) {
        try{
	        // While showLoadingBar is set, a paint draws only the loading bar and then clears the flag,
	        // so the next paint draws the sprite queue again.
	        if (GameView.showLoadingBar) {
	            // The background is drawn only at progress 0 or when flagged; otherwise the bar is
	            // drawn over what the last paint left.
	            if (GameView.loadProgress == 0 || GameView.loadingBackgroundDirty) {
	                GameMenu.drawBackground(graphics);
	                GameView.loadingBackgroundDirty = false;
	            }
	            this.drawLoadingBar(graphics);
	            GameView.showLoadingBar = false;
	            return;
	        }

	        for (int i = 0; i < spriteCount; i++) {
	            // The clip is reset for each entry because a clipped entry narrows it.
	            graphics.setClip(0, 0, viewWidth, viewHeight);
	            // Integer.MIN_VALUE marks an entry queued without a clip cell; any other value is
	            // an index into the cell arrays.
	            if (spriteSlot[i] == Integer.MIN_VALUE) {
	                sprites[i].drawFlipped(graphics,
	                    spriteX[i] - cameraX,
	                    spriteY[i] - cameraY,
	                    spriteFrame[i], spriteFlip[i]);
	            } else {
	                int slot = spriteSlot[i];
	                // The cell rectangle is in the same world coordinates as the sprite and is
	                // shifted by the camera the same way.
	                graphics.setClip(cellX[slot] - cameraX, cellY[slot] - cameraY, cellW[slot], cellH[slot]);
	                sprites[i].draw(graphics,
	                    spriteX[i] - cameraX,
	                    spriteY[i] - cameraY,
	                    spriteFrame[i]);
	            }
	        }
	        graphics.setClip(0, 0, viewWidth, viewHeight);
        } catch (Exception e) {
        }
    }

    // Updates game state.
    public abstract void update();

    public final void drawSprite(PngSprite sprite, int x, int y, int frame) {
        // Culling uses the position and frame size. Entries draw in queue order, so later ones
        // cover earlier ones.
        if (!PngSprite.isOnScreen(x, y, sprite.frameWidth, sprite.frameHeight)) {
            return;  // culled
        }
        sprites[spriteCount] = sprite;
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteFrame[spriteCount] = frame;
        spriteFlip[spriteCount] = false;
        spriteSlot[spriteCount] = Integer.MIN_VALUE; // no clip
        spriteCount++;
    }

    public final void drawSpriteFlipped(PngSprite sprite, int x, int y, int frame, boolean mirror) {
        if (!PngSprite.isOnScreen(x, y, sprite.frameWidth, sprite.frameHeight)) {
            return;
        }
        sprites[spriteCount] = sprite;
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteFrame[spriteCount] = frame;
        spriteFlip[spriteCount] = mirror;
        spriteSlot[spriteCount] = Integer.MIN_VALUE;
        spriteCount++;
    }

    public final boolean addClippedSprite(PngSprite sprite, int x, int y,
                                              int clipX, int clipY, int clipW, int clipH,
                                              int frame) {
        // Culls on the clip rectangle rather than on the frame, and returns whether the sprite was
        // queued.
        if (!PngSprite.isOnScreen(clipX, clipY, clipW, clipH)) {
            return false; // culled
        }
        sprites[spriteCount] = sprite;
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteFrame[spriteCount] = frame;
        // spriteSlot records the cell index about to be filled, which is why cellCount and
        // spriteCount advance together below.
        spriteSlot[spriteCount] = cellCount;
        spriteFlip[spriteCount] = false;
        cellX[cellCount] = clipX;
        cellY[cellCount] = clipY;
        cellW[cellCount] = clipW;
        cellH[cellCount] = clipH;
        cellCount++;
        spriteCount++;
        return true;
    }

    public static final void setClipBounds(int x, int y, int w, int h) {
        // The rectangle stays in force for every later drawTiled call. Until it is first set, it
        // is all zero and drawTiled draws nothing, because the overlap width comes out as zero or
        // less.
        clipX = x; clipY = y; clipW = w; clipH = h;
    }

    // Draws a sprite into the wrapping back buffer, splitting it across the buffer edges.
    public static final void drawTiled(PngSprite sprite, int baseX, int baseY, int width, int height, int clipLeft, int clipTop, int originX, int originY) {
        // ox cancels clipLeft in the draw positions below, so each piece lands at the wrapped base
        // position minus originX.
        int ox = originX - clipLeft;
        int oy = originY - clipTop;
        int x = baseX + clipLeft, y = baseY + clipTop;

        // Intersects the sprite area starting at x, y with the setClipBounds rectangle; an empty
        // overlap ends the call.
        int cx = Math.max(x, clipX), cy = Math.max(y, clipY);
        int cw = Math.min(x + width, clipX + clipW) - cx;
        int ch = Math.min(y + height, clipY + clipH) - cy;

        if (cw <= 0 | ch <= 0) return;

        // Each coordinate wraps at most once, by subtracting the buffer size only when the value
        // exceeds it; a value equal to the size is left as is.
        x = x + offsetX > bufferWidth ? x + offsetX - bufferWidth : x + offsetX;
        y = y + offsetY > bufferHeight ? y + offsetY - bufferHeight : y + offsetY;
        int x1 = baseX + clipLeft + width + offsetX > bufferWidth ? baseX + clipLeft + width + offsetX - bufferWidth : baseX + clipLeft + width + offsetX;
        int y1 = baseY + clipTop + height + offsetY > bufferHeight ? baseY + clipTop + height + offsetY - bufferHeight : baseY + clipTop + height + offsetY;
        // x0, y0 and w1, h1 are the wrapped start and end of the visible part; x1, y1 is the
        // wrapped end of the whole sprite.
        int x0 = cx + offsetX > bufferWidth ? cx + offsetX - bufferWidth : cx + offsetX;
        int y0 = cy + offsetY > bufferHeight ? cy + offsetY - bufferHeight : cy + offsetY;
        int w1 = cx + cw + offsetX > bufferWidth ? cx + cw + offsetX - bufferWidth : cx + cw + offsetX;
        int h1 = cy + ch + offsetY > bufferHeight ? cy + ch + offsetY - bufferHeight : cy + ch + offsetY;

        // If the visible start wrapped but the sprite start did not, the sprite start is moved
        // back one buffer size so that both share one frame.
        x = x > x0 ? x - bufferWidth : x;
        y = y > y0 ? y - bufferHeight : y;
        // With bufferWidth 100, offsetX 30, cx 60 and cw 20, x0 is 90 and w1 is 10. This first
        // draw fills columns 90 to 99, and the second draw below fills columns 0 to 9.
        bufferGraphics.setClip(x0, y0, cw, ch);
        sprite.draw(bufferGraphics, x - clipLeft - ox, y - clipTop - oy, 0);

        // When the visible part runs past the right edge, a second draw covers the wrapped columns
        // at the left. If it also runs past the bottom, the bottom-wrapped piece and the corner
        // piece follow, making four draws.
        if (x0 + cw > bufferWidth) {
            bufferGraphics.setClip(0, y0, w1, ch);
            sprite.draw(bufferGraphics, x1 - width - clipLeft - ox, y - clipTop - oy, 0);
            if (y0 + ch > bufferHeight) {
                bufferGraphics.setClip(x0, 0, cw, h1);
                sprite.draw(bufferGraphics, x - clipLeft - ox, y1 - height - clipTop - oy, 0);
                bufferGraphics.setClip(0, 0, w1, h1);
                sprite.draw(bufferGraphics, x1 - width - clipLeft - ox, y1 - height - clipTop - oy, 0);
                return;
            }
        } else if (y0 + ch > bufferHeight) {
            bufferGraphics.setClip(x0, 0, cw, h1);
            sprite.draw(bufferGraphics, x - clipLeft - ox, y1 - height - clipTop - oy, 0);
        }
    }

    /**
     * redrawPending stays set until reset clears it.
     */
    public final void markDirty() { this.redrawPending = true; }

    /**
     * Empties the queue only by zeroing the counts, so old references stay in the arrays until
     * they are overwritten or clearSprites runs. forceRender is static, so this clears it for
     * every view.
     */
    public final void reset() {
        spriteCount = 0;
        cellCount = 0;
        this.redrawPending = false;
        GameView.forceRender = false;
    }

    /**
     * Parallel arrays indexed by queue position; the cell arrays below are indexed by spriteSlot
     * values instead.
     */
    private PngSprite[] sprites;
    private int[] spriteX, spriteY, spriteSlot, spriteFrame;
    private boolean[] spriteFlip;
    private int spriteCount;
    private int[] cellX, cellY, cellW, cellH;
    private int cellCount;
    private int capacity;
    public static boolean forceRender = false;

    public boolean redrawPending;
    public static int loadProgress;
    public static boolean showLoadingBar = false;
    public static boolean loadingBackgroundDirty = false;
    /**
     * Integer.MAX_VALUE is not 0, so the next loading paint skips the background unless
     * loadingBackgroundDirty is set.
     */
    public static final void clearLoadProgress() { loadProgress = Integer.MAX_VALUE; }
    /**
     * Rewritten by dispatchKey on each key it does not ignore, and held until the next such key.
     */
    public boolean blocked = false;
    /**
     * When blocked, returns false and changes nothing. Otherwise it stores the progress, flags the
     * one-paint loading bar, and calls repaint followed by serviceRepaints, so the paint is
     * handled before true is returned.
     */
    public final boolean requestRepaint(int value) {
        if(this.blocked) {
            return false;
        }
        GameView.loadProgress = value;
        GameView.showLoadingBar = true;
        Minigolf2.getLoop().repaint();
        Minigolf2.getLoop().serviceRepaints();
        return true;
    }

    /**
     * Written only by setClipBounds and read only by drawTiled.
     */
    private static int clipX, clipY, clipW, clipH;

    private void drawLoadingBar(Graphics graphics) {
        // Userinterface element - loading bar
        int barX;
        int barY;
        int fillWidth;
        // Centres an 80 by 11 bar; with viewWidth 176, barX is 48.
        barX = (GameView.viewWidth - 80) >> 1;
        barY = (GameView.viewHeight - 11) >> 1;
        // Progress 0 to 100 maps to 0 to 76 pixels of fill; 50 gives 38.
        fillWidth = (GameView.loadProgress * 76) / 100;

        graphics.setColor(0x00FF00);
        // The unfilled track is drawn to the right of the fill, so at progress 50 it starts at
        // barX + 39 and is 40 wide.
        graphics.drawRect((barX + 1) + fillWidth, barY + 1, (76 - fillWidth) + 2, 9);
        graphics.setColor(0x089000);
        graphics.fillRect((barX + fillWidth) + 2, barY + 2, (76 - fillWidth) + 1, 8);

        if (GameView.loadProgress > 0) {
            // set golden color for the loading bar
            graphics.setColor(0xFFF55F);
            graphics.drawRect(barX + 1, barY + 1, fillWidth + 1, 9);
            graphics.setColor(0xFFBA00);
            graphics.fillRect(barX + 2, barY + 2, fillWidth + 1, 8);
        }

        graphics.setColor(0);
        // The black outline is drawn after both parts so it sits on top of them.
        graphics.drawRect(barX, barY, 80, 11);

        // At 100 a highlight line closes the right end of the bar.
        if (GameView.loadProgress == 100) {
            graphics.setColor(0xFFF55F);
            graphics.drawLine(barX + 76 + 3, barY + 1, barX + 76 + 3, (barY + 2 + 7) + 1);
        }
        // Shows string 239 centred on the view, 20 pixels below the bar top; 17 is the sum of
        // Graphics.HCENTER and Graphics.TOP.
        GameCanvas.boldFont.drawColored(graphics, GameCanvas.stringTable.getString(239), GameView.viewWidth >> 1, barY + 20, 17, 0xC6ECF0);
    }
}
