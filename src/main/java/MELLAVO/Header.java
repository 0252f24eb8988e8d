/*
 * Holds three long values that describe an index: how many entries it has, where it starts and how
 * large it is. Each value has its own plain getter and setter, and each starts at 0.
 */
package MELLAVO;

public class Header {
	private long indexEntryCount;
	private long indexOffsetLocation;
	private long indexSize;

	public long getIndexEntryCount() {
		return indexEntryCount;
	}

	public void setIndexEntryCount(long indexEntryCount) {
		this.indexEntryCount = indexEntryCount;
	}

	public long getIndexOffsetLocation() {
		return indexOffsetLocation;
	}

	public void setIndexOffsetLocation(long indexOffsetLocation) {
		this.indexOffsetLocation = indexOffsetLocation;
	}

	public long getIndexSize() {
		return indexSize;
	}

	public void setIndexSize(long indexSize) {
		this.indexSize = indexSize;
	}
}
