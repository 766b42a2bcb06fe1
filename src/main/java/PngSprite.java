/*
 * Loads and draws animation frames for a sprite stored in one of several formats, selected by the
 * format field. Formats 0 and 1 keep each frame as a trimmed block of 16-bit ARGB4444 pixels.
 * Format 0 builds those pixels from palette indices through activePalette, and both formats draw
 * with the Nokia DirectGraphics drawPixels call. Formats 2 and 3 hold one Image strip of
 * equal-width frames and draw a frame by clipping to its cell and shifting the strip. The
 * mirrored-stream constructor turns raw indexed scanlines into an in-memory PNG through encodePng,
 * which uses crcTable, adler32 and swapBytes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PngSprite {
	/**
	 * While false, the encoded-strip constructor returns at once, leaving image null and every
	 * count at zero.
	 */
	public static boolean enabled = false;
	public Image image;
	public int frameCount;
	public int frameWidth;
	public int frameHeight;
	
	/**
	 * 0 means palette indices, 1 means raw ARGB4444 shorts, and 2 or 3 means an Image strip; the
	 * Image constructor sets 3.
	 */
	private int format;
	
	/**
	 * These arrays give the size and offset of each frame's trimmed block inside its frameWidth by
	 * frameHeight cell, for formats 0 and 1.
	 */
	private int[] frameW;
	private int[] frameH;
	private int[] offsetX;
	private int[] offsetY;
	public short[][] pixels;
	/**
	 * Format 0 frame data, one unsigned palette index per pixel, mapped through activePalette by
	 * decodeFrame.
	 */
	private byte[][] indices;
	private short[] basePalette;
	/**
	 * This is the range of activePalette that selectPalette overwrites with one of the palettes
	 * sets.
	 */
	private int paletteStart;
	private int paletteLength;
	private short[][] palettes;
	
	private boolean dirty = false;
	/**
	 * Holds the last index passed to selectPalette, -1 before the first call, so repeating the
	 * same index skips the copy.
	 */
	private int paletteIndex = -1;
	
	private int cachedFrame = -1;
	private short[] currentPixels;
	
	private short[] activePalette;
	private int columns;
	private int rows;
	private static final byte[] pngSignature = {
		(byte)0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A
		};
	/**
	 * Lookup table for the reflected CRC-32 polynomial used by PNG chunk checksums, one entry per
	 * byte value after eight shift steps.
	 */
	public static final long[] crcTable = new long[256];
	
	static {
		long value, polynom = 0xedb88320L;
		for (int n = 0; n < 256; n++) {
			value = n;
			for (int k = 0; k < 8; k++)
				if ((value & 1) == 1)
					value = polynom ^ (value >> 1);
				else
					value >>= 1;
			crcTable[n] = value;
		}
	}
	/**
	 * These four stream fields are static and recreated by each encodePng call, so two encodes
	 * running at once would share buffers.
	 */
	private static ByteArrayOutputStream pngBytes; // keeps whole PNG
	private static DataOutputStream pngOut; // writes into pngBytes
	private static ByteArrayOutputStream chunkBytes; // keeps current chunk
	private static DataOutputStream chunkOut;
	
	/**
	 * Frames are equal slices of the image width, e.g. 48 pixels and 3 frames give frameWidth 16;
	 * a frameCount of zero divides by zero.
	 */
	public PngSprite(Image image, int frameCount) {
		this.image = image;
		this.format = 3;
		this.frameWidth = this.image.getWidth() / frameCount;
		this.frameHeight = this.image.getHeight();
		this.frameCount = frameCount;
	}
	/**
	 * Loads /res/<name> and closes the stream in finally, even when parsing throws.
	 */
	public PngSprite(String name, int paletteIndex) throws Exception {
		InputStream dataStream = getClass().getResourceAsStream("/res/" + name);
		if (dataStream == null) throw new Exception("The resource with name \"" + name + "\" was not found. PngSprite");
		
		try {
			load(dataStream, paletteIndex);
		}
		finally {
			dataStream.close();
		}
		System.gc();
	}
	/**
	 * Unlike the name constructor, this one leaves closing dataStream to the caller.
	 */
	public PngSprite(InputStream dataStream, int paletteIndex) throws Exception {
		load(dataStream, paletteIndex);
	}
	/**
	 * Reads one byte each for format, frameWidth, frameHeight and frameCount, then a palette block
	 * for format 0, then per frame four bytes (offsetX, offsetY, width, height) and its pixels.
	 * The parameter paletteIndex shadows the field and picks a group in all.palette.
	 */
	public final void load(InputStream dataStream, int paletteIndex) throws Exception {
		format = dataStream.read();
		frameWidth = dataStream.read();
		frameHeight = dataStream.read();
		frameCount = dataStream.read();
		
		frameW = new int[frameCount];
		frameH = new int[frameCount];
		offsetX = new int[frameCount];
		offsetY = new int[frameCount];
		
		if (format == 0) {
			// The stored size is one less than the entry count, giving 1 to 256 big-endian 16-bit
			// colours.
			basePalette = new short[(dataStream.read() & 255) + 1];
			for (int k = 0; k < basePalette.length; k++) {
				basePalette[k] = (short)((dataStream.read() << 8) | (dataStream.read()));
			}
			indices = new byte[frameCount][];
			activePalette = new short[basePalette.length];
			resetPalette();
			if (paletteIndex >= 0) {
				InputStream paletteStream = getClass().getResourceAsStream("/res/all.palette");
				// Skips to entry paletteIndex of a table of 3-byte little-endian values, then
				// skips forward by that value plus 2.
				paletteStream.skip(3 * paletteIndex);
				paletteStream.skip(paletteStream.read() + (paletteStream.read() << 8) + (paletteStream.read() << 16) + 2); //pointer
				
				// Reads the palette count, the first activePalette slot to replace and the number
				// of slots, then the big-endian entries; none is applied until selectPalette.
				palettes = new short[paletteStream.read() & 255][];
				paletteStart = paletteStream.read() & 255;
				paletteLength = paletteStream.read() & 255;
				for (int k = 0; k < palettes.length; k++) {
					palettes[k] = new short[paletteLength];
					for (int j = 0; j < paletteLength; j++) {
						palettes[k][j] = (short)((paletteStream.read() << 8) | (paletteStream.read()));
					}
				}
				paletteStream.close();
			}
			else {
				// With an empty array, any later selectPalette call fails with an index error.
				palettes = new short[0][];
			}
			dirty = true;
		}
		else
			pixels = new short[frameCount][];
		
		// readFully fills the whole index array, where a single read may return fewer bytes.
		DataInputStream in = new DataInputStream(dataStream);
		for (int k = 0; k < frameCount; k++) {
			offsetX[k] = dataStream.read();
			offsetY[k] = dataStream.read();
			frameW[k] = dataStream.read();
			frameH[k] = dataStream.read();
			
			// For example, a 10 by 4 frame holds 40 index bytes in format 0, or 40 shorts (80
			// bytes) in format 1.
			int pixelCount = frameW[k] * frameH[k];
			switch (format) {
			case 0:
				indices[k] = new byte[frameW[k] * frameH[k]];
				in.readFully(indices[k]);
				break;
			case 1:
				pixels[k] = new short[frameW[k] * frameH[k]];
				for (int j = 0; j < pixelCount; j++) {
					pixels[k][j] = (short)((dataStream.read() << 8) | (dataStream.read()));
				}
				break;
			default:
				throw new Exception("Unsupported custom type");
			}
		}
	}
	
	/**
	 * Reads format, (byte + 1) RGB triples, columns, rows, big-endian 16-bit width and height, and
	 * a transparency flag. It then reads height scanlines of width + 1 bytes, each led by a PNG
	 * filter byte. The stream is closed here, and any exception is caught, leaving image null.
	 */
	public PngSprite(InputStream dataStream, boolean mirrored) {
		if (!enabled) return;
		
		try {
			format = dataStream.read();
			int paletteLength = (dataStream.read() & 255) + 1;
			byte[] palette = new byte[paletteLength * 3];
			DataInputStream in = new DataInputStream(dataStream);
			in.readFully(palette);
			columns = dataStream.read();
			rows = dataStream.read();
			frameCount = rows * columns;
			int width = (dataStream.read() << 8) + dataStream.read();
			int height = (dataStream.read() << 8) + dataStream.read();
			frameWidth = width / columns;
			frameHeight = height / rows;
			boolean transparent = dataStream.read() != 0;
			// For example, width 32 and height 16 give 33 * 16 = 528 bytes, the stored IDAT
			// payload size encodePng computes.
			byte[] data = new byte[(width + 1) * height];
			in.readFully(data);
			
			dataStream.close();
			System.gc();
			
			if (mirrored) {
				// mirror every scanline, skipping its leading filter byte
				int half = width / 2;
				byte temp;
				// rowStart skips the filter byte, and adding width + 1 reaches the next row's
				// first pixel; with width 5, pixels 0 and 4 swap, 1 and 3 swap, and 2 stays.
				int rowStart = 1;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < half; x++) {
						temp = data[x + rowStart];
						data[x + rowStart] = data[rowStart + width - x - 1];
						data[rowStart + width - x - 1] = temp;
					}
					rowStart += width + 1;
				}
			}
			
			try {
				image = encodePng(width, height, palette, data, transparent);
			}
			catch (Exception e) {
				throw new Exception("createImage crushed (" + e.getMessage() + ")");
			}
			System.gc();
		}
		catch (Exception e) {
		}
	}
	
	public final void draw(Graphics g, int x, int y, int frame) {
		switch (format) {
		case 0:
		case 1:
			x += offsetX[frame];
			// decodeFrame must run first because drawPixels reads currentPixels.
			decodeFrame(frame);
			DirectUtils.getDirectGraphics(g).drawPixels(
				currentPixels, true, 0, frameW[frame],
				x, y + offsetY[frame],
				frameW[frame], frameH[frame], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			break;
		case 2:
		case 3:
			if (frameCount <= 1) {
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			}
			else {
				// clip to the current frame of the strip
				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
				
				// Intersects the caller's clip with the frame cell, then restores the original
				// clip after drawing.
				int left = Math.max(cx, x);
				int right = Math.min(cx + cw, x + frameWidth);
				int w = right - left;
				int top = Math.max(cy, y);
				int bottom = Math.min(cy + ch, y + frameHeight);
				int h = bottom - top;

				g.setClip(left, top, w, h);
				// With frameWidth 16 and frame 2, the strip is drawn at x - 32, so its columns 32
				// to 47 land on x to x + 15.
				g.drawImage(image, x - frameWidth * frame, y, Graphics.TOP | Graphics.LEFT);
				g.setClip(cx, cy, cw, ch);
			}
			break;
		}
	}
	
	public final void drawFlipped(Graphics g, int x, int y, int frame, boolean flip) {
		switch (format) {
		case 0:
		case 1:
			if (flip) {
				// Mirrors the block inside its cell: with frameWidth 32, frameW 20 and offsetX 4,
				// the block starts at 32 - 20 - 4 = 8, moving the 4-pixel gap to the right.
				x += frameWidth - frameW[frame] - offsetX[frame];
			}
			else {
				x += offsetX[frame];
			}
			decodeFrame(frame);
			DirectUtils.getDirectGraphics(g).drawPixels(
				currentPixels, true, 0, frameW[frame],
				x, y + offsetY[frame],
				frameW[frame], frameH[frame], flip ? DirectGraphics.FLIP_HORIZONTAL : 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			break;
		case 2:
		case 3:
			if (frameCount <= 1) {
				if (flip) {
					DirectUtils.getDirectGraphics(g).drawImage(image, x - frameWidth * frame, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				else {
					g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			else {
				// clip to the current frame of the strip
				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
				
				int left = Math.max(cx, x);
				int right = Math.min(cx + cw, x + frameWidth);
				int w = right - left;
				int top = Math.max(cy, y);
				int bottom = Math.min(cy + ch, y + frameHeight);
				int h = bottom - top;

				g.setClip(left, top, w, h);
				if (flip) {
					// Mirroring the strip also reverses the frame order: frame k then ends frameWidth * k
					// before the right edge. With frameWidth 16 and 3 frames, frame 0 is drawn at x - 32.
					DirectUtils.getDirectGraphics(g).drawImage(image, x + frameWidth * (frame + 1) - image.getWidth(), y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				else {
					g.drawImage(image, x - frameWidth * frame, y, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(cx, cy, cw, ch);
			}
			break;
		}
	}
	
	/**
	 * Converts world coordinates to view coordinates using the GameView camera, then tests overlap
	 * with the view; zero or negative sizes return false.
	 */
	public static final boolean isOnScreen(int x, int y, int w, int h) {
		x -= GameView.cameraX;
		y -= GameView.cameraY;
		return x < GameView.viewWidth && y < GameView.viewHeight && x + w >= 0 && y + h >= 0 && w > 0 && h > 0;
	}
	
	/**
	 * Format 1 uses the stored array directly, while format 0 builds a new array through
	 * activePalette so palette changes show on the next draw.
	 */
	private void decodeFrame(int frame) {
		switch (format) {
		case 1:
			currentPixels = pixels[frame];
			break;
		case 0:
			if (cachedFrame != frame || dirty) {
				cachedFrame = frame;
				
				currentPixels = new short[frameW[frame] * frameH[frame]];
				
				byte[] frameIndices = indices[frame];
				for (int k = 0; k < currentPixels.length; k++) {
					// & 255 reads the byte as 0 to 255, so the index must be below
					// activePalette.length.
					currentPixels[k] = activePalette[frameIndices[k] & 255];
				}
			}
			break;
		}
	}
	/**
	 * Works only on a format 0 sprite loaded with paletteIndex >= 0. It starts from the base
	 * colours so only one set is applied at a time.
	 */
	public final void selectPalette(int index) {
		if (paletteIndex != index) {
			paletteIndex = index;
			resetPalette();
			writePalette(paletteStart, paletteLength, palettes[index]);
			dirty = true;
		}
	}
	public final void resetPalette() {
		System.arraycopy(basePalette, 0, activePalette, 0, basePalette.length);
		dirty = true;
	}
	/**
	 * With start 4 and length 3, slots 4, 5 and 6 are replaced.
	 */
	public final void writePalette(int start, int length, short[] palette) {
		System.arraycopy(palette, 0, activePalette, start, length);
		dirty = true;
	}

	/**
	 * Writes an 8-bit indexed PNG of signature, IHDR, PLTE, optional tRNS, one IDAT and IEND, then
	 * decodes it with Image.createImage. w * h + h must fit in 16 bits because a stored block
	 * length is a 16-bit field.
	 */
	public final Image encodePng(int w, int h, byte[] rgbPalette, byte[] imgData, boolean transparent) throws Exception {
		pngBytes = new ByteArrayOutputStream();
		pngOut = new DataOutputStream(pngBytes);
		chunkBytes = new ByteArrayOutputStream();
		chunkOut = new DataOutputStream(chunkBytes);
		
		pngOut.write(pngSignature);
		
		// write IHDR chunk
		chunkOut.write("IHDR".getBytes());
		chunkOut.writeInt(w);     // width
		chunkOut.writeInt(h);     // height
		chunkOut.write(8);        // bit depth
		chunkOut.write(3);        // color type (indexed color)
		chunkOut.write(0);        // compression method
		chunkOut.write(0);        // filter method
		chunkOut.write(0);        // interlace
		writeChunk();
		
		// write PLTE chunk
		chunkOut.write("PLTE".getBytes());
		chunkOut.write(rgbPalette);
		writeChunk();

		// write tRNS chunk for transparent pixels
		if (transparent) {
			chunkOut.write("tRNS".getBytes());
			// A single alpha of 0 makes palette index 0 fully transparent, and every other entry
			// stays opaque.
			chunkOut.write(0);
			writeChunk();
		}
		
		// write IDAT chunk (zlib stream with one stored, uncompressed block)
		chunkOut.write("IDAT".getBytes());
		chunkOut.write(0x78); // zlib header: deflate, 32K window
		chunkOut.write(0x9C); // zlib header flags
		// This block byte sets BFINAL to 1 and BTYPE to 00 (stored).
		chunkOut.write(1); // final stored block
		int compLen = w * h + h;
		// writeShort is big-endian but stored lengths are little-endian, so 272 (0x0110) is
		// written as 0x10 0x01.
		chunkOut.writeShort(swapBytes((short) compLen));  // length of stored scanlines
		chunkOut.writeShort(swapBytes((short) ~compLen));  // complement of above
		chunkOut.write(imgData);
		// The scanlines start at offset 11: 4 type bytes, 2 zlib bytes, 1 block byte and 4 length
		// bytes.
		int adlerCRC = adler32(chunkBytes.toByteArray(), 11, compLen);
		chunkOut.writeInt(adlerCRC);
		writeChunk();
		
		// write last IEND chunk
		chunkOut.write("IEND".getBytes());
		writeChunk();
		
		// build the image
		byte[] pngImg = pngBytes.toByteArray();
		pngBytes.close();
		chunkBytes.close();
		Image image = Image.createImage(pngImg, 0, pngImg.length);
		pngOut = null;
		pngBytes = null;
		chunkOut = null;
		chunkBytes = null;
		System.gc();
		return image;
	}

	/**
	 * chunkBytes holds the type and the data; the length excludes the 4 type bytes, while the CRC
	 * covers both, as PNG requires.
	 */
	private void writeChunk() throws Exception {
		byte[] data = chunkBytes.toByteArray();
		pngOut.writeInt(chunkBytes.size() - 4);
		pngOut.write(data);
		pngOut.writeInt(crc32(data, 0, data.length));
		chunkBytes.reset();
	}
	
	/**
	 * The register starts as all ones, each byte is folded in through crcTable and the result is
	 * inverted; & 0xff keeps sign-extended bytes in table range.
	 */
	public static final int crc32(byte[] bytes, int start, int len) {
		int crc = 0xffffffff;
		for (int n = start; n < start + len; n++)
			crc = (int)(crcTable[(crc ^ bytes[n]) & 0xff] ^  (crc >>> 8));
		return crc ^ 0xffffffff;
	}
	
	/**
	 * a sums the bytes starting from 1 and b sums the running a values, both modulo 65521, and b
	 * goes in the high 16 bits.
	 */
	public static final int adler32(byte[] data, int start, int len) {
		int MOD_ADLER = 65521;
		int a = 1, b = 0;
		for (int n = start; n < start + len; n++) {
			if (data[n] >= 0) // negative bytes are unsigned values above 127
				a = (a + data[n]) % MOD_ADLER;
			else
				a = (a + (data[n]+256)) % MOD_ADLER;
			b = (b + a) % MOD_ADLER;
		}
		return (b << 16) | a;
	}
	
	/**
	 * For example, 0x1234 becomes 0x3412, and the masks drop the sign bits that >> copies in.
	 */
	public static final short swapBytes(short value) {
		return (short)(((value << 8) & 0xFF00) | ((value >> 8) & 0x00FF));
	}
}
