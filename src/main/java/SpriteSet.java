import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprites, animations and fonts. A set holds palettes, modules (pieces of art), frames (modules
 * placed with offsets and flips, with a box) and animations (timed lists of frames).
 *
 * The byte format read by load, all numbers little-endian:
 * <pre>
 * u8  palette count; each palette: u8 colour count, then that many u32 ARGB colours
 * u16 module count; each module: u8 width, u8 height, u8 kind, u8 colour index
 *     kind 0 is a plain box in the colour; kind 1 is followed by (width * height + 7) / 8
 *     bytes of pixels, one bit each, row by row, and set bits take the colour
 * u16 frame count; each frame: s16 x, y, w, h (its box), s16 x, y, w, h (its attack box, w 0
 *     for none), u8 part count; each part: u16 module, s16 dx, s16 dy, u8 flip (1 mirrors)
 * u16 animation count; each animation: u8 step count; each step: u16 frame, u8 duration in
 *     ticks (0 holds the step), s8 dx, s8 dy (the draw offset), u8 flip
 * </pre>
 * Module images are built on demand for the palette in use and kept in a cache. prepare builds
 * them ahead; sets loaded with transFlag 1 or 2 build at most the number that setBudget allows
 * for that class, and draw the rest straight from the module data.
 */
public final class SpriteSet {

	/**
	 * Drawing with flip bit 1 gives the same result as this Sprite transform.
	 */
	public static final int transNormal = Sprite.TRANS_NONE;
	public static final int transFlip = Sprite.TRANS_MIRROR;

	/**
	 * One entry for each transFlag class, 0 to 2. The entry for class 0 is never checked, because
	 * class-0 sets always build their images.
	 */
	private static int[] budget = { 0, 50, 50 };
	/**
	 * Images built under the budget, counted for each class across all sets. The count goes back
	 * to 0 only when setBudget is given 0.
	 */
	private static int[] built = new int[3];
	/**
	 * The sets registered by finishLoad. setBudget walks only these sets.
	 */
	private static Vector loaded = new Vector();

	public int frameCount;
	public int flags;
	public int paletteIndex;
	public int transFlag;
	/**
	 * While this is true, drawFrame wraps positions into the back buffer ring.
	 */
	public boolean mirrored;
	// palettes, module pixels and module kinds: needed only until every image is built
	public int[][] palettes;
	public byte[][] modulePixels;
	public byte[] moduleKinds;
	// width and height of each module
	public byte[] moduleSizes;
	// four values a frame: x, y, w, h of its box
	public int[] frameBoxes;
	private int[] attackBoxes;
	private short[][] parts;
	// five values an animation step: frame, duration, dx, dy, flip
	public int[] frameData;
	public int[] frameStart;
	private Image[][] images;

