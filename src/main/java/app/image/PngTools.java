/*
 * Recolors an indexed PNG held in a byte array and decodes the result. Each public method first
 * lets locatePalette fill a three-slot location array, then edits the palette entries in place. It
 * then recomputes that chunk's CRC-32 with updatePngCrc, which must follow the edit, and finally
 * decodes with Image.createImage. The caller's array stays modified, and a decode failure is
 * printed and yields null.
 */
package app.image;

import javax.microedition.lcdui.Image;

/**
 * Edits the palette of PNG data in place and recomputes the palette chunk's
 * CRC before decoding the image.
 */
public final class PngTools {

	public static Image toGrayscale(byte[] data) {
		Image result = null;
		int[] location = new int[3];
		locatePalette(data, location);

		int index = location[0];
		int count = location[2];
		// Each entry is three bytes R, G, B, and the integer average truncates, so (30, 60, 90)
		// gives 180 / 3 = 60 and (1, 1, 2) gives 1.
		for (int i = 0; i < count; i++) {
			int sum = (data[index] & 0xff) + (data[index + 1] & 0xff)
					+ (data[index + 2] & 0xff);
			byte gray = (byte) (sum / 3);
			data[index] = gray;
			data[index + 1] = gray;
			data[index + 2] = gray;
			index += 3;
		}

		updatePngCrc(data, location);
		try {
			result = Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
			System.out.println("getGrayImage  &&  " + ex.toString());
		}
		return result;
	}

	public static Image recolorPalette(byte[] data, int[] fromColors,
			int[] toColors) {
		Image result = null;
		int[] location = new int[3];
		locatePalette(data, location);

		// Pairs apply in order and each replaces only the first matching entry, so a later pair
		// can match an entry an earlier pair just wrote; toColors needs at least as many elements
		// as fromColors.
		for (int i = 0; i < fromColors.length; i++) {
			replacePaletteEntry(data, location, fromColors[i], toColors[i]);
		}

		updatePngCrc(data, location);
		try {
			result = Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
			System.out.println("getPalettedImage  &&  " + ex.toString());
		}
		return result;
	}

	public static Image replaceColor(byte[] data, int fromColor, int toColor) {
		Image result = null;
		int[] location = new int[3];
		locatePalette(data, location);
		replacePaletteEntry(data, location, fromColor, toColor);
		updatePngCrc(data, location);
		try {
			result = Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
			System.out.println("getPalettedImage  &&  " + ex.toString());
		}
		return result;
	}

	// location: [0] palette data start, [1] CRC offset, [2] number of entries
	private static void locatePalette(byte[] data, int[] location) {
		// Chunks start after the 8-byte PNG signature; each is a 4-byte length, a 4-byte type, the
		// data and a 4-byte CRC, hence the step of 8 + length + 4. Example: an IHDR of length 13
		// at index 8 moves the walk to 33. A palette of length 12 found there gives 4 entries,
		// data at 41 and the CRC at 53.
		int index = 8;
		int length = 0;

		// Walk the chunks until the "PLTE" chunk is found
		while (true) {
			length = readInt32(data, index);
			if (data[index + 4] == 80 && data[index + 5] == 76
					&& data[index + 6] == 84 && data[index + 7] == 69) {
				break;
			}
			index += 8 + length + 4;
		}

		location[2] = length / 3;
		location[0] = index + 8;
		location[1] = index + 8 + length;
	}

	private static int readInt32(byte[] data, int index) {
		return ((data[index] & 0xff) << 24) | ((data[index + 1] & 0xff) << 16)
				| ((data[index + 2] & 0xff) << 8) | (data[index + 3] & 0xff);
	}

	private static void replacePaletteEntry(byte[] data, int[] location,
			int fromColor, int toColor) {
		// Colors are 0xRRGGBB ints; each cast keeps the low 8 bits, and both sides compare as
		// signed bytes, so values above 127 still match.
		byte red = (byte) (fromColor >> 16);
		byte green = (byte) (fromColor >> 8);
		byte blue = (byte) fromColor;
		int entries = location[2];
		int index = location[0];

		for (int i = 0; i < entries; i++) {
			if (red == data[index] && green == data[index + 1]
					&& blue == data[index + 2]) {
				data[index] = (byte) (toColor >> 16);
				data[index + 1] = (byte) (toColor >> 8);
				data[index + 2] = (byte) toColor;
				return;
			}
			index += 3;
		}
	}

	// CRC-32 over the chunk type and palette data
	private static void updatePngCrc(byte[] data, int[] location) {
		// Starts 4 bytes before the palette data, so the type bytes are hashed but the length
		// field is not.
		int start = location[0] - 4;
		int length = location[2] * 3 + 4;
		int crc = -1;
		int[] table = new int[256];

		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) == 1) {
					c = 0xEDB88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			table[n] = c;
		}

		for (int n = start; n < start + length; n++) {
			int index = (crc ^ data[n]) & 0xff;
			crc = table[index] ^ (crc >>> 8);
		}
		crc = ~crc;

		data[location[1]] = (byte) (crc >>> 24);
		data[location[1] + 1] = (byte) (crc >> 16);
		data[location[1] + 2] = (byte) (crc >> 8);
		data[location[1] + 3] = (byte) crc;
	}
}
