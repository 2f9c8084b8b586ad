// Writes the game's resources into the folder given (src/main/resources):
//   java tools/MakeResources.java src/main/resources
// The art is placeholder: flat single-colour images, a colour per kind.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Each resource is written as a fixed binary file through DataOutputStream, with big-endian shorts
 * and modified-UTF strings: texts go to l1l1, sprite parts to n, animations to o, packed PNGs to
 * 1, and the tile maps to m0 to m12.
 */
public class MakeResources {

    /**
     * The output folder, set once by main from args[0]; write() puts every file under it, so it
     * must be set before anything is written.
     */
    static File dir;

    // byte ranges of the images packed in "/1" (SceneRenderer.createResourceImage)
    static final int[] TIPS = {0, 90, 206, 943, 2428, 3295, 3452, 4891, 5013, 7182, 7486, 8463, 10205};

    // sprite sheets: {width, height, colour} per sheet 0-18; sheet 8 is the player
    static final int[][] SHEETS = {
        {36, 20, 0x8888cc}, {16, 11, 0xcc8844}, {18, 22, 0xff8800}, {28, 32, 0x8844aa},
        {26, 38, 0xaa2266}, {33, 72, 0x777777}, {70, 10, 0x44aaaa}, {16, 11, 0xaa6633},
        {24, 40, 0x3366ff}, {27, 37, 0x33cc33}, {44, 45, 0xcccc33}, {27, 37, 0x33cccc},
        {75, 50, 0xcc3333}, {44, 49, 0xcc33cc}, {40, 55, 0xff6600}, {16, 16, 0xffff00},
        {8, 4, 0xffffff}, {6, 6, 0xff00ff}, {6, 6, 0xff0000}};
    // which image of "/1" (from index 3) holds each sheet's part
    static final int[] SHEET_IMAGE = {5, 5, 5, 5, 5, 5, 5, 5, 0, 1, 1, 1, 3, 3, 3, 5, 5, 5, 5};
    // frames of each animation, per sheet
    static final int[][] ANIMS = {
        {1}, {1}, {2}, {2, 4}, {5}, {1, 3}, {1}, {1},
        // player sets 0-13: stand, walk, hurt, jump up, jump down, fall, leap up, leap down,
        // pushed, pushed down, dash (8 hit boxes), death, attack, shoot (leaves at frame 2)
        {2, 4, 3, 4, 2, 1, 4, 3, 2, 2, 8, 4, 4, 4},
        {5, 5, 5, 5}, {5, 5, 5, 5}, {5, 5, 5, 5}, {5, 5, 5, 5},
        {5, 5, 5, 5, 5, 5, 5}, {5, 5, 5, 5, 5, 5, 5}, {2}, {1}, {1}, {1}};
    // the player's hurt and death sets (2, 11) and attack sets (10, 12, 13) get parts of their own
    static final int PLAYER_HURT = 0xff3333, PLAYER_ATTACK = 0x99ccff;

    public static void main(String[] args) throws IOException {
        // With no argument this throws ArrayIndexOutOfBoundsException before any file is written.
        dir = new File(args[0]);
        strings();
        write("logo.png", png(96, 48, 0xffcc00));
        sprites();
        // One file per level, m0 to m12.
        for (int level = 0; level < 13; level++) {
            level(level);
        }
    }

