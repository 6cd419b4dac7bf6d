/*
 * Packs the readable text sources under the input directory into the binary files that the game
 * loads, and writes them to the output directory. main runs images, strings, menus and world in
 * that order, and each of them fills its own slots of the shared static tables B, S and I. main
 * then writes those three tables as the file "i". The order matters: images (through font) must
 * collect every frame before g0 is written. world reads image sizes from img. Each stage also
 * writes its own data file and prints its size.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Builds the game's data files from the readable sources in src/data.
 * Usage: java src/build/Pack.java src/data target/classes
 * Writes: i (byte/short/int tables), l (strings), p (palette), g0 (frames), s (sounds), b0 (blocks).
 */
public class Pack {
    /**
     * NSTR is the number of string ids (0..264). Glyph images get ids counting up from
     * FIRST_GLYPH_ID. MAX_ID keeps S[1106+id] below S[2352], where menus stores the sound groups.
     */
    static final int NSTR = 265, FIRST_GLYPH_ID = 58, MAX_ID = 1245, MAX_SLOTS = 1302;
    /**
     * Written raw as the first 3112 bytes of "i". Font widths and offsets sit at 0, 1032 and 2064,
     * font values at 3096 and sound types at 3100.
     */
    static final byte[] B = new byte[3112];
    static final short[] S = new short[3550];
    static final int[] I = new int[65];
    /**
     * Set by main before any stage runs; lines, strings and write all resolve against them.
     */
    static Path in, out;

    public static void main(String[] a) throws IOException {
        in = Paths.get(a.length > 0 ? a[0] : "src/data");
        out = Paths.get(a.length > 1 ? a[1] : "target/classes");
        Files.createDirectories(out);
        images();
        strings();
        menus();
        world();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.write(B);
        for (short v : S) d.writeShort(v);
        for (int v : I) d.writeInt(v);
        write("i", bo.toByteArray());
    }

