package unnamed;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JPanel;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The player's side of a test: starts the MIDlet in MicroEmulator's headless host as
 * `org.microemu.app.Headless` does (record stores in memory), presses the phone's keys the way the
 * emulator's keyboard does, and reads what the game holds. The game's classes live in the
 * emulator's MIDlet class loader, so they are read by name. Every test class runs in a JVM of its
 * own.
 */
final class Phone {
	private static final JPanel KEYBOARD = new JPanel();
	private static ClassLoader game;

	static void start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "cyroVio.PrologueMidlet"});
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitIdle();
	}

	/** As start(), with the emulator's options first: "--rms", "file" keeps the record stores on disk (the last --rms wins). */
	static void startWith(String... options) throws Exception {
		String[] args = java.util.Arrays.copyOf(options, options.length + 1);
		args[options.length] = "cyroVio.PrologueMidlet";
		Headless.main(args);
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitIdle();
	}

	/**
	 * Reads a path of the game's state, such as "Party.current().position.x": a class of package
	 * unnamed, then fields and methods without arguments, private ones too.
	 */
	static Object read(String path) throws Exception {
		String[] names = path.split("\\.");
		Class<?> type = game.loadClass("unnamed." + names[0]);
		Object value = null;
		for (int i = 1; i < names.length; i++) {
			if (value != null) type = value.getClass();
			value = names[i].endsWith("()") ? invoke(type, value, names[i].substring(0, names[i].length() - 2)) : field(type, names[i]).get(value);
		}
		return value;
	}

	static int number(String path) throws Exception {
		return ((Number) read(path)).intValue();
	}

	private static Object invoke(Class<?> type, Object on, String name) throws Exception {
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
					m.setAccessible(true);
					return m.invoke(on);
				}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	/** Presses and releases a key: F1, F2, UP, DOWN, LEFT, RIGHT, ENTER, 0-9, * or #, then waits until the game waits for the next. */
	static void press(String key) throws Exception {
		int code;
		char c = 0;
		if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
			code = KeyEvent.VK_0 + key.charAt(0) - '0';
			c = key.charAt(0);
		} else if (key.equals("*")) {
			code = KeyEvent.VK_MULTIPLY;
			c = '*';
		} else if (key.equals("#")) {
			code = KeyEvent.VK_UNDEFINED;
			c = '#';
		} else {
			code = KeyEvent.class.getField("VK_" + key).getInt(null);
		}
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		J2SEButton button = input.getButton(new KeyEvent(KEYBOARD, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
		input.buttonPressed(button, c);
		input.buttonReleased(button, c);
		waitIdle();
	}

	static void press(String... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) press(keys[i]);
	}

	/** Waits until the game thread polls for a key again, or has ended. */
	static void waitIdle() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 4) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the game does not wait for a key");
			Thread.sleep(40);
			quiet = waiting() ? quiet + 1 : 0;
		}
	}

	private static boolean waiting() throws Exception {
		if (((Integer) read("GameCanvas.getLastKey()")).intValue() != -1) return false;
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (isGame(e.getKey())) {
				StackTraceElement[] stack = e.getValue();
				for (int i = 0; i < stack.length && i < 4; i++)
					if (stack[i].getMethodName().equals("runLoop")) return e.getKey().getState() == Thread.State.TIMED_WAITING;
				return false;
			}
		}
		return true;
	}

	private static boolean isGame(Thread t) {
		for (Class<?> c = t.getClass(); c != null; c = c.getSuperclass())
			if (c.getName().equals("unnamed.GameThread")) return true;
		return false;
	}

	/** Whether the game's thread still runs. */
	static boolean running() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (isGame(t)) return true;
		return false;
	}

	static boolean midletDestroyed() {
		return MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().isLauncher();
	}

	/** The choices of the open menu. */
	static String[] menu() throws Exception {
		return (String[]) read("ChoiceMenu.options");
	}

	/** Everything the open message box says, title and pages, or null when none is open. */
	static String text() throws Exception {
		if (read("MessageBox.message") == null) return null;
		StringBuffer b = new StringBuffer((String) read("MessageBox.message.title"));
		String[][] pages = (String[][]) read("MessageBox.message.sections()");
		for (int i = 0; i < pages.length; i++) b.append('\n').append(pages[i][0]).append('\n').append(pages[i][1]);
		return b.toString();
	}
}
