/*
 * Drives the game's menus end to end. Each test starts the MIDlet through Phone on a new host,
 * steers it with timed key presses, then checks the game's statics (screen, menu, selection,
 * flags) and the settings record kept in the R4 store. Menu and screen ids are the numbers the
 * game stores, and every read goes through the class loader the MIDlet runs on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the menus, each from the MIDlet's start as the host starts it. */
public class MenuJobsTest {

	/**
	 * Ends the MIDlet after each test, so that the next test's start does not find the previous
	 * game still running.
	 */
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	static int menu() throws Exception {
		return Phone.num("GameView", "menuId");
	}

	static int selection() throws Exception {
		return Phone.num("GameView", "menuSelection");
	}

	/**
	 * Reads the first record that the enumeration returns; opening with createIfNecessary false
	 * throws if the game has not yet created the store.
	 */
	static byte[] settings() throws Exception {
		RecordStore store = RecordStore.openRecordStore("R4", false);
		byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		return record;
	}

	@Test
	public void startRunsTheLoadingStagesAndReachesTheMainMenu() throws Exception {
		Phone.start();
		// Screen 5 with menu 5 is the sound question. The asserts that follow show that the
		// string, sound and frame packs are already loaded by then.
		Phone.waitFor("the sound question", () -> Phone.num("GameView", "screenId") == 5 && menu() == 5);
		// the packs were read: strings, the frame sets kept for the session, the sounds
		assertEquals("ENABLE SOUND?", ((String[]) Phone.get("GameView", "strings"))[33]);
		assertEquals(17, ((byte[][]) Phone.get("GameView", "soundData")).length);
		assertTrue(((Object[]) Phone.get("GameView", "frames"))[36] != null);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> menu() == 0);
		assertEquals(5, Phone.num("GameView", "screenId"));
		// Answering the question with FIRE alone leaves the sound off; the tests that answer with
		// UP and then FIRE find it on.
		assertFalse(Phone.flag("GameView", "soundOn"));
	}

	@Test
	public void mainMenuStepsOverHiddenRowsWrapsAndActsOnFire() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		// The game opens the main menu on row 1.
		assertEquals(1, selection());
		// row 2 (continue) is hidden before any level is won
		Phone.press(Phone.DOWN);
		assertEquals(3, selection());
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		// The first UP goes from 3 to 1, and the second wraps from the top to the last row, 7.
		assertEquals(7, selection());
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// Two more UPs from 7 land on the row that three UPs from 1 reach in the help test, and
		// both open menu 13.
		assertEquals(13, menu());
	}

	@Test
	public void optionsToggleTheSoundAndSaveItAtOnce() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, menu());
		Phone.press(Phone.FIRE);
		assertTrue(Phone.flag("GameView", "soundOn"));
		// Byte 0 of the settings record changes on the same press that toggles the flag, before
		// any exit.
		assertEquals(1, settings()[0]);
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(Phone.flag("GameView", "soundOn"));
		assertEquals(0, settings()[0]);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, menu());
	}

	@Test
	public void helpAndAboutShowTheirTextsAndTheSoftKeyReturns() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(13, menu());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, menu());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(10);
		// Screen 10 pages a long string through textY, so the test only needs textY to shrink to
		// know the text is scrolling.
		assertTrue(((String[]) Phone.get("GameView", "strings"))[73].contains("^VERS 1.0.0^"));
		assertTrue(Phone.num("GameView", "textCount") > 1);
		int x = Phone.num("GameView", "textY");
		Phone.waitFor("the text to scroll", () -> Phone.num("GameView", "textY") < x);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(5);
		assertEquals(0, menu());
	}

	@Test
	public void exitAsksSavesAndDestroysTheMidlet() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// UP from row 1 wraps to row 7, which opens menu 4; SOFT_RIGHT backs out of it without
		// exiting.
		assertEquals(4, menu());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, menu());
		Phone.press(Phone.FIRE);
		// The MIDlet has gone when the current MIDlet was loaded by a class loader other than the
		// one this game used.
		Phone.press(Phone.SOFT_LEFT);
		ClassLoader game = Phone.loader;
		Phone.waitFor("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != game);
		// Sound was switched on by answering with UP, and that choice is in the record saved at
		// exit.
		assertEquals(1, settings()[0]);
	}

	@Test
	public void settingsAreKeptInR4AndReadBackOnTheNextStart() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Two DOWNs in menu 7 select difficulty 2; the new-game test reaches difficulty 1 with one
		// DOWN.
		assertEquals(2, Phone.num("GameView", "difficulty"));
		Phone.set("GameView", "tutorialDone", true);
		Phone.stop();
		byte[] saved = settings();
		assertEquals(1, saved[0]);
		assertEquals(2, saved[1]);
		// Bytes 0, 1 and 4 of the record hold sound, difficulty and the tutorial flag, the last
		// one set directly above.
		assertEquals(1, saved[4]);
		// Restarting on the same host keeps the in-memory store, so the new MIDlet reads these
		// three values back.
		Phone.restart();
		Phone.waitFor("the sound question", () -> menu() == 5);
		assertTrue(Phone.flag("GameView", "soundOn"));
		assertEquals(2, Phone.num("GameView", "difficulty"));
		assertEquals(1, Phone.num("GameView", "unlockedLevel"));
		assertTrue(Phone.flag("GameView", "tutorialDone"));
	}

	@Test
	public void unlockCodeOpensEveryLevelAndLocksThemBack() throws Exception {
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		// The code 1379 toggles allLevelsUnlocked. While it is on, unlockedLevel reads 7, and
		// turning it off sets it back to 1.
		for (int key : new int[] { '1', '3', '7', '9' }) {
			Phone.press(key);
		}
		assertTrue(Phone.flag("GameView", "allLevelsUnlocked"));
		assertEquals(7, Phone.num("GameView", "unlockedLevel"));
		// a wrong key in the middle starts the count again
		for (int key : new int[] { '1', '3', '2', '7', '9' }) {
			Phone.press(key);
		}
		// The broken sequence leaves the flag as it was, neither toggling it nor clearing it.
		assertTrue(Phone.flag("GameView", "allLevelsUnlocked"));
		for (int key : new int[] { '1', '3', '7', '9' }) {
			Phone.press(key);
		}
		assertFalse(Phone.flag("GameView", "allLevelsUnlocked"));
		assertEquals(1, Phone.num("GameView", "unlockedLevel"));
	}

	@Test
	public void moreGamesShowsThePromotionPageAndHandsItsAddressOn() throws Exception {
		// The list is static and shared by all tests, so it is cleared before start to hold only
		// this test's requests.
		Phone.platformRequests.clear();
		Phone.start();
		Phone.toMainMenu(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(16);
		Thread.sleep(1500);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Phone's host records the address the game passes to platformRequest instead of opening
		// it.
		Phone.waitFor("the address", () -> !Phone.platformRequests.isEmpty());
		assertEquals("http://localhost:8080/games/ledge-jumper", Phone.platformRequests.get(0));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(5);
		assertEquals(0, menu());
	}
}
