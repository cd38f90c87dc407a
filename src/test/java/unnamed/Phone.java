package unnamed;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The player's side of a test: starts the MIDlet in MicroEmulator's headless host as
 * `org.microemu.app.Headless` does (record stores in memory), presses the phone's keys the way the
 * emulator's keyboard does, waits until the game waits for the next, and reads, sets and calls what
 * the game holds. The game's classes live in the emulator's MIDlet class loader, so they are
 * reached by name. Every test class runs in a JVM of its own.
 */
final class Phone {
	private static final JPanel KEYBOARD = new JPanel();
	private static ClassLoader game;

	static void start() throws Exception {
		startWith("--rms", "memory");
	}

	/**
	 * As start(), with the emulator's options first: "--rms", "file" keeps the record stores on disk
	 * (the last --rms wins). The emulator's keyboard lets a key go 50 ms after its release while the
	 * device has repeat events, and the game repeats a held direction key at once when it walks, so
	 * a tap could walk twice: the device is told it has none, which makes a release immediate.
	 */
	static void startWith(String... options) throws Exception {
		String[] args = Arrays.copyOf(options, options.length + 1);
		args[options.length] = "cyroVio.PrologueMidlet";
		Headless.main(args);
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		set(DeviceFactory.getDevice(), "hasRepeatEvents", false);
		for (long end = System.currentTimeMillis() + 30000; !running(); Thread.sleep(10))
			if (System.currentTimeMillis() > end) throw new AssertionError("the game does not start");
		waitIdle();
	}

	/** From the main menu (the MIDlet started first if it is not yet): New game, the prologue closed. */
	static void newGame() throws Exception {
		if (game == null) start();
		pick("New game");
		close();
		if (number("Party.current().position.x") != number("GameThread.episode.start.x") || number("Party.current().position.y") != number("GameThread.episode.start.y"))
			throw new AssertionError("New game does not put the party at the start");
	}

	/** Moves the open menu's cursor onto the entry and selects it. */
	static void pick(String entry) throws Exception {
		int index = Arrays.asList(menu()).indexOf(entry);
		if (index < 0) throw new AssertionError(entry + " in " + Arrays.toString(menu()));
		for (int i = number("ChoiceMenu.selected"); i < index; i++) press("DOWN");
		press("ENTER");
	}

	/** Closes the open message box: fire, then Exit. */
	static void close() throws Exception {
		if (text() == null) throw new AssertionError("no message box is open");
		press("ENTER", "ENTER");
	}

	/** Closes every message box that opens one after the other (help pages, say). */
	static void closeAll() throws Exception {
		while (text() != null) press("ENTER", "ENTER");
	}

	/**
	 * Walks the current member to (x, y) of the map shown, a key at a time towards it, straight or
	 * diagonal, looking where he stands after each.
	 */
	static void walkTo(int x, int y) throws Exception {
		for (int steps = 0; steps < 20; steps++) {
			int dx = Integer.signum(x - number("Party.current().position.x")), dy = Integer.signum(y - number("Party.current().position.y"));
			if (dx == 0 && dy == 0) return;
			press(dy < 0 ? (dx < 0 ? "1" : dx > 0 ? "3" : "UP") : dy > 0 ? (dx < 0 ? "7" : dx > 0 ? "9" : "DOWN") : dx < 0 ? "LEFT" : "RIGHT");
		}
		throw new AssertionError("no way to " + x + "," + y + " from " + number("Party.current().position.x") + "," + number("Party.current().position.y")
				+ (text() == null ? "" : ": " + text()));
	}

	/** A class of package unnamed, from the emulator's MIDlet class loader. */
	static Class<?> type(String name) throws Exception {
		return game.loadClass("unnamed." + name);
	}

	/**
	 * Reads a path of the game's state, such as "Party.current().position.x": a class of package
	 * unnamed, then fields and methods without arguments, private ones too.
	 */
	static Object read(String path) throws Exception {
		int dot = path.indexOf('.');
		return get(type(path.substring(0, dot)), path.substring(dot + 1));
	}

	static int number(String path) throws Exception {
		return ((Number) read(path)).intValue();
	}

	/** Reads a path such as "position.x" on a game object (static, on a Class): fields, and methods without arguments ending in "()". */
	static Object get(Object on, String path) throws Exception {
		for (String name : path.split("\\.")) {
			if (name.endsWith("()")) on = call(on, name.substring(0, name.length() - 2));
			else on = field(on instanceof Class ? (Class<?>) on : on.getClass(), name).get(on instanceof Class ? null : on);
		}
		return on;
	}

	static int number(Object on, String path) throws Exception {
		return ((Number) get(on, path)).intValue();
	}

