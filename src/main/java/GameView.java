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

	public static int screenId;
	public static int stateTimer;
	public static int frameTick;
	public static boolean paused;
	public static boolean painting;
	public static SpriteSet[] spriteSets = new SpriteSet[2];
	public static SpriteSet[] frames;
	public static final int[] flagMasks = { 2, 8, 128, 512 };
	public static int keyRepeatCount;
	public static boolean toggleFlag;
	public static int difficulty = 1;
	public static int maxLevel;
	public static Graphics screenGraphics;
	public static Actor[] objectPool = new Actor[60];
	public static int[] freeSlots = new int[60];
	public static int poolTop = 0;
	public static Actor[] dynamicPool = new Actor[20];
	public static Actor[] childObjects = new Actor[11];
	public static Actor[] objectList = new Actor[10];
	public static int objectCount;
	public static Actor[] updateList = new Actor[10];
	public static int updateCount;
	public static int[] eventBuffer;
	public static int eventCount;
	public static Actor playerObject;
	public static int[] slotMap = new int[300];
	public static int objectSlots = 0;
	public static Actor[] drawOrder;
	public static int drawCount = 0;
	public static byte[] levelData;
	public static short[] cellPositions = new short[600];
	public static int[] objectData;
	public static short[] objectOffsets = new short[300];
	public static Actor scratchObject = new Actor();
	public static int dataOffset = 0;
	public static int mapWidth;
	public static int mapHeight;
	public static short[] tileData;
	public static byte[] tileMap1;
	public static short[] tileAttrs;
	public static byte[] tileMap2;
	// 2 bits of collision flags per map cell, four cells per byte
	public static byte[] cellFlags;
	public static Image[] tileImagesA;
	public static Image[] tileImagesB;
	public static int levelIndex;
	public static int levelTheme;
	public static int selectedLevel;
	public static byte[] stageData;
	public static byte[] stageExtra;
	public static byte[] menuData;
	public static int stage;
	public static Image loadingBar;
	public static Graphics loadingGraphics;
	private static int[] colorFg = new int[] { 69, 214, 174 };
	private static int[] colorBg = new int[] { 0, 1, 21 };
	public static final int[][] levelTable = new int[][] { { 59, 51 },
			{ -1, -1 }, { 53, 61 }, { 55, 58 }, { 54, 57 }, { -1, -1 },
			{ 55, -1 }, { 56, -1 } };
	public static final int[] menuIcons = new int[] { 52, 57, 58, 60 };
	public static int iconIndex;
	// pairs of (old flag value, cell index) so changed cell flags can be restored
	public static int[] undoStack;
	public static int undoTop;
	public static String titleText;
	public static boolean resumeRequested;
	public static boolean scrolling = true;
	public static int camX;
	public static int camY;
	public static int dragX = 0;
	public static int dragY = 0;
	public static Actor followTarget;
	public static Actor portalTarget;
	public static int portalMinX;
	public static int portalMinY;
	public static int portalMaxX;
	public static boolean noFollow = false;
	public static int shakeAmount;
	public static boolean shakeVertical;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	public static int scrollX;
	public static int scrollY;
	public static Actor playerSprite;
	public static int scale = 0;
	public static int loadingMax = 0;
	public static int loadingProgress = 0;
	public static int lastCellY;
	public static int lastCellX;
	public static int lastPixY;
	public static int lastPixX;
	public static Image backBuffer = Image.createImage(260, 320);
	public static Graphics backGraphics = backBuffer.getGraphics();
	public static boolean forceRedraw = false;
	public static boolean tileOnlyMode = false;
	public static byte[] scriptData;
	public static boolean inCutscene;
	public static int cutsceneFrame;
	public static int cutsceneLength;
	public static int scriptPtr;
	public static int scriptJump;
	public static int scriptEnd;
	public static int scriptPos;
	public static int scriptSteps;
	public static int scriptDelay;
	public static boolean cutsceneLoop;
	public static int cutsceneCamX;
	public static int cutsceneCamY;
	public static int tweenDX;
	public static int tweenDY;
	public static int tweenFrames;
	public static int fadeTarget = 0;
	public static int fadeLevel = 0;
	public static boolean fadeIn = false;
	public static boolean fadeActive = false;
	public static int pendingScreen;
	public static int pendingDelay;
	public static int menuId = -1;
	public static int menuSelection;
	public static byte[] menuItems;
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
	public static int menuArg = 38;
	public static int totalCoins;
	public static int lastSelection = 1;
	public static int bgScroll;
	private static Image hudTop;
	private static Image hudBottom;
	public static boolean selectHeld = false;
	public static int textCount = 0;
	public static int textX = 0;
	private static Image backdrop = null;
	private static Image logo = null;
	private static int introTimer = 0;
	public static int keysPrev;
	public static int keysPressed;
	public static int keysHeld;
	public static int keysReleased;
	public static byte[][] resourcesArray;
	public static byte[] scratchBytes;
	public static int pendingResume = -1;
	private static String[] strings;
	public static final int digitBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&"
			.indexOf('0');
	public static final int letterBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&"
			.indexOf('A');
	public static short[] glyphIdx = new short[75];
	public static final int[] charSpacing = new int[] { 0, 0 };
	public static int textWidth;
	private static short[] textBreaks = new short[115];
	public static String resourceName;
	public static int resourceCount;
	public static int resourceCursor;
	public static int[] resourceOffsets;
	public static byte[][] resourceCache;
	public static InputStream resourceStream;
	public static boolean tutorialDone;
	private static int resourceSlot = 2;

	static {
		for (int i1 = 0; i1 < 60; i1++) {
			objectPool[i1] = new Actor();
			objectPool[i1].slot = -1;
		}
		for (int i1 = 0; i1 < 20; i1++) {
			dynamicPool[i1] = new Actor();
			dynamicPool[i1].slot = -1;
		}
	}

	public GameView() {
		setFullScreenMode(true);
		GameView.instance = this;
		Display.getDisplay(GloftRRRA.instance).setCurrent(this);
		new Thread(this).start();
	}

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

	public final void run() {
		Thread.yield();
		initGame();
		setScreen(2);
		gameLoop();
	}

	public final void paint(Graphics graphics) {
		// paint is guarded against running twice at once, because the game loop and the system can
		// both request repaints.
		if (paused || painting) {
			return;
		}
		painting = true;
		renderScreen(graphics);
		painting = false;
	}

	public static void pauseGame() {
		paused = true;
	}

	public static void exitGame() {
		stopSound();
		Display.getDisplay(GloftRRRA.instance).setCurrent(null);
	}

	private static void gameLoop() {
		frameTick = 0;
		// The loop targets about 12 frames per second (83 ms) by spinning with yields. The second
		// check lets a clock that goes backwards end the wait.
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
		// Settings are saved before the MIDlet is destroyed once screenId 0 has been requested.
		loadSettings(true);
		GloftRRRA.instance.destroyApp(true);
	}

	public final void hideNotify() {
		if (SoundPlayer.currentSound != -1) {
			pendingResume = SoundPlayer.currentSound;
		}
		stopSound();
		resetInput();
		paused = true;
		if (screenId == 15) {
			resumeRequested = true;
		} else {
			GameView.stateTimer = 0;
		}
		// Losing focus during play (screen 8) opens the pause menu, unless a cutscene is running.
		// The case falls through so the menu selection is reset to 1 as well.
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
		if (pendingResume != -1 && screenId != 9) {
			playSound(pendingResume);
			pendingResume = -1;
		}
	}

	private static void initGame() {
		try {
			System.gc();
			openResource("/d1", true);
			System.gc();
			spriteSets[1] = new SpriteSet();
			spriteSets[1].load(readResource(1, false), 0);
			spriteSets[0] = new SpriteSet();
			spriteSets[0].load(readResource(0, false), 0);
			for (int i1 = 0; i1 < spriteSets[1].frameCount; i1++) {
				spriteSets[1].prepare(i1, 0, -1, -1);
			}
			spriteSets[1].objectList = null;
			spriteSets[1].childObjects = null;
			spriteSets[1].clipData = (int[][]) null;
			System.gc();
			for (int i1 = 0; i1 < spriteSets[0].frameCount; i1++) {
				spriteSets[0].prepare(i1, 0, -1, -1);
			}
			spriteSets[0].objectList = null;
			spriteSets[0].childObjects = null;
			spriteSets[0].clipData = (int[][]) null;
			clearResource();
			System.out.println("IGP initialized ....");
			PromoScreen.initialize(GloftRRRA.instance);
			System.gc();
		} catch (Exception exception) {
		}
	}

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
			stageExtra = readResource(1, false);
			menuData = readResource(2, false);
			loadStrings(readResource(3, false));
			clearResource();
		} else if (stage == 1) {
			loadMenuAssets();
		} else if (stage == 2) {
			SpriteSet.setBudget(1, 0);
			frames = new SpriteSet[37];
			openResource("/s", true);
			int i1 = 0;
			int i2 = 0;
			while (i1 < 37) {
				if (menuData[i2] < 0) {
					frames[i1] = new SpriteSet();
					frames[i1].load(readResource(menuData[i2 + 1], false), 0);
					frames[i1].transFlag = 1;
					frames[i1].finishLoad();
					releaseResource(menuData[i2 + 1]);
				}
				i1++;
				i2 += 4;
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
			screenGraphics.drawImage(logo, 120, 160, 3);
		} catch (Exception exception) {
		}
	}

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

	private static void renderScreen(Graphics graphics) {
		// Pressed keys are the bits held now that were not held on the previous frame.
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
			drawPanning();
			break;
		case 10:
		case 14:
			drawScrollText();
			break;
		case 15:
			drawCredits();
			break;
		case 16:
			MainMenuCanvas.update();
			if (MainMenuCanvas.screen == 1) {
				menuSelection = 3;
				setMenu(0, menuSelection);
				setScreen(5);
			}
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
		if (keysReleased != 0) {
			keysHeld = 0;
		}
		keysReleased = 0;
		screenGraphics = null;
	}

	public static void advanceLevel() {
		if (levelIndex < 6) {
			if (difficulty < levelIndex + 2) {
				difficulty = levelIndex + 2;
			}
			maxLevel = levelIndex + 1;
			loadSettings(true);
		}
		selectedLevel = levelIndex + 1;
		setScreen(15);
		stateTimer = 0;
	}

	public static Actor findObject(int id) {
		// This takes the next free pool slot without advancing it unless a match is found. It
		// returns null for an object that was removed (-9999) or that does not exist.
		int i2 = freeSlots[poolTop];
		int i3 = 0;
		while (i3 < objectSlots) {
			if (id != objectData[objectOffsets[i3] + 9]) {
				i3++;
				continue;
			}
			if (slotMap[i3] == -9999) {
				return null;
			}
			objectPool[i2].reset(i3);
			objectPool[i2].slot = i3;
			slotMap[i3] = i2;
			poolTop++;
			objectPool[i2].setup();
			break;
		}
		if (i3 < objectSlots) {
			return objectPool[i2];
		}
		return null;
	}

	private static Actor createObject(int type, int variant, int x, int y, int[] props) {
		// The caller must leave a free slot. poolTop is not checked against 60.
		int i5 = freeSlots[poolTop];
		poolTop++;
		System.arraycopy(props, 0, objectPool[i5].params, 0, 11);
		objectPool[i5].slot = -1;
		objectPool[i5].initFromType(type, variant, x, y);
		return objectPool[i5];
	}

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
		int i2;
		for (i2 = 0; i2 < 60 && objectPool[i2] != obj; i2++)
			;
		if (i2 == 60) {
			return;
		}
		// Freeing pushes the pool index back onto the freeSlots stack. The object's data is saved
		// back into objectData at its offset, and its slot is marked removed for good.
		poolTop--;
		freeSlots[poolTop] = i2;
		if (obj == Actor.activeOwner)
			Actor.activeOwner = null;
		slotMap[obj.slot] = -9999;
		obj.writeState(objectOffsets[obj.slot]);
		removeFromList(obj);
		removeFromUpdate(obj);
	}

	private static void detachObject(Actor obj) {
		if (obj == null)
			return;
		try {
			// Detached objects are marked -1, not -9999, so updateObjects can reactivate them
			// later from objectData.
			slotMap[obj.slot] = -1;
			obj.writeState(objectOffsets[obj.slot]);
			removeFromList(obj);
			removeFromUpdate(obj);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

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

	public static Actor createDynamic(int type, int variant, int x, int y, int param) {
		int i6;
		// Dynamic slots count as free while slot == -1. When all 20 are busy, null is returned and
		// the caller must handle it.
		for (i6 = 0; i6 < 20 && dynamicPool[i6].slot != -1; i6++)
			;
		if (i6 == 20)
			return null;
		for (int i7 = 0; i7 < dynamicPool[i6].params.length; i7++)
			dynamicPool[i6].params[i7] = 0;
		dynamicPool[i6].params[1] = param;
		dynamicPool[i6].slot = -1;
		dynamicPool[i6].initFromType(type, variant, x, y);
		dynamicPool[i6].slot = i6;
		dynamicPool[i6].flags |= 0x80000;
		new StringBuffer().append("Create dynamic objs ").append(type).toString();
		return dynamicPool[i6];
	}

	public static int addObject(Actor obj) {
		// When the list is full, the object is not added and 0 is returned, which is the same as a
		// real first index.
		if (objectCount == 10) {
			System.out.println("AddObject(AI objs) OVERFLOW !");
			return 0;
		}
		objectList[objectCount] = obj;
		objectCount++;
		return objectCount - 1;
	}

	public static void removeFromList(Actor obj) {
		for (int i1 = 0; i1 < objectCount; i1++) {
			if (objectList[i1] != obj)
				continue;
			for (int i2 = i1; i2 < objectCount - 1; i2++)
				objectList[i2] = objectList[i2 + 1];
			objectCount--;
			return;
		}

	}

	private static void removeFromUpdate(Actor obj) {
		for (int i1 = 0; i1 < updateCount; i1++) {
			if (updateList[i1] != obj)
				continue;
			for (int i2 = i1; i2 < updateCount - 1; i2++)
				updateList[i2] = updateList[i2 + 1];
			updateCount--;
			return;
		}

	}

	private static Actor findObjectByType(int type) {
		for (int i2 = 0; i2 < 60; i2++) {
			if (objectPool[i2].slot != -1 && objectPool[i2].params[0] == type) {
				return objectPool[i2];
			}
		}
		return null;
	}

	public static void addEvent(int x, int y, int frame, int param, boolean flag) {
		// Each event takes 3 ints: a packed word, then x and y. Bits 0-7 hold param, bit 9 holds
		// flag, and bits 10+ hold the frame set. Bit 8 is set later for visibility. eventBuffer
		// holds 100 events.
		eventBuffer[eventCount * 3] = param;
		if (flag) {
			eventBuffer[eventCount * 3] |= 0x200;
		}
		eventBuffer[eventCount * 3] |= frame << 10;
		eventBuffer[eventCount * 3 + 1] = x;
		eventBuffer[eventCount * 3 + 2] = y;
		eventCount++;
	}

	private static void unloadStage() {
		for (int i1 = 0; i1 < 37; i1++) {
			if (menuData[i1 * 4] >= 0 && frames[i1] != null) {
				frames[i1].free();
				frames[i1] = null;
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

	private static void resetLevel() {
		scrollX = 0;
		scrollY = 0;
		camX = 0;
		camY = 0;
		tileOnlyMode = false;
		loadingMax = 0;
		if (!Actor.keepProgress)
			Actor.coinsCollected = 0;
		forceRedraw = false;
		if (levelIndex != selectedLevel) {
			unloadStage();
		}
		Actor.clearReferences();
		for (int i1 = 0; i1 < 60; i1++)
			objectPool[i1].slot = -1;
		for (int i1 = 0; i1 < 20; i1++)
			dynamicPool[i1].slot = -1;
		objectCount = 0;
		followTarget = null;
		portalTarget = null;
		eventCount = 0;
		playerObject = null;
		objectData = null;
		objectSlots = 0;
		requestRedraw(false);
		scale = 256;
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

	private static void loadObjects() {
		for (int i1 = 0; i1 < 60; i1++)
			freeSlots[i1] = i1;
		poolTop = 0;
		totalCoins = 0;
		dataOffset = 0;
		objectData = new int[6000];
		int i1 = 0;
		if (levelData == null)
			return;
		int[] is = new int[17];
		int[] is1 = new int[14];
		for (int i2 = 0; i2 < 300; i2++)
			slotMap[i2] = -1;
		// Records start with a count byte and then that many LE 16-bit fields, up to 17. Fields
		// 0-2 are the type, x and y, and the rest are props. A type is only accepted if it is
		// found among the first 37 four-byte entries of stageExtra.
		while (i1 < levelData.length) {
			for (int i2 = 0; i2 < 17; i2++)
				is[i2] = 0;
			int i2 = levelData[i1++] & 0xff;
			for (int i3 = 0; i3 < i2; i3++)
				is[i3] = (short) ((levelData[i1++] & 0xff) + ((levelData[i1++] & 0xff) << 8));
			int i3 = is[0];
			int i4 = is[1] * 1 / 1;
			int i5 = is[2] * 1 / 1;
			for (int i6 = 0; i6 < 14; i6++)
				is1[i6] = is[i6 + 3];
			int i6;
			for (i6 = 0; i6 < 148
					&& i3 != (stageExtra[i6] & 0xff); i6 += 4)
				;
			if (i6 < 148) {
				int i7 = readInt(stageExtra, i6) & 0xffffff;
				byte b1 = stageExtra[i6 + 3];
				if (i7 == 65543 && is1[1] == 0)
					totalCoins++;
				if (i7 == 65544) {
					if (playerObject == null) {
						playerObject = createObject(i7, b1, i4, i5, is1);
						playerObject.slot = 10000;
					}
					addEvent(i4, i5, 8, is1[1], (is1[2] & 1) != 0);
					continue;
				}
				// These types, and any object with prop bit 4, become permanent pool objects (slot
				// 10000) instead of activating with distance.
				if (i7 == 196608 || i7 == 65540 || (is1[2] & 4) != 0) {
					Actor ld;
					(ld = createObject(i7, b1, i4, i5, is1)).slot = 10000;
					continue;
				}
				cellPositions[2 * objectSlots] = (short) i4;
				cellPositions[2 * objectSlots + 1] = (short) i5;
				System.arraycopy(is1, 0, scratchObject.params, 0, 11);
				scratchObject.slot = objectSlots;
				scratchObject.initFromType(i7, (int) b1, i4, i5);
				objectData[dataOffset + 1] = (int) b1;
				objectOffsets[objectSlots] = (short) dataOffset;
				dataOffset = scratchObject.writeState(dataOffset);
				objectOffsets[objectSlots + 1] = (short) dataOffset;
				objectSlots++;
			}
		}
		// The 6000-int working buffer is trimmed to the size that was used.
		// objectOffsets[objectSlots] is the end of the last record.
		int[] is2 = new int[objectOffsets[objectSlots]];
		System.arraycopy(objectData, 0, is2, 0, objectOffsets[objectSlots]);
		objectData = null;
		objectData = new int[objectOffsets[objectSlots]];
		System.arraycopy(is2, 0, objectData, 0, objectOffsets[objectSlots]);
		System.gc();
	}

	private static void loadLevel() {
		openResource("/l0a0" + (levelIndex + 1), false);
		System.gc();
		readResource(0, false);
		byte[] bs1 = readResource(1, false);
		readResource(2, false);
		tileMap1 = readResource(3, false);
		tileMap2 = readResource(4, false);
		cellFlags = readResource(5, false);
		System.gc();
		clearResource();
		System.gc();
		mapWidth = readShort(bs1, 0);
		mapHeight = readShort(bs1, 2);
		System.gc();
		openResource("/l0b", false);
		int i1 = levelIndex * 2;
		levelData = readResource(0 + i1, false);
		scriptData = readResource(1 + i1, false);
		System.gc();
		clearResource();
		System.gc();
		scrollX = 0;
		scrollY = 0;
	}

	private static Image[] loadImages(String name, int frameMode) {
		Image[] images = null;
		System.gc();
		try {
			openResource(name, true);
			SpriteSet lf;
			(lf = new SpriteSet()).load(readResource(0, false), 0);
			clearResource();
			images = new Image[lf.moduleSizes.length / 2];
			lf.paletteIndex = frameMode;
			for (int i1 = 0; i1 < lf.moduleSizes.length / 2; i1++)
				images[i1] = lf.frameImage(i1);
			lf.free();
		} catch (Exception exception) {
		}
		System.gc();
		System.gc();
		return images;
	}

	private static void drawLoading() {
		if (loadingBar == null) {
			try {
				loadingBar = Image.createImage(240, 16);
				loadingGraphics = loadingBar.getGraphics();
				loadingGraphics.setClip(0, 0, 240, 16);
				loadingGraphics.setColor(colorBg[0], colorBg[1], colorBg[2]);
				loadingGraphics.fillRect(0, 0, 240, 16);
				drawTextSimple(loadingGraphics, new StringBuffer()
						.append(getString(15)).append(".............................................").toString(), 5, 3, 20, 1, 0);
			} catch (Exception exception) {
			}
		}
		drawGradient(2, colorFg, colorBg, 213);
		if (stage == 0)
			iconIndex = levelTable[selectedLevel][0];
		else if (stage == 6)
			iconIndex = levelTable[selectedLevel][1];
		if (iconIndex == -1)
			iconIndex = menuIcons[Actor.randomPercent() % 4];
		drawText(screenGraphics, getStringSafe(iconIndex), 120, 160, 18, 18, 3,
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
			int i1 = 0;
			int i2 = 0;
			// stageData holds one entry per level: a theme byte, a count byte, then that many
			// frame-set ids. Entries are skipped by 2 + count to reach the level's entry.
			while (i2++ < levelIndex)
				i1 += 2 + stageData[i1 + 1];
			levelTheme = stageData[i1++];
			byte b1 = stageData[i1++];
			byte b2 = -1;
			SpriteSet.setBudget(2, 0);
			System.gc();
			for (int i3 = 0; i3 < b1; i3++) {
				byte b3;
				// menuData has 4 bytes per frame set. Byte 0 is the pack number, or negative for
				// sets kept for the whole session in stage 2. Byte 1 is the entry inside the pack,
				// and byte 3 chooses whether frames are prepared in advance.
				int i4 = (b3 = stageData[i1++]) << 2;
				if (menuData[i4] >= 0) {
					if (b2 != menuData[i4]) {
						b2 = (byte) menuData[i4];
						openResource(new StringBuffer().append("/s").append(menuData[i4]).toString(), false);
					}
					System.gc();
					if (frames[b3] == null)
						frames[b3] = new SpriteSet();
					i4++;
					frames[b3].load(readResource(menuData[i4], false), 0);
					System.gc();
					if (frames[b3] == null || menuData[b3 * 4] < 0 || menuData[b3 * 4 + 3] <= 0) {
						frames[b3].transFlag = 2;
						frames[b3].finishLoad();
						continue;
					}
					for (int i5 = 0; i5 < frames[b3].frameCount; i5++)
						frames[b3].prepare(i5, 0, -1, -1);
					frames[b3].objectList = null;
					frames[b3].childObjects = null;
					frames[b3].clipData = (int[][]) null;
					frames[b3].transFlag = -1;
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
		// The bar grows 24 px for each of the 10 loading stages. The stage counter has already
		// moved on, so the last frame shows it full.
		int i1 = 240 * stage / 10;
		if (loadingBar != null) {
			screenGraphics.setClip(0, 264, i1 - 5, 16);
			screenGraphics.drawImage(loadingBar, 0, 264, 0);
		}
	}

	private static Image buildBackdrop() {
		try {
			openResource("/l0a06", false);
			System.gc();
			byte[] bs1 = readResource(1, false);
			tileMap1 = readResource(3, false);
			tileMap2 = readResource(4, false);
			System.gc();
			clearResource();
			System.gc();
			mapWidth = readShort(bs1, 0);
			mapHeight = readShort(bs1, 2);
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
		for (int i1 = 0; i1 < 12; i1++) {
			for (int i2 = 0; i2 < 16; i2++) {
				// The backdrop is taken from a fixed 12x16-tile window of level 6, starting at
				// column 227 and row 13.
				int i3 = i1 + 227 + (i2 + 13) * mapWidth;
				int i4 = tileMap1[i3] & 0x7f;
				int transform = SpriteSet.transNormal;
				if ((tileMap1[i3] & 0x80) == 128)
					transform = SpriteSet.transFlip;
				if (i4 != 127 && tileImagesB[i4] != null)
					backGraphics.drawRegion(tileImagesB[i4], 0, 0, 20, 20, transform, i1 * 20, i2 * 20, 20);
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

	public static int getTile(int x, int y) {
		// Off-map columns count as solid (1) only when no portal is set. With a portal they are
		// wrapped into the portal span below.
		if ((x < 0 || x >= mapWidth) && portalTarget == null) {
			return 1;
		}
		if (y < 0 || y >= mapHeight) {
			return 1;
		}
		int i3 = x;
		int i4 = y;
		if (portalTarget != null) {
			if (x > portalMaxX) {
				// This wraps columns right of the portal back into [portalMinX, portalMaxX). With
				// min 10 and max 20, column 23 maps to 10 + 13 % 10 = 13.
				i3 = portalMinX + (x - portalMinX) % (portalMaxX - portalMinX);
			} else if (x < portalMinX) {
				// This wraps columns left of the portal. With min 10 and max 20, column 7 maps to
				// 20 - 3 % 10 = 17. Equal min and max would divide by zero.
				i3 = portalMaxX - (portalMinX - x) % (portalMaxX - portalMinX);
			}
		}
		if (i3 < 0 || i3 >= mapWidth || i4 < 0 || i4 >= mapHeight) {
			return 1;
		}
		int i5 = i3 + i4 * mapWidth;
		try {
			// A cell index past the end of cellFlags is caught below and reads as 0, which is
			// open. Any coordinate off the map has already returned 1.
			int i6 = i5 % 4 * 2;
			// Each byte of cellFlags packs four cells at 2 bits each. Cell 6 sits in byte 1 at
			// shift 4, so the value is (cellFlags[1] & 0x30) >> 4, giving 0..3.
			return (cellFlags[i5 / 4] & 3 << i6) >> i6;
		} catch (Exception e1) {
			return 0;
		}
	}

	private static void setTileFlag(int x, int y, int flag) {
		int i4;
		int i5 = (i4 = x + y * mapWidth) % 4 * 2;
		int i6 = 3 << i5;
		// The old 2-bit value and the cell index are pushed as a pair, in that order, so
		// flushTileUndo can pop the index first and then the value. Each call uses two of the 400
		// undoStack entries.
		undoStack[++undoTop] = (cellFlags[i4 / 4] & i6) >> i5;
		undoStack[++undoTop] = i4;
		// This clears the cell's two bits before OR-ing in the new flag. Only the low 2 bits of
		// flag are kept.
		cellFlags[i4 / 4] &= ~i6;
		cellFlags[i4 / 4] |= (flag & 3) << i5;
	}

	private static void flushTileUndo() {
		while (undoTop >= 0) {
			int i1;
			// This pops in reverse push order: the cell index first, then its saved flag value. It
			// stops once undoTop is below 0, so calling it with an empty stack does nothing.
			int i2 = (i1 = undoStack[undoTop--]) % 4 * 2;
			cellFlags[i1 / 4] &= ~(3 << i2);
			cellFlags[i1 / 4] |= undoStack[undoTop--] << i2;
		}
	}

	private static void loadStageData(int i1) {
		Actor.segments = (int[][]) null;
		openResource("/d3", true);
		System.gc();
		byte[] bs;
		Actor.loadTrack(bs = readResource(i1, false));
		clearResource();
	}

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
		if (screenId != 8 || inCutscene) {
			return;
		}
		centerCamera(false);
		updateCamera();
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
		paintObjects();
	}

	private static void drawPanning() {
		if (stateTimer == 0) {
			if (!inCutscene) {
				camX = scrollX;
				camY = scrollY;
			}
			updateViewport(-scrollX >> 8, -scrollY >> 8);
			drawBackground();
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(0);
			for (int i1 = -320; i1 < 240; i1 += 3)
				screenGraphics.drawLine(i1, 0, i1 + 320, 320);
			screenGraphics.fillRect(0, 0, 240, 40);
			screenGraphics.fillRect(0, 288, 240, 32);
			stateTimer++;
		}
		screenGraphics.setClip(0, 0, 240, 320);
		drawMenuItems(true);
		handleMenuInput();
		return;
	}

	private static void drawCredits() {
		if (stateTimer == 0 || resumeRequested) {
			resumeRequested = false;
			titleText = getString(44);
			// String 44 contains '*' (char 42), which is replaced with the 1-based level number.
			int i1 = titleText.indexOf(42);
			titleText = new StringBuffer()
					.append(titleText.substring(0, i1))
					.append(levelIndex + 1)
					.append(titleText.substring(i1 + 1, titleText.length()))
					.toString();
			camX = scrollX;
			camY = scrollY;
			updateCamera();
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(0);
			for (i1 = -320; i1 < 240; i1 += 3)
				screenGraphics.drawLine(i1, 0, i1 + 320, 320);
			screenGraphics.fillRect(0, 0, 240, 40);
			screenGraphics.fillRect(0, 288, 240, 32);
		}
		screenGraphics.setClip(0, 0, 240, 320);
		drawTextSimple(screenGraphics, titleText, 120, 100, 17, 1, 0);
		if (stateTimer > 10)
			drawTextSimple(screenGraphics, new StringBuffer()
					.append(getString(45)).append(": ").append(Actor.coinsCollected)
					.toString(), 120, 130, 17, 1, 0);
		if (stateTimer > 20)
			drawTextSimple(screenGraphics, new StringBuffer()
					.append(getString(46)).append(": ").append(Actor.deathCount)
					.toString(), 120, 160, 17, 1, 0);
		if (stateTimer > 30)
			drawTextSimple(screenGraphics, new StringBuffer()
					.append(getString(47)).append(": ").append(rankGrade())
					.toString(), 120, 190, 17, 1, 0);
		drawSoftKeys(43, -1);
		// The first press jumps to the point where all lines are shown (timer 30), and a second
		// press continues.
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
	 * 100 points for all coins, 80 for more than half, otherwise 60, minus 20 per death. 80 or
	 * more gives 'A' and 60 or more gives 'B'. totalCoins of 0 with coins not equal would divide
	 * by zero.
	 */
	private static char rankGrade() {
		int i1 = 0;
		if (Actor.coinsCollected == totalCoins) {
			i1 = 100;
		} else if (Actor.coinsCollected * 100 / totalCoins > 50) {
			i1 = 80;
		} else {
			i1 = 60;
		}
		i1 -= 20 * Actor.deathCount;
		if (i1 >= 80) {
			return 'A';
		} else if (i1 >= 60) {
			return 'B';
		} else {
			return 'C';
		}
	}

	private static void updateObjects() {
		try {
			frameTick++;
			if (portalTarget == null) {
				for (int i1 = 0; i1 < objectSlots; i1++) {
					int i2;
					// Removed objects and objects with data bit 0x4000000 are never streamed. The
					// others are activated or parked depending on distance from the view, and the
					// camera lock target is never parked.
					if (slotMap[i1] == -9999
							|| ((i2 = objectData[objectOffsets[i1] + 4]) & 0x4000000) != 0)
						continue;
					int d1;
					int e1;
					if (slotMap[i1] >= 0) {
						d1 = objectPool[slotMap[i1]].posX;
						e1 = objectPool[slotMap[i1]].posY;
					} else {
						d1 = objectData[objectOffsets[i1] + 2];
						e1 = objectData[objectOffsets[i1] + 3];
					}
					boolean a1;
					if ((i2 & 0x100000) == 0) {
						a1 = Actor.isOnScreen(i1,
								objectData[objectOffsets[i1]], d1, e1, objectOffsets[i1]);
					} else {
						// With flag 0x100000, an object counts as active while it is within 120 px
						// of the 240x280 view.
						a1 = ((d1 >> 8 < (240 - (scrollX >> 8) + 120))
								&& (d1 >> 8 >= (-(scrollX >> 8) - 120))
								&& (e1 >> 8 < (280 - (scrollY >> 8) + 120)) && (e1 >> 8 >= (-(scrollY >> 8) - 120)));
					}
					if (a1 && slotMap[i1] == -1) {
						int i3 = freeSlots[poolTop];
						poolTop++;
						try {
							objectPool[i3].reset(i1);
							objectPool[i3].flags |= 0x40000;
						} catch (Exception e2) {
						}
						objectPool[i3].slot = i1;
						slotMap[i1] = i3;
						continue;
					}
					if (a1 || slotMap[i1] < 0
							|| (objectPool[slotMap[i1]] == followTarget))
						continue;
					poolTop--;
					freeSlots[poolTop] = slotMap[i1];
					detachObject(objectPool[slotMap[i1]]);
				}

				// Newly activated objects are reset only after the scan. The flag makes sure each
				// one is reset once.
				for (int i1 = 0; i1 < 60; i1++) {
					if ((objectPool[i1].flags & 0x40000) == 0)
						continue;
					objectPool[i1].setup();
					objectPool[i1].flags &= ~0x40000;
				}

			}
			int i1;
			for (i1 = 0; i1 < 60; i1++) {
				if ((objectPool[i1].flags & 0x200000) == 0
						&& objectPool[i1].slot != -1)
					objectPool[i1].update();
			}

			for (i1 = 0; i1 < 20; i1++) {
				if ((dynamicPool[i1].flags & 0x200000) == 0
						&& dynamicPool[i1].slot != -1)
					dynamicPool[i1].update();
			}

		} catch (Exception exception) {
			return;
		}
	}

	private static void paintObjects() {
		for (int i1 = 0; i1 < 60; i1++) {
			if (objectPool[i1].slot != -1) {
				objectPool[i1].animate();
			}
		}
		for (int i1 = 0; i1 < 20; i1++) {
			if (dynamicPool[i1].slot != -1)
				dynamicPool[i1].animate();
		}
	}

	private static void centerCamera(boolean snap) {
		Actor target = Actor.player;
		if (Actor.focusTarget != null)
			target = Actor.focusTarget;
		// Snap places the target about 68 or 172 px from the left depending on facing (flag bit
		// 1), and 210 px from the top, in 24.8.
		if (snap) {
			int i1 = (target.flags & 1) == 0 ? 1 : 0;
			camX = -target.posX + (i1 != 0 ? 17408 : 44032);
			camY = -target.posY + 53760;
			return;
		}
		int i1 = target == Actor.player && (target.animId == 15
				|| target.animId == 14 || target.animId == 75) ? 1 : 0;
		int i2 = 0;
		int i3 = 0;
		noFollow = false;
		if (Actor.inputMask != 0) {
			if ((Actor.inputMask & 1) != 0) {
				camX = -target.posX + 30720;
				i2 = 1;
			}
			if ((Actor.inputMask & 2) != 0) {
				camY = -target.posY + 35840;
				i3 = 1;
			}
			if ((Actor.inputMask & 4) != 0)
				i2 = 1;
			if ((Actor.inputMask & 8) != 0)
				i3 = 1;
			if ((Actor.inputMask & 0x10) != 0) {
				camX = -target.posX + dragX;
				i2 = 1;
			}
			if ((Actor.inputMask & 0x20) != 0) {
				camY = -target.posY + dragY;
				i3 = 1;
			}
		}
		if (followTarget != null && followTarget.slot != -1) {
			if (followTarget.params[9] == 0) {
				if (followTarget.params[7] != -1) {
					camX = -target.posX + (followTarget.params[7] << 8);
					i2 = 1;
				}
				if (followTarget.params[8] != -1) {
					camY = -target.posY + (followTarget.params[8] << 8);
					i3 = 1;
				}
			} else if (followTarget.params[9] == 5) {
				if (followTarget.params[7] != -1) {
					if (followTarget.params[2] == 0
							&& Actor.player.velX < 0) {
						i2 = 1;
					}
					if (followTarget.params[2] == 1
							&& Actor.player.velX > 0) {
						i2 = 1;
					}
				}
				if (followTarget.params[8] != -1) {
					i3 = 1;
				}
			} else {
				if (followTarget.params[3] == 0 && followTarget.params[5] == 0)
					i2 = 1;
				if (followTarget.params[4] == 0 && followTarget.params[6] == 0) {
					i3 = 1;
				}
			}
		}
		if (i2 == 0) {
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
					&& i1 == 0
					&& (Actor.companion == null || Actor.companion.mode == 0)
					&& Actor.player.animId != 77
					&& (Actor.activeOwner == null || Actor.activeOwner.type != 65556 || Actor.activeOwner.animId != 0)) {
				noFollow = true;
			} else {
				int i4 = (target.flags & 1) == 0 ? 1 : 0;
				if (levelTheme < 2) {
					camX = -target.posX + (i4 != 0 ? 15360 : 46080);
				} else {
					camX = -target.posX + (i4 != 0 ? 20480 : 40960);
				}
			}
			// This keeps the target's bounds at least 10 px inside the 240 px view on both sides.
			if (camX < -target.posX - target.bounds[0] + 2560) {
				camX = -target.posX - target.bounds[0] + 2560;
				noFollow = false;
			} else if (camX - 61440 > -target.posX - target.bounds[2] - 2560) {
				camX = -target.posX - target.bounds[2] - 2560 + 61440;
				noFollow = false;
			}
		}
		if (i3 == 0) {
			if (i1 != 0) {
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
				int i4;
				if (levelTheme < 2) {
					i4 = 70;
				} else {
					i4 = 93;
				}
				if (target.bounds[3] < i4 << 8) {
					camY = -target.posY + (280 - i4 << 8);
				} else {
					camY = -target.posY - target.bounds[3] + 67840;
				}
			}
		}
		// Lock types 1 and 2 keep the view inside the lock rectangle on any axis whose extents are
		// set.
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
		// Camera overrides from inputMask last one frame unless bit 31 is set.
		if (Actor.inputMask != 0
				&& (Actor.inputMask & 0x80000000) == 0) {
			Actor.inputMask = 0;
		}
	}

	/**
	 * This makes target the camera lock and marks the rectangle it spans (params[3..6] are pixel
	 * offsets from its position) as solid using 20-pixel cells. Every change is recorded on the
	 * undo stack, and releaseCamera restores it.
	 */
	public static void lockCameraTo(Actor target) {
		followTarget = target;
		int i1 = ((target.posX >> 8) + target.params[3]) / 20;
		int i2 = ((target.posY >> 8) + target.params[4]) / 20;
		int i3 = ((target.posX >> 8) + target.params[5]) / 20;
		int i4 = ((target.posY >> 8) + target.params[6]) / 20;
		// Vertical walls are placed when params[9] is below 1 or when a horizontal extent is set.
		// The rows run from i2 up to i4 and exclude i4.
		if (followTarget.params[9] < 1 || followTarget.params[3] != 0
				|| followTarget.params[5] != 0) {
			for (int i5 = i2; i5 < i4; i5++) {
				setTileFlag(i3, i5, 1);
				setTileFlag(i1, i5, 1);
			}

		}
		if (followTarget.params[9] < 1 || followTarget.params[4] != 0
				|| followTarget.params[6] != 0) {
			for (int i5 = i1; i5 < i3; i5++) {
				setTileFlag(i5, i2, 1);
				setTileFlag(i5, i4, 1);
			}

		}
	}

	public static void releaseCamera() {
		if (followTarget == null)
			return;
		removeObject(followTarget);
		followTarget = null;
		flushTileUndo();
	}

	/**
	 * This sets the column range that getTile and drawTiles wrap around. portalMaxX must be
	 * greater than portalMinX, or the modulo there divides by zero.
	 */
	public static void setPortal(Actor portal) {
		portalTarget = portal;
		portalMinX = ((portal.posX >> 8) + portal.params[3]) / 20;
		portalMinY = ((portal.posY >> 8) + portal.params[4]) / 20;
		portalMaxX = ((portal.posX >> 8) + portal.params[5]) / 20;
	}

	public static void setShake(int amount) {
		if (amount > 0) {
			shakeAmount = amount;
			shakeVertical = true;
			return;
		}
		shakeAmount = -amount;
		shakeVertical = false;
	}

	private static void setClipRegion() {
		int i1 = 0;
		int i2 = 0;
		int i3 = 40;
		int i4 = 280;
		if (inCutscene && cutsceneFrame == 0) {
			i3 = 60;
			i4 = 200;
		}
		clipX = 0;
		clipY = i3;
		clipW = 240;
		clipH = i4;
	}

	private static void updateCamera() {
		// These are the lowest allowed scroll values in 24.8 fixed point. A map 30 tiles wide
		// gives -(600 - 240) << 8 = -92160. The view is 240x280 pixels.
		int i1 = -(mapWidth * 20 - 240 << 8);
		int i2 = -(mapHeight * 20 - 280 << 8);
		if (inCutscene) {
			scrollX = cutsceneCamX;
			scrollY = cutsceneCamY;
		} else if (scrolling) {
			if (portalTarget == null) {
				if (camX > 0) {
					camX = 0;
				}
				if (camX < i1) {
					camX = i1;
				}
			}
			if (camY > 0) {
				camY = 0;
			}
			if (camY < i2) {
				camY = i2;
			}
			// The camera moves toward its target in whole pixels. The larger axis is capped at 60
			// px per frame, or 20 when the player moves under 10 px per frame and neither
			// Actor.carried nor Actor.activeOwner is set. The other axis is scaled so the
			// direction stays the same.
			int i3 = camX - scrollX >> 8;
			int i4 = camY - scrollY >> 8;
			int i5 = i3 > 0 ? i3 : -i3;
			int i6 = i4 > 0 ? i4 : -i4;
			int i7 = (Actor.player.velX > 0 ? Actor.player.velX : -Actor.player.velX) >> 8;
			int i8 = (Actor.player.velY > 0 ? Actor.player.velY : -Actor.player.velY) >> 8;
			int i9 = 60;
			if (i5 >= i6) {
				if (i7 < 10 && Actor.carried == null
						&& Actor.activeOwner == null) {
					i9 = 20;
				}
				if (i5 > i9) {
					// This is the 8.8 ratio of the minor axis to the major axis. For example, dx
					// 100 and dy 50 with a cap of 20 give i10 = 128, then dx 20 and dy 10. i3
					// cannot be zero here because i5 > i9.
					int i10 = (i4 << 8) / i3;
					i4 = (i3 = i3 > 0 ? i9 : -i9)
							* i10 >> 8;
				}
			} else if (i5 < i6) {
				if (i8 < 10 && Actor.carried == null
						&& Actor.activeOwner == null) {
					i9 = 20;
				}
				if (i6 > i9) {
					int i10 = (i3 << 8) / i4;
					i3 = (i4 = i4 > 0 ? i9 : -i9)
							* i10 >> 8;
				}
			}
			if (!noFollow || followTarget != null) {
				// Each frame covers 4/5 of the remaining step. Horizontal scrolling stops while
				// noFollow is set, unless a camera lock is active.
				scrollX += (i3 << 8) * 4 / 5;
			}
			scrollY += (i4 << 8) * 4 / 5;
		} else {
			scrollX = camX;
			scrollY = camY;
		}
		if (shakeAmount > 0) {
			// Shake moves the view by amount * 0.5 px, with the sign flipping on each frame as the
			// amount counts down. Amount 5 gives -640, then +512, and so on, until it reaches 0.
			int i3 = shakeAmount << 7;
			if ((shakeAmount & 1) != 0)
				i3 = -i3;
			if (shakeVertical) {
				scrollY += i3;
			} else {
				scrollX += i3;
			}
			shakeAmount--;
		}
		// The clamp runs again after shake so the shake can never push the view past the map
		// edges. When a portal is set, horizontal limits are skipped because the map wraps.
		if (portalTarget == null) {
			if (scrollX > 0)
				scrollX = 0;
			if (scrollX < i1)
				scrollX = i1;
		}
		if (scrollY > 0)
			scrollY = 0;
		if (scrollY < i2)
			scrollY = i2;
		for (int i3 = 0; i3 < updateCount; i3++) {
			Actor ld;
			if (((ld = updateList[i3]).flags & 0x200000) == 0
					&& ld.slot >= 0)
				ld.update();
		}

		int i3 = -(scrollX >> 8);
		int i4 = -(scrollY >> 8);
		try {
			for (int i5 = 0; i5 < eventCount; i5++) {
				// The shared playerObject is moved to each event's position only to test
				// visibility. Bit 0x100 of the event word records the result, and updateViewport
				// reads that bit.
				playerObject.posX = eventBuffer[i5 * 3 + 1] << 8;
				playerObject.posY = eventBuffer[i5 * 3 + 2] << 8;
				if (playerObject.isVisible(20480, 20480))
					eventBuffer[i5 * 3] |= 0x100;
				else
					eventBuffer[i5 * 3] &= 0xfeff;
			}
		} catch (Exception e1) {
		}
		setClipRegion();
		try {
			updateViewport(i3, i4);
			drawBackground();
		} catch (Exception e1) {
		}
		try {
			int i5;
			screenGraphics.setClip(clipX, clipY, clipW, clipH);
			if (!inCutscene) {
				drawCount = 0;
				int i6 = 0;
				for (i6 = 0; i6 < 60; i6++) {
					Actor ld;
					if ((ld = objectPool[i6]).slot != -1)
						if ((ld.flags & 0x80000000) != 0
								|| ld.isVisible(10240, 10240)) {
							// insert sorted by depth
							for (i5 = 0; i5 < drawCount
									&& drawOrder[i5].depth < ld.depth; i5++)
								;
							for (int l1 = drawCount; l1 > i5; l1--)
								drawOrder[l1] = drawOrder[l1 - 1];

							drawOrder[i5] = ld;
							drawCount++;
						}
				}

				for (i6 = 0; i6 < 20; i6++) {
					Actor ld;
					if ((ld = dynamicPool[i6]).slot != -1)
						if ((ld.flags & 0x80000000) != 0
								|| ld.isVisible(10240, 10240)) {
							for (i5 = 0; i5 < drawCount
									&& drawOrder[i5].depth < ld.depth; i5++)
								;
							for (int l1 = drawCount; l1 > i5; l1--)
								drawOrder[l1] = drawOrder[l1 - 1];

							drawOrder[i5] = ld;
							drawCount++;
						}
				}

				for (i6 = 0; i6 < drawCount; i6++)
					drawOrder[i6].draw(screenGraphics);
			} else {
				drawObjectsList();
			}
		} catch (Exception e2) {
		}
		if (!scrolling && shakeAmount > 0) {
			screenGraphics.setClip(0, 40, 240, 280);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 40, 240, 2);
			screenGraphics.fillRect(0, 318, 240, 2);
		}
	}

	private static void drawHud() {
		screenGraphics.setClip(0, 0, 240, 40);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 40);
		frames[36].drawFrame(screenGraphics, 18, 5, 5, 0, 0, 0);
		frames[36].drawFrame(screenGraphics, 12, 38, 27, 0, 0, 0);
		frames[36].drawFrame(screenGraphics,
				2 + (Actor.lives - 1), 53, 27, 0, 0, 0);
		for (int i1 = 0; i1 < Actor.player.health; i1++)
			frames[36].drawFrame(screenGraphics, 0, 73 + i1 * 15, 27, 0, 0, 0);
		frames[36].drawFrame(screenGraphics, 1, 172, 25, 0, 0, 0);
		frames[36].drawFrame(screenGraphics, 12, 189, 25, 0, 0, 0);
		frames[36].drawFrame(screenGraphics, 2 + Actor.score / 10,
				206, 25, 0, 0, 0);
		frames[36].drawFrame(screenGraphics, 2 + Actor.score % 10,
				222, 25, 0, 0, 0);
	}

	private static void drawHealthBar() {
		if (loadingMax != 0) {
			setClipRect(0, 0, 240, 280);
			if (loadingProgress < loadingMax / 3) {
				screenGraphics.setColor(16711680);
			} else if (loadingProgress < loadingMax * 2 / 3) {
				screenGraphics.setColor(16776960);
			} else {
				screenGraphics.setColor(65280);
			}
			screenGraphics.fillRect(30, 50, 180 * loadingProgress
					/ loadingMax, 6);
			screenGraphics.setColor(0);
			screenGraphics.drawRect(30, 50, 180, 6);
		}
	}

	public static void requestRedraw(boolean flag) {
		tileOnlyMode = flag;
		forceRedraw = true;
	}

	private static void updateViewport(int x, int y) {
		// The back buffer is a 260x300 ring of 20-px tiles, which is 13x15 cells. Only cells newly
		// exposed since the last frame are redrawn. A jump of a full buffer width or height, or
		// the first frame (lastCell -1), redraws everything.
		int i3 = x / 20;
		int i4 = y / 20;
		int i5 = lastPixX / 20;
		int i6 = lastPixY / 20;
		if (forceRedraw) {
			drawTiles(i3, i4, i3 + 13, i4 + 15);
			forceRedraw = false;
		} else {
			// Staying in the same cell needs no tile work. The early return also skips redrawing
			// the event sprites.
			if (i3 == lastCellX && i4 == lastCellY) {
				lastCellX = i3;
				lastCellY = i4;
				lastPixX = x;
				lastPixY = y;
				return;
			}
			if ((lastCellX == -1 && lastCellY == -1)
					|| Math.abs(i3 - i5) >= 13
					|| Math.abs(i4 - i6) >= 15) {
				drawTiles(i3, i4, i3 + 13, i4 + 15);
			} else {
				// redraw only the newly exposed column and row strips
				int i7 = x >= lastPixX ? i5 : i3;
				int i8 = y >= lastPixY ? i6 : i4;
				int i9 = i3 + i5 - i7;
				int i10 = i4 + i6 - i8;
				int i11;
				int i12 = (i11 = lastPixX < x ? i7 + 13
						: i7) - i7 + i9;
				// An empty strip is widened by one cell toward the direction of motion, so a
				// sub-cell move still repaints a column.
				if (i11 == i12) {
					if (x > lastPixX) {
						i11--;
					} else if (x < lastPixX) {
						i12++;
					}
				}
				int i13;
				int i14 = i13 = lastPixY <= y ? i10 : i8;
				drawTiles(i11, i13, i12, i14 + 15);
				int i15 = i9;
				int i16 = i7 + 13;
				int i17 = lastPixY < y ? i8 + 15 : i8;
				int i18 = lastPixY < y ? i10 + 15 : i10;
				if (i17 == i18) {
					if (y > lastPixY) {
						i17--;
					} else if (y < lastPixY) {
						i18++;
					}
				}
				drawTiles(i15, i17, i16, i18);
			}
		}
		lastCellX = i3;
		lastCellY = i4;
		lastPixX = x;
		lastPixY = y;
		// Events flagged visible (bit 8) are baked into the back buffer. The word packs the
		// animation in bits 0-7, mirroring in bit 9 and the frame set in bits 10-17, as written by
		// addEvent.
		for (int i7 = 0; i7 < eventCount; i7++) {
			if ((eventBuffer[i7 * 3] >> 8 & 1) == 1) {
				int i8 = eventBuffer[i7 * 3 + 1];
				int i9 = eventBuffer[i7 * 3 + 2];
				playerObject.sprite = frames[eventBuffer[i7 * 3] >> 10 & 0xff];
				playerObject
						.setAnimation(eventBuffer[i7 * 3] & 0xff, 16);
				if ((eventBuffer[i7 * 3] >> 9 & 1) == 1) {
					playerObject.flags |= 1;
				} else {
					playerObject.flags &= ~1;
				}
				int i10 = i8;
				int i11 = i9;
				if ((eventBuffer[i7 * 3] >> 10 & 0xff) == 8) {
					playerObject.sprite.paletteIndex = levelIndex < 5 ? 0 : 1;
				}
				playerObject.sprite.mirrored = true;
				playerObject.sprite.drawFrame(backGraphics,
						playerObject.animId, playerObject.frame, i10,
						i11, playerObject.flags, 0, 0);
				playerObject.sprite.mirrored = false;
			}
		}
	}

	private static void drawTile(Graphics graphics, int i1, int i2, int i3) {
		if (tileMap1 == null || tileMap2 == null)
			return;
		if (!tileOnlyMode) {
			int i4 = tileMap1[i1] & 0x7f;
			int transform = SpriteSet.transNormal;
			if ((tileMap1[i1] & 0x80) == 128)
				transform = SpriteSet.transFlip;
			if (i4 != 127 && tileImagesB[i4] != null) {
				graphics.drawRegion(tileImagesB[i4], 0, 0, 20, 20, transform, i2, i3, 20);
			}
		}
		int i4 = tileMap2[i1] & 0x7f;
		int transform = SpriteSet.transNormal;
		if ((tileMap2[i1] & 0x80) == 128)
			transform = SpriteSet.transFlip;
		if (i4 != 127 && tileImagesA[i4] != null)
			graphics.drawRegion(tileImagesA[i4], 0, 0, 20, 20, transform, i2, i3, 20);
	}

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
			// These are tile positions wrapped into the 260x300 ring buffer. When the range
			// crosses the wrap edge, the black fill is split into up to four rectangles.
			int i5 = x1 * 20 % 260;
			int i6 = y1 * 20 % 300;
			int i7 = x2 * 20 % 260;
			int i8 = y2 * 20 % 300;
			if (i7 <= i5 && i8 <= i6) {
				backGraphics.fillRect(i5, i6, 260 - i5, 300 - i6);
				backGraphics.fillRect(0, 0, i7, i8);
				backGraphics.fillRect(i5, 0, 260 - i5, i8);
				backGraphics.fillRect(0, i6, i7, 300 - i6);
			} else if (i7 <= i5) {
				backGraphics.fillRect(i5, i6, 260 - i5, i8 - i6);
				backGraphics.fillRect(0, i6, i7, i8 - i6);
			} else if (i8 <= i6) {
				backGraphics.fillRect(i5, i6, i7 - i5, 300 - i6);
				backGraphics.fillRect(i5, 0, i7 - i5, i8);
			} else {
				backGraphics.fillRect(i5, i6, i7 - i5, i8 - i6);
			}
		}
		for (int i5 = x1; i5 < x2; i5++) {
			for (int i6 = y1; i6 < y2; i6++) {
				int i7 = i5;
				int i8 = i6;
				if (portalTarget != null) {
					if (i5 > portalMaxX) {
						i7 = portalMinX + (i5 - portalMinX)
								% (portalMaxX - portalMinX);
					} else if (i5 < portalMinX) {
						i7 = portalMaxX - (portalMinX - i5)
								% (portalMaxX - portalMinX);
					}
				}
				int i9 = i7 + i8 * mapWidth;
				int i10 = i5 * 20 % 260;
				int i11 = i6 * 20 % 300;
				drawTile(backGraphics, i9, i10, i11);
			}
		}
	}

	private static void drawBackground() {
		// This is the scroll offset inside the ring buffer. The four drawClippedImage calls below
		// draw the buffer's quadrants so that the wrap seam lands in the right place on screen.
		int i1 = -(scrollX >> 8) * 20 / 20 % 260;
		int i2 = -(scrollY >> 8) * 20 / 20 % 300;
		int i3 = 260 - i1;
		int i4 = 260 - i3;
		int i5 = 300 - i2;
		int i6 = 300 - i5;
		drawClippedImage(0, 40, i3, i5, 0 - i1, 40 - i2);
		drawClippedImage(0 + i3, 40, i4, i5, 0 + i3,
				40 - i2);
		drawClippedImage(0, 40 + i5, i3, i6, 0 - i1, 40
				+ i5);
		drawClippedImage(0 + i3, 40 + i5, i4, i6, 0 + i3,
				40 + i5);
	}

	private static void drawClippedImage(int x, int y, int w, int h, int srcX,
			int srcY) {
		// This intersects the request with the current clip rectangle from setClipRegion. Empty
		// results are skipped, because drawImage uses the clip alone to pick the quadrant.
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
	 * Scripts are stored one after another. Each one is a 2-byte length followed by a 2-byte skip
	 * target (relative, negative meaning the script cannot be skipped) and then its body. A length
	 * of 0 or less has no header or body.
	 */
	private static void loadCutscene(int id) {
		cutsceneLength = 0;
		scriptPtr = 1;
		scriptEnd = readShort(scriptData, 1);
		while (cutsceneLength < id) {
			cutsceneLength++;
			if (scriptEnd > 0) {
				scriptPtr += 4 + scriptEnd;
			} else {
				scriptPtr += 2;
			}
			scriptEnd = readShort(scriptData, scriptPtr);
		}
		scriptPtr += 2;
		if (scriptEnd > 0) {
			scriptJump = readShort(scriptData, scriptPtr);
			scriptPtr += 2;
			// A non-negative skip offset is made absolute here. A negative value is kept so
			// stepCutscene can end the scene when the player skips.
			if (scriptJump >= 0) {
				scriptJump += scriptPtr;
			}
		}
		scriptEnd += scriptPtr;
		scriptPos = scriptPtr;
		scriptSteps = 0;
		scriptDelay = 0;
		// The cutscene camera starts at the current scroll, snapped to whole pixels (the low 8
		// fraction bits are cleared).
		cutsceneCamX = scrollX & ~0xff;
		cutsceneCamY = scrollY & ~0xff;
		tweenDX = 0;
		tweenDY = 0;
		tweenFrames = 0;
	}

	private static void endCutscene() {
		if (!inCutscene) {
			return;
		}
		resetInput();
		inCutscene = false;
		cutsceneLoop = false;
		fadeActive = false;
		for (int i1 = 0; i1 < 11; i1++) {
			childObjects[i1] = null;
		}
		scrollX = camX;
		scrollY = camY;
		lastCellX = -1;
		lastCellY = -1;
		shakeAmount = 0;
	}

	private static void stepCutscene() {
		if (fadeActive)
			return;
		// Skipping is only honoured after the first opcode has run, and only for non-looping
		// scenes.
		if (!cutsceneLoop && scriptPos > scriptPtr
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
		if (tweenFrames > 0) {
			// This linear tween covers 1/tweenFrames of the remaining distance each frame. From 0
			// toward 300 over 3 frames it gives 100, then 200, then 300.
			cutsceneCamX = ((tweenFrames - 1) * cutsceneCamX + tweenDX)
					/ tweenFrames;
			cutsceneCamY = ((tweenFrames - 1) * cutsceneCamY + tweenDY)
					/ tweenFrames;
			tweenFrames--;
		}
		for (int i1 = 0; i1 < 11; i1++) {
			Actor ld;
			if (childObjects[i1] != null
					&& ((ld = childObjects[i1]).flags & 0x20000000) == 0) {
				ld.animate();
			}
		}
		runCutsceneScript();
	}

	private static void runCutsceneScript() {
		do {
			// A delay spends the whole frame. Otherwise opcodes keep running in the same frame
			// until the script end is reached.
			if (scriptDelay > 0) {
				scriptDelay--;
				return;
			}
			if (scriptPos >= scriptEnd) {
				if (cutsceneLoop) {
					scriptPos = scriptPtr;
					scriptSteps = 0;
					scriptDelay = 0;
					return;
				}
				endCutscene();
				return;
			}
			byte b1 = scriptData[scriptPos++];
			scriptSteps++;
			switch (b1) {
			case 11: {
				short a1 = readShort(scriptData, scriptPos);
				scriptPos += 2;
				short a2 = readShort(scriptData, scriptPos);
				scriptPos += 2;
				int i1 = scriptData[scriptPos++] & 0xff;
				// Script coordinates are world pixels. The camera stores the negated value in
				// 24.8.
				tweenDX = -(a1 << 8);
				tweenDY = -(a2 << 8);
				if (i1 == 0) {
					cutsceneCamX = tweenDX;
					cutsceneCamY = tweenDY;
				}
				tweenFrames = i1;
				break;
			}
			case 21: {
				int i1 = scriptData[scriptPos++] & 0xff;
				// This byte is read past and not used, as is the trailing byte below.
				scriptPos++;
				int i2 = scriptData[scriptPos++] & 0xff;
				short a1 = readShort(scriptData, scriptPos);
				scriptPos += 2;
				short a2 = readShort(scriptData, scriptPos);
				scriptPos += 2;
				scriptPos++;
				childObjects[i1] = new Actor();
				childObjects[i1].slot = -1;
				childObjects[i1].initFromType(0, i2, a1, a2);
				childObjects[i1].flags |= 0x8000000;
				break;
			}
			case 22: {
				int i1 = scriptData[scriptPos++] & 0xff;
				childObjects[i1] = null;
				break;
			}
			case 23: {
				int i2 = scriptData[scriptPos++] & 0xff;
				int mask = readInt(scriptData, scriptPos);
				scriptPos += 4;
				childObjects[i2].flags |= mask;
				break;
			}
			case 24: {
				int i3 = scriptData[scriptPos++] & 0xff;
				int mask = readInt(scriptData, scriptPos);
				scriptPos += 4;
				childObjects[i3].flags &= ~mask;
				break;
			}
			case 25: {
				int i4 = scriptData[scriptPos++] & 0xff;
				int i5;
				// A byte of 255 means -1 (unset). When both are unset, only frameTimer is reset.
				if ((i5 = scriptData[scriptPos++] & 0xff) == 255) {
					i5 = -1;
				}
				int i6;
				if ((i6 = scriptData[scriptPos++] & 0xff) == 255) {
					i6 = -1;
				}
				if (i5 < 0 && i6 < 0) {
					childObjects[i4].frameTimer = 0;
					break;
				}
				childObjects[i4].animId = i5;
				childObjects[i4].frame = i6;
				childObjects[i4].frameTimer = -1;
				break;
			}
			case 26: {
				int i7 = scriptData[scriptPos++] & 0xff;
				int i8 = scriptData[scriptPos++] & 0xff;
				childObjects[i7].setAnimation(i8, 0);
				break;
			}
			case 29: {
				int i9 = scriptData[scriptPos++] & 0xff;
				childObjects[i9].stop();
				break;
			}
			case 30: {
				int i10 = scriptData[scriptPos++] & 0xff;
				short a1 = readShort(scriptData, scriptPos);
				scriptPos += 2;
				short a2 = readShort(scriptData, scriptPos);
				scriptPos += 2;
				childObjects[i10].posX = a1 << 8;
				childObjects[i10].posY = a2 << 8;
				break;
			}
			case 31: {
				int i11 = scriptData[scriptPos++] & 0xff;
				short a1 = readShort(scriptData, scriptPos);
				scriptPos += 2;
				short a2 = readShort(scriptData, scriptPos);
				scriptPos += 2;
				childObjects[i11].velX = a1 << 8;
				childObjects[i11].velY = a2 << 8;
				break;
			}
			case 33: {
				int i12 = scriptData[scriptPos++] & 0xff;
				int i13 = scriptData[scriptPos++] & 0xff;
				childObjects[i12].sprite.paletteIndex = i13;
				break;
			}
			case 34: {
				int i14 = scriptData[scriptPos++] & 0xff;
				int i15 = scriptData[scriptPos++] & 0xff;
				childObjects[i14] = findObjectByType(i15);
				break;
			}
			case 42: {
				int i16;
				scriptDelay = i16 = scriptData[scriptPos++] & 0xff;
				break;
			}
			case 43: {
				onCommand(scriptData[scriptPos++] & 0xff, scriptData[scriptPos++] & 0xff);
				break;
			}
			case 46: {
				fadeIn = (scriptData[scriptPos++] & 0xff) == 0;
				fadeTarget = scriptData[scriptPos++] & 0xff;
			}
			}
		} while (scriptPos != scriptEnd);
	}

	private static void drawObjectsList() {
		int i1 = 0;
		try {
			for (int i2 = 0; i2 < 11; i2++) {
				if (childObjects[i2] != null
						&& childObjects[i2]
								.isVisible(10240, 10240)) {
					childObjects[i2].draw(screenGraphics);
				}
			}
		} catch (Exception exception) {
			return;
		}
	}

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
		int i1 = fadeLevel * 32;
		if (fadeLevel > 0) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 72);
			screenGraphics.fillRect(0, 288, 240, i1);
			screenGraphics.setColor(-8076544);
			screenGraphics.drawLine(0, 72, 240, 72);
			screenGraphics.drawLine(0, 288, 240, 288);
			drawTextSimple(screenGraphics, getStringSafe(49), 120, 50, 17, 0, 0);
		}
	}

	public static void onCommand(int cmd, int arg) {
		if (cmd == 251) {
			startCutscene(arg, false);
		}
	}

	public static void setMenu(int menu, int sel) {
		if (menuId != 0 && menuId != 3) {
			if (menu == 0 || menu == 3)
				sel = lastSelection;
		} else {
			lastSelection = menuSelection;
		}
		if (menu == 7)
			sel = menuArg + 1;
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

	private static void drawGradient(int step, int[] from, int[] to, int height) {
		// The bands spread from the vertical centre. Height 213 with step 2 gives 53 bands. The
		// colour ramps from `from` at the centre to `to` at the edge.
		int i3 = height / 2 / step;
		screenGraphics.setColor(to[0], to[1], to[2]);
		screenGraphics.fillRect(0, 0, 240, 320);
		for (int i4 = 0; i4 <= i3; i4++) {
			screenGraphics.setColor(from[0] + (to[0] - from[0]) * i4 / i3,
					from[1] + (to[1] - from[1]) * i4 / i3, from[2]
							+ (to[2] - from[2]) * i4 / i3);
			screenGraphics.fillRect(0, 160 - (i4 + 1) * step, 240, step);
			screenGraphics.fillRect(0, 160 + i4 * step, 240, step);
		}
	}

	private static void drawMainMenu() {
		if (!selectHeld && menuId == 0) {
			playSound(5);
			selectHeld = true;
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
		// The backdrop scrolls 2 px per frame and is drawn twice, 240 px apart, so it wraps with
		// no gap.
		bgScroll = (bgScroll + 2) % 240;
		screenGraphics.drawImage(hudTop, 0, 1, 0);
		screenGraphics.drawImage(hudBottom, 80, 305, 0);
		drawMenuItems(false);
		handleMenuInput();
		stateTimer++;
	}

	private static void drawMenuItems(boolean flag) {
		if (menuId != 2 || flag)
			drawTextSimple(screenGraphics, getString(menuItems[0]), 120, menuId == 5 ? 140 : 70, 17, 1, 0);
		if (menuId == 10) {
			drawText(screenGraphics, getString(menuItems[1]), 15, 106, 16, 26, 6, 1, 0);
			drawText(screenGraphics, getString(menuItems[2]), 15, 213, 16, 26, 6, 1, 0);
			drawSoftKeys(menuItems[menuItems.length - 2],
					menuItems[menuItems.length - 1]);
			return;
		}
		if (menuId == 13) {
			drawText(screenGraphics, getString(menuItems[1]), 120, 160, 16, 26, 3, 1, 0);
			drawSoftKeys(menuItems[menuItems.length - 2],
					menuItems[menuItems.length - 1]);
			return;
		}
		int i1;
		if (menuId == 5)
			i1 = 140;
		else if (menuId == 3)
			i1 = 100;
		else if (flag)
			i1 = (300 - (menuItems.length - 3) * 18) / 2;
		else
			i1 = 130 + (170 - (menuItems.length - 3) * 18) / 2 - 30;
		for (int i2 = 1; i2 < menuItems.length - 2; i2++) {
			int i3;
			if (menuId == 0 && difficulty == 1 && i2 > 2)
				i3 = -1;
			else
				i3 = 0;
			int i4;
			if (menuId == 0 && i2 > 3 && isLocked())
				i4 = -1;
			else
				i4 = 0;
			if (menuItems[i2] == 14 && difficulty == 1)
				continue;
			if (menuId == 1 && i2 > difficulty
					&& !toggleFlag)
				continue;
			if (menuItems[i2] == 76) {
				if (isLocked()) {
					continue;
				}
				if (!tutorialDone && stateTimer % 6 < 3) {
					frames[36].drawFrame(screenGraphics,
							19, 120 - textWidth
									/ 2 - 15 - 33, i1
									+ (i2 + i3) * 18, 0, 0, 0);
				}
			}
			drawTextSimple(screenGraphics, getString(menuItems[i2]), 120, i1
					+ (i2 + i4 + i3) * 18, 17, 1,
					i2 == menuSelection ? 1 : menuItems[i2] == 76 ? 2 : 0);
			if (menuId == 5 && i2 == menuSelection) {
				spriteSets[1].paletteIndex = 0;
				spriteSets[1].drawFrame(screenGraphics, 79, 135 + textWidth / 2,
						i1 + i2 * 18, 0, 0, 0);
				spriteSets[1].drawFrame(screenGraphics, 82, 105 - textWidth / 2,
						i1 + i2 * 18, 0, 0, 0);
			}
		}
		drawSoftKeys(menuItems[menuItems.length - 2],
				menuItems[menuItems.length - 1]);
	}

	private static void drawSoftKeys(int left, int right) {
		if (left != 71 || !isLocked()) {
			if (left == 40)
				frames[36].drawFrame(screenGraphics, 15, 2, 318, 0, 0, 0);
			else if (left == 41)
				frames[36].drawFrame(screenGraphics, 16, 2, 318, 0, 0, 0);
			else if (left != -1)
				drawTextSimple(screenGraphics, getString(left), 2, 318, 36, 0, 0);
		}
		if (right == 71 && isLocked())
			return;
		if (right == 40)
			frames[36].drawFrame(screenGraphics, 15, 228, 318, 0, 0, 0);
		else if (right == 41)
			frames[36].drawFrame(screenGraphics, 16, 228, 318, 0, 0, 0);
		else if (right != -1)
			drawTextSimple(screenGraphics, getString(right), 238, 318, 40, 0, 0);
	}

	private static void handleMenuInput() {
		if (menuId == 0) {
			// a fixed key sequence on the main menu toggles all levels unlocked
			if ((keysPressed & GameView.flagMasks[GameView.keyRepeatCount]) != 0) {
				if (GameView.keyRepeatCount++ > 2) {
					// The fourth matching key in a row flips toggleFlag. Any other key restarts
					// the count, and turning the flag off reloads the saved difficulty.
					GameView.toggleFlag = !GameView.toggleFlag;
					GameView.keyRepeatCount = 0;
					if (GameView.toggleFlag)
						GameView.difficulty = 7;
					else
						GameView.loadSettings(false);
				}
			} else if (keysPressed != 0) {
				GameView.keyRepeatCount = 0;
			}
		}
		if ((GameView.keysPressed & 0x1414) != 0) {
			menuSelection--;
			// When the level list is not unlocked, selection wraps within 1..difficulty, and
			// locked or hidden main-menu rows are stepped over.
			if (menuId == 1 && !toggleFlag && menuSelection <= 0)
				menuSelection = difficulty;
			if (menuId == 0 && menuSelection == 3 && isLocked())
				menuSelection--;
			if (menuId == 0 && difficulty == 1 && menuSelection == 2)
				menuSelection--;
			// Entries run from 1 to length-3. Index 0 is the title, and the last two are the soft
			// key labels.
			if (menuSelection <= 0)
				menuSelection = menuItems.length - 3;
		} else if ((GameView.keysPressed & 0x2940) != 0) {
			menuSelection++;
			if (menuId == 1 && !toggleFlag && menuSelection > difficulty)
				menuSelection = 1;
			if (menuId == 0 && difficulty == 1 && menuSelection == 2)
				menuSelection++;
			if (menuId == 0 && menuSelection == 3 && isLocked())
				menuSelection++;
			if (menuSelection > menuItems.length - 3)
				menuSelection = 1;
		} else if ((GameView.keysPressed & 0x8000) != 0) {
			// 48 marks a soft key with no action.
			if (menuItems[menuItems.length - 2] != 48)
				handleAction(menuItems[menuItems.length - 2]);
		} else if ((GameView.keysPressed & 0x10000) != 0) {
			if (menuItems[menuItems.length - 1] != 48)
				handleAction(menuItems[menuItems.length - 1]);
		} else if ((GameView.keysPressed & 0x4020) != 0) {
			handleAction(menuItems[menuSelection]);
			GameView.selectHeld = false;
		}
		if (((GameView.keysPressed & 0x4020) != 0 || (GameView.keysPressed & 0x8000) != 0) && GameView.menuId == 0)
			GameView.selectHeld = false;
	}

	private static void handleAction(int i1) {
		// Action ids with bit 16 set are ignored. Only the low 16 bits pick the case.
		if ((i1 & 0x10000) != 0) {
			return;
		}
		switch (i1 &= 0xffff) {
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
			// Actions 8..13 pick levels 1..6.
			selectedLevel = i1 - 7;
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
				int i3 = Actor.savedLives;
				int i4 = Actor.savedScore;
				Actor.resetProgress();
				GameView.restartLevel();
				Actor.savedLives = i3;
				if (Actor.savedLives != 0)
					Actor.lives = Actor.savedLives;
				Actor.savedScore = i4;
			}
			break;
		case 32:
			setMenu(3, 1);
			GameView.stateTimer = 0;
			break;
		case 34:
		case 35:
			soundOn = i1 == 34;
			loadSettings(true);
			setScreen(4);
			playSound(5);
			GameView.stateTimer = 0;
			break;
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
			// 37..39 store 0..2 in menuArg, which is saved with the settings. Case 76 falls
			// through to here with i1 = 76, which gives menuArg 39.
			menuArg = i1 - 37;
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
		case 41:
		case 42:
			// The confirm soft key repeats the action of the selected item.
			handleAction(menuItems[menuSelection]);
			break;
		case 63:
			setMenu(8, 1);
			break;
		case 65:
			Actor.resetProgress();
			if (menuArg != 0) {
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

	private static void initScrollText() {
		if (screenId == 10) {
			textCount = wrapText(getString(73), 0, 30);
		} else if (screenId == 14) {
			textCount = wrapText(getString(72), 0, 26);
		}
		textX = 260;
	}

	private static void drawScrollText() {
		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 320);
		screenGraphics.setClip(0, 30, 240, 260);
		for (int i1 = 0; i1 < textCount; i1++) {
			if (textX + 15 * i1 <= 20 || textX + 15 * i1 >= 270)
				continue;
			if (screenId == 10) {
				drawTextRange(screenGraphics, getString(73), textBreaks[i1] + 1, textBreaks[i1 + 1], 120, textX + 15 * i1, 17, 0, 0);
				continue;
			}
			drawTextRange(screenGraphics, getString(72), textBreaks[i1] + 1, textBreaks[i1 + 1], 15, textX + 15 * i1, 20, 1, 0);
		}
		textX -= 2;
		if (textX + textCount * 15 < 20) {
			if (screenId == 10) {
				textX = 260;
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

	private static void drawSplash() {
		screenGraphics.setClip(0, 0, 240, 320);
		if (backdrop == null)
			backdrop = buildBackdrop();
		screenGraphics.drawImage(backdrop, 0, 0, 0);
		screenGraphics.drawImage(hudTop, 0, 1, 0);
		screenGraphics.drawImage(hudBottom, 80, 305, 0);
		if (stateTimer % 10 < 5)
			drawTextSimple(screenGraphics, getStringSafe(50), 120, 284, 17, 1, 0);
		stateTimer++;
		if (keysPressed != 0) {
			setScreen(5);
			lastSelection = difficulty > 1 ? 2 : 1;
			setMenu(0, 1);
			System.gc();
		}
	}

	/**
	 * The intro shows frames 0-29 and 30-59 with different text, then opens the menu at frame 60.
	 * Any exception skips the frame.
	 */
	private static void drawSplashIntro() {
		try {
			if (introTimer < 30) {
				if (introTimer == 0)
					logo = Image.createImage("/u");
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 320);
				drawText(screenGraphics, getStringSafe(74), 120, 200, 12, 30, 17, 0, 0);
				if (logo == null)
					logo = Image.createImage("/u");
				screenGraphics.drawImage(logo, 120, 80, Graphics.HCENTER | Graphics.TOP);
			} else if (introTimer < 60) {
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 320);
				drawText(screenGraphics, getStringSafe(75), 120, 160, 12, 30, 3, 0, 0);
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

	public final void keyPressed(int keyCode) {
		MainMenuCanvas.keyState = MainMenuCanvas.mapKey(keyCode);
		keysHeld = keyToMask(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		keysHeld = keyToMask(keyCode);
	}

	/**
	 * A key that was pressed and released inside one frame is kept in keysReleased. That way
	 * renderScreen still sees it for a frame before clearing keysHeld.
	 */
	public final void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		if ((keysPrev & mask) != 0) {
			keysHeld &= ~mask;
		} else {
			keysReleased |= mask;
		}
	}

	private static int keyToMask(int keyCode) {
		// Soft keys map to 0x8000 (left) and 0x10000 (right) whatever the switch below contains.
		// Digits 0-9 map to bits 0-9, and the navigation keys to 0x400..0x4000.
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

			case 42:
				return 262144;

			case 35:
				return 524288;

			case 48:
				return 1;

			case 49:
				return 2;

			case 50:
				return 4;

			case 51:
				return 8;

			case 52:
				return 16;

			case 53:
				return 32;

			case 54:
				return 64;

			case 55:
				return 128;

			case 56:
				return 256;

			case 57:
				return 512;
			}
			return 0;
		} else {
			return 65536;
		}
	}

	private static void loadMenuAssets() {
		try {
			openResource("/d4", true);
			resourcesArray = new byte[resourceCount - 1][];
			for (int i1 = 0; i1 < resourceCount - 1; i1++)
				resourcesArray[i1] = readResource(i1, false);
			clearResource();
			SoundPlayer.initPlayers();
			new Thread(SoundPlayer.instance);
		} catch (Exception exception) {
		}
	}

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

	private static void loadStrings(byte[] data) {
		if (data == null)
			return;
		try {
			InputStream stream = new ByteArrayInputStream(data);
			DataInputStream stream1;
			(stream1 = new DataInputStream(stream)).skip(6L);
			short count;
			strings = new String[count = stream1.readShort()];
			for (int i1 = 0; i1 < count; i1++)
				strings[i1] = stream1.readUTF();
			stream1.close();
			stream.close();
		} catch (Exception exception) {
		}
		// insert the MIDlet version into the ^VERS^ placeholder of string 73
		String vers = ((MIDlet) GloftRRRA.instance).getAppProperty("MIDlet-Version");
		String vstr;
		// The version is inserted just before the second '^' following "^VERS". It relies on
		// string 73 containing that marker.
		int i1 = (vstr = strings[73]).indexOf("^VERS") + 1;
		int i2 = vstr.indexOf('^', i1);
		if (vers != null)
			vstr = new StringBuffer().append(vstr.substring(0, i2)).append(" ")
					.append(vers).append(vstr.substring(i2)).toString();
		strings[73] = vstr;
	}

	private static String getString(int index) {
		if (index != 16) {
			return getStringSafe(index);
		}
		// String 16 shows the current sound state. Index 16 is used when sound is on and 17 when
		// it is off.
		return getStringSafe(soundOn ? index : index + 1);
	}

	private static String getStringSafe(int index) {
		if (index >= 0 && index < strings.length) {
			return strings[index];
		} else {
			return "";
		}
	}

	private static void drawTextRange(Graphics graphics, String text, int start,
			int end, int x, int y, int anchor, int font, int palette) {
		spriteSets[font].paletteIndex = palette;
		int i7 = 0;
		// The height of module 0 is used as the line height for vertical anchoring.
		byte lineH = spriteSets[font].moduleSizes[1];
		for (int i8 = start; i8 < end; i8++) {
			char charAt;
			int i9;
			if ((charAt = text.charAt(i8)) >= 'A' && charAt <= 'Z') {
				i9 = charAt - 'A' + letterBase;
			} else if (charAt >= '0' && charAt <= '9') {
				i9 = charAt - '0' + digitBase;
			} else {
				i9 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&"
						.indexOf(charAt);
			}
			glyphIdx[i8 - start] = (short) i9;
			// Characters missing from the glyph table take 4 px of space and are not drawn. Text
			// is limited to 75 characters per line because of glyphIdx.
			if (glyphIdx[i8 - start] == -1) {
				i7 += 4;
			} else {
				i7 += spriteSets[font].glyphData[i9 * 4 + 2]
						+ charSpacing[font];
			}
		}
		textWidth = i7;
		// These are anchor bits: 8 aligns right and 1 centres horizontally, 0x20 aligns to the
		// bottom and 2 centres vertically.
		if ((anchor & 8) != 0)
			x -= i7;
		else if ((anchor & 1) != 0)
			x -= i7 >> 1;
		if ((anchor & 0x20) != 0)
			y -= lineH;
		else if ((anchor & 2) != 0)
			y -= lineH >> 1;
		for (int i8 = 0; i8 < end - start; i8++) {
			if (glyphIdx[i8] == -1) {
				x += 4;
			} else {
				spriteSets[font].drawFrame(graphics, glyphIdx[i8], x,
						y, 0, 0, 0);
				x += spriteSets[font].glyphData[glyphIdx[i8] * 4 + 2]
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
		// textBreaks[k] and textBreaks[k+1] bound line k, with the slot before its first
		// character. Lines break at '^', or at the last space once a line is longer than maxWidth
		// characters. A word longer than that stays whole. Up to 114 lines fit.
		textBreaks[0] = -1;
		int i3 = start;
		int length = text.length();
		int i4 = 0;
		int i5 = 0;
		while (true) {
			if (i3 < length && text.charAt(i3) != '^') {
				if (text.charAt(i3) == ' ')
					i5 = i3;
				// If no space has been seen (i5 == start), the line keeps growing until a space or
				// '^' appears.
				if (i3 - start <= maxWidth || i5 == start) {
					i3++;
					continue;
				}
				i3 = i5;
			}
			textBreaks[i4 + 1] = (short) i3;
			i4++;
			if (i3 == length)
				return i4;
			i3++;
			start = i3;
			i5 = i3;
		}
	}

	private static void drawText(Graphics graphics, String text, int x, int y,
			int lineH, int maxW, int align, int font, int color) {
		int a1 = wrapText(text, 0, maxW);
		if ((align & 2) != 0)
			y -= a1 * lineH / 2;
		int i8 = 1;
		if ((align & 4) != 0)
			i8 = 4;
		else if ((align & 8) != 0)
			i8 = 8;
		for (int i9 = 0; i9 < a1; i9++) {
			drawTextRange(graphics, text, textBreaks[i9] + 1, textBreaks[i9 + 1], x, y + lineH * i9, i8 | 0x10, font, color);
		}
	}

	private static void loadSettings(boolean save) {
		RecordStore store = null;
		try {
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore("R4", true))
					.enumerateRecords(null, null, false);
			if (save) {
				byte[] bs;
				(bs = new byte[8])[0] = soundOn ? (byte) 1 : (byte) 0;
				bs[1] = (byte) menuArg;
				bs[2] = (byte) difficulty;
				bs[3] = (byte) maxLevel;
				bs[4] = tutorialDone ? (byte) 1 : (byte) 0;
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), bs, 0, bs.length);
				} else {
					store.addRecord(bs, 0, bs.length);
				}
			} else if (enumeration.hasNextElement()) {
				byte[] record;
				soundOn = (record = store
						.getRecord(enumeration.nextRecordId()))[0] != 0;
				menuArg = record[1];
				// Loading trusts the stored bytes as they are. difficulty and maxLevel drive the
				// menu limits and the level choice.
				difficulty = record[2];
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

	public static short readShort(byte[] data, int offset) {
		// This reads a little-endian signed 16-bit value. Bytes 0x34 0x12 give 0x1234, and 0xFF
		// 0xFF gives -1.
		return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
	}

	public static int readInt(byte[] data, int offset) {
		return data[offset++] & 0xff | (data[offset++] & 0xff) << 8
				| (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
	}

	/**
	 * A resource pack starts with a 16-bit LE count and then that many 32-bit LE offsets. Entry i
	 * spans offsets i to i+1, so count-1 entries can be read. With keep, every entry is loaded
	 * into resourceCache. Otherwise entries are streamed on demand.
	 */
	public static void openResource(String name, boolean keep) {
		clearResource();
		GameView.resourceName = name;
		try {
			resourceStream = "a".getClass().getResourceAsStream(name);
			resourceCount = resourceStream.read() & 0xff;
			resourceCount += (resourceStream.read() & 0xff) << 8;
			resourceOffsets = new int[resourceCount];
			for (int i1 = 0; i1 < resourceCount; i1++) {
				int i2 = i1;
				resourceOffsets[i2] = resourceStream.read() & 0xff;
				resourceOffsets[i2] += (resourceStream.read() & 0xff) << 8;
				resourceOffsets[i2] += (resourceStream.read() & 0xff) << 16;
				resourceOffsets[i2] += (resourceStream.read() & 0xff) << 24;
			}
			if (keep) {
				resourceCache = new byte[resourceCount][];
				for (int i1 = 0; i1 < resourceCount - 1; i1++) {
					int i2;
					if ((i2 = resourceOffsets[i1 + 1] - resourceOffsets[i1]) > 0) {
						resourceCache[i1] = new byte[i2];
						// A single read() may return fewer bytes than asked for, so the entry is
						// read in full.
						new DataInputStream(resourceStream).readFully(resourceCache[i1]);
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

	private static void releaseResource(int index) {
		if (index < 0 || index >= resourceCount - 1 || resourceCache == null) {
			return;
		} else {
			resourceCache[index] = null;
			return;
		}
	}

	/**
	 * Out-of-range or zero-length entries give null. With a cache and copy == false, the cached
	 * array itself is returned, so changes to it are shared.
	 */
	public static byte[] readResource(int index, boolean copy) {
		if (index < 0 || index >= resourceCount - 1) {
			return null;
		}
		int i2;
		if ((i2 = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
			return null;
		}
		if (resourceCache != null) {
			if (copy) {
				byte[] bs = new byte[i2];
				System.arraycopy(resourceCache[index], 0, bs, 0, i2);
				return bs;
			} else {
				return resourceCache[index];
			}
		}
		byte[] bs = null;
		try {
			// streamed resources can only be read forward
			if (index < resourceCursor)
				return null;
			int i3;
			// The skip is measured from the start of the entry at the current cursor, so reading
			// in forward order works without tracking bytes actually consumed.
			if ((i3 = resourceOffsets[index] - resourceOffsets[resourceCursor]) > 0)
				resourceStream.skip(i3);
			bs = new byte[i2];
			new DataInputStream(resourceStream).readFully(bs);
			resourceCursor = index + 1;
		} catch (Exception exception) {
		}
		System.gc();
		return bs;
	}

	private static boolean isLocked() {
		if (!PromoScreen.igpAvailable) {
			return true;
		}
		return false;
	}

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
			for (int i1 = 0; i1 < 5; i1++) {
				TrailEffect.instances[i1] = new TrailEffect(i1 % 4);
			}
		}
		int i1 = (TrailEffect.randomBelow(1800) >> 2) + 150 + 1;
		int i2 = (TrailEffect.randomBelow(64) >> 1) + 32 + 1;
		TrailEffect.count++;
		for (int i3 = 0; i3 < 5; i3++) {
			if (TrailEffect.instances[i3].done && TrailEffect.count > 4) {
				TrailEffect.instances[i3].init(i1, i2,
						TrailEffect.randomBelow(3) == 0);
				TrailEffect.count = 0;
			}
			TrailEffect.instances[i3].advance();
		}
		graphics.setClip(0, 0, 240, 280);
		TrailEffect.headSprite.animate();
		if (TrailEffect.headSprite.animFinished) {
			int a1 = TrailEffect.randomBelow(13);
			TrailEffect.headSprite.setAnimation(a1, 0);
		}
		for (int i3 = 0; i3 < 5; i3++) {
			TrailEffect.instances[i3].draw(graphics);
		}
	}

	public static void clearEffects() {
		TrailEffect.headSprite = null;
	}
}
