/*
 * Reads numbered resources packed into several cache files, keeping one file open as a
 * forward-only stream. open records a name prefix and a table of id ranges; readEntry finds the
 * file whose range holds the id and, when that file changes, opens prefix plus index and reads the
 * size table at its start. Inside the current file it skips forward to the entry, or reopens the
 * file to go back, then reads the entry's bytes and records the new position. close drops the
 * tables and the stream so the next readEntry reloads them.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

class Storage {

    static String cachePrefix;
    static String currentName;
    /**
     * Range bounds: file i holds ids offsets[i] to offsets[i+1]-1. Example: {0,10,25} puts id 12
     * at local index 2 of file 1.
     */
    static int[] offsets;
    static int currentIndex;
    static int currentSize;
    static int[] entryOffsets;
    static int[] entrySizes;
    static int entryCount;
    static DataInputStream stream;
    /**
     * Byte position of stream inside the current file, so readEntry skips only the distance to the
     * wanted entry.
     */
    static int streamPos;

    static void open(String prefix, int count, int[] offsets) {
        Storage.cachePrefix = prefix;
        Storage.entryCount = count;
        Storage.offsets = offsets;
        currentIndex = -1;
    }

    static void close() {
        entryOffsets = null;
        entrySizes = null;
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
        System.gc();
        currentIndex = -1;
    }

    /**
     * skipBytes may skip fewer bytes or none at all; then one byte is read to make progress, and
     * end of stream becomes EOFException.
     */
    private static void skipFully(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            int s = in.skipBytes(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                s = 1;
            }
            n -= s;
        }
    }

    static byte[] readEntry(int id) {
        try {
            // find entry
            int cacheId = -1;
            for (int i = 0; i < offsets.length - 1; i++) {
                if (id >= offsets[i] && id < offsets[i + 1]) {
                    cacheId = i;
                    break;
                }
            }

            if (currentIndex != cacheId) {
                currentIndex = cacheId;

                // A file starts with currentSize four-byte sizes, so its first entry begins at
                // byte currentSize*4 and each later offset is a running sum; e.g. sizes {5,7} give
                // offsets {8,13}.
                currentSize = offsets[currentIndex + 1] - offsets[currentIndex];
                entryOffsets = new int[currentSize];
                entrySizes = new int[currentSize];
                // read entries
                currentName = cachePrefix + currentIndex;
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                stream = GameCanvas.openResource(currentName);
                streamPos = currentSize * 4;
                entryOffsets[0] = streamPos;
                for (int i = 0; i < currentSize; i++) {
                    entrySizes[i] = DataReader.readIntFromStream(stream);
                }
                for (int i = 1; i < currentSize; i++) {
                    entryOffsets[i] = entryOffsets[i - 1] + entrySizes[i - 1];
                }
            }

            int idx = id - offsets[currentIndex];
            // Going forward skips from the current position; a DataInputStream cannot rewind, so
            // going back reopens the file and skips from byte 0.
            if (entryOffsets[idx] > streamPos) {
                skipFully(stream, entryOffsets[idx] - streamPos);
            } else if (entryOffsets[idx] < streamPos) {
                // skip backwards
                stream.close();
                stream = GameCanvas.openResource(currentName);
                skipFully(stream, entryOffsets[idx]);
            }

            int entrySize = entrySizes[idx];
            byte[] tempData = new byte[entrySize];
            stream.readFully(tempData, 0, entrySize);
            // Recording the end of the read entry lets a following call for the next id read with
            // no skip at all.
            streamPos = entryOffsets[idx] + entrySize;
            return tempData;
        } catch (Exception e) {
            e.printStackTrace();
        
    }
            return null;
    }
}
