package app.resource;

/**
 * Paired color lists used by {@link PackedImageBank} to recolor palettes.
 */
public final class FrameRange {

	public int[] startOffsets;
	public int[] endOffsets;
	public int state = -1;

	/**
	 * The arrays are kept as given; state 1 marks both lists as set.
	 */
	public FrameRange(int[] data, int[] data2) {
		this.state = 1;
		this.startOffsets = data;
		this.endOffsets = data2;
	}
}
