public final class MenuItem {

	public int slot;

	public int handlerId;

	// object that handles activation
	public TerrainCell handler=null;

	/**
	 * Returns 1 when no handler is set; otherwise TerrainCell.currentB after selectPart has run.
	 */
	public final byte activate() {
		if (handler==null) {
			return 1;
		}
		handler.selectPart(handlerId);
		return TerrainCell.currentB;
	}

	public int ticks=0;

}
