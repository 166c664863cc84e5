package app.resource;

/**
 * Paired color lists used by {@link PackedImageBank} to recolor palettes.
 */
public final class FrameRange {

	public int[] fromColors;
	public int[] toColors;
	public int state = -1;

	/**
	 * The arrays are kept as given; state 1 marks both lists as set.
	 */
	public FrameRange(int[] fromColors, int[] toColors) {
		this.state = 1;
		this.fromColors = fromColors;
		this.toColors = toColors;
	}
}
