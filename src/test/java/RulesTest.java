/*
 * Checks the game's rules by driving its own classes in the running MIDlet through Phone's
 * reflective helpers, which read and write fields and call methods by name. Phone starts the
 * MIDlet and brings it to its main menu once, before any test, and stops it after the last. Every
 * test shares the game's static state, so tests that change players, maps, levels or counters put
 * the old values back, often in finally blocks. Tests that call drawing or movement code first set
 * paused and wait until painting is false, so the game's own frame does not run alongside them.
 * Helpers build a small tile map, load the player's sprite set from pack /s0 and make bare Actor
 * instances.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the game's own code, in the MIDlet as it runs: it waits on its
 * main menu, with the sound off, while the rules are tried on its statics.
 */
public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	/**
	 * Reads a cell's flag through GameView.getTile, unboxing the reflective result.
	 */
	static int tile(int x, int y) throws Exception {
		return (Integer) Phone.call("GameView", "getTile", x, y);
	}

	/** A 12x4 map, all open but cell (5, 1) solid (1) and (6, 1) ledge (2). */
	static void smallMap() throws Exception {
		// Flags are two bits a cell, four cells a byte, at cell index x + y * 12, so 48 cells need
		// 12 bytes. For (5, 1) the index is 17, so it goes in byte 4, shift 17 % 4 * 2 = 2. For
		// (6, 1) the index is 18, so it goes in byte 4, shift 4. Shift binds looser than * and %,
		// so no brackets are needed around the shift count.
		byte[] cells = new byte[12];
		cells[(5 + 12) / 4] |= 1 << (5 + 12) % 4 * 2;
		cells[(6 + 12) / 4] |= 2 << (6 + 12) % 4 * 2;
		Phone.set("GameView", "cellFlags", cells);
		Phone.set("GameView", "mapWidth", 12);
		Phone.set("GameView", "mapHeight", 4);
		// A null portalTarget turns column wrapping off. An undoTop of -1 marks the undo stack
		// empty.
		Phone.set("GameView", "portalTarget", null);
		Phone.set("GameView", "undoStack", new int[400]);
		Phone.set("GameView", "undoTop", -1);
	}

	@Test
	public void tileFlagsPackTwoBitsACellAndTheirUndoRestoresThem() throws Exception {
		smallMap();
		assertEquals(1, tile(5, 1));
		assertEquals(2, tile(6, 1));
		assertEquals(0, tile(7, 1));
		// off the map is solid
		assertEquals(1, tile(-1, 0));
		assertEquals(1, tile(0, 4));
		// Cell (7, 1) is changed twice. Its restored value must still be the first one, 0, so the
		// undo has to bring cells back to their oldest saved value.
		Phone.call("GameView", "setTileFlag", 7, 1, 3);
		Phone.call("GameView", "setTileFlag", 5, 1, 0);
		Phone.call("GameView", "setTileFlag", 7, 1, 1);
		assertEquals(1, tile(7, 1));
		assertEquals(0, tile(5, 1));
		assertEquals(2, tile(6, 1));
		Phone.call("GameView", "flushTileUndo");
		assertEquals(0, tile(7, 1));
		assertEquals(1, tile(5, 1));
		// After the flush the undo stack is empty again.
		assertEquals(-1, Phone.num("GameView", "undoTop"));
	}

	@Test
	public void aPortalWrapsTheColumnsOutsideItsSpan() throws Exception {
		smallMap();
		// Any non-null object in portalTarget turns wrapping on. Columns 2 to 6 are the span.
		Phone.set("GameView", "portalTarget", Phone.get("GameView", "scratchObject"));
		Phone.set("GameView", "portalMinX", 2);
		Phone.set("GameView", "portalMaxX", 6);
		// right of the span: 9 wraps to 2 + 7 % 4 = 5; left of it: 1 wraps to 6 - 1 % 4 = 5
		assertEquals(1, tile(9, 1));
		assertEquals(1, tile(1, 1));
		// Column 6 is inside the span, so it is read as it is. A row above the map is still solid.
		assertEquals(2, tile(6, 1));
		assertEquals(1, tile(3, -1));
		Phone.set("GameView", "portalTarget", null);
		// With wrapping off, column 9 is read directly and is open.
		assertEquals(0, tile(9, 1));
	}

	@Test
	public void wrapTextBreaksAtCaretsAndAtTheLastSpaceOfALongLine() throws Exception {
		String text = "AB CD EF^GH";
		int lines = (Integer) Phone.call("GameView", "wrapText", text, 0, 4);
		// Line i spans breaks[i] + 1 to breaks[i + 1]. Here breaks[0] is -1, breaks[1] is 5 (the
		// space), breaks[2] is 8 (the caret) and breaks[3] is 11 (the text's end).
		short[] breaks = (short[]) Phone.get("GameView", "textBreaks");
		assertEquals(3, lines);
		assertEquals("AB CD", text.substring(breaks[0] + 1, breaks[1]));
		assertEquals("EF", text.substring(breaks[1] + 1, breaks[2]));
		assertEquals("GH", text.substring(breaks[2] + 1, breaks[3]));
		// a word longer than the width stays whole
		assertEquals(1, Phone.call("GameView", "wrapText", "ABCDEFGHIJ", 0, 4));
	}

	@Test
	public void everyStringLaidOutInEitherFontFitsBesideTheMargin() throws Exception {
		// the game wraps at 18, 26 and 30 characters and draws lines up to 30 whole, some from x 15
		Phone.set("GameView", "paused", true);
		// The drawing below goes into the game's back buffer, so the test waits until the game is
		// not painting a frame.
		Phone.waitFor("the frame drawn", () -> !Phone.flag("GameView", "painting"));
		Object g = Phone.get("GameView", "backGraphics");
		for (String text : (String[]) Phone.get("GameView", "strings")) {
			for (int wrap : new int[] { 18, 26, 30 }) {
				int lines = (Integer) Phone.call("GameView", "wrapText", text, 0, wrap);
				// The breaks are copied so the loop keeps this text's breaks while the drawing
				// calls run.
				short[] breaks = ((short[]) Phone.get("GameView", "textBreaks")).clone();
				for (int i = 0; i < lines; i++) {
					for (int font = 0; font < 2; font++) {
						Phone.call("GameView", "drawTextRange", g, text, breaks[i] + 1, breaks[i + 1], 0, 0, 0, font, 0);
						// drawTextRange leaves the drawn width in textWidth. Each line must fit
						// within 225 pixels in both fonts.
						assertTrue(text.substring(breaks[i] + 1, breaks[i + 1]), Phone.num("GameView", "textWidth") <= 225);
					}
				}
			}
		}
		Phone.set("GameView", "paused", false);
	}

	@Test
	public void theRankCountsCoinsAndDeaths() throws Exception {
		Phone.set("GameView", "totalCoins", 10);
		// Each case is coins, deaths and expected grade, out of 10 coins. Six coins still earn an
		// A and five drop to a B. One death keeps an A, two cost a grade, and 6 coins with 2
		// deaths give a C.
		Object[][] cases = { { 10, 0, 'A' }, { 6, 0, 'A' }, { 5, 0, 'B' }, { 10, 1, 'A' }, { 10, 2, 'B' }, { 6, 2, 'C' } };
		for (Object[] c : cases) {
			Phone.set("Actor", "coinsCollected", c[0]);
			Phone.set("Actor", "deathCount", c[1]);
			assertEquals(c[2], Phone.call("GameView", "rankGrade"));
		}
		// The death count is shared by the later tests, so it is put back to zero.
		Phone.set("Actor", "deathCount", 0);
	}

	@Test
	public void thePlayerComesBackWithOneHeartAfterTwoOrMoreDeaths() throws Exception {
		// initFromType overwrites Actor.player and Actor.probe, so both are saved here and
		// restored in the finally block.
		Object player = Phone.player(), probe = Phone.get("Actor", "probe");
		Phone.set("GameView", "paused", true);
		Phone.waitFor("the frame drawn", () -> !Phone.flag("GameView", "painting"));
		Phone.set("Actor", "deathCount", 4);
		Object[] frames = (Object[]) Phone.get("GameView", "frames");
		Object sprites = frames[0];
		// Frame set 0 is swapped for the player's sprite set while the actor initialises. 196608
		// is the type code PackMaker gives object type 0, the player.
		frames[0] = playerSprites();
		Object a = actor();
		try {
			Phone.call(a, "initFromType", 196608, 0, 40, 100);
		} finally {
			frames[0] = sprites;
			Phone.set("Actor", "player", player);
			Phone.set("Actor", "probe", probe);
			Phone.set("Actor", "deathCount", 0);
			Phone.set("GameView", "paused", false);
		}
		assertEquals(1, Phone.num(a, "health"));
	}

	@Test
	public void packsAreReadForwardWhenStreamedAndInAnyOrderWhenCached() throws Exception {
		// The false argument streams the pack. Entries 2 and 3 of /l0b are level 2's objects and
		// its script, written by PackMaker as entries 2i and 2i + 1.
		Phone.call("GameView", "openResource", "/l0b", false);
		byte[] objects = (byte[]) Phone.call("GameView", "readResource", 2, false);
		byte[] script = (byte[]) Phone.call("GameView", "readResource", 3, false);
		assertTrue(objects.length > 20 && script.length > 20);
		// a streamed pack cannot go back, and has no entry past its count
		assertNull(Phone.call("GameView", "readResource", 0, false));
		// /l0b holds 14 entries (seven levels, two each), so index 14 is past the end.
		assertNull(Phone.call("GameView", "readResource", 14, false));
		// a stream that gives a few bytes a read, as phones do, still reads whole entries
		Phone.call("GameView", "openResource", "/l0b", false);
		// This wrapper hands back at most 7 bytes a read, so readResource has to loop until each
		// entry is filled.
		Phone.set("GameView", "resourceStream", new FilterInputStream((InputStream) Phone.get("GameView", "resourceStream")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 7));
			}
		});
		assertArrayEquals(objects, (byte[]) Phone.call("GameView", "readResource", 2, false));
		assertArrayEquals(script, (byte[]) Phone.call("GameView", "readResource", 3, false));
		// Opened cached, entries can be read in any order. Reading with the copy flag false
		// returns the same array each time.
		Phone.call("GameView", "openResource", "/l0b", true);
		byte[] again = (byte[]) Phone.call("GameView", "readResource", 3, false);
		assertArrayEquals(script, again);
		assertSame(again, Phone.call("GameView", "readResource", 3, false));
		// The copy flag true gives a new array with the same bytes.
		byte[] copy = (byte[]) Phone.call("GameView", "readResource", 2, true);
		assertArrayEquals(objects, copy);
		assertTrue(copy != Phone.call("GameView", "readResource", 2, false));
		// an empty entry reads as null
		Phone.call("GameView", "openResource", "/l0a01", true);
		assertNull(Phone.call("GameView", "readResource", 0, false));
		assertEquals(70, (short) Phone.call("GameView", "readShort", Phone.call("GameView", "readResource", 1, false), 0));
		Phone.call("GameView", "clearResource");
	}

	@Test
	public void theLevelListWrapsWithinTheOpenLevelsUnlessAllAreUnlocked() throws Exception {
		// Levels 1 to 3 are open. setMenu(1, 1) puts the selection on 1, so UP wraps to 3 and DOWN
		// from 3 wraps back to 1.
		Phone.set("GameView", "unlockedLevel", 3);
		Phone.call("GameView", "setMenu", 1, 1);
		Phone.press(Phone.UP);
		assertEquals(3, Phone.num("GameView", "menuSelection"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.num("GameView", "menuSelection"));
		// With every level unlocked, UP from 1 wraps to 7, the last level.
		Phone.set("GameView", "allLevelsUnlocked", true);
		Phone.press(Phone.UP);
		assertEquals(7, Phone.num("GameView", "menuSelection"));
		Phone.set("GameView", "allLevelsUnlocked", false);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, Phone.num("GameView", "menuId"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.num("GameView", "menuId"));
		// unlockedLevel is put back to 1 for the tests that follow.
		Phone.set("GameView", "unlockedLevel", 1);
	}

	@Test
	public void phoneKeysMapToTheGameMasksAndThePromotionCodes() throws Exception {
		// Codes -1 to -7 map to the bits 1024 to 65536. Digit d maps to 1 << d, so '5' maps to 32.
		// '*' maps to 1 << 18 and '#' to 1 << 19. Any other code gives 0.
		int[][] masks = { { -1, 1024 }, { -2, 2048 }, { -3, 4096 }, { -4, 8192 }, { -5, 16384 }, { -6, 32768 }, { -7, 65536 },
				{ '0', 1 }, { '5', 32 }, { '9', 512 }, { '*', 262144 }, { '#', 524288 }, { 'A', 0 } };
		for (int[] m : masks) {
			assertEquals(m[1], Phone.call("GameView", "keyToMask", m[0]));
		}
		// mapKey turns a digit d into d + 1 and both '#' and '*' into 11. The negative codes give
		// the values listed, and any other code gives 0.
		int[][] codes = { { '0', 1 }, { '9', 10 }, { '#', 11 }, { '*', 11 }, { -1, 21 }, { -2, 32 }, { -5, 25 }, { -6, 25 }, { -7, 26 },
				{ 'A', 0 } };
		for (int[] c : codes) {
			assertEquals(c[1], Phone.call("MainMenuCanvas", "mapKey", c[0]));
		}
	}

	/** The player's sprite set, as a level loads it from /s0. */
	static Object playerSprites() throws Exception {
		// PackMaker puts the player's set, objectSet(0), at entry 0 of /s0. The pack is opened
		// cached, so the entry can be read by index.
		Phone.call("GameView", "openResource", "/s0", true);
		Object set = Class.forName("SpriteSet", true, Phone.loader).getDeclaredConstructor().newInstance();
		set.getClass().getMethod("load", byte[].class, int.class).invoke(set, Phone.call("GameView", "readResource", 0, false), 0);
		Phone.call("GameView", "clearResource");
		return set;
	}

	static Object actor() throws Exception {
		Constructor<?> c = Class.forName("Actor", true, Phone.loader).getDeclaredConstructor();
		return c.newInstance();
	}

	@Test
	public void anObjectRecordReadsBackAsItWasWritten() throws Exception {
		// A 40-word object store whose first record starts at word 0.
		Phone.set("GameView", "objectData", new int[40]);
		Phone.set("GameView", "objectOffsets", new short[] { 0, 0 });
		Object a = actor();
		Phone.set(a, "type", 65537);
		Phone.set(a, "posX", 1234 << 8);
		Phone.set(a, "posY", 56 << 8);
		Phone.set(a, "flags", 0x2000001);
		Phone.set(a, "behaviorFlags", 0x20);
		Phone.set(a, "health", 3);
		Phone.set(a, "depth", 90);
		Phone.set(a, "frame", 2);
		Phone.set(a, "animId", 4);
		Phone.set(a, "mode", 7);
		// negative low halves do not borrow from the high ones
		Phone.set(a, "subMode", -3);
		Phone.set(a, "extents", new short[] { -5, 7, -9, 11 });
		Phone.set(a, "pathIndex", 2);
		Phone.set(a, "pathPos", 1);
		Phone.set(a, "speed", 1536);
		Phone.set(a, "forward", true);
		Phone.set(a, "pathX", 40 << 8);
		Phone.set(a, "pathY", 60 << 8);
		int end = (Integer) a.getClass().getMethod("writeState", int.class).invoke(a, 0);
		// 13 words, the three route words of a moving type, then 3 + 7 params
		assertEquals(26, end);
		Object b = actor();
		// reset(0) reads the record at word 0 into a fresh actor. Every field written above must
		// come back equal.
		a.getClass().getMethod("reset", int.class).invoke(b, 0);
		for (String f : new String[] { "type", "posX", "posY", "flags", "behaviorFlags", "health", "depth", "frame", "animId", "mode",
				"subMode", "pathIndex", "pathPos", "speed", "pathX", "pathY" }) {
			assertEquals(f, Phone.num(a, f), Phone.num(b, f));
		}
		assertEquals(true, Phone.get(b, "forward"));
		assertArrayEquals((short[]) Phone.get(a, "extents"), (short[]) Phone.get(b, "extents"));
	}

	@Test
	public void objectsComeAliveNearTheViewOrAlwaysWithTheirFlag() throws Exception {
		int[] data = new int[40];
		Phone.set("GameView", "objectData", data);
		// scrollX holds the view's left edge negated and in 8-bit fixed point, so the view starts
		// at x 1000.
		Phone.set("GameView", "scrollX", -1000 << 8);
		Phone.set("GameView", "scrollY", 0);
		// view 1000..1240 x 0..280; a plain type wakes 120 pixels around it
		assertEquals(true, Phone.call("Actor", "isOnScreen", -1, 65543, 1300 << 8, 100 << 8, 0));
		assertEquals(false, Phone.call("Actor", "isOnScreen", -1, 65543, 1400 << 8, 100 << 8, 0));
		assertEquals(false, Phone.call("Actor", "isOnScreen", -1, 65543, 800 << 8, 100 << 8, 0));
		// chains and others wake 480 pixels around
		assertEquals(true, Phone.call("Actor", "isOnScreen", -1, 65537, 1600 << 8, 100 << 8, 0));
		// Setting 0x40000000 in word 4 of the record keeps the object awake even at x 5000.
		data[4] = 0x40000000;
		assertEquals(true, Phone.call("Actor", "isOnScreen", -1, 65543, 5000 << 8, 100 << 8, 0));
		// an explicit box: left 1100..right 1200 as two packed shorts
		data[4] = 0;
		data[11] = 1100 | 10 << 16;
		data[12] = 1200 | 20 << 16;
		// The box 1100 to 1200 meets the view, so the object wakes wherever it stands.
		assertEquals(true, Phone.call("Actor", "isOnScreen", -1, 65543, 9000 << 8, 100 << 8, 0));
		data[11] = 1300 | 10 << 16;
		data[12] = 1400 | 20 << 16;
		// A box outside the view keeps the object asleep, though its own x of 1100 is inside the
		// view.
		assertEquals(false, Phone.call("Actor", "isOnScreen", -1, 65543, 1100 << 8, 100 << 8, 0));
	}

	@Test
	public void fixedPointGeometryHelpers() throws Exception {
		// Angles are thousandths of a radian and results are scaled by 1000. sin 0.5 gives 480 and
		// cos 0.5 gives 875. 3642 is about π + 0.5, where the sine turns negative. A turn is 6284,
		// so wrapAngle(-100) gives 6184.
		assertEquals(5, Phone.call("Actor", "approxHypot", 3, 4));
		assertEquals(480, Phone.call("Actor", "sinFixed", 500));
		assertEquals(875, Phone.call("Actor", "cosFixed", 500));
		assertEquals(-480, Phone.call("Actor", "sinFixed", 3642));
		assertEquals(6184, Phone.call("Actor", "wrapAngle", -100));
		// Boxes that only touch at x 10 still overlap. A one-pixel gap at 11 does not.
		assertEquals(true, Phone.call("Actor", "boxesOverlap", new int[] { 0, 0, 10, 10 }, 0, new int[] { 10, 10, 20, 20 }, 0));
		assertEquals(false, Phone.call("Actor", "boxesOverlap", new int[] { 0, 0, 10, 10 }, 0, new int[] { 11, 0, 20, 20 }, 0));
	}

	@Test
	public void spriteSetAnimationsStepWithTheirTimingsAndBoundsFollowTheFrame() throws Exception {
		Object set = playerSprites();
		// Animation 6 has two steps of 3 ticks each. Animation 500 is past the set's 110
		// animations and reports 0 frames.
		assertEquals(2, set.getClass().getMethod("getFrameCount", int.class).invoke(set, 6));
		assertEquals(3, set.getClass().getMethod("getFrameDuration", int.class, int.class).invoke(set, 6, 1));
		assertEquals(0, set.getClass().getMethod("getFrameCount", int.class).invoke(set, 500));
		Object a = actor();
		Phone.set(a, "sprite", set);
		Phone.set(a, "posX", 100 << 8);
		a.getClass().getMethod("setAnimation", int.class, int.class).invoke(a, 6, 0);
		// Bounds come from the frame's box (-8, -30, 16 wide, 30 high) as left, top, right and
		// bottom, each shifted left by 8 bits.
		assertArrayEquals(new int[] { -8 << 8, -30 << 8, 8 << 8, 0 }, (int[]) Phone.get(a, "bounds"));
		int[] finished = new int[7];
		for (int tick = 0; tick < 7; tick++) {
			a.getClass().getMethod("animate").invoke(a);
			// Each tick records the frame times 10, plus 1 when the animation has just finished.
			finished[tick] = Phone.num(a, "frame") * 10 + ((Boolean) Phone.get(a, "animFinished") ? 1 : 0);
		}
		// three ticks a step, and the end of the animation is told on the tick it wraps
		assertArrayEquals(new int[] { 0, 0, 10, 10, 10, 1, 0 }, finished);
		// the attack step of the combo has an attack box in front, mirrored with the facing
		int[] box = new int[4];
		// Arguments after the box: animation 72, step 1, and the last one 0 or 1 for facing. Step
		// 1 shows frame 2, whose attack box (8, -26, 14 wide, 22 high) spans 8 to 22 across and
		// -26 to -4 down.
		set.getClass().getMethod("getCollisionBox", int[].class, int.class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(set, box, 72, 1, 0, 0, 0, 0, 0);
		assertArrayEquals(new int[] { 8 << 8, -26 << 8, 22 << 8, -4 << 8 }, box);
		set.getClass().getMethod("getCollisionBox", int[].class, int.class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(set, box, 72, 1, 0, 0, 0, 0, 1);
		assertArrayEquals(new int[] { -22 << 8, -26 << 8, -8 << 8, -4 << 8 }, box);
		set.getClass().getMethod("getCollisionBox", int[].class, int.class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(set, box, 72, 0, 0, 0, 0, 0, 0);
		// Step 0's frame has no attack box, and the result has its right edge left of its left
		// edge.
		assertTrue(box[2] < box[0]);
	}

	@Test
	public void aFlyerThatShowsItsPieceAgainIsRemovedOnceAndSpawnsNothing() throws Exception {
		Object[] dynamics = (Object[]) Phone.get("GameView", "dynamicPool");
		Object piece = ((Object[]) Phone.get("GameView", "objectPool"))[0];
		int pieceFlags = Phone.num(piece, "flags");
		// 0x800000 is the hidden bit. Piece 0 of the pool is hidden before the flyer runs, and its
		// flags are restored afterwards.
		Phone.set(piece, "flags", pieceFlags | 0x800000);
		Object flyer = actor();
		// 65545 is the type code of object type 9, the flyer.
		Phone.set(flyer, "type", 65545);
		Phone.set(flyer, "animFinished", true);
		int[] params = (int[]) Phone.get(flyer, "params");
		params[4] = 2;
		params[5] = 0;
		params[7] = 1;
		Phone.call(flyer, "updateFlyer");
		int shown = Phone.num(piece, "flags");
		Phone.set(piece, "flags", pieceFlags);
		// its piece is shown again, and the end of an ordinary flight (an item dropped) is not run
		assertEquals(0, shown & 0x800000);
		// Every dynamic slot is still -1, so no dropped item was spawned.
		for (Object d : dynamics) {
			assertEquals("a dropped item", -1, Phone.num(d, "slot"));
		}
		assertEquals(1, params[7]);
	}

	@Test
	public void hiddenObjectsTouchNothingEvenInState3() throws Exception {
		// resolveContact reads Actor.player, Actor.probe and GameView.pendingDelay, so the shared
		// values are saved and restored in the finally block.
		Object oldPlayer = Phone.player(), oldProbe = Phone.get("Actor", "probe");
		int oldDelay = Phone.num("GameView", "pendingDelay");
		Object p = actor(), a = actor();
		Phone.set(p, "bounds", new int[] { -8 << 8, -30 << 8, 8 << 8, 0 });
		Phone.set(a, "bounds", new int[] { -8 << 8, -30 << 8, 8 << 8, 0 });
		// a cutscene trigger in state 3 on the player: touched, it drops its contact bits
		Phone.set(a, "type", 65559);
		Phone.set(a, "animId", 3);
		Phone.set("Actor", "player", p);
		Phone.set("Actor", "probe", actor());
		Phone.set("GameView", "pendingDelay", 5);
		try {
			// Hidden (0x800000), the trigger keeps behaviorFlags 0x1ef untouched. Shown, touching
			// clears them to 0. In both cases the call returns false.
			for (int hidden : new int[] { 0x800000, 0 }) {
				Phone.set(a, "flags", hidden);
				Phone.set(a, "behaviorFlags", 0x1ef);
				assertEquals(false, Phone.call(a, "resolveContact", p, 0xf));
				assertEquals("flags " + Integer.toHexString(hidden), hidden != 0 ? 0x1ef : 0, Phone.num(a, "behaviorFlags"));
			}
		} finally {
			Phone.set("Actor", "player", oldPlayer);
			Phone.set("Actor", "probe", oldProbe);
			Phone.set("GameView", "pendingDelay", oldDelay);
		}
	}

	@Test
	public void aRunningJumpKeepsGainingSpeedInTheAir() throws Exception {
		// steering in the air stops at 2048, but not in a running animation (1 and its slope variants)
		Phone.set("GameView", "paused", true);
		Phone.waitFor("the frame drawn", () -> !Phone.flag("GameView", "painting"));
		// 8192 is the mask keyToMask gives code -4, held through keysPrev.
		Phone.set("GameView", "keysPrev", 8192);
		Object a = actor();
		Phone.set(a, "animId", 1);
		Phone.set(a, "velX", 2000);
		// facing right, the right key held: one tick adds 2048
		Phone.call(a, "updateAirMotion");
		Phone.set("GameView", "keysPrev", 0);
		Phone.set("GameView", "paused", false);
		// 2000 + 2048 = 4048, above the 2048 cap the air steering keeps for other animations.
		assertEquals(4048, Phone.num(a, "velX"));
	}

	@Test
	public void landingOnATrackDrawnRightToLeftPullsAlongTheWayTheActorFaces() throws Exception {
		Phone.set("GameView", "paused", true);
		Phone.waitFor("the frame drawn", () -> !Phone.flag("GameView", "painting"));
		// The track table is shared, so it is swapped for a single edge here and restored in the
		// finally block.
		Object tracks = Phone.get("Actor", "segments");
		int count = Phone.num("Actor", "segmentCount");
		// one edge drawn from (200, 100) down to (100, 150): going right it climbs
		Phone.set("Actor", "segments", new int[][] { { 0, 1, 0, 0, 0, 0, 200 << 8, 100 << 8, 100 << 8, 150 << 8, 112 << 8 } });
		Phone.set("Actor", "segmentCount", 1);
		// computeBounds recomputes the bounds of segment 0 after the table is replaced, before
		// anything tests against it.
		Phone.call("Actor", "computeBounds", 0);
		try {
			Object a = actor();
			Phone.set(a, "posX", 150 << 8);
			Phone.set(a, "posY", 120 << 8);
			// The actor falls at 10 pixels a tick, from a point inside the edge's span.
			Phone.set(a, "velY", 10 << 8);
			assertEquals(true, Phone.call(a, "tryAttachToTrack"));
			// facing right he climbs, and the pull along the track slows him
			assertTrue(Phone.num(a, "slopePull") < 0);
		} finally {
			Phone.set("Actor", "segments", tracks);
			Phone.set("Actor", "segmentCount", count);
			Phone.set("GameView", "paused", false);
		}
	}

	@Test
	public void aSecondLineUpAimsAtItsOwnArc() throws Exception {
		// updateSwinger changes Actor.player and Actor.activeOwner, so both are saved here and put
		// back before the asserts.
		Object player = Phone.player(), owner = Phone.get("Actor", "activeOwner"), me = actor(), first = actor(), second = actor();
		// the player's set, whose animation 16 has the five frames of the arc
		Phone.set(me, "sprite", playerSprites());
		Phone.set("Actor", "player", me);
		for (Object a : new Object[] { first, second }) {
			// 0x1000E is the type code of object type 14, the swinger.
			Phone.set(a, "type", 0x1000E);
			Phone.set(a, "posY", 100 << 8);
		}
		Phone.set(first, "posX", 300 << 8);
		Phone.set(second, "posX", 100 << 8);
		// the player right below the second, on the middle cell (frame 2) of its arc
		Phone.set(me, "posX", 100 << 8);
		Phone.set(me, "posY", 132 << 8);
		// The first swinger is far from the player. Lining up the second tears the first down.
		Phone.call(first, "updateSwinger", true, false);
		// the first is torn down as the second lines up
		Phone.call(second, "updateSwinger", true, false);
		// params[6] holds the arc frame the swinger aims at next.
		int next = ((int[]) Phone.get(second, "params"))[6];
		int velX = Phone.num(me, "velX"), velY = Phone.num(me, "velY");
		Phone.call(second, "updateSwinger", false, true);
		Phone.set("Actor", "player", player);
		Phone.set("Actor", "activeOwner", owner);
		// aimed at frame 2, the cell the player is on, the sweep goes on to frame 3
		assertEquals(3, next);
		// Lining up stops the player: both of his speeds are 0.
		assertEquals(0, velX);
		assertEquals(0, velY);
	}
}
