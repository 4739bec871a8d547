import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image-based sprite handler: supports single-frame and multi-frame
 * images stored in the game's own encoding (with optional palette).
 */
class SpriteImages {

	protected Image[] images;
	protected int frameCount;
	protected int paletteSize;
	public int width;
	public int height;
	protected byte[] data;
	protected byte[][] frameData;
	protected byte[] pixels;
	protected int currentFrame = -1;
	protected int dataSize;
	protected int frameSize;
	protected byte mode;
	protected int[][] palettes;

	/** Parse the palette header and decode frame pixel data. */
	void parsePalette(byte[] bytes, int offset) {

		// A stored count of 0 stands for 256 entries, which one byte cannot hold.
		paletteSize = bytes[offset++] & 0xFF;
		if (paletteSize == 0) {
			paletteSize = 256;
		}

		// There is one palette per frame, and all frames share the single index array that
		// follows.
		palettes = new int[frameCount][paletteSize];
		for (int p = 0; p < frameCount; p++) {
			for (int c = 0; c < paletteSize; c++) {
				// Each colour is four bytes, lowest first, so bytes 00 00 FF FF give 0xFFFF0000.
				palettes[p][c] = (bytes[offset]       & 0xFF) |
						 ((bytes[offset + 1] & 0xFF) << 8)  |
						 ((bytes[offset + 2] & 0xFF) << 16) |
						 ((bytes[offset + 3] & 0xFF) << 24);
				offset += 4;
			}
		}

		width = (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
		height = (bytes[offset + 2] & 0xFF) | ((bytes[offset + 3] & 0xFF) << 8);
		offset += 4;
		int pixelCount = width * height;
		pixels = new byte[pixelCount];
		for (int i = 0; i < pixelCount; i++) {
			pixels[i] = bytes[offset];
			offset++;
		}
	}

	/** Build an ARGB image for the specified palette frame. */
	void buildFrame(int paletteIndex) {
		int count = width * height;
		int[] rgb = new int[count];
		for (int i = 0; i < count; i++) {
			// The byte is masked so it indexes 0 to 255; it must be below paletteSize.
			rgb[i] = palettes[paletteIndex][pixels[i] & 0xFF];
		}
		// processAlpha is true, so the top palette byte acts as per-pixel alpha.
		images[paletteIndex] = Image.createRGBImage(rgb, width, height, true);
		rgb = (int[]) null;
		System.gc();
	}

	/** Draw a subregion of the current frame with flip handling. */
	void drawFrameRegion(Graphics g, int srcX, int srcY, int w, int h, int flags, int dstX, int dstY, int anchor) {
		byte flip = 0;

		// Sprite transform values: 2 = TRANS_MIRROR, 1 = TRANS_MIRROR_ROT180
		if ((flags & 1) != 0) {
			flip |= 2;
		}

		if ((flags & 2) != 0) {
			flip |= 1;
		}

		g.drawRegion(images[currentFrame], srcX, srcY, w, h, flip, dstX, dstY, anchor);
	}

	/** Decode a sprite resource from the game's packed byte buffer. */
	void loadFromBytes(byte[] bytes, int offset) {
		loadData(bytes, offset, false);
	}

	/** Decode a sprite resource, optionally retaining raw frame data. */
	void loadData(byte[] bytes, int offset, boolean retain) {
		byte header;

		// The low 4 bits give the frame count (0 to 15) and bits 4 to 5 give the mode; 32 selects
		// palette decoding.
		header = bytes[offset];
		frameCount = (byte) (bytes[offset] & 15);
		mode = (byte) (bytes[offset] & 48);

		if (mode == 16) {
		}

		if (mode == 32) {
			parsePalette(bytes, offset + 1);
		}

		images = new Image[frameCount];
		if (mode == 0) {
			dataSize = (bytes[offset + 1] & 0xFF) | ((bytes[offset + 2] & 0xFF) << 8) | ((bytes[offset + 3] & 0xFF) << 16)
					| ((bytes[offset + 4] & 0xFF) << 24);
			frameSize = (bytes[offset + 5] & 0xFF) | ((bytes[offset + 6] & 0xFF) << 8);

			offset += 7;
			pixels = new byte[dataSize];
			for (int k = 0; k < dataSize; k++) {
				pixels[k] = (byte) (bytes[offset] & 0xFF);
				offset++;
			}

			// These are read big endian from inside the embedded data, unlike the little-endian
			// header fields.
			width = ((pixels[18] & 0xFF) << 8) | (pixels[19] & 0xFF);
			height = ((pixels[22] & 0xFF) << 8) | (pixels[23] & 0xFF);
			if (frameCount > 1) {

				// Frame blocks overwrite bytes from offset 33 of the shared buffer, so frame 0's
				// block is saved first; frames 1 and up follow in the source, frameSize bytes
				// each.
				frameData = new byte[frameCount][frameSize];

				for (int m = 0; m < frameSize; m++) {
					frameData[0][m] = pixels[33 + m];
				}

				for (int frame = 1; frame < frameCount; frame++) {
					for (int n = 0; n < frameSize; n++) {
						frameData[frame][n] = (byte) (bytes[offset] & 0xFF);
						offset++;
					}
				}
			} else if (retain) {

				frameData = new byte[1][frameSize];

				for (int j = 0; j < frameSize; j++) {
					frameData[0][j] = pixels[33 + j];
				}
			}
		}

		// Single-frame sprites build their image at once and drop the decode buffers, while
		// multi-frame sprites keep them so frames can be built later.
		if (frameCount == 1) {
			setFrame(0);
			release(retain);
		}
	}

	/** Select the current frame to draw. */
	void setFrame(int frameIndex) {
		// An out-of-range index is ignored, and drawing needs a successful setFrame first.
		if (frameIndex >= frameCount) {
			return;
		}

		// Each frame image is built once and then cached.
		if (images[frameIndex] == null) {
			createFrame(frameIndex);
		}

		currentFrame = frameIndex;
	}

	/** Create a frame image (palette or encoded data). */
	void createFrame(int frameIndex) {
		if (frameIndex >= frameCount) {
			return;
		}

		if (mode == 32) {
			if (images[frameIndex] == null) {
				buildFrame(frameIndex);
			}
		} else {
			if (frameCount > 1) {

				for (int k = 0; k < frameSize; k++) {
					// The shared buffer is patched with this frame's block before it is decoded.
					pixels[33 + k] = frameData[frameIndex][k];
				}
			}

			// This needs pixels, which release() clears.
			images[frameIndex] = Image.createImage(pixels, 0, dataSize);
		}
	}

	/** Draw the current frame at (x,y) with anchor. */
	void drawFrame(Graphics g, int x, int y, int anchor) {
		g.drawImage(images[currentFrame], x, y, anchor);
	}

	/** Draw a sub-region of the current frame, clipped to the image bounds. */
	void drawClipped(Graphics g, int srcX, int srcY, int w, int h, int flags, int dstX, int dstY, int anchor) {

		if (srcX >= width) {
			return;
		}

		if (srcY >= height) {
			return;
		}

		if (srcX + w <= 0) {
			return;
		}

		if (srcY + h <= 0) {
			return;
		}

		// A negative source offset shrinks the size: srcX -3 with w 10 becomes srcX 0 with w 7.
		if (srcX < 0) {

			w += srcX;

			srcX = 0;
		}

		if (srcY < 0) {

			h += srcY;

			srcY = 0;
		}

		// With width 32, srcX 28 and w 10, w becomes 4.
		if (srcX + w >= width) {
			w = width - srcX;
		}

		if (srcY + h >= height) {
			h = height - srcY;
		}

		if (mode == 32) {
			drawFrameRegion(g, srcX, srcY, w, h, flags, dstX, dstY, anchor);
			return;
		}

		// Outside palette mode, the whole image is drawn offset under a clip, which leaves the
		// caller's clip replaced.
		g.setClip(dstX, dstY, w, h);
		if ((flags & 1) == 0) {

			g.drawImage(images[currentFrame], dstX - srcX, dstY - srcY, anchor);
		}
	}

	/** Release loaded data and optionally clear palettes/frames. */
	void release(boolean keepFrames) {
		data = null;
		// keepFrames keeps the palettes and frame blocks but never the pixel buffer.
		if (!keepFrames) {
			palettes = (int[][]) null;
			frameData = (byte[][]) null;
		}
		pixels = null;
		System.gc();
	}
}