	/**
	 * Reads a whole set starting at offset, in the layout described above, and replaces every
	 * table the set held. Offsets past the end of data throw ArrayIndexOutOfBoundsException.
	 */
	public final void load(byte[] data, int offset) {
		// The read position is kept in a one-element array so that u8 and u16 can advance it.
		int[] p = { offset };
		palettes = new int[u8(data, p)][];
		for (int i = 0; i < palettes.length; i++) {
			palettes[i] = new int[u8(data, p)];
			for (int c = 0; c < palettes[i].length; c++) {
				// This is a little-endian u32 read as two halves, low half first. For example, the
				// bytes 00 00 00 FF give 0xFF000000.
				palettes[i][c] = u16(data, p) | u16(data, p) << 16;
			}
		}
		int modules = u16(data, p);
		moduleSizes = new byte[modules * 2];
		// Two bytes for each module: its kind, then its colour index.
		moduleKinds = new byte[modules * 2];
		modulePixels = new byte[modules][];
		for (int m = 0; m < modules; m++) {
			moduleSizes[2 * m] = data[p[0]++];
			moduleSizes[2 * m + 1] = data[p[0]++];
			moduleKinds[2 * m] = data[p[0]++];
			moduleKinds[2 * m + 1] = data[p[0]++];
			if (moduleKinds[2 * m] == 1) {
				// The bit count is rounded up to whole bytes. For example, a 5x3 module has 15
				// bits and takes 2 bytes. A kind-0 module keeps no pixel bytes.
				modulePixels[m] = new byte[(width(m) * height(m) + 7) / 8];
				System.arraycopy(data, p[0], modulePixels[m], 0, modulePixels[m].length);
				p[0] += modulePixels[m].length;
			}
		}
		frameCount = u16(data, p);
		frameBoxes = new int[frameCount * 4];
		attackBoxes = new int[frameCount * 4];
		parts = new short[frameCount][];
		for (int f = 0; f < frameCount; f++) {
			for (int i = 0; i < 4; i++) {
				// The cast sign-extends the s16. For example, 0xFFF6 becomes -10.
				frameBoxes[f * 4 + i] = (short) u16(data, p);
			}
			for (int i = 0; i < 4; i++) {
				attackBoxes[f * 4 + i] = (short) u16(data, p);
			}
			// Four shorts for each part: module, dx, dy, flip.
			parts[f] = new short[u8(data, p) * 4];
			for (int i = 0; i < parts[f].length; i += 4) {
				parts[f][i] = (short) u16(data, p);
				parts[f][i + 1] = (short) u16(data, p);
				parts[f][i + 2] = (short) u16(data, p);
				parts[f][i + 3] = (short) u8(data, p);
			}
		}
		int anims = u16(data, p);
		// One more entry than there are animations. The steps of animation a run from
		// frameStart[a] up to frameStart[a + 1], so an animation with no steps has a count of 0.
		frameStart = new int[anims + 1];
		Vector steps = new Vector();
		for (int a = 0; a < anims; a++) {
			frameStart[a] = steps.size();
			for (int n = u8(data, p); n > 0; n--) {
				// Java evaluates array elements left to right, so the fields are read in file
				// order. dx and dy are not masked, so they stay signed as s8.
				steps.addElement(new int[] { u16(data, p), u8(data, p), data[p[0]++], data[p[0]++], u8(data, p) });
			}
		}
		frameStart[anims] = steps.size();
		frameData = new int[steps.size() * 5];
		for (int s = 0; s < steps.size(); s++) {
			System.arraycopy((int[]) steps.elementAt(s), 0, frameData, s * 5, 5);
		}
		// One row of images for each palette. Every entry stays null until it is built.
		images = new Image[palettes.length][modules];
		// load sets this bit and free clears it.
		flags |= 0x1000000;
	}

	private static int u8(byte[] data, int[] p) {
		// The mask makes the byte unsigned, 0 to 255.
		return data[p[0]++] & 0xff;
	}

	private static int u16(byte[] data, int[] p) {
		// Little-endian: the low byte comes first.
		return u8(data, p) | u8(data, p) << 8;
	}

	private int width(int module) {
		// Sizes are unsigned, 0 to 255.
		return moduleSizes[2 * module] & 0xff;
	}

	private int height(int module) {
		return moduleSizes[2 * module + 1] & 0xff;
	}

	/**
	 * The budget is the number of module images that sets of this transFlag class may build on
	 * demand; 0 also drops the images they built.
	 */
	public static void setBudget(int cls, int count) {
		// cls must be 0, 1 or 2. A budget that is lowered but not to 0 keeps the images already
		// built and only stops new builds.
		budget[cls] = count;
		if (count == 0) {
			for (int i = 0; i < loaded.size(); i++) {
				SpriteSet set = (SpriteSet) loaded.elementAt(i);
				// Sets that have already been freed have no palettes and are skipped.
				if (set.transFlag == cls && set.palettes != null) {
					set.images = new Image[set.palettes.length][set.modulePixels.length];
				}
			}
			built[cls] = 0;
		}
	}

	/** Builds the images of a frame's modules for a palette, or for every palette when first is negative. */
	public final void prepare(int frame, int palette, int first, int last) {
		// Give first -1 to build for every palette. If last is below first, only the first palette
		// is built.
		if (first < 0) {
			first = 0;
			last = palettes.length - 1;
		} else if (last < first) {
			last = first;
		}
		for (int pal = first; pal <= last; pal++) {
			for (int i = 0; i < parts[frame].length; i += 4) {
				// Forced, so the budget is ignored. frame must be a valid frame index.
				moduleImage(parts[frame][i], pal, true);
			}
		}
		// The palette used for drawing is set separately from the range that was built.
		paletteIndex = palette;
	}

	public final void finishLoad() {
		// Calling this again does not register the set twice.
		if (!loaded.contains(this)) {
			loaded.addElement(this);
		}
	}

	public final void free() {
		// After free, setBudget no longer reaches this set, moduleImage returns null and drawFrame
		// draws nothing.
		loaded.removeElement(this);
		images = null;
		palettes = null;
		modulePixels = null;
		flags &= ~0x1000000;
	}

