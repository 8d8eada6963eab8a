/*
 * Static helpers for a MIDP game: paged loading of packed resources and PNG images, CRC-32
 * patching of image chunks, MIDI playback, a saved byte record, a wrap-around back buffer for
 * scrolling tile layers, fixed-point trigonometry and square root, bit-level buffer I/O and key
 * mapping. initGame must run first: it reads the resource index that findEntry consults on every
 * load, builds the CRC table and sizes the back buffer from the screen-area size. setTables must
 * supply the lookup tables before any math helper runs. Tile layers are moved through setRegion,
 * which scrolls or redraws into the shared buffer, and shown with drawLayer. The loaded group
 * file, the image archive and the back buffer are shared static fields, so readLength and
 * getPalette, for example, read whatever arrays earlier loads left behind.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameUtil {

    // ===== Resource Loading =====
    private static MIDlet midlet;
    /**
     * Offsets table of the index resource read by setMidlet; findEntry uses its length as the
     * number of index entries to scan.
     */
    private static int[] currentOffsets;
    /**
     * Index resource bytes, read as 3-byte entries: a little-endian 16-bit first resource number
     * of a group, then a type byte.
     */
    private static byte[] currentIndex;
    /**
     * First resource number of the group whose file is held in offsets/data; -1 means none, so the
     * next non-image load always reads a file.
     */
    private static int currentGroup;

    /**
     * Arrays of the currently loaded group file, also used by readResourceFile as its output; each
     * offset is absolute, and its difference from offsets[0] indexes data.
     */
    private static int[] offsets;
    private static byte[] data;
    /**
     * Image archive arrays, read once by loadResource and kept across group changes unless
     * clearCache is called with a flag other than 2.
     */
    private static int[] imageOffsets;
    private static byte[] imageData;
    /**
     * Lookup table for crc32; null until initCrcTable runs.
     */
    private static int[] crcTable;

    /**
     * Current MIDI player; replaced by playMidi and set to null by stopMusic.
     */
    public static Player player = null;
    /**
     * playMidi starts a tune only while this is false, and setSoundEnabled(true) stops playback.
     */
    public static boolean soundOn = true;
    /**
     * When true, playMidi repeats the tune indefinitely, and setSoundEnabled pauses and restarts
     * the existing player instead of releasing it.
     */
    public static boolean loopMusic = false;
    /**
     * Optional listener attached to each new player and removed again in stopMusic.
     */
    public static PlayerListener playerListener = null;

    /**
     * Screen-area size in pixels; initBuffers sizes the back buffer from it and setRegion caps
     * region width and height to it.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Mutable image shared by all tile layers as a wrap-around cache of drawn tiles; backGraphics
     * draws into its single image.
     */
    private static ImageSet backBuffer = null;
    private static Graphics backGraphics = null;

    /**
     * Pixel size of backBuffer, used by scrollLayer as the wrap modulus.
     */
    private static int bufferWidth;
    private static int bufferHeight;

    // Lookup tables for trig and sqrt
    private static int[] sinTable = null;
    /**
     * Caller-supplied tables installed by setTables: sin reads indices 0..64, angle reads
     * atanTable at 0..64, and sqrt reads indices 0..255, so each must be at least that long.
     */
    private static int[] sqrtTable = null;
    private static int[] atanTable = null;

    public static Random random = null;

    // BitStream support
    public static int bitPosition;
    /**
     * Buffer and bit cursor shared by readBits and writeBits; bits are addressed most significant
     * first within each byte.
     */
    public static byte[] bitBuffer;

    // ======================= Resource Loading =======================

    public static void clearCache(int flag) {
        // Drops the group file arrays and resets currentGroup so the next non-image load rereads;
        // a flag of 2 keeps the image archive, any other value drops it too.
        offsets = null;
        data = null;
        currentGroup = -1;
        if (flag != 2) {
            imageOffsets = null;
            imageData = null;
        }
    }

    public static void setMidlet(MIDlet app) {
        midlet = app;
        // Reads the index resource and keeps its arrays as the lookup table; this must run before
        // any load, because findEntry reads currentOffsets and currentIndex.
        readResourceFile("/h");
        currentOffsets = offsets;
        currentIndex = data;
        // readResourceFile also left the index arrays in offsets/data, so -1 makes the first group
        // load replace them rather than treat them as a group file.
        currentGroup = -1;
    }

    public static void releaseCache() {
        // After this, and clearCache(-1) dropping the group and image arrays, setMidlet must run
        // again before any load.
        currentOffsets = null;
        currentIndex = null;
        clearCache(-1);
    }

    private static void loadResource(int index) {
        String path = "/";
        // findEntry packs the group's first resource number into the low 16 bits and its type byte
        // into bits 16–23; the path is "/" followed by that type character.
        int packed = findEntry(index);
        int group = packed & 0xFFFF;
        char tp = (char) ((packed >> 16) & 0xFF);

        path += tp;
        // The image archive is read once and kept; readResourceFile writes into offsets/data, so
        // the current group's arrays are saved around the call and restored, keeping a group file
        // and the image archive loaded together.
        if (tp == 'i') {
            if (imageOffsets == null) {
                int[] savedOffsets = offsets;
                byte[] savedData = data;
                readResourceFile(path);
                imageOffsets = offsets;
                imageData = data;
                offsets = savedOffsets;
                data = savedData;
            }
        } else if (currentGroup != group) {
            offsets = null;
            data = null;
            currentGroup = group;
            readResourceFile(path);
        }
    }

    private static boolean readResourceFile(String filePath) {
        // Layout: a little-endian int count, count + 1 little-endian int offsets, then data
        // spanning offsets[0] to the last offset. With count 2 and offsets 12, 40, 100 the data
        // array is 88 bytes and entry 1 starts at data[40 - 12]. The result is always true; a
        // swallowed IOException may leave offsets or data incomplete or null.
        DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(filePath));
        offsets = null;
        data = null;
        try {
            int size = (dis.readByte() & 0xFF) + ((dis.readByte() & 0xFF) << 8) +
                    ((dis.readByte() & 0xFF) << 16) + ((dis.readByte() & 0xFF) << 24);
            // The stored count excludes the closing offset, hence one extra entry.
            size++;

            offsets = new int[size];
            int i;
            for (i = 0; i < offsets.length; i++) {
                offsets[i] = (dis.readByte() & 0xFF) + ((dis.readByte() & 0xFF) << 8) +
                        ((dis.readByte() & 0xFF) << 16) + ((dis.readByte() & 0xFF) << 24);
            }

            data = new byte[offsets[i - 1] - offsets[0]];
            int read = 0;
            int total = 0;
            // read may return fewer bytes than asked, so it repeats until the buffer is full or
            // the stream ends.
            do {
                read = dis.read(data, total, data.length - total);
                total += read;
            } while (read != -1 && total < data.length);
            dis.close();
        } catch (IOException ex) {
        }
        dis = null;
        System.gc();
        return true;
    }

    /**
     * Scans index entries in order for the group whose first resource number is the largest not
     * above index, returning its type byte in bits 16–23 ORed with that first number. With starts
     * 0, 10, 25, index 12 passes 0 and 10, stops at 25, steps back to the entry starting at 10 and
     * returns its type with 10; index 10 matches exactly. If index exceeds every start, the loop
     * ends with type 0 and the last start.
     */
    private static int findEntry(int index) {
        byte tp = 0;
        int prev = 0;
        int entry = 0;
        int len = currentOffsets.length;

        for (int i = 0; i < len; i++) {
            int curr = (currentIndex[i * 3 + 0 + 0] & 255) + ((currentIndex[i * 3 + 0 + 1] & 255) << 8);
            if (index > curr) {
                prev = curr;
                entry++;
            } else if (index < curr) {
                entry--;
                tp = currentIndex[entry * 3 + 0 + 2];
                break;
            } else {
                entry = i;
                prev = curr;
                tp = currentIndex[entry * 3 + 0 + 2];
                break;
            }
        }
        return (tp & 255) << 16 | prev & 65535;
    }

    /**
     * Slots mirror loadImageParts: each present part is decoded with Image.createImage and absent
     * ones stay null. The resource number is stored so recolorImageSet can reload the raw bytes.
     */
    public static ImageSet loadImageSet(int index, int unused) {
        Object[] parts = loadImageParts(index);
        ImageSet set = new ImageSet(parts.length);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                byte[] buf = (byte[]) parts[i];
                setImage(set, i, Image.createImage(buf, 0, buf.length));
            }
        }
        set.index = index;
        return set;
    }

    public static DataReader loadFrame(int index) {
        // The reader gets a copy of the resource's bytes and remembers index for readLength.
        loadResource(index);
        return new DataReader(extractResource(index, offsets, data), index);
    }

    public static int readLength(DataReader reader) {
        // The size is recomputed from the reader's resource number, so the matching group file or
        // image archive must still be loaded.
        return getResourceSize(reader.index);
    }

    public static int readInt(DataReader reader) {
        // Little-endian, lowest byte first: bytes 01 02 00 00 give 513, and the position advances
        // by 4.
        return (reader.buffer[reader.position++] & 255) + ((reader.buffer[reader.position++] & 255) << 8) +
                ((reader.buffer[reader.position++] & 255) << 16) + ((reader.buffer[reader.position++] & 255) << 24);
    }

    public static byte[] readBytes(DataReader reader, int length) {
        // Reading past the buffer end makes System.arraycopy throw before the position moves.
        byte[] temp = new byte[length];
        System.arraycopy(reader.buffer, reader.position, temp, 0, temp.length);
        reader.position += length;
        return temp;
    }

    public static Object[] loadImageParts(int index) {
        loadResource(index);
        byte[] res = extractResource(index, imageOffsets, imageData);

        // Layout: a little-endian int total, then total + 2 little-endian ints (a slot bitmask,
        // then block offsets), then the blocks back to back.
        int pos = 0;
        int total = (res[pos++] & 255) + ((res[pos++] & 255) << 8) +
                ((res[pos++] & 255) << 16) + ((res[pos++] & 255) << 24);

        int[] blockOffsets = new int[2 + total];
        for (int i = 0; i < blockOffsets.length; i++) {
            blockOffsets[i] = res[pos++] & 255;
            blockOffsets[i] += (res[pos++] & 255) << 8;
            blockOffsets[i] += (res[pos++] & 255) << 16;
            blockOffsets[i] += (res[pos++] & 255) << 24;
        }

        int flags = blockOffsets[0];
        // More than one block gives four slots, otherwise one. Each block goes to the next slot
        // whose mask bit is set: mask 1010 in binary with two blocks fills slots 1 and 3, leaving
        // 0 and 2 null.
        Object[] parts = new Object[total > 1 ? 4 : 1];
        int slot = 0;
        for (int i = 0; i < total; i++) {
            // Block length is the difference of consecutive offsets; the blocks themselves are
            // read in order from pos.
            byte[] part = new byte[blockOffsets[i + 2] - blockOffsets[i + 1]];
            System.arraycopy(res, pos, part, 0, part.length);
            pos += part.length;
            while ((flags & 1) == 0) {
                slot++;
                flags >>= 1;
            }
            parts[slot++] = part;
            flags >>= 1;
        }
        return parts;
    }

    private static int getResourceSize(int index) {
        // base is the resource's position within its file (index minus the group's first number);
        // the image archive is used for type 'i'. The size is the next offset minus this one, but
        // a next offset of 0 is skipped: offsets 100, 0, 160 at base 0 give 60.
        int packed = findEntry(index);
        int base = index - (packed & 65535);
        char tp = (char) ((packed >> 16) & 255);
        int[] offs = (tp == 'i' ? imageOffsets : offsets);

        return (offs[base + 1] == 0 ? offs[base + 2] : offs[base + 1]) - offs[base];
    }

    private static byte[] extractResource(int index, int[] offs, byte[] source) {
        // offs and source must be the pair for the resource's type; offsets are absolute, so the
        // bytes start at offs[base] - offs[0].
        byte[] temp = new byte[getResourceSize(index)];
        int packed = findEntry(index);
        int base = index - (packed & 65535);
        System.arraycopy(source, offs[base] - offs[0], temp, 0, temp.length);
        return temp;
    }

    public static byte[] getPalette(int index) {
        // Reads the image archive directly, so an image load must already have brought it in; the
        // returned bytes are the data of the chunk that follows the header of the resource's first
        // block.
        int packed = findEntry(index);
        int base = index - (packed & 65535);
        int pos = imageOffsets[base] - imageOffsets[0];

        int total = (imageData[pos++] & 255) + ((imageData[pos++] & 255) << 8) +
                ((imageData[pos++] & 255) << 16) + ((imageData[pos++] & 255) << 24);

        // Skips the block table of total + 2 ints after the count already read, landing on the
        // first block.
        int off = 4 * (1 + total + 1);
        pos += off;
        // 33 bytes is a PNG's 8-byte signature plus its 25-byte IHDR chunk; the next chunk's
        // big-endian length is read here and its data copied from pos + 8.
        pos += 33;
        byte[] temp = new byte[((imageData[pos] & 255) << 24) + ((imageData[pos + 1] & 255) << 16) +
                ((imageData[pos + 2] & 255) << 8) + (imageData[pos + 3] & 255)];
        System.arraycopy(imageData, pos + 8, temp, 0, temp.length);
        return temp;
    }

    // ======================= CRC32 =======================

    public static void initCrcTable() {
        // Reflected CRC-32 table with polynomial 0xEDB88320, the checksum used by PNG chunks: each
        // entry is its byte value run through eight shift-and-xor rounds.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 8; j > 0; j--) {
                if ((crc & 1) == 1) {
                    crc = (crc >>> 1) ^ 0xEDB88320;
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[i] = crc;
        }
    }

    public static int crc32(byte[] buf, int offset, int len) {
        // Requires initCrcTable; starts from all ones and inverts at the end, so a len of 0
        // returns 0.
        int crcVal = 0xFFFFFFFF;
        while (len-- != 0) {
            int index = (crcVal ^ buf[offset++]) & 255;
            crcVal = crcTable[index] ^ (crcVal >>> 8);
        }
        return crcVal ^ 0xFFFFFFFF;
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static boolean toggleSound() {
        // Returns the new flag value.
        return setSoundEnabled(!soundOn);
    }

    public static synchronized boolean setSoundEnabled(boolean isOn) {
        // True stops playback, releasing a one-shot tune through stopMusic but only pausing a
        // looping player; false restarts an existing looping player with unlimited repeats.
        // Exceptions are swallowed and the current flag is returned.
        try {
            if (isOn) {
                soundOn = true;
                if (!loopMusic) {
                    stopMusic();
                } else if (player != null) {
                    player.stop();
                }
            } else {
                soundOn = false;
                if (loopMusic) {
                    player.prefetch();
                    player.setLoopCount(-1);
                    player.start();
                }
            }
        } catch (Exception e) {
        }
        return soundOn;
    }

    public static synchronized void playMidi(MIDlet app, String resource) {
        try {
            // Per the MMAPI Player states, 0 is CLOSED and 300 is PREFETCHED, so a started tune
            // (400) is never interrupted.
            if (!soundOn && (player == null || player.getState() == 0 || player.getState() == 300)) {
                stopMusic();
                // The old player is released first; the listener is attached before start so it
                // receives events from the start on.
                player = Manager.createPlayer(app.getClass().getResourceAsStream(resource), "audio/midi");
                if (playerListener != null) {
                    player.addPlayerListener(playerListener);
                }
                player.prefetch();
                // A loop count of -1 repeats indefinitely and 1 plays once.
                if (loopMusic) {
                    player.setLoopCount(-1);
                } else {
                    player.setLoopCount(1);
                }
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public static synchronized void stopMusic() {
        // Each release step has its own try, so a failure in one does not skip the rest; clearing
        // the reference lets playMidi create a new player.
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
            try {
                player.close();
            } catch (Exception e) {
            }
            try {
                if (playerListener != null) {
                    player.removePlayerListener(playerListener);
                }
            } catch (Exception e) {
            }
            player = null;
        }
    }

    // ======================= Game Initialization =======================

    public static int offsetX = 0, offsetY = 0;

    public static void initGame(MIDlet app, int width, int height, int bufWidth, int bufHeight, int palSize) {
        // Order matters: the index must load before any resource access, patchImageData needs the
        // CRC table, and mapWidth/mapHeight must be set before initBuffers sizes the back buffer
        // from them. bufWidth and bufHeight reach initBuffers as tile width and height.
        setMidlet(app);
        random = new Random();
        initCrcTable();
        mapWidth = width;
        mapHeight = height;
        initBuffers(palSize, bufWidth, bufHeight);
    }

    public static void release() {
        // After this, initGame must run again before further loads or layer drawing.
        stopMusic();
        random = null;
        bitBuffer = null;
        crcTable = null;
        releaseBuffers();
        releaseCache();
    }

    // ======================= RecordStore =======================

    public static void loadRecord(byte[] recordData) {
        // Reads record 1 into recordData. An empty store is seeded with recordData first, so a
        // first run reads back the caller's defaults. Only recordData.length bytes are copied; a
        // shorter stored record makes arraycopy throw, and that or any other failure is swallowed
        // with recordData untouched.
        try {
            RecordStore store = RecordStore.openRecordStore("savOSR", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(recordData, 0, recordData.length);
            }
            byte[] temp = store.getRecord(1);
            store.closeRecordStore();
            System.arraycopy(temp, 0, recordData, 0, recordData.length);
            store = null;
            temp = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public static void saveRecord(byte[] recordData) {
        // Adds record 1 when the store is empty and overwrites it otherwise; errors are swallowed.
        try {
            RecordStore store = RecordStore.openRecordStore("savOSR", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(recordData, 0, recordData.length);
            } else {
                store.setRecord(1, recordData, 0, recordData.length);
            }
            store.closeRecordStore();
            store = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public static int frameCounter = 0;

    // ======================= Tilemap Layer =======================

    public static void initBuffers(int mapId, int tileW, int tileH) {
        // Sized once per buffer: the screen area in tiles, rounded up, plus two spare tiles per
        // axis. With mapWidth 176 and 16-px tiles that is 11 + 2 + 0 = 13 tiles, 208 px; 180 gives
        // 14 tiles, 224 px.
        if (backBuffer == null) {
            bufferWidth = ((mapWidth / tileW + 2 + ((mapWidth % tileW > 0) ? 1 : 0)) * tileW);
            bufferHeight = ((mapHeight / tileH + 2 + ((mapHeight % tileH > 0) ? 1 : 0)) * tileH);
            backBuffer = createImageSet(bufferWidth, bufferHeight);
            backGraphics = backBuffer.images[0].getGraphics();
        }
    }

    public static void releaseBuffers() {
        releaseImageSet(backBuffer);
        backBuffer = null;
    }

    public static void resetLayer(TileLayer layer) {
        // The layer must be set up again before any other layer call.
        layer.cells = null;
        layer.dims = null;
        layer.images = null;
    }

    public static void setTile(TileLayer layer, int tileIndex, int row, int col, int flags, boolean immediate) {
        // tileIndex is the column and dims[0] the row stride; the cell keeps flags in its high
        // byte and the low byte of col as the tile number.
        int pos = row * layer.dims[0] + tileIndex;
        layer.cells[pos] = (short) ((flags & 255) << 8 | col & 255);
        // Without immediate, or for tile number 0, only the cell changes; the back buffer keeps
        // its old pixels until that cell is drawn again.
        if (!immediate || col == 0) {
            return;
        }

        int bufW = backBuffer.images[0].getWidth();
        int bufH = backBuffer.images[0].getHeight();
        int tileW = layer.dims[2];
        int tileH = layer.dims[3];

        int tx = tileIndex * tileW;
        int ty = row * tileH;

        // Positions the tile in the wrapped buffer relative to the tile-aligned view origin: with
        // 16-px tiles, bufW 208, bufX 40, view x 35 and column 4, tx is 64 and the result is (40 +
        // 64 - 32 + 208) % 208 = 72, which drawTile snaps to 64.
        int bufX = (layer.bufX + (tx - layer.dims[4] / tileW * tileW + bufW)) % bufW;
        int bufY = (layer.bufY + (ty - layer.dims[5] / tileH * tileH) + bufH) % bufH;

        drawTile(layer, bufX, bufY, col & 255, (col & 65280) >> 8);
    }

    public static void setRegion(TileLayer layer, int x, int y, int w, int h) {
        // Width and height are capped at the screen-area size.
        if (w > mapWidth) w = mapWidth;
        if (h > mapHeight) h = mapHeight;

        // Lưu vị trí cũ để tính độ dịch chuyển
        if (layer.dims[10] != 0x7FFFFFFF) {
            // A dims[10] of 0x7FFFFFFF is left alone, so the next update sees a move far larger
            // than a tile and redraws the whole region.
            layer.dims[10] = layer.dims[4];
            layer.dims[11] = layer.dims[5];
        }

        // Cập nhật toạ độ và kích thước vùng
        layer.dims[4] = x;
        layer.dims[5] = y;
        layer.dims[6] = w;
        layer.dims[7] = h;

        // Cập nhật layer (redraw hoặc scroll tuỳ trường hợp)
        updateLayer(layer);
    }

    public static void drawLayer(TileLayer layer, Graphics g, int x, int y) {
        // Nothing is drawn while the region lies wholly outside the layer extent dims[8] by
        // dims[9].
        if (layer.dims[4] + layer.dims[6] <= 0 || layer.dims[4] >= layer.dims[8] ||
                layer.dims[5] + layer.dims[7] <= 0 || layer.dims[5] >= layer.dims[9]) {
            return;
        }

        // A region starting left of or above the layer is drawn shifted right or down by that
        // overhang, matching the clamping in updateLayer.
        if (layer.dims[4] < 0) {
            x -= layer.dims[4];
        }
        if (layer.dims[5] < 0) {
            y -= layer.dims[5];
        }

        // The region is held in the wrapped buffer as up to four pieces: the main one from (bufX,
        // bufY), the part below it wrapped to row 0, the part to its right wrapped to column 0,
        // and the corner from (0, 0). With regionW 58 and wrapW 42, 58 columns come from bufX and
        // 42 from column 0.
        if (layer.regionW > 0) {
            if (layer.regionH > 0) {
                g.drawRegion(backBuffer.images[0], layer.bufX, layer.bufY, layer.regionW, layer.regionH, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            if (layer.wrapH > 0) {
                g.drawRegion(backBuffer.images[0], layer.bufX, 0, layer.regionW, layer.wrapH, 0, x, y + layer.regionH, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (layer.wrapW > 0) {
            if (layer.wrapH > 0) {
                g.drawRegion(backBuffer.images[0], 0, 0, layer.wrapW, layer.wrapH, 0, x + layer.regionW, y + layer.regionH, Graphics.TOP | Graphics.LEFT);
            }

            if (layer.regionH > 0) {
                g.drawRegion(backBuffer.images[0], 0, layer.bufY, layer.wrapW, layer.regionH, 0, x + layer.regionW, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void updateLayer(TileLayer layer) {
        // dims holds the row stride in [0], tile size in [2]/[3], region origin in [4]/[5], region
        // size in [6]/[7], layer extent in [8]/[9] and the previous origin in [10]/[11].
        int tileW = layer.dims[2];
        int tileH = layer.dims[3];
        int x = layer.dims[4];
        int y = layer.dims[5];
        int w = layer.dims[6];
        int h = layer.dims[7];

        if (x >= layer.dims[8] || y >= layer.dims[9] || x + w <= 0 || y + h <= 0) return;

        int dx = x - layer.dims[10];
        int dy = y - layer.dims[11];
        if (dx == 0 && dy == 0) return;

        // Bits record the clamped sides, 1 left, 8 top, 2 right and 4 bottom, so scrollLayer draws
        // no new column or row past them.
        int edge = 0;
        if (x < 0) {
            w += x;
            x = 0;
            edge |= 1;
        }
        if (y < 0) {
            h += y;
            y = 0;
            edge |= 8;
        }
        if (x + w >= layer.dims[8]) {
            w = layer.dims[8] - x;
            edge |= 2;
        }
        if (y + h >= layer.dims[9]) {
            h = layer.dims[9] - y;
            edge |= 4;
        }

        // Moves of at most one tile per axis scroll incrementally and larger ones redraw
        // everything: with 16-px tiles, dx 5 and dy -16 scroll, while dx 20 redraws.
        if (Math.abs(dx) <= tileW && Math.abs(dy) <= tileH) {
            scrollLayer(layer, dx, dy, x, y, w, h, edge);
        } else {
            redrawArea(layer, x, y, w, h);
        }
        // The clamped origin is stored, so the next move is measured from it rather than from the
        // unclamped dims[4]/dims[5].
        layer.dims[10] = x;
        layer.dims[11] = y;
    }

    /**
     * With rx 35, rw 100 and 16-px tiles this draws columns 2 through 8 and records alignedLeft 32
     * and alignedRight 144, the pixel span actually drawn, which scrollLayer later compares
     * against.
     */
    private static void redrawArea(TileLayer layer, int rx, int ry, int rw, int rh) {
        int tileW = layer.dims[2];
        int tileH = layer.dims[3];
        int colStart = rx / tileW;
        int colEnd = (rx + rw - 1) / tileW;
        int rowStart = ry / tileH;
        int rowEnd = (ry + rh - 1) / tileH;

        int rowOffset = rowStart * layer.dims[0];
        // The origin is worldX/worldY rounded up to a tile multiple, matching the grid drawTile
        // snaps to; the sub-tile part of rx/ry is added afterwards so bufX/bufY point at the
        // region's first visible pixel.
        layer.bufX = (layer.worldX + tileW - 1) / tileW * tileW;
        layer.bufY = (layer.worldY + tileH - 1) / tileH * tileH;

        int py = layer.bufY;
        for (int row = rowStart; row <= rowEnd; row++) {
            int px = layer.bufX;
            for (int col = colStart; col <= colEnd; col++) {
                short tile = layer.cells[rowOffset + col];
                drawTile(layer, px, py, tile & 255, (tile & 65280) >> 8);
                px += tileW;
            }
            rowOffset += layer.dims[0];
            py += tileH;
        }

        layer.bufX += rx % tileW;
        layer.bufY += ry % tileH;
        layer.regionW = rw;
        layer.regionH = rh;
        // After a full redraw the region is one contiguous piece, so nothing wraps.
        layer.wrapW = 0;
        layer.wrapH = 0;
        layer.alignedLeft = rx / tileW * tileW;
        layer.alignedTop = ry / tileH * tileH;
        layer.alignedRight = (rx + rw + ((rx + rw) % tileW > 0 ? tileW : 0)) / tileW * tileW;
        layer.alignedBottom = (ry + rh + ((ry + rh) % tileH > 0 ? tileH : 0)) / tileH * tileH;
    }

    private static void scrollLayer(TileLayer layer, int dx, int dy, int rx, int ry, int rw, int rh, int edge) {
        int tileW = layer.dims[2];
        int tileH = layer.dims[3];
        // The origin moves with the view and wraps inside the buffer; afterwards at most one new
        // column and one new row are drawn, and only where the region has passed the span already
        // drawn.
        layer.bufX = (layer.bufX + dx + bufferWidth) % bufferWidth;
        layer.bufY = (layer.bufY + dy + bufferHeight) % bufferHeight;

        int drawH = 0, drawV = 0, startRow = 0, startCol = 0, copyX = 0, copyY = 0;
        boolean redrawNewV = false;
        boolean redrawNewH = false;

        // Xác định cột mới (scroll ngang)
        if (dx > 0) {
            // Moving right, a new column is needed once rx reaches alignedRight - rw and the right
            // side is not clamped; it is the column at rx + rw, drawn rw pixels past bufX with
            // wrap.
            if (rx < layer.alignedRight - rw || (edge & 2) != 0) {
                redrawNewH = false;
            } else {
                redrawNewH = true;
            }
            startCol = (rx + rw) / tileW;
            copyX = (layer.bufX + rw + bufferWidth) % bufferWidth;
        } else if (dx < 0) {
            // Moving left, the column under rx is needed once rx drops below alignedLeft and the
            // left side is not clamped.
            if (rx >= layer.alignedLeft || (edge & 1) != 0) {
                redrawNewH = false;
            } else {
                redrawNewH = true;
            }
            startCol = rx / tileW;
            copyX = layer.bufX;
        }

        // Vẽ lại cột mới bên trái/phải
        if (dx != 0) {
            // Splits the width at the buffer's right edge: with bufferWidth 208, bufX 150 and rw
            // 100, regionW is 58 and wrapW 42.
            drawH = bufferWidth - layer.bufX;
            if (drawH >= rw) {
                drawH = rw;
                layer.wrapW = 0;
            } else {
                layer.wrapW = rw - drawH;
            }
            layer.regionW = drawH;

            if (redrawNewH) {
                startRow = ry / tileH;
                int endRow = (ry + rh - 1) / tileH;
                copyY = layer.bufY;
                int tileIndex = startRow * layer.dims[0];
                for (int row = startRow; row <= endRow; row++) {
                    short tile = layer.cells[tileIndex + startCol];
                    drawTile(layer, copyX, copyY, tile & 255, (tile & 65280) >> 8);
                    tileIndex += layer.dims[0];
                    // Each row steps one tile down and wraps at the buffer bottom.
                    copyY = (copyY + tileH + bufferHeight) % bufferHeight;
                }
                redrawNewV = true;
            }
        }

        // Xác định hàng mới (scroll dọc)
        if (dy > 0) {
            // redrawNewH is reused for the row decision. Moving down with tileH 16, rh 100 and
            // alignedBottom 128, ry 20 needs nothing, since the region ends at 120, while ry 30
            // draws row (30 + 100) / 16 = 8.
            if (ry < layer.alignedBottom - rh || (edge & 4) != 0) {
                redrawNewH = false;
            } else {
                redrawNewH = true;
            }
            startRow = (ry + rh) / tileH;
            copyY = (layer.bufY + rh + bufferHeight) % bufferHeight;
        } else if (dy < 0) {
            if (ry >= layer.alignedTop || (edge & 8) != 0) {
                redrawNewH = false;
            } else {
                redrawNewH = true;
            }
            startRow = ry / tileH;
            copyY = layer.bufY;
        }

        // Vẽ lại hàng mới bên trên/dưới
        if (dy != 0) {
            // Splits the height at the buffer bottom, as for the width.
            drawV = bufferHeight - layer.bufY;
            if (drawV >= rh) {
                drawV = rh;
                layer.wrapH = 0;
            } else {
                layer.wrapH = rh - drawV;
            }
            layer.regionH = drawV;

            if (redrawNewH) {
                int startRowTile = rx / tileW;
                int endRowTile = (rx + rw - 1) / tileW;
                copyX = layer.bufX;
                int tileIndex = startRow * layer.dims[0];
                for (int col = startRowTile; col <= endRowTile; col++) {
                    short tile = layer.cells[tileIndex + col];
                    drawTile(layer, copyX, copyY, tile & 255, (tile & 65280) >> 8);
                    copyX = (copyX + tileW + bufferWidth) % bufferWidth;
                }
                redrawNewV = true;
            }
        }

        // Nếu có scroll mới, cập nhật lại vùng đã vẽ
        if (redrawNewV) {
            // After new tiles are drawn, the drawn span is recomputed from the current region,
            // rounded out to whole tiles.
            layer.alignedLeft = rx / tileW * tileW;
            layer.alignedTop = ry / tileH * tileH;
            layer.alignedRight = (rx + rw + ((rx + rw) % tileW > 0 ? tileW : 0)) / tileW * tileW;
            layer.alignedBottom = (ry + rh + ((ry + rh) % tileH > 0 ? tileH : 0)) / tileH * tileH;
        }
    }

    private static void drawTile(TileLayer layer, int x, int y, int tileId, int flip) {
        // Tile number 0 is empty; other numbers are 1-based indices into the tile sheet, laid out
        // row by row.
        if (tileId - 1 < 0) return;

        // tileId bắt đầu từ 1
        tileId--;

        int tileW = layer.dims[2];
        int tileH = layer.dims[3];

        // Căn toạ độ đích theo lưới tile
        int px = x / tileW * tileW;
        // Destinations are snapped to the tile grid, so callers may pass positions that include a
        // sub-tile offset.
        int py = y / tileH * tileH;

        // Tile set: images[0] có nhiều tile liên tiếp
        int imgW = layer.images.images[0].getWidth();
        int tilesPerRow = imgW / tileW;

        // A 64-px sheet with 16-px tiles has 4 per row, so tile number 7 (index 6) comes from
        // column 2, row 1: srcX 32, srcY tileH.
        int srcY = (tileId / tilesPerRow) * tileH;
        int srcX = (tileId % tilesPerRow) * tileW;

        // The low two bits of flip become drawRegion's transform; anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        backGraphics.drawRegion(layer.images.images[0], srcX, srcY, tileW, tileH, flip & 3, px, py, 20);
    }

    // ======================= ImageSet =======================

    public static void setImage(ImageSet set, int slot, Image img) {
        set.images[slot] = img;
    }

    public static void releaseImageSet(ImageSet set) {
        // A null set, or one already released, is ignored; clearing every slot drops the set's
        // references to its images.
        if (set != null && set.images != null) {
            for (int i = 0; i < set.images.length; i++) {
                set.images[i] = null;
            }
            set.images = null;
        }
    }

    public static ImageSet createImageSet(int width, int height) {
        ImageSet set = new ImageSet(1);
        // Image.createImage(width, height) returns a mutable image, which getGraphics in
        // initBuffers requires.
        setImage(set, 0, Image.createImage(width, height));
        return set;
    }

    public static ImageSet recolorImageSet(ImageSet set, byte[] patch, int shrinkLevel) {
        try {
            // Slot positions match loadImageSet, so set must come from it, with index naming the
            // image resource. Any exception returns the original set unchanged.
            ImageSet newSet = new ImageSet(set.images.length);
            Object[] parts = loadImageParts(set.index);

            for (int i = 0; i < set.images.length; i++) {
                byte[] part = (byte[]) parts[i];
                if (part != null) {
                    byte[] patched = patchImageData(part, patch, shrinkLevel);
                    setImage(newSet, i, Image.createImage(patched, 0, patched.length));
                }
            }
            return newSet;
        } catch (Exception e) {
            return set;
        }
    }

    public static byte[] patchImageData(byte[] imgData, byte[] patchData, int shrinkLevel) {
        byte[] shrink = null;
        byte[] patched = null;

        // originalSize is the big-endian length of the chunk starting at byte 33; patchData, of at
        // least that many bytes, replaces its data at byte 41, and the chunk's CRC is recomputed
        // below.
        int originalSize = ((imgData[33] & 0xFF) << 24) + ((imgData[34] & 0xFF) << 16)
                + ((imgData[35] & 0xFF) << 8) + (imgData[36] & 0xFF);

        if (shrinkLevel == -1) {
            patched = new byte[imgData.length];
            System.arraycopy(imgData, 0, patched, 0, imgData.length);
            System.arraycopy(patchData, 0, patched, 41, originalSize);
        } else {
            // A new chunk is built and inserted at byte 93: a 4-byte length, 4 type bytes,
            // shrinkLevel bytes of 0xFF, one 0 byte and a 4-byte CRC. For shrinkLevel 3 it is 16
            // bytes with length field 4.
            int tRNSLen = shrinkLevel + 9;
            shrink = new byte[tRNSLen + 4];

            // Only the lowest length byte is set; the other three stay 0.
            shrink[3] = (byte) (tRNSLen - 8);
            shrink[4] = 116;
            shrink[5] = 82;
            shrink[6] = 78;
            shrink[7] = 83;

            int index;
            for (index = 8; index < 8 + shrinkLevel; index++) {
                shrink[index] = -1; // alpha
            }
            shrink[index++] = 0;

            patched = new byte[imgData.length + shrink.length];
            System.arraycopy(imgData, 0, patched, 0, 93);
            System.arraycopy(shrink, 0, patched, 93, shrink.length);
            System.arraycopy(imgData, 93, patched, 93 + shrink.length, imgData.length - 93);
            System.arraycopy(patchData, 0, patched, 41, originalSize);

            // The CRC covers the type and data (from byte 4, shrink[3] + 4 bytes) and is stored
            // big-endian in the inserted chunk's last four bytes.
            int crc32 = crc32(shrink, 4, shrink[3] + 4);
            patched[93 + shrink.length - 4] = (byte) ((crc32 & -16777216) >> 24);
            patched[93 + shrink.length - 3] = (byte) ((crc32 & 16711680) >> 16);
            patched[93 + shrink.length - 2] = (byte) ((crc32 & 65280) >> 8);
            patched[93 + shrink.length - 1] = (byte) (crc32 & 255);
        }

        // The patched chunk's CRC spans its type and data, bytes 37 to 40 + originalSize, and is
        // written right after the data at 41 + originalSize.
        int crc32 = crc32(patched, 33 + 4, originalSize + 4);
        patched[33 + 8 + originalSize] = (byte) ((crc32 & -16777216) >> 24);
        patched[33 + 8 + originalSize + 1] = (byte) ((crc32 & 16711680) >> 16);
        patched[33 + 8 + originalSize + 2] = (byte) ((crc32 & 65280) >> 8);
        patched[33 + 8 + originalSize + 3] = (byte) (crc32 & 255);

        return patched;
    }

    public static void putColor(byte[] index, int slot, int value) {
        // Stores 0xRRGGBB most significant first: 0x12AB34 at slot 2 fills bytes 6, 7 and 8 with
        // 0x12, 0xAB, 0x34.
        int pos = slot * 3;
        index[pos] = (byte) ((value & 16711680) >> 16);
        index[pos + 1] = (byte) ((value & 65280) >> 8);
        index[pos + 2] = (byte) (value & 255);
    }

    // ======================= Math Utilities =======================

    public static int sin(int value) {
        // A turn is 256 units. Negative inputs use their absolute value, values above 128 fold to
        // 256 - value, and values above 64 read the table mirrored with the sign flipped: 200
        // reads sinTable[56], while 100 returns -sinTable[28].
        value = Math.abs(value) & 255;
        if (value > 128) {
            value = 256 - value;
        }
        if (value > 64) {
            return -sinTable[128 - value];
        } else {
            return sinTable[value];
        }
    }

    public static int cos(int value) {
        // Shifted by a quarter turn of 64 units.
        return sin(64 - (value & 255));
    }

    public static int mulSin(long a, int b) {
        // Computed in long and shifted right 16 bits, so a table entry of 65536 returns a
        // unchanged.
        return (int) (a * (long) sin(b) >> 16);
    }

    public static int mulCos(long a, int b) {
        return (int) (a * (long) sin(64 - (b & 255)) >> 16);
    }

    /**
     * Rotates (dx, dy) into the quadrant where dx > 0 and dy >= 0, adding 23040 per quarter turn,
     * then adds the arctangent of smaller over larger from atanTable, mirrored about 23040 when dy
     * > dx. Dividing by 360 gives 256 units per turn; (0, 0) returns 0.
     */
    public static int angle(int dx, int dy) {
        int angle = 0;
        if (dx > 0 && dy >= 0) {
            angle = 0;
        } else if (dx <= 0 && dy > 0) {
            int tmp = -dx;
            dx = dy;
            dy = tmp;
            angle = 23040;
        } else if (dx < 0 && dy <= 0) {
            dx = -dx;
            dy = -dy;
            angle = 46080;
        } else if (dx >= 0 && dy < 0) {
            int t = dx;
            dx = -dy;
            dy = t;
            angle = 69120;
        } else {
            return 0;
        }

        int res = 0;
        if (dx >= dy) {
            // The 16.16 ratio lies in 0..65536, so shifting by 10 gives an index of 0..64; dx = dy
            // = 10 gives 65536 and index 64.
            int i = (divFixed(dy, dx)) >> 10;
            res = angle + atanTable[i];
        } else {
            int i = (divFixed(dx, dy)) >> 10;
            res = angle + (23040 - atanTable[i]);
        }
        return res / 360;
    }

    /**
     * Returns num / denom in 16.16 fixed point, signed from both operands: divFixed(1, 4) is 16384
     * and divFixed(-3, 2) is -98304. A zero denominator returns plus or minus Integer.MAX_VALUE.
     */
    public static final int divFixed(int num, int denom) {
        int sign = 1;
        if (num < 0) {
            num = -num;
            sign = -1;
        }
        if (denom < 0) {
            denom = -denom;
            sign = -sign;
        }
        if (denom == 0) {
            return sign >= 0 ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
        }
        int res = (int) (((long) num << 16) / (long) denom);
        return sign >= 0 ? res : -res;
    }

    /**
     * Integer square root: the input is shifted into sqrtTable's index range and the table value
     * rescaled as an estimate, refined by one Newton step from 65536 up and two from 16777216 up,
     * then moved by at most one in sqrtStep.
     */
    public static int sqrt(int a) {
        if (a < 0) {
            // Only Integer.MIN_VALUE stays negative after negation, and it reaches the -1 return.
            a = -a;
        }

        // Nếu số nhỏ (<65536) thì xử lý nhanh
        if (a < 65536) {
            if (a >= 256) {
                int sqrtVal;
                if (a >= 4096) {
                    if (a >= 16384) {
                        sqrtVal = sqrtTable[a >> 8] + 1;
                    } else {
                        sqrtVal = (sqrtTable[a >> 6] >> 1) + 1;
                    }
                } else {
                    if (a >= 1024) {
                        sqrtVal = (sqrtTable[a >> 4] >> 2) + 1;
                    } else {
                        sqrtVal = (sqrtTable[a >> 2] >> 3) + 1;
                    }
                }
                return sqrtStep(a, sqrtVal);
            } else {
                if (a >= 0) {
                    return sqrtStep(a, sqrtTable[a] >> 4);
                } else {
                    return -1;
                }
            }
        } else {
            // a >= 65536 → lấy ước tính thô
            int sqrtVal;
            if (a < 16777216) {
                if (a >= 1048576) {
                    if (a >= 4194304) {
                        sqrtVal = sqrtTable[a >> 16] << 4;
                    } else {
                        sqrtVal = sqrtTable[a >> 14] << 3;
                    }
                } else {
                    if (a >= 262144) {
                        sqrtVal = sqrtTable[a >> 12] << 2;
                    } else {
                        sqrtVal = sqrtTable[a >> 10] << 1;
                    }
                }

                // Cải thiện 1 vòng (Newton's step)
                sqrtVal = (sqrtVal + 1 + a / sqrtVal) >> 1;

                return sqrtStep(a, sqrtVal);
            } else {
                if (a >= 268435456) {
                    if (a >= 1073741824) {
                        sqrtVal = sqrtTable[a >> 24] << 8;
                    } else {
                        sqrtVal = sqrtTable[a >> 22] << 7;
                    }
                } else {
                    if (a >= 67108864) {
                        sqrtVal = sqrtTable[a >> 20] << 6;
                    } else {
                        sqrtVal = sqrtTable[a >> 18] << 5;
                    }
                }
                // The estimate here is scaled up the most, so two Newton steps are taken.
                sqrtVal = ((sqrtVal + 1) + (a / sqrtVal)) >> 1;
                sqrtVal = (sqrtVal + 1 + a / sqrtVal) >> 1;
                return sqrtStep(a, sqrtVal);
            }
        }
    }

    /**
     * Compares a's distances from the squares of estimate - 1, estimate and estimate + 1 and moves
     * one step toward the nearer neighbour. For a = 60 and estimate 7 the distances are 24, 11 and
     * 4, so 8 is returned; for a = 50 they are 14, 1 and 14, so 7 stays.
     */
    private static int sqrtStep(int a, int sqrtVal) {
        int sq1 = sqrtVal * sqrtVal;
        int sq2 = sq1 - a; if (sq2 < 0) sq2 = -sq2;

        int sq3 = sqrtVal << 1;
        sq1 = (a - sq1 + sq3 - 1); if (sq1 < 0) sq1 = -sq1;
        int sq4 = (sqrtVal * sqrtVal + sq3 + 1 - a);

        if (sq2 > sq1) {
            if (sq1 > sq4) {
                sqrtVal++;
            } else {
                sqrtVal--;
            }
        } else if (sq2 > sq4) {
            sqrtVal++;
        }
        return sqrtVal;
    }

    public static void setTables(int[] sinTab, int[] atanTab, int[] sqrtTab) {
        // Must run before sin, cos, mulSin, mulCos, angle or sqrt; the arrays are held by
        // reference.
        sinTable = sinTab;
        atanTable = atanTab;
        sqrtTable = sqrtTab;
    }

    // ======================= BitStream =======================

    public static void setBitBuffer(byte[] buf) {
        bitBuffer = buf;
        // readBits and writeBits then work on this array in place from its first bit.
        bitPosition = 0;
    }

    public static void setBitPosition(int pos) {
        bitPosition = pos;
    }

    public static int readBits(int numBits) {
        int value = 0;
        for (int i = 1; i <= numBits; i++) {
            // Bits are read most significant first, taking bit 7 - bitPosition % 8 of each byte:
            // from byte 0xB4 (1011 0100) at position 0, readBits(3) returns binary 101 = 5 and
            // leaves the position at 3.
            value += ((bitBuffer[bitPosition >> 3] >> (7 - (bitPosition - ((bitPosition >> 3) << 3))) & 1) << (numBits - i));
            bitPosition++;
        }
        return value;
    }

    public static void writeBits(int value, int numBits) {
        int byteIndex = 0;
        byte mask = 0;
        // Writes the low numBits bits of value most significant first, setting or clearing only
        // the target bits; writeBits(5, 3) at position 0 sets the top three bits of byte 0 to 101.
        for (int i = 1; i <= numBits; i++) {
            byteIndex = bitPosition >> 3;
            mask = (byte) (1 << 7 - (bitPosition - (byteIndex << 3)));
            if ((value & (1 << numBits - i)) != 0) {
                bitBuffer[byteIndex] = (byte) (bitBuffer[byteIndex] | mask);
            } else {
                bitBuffer[byteIndex] = (byte) (bitBuffer[byteIndex] & (mask ^ 255));
            }
            bitPosition++;
        }
    }

    // ======================= Key Mapping =======================

    public static int mapKey(Canvas canvas, int keyCode) {
        // Negative codes are folded to positive. Keypad codes 35, 42, 48, 49, 51, 55 and 57
        // (Canvas KEY_POUND, KEY_STAR, KEY_NUM0, 1, 3, 7 and 9) pass through; other digits reach
        // getGameAction.
        int abs = Math.abs(keyCode);
        switch (abs) {
            case 35:return 35;
            case 42:return 42;
            case 48:return 48;
            case 49:return 49;
            case 51:return 51;
            case 55:return 55;
            case 57:return 57;
            default: {
                // Small codes become game-action values: 1, 2, 5 and 6 stay (Canvas UP, LEFT,
                // RIGHT, DOWN), 20 becomes 8 (Canvas FIRE), 21 and 22 stay, and 10 and 23 become
                // 0. Anything else goes through getGameAction, with 0 if that throws.
                switch (abs) {
                    case 1:return 1;
                    case 2:return 2;
                    case 5:return 5;
                    case 6:return 6;
                    case 23:return 0;
                    case 10:return 0;
                    case 20:return 8;
                    case 21:return 21;
                    case 22:return 22;
                    default: {
                        try {
                            return canvas.getGameAction(abs);
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                }
            }
        }
    }
}
