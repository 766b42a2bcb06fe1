public final class MenuItem {

	public int direction;

	public int partId;

	// object that handles activation
	public TerrainCell handler=null;

	/**
	 * Returns 1 when no handler is set; otherwise TerrainCell.currentSurface after selectPart has run.
	 */
	public final byte surfaceType() {
		if (handler==null) {
			return 1;
		}
		handler.selectPart(partId);
		return TerrainCell.currentSurface;
	}

	public int collisionKind=0;

}
