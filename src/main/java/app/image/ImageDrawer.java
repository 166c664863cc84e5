package app.image;

import app.game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageDrawer {

	/**
	 * Untransformed images skip the sprite of GameCanvas.drawImage and draw with a top-left anchor.
	 */
	public static void drawTransformed(Image image, int x, int y, int transform) {
		if (transform == Sprite.TRANS_NONE) {
			GameCanvas.graphics.drawImage(image, x, y,
					Graphics.LEFT | Graphics.TOP);
			return;
		}
		GameCanvas.drawImage(image, x, y, transform);
	}
}
