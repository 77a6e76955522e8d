/*
 * Runs the whole game on one canvas. A thread started by the constructor loads base data and then
 * asks for a repaint about every 83 ms. paint dispatches on screenId to a per-screen routine that
 * reads input edges, updates state and draws. Level objects are stored serialized in objectData
 * and are swapped into the 60-entry objectPool when they come near the view; a separate 20-entry
 * pool holds objects created at run time. The tile map is drawn a strip at a time into a
 * wrap-around back buffer that is copied to the screen under an eased camera. A small bytecode
 * interpreter runs cutscenes, and the same class reads packed resource files, draws text with
 * sprite fonts and keeps settings in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameView extends Canvas implements Runnable {
	private static GameView instance;
	public static Random random = new Random();

	/**
	 * Current screen. renderScreen dispatches on it and gameLoop stops when it becomes 0. The
	 * values handled are 1 drawSplashIntro, 2 updateStage, 4 drawSplash, 5 drawMainMenu, 6
	 * drawLoading, 8 drawGame, 9 drawPauseMenu, 10 and 14 drawScrollText, 15 drawLevelResults and
	 * 16 the promo screen.
	 */
	public static int screenId;
	/**
	 * Per-screen frame counter. Several screens do their one-time drawing when it is 0, and
	 * setMenu resets it.
	 */
	public static int stateTimer;
	public static int frameTick;
	public static boolean paused;
	public static boolean painting;
	/**
	 * Two sprite sets loaded at startup. drawTextRange uses its font argument as the index into
	 * this array, so 0 and 1 are the two fonts.
	 */
	public static SpriteSet[] spriteSets = new SpriteSet[2];
	/**
	 * 37 frame sets indexed by set id. spriteSetTable holds four bytes per set: sets with a
	 * negative first byte are loaded once in the boot stage and kept, and the others are loaded
	 * per level.
	 */
	public static SpriteSet[] frames;
	/**
	 * Key masks expected in this order on the main menu. By keyToMask they are the number keys 1,
	 * 3, 7 and 9.
	 */
	public static final int[] unlockCodeKeys = { 2, 8, 128, 512 };
	public static int unlockCodeStep;
	public static boolean allLevelsUnlocked;
	/**
	 * Highest level number, counted from 1, that the level list lets the player pick. It is saved
	 * with the settings.
	 */
	public static int unlockedLevel = 1;
	public static int maxLevel;
	public static Graphics screenGraphics;
	/**
	 * Actors for level objects. An entry with slot -1 is free. Otherwise slot is the index of its
	 * record in objectData, or 10000 for an object loaded directly without a record.
	 */
	public static Actor[] objectPool = new Actor[60];
	/**
	 * Stack of free objectPool indices. Entries from poolTop upward are free: allocation takes
	 * freeSlots[poolTop] and increments poolTop, and release decrements poolTop and stores the
	 * index back. loadObjects refills it with 0..59.
	 */
	public static int[] freeSlots = new int[60];
	public static int poolTop = 0;
	/**
	 * Actors created at run time by createDynamic. slot holds the pool index while an entry is in
	 * use and -1 when it is free, and flag 0x80000 marks these actors.
	 */
	public static Actor[] dynamicPool = new Actor[20];
	public static Actor[] cutsceneActors = new Actor[11];
	/**
	 * Up to 10 actors registered by addObject. Removal shifts later entries down so the list stays
	 * packed.
	 */
	public static Actor[] objectList = new Actor[10];
	public static int objectCount;
	/**
	 * Actors updated a second time inside updateCamera, after the camera has moved. The list is
	 * kept packed the same way as objectList.
	 */
	public static Actor[] updateList = new Actor[10];
	public static int updateCount;
	/**
	 * Three ints per event: a packed word, then x and y in pixels. The word holds the animation in
	 * bits 0-7, the visible bit 0x100, a flip bit 0x200 and the frame set from bit 10 up.
	 */
	public static int[] eventBuffer;
	public static int eventCount;
	/**
	 * One shared actor used to test and draw every event. It is created from the first event
	 * record.
	 */
	public static Actor eventActor;
	/**
	 * One entry per record in objectData: -1 while the record is dormant, the objectPool index
	 * while it is active, and -9999 once it has been removed for good.
	 */
	public static int[] slotMap = new int[300];
	public static int objectSlots = 0;
	public static Actor[] drawOrder;
	public static int drawCount = 0;
	public static byte[] levelData;
	/**
	 * Start position of each record as two shorts, x then y, written by loadObjects.
	 */
	public static short[] objectPositions = new short[600];
	/**
	 * Serialized actor state of all records, back to back. Record n runs from objectOffsets[n] to
	 * objectOffsets[n + 1]. Word 1 is the variant, words 2 and 3 the position, word 4 the flags
	 * and word 9 the id that findObject matches.
	 */
	public static int[] objectData;
	public static short[] objectOffsets = new short[300];
	/**
	 * Reused actor that turns a level record into state words before writeState stores them.
	 */
	public static Actor scratchObject = new Actor();
	public static int dataOffset = 0;
	public static int mapWidth;
	public static int mapHeight;
	public static short[] tileData;
	/**
	 * Back layer of the map, one byte per cell. Bits 0-6 index tileImagesB, 127 means empty, and
	 * bit 7 flips the tile.
	 */
	public static byte[] tileMap1;
	public static short[] tileAttrs;
	/**
	 * Front layer, in the same byte format, indexing tileImagesA. It is drawn even in
	 * tileOnlyMode.
	 */
	public static byte[] tileMap2;
	// 2 bits of collision flags per map cell, four cells per byte
	public static byte[] cellFlags;
	public static Image[] tileImagesA;
	public static Image[] tileImagesB;
	/**
	 * Index of the loaded level counted from 0, or -1 when none is loaded. resetLevel unloads the
	 * stage data when this differs from selectedLevel.
	 */
	public static int levelIndex;
	/**
	 * First byte of the level's stageData entry. It picks the tile image files and the music, and
	 * it changes some camera margins.
	 */
	public static int levelTheme;
	/**
	 * Level to load next, counted from 0. handleAction sets it to the action id minus 7 for
	 * actions 8 to 13.
	 */
	public static int selectedLevel;
	public static byte[] stageData;
	public static byte[] objectTypeTable;
	public static byte[] spriteSetTable;
	/**
	 * Step counter of the staged loaders updateStage and drawLoading, which run one step per
	 * frame. setScreen resets it for screens 2 and 6.
	 */
	public static int stage;
	public static Image loadingBar;
	public static Graphics loadingGraphics;
	/**
	 * Gradient colors as red, green and blue. drawLoading uses colorFg at the center of the
	 * loading screen and colorBg at its edges and behind the loading bar.
	 */
	private static int[] colorFg = new int[] { 69, 214, 174 };
	private static int[] colorBg = new int[] { 0, 1, 21 };
	/**
	 * For each selectedLevel, the string ids shown in the first and the second half of loading. -1
	 * means a random pick from randomLoadingStrings.
	 */
	public static final int[][] levelLoadingStrings = new int[][] { { 59, 51 },
			{ -1, -1 }, { 53, 61 }, { 55, 58 }, { 54, 57 }, { -1, -1 },
			{ 55, -1 }, { 56, -1 } };
	public static final int[] randomLoadingStrings = new int[] { 52, 57, 58, 60 };
	public static int loadingStringId;
	// pairs of (old flag value, cell index) so changed cell flags can be restored
	public static int[] undoStack;
	/**
	 * Index of the top undo entry, or -1 when the stack is empty.
	 */
	public static int undoTop;
	public static String titleText;
	/**
	 * Set by hideNotify on the results screen so that drawLevelResults draws its header again when
	 * the screen is shown.
	 */
	public static boolean resumeRequested;
	/**
	 * When true, updateCamera eases scrollX and scrollY toward camX and camY. When false, it jumps
	 * straight there.
	 */
	public static boolean scrolling = true;
	/**
	 * Camera targets in 8.8 fixed point, stored negated: camX = -worldX + s puts worldX at s / 256
	 * pixels from the view's left edge. The view's left edge is at -camX >> 8 pixels.
	 */
	public static int camX;
	public static int camY;
	/**
	 * Screen offsets used by camera override bits 0x10 and 0x20.
	 */
	public static int dragX = 0;
	public static int dragY = 0;
	/**
	 * Actor the camera is locked to by lockCameraTo. Its params choose how the camera is held and
	 * bounded.
	 */
	public static Actor followTarget;
	/**
	 * When set, the map wraps horizontally between columns portalMinX and portalMaxX, and the
	 * horizontal scroll clamps are skipped.
	 */
	public static Actor portalTarget;
	public static int portalMinX;
	public static int portalMinY;
	public static int portalMaxX;
	/**
	 * Set by centerCamera when the target stands still, so that updateCamera leaves scrollX alone.
	 */
	public static boolean noFollow = false;
	/**
	 * Frames of shake left. The sign of the value passed to setShake picks the axis.
	 */
	public static int shakeAmount;
	public static boolean shakeVertical;
	/**
	 * Screen rectangle the play view is drawn into, set by setClipRegion.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	/**
	 * Current view position, in the same negated 8.8 form as camX.
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * Actor using frames[36], created in the boot stage.
	 */
	public static Actor playerSprite;
	public static int hudChanges = 0;
	/**
	 * drawHealthBar draws the bar only while healthBarMax is nonzero.
	 */
	public static int healthBarMax = 0;
	public static int healthBarValue = 0;
	/**
	 * View position last drawn into the back buffer, in cells and in pixels. A value of -1 makes
	 * updateViewport redraw the whole view.
	 */
	public static int lastCellY;
	public static int lastCellX;
	public static int lastPixY;
	public static int lastPixX;
	/**
	 * Wrap-around tile buffer: 13 by 15 cells of 20 px in its top 260 by 300 pixels. buildBackdrop
	 * also draws the menu backdrop into it and returns this same image.
	 */
	public static Image backBuffer = Image.createImage(260, 320);
	public static Graphics backGraphics = backBuffer.getGraphics();
	/**
	 * Makes the next updateViewport call redraw every cell.
	 */
	public static boolean forceRedraw = false;
	/**
	 * While set, drawTiles clears cells to black and drawTile skips the back layer.
	 */
	public static boolean tileOnlyMode = false;
	/**
	 * Cutscene scripts of the level. Byte 0 is skipped; loadCutscene describes the layout.
	 */
	public static byte[] scriptData;
	public static boolean inCutscene;
	/**
	 * 0 for looping scripts and 21 for the others. setClipRegion narrows the view only when this
	 * is 0.
	 */
	public static int cutsceneFrame;
	public static int scriptIndex;
	/**
	 * Bounds of the running script: scriptStart is the first opcode, scriptJump the absolute skip
	 * target or a negative value, scriptEnd one past the last byte, and scriptPos the next byte to
	 * read.
	 */
	public static int scriptStart;
	public static int scriptJump;
	public static int scriptEnd;
	public static int scriptPos;
	public static int scriptSteps;
	public static int scriptDelay;
	public static boolean cutsceneLoop;
	/**
	 * Camera used instead of scrollX and scrollY while a cutscene runs. It is eased toward
	 * tweenTargetX and tweenTargetY over tweenFrames frames.
	 */
	public static int cutsceneCamX;
	public static int cutsceneCamY;
	public static int tweenTargetX;
	public static int tweenTargetY;
	public static int tweenFrames;
	/**
	 * fadeLevel steps toward fadeTarget / 32 when fading in and toward 0 otherwise. fadeActive
	 * holds the script while fadeLevel changes.
	 */
	public static int fadeTarget = 0;
	public static int fadeLevel = 0;
	public static boolean fadeIn = false;
	public static boolean fadeActive = false;
	/**
	 * Cutscene id that drawGame starts once pendingDelay counts below 0. A delay of -1 means
	 * nothing is pending.
	 */
	public static int pendingScreen;
	public static int pendingDelay;
	/**
	 * Row of menuTable being shown, or -1 before the first setMenu call.
	 */
	public static int menuId = -1;
	/**
	 * Selected row of menuItems, in the range 1 to length - 3.
	 */
	public static int menuSelection;
	public static byte[] menuItems;
	/**
	 * Menus as string ids. Entry 0 is the title and entries 1 to length - 3 are the rows; the last
	 * two are the left and right corner actions drawn by drawSoftKeys. handleAction treats every
	 * row value as an action id, and a corner action of 48 does nothing.
	 */
	private static byte[][] menuTable = {
			{ 48, 1, 14, 76, 2, 4, 5, 6, 41, 48 },
			{ 48, 7, 8, 9, 10, 11, 12, 13, 41, 40 }, { 2, 16, 42, 40 },
			{ 48, 21, 2, 4, 22, 23, 6, 41, 40 }, { 48, 24, 25, 26 },
			{ 33, 34, 35, 41, 48 }, { 48, 27, 28, 29 },
			{ 48, 37, 38, 39, 41, 40 }, { 48, 41, 48 }, { 48, 67, 41, 48 },
			{ 48, 68, 69, 70, 71 }, { 67, 64, 65, 66 }, { 48, 30, 31, 32 },
			{ 48, 62, 48, 40 }, { 48, 84, 80, 82, 83, 40, 41 },
			{ 48, 89, 90, 91 } };
	public static boolean soundOn = false;
	/**
	 * Saved with the settings. handleAction stores action - 37 in it, and action 65 tests it for
	 * nonzero.
	 */
	public static int difficulty = 38;
	/**
	 * Count of type 65543 records with props[1] equal to 0. loadObjects counts them and rankGrade
	 * compares them with Actor.coinsCollected.
	 */
	public static int totalCoins;
	/**
	 * Row stored by setMenu when leaving menus 0 and 3, and restored when returning to them.
	 */
	public static int lastSelection = 1;
	public static int bgScroll;
	private static Image hudTop;
	private static Image hudBottom;
	public static boolean menuMusicStarted = false;
	public static int textCount = 0;
	public static int textY = 0;
	private static Image backdrop = null;
	private static Image logo = null;
	private static int introTimer = 0;
	/**
	 * Input masks as produced by keyToMask. keysHeld comes from key events and keysPrev is the
	 * previous frame's keysHeld. keysPressed holds bits newly set this frame, and keysReleased
	 * holds taps released before any frame saw them.
	 */
	public static int keysPrev;
	public static int keysPressed;
	public static int keysHeld;
	public static int keysReleased;
	public static byte[][] soundData;
	public static byte[] scratchBytes;
	/**
	 * Sound that showNotify restarts, or -1 for none.
	 */
	public static int pendingResume = -1;
	private static String[] strings;
	/**
	 * Glyph indices of '0' and 'A' in the font's character order. drawTextRange uses them to look
	 * up digits and capitals without searching the table.
	 */
	public static final int digitBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&"
			.indexOf('0');
	public static final int letterBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&"
			.indexOf('A');
	/**
	 * Glyph for each character of the range being drawn, or -1 for characters not in the font.
	 */
	public static short[] glyphIdx = new short[75];
	/**
	 * Extra pixels added after each glyph, per font.
	 */
	public static final int[] charSpacing = new int[] { 0, 0 };
	/**
	 * Width in pixels of the text last measured by drawTextRange.
	 */
	public static int textWidth;
	/**
	 * Line breaks from wrapText. Line i covers the characters from textBreaks[i] + 1 up to
	 * textBreaks[i + 1].
	 */
	private static short[] textBreaks = new short[115];
	public static String resourceName;
	/**
	 * State of the open resource pack: entry count from the header, read cursor of a streamed
	 * pack, entry offsets, cached entries of a kept pack, and the open stream.
	 */
	public static int resourceCount;
	public static int resourceCursor;
	public static int[] resourceOffsets;
	public static byte[][] resourceCache;
	public static InputStream resourceStream;
	public static boolean tutorialDone;
	private static int resourceSlot = 2;

	static {
		// Every pool actor starts free, with slot -1.
		for (int i = 0; i < 60; i++) {
			objectPool[i] = new Actor();
			objectPool[i].slot = -1;
		}
		for (int i = 0; i < 20; i++) {
			dynamicPool[i] = new Actor();
			dynamicPool[i].slot = -1;
		}
	}

	/**
	 * Goes full screen, makes this canvas current and starts the thread whose run method loads
	 * data and loops. instance is set before that thread starts, and gameLoop relies on it.
	 */
	public GameView() {
		setFullScreenMode(true);
		GameView.instance = this;
		Display.getDisplay(GloftRRRA.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Shows the canvas again after a pause: clears paused and requests a repaint.
	 */
	public final void refreshScreen() {
		if (paused) {
			paused = false;
			// Shown again after pauseApp: the host sends a hide for a canvas set current while
			// it is already current, so only a canvas that lost the display is set again.
			if (Display.getDisplay(GloftRRRA.instance).getCurrent() != this)
				Display.getDisplay(GloftRRRA.instance).setCurrent(this);
		}
		repaint();
	}

	/**
	 * Loads the fonts and promo data, enters the boot screen and runs the frame loop until exit.
	 */
	public final void run() {
		Thread.yield();
		initGame();
		setScreen(2);
		gameLoop();
	}

	/**
	 * Does nothing while paused. The painting flag stops a nested call from drawing.
	 */
	public final void paint(Graphics graphics) {
		if (paused || painting) {
			return;
		}
		painting = true;
		renderScreen(graphics);
		painting = false;
	}

	/**
	 * Stops the frame loop and paint until refreshScreen or showNotify clears paused.
	 */
	public static void pauseGame() {
		paused = true;
	}

	/**
	 * Stops sound and removes the canvas from the display. screenId is not changed here.
	 */
	public static void exitGame() {
		stopSound();
		Display.getDisplay(GloftRRRA.instance).setCurrent(null);
	}

	/**
	 * Each pass requests a repaint, waits for it to finish, then yields until 83 ms have passed,
	 * which gives about 12 frames per second. The second clock test ends the wait if the clock
	 * goes backwards. Once screenId is 0 the settings are saved and the MIDlet is destroyed.
	 */
	private static void gameLoop() {
		frameTick = 0;
		while (screenId != 0) {
			Thread.yield();
			if (paused) {
				continue;
			}
			long startTime = System.currentTimeMillis();
			instance.repaint();
			instance.serviceRepaints();
			while (System.currentTimeMillis() - startTime < 83L
					&& System.currentTimeMillis() >= startTime) {
				Thread.yield();
			}
		}
		loadSettings(true);
		GloftRRRA.instance.destroyApp(true);
	}

	/**
	 * Remembers the playing sound for showNotify, stops sound, clears input and pauses.
	 */
	public final void hideNotify() {
		if (SoundPlayer.currentSound != -1) {
			pendingResume = SoundPlayer.currentSound;
		}
		stopSound();
		resetInput();
		paused = true;
		// The results screen keeps its timer and redraws its header when shown again. Other
		// screens restart their first-frame drawing.
		if (screenId == 15) {
			resumeRequested = true;
		} else {
			GameView.stateTimer = 0;
		}
		// During play outside a cutscene, the pause menu is opened. The case falls through, so the
		// pause screen starts on its first row.
		switch (screenId) {
		case 8:
			if (inCutscene) {
				return;
			}
			setMenu(3, 1);
			setScreen(9);
		case 9:
			menuSelection = 1;
			break;
		}
	}

	public final void showNotify() {
		paused = false;
		Actor.needsRedraw = true;
		// Music is not restarted on the pause screen.
		if (pendingResume != -1 && screenId != 9) {
			playSound(pendingResume);
			pendingResume = -1;
		}
	}

	/**
	 * Reads the two font sets from pack /d1. Each frame is rendered ahead, then modulePixels,
	 * moduleKinds and palettes are dropped so only the prepared frames stay in memory. Errors are
	 * swallowed, which can leave the sets partly loaded.
	 */
	private static void initGame() {
		try {
			System.gc();
			openResource("/d1", true);
			System.gc();
			spriteSets[1] = new SpriteSet();
			spriteSets[1].load(readResource(1, false), 0);
			spriteSets[0] = new SpriteSet();
			spriteSets[0].load(readResource(0, false), 0);
			for (int frame = 0; frame < spriteSets[1].frameCount; frame++) {
				spriteSets[1].prepare(frame, 0, -1, -1);
			}
			spriteSets[1].modulePixels = null;
			spriteSets[1].moduleKinds = null;
			spriteSets[1].palettes = (int[][]) null;
			System.gc();
			for (int frame = 0; frame < spriteSets[0].frameCount; frame++) {
				spriteSets[0].prepare(frame, 0, -1, -1);
			}
			spriteSets[0].modulePixels = null;
			spriteSets[0].moduleKinds = null;
			spriteSets[0].palettes = (int[][]) null;
			clearResource();
			System.out.println("IGP initialized ....");
			PromoScreen.initialize(GloftRRRA.instance);
			System.gc();
		} catch (Exception exception) {
		}
	}

	/**
	 * Boot loader for screen 2, one step per frame. Step 0 loads settings and the tables and
	 * strings from /d2; 1 loads sounds; 2 loads the kept frame sets from /s; 5 allocates buffers;
	 * 6 resets level state; 8 builds the backdrop; 30 moves to screen 1. On every frame the screen
	 * is cleared and image /g is drawn centered.
	 */
	private static void updateStage() {
		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 320);
		if (stage == 0) {
			try {
				logo = Image.createImage("/g");
			} catch (Exception exception) {
			}
			loadSettings(false);
			openResource("/d2", true);
			System.gc();
			stageData = readResource(0, false);
			objectTypeTable = readResource(1, false);
			spriteSetTable = readResource(2, false);
			loadStrings(readResource(3, false));
			clearResource();
		} else if (stage == 1) {
			loadSounds();
		} else if (stage == 2) {
			SpriteSet.setBudget(1, 0);
			frames = new SpriteSet[37];
			openResource("/s", true);
			int setIndex = 0;
			int entry = 0;
			while (setIndex < 37) {
				// A negative first byte marks a set that is loaded now and kept. Byte 1 is its
				// entry in /s, and the cached copy of that entry is dropped after loading.
				if (spriteSetTable[entry] < 0) {
					frames[setIndex] = new SpriteSet();
					frames[setIndex].load(readResource(spriteSetTable[entry + 1], false), 0);
					frames[setIndex].transFlag = 1;
					frames[setIndex].finishLoad();
					releaseResource(spriteSetTable[entry + 1]);
				}
				setIndex++;
				entry += 4;
			}
			playerSprite = new Actor();
			playerSprite.sprite = frames[36];
			SpriteSet.setBudget(1, 50);
			clearResource();
		} else if (stage == 5) {
			eventBuffer = new int[300];
			drawOrder = new Actor[60];
			undoStack = new int[400];
			undoTop = -1;
		} else if (stage == 6) {
			levelIndex = -1;
			resetLevel();
		} else if (stage == 7) {
		} else if (stage == 8) {
			backdrop = buildBackdrop();
		} else if (stage == 30) {
			setScreen(1);
			introTimer = 0;
		}
		stage++;
		try {
			if (logo == null)
				logo = Image.createImage("/g");
			screenGraphics.drawImage(logo, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		} catch (Exception exception) {
		}
	}

	/**
	 * Switches screen and runs its entry work. Screens 2 and 6 drop the backdrop images and
	 * restart the stage counter, and 6 also resets progress and stops sound. Screens 5 and 16
	 * unload the level, and 8 clears input.
	 */
	public static void setScreen(int id) {
		if (id == 6 || id == 2) {
			if (id == 6) {
				Actor.keepProgress = false;
				Actor.resetProgress();
				menuSelection = 1;
				stopSound();
			}
			if (backdrop != null) {
				backdrop = null;
				hudTop = null;
				hudBottom = null;
				System.gc();
			}
			stage = 0;
			stateTimer = 0;
			Actor.deathCount = 0;
		}
		if (id == 5)
			unloadStage();
		if (id == 8) {
			resetInput();
			menuSelection = 1;
			Actor.needsRedraw = true;
		}
		if (id == 16)
			unloadStage();
		screenId = id;
		lastSelection = 1;
	}

	/**
	 * Called from paint once per frame. keysPressed holds bits set now but not in the previous
	 * frame. screenGraphics is valid only during this call.
	 */
	private static void renderScreen(Graphics graphics) {
		keysPressed = ~keysPrev & keysHeld;
		keysPrev = keysHeld;
		screenGraphics = graphics;
		screenGraphics.setClip(0, 0, 240, 320);
		switch (screenId) {
		case 1:
			drawSplashIntro();
			break;
		case 2:
			updateStage();
			break;
		case 4:
			drawSplash();
			break;
		case 5:
			drawMainMenu();
			break;
		case 6:
			drawLoading();
			break;
		case 8:
			drawGame();
			break;
		case 9:
			drawPauseMenu();
			break;
		case 10:
		case 14:
			drawScrollText();
			break;
		case 15:
			drawLevelResults();
			break;
		case 16:
			MainMenuCanvas.update();
			if (MainMenuCanvas.screen == 1) {
				menuSelection = 3;
				setMenu(0, menuSelection);
				setScreen(5);
			}
			// The request runs on a new thread. The URL is read and cleared there, so it is sent
			// once.
			if (PromoScreen.pendingUrl != null) {
				try {
					new Thread() {
						public final void run() {
							try {
								String url = PromoScreen.pendingUrl;
								PromoScreen.pendingUrl = null;
								((MIDlet) GloftRRRA.instance)
										.platformRequest(url);
							} catch (Throwable e) {
							}
						}
					}.start();
				} catch (Exception e) {
				}
			}
			PromoScreen.paint(screenGraphics);
		}
		// A tap recorded by keyReleased stays in keysHeld for this one frame and is cleared here,
		// so a short press still registers.
		if (keysReleased != 0) {
			keysHeld = 0;
		}
		keysReleased = 0;
		screenGraphics = null;
	}

	/**
	 * Called after a level is finished. When levelIndex is below 6 the next level becomes
	 * pickable: with levelIndex 2, unlockedLevel becomes at least 4 (the list counts from 1),
	 * maxLevel becomes 3, and both are saved. selectedLevel is set for the results screen, which
	 * loads that level next.
	 */
	public static void advanceLevel() {
		if (levelIndex < 6) {
			if (unlockedLevel < levelIndex + 2) {
				unlockedLevel = levelIndex + 2;
			}
			maxLevel = levelIndex + 1;
			loadSettings(true);
		}
		selectedLevel = levelIndex + 1;
		setScreen(15);
		stateTimer = 0;
	}

	/**
	 * Activates the record whose word 9 equals id. A free pool actor is reset from the record,
	 * linked both ways through slot and slotMap, and set up. Returns null when no record matches
	 * or when the match was removed.
	 */
	public static Actor findObject(int id) {
		int poolIndex = freeSlots[poolTop];
		int slot = 0;
		while (slot < objectSlots) {
			if (id != objectData[objectOffsets[slot] + 9]) {
				slot++;
				continue;
			}
			if (slotMap[slot] == -9999) {
				return null;
			}
			objectPool[poolIndex].reset(slot);
			objectPool[poolIndex].slot = slot;
			slotMap[slot] = poolIndex;
			poolTop++;
			objectPool[poolIndex].setup();
			break;
		}
		if (slot < objectSlots) {
			return objectPool[poolIndex];
		}
		return null;
	}

	/**
	 * Takes the next free pool actor for an object that has no record, copies 11 props into it and
	 * initializes it from the type. The caller sets slot afterwards.
	 */
	private static Actor createObject(int type, int variant, int x, int y, int[] props) {
		int poolIndex = freeSlots[poolTop];
		poolTop++;
		System.arraycopy(props, 0, objectPool[poolIndex].params, 0, 11);
		objectPool[poolIndex].slot = -1;
		objectPool[poolIndex].initFromType(type, variant, x, y);
		return objectPool[poolIndex];
	}

	/**
	 * Removes an object for good. Dynamic actors go to removeDynamic. For the others, flag
	 * 0x10000000 marks Actor.collected, the pool index returns to freeSlots, the state is written
	 * to objectData, and slotMap is set to -9999 so updateObjects never activates the record
	 * again. An actor not found in objectPool is ignored.
	 */
	public static void removeObject(Actor obj) {
		if (obj == null)
			return;
		if ((obj.flags & 0x80000) != 0) {
			removeDynamic(obj);
			return;
		}
		if ((obj.flags & 0x10000000) != 0) {
			Actor.collected[obj.slot] |= 1;
		}
		int poolIndex;
		for (poolIndex = 0; poolIndex < 60 && objectPool[poolIndex] != obj; poolIndex++)
			;
		if (poolIndex == 60) {
			return;
		}
		poolTop--;
		freeSlots[poolTop] = poolIndex;
		if (obj == Actor.activeOwner)
			Actor.activeOwner = null;
		slotMap[obj.slot] = -9999;
		obj.writeState(objectOffsets[obj.slot]);
		removeFromList(obj);
		removeFromUpdate(obj);
	}

	/**
	 * Puts an active object back to sleep: its state is written to its record and slotMap is set
	 * to -1, so the record can be activated again. The caller returns the pool index to freeSlots.
	 */
	private static void detachObject(Actor obj) {
		if (obj == null)
			return;
		try {
			slotMap[obj.slot] = -1;
			obj.writeState(objectOffsets[obj.slot]);
			removeFromList(obj);
			removeFromUpdate(obj);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Frees a dynamicPool actor by setting slot to -1, which is the value createDynamic looks for.
	 */
	public static void removeDynamic(Actor obj) {
		if (obj == null)
			return;
		if ((obj.flags & 0x80000) != 0) {
			if (obj == Actor.activeOwner)
				Actor.activeOwner = null;
			obj.slot = -1;
			removeFromList(obj);
			new StringBuffer().append("Remove dynamic objs ").append(obj.type)
					.toString();
		}
	}

	/**
	 * Uses the first free dynamicPool entry and returns null when all 20 are in use. params are
	 * cleared and params[1] is set to param before initFromType. slot is -1 during initialization
	 * and the pool index afterwards.
	 */
	public static Actor createDynamic(int type, int variant, int x, int y, int param) {
		int index;
		for (index = 0; index < 20 && dynamicPool[index].slot != -1; index++)
			;
		if (index == 20)
			return null;
		for (int i = 0; i < dynamicPool[index].params.length; i++)
			dynamicPool[index].params[i] = 0;
		dynamicPool[index].params[1] = param;
		dynamicPool[index].slot = -1;
		dynamicPool[index].initFromType(type, variant, x, y);
		dynamicPool[index].slot = index;
		dynamicPool[index].flags |= 0x80000;
		new StringBuffer().append("Create dynamic objs ").append(type).toString();
		return dynamicPool[index];
	}

	/**
	 * Returns the new index. When 10 actors are already listed it prints a message and returns 0
	 * without adding.
	 */
	public static int addObject(Actor obj) {
		if (objectCount == 10) {
			System.out.println("AddObject(AI objs) OVERFLOW !");
			return 0;
		}
		objectList[objectCount] = obj;
		objectCount++;
		return objectCount - 1;
	}

	public static void removeFromList(Actor obj) {
		for (int i = 0; i < objectCount; i++) {
			if (objectList[i] != obj)
				continue;
			for (int j = i; j < objectCount - 1; j++)
				objectList[j] = objectList[j + 1];
			objectCount--;
			return;
		}

	}

	private static void removeFromUpdate(Actor obj) {
		for (int i = 0; i < updateCount; i++) {
			if (updateList[i] != obj)
				continue;
			for (int j = i; j < updateCount - 1; j++)
				updateList[j] = updateList[j + 1];
			updateCount--;
			return;
		}

	}

	/**
	 * Returns the first active pool actor whose params[0] equals type. Cutscene opcode 34 uses it.
	 */
	private static Actor findObjectByType(int type) {
		for (int i = 0; i < 60; i++) {
			if (objectPool[i].slot != -1 && objectPool[i].params[0] == type) {
				return objectPool[i];
			}
		}
		return null;
	}

	/**
	 * Appends an event drawn with frame set frame and animation param at x, y in pixels; flag sets
	 * the flip bit. Example: param 3, flag true and frame 8 give 3 | 0x200 | 8 << 10 = 8707.
	 */
	public static void addEvent(int x, int y, int frame, int param, boolean flag) {
		eventBuffer[eventCount * 3] = param;
		if (flag) {
			eventBuffer[eventCount * 3] |= 0x200;
		}
		eventBuffer[eventCount * 3] |= frame << 10;
		eventBuffer[eventCount * 3 + 1] = x;
		eventBuffer[eventCount * 3 + 2] = y;
		eventCount++;
	}

	/**
	 * Frees the per-level frame sets (those whose table byte 0 is not negative) and drops the map,
	 * tile images, script and object data. Sets kept from the boot stage stay loaded.
	 */
	private static void unloadStage() {
		for (int i = 0; i < 37; i++) {
			if (spriteSetTable[i * 4] >= 0 && frames[i] != null) {
				frames[i].free();
				frames[i] = null;
			}
		}
		SpriteSet.setBudget(2, 0);
		tileData = null;
		tileMap1 = null;
		tileImagesA = null;
		tileImagesB = null;
		tileAttrs = null;
		tileMap2 = null;
		cellFlags = null;
		scriptData = null;
		levelData = null;
		levelIndex = -1;
		objectData = null;
		System.gc();
	}

	/**
	 * Clears per-attempt state: camera, pools, lists, events, objects and redraw markers. Stage
	 * data is unloaded only when another level is selected, so restarting the same level keeps its
	 * map and images. Coins are cleared unless Actor.keepProgress is set, and any running cutscene
	 * is ended.
	 */
	private static void resetLevel() {
		scrollX = 0;
		scrollY = 0;
		camX = 0;
		camY = 0;
		tileOnlyMode = false;
		healthBarMax = 0;
		if (!Actor.keepProgress)
			Actor.coinsCollected = 0;
		forceRedraw = false;
		if (levelIndex != selectedLevel) {
			unloadStage();
		}
		Actor.clearReferences();
		for (int i = 0; i < 60; i++)
			objectPool[i].slot = -1;
		for (int i = 0; i < 20; i++)
			dynamicPool[i].slot = -1;
		objectCount = 0;
		followTarget = null;
		portalTarget = null;
		eventCount = 0;
		eventActor = null;
		objectData = null;
		objectSlots = 0;
		requestRedraw(false);
		hudChanges = 256;
		lastCellX = -1;
		lastCellY = -1;
		lastPixX = -1;
		lastPixY = -1;
		shakeAmount = 0;
		pendingScreen = -1;
		pendingDelay = -1;
		if (frames[0] != null) {
			frames[0].paletteIndex = 0;
		}
		endCutscene();
		System.gc();
	}

	/**
	 * Replays the loaded level. After resetLevel, the undo stack restores cell flags changed by
	 * camera locks, loadObjects rebuilds the records from levelData, and the camera snaps to the
	 * player. The redraw markers are cleared again after centerCamera so the next frame redraws
	 * the full view.
	 */
	public static void restartLevel() {
		resetLevel();
		flushTileUndo();
		loadObjects();
		lastCellY = -1;
		lastCellX = -1;
		Actor.restoreProgress();
		setScreen(8);
		centerCamera(true);
		scrollX = camX;
		scrollY = camY;
		lastCellX = -1;
		lastCellY = -1;
	}

	/**
	 * Resets the free stack, the coin count and objectData, then parses every record of levelData.
	 * Records whose type is not in the table are skipped. At the end objectData is cut down to the
	 * words used.
	 */
	private static void loadObjects() {
		for (int i = 0; i < 60; i++)
			freeSlots[i] = i;
		poolTop = 0;
		totalCoins = 0;
		dataOffset = 0;
		objectData = new int[6000];
		int pos = 0;
		if (levelData == null)
			return;
		int[] fields = new int[17];
		int[] props = new int[14];
		for (int i = 0; i < 300; i++)
			slotMap[i] = -1;
		// Records start with a count byte and then that many LE 16-bit fields, up to 17. Fields
		// 0-2 are the type, x and y, and the rest are props. A type is only accepted if it is
		// found among the first 37 four-byte entries of objectTypeTable.
		while (pos < levelData.length) {
			for (int i = 0; i < 17; i++)
				fields[i] = 0;
			int fieldCount = levelData[pos++] & 0xff;
			for (int i = 0; i < fieldCount; i++)
				fields[i] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			int typeCode = fields[0];
			int x = fields[1] * 1 / 1;
			int y = fields[2] * 1 / 1;
			for (int i = 0; i < 14; i++)
				props[i] = fields[i + 3];
			int entry;
			// Byte 0 of each entry is the code matched here. The entry's four bytes, read
			// little-endian and masked to 24 bits, form the type, so the type's low byte equals
			// the code; byte 3 is the variant.
			for (entry = 0; entry < 148
					&& typeCode != (objectTypeTable[entry] & 0xff); entry += 4)
				;
			if (entry < 148) {
				int type = readInt(objectTypeTable, entry) & 0xffffff;
				byte variant = objectTypeTable[entry + 3];
				if (type == 65543 && props[1] == 0)
					totalCoins++;
				// Event records become entries of eventBuffer drawn from frame set 8. The first
				// one also creates eventActor.
				if (type == 65544) {
					if (eventActor == null) {
						eventActor = createObject(type, variant, x, y, props);
						eventActor.slot = 10000;
					}
					addEvent(x, y, 8, props[1], (props[2] & 1) != 0);
					continue;
				}
				// These objects stay loaded for the whole level as pool actors with slot 10000 and
				// get no record.
				if (type == 196608 || type == 65540 || (props[2] & 4) != 0) {
					createObject(type, variant, x, y, props).slot = 10000;
					continue;
				}
				// Other records are serialized through scratchObject. objectOffsets[n + 1] is
				// written after each record, so it marks the end of the last record written.
				objectPositions[2 * objectSlots] = (short) x;
				objectPositions[2 * objectSlots + 1] = (short) y;
				System.arraycopy(props, 0, scratchObject.params, 0, 11);
				scratchObject.slot = objectSlots;
				scratchObject.initFromType(type, variant, x, y);
				objectData[dataOffset + 1] = variant;
				objectOffsets[objectSlots] = (short) dataOffset;
				dataOffset = scratchObject.writeState(dataOffset);
				objectOffsets[objectSlots + 1] = (short) dataOffset;
				objectSlots++;
			}
		}
		// Shrinks objectData to objectOffsets[objectSlots] words by copying twice, so the
		// 6000-word buffer can be collected.
		int[] trimmed = new int[objectOffsets[objectSlots]];
		System.arraycopy(objectData, 0, trimmed, 0, objectOffsets[objectSlots]);
		objectData = null;
		objectData = new int[objectOffsets[objectSlots]];
		System.arraycopy(trimmed, 0, objectData, 0, objectOffsets[objectSlots]);
		System.gc();
	}

	/**
	 * Loads the map of level levelIndex from pack /l0a0 followed by the level number counted from
	 * 1. Entry 1 is a header holding width and height as little-endian shorts, entries 3 and 4 are
	 * the two tile layers, and entry 5 is the packed cell flags. Pack /l0b holds two entries per
	 * level: the object records, then the cutscene script.
	 */
	private static void loadLevel() {
		openResource("/l0a0" + (levelIndex + 1), false);
		System.gc();
		readResource(0, false);
		byte[] header = readResource(1, false);
		readResource(2, false);
		tileMap1 = readResource(3, false);
		tileMap2 = readResource(4, false);
		cellFlags = readResource(5, false);
		System.gc();
		clearResource();
		System.gc();
		mapWidth = readShort(header, 0);
		mapHeight = readShort(header, 2);
		System.gc();
		openResource("/l0b", false);
		int firstEntry = levelIndex * 2;
		levelData = readResource(0 + firstEntry, false);
		scriptData = readResource(1 + firstEntry, false);
		System.gc();
		clearResource();
		System.gc();
		scrollX = 0;
		scrollY = 0;
	}

	/**
	 * Loads a tile sprite set from entry 0 of pack name and renders one Image per module with
	 * palette frameMode; moduleSizes holds two values per module. Returns null if loading fails.
	 */
	private static Image[] loadImages(String name, int frameMode) {
		Image[] images = null;
		System.gc();
		try {
			openResource(name, true);
			SpriteSet tiles;
			(tiles = new SpriteSet()).load(readResource(0, false), 0);
			clearResource();
			images = new Image[tiles.moduleSizes.length / 2];
			tiles.paletteIndex = frameMode;
			for (int i = 0; i < tiles.moduleSizes.length / 2; i++)
				images[i] = tiles.frameImage(i);
			tiles.free();
		} catch (Exception exception) {
		}
		System.gc();
		System.gc();
		return images;
	}

	/**
	 * Level loader for screen 6, one step per frame over 11 steps. Each frame draws the gradient
	 * and a loading string, then runs one step: reset, map, track data, frame sets, tile images,
	 * objects, and finally entering play. The bar image is built once and shown to a width of 240
	 * * stage / 10 pixels minus 5.
	 */
	private static void drawLoading() {
		if (loadingBar == null) {
			try {
				loadingBar = Image.createImage(240, 16);
				loadingGraphics = loadingBar.getGraphics();
				loadingGraphics.setClip(0, 0, 240, 16);
				loadingGraphics.setColor(colorBg[0], colorBg[1], colorBg[2]);
				loadingGraphics.fillRect(0, 0, 240, 16);
				drawTextSimple(loadingGraphics, new StringBuffer()
						.append(getString(15)).append(".............................................").toString(), 5, 3, Graphics.TOP | Graphics.LEFT, 1, 0);
			} catch (Exception exception) {
			}
		}
		drawGradient(2, colorFg, colorBg, 213);
		// The string changes only at steps 0 and 6 and stays in loadingStringId in between.
		if (stage == 0)
			loadingStringId = levelLoadingStrings[selectedLevel][0];
		else if (stage == 6)
			loadingStringId = levelLoadingStrings[selectedLevel][1];
		if (loadingStringId == -1)
			loadingStringId = randomLoadingStrings[Actor.randomPercent() % 4];
		drawText(screenGraphics, getStringSafe(loadingStringId), 120, 160, 18, 18, Graphics.VCENTER | Graphics.HCENTER,
				0, 0);
		if (stage == 1) {
			resetLevel();
			levelIndex = selectedLevel;
			System.gc();
		} else if (stage == 2) {
			loadLevel();
			System.gc();
		} else if (stage == 3) {
			loadStageData(levelIndex);
			System.gc();
		} else if (stage == 4) {
		} else if (stage == 5) {
			System.gc();
			// For each level, stageData holds a theme byte, a count and that many frame set ids,
			// and earlier levels are skipped by 2 + count bytes. Example: with earlier entries of
			// 3 and 5 sets, level 2 starts at 5 + 7 = 12.
			int pos = 0;
			int level = 0;
			while (level++ < levelIndex)
				pos += 2 + stageData[pos + 1];
			levelTheme = stageData[pos++];
			byte setCount = stageData[pos++];
			byte openPack = -1;
			SpriteSet.setBudget(2, 0);
			System.gc();
			for (int i = 0; i < setCount; i++) {
				byte setId;
				// spriteSetTable has 4 bytes per frame set. Byte 0 is the pack number, or negative for
				// sets kept for the whole session in stage 2. Byte 1 is the entry inside the pack,
				// and byte 3 chooses whether frames are prepared in advance.
				int entry = (setId = stageData[pos++]) << 2;
				if (spriteSetTable[entry] >= 0) {
					// Sets are read from pack /s followed by table byte 0, and the pack is
					// reopened only when that byte changes. The pack is streamed, so entries from
					// one pack must come in rising order or readResource returns null.
					if (openPack != spriteSetTable[entry]) {
						openPack = spriteSetTable[entry];
						openResource(new StringBuffer().append("/s").append(spriteSetTable[entry]).toString(), false);
					}
					System.gc();
					if (frames[setId] == null)
						frames[setId] = new SpriteSet();
					entry++;
					frames[setId].load(readResource(spriteSetTable[entry], false), 0);
					System.gc();
					// Sets whose table byte 3 is 0 or less finish loading with transFlag 2. The
					// others have every frame rendered ahead, their source data dropped and
					// transFlag set to -1.
					if (frames[setId] == null || spriteSetTable[setId * 4] < 0 || spriteSetTable[setId * 4 + 3] <= 0) {
						frames[setId].transFlag = 2;
						frames[setId].finishLoad();
						continue;
					}
					for (int frame = 0; frame < frames[setId].frameCount; frame++)
						frames[setId].prepare(frame, 0, -1, -1);
					frames[setId].modulePixels = null;
					frames[setId].moduleKinds = null;
					frames[setId].palettes = (int[][]) null;
					frames[setId].transFlag = -1;
					System.gc();
				}
			}
			clearResource();
		} else if (stage == 6) {
			SpriteSet.setBudget(2, 50);
		} else if (stage == 7) {
			tileImagesA = loadImages(new StringBuffer().append("/t").append(levelTheme).toString(), 0);
			System.gc();
		} else if (stage == 8) {
			tileImagesB = loadImages(new StringBuffer().append("/ts").append(levelTheme).toString(), 0);
			System.gc();
		} else if (stage == 9) {
			loadObjects();
			loadSettings(true);
			System.gc();
		} else if (stage == 10) {
			lastCellY = -1;
			lastCellX = -1;
			Actor.restoreProgress();
			setScreen(8);
			undoTop = -1;
			centerCamera(true);
			scrollX = camX;
			scrollY = camY;
			lastCellX = -1;
			lastCellY = -1;
			loadingBar = null;
			playSound(0 + levelTheme);
		}
		stage++;
		int barWidth = 240 * stage / 10;
		if (loadingBar != null) {
			screenGraphics.setClip(0, 264, barWidth - 5, 16);
			screenGraphics.drawImage(loadingBar, 0, 264, 0);
		}
	}

	/**
	 * Draws a fixed window of 12 by 16 cells of the back layer of map /l0a06, from column 227 and
	 * row 13, into backBuffer using tile set 2. It also loads the /st and /sc images drawn over
	 * the menu screens. It replaces tileMap1, tileMap2 and the map size, and it returns backBuffer
	 * itself, so later play drawing into that buffer overwrites the backdrop.
	 */
	private static Image buildBackdrop() {
		try {
			openResource("/l0a06", false);
			System.gc();
			byte[] header = readResource(1, false);
			tileMap1 = readResource(3, false);
			tileMap2 = readResource(4, false);
			System.gc();
			clearResource();
			System.gc();
			mapWidth = readShort(header, 0);
			mapHeight = readShort(header, 2);
			System.gc();
			clearResource();
			System.gc();
			scrollX = 0;
			scrollY = 0;
			tileImagesA = loadImages("/t2", 0);
			System.gc();
			tileImagesB = loadImages("/ts2", 0);
			System.gc();
		} catch (Exception exception) {
		}
		backGraphics.setClip(0, 0, 240, 320);
		for (int col = 0; col < 12; col++) {
			for (int row = 0; row < 16; row++) {
				int cell = col + 227 + (row + 13) * mapWidth;
				int tile = tileMap1[cell] & 0x7f;
				int transform = SpriteSet.transNormal;
				if ((tileMap1[cell] & 0x80) == 128)
					transform = SpriteSet.transFlip;
				if (tile != 127 && tileImagesB[tile] != null)
					backGraphics.drawRegion(tileImagesB[tile], 0, 0, 20, 20, transform, col * 20, row * 20, Graphics.TOP | Graphics.LEFT);
			}
		}
		try {
			hudTop = Image.createImage("/st");
			hudBottom = Image.createImage("/sc");
			System.gc();
		} catch (Exception exception) {
		}
		return backBuffer;
	}

	/**
	 * Returns the 2-bit flag of cell x, y. Cells outside the map read as 1, except horizontally
	 * while a portal wraps the map. Example: with portalMinX 10 and portalMaxX 20, x 23 maps to 10
	 * + 13 % 10 = 13, and x 7 maps to 20 - 3 % 10 = 17.
	 */
	public static int getTile(int x, int y) {
		if ((x < 0 || x >= mapWidth) && portalTarget == null) {
			return 1;
		}
		if (y < 0 || y >= mapHeight) {
			return 1;
		}
		int tileX = x;
		int tileY = y;
		if (portalTarget != null) {
			if (x > portalMaxX) {
				tileX = portalMinX + (x - portalMinX) % (portalMaxX - portalMinX);
			} else if (x < portalMinX) {
				tileX = portalMaxX - (portalMinX - x) % (portalMaxX - portalMinX);
			}
		}
		if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
			return 1;
		}
		int cell = tileX + tileY * mapWidth;
		try {
			// Four cells per byte, two bits each: cell 13 sits in byte 3 at bits 2 and 3.
			int shift = cell % 4 * 2;
			return (cellFlags[cell / 4] & 3 << shift) >> shift;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Pushes the old two bits and the cell index on the undo stack, then writes flag. Example:
	 * flag 1 on cell 6 clears bits 4 and 5 of byte 1 and then sets bit 4.
	 */
	private static void setTileFlag(int x, int y, int flag) {
		int cell;
		int shift = (cell = x + y * mapWidth) % 4 * 2;
		int mask = 3 << shift;
		undoStack[++undoTop] = (cellFlags[cell / 4] & mask) >> shift;
		undoStack[++undoTop] = cell;
		cellFlags[cell / 4] &= ~mask;
		cellFlags[cell / 4] |= (flag & 3) << shift;
	}

	/**
	 * Pops pairs in reverse order, cell first and then value, so a cell changed twice ends with
	 * the value it had before the first change. Leaves undoTop at -1.
	 */
	private static void flushTileUndo() {
		while (undoTop >= 0) {
			int cell;
			int shift = (cell = undoStack[undoTop--]) % 4 * 2;
			cellFlags[cell / 4] &= ~(3 << shift);
			cellFlags[cell / 4] |= undoStack[undoTop--] << shift;
		}
	}

	/**
	 * Clears Actor.segments, then hands entry level of pack /d3 to Actor.loadTrack.
	 */
	private static void loadStageData(int level) {
		Actor.segments = (int[][]) null;
		openResource("/d3", true);
		System.gc();
		Actor.loadTrack(readResource(level, false));
		clearResource();
	}

	/**
	 * One frame of play. A delayed cutscene may start first, and a running cutscene replaces the
	 * rest of the frame. Otherwise the key with mask 0x8000 opens the pause menu; if it is not
	 * pressed, objects update, the camera moves, the view and objects are drawn, the HUD redraws
	 * when Actor.needsRedraw is set, and objects animate last.
	 */
	private static void drawGame() {
		if (pendingDelay >= 0) {
			pendingDelay--;
			if (pendingDelay < 0) {
				startCutscene(pendingScreen, false);
				pendingScreen = -1;
			}
		}
		if (inCutscene) {
			stepCutscene();
			if (inCutscene) {
				updateCamera();
				drawFade();
			}
			return;
		}
		if ((keysPressed & 0x8000) != 0) {
			stopSound();
			setMenu(3, 1);
			setScreen(9);
			return;
		}
		updateObjects();
		// An update can change the screen or start a cutscene, and the rest of the frame is then
		// skipped.
		if (screenId != 8 || inCutscene) {
			return;
		}
		centerCamera(false);
		updateCamera();
		// In this player state the effect layer is drawn and the HUD is marked for redraw on every
		// frame.
		if (Actor.player.mode == 18 && Actor.player.subMode == 2) {
			drawEffects((Graphics) null);
			Actor.needsRedraw = true;
		}
		if (Actor.needsRedraw) {
			drawHud();
			Actor.needsRedraw = false;
		}
		drawHealthBar();
		screenGraphics.setClip(0, 0, 240, 320);
		spriteSets[0].drawFrame(screenGraphics, 82, 0, 320, 0, 0, 0);
		animateObjects();
	}

	/**
	 * On its first frame this draws the frozen view once, darkened by black diagonal lines every 3
	 * pixels, with black bars at the top and bottom. Later frames only draw the menu and read
	 * keys. Outside a cutscene, camX and camY are set to the scroll before drawing.
	 */
	private static void drawPauseMenu() {
		if (stateTimer == 0) {
			if (!inCutscene) {
				camX = scrollX;
				camY = scrollY;
			}
			updateViewport(-scrollX >> 8, -scrollY >> 8);
			drawBackground();
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(0);
			for (int x = -320; x < 240; x += 3)
				screenGraphics.drawLine(x, 0, x + 320, 320);
			screenGraphics.fillRect(0, 0, 240, 40);
			screenGraphics.fillRect(0, 288, 240, 32);
			stateTimer++;
		}
		screenGraphics.setClip(0, 0, 240, 320);
		drawMenuItems(true);
		handleMenuInput();
		return;
	}

	/**
	 * Shows the title from string 44 with its '*' (char 42) replaced by the level number, then
	 * coins, deaths and grade, each line appearing 10 frames after the previous one. The keys in
	 * mask 0xC020 first reveal all lines; pressed again, they go to the menus when selectedLevel
	 * is 7 or more and otherwise load selectedLevel.
	 */
	private static void drawLevelResults() {
		if (stateTimer == 0 || resumeRequested) {
			resumeRequested = false;
			titleText = getString(44);
			int pos = titleText.indexOf(42);
			titleText = new StringBuffer()
					.append(titleText.substring(0, pos))
					.append(levelIndex + 1)
					.append(titleText.substring(pos + 1, titleText.length()))
					.toString();
			camX = scrollX;
			camY = scrollY;
			updateCamera();
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(0);
			for (pos = -320; pos < 240; pos += 3)
				screenGraphics.drawLine(pos, 0, pos + 320, 320);
			screenGraphics.fillRect(0, 0, 240, 40);
			screenGraphics.fillRect(0, 288, 240, 32);
		}
		screenGraphics.setClip(0, 0, 240, 320);
		drawTextSimple(screenGraphics, titleText, 120, 100, Graphics.TOP | Graphics.HCENTER, 1, 0);
		if (stateTimer > 10)
			drawTextSimple(screenGraphics, new StringBuffer()
					.append(getString(45)).append(": ").append(Actor.coinsCollected)
					.toString(), 120, 130, Graphics.TOP | Graphics.HCENTER, 1, 0);
		if (stateTimer > 20)
			drawTextSimple(screenGraphics, new StringBuffer()
					.append(getString(46)).append(": ").append(Actor.deathCount)
					.toString(), 120, 160, Graphics.TOP | Graphics.HCENTER, 1, 0);
		if (stateTimer > 30)
			drawTextSimple(screenGraphics, new StringBuffer()
					.append(getString(47)).append(": ").append(rankGrade())
					.toString(), 120, 190, Graphics.TOP | Graphics.HCENTER, 1, 0);
		drawSoftKeys(43, -1);
		if ((keysPressed & 0xc020) != 0) {
			if (stateTimer < 30) {
				stateTimer = 30;
			} else {
				Actor.deathCount = 0;
				if (selectedLevel >= 7) {
					setScreen(5);
					setMenu(10, 1);
				} else {
					setScreen(6);
					Actor.coinsCollected = 0;
				}
			}
		}
		stateTimer++;
	}

	/**
	 * Collecting all coins starts the score at 100, more than half at 80, otherwise 60, and each
	 * death subtracts 20. A score of 80 or more gives A, 60 or more B, and lower C. Example: 6 of
	 * 10 coins and one death give 80 - 20 = 60, a B. With no coins in the level and none
	 * collected, the first case applies and no division happens.
	 */
	private static char rankGrade() {
		int score = 0;
		if (Actor.coinsCollected == totalCoins) {
			score = 100;
		} else if (Actor.coinsCollected * 100 / totalCoins > 50) {
			score = 80;
		} else {
			score = 60;
		}
		score -= 20 * Actor.deathCount;
		if (score >= 80) {
			return 'A';
		} else if (score >= 60) {
			return 'B';
		} else {
			return 'C';
		}
	}

	/**
	 * Runs once per frame. Without a portal, each live record is activated when near the view and
	 * put back to sleep when far away, and newly activated actors are then set up. After that,
	 * every active pool and dynamic actor without flag 0x200000 updates. Any exception silently
	 * ends this frame's update.
	 */
	private static void updateObjects() {
		try {
			frameTick++;
			if (portalTarget == null) {
				for (int slot = 0; slot < objectSlots; slot++) {
					int dataFlags;
					// Removed records and records with data flag 0x4000000 are not activated.
					if (slotMap[slot] == -9999
							|| ((dataFlags = objectData[objectOffsets[slot] + 4]) & 0x4000000) != 0)
						continue;
					int x;
					int y;
					if (slotMap[slot] >= 0) {
						x = objectPool[slotMap[slot]].posX;
						y = objectPool[slotMap[slot]].posY;
					} else {
						x = objectData[objectOffsets[slot] + 2];
						y = objectData[objectOffsets[slot] + 3];
					}
					boolean active;
					// Data flag 0x100000 uses a fixed test: within 120 pixels beyond the 240 by
					// 280 view on every side. Other records ask Actor.isOnScreen.
					if ((dataFlags & 0x100000) == 0) {
						active = Actor.isOnScreen(slot,
								objectData[objectOffsets[slot]], x, y, objectOffsets[slot]);
					} else {
						active = ((x >> 8 < (240 - (scrollX >> 8) + 120))
								&& (x >> 8 >= (-(scrollX >> 8) - 120))
								&& (y >> 8 < (280 - (scrollY >> 8) + 120)) && (y >> 8 >= (-(scrollY >> 8) - 120)));
					}
					// Activation takes a pool entry and marks it with 0x40000. setup runs in the
					// loop below, after all activations of this frame.
					if (active && slotMap[slot] == -1) {
						int poolIndex = freeSlots[poolTop];
						poolTop++;
						try {
							objectPool[poolIndex].reset(slot);
							objectPool[poolIndex].flags |= 0x40000;
						} catch (Exception e) {
						}
						objectPool[poolIndex].slot = slot;
						slotMap[slot] = poolIndex;
						continue;
					}
					// A far actor is released unless it is the camera lock.
					if (active || slotMap[slot] < 0
							|| (objectPool[slotMap[slot]] == followTarget))
						continue;
					poolTop--;
					freeSlots[poolTop] = slotMap[slot];
					detachObject(objectPool[slotMap[slot]]);
				}

				for (int i = 0; i < 60; i++) {
					if ((objectPool[i].flags & 0x40000) == 0)
						continue;
					objectPool[i].setup();
					objectPool[i].flags &= ~0x40000;
				}

			}
			int i;
			for (i = 0; i < 60; i++) {
				if ((objectPool[i].flags & 0x200000) == 0
						&& objectPool[i].slot != -1)
					objectPool[i].update();
			}

			for (i = 0; i < 20; i++) {
				if ((dynamicPool[i].flags & 0x200000) == 0
						&& dynamicPool[i].slot != -1)
					dynamicPool[i].update();
			}

		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Advances the animation of every active actor. drawGame calls it after drawing.
	 */
	private static void animateObjects() {
		for (int i = 0; i < 60; i++) {
			if (objectPool[i].slot != -1) {
				objectPool[i].animate();
			}
		}
		for (int i = 0; i < 20; i++) {
			if (dynamicPool[i].slot != -1)
				dynamicPool[i].animate();
		}
	}

	/**
	 * Sets the camera target from Actor.focusTarget or, when that is null, the player. snap places
	 * the target 68 px from the view's left edge, or 172 px when flag bit 0 is set, and its origin
	 * 210 px down. Without snap, overrides and the camera lock can fix each axis first, rules by
	 * state move any free axis, and the lock's bounds then clamp the result.
	 */
	private static void centerCamera(boolean snap) {
		Actor target = Actor.player;
		if (Actor.focusTarget != null)
			target = Actor.focusTarget;
		if (snap) {
			int facingRight = (target.flags & 1) == 0 ? 1 : 0;
			camX = -target.posX + (facingRight != 0 ? 17408 : 44032);
			camY = -target.posY + 53760;
			return;
		}
		int specialAnim = target == Actor.player && (target.animId == 15
				|| target.animId == 14 || target.animId == 75) ? 1 : 0;
		int xFixed = 0;
		int yFixed = 0;
		noFollow = false;
		// Actor.cameraOverride bits 1 and 2 place the target at 120 px across and 140 px down
		// (30720 and 35840 in 8.8). Bits 4 and 8 hold an axis as it is, and bits 0x10 and 0x20 use
		// dragX and dragY.
		if (Actor.cameraOverride != 0) {
			if ((Actor.cameraOverride & 1) != 0) {
				camX = -target.posX + 30720;
				xFixed = 1;
			}
			if ((Actor.cameraOverride & 2) != 0) {
				camY = -target.posY + 35840;
				yFixed = 1;
			}
			if ((Actor.cameraOverride & 4) != 0)
				xFixed = 1;
			if ((Actor.cameraOverride & 8) != 0)
				yFixed = 1;
			if ((Actor.cameraOverride & 0x10) != 0) {
				camX = -target.posX + dragX;
				xFixed = 1;
			}
			if ((Actor.cameraOverride & 0x20) != 0) {
				camY = -target.posY + dragY;
				yFixed = 1;
			}
		}
		// The lock's params[9] picks the mode. Mode 0 sets fixed screen offsets from params[7] and
		// params[8] in pixels, with -1 leaving that axis free. Mode 5 holds x against the player's
		// movement direction as given by params[2]. Other modes hold an axis that has no extent in
		// params[3..6].
		if (followTarget != null && followTarget.slot != -1) {
			if (followTarget.params[9] == 0) {
				if (followTarget.params[7] != -1) {
					camX = -target.posX + (followTarget.params[7] << 8);
					xFixed = 1;
				}
				if (followTarget.params[8] != -1) {
					camY = -target.posY + (followTarget.params[8] << 8);
					yFixed = 1;
				}
			} else if (followTarget.params[9] == 5) {
				if (followTarget.params[7] != -1) {
					if (followTarget.params[2] == 0
							&& Actor.player.velX < 0) {
						xFixed = 1;
					}
					if (followTarget.params[2] == 1
							&& Actor.player.velX > 0) {
						xFixed = 1;
					}
				}
				if (followTarget.params[8] != -1) {
					yFixed = 1;
				}
			} else {
				if (followTarget.params[3] == 0 && followTarget.params[5] == 0)
					xFixed = 1;
				if (followTarget.params[4] == 0 && followTarget.params[6] == 0) {
					yFixed = 1;
				}
			}
		}
		// For a free x axis the target is centered while carrying or in some states, held still
		// when idle (noFollow), and otherwise placed ahead in its facing direction. The target's
		// box is then kept at least 10 px inside the 240 px view on both sides.
		if (xFixed == 0) {
			if (target == Actor.player
					&& target.mode == 3) {
				camX = -target.posX + 30720;
			} else if (Actor.activeOwner != null
					&& Actor.activeOwner.velX != 0
					|| Actor.carried != null) {
				camX = -target.posX + 30720;
			} else if (target == Actor.player && (target.animId == 15 || target.animId == 14)) {
				camX = -target.posX + 30720;
			} else if (target.velX == 0
					&& specialAnim == 0
					&& (Actor.companion == null || Actor.companion.mode == 0)
					&& Actor.player.animId != 77
					&& (Actor.activeOwner == null || Actor.activeOwner.type != 65556 || Actor.activeOwner.animId != 0)) {
				noFollow = true;
			} else {
				int facingRight = (target.flags & 1) == 0 ? 1 : 0;
				if (levelTheme < 2) {
					// The facing offsets put the target 60 or 180 px from the left for themes 0
					// and 1, and 80 or 160 px for other themes.
					camX = -target.posX + (facingRight != 0 ? 15360 : 46080);
				} else {
					camX = -target.posX + (facingRight != 0 ? 20480 : 40960);
				}
			}
			if (camX < -target.posX - target.bounds[0] + 2560) {
				camX = -target.posX - target.bounds[0] + 2560;
				noFollow = false;
			} else if (camX - 61440 > -target.posX - target.bounds[2] - 2560) {
				camX = -target.posX - target.bounds[2] - 2560 + 61440;
				noFollow = false;
			}
		}
		// For a free y axis, mode 1 keeps the target's box at least 77.5 px from the top and the
		// bottom of the 280 px view. The other rules place the target at fixed heights, or place
		// its feet a margin above the bottom.
		if (yFixed == 0) {
			if (specialAnim != 0) {
				camY = -target.posY + 35840;
			} else if (Actor.carried != null) {
				camY = -target.posY + 35840;
			} else if (target == Actor.player && target.mode == 1) {
				if (target.posY + target.bounds[1] + camY < 19840) {
					camY = -target.posY - target.bounds[1] + 19840;
				} else if (-camY + 71680 - target.posY - target.bounds[3] < 19840) {
					camY = -(target.posY + target.bounds[3] + 19840 - 71680);
				}
			} else if (target == Actor.player && (target.mode == 3 || target.mode == 7)) {
				camY = -target.posY + 35840 + 5120;
			} else if (target != Actor.player) {
				camY = -target.posY + 35840 + 12800;
			} else {
				int bottomMargin;
				if (levelTheme < 2) {
					bottomMargin = 70;
				} else {
					bottomMargin = 93;
				}
				// Example for themes 0 and 1: the margin is 70. A box whose bottom is under 70 px
				// puts the origin 210 px down, and a deeper box puts its bottom at 265 px.
				if (target.bounds[3] < bottomMargin << 8) {
					camY = -target.posY + (280 - bottomMargin << 8);
				} else {
					camY = -target.posY - target.bounds[3] + 67840;
				}
			}
		}
		// Lock modes 1 and 2 keep the view inside the lock's rectangle: the view's left edge stays
		// at or right of posX + params[3] px, its right edge at or left of posX + params[5] px,
		// and the same holds vertically with params[4] and params[6].
		if (followTarget != null && followTarget.slot != -1 && (followTarget.params[9] == 1 || followTarget.params[9] == 2)) {
			if (followTarget.params[3] != 0 || followTarget.params[5] != 0) {
				if (camX > -followTarget.posX - (followTarget.params[3] << 8)) {
					camX = -followTarget.posX - (followTarget.params[3] << 8);
				} else if (camX - 61440 < -followTarget.posX - (followTarget.params[5] << 8)) {
					camX = -followTarget.posX - (followTarget.params[5] << 8) + 61440;
				}
			}
			if (followTarget.params[4] != 0 || followTarget.params[6] != 0) {
				if (camY > -followTarget.posY - (followTarget.params[4] << 8)) {
					camY = -followTarget.posY - (followTarget.params[4] << 8);
				} else if (camY - 71680 < -followTarget.posY - (followTarget.params[6] << 8)) {
					camY = -followTarget.posY - (followTarget.params[6] << 8)
							+ 71680;
				}
			}
		}
		// Camera overrides last one frame unless bit 31 is set.
		if (Actor.cameraOverride != 0
				&& (Actor.cameraOverride & 0x80000000) == 0) {
			Actor.cameraOverride = 0;
		}
	}

	/**
	 * This makes target the camera lock and marks the rectangle it spans (params[3..6] are pixel
	 * offsets from its position) as solid using 20-pixel cells. Every change is recorded on the
	 * undo stack, and releaseCamera restores it.
	 */
	public static void lockCameraTo(Actor target) {
		followTarget = target;
		int left = ((target.posX >> 8) + target.params[3]) / 20;
		int top = ((target.posY >> 8) + target.params[4]) / 20;
		int right = ((target.posX >> 8) + target.params[5]) / 20;
		int bottom = ((target.posY >> 8) + target.params[6]) / 20;
		// Vertical walls are placed when params[9] is below 1 or when a horizontal extent is set.
		// The rows run from top up to bottom and exclude bottom.
		if (followTarget.params[9] < 1 || followTarget.params[3] != 0
				|| followTarget.params[5] != 0) {
			for (int row = top; row < bottom; row++) {
				setTileFlag(right, row, 1);
				setTileFlag(left, row, 1);
			}

		}
		if (followTarget.params[9] < 1 || followTarget.params[4] != 0
				|| followTarget.params[6] != 0) {
			for (int col = left; col < right; col++) {
				setTileFlag(col, top, 1);
				setTileFlag(col, bottom, 1);
			}

		}
	}

	/**
	 * Removes the lock actor and undoes the cell flags set by lockCameraTo, together with every
	 * other entry on the undo stack.
	 */
	public static void releaseCamera() {
		if (followTarget == null)
			return;
		removeObject(followTarget);
		followTarget = null;
		flushTileUndo();
	}

	/**
	 * Computes the wrap bounds in cells from the portal's position plus params[3] and params[5] in
	 * pixels. getTile and drawTiles wrap columns with them, and the camera skips its horizontal
	 * clamps while a portal is set.
	 */
	public static void setPortal(Actor portal) {
		portalTarget = portal;
		portalMinX = ((portal.posX >> 8) + portal.params[3]) / 20;
		portalMinY = ((portal.posY >> 8) + portal.params[4]) / 20;
		portalMaxX = ((portal.posX >> 8) + portal.params[5]) / 20;
	}

	/**
	 * A positive amount shakes vertically and a negative one horizontally, for that many frames.
	 */
	public static void setShake(int amount) {
		if (amount > 0) {
			shakeAmount = amount;
			shakeVertical = true;
			return;
		}
		shakeAmount = -amount;
		shakeVertical = false;
	}

	/**
	 * The play view is 240 by 280 below the 40 px HUD. A looping cutscene (cutsceneFrame 0)
	 * narrows it to rows 60 to 260.
	 */
	private static void setClipRegion() {
		int x = 0;
		int y = 0;
		int top = 40;
		int height = 280;
		if (inCutscene && cutsceneFrame == 0) {
			top = 60;
			height = 200;
		}
		clipX = 0;
		clipY = top;
		clipW = 240;
		clipH = height;
	}

	/**
	 * Moves scrollX and scrollY toward camX and camY, or to the cutscene camera, clamps them to
	 * the map and applies shake. It then runs the second update list, refreshes event visibility,
	 * redraws the tiles that came into view and copies the buffer to the screen. Finally it draws
	 * actors sorted by depth, or the cutscene actors.
	 */
	private static void updateCamera() {
		// Lowest scroll values, where the view's right or bottom edge meets the map edge. A
		// 100-cell-wide map gives -(2000 - 240) << 8; the shift applies after the subtraction.
		int minScrollX = -(mapWidth * 20 - 240 << 8);
		int minScrollY = -(mapHeight * 20 - 280 << 8);
		if (inCutscene) {
			scrollX = cutsceneCamX;
			scrollY = cutsceneCamY;
		} else if (scrolling) {
			if (portalTarget == null) {
				if (camX > 0) {
					camX = 0;
				}
				if (camX < minScrollX) {
					camX = minScrollX;
				}
			}
			if (camY > 0) {
				camY = 0;
			}
			if (camY < minScrollY) {
				camY = minScrollY;
			}
			// The camera moves toward its target in whole pixels. The larger axis is capped at 60
			// px per frame, or 20 when the player moves under 10 px per frame and neither
			// Actor.carried nor Actor.activeOwner is set. The other axis is scaled so the
			// direction stays the same.
			int stepX = camX - scrollX >> 8;
			int stepY = camY - scrollY >> 8;
			int distX = stepX > 0 ? stepX : -stepX;
			int distY = stepY > 0 ? stepY : -stepY;
			int speedX = (Actor.player.velX > 0 ? Actor.player.velX : -Actor.player.velX) >> 8;
			int speedY = (Actor.player.velY > 0 ? Actor.player.velY : -Actor.player.velY) >> 8;
			int maxStep = 60;
			if (distX >= distY) {
				if (speedX < 10 && Actor.carried == null
						&& Actor.activeOwner == null) {
					maxStep = 20;
				}
				if (distX > maxStep) {
					// This is the 8.8 ratio of the minor axis to the major axis. For example, dx
					// 100 and dy 50 with a cap of 20 give ratio = 128, then dx 20 and dy 10. stepX
					// cannot be zero here because distX > maxStep.
					int ratio = (stepY << 8) / stepX;
					stepY = (stepX = stepX > 0 ? maxStep : -maxStep)
							* ratio >> 8;
				}
			} else if (distX < distY) {
				if (speedY < 10 && Actor.carried == null
						&& Actor.activeOwner == null) {
					maxStep = 20;
				}
				if (distY > maxStep) {
					int ratio = (stepX << 8) / stepY;
					stepX = (stepY = stepY > 0 ? maxStep : -maxStep)
							* ratio >> 8;
				}
			}
			// Each frame covers 4/5 of the capped step, so a 20 px step moves the view 16 px.
			// Horizontal movement stops while noFollow is set and no lock exists.
			if (!noFollow || followTarget != null) {
				scrollX += (stepX << 8) * 4 / 5;
			}
			scrollY += (stepY << 8) * 4 / 5;
		} else {
			scrollX = camX;
			scrollY = camY;
		}
		// The shake offset is shakeAmount / 2 pixels, with its sign set by parity: 6 moves +3 px,
		// then 5 moves -2.5 px, and so on down to 0.
		if (shakeAmount > 0) {
			int offset = shakeAmount << 7;
			if ((shakeAmount & 1) != 0)
				offset = -offset;
			if (shakeVertical) {
				scrollY += offset;
			} else {
				scrollX += offset;
			}
			shakeAmount--;
		}
		if (portalTarget == null) {
			if (scrollX > 0)
				scrollX = 0;
			if (scrollX < minScrollX)
				scrollX = minScrollX;
		}
		if (scrollY > 0)
			scrollY = 0;
		if (scrollY < minScrollY)
			scrollY = minScrollY;
		// Actors in updateList update here, after the scroll has settled for this frame.
		for (int i = 0; i < updateCount; i++) {
			Actor obj;
			if (((obj = updateList[i]).flags & 0x200000) == 0
					&& obj.slot >= 0)
				obj.update();
		}

		int viewX = -(scrollX >> 8);
		int viewY = -(scrollY >> 8);
		try {
			for (int i = 0; i < eventCount; i++) {
				// The shared eventActor is moved to each event's position only to test
				// visibility. Bit 0x100 of the event word records the result, and updateViewport
				// reads that bit.
				eventActor.posX = eventBuffer[i * 3 + 1] << 8;
				eventActor.posY = eventBuffer[i * 3 + 2] << 8;
				if (eventActor.isVisible(20480, 20480))
					eventBuffer[i * 3] |= 0x100;
				else
					eventBuffer[i * 3] &= 0xfeff;
			}
		} catch (Exception e) {
		}
		setClipRegion();
		try {
			updateViewport(viewX, viewY);
			drawBackground();
		} catch (Exception e) {
		}
		try {
			int pos;
			screenGraphics.setClip(clipX, clipY, clipW, clipH);
			// Visible pool and dynamic actors, and those flagged 0x80000000, are inserted by depth
			// with the lower depth drawn first. A new actor goes before earlier ones of equal
			// depth.
			if (!inCutscene) {
				drawCount = 0;
				int i = 0;
				for (i = 0; i < 60; i++) {
					Actor obj;
					if ((obj = objectPool[i]).slot != -1)
						if ((obj.flags & 0x80000000) != 0
								|| obj.isVisible(10240, 10240)) {
							// insert sorted by depth
							for (pos = 0; pos < drawCount
									&& drawOrder[pos].depth < obj.depth; pos++)
								;
							for (int j = drawCount; j > pos; j--)
								drawOrder[j] = drawOrder[j - 1];

							drawOrder[pos] = obj;
							drawCount++;
						}
				}

				for (i = 0; i < 20; i++) {
					Actor obj;
					if ((obj = dynamicPool[i]).slot != -1)
						if ((obj.flags & 0x80000000) != 0
								|| obj.isVisible(10240, 10240)) {
							for (pos = 0; pos < drawCount
									&& drawOrder[pos].depth < obj.depth; pos++)
								;
							for (int j = drawCount; j > pos; j--)
								drawOrder[j] = drawOrder[j - 1];

							drawOrder[pos] = obj;
							drawCount++;
						}
				}

				for (i = 0; i < drawCount; i++)
					drawOrder[i].draw(screenGraphics);
			} else {
				drawCutsceneActors();
			}
		} catch (Exception e) {
		}
		// With scrolling off, shaking draws 2 px black bars at the top of the view and the bottom
		// of the screen.
		if (!scrolling && shakeAmount > 0) {
			screenGraphics.setClip(0, 40, 240, 280);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 40, 240, 2);
			screenGraphics.fillRect(0, 318, 240, 2);
		}
	}

	/**
	 * Redraws the 40 px top strip from frames[36]. Lives are shown as digit frame 2 + (lives - 1),
	 * health as one icon per point 15 px apart, and the score as two digit frames for tens and
	 * units; frames 2 to 11 serve as digits.
	 */
	private static void drawHud() {
		screenGraphics.setClip(0, 0, 240, 40);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 40);
		frames[36].drawFrame(screenGraphics, 18, 5, 5, 0, 0, 0);
		frames[36].drawFrame(screenGraphics, 12, 38, 27, 0, 0, 0);
		frames[36].drawFrame(screenGraphics,
				2 + (Actor.lives - 1), 53, 27, 0, 0, 0);
		for (int i = 0; i < Actor.player.health; i++)
			frames[36].drawFrame(screenGraphics, 0, 73 + i * 15, 27, 0, 0, 0);
		frames[36].drawFrame(screenGraphics, 1, 172, 25, 0, 0, 0);
		frames[36].drawFrame(screenGraphics, 12, 189, 25, 0, 0, 0);
		frames[36].drawFrame(screenGraphics, 2 + Actor.score / 10,
				206, 25, 0, 0, 0);
		frames[36].drawFrame(screenGraphics, 2 + Actor.score % 10,
				222, 25, 0, 0, 0);
	}

	/**
	 * Draws a bar up to 180 px wide at 30, 50, scaled by value / max: red below a third, yellow
	 * below two thirds, otherwise green. Example: max 90 and value 30 give yellow and 60 px.
	 */
	private static void drawHealthBar() {
		if (healthBarMax != 0) {
			setClipRect(0, 0, 240, 280);
			if (healthBarValue < healthBarMax / 3) {
				screenGraphics.setColor(16711680);
			} else if (healthBarValue < healthBarMax * 2 / 3) {
				screenGraphics.setColor(16776960);
			} else {
				screenGraphics.setColor(65280);
			}
			screenGraphics.fillRect(30, 50, 180 * healthBarValue
					/ healthBarMax, 6);
			screenGraphics.setColor(0);
			screenGraphics.drawRect(30, 50, 180, 6);
		}
	}

	/**
	 * Makes the next updateViewport call redraw the whole view. flag sets tileOnlyMode for that
	 * redraw and for later draws.
	 */
	public static void requestRedraw(boolean flag) {
		tileOnlyMode = flag;
		forceRedraw = true;
	}

	/**
	 * Brings the wrap-around buffer up to date with the view whose top-left is world pixel x, y.
	 * Each world cell has a fixed place in the buffer (column times 20 modulo 260, row times 20
	 * modulo 300), so a move only needs the cells that came into view. Nothing is drawn while the
	 * view stays in the same cell. A first draw, or a jump of 13 columns or 15 rows, redraws all
	 * 13 by 15 cells, and visible events are then drawn into the buffer.
	 */
	private static void updateViewport(int x, int y) {
		int cellX = x / 20;
		int cellY = y / 20;
		int prevCellX = lastPixX / 20;
		int prevCellY = lastPixY / 20;
		if (forceRedraw) {
			drawTiles(cellX, cellY, cellX + 13, cellY + 15);
			forceRedraw = false;
		} else {
			if (cellX == lastCellX && cellY == lastCellY) {
				lastCellX = cellX;
				lastCellY = cellY;
				lastPixX = x;
				lastPixY = y;
				return;
			}
			if ((lastCellX == -1 && lastCellY == -1)
					|| Math.abs(cellX - prevCellX) >= 13
					|| Math.abs(cellY - prevCellY) >= 15) {
				drawTiles(cellX, cellY, cellX + 13, cellY + 15);
			} else {
				// redraw only the newly exposed column and row strips
				int minCellX = x >= lastPixX ? prevCellX : cellX;
				int minCellY = y >= lastPixY ? prevCellY : cellY;
				int maxCellX = cellX + prevCellX - minCellX;
				int maxCellY = cellY + prevCellY - minCellY;
				int colLeft;
				int colRight = (colLeft = lastPixX < x ? minCellX + 13
						: minCellX) - minCellX + maxCellX;
				// With no column change the strip would be empty, so it is widened by one column
				// on the side the view moved toward.
				if (colLeft == colRight) {
					if (x > lastPixX) {
						colLeft--;
					} else if (x < lastPixX) {
						colRight++;
					}
				}
				int colTop = lastPixY <= y ? maxCellY : minCellY;
				drawTiles(colLeft, colTop, colRight, colTop + 15);
				int rowLeft = maxCellX;
				int rowRight = minCellX + 13;
				int rowTop = lastPixY < y ? minCellY + 15 : minCellY;
				int rowBottom = lastPixY < y ? maxCellY + 15 : maxCellY;
				if (rowTop == rowBottom) {
					if (y > lastPixY) {
						rowTop--;
					} else if (y < lastPixY) {
						rowBottom++;
					}
				}
				drawTiles(rowLeft, rowTop, rowRight, rowBottom);
			}
		}
		lastCellX = cellX;
		lastCellY = cellY;
		lastPixX = x;
		lastPixY = y;
		// Events marked visible by updateCamera are drawn into the buffer with mirrored set only
		// for the call. Frame set 8 takes palette 0 below level index 5 and palette 1 from there
		// on.
		for (int i = 0; i < eventCount; i++) {
			if ((eventBuffer[i * 3] >> 8 & 1) == 1) {
				int eventX = eventBuffer[i * 3 + 1];
				int eventY = eventBuffer[i * 3 + 2];
				eventActor.sprite = frames[eventBuffer[i * 3] >> 10 & 0xff];
				eventActor
						.setAnimation(eventBuffer[i * 3] & 0xff, 16);
				if ((eventBuffer[i * 3] >> 9 & 1) == 1) {
					eventActor.flags |= 1;
				} else {
					eventActor.flags &= ~1;
				}
				if ((eventBuffer[i * 3] >> 10 & 0xff) == 8) {
					eventActor.sprite.paletteIndex = levelIndex < 5 ? 0 : 1;
				}
				eventActor.sprite.mirrored = true;
				eventActor.sprite.drawFrame(backGraphics,
						eventActor.animId, eventActor.frame, eventX,
						eventY, eventActor.flags, 0, 0);
				eventActor.sprite.mirrored = false;
			}
		}
	}

	/**
	 * Draws one cell at buffer position x, y: first the back layer from tileMap1 unless
	 * tileOnlyMode is set, then the front layer from tileMap2. Tile index 127 or a missing image
	 * draws nothing.
	 */
	private static void drawTile(Graphics graphics, int cell, int x, int y) {
		if (tileMap1 == null || tileMap2 == null)
			return;
		if (!tileOnlyMode) {
			int tile = tileMap1[cell] & 0x7f;
			int transform = SpriteSet.transNormal;
			if ((tileMap1[cell] & 0x80) == 128)
				transform = SpriteSet.transFlip;
			if (tile != 127 && tileImagesB[tile] != null) {
				graphics.drawRegion(tileImagesB[tile], 0, 0, 20, 20, transform, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		int tile = tileMap2[cell] & 0x7f;
		int transform = SpriteSet.transNormal;
		if ((tileMap2[cell] & 0x80) == 128)
			transform = SpriteSet.transFlip;
		if (tile != 127 && tileImagesA[tile] != null)
			graphics.drawRegion(tileImagesA[tile], 0, 0, 20, 20, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws cells from x1, y1 up to but not including x2, y2 at their wrapped buffer positions.
	 * The range is clamped to the map, except horizontally while a portal wraps columns. In
	 * tileOnlyMode the area is first cleared to black, and a range crossing the wrap edge needs
	 * two or four rectangles. Example: columns 12 to 14 give left 240 and right 20, so the 20 px
	 * at 240 and the 20 px at 0 are cleared.
	 */
	private static void drawTiles(int x1, int y1, int x2, int y2) {
		if (portalTarget == null && x2 > mapWidth)
			x2 = mapWidth;
		if (y1 < 0)
			y1 = 0;
		if (y2 > mapHeight)
			y2 = mapHeight;
		if (x1 == x2 || y1 == y2)
			return;
		backGraphics.setClip(0, 0, 260, 300);
		if (tileOnlyMode) {
			backGraphics.setColor(0);
			int left = x1 * 20 % 260;
			int top = y1 * 20 % 300;
			int right = x2 * 20 % 260;
			int bottom = y2 * 20 % 300;
			if (right <= left && bottom <= top) {
				backGraphics.fillRect(left, top, 260 - left, 300 - top);
				backGraphics.fillRect(0, 0, right, bottom);
				backGraphics.fillRect(left, 0, 260 - left, bottom);
				backGraphics.fillRect(0, top, right, 300 - top);
			} else if (right <= left) {
				backGraphics.fillRect(left, top, 260 - left, bottom - top);
				backGraphics.fillRect(0, top, right, bottom - top);
			} else if (bottom <= top) {
				backGraphics.fillRect(left, top, right - left, 300 - top);
				backGraphics.fillRect(left, 0, right - left, bottom);
			} else {
				backGraphics.fillRect(left, top, right - left, bottom - top);
			}
		}
		for (int tileX = x1; tileX < x2; tileX++) {
			for (int tileY = y1; tileY < y2; tileY++) {
				int mapX = tileX;
				if (portalTarget != null) {
					if (tileX > portalMaxX) {
						mapX = portalMinX + (tileX - portalMinX)
								% (portalMaxX - portalMinX);
					} else if (tileX < portalMinX) {
						mapX = portalMaxX - (portalMinX - tileX)
								% (portalMaxX - portalMinX);
					}
				}
				int cell = mapX + tileY * mapWidth;
				int bufX = tileX * 20 % 260;
				int bufY = tileY * 20 % 300;
				drawTile(backGraphics, cell, bufX, bufY);
			}
		}
	}

	/**
	 * Copies the buffer to the view in four pieces because the buffer wraps. Example: a view x of
	 * 300 gives offX 40, so the first 220 px of the screen show buffer columns 40 to 260 and the
	 * last 40 px show columns 0 to 40.
	 */
	private static void drawBackground() {
		int offX = -(scrollX >> 8) * 20 / 20 % 260;
		int offY = -(scrollY >> 8) * 20 / 20 % 300;
		int leftW = 260 - offX;
		int rightW = 260 - leftW;
		int topH = 300 - offY;
		int bottomH = 300 - topH;
		drawClippedImage(0, 40, leftW, topH, 0 - offX, 40 - offY);
		drawClippedImage(0 + leftW, 40, rightW, topH, 0 + leftW,
				40 - offY);
		drawClippedImage(0, 40 + topH, leftW, bottomH, 0 - offX, 40
				+ topH);
		drawClippedImage(0 + leftW, 40 + topH, rightW, bottomH, 0 + leftW,
				40 + topH);
	}

	/**
	 * Clips the rectangle to the view region and draws backBuffer offset by srcX, srcY under that
	 * clip. An empty result draws nothing.
	 */
	private static void drawClippedImage(int x, int y, int w, int h, int srcX,
			int srcY) {
		if (x < clipX) {
			w = w - clipX + x;
			x = clipX;
		}
		if (y < clipY) {
			h = h - clipY + y;
			y = clipY;
		}
		if (x + w > clipX + clipW) {
			w = clipX + clipW - x;
		}
		if (y + h > clipY + clipH) {
			h = clipY + clipH - y;
		}
		if (w <= 0 || h <= 0) {
			return;
		} else {
			screenGraphics.setClip(x, y, w, h);
			screenGraphics.drawImage(backBuffer, srcX, srcY, 0);
			return;
		}
	}

	/**
	 * Looping scripts restart at their end and cannot be skipped; other scripts use cutsceneFrame
	 * 21. Cutscene 0 runs its first step at once.
	 */
	private static void startCutscene(int id, boolean loop) {
		inCutscene = true;
		if (loop) {
			cutsceneLoop = true;
			cutsceneFrame = 0;
		} else {
			cutsceneLoop = false;
			cutsceneFrame = 21;
		}
		loadCutscene(id);
		if (id == 0) {
			stepCutscene();
		}
	}

	/**
	 * Walks scriptData from byte 1 to script id. Each script starts with a signed length; when it
	 * is positive, a 2-byte jump offset and that many bytes follow, otherwise nothing follows.
	 * Example: lengths 10 and 6 put script 1's length at 1 + 4 + 10 = 15, its jump at 17 and its
	 * body at 19 to 25. The jump becomes absolute, and a negative jump stays negative. The
	 * cutscene camera starts at the current scroll rounded down to a whole pixel.
	 */
	private static void loadCutscene(int id) {
		scriptIndex = 0;
		scriptStart = 1;
		scriptEnd = readShort(scriptData, 1);
		while (scriptIndex < id) {
			scriptIndex++;
			if (scriptEnd > 0) {
				scriptStart += 4 + scriptEnd;
			} else {
				scriptStart += 2;
			}
			scriptEnd = readShort(scriptData, scriptStart);
		}
		scriptStart += 2;
		if (scriptEnd > 0) {
			scriptJump = readShort(scriptData, scriptStart);
			scriptStart += 2;
			if (scriptJump >= 0) {
				scriptJump += scriptStart;
			}
		}
		scriptEnd += scriptStart;
		scriptPos = scriptStart;
		scriptSteps = 0;
		scriptDelay = 0;
		cutsceneCamX = scrollX & ~0xff;
		cutsceneCamY = scrollY & ~0xff;
		tweenTargetX = 0;
		tweenTargetY = 0;
		tweenFrames = 0;
	}

	/**
	 * Returns to play: input is cleared, cutscene actors are released, the scroll jumps back to
	 * camX and camY, and the view is marked for a full redraw.
	 */
	private static void endCutscene() {
		if (!inCutscene) {
			return;
		}
		resetInput();
		inCutscene = false;
		cutsceneLoop = false;
		fadeActive = false;
		for (int i = 0; i < 11; i++) {
			cutsceneActors[i] = null;
		}
		scrollX = camX;
		scrollY = camY;
		lastCellX = -1;
		lastCellY = -1;
		shakeAmount = 0;
	}

	/**
	 * Does nothing while a fade is changing. After the first opcode of a skippable script, holding
	 * the key with mask 0x20 jumps to scriptJump, or ends the script when scriptJump is negative.
	 */
	private static void stepCutscene() {
		if (fadeActive)
			return;
		if (!cutsceneLoop && scriptPos > scriptStart
				&& (keysPrev & 0x20) != 0) {
			if (scriptJump < 0) {
				endCutscene();
				return;
			}
			if (scriptPos < scriptJump) {
				scriptPos = scriptJump;
				scriptDelay = 0;
			}
		}
		// Linear ease: each frame covers 1/tweenFrames of the remaining distance. Example: going
		// from 0 to 300 over 3 frames gives 100, 200, 300.
		if (tweenFrames > 0) {
			cutsceneCamX = ((tweenFrames - 1) * cutsceneCamX + tweenTargetX)
					/ tweenFrames;
			cutsceneCamY = ((tweenFrames - 1) * cutsceneCamY + tweenTargetY)
					/ tweenFrames;
			tweenFrames--;
		}
		for (int i = 0; i < 11; i++) {
			Actor actor;
			if (cutsceneActors[i] != null
					&& ((actor = cutsceneActors[i]).flags & 0x20000000) == 0) {
				actor.animate();
			}
		}
		runCutsceneScript();
	}

	/**
	 * Runs opcodes until one sets a delay or the script ends. Positions are signed pixel shorts
	 * shifted into 8.8. Opcodes: 11 moves the camera to -x, -y over a byte of frames; 21 creates
	 * an actor and 22 drops one; 23 and 24 set or clear flag bits; 25 sets animation and frame; 26
	 * starts an animation; 29 stops an actor; 30 places and 31 sets velocity; 33 sets a palette;
	 * 34 takes a live object by type; 42 waits; 43 runs a command; 46 fades. Any other byte
	 * advances only one position.
	 */
	private static void runCutsceneScript() {
		do {
			if (scriptDelay > 0) {
				scriptDelay--;
				return;
			}
			if (scriptPos >= scriptEnd) {
				if (cutsceneLoop) {
					scriptPos = scriptStart;
					scriptSteps = 0;
					scriptDelay = 0;
					return;
				}
				endCutscene();
				return;
			}
			byte opcode = scriptData[scriptPos++];
			scriptSteps++;
			switch (opcode) {
			case 11: {
				short x = readShort(scriptData, scriptPos);
				scriptPos += 2;
				short y = readShort(scriptData, scriptPos);
				scriptPos += 2;
				int duration = scriptData[scriptPos++] & 0xff;
				tweenTargetX = -(x << 8);
				tweenTargetY = -(y << 8);
				if (duration == 0) {
					cutsceneCamX = tweenTargetX;
					cutsceneCamY = tweenTargetY;
				}
				tweenFrames = duration;
				break;
			}
			// The operands are slot, a skipped byte, frame set, x, y and another skipped byte. The
			// new actor gets flag 0x8000000.
			case 21: {
				int slot = scriptData[scriptPos++] & 0xff;
				scriptPos++;
				int frameSet = scriptData[scriptPos++] & 0xff;
				short x = readShort(scriptData, scriptPos);
				scriptPos += 2;
				short y = readShort(scriptData, scriptPos);
				scriptPos += 2;
				scriptPos++;
				cutsceneActors[slot] = new Actor();
				cutsceneActors[slot].slot = -1;
				cutsceneActors[slot].initFromType(0, frameSet, x, y);
				cutsceneActors[slot].flags |= 0x8000000;
				break;
			}
			case 22: {
				int slot = scriptData[scriptPos++] & 0xff;
				cutsceneActors[slot] = null;
				break;
			}
			case 23: {
				int slot = scriptData[scriptPos++] & 0xff;
				int mask = readInt(scriptData, scriptPos);
				scriptPos += 4;
				cutsceneActors[slot].flags |= mask;
				break;
			}
			case 24: {
				int slot = scriptData[scriptPos++] & 0xff;
				int mask = readInt(scriptData, scriptPos);
				scriptPos += 4;
				cutsceneActors[slot].flags &= ~mask;
				break;
			}
			case 25: {
				int slot = scriptData[scriptPos++] & 0xff;
				int anim;
				// A byte of 255 means -1 (unset). When both are unset, only frameTimer is reset.
				if ((anim = scriptData[scriptPos++] & 0xff) == 255) {
					anim = -1;
				}
				int frame;
				if ((frame = scriptData[scriptPos++] & 0xff) == 255) {
					frame = -1;
				}
				if (anim < 0 && frame < 0) {
					cutsceneActors[slot].frameTimer = 0;
					break;
				}
				cutsceneActors[slot].animId = anim;
				cutsceneActors[slot].frame = frame;
				cutsceneActors[slot].frameTimer = -1;
				break;
			}
			case 26: {
				int slot = scriptData[scriptPos++] & 0xff;
				int anim = scriptData[scriptPos++] & 0xff;
				cutsceneActors[slot].setAnimation(anim, 0);
				break;
			}
			case 29: {
				int slot = scriptData[scriptPos++] & 0xff;
				cutsceneActors[slot].stop();
				break;
			}
			case 30: {
				int slot = scriptData[scriptPos++] & 0xff;
				short x = readShort(scriptData, scriptPos);
				scriptPos += 2;
				short y = readShort(scriptData, scriptPos);
				scriptPos += 2;
				cutsceneActors[slot].posX = x << 8;
				cutsceneActors[slot].posY = y << 8;
				break;
			}
			case 31: {
				int slot = scriptData[scriptPos++] & 0xff;
				short vx = readShort(scriptData, scriptPos);
				scriptPos += 2;
				short vy = readShort(scriptData, scriptPos);
				scriptPos += 2;
				cutsceneActors[slot].velX = vx << 8;
				cutsceneActors[slot].velY = vy << 8;
				break;
			}
			case 33: {
				int slot = scriptData[scriptPos++] & 0xff;
				int palette = scriptData[scriptPos++] & 0xff;
				cutsceneActors[slot].sprite.paletteIndex = palette;
				break;
			}
			case 34: {
				int slot = scriptData[scriptPos++] & 0xff;
				int type = scriptData[scriptPos++] & 0xff;
				cutsceneActors[slot] = findObjectByType(type);
				break;
			}
			// With a wait of n at least 1, the next opcode runs n frames later. A wait of 0
			// continues at once.
			case 42: {
				scriptDelay = scriptData[scriptPos++] & 0xff;
				break;
			}
			case 43: {
				onCommand(scriptData[scriptPos++] & 0xff, scriptData[scriptPos++] & 0xff);
				break;
			}
			case 46: {
				// A first byte of 0 fades in. fadeTarget is the bar height that drawFade grows
				// toward.
				fadeIn = (scriptData[scriptPos++] & 0xff) == 0;
				fadeTarget = scriptData[scriptPos++] & 0xff;
			}
			}
		} while (scriptPos != scriptEnd);
	}

	private static void drawCutsceneActors() {
		try {
			for (int i = 0; i < 11; i++) {
				if (cutsceneActors[i] != null
						&& cutsceneActors[i]
								.isVisible(10240, 10240)) {
					cutsceneActors[i].draw(screenGraphics);
				}
			}
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Moves fadeLevel one step per frame. While it is above 0, a 72 px black bar is drawn at the
	 * top and a bar of 32 px per level at the bottom, with lines and string 49. fadeActive holds
	 * the script while the level changes.
	 */
	private static void drawFade() {
		screenGraphics.setClip(0, 0, 240, 320);
		fadeActive = false;
		if (fadeIn) {
			if (fadeLevel * 32 < fadeTarget) {
				fadeLevel++;
				fadeActive = true;
			}
		} else if (fadeLevel > 0) {
			fadeLevel--;
			fadeActive = true;
		}
		int barHeight = fadeLevel * 32;
		if (fadeLevel > 0) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 72);
			screenGraphics.fillRect(0, 288, 240, barHeight);
			screenGraphics.setColor(-8076544);
			screenGraphics.drawLine(0, 72, 240, 72);
			screenGraphics.drawLine(0, 288, 240, 288);
			drawTextSimple(screenGraphics, getStringSafe(49), 120, 50, Graphics.TOP | Graphics.HCENTER, 0, 0);
		}
	}

	/**
	 * Command 251 starts cutscene arg in place of the running one. Other commands are ignored.
	 */
	public static void onCommand(int cmd, int arg) {
		if (cmd == 251) {
			startCutscene(arg, false);
		}
	}

	/**
	 * Opens menu row menu with row sel selected. Leaving menu 0 or 3 stores the selection in
	 * lastSelection, and entering 0 or 3 from another menu restores it. Menu 5 opens at row 2 and
	 * menu 7 at row 1; other menus opened from menu 8 open at row 3. stateTimer restarts.
	 */
	public static void setMenu(int menu, int sel) {
		if (menuId != 0 && menuId != 3) {
			if (menu == 0 || menu == 3)
				sel = lastSelection;
		} else {
			lastSelection = menuSelection;
		}
		if (menu == 7)
			sel = difficulty + 1;
		if (menuId == 8)
			sel = 3;
		if (menu == 5)
			sel = 2;
		menuId = menu;
		if (menuId == 7)
			sel = 1;
		menuItems = menuTable[menu];
		menuSelection = sel;
		stateTimer = 0;
	}

	/**
	 * Fills the screen with to, then draws bands of step pixels outward from the center line at y
	 * 160, shading from from at the center toward to. With height 213 and step 2 there are 53
	 * intervals, giving 54 bands each way, about 108 px on each side.
	 */
	private static void drawGradient(int step, int[] from, int[] to, int height) {
		int bands = height / 2 / step;
		screenGraphics.setColor(to[0], to[1], to[2]);
		screenGraphics.fillRect(0, 0, 240, 320);
		for (int band = 0; band <= bands; band++) {
			screenGraphics.setColor(from[0] + (to[0] - from[0]) * band / bands,
					from[1] + (to[1] - from[1]) * band / bands, from[2]
							+ (to[2] - from[2]) * band / bands);
			screenGraphics.fillRect(0, 160 - (band + 1) * step, 240, step);
			screenGraphics.fillRect(0, 160 + band * step, 240, step);
		}
	}

	/**
	 * Menus 8, 5, 9, 10 and 13 draw on black. The others draw on the backdrop scrolled 2 px per
	 * frame, drawn twice 240 px apart so it wraps, under the two overlay images. Menu music starts
	 * once on menu 0 and is re-armed when a selection is made.
	 */
	private static void drawMainMenu() {
		if (!menuMusicStarted && menuId == 0) {
			playSound(5);
			menuMusicStarted = true;
		}
		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 320);
		if (menuId == 8 || menuId == 5 || menuId == 9
				|| menuId == 10 || menuId == 13) {
			drawMenuItems(false);
			handleMenuInput();
			stateTimer++;
			return;
		}
		if (backdrop == null) {
			backdrop = buildBackdrop();
			bgScroll = 0;
		}
		screenGraphics.drawImage(backdrop, -bgScroll, 0, 0);
		screenGraphics.drawImage(backdrop, 240 - bgScroll, 0, 0);
		bgScroll = (bgScroll + 2) % 240;
		screenGraphics.drawImage(hudTop, 0, 1, 0);
		screenGraphics.drawImage(hudBottom, 80, 305, 0);
		drawMenuItems(false);
		handleMenuInput();
		stateTimer++;
	}

	/**
	 * Draws the title, then rows 18 px apart, then the corner actions. flag is true on the pause
	 * screen and centers the list vertically. Menus 10 and 13 show blocks of text instead of rows.
	 */
	private static void drawMenuItems(boolean flag) {
		if (menuId != 2 || flag)
			drawTextSimple(screenGraphics, getString(menuItems[0]), 120, menuId == 5 ? 140 : 70, Graphics.TOP | Graphics.HCENTER, 1, 0);
		if (menuId == 10) {
			drawText(screenGraphics, getString(menuItems[1]), 15, 106, 16, 26, Graphics.VCENTER | Graphics.LEFT, 1, 0);
			drawText(screenGraphics, getString(menuItems[2]), 15, 213, 16, 26, Graphics.VCENTER | Graphics.LEFT, 1, 0);
			drawSoftKeys(menuItems[menuItems.length - 2],
					menuItems[menuItems.length - 1]);
			return;
		}
		if (menuId == 13) {
			drawText(screenGraphics, getString(menuItems[1]), 120, 160, 16, 26, Graphics.VCENTER | Graphics.HCENTER, 1, 0);
			drawSoftKeys(menuItems[menuItems.length - 2],
					menuItems[menuItems.length - 1]);
			return;
		}
		int listY;
		if (menuId == 5)
			listY = 140;
		else if (menuId == 3)
			listY = 100;
		else if (flag)
			listY = (300 - (menuItems.length - 3) * 18) / 2;
		else
			listY = 130 + (170 - (menuItems.length - 3) * 18) / 2 - 30;
		for (int i = 1; i < menuItems.length - 2; i++) {
			int hiddenShift;
			// On menu 0, rows below a hidden row move up: item 14 at row 2 is hidden while
			// unlockedLevel is 1, and item 76 at row 3 while the promo is unavailable.
			if (menuId == 0 && unlockedLevel == 1 && i > 2)
				hiddenShift = -1;
			else
				hiddenShift = 0;
			int lockedShift;
			if (menuId == 0 && i > 3 && isPromoUnavailable())
				lockedShift = -1;
			else
				lockedShift = 0;
			if (menuItems[i] == 14 && unlockedLevel == 1)
				continue;
			// Level rows past unlockedLevel are hidden unless all levels are unlocked.
			if (menuId == 1 && i > unlockedLevel
					&& !allLevelsUnlocked)
				continue;
			if (menuItems[i] == 76) {
				if (isPromoUnavailable()) {
					continue;
				}
				if (!tutorialDone && stateTimer % 6 < 3) {
					frames[36].drawFrame(screenGraphics,
							19, 120 - textWidth
									/ 2 - 15 - 33, listY
									+ (i + hiddenShift) * 18, 0, 0, 0);
				}
			}
			// Palette 1 marks the selected row and palette 2 marks item 76.
			drawTextSimple(screenGraphics, getString(menuItems[i]), 120, listY
					+ (i + lockedShift + hiddenShift) * 18, Graphics.TOP | Graphics.HCENTER, 1,
					i == menuSelection ? 1 : menuItems[i] == 76 ? 2 : 0);
			// Menu 5 draws markers on both sides of the selected row, spaced by the width just
			// measured.
			if (menuId == 5 && i == menuSelection) {
				spriteSets[1].paletteIndex = 0;
				spriteSets[1].drawFrame(screenGraphics, 79, 135 + textWidth / 2,
						listY + i * 18, 0, 0, 0);
				spriteSets[1].drawFrame(screenGraphics, 82, 105 - textWidth / 2,
						listY + i * 18, 0, 0, 0);
			}
		}
		drawSoftKeys(menuItems[menuItems.length - 2],
				menuItems[menuItems.length - 1]);
	}

	/**
	 * Draws the bottom corner actions: 40 and 41 as icon frames 15 and 16, -1 as nothing, and
	 * other ids as text. Action 71 is left out while the promo is unavailable.
	 */
	private static void drawSoftKeys(int left, int right) {
		if (left != 71 || !isPromoUnavailable()) {
			if (left == 40)
				frames[36].drawFrame(screenGraphics, 15, 2, 318, 0, 0, 0);
			else if (left == 41)
				frames[36].drawFrame(screenGraphics, 16, 2, 318, 0, 0, 0);
			else if (left != -1)
				drawTextSimple(screenGraphics, getString(left), 2, 318, Graphics.BOTTOM | Graphics.LEFT, 0, 0);
		}
		if (right == 71 && isPromoUnavailable())
			return;
		if (right == 40)
			frames[36].drawFrame(screenGraphics, 15, 228, 318, 0, 0, 0);
		else if (right == 41)
			frames[36].drawFrame(screenGraphics, 16, 228, 318, 0, 0, 0);
		else if (right != -1)
			drawTextSimple(screenGraphics, getString(right), 238, 318, Graphics.BOTTOM | Graphics.RIGHT, 0, 0);
	}

	/**
	 * By keyToMask, up is 0x1414 (codes -1, -3, 1 and 2, and keys 2 and 4) and down is 0x2940
	 * (codes -2, -4, 5 and 6, and keys 6 and 8). 0x8000 and 0x10000 trigger the left and right
	 * corner actions, and 0x4020 (codes -5 and 20, and key 5) triggers the selected row. Only the
	 * first matching group acts in a frame.
	 */
	private static void handleMenuInput() {
		if (menuId == 0) {
			// a fixed key sequence on the main menu toggles all levels unlocked
			if ((keysPressed & GameView.unlockCodeKeys[GameView.unlockCodeStep]) != 0) {
				if (GameView.unlockCodeStep++ > 2) {
					// The fourth matching key in a row flips allLevelsUnlocked. Any other key restarts
					// the count, and turning the flag off reloads the saved unlockedLevel.
					GameView.allLevelsUnlocked = !GameView.allLevelsUnlocked;
					GameView.unlockCodeStep = 0;
					if (GameView.allLevelsUnlocked)
						GameView.unlockedLevel = 7;
					else
						GameView.loadSettings(false);
				}
			} else if (keysPressed != 0) {
				GameView.unlockCodeStep = 0;
			}
		}
		if ((GameView.keysPressed & 0x1414) != 0) {
			menuSelection--;
			// When the level list is not unlocked, selection wraps within 1..unlockedLevel, and
			// locked or hidden main-menu rows are stepped over.
			if (menuId == 1 && !allLevelsUnlocked && menuSelection <= 0)
				menuSelection = unlockedLevel;
			if (menuId == 0 && menuSelection == 3 && isPromoUnavailable())
				menuSelection--;
			if (menuId == 0 && unlockedLevel == 1 && menuSelection == 2)
				menuSelection--;
			if (menuSelection <= 0)
				menuSelection = menuItems.length - 3;
		} else if ((GameView.keysPressed & 0x2940) != 0) {
			menuSelection++;
			if (menuId == 1 && !allLevelsUnlocked && menuSelection > unlockedLevel)
				menuSelection = 1;
			if (menuId == 0 && unlockedLevel == 1 && menuSelection == 2)
				menuSelection++;
			if (menuId == 0 && menuSelection == 3 && isPromoUnavailable())
				menuSelection++;
			if (menuSelection > menuItems.length - 3)
				menuSelection = 1;
		} else if ((GameView.keysPressed & 0x8000) != 0) {
			if (menuItems[menuItems.length - 2] != 48)
				handleAction(menuItems[menuItems.length - 2]);
		} else if ((GameView.keysPressed & 0x10000) != 0) {
			if (menuItems[menuItems.length - 1] != 48)
				handleAction(menuItems[menuItems.length - 1]);
		} else if ((GameView.keysPressed & 0x4020) != 0) {
			handleAction(menuItems[menuSelection]);
			GameView.menuMusicStarted = false;
		}
		if (((GameView.keysPressed & 0x4020) != 0 || (GameView.keysPressed & 0x8000) != 0) && GameView.menuId == 0)
			GameView.menuMusicStarted = false;
	}

	/**
	 * Runs a menu row or corner action by id; ids with bit 0x10000 do nothing. Most ids open
	 * another menu or screen. Rows 8 to 13 set selectedLevel to 1 through 6 and row 14 uses
	 * maxLevel, while level 0 is reached through action 7 and scroll text screen 14.
	 */
	private static void handleAction(int action) {
		if ((action & 0x10000) != 0) {
			return;
		}
		switch (action &= 0xffff) {
		case 1:
			setMenu(7, 1);
			break;
		case 2:
			setMenu(2, 1);
			break;
		case 4:
			setMenu(13, 1);
			break;
		case 5:
			setScreen(10);
			initScrollText();
			break;
		case 6:
			stopSound();
			setMenu(4, 1);
			break;
		case 7:
			setScreen(14);
			initScrollText();
			break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: {
			selectedLevel = action - 7;
			Actor.resetProgress();
			setScreen(6);
			break;
		}
		case 14:
			selectedLevel = maxLevel;
			Actor.resetProgress();
			setScreen(6);
			break;
		case 16:
			soundOn = !soundOn;
			if (!soundOn)
				GameView.stopSound();
			else
				GameView.playSound(7);
			GameView.stateTimer = 0;
			loadSettings(true);
			break;
		case 21:
			setScreen(8);
			GameView.stateTimer = 0;
			break;
		case 22:
			setMenu(12, 1);
			break;
		case 23:
			setMenu(6, 1);
			GameView.stateTimer = 0;
			break;
		case 25:
			setScreen(0);
			break;
		case 26:
		case 29:
			if (GameView.screenId == 9) {
				setMenu(3, 1);
				GameView.stateTimer = 0;
				return;
			}
			setMenu(0, 1);
			break;
		case 28:
			GameView.setScreen(5);
			GameView.setMenu(0, 1);
			Actor.clearSaved();
			if (GameView.backdrop == null) {
				GameView.backdrop = GameView.buildBackdrop();
				break;
			}
			break;
		case 31:
			{
				// Restarting keeps Actor.savedLives and Actor.savedScore across resetProgress and
				// applies the saved lives when they are nonzero.
				int keptLives = Actor.savedLives;
				int keptScore = Actor.savedScore;
				Actor.resetProgress();
				GameView.restartLevel();
				Actor.savedLives = keptLives;
				if (Actor.savedLives != 0)
					Actor.lives = Actor.savedLives;
				Actor.savedScore = keptScore;
			}
			break;
		case 32:
			setMenu(3, 1);
			GameView.stateTimer = 0;
			break;
		case 34:
		case 35:
			soundOn = action == 34;
			loadSettings(true);
			setScreen(4);
			playSound(5);
			GameView.stateTimer = 0;
			break;
		// Opens the promo screen when it is available and records tutorialDone.
		case 76:
			if (PromoScreen.igpAvailable) {
				stopSound();
				GameView.tutorialDone = true;
				setScreen(16);
				GameView.loadSettings(true);
				MainMenuCanvas.screen = 2;
				PromoScreen.setLoadingText(getString(15));
			}
			// falls through
		case 37:
		case 38:
		case 39:
			// 37..39 store 0..2 in difficulty, which is saved with the settings. Case 76 falls
			// through to here with action = 76, which gives difficulty 39.
			difficulty = action - 37;
			GameView.loadSettings(true);
			setMenu(1, 1);
			break;
		case 40:
			if (GameView.menuId == 1) {
				setMenu(7, 1);
				break;
			}
			if (GameView.menuId == 7) {
				setMenu(0, 1);
				break;
			}
			if (GameView.menuId == 3) {
				setScreen(8);
				GameView.stateTimer = 0;
				break;
			}
			if (GameView.menuId == 2 || GameView.menuId == 13) {
				if (GameView.screenId == 9) {
					setMenu(3, 1);
					GameView.stateTimer = 0;
					return;
				}
				setMenu(0, 1);
				break;
			}
			break;
		// Acts as the selected row.
		case 41:
		case 42:
			handleAction(menuItems[menuSelection]);
			break;
		case 63:
			setMenu(8, 1);
			break;
		case 65:
			Actor.resetProgress();
			if (difficulty != 0) {
				Actor.clearSaved();
			}
			restartLevel();
			break;
		case 66:
			setScreen(5);
			setMenu(0, 1);
			Actor.clearSaved();
			if (backdrop == null) {
				backdrop = buildBackdrop();
			}
			playSound(5);
			break;
		case 67:
		case 68:
		case 70:
			Actor.clearSaved();
			setMenu(0, 1);
			if (backdrop == null) {
				backdrop = buildBackdrop();
			}
			playSound(5);
			break;
		}
	}

	/**
	 * For screen 10, wraps string 73 at 30 characters; for screen 14, string 72 at 26. The text
	 * starts at y 260.
	 */
	private static void initScrollText() {
		if (screenId == 10) {
			textCount = wrapText(getString(73), 0, 30);
		} else if (screenId == 14) {
			textCount = wrapText(getString(72), 0, 26);
		}
		textY = 260;
	}

	/**
	 * Scrolls the wrapped lines up 2 px per frame at 15 px spacing, drawing only lines between y
	 * 20 and 270. Screen 10 starts over when the last line passes y 20 and leaves on the right
	 * corner action. Screen 14 loads level 0 at that point, or earlier on the 0xC020 keys.
	 */
	private static void drawScrollText() {
		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 320);
		screenGraphics.setClip(0, 30, 240, 260);
		for (int line = 0; line < textCount; line++) {
			if (textY + 15 * line <= 20 || textY + 15 * line >= 270)
				continue;
			if (screenId == 10) {
				drawTextRange(screenGraphics, getString(73), textBreaks[line] + 1, textBreaks[line + 1], 120, textY + 15 * line, Graphics.TOP | Graphics.HCENTER, 0, 0);
				continue;
			}
			drawTextRange(screenGraphics, getString(72), textBreaks[line] + 1, textBreaks[line + 1], 15, textY + 15 * line, Graphics.TOP | Graphics.LEFT, 1, 0);
		}
		textY -= 2;
		if (textY + textCount * 15 < 20) {
			if (screenId == 10) {
				textY = 260;
			} else {
				selectedLevel = 0;
				Actor.resetProgress();
				setScreen(6);
			}
		}
		screenGraphics.setClip(0, 305, 240, 15);
		if (screenId == 10) {
			drawSoftKeys(-1, 40);
			if ((keysPressed & 0x10000) != 0) {
				setMenu(0, menuSelection);
				setScreen(5);
				return;
			}
			return;
		}
		drawSoftKeys(43, -1);
		if ((keysPressed & 0xc020) != 0) {
			selectedLevel = 0;
			Actor.resetProgress();
			setScreen(6);
		}
	}

	/**
	 * Title screen over the backdrop, with string 50 blinking every 5 frames. Any key opens menu
	 * 0; lastSelection is set after setScreen and setMenu then restores it, so row 2 is selected
	 * once a later level is unlocked.
	 */
	private static void drawSplash() {
		screenGraphics.setClip(0, 0, 240, 320);
		if (backdrop == null)
			backdrop = buildBackdrop();
		screenGraphics.drawImage(backdrop, 0, 0, 0);
		screenGraphics.drawImage(hudTop, 0, 1, 0);
		screenGraphics.drawImage(hudBottom, 80, 305, 0);
		if (stateTimer % 10 < 5)
			drawTextSimple(screenGraphics, getStringSafe(50), 120, 284, Graphics.TOP | Graphics.HCENTER, 1, 0);
		stateTimer++;
		if (keysPressed != 0) {
			setScreen(5);
			lastSelection = unlockedLevel > 1 ? 2 : 1;
			setMenu(0, 1);
			System.gc();
		}
	}

	/**
	 * Frames 0 to 29 show image /u and string 74, frames 30 to 59 show string 75, and frame 60
	 * opens menu 5 on screen 5.
	 */
	private static void drawSplashIntro() {
		try {
			if (introTimer < 30) {
				if (introTimer == 0)
					logo = Image.createImage("/u");
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 320);
				drawText(screenGraphics, getStringSafe(74), 120, 200, 12, 30, Graphics.TOP | Graphics.HCENTER, 0, 0);
				if (logo == null)
					logo = Image.createImage("/u");
				screenGraphics.drawImage(logo, 120, 80, Graphics.HCENTER | Graphics.TOP);
			} else if (introTimer < 60) {
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 320);
				drawText(screenGraphics, getStringSafe(75), 120, 160, 12, 30, Graphics.VCENTER | Graphics.HCENTER, 0, 0);
			} else if (introTimer == 60) {
				logo = null;
				System.gc();
				setScreen(5);
				setMenu(5, 1);
			}
			introTimer++;
			return;
		} catch (Exception exception) {
			return;
		}
	}

	private final static void setClipRect(int x, int y, int w, int h) {
		screenGraphics.setClip(x, y, w, h);
	}

	private static void resetInput() {
		keysPrev = 0;
		keysPressed = 0;
		keysHeld = 0;
	}

	/**
	 * keysHeld is replaced rather than combined, so it holds only the latest key. The promo screen
	 * gets its own key mapping.
	 */
	public final void keyPressed(int keyCode) {
		MainMenuCanvas.keyState = MainMenuCanvas.mapKey(keyCode);
		keysHeld = keyToMask(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		keysHeld = keyToMask(keyCode);
	}

	/**
	 * A key already seen by a frame (present in keysPrev) is cleared now. A key pressed and
	 * released between frames goes into keysReleased so that renderScreen clears it after one
	 * frame.
	 */
	public final void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		if ((keysPrev & mask) != 0) {
			keysHeld &= ~mask;
		} else {
			keysReleased |= mask;
		}
	}

	/**
	 * Maps key codes to input bits. Codes -6, -21 and 21 give 0x8000, and -7, -22 and 22 give
	 * 0x10000. Codes -1 to -5 and 1, 2, 5, 6 and 20 give 0x400 to 0x4000. Number keys 0 to 9 give
	 * bits 0 to 9, star and pound give 0x40000 and 0x80000, and anything else gives 0.
	 */
	private static int keyToMask(int keyCode) {
		if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
			return 32768;
		} else if (keyCode != -7 && keyCode != -22 && keyCode != 22) {
			switch (keyCode) {
			case -7:
			case 22:
				return 65536;

			case -6:
			case 21:
				return 32768;

			case -5:
			case 20:
				return 16384;

			case -4:
			case 5:
				return 8192;

			case -3:
			case 2:
				return 4096;

			case -2:
			case 6:
				return 2048;

			case -1:
			case 1:
				return 1024;

			case Canvas.KEY_STAR:
				return 262144;

			case Canvas.KEY_POUND:
				return 524288;

			case Canvas.KEY_NUM0:
				return 1;

			case Canvas.KEY_NUM1:
				return 2;

			case Canvas.KEY_NUM2:
				return 4;

			case Canvas.KEY_NUM3:
				return 8;

			case Canvas.KEY_NUM4:
				return 16;

			case Canvas.KEY_NUM5:
				return 32;

			case Canvas.KEY_NUM6:
				return 64;

			case Canvas.KEY_NUM7:
				return 128;

			case Canvas.KEY_NUM8:
				return 256;

			case Canvas.KEY_NUM9:
				return 512;
			}
			return 0;
		} else {
			return 65536;
		}
	}

	/**
	 * Caches every entry of pack /d4 in soundData (the header count includes the end offset) and
	 * sets up SoundPlayer.
	 */
	private static void loadSounds() {
		try {
			openResource("/d4", true);
			soundData = new byte[resourceCount - 1][];
			for (int i = 0; i < resourceCount - 1; i++)
				soundData[i] = readResource(i, false);
			clearResource();
			SoundPlayer.initPlayers();
			new Thread(SoundPlayer.instance);
		} catch (Exception exception) {
		}
	}

	/**
	 * Ids 13 and 15 are ignored. Other ids are queued and SoundPlayer.instance.run is called on
	 * the current thread. SoundPlayer.enabled follows soundOn.
	 */
	public static void playSound(int id) {
		SoundPlayer.enabled = soundOn;
		if (id == 15 || id == 13)
			return;
		SoundPlayer.workPending = true;
		SoundPlayer.requestSound(id);
		SoundPlayer.instance.run();
	}

	private static void stopSound() {
		SoundPlayer.stopSound();
	}

	/**
	 * Skips a 6-byte header, then reads a short count and that many UTF strings.
	 */
	private static void loadStrings(byte[] data) {
		if (data == null)
			return;
		try {
			InputStream stream = new ByteArrayInputStream(data);
			DataInputStream dataStream;
			(dataStream = new DataInputStream(stream)).skip(6L);
			short count;
			strings = new String[count = dataStream.readShort()];
			for (int i = 0; i < count; i++)
				strings[i] = dataStream.readUTF();
			dataStream.close();
			stream.close();
		} catch (Exception exception) {
		}
		// insert the MIDlet version into the ^VERS^ placeholder of string 73
		String vers = ((MIDlet) GloftRRRA.instance).getAppProperty("MIDlet-Version");
		String text;
		int markPos = (text = strings[73]).indexOf("^VERS") + 1;
		int insertPos = text.indexOf('^', markPos);
		if (vers != null)
			text = new StringBuffer().append(text.substring(0, insertPos)).append(" ")
					.append(vers).append(text.substring(insertPos)).toString();
		strings[73] = text;
	}

	/**
	 * Id 16 shows string 16 with sound on and string 17 with sound off, so the toggle row's text
	 * follows soundOn.
	 */
	private static String getString(int index) {
		if (index != 16) {
			return getStringSafe(index);
		}
		return getStringSafe(soundOn ? index : index + 1);
	}

	/**
	 * Out-of-range ids give an empty string.
	 */
	private static String getStringSafe(int index) {
		if (index >= 0 && index < strings.length) {
			return strings[index];
		} else {
			return "";
		}
	}

	/**
	 * Draws characters start to end - 1 with a sprite font. Capitals and digits are found through
	 * letterBase and digitBase, others through the character table, and characters not in the
	 * table, such as space, become a 4 px gap. The width is summed first so the anchor can shift
	 * the start, and the glyphs are then drawn left to right.
	 */
	private static void drawTextRange(Graphics graphics, String text, int start,
			int end, int x, int y, int anchor, int font, int palette) {
		spriteSets[font].paletteIndex = palette;
		int width = 0;
		// The height of module 0 is used as the line height for vertical anchoring.
		byte lineH = spriteSets[font].moduleSizes[1];
		for (int i = start; i < end; i++) {
			char ch;
			int glyph;
			if ((ch = text.charAt(i)) >= 'A' && ch <= 'Z') {
				glyph = ch - 'A' + letterBase;
			} else if (ch >= '0' && ch <= '9') {
				glyph = ch - '0' + digitBase;
			} else {
				glyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&"
						.indexOf(ch);
			}
			glyphIdx[i - start] = (short) glyph;
			if (glyphIdx[i - start] == -1) {
				width += 4;
			} else {
				width += spriteSets[font].frameBoxes[glyph * 4 + 2]
						+ charSpacing[font];
			}
		}
		textWidth = width;
		if ((anchor & Graphics.RIGHT) != 0)
			x -= width;
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= width >> 1;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineH;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= lineH >> 1;
		for (int i = 0; i < end - start; i++) {
			if (glyphIdx[i] == -1) {
				x += 4;
			} else {
				spriteSets[font].drawFrame(graphics, glyphIdx[i], x,
						y, 0, 0, 0);
				x += spriteSets[font].frameBoxes[glyphIdx[i] * 4 + 2]
						+ charSpacing[font];
			}
		}
	}

	private static void drawTextSimple(Graphics graphics, String text, int x,
			int y, int align, int font, int color) {
		drawTextRange(graphics, text, 0, text.length(), x, y, align, font,
				color);
	}

	// splits text at '^' and at spaces once a line exceeds maxWidth characters
	private static int wrapText(String text, int start, int maxWidth) {
		// Returns the line count and fills textBreaks. Example: "AB CD^EF" with maxWidth 3 breaks
		// at the space (2), at '^' (5) and at the end (8), giving the lines AB, CD and EF.
		textBreaks[0] = -1;
		int pos = start;
		int length = text.length();
		int lines = 0;
		int lastSpace = 0;
		while (true) {
			if (pos < length && text.charAt(pos) != '^') {
				if (text.charAt(pos) == ' ')
					lastSpace = pos;
				// If no space has been seen (lastSpace == start), the line keeps growing until a space or
				// '^' appears.
				if (pos - start <= maxWidth || lastSpace == start) {
					pos++;
					continue;
				}
				pos = lastSpace;
			}
			textBreaks[lines + 1] = (short) pos;
			lines++;
			if (pos == length)
				return lines;
			pos++;
			start = pos;
			lastSpace = pos;
		}
	}

	/**
	 * Wraps the text at maxW characters and draws the lines lineH apart. VCENTER moves the block
	 * up by half its height.
	 */
	private static void drawText(Graphics graphics, String text, int x, int y,
			int lineH, int maxW, int align, int font, int color) {
		int lineCount = wrapText(text, 0, maxW);
		if ((align & Graphics.VCENTER) != 0)
			y -= lineCount * lineH / 2;
		int anchor = Graphics.HCENTER;
		if ((align & Graphics.LEFT) != 0)
			anchor = Graphics.LEFT;
		else if ((align & Graphics.RIGHT) != 0)
			anchor = Graphics.RIGHT;
		for (int i = 0; i < lineCount; i++) {
			drawTextRange(graphics, text, textBreaks[i] + 1, textBreaks[i + 1], x, y + lineH * i, anchor | Graphics.TOP, font, color);
		}
	}

	/**
	 * Saves or loads the first record of store R4 as 8 bytes: sound, difficulty, unlockedLevel,
	 * maxLevel and tutorialDone in bytes 0 to 4. A load with no record leaves the fields
	 * unchanged. Errors are ignored, and the store is closed afterwards.
	 */
	private static void loadSettings(boolean save) {
		RecordStore store = null;
		try {
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore("R4", true))
					.enumerateRecords(null, null, false);
			if (save) {
				byte[] record;
				(record = new byte[8])[0] = soundOn ? (byte) 1 : (byte) 0;
				record[1] = (byte) difficulty;
				record[2] = (byte) unlockedLevel;
				record[3] = (byte) maxLevel;
				record[4] = tutorialDone ? (byte) 1 : (byte) 0;
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
				} else {
					store.addRecord(record, 0, record.length);
				}
			} else if (enumeration.hasNextElement()) {
				byte[] record;
				soundOn = (record = store
						.getRecord(enumeration.nextRecordId()))[0] != 0;
				difficulty = record[1];
				// Loading trusts the stored bytes as they are. unlockedLevel and maxLevel drive the
				// menu limits and the level choice.
				unlockedLevel = record[2];
				maxLevel = record[3];
				tutorialDone = record[4] != 0;
			}
			enumeration.destroy();
		} catch (Exception exception) {
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception exception) {
		}
		System.gc();
	}

	/**
	 * Little-endian signed 16 bits: bytes 0xFE 0xFF give -2.
	 */
	public static short readShort(byte[] data, int offset) {
		return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
	}

	/**
	 * Little-endian 32 bits.
	 */
	public static int readInt(byte[] data, int offset) {
		return data[offset++] & 0xff | (data[offset++] & 0xff) << 8
				| (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
	}

	/**
	 * Opens a pack: a little-endian 16-bit count followed by count 32-bit offsets. Entry i spans
	 * offsets i to i + 1, so count - 1 entries can be read. keep reads every entry into
	 * resourceCache and closes the stream; otherwise the stream stays open and entries must be
	 * read in rising order. Any previous pack is cleared first.
	 */
	public static void openResource(String name, boolean keep) {
		clearResource();
		GameView.resourceName = name;
		try {
			resourceStream = "a".getClass().getResourceAsStream(name);
			resourceCount = resourceStream.read() & 0xff;
			resourceCount += (resourceStream.read() & 0xff) << 8;
			resourceOffsets = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++) {
				resourceOffsets[i] = resourceStream.read() & 0xff;
				resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
				resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
				resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
			}
			if (keep) {
				resourceCache = new byte[resourceCount][];
				for (int i = 0; i < resourceCount - 1; i++) {
					int size;
					if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
						resourceCache[i] = new byte[size];
						// A single read() may return fewer bytes than asked for, so the entry is
						// read in full.
						new DataInputStream(resourceStream).readFully(resourceCache[i]);
					}
				}
				resourceStream.close();
				resourceStream = null;
				System.gc();
			} else {
				resourceCursor = 0;
			}
		} catch (Exception exception) {
		}
		System.gc();
	}

	public static void clearResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
				resourceStream = null;
			} catch (Exception exception) {
			}
		}
		resourceName = null;
		resourceOffsets = null;
		resourceCache = (byte[][]) null;
		resourceCount = 0;
		System.gc();
	}

	/**
	 * Drops one cached entry so it can be collected.
	 */
	private static void releaseResource(int index) {
		if (index < 0 || index >= resourceCount - 1 || resourceCache == null) {
			return;
		} else {
			resourceCache[index] = null;
			return;
		}
	}

	/**
	 * Returns entry index, or null when it is out of range or empty. From a kept pack it returns
	 * the cached array itself unless copy is set. From a streamed pack it skips forward from the
	 * cursor, reads the entry and moves the cursor past it.
	 */
	public static byte[] readResource(int index, boolean copy) {
		if (index < 0 || index >= resourceCount - 1) {
			return null;
		}
		int size;
		if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
			return null;
		}
		if (resourceCache != null) {
			if (copy) {
				byte[] data = new byte[size];
				System.arraycopy(resourceCache[index], 0, data, 0, size);
				return data;
			} else {
				return resourceCache[index];
			}
		}
		byte[] data = null;
		try {
			// streamed resources can only be read forward
			if (index < resourceCursor)
				return null;
			int skip;
			// The stream sits at the start of entry resourceCursor, so the gap to skip is the
			// difference of the two offsets.
			if ((skip = resourceOffsets[index] - resourceOffsets[resourceCursor]) > 0)
				resourceStream.skip(skip);
			data = new byte[size];
			new DataInputStream(resourceStream).readFully(data);
			resourceCursor = index + 1;
		} catch (Exception exception) {
		}
		System.gc();
		return data;
	}

	private static boolean isPromoUnavailable() {
		if (!PromoScreen.igpAvailable) {
			return true;
		}
		return false;
	}

	/**
	 * Creates the effect objects on first use. Finished trails are restarted with random spread
	 * and length at most once every 5 calls, since the counter resets on each restart. All five
	 * trails advance and draw, and the head sprite takes a random new animation when one ends, all
	 * clipped to the top 280 px.
	 */
	private static void drawEffects(Graphics graphics) {
		if (graphics == null) {
			graphics = screenGraphics;
		}
		if (TrailEffect.headSprite == null) {
			TrailEffect.headSprite = new Actor();
			TrailEffect.headSprite.sprite = frames[32];
		}
		if (TrailEffect.instances == null) {
			TrailEffect.instances = new TrailEffect[5];
			for (int i = 0; i < 5; i++) {
				TrailEffect.instances[i] = new TrailEffect(i % 4);
			}
		}
		int spread = (TrailEffect.randomBelow(1800) >> 2) + 150 + 1;
		int frameCount = (TrailEffect.randomBelow(64) >> 1) + 32 + 1;
		TrailEffect.count++;
		for (int i = 0; i < 5; i++) {
			if (TrailEffect.instances[i].done && TrailEffect.count > 4) {
				TrailEffect.instances[i].init(spread, frameCount,
						TrailEffect.randomBelow(3) == 0);
				TrailEffect.count = 0;
			}
			TrailEffect.instances[i].advance();
		}
		graphics.setClip(0, 0, 240, 280);
		TrailEffect.headSprite.animate();
		if (TrailEffect.headSprite.animFinished) {
			int anim = TrailEffect.randomBelow(13);
			TrailEffect.headSprite.setAnimation(anim, 0);
		}
		for (int i = 0; i < 5; i++) {
			TrailEffect.instances[i].draw(graphics);
		}
	}

	/**
	 * The next drawEffects call creates a new head sprite; the trails are kept.
	 */
	public static void clearEffects() {
		TrailEffect.headSprite = null;
	}
}
