// Data container for terrain data.
public final class TerrainCell {

    // Shape type of the terrain cell.
    public byte shape;
    /**
     * Set by the constructor to the passed value for shape 0 and to a fixed count for the other
     * shapes.
     */
    public int partCount;


    /**
     * Indexed by the part number that selectPart chooses; shape 1 has four entries, and the other
     * shapes have one or two.
     */
    private byte[] partCollisionKinds;
    private byte[] partSurfaces;

    /**
     * Static, so the result of selectPart is shared by every cell and is overwritten by the next
     * call.
     */
    public static byte currentCollisionKind;
    public static byte currentSurface;

    // Sets up the part tables for the given shape.
    public TerrainCell(byte shape, byte collisionKind, byte surface, int partCount) {
        this.shape = shape;
        // Only shape 0 uses the passed collisionKind and partCount, and shape 1 puts the passed
        // surface in its two middle parts; the other shapes use fixed tables. A shape outside 0 to
        // 5 leaves both tables null.
        switch(this.shape) {
        case 0:
        	this.partCount = partCount;
            this.partCollisionKinds = new byte[] { collisionKind };
            this.partSurfaces = new byte[] { surface };
            break;
        case 1:
        	this.partCount = 2;
            this.partCollisionKinds = new byte[] {1,3,3,0};
            this.partSurfaces = new byte[] {0, surface,surface,0};
            break;
        case 2:
        	this.partCount = 2;
            this.partCollisionKinds = new byte[] {1,4};
            this.partSurfaces = new byte[] {1,0};
            break;
        case 3:
        	this.partCount = 6;
            this.partCollisionKinds = new byte[] {5,1};
            this.partSurfaces = new byte[] {0,0};
            break;
        case 4:
        	this.partCount = 2;
            this.partCollisionKinds = new byte[] {0};
            this.partSurfaces = new byte[] {0};
            break;
        case 5:
        	this.partCount = 2;
            this.partCollisionKinds = new byte[] {4};
            this.partSurfaces = new byte[] {1};
            break;
        }
    }

 // Applies the effect of this cell's shape to the ball.
 public final void applyShape(BallPhysics ball) {
     // Shapes 0 and 1 have no effect; shapes 2 and 4 both reset the ball and play an event, but in
     // opposite order.
     switch (this.shape) {
     case  0:
         return;
     case  1:
         return;
     case  2:
         GameCanvas.gameField.playEvent(1, 0);
         ball.reset();
         return;

     case  3:
         GameCanvas.gameField.playEvent(3, 0);
         return;
     case  4:
         ball.reset();
         GameCanvas.gameField.playEvent(4, 0);
         return;
     // Case 5: move the ball to the located tile and launch it in that tile's direction.
     case  5:
    	 // startSearch must run before startX, startY and cursorTile are read.
    	 MapRenderer.startSearch(18);
    	 int x = MapRenderer.startX, y = MapRenderer.startY;
    	 short flags = MapRenderer.getTileFlags(MapRenderer.cursorTile);
         // Tile coordinates are shifted up 16 bits and 32768, half of 1 << 16, is added, so tile 3
         // gives 229376, halfway between 196608 and 262144.
         ball.setPosition((x << 16) + 32768, (y << 16) + 32768);
         // The flags value is multiplied by 64, so flags 1 gives 64 and flags 2 gives 128; the
         // launch strength is 55.
         int dir = flags * 256 / 4;
         ball.hit(dir, 55);
         GameCanvas.gameField.playEvent(5, 0);
         break;
     }
 }

    // Stores the part values for the given part index in currentCollisionKind and currentSurface.
    public final void selectPart(int partId) {
        // Maps partId to a table index: shape 1 uses it unchanged (0 to 3), shapes 2 and 3 send
        // any nonzero id to 1, and shapes 0, 4 and 5 always use 0. For shape 3 with partId 4 the
        // index is 1, which gives collision kind 1 and surface 0.
        switch (this.shape) {
        case   0:
        	partId = 0;
            break;
        case   1:
            break;
        case   2:
        	partId = partId == 0 ? 0 : 1;
            break;
        case   3:
        	partId = partId == 0 ? 0 : 1;
            break;
        case   4:
        	partId = 0;
            break;
        case  5:
        	partId = 0;
            break;
        }
        TerrainCell.currentCollisionKind = this.partCollisionKinds[partId];
        TerrainCell.currentSurface = this.partSurfaces[partId];
    }
}
