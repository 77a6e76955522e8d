/*
 * A full-screen canvas that shows a small menu and hands the screen and keys to PromoScreen. The
 * constructor makes it the current display and starts its own thread. run initializes PromoScreen
 * once, then loops update, repaint and serviceRepaints until running is zero or
 * PromoScreen.exitRequest is set, and then calls destroyApp. The key callbacks store a mapped code
 * in the static keyState, and update reads it for the current screen. All state is static, so the
 * event thread and the loop thread share it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuCanvas extends Canvas
implements Runnable {

	/**
	 * 0 switches to 1 on the first update, 1 is the menu and 2 forwards keys and drawing to
	 * PromoScreen; paint draws nothing while this is 0.
	 */
	public static int screen = 0;

	public static int selection = 0;	//Item sélectionné
	public static Graphics graphics;

	public static MainMenuCanvas instance;
	/**
	 * The loop runs while this is nonzero; it is set to 0 by code 26 on the menu or by a
	 * PromoScreen exit request.
	 */
	public static int running = 1;

	/**
	 * Written by the key callbacks on the event thread and read, then cleared, by update on the
	 * loop thread.
	 */
	public static int keyState = 0;

	public static String[] languages = { "EN" };
	public static int languageIndex = 0;

	public static Image buffer;

	public static boolean initialized = false;

	//==========================================================================
	//	GENERAL
	//==========================================================================

	public MainMenuCanvas(){
		setFullScreenMode(true);

		instance = this;
		Display.getDisplay(GloftRRRA.instance).setCurrent(this);

		Thread t = new Thread(this);
		t.start();

		buffer = Image.createImage(240, 320);
		buffer.getGraphics();
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	public final void run() {
		try {
			// The flag is static, so a second canvas does not initialize PromoScreen again.
			if(!initialized){
				PromoScreen.initialize(GloftRRRA.instance);
				initialized = true;
			}

			// There is no sleep, so each pass is paced only by serviceRepaints waiting for the
			// paint to finish.
			while (running != 0) {
				update();
				instance.repaint();
				instance.serviceRepaints();

				if (PromoScreen.exitRequest != null) {
					running = 0;
				}
			}

			GloftRRRA.instance.destroyApp(true);
			System.gc();

			sleep(6);
			return;
		} catch (Exception e) {
		}
	}

	public static void update(){
		// This copy lets the clear at the end drop only the code this pass acted on.
		int pressed = keyState;
		switch(screen){
		case 0://INTRO
			screen = 1;
			break;
		case 1://MAIN MENU
			switch(keyState){
			case 3:
			case 21:
				if(PromoScreen.igpAvailable)
					selection = Math.abs(++selection % 2);
				break;

			case 5:
			case 23:
				if(selection == 0)
					++languageIndex;
				// The modulo runs even when nothing was added; with the one language, 1 % 1 puts
				// the index back to 0.
				languageIndex %= languages.length;
				break;

			case 6:
			case 25:
				if(PromoScreen.igpAvailable && selection == 1){
					screen = 2;
					// The text carries the current code, giving "Loading EN".
					PromoScreen.setLoadingText("Loading " + languages[languageIndex]);
				}
				break;

			case 7:
			case 24:
				if(selection == 0)
					++languageIndex;
				languageIndex %= languages.length;
				break;

			case 9:
			case 32:
				if(PromoScreen.igpAvailable)
					selection = Math.abs(--selection % 2);
				break;

			case 26:
				running = 0;
				break;
			}
			break;
		case 2://IN-GAME
			boolean result = false;//Fin du jeu ?

			int asusKey = 0;

			// Codes 1 to 11 and the six navigation and soft codes pass through unchanged, and
			// anything else becomes 0.
			switch(keyState){
			case 21:
				asusKey = 21;
				break;
			case 23:
				asusKey = 23;
				break;
			case 24:
				asusKey = 24;
				break;
			case 25:
				asusKey = 25;
				break;
			case 26:
				asusKey = 26;
				break;
			case 32:
				asusKey = 32;
				break;
			default:
				if(keyState == 11){
					asusKey = 11;
					break;
				}

				if(keyState >= 1 && keyState <= 10){
					asusKey = keyState;
				}

			}

			result = PromoScreen.update(asusKey);

			// A true result from PromoScreen.update means the game ended, so control returns to the menu.
			if(result)
				screen = 1;

			break;
		}

		// Cleared every frame so one press acts once, not on every loop pass; a press that came
		// during this pass is kept for the next.
		if (keyState == pressed)
			keyState = 0;
	}

	public final void paint(Graphics g) {
		graphics = g;

		switch(screen){
		case 1:
			drawMainMenu();
			return;
		case 2:
			PromoScreen.paint(g);
			return;
		}
	}

	private static void drawMainMenu(){
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0x000000);

		graphics.drawString("MAIN MENU", 0, 0, Graphics.TOP | Graphics.HCENTER);

		// The selected row is drawn red and the others black.
		if(selection == 0)
			graphics.setColor(0xFF0000);
		else
			graphics.setColor(0x000000);
		graphics.drawString("LANG : ", 20, 80, 0);
		graphics.drawString(languages[languageIndex], 60, 80, 0);

		if(PromoScreen.igpAvailable){
			if(selection == 1)
				graphics.setColor(0xFF0000);
			else
				graphics.setColor(0x000000);
			graphics.drawString("LAUNCH IGP", 20, 160, 0);
		}

		drawSoftKeys("EXIT","SELECT");
	}

	/**
	 * The first argument goes bottom-right and the second bottom-left, so EXIT sits on the right
	 * and SELECT on the left.
	 */
	private static void drawSoftKeys(String rightKey, String leftKey){
		graphics.setColor(0x000000);
		graphics.drawString(leftKey, 1, 319, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString(rightKey, 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void keyPressed(int keyCode) {
		keyState = mapKey(keyCode);
	}

	public final void keyReleased(int keyCode) {
		// Each press replaces keyState with one code, so release clears it only while it is that
		// key's code.
		if (keyState == mapKey(keyCode))
			keyState = 0;
	}

	/**
	 * The digit keys '0'..'9' map to 1..10, so '0' gives 1. '#' and '*' share 11. Unknown codes
	 * give 0, which no screen acts on.
	 */
	public static int mapKey(int keyCode){
		// The codes -5, -6 and -21 all give 25, the select code, while -7 and -22 give 26, which
		// exits from the menu.
		switch (keyCode) {
		case KEY_NUM0:
			return 1;
		case KEY_NUM1:
			return 2;
		case KEY_NUM2:
			return 3;
		case KEY_NUM3:
			return 4;
		case KEY_NUM4:
			return 5;
		case KEY_NUM5:
			return 6;
		case KEY_NUM6:
			return 7;
		case KEY_NUM7:
			return 8;
		case KEY_NUM8:
			return 9;
		case KEY_NUM9:
			return 10;
		case KEY_POUND:
		case KEY_STAR:
			return 11;
		case -1:
			return 21;
		case -2:
			return 32;
		case -3:
			return 23;
		case -4:
			return 24;
		case -5:
			return 25;
		case -6:
			return 25;
		case -7:
			return 26;
		case -21:
			return 25;
		case -22:
			return 26;
		}

		return 0;
	}
}
