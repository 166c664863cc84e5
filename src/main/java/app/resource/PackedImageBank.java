/*
 * Reads a resource file holding a key byte, an entry count and an offset table, followed by data
 * bytes each stored with the key added. readHeader decodes the table and keeps the first
 * loadedFrames entries in rawData. getImage and getPalettedImage decode from that copy through a
 * small least-recently-used cache, optionally recoloring through PngTools. openEntry and nextImage
 * instead stream entries from a reopened file, with frameCursor naming the entry nextImage reads
 * next. Entry i spans offsets[i] to offsets[i + 1], so the last table value only marks an end.
 */
package app.resource;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.game.DebugLog;
import app.image.PngTools;
import game.GameScreen;

/**
 * Archive of PNG frames stored behind an offset table and a byte key. The
 * leading frames are kept in memory; decoded images are optionally cached
 * and recolored.
 */
public final class PackedImageBank {

	public Image currentImage;
	private int frameCursor;
	private int loadedFrames;
	private byte[] rawData;
	private short cacheSize;
	private short[] cacheFrames;
	private short[] cacheRank;
	private Image[] cacheImages;
	private byte[] cacheVariant;
	private int[] offsets;
	private String fileName;
	private DataInputStream stream;
	private int entryCount;
	private int byteKey;

	public PackedImageBank(String name, int frames, int cacheCapacity) throws IOException {
		this.frameCursor = 0;
		this.loadedFrames = 0;
		this.byteKey = 0;
		this.cacheSize = 0;
		this.entryCount = 0;
		this.loadedFrames = frames;
		this.fileName = name;
		this.cacheSize = (short) cacheCapacity;
		this.stream = new DataInputStream(game.GameCanvas.getResourceStream(
				"".getClass(), "/" + name));
		readHeader();
		DebugLog.logTagged("Open", "Bin Files " + name + " OK");
	}

	private void readHeader() throws IOException {
		this.frameCursor = 0;
		this.byteKey = stream.readUnsignedByte();
		// The count and each offset are stored raised by the key (offset i by key * i), so
		// subtracting restores them; with key 5 and a stored count of 12 there are 7 offsets.
		this.entryCount = stream.readUnsignedShort() - this.byteKey;
		this.offsets = new int[this.entryCount];
		for (int i = 0; i < this.entryCount; i++) {
			this.offsets[i] = stream.readInt() - this.byteKey * i;
		}

		if (this.loadedFrames <= 0) {
			return;
		}

		// offsets[loadedFrames] is where the last kept entry ends, so this reads exactly entries 0
		// to loadedFrames - 1 and leaves the stream at the next entry, which frameCursor then
		// names.
		this.rawData = new byte[this.offsets[this.loadedFrames]];
		stream.readFully(this.rawData);
		for (int i = 0; i < this.rawData.length; i++) {
			this.rawData[i] = (byte) (this.rawData[i] - this.byteKey);
		}

		if (this.cacheSize > 0) {
			this.cacheImages = new Image[this.cacheSize];
			this.cacheFrames = new short[this.cacheSize];
			this.cacheRank = new short[this.cacheSize];
			this.cacheVariant = new byte[this.cacheSize];
			clearCache();
		}

		this.frameCursor = this.loadedFrames;
	}

	public final DataInputStream openEntry(int index) throws IOException {
		closeStream();
		this.stream = new DataInputStream(game.GameCanvas.getResourceStream(
				"".getClass(), "/" + this.fileName));
		// The header holds 1 key byte, 2 count bytes and 4 bytes per offset, so entryCount * 4 + 3
		// bytes precede the data; 7 offsets skip 31 bytes plus the entry's offset.
		this.stream.skipBytes((this.entryCount << 2) + 3 + this.offsets[index]);
		this.frameCursor = index;
		return this.stream;
	}

	public final void closeStream() {
		try {
			this.stream.close();
		} catch (Exception e) {
		}
		this.stream = null;
	}

