/*
 * MIDlet lifecycle entry that starts the game on the first startApp, then shows or resumes the
 * canvas; pause forwards to hideNotify and resume to showNotify.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.game.GameCanvas;

public class STA extends MIDlet {

	public static STA instance;
	private GameCanvas canvas;
	public static int startCount = 0;

	public void startApp() {
		// The first start leaves the canvas field unset, so pauseApp does nothing until showGame
		// creates one.
		if (startCount == 0) {
			new game.GameCanvas(this, 0).start2();
			startCount++;
		} else {
			showGame();
		}
	}

	public void pauseApp() {
		GameCanvas canvas = this.canvas;
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public void releaseResources() {
	}

	public void showGame() {
		GameCanvas canvas = this.canvas;
		if (canvas != null) {
			canvas.showNotify();
		} else {
			instance = this;
			canvas = new GameCanvas();
			this.canvas = canvas;
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	public void suspendGame() {
		releaseResources();
	}

	public void resumeGame() {
		showGame();
	}
}
