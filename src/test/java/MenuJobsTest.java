import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The jobs of the menus, each from the MIDlet's start as the host starts it. */
public class MenuJobsTest {

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void startRunsTheLoadingStagesAndReachesTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitFor("the sound question", () -> Phone.num("GameView", "screenId") == 5 && Phone.num("GameView", "menuId") == 5);
		// the packs were read: strings, the frame sets kept for the session, the sounds
		assertEquals("ENABLE SOUND?", ((String[]) Phone.get("GameView", "strings"))[33]);
		assertTrue(Phone.get("GameView", "resourcesArray") != null);
		assertTrue(((Object[]) Phone.get("GameView", "frames"))[36] != null);
		assertTrue(((String[]) Phone.get("GameView", "strings"))[73].contains("^VERS 1.0.0^"));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.num("GameView", "menuId") == 0);
		assertEquals(5, Phone.num("GameView", "screenId"));
		assertFalse(Phone.flag("GameView", "soundOn"));
	}
}