	public final Image nextImage() {
		Image image = null;
		try {
			DebugLog.logValue("loadImageFromRawData", this.frameCursor);
			// Reads from the current stream position, so it must follow the constructor or
			// openEntry. An empty entry returns null but still advances the cursor, and any read
			// or decode failure is rethrown unchecked.
			int len = this.offsets[this.frameCursor + 1]
					- this.offsets[this.frameCursor];
			if (len > 0) {
				byte[] data = new byte[len];
				stream.readFully(data);

				for (int i = 0; i < data.length; i++) {
					data[i] = (byte) (data[i] - this.byteKey);
				}

				image = Image.createImage(data, 0, data.length);
			}
			this.frameCursor++;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		return image;
	}

	public final void clearCache() {
		this.currentImage = null;
		for (short i = 0; i < this.cacheSize; i++) {
			this.cacheFrames[i] = -1;
			// Ranks start as the permutation 0 to cacheSize - 1, which getCachedImage preserves;
			// rank 0 is the next slot to reuse.
			this.cacheRank[i] = i;
			this.cacheVariant[i] = -1;
			this.cacheImages[i] = null;
		}
	}

	public final Image getPalettedImage(int index, byte variant) {
		return getCachedImage(index, variant);
	}

	public final Image getImage(int index) {
		return getCachedImage(index, (byte) -1);
	}

	// Least recently used cache: rank 0 marks the slot to reuse next
	private Image getCachedImage(int index, byte variant) {
		this.currentImage = null;
		if (this.cacheSize > 0) {
			short slot = -1;
			for (short i = 0; i < this.cacheSize; i++) {
				if (this.cacheFrames[i] == index
						&& this.cacheVariant[i] == variant) {
					slot = i;
					break;
				}
			}

			if (slot < 0) {
				slot = 0;
				for (short i = 0; i < this.cacheSize; i++) {
					if (this.cacheRank[i] == 0) {
						slot = i;
						break;
					}
				}
				this.cacheImages[slot] = createImage(index, variant);
				this.cacheFrames[slot] = (short) index;
				this.cacheVariant[slot] = variant;
			}

			// The used slot briefly gets cacheSize, then every rank above its old rank drops by
			// one, its own included, leaving it at cacheSize - 1. With ranks [0, 1, 2], using slot
			// 0 gives [2, 0, 1], so slot 1 is reused next.
			short rank = this.cacheRank[slot];
			this.cacheRank[slot] = this.cacheSize;
			for (int i = 0; i < this.cacheSize; i++) {
				if (this.cacheRank[i] > rank) {
					this.cacheRank[i]--;
				}
			}
			this.currentImage = this.cacheImages[slot];
		} else {
			this.currentImage = createImage(index, variant);
		}
		return this.currentImage;
	}

	private Image createImage(int index, byte variant) {
		Image image = null;
		try {
			int offset = this.offsets[index];
			int len = this.offsets[index + 1] - this.offsets[index];
			if (len == 0) {
				return null;
			}

			// Variant -1 decodes straight from rawData. Other variants copy the bytes first,
			// because PngTools edits its array in place and would otherwise alter the kept data.
			if (variant < 0) {
				image = Image.createImage(this.rawData, offset, len);
			} else {
				byte[] data = new byte[len];
				System.arraycopy(this.rawData, offset, data, 0, len);
				// 100 selects grayscale; other values index GameScreen.palettes.
				if (variant == 100) {
					image = PngTools.toGrayscale(data);
				} else if (GameScreen.palettes[variant].state == 0) {
					image = PngTools.replaceColor(data, 0, 0);
				} else {
					image = PngTools.recolorPalette(data,
									GameScreen.palettes[variant].fromColors,
									GameScreen.palettes[variant].toColors);
				}
			}
		} catch (Exception e) {
			DebugLog.logTagged("ERR " + this.fileName,
					"createRawTemp @ " + index);
		}
		return image;
	}

	public final int getImageHeight(int index) {
		if (index >= this.loadedFrames) {
			return 0;
		}
		int offset = this.offsets[index];
		// Reads the PNG height, a big-endian int at byte 20 after the signature and the IHDR
		// length, type and width; entries not held in rawData report 0.
		return (this.rawData[offset + 23] & 0xff)
				| ((this.rawData[offset + 22] & 0xff) << 8)
				| ((this.rawData[offset + 21] & 0xff) << 16)
				| ((this.rawData[offset + 20] & 0xff) << 24);
	}

	public final int getImageWidth(int index) {
		if (index >= this.loadedFrames) {
			return 0;
		}
		int offset = this.offsets[index];
		return (this.rawData[offset + 19] & 0xff)
				| ((this.rawData[offset + 18] & 0xff) << 8)
				| ((this.rawData[offset + 17] & 0xff) << 16)
				| ((this.rawData[offset + 16] & 0xff) << 24);
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
