/*
 * Starts the Egg MIDlet headlessly in MicroEmulator and polls the display until its GameCanvas is
 * current, noting whether a SplashCanvas came first. The helpers load classes through the MIDlet's
 * class loader and read public fields or call public methods by name. Every test shares the static
 * midlet and game set once in start, so later tests see the state that earlier ones leave behind.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;
import org.microemu.app.Headless;

/**
 * Starts Egg in MicroEmulator as the phone does; the program's classes are MicroEmulator's, so they
 * are reached by reflection. The commands test ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EggTest {
	private static MIDlet midlet;

	private static Displayable game;

	/**
	 * True once a SplashCanvas was current while it reported no foreign displayable, before the
	 * GameCanvas appeared.
	 */
	private static boolean splashFirst;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "Egg" });
		midlet = MIDletBridge.getCurrentMIDlet();
		assertEquals("Egg", midlet.getClass().getName());
		// Polls every 5 ms for up to 20 seconds; if the GameCanvas never becomes current, game
		// stays null and test1 fails.
		long end = System.currentTimeMillis() + 20000;
		while (game == null && System.currentTimeMillis() < end) {
			Displayable current = Display.getDisplay(midlet).getCurrent();
			if (current != null && current.getClass().getName().equals("SplashCanvas"))
				splashFirst |= call("SplashCanvas", null, "getForeignDisplayable") == null;
			else if (current != null && current.getClass().getName().equals("GameCanvas"))
				game = current;
			Thread.sleep(5);
		}
	}

	private static Class<?> type(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	private static Object field(String type, Object target, String name) throws Exception {
		return type(type).getField(name).get(target);
	}

	/**
	 * Takes the first public method whose name and parameter count match, so two overloads with
	 * the same count cannot be told apart; pass null as target for static methods.
	 */
	private static Object call(String type, Object target, String name, Object... args) throws Exception {
		for (Method m : type(type).getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				return m.invoke(target, args);
		throw new NoSuchMethodException(name);
	}

	private static void fire(String command) throws Exception {
		// Delivers an Egg command field to the game canvas as if the user had chosen it.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) field("Egg", null, command), game);
	}

	private static boolean offers(String command) throws Exception {
		// getCommands is not public on Displayable, so it is opened by reflection.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return ((java.util.Vector<?>) getCommands.invoke(game)).contains(field("Egg", null, command));
	}

	private static int state() throws Exception {
		return (Integer) field("GameCanvas", game, "screenState");
	}

	@Test
	public void test1StartShowsSplashThenGame() throws Exception {
		assertTrue(splashFirst);
		assertNotNull(game);
		assertSame(game, call("SplashCanvas", null, "getForeignDisplayable"));
		int[] constants = (int[]) field("SplashCanvas", null, "constants");
		// Checks twelve entries: indexes 8 to 13 against f.integrityKey8 to 13, 14 to 17 against
		// Egg.guard14 to 17, and 18 and 19 against TextWrapper.guard18 and 19.
		for (int i = 8; i < 20; i++) {
			String owner = i < 14 ? "f" : i < 18 ? "Egg" : "TextWrapper";
			assertEquals(field(owner, null, (i < 14 ? "integrityKey" : "guard") + i), constants[i]);
		}
	}

	@Test
	public void test2LaterStartShowsSameCanvas() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		// A pause then start stands for the phone resuming the MIDlet; startCount must stay 1 and
		// the same canvas must return.
		access.pauseApp();
		access.startApp();
		Thread.sleep(300);
		assertSame(game, Display.getDisplay(midlet).getCurrent());
		assertEquals(1, field("Egg", null, "startCount"));
		assertEquals(field("Egg", null, "guard14"), ((int[]) field("SplashCanvas", null, "constants"))[14]);
	}

	@Test
	public void test3TextWrapper() throws Exception {
		Graphics g = Image.createImage(10, 10).getGraphics();
		// The width just fits "aaa b", so "aaa bbb" must break after "aaa ", and the empty input
		// string still gives an empty line.
		int width = g.getFont().stringWidth("aaa b");
		String[] lines = (String[]) call("TextWrapper", null, "wrapText", new String[] { "aaa bbb", "" }, width, g);
		assertArrayEquals(new String[] { "aaa ", "bbb", "" }, lines);
		// Eight letters with no space and room for three give 3, 3 and 2.
		lines = (String[]) call("TextWrapper", null, "wrapText", new String[] { "aaaaaaaa" }, g.getFont().stringWidth("aaa"), g);
		assertArrayEquals(new String[] { "aaa", "aaa", "aa" }, lines);
	}

	@Test
	public void test4Font() throws Exception {
		Object font = type("f").getConstructor(String.class, int.class, int.class, int.class).newInstance("/font.bin", 0xFF0000, 100, 20);
		String charset = (String) field("f", font, "charset");
		byte[] widths = (byte[]) field("f", font, "charWidths");
		// A string's width is the sum of its characters' charWidths, looked up by charset index.
		assertEquals(widths[charset.indexOf('M')] + widths[charset.indexOf('a')], call("f", font, "measureWidth", "Ma"));
		Image image = Image.createImage(100, 20);
		call("f", font, "drawText", image.getGraphics(), "M", 0, 0);
		int[] pixels = new int[2];
		image.getRGB(pixels, 0, 1, 1, 1, 1, 1);
		// Pixel (1,1) lies inside the red M; the pixel at x equal to M's width lies just past it
		// and keeps the new image's white.
		image.getRGB(pixels, 1, 1, widths[charset.indexOf('M')], 1, 1, 1);
		assertEquals(0xFF0000, pixels[0] & 0xFFFFFF);
		assertEquals(0xFFFFFF, pixels[1] & 0xFFFFFF);
		// The font already uses this colour, so setVariant is expected to return false.
		assertEquals(false, call("f", font, "setVariant", 0xFF0000));
		// Without its own case, 'A' is measured and drawn as the charset's 'a'.
		type("f").getField("caseSensitive").set(font, false);
		assertEquals((int) widths[charset.indexOf('a')], call("f", font, "measureWidth", "A"));
		call("f", font, "drawText", image.getGraphics(), "A", 50, 0);
		image.getRGB(pixels, 0, 1, 51, 1, 1, 1);
		assertEquals(0xFF0000, pixels[0] & 0xFFFFFF);
	}

	@Test
	public void test5SplashResourceChecks() throws Exception {
		Object splash = type("SplashCanvas").getConstructor().newInstance();
		byte[] data = null;
		// Takes a resource in target/classes that is not a class or font.bin; if there are
		// several, the last listed is used.
		for (File file : new File("target/classes").listFiles())
			if (file.isFile() && !file.getName().endsWith(".class") && !file.getName().equals("font.bin"))
				data = Files.readAllBytes(file.toPath());
		assertNotNull(call("SplashCanvas", splash, "readAndDecrypt", new ByteArrayInputStream(data)));
		byte[] version = data.clone();
		version[0]++;
		byte[] changed = data.clone();
		changed[data.length / 2]++;
		// A file cut to 35 bytes, a raised first byte and a raised middle byte must each make
		// readAndDecrypt return null.
		for (byte[] bad : new byte[][] { java.util.Arrays.copyOf(data, 35), version, changed })
			assertNull(call("SplashCanvas", splash, "readAndDecrypt", new ByteArrayInputStream(bad)));
	}

	@Test
	public void test6Commands() throws Exception {
		// Resume is only offered after a game has started.
		assertFalse(offers("resumeCommand"));
		fire("okCommand");
		assertTrue(state() < 33);
		fire("menuCommand");
		assertTrue(state() >= 33 && offers("resumeCommand"));
		fire("resumeCommand");
		assertTrue(state() < 33);
		fire("backCommand");
		assertTrue(state() >= 33);
		fire("nextCommand");
		assertTrue(state() < 33);
		fire("menuCommand");
		fire("quitCommand");
		int confirmation = state();
		fire("noCommand");
		// No must lead back to a menu screen other than the quit confirmation.
		assertTrue(state() >= 33 && state() != confirmation);
		fire("quitCommand");
		fire("yesCommand");
		// Yes on the quit screen destroys the MIDlet, which leaves it with no context.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
