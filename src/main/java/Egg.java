/*
 * MIDlet entry point that shows the splash on first start and later routes soft-key commands to
 * GameCanvas. Commands become pendingAction codes (8, -8 or 35), then go to handleCommand or
 * handleMenuCommand by screenState. Most methods first compare a guard field with a
 * SplashCanvas.constants entry and return if they differ, so they act only once the splash thread
 * has decoded that entry.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Egg extends MIDlet implements CommandListener {
	/**
	 * Created lazily by showCanvas and dropped by clearCanvas; commandAction dereferences it, so
	 * it must be set before commands arrive.
	 */
	private GameCanvas canvas;

	public static Display display;

	public static Command backCommand = new Command("Back", Command.BACK, 1);

	public static Command menuCommand = new Command("Menu", Command.BACK, 1);

	public static Command quitCommand = new Command("Quit", Command.BACK, 1);

	public static Command okCommand = new Command("OK", Command.OK, 1);

	public static Command nextCommand = new Command("Next", Command.OK, 1);

	public static Command resumeCommand = new Command("Resume", Command.STOP, 1);

	public static Command yesCommand = new Command("Yes", Command.OK, 1);

	public static Command noCommand = new Command("No", Command.BACK, 1);

	private static StringBuffer buffer = new StringBuffer();

	/**
	 * Static, so it survives pause and resume: only the first startApp builds a splash, and later
	 * calls reuse or rebuild the game canvas.
	 */
	public static int startCount = 0;

	/**
	 * Integrity guard values, compared against the decoded entries of
	 * SplashCanvas.constants; a mismatch makes the guarded method do nothing.
	 */
	public static int guard14, guard15, guard16, guard17;
	static {
		guard14 = 17879;
		guard15 = 48192;
		guard16 = 37577;
		guard17 = 15615;
	}

	public void startApp() {
		if (this.startCount == 0) {
			SplashCanvas splash = new SplashCanvas(this);
			splash.startThread();
			this.startCount++;
		} else
			this.showCanvas();
	}

	public void commandAction(Command c, Displayable d) {
		if (guard14 != SplashCanvas.constants[14])
			return;
		// OK and Next both map to 8, the back-style commands to -8 and Resume to 35; screen states
		// 33 and above belong to the menu handler.
		if (c == okCommand || c == nextCommand) {
			canvas.pendingAction = 8;

			if (canvas.screenState < 33)
				canvas.handleCommand();
			else
				canvas.handleMenuCommand();
		} else if (c == backCommand || c == menuCommand || c == quitCommand) {
			canvas.pendingAction = -8;
			if (canvas.screenState < 33)
				canvas.handleCommand();
			else
				canvas.handleMenuCommand();
		} else if (c == resumeCommand) {
			canvas.pendingAction = 35;
			if (canvas.screenState < 33)
				canvas.handleCommand();
			else
				canvas.handleMenuCommand();
		} else if (c == yesCommand) {
			// Yes and No always go to handleCommand, whatever screenState is.
			canvas.pendingAction = 8;
			canvas.handleCommand();
		} else if (c == noCommand) {
			canvas.pendingAction = -8;
			canvas.handleCommand();
		}

	}

	public void pauseApp() {
		if (guard15 != SplashCanvas.constants[15])
			return;
	}

	public void destroyApp(boolean unconditional) {
		if (guard14 != SplashCanvas.constants[14])
			return;
	}

	public void clearCanvas() {
		if (guard16 != SplashCanvas.constants[16])
			return;
		// With the reference cleared, the next showCanvas builds a fresh GameCanvas and runs its
		// init again.
		this.canvas = null;
	}

	public void showCanvas() {
		if (guard14 != SplashCanvas.constants[14])
			return;
		System.out.println();
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
			display = Display.getDisplay(this);
			// The listener is attached before the canvas is made current, and init runs only after
			// setCurrent.
			canvas.setCommandListener(this);
			Display.getDisplay(this).setCurrent(this.canvas);
			this.canvas.init();
		} else {
			Display.getDisplay(this).setCurrent(this.canvas);
		}
	}

	public void pauseGame() {
		if (guard15 != SplashCanvas.constants[15])
			return;
		// The splash calls pauseGame then resumeGame, so this clear forces resumeGame to build a
		// new canvas.
		this.clearCanvas();
	}

	public void resumeGame() {
		if (guard14 != SplashCanvas.constants[14])
			return;
		this.showCanvas();
	}

}