    static void strings() throws IOException {
        String title = "";
        // Each char is raised by 7: 'G' (71) becomes 'N' (78), so "GAME" is stored as "NHTL".
        for (char c : "GAME".toCharArray()) {
            title += (char) (c + 7); // the file format stores each byte of the title raised by 7
        }
        String[] texts = {title, "5550100", "5550101", "5550102", "PAY1", "PAY2", "PAY3", "1",
            "试玩已结束。/r发送一条短信即可开启后面的关卡。/r按确定发送，按取消返回菜单。",
            "开启第五关及以后的关卡需要再发送一条短信。/r按确定发送，按取消返回菜单。",
            "生命已用完。/r发送一条短信可得到三次续命。/r按确定发送，按取消结束游戏。",
            "横版动作游戏/r共十三关，打败三个首领即可通关。/r版本 1.0/r美术为占位图。/r操作说明见帮助。"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A short count, then each text through writeUTF, which puts its modified-UTF-8 length
        // before it as a short; a text over 65535 encoded bytes would throw
        // UTFDataFormatException.
        out.writeShort(texts.length);
        for (String text : texts) {
            out.writeUTF(text);
        }
        write("l1l1", bytes.toByteArray());
    }

    // "/n" and "/o", with the sheets packed into the images of "/1" from index 3
    static void sprites() throws IOException {
        List<short[]> parts = new ArrayList<>();
        List<List<int[]>> images = new ArrayList<>(); // rectangles {x, y, w, h, colour}
        int[][] partOf = new int[SHEETS.length][];
        for (int s = 0; s < SHEETS.length; s++) {
            // Sheet 8 gets three parts in three colours (plain, hurt, attack); every other sheet
            // gets one.
            int[] colours = s == 8 ? new int[] {SHEETS[s][2], PLAYER_HURT, PLAYER_ATTACK} : new int[] {SHEETS[s][2]};
            partOf[s] = new int[colours.length];
            // Grows the list until index SHEET_IMAGE[s] exists. Images that no sheet names (2 and
            // 4) stay empty lists and later become 1 x 1 transparent PNGs.
            while (images.size() <= SHEET_IMAGE[s]) {
                images.add(new ArrayList<>());
            }
            List<int[]> image = images.get(SHEET_IMAGE[s]);
            for (int c = 0; c < colours.length; c++) {
                // A new rectangle goes to the right of every rectangle already in that image, at y
                // 0. In image 1, sheets 9, 10 and 11 land at x 0, 27 and 71.
                int x = 0;
                for (int[] r : image) {
                    x = Math.max(x, r[0] + r[2]);
                }
                image.add(new int[] {x, 0, SHEETS[s][0], SHEETS[s][1], colours[c]});
                // Parts are numbered in creation order across all sheets: sheets 0 to 7 take parts
                // 0 to 7, and the player's three parts are 8, 9 and 10.
                partOf[s][c] = parts.size();
                // Part record {image, x, y, w, h}, matching the rectangle just added.
                parts.add(new short[] {(short) SHEET_IMAGE[s], (short) x, 0, (short) SHEETS[s][0], (short) SHEETS[s][1]});
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(parts.size());
        for (short[] part : parts) {
            // Each part is written as its length (5) as a byte, then that many shorts.
            out.writeByte(part.length);
            for (short v : part) {
                out.writeShort(v);
            }
        }
        // A trailing image count: 6 here, since the highest SHEET_IMAGE value is 5.
        out.writeShort(images.size());
        write("n", bytes.toByteArray());

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // Per sheet: the animation count, then per animation its frame count and each frame's
        // record, then the frame count again and the frame order as bytes 0 to n-1.
        out.writeShort(ANIMS.length);
        for (int s = 0; s < ANIMS.length; s++) {
            out.writeShort(ANIMS[s].length);
            for (int a = 0; a < ANIMS[s].length; a++) {
                int part = partOf[s][0];
                // Player sets 2 and 11 use the hurt part, and sets 10, 12 and 13 the attack part.
                if (s == 8 && (a == 2 || a == 11)) {
                    part = partOf[s][1];
                } else if (s == 8 && (a == 10 || a == 12 || a == 13)) {
                    part = partOf[s][2];
                }
                out.writeShort(ANIMS[s][a]);
                for (int f = 0; f < ANIMS[s][a]; f++) {
                    // one part, standing on the point, a pixel lower on odd frames
                    out.writeShort(3);
                    out.writeShort(part);
                    out.writeShort(0);
                    // Frame record: 3, then the part, x offset 0 and a y offset of minus half the
                    // height. For the player (height 40) the y offset runs -20, -19, -20 and so
                    // on.
                    out.writeShort(-(SHEETS[s][1] >> 1) + (f & 1));
                }
                out.writeShort(ANIMS[s][a]);
                for (int f = 0; f < ANIMS[s][a]; f++) {
                    out.writeByte(f);
                }
            }
        }
        write("o", bytes.toByteArray());

        // "/1": 0 logo, 1 back, 2 xyj, then the sheets; unused ranges hold a 1 x 1 image
        byte[] packed = new byte[TIPS[TIPS.length - 1] + 1];
        // Image k fills bytes TIPS[k] up to TIPS[k+1]. The array is 10206 bytes long, and any byte
        // a PNG leaves unused stays 0.
        for (int k = 0; k < TIPS.length - 1; k++) {
            byte[] img;
            if (k == 0) {
                img = png(1, 1, 0xffcc00);
            } else if (k == 1) {
                img = png(128, 128, 0x223366);
            } else if (k == 2) {
                img = png(96, 32, 0xffcc00);
            } else if (k - 3 < images.size()) {
                img = png(images.get(k - 3));
            } else {
                img = png(1, 1, 0);
            }
            // An image larger than its range stops the run with IOException before "1" is written;
            // the files written earlier remain.
            if (img.length > TIPS[k + 1] - TIPS[k]) {
                throw new IOException("image " + k + " is " + img.length + " bytes, over its range");
            }
            System.arraycopy(img, 0, packed, TIPS[k], img.length);
        }
        write("1", packed);
    }

    // Each level is 52 x 12 tiles: 0 open, 1 floor, 2 solid. ground(from, to, row) lays floor on
    // row and solid below it; x >= 784 ends a level; levels 3, 7 and 12 end in a boss arena of
    // 128 px walled on the right.
    static byte[][] grid;

    static void level(int level) throws IOException {
        // The grid is [row][column], 12 rows of 52 columns. Each call replaces the static grid, so
        // ground, floor and solid always draw into the current level.
        grid = new byte[12][52];
        // Four shorts written after the grid; they stay zero unless the level (3, 7 or 12) sets an
        // arena.
        int[] arena = {0, 0, 0, 0};
        switch (level) {
            // ground(0, 44, 10) lays floor on row 10 over columns 0 to 44 and solid on row 11,
            // leaving columns 45 to 47 open.
            case 0: ground(0, 44, 10); ground(48, 51, 10); solid(28, 29, 8); break;
            case 1: ground(0, 12, 7); ground(17, 18, 7); ground(23, 42, 7); ground(43, 51, 9); break;
            case 2: ground(0, 20, 9); ground(33, 44, 9); ground(48, 51, 9); break;
            case 3: ground(0, 19, 6); ground(20, 35, 8); ground(36, 43, 10); solid(44, 51, 0);
                arena = new int[] {576, 0, 128, 192}; break;
            case 4: ground(0, 14, 10); ground(17, 35, 10); ground(38, 51, 10); floor(28, 34, 8); break;
            case 5: ground(0, 11, 10); ground(14, 51, 10); break;
            case 6: ground(0, 22, 10); ground(25, 35, 10); ground(38, 51, 10); break;
            case 7: ground(0, 43, 10); floor(12, 14, 8); floor(16, 23, 6); solid(44, 51, 0);
                arena = new int[] {576, 0, 128, 192}; break;
            // Level 8 writes an all-zero grid.
            case 8: break; // flying: open sky
            case 9: ground(0, 37, 10); ground(40, 51, 10); break;
            case 10: ground(0, 31, 10); ground(49, 51, 10); break;
            case 11: ground(0, 23, 10); ground(41, 51, 10); break;
            case 12: ground(0, 22, 10); ground(34, 41, 10); solid(42, 51, 0);
                arena = new int[] {544, 0, 128, 192}; break;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Width 52, height 12, then the rows top to bottom at one byte a tile, then the arena: 4 +
        // 624 + 8 = 636 bytes per file.
        out.writeShort(grid[0].length);
        out.writeShort(grid.length);
        for (byte[] row : grid) {
            out.write(row);
        }
        for (int v : arena) {
            out.writeShort(v);
        }
        write("m" + level, bytes.toByteArray());
    }

    static void ground(int from, int to, int row) {
        // floor on row, then solid from row + 1 to the bottom, so row must be at most 10.
        floor(from, to, row);
        solid(from, to, row + 1);
    }

    static void floor(int from, int to, int row) {
        // Both ends are inclusive; a column outside 0 to 51 throws ArrayIndexOutOfBoundsException.
        for (int col = from; col <= to; col++) {
            grid[row][col] = 1;
        }
    }

    // solid from row to the bottom
    static void solid(int from, int to, int row) {
        // Overwrites anything already laid there, floor included, with 2.
        for (int r = row; r < grid.length; r++) {
            for (int col = from; col <= to; col++) {
                grid[r][col] = 2;
            }
        }
    }

    static byte[] png(int w, int h, int colour) throws IOException {
        List<int[]> one = new ArrayList<>();
        one.add(new int[] {0, 0, w, h, colour});
        return png(one);
    }

    // a palette PNG of flat rectangles; palette entry 0 is transparent black where they leave room
    static byte[] png(List<int[]> rects) throws IOException {
        // The image is the bounding box of all rectangles, at least 1 x 1; palette entry 0 is kept
        // for the uncovered background.
        int w = 1, h = 1;
        List<Integer> palette = new ArrayList<>();
        palette.add(0);
        for (int[] r : rects) {
            w = Math.max(w, r[0] + r[2]);
            h = Math.max(h, r[1] + r[3]);
            if (!palette.contains(r[4])) {
                palette.add(r[4]);
            }
        }
        // A single rectangle drops entry 0, so its colour becomes index 0.
        boolean covered = rects.size() == 1; // a single rectangle fills its image: 1 bit a pixel
        if (covered) {
            palette.remove(0);
        }
        // Each row holds one filter byte and then the pixels. At 1 bit a pixel a 128 x 128 image
        // takes 17 bytes a row, 2176 in all, and all zeros already give colour 0.
        byte[] raw = new byte[(covered ? (w + 7) / 8 + 1 : w + 1) * h];
        for (int[] r : covered ? new ArrayList<int[]>() : rects) {
            for (int y = r[1]; y < r[1] + r[3]; y++) {
                for (int x = r[0]; x < r[0] + r[2]; x++) {
                    // Pixel (x, y) sits at y*(w+1)+1+x, past the row's filter byte, which is left
                    // 0 (no filter). A later rectangle overwrites an earlier one where they
                    // overlap.
                    raw[y * (w + 1) + 1 + x] = (byte) palette.indexOf(r[4]);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 1 or 8 with colour type 3 (indexed); compression, filter and interlace are all
        // 0.
        d.write(new byte[] {(byte) (covered ? 1 : 8), 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.size() * 3];
        for (int i = 0; i < palette.size(); i++) {
            plte[i * 3] = (byte) (palette.get(i) >> 16);
            plte[i * 3 + 1] = (byte) (palette.get(i) >> 8);
            plte[i * 3 + 2] = (byte) (int) palette.get(i);
        }
        chunk(out, "PLTE", plte);
        if (!covered) {
            // A single 0 in tRNS makes palette entry 0 fully transparent; the other entries stay
            // opaque.
            chunk(out, "tRNS", new byte[] {0});
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        // A single deflate call into buf; only the n bytes it produced go into IDAT.
        int n = deflater.deflate(buf);
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        // Length, type, data, then a CRC taken over the type and data but not the length, as PNG
        // chunks require.
        out.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The cast keeps the CRC's low 32 bits, which writeInt stores big-endian.
        out.writeInt((int) crc.getValue());
    }

    static void write(String name, byte[] data) throws IOException {
        // An existing file is overwritten, and try-with-resources closes the stream even when the
        // write throws.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
