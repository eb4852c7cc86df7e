import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screens: the main menu, the play screen and the quit confirmation. Egg hands each
 * command on by screenState; the text is wrapped with TextWrapper and drawn with the bitmap font f.
 */
public class GameCanvas extends Canvas {
	private static final int PLAY_SCREEN = 0;

	// Screen states of 33 and up are menu screens.
	private static final int MAIN_MENU = 33;

	private static final int QUIT_SCREEN = 34;

	private Egg midlet;

	private f font;

	private boolean gameStarted = false;

	private Command[] commands = new Command[0];

	private String text = "";

	public int screenState = MAIN_MENU;

	public int pendingAction;

	public GameCanvas(Egg midlet) {
		this.midlet = midlet;
	}

	public void init() {
		this.font = new f("/font.bin", 0xFFFFFF, this.getWidth(), this.getHeight());
		this.showScreen(MAIN_MENU);
	}

	// Play screen and quit confirmation; Yes and No always come here.
	public void handleCommand() {
		if (this.screenState == QUIT_SCREEN && this.pendingAction == 8)
			this.midlet.notifyDestroyed();
		else if (this.pendingAction == -8)
			this.showScreen(MAIN_MENU);
	}

	public void handleMenuCommand() {
		if (this.pendingAction == 8) {
			this.gameStarted = true;
			this.showScreen(PLAY_SCREEN);
		} else if (this.pendingAction == 35 && this.gameStarted)
			this.showScreen(PLAY_SCREEN);
		else if (this.pendingAction == -8)
			this.showScreen(QUIT_SCREEN);
	}

	private void showScreen(int state) {
		for (int i = 0; i < this.commands.length; i++)
			this.removeCommand(this.commands[i]);
		if (state == PLAY_SCREEN) {
			this.commands = new Command[] { Egg.menuCommand };
			this.text = "Playing";
		} else if (state == QUIT_SCREEN) {
			this.commands = new Command[] { Egg.yesCommand, Egg.noCommand };
			this.text = "Quit the game?";
		} else {
			this.commands = this.gameStarted ? new Command[] { Egg.okCommand, Egg.resumeCommand, Egg.quitCommand }
					: new Command[] { Egg.okCommand, Egg.quitCommand };
			this.text = "Main menu";
		}
		for (int i = 0; i < this.commands.length; i++)
			this.addCommand(this.commands[i]);
		this.screenState = state;
		this.repaint();
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// showCanvas makes the canvas current before init loads the font.
		if (this.font == null)
			return;
		String[] lines = TextWrapper.wrapText(new String[] { this.text }, this.getWidth(), g);
		for (int i = 0; i < lines.length; i++)
			this.font.drawText(g, lines[i], 0, i * this.font.image.getHeight());
	}
}
