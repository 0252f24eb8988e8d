/*
 * Holds one resource record from a package index, derives a compression flag and a Type tag from
 * it, and reads the resource's bytes back from the same file when asked. The constructor stores
 * eight unsigned 32-bit values and then runs processInput, so isCompressed, type and the masked
 * Filesize are fixed once the object exists. getByteBufferUncompressed reads Filesize bytes at
 * Chunkoffset; decompress builds on it and inflates only flagged entries, while getUncompressed
 * returns the stored bytes as they are. Read or inflate failures print the message and return null
 * instead of throwing.
 */
package MELLAVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class IndexEntry {
	// Field values, unsigned 32 bit
	long ResourceType, ResourceGroup, InstanceHi, InstanceLo;
	long Chunkoffset, Filesize, Memsize, CompressedAndUnknown2;
	private File file;
	// user field
	boolean isCompressed;
	Type type;


	public IndexEntry(File file, long ResourceType, long ResourceGroup, long InstanceHi,
			long InstanceLo, long Chunkoffset, long Filesize, long Memsize, long CompressedAndUnknown2) {
		this.file = file;
		this.ResourceType = ResourceType;
		this.ResourceGroup = ResourceGroup;
		this.InstanceHi = InstanceHi;
		this.InstanceLo = InstanceLo;
		this.Chunkoffset = Chunkoffset;
		this.Filesize = Filesize;
		this.Memsize = Memsize;
		this.CompressedAndUnknown2 = CompressedAndUnknown2;
		processInput();
	}

	private void processInput() {
		// check the two compression flag values
		long c = CompressedAndUnknown2;
		// Values of 65536 or more lose 65536 once before the test, so 131071 becomes 65535 and
		// counts as compressed, while anything from 131072 up stays above 65535 and never does.
		if(c>=65536) c -= 65536;
		isCompressed = c == 65535 || c == 23106;
		
		// Any of these twelve ResourceType values maps to THUM; the list is rebuilt on every
		// construction.
		List<Long> th = new ArrayList<>();
		th.add(1008398834L);
		th.add(221481530L);
		th.add(382531400L);
		th.add(1009419847L);
		th.add(1529359685L);
		th.add(2389771869L);
		th.add(2626836499L);
		th.add(2717855684L);
		th.add(3061216162L);
		th.add(3449676359L);
		th.add(3784093410L);
		th.add(3797200494L);
		
		// Tests run in order and the first match wins; any unlisted type becomes OTHER.
		if(ResourceType == 55242443L) {
			type = Type.CASP;
		} else if(th.contains(ResourceType)) {
			type = Type.THUM;
		} else if(ResourceType == 832458525L) {
			type = Type.COBJ;
		} else if(ResourceType == 22681673L) {
			type = Type.GEOM;
		} else if(ResourceType == 11720834L) {
			type = Type.IMG;
		} else if(ResourceType == 1797309683L) {
			type = Type.CLIP;
		} else if(ResourceType == 3158986820L) {
			type = Type.CLHD;
		} else if(ResourceType == 2113017500L) {
			type = Type.XML;
		} else if(ResourceType == 1003770887L) {
			type = Type.HHI;
		} else if(ResourceType == 1445430612L) {
			type = Type.SGI;
		} else {
			type = Type.OTHER;
		} 
		
		// Keeps only the low 28 bits, e.g. 0x80001234 becomes 0x1234, and this masked value is
		// what reads allocate and what getFilesize and toString report.
		Filesize = Filesize&0xfffffff;
	}

	public boolean isCompressed() {
		return isCompressed;
	}

	public Type getType() {
		return type;
	}

	public long getResourceType() {
		return ResourceType;
	}

	public long getResourceGroup() {
		return ResourceGroup;
	}

	public long getInstanceHi() {
		return InstanceHi;
	}

	public long getInstanceLo() {
		return InstanceLo;
	}

	public long getChunkoffset() {
		return Chunkoffset;
	}

	public long getFilesize() {
		return Filesize;
	}

	public long getMemsize() {
		return Memsize;
	}

	public long getCompressedAndUnknown2() {
		return CompressedAndUnknown2;
	}

	@Override
	public String toString() {
		return "Tag: " + type + " | Type: " + Long.toHexString(ResourceType) + " | Group: " + Long.toHexString(ResourceGroup)
				+ " | Instance: " + Long.toHexString(InstanceHi + InstanceLo) + " | Chunkoffset: "
				+ Long.toHexString(Chunkoffset) + " | Filesize: " + Long.toHexString(Filesize) + " | Memsize: "
				+ Long.toHexString(Memsize) + " | Com & Un: " + Long.toHexString(CompressedAndUnknown2);
	}

	public ByteBuffer getByteBufferUncompressed() {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			// Allocates exactly Filesize bytes; the little-endian order only affects later getX
			// calls on the returned buffer, not array().
			ByteBuffer buf = ByteBuffer.allocate((int) Filesize);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			raf.seek(Chunkoffset);
			// One read call; if the file ends before Filesize bytes, the rest of the buffer stays
			// zero.
			raf.read(buf.array());
			raf.close();
			return buf;
		} catch (Exception e) {
			System.out.println(e.getMessage() + " " + e.getCause());
			return null;
		}
	}

	private static long parseLong(String s, int base) {
		return new BigInteger(s, base).longValue();
	}

	public byte[] decompress() {
		ByteBuffer raw = getByteBufferUncompressed();
		if (raw == null)
			return null;
		// Entries without the flag are returned byte for byte as stored.
		if (!isCompressed)
			return raw.array();
		byte[] inp = raw.array();

		try {
			// skip the two-byte stream header and inflate the raw deflate data
			byte[] arr = new byte[inp.length - 2];
			if(arr.length>=0)
				System.arraycopy(inp, 2, arr, 0, arr.length);

			// Inflater(true) expects raw deflate data with no zlib wrapper, so the input must
			// already lack the header bytes.
			Inflater decompresser = new Inflater(true);
			decompresser.setInput(arr);

			// Output starts at the compressed length and grows as needed; inflating runs in
			// 1024-byte steps until the inflater reports the end of the stream.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(arr.length);
			byte[] buffer = new byte[1024];
			while (!decompresser.finished()) {
				int count = decompresser.inflate(buffer);
				outputStream.write(buffer, 0, count);
			}
			outputStream.close();
			return outputStream.toByteArray();
		} catch (DataFormatException | IOException e) {
			System.out.println(e.getMessage() + " " + e.getCause());
			return null;
		}
	}
	
	/**
	 * Unlike decompress, returns the stored bytes even for compressed entries.
	 */
	public byte[] getUncompressed() {
		ByteBuffer raw = getByteBufferUncompressed();
		return raw == null ? null : raw.array();
	}

}
