/*
 * Plays the game end to end, from the main menu through levels, pauses, deaths and level ends.
 * Each test reaches play through Phone's start, toMainMenu and toLevelOne, and then drives the
 * player with held keys or teleports. It reads the game's statics (screen, menu, level, map
 * width), the player Actor's fields and the sound player's state. Positions are pixel values
 * shifted left by 8, matching how teleport writes posX. Menu and screen ids are the numbers the
 * game stores: screen 8 is play, 9 the pause and game-over menus, 14 the story and 15 the results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The jobs of play: new game, a level, pause, level end, sound; each from the MIDlet's start. */
public class PlayJobsTest {

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	static int screen() throws Exception {
		return Phone.num("GameView", "screenId");
	}

	/**
	 * Reads an int field of the Actor that Actor.player holds at the moment of the call, so each
	 * read sees the current player, even after a respawn.
	 */
	static int player(String field) throws Exception {
		return Phone.num(Phone.player(), field);
	}

	@Test
	public void newGameRunsTheStoryAndLoadsLevelOne() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(7, Phone.num("GameView", "menuId"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// One DOWN in difficulty menu 7 gives difficulty 1, and FIRE moves on to level menu 1.
		assertEquals(1, Phone.num("GameView", "difficulty"));
		assertEquals(1, Phone.num("GameView", "menuId"));
		// only the first level is open: down wraps back to it
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.num("GameView", "menuSelection"));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(14);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(8);
		assertEquals(0, Phone.num("GameView", "levelIndex"));
		assertEquals(70, Phone.num("GameView", "mapWidth"));
		assertEquals(196608, player("type"));
		assertTrue(Phone.num("GameView", "objectSlots") > 5);
		// the ground and the three ledges are the tracks he runs on
		assertEquals(4, Phone.num("Actor", "segmentCount"));
		assertNotNull(Phone.get("Actor", "companion"));
	}

