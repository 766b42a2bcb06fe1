// Data container for terrain data.
public final class TerrainCell {

    // Shape type of the terrain cell.
    public byte shape;
    public int partCount;


    private byte[] partValuesA;
    private byte[] partValuesB;

    public static byte currentA;
    public static byte currentB;

    // Sets up the part tables for the given shape.
    public TerrainCell(byte shape, byte paramA, byte paramB, int param) {
        this.shape = shape;
        switch(this.shape) {
        case 0:
        	this.partCount = param;
            this.partValuesA = new byte[] { paramA };
            this.partValuesB = new byte[] { paramB };
            break;
        case 1:
        	this.partCount = 2;
            this.partValuesA = new byte[] {1,3,3,0};
            this.partValuesB = new byte[] {0, paramB,paramB,0};
            break;
        case 2:
        	this.partCount = 2;
            this.partValuesA = new byte[] {1,4};
            this.partValuesB = new byte[] {1,0};
            break;
        case 3:
        	// Six parts but only two table entries; selectPart maps every part index to 0 or 1 for
        	// this shape.
        	this.partCount = 6;
            this.partValuesA = new byte[] {5,1};
            this.partValuesB = new byte[] {0,0};
            break;
        case 4:
        	this.partCount = 2;
            this.partValuesA = new byte[] {0};
            this.partValuesB = new byte[] {0};
            break;
        case 5:
        	this.partCount = 2;
            this.partValuesA = new byte[] {4};
            this.partValuesB = new byte[] {1};
            break;
        }
    }

 // Applies the effect of this cell's shape to the ball.
 public final void applyShape(BallPhysics ball) {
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
    	 MapRenderer.startSearch(18);
    	 int x = MapRenderer.startX, y = MapRenderer.startY;
    	 short value2 = MapRenderer.getTileFlags(MapRenderer.cursorTile);
         // Positions are 16.16 fixed point, and 32768 adds half a unit; an x of 3 becomes 0x38000,
         // which is 3.5.
         int object = (x << 16) + 32768;
         int k1 = (y << 16) + 32768;
         ball.setPosition(object, k1);
         // Each step of the tile flag value adds 64 to the direction, so 2 gives 128.
         int dir = value2 * 256 / 4;
         ball.hit(dir, 55);
         GameCanvas.gameField.playEvent(5, 0);
         break;
     }
 }

    // Stores the part values for the given part index in currentA and currentB.
    public final void selectPart(int partId) {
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
        // The results are static and shared by all cells, so each call overwrites the last one's
        // values.
        TerrainCell.currentA = this.partValuesA[partId];
        TerrainCell.currentB = this.partValuesB[partId];
    }
}