    // ---------------------------------------------------------------- helpers
    static List<String[]> lines(String file) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String l : Files.readAllLines(in.resolve(file), StandardCharsets.UTF_8)) {
            // Cuts a comment that starts at a '#' with whitespace before it and whitespace or the
            // line end after it. For example, "img 5 3 4 red #a # note" keeps "img 5 3 4 red #a".
            l = l.split("\\s#(\\s|$)", 2)[0].trim(); // comments: " # ..." (a '#' inside a token stays)
            // Blank lines and lines starting with '#' are dropped; the rest are split on runs of
            // whitespace, so t[0] is always the keyword.
            if (!l.isEmpty() && !l.startsWith("#")) r.add(l.split("\\s+"));
        }
        return r;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
        System.out.println("Pack: " + name + " " + data.length + " bytes");
    }

    static void fail(String msg) {
        throw new IllegalStateException("Pack: " + msg);
    }

    /**
     * Turns "3-7" into {3, 7} and "5" into {5, 5}. It expects non-negative numbers, because a
     * leading '-' would leave an empty first part to parse.
     */
    static int[] range(String s) {
        String[] p = s.split("-");
        int lo = Integer.parseInt(p[0]);
        return new int[] {lo, p.length > 1 ? Integer.parseInt(p[1]) : lo};
    }

    // ---------------------------------------------------------------- palette, frames, font
    static final Map<String, Integer> colour = new HashMap<>();
    /**
     * Palette entries in file order; a colour's index is its list position plus one, because entry
     * 0 of the palette is never written.
     */
    static final List<Integer> rgb565 = new ArrayList<>();
    /** id -> {w, h, colourIndex, ops...}: each frame is one plain colour. */
    static final TreeMap<Integer, int[]> img = new TreeMap<>();

    static void images() throws IOException {
        for (String[] t : lines("images.txt")) {
            if (t[0].equals("colour")) {
                int c = Integer.parseInt(t[2], 16);
                colour.put(t[1], rgb565.size() + 1);
                // Reduces 24-bit RGB to RGB565 by keeping the top 5, 6 and 5 bits. For example,
                // 0xFF8000 gives red 31, green 32 and blue 0, which is 0xFC00.
                rgb565.add((c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31));
            } else if (t[0].equals("img")) {
                // An img line reads "img <ids> <w> <h> <colours> [ops]". Every id in the range
                // gets the same size and ops.
                int[] r = range(t[1]);
                String[] cols = t[4].split(",");
                // The first character of the ops token is skipped, and the rest is a
                // comma-separated list of numbers.
                String[] ops = t.length > 5 ? t[5].substring(1).split(",") : new String[0];
                for (int id = r[0]; id <= r[1]; id++) {
                    int[] v = new int[3 + ops.length];
                    v[0] = Integer.parseInt(t[2]);
                    v[1] = Integer.parseInt(t[3]);
                    // Colours cycle through the id range. With ids 10-12 and colours red,blue, id
                    // 10 is red, 11 is blue and 12 is red again.
                    v[2] = col(cols[(id - r[0]) % cols.length]);
                    for (int k = 0; k < ops.length; k++) v[3 + k] = Integer.parseInt(ops[k]);
                    if (img.put(id, v) != null) fail("image " + id + " twice");
                }
            }
        }
        // Must come after the colour lines have been read (fonts look up colours) and before the
        // frames below are written, so that the glyph images are packed too.
        font();
        // palette file: count, then per palette its length and entries 1..len-1 (RGB565)
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(1);
        // One palette whose length byte counts the unwritten entry 0, then two bytes per colour,
        // high byte first; the length is only one byte wide.
        p.write(rgb565.size() + 1);
        for (int c : rgb565) { p.write(c >> 8); p.write(c); }
        write("p", p.toByteArray());
        // frame stream g0: every frame in slot order; id -> first slot in S[1106+id]
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        int slot = 0;
        // The TreeMap gives ascending id order. Ids with no image keep S[1106+id] at 0.
        for (Map.Entry<Integer, int[]> e : img.entrySet()) {
            int id = e.getKey(), w = e.getValue()[0], h = e.getValue()[1], c = e.getValue()[2];
            if (id > MAX_ID) fail("image id " + id + " > " + MAX_ID);
            S[1106 + id] = (short) slot;
            // A frame is: width and height as 16-bit values, a palette byte, w*h pixel bytes of
            // the single colour index, an op count, and the ops. A 3x5 glyph with no ops is
            // 4+1+15+1 = 21 bytes and takes one slot.
            g.write(w >> 8); g.write(w); g.write(h >> 8); g.write(h);
            g.write(0); // palette 0, one byte per pixel
            for (int k = 0; k < w * h; k++) g.write(c);
            int n = e.getValue().length - 3;
            g.write(n);
            for (int k = 0; k < n; k++) g.write(e.getValue()[3 + k]);
            // Each frame uses one slot, plus one for each op byte.
            slot += 1 + n;
        }
        if (slot >= MAX_SLOTS) fail("too many frame slots " + slot);
        // frame groups 0..13: group 0 holds every slot, groups 1..13 are empty
        S[1091] = 0;
        // S[1091..1105] are 15 boundaries for groups 0..13, and group g spans S[1091+g] to
        // S[1092+g], so only group 0 is non-empty.
        for (int k = 1; k <= 14; k++) S[1091 + k] = (short) slot;
        write("g0", g.toByteArray());
    }

    static int col(String name) {
        Integer c = colour.get(name);
        // fail always throws, so the unboxing below never sees null.
        if (c == null) fail("unknown colour " + name);
        return c;
    }

    static void font() throws IOException {
        List<int[]> fonts = new ArrayList<>();
        List<Character> chars = new ArrayList<>();
        for (String[] t : lines("font.txt")) {
            if (t[0].equals("font")) {
                // A font line reads "font <id> <colour> <value>"; the value goes to B[3096+f]. Any
                // other line adds the characters of its second token as glyphs.
                fonts.add(new int[] {Integer.parseInt(t[1]), col(t[2]), Integer.parseInt(t[3])});
            } else {
                for (char ch : t[1].toCharArray()) chars.add(ch);
            }
        }
        int gl = chars.size();
        // char list of one font: position 0 = space (also the fallback), then the glyphs,
        // then a..z sharing the A..Z glyphs
        List<Character> list = new ArrayList<>();
        List<Integer> glyphOf = new ArrayList<>();
        list.add(' ');
        glyphOf.add(-1);
        // glyphOf maps each list position to its glyph index, or -1 for space.
        for (int k = 0; k < gl; k++) { list.add(chars.get(k)); glyphOf.add(k); }
        for (char ch = 'a'; ch <= 'z'; ch++) {
            list.add(ch);
            // indexOf returns -1 when there is no uppercase glyph, so that letter gets tile 0, the
            // same as space.
            glyphOf.add(chars.indexOf(Character.toUpperCase(ch)));
        }
        int len = list.size();
        for (int k = 0; k < len; k++) {
            B[k] = (byte) (k == 0 ? 3 : 4); // advance width
            B[1032 + k] = 0;               // x offset
            B[2064 + k] = 1;               // y offset
        }
        // Exactly the first four font lines are used, and they must be ids 3..6; with fewer than
        // four, get throws.
        for (int f = 0; f < 4; f++) {
            int[] ft = fonts.get(f);
            if (ft[0] != 3 + f) fail("fonts must be 3,4,5,6 in order");
            B[3096 + f] = (byte) ft[2];
            S[33 + f] = S[38 + f] = S[43 + f] = 0; // all fonts share the width/offset tables
            // Each font's characters start at f*len in both the character table and the tile
            // table. S[52] and S[2517] hold the end, 4*len.
            S[48 + f] = (short) (f * len);
            S[2513 + f] = (short) (f * len);
            int base = FIRST_GLYPH_ID + f * gl;
            for (int k = 0; k < len; k++) {
                S[53 + f * len + k] = (short) list.get(k).charValue();
                int gi = glyphOf.get(k);
                // For example, with 36 glyphs len is 63 and font 1's base is 58+36 = 94, so its
                // glyph 2 is image 96 and is stored as tile 97.
                S[2518 + f * len + k] = (short) (gi < 0 ? 0 : base + gi + 1); // tile = image id + 1
            }
            for (int k = 0; k < gl; k++) {
                // Each glyph is a plain 3x5 block in the font's colour.
                img.put(base + k, new int[] {3, 5, ft[1]});
            }
        }
        S[48 + 4] = S[2513 + 4] = (short) (4 * len);
        // The character table must end before S[1085], where strings stores its group starts.
        if (53 + 4 * len > 1085 || FIRST_GLYPH_ID + 4 * gl > 1085) fail("font too large");
    }

    // ---------------------------------------------------------------- strings
    static final String[] str = new String[NSTR];

    static void strings() throws IOException {
        // Read without lines(), so a " # " inside a string is kept; only lines that start with '#'
        // are skipped.
        for (String l : Files.readAllLines(in.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (l.isBlank() || l.startsWith("#")) continue;
            int sp = l.indexOf(' ');
            // Only the first space separates the id, so "12  x" gives " x". An id of NSTR or more
            // throws on the array index.
            int id = Integer.parseInt(sp < 0 ? l : l.substring(0, sp));
            if (str[id] != null) fail("string " + id + " twice");
            str[id] = sp < 0 ? "" : unescape(l.substring(sp + 1));
        }
        // Ids missing from the file get a visible placeholder, so every slot can be written.
        for (int k = 0; k < NSTR; k++) if (str[k] == null) str[k] = "?" + k;
        // string groups: 0 = 0..260, groups 1..4 = one dummy each (261..264)
        int[] start = {0, 261, 262, 263, 264, NSTR};
        for (int k = 0; k < 6; k++) S[1085 + k] = (short) start[k];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        for (int k = 0; k < NSTR; k++) {
            // I[0..4] receive the byte offset in "l" where each group's first string starts.
            for (int gr = 0; gr < 5; gr++) if (start[gr] == k) I[gr] = d.size();
            // writeUTF writes a 2-byte length, then modified UTF-8.
            d.writeUTF(str[k]);
        }
        write("l", bo.toByteArray());
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '\\' && k + 1 < s.length()) {
                char n = s.charAt(++k);
                if (n == 'n') b.append('\n');
                else if (n == 'u') { b.append((char) Integer.parseInt(s.substring(k + 1, k + 5), 16)); k += 4; }
                else b.append(n);
            } else b.append(c);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- keys, menus, sounds
    static int key(String k) {
        switch (k) {
            // Named keys are stored as their negative code plus 50, so UP is 49 and RSK is 43. A
            // quoted char such as 'a becomes 97+50 = 147.
            case "UP": return -1 + 50;
            case "DOWN": return -2 + 50;
            case "LEFT": return -3 + 50;
            case "RIGHT": return -4 + 50;
            case "FIRE": return -5 + 50;
            case "LSK": return -6 + 50;
            case "RSK": return -7 + 50;
        }
        if (k.startsWith("'")) return k.charAt(1) + 50;
        // A plain number is stored as written, with no offset.
        return Integer.parseInt(k); // raw stored value
    }

    static void menus() throws IOException {
        int rec = 0;
        Map<Integer, Integer> at = new HashMap<>();
        ByteArrayOutputStream snd = new ByteArrayOutputStream();
        int[] groupStart = {-1, -1}, groupCount = {0, 0};
        for (String[] t : lines("menus.txt")) {
            switch (t[0]) {
                case "keys":
                    // "keys <start> k1 k2 ..." stores the keys into S[start], S[start+1], and so
                    // on.
                    for (int k = 2; k < t.length; k++) S[Integer.parseInt(t[1]) + k - 2] = (short) key(t[k]);
                    break;
                case "page": {
                    int p = Integer.parseInt(t[1]);
                    List<Integer> r = new ArrayList<>();
                    switch (t[2]) {
                        // "same q" reuses page q's record; q must already be declared, or unboxing
                        // the null offset throws.
                        case "same": at.put(p, at.get(Integer.parseInt(t[3]))); break;
                        case "list":
                            // "page 3 list 7 10 11" gives the record 0,7,2,10,11: the kind, t[3],
                            // the entry count, then the entries.
                            r.add(0); r.add(Integer.parseInt(t[3])); r.add(t.length - 4);
                            for (int k = 4; k < t.length; k++) r.add(Integer.parseInt(t[k]));
                            break;
                        case "text":
                            r.add(1); r.add(Integer.parseInt(t[3])); r.add(1); r.add(Integer.parseInt(t[4]));
                            break;
                        case "panel": r.add(2); r.add(Integer.parseInt(t[3])); break;
                        default: fail("page type " + t[2]);
                    }
                    if (!r.isEmpty()) {
                        at.put(p, rec);
                        // Records are packed one after another from S[2368]. S[2423+p] holds the
                        // page's offset into them.
                        for (int v : r) S[2368 + rec++] = (short) v;
                    }
                    S[2423 + p] = at.get(p).shortValue();
                    break;
                }
                case "item": {
                    int i = Integer.parseInt(t[1]);
                    for (int k = 0; k < 3; k++) S[2437 + 4 * i + k] = Short.parseShort(t[2 + k]);
                    // The fourth short of each item is always 128 plus the item number.
                    S[2437 + 4 * i + 3] = (short) (128 + i);
                    break;
                }
                case "sound": {
                    int id = Integer.parseInt(t[1]), gr = Integer.parseInt(t[2]);
                    if (groupStart[gr] < 0) groupStart[gr] = id;
                    // Ids in a group must arrive consecutively. If group 0 starts at 4, its next
                    // sounds must be 5, 6 and so on. The group is 0 or 1.
                    if (groupStart[gr] + groupCount[gr]++ != id) fail("sound group not contiguous");
                    S[2356 + id] = Short.parseShort(t[3]);
                    B[3100 + id] = Byte.parseByte(t[4]);
                    // Only sounds of type 2 get tone bytes; the others get a length of 0.
                    byte[] tone = t[4].equals("2") ? tone(Arrays.copyOfRange(t, 5, t.length)) : new byte[0];
                    // I[5..16] hold offsets into "s" and I[17..28] hold lengths, so sound ids run
                    // from 0 to 11.
                    I[5 + id] = snd.size();
                    I[17 + id] = tone.length;
                    snd.write(tone);
                    break;
                }
                default: fail("menus.txt: " + t[0]);
            }
        }
        if (rec > 55) fail("page records use " + rec + " > 55 shorts");
        // A group with no sounds keeps a start of -1.
        for (int gr = 0; gr < 2; gr++) { S[2352 + gr] = (short) groupCount[gr]; S[2354 + gr] = (short) groupStart[gr]; }
        write("s", snd.toByteArray());
    }

    /** A Nokia Smart Messaging ringing tone (Sound type 1) playing the given notes as 1/16. */
    static byte[] tone(String[] notes) {
        // The header takes 68 bits and each note 12. Three notes give 104 bits, already
        // byte-aligned, plus the end byte, for 14 bytes.
        Bits b = new Bits();
        b.put(2, 8);            // two command parts
        b.put(0x25, 7);         // ringing-tone-programming
        b.put(0, 1);            // filler
        b.put(0x1d, 7);         // sound
        b.put(1, 3);            // basic song type
        b.put(0, 4);            // no title
        b.put(1, 8);            // one pattern
        b.put(0, 3); b.put(0, 2); b.put(0, 4); // pattern header: pattern A, no loop
        // The count adds two for the scale and tempo instructions that come before the notes.
        b.put(2 + notes.length, 8);            // instructions in the pattern
        b.put(2, 3); b.put(1, 2);              // scale 2
        b.put(4, 3); b.put(20, 5);             // tempo
        // For each note: instruction id 1, the 4-bit note value from the text, duration 4, and 2
        // bits of 0.
        for (String n : notes) { b.put(1, 3); b.put(Integer.parseInt(n), 4); b.put(4, 3); b.put(0, 2); }
        b.align();
        b.put(0, 8);            // command end
        return b.o.toByteArray();
    }

    static class Bits {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        /**
         * acc collects bits most significant first, and n counts how many are pending; each full 8
         * bits is flushed as one byte.
         */
        int acc, n;
        void put(int v, int bits) {
            for (int k = bits - 1; k >= 0; k--) {
                // Only the low `bits` bits of v are used; higher bits are ignored.
                acc = acc << 1 | (v >> k & 1);
                if (++n == 8) { o.write(acc); acc = n = 0; }
            }
        }
        void align() { while (n != 0) put(0, 1); }
    }

    // ---------------------------------------------------------------- block b0
    static void world() throws IOException {
        int[][] loc = new int[8][];
        List<List<Integer>> levels = new ArrayList<>();
        List<short[]> script = new ArrayList<>();
        TreeMap<Integer, short[]> types = new TreeMap<>();
        TreeMap<Integer, List<short[]>> scenes = new TreeMap<>();
        for (String[] t : lines("world.txt")) {
            switch (t[0]) {
                // "loc i a b" stores {i, a, b} at i. All 8 entries must be set, or the write loop
                // below meets null.
                case "loc": loc[Integer.parseInt(t[1])] = new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])}; break;
                case "level": {
                    if (Integer.parseInt(t[1]) != levels.size()) fail("levels out of order");
                    List<Integer> l = new ArrayList<>();
                    for (int k = 2; k < t.length; k++) l.add(Integer.parseInt(t[k]));
                    levels.add(l);
                    break;
                }
                case "script":
                    // Each pair of numbers becomes the record {script id, pair number from 0, a,
                    // b}.
                    for (int k = 2, line = 0; k < t.length; k += 2, line++)
                        script.add(new short[] {Short.parseShort(t[1]), (short) line, Short.parseShort(t[k]), Short.parseShort(t[k + 1])});
                    break;
                case "type": case "types": {
                    int[] r = range(t[1]);
                    // Each id in the range becomes a 9-short record. Its image is t[2] plus the
                    // id's offset within the range, and t[3] and t[4] go to positions 4 and 5.
                    for (int k = r[0]; k <= r[1]; k++)
                        types.put(k, new short[] {(short) (Integer.parseInt(t[2]) + k - r[0]), 0, 0, 0,
                                Short.parseShort(t[3]), Short.parseShort(t[4]), 0, 0, 0});
                    break;
                }
                case "scene": {
                    int l = Integer.parseInt(t[1]), bg = Integer.parseInt(t[2]);
                    short w = Short.parseShort(t[3]), h = Short.parseShort(t[4]);
                    List<short[]> e = new ArrayList<>();
                    // The first record of each scene is the background image, covering the whole w
                    // by h.
                    e.add(new short[] {(short) bg, 0, 0, 0, 1, 0, 0, w, h});
                    for (int k = 5; k < t.length; k++) {
                        int j = k - 5;
                        // Object types must be declared earlier in the file, and their images must
                        // exist in img.
                        short[] ty = types.get(Integer.parseInt(t[k]));
                        int[] sz = img.get((int) ty[0]);
                        int c = (j + 3 * l) % 25;
                        // Objects go into a 5x5 grid of 60x56 cells, plus a jitter of up to 19 px.
                        // For level 1, object 0 takes cell 3, so x = 180+8+11 = 199 and y = 0+8+13
                        // = 21.
                        int x = c % 5 * 60 + 8 + (j * 7 + l * 11) % 20, y = c / 5 * 56 + 8 + (j * 5 + l * 13) % 20;
                        if (x + sz[0] > w || y + sz[1] > h) fail("object outside scene " + l);
                        e.add(new short[] {ty[0], (short) x, (short) y, 0, ty[4], ty[5], 0, (short) sz[0], (short) sz[1]});
                    }
                    scenes.put(l, e);
                    break;
                }
                default: fail("world.txt: " + t[0]);
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        // Offset 0: 8 locs of 3 ints make 96 bytes.
        for (int[] l : loc) for (int v : l) d.writeInt(v);             // @0: 24 ints
        if (levels.size() != 8) fail("need 8 levels");
        // Each level is written as a count byte followed by one byte per entry, and the whole list
        // is zero-padded to 74 bytes.
        for (List<Integer> l : levels) { d.writeByte(l.size()); for (int v : l) d.writeByte(v); }
        if (d.size() > 96 + 74) fail("level list > 74 bytes");
        while (d.size() < 96 + 74) d.writeByte(0);                       // @96: 74 bytes
        // Triples of (block, offset, length): I[29..31] for the locs and I[32..34] for the level
        // list.
        I[29] = 0; I[30] = 0; I[31] = 96;
        I[32] = 0; I[33] = 96; I[34] = 74;
        triple(35, d, script);
        triple(38, d, new ArrayList<>(types.values()));
        // Scene triples fill I[41..64], three per level.
        for (int l = 0; l < 8; l++) triple(41 + 3 * l, d, scenes.get(l));
        write("b0", bo.toByteArray());
    }

    /** Writes short records and stores (block 0, byte offset, byte length) at I[at..at+2]. */
    static void triple(int at, DataOutputStream d, List<short[]> recs) throws IOException {
        I[at] = 0;
        I[at + 1] = d.size();
        for (short[] r : recs) for (short v : r) d.writeShort(v);
        // The length is in bytes, so 3 script records of 4 shorts give 24.
        I[at + 2] = d.size() - I[at + 1];
    }
}
