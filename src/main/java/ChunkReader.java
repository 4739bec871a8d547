import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class ChunkReader {
    private static String fileBase;
    private static String currentFile;
    private static int[] offsets;
    private static int currentChunk;
    private static int entryCount;
    private static int[] entryOffsets;
    private static int[] entrySizes;
    private static InputStream stream;
    private static int streamPos;

    static void init(String string, int[] offsets) {
        fileBase = string;
        ChunkReader.offsets = offsets;
        // -1 means no chunk is loaded, so the first read always opens a file.
        currentChunk = -1;
    }

    static void close() {
        entryOffsets = null;
        entrySizes = null;
        try {
            stream.close();
        } catch (Exception ignored) {
        }
        stream = null;
        currentChunk = -1;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                s = 1;
            }
            n -= s;
        }
    }

    static byte[] readEntry(int index) {
        try {
            int chunkNumber = -1;

            // Entry index belongs to chunk i when offsets[i] <= index < offsets[i+1]. With offsets
            // {0,10,25}, index 12 is chunk 1. An index outside every range throws, and the call
            // returns null.
            for (int i = 0; i < offsets.length - 1; i++) {
                if (index >= offsets[i] && index < offsets[i + 1]) {
                    chunkNumber = i;
                    break;
                }
            }

            if (currentChunk != chunkNumber) {
                currentChunk = chunkNumber;
                entryCount = offsets[chunkNumber + 1] - offsets[chunkNumber];
                entryOffsets = new int[entryCount];
                entrySizes = new int[entryCount];
                currentFile = fileBase + currentChunk;
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                stream = StreamOpener.open(currentFile);
                // Each chunk file starts with a table of 4-byte entry sizes, followed by the entry data
                streamPos = 4 * entryCount;
                entryOffsets[0] = streamPos;

                for (int i = 0; i < entryCount; i++) {
                    entrySizes[i] = IntReader.readInt(stream);
                }

                // Offsets are cumulative after the size table. With two entries of sizes {5,3},
                // the offsets are {8,13}.
                for (int i = 1; i < entryCount; i++) {
                    entryOffsets[i] = entryOffsets[i - 1] + entrySizes[i - 1];
                }
            }

            // From here, chunkNumber holds the entry's position within the chunk, e.g. 12 - 10 =
            // 2.
            chunkNumber = index - offsets[currentChunk];
            // The stream only moves forward, so reaching an earlier entry means reopening the file
            // and skipping from the start.
            if (entryOffsets[chunkNumber] > streamPos) {
                skipFully(stream, entryOffsets[chunkNumber] - streamPos);
            } else if (entryOffsets[chunkNumber] < streamPos) {
                stream.close();
                stream = StreamOpener.open(currentFile);
                skipFully(stream, entryOffsets[chunkNumber]);
            }

            byte[] data = new byte[entrySizes[chunkNumber]];
            stream.read(data, 0, entrySizes[chunkNumber]);
            streamPos = entryOffsets[chunkNumber] + entrySizes[chunkNumber];
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
