import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: the MIDlet GloftRRRA started headless in MicroEmulator as its host starts it, with
 * an in-memory record store and the properties of gloftrrra.jad. The host loads the game through
 * its own class loader (which also serves the game's resources), so the game's statics are read
 * through that loader: the live copy the MIDlet runs on.
 */
final class Phone {

	/**
	 * Game key codes as the tests send them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * A Vector, because the host's thread adds to it while the test thread reads it.
	 */
	static final List<String> platformRequests = new Vector<String>();
	static Common common;
	static ClassLoader loader;

	private Phone() {
	}

	/** Starts the MIDlet on a new host, with an empty record store. */
	static void start() throws Exception {
		// Dropping the host also drops its in-memory record store.
		common = null;
		restart();
	}

	/** Starts the MIDlet again on the same host, which keeps its record stores. */
	static void restart() throws Exception {
		if (common == null) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay device = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return device; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) {
					// Resources are resolved through the MIDlet's own class, and so through its
					// class loader.
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}
				public boolean platformRequest(String url) {
					platformRequests.add(url);
					// The request is only recorded.
					return false;
				}
			};
			common = new Common(context);
			List<String> args = new ArrayList<String>();
			// The record store is kept in memory, and lasts only as long as this Common.
			args.add("--rms");
			args.add("memory");
			args.add("--quiet");
			args.add("GloftRRRA");
			args.add("--propertiesjad");
			args.add(new File("gloftrrra.jad").getAbsolutePath());
			common.initParams(args, new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false),
					J2SEDevice.class);
		}
		common.initMIDlet(true);
		// Taken after each start, so later reads reach the new instance's statics.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Ends the game loop, as exit does, and waits for the MIDlet to save and go. */
	static void stop() throws Exception {
		// Skipped when the MIDlet has already gone, as after the exit test.
		if (loader != null && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == loader) {
			// set on every check: a frame of the game may set another screen in between
			waitFor("the MIDlet to end", () -> {
				set("GameView", "screenId", 0);
				return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != loader;
			});
		}
	}

	static Object get(String cls, String name) throws Exception {
		// Initialises the class in the game's loader if it is not yet initialised.
		return field(Class.forName(cls, true, loader), name).get(null);
	}

	static int num(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	static boolean flag(String cls, String name) throws Exception {
		// Throws if the field holds null or is not a Boolean.
		return (Boolean) get(cls, name);
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(Class.forName(cls, true, loader), name).set(null, value);
	}

	/** A field of an object of the game, such as an Actor. */
	static int num(Object target, String name) throws Exception {
		// getDeclaredField finds only fields declared by the object's exact class, not inherited
		// ones.
		return ((Number) field(target.getClass(), name).get(target)).intValue();
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls a static method of the game, private ones too, matching by name and argument count. */
	static Object call(String cls, String name, Object... args) throws Exception {
		return method(Class.forName(cls, true, loader), name, args.length).invoke(null, args);
	}

	/** Calls a method of an object of the game, such as an Actor, private ones too. */
	static Object call(Object target, String name, Object... args) throws Exception {
		return method(target.getClass(), name, args.length).invoke(target, args);
	}

	private static Method method(Class<?> c, String name, int count) throws Exception {
		for (Method m : c.getDeclaredMethods()) {
			// The first match wins. For overloads with the same count, the order of
			// getDeclaredMethods decides.
			if (m.getName().equals(name) && m.getParameterTypes().length == count) {
				m.setAccessible(true);
				return m;
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name);
	}

	/** Holds a key for about two frames of the game, then lets it go. */
	static void press(int keyCode) throws Exception {
		hold(keyCode, 200);
	}

	static void hold(int keyCode, int ms) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(ms);
		display.keyReleased(keyCode);
		// The gap after the release lets the next press count as a new one.
		Thread.sleep(150);
	}

	/** Holds a key until the condition is met. */
	static void holdUntil(int keyCode, String what, Condition condition) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		try {
			waitFor(what, condition);
		} finally {
			// Released even on a timeout, so the key is not left held into later steps.
			display.keyReleased(keyCode);
			Thread.sleep(150);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Gives up after 20 seconds, checking every 40 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(40);
		}
	}

	/** A condition read while the game replaces its objects (the player during a restart) is not met yet. */
	private static boolean holds(Condition condition) throws Exception {
		try {
			return condition.holds();
		} catch (NullPointerException e) {
			return false;
		}
	}

	static void waitScreen(int screen) throws Exception {
		waitFor("screen " + screen, () -> num("GameView", "screenId") == screen);
	}

	/** From the start to the main menu: the sound question answered with the key given. */
	static void toMainMenu(int soundKey) throws Exception {
		waitFor("the sound question", () -> num("GameView", "screenId") == 5 && num("GameView", "menuId") == 5);
		press(soundKey);
		// Any key other than FIRE only moves the answer, so FIRE confirms it.
		if (soundKey != FIRE) {
			press(FIRE);
		}
		waitScreen(4);
		press(FIRE);
		waitFor("the main menu", () -> num("GameView", "screenId") == 5 && num("GameView", "menuId") == 0);
	}

	/** From the main menu to play on level 1: new game, easy, level 1 with its story skipped. */
	static void toLevelOne() throws Exception {
		press(FIRE);
		press(FIRE);
		press(FIRE);
		waitScreen(14);
		// Screen 14 is the story, which FIRE skips.
		press(FIRE);
		waitScreen(8);
	}
	static Object player() throws Exception {
		return get("Actor", "player");
	}

	/** Puts the player at pixel x on the ground of the level and the view on him, as a respawn does. */
	static void teleport(int x) throws Exception {
		// Positions are in 1/256 pixel. For example, x 700 becomes 179200.
		Object player = player();
		set(player, "posX", x << 8);
		set(player, "velX", 0);
		// The scroll is set to the camera at once, rather than scrolling there.
		call("GameView", "centerCamera", true);
		set("GameView", "scrollX", get("GameView", "camX"));
		set("GameView", "scrollY", get("GameView", "camY"));
		set("GameView", "lastCellX", -1);
		// Lets the game run a few frames with the new position.
		Thread.sleep(200);
	}
}
