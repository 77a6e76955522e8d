import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data packs and images into the folder given as argument. Run by the build:
 * java tools/PackMaker.java target/packs
 *
 * A pack is a u16 count of offsets, the u32 offsets (entry i spans offset i to i + 1, from the
 * end of the header), then the entries. Numbers are little-endian, except the strings entry,
 * which DataInputStream reads. Sprite sets are in SpriteSet's format (see SpriteSet.java). The
 * art is placeholder: plain boxes, and glyphs of a pixel font defined here.
 */
public class PackMaker {

    /**
     * A font's frame i is the glyph of character i here, so inserting a character moves every
     * later frame. Characters with no glyph in GLYPHS draw blank, 2 pixels wide.
     */
    static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&";
    static final int LEVELS = 7;
    /**
     * One theme per level, which picks packs t0-t3 and ts0-ts3.
     */
    static final int[] THEMES = {0, 1, 2, 3, 0, 2, 1};
    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        out.mkdirs();
        // Entry 0 is the small font, 10 pixels high; entry 1 is the large, 13 high.
        write("d1", pack(font(10, SMALL), font(13, LARGE)));
        // Entries are found by index, so this order is part of the format.
        write("d2", pack(stageData(), objectTypeTable(), spriteSetTable(), strings()));
        byte[][] tracks = new byte[LEVELS][];
        byte[][] levelObjects = new byte[LEVELS * 2][];
        for (int i = 0; i < LEVELS; i++) {
            Level level = new Level(i);
            // Entries 0 and 2 are empty and read as null. Entry 1 is the width and height, then
            // come back tiles, front tiles and cell flags. The names run l0a01 to l0a07.
            write("l0a0" + (i + 1), pack(new byte[0], le16(level.w, level.h), new byte[0], level.back, level.front, level.cells));
            tracks[i] = level.tracks();
            // There are two entries per level in l0b: 2i the objects and 2i + 1 the script, 14 in
            // all.
            levelObjects[2 * i] = level.objects();
            levelObjects[2 * i + 1] = level.script();
        }
        write("d3", pack(tracks));
        write("l0b", pack(levelObjects));
        byte[][] sounds = new byte[17][];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = midi(i);
        }
        write("d4", pack(sounds));
        // s0 holds all 37 sets, though spriteSetTable sends sets 32 and 36 to pack s.
        byte[][] sets = new byte[37][];
        for (int i = 0; i < 37; i++) {
            sets[i] = objectSet(i);
        }
        write("s0", pack(sets));
        // These are entries 0 and 1 of pack s, which spriteSetTable gives as set 32 (fireworks)
        // and set 36 (HUD).
        write("s", pack(fireworks(), hud()));
        for (int theme = 0; theme < 4; theme++) {
            write("t" + theme, pack(tiles(theme, false)));
            write("ts" + theme, pack(tiles(theme, true)));
        }
        png("g", 120, 60, 0x3050a0, "LOADING");
        png("u", 160, 80, 0x205020, "PHONE GAME");
        png("st", 240, 36, 0x503010, "");
        png("sc", 80, 14, 0x503010, "");
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    static byte[] pack(byte[]... entries) {
        Bytes b = new Bytes();
        // n entries need n + 1 offsets, since entry i ends where i + 1 starts. Entries of 3 and 5
        // bytes give count 3 and offsets 0, 3, 8. An empty entry has two equal offsets.
        b.u16(entries.length + 1);
        int offset = 0;
        for (byte[] e : entries) {
            b.u32(offset);
            offset += e.length;
        }
        b.u32(offset);
        for (byte[] e : entries) {
            b.bytes(e);
        }
        return b.toArray();
    }

    static byte[] le16(int... values) {
        Bytes b = new Bytes();
        for (int v : values) {
            b.u16(v);
        }
        return b.toArray();
    }

    static class Bytes extends ByteArrayOutputStream {
        void u8(int v) { write(v); }
        /**
         * Values are little-endian, and only the low 8 or 16 bits are kept: -1 writes ff ff, and
         * 70000 wraps to 4464.
         */
        void u16(int v) { write(v); write(v >> 8); }
        void u32(int v) { u16(v); u16(v >> 16); }
        void bytes(byte[] b) { write(b, 0, b.length); }
        byte[] toArray() { return toByteArray(); }
    }

    /** A sprite set in SpriteSet's format, built up module by module and frame by frame. */
    static class SetWriter {
        List<int[]> palettes = new ArrayList<>();
        Bytes modules = new Bytes();
        int moduleCount;
        Bytes frames = new Bytes();
        int frameCount;
        Bytes anims = new Bytes();
        int animCount;

        int box(int w, int h, int colour) {
            // A plain box: width and height (at most 255 each), kind 0, and a palette colour
            // index.
            modules.u8(w); modules.u8(h); modules.u8(0); modules.u8(colour);
            return moduleCount++;
        }

        int bitmap(boolean[] pixels, int w, int h, int colour) {
            modules.u8(w); modules.u8(h); modules.u8(1); modules.u8(colour);
            // One bit per pixel, row after row, the first pixel in the top bit. The last byte is
            // padded, so 5 x 3 = 15 bits take 2 bytes.
            byte[] bits = new byte[(w * h + 7) / 8];
            for (int i = 0; i < w * h; i++) {
                if (pixels[i]) {
                    bits[i >> 3] |= 0x80 >> (i & 7);
                }
            }
            modules.bytes(bits);
            return moduleCount++;
        }

        /** parts: module, dx, dy triples */
        int frame(int x, int y, int w, int h, int[] attack, int... parts) {
            // The frame's box comes first, then its attack box as x, y, width, height, all zero
            // when there is none.
            for (int v : new int[] {x, y, w, h}) frames.u16(v);
            for (int i = 0; i < 4; i++) frames.u16(attack == null ? 0 : attack[i]);
            frames.u8(parts.length / 3);
            for (int i = 0; i < parts.length; i += 3) {
                // Each part is a module, its x and y offsets, and a zero byte.
                frames.u16(parts[i]); frames.u16(parts[i + 1]); frames.u16(parts[i + 2]); frames.u8(0);
            }
            return frameCount++;
        }

        /** steps: frame, duration pairs */
        void anim(int... steps) {
            anims.u8(steps.length / 2);
            for (int i = 0; i < steps.length; i += 2) {
                // A step is the frame as u16, its duration in ticks as u8, then three zero bytes.
                anims.u16(steps[i]); anims.u8(steps[i + 1]); anims.u8(0); anims.u8(0); anims.u8(0);
            }
            animCount++;
        }

        byte[] toArray() {
            Bytes b = new Bytes();
            // Palettes come first, each a count then ARGB colours. Modules, frames and animations
            // follow, each with a u16 count, numbered in the order they were added.
            b.u8(palettes.size());
            for (int[] p : palettes) {
                b.u8(p.length);
                for (int c : p) b.u32(c);
            }
            b.u16(moduleCount); b.bytes(modules.toArray());
            b.u16(frameCount); b.bytes(frames.toArray());
            b.u16(animCount); b.bytes(anims.toArray());
            return b.toArray();
        }
    }

    /** The pixel font: GLYPHS' characters, 7 rows each, a row a base-32 digit whose bits are its pixels (bit 0 the right). */
    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:!?<>)\u2665";
    static final String PIXELS = "ehhhvhhuhhuhhuehggghesihhhisvgguggvvggugggehgnhhfhhhvhhh722222772222ichikokihggggggvhrllhhhhhpljhhehhhhheuhhugggehhhliduhhukihfgge11uv444444hhhhhhehhhhha4hhhlllahha4ahhhhha444v1248gvehjlphe2622227eh1248vv2421he26aiv22vgu11he68guhhev124888ehhehheehhf12c0000312000000101000101111101eh124041248421842124842111240avve40";
    /** Rows of a small and of a large font: the glyph rows each pixel row shows. */
    static final String SMALL = "0123456";
    static final String LARGE = "011234556";

    /** Rows of a character's pixels and, last, its width; characters without a glyph are blank and 2 wide. */
    static int[] pixels(char c) {
        int[] p = new int[8];
        int i = GLYPHS.indexOf(c);
        int all = 0;
        for (int y = 0; y < 7 && i >= 0; y++) {
            // Each row is one base-32 digit, 0 to 31, so a glyph is at most 5 pixels wide.
            all |= p[y] = Character.digit(PIXELS.charAt(i * 7 + y), 32);
        }
        // The width is the highest lit bit plus one across all rows: a highest bit of 4 gives
        // width 5. A glyph with no lit pixel, or a character missing from GLYPHS, is 2 wide.
        p[7] = all == 0 ? 2 : 32 - Integer.numberOfLeadingZeros(all);
        return p;
    }

    /** The text in the pixel font, one pixel after each character, standing on the baseline of an h high cell. */
    static boolean[] glyph(String text, int w, int h, String rows) {
        boolean[] px = new boolean[w * h];
        // The glyph ends max(1, h / 6) rows above the bottom. Its top row is 13 - 2 - 9 = 2 for
        // the large font and 10 - 1 - 7 = 2 for the small.
        int top = h - Math.max(1, h / 6) - rows.length();
        int x = 0;
        for (char c : text.toCharArray()) {
            int[] p = pixels(c);
            for (int y = 0; y < rows.length(); y++) {
                for (int i = 0; i < p[7]; i++) {
                    // rows maps each drawn row to a glyph row, so LARGE repeats rows 1 and 5 to
                    // stretch 7 rows to 9. The leftmost pixel is the highest bit. w must be at
                    // least textWidth(text), or pixels run into the next row.
                    px[(top + y) * w + x + i] = (p[rows.charAt(y) - '0'] >> p[7] - 1 - i & 1) != 0;
                }
            }
            x += p[7] + 1;
        }
        return px;
    }

    static int textWidth(String text) {
        int w = 0;
        for (char c : text.toCharArray()) {
            w += pixels(c)[7] + 1;
        }
        // Each character adds its width plus a one-pixel gap. The minimum of 3 gives an empty
        // string a 3-wide blank frame.
        return Math.max(3, w);
    }

    /** A font: frames 0-74 are the glyphs of CHARS, 79 and 82 the menu arrows; palette 1 marks the selection. */
    static byte[] font(int height, String rows) {
        SetWriter s = new SetWriter();
        s.palettes.add(new int[] {0xffffffff});
        s.palettes.add(new int[] {0xffffd040});
        s.palettes.add(new int[] {0xff60e0ff});
        // There are 83 frames: after the characters come blank frames, with the arrows at 79 and
        // 82.
        for (int i = 0; i < 83; i++) {
            String c = i < CHARS.length() ? CHARS.substring(i, i + 1) : i == 79 ? "<" : i == 82 ? ">" : "";
            int w = textWidth(c);
            int m = s.bitmap(glyph(c, w, height, rows), w, height, 0);
            s.frame(0, 0, w, height, null, m, 0, 0);
        }
        return s.toArray();
    }

    /** The HUD set: 0 heart, 1 coin, 2-11 digits, 12 x, 15 back, 16 select, 18 face, 19 marker. */
    static byte[] hud() {
        SetWriter s = new SetWriter();
        s.palettes.add(new int[] {0xffffffff, 0xffe03030, 0xfff0c020, 0xff40c040});
        String[] texts = {"\u2665", "O", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "X", "", "", "<", "OK", "", ":)", ">"};
        // These are palette indices matching texts: 1 is the heart, 2 the coin and marker, 3 the
        // face.
        int[] colours = {1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2};
        for (int i = 0; i < texts.length; i++) {
            int w = textWidth(texts[i]);
            int m = s.bitmap(glyph(texts[i], w, 13, LARGE), w, 13, colours[i]);
            // the soft-key icons hang above their anchor at the bottom of the screen
            int y = i == 15 || i == 16 ? -13 : 0;
            s.frame(0, y, w, 13, null, m, 0, y);
        }
        return s.toArray();
    }

    /** The head sprite of the fireworks: 13 animations of one small spark. */
    static byte[] fireworks() {
        SetWriter s = new SetWriter();
        s.palettes.add(new int[] {0xffffffff, 0xffffe080});
        int a = s.box(3, 3, 0);
        int b = s.box(3, 3, 1);
        s.frame(-1, -1, 3, 3, null, a, -1, -1);
        s.frame(-1, -1, 3, 3, null, b, -1, -1);
        for (int i = 0; i < 13; i++) {
            // Each animation has two steps: the dim spark for 2, 3 or 4 ticks (by i % 3), then the
            // bright one for 2.
            s.anim(0, 2 + i % 3, 1, 2);
        }
        return s.toArray();
    }

    /**
     * Object sets: each a box sized for its kind in its own colour, with three frames (rest, step
     * and attack) and 110 two-step animations, so every animation number the code asks for runs
     * and ends. The player's attack animations carry an attack box.
     */
    static byte[] objectSet(int id) {
        SetWriter s = new SetWriter();
        int[] size = setSize(id);
        int w = size[0];
        int h = size[1];
        // The colour differs by id, and the top byte is forced to 0xff, so every set's colour is
        // opaque.
        int colour = 0xff000000 | (id * 0x3a6f91 + 0x406080) & 0xffffff;
        s.palettes.add(new int[] {colour, 0xff202020, 0xffffffff});
        s.palettes.add(new int[] {0xffffffff, 0xffffffff, 0xff000000});
        s.palettes.add(new int[] {0xffc0c0c0, 0xff202020, 0xffffffff});
        if (id == 34) {
            // invisible: cutscene triggers and camera regions, whose animation is their box
            // height (params[1]), so it has an animation for every height
            s.frame(0, 0, 1, 1, null);
            for (int a = 0; a < 256; a++) {
                s.anim(0, 4);
            }
            return s.toArray();
        }
        int body = s.box(w, h, 0);
        int step = s.box(w, h - 2, 0);
        int eye = s.box(Math.max(2, w / 4), Math.max(2, w / 4), 1);
        int fist = s.box(10, 6, 2);
        int ex = w / 2 - Math.max(2, w / 4) - 1;
        // Frames are 0 rest, 1 step (body 2 shorter, eye 2 lower) and 2 attack with a fist. All
        // stand on y 0, centred on x 0: the 16 x 30 player spans -8..8 and -30..0.
        s.frame(-w / 2, -h, w, h, null, body, -w / 2, -h, eye, ex, -h + 3);
        s.frame(-w / 2, -h, w, h, null, step, -w / 2, -h + 2, eye, ex, -h + 5);
        // For the player the attack box is {8, -26, 14, 22}, which RulesTest reads back as 8, -26,
        // 22, -4.
        s.frame(-w / 2, -h, w, h, new int[] {w / 2, -h + 4, 14, h - 8}, body, -w / 2, -h, eye, ex, -h + 3, fist, w / 2, -h + 8);
        // Animations 0-109 all exist, and a number past them finds none.
        for (int a = 0; a < 110; a++) {
            boolean attack = id == 0 && (a >= 72 && a <= 74 || a >= 85 && a <= 87);
            if (attack) {
                // Step 1 is frame 2, the one with the attack box, for 3 ticks.
                s.anim(0, 1, 2, 3, 0, 2);
            } else if (id == 0 && (a == 12 || a == 94)) {
                s.anim(0, 12, 1, 12);
            } else if (id == 0 && a == 16) {
                s.anim(0, 2, 1, 2, 0, 2, 1, 2, 0, 2);     // hanging from a swinger: a frame per point of the arc
            } else {
                s.anim(0, 3, 1, 3);
            }
        }
        return s.toArray();
    }

    static int[] setSize(int id) {
        switch (id) {
            case 0: return new int[] {16, 30};
            case 4: return new int[] {10, 10};
            case 6: case 35: return new int[] {20, 24};
            case 7: return new int[] {12, 12};
            case 8: return new int[] {20, 20};
            case 10: return new int[] {30, 40};
            case 27: return new int[] {10, 40};
            case 28: case 26: return new int[] {8, 8};
            case 2: return new int[] {2, 16};     // a handle: thin, so letting go of it clears it
            case 20: return new int[] {40, 10};   // a raft: room for the player beside its rider
            default: return new int[] {16, 16};
        }
    }

    /** Tiles of a theme: the front set (ground top, ground, ledge, brick) or the back set (sky bands, hills). */
    static byte[] tiles(int theme, boolean back) {
        SetWriter s = new SetWriter();
        int[][] front = {{0xff4a9a30, 0xff7a5030, 0xff9a7040, 0xff8a3a30}, {0xffd0d8e0, 0xff606878, 0xff8890a0, 0xff505060},
                {0xffc8a040, 0xff906830, 0xffb08848, 0xff7a4a28}, {0xff60a0a0, 0xff305858, 0xff508080, 0xff284848}};
        int[] sky = {0xff3060a0, 0xff102040, 0xff5a3020, 0xff103030};
        int[] colours = new int[8];
        for (int i = 0; i < 8; i++) {
            // Front tiles repeat the theme's four colours over the 8 indices. Back tiles are all
            // the sky colour, lighter by 10 per index.
            int c = back ? sky[theme] : front[theme][i % 4];
            int shade = back ? i * 10 : 0;
            // Each channel is capped at 255. Theme 0's sky 0x3060a0 at index 7 gains 70 per
            // channel and becomes 0xff76a6e6.
            colours[i] = 0xff000000 | Math.min(255, (c >> 16 & 0xff) + shade) << 16 | Math.min(255, (c >> 8 & 0xff) + shade) << 8
                    | Math.min(255, (c & 0xff) + shade);
        }
        s.palettes.add(colours);
        for (int i = 0; i < 8; i++) {
            s.box(20, 20, i);
        }
        return s.toArray();
    }

    // tile rows of the maps
    static final int T_NONE = 127;

    /** One level: a strip of ground with ledges, the objects on it, its tracks and its script. */
    static class Level {
        int index;
        int w;
        int h;
        byte[] back;
        byte[] front;
        byte[] cells;
        int ground;
        List<int[]> objects = new ArrayList<>();
        Bytes routes = new Bytes();
        int routeCount;

        Level(int index) {
            this.index = index;
            // level 6 also serves the menu backdrop, which reads columns 227-238 and rows 13-28
            w = index == 5 ? 240 : 70 + 10 * index;
            h = index == 5 ? 30 : 16;
            // The last three rows are ground: for h 16, rows 13-15.
            ground = h - 3;
            back = new byte[w * h];
            front = new byte[w * h];
            // Two bits per cell, four cells per byte, rounded up: 70 x 16 = 1120 cells take 280
            // bytes.
            cells = new byte[(w * h + 3) / 4];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The 8 back bands run top to bottom: row y shows band y * 8 / h.
                    back[x + y * w] = (byte) (y * 8 / h);
                    front[x + y * w] = (byte) T_NONE;
                }
            }
            for (int x = 0; x < w; x++) {
                for (int y = ground; y < h; y++) {
                    solid(x, y, y == ground ? 0 : 1);
                }
            }
            // ledges to jump on and walls at both ends
            for (int x = 14; x < w - 12; x += 17) {
                for (int i = 0; i < 3; i++) {
                    solid(x + i, ground - 4, 2);
                }
            }
            for (int y = 0; y < ground; y++) {
                solid(0, y, 3);
                solid(w - 1, y, 3);
            }
            for (int i = 0; i < 2; i++) {
                // A wall two tiles high, 2 columns further right in each level.
                solid(24 + 2 * index, ground - 1 - i, 3);
            }
            // Tiles are 20 pixels, so feet sits one pixel above the ground's top edge: 259 on a
            // 16-row map.
            int feet = ground * 20 - 1;
            add(0, 40, feet, 1, 6, 0);                    // the player, dropping to the ground
            add(4, 40, feet, 2, 0, 0);                    // the player's companion, thrown to attack
            add(8, 60, ground * 20 - 20, 0, 0, 0);        // a decoration baked into the background
            for (int i = 0; i < 6 + index; i++) {         // coins
                add(7, 120 + 30 * i, feet - 20, 10 + i, 0, 0, 0, 0);
            }
            add(7, 14 * 20 + 30, feet - 44, 40, 0, 0, 0, 0);       // a coin under the first ledge, a jump high
            add(6, 40 * 20, feet, 50, 0, 0, 0, 0, 0, 0);   // an enemy patrolling the ground
            add(27, (w / 2) * 20, feet, 60, 4);           // the checkpoint
            add(10, (w - 6) * 20, feet, 70, 1);           // the goal
            // the level's cutscene plays once, when the player walks into this box
            add(34, 100, feet - 100, 40, 100, 251, 0, 1);
            extras(feet);
        }

        /** The objects of the other types, a few kinds to a level, with the tracks they use. */
        void extras(int feet) {
            switch (index) {
                case 1:
                    // a wheel (1, animation 1) of four platforms (1, animation 0, no track: 255)
                    // chained by params[6]: standing on one rolls it (params[3] 0) along track 11
                    // (params[7]) until that one is at the top or bottom; radius params[4]
                    route(0x0b004000, 370, 225, 430, 225);
                    add(1, 370, 225, 101, 1, 0, 0, 34, 0, 102, 11);
                    for (int i = 0; i < 4; i++) {
                        add(1, 370, 225, 102 + i, 0, 0, 0, 0, 0, i < 3 ? 103 + i : 0, 255);
                    }
                    // a lift (12, animation 3) over the wall on track 12 (params[7]), params[4] px a step
                    route(0x0c004000, 480, 245, 505, 210, 610, 210);
                    add(12, 480, 245, 110, 3, 0, 0, 2, 0, 0, 12);
                    // a handle (2, animation 3) to hang on down track 13 (params[4]) from the second
                    // ledge; params[5] 1: it stops at the end and goes back when let go
                    route(0x0d004000, 676, 176, 780, 236);
                    add(2, 676, 176, 120, 3, 0, 0, 13, 1);
                    // a raft (20, animation 2) up track 14 (params[4]) at params[3] px, started by
                    // landing on it (params[6] 1), with an enemy on it (6, params[6] the raft)
                    route(0x0e004000, 935, 235, 935, 179);
                    add(20, 935, 235, 140, 2, 0, 2, 14, 0, 1);
                    add(6, 947, 225, 141, 0, 0, 0, 0, 0, 140);
                    // a platform (20, animation 1) that holds the player who lands on it while it
                    // flips, then lets him stand on it
                    add(20, 880, feet, 145, 1, 0);
                    // a train (13): its head (animation 0) runs along track 15 (params[4]) once the
                    // player is past its tail (params[5]), pulling the pieces chained by params[3];
                    // with params[8] set they fly off one by one from the tail
                    route(0x0f004000, 1040, 225, 1220, 225);
                    add(13, 1100, 225, 130, 0, 0, 131, 15, 133, 1, 0, 1);
                    for (int i = 1; i < 4; i++) {
                        add(13, 1100 - 16 * i, 225, 130 + i, 1, 0, i < 3 ? 131 + i : 0);
                    }
                    break;
                case 2:
                    add(14, 440, 190, 111, 0, 0);                  // a swinger: the player swings below it
                    add(3, 440, 228, 112, 0, 0, 0, 111);           // its handle: grabbing it hands the player to piece params[4]
                    add(5, 515, feet, 101, 0, 0, 0, 20);           // a bouncer: params[4] the spring-up speed in px
                    add(32, 760, feet, 121, 0, 2, 120, 120);       // a swimmer (hidden until 131 fires): patrol px left, right
                    add(33, 1240, feet, 131, 3, 0, 0, 121);        // a jumper: when its animation ends it shows piece params[4]
                    // springs: a jump into the first from below drops the player 30 px on onto the
                    // second, which shoots him up into the third, which lets him out 30 px on
                    add(24, 1030, 222, 151, 2, 0);
                    add(24, 1060, feet, 152, 3, 0);
                    add(24, 1060, 150, 153, 2, 0);
                    add(30, 1105, feet, 154, 1, 0);                // gives the camera back after the springs
                    add(28, 1120, feet, 141, 18, 0, 0, 2);         // a rope: params[4] its track id
                    route(0x02008000, 1170, 215, 1210, 170, 1250, 235);
                    break;
                case 3:
                    add(3, 250, feet - 45, 80, 0, 0);                           // a perch to jump on
                    route(0x51004000, 262, 140, 700, 150);                      // a zipline a jump from the perch reaches,
                    add(3, 262, 140, 81, 2, 0, 0, 0, 0, 0, 0x51);               // over the wall and the second ledge
                    add(35, 880, feet, 84, 0, 0, 60, 60, 85);                   // a patroller; its end reveals the flyer
                    add(9, 880, feet - 30, 85, 0, 2, 86, 1);                    // the flyer, hidden; it reveals the coin
                    add(7, 900, feet - 40, 86, 0, 2, 0, 0);
                    add(17, 760, feet - 44, 89, 2, 0, 90, 3);                   // a cannon on a pivot and its barrel: a jump
                    add(17, 776, feet - 44, 90, 1, 0, 89);                      // into the barrel swings him over the pivot
                    add(36, 1150, feet, 88, 0, 0, -100, -200, 150, 50, 160, -1, 0); // a camera zone: he is shown further right
                    add(16, 1400, feet, 87, 0, 0, 12);                          // a springboard: full speed throws him up
                    add(19, 1580, feet, 91, 1, 1, 1);                           // a crusher
                    break;
                case 4:
                    add(26, 560, feet, 80, 5, 0, 16);                   // a pad that bounces the player 16 px a tick up, onto the ledge over the wall
                    add(25, 900, feet, 81, 15, 0, 82);                  // a vent: every 18 ticks a puff rises to piece 82
                    add(25, 900, 180, 82, 18, 0, 0, 20);                // a flame that flares every 20 ticks
                    add(15, 1180, feet, 83, 0, 0, 24, 0, 0, 5);         // a dash pad: speed 24 px, opens track 5
                    route(0x05004000, 1200, 260, 1300, 180);
                    break;
                case 6:
                    // a spring set into the wall's top, where a jump from the ground lands on it (the
                    // ground's track would take a player first): 14 px a tick up; it hides its cap 91 while it gives
                    add(15, 730, feet - 30, 90, 4, 0, 14, 0, 91);
                    add(26, 730, feet - 46, 91, 7, 0);                  // the spring's cap
                    add(22, 900, feet, 92, 0, 0, 93);                   // once near, drops the hidden 93 after 3 runs
                    add(18, 800, feet, 93, 12, 2, 0, 1, 3);             // falls from the sky, hovers, throws 3 rocks at the player
                    add(21, 1500, 259, 94, 1, 0, 3, 6);                 // rides track 6 up and down at 3 px: a gate to run under; hurts from above
                    route(0x06000000, 1500, 259, 1500, 189);
                    break;
            }
        }

        void solid(int x, int y, int tile) {
            front[x + y * w] = (byte) tile;
            int cell = x + y * w;
            // The cell flag is always 1 whatever the tile, so ledges and walls are as solid as the
            // ground.
            cells[cell / 4] |= 1 << cell % 4 * 2;
        }

        /**
         * A record is type, x, y, then params[0] onward. params[0] is the number other records
         * refer to (the wheel platforms' params[6], for one), and params[1] is the animation.
         */
        void add(int... record) {
            objects.add(record);
        }

        byte[] objects() {
            Bytes b = new Bytes();
            for (int[] r : objects) {
                // The length is one byte and each value two, so a record holds at most 255 values.
                // Negatives such as the camera zone's -100 go in as 16-bit two's complement.
                b.u8(r.length);
                for (int v : r) b.u16(v);
            }
            return b.toArray();
        }

        /** The tracks the player runs on: the ground, then the top of each ledge. */
        byte[] tracks() {
            Bytes b = new Bytes();
            int count = 1;
            // Track 0 is the ground and the ledges follow; the count written below covers these
            // and the routes.
            track(b, 0, 0, ground * 20, w * 20, ground * 20);
            for (int x = 14; x < w - 12; x += 17, count++) {
                track(b, 0, x * 20, (ground - 4) * 20, x * 20 + 60, (ground - 4) * 20);
            }
            Bytes all = new Bytes();
            // Routes are filled by extras, which the constructor runs, so they are complete before
            // main calls tracks().
            all.u16(count + routeCount);
            all.bytes(b.toArray());
            all.bytes(routes.toArray());
            return all.toArray();
        }

        /** A track for objects to ride or hang on: its tag (id in the top byte) and its points in pixels. */
        void route(int tag, int... xy) {
            // The tag's top byte is the id params refer to: 0x0b004000 is track 11, the one the
            // wheel's params[7] names.
            track(routes, tag, xy);
            routeCount++;
        }

        /** A track: u32 tag, u16 segment count, the points, each segment's length times 10, then with tag bit 0x8000 a u32 a segment. */
        static void track(Bytes b, int tag, int... xy) {
            b.u32(tag);
            // There is one segment fewer than points.
            b.u16(xy.length / 2 - 1);
            for (int v : xy) b.u16(v);
            for (int i = 2; i < xy.length; i += 2) {
                // The length is cut to whole pixels before the times 10: a 100 by 50 step, 111.8
                // long, is written 1110.
                b.u16((int) Math.hypot(xy[i] - xy[i - 2], xy[i + 1] - xy[i - 1]) * 10);
            }
            // A tag with bit 0x8000, like the rope's 0x02008000, adds a zero u32 for each segment.
            if ((tag & 0x8000) != 0) {
                for (int i = 2; i < xy.length; i += 2) b.u32(0);
            }
        }

        /**
         * Script 0: letterbox in, the camera pans to the goal and back while a double of the
         * player waves, then letterbox out. Skippable (skip target at the end).
         */
        byte[] script() {
            Bytes body = new Bytes();
            int camX = 0;
            // The camera shows the bottom 280 pixels: 16 rows of 20 make 320, so camY is 40; level
            // 6's 600 pixels give 320.
            int camY = Math.max(0, h * 20 - 280);
            body.u8(46); body.u8(0); body.u8(64);                         // letterbox in
            body.u8(21); body.u8(0); body.u8(0); body.u8(0); body.u16(60); body.u16(ground * 20 - 1); body.u8(0);
            body.u8(26); body.u8(0); body.u8(6);
            body.u8(11); body.u16(camX); body.u16(camY); body.u8(0);     // camera at the start
            body.u8(42); body.u8(15);
            // The pan stops 12 columns before the right end, and never goes below 0.
            body.u8(11); body.u16(Math.max(0, (w - 12) * 20)); body.u16(camY); body.u8(30);
            body.u8(42); body.u8(40);
            body.u8(11); body.u16(camX); body.u16(camY); body.u8(20);
            body.u8(42); body.u8(25);
            body.u8(22); body.u8(0);
            body.u8(46); body.u8(1); body.u8(0);                          // letterbox out
            byte[] code = body.toArray();
            Bytes b = new Bytes();
            // One script; its length is written twice.
            b.u8(1);
            b.u16(code.length);
            b.u16(code.length);
            b.bytes(code);
            return b.toArray();
        }
    }

    /** Per level: theme, count, then the frame sets its objects use. */
    static byte[] stageData() {
        Bytes b = new Bytes();
        // every set of pack s0: 32 and 36 are kept all session
        for (int i = 0; i < LEVELS; i++) {
            b.u8(THEMES[i]);
            // 35 is the 37 sets less 32 and 36, and it must match what the loop writes.
            b.u8(35);
            for (int s = 0; s < 37; s++) {
                if (s != 32 && s != 36) b.u8(s);
            }
        }
        return b.toArray();
    }

    /** 37 entries: the record type byte and the 24-bit type code, then the frame set. */
    static byte[] objectTypeTable() {
        Bytes b = new Bytes();
        for (int i = 0; i < 37; i++) {
            // Codes are 24 bits, little-endian. The player is 0x30000 (196608), type 34 is
            // 0x600022, and the rest are 0x10000 plus their number, e.g. 0x10009 for 9.
            int code = i == 0 ? 196608 : i == 34 ? 6291490 : 0x10000 + i;
            // Types 34 and 36 share set 34 and type 32 uses 31. Types 25-31 take the set after
            // their own number, and the rest take their own.
            int set = i == 0 ? 0 : i == 34 || i == 36 ? 34 : i == 32 ? 31 : i == 33 || i == 35 ? i : i < 25 ? i : i + 1;
            b.u8(code); b.u8(code >> 8); b.u8(code >> 16); b.u8(set);
        }
        return b.toArray();
    }

    /** 37 frame sets: pack number (negative: kept all session, in /s), entry, 0, prepare flag. */
    static byte[] spriteSetTable() {
        Bytes b = new Bytes();
        for (int i = 0; i < 37; i++) {
            if (i == 32 || i == 36) {
                // u8(-1) writes 0xff, the negative pack number that sends sets 32 and 36 to
                // entries 0 and 1 of pack s.
                b.u8(-1); b.u8(i == 32 ? 0 : 1);
            } else {
                b.u8(0); b.u8(i);
            }
            b.u8(0); b.u8(0);
        }
        return b.toArray();
    }

    static byte[] strings() throws IOException {
        // Strings are found by index, so positions are fixed and unused ones stay empty. ^ forces
        // a line break in wrapText. RulesTest wraps each at 18, 26 and 30 characters and needs
        // every line within 225 pixels.
        String[] s = new String[92];
        java.util.Arrays.fill(s, "");
        s[1] = "NEW GAME"; s[2] = "OPTIONS"; s[4] = "HELP"; s[5] = "ABOUT"; s[6] = "EXIT";
        s[7] = "LEVEL 1"; s[8] = "LEVEL 2"; s[9] = "LEVEL 3"; s[10] = "LEVEL 4"; s[11] = "LEVEL 5";
        s[12] = "LEVEL 6"; s[13] = "LEVEL 7"; s[14] = "CONTINUE"; s[15] = "LOADING";
        s[16] = "SOUND: ON"; s[17] = "SOUND: OFF"; s[21] = "RESUME"; s[22] = "RESTART"; s[23] = "QUIT";
        s[24] = "EXIT THE GAME?"; s[25] = "YES"; s[26] = "NO"; s[27] = "QUIT TO THE MAIN MENU?"; s[28] = "YES";
        s[29] = "NO"; s[30] = "RESTART FROM THE CHECKPOINT?"; s[31] = "YES"; s[32] = "NO";
        s[33] = "ENABLE SOUND?"; s[34] = "YES"; s[35] = "NO"; s[37] = "EASY"; s[38] = "NORMAL"; s[39] = "HARD"; s[42] = "SELECT";
        s[43] = "NEXT"; s[44] = "LEVEL * COMPLETE"; s[45] = "COINS"; s[46] = "DEATHS"; s[47] = "RANK";
        s[49] = "PRESS 5 TO SKIP"; s[50] = "PRESS ANY KEY";
        s[51] = "GET READY"; s[52] = "COLLECT THE COINS"; s[53] = "MIND THE ENEMIES"; s[54] = "REACH THE GOAL";
        s[55] = "RUN FAST INTO THE GOAL"; s[56] = "TOUCH THE FLAG TO SAVE"; s[57] = "JUMP ON THE LEDGES";
        s[58] = "FIRE TO ATTACK"; s[59] = "GOOD LUCK"; s[60] = "KEEP RUNNING"; s[61] = "ALMOST THERE";
        s[62] = "LEFT AND RIGHT RUN, UP OR 2 JUMPS, FIRE OR 5 ATTACKS. RUN INTO THE GOAL AT FULL SPEED TO END THE LEVEL. "
                + "THE LEFT SOFT KEY PAUSES.";
        s[64] = "CONTINUE?"; s[65] = "YES"; s[66] = "MENU"; s[67] = "GAME OVER";
        s[68] = "ALL LEVELS COMPLETE!"; s[69] = "THANK YOU FOR PLAYING"; s[70] = "MENU";
        s[72] = "A LONG TIME AGO THE COINS OF THE VALLEY WERE SCATTERED.^RUN, JUMP AND COLLECT THEM ALL.^"
                + "THE GOAL WAITS AT THE END OF EVERY LEVEL.";
        s[73] = "PHONE GAME^^VERS^^MADE WITH PLACEHOLDER ART.^THANKS FOR PLAYING.";
        s[74] = "A PHONE GAME"; s[75] = "GET READY TO RUN"; s[76] = "MORE GAMES";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Six zero bytes come before the count. DataOutputStream writes the count and strings
        // big-endian, unlike the rest of the packs.
        d.write(new byte[6]);
        d.writeShort(s.length);
        for (String str : s) {
            d.writeUTF(str);
        }
        return bytes.toByteArray();
    }

    /** Sound i: a few notes. 0-3 are the level themes, 5 the menu tune; the rest are effects. */
    static byte[] midi(int id) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        // By id, sounds 0 to 5 are tunes of 16 notes and the rest are effects of 3.
        boolean tune = id <= 5;
        int notes = tune ? 16 : 3;
        // Tunes take programs 0 to 40 and effects 86 to 96, all inside MIDI's 0 to 127.
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, tune ? id * 8 : 80 + id, 0), 0));
        for (int i = 0; i < notes; i++) {
            // Notes stay within 60 to 78, each lasting 2 ticks at 4 ticks per quarter note.
            int note = 60 + (id * 5 + i * (tune ? 3 : 7)) % 19;
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), i * 2));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), i * 2 + 2));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Written as a MIDI type 0 file, with one track.
        MidiSystem.write(seq, 0, b);
        return b.toByteArray();
    }

    static void png(String name, int w, int h, int colour, String text) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        // The text is centred across, with its baseline at h / 2 + 5. An empty text leaves just
        // the filled box and its border.
        g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, h / 2 + 5);
        ImageIO.write(img, "png", new File(out, name));
    }
}