	public final Image frameImage(int module) {
		return moduleImage(module, paletteIndex, true);
	}

	/**
	 * Returns the cached image, or builds it. Unforced builds by sets with transFlag 1 or 2 count
	 * against the budget, and return null once it is used up.
	 */
	private Image moduleImage(int module, int palette, boolean force) {
		if (images == null) {
			return null;
		}
		// A palette index past the end falls back to palette 0.
		palette = palette < images.length ? palette : 0;
		// With no palettes left, only what is already cached can be returned.
		if (images[palette][module] != null || palettes == null) {
			return images[palette][module];
		}
		if (!force && transFlag > 0) {
			if (built[transFlag] >= budget[transFlag]) {
				return null;
			}
			// The count goes up before the build, so every image built under the budget is counted
			// once.
			built[transFlag]++;
		}
		int w = width(module);
		int h = height(module);
		int[] argb = new int[w * h];
		int colour = colour(module, palette);
		for (int i = 0; i < argb.length; i++) {
			// Unset bits become 0, which is fully transparent because the image is made with
			// alpha.
			argb[i] = pixel(module, i) ? colour : 0;
		}
		images[palette][module] = Image.createRGBImage(argb, w, h, true);
		return images[palette][module];
	}

	private int colour(int module, int palette) {
		int[] pal = palettes[palette < palettes.length ? palette : 0];
		// The index wraps round the palette. For example, index 9 in a 4-colour palette picks
		// colour 1.
		return pal[(moduleKinds[2 * module + 1] & 0xff) % pal.length];
	}

	private boolean pixel(int module, int i) {
		// Kind 0 is solid and reads no pixel bytes. Bits are read most significant first: for i =
		// 10 that is byte 1, mask 0x20.
		return moduleKinds[2 * module] == 0 || (modulePixels[module][i >> 3] & 0x80 >> (i & 7)) != 0;
	}

	public final int getFrameCount(int anim) {
		// An animation out of range counts as 0 steps, which guards every caller that indexes
		// frameStart.
		if (anim < 0 || anim + 1 >= frameStart.length) {
			return 0;
		}
		return frameStart[anim + 1] - frameStart[anim];
	}

	public final int getFrameDuration(int anim, int step) {
		// A step out of range also gives 0, the same value as a step that holds.
		if (step < 0 || step >= getFrameCount(anim)) {
			return 0;
		}
		return frameData[(frameStart[anim] + step) * 5 + 1];
	}

	/** Draws a frame of the set at pixel x, y; flag bit 1 mirrors it and bit 2 flips it. */
	public final void drawFrame(Graphics g, int frame, int x, int y, int flip, int unusedA, int unusedB) {
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		if (mirrored) {
			// drawing into the 260x300 ring of the back buffer: wrap, and draw again past the seam
			x = (x % 260 + 260) % 260;
			y = (y % 300 + 300) % 300;
			// Cleared during the nested draws so they do not wrap again, then restored.
			mirrored = false;
			drawFrame(g, frame, x, y, flip, 0, 0);
			drawFrame(g, frame, x - 260, y, flip, 0, 0);
			drawFrame(g, frame, x, y - 300, flip, 0, 0);
			mirrored = true;
			return;
		}
		short[] list = parts[frame];
		for (int i = 0; i < list.length; i += 4) {
			int m = list[i];
			int w = width(m);
			int h = height(m);
			// A mirrored part lands at -dx - w. For example, dx 4 and w 10 cover 4..13, and
			// mirrored they cover -14..-5.
			int px = x + ((flip & 1) != 0 ? -list[i + 1] - w : list[i + 1]);
			int py = y + ((flip & 2) != 0 ? -list[i + 2] - h : list[i + 2]);
			// The part's own flip and the frame's mirror cancel each other out when both are set.
			int transform = (list[i + 3] & 1) != ((flip & 1) != 0 ? 1 : 0) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
			if ((flip & 2) != 0) {
				// Adding a vertical flip turns a mirror into ROT180 and no mirror into
				// MIRROR_ROT180.
				transform = transform == Sprite.TRANS_MIRROR ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
			}
			// Sets with transFlag 0 or below always build. Others may get null once the budget is
			// used up and then draw pixel by pixel below.
			Image image = moduleImage(m, paletteIndex, transFlag <= 0);
			if (image != null) {
				g.drawRegion(image, 0, 0, w, h, transform, px, py, Graphics.TOP | Graphics.LEFT);
			} else if (palettes != null) {
				g.setColor(colour(m, paletteIndex));
				for (int i2 = 0; i2 < w * h; i2++) {
					if (pixel(m, i2)) {
						int cx = i2 % w;
						int cy = i2 / w;
						// In the Sprite constants, bit 2 is set for MIRROR and ROT180 (the
						// horizontal mirrors). MIRROR_ROT180 and ROT180 flip rows. This matches
						// what drawRegion would draw.
						g.fillRect(px + ((transform & 2) != 0 ? w - 1 - cx : cx), py + (transform == Sprite.TRANS_MIRROR_ROT180 || transform == Sprite.TRANS_ROT180 ? h - 1 - cy : cy), 1, 1);
					}
				}
			}
		}
	}

