/*
 * Static drawing helpers for MIDP images. drawRegion and drawTransformed draw one rectangular
 * block of a larger image by clipping to the block and offsetting the whole image, and withAlpha
 * builds a copy with a fixed alpha. Both drawing helpers save the clip first and restore it
 * afterwards, so callers keep their own clip.
 */
package game;

import app.game.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageUtil {

	private ImageUtil() {
		super();
	}

	public static void drawRegion(final Graphics g, final Image image, final int dx, final int dy, final int srcX,
			final int srcY, final int blockWidth, final int blockHeight, final int blockAlignment) {
		int x = 0, y = 0;
		final int backClipX = g.getClipX();
		final int backClipY = g.getClipY();
		final int backClipW = g.getClipWidth();
		final int backClipH = g.getClipHeight();

		x = dx;
		y = dy;

		// Mask 13 keeps the horizontal anchor bits (HCENTER, LEFT, RIGHT) and mask 50 the vertical
		// ones (VCENTER, TOP, BOTTOM); LEFT and TOP need no shift.
		switch (blockAlignment & 13) {
			case Graphics.HCENTER: {
				x -= blockWidth >> 1;
				break;
			}
			case Graphics.RIGHT: {
				x -= blockWidth;
				break;
			}
		}
		switch (blockAlignment & 50) {
			case Graphics.BOTTOM: {
				y -= blockHeight;
				break;
			}
			case Graphics.VCENTER: {
				y -= blockHeight >> 1;
				break;
			}
		}

		GameCanvas.graphics.setClip(x, y, blockWidth, blockHeight);
		// Drawing the whole image shifted by the source offset lets the clip show only the block
		// at (srcX, srcY).
		GameCanvas.graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);

		GameCanvas.graphics.setClip(backClipX, backClipY, backClipW, backClipH);

	}

	public static void drawTransformed(final Image image, final int dx, final int dy, final int srcX, final int srcY,
			int blockWidth, int blockHeight, final int blockAlignment, final int transform) {

		final int backClipX = GameCanvas.graphics.getClipX();
		final int backClipY = GameCanvas.graphics.getClipY();
		final int backClipW = GameCanvas.graphics.getClipWidth();
		final int backClipH = GameCanvas.graphics.getClipHeight();
		final int w = image.getWidth();
		final int h = image.getHeight();
		int x = 0, y = 0;
		x = dx - srcX;
		y = dy - srcY;

		switch (transform) {
			case Sprite.TRANS_ROT90: {
				// A quarter turn swaps the block's width and height before anchoring and clipping.
				final int tmp = blockWidth;
				blockWidth = blockHeight;
				blockHeight = tmp;
				break;
			}
			case Sprite.TRANS_MIRROR: {
				// Mirroring flips the sheet, so the block starts w - srcX - blockWidth from the
				// left: for w = 100, srcX = 10 and blockWidth = 20, the image is placed at dx -
				// 70.
				x = dx - (w - srcX - blockWidth);
				break;
			}
		}

		int offsetX = 0;
		int offsetY = 0;
		switch (blockAlignment & 13) {
			case Graphics.HCENTER: {
				x -= blockWidth >> 1;
				offsetX = blockWidth >> 1;
				break;
			}
			case Graphics.RIGHT: {
				x -= blockWidth;
				offsetX = blockWidth;
				break;
			}
		}
		switch (blockAlignment & 50) {
			case Graphics.BOTTOM: {
				y -= blockHeight;
				offsetY = blockHeight;
				break;
			}
			case Graphics.VCENTER: {
				y -= blockHeight >> 1;
				offsetY = blockHeight >> 1;
				break;
			}
		}

		GameCanvas.graphics.setClip(dx - offsetX, dy - offsetY, blockWidth, blockHeight);

		// Paints with the shared GameCanvas.sprite, then resets it to tempImage with no transform
		// so the next caller starts from a neutral sprite.
		GameCanvas.sprite.setImage(image, w, h);
		GameCanvas.sprite.setTransform(transform);
		GameCanvas.sprite.setPosition(x, y);
		GameCanvas.sprite.paint(GameCanvas.graphics);
		GameCanvas.sprite.setImage(GameCanvas.tempImage, 10, 10);
		GameCanvas.sprite.setTransform(Sprite.TRANS_NONE);
		GameCanvas.graphics.setClip(backClipX, backClipY, backClipW, backClipH);

	}

	public static Image withAlpha(int a, final Image src) {
		// Only the low eight bits of a are used, so values wrap into 0..255.
		a &= 0xFF;
		final int w = src.getWidth();
		final int h = src.getHeight();

		final int[] imageData = new int[w * h];
		final int[] copy = new int[w * h];

		try {
			src.getRGB(imageData, 0, w, 0, 0, w, h);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < imageData.length; i++) {
			// Pixels with a zero alpha byte stay 0 in copy and remain transparent; all others keep
			// their colour and get alpha a.
			if ((imageData[i] & (~((1 << 8) * (1 << 8) * (1 << 8) - 1))) != 0) {
				copy[i] = (imageData[i] & 0xFFFFFF) | (a << 24);
			}
		}
		return Image.createRGBImage(copy, w, h, true);
	}

}
