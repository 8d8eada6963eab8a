import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the files the game reads from its jar root: the index h, the image pack i, the data pack
 * d and the music files m0 to m4. The build runs it before packaging with the output folder as its
 * argument. Art is flat placeholder colour; the font sheet is drawn from a standard Java font.
 */
public class DataGen {

    static final int DATA_FIRST = 38;
    static final int DATA_LAST = 165;

    static byte[][] images = new byte[DATA_FIRST][];
    static byte[][] entries = new byte[DATA_LAST - DATA_FIRST + 1][];

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        // makeImages fills all 38 image slots with 1x1 placeholders. It must run before makeFont,
        // or slot 18 would end up a placeholder.
        makeImages();
        makeTexts();
        makeTables();
        makeFont();
        makeAnimations();
        makeScene(160, 3, 4, 5);
        makeScene(164, 2);
        makeMap();
        // pack needs every entry non-null, so ids that no one put get a one-byte 0 entry.
        for (int k = 0; k < entries.length; k++) {
            if (entries[k] == null) {
                entries[k] = new byte[] {0};
            }
        }
        // Index records: first id and group letter, ending with a terminator above every id.
        write(new File(out, "h"), pack(new byte[][] {{0, 0, 'i'}, {DATA_FIRST, 0, 'd'}, {-1, -1, 0}}));
        write(new File(out, "i"), pack(images));
        write(new File(out, "d"), pack(entries));
        for (int k = 0; k <= 4; k++) {
            write(new File(out, "m" + k), midi(k));
        }
    }

    static void write(File f, byte[] bytes) throws IOException {
        FileOutputStream os = new FileOutputStream(f);
        os.write(bytes);
        os.close();
    }

    /** LE32 count, count+1 absolute LE32 offsets, then the entries back to back. */
    static byte[] pack(byte[][] items) {
        Buf b = new Buf();
        b.le32(items.length);
        // Payloads start after the count and count + 1 offsets. For two items of 3 and 5 bytes the
        // header is 4 + 12 = 16 bytes, so they start at 16 and 19.
        int offset = 4 + 4 * (items.length + 1);
        for (byte[] item : items) {
            b.le32(offset);
            offset += item.length;
        }
        // The extra end offset, 24 in that example, lets entry k's size be read as offset k + 1
        // minus offset k.
        b.le32(offset);
        for (byte[] item : items) {
            b.bytes(item);
        }
        return b.toArray();
    }

    static void put(int id, byte[] bytes) {
        entries[id - DATA_FIRST] = bytes;
    }

    // ======================= Images =======================

    static void makeImages() {
        for (int k = 0; k < DATA_FIRST; k++) {
            images[k] = image(flat(1, 1, 0), 0x000000, false);
        }
        images[14] = image(flat(32, 32, 1), 0x3070e0, true);   // player vehicle parts
        images[20] = image(flat(32, 32, 1), 0xd03030, true);   // rival vehicle parts
        images[25] = image(flat(32, 32, 1), 0xf0c020, true);   // effects, items, signs
        images[15] = image(flat(24, 24, 1), 0x40c040, false);  // stat A icon
        images[16] = image(flat(24, 24, 1), 0xc040c0, false);  // stat B icon
        // Tileset: tile 0 road, tile 1 wall.
        int[][] tiles = flat(16, 8, 1);
        // The left 8x8 tile keeps index 1, the road colour. The right tile gets index 2, the wall
        // colour passed as the extra argument.
        for (int y = 0; y < 8; y++) {
            for (int x = 8; x < 16; x++) {
                tiles[y][x] = 2;
            }
        }
        images[17] = image(tiles, 0x505050, false, 0x905020);
        images[19] = image(flat(120, 18, 1), 0x80a0ff, false); // selected row icons
        for (int k : new int[] {21, 22, 23, 24, 26}) {
            images[k] = image(flat(24, 24, 1), 0x2040a0 + k * 0x0a0000, false); // level select
        }
        images[27] = image(flat(64, 32, 1), 0x204080, false);  // splash 1
        images[28] = image(flat(64, 32, 1), 0x802040, false);  // splash 2
        images[29] = image(flat(96, 40, 1), 0xc08020, false);  // title
        images[30] = image(flat(32, 24, 1), 0x3070e0, false);  // portrait, player type
        images[31] = image(flat(32, 24, 1), 0xd03030, false);  // portrait, rival types
        images[32] = image(flat(4, 4, 1), 0xffffff, false);    // won-level dot
        images[33] = image(flat(192, 54, 1), 0x406080, false); // menu frame and list sheet
        images[34] = image(flat(80, 16, 1), 0xe0e040, false);  // rank strip
        images[35] = image(flat(8, 8, 1), 0x202020, false);    // fill tile
        images[36] = image(flat(12, 8, 1), 0xffff00, false);   // vehicle marker
        images[37] = image(flat(64, 16, 1), 0x6080c0, false);  // title overlay
    }

    static int[][] flat(int w, int h, int index) {
        int[][] px = new int[h][w];
        for (int[] row : px) {
            java.util.Arrays.fill(row, index);
        }
        return px;
    }

    /** An image entry: one part in slot 0, holding the PNG. */
    static byte[] image(int[][] px, int colour, boolean transparent, int... more) {
        // The palette always has 16 entries, so PLTE is 48 bytes and the offsets in png()'s
        // comment hold. Index 0 stays black, the flat colour is index 1 and extra colours start at
        // 2, so at most 14 may be passed.
        int[] palette = new int[16];
        palette[1] = colour;
        for (int k = 0; k < more.length; k++) {
            palette[2 + k] = more[k];
        }
        byte[] png = png(px, palette, transparent);
        Buf b = new Buf();
        b.le32(1).le32(1).le32(0).le32(png.length).bytes(png);
        return b.toArray();
    }

    /**
     * A 4-bit indexed PNG whose first chunk after IHDR is a 16-entry PLTE, so its length sits at
     * byte 33 and its data at 41. Index 0 is transparent when asked for.
     */
    static byte[] png(int[][] px, int[] palette, boolean transparent) {
        int h = px.length;
        int w = px[0].length;
        Buf b = new Buf();
        b.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // This sets bit depth 4 and colour type 3 (indexed), then deflate, standard filtering and
        // no interlace. Every pixel value must be 0 to 15.
        Buf ihdr = new Buf().be32(w).be32(h).u8(4).u8(3).u8(0).u8(0).u8(0);
        chunk(b, "IHDR", ihdr.toArray());
        Buf plte = new Buf();
        for (int c : palette) {
            // u8 keeps only the low byte, so no mask is needed: 0x905020 gives 0x90, 0x50, 0x20.
            plte.u8(c >> 16).u8(c >> 8).u8(c);
        }
        chunk(b, "PLTE", plte.toArray());
        if (transparent) {
            // One alpha entry covers palette index 0 only; indices 1 to 15 stay opaque.
            chunk(b, "tRNS", new byte[] {0});
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        try {
            for (int y = 0; y < h; y++) {
                // Filter type 0 (none) starts every scanline.
                z.write(0);
                for (int x = 0; x < w; x += 2) {
                    // Each byte holds two pixels, left one in the high nibble. An odd width pads
                    // the last low nibble with 0, and a 24-wide row is 1 + 12 bytes. A value above
                    // 15 would spill into its neighbour through the OR.
                    z.write(px[y][x] << 4 | (x + 1 < w ? px[y][x + 1] : 0));
                }
            }
            // Closing finishes the zlib stream; reading raw before this would give a cut-off IDAT.
            z.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        chunk(b, "IDAT", raw.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toArray();
    }

    static void chunk(Buf b, String type, byte[] data) {
        b.be32(data.length);
        byte[] t = type.getBytes();
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The CRC-32 covers type and data but not the length, as PNG requires. The cast keeps the
        // low 32 bits of the long.
        b.bytes(t).bytes(data).be32((int) crc.getValue());
    }

    // ======================= Font =======================

    static final String GLYPHS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}"
            + "\u00b0\u00b1\u00b2\u00b3";

    /**
     * Image 18 holds 6x11 glyph cells, 16 a row; entry 153 maps each char code to a glyph. Lines
     * are drawn 3 pixels closer than the cell height, 8 apart.
     */
    static void makeFont() {
        // 98 glyphs fill 7 rows of 16, so the sheet is 96x77.
        int rows = (GLYPHS.length() + 15) / 16;
        BufferedImage sheet = new BufferedImage(96, rows * 11, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        // With antialiasing off every pixel is either ink or black, so the threshold below gives a
        // clean mask.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
        // The last four cells are drawn with v > ^ <, while entry 153 still maps the four codes
        // from GLYPHS to those cells.
        String drawn = GLYPHS.substring(0, GLYPHS.length() - 4) + "v>^<";
        for (int k = 0; k < drawn.length(); k++) {
            g.drawString(drawn.substring(k, k + 1), (k % 16) * 6, (k / 16) * 11 + 8);
        }
        g.dispose();
        int[][] px = new int[rows * 11][96];
        for (int y = 0; y < px.length; y++) {
            for (int x = 0; x < 96; x++) {
                // Any non-black pixel becomes index 1 (white). Black becomes 0, which is
                // transparent.
                px[y][x] = (sheet.getRGB(x, y) & 0xffffff) != 0 ? 1 : 0;
            }
        }
        images[18] = image(px, 0xffffff, true);
        // The layout is 4 header bytes plus a glyph and width pair for each of 256 char codes.
        // Every char in GLYPHS needs a code below 256 or the index runs past the array. Codes not
        // in GLYPHS keep glyph 0 and width 0.
        byte[] dat = new byte[516];
        dat[1] = 6;
        dat[2] = 11;
        dat[3] = 16;
        for (int k = 0; k < GLYPHS.length(); k++) {
            int c = GLYPHS.charAt(k);
            dat[4 + c * 2] = (byte) k;
            dat[5 + c * 2] = 6;
        }
        put(153, new Buf().le32(dat.length).bytes(dat).toArray());
    }

    // ======================= Texts =======================

    /** Plain text: a 0 byte, then Latin-1 lines separated by line feeds. */
    static byte[] text(String... lines) {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < lines.length; k++) {
            s.append(k > 0 ? "\n" : "").append(lines[k]);
        }
        Buf b = new Buf().u8(0);
        for (int k = 0; k < s.length(); k++) {
            // u8 keeps the low byte of each char, so only Latin-1 text comes through unchanged.
            b.u8(s.charAt(k));
        }
        return b.toArray();
    }

    static void makeTexts() {
        put(122, text("OPTIONS", "ON", "OFF", "SOUND", "VIBRATION", "LEFT/RIGHT CHANGES A SETTING", "5 SAVES AND GOES BACK"));
        put(123, text("LOADING..."));
        put(124, text("GET READY", "-", "YOUR STATS", "RESULTS", "PRESS 5", "RACE BONUS", "WIN BONUS",
                "DEFEAT", "RIVAL WRECKED", "YOU WIN", "YOU LOSE"));
        put(125, text("NARRATOR", "RIVAL", "MECHANIC"));
        put(126, text("GET READY", "RESUME", "OPTIONS", "QUIT", "ON", "OFF", "SOUND", "VIBRATION", "BACK",
                "YOU WIN", "YOU LOSE", "WEAPON LOST", "RIVAL WRECKED"));
        put(127, text("SOUND", "YES", "NO", "ENABLE SOUND?"));
        put(128, text("", "", "", "", "", "", "", "", "", "PRESS 5 TO START", "VERSION ~~~~~"));
        put(129, text("MAIN MENU", "", "", "", "PLAY", "HELP", "OPTIONS", "ABOUT", "EXIT", "", "",
                "RACE NINE RIVALS TO THE FINISH", "PRESS 5 TO CHOOSE"));
        put(130, text("HELP",
                "THE RACE",
                "BEAT YOUR RIVAL TO THE FINISH",
                "LINE IN THREE LEGS.",
                "",
                "START",
                "PRESS 5 WHEN THE LIGHT SHOWS",
                "GO TO TAKE THE LEAD.",
                "",
                "DRIVING",
                "LEFT AND RIGHT TURN.",
                "UP AND DOWN CHANGE LANE.",
                "HOLD 5 TO DRIVE, TAP TO BOOST.",
                "",
                "ITEMS",
                "DRIVE OVER ITEMS ON THE ROAD",
                "FOR WEAPONS AND BOOST. EACH",
                "ITEM WORKS ON ONE LANE ONLY.",
                "",
                "DAMAGE",
                "WALLS, BUMPS AND WEAPONS",
                "DAMAGE PARTS OF A VEHICLE.",
                "LOSE THE CORE AND YOU ARE",
                "WRECKED.",
                "",
                "STATS",
                "WINS AND CHOICES RAISE THE",
                "TWO STATS, LOSSES LOWER THEM.",
                "WHEN BOTH RUN OUT, THE RUN",
                "ENDS.",
                "",
                "# OR THE LEFT SOFT KEY",
                "PAUSES THE RACE."));
        put(131, text("PLAY", "CONTINUE", "NEW GAME", "BACK"));
        put(132, text("PAUSED - PRESS A KEY"));
        put(133, text("VERSION ~~~~~~~~", "", "PLACEHOLDER CREDITS", "", "CODE", "THE GAME TEAM", "", "ART",
                "BLANK PLACEHOLDERS", "", "MUSIC", "SILENT PLACEHOLDERS", "", "THANKS FOR PLAYING"));
        // The level table's name-line column holds 2 to 10, which are TRACK ONE to TRACK NINE
        // here.
        put(134, text("LEVEL ", "STAGE ", "TRACK ONE", "TRACK TWO", "TRACK THREE", "TRACK FOUR", "TRACK FIVE",
                "TRACK SIX", "TRACK SEVEN", "TRACK EIGHT", "TRACK NINE"));
        put(135, text("EXIT", "YES", "NO", "QUIT THE GAME?"));

        put(59, text("@aYOU LOST THIS STAGE.", "THE NEXT ONE WILL BE BETTER."));
        put(60, text("@bTOO SLOW AGAIN!", "@aSHAKE IT OFF AND DRIVE ON."));
        put(61, text("@aYOU WON THE RACE.", "THE RIVAL LIMPS HOME."));
        put(62, text("@aA NEW SEASON STARTS.", "NINE RIVALS STAND BETWEEN YOU", "AND THE TITLE.",
                "@cYOUR CAR IS READY."));
        put(63, text("@ybbacc", "TRAIN HARD", "REST", "YOU PUSH YOUR LIMITS.", "YOU SAVE YOUR STRENGTH.",
                "@cHOW DO YOU PREPARE?"));
        put(78, text("@cTHE GARAGE IS YOURS.", "BRING THE CAR BACK IN ONE PIECE."));
        put(64, text("@bSEE YOU AT THE FINISH."));
        put(65, text("@aTHE THIRD RIVAL IS TOUGH.", "WATCH FOR THE BEAM."));
        put(66, text("@bTHE SECOND LEG STARTS NOW."));
        put(67, text("@aTHE DECIDER: ONE LAST RACE."));
        put(68, text("@aYOUR RIVAL IS WRECKED.", "A CLEAN WIN."));
        put(69, text("@aTHE LAST RACE WAITS."));
        put(70, text("@aTHE SEASON IS OVER."));
        put(71, text("@aYOU ARE THE CHAMPION."));
        put(72, text("@aYOU FINISH SECOND."));
        put(73, text("@aYOU FINISH THIRD."));
        put(74, text("@cTHE CAR IS FIXED.", "@aTHE STAGES BEGIN."));
        put(75, text("@aYOU ARE WORN OUT.", "THE RUN ENDS HERE."));
        put(76, text("@aNO STRENGTH LEFT.", "THE RUN ENDS HERE."));
        put(77, text("@zbbabac", "LEFT", "RIGHT", "THE INSIDE LINE PAYS OFF.", "THE OUTSIDE LINE PAYS OFF.",
                "@cWHICH LINE WILL YOU TAKE?", "LEFT OR RIGHT?"));
    }

    // ======================= Tables =======================

    /** A number table: 4 ignored bytes (the length of the rest), LE32 count, the values. */
    static byte[] table(int size, int[] values) {
        // The first word counts the count field plus the values: 65 four-byte values give 4 + 260
        // = 264. Values are cut to size, so -1 becomes 0xff at size 1 and 0xffff at size 2. Any
        // size other than 1 or 2 writes four bytes.
        Buf b = new Buf().le32(4 + values.length * size).le32(values.length);
        for (int v : values) {
            if (size == 1) {
                b.u8(v);
            } else if (size == 2) {
                b.u8(v).u8(v >> 8);
            } else {
                b.le32(v);
            }
        }
        return b.toArray();
    }

    static void makeTables() {
        int[] cos = new int[65];
        int[] atan = new int[65];
        for (int k = 0; k <= 64; k++) {
            // This is a quarter circle in 16.16 fixed point at 256 steps a turn: cos[0] is 65536,
            // cos[32] 46341 and cos[64] 0.
            cos[k] = (int) Math.round(65536 * Math.cos(2 * Math.PI * k / 256));
            // This stores degrees times 256 for slopes k/64 from 0 to 1: atan[64] is 45 * 256 =
            // 11520.
            atan[k] = (int) Math.round(Math.toDegrees(Math.atan(k / 64.0)) * 256);
        }
        int[] sqrt = new int[256];
        for (int k = 0; k < 256; k++) {
            // This is a square root with 4 fraction bits: sqrt[16] is 64 and sqrt[255] is 255.
            sqrt[k] = (int) Math.floor(16 * Math.sqrt(k));
        }
        put(136, table(4, cos));
        put(137, table(4, atan));
        put(145, table(4, sqrt));

        // Animation file of each resource handle 0..12 (byte 2 of each row).
        put(138, table(1, new int[] {0, 0, 154, 0, 0, 155, 0, 0, 156, 0, 0, 157, 0, 0, 158, 0, 0, 159,
                0, 0, 162, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 163, 0, 0, 0}));

        // Menu stages: next, alternate, title line, image, music, background, first body line,
        // line limit, text id.
        put(139, table(1, new int[] {
                1, -1, -1, 27, -1, 1, 0, 0, 0,
                2, -1, -1, 28, -1, 1, 0, 0, 0,
                3, -1, -1, 29, 0, 1, 0, 0, 128,
                7, 7, 0, 0, 0, 1, 0, 0, 129,
                3, 3, 0, 0, 0, 1, 1, 0, 130,
                8, -1, 0, 0, 0, 1, 0, 0, 131,
                3, -1, -1, 0, 0, 1, 0, 0, 133,
                -1, 3, 0, 0, 0, 1, 3, 0, 135,
                11, -1, -1, 0, -1, 1, 0, 1, 123,
                0, -1, -1, 0, -1, 1, 3, 0, 127,
                3, 3, 0, 0, 0, 1, 0, 0, 122}));

        // Card kinds: handle, animation, flags, line colour, line height.
        put(140, table(2, new int[] {
                0, 8, 8, 0, 0,            // 0 start light
                -1, 0, 0, 0, 0,
                4, 0, 4, 0, 0,            // 2 flashing sign, mode 1
                3, 0, 4, 0, 0,            // 3 marker over the tile clip, legs 0 and 2
                1, 72, 4, 0, 0,           // 4, 5 drawn on top; a collected item becomes kind 5
                1, 72, 4, 0, 0,
                1, 60, 4, 0x7e0, 10,      // 6, 12 weapon pickups
                1, 60, 4, 0x7e0, 10,      // 7, 13
                1, 60, 4, 0x7e0, 10,      // 8, 10
                1, 64, 4, 0x1f, 10,       // 9, 11 boost
                1, 60, 4, 0x7e0, 10,
                1, 64, 4, 0x1f, 10,
                1, 60, 4, 0x7e0, 10,
                1, 60, 4, 0x7e0, 10,
                1, 68, 4, 0xf800, 10,     // 14, 15 collect
                1, 68, 4, 0xf800, 10}));

        // Levels: scenes for modes 0-2, rival type, name line, win dialog, deck row, variant,
        // particles, palette, music, flags.
        put(141, table(1, new int[] {
                160, 164, 160, 1, 2, 61, 1, 0, 0, -1, 2, 0,
                160, 164, 160, 2, 3, 61, 1, 0, 0, -1, 2, 0,
                160, 164, 160, 3, 4, 61, 1, 1, 0, -1, 2, 0,
                160, 164, 160, 4, 5, 61, 1, 0, 1, -1, 2, 2,
                160, 164, 160, 6, 6, 61, 2, 1, 0, -1, 2, 0,
                160, 164, 160, 7, 7, 61, 3, 0, 0, -1, 2, 2,
                160, 164, 160, 9, 8, 61, 4, 0, 1, -1, 2, 0,
                160, 164, 160, 5, 9, 61, 2, 1, 0, -1, 2, 0,
                160, 164, 160, 5, 10, 61, 1, 0, 0, -1, 2, 0}));
        put(142, table(1, new int[25]));

        // Events: level, dialog text, mode << 1, stat deltas of a choice (option 0 in bytes 0
        // and 2, option 1 in bytes 1 and 3).
        List<Integer> ev = new ArrayList<Integer>();
        int[][] rows = {{0, 62, 11, 0}, {0, 78, 12, 0}, {3, 74, 13, 0}, {2, 65, 15, 0}, {2, 66, 14, 0}};
        for (int[] r : rows) {
            ev.add(r[0]);
            ev.add(r[1]);
            // Shifting leaves bit 0 clear: mode 11 is stored as 22.
            ev.add(r[2] << 1);
            ev.add(r[3]);
        }
        for (int level = 0; level <= 8; level++) {
            ev.add(level);
            // Level 0 uses text 63, level 1 text 77, and levels 2 to 8 text 64. With the 5 fixed
            // rows this gives 14 rows of 4 ints.
            ev.add(level == 0 ? 63 : level == 1 ? 77 : 64);
            ev.add(4 << 1);
            // Read as signed bytes from the low end, 0x02ffff02 gives option 0 +2 and -1 and
            // option 1 -1 and +2. 0x0201ff01 gives option 0 +1 and +1 and option 1 -1 and +2.
            ev.add(level == 0 ? 0x02ffff02 : level == 1 ? 0x0201ff01 : 0);
        }
        int[] events = new int[ev.size()];
        for (int k = 0; k < events.length; k++) {
            events[k] = ev.get(k);
        }
        put(143, table(4, events));

        // Vehicle types, 28 ints each (see vehicle()).
        int[] v = new int[28 * 10];
        // Each segment packs kind in the low byte and health above it: 3 | 100 << 8 is 0x6403.
        // Handles 2, 6 and 11 find files 156, 162 and 163 at byte 3h + 2 of table 138.
        vehicle(v, 0, 2, 0, 30, 0, 1536, 1024, 10, 3 | 100 << 8, 1 | 60 << 8, 2 | 60 << 8, 0x40 | 0x800 | 0x10 | 0x20 | 1 | 2, 0, 1);
        vehicle(v, 1, 6, 0, 31, 1, 1536, 768, 10, 3 | 80 << 8, 1 | 40 << 8, 2 | 40 << 8, 0x20, 0x21, 1);
        vehicle(v, 2, 6, 0, 31, 1, 1536, 896, 10, 3 | 80 << 8, 1 | 40 << 8, 2 | 40 << 8, 0, 0x14, 8 | 1);
        vehicle(v, 3, 6, 0, 31, 1, 1536, 896, 12, 3 | 90 << 8, 1 | 40 << 8, 2 | 50 << 8, 0x80, 0x80, 0x100 | 1);
        vehicle(v, 4, 6, 0, 31, 1, 1792, 1024, 14, 3 | 90 << 8, 1 | 50 << 8, 2 | 50 << 8, 0x10, 1 | 0x20, 0x10 | 1);
        vehicle(v, 5, 6, 0, 31, 1, 1792, 1024, 12, 3 | 100 << 8, 1 | 50 << 8, 2 | 60 << 8, 0x800, 0x14 | 0x20, 0x20 | 8 | 1);
        vehicle(v, 6, 6, 20, 31, 1, 1536, 896, 10, 3 | 80 << 8, 1 | 40 << 8, 2 | 40 << 8, 0, 0x20, 1);
        vehicle(v, 7, 11, 0, 31, 1, 1536, 896, 10, 3 | 80 << 8, 1 | 40 << 8, 2 | 40 << 8, 0, 0x20, 1);
        vehicle(v, 8, 6, 0, 31, 1, 1536, 896, 10, 3 | 80 << 8, 1 | 40 << 8, 2 | 40 << 8, 0, 0, 1);
        vehicle(v, 9, 6, 0, 31, 1, 1536, 896, 10, 3 | 80 << 8, 1 | 40 << 8, 2 | 40 << 8, 0x400, 0x20, 1);
        put(144, table(4, v));

        // Region table 146 (region byte 10): 7 ignored bytes, then x/2, y/2, w/2, h/2 per region
        // of the 32x32 part sheets.
        put(146, new Buf().le32(23).u8(0).u8(0).u8(0)
                .u8(0).u8(0).u8(8).u8(8)      // 0: 16x16 body
                .u8(8).u8(0).u8(4).u8(4)      // 1: 8x8
                .u8(8).u8(4).u8(4).u8(4)      // 2: 8x8
                .u8(12).u8(4).u8(4).u8(4)     // 3: 8x8
                .u8(12).u8(0).u8(4).u8(4)     // 4: 8x8
                .toArray());
    }

    /**
     * One vehicle type: resource handle, body animation, portrait, path, top and cruise speed,
     * weight, three segments (kind | health << 8), initial flags, AI flags and attack flags.
     */
    static void vehicle(int[] v, int type, int handle, int body, int portrait, int path, int top, int cruise,
            int weight, int seg0, int seg1, int seg2, int flags, int ai, int attack) {
        int b = type * 28;
        int[] f = {handle, body, -1, portrait, path, 512, top, cruise, weight, 32, 32, 65536, 8, 0,
                10 << 16 | 10, 0xffff00, 0xff0000, 0x00ffff, 0xffffff, seg0, seg1, seg2, 0, 0, 0, flags, ai, attack};
        // f must hold exactly 28 values, since a shorter array throws here. type must be 0 to 9 to
        // stay inside v.
        System.arraycopy(f, 0, v, b, 28);
    }

    // ======================= Animations =======================

    /**
     * An animation file: P (image, region table) pairs, then the animation table (animation a at
     * 1+2P+4a: flags, frame count, frame offsets from the animation, link offset from itself),
     * then the link boxes and frame records.
     */
    static class Anims {
        int[] pairs;
        List<int[]> anims = new ArrayList<int[]>(); // id, flags, record per frame..., link box
        List<byte[]> records = new ArrayList<byte[]>();

        Anims(int... pairs) {
            this.pairs = pairs;
        }

        int record(byte[] r) {
            records.add(r);
            return records.size() - 1;
        }

        void anim(int id, int flags, int frames, int record) {
            int[] a = new int[3 + frames];
            a[0] = id;
            a[1] = flags;
            a[2] = frames;
            for (int k = 0; k < frames; k++) {
                a[3 + k] = record;
            }
            anims.add(a);
        }

        byte[] build() {
            int base = 1 + pairs.length;
            int end = base;
            for (int[] a : anims) {
                // Each animation id owns a 4-byte slot at base + 4 * id, and its record of 4 + 2 *
                // frames bytes spills into later slots, rounded up to whole slots. A 16-frame
                // animation at id 0 takes 36 bytes, slots 0 to 8, so the next id must be 9 or
                // more. Nothing checks for overlap, so ids have to be spaced by hand.
                end = Math.max(end, base + 4 * a[0] + (4 + 2 * a[2] + 3) / 4 * 4);
            }
            // One shared link block: 2 ignored bytes and the box (-8,-8)-(8,8).
            int link = end;
            int recordsAt = link + 7;
            int[] recordPos = new int[records.size()];
            int pos = recordsAt;
            for (int k = 0; k < records.size(); k++) {
                recordPos[k] = pos;
                pos += records.get(k).length;
            }
            byte[] out = new byte[pos];
            // This is the pair count, not the byte count: four values give 2.
            out[0] = (byte) (pairs.length / 2);
            for (int k = 0; k < pairs.length; k++) {
                out[1 + k] = (byte) pairs[k];
            }
            for (int[] a : anims) {
                int r = base + 4 * a[0];
                out[r] = (byte) a[1];
                out[r + 1] = (byte) a[2];
                for (int f = 0; f < a[2]; f++) {
                    // Frame offsets count from the animation's own record start r. A record at 200
                    // read from an animation at 40 is stored as 160, and every offset must fit in
                    // 16 bits.
                    le16(out, r + 2 + 2 * f, recordPos[a[3 + f]] - r);
                }
                int at = r + 2 + 2 * a[2];
                // The link offset counts from the field itself, so every animation reaches the one
                // shared block at link.
                le16(out, at, link - at);
            }
            // This uses the same encoding as a frame's hit box. Flag 3 marks both x and y
            // negative, then come |x| 8 and |y| 8, then the 16x16 size halved to 8 and 8.
            byte[] box = {3, 8, 8, 8, 8};
            System.arraycopy(box, 0, out, link + 2, 5);
            for (int k = 0; k < records.size(); k++) {
                System.arraycopy(records.get(k), 0, out, recordPos[k], records.get(k).length);
            }
            return out;
        }
    }

    static void le16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    /** A frame record with parts {region, x, y, slot}, hit boxes {x, y, w, h} and an optional duration. */
    static byte[] frame(int[][] parts, int[][] boxes, int ticks, int value) {
        // Flag 4 announces hit boxes and flag 2 a duration record.
        Buf b = new Buf().u8((boxes.length > 0 ? 4 : 0) | (ticks > 0 ? 2 : 0)).u8(parts.length).u8(boxes.length).u8(0);
        for (int[] p : parts) {
            // Each part takes seven bytes: 0, 1, sign flags (1 for negative x, 2 for negative y),
            // |x|, |y|, region and slot. Offsets must therefore stay within -255 to 255.
            b.u8(0).u8(1).u8((p[1] < 0 ? 1 : 0) | (p[2] < 0 ? 2 : 0)).u8(Math.abs(p[1])).u8(Math.abs(p[2])).u8(p[0]).u8(p[3]);
        }
        for (int[] h : boxes) {
            // Box sizes are halved, so an odd width loses a pixel. 8x16 is stored as 4 and 8.
            b.u8((h[0] < 0 ? 1 : 0) | (h[1] < 0 ? 2 : 0)).u8(Math.abs(h[0])).u8(Math.abs(h[1])).u8(h[2] / 2).u8(h[3] / 2);
        }
        if (ticks > 0) {
            // Ticks and value are one byte each.
            b.u8(ticks).u8(value).u8(0).u8(0);
        }
        return b.toArray();
    }

    static byte[] sprite(int region, int x, int y) {
        return frame(new int[][] {{region, x, y, 0}}, new int[0][], 0, 0);
    }

    /** A vehicle body: three segments (core, weapon mount, armour), each drawn by its own part. */
    static void body(Anims a, int id, int frames) {
        // The four 8x8 regions are placed as the quarters of a 16x16 body around the origin, and
        // slot 0 draws two of them. Of the three boxes, the first covers the left 8x16 and the
        // others the two right quarters.
        int r = a.record(frame(new int[][] {{1, -8, -8, 0}, {2, 0, -8, 1}, {3, 0, 0, 2}, {4, -8, 0, 0}},
                new int[][] {{-8, -8, 8, 16}, {0, -8, 8, 8}, {0, 0, 8, 8}}, 0, 0));
        a.anim(id, 2, frames, r);
    }

    static void makeAnimations() {
        // Handle 0: HUD signs (animation 0, frames 0-7) and the start light (animation 8).
        Anims hud = new Anims(11, 10);
        int sign = hud.record(sprite(1, -4, -4));
        hud.anim(0, 2, 8, sign);
        int red = hud.record(frame(new int[][] {{0, -8, -8, 0}}, new int[0][], 16, 0));
        int go = hud.record(frame(new int[][] {{1, -4, -4, 0}}, new int[0][], 16, 1));
        hud.anim(8, 2, 2, red);
        // Index 1 is animation 8 because it was added second, and slot 4 is its second frame. This
        // turns red, red into red, go. Reordering the anim calls above changes which animation
        // this edits.
        hud.anims.get(1)[4] = go;
        put(154, hud.build());

        // Handle 1: one-shot effects 0, 21, 35, 46 and 54 (21 is also the damage fire), and the
        // road items of every leg: weapon (60), boost (64), collect (68), marker (72). A collected
        // item becomes the marker and keeps its frame, so the marker has as many frames as the
        // longest item animation (kind 2, 4 frames).
        Anims fx = new Anims(11, 10);
        int spark = fx.record(frame(new int[][] {{2, -4, -4, 0}}, new int[0][], 2, 0));
        for (int id : new int[] {0, 21, 35, 46, 54}) {
            fx.anim(id, 2, 4, spark);
        }
        for (int k = 0; k < 4; k++) {
            // k from 0 to 3 gives ids 60, 64, 68 and 72 on regions 1 to 4. The ids are 4 apart,
            // which is more than the 2 slots a 2-frame animation takes.
            fx.anim(60 + 4 * k, 2, k == 3 ? 4 : 2, fx.record(frame(new int[][] {{1 + k, -4, -8, 0}}, new int[0][], 4, 0)));
        }
        put(155, fx.build());

        // Handle 2: the player's vehicle, 16 headings, and its turret (animation 116).
        Anims player = new Anims(0, 10);
        body(player, 0, 16);
        player.anim(116, 2, 32, player.record(sprite(1, -4, -4)));
        put(156, player.build());

        // Handle 3: the marker of kind 3 in legs 0 and 2.
        Anims marks = new Anims(11, 10);
        marks.anim(0, 2, 2, marks.record(frame(new int[][] {{4, -4, -8, 0}}, new int[0][], 4, 0)));
        put(157, marks.build());

        // Handle 4: the mode-1 flashing sign; its frame count paces kind-2 cards.
        Anims flash = new Anims(11, 10);
        flash.anim(0, 2, 4, flash.record(sprite(4, -4, -4)));
        put(158, flash.build());

        // Handle 5: the homing missile, one frame per direction.
        Anims missile = new Anims(11, 10);
        missile.anim(0, 2, 16, missile.record(sprite(2, -4, -4)));
        put(159, missile.build());

        // Handle 6: the rivals, 16 headings (0) and 32 for type 6 (20).
        Anims rival = new Anims(6, 10);
        body(rival, 0, 16);
        // Animation 20 has 32 frames, which is 68 bytes or 17 slots (20 to 36). That lies past the
        // 9 slots of animation 0.
        body(rival, 20, 32);
        put(162, rival.build());

        // Handle 11: the blade rival (type 7) and its orbiting blades (88).
        Anims blade = new Anims(6, 10);
        body(blade, 0, 16);
        blade.anim(88, 2, 1, blade.record(sprite(3, -4, -4)));
        put(163, blade.build());
    }

    // ======================= Scene =======================

    static final int COLS = 80, ROWS = 24, TILE = 8;

    /** Zone word, pixel rectangle (stored halved). */
    static List<int[]> zones = new ArrayList<int[]>();

    static void zone(int word, int x, int y, int w, int h) {
        zones.add(new int[] {word, x, y, w, h});
    }

    /** Walls along the top and bottom of the road, and two blocks in it. */
    static final int[][] WALLS = {{0, 0, 640, 48}, {0, 144, 640, 48}, {200, 48, 24, 16}, {392, 128, 24, 16}};

    /**
     * A race scene on the shared tile map: the start light, the road items, the given card kinds
     * of its legs, triggers, the finish line and the junction that ends a leg.
     */
    static void makeScene(int id, int... legKinds) {
        // zones is shared across calls; clearing keeps scene 164 from inheriting scene 160's
        // zones.
        zones.clear();
        zone(0xC000, 40, 56, 16, 16);            // slot 0: start light
        int slot = 1;
        int[] kinds = {6, 7, 8, 9, 14, 12, 13, 10, 11, 15};
        for (int k = 0; k < kinds.length + legKinds.length; k++) {
            int kind = k < kinds.length ? kinds[k] : legKinds[k - kinds.length];
            // Items sit 36 pixels apart from x 96 and alternate between y 72 and 104, so their
            // 16-pixel boxes centre on the path rows 80 and 112. With 13 items the last is at x
            // 528, left of the finish line at 560. Slots count from 1 because slot 0 is the start
            // light.
            zone(0xC000 | kind << 8 | slot++, 96 + k * 36, k % 2 == 0 ? 72 : 104, 16, 16);
        }
        zone(0x6000 | 0x20, 80, 48, 16, 96);     // dust contact
        zone(0x6000 | 3, 140, 48, 8, 96);        // sign 3 on the HUD
        zone(0x6000 | 0x80, 560, 48, 8, 96);     // finish line
        zone(0x4200, 584, 48, 32, 96);           // junction, exit right

        Buf layer = new Buf();
        Buf z = new Buf().u8(zones.size());
        for (int[] q : zones) {
            // Each zone takes eight bytes: the word, then x/2 and y/2 as two bytes each, and w/2
            // and h/2 as one byte each. Sizes must be even and below 512. The one-byte count
            // allows at most 255 zones.
            z.u8(q[0]).u8(q[0] >> 8).u8(q[1] / 2).u8(q[1] / 2 >> 8).u8(q[2] / 2).u8(q[2] / 2 >> 8).u8(q[3] / 2).u8(q[4] / 2);
        }
        layer.tag("ENOZ", z.toArray());
        Buf p = new Buf().u8(2);
        for (int y : new int[] {80, 112}) {
            // Each path is ten points after three zero bytes. A point is LE16 x, a one-byte y and
            // a zero, so y must stay below 256.
            p.u8(10).u8(0).u8(0).u8(0);
            for (int k = 0; k < 10; k++) {
                int x = 24 + k * 64;
                p.u8(x).u8(x >> 8).u8(y).u8(0);
            }
        }
        layer.tag("HTAP", p.toArray());
        // 161 is the entry makeMap writes and 17 is the tileset image.
        Buf ryal = new Buf().u8(0).u8(161).u8(0).u8(17).le16(0).le16(0).u8(0).bytes(layer.toArray());

        // Spatial grid: 8x3 cells of 80x64, each listing the zones and walls it overlaps.
        int cols = 8, rows = 3, cw = COLS * TILE / cols, ch = ROWS * TILE / rows;
        List<Integer> lists = new ArrayList<Integer>();
        int[] head = new int[cols * rows * 2];
        for (int c = 0; c < cols * rows; c++) {
            int x0 = c % cols * cw, y0 = c / cols * ch;
            List<Integer> in = new ArrayList<Integer>();
            for (int k = 0; k < zones.size(); k++) {
                int[] q = zones.get(k);
                // Edges are inclusive, so a rectangle touching a cell border is listed in both
                // cells. The dust zone at x 80 lands in columns 0 and 1. Zones carry 0x8000 and
                // walls their bare index.
                if (overlaps(q[1], q[2], q[3], q[4], x0, y0, cw, ch)) {
                    in.add(0x8000 | k);
                }
            }
            for (int k = 0; k < WALLS.length; k++) {
                int[] w = WALLS[k];
                if (overlaps(w[0], w[1], w[2], w[3], x0, y0, cw, ch)) {
                    in.add(k);
                }
            }
            if (!in.isEmpty()) {
                // The start counts 16-bit words from the first head word, so the first filled list
                // begins at 48, just past the 24 pairs. Empty cells keep 0 and 0.
                head[c * 2] = head.length + lists.size();
                head[c * 2 + 1] = in.size();
                lists.addAll(in);
            }
        }
        // The length counts words, head and lists together.
        Buf grid = new Buf().u8(cols).u8(rows).le32(head.length + lists.size());
        for (int h : head) {
            grid.le16(h);
        }
        for (int e : lists) {
            grid.le16(e);
        }

        Buf scene = new Buf().u8(2).u8(1).u8(2);
        scene.tag("RYAL", ryal.toArray()).tag("DAES", grid.toArray()).tag(" DNE", new byte[0]);
        put(id, new Buf().tag("GMYL", scene.toArray()).toArray());
    }

    /** The tile map with one collision set: the wall rectangles as convex polygons. */
    static void makeMap() {
        byte[] tiles = new byte[COLS * ROWS];
        for (int[] w : WALLS) {
            // Integer division keeps only whole tiles, so walls must be multiples of 8 to match
            // their polygons. {200, 48, 24, 16} fills columns 25 to 27 of rows 6 and 7.
            for (int y = w[1] / TILE; y < (w[1] + w[3]) / TILE; y++) {
                for (int x = w[0] / TILE; x < (w[0] + w[2]) / TILE; x++) {
                    tiles[y * COLS + x] = 1;
                }
            }
        }
        Buf poly = new Buf().le16(WALLS.length);
        // Offsets count from just after the polygon count, where 4 bytes per wall start. Each
        // polygon is 18 bytes, so four walls sit at 16, 34, 52 and 70.
        int at = 4 * WALLS.length;
        for (int k = 0; k < WALLS.length; k++) {
            poly.le32(at);
            at += 2 + 16;
        }
        for (int[] w : WALLS) {
            // The corners run top-left, top-right, bottom-right, bottom-left, which is clockwise
            // on screen with y growing down.
            poly.le16(4).le16(w[0]).le16(w[1]).le16(w[0] + w[2]).le16(w[1]).le16(w[0] + w[2]).le16(w[1] + w[3]).le16(w[0]).le16(w[1] + w[3]);
        }
        Buf map = new Buf().u8(COLS).u8(ROWS).u8(0).u8(0).u8(TILE).u8(TILE).u8(1).bytes(tiles);
        map.tag("D2PC", poly.toArray());
        put(161, new Buf().tag("YALP", map.toArray()).toArray());
    }

    static boolean overlaps(int x, int y, int w, int h, int cx, int cy, int cw, int chh) {
        return x <= cx + cw && cx <= x + w && y <= cy + chh && cy <= y + h;
    }

    // ======================= Music =======================

    /** A short silent MIDI file: one note of velocity 0, pitch by id. */
    static byte[] midi(int id) {
        // Delta 0, then a note on channel 0 at pitch 60 + id with velocity 0, which MIDI treats as
        // a note off, so nothing sounds. After a delta of 0x60 comes the note off, then the
        // end-of-track event FF 2F 00. Each delta fits one variable-length byte only while below
        // 0x80.
        Buf track = new Buf().u8(0).u8(0x90).u8(60 + id).u8(0).u8(0x60).u8(0x80).u8(60 + id).u8(0)
                .u8(0).u8(0xff).u8(0x2f).u8(0);
        byte[] t = track.toArray();
        // The header gives length 6, format 0, one track and 96 ticks per quarter note, so the
        // note lasts one quarter.
        return new Buf().bytes("MThd".getBytes()).be32(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(0x60)
                .bytes("MTrk".getBytes()).be32(t.length).bytes(t).toArray();
    }

    // ======================= Bytes =======================

    static class Buf {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Buf u8(int v) {
            // ByteArrayOutputStream.write(int) keeps the low 8 bits, which the multi-byte writers
            // rely on and which cuts out-of-range values.
            out.write(v);
            return this;
        }

        Buf le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Buf le32(int v) {
            return u8(v).u8(v >> 8).u8(v >> 16).u8(v >> 24);
        }

        Buf be32(int v) {
            return u8(v >> 24).u8(v >> 16).u8(v >> 8).u8(v);
        }

        Buf bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        /** A chunk: the tag, a length counted from the tag, the payload. */
        Buf tag(String name, byte[] payload) {
            // The length counts the 4-byte tag and the 4-byte length too, so an empty payload
            // gives 8. Names must be four ASCII characters.
            return bytes(name.getBytes()).le32(8 + payload.length).bytes(payload);
        }

        byte[] toArray() {
            return out.toByteArray();
        }
    }
}