	/**
	 * With maxLevel 2 the continue row is no longer hidden, so DOWN from row 1 stops at row 2
	 * instead of skipping to 3. Continue then loads levelIndex 2, the value of maxLevel.
	 */
	@Test
	public void continueLoadsTheLastLevelReached() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		Phone.set("GameView", "unlockedLevel", 3);
		Phone.set("GameView", "maxLevel", 2);
		Phone.press(Phone.DOWN);
		assertEquals(2, Phone.num("GameView", "menuSelection"));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(8);
		assertEquals(2, Phone.num("GameView", "levelIndex"));
		assertEquals(90, Phone.num("GameView", "mapWidth"));
	}

	@Test
	public void thePlayerRunsJumpsCollectsCoinsAndWallsStopHim() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		Phone.toLevelOne();
		int x = player("posX");
		int y = player("posY");
		// the level's script: walking into its box plays cutscene 0, which ends by itself
		Phone.holdUntil(Phone.RIGHT, "the cutscene", () -> Phone.flag("GameView", "inCutscene"));
		assertTrue(player("posX") > x);
		Phone.waitFor("the cutscene to end", () -> !Phone.flag("GameView", "inCutscene"));
		// a run into the two-tile wall at column 24 stops him in front of it
		int right = ((int[]) Phone.get(Phone.player(), "bounds"))[2];
		// The wall's left edge is pixel 24 * 20 = 480, which is 122880 in fixed point, because *
		// binds tighter than <<. The player's position plus the right edge of his bounds must stay
		// below it.
		Phone.holdUntil(Phone.RIGHT, "the wall", () -> player("posX") > 440 << 8 && player("velX") == 0);
		assertTrue(player("posX") + right < 24 * 20 << 8);
		assertTrue(Phone.num("Actor", "score") > 0);
		assertEquals(Phone.num("Actor", "score"), Phone.num("Actor", "coinsCollected"));
		// left turns him round after the run and runs him back
		Phone.holdUntil(Phone.LEFT, "a run back", () -> player("velX") < -1024);
		assertEquals(1, player("flags") & 1);
		Phone.press(Phone.UP);
		assertTrue(player("posY") < y);
		// right held through the landing turns him and runs him on
		Phone.holdUntil(Phone.RIGHT, "a run on after the landing", () -> player("mode") == 2 && player("velX") > 0);
		assertEquals(y, player("posY"));
		// -256 * 200 is 200 pixels of scroll in fixed point.
		assertTrue(Phone.num("GameView", "scrollX") < -256 * 200);
	}

	@Test
	public void theEnemyHurtsDyingCostsALifeAndTheCheckpointIsWhereHeComesBack() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		Phone.toLevelOne();
		// the checkpoint flag stands at x 700 and the enemy patrols beyond it
		Phone.teleport(690);
		// Teleporting to 690 puts him 10 pixels before the flag, close enough for the game to
		// record checkpointX as 700 << 8, that is 179200.
		Phone.waitFor("the checkpoint", () -> Phone.num("Actor", "checkpointX") == 700 << 8);
		Phone.teleport(720);
		Phone.waitFor("a hit", () -> player("health") < 4);
		assertTrue(Phone.num("Actor", "invincibleTimer") > 0);
		Phone.waitFor("the death", () -> player("mode") == 20);
		// One death takes a life, and the respawn puts him back at the checkpoint with health 3,
		// one less than the value the hit check counts down from.
		Phone.waitFor("the respawn", () -> Phone.num("Actor", "lives") == 2 && player("mode") != 20);
		assertEquals(1, Phone.num("Actor", "deathCount"));
		assertEquals(700 << 8, player("posX"));
		assertEquals(3, player("health"));
		// two more deaths leave no lives: the game over menu, with no level won
		Phone.waitFor("game over", () -> screen() == 9 && Phone.num("GameView", "menuId") == 11);
		assertEquals(3, Phone.num("Actor", "deathCount"));
		assertEquals(0, Phone.num("GameView", "maxLevel"));
		// yes plays level 1 on, from the checkpoint on easy
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("level 1 again", () -> screen() == 8 && Phone.num("Actor", "lives") == 3);
		assertEquals(0, Phone.num("GameView", "levelIndex"));
		assertEquals(700 << 8, player("posX"));
		Phone.waitFor("game over again", () -> screen() == 9 && Phone.num("GameView", "menuId") == 11);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the main menu", () -> screen() == 5 && Phone.num("GameView", "menuId") == 0);
	}

	@Test
	public void thePauseMenuResumesRestartsAndQuits() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		Phone.toLevelOne();
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(9, screen());
		// SOFT_LEFT during play opens pause menu 3, and FIRE on its first row resumes on screen 8.
		assertEquals(3, Phone.num("GameView", "menuId"));
		Phone.press(Phone.FIRE);
		assertEquals(8, screen());
		Phone.hold(Phone.RIGHT, 400);
		Phone.press(Phone.SOFT_LEFT);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// Row 4 of the pause menu opens menu 12. SOFT_RIGHT returns to menu 3, where FIRE and then
		// SOFT_LEFT restart the level, and the player stands again at pixel 40.
		assertEquals(12, Phone.num("GameView", "menuId"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, Phone.num("GameView", "menuId"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(8);
		assertEquals(40 << 8, player("posX"));
		// the host hiding the MIDlet pauses too
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(9, screen());
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(300);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// Four DOWNs reach the row that opens menu 6, and SOFT_LEFT there quits to the main menu.
		assertEquals(6, Phone.num("GameView", "menuId"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the main menu", () -> screen() == 5 && Phone.num("GameView", "menuId") == 0);
	}

	@Test
	public void runningIntoTheGoalEndsTheLevelWithResultsAndLoadsTheNext() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		Phone.toLevelOne();
		Phone.teleport(960);
		Phone.holdUntil(Phone.RIGHT, "the goal", () -> player("mode") == 18);
		Phone.waitFor("the fireworks", () -> player("mode") == 18 && player("subMode") == 2);
		// The results screen counts as shown once titleText is set; the fireworks phase is subMode
		// 2 of mode 18.
		Phone.waitFor("the results", () -> Phone.get("GameView", "titleText") != null);
		assertEquals(15, screen());
		// Winning level 1 raises unlockedLevel to 2 and maxLevel to 1, and selects level 1
		// (zero-based) as the next one to play.
		assertEquals(2, Phone.num("GameView", "unlockedLevel"));
		assertEquals(1, Phone.num("GameView", "maxLevel"));
		assertEquals(1, Phone.num("GameView", "selectedLevel"));
		assertEquals("LEVEL 1 COMPLETE", Phone.get("GameView", "titleText"));
		// no coin taken and no death: 60 points, rank B
		assertEquals('B', Phone.call("GameView", "rankGrade"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(8);
		assertEquals(1, Phone.num("GameView", "levelIndex"));
		assertEquals(80, Phone.num("GameView", "mapWidth"));
	}

	@Test
	public void everyLevelBringsEachTypeItPlacesAliveAndEndsAtItsGoal() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		// These values make the continue row visible, so DOWN and FIRE load levelIndex 1, and the
		// loop then plays indexes 1 to 6.
		Phone.set("GameView", "unlockedLevel", 2);
		Phone.set("GameView", "maxLevel", 1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		for (int level = 1; level < 7; level++) {
			Phone.waitScreen(8);
			assertEquals(level, Phone.num("GameView", "levelIndex"));
			Set<Integer> placed = placedTypes();
			Set<Integer> alive = new HashSet<Integer>();
			// end is the pixel 440 before the map's right edge. For a map 80 wide, end is 80 * 20
			// - 440 = 1160, x runs from 140 to 1540 in 15 steps, and he is teleported up to pixel
			// 1640.
			int end = Phone.num("GameView", "mapWidth") * 20 - 440;
			// walked through by the view, past the cutscene's box; a death only sends him back
			for (int x = 140; x < end + 400; x += 100) {
				// Refilling lives at every step keeps a death from ever reaching game over and
				// ending the walk.
				Phone.set("Actor", "lives", 9);
				for (String pool : new String[] { "objectPool", "dynamicPool" }) {
					for (Object actor : (Object[]) Phone.get("GameView", pool)) {
						// Slot -1 marks a pooled actor that is not in use.
						if (Phone.num(actor, "slot") != -1) {
							alive.add(Phone.num(actor, "type"));
						}
					}
				}
				Phone.teleport(x + 100);
			}
			placed.removeAll(alive);
			assertTrue("level " + (level + 1) + " never brings alive " + placed, placed.isEmpty());
			// Teleporting while he is dead could be undone by the respawn, so the test waits for
			// him to come back before the final run.
			Phone.waitFor("the player back", () -> player("mode") != 20);
			Phone.teleport(end);
			Phone.holdUntil(Phone.RIGHT, "the goal of level " + (level + 1), () -> player("mode") == 18);
			Phone.waitScreen(15);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
		}
		// after the last level, the end menu
		Phone.waitFor("the end menu", () -> Phone.num("GameView", "menuId") == 10);
		assertEquals(5, screen());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, Phone.num("GameView", "menuId"));
	}

	/** The object types of the level's records, as loadObjects reads them; 65544 is drawn into the background. */
	static Set<Integer> placedTypes() throws Exception {
		// Each record is a count byte n followed by n pairs of bytes, 1 + 2n bytes in all; byte 1
		// is the id looked up in the table.
		byte[] records = (byte[]) Phone.get("GameView", "levelData");
		byte[] types = (byte[]) Phone.get("GameView", "objectTypeTable");
		Set<Integer> placed = new HashSet<Integer>();
		for (int i = 0; i < records.length; i += 1 + 2 * (records[i] & 0xff)) {
			// The table is 148 bytes of 4-byte rows, 37 rows in all. Every row whose byte 0
			// matches the id adds its 24-bit type, bytes 0 to 2 read little-endian.
			for (int t = 0; t < 148; t += 4) {
				if ((types[t] & 0xff) == (records[i + 1] & 0xff)) {
					placed.add(types[t] & 0xff | (types[t + 1] & 0xff) << 8 | (types[t + 2] & 0xff) << 16);
				}
			}
		}
		placed.remove(65544);
		return placed;
	}

	@Test
	public void soundFollowsTheScreensAndStopsWhileHidden() throws Exception {
		Phone.start();
		// Answering the sound question with UP and then FIRE turns sound on, so the menu tune,
		// sound 5, starts.
		Phone.toMainMenu(Phone.UP);
		Phone.waitFor("the menu tune", () -> Phone.num("SoundPlayer", "currentSound") == 5);
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		// Hiding the game stops the tune and keeps its number in pendingResume, which startApp
		// restarts and then clears to -1.
		assertEquals(-1, Phone.num("SoundPlayer", "currentSound"));
		assertEquals(5, Phone.num("GameView", "pendingResume"));
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("the menu tune again", () -> Phone.num("SoundPlayer", "currentSound") == 5);
		assertEquals(-1, Phone.num("GameView", "pendingResume"));
		Phone.toLevelOne();
		Phone.waitFor("the level's theme", () -> Phone.num("SoundPlayer", "currentSound") == Phone.num("GameView", "levelTheme"));
		assertFalse(((Object[]) Phone.get("SoundPlayer", "midiPlayers"))[0] == null);
		// a preloaded sound, the coin's, is stopped too when the host hides the game
		Phone.call("GameView", "playSound", 9);
		assertEquals(9, Phone.num("SoundPlayer", "currentSound"));
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(-1, Phone.num("SoundPlayer", "currentSound"));
	}
}