	/** Draws step `step` of an animation, at its draw offset mirrored by flag bits 1 and 2. */
	public final void drawFrame(Graphics g, int anim, int step, int x, int y, int flip, int unusedA, int unusedB) {
		if (step < 0 || step >= getFrameCount(anim)) {
			return;
		}
		int s = (frameStart[anim] + step) * 5;
		// The step's offset is mirrored along with the frame.
		x += (flip & 1) != 0 ? -frameData[s + 2] : frameData[s + 2];
		y += (flip & 2) != 0 ? -frameData[s + 3] : frameData[s + 3];
		// The step's flip is XORed in, so a mirrored step drawn mirrored comes out unmirrored. The
		// frame index is range-checked by the inner call.
		drawFrame(g, frameData[s], x, y, flip ^ frameData[s + 4], 0, 0);
	}

	/** Draws every step of an animation, each at its draw offset. */
	public final void drawAnimation(Graphics g, int anim, int x, int y, int flip) {
		// All steps are drawn on top of one another in one call. An animation out of range draws
		// nothing.
		for (int step = 0; step < getFrameCount(anim); step++) {
			drawFrame(g, anim, step, x, y, flip, 0, 0);
		}
	}

	public final void drawModule(Graphics g, int module, int x, int y, int flip, int unusedA, int unusedB) {
		// Forced, so the budget is ignored. When there is no image, nothing is drawn; unlike
		// drawFrame, there is no pixel-by-pixel fallback.
		Image image = moduleImage(module, paletteIndex, true);
		if (image != null) {
			// bit 1 mirrors (TRANS_MIRROR), bit 2 flips (TRANS_MIRROR_ROT180), both turn it (TRANS_ROT180)
			g.drawRegion(image, 0, 0, width(module), height(module), (flip & 1) << 1 | flip >> 1 & 1, x, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Puts the box of an animation step into out as left, top, right, bottom, placed at the fixed
	 * point position x, y and mirrored by the flags.
	 */
	public final void getBounds(int[] out, int anim, int step, int x, int y, int flip, int unusedA, int unusedB) {
		box(out, frameBoxes, anim, step, x, y, flip);
	}

	/** Puts the attack box of an animation step into box; an empty box has right below left. */
	public final void getCollisionBox(int[] box, int anim, int step, int x, int y, int kind, int index, int flip) {
		box(box, attackBoxes, anim, step, x, y, flip);
	}

	private void box(int[] out, int[] boxes, int anim, int step, int x, int y, int flip) {
		// An invalid step gives f = -1, which becomes the empty box below.
		int f = step < 0 || step >= getFrameCount(anim) ? -1 : frameData[(frameStart[anim] + step) * 5] * 4;
		// Only a width of 0 marks a frame as having no box.
		if (f < 0 || boxes[f + 2] == 0) {
			out[0] = x;
			out[1] = y;
			out[2] = x - 1;
			out[3] = y - 1;
			return;
		}
		int left = boxes[f];
		int top = boxes[f + 1];
		if ((flip & 1) != 0) {
			// Mirrored across x. For example, left 2 with width 10 becomes -12.
			left = -left - boxes[f + 2];
		}
		if ((flip & 2) != 0) {
			top = -top - boxes[f + 3];
		}
		// Boxes are in pixels and positions are in 1/256 pixel. For example, left 3 at x 1000
		// gives 1768.
		out[0] = x + (left << 8);
		out[1] = y + (top << 8);
		out[2] = out[0] + (boxes[f + 2] << 8);
		out[3] = out[1] + (boxes[f + 3] << 8);
	}
}