	/** Sets a field of a game object (static, on a Class), private ones too. */
	static void set(Object on, String name, Object value) throws Exception {
		field(on instanceof Class ? (Class<?>) on : on.getClass(), name).set(on instanceof Class ? null : on, value);
	}

	/**
	 * Calls a method of a game object (static, on a Class), found by name and arguments; numbers
	 * are narrowed to the parameter's type. What the method throws is thrown as it is.
	 */
	static Object call(Object on, String name, Object... args) throws Exception {
		Class<?> start = on instanceof Class ? (Class<?>) on : on.getClass();
		for (int pass = 0; pass < 2; pass++)
			for (Class<?> c = start; c != null; c = c.getSuperclass())
				for (Method m : c.getDeclaredMethods()) {
					Object[] values = m.getName().equals(name) ? fit(m.getParameterTypes(), args, pass == 1) : null;
					if (values == null) continue;
					m.setAccessible(true);
					try {
						return m.invoke(on instanceof Class ? null : on, values);
					} catch (InvocationTargetException e) {
						if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
						throw (Error) e.getCause();
					}
				}
		throw new NoSuchMethodException(name + Arrays.toString(args));
	}

	private static final List<Class<?>> PRIMITIVES = Arrays.<Class<?>>asList(boolean.class, char.class, byte.class, short.class, int.class, long.class, float.class, double.class);
	private static final List<Class<?>> WRAPPERS = Arrays.<Class<?>>asList(Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class);

	/** The arguments as the parameters take them, or null when they do not fit; with narrow, any number stands for a number parameter. */
	private static Object[] fit(Class<?>[] types, Object[] args, boolean narrow) {
		if (types.length != args.length) return null;
		Object[] values = args.clone();
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			if (!t.isPrimitive()) {
				if (args[i] != null && !t.isInstance(args[i])) return null;
			} else if (!WRAPPERS.get(PRIMITIVES.indexOf(t)).isInstance(args[i])) {
				if (!narrow || !(args[i] instanceof Number) || t == boolean.class || t == char.class) return null;
				Number n = (Number) args[i];
				values[i] = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue() : t == int.class ? (Object) n.intValue()
						: t == long.class ? (Object) n.longValue() : t == float.class ? (Object) n.floatValue() : (Object) n.doubleValue();
			}
		}
		return values;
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

	/** The elements of one of the game's ObjectLists, none for null. */
	static Object[] list(Object objectList) throws Exception {
		if (objectList == null) return new Object[0];
		return Arrays.copyOf((Object[]) get(objectList, "elements"), number(objectList, "size"));
	}

	/** The names of the items of one of the game's ObjectLists, in its order. */
	static List<String> names(Object objectList) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Object item : list(objectList)) names.add((String) call(item, "getName"));
		return names;
	}

	/**
	 * Presses and releases a key: F1, F2, UP, DOWN, LEFT, RIGHT, ENTER, 0-9, * or #; then waits
	 * until the emulator has handed both to the game and the game waits for the next key.
	 */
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
		dispatched();
		waitIdle();
	}

	static void press(String... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) press(keys[i]);
	}

	/** Waits until the emulator's event thread, which hands keys to the game in order, has run all it was given so far. */
	private static void dispatched() throws Exception {
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		if (midlet == null || midlet.getDisplayAccess() == null) return;
		final CountDownLatch done = new CountDownLatch(1);
		midlet.getDisplayAccess().getDisplay().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		if (!done.await(30, TimeUnit.SECONDS) && running()) throw new AssertionError("the emulator does not hand the key over");
	}

	/**
	 * Waits until the game waits for a key: its thread sleeps in the poll of a key loop
	 * (Thread.sleep right under KeyRepeater.runLoop), with no key left unread, in the same place
	 * several times in a row; or it has ended. A sleep inside an action (GameThread.sleep in an
	 * animation or an enemy's turn) is no wait for a key, nor is the one last sleep of a loop that
	 * a key has just ended (the loops around it end after it, each with a sleep of its own).
	 */
	static void waitIdle() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		String last = null;
		for (int quiet = 0; quiet < 3;) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the game does not wait for a key");
			Thread.sleep(30);
			String now = waiting();
			quiet = now != null && now.equals(last) ? quiet + 1 : 0;
			last = now;
		}
	}

	/** Where the game's thread waits for a key, or null when it does not; "" when it has ended. */
	private static String waiting() throws Exception {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (isGame(e.getKey())) {
				if (number("GameCanvas.getLastKey()") != -1) return null;
				StackTraceElement[] stack = e.getValue();
				int i = 0;
				while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) i++;
				return i > 0 && stack[0].getMethodName().startsWith("sleep") && i < stack.length && stack[i].getMethodName().equals("runLoop")
						&& stack[i].getClassName().equals("unnamed.KeyRepeater") ? Arrays.toString(stack) : null;
			}
		}
		return "";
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
