/*
 * Reads a package index like Pack but chooses between two record layouts from one byte at the
 * index offset. Type 0 gives 32-byte records starting four bytes in, including a group field; any
 * other value gives 28-byte records without it, and IndexEntry receives group 0. Type 2 starts the
 * records eight bytes in, while other nonzero values leave the start on the type byte itself.
 * Failures return null, which getIndexEntries turns into an empty array.
 */
package MELLAVO;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PackForSaves {
	private File file;
	private Header header;
	private IndexEntry[] indexEntries;

	public PackForSaves(File file, Header header) {
		this.file = file;
		this.header = header;
		indexEntries = calcIndexEntries();
	}

	public IndexEntry[] getIndexEntries() {
		if (indexEntries != null)
			return indexEntries;
		else
			return new IndexEntry[0];
	}

	public File getFile() {
		return file;
	}

	public Header getHeader() {
		return header;
	}

	public IndexEntry[] calcIndexEntries() {
		IndexEntry[] arr = new IndexEntry[(int) header.getIndexEntryCount()];
		RandomAccessFile raf = null;

		long offset = header.getIndexOffsetLocation();
		try {
			raf = new RandomAccessFile(file, "r");
			raf.seek(offset);
			// index type byte decides where the entries start and how big they are
			int type = raf.read();
			if(type==0x0)
				offset = header.getIndexOffsetLocation()+4;
			if(type==0x2)
				offset = header.getIndexOffsetLocation()+8;
			// Logs the chosen layout byte and the record start position.
			System.out.println("Type: " + type + " | offset: " + Compression.hex(offset, 8));
			raf.seek(offset);
			for (int i = 0; i < arr.length; i++) {
				
				// Create buffer
				int size = 28;
				if(type==0x0) size = 32;
				ByteBuffer buf = ByteBuffer.allocate(size);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				
				// fill buffer
				raf.seek(offset + (long) i * size);
				raf.read(buf.array(),0,size);
				
				if(type==0x0) {
					// Parse VALUES
					long ResourceType = buf.getInt() & 0xffffffffL, ResourceGroup = buf.getInt() & 0xffffffffL,
							InstanceHi = buf.getInt() & 0xffffffffL, InstanceLo = buf.getInt() & 0xffffffffL,
							Chunkoffset = buf.getInt() & 0xffffffffL, Filesize = buf.getInt() & 0xffffffffL,
							Memsize = buf.getInt() & 0xffffffffL, CompressedAndUnknown2 = buf.getInt() & 0xffffffffL;
					
					// Create Index Entry
					IndexEntry indexEntry = new IndexEntry(file, ResourceType, ResourceGroup, InstanceHi, InstanceLo, Chunkoffset, Filesize, Memsize, CompressedAndUnknown2);
					
					// Add it to array
					arr[i] = indexEntry;
				} else {
					// Parse VALUES, no group field in this layout
					
					long ResourceType = buf.getInt() & 0xffffffffL,
							InstanceHi = buf.getInt() & 0xffffffffL, InstanceLo = buf.getInt() & 0xffffffffL,
							Chunkoffset = buf.getInt() & 0xffffffffL, Filesize = buf.getInt() & 0xffffffffL,
							Memsize = buf.getInt() & 0xffffffffL, CompressedAndUnknown2 = buf.getInt() & 0xffffffffL;
					
					// Create Index Entry
					IndexEntry indexEntry = new IndexEntry(file, ResourceType, 0, InstanceHi, InstanceLo, Chunkoffset, Filesize, Memsize, CompressedAndUnknown2);
					
					// Add it to array
					arr[i] = indexEntry;
				}

			}
			raf.close();
		} catch (Exception e) {
			System.out.println(e.getMessage() + " " + e.getCause());
			// Closes the file through PackReader before giving up, since the close in the try
			// block was skipped.
			PackReader.closeAll(raf);
			return null;
		}

		return arr;
	}
}
