import java.io.IOException;
import java.io.InputStream;

/** Utility reader for little-endian value decoding from byte streams. */
class DataReader {
	/** Read a signed byte from a buffer. */
	static byte readSignedByte(byte[] buffer, int offset) {
		return buffer[offset];
	}

	/** Read an unsigned byte from a buffer. */
	static short readUnsignedByte(byte[] buffer, int offset) {
		return (short) (buffer[offset] & 255);
	}

	/** Read a signed 16-bit value (LSB first). */
	static short readShort(byte[] data, int off) {
		// The value wraps into a short: FF 7F gives 32767 and 00 80 gives -32768.
		return (short) ((data[off] & 255) + ((data[off + 1] & 255) << 8));
	}

	/** Read an unsigned 16-bit value (MSB first). */
	static int readUnsignedShortBE(byte[] data, int off) {
		// The bytes 12 34 give 0x1234.
		return ((data[off + 1] & 255) + ((data[off] & 255) << 8)) & 65535;
	}

	/** Read an unsigned 16-bit value (LSB first). */
	static int readUnsignedShort(byte[] data, int off) {
		// The result runs from 0 to 65535, so FF FF gives 65535, not -1.
		return (data[off] & 255) + ((data[off + 1] & 255) << 8);
	}

	/** Read a signed 32-bit value (LSB first). */
	static int readInt(byte[] data, int off) {
		return (data[off] & 255) | ((data[off + 1] & 255) << 8) | ((data[off + 2] & 255) << 16) | ((data[off + 3] & 255) << 24);
	}

	/** Read a 32-bit value from an InputStream (LSB first). */
	static int readIntFromStream(InputStream in) {
		try {
			// Java evaluates the reads left to right, so the first byte is the lowest; at end of
			// stream read() returns -1, which masks to 0xFF.
			return (in.read() & 255) + ((in.read() & 255) << 8) + ((in.read() & 255) << 16) + ((in.read() & 255) << 24);
		} catch (IOException e) {
			// A read error gives 0, the same as a stored zero.
			return 0;
		}
	}
}
