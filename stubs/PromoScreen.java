// Stand-in for the outside in-game promotion ("more games") service. It is not the real
// service: it only lists the entries given in the MIDlet's own Promo-1, Promo-2, ... properties.

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PromoScreen {

	public static boolean igpAvailable = false;
	public static String pendingUrl = null;
	public static String exitRequest = null;	// never set by the stand-in

	private static String[] titles = new String[0];
	private static String[] urls = new String[0];

	private static String loadingText = null;
	private static int loadingFrames = 0;	// update calls left before the page shows
	private static int selected = 0;

	private PromoScreen() {
	}

	/** Reads "Title,URL" entries from the properties Promo-1, Promo-2, ... until one is missing. */
	public static void initialize(MIDlet midlet) {
		int n = 0;
		while (midlet.getAppProperty("Promo-" + (n + 1)) != null)
			n++;
		titles = new String[n];
		urls = new String[n];
		for (int i = 0; i < n; i++) {
			String entry = midlet.getAppProperty("Promo-" + (i + 1));
			int comma = entry.indexOf(',');
			if (comma < 0)
				comma = entry.length();
			titles[i] = entry.substring(0, comma).trim();
			urls[i] = comma < entry.length() ? entry.substring(comma + 1).trim() : "";
		}
		igpAvailable = true;
	}

	public static void setLoadingText(String text) {
		loadingText = text;
		loadingFrames = 10;
		selected = 0;
		pendingUrl = null;
	}

	/** Returns true when the screen ends and the game should go back to its main menu. */
	public static boolean update(int key) {
		if (key == 26)
			return true;
		if (loadingFrames > 0) {
			loadingFrames--;
			return false;
		}
		int n = titles.length;
		switch (key) {
		case 21:
			if (n > 0)
				selected = (selected + n - 1) % n;
			break;
		case 32:
			if (n > 0)
				selected = (selected + 1) % n;
			break;
		case 25:
			if (n > 0 && urls[selected].length() > 0)
				pendingUrl = urls[selected];
			break;
		}
		return false;
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);

		if (loadingFrames > 0) {
			if (loadingText != null)
				g.drawString(loadingText, 120, 160 - Font.getDefaultFont().getHeight() / 2,
						Graphics.TOP | Graphics.HCENTER);
			return;
		}

		int h = Font.getDefaultFont().getHeight() + 4;
		g.drawString("MORE GAMES", 120, 4, Graphics.TOP | Graphics.HCENTER);

		if (titles.length == 0) {
			g.drawString("No games to show", 120, 4 + 2 * h, Graphics.TOP | Graphics.HCENTER);
		}
		for (int i = 0; i < titles.length; i++) {
			int y = 4 + (i + 2) * h;
			if (i == selected) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, y - 2, 240, h);
				g.setColor(0x000000);
			} else {
				g.setColor(0xFFFFFF);
			}
			g.drawString(titles[i], 10, y, Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(0xFFFFFF);
		g.drawString("OPEN", 1, 319, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("BACK", 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
