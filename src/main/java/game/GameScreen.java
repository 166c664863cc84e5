/*
 * Runs the front-end screens as a state machine. paint draws the current state (intro, main menu,
 * help wheel, sound and volume settings, loading bar, gameplay, submenu and new-game confirmation)
 * and reacts to GameCanvas.key. A transition is queued by requestState and only applied when
 * switchState runs; switchState records lastState, resets per-screen counters, and loads or
 * releases images and music. The loading state hands work to a ReleaseTask thread through
 * startLoading and holds its progress bar until stopLoading sets loaderIdle again. After the state
 * drawing, paint draws a story panel that showStory opens and skipScroll closes, using the shared
 * scrolling, endRequested and finished flags.
 */
package game;

import app.game.DebugLog;
import app.game.GameCanvas;
import app.game.ReleaseTask;
import app.game.SoundPlayer;
import app.game.TextResource;
import app.game.TileMap;
import app.resource.FrameRange;
import app.resource.PackedImageBank;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is per-screen animation state that switchState, reset or the state's own
 * paint branch rewinds, so a field's value only means something while its owning state is current.
 */
public final class GameScreen {
	// 画面状态
	private static int currentState, nextState = -1, lastState = -1;
	/**
	 * Shared across states: 0..7 flash cycle on the intro, 0..3 arrow index on help pages, a
	 * counter starting at -2 on the loading screen, and a free-running counter in the submenu.
	 * switchState sets it to 0, and then state 5 overrides it.
	 */
	public static int frame, subFrame;// 动画帧序号
	/**
	 * Selection index; the main menu uses 0..5 and the submenu 0..4.
	 */
	private int cursor;
	/**
	 * 0 sends cancel back to the title menu (state 2). When it is 1, cancel returns to state 6 and
	 * calls world.changeState(1).
	 */
	public static int openedFromGame = 0;
	/**
	 * Null until loadAssets stage 0 has run. clearHeldKeys and the key forwarders check for null,
	 * but the menu and save code use it directly, so they require loading to have finished.
	 */
	private game.GameCanvas world; // 游戏主体

	/**
	 * Built when state 5 is entered. The help, settings, loading and story-panel drawing all fetch
	 * images from it by index, so those screens depend on state 5 having been entered first.
	 */
	public PackedImageBank uiBundle;// 界面所需资源

	/* 文字滚动 */
	public static boolean scrolling = false;
	/**
	 * blindRight slides the story panel in by 30 px per frame up to 219. blindSize is the panel's
	 * inner height, which grows by blindMax/5 up to blindMax. blindOffset raises the panel by
	 * blindMax/10, up to blindMax/2, so it grows around y 111.
	 */
	private static int blindRight, blindOffset, blindSize, blindMax;
	private String storyText;
	/**
	 * When false, the panel closes on its own after 20 full frames; when true, it waits for
	 * skipScroll.
	 */
	private boolean skippable;
	private int textTimer;
	/**
	 * endRequested marks that the text should go away. finished only becomes true later, once
	 * paint has fully closed the blind after such a request.
	 */
	public static boolean endRequested, finished;

	/**
	 * From TextResource.wrapText: element 0 is the line count and element k is the character
	 * length of line k-1.
	 */
	private byte[] textWidths;
	/**
	 * switchState skips the per-state setup once when this is false; requestState always sets it
	 * back to true.
	 */
	private static boolean skipNext = true;

	/**
	 * Intro mask counter. Values below 4 show arcSheet frames and 4 shows the full divider; it is
	 * capped at 5, and step only advances once it reaches 5.
	 */
	private int waitTicks;
	/**
	 * Intro timeline: trees appear from step 3, hills from 7, clouds from 11, birds from 15, and
	 * the two backgrounds slide in from step 20.
	 */
	private int step;// 开场动画帧

	/**
	 * phase stays 0 while the backgrounds slide. After that it counts up each frame: it jolts the
	 * backgrounds at 3 and 7, restores them at 5 and 9, and ends the intro at 15.
	 */
	private int phase, bgOffsetA, bgOffsetB;// 开场动画参数
	/**
	 * Indexed by step/2%4, so the whole scene bobs 0,1,2,1 px and changes every second step.
	 */
	private int[] bobOffsets = { 0, 1, 2, 1 };
	/**
	 * Row 0 holds x and row 1 holds y for each frame of the layer's entry; it is indexed by
	 * step-3, clamped to the last column.
	 */
	private int[][] treeLayerPos = { { 175, 203, 224, 231, 228 }, { 145, 120, 97, 89, 94 } };
	/**
	 * Indexed by step-7, clamped to 3.
	 */
	private int[][] hillLayerPos = { { 39, 15, 3, 5 }, { 178, 152, 141, 145 } };
	/**
	 * Indexed by step-11, clamped to 4.
	 */
	private int[][] cloudLayerPos = { { 83, 77, 71, 67, 71 }, { 85, 68, 56, 50, 54 } };
	/**
	 * Indexed by step-15, clamped to 3.
	 */
	private int[][] birdLayerPos = { { 151, 157, 159, 158 }, { 84, 70, 58, 61 } };

	/**
	 * listScroll is the pixel scroll of text pages, pageIndex picks half 0 or 1 of an icon page,
	 * and wheelIndex is the help page 0..8, wrapping at both ends.
	 */
	private int listScroll = 0, pageIndex, wheelIndex;
	/**
	 * True while the wheel is turning; page content and key input are suppressed until the turn
	 * ends.
	 */
	private boolean wheelState;
	/**
	 * While turning, wheelDir 0 shrinks wheelOffset by 110 per frame to 0, then wheelDir 1 grows
	 * it back to 220. wheelAngle moves 30 per frame until it reaches ±180.
	 */
	private int wheelDir, wheelAngle, wheelOffset = 220;
	private boolean spinLeft, spinRight;
	private byte[] labelWidths;

	/**
	 * Indexed by frame%4 to bob the help-page arrows.
	 */
	private final byte arrowOffsets[] = { 0, 1, 2, 1 };// 箭头显示坐标
	/**
	 * Height of the black bars above and below the submenu. Opening shrinks them by 22 per frame
	 * while above 60; leaving grows them to 160, which covers the 320 px screen.
	 */
	public int panelSlide;
	/**
	 * Always kept in the range (-tile size, 0] by drawScrollingBackground.
	 */
	private int bgScrollX, bgScrollY;
	/**
	 * Both spinners on the main menu share these, and each drawSpinner call advances them.
	 */
	private int spinnerFrame = 0, spinAngle = 0;// 文字齿轮
	/**
	 * Per-icon size level passed to drawIcon; index i also adds i px to that icon's orbit radius.
	 */
	private int[] spinnerLevels = { 0, 1, 2, 2, 2, 2 };// 齿轮图标档位
	/**
	 * Angular offset in degrees of each icon around the spinner.
	 */
	private int[] spinnerPositions = { 225, 190, 165, 135, 115, 75 };
	/**
	 * panelY slides the menu down to 50. revealTick counts frames after that and paces button
	 * reveals. cursorBlink (0..3) wobbles the submenu cursor.
	 */
	private int revealTick, panelY, cursorBlink;
	public int overlayY;

	/**
	 * Submenu exit flags; once either is set the bars close. switchState clears both.
	 */
	private boolean confirmed = false, cancelled = false;
	/**
	 * The main menu starts with one button and reveals up to six. shakeTick (0..3) animates the
	 * extra image on the sixth button.
	 */
	private int visibleButtonCount = 1, shakeTick = 0;
	/**
	 * Set on every cursor move; it lets shakeTick run until it reaches 3.
	 */
	private boolean 闪动;// 菜单光标晃动
	/**
	 * A freshly revealed button jitters: its timer alternates its offset between 0 and -6 px, and
	 * the jitter stops after 8 frames.
	 */
	private boolean[] buttonRevealed = new boolean[6];
	private int[] buttonHitTimer = new int[6], buttonOffset = new int[6];

	/**
	 * pathStep (0..7) is the lerp step for the spinners flying in. pathCompleted unlocks menu
	 * input. pathIndex cycles 0..7 through the pathDx/pathDy wobble applied to the cursor row.
	 */
	private int pathStep = 0;
	private boolean pathCompleted = false;
	private int[] pathDx = { 0, -1, -2, -1, 0, 1, 2, 1 }, pathDy = { 0, -1, -2, -1, 0, -1, -2, -1 };
	private int pathIndex = 0;

	/**
	 * 0..3; it is saved in slot 17.
	 */
	private int volumeLevel;
	/**
	 * While true, the volume icon animation runs and volume keys are ignored.
	 */
	private boolean volumeChanged;
	private int volumeAnimFrame;

	/**
	 * Both cycle 0..3; halved they give a 0/1 bob selector.
	 */
	private int titleBobPhase, loadBobPhase = 0;

	/**
	 * These are created in loadAssets stage 1 and stay null until then.
	 */
	public static SoundPlayer title_mus;
	public static SoundPlayer ending_mus;
	public static SoundPlayer endbad_mus;
	public static SoundPlayer menu_mus;
	public static SoundPlayer map_mus;

	/**
	 * Five FrameRange entries, each built from two two-element int arrays.
	 */
	public static FrameRange[] palettes;

	// 资源加载同步逻辑
	private static int loadStage = 0;
	/**
	 * False between startLoading and stopLoading; the loading screen freezes its progress at
	 * buckets 4 and 7 while it is false.
	 */
	private static boolean loaderIdle = true;
	private static ReleaseTask loaderThread;

	/**
	 * loadStep is 10. loadProgress/loadStep picks the loading action: bucket 3 starts stage 0,
	 * bucket 6 starts stage 1, and reaching 150 finishes loading.
	 */
	private int loadProgress = 0, loadStep = 10;

	static {
		GameCanvas.font.stringWidth("正");
		palettes = new FrameRange[] { new FrameRange(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }),
				new FrameRange(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }),
				new FrameRange(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }),
				new FrameRange(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }),
				new FrameRange(new int[] { 10746623, 13565948 }, new int[] { 16751164, 16758913 }) };
	}

	/**
	 * With currentState at -1 no state case matches, so paint only runs the blinds overlay until a
	 * state is switched in.
	 */
	public GameScreen(GameCanvas canvas) {
		int[] iconY = { -11, -17, -17, -12, -6, 5 };
		currentState = -1;
	}

	/**
	 * Opens the story panel. The text is wrapped with the arguments 148 and 6, and the panel
	 * height is blindMax = lines*18 + 25; for example, 3 lines give 79 px. Resetting endRequested
	 * and finished drops any state left by a previous story.
	 */
	public final void showStory(String text, boolean 片内跳过) {
		if (game.GameCanvas.isCheck9Invalid()) {
			return;
		}
		storyText = text;
		textWidths = TextResource.wrapText(text, 148, 6);
		skippable = 片内跳过;
		scrolling = true;
		blindMax = textWidths[0] * 18 + 15 + 10;
		textTimer = 0;
		endRequested = false;
		finished = false;
	}

	/**
	 * paint then collapses the blind and sets finished once it is fully closed.
	 */
	public static void skipScroll() {
		scrolling = false;
		endRequested = true;
	}

	/**
	 * Draws text line by line, using the character counts in widths. Lines outside the current
	 * clip are skipped. shadow routes each line through drawOutlinedText, which sets its own
	 * colours.
	 */
	private void drawWrappedText(Graphics g, String text, int x, int y, int anchor, boolean shadow, int color, int shadowColor, byte[] widths) {
		g.setFont(GameCanvas.font);
		if (!shadow) {
			g.setColor(color);
		}
		int lineStart = 0, lineEnd = 0, lineSpacing = 18;
		for (int i = 0; i < widths[0]; i++) {
			int lineX = x;
			if (i == 0) {
				lineStart = 0;
			} else {
				lineStart += widths[i];
			}
			if (i + 1 >= widths[0]) {
				lineEnd = text.length();
			} else {
				lineEnd = lineStart + widths[i + 1];
			}
			// Clamps the end when the stored widths add up to more than the text length.
			if (lineEnd >= text.length()) {
				lineEnd = text.length();
			}
			if (lineStart < lineEnd) {
				int lineY = y + i * lineSpacing;
				// A line is drawn only if its 18 px band overlaps the clip rectangle vertically.
				if (lineY + lineSpacing >= g.getClipY() && lineY <= g.getClipY() + g.getClipHeight()) {
					if (shadow) {
						drawOutlinedText(g, text.substring(lineStart, lineEnd), lineX, lineY, anchor, color, shadowColor);
					} else {
						g.drawString(text.substring(lineStart, lineEnd), lineX, lineY, anchor);
					}
				}
			}
		}
	}

	public final void clearHeldKeys() {
		if (world == null)
			return;
		if (world.keyHeld != null) {
			for (int i = 0; i < world.keyHeld.length; i++) {
				world.keyHeld[i] = false;
			}
		}
	}

	/**
	 * Requires world to be loaded. Slot 1 is marked 1, and slot 33 only ever grows, so a replay of
	 * an earlier stage keeps the higher value. Nothing is committed until saveRecord.
	 */
	public final void saveGame() {
		for (int i = 0; i < world.itemsSeen.length; i++) {
			GameCanvas.writeSaveBits(world.itemsSeen[i] ? 1 : 0, 356, i);
		}
		GameCanvas.写存档((byte) 1, 1);
		if (game.GameCanvas.stageId > GameCanvas.读存档(33)) {
			GameCanvas.写存档((byte) game.GameCanvas.stageId, 33);
		}
		GameCanvas.写存档((byte) world.livesLeft, 65);
		GameCanvas.写存档((byte) world.coinCount, 49);
		GameCanvas.saveRecord();
	}

	// 切换画面状态
	public final void switchState() {
		// A nextState of -1 means no request is pending, so repeated calls do nothing until
		// requestState is called again.
		if (nextState < 0) {
			return;
		}
		// lastState must be taken before currentState is overwritten. The music and release logic
		// below depend on where the screen came from.
		lastState = currentState;
		currentState = nextState;
		// Clearing the request here makes each requestState apply exactly once.
		nextState = -1;
		// The states are still swapped in this case, but the counters and resources below are left
		// untouched.
		if (!skipNext) {
			skipNext = true;
			return;
		}
		// These run before the per-state setup, so a state such as 5 can override frame
		// afterwards.
		overlayY = 0;
		confirmed = cancelled = false;
		frame = subFrame = 0;// 动画帧序号开始为0
		if (currentState == 2) {// 封面音乐播放
			// Coming from the intro, the title music is already playing because case 0 started it.
			if (lastState != 0) {
				GameCanvas.startMusic(title_mus);
			}
		} else {
			GameCanvas.stopEffect();
		}
		switch (lastState) {
		// Leaving the intro frees the arc images that case 0 loaded for the opening mask.
		case 0:
			Resources.releaseArc();
			break;
		}
		// 根据上一状态装填数据
		switch (currentState) {
		case 0:
			GameCanvas.startMusic(title_mus);
			world.fadeAlpha = 255;
			bgOffsetA = bgOffsetB = step = panelSlide = 0;
			// playIntroAnim draws arcSheet frames while in state 0, so they must be loaded here.
			Resources.loadArc();
			step = phase = 0;
			break;
		case 2:
			openedFromGame = 0;
			// Preselects the second entry (continue) when the save has a stage recorded in slot
			// 33.
			cursor = GameCanvas.读存档(33) > 0 ? 1 : 0;
			break;
		case 3:
		case 10:
		case 11:
		case 12:
		case 13:
		case 15:
			// Every help page opens on page 0 of the wheel, scrolled to the top.
			wheelIndex = listScroll = pageIndex = 0;
			break;
		case 4:
			break;
		case 5://开始加载图片
			// frame -2 gives blank background frames before the bar appears. loadProgress -1 makes
			// the increments land on 9, 19, 29…, so each bucket of ten is hit in turn.
			frame = -2;
			loadProgress = -1;
			try {
				uiBundle = new PackedImageBank("ui", 76, 25);
				uiBundle.closeStream();
			} catch (Exception e) {
				System.out.println("binUi == null!");
			}
			break;
		case 6:
			// Gameplay no longer needs the cover art, so its images are released and the UI cache
			// is cleared.
			Resources.releaseCover();
			uiBundle.clearCache();
			break;
		case 7:
			cursor = 0;
			break;
		case 9:
			cursor = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Only queues the change; the last request made before switchState wins.
	 */
	public static void requestState(int state) {
		skipNext = true;
		nextState = state;
	}

	/**
	 * Returns the point at radius from (cx, cy) at the given angle in degrees. A negative radius
	 * returns the centre. 0, 90, 180, 270 and 360 use exact offsets; any other angle, including
	 * negative ones, goes through FixedMath radians with cos and sin.
	 */
	private static int[] rotatePoint(int cx, int cy, int radius, int angle) {
		if (radius < 0) {
			return new int[] { cx, cy };
		}
		int[] point = new int[2];
		// 角度
		switch (angle) {
		case 0:
		case 360:
			point[0] = cx + radius;
			point[1] = cy;
			break;
		case 90:
			point[0] = cx;
			point[1] = cy - radius;
			break;
		case 180:
			point[0] = cx - radius;
			point[1] = cy;
			break;
		case 270:
			point[0] = cx;
			point[1] = cy + radius;
			break;
		default:
			// 任意角度转弧度
			long angleRad = FixedMath.div(FixedMath.mul(FixedMath.fromInt(angle), FixedMath.PI), FixedMath.fromInt(180L));
			// 计算目标位置
			long dx = FixedMath.mul(FixedMath.fromInt(radius), FixedMath.cos(angleRad));
			long dy = FixedMath.mul(FixedMath.fromInt(radius), FixedMath.sin(angleRad));
			// 点坐标
			point[0] = (int) FixedMath.toInt(FixedMath.add(FixedMath.fromInt(cx), dx));
			point[1] = (int) FixedMath.toInt(FixedMath.add(FixedMath.fromInt(cy), dy));
			break;
		}

		return point;
	}

	/**
	 * Linear step between two points in integer steps. Each step is truncated before it is
	 * multiplied. Example: x from -20 to 46 over 7 steps gives a step of 66/7 = 9, so t=3 lands at
	 * 7 and t=6 at 34; x only reaches 46 at t=7.
	 */
	public static int[] lerpPoint(int startX, int startY, int endX, int endY, int maxTs, int currentT) {
		int[] position = new int[2];
		// 插值坐标
		if (currentT < 1) {
			position[0] = startX;
			position[1] = startY;
		} else if (currentT >= maxTs) {
			position[0] = endX;
			position[1] = endY;
		} else {
			int stepX = (endX - startX) / maxTs;
			int stepY = (endY - startY) / maxTs;
			position[0] = startX + currentT * stepX;
			position[1] = startY + currentT * stepY;
		}
		return position;
	}

	/**
	 * Draws the outline colour at four 1 px offsets, then the text on top. It leaves the Graphics
	 * colour set to textColor.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	// 绘制画面
	public final void paint(Graphics g) {
		// The label lets the loading case leave this switch from inside its nested switch; paint
		// still continues to the story overlay below.
		states: switch (currentState) {
		case 0:// 画面1-开场
			// playIntroAnim returns true only once the intro has finished. After that, any key
			// value other than 0xFFFFFFF requests the main menu.
			if (playIntroAnim(g)) {
				if (GameCanvas.key != 0xFFFFFFF) {
					requestState(2);
				}
				// frame cycles 0..7, so the prompt image shows for 4 frames and hides for 4.
				if (frame < 4) {
					g.drawImage(Resources.coverImage16, 120, 50, Graphics.TOP | Graphics.HCENTER);
				}
				frame = (frame + 1) & 7;
			}
			break;
		case 2:// 画面2-菜单
			// Outside state 0, playIntroAnim redraws the finished scene with a fade and returns
			// true once fadeAlpha clamps.
			if (playIntroAnim(GameCanvas.graphics)) {
				for (int i = 0; i < 2; i++) {
					// Chains hang at x 80 and 160: a 50 px stub above the panel, then down the
					// length of the revealed buttons at 34 px per row.
					drawConnector(i == 0 ? 80 : 160, panelY - 50, 50, true);
					if (visibleButtonCount > 1) {
						drawConnector(i == 0 ? 80 : 160, panelY, (visibleButtonCount - 1) * 34, true);
					}
				}
				for (int i = 0; i < visibleButtonCount; i++) {
					if (buttonRevealed[i]) {
						buttonHitTimer[i]++;
						if (buttonHitTimer[i] % 2 == 0) {
							buttonOffset[i] = 0;
						} else {
							buttonOffset[i] = -6;
						}
						if (buttonHitTimer[i] > 7) {
							buttonRevealed[i] = false;
						}
					}
					// The sixth button gets an extra image and a shifted frame driven by
					// shakeTick.
					if (visibleButtonCount == 6 && i == visibleButtonCount - 1) {
						ImageUtil.drawRegion(g, Resources.coverImage10, 119,
								buttonOffset[visibleButtonCount - 1] + panelY + (visibleButtonCount - 1) * 34 + 25 - 2 + 6,
								(1 - shakeTick / 2 % 2) * 51, 0, 51, 33, 17);
						g.drawImage(Resources.coverImage2, 117, buttonOffset[visibleButtonCount - 1] + panelY + (visibleButtonCount - 1) * 34 + 25 - 2,
								17);
						if (闪动) {
							shakeTick++;
							shakeTick %= 4;
							if (shakeTick >= 3) {
								闪动 = false;
							}
						}
					}
					// Only the cursor row receives the pathDx/pathDy wobble.
					g.drawImage(Resources.coverImage0, 120 + (i == cursor ? pathDx[pathIndex] : 0),
							panelY + i * 34 + buttonOffset[i] + (i == cursor ? pathDy[pathIndex] : 0), 17);
					// While buttons are still appearing, every fifth tick the newest button's
					// label is hidden and a plain button image is drawn in its place, which makes
					// it blink.
					if (!(revealTick % 5 == 3) || visibleButtonCount == 6 || !(i == visibleButtonCount - 1)) {
						GameCanvas.drawClipped(Resources.coverImage12, 78 + (i == cursor ? pathDx[pathIndex] : 0),
								panelY + i * 34 + buttonOffset[i] + 1 + (i == cursor ? pathDy[pathIndex] : 0), 0, i * 21, 84, 21);
					}
					if (revealTick % 5 == 3 && i == visibleButtonCount - 1 && visibleButtonCount != 6) {
						g.drawImage(Resources.coverImage0, 125, panelY + i * 34 + 14, 17);
					}
				}
				boolean arrived = false;
				// Slides 5 px per frame to 50. After that, a button is added each time
				// revealTick%5 == 4 (ticks 4, 9, 14, 19, 24), which raises the count from 1 to 6.
				if ((panelY += 5) > 50) {
					panelY = 50;
					arrived = true;
				}
				if (arrived) {
					revealTick++;
					if (revealTick % 5 == 4 && visibleButtonCount < 6) {
						visibleButtonCount++;
						buttonRevealed[visibleButtonCount - 1] = true;
					}
				}
				boolean allAppeared = false;
				if (visibleButtonCount == 6) {
					allAppeared = true;
				}
				if (allAppeared) {
					int highlight = panelY + cursor * 34 - 1;
					// Once all six buttons are visible, the two spinners fly from off-screen
					// corners to x 46 and 194 beside the highlighted row, taking 7 steps.
					drawSpinner(g, lerpPoint(-20, -20, 240 / 2 - 74, highlight, 7, pathStep)[0], lerpPoint(-20, -20, 240 / 2 - 74, highlight, 7,
							pathStep)[1], 17, true);
					drawSpinner(g, lerpPoint(240 + 20, -20, 240 / 2 + 74, highlight, 7, pathStep)[0], lerpPoint(240 + 20, -20, 240 / 2 + 74, highlight,
							7, pathStep)[1], 17, false);
					if (pathStep < 7) {
						pathStep++;
					} else {
						pathCompleted = true;
						pathIndex++;
						pathIndex %= 8;
					}
				}
				// Menu keys are ignored until the spinners have landed.
				if (pathCompleted) {
					boolean hasSave = GameCanvas.读存档(1) == 1;
					switch (GameCanvas.key) {
					case -6:
					case -5:
					case 53:// 游戏中央ok
						switch (cursor) {
						case 0:
							// Without a save, a new game starts at once. With a save, state 14
							// asks for confirmation first.
							if (!hasSave) {
								world.bonusMode = false;
								world.coinCount = 0;
								world.livesLeft = 2;
								game.GameCanvas.maxHearts = 2;
								world.enteredLevel = 0;
								requestState(6);
								world.loadFinished = true;
								game.GameCanvas.stageLoadProgress = 0;
								// Both world state changes are issued in this order, just as state
								// 14 does.
								world.changeState(10);
								world.changeState(21);
								break;
							}
							requestState(14);
							break;
						case 1:
							world.bonusMode = false;
							// Save values are only copied when slot 1 is non-zero; otherwise world
							// keeps its current values.
							if (GameCanvas.读存档(1) != 0) {
								game.GameCanvas.stageId = GameCanvas.读存档(33);
								world.livesLeft = GameCanvas.读存档(65);
								world.coinCount = GameCanvas.读存档(49);
								// A stored maxHearts below 2 is raised to 2.
								if ((game.GameCanvas.maxHearts = GameCanvas.读存档(81)) < 2) {
									game.GameCanvas.maxHearts = 2;
								}
								world.hearts = game.GameCanvas.maxHearts;
								for (int i = 0; i < world.timeMachineParts.length; i++) {
									world.timeMachineParts[i] = GameCanvas.readSaveBits(1380, i) == 1;
								}
								// Starts at 1, so stageOpen[0] is never taken from the save.
								for (int i = 1; i < world.stageOpen.length; i++) {
									world.stageOpen[i] = GameCanvas.readSaveBits(1953, i) == 1;
								}
							}
							requestState(6);
							world.loadFinished = true;
							world.changeState(16);
							break;
						case 2:
							world.bonusMode = true;
							world.loadFinished = true;
							requestState(6);
							world.changeState(19);
							break;
						case 3:
							requestState(8);
							break;
						case 4:
							requestState(3);
							break;
						case 5:
							GameCanvas.stop();
							break;
						}
						break;
					case 56:// d
					case -2:
						cursor = GameCanvas.addIndex(cursor, 6, true);
						if (!闪动) {
							闪动 = true;
						}
						break;
					case 50:// u
					case -1:
						cursor = GameCanvas.subIndex(cursor, 6, true);
						if (!闪动) {
							闪动 = true;
						}
						break;
					}
				}
			}
			break;
		case 3:
		case 10:
		case 11:
		case 12:
		case 13:
		case 15: {
			// The arrows below are centred vertically on this header image.
			int wheelHeight = uiBundle.getImage(71).getHeight();
			int barLength = 0;
			boolean scrollVisible = false;
			drawScrollingBackground(g);
			drawFrame(g);
			int scrollBarX = 211, topY = 50;
			// Clips the tiled track so the nine tiles end inside the 224 px track.
			g.setClip(scrollBarX, topY, 11, 224);
			for (int i = 0; i < 9; i++) {
				g.drawImage(uiBundle.getImage(34), scrollBarX, topY + 6 + i * 25, 20);
			}
			g.setClip(0, 0, 240, 320);
			g.drawImage(uiBundle.getImage(35), scrollBarX, topY, Graphics.TOP | Graphics.LEFT);
			GameCanvas.drawFlipped(uiBundle.getImage(35), scrollBarX, 280, Graphics.BOTTOM | Graphics.LEFT);

			// The bar stays centred on y 165 as it opens and closes; fully open (220), it spans
			// 55..275.
			int barY = 165 - wheelOffset / 2, barH = wheelOffset;
			Image barMid = uiBundle.getImage(36);
			int midHeight = barMid.getHeight();
			// The image is three slices: top, middle and bottom, each a third of its height. The
			// count is the ceiling of (barH minus two slices) divided by one slice; for example, a
			// 30 px image at 220 gives (220-20)/10 = 20 segments.
			int barSegments = (barH - (midHeight << 1) / 3) / (midHeight / 3) + ((barH - (midHeight << 1) / 3) % (midHeight / 3) != 0 ? 1 : 0);

			for (int i = 0; i < barSegments; i++) {
				ImageUtil.drawRegion(g, barMid, 18, barY + midHeight / 3 + i * midHeight / 3, 0, midHeight / 3, 89, midHeight / 3, 20);
				ImageUtil.drawTransformed(barMid, 195, barY + midHeight / 3 + i * midHeight / 3, 0, midHeight / 3, 88, midHeight / 3, 24, 2);
			}

			ImageUtil.drawRegion(g, barMid, 18, barY, 0, 0, 89, midHeight / 3, 20);
			ImageUtil.drawTransformed(barMid, 195, barY, 0, 0, 88, midHeight / 3, 24, 2);

			ImageUtil.drawRegion(g, barMid, 18, barY + barH, 0, (midHeight << 1) / 3, 89, midHeight / 3, 36);
			ImageUtil.drawTransformed(barMid, 195, barY + barH, 0, (midHeight << 1) / 3, 88, midHeight / 3, 40, 2);

			// Draws the previous, current and next page titles 180 px apart, shifted by
			// wheelAngle; indices wrap between 0 and 8.
			for (int i = -1; i < 2; i++) {
				int index = wheelIndex + i;
				if (index < 0) {
					index = 8;
				}
				if (index > 8) {
					index = 0;
				}
				ImageUtil.drawRegion(g, uiBundle.getImage(31), 120 - wheelAngle + i * 180, 8, 0, index * 20, 96, 20, 17);
			}

			int arrowH = uiBundle.getImage(32).getHeight();
			g.drawImage(uiBundle.getImage(32), 180 + arrowOffsets[frame], (wheelHeight - arrowH) / 2, 17);
			GameCanvas.drawMirrored(uiBundle.getImage(32), 60 - arrowOffsets[frame], (wheelHeight - arrowH) / 2, 17);
			frame = (frame + 1) % 4;

			if (wheelState) {
				// Closing takes two frames (220→110→0) and reopening takes two more. The spin
				// itself needs six frames of 30 to reach ±180.
				switch (wheelDir) {
				case 0:
					if ((wheelOffset -= 110) <= 0) {
						wheelOffset = 0;
						wheelDir = 1;
					}
					break;
				case 1:
					if ((wheelOffset += 110) >= 220) {
						wheelOffset = 220;
					}
					break;
				}
				if (spinLeft) {
					wheelAngle -= 30;
					if (wheelAngle <= -180) {
						wheelAngle = 0;
						wheelState = false;
						spinLeft = false;
						wheelDir = 0;
						wheelIndex--;
						if (wheelIndex < 0) {
							wheelIndex = 8;
						}
					}
				}
				if (spinRight) {
					wheelAngle += 30;
					if (wheelAngle >= 180) {
						wheelDir = 0;
						wheelAngle = 0;
						wheelState = false;
						spinRight = false;
						wheelIndex++;
						if (wheelIndex > 8) {
							wheelIndex = 0;
						}
					}
				}
			}

			// Page content only shows when the bar is fully open and the wheel is idle.
			if (wheelOffset >= 220 && !wheelState) {
				String[] scrollText = null;
				int textRows = 0;
				switch (wheelIndex) {
				case 0:
					scrollText = Resources.storyIntro;
					textRows = scrollText.length;
					break;
				case 1: {
					Image icons = uiBundle.getImage(47);
					int nowHeight = 70;
					for (int i = 0; i < 2; i++) {
						GameCanvas.drawClipped(icons, 28, nowHeight, i == 0 ? 0 : 21, 0, 21, 20);
						nowHeight += 20;
						String label = Resources.weaponDescriptions[i == 0 ? 0 : 1];
						labelWidths = TextResource.wrapText(label, 161, 7);
						drawWrappedText(g, label, 28, nowHeight, 20, true, 7599, 16777215, labelWidths);
						nowHeight += labelWidths[0] * 18;
					}
					break;
				}
				case 2: {
					Image icons = uiBundle.getImage(47);
					int nowHeight = 70;
					// Page 2 has three entries: pageIndex 0 shows entries 0 and 1, and pageIndex 1
					// shows entry 2.
					for (int i = pageIndex << 1; i < Math.min(3, (pageIndex << 1) + 2); i++) {
						GameCanvas.drawClipped(icons, 28, nowHeight, i != 0 && i == 1 ? 42 : 63, i == 0 ? 20 : i == 1 ? 0 : 40, 21, 20);
						nowHeight += 20;
						String label = Resources.weaponDescriptions[i == 0 ? 7 : i == 1 ? 2 : 11];
						labelWidths = TextResource.wrapText(label, 161, 7);
						drawWrappedText(g, label, 28, nowHeight, 20, true, 7599, 16777215, labelWidths);
						nowHeight += labelWidths[0] * 18;
					}
					break;
				}
				case 3: {
					Image icons = uiBundle.getImage(47);
					int nowHeight = 70;
					// Page 3 has only two entries, so it never needs a second page.
					for (int i = pageIndex << 1; i < Math.min(2, (pageIndex << 1) + 2); i++) {
						GameCanvas.drawClipped(icons, 28, nowHeight, i == 0 ? 63 : 42, i == 0 ? 0 : 40, 21, 20);
						nowHeight += 20;
						String label = Resources.weaponDescriptions[i == 0 ? 3 : 10];
						labelWidths = TextResource.wrapText(label, 161, 7);
						drawWrappedText(g, label, 28, nowHeight, 20, true, 7599, 16777215, labelWidths);
						nowHeight += labelWidths[0] * 18;
					}
					break;
				}
				case 4: {
					Image icons = uiBundle.getImage(47);
					int nowHeight = 70;
					for (int i = pageIndex << 1; i < Math.min(4, (pageIndex << 1) + 2); i++) {
						int srcX = i == 0 ? 21 : i == 1 ? 0 : i == 2 ? 0 : 42;
						int srcY = i == 0 ? 40 : i == 1 ? 40 : 20;
						GameCanvas.drawClipped(icons, 28, nowHeight, srcX, srcY, 21, 20);
						nowHeight += 20;
						String label = Resources.weaponDescriptions[i == 0 ? 9 : i == 1 ? 8 : i == 2 ? 4 : 6];
						labelWidths = TextResource.wrapText(label, 161, 7);
						drawWrappedText(g, label, 28, nowHeight, 20, true, 7599, 16777215, labelWidths);
						nowHeight += labelWidths[0] * 18;
					}
					break;
				}
				case 5: {
					Image icons = uiBundle.getImage(47);
					int nowHeight = 70;
					for (int i = pageIndex << 1; i < Math.min(4, (pageIndex << 1) + 2); i++) {
						GameCanvas.drawClipped(icons, 28, nowHeight, i * 21, 60, 21, 20);
						nowHeight += 20;
						String label = Resources.weaponDescriptions[i + 12];
						labelWidths = TextResource.wrapText(label, 161, 7);
						drawWrappedText(g, label, 28, nowHeight, 20, true, 7599, 16777215, labelWidths);
						nowHeight += labelWidths[0] * 18;
					}
					break;
				}
				case 6:
					scrollText = Resources.controlHints;
					textRows = scrollText.length;
					break;
				case 7:
					scrollText = Resources.contactInfo;
					textRows = scrollText.length;
					break;
				case 8:
					scrollText = Resources.creditsLines;
					textRows = scrollText.length;
					break;
				}
				if (wheelIndex == 0 || wheelIndex == 6 || wheelIndex == 7 || wheelIndex == 8) {
					// The thumb length works out to 396 - contentHeight. For example, 15 rows give
					// 270 px of content and a 126 px thumb. The thumb only appears when content
					// exceeds the 198 px window.
					int contentHeight = textRows * 18;
					barLength = 198 - 198 * (contentHeight - 198) / 198;
					if (contentHeight > 198) {
						drawScrollThumb(g, 214, 55 + listScroll, barLength);
						scrollVisible = true;
					}
					// Clips the text to the window from y 66 to 264.
					g.setClip(0, 66, 240, 198);
					g.setColor(7599);
					for (int i = 0; i < textRows; i++) {
						drawOutlinedText(g, scrollText[i], 28, 70 + i * 18 - listScroll, 20, 7599, 16777215);
					}
					g.setClip(0, 0, 240, 320);
				} else if (wheelIndex != 1 && wheelIndex != 3) {
					barLength = 110;
					drawScrollThumb(g, 214, 55 + pageIndex * 110, 110);
					scrollVisible = true;
				}
			}
			// Keys are ignored while the wheel is turning, so each turn finishes before the next
			// one begins.
			if (!wheelState) {
				switch (GameCanvas.key) {
				case -7:// 取消键
					GameCanvas.startSound(null);
					// openedFromGame 0 returns to the title menu. Otherwise play resumes in state 6.
					requestState(openedFromGame == 0 ? 2 : 6);
					if (openedFromGame == 1) {
						world.changeState(1);
					}
					cancelled = true;
					break;
				case 54:// r
				case -4:
					wheelState = spinRight = true;
					listScroll = pageIndex = 0;
					break;
				case -3:
				case 52:// l
					wheelState = spinLeft = true;// 按左右键切换
					listScroll = pageIndex = 0;
					break;
				}
				if (scrollVisible) {
					// Uses delayKey rather than key. Text pages scroll 2 px per step, clamped
					// between 0 and 220 - barLength; icon pages jump between pageIndex 0 and 1.
					switch (GameCanvas.delayKey) {
					case -2:
					case 56:// D
						if (wheelIndex == 0 || wheelIndex == 6 || wheelIndex == 7 || wheelIndex == 8) {
							listScroll = listScroll + 2;
							if (listScroll >= 220 - barLength) {
								listScroll = 220 - barLength;
							}
						} else if (wheelIndex != 1) {
							pageIndex = 1;
						}
						break;
					case 50:// U
					case -1:
						if (wheelIndex == 0 || wheelIndex == 6 || wheelIndex == 7 || wheelIndex == 8) {
							listScroll = listScroll - 2;
							if (listScroll < 0) {
								listScroll = 0;
							}
						} else if (wheelIndex != 1) {
							pageIndex = 0;
						}
						break;
					}
				}
			}
			drawNextButton(false);
		}
			break;
		case 4: {// 画面4-声音设置
			GameCanvas.fillScreen(0);
			switch (GameCanvas.key) {
			case -7:// 取消键
				// Cancel mutes; confirm restores the level from slot 17. Both paths then go to
				// state 0.
				GameCanvas.volume = 0;
				volumeLevel = 0;
				requestState(0);
				break;
			case -5:
			case -6:
			case 53:// 游戏中央ok
				byte savedVolume;
				if ((savedVolume = GameCanvas.读存档(17)) != 0) {
					volumeLevel = savedVolume;
					// With level 2 the volume becomes 80*2/3 = 53. An empty slot 17 falls back to
					// level 1.
					GameCanvas.volume = 80 * volumeLevel / 3;
				} else {
					volumeLevel = 1;
					GameCanvas.volume = 80 * volumeLevel / 3;
				}
				requestState(0);
				break;
			}
			drawScrollingBackground(g);
			// offset alternates between 0 and 1 every two frames and selects both the image frame
			// and the bob.
			int offset = titleBobPhase / 2;
			ImageUtil.drawRegion(g, uiBundle.getImage(8), 240 / 2 - (offset == 0 ? 78 / 2 : 90 / 2), 113, offset == 0 ? 0 : 24 / 2, 0,
					offset == 0 ? 24 / 2 : 32 / 2, 82 / 2, 10);
			g.drawImage(uiBundle.getImage(9), 240 / 2, offset + 139, 17);
			g.drawImage(uiBundle.getImage(7), 240 / 2, offset + 146, 33);
			ImageUtil.drawRegion(g, uiBundle.getImage(21), 327 / 2, offset + 127 + (offset == 0 ? 3 : 0), 0, offset == 0 ? 0 : 19,
					108 / 2, (offset == 0 ? 19 : 22), 17);
			ImageUtil.drawTransformed(uiBundle.getImage(21), 77, offset + 127 + (offset == 0 ? 3 : 0), 0, offset == 0 ? 0 : 19, 108 / 2, (offset == 0
					? 19 : 22), 17, 2);
			titleBobPhase = (titleBobPhase + 1) % 4;
			drawBackButton(false);// 绘制后台键
			drawBackButton(true);// 绘制后台键
			break;
		}
		case 8:// 音量设置
			drawScrollingBackground(g);
			drawFrame(g);
			uiBundle.getImage(71).getHeight();
			ImageUtil.drawRegion(g, uiBundle.getImage(0), 240 / 2, 6, 0, 42, 206 / 2, 42 / 2, 17);
			g.drawImage(uiBundle.getImage(52), 20 / 2, 160, 6);
			// Three bar slots are drawn; the one for the current level uses image 50 and dips 1 px
			// on animation frame 1.
			for (int i = 0; i < 3; i++) {
				ImageUtil.drawRegion(g, uiBundle.getImage(i == volumeLevel - 1 ? 50 : 49), 100 + i * 42, 160 + (i == volumeLevel - 1 ? (volumeAnimFrame
						== 1 ? 1 : 0) : 0), i == 0 ? 0 : i == 1 ? 18 : 40, 0, i == 0 ? 18 : i == 1 ? 22 : 25, i == 0 ? 17 : i == 1 ? 22 : 24, 6);
			}
			// The level icons are filled up to volumeLevel. The top one jumps by 1, -4, -10 and
			// then -4 px as volumeAnimFrame advances.
			for (int i = 0; i < volumeLevel; i++) {
				ImageUtil.drawRegion(g, uiBundle.getImage(51), 100 + i * 42 + (i == 0 ? 3 : 5), 160 + (i == volumeLevel - 1 ? (volumeAnimFrame == 1
						? 1 : (volumeAnimFrame == 2 ? -4 : (volumeAnimFrame == 3 ? -10 : (volumeAnimFrame >= 4 ? -4 : -4)))) : 0), i == 0 ? 0
						: i == 1 ? 12 : 27, 0, i == 0 ? 12 : (i == 1 ? 15 : 20), i == 0 ? 16 : (i == 1 ? 23 : 30), 36);
			}
			// The animation runs frames 1..6 and resets after 7 increments; input is blocked until
			// then.
			if (volumeChanged) {
				volumeAnimFrame++;
				if (volumeAnimFrame > 6) {
					volumeAnimFrame = 0;
					volumeChanged = false;
				}
			}
			if (!volumeChanged) {
				switch (GameCanvas.key) {
				case -7:// 取消键
					GameCanvas.startSound(null);
					cancelled = true;
					requestState(openedFromGame == 0 ? 2 : 6);
					if (openedFromGame == 1) {
						world.changeState(1);
					}
					// Cancel is the only path that stores the chosen level; it writes slot 17 and
					// commits the record.
					GameCanvas.写存档((byte) volumeLevel, 17);
					GameCanvas.saveRecord();
					break;
				case 52:// l
				case -3:
					if (volumeLevel > 0) {
						volumeChanged = true;
						volumeLevel--;
					}
					// Level << 4 maps levels 0..2 to 0, 16 and 32; level 3 is set to 80 below.
					GameCanvas.volume = volumeLevel << 4;
					if (GameCanvas.volume < 0) {
						GameCanvas.volume = 0;
					}
					GameCanvas.startSound(null);
					break;
				case 54:// r
				case -4:
					if (volumeLevel < 3) {
						volumeLevel++;
						volumeChanged = true;
					}
					if (volumeLevel == 3) {
						GameCanvas.volume = 80;
					} else {
						GameCanvas.volume = volumeLevel << 4;
					}
					if (GameCanvas.volume > 80) {
						GameCanvas.volume = 80;
					}
					GameCanvas.startSound(null);
					break;
				}
			}
			drawNextButton(false);// 绘制下一关
			break;
		case 5: {// 加载画面
			// frame stays 0 once the bar is showing, so from then on progress advances on every
			// paint.
			if (frame < 0) {
				drawScrollingBackground(g);
				frame++;
			} else {
				drawScrollingBackground(g);
				g.drawImage(uiBundle.getImage(38), 240 / 2, 320 / 2, 17);
				// Maps 0..100 onto 0..152 px and clamps to at least 1 px; for example, 59 gives
				// 59*152/100 = 89.
				int barWidth = loadProgress * 76 * 2 / 100;
				if (barWidth <= 0) {
					barWidth = 1;
				}
				if (barWidth > 76 * 2) {
					barWidth = 76 * 2;
				}
				int offset = loadBobPhase / 2;
				ImageUtil.drawRegion(g, uiBundle.getImage(21), (44 + barWidth), 267 / 2 + (offset == 0 ? 3 : 0), 0, offset == 0 ? 0 : 19, 108 / 2,
						(offset == 0 ? 19 : 22), 17);
				ImageUtil.drawRegion(g, uiBundle.getImage(39), 44, 163, 0, 0, barWidth, 10 / 2, 20);
				g.drawImage(uiBundle.getImage(40), 240 / 2, 210, 17);
				loadBobPhase = (loadBobPhase + 1) % 4;
			}
			if (frame % 2 == 0) {
				try {
					// Trace: 39 starts stage 0 and becomes 49. Bucket 4 then waits here until
					// loaderIdle. 69 starts stage 1, and 79 waits again. The values then climb to
					// 159, which requests state 4.
					switch (loadProgress / loadStep) {
					case 3:
						startLoading(0);
						break;
					case 4:
					case 7:// 加载线程未空闲时本帧不推进进度
						if (!loaderIdle) {
							// Leaving the switch skips both the completion check and the
							// increment, so progress holds at this bucket.
							break states;
						}
						break;
					case 6:
						startLoading(1);
						break;
					}
				} catch (Exception e) {
					DebugLog.logTagged("loading err:", e.getMessage());
				}
			}
			if (loadProgress >= 100 + loadStep * 5) {// 加载完成
				requestState(4);
			}
			if (frame % 2 == 0) {
				loadProgress += loadStep;
			}
			break;
		}
		case 6:
			// Drawing comes before updateFrame, so each frame shows the state reached by the
			// previous update.
			world.drawGame(g);
			world.updateFrame();
			break;
		case 9: {// 子菜单
			// From the title, the submenu sits on the intro scene and waits for it; from the game,
			// it draws the game screen dimmed.
			if (openedFromGame == 0) {
				if (!playIntroAnim(GameCanvas.graphics)) {
					break;
				}
			} else {
				world.drawScreen(g);
				world.drawFadeOverlay(g, 0xb1);
			}
			boolean run = false;
			// Input starts once the bars have shrunk to 60 or below, and also stays active while
			// leaving. Until then, the bars only shrink by 22 per frame.
			if (confirmed || cancelled || !(panelSlide > 60)) {
				run = true;
			} else {
				panelSlide -= 22;
			}
			if (run) {
				// 处理按键
				switch (GameCanvas.key) {
				case -7:// 取消键
					GameCanvas.startSound(null);
					cancelled = true;
					break;
				case -6:
				case -5:// 游戏中央ok
				case 53:
					GameCanvas.startSound(null);
					confirmed = true;
					break;
				case 56:
				case -2://
					GameCanvas.startSound(null);
					cursor = GameCanvas.addIndex(cursor, 5, true);
					break;
				case -1://
				case 50:
					GameCanvas.startSound(null);
					cursor = GameCanvas.subIndex(cursor, 5, true);
					break;
				}
				if (confirmed || cancelled) {
					// The chosen page is only requested once the bars meet at 160 and hide the
					// screen.
					panelSlide += 22;
					if (panelSlide >= 160) {
						panelSlide = 160;
						if (confirmed) {
							// Cursor 0..4 map to help states 10, 11, 15, 12 and 13.
							switch (cursor) {
							case 0:
								requestState(10);
								break;
							case 1:
								requestState(11);
								break;
							case 2:
								requestState(15);
								break;
							case 3:
								requestState(12);
								break;
							case 4:
								requestState(13);
								break;
							}
						} else {
							requestState(openedFromGame == 0 ? 2 : 6);
							if (openedFromGame == 1) {
								world.changeState(1);
							}
						}
					}
				}
				// 绘制菜单文字
				for (int i = 0; i < 5; i++) {
					// The hovered row wobbles by one pixel in a cycle driven by cursorBlink.
					int hover = cursor == i ? 1 : 0;
					GameCanvas.drawClipped(uiBundle.getImage(31), 73 + (hover != 0 ? (cursorBlink == 0 ? -1 : (cursorBlink == 2 ? 1 : 0)) : 0), 85 + i * 30
							+ (hover != 0 ? (cursorBlink == 1 ? -1 : (cursorBlink == 3 ? 1 : 0)) : 0), 0, 20 * i, 190 / 2, 40 / 2);
				}
				if ((overlayY += 11) >= 55) {
					overlayY = 55;
				}
				frame++;
			}
			// cursorBlink advances only on even frames, so each wobble position lasts two frames.
			if (frame % 2 == 0) {
				cursorBlink++;
				cursorBlink %= 4;
			}
			int margin = panelSlide;// 画面滑入滑出。
			g.setColor(0);
			g.fillRect(0, 0, 240, margin);
			g.fillRect(0, 320 - margin, 240, margin);
			if (run) {
				drawNextButton(false);// 绘制下一关
				drawNextButton(true);// 绘制下一关
			}
			break;
		}
		case 14:// 画面-新游戏弹窗确认
			if (playIntroAnim(GameCanvas.graphics)) {
				switch (GameCanvas.key) {
				case -7:
					requestState(2);
					break;
				case -6:
				case -5:
				case 53:
					// Clears the stored progress slots and every per-item bit array, commits the
					// record, and then starts a new game exactly as the menu does when there is no
					// save.
					GameCanvas.写存档((byte) 0, 1);
					GameCanvas.写存档((byte) 0, 33);
					GameCanvas.写存档((byte) 0, 65);
					GameCanvas.写存档((byte) 0, 49);
					GameCanvas.写存档((byte) 0, 81);
					for (int i = 0; i < world.scores.length; i++) {
						world.scores[i] = 0;
						GameCanvas.writeSaveBits(0, 1700, i);
					}
					for (int i = 0; i < world.unlocked.length; i++) {
						world.unlocked[i] = false;
						GameCanvas.writeSaveBits(0, 100, i);
					}
					for (int i = 0; i < world.timeMachineParts.length; i++) {
						world.timeMachineParts[i] = false;
						GameCanvas.writeSaveBits(0, 1380, i);
					}
					for (int i = 0; i < world.itemsSeen.length; i++) {
						world.itemsSeen[i] = false;
						GameCanvas.writeSaveBits(0, 356, i);
					}
					// Starts at 1, matching the loader, so stageOpen[0] is left as it is.
					for (int i = 1; i < world.stageOpen.length; i++) {
						world.stageOpen[i] = false;
						GameCanvas.writeSaveBits(0, 1953, i);
					}
					GameCanvas.saveRecord();
					world.bonusMode = false;
					world.coinCount = 0;
					world.livesLeft = 2;
					game.GameCanvas.maxHearts = 2;
					world.enteredLevel = 0;
					requestState(6);
					world.loadFinished = true;
					game.GameCanvas.stageLoadProgress = 0;
					world.changeState(10);
					world.changeState(21);
					break;
				}
				drawOutlinedText(g, "已有存档将被清除", 240 / 2, 124, 17, 15988227, 16160);
				drawOutlinedText(g, "是否开始新游戏？", 240 / 2, 303 / 2, 17, 15988227, 16160);
				drawNextButton(false);// 绘制下一关
				drawNextButton(true);// 绘制下一关
			}
			break;
		}
		Graphics g2 = g;
		if (!scrolling) {
			// Closing runs in order: the height shrinks first, then the panel slides out at 30 px
			// per frame. Only when both are done does a pending end request become finished.
			if (blindSize > 0) {
				blindSize -= blindMax / 5;
				blindOffset -= blindMax / 10;
			} else if (blindRight > 0) {
				blindRight -= 240 / 8;
			} else {
				if (endRequested) {
					finished = true;
				}
				return;
			}
		}
		// The panel is 198 px wide, so at the clamped blindRight of 219 its left edge sits at x =
		// 21.
		int blindX = blindRight - 396 / 2;
		int blindYPos = 111 - blindOffset;
		int blindW = blindSize;
		// The border image only appears on frames where blindSize entered this frame already
		// clamped to blindMax.
		boolean full = blindSize == blindMax;
		int stripH = blindW;
		int baseY = blindYPos;
		int baseX = blindX;
		Graphics gfx = g2;
		Image cornerImg = uiBundle.getImage(14);
		gfx.setColor(15120493);
		gfx.fillRect(baseX + 15, baseY + 33 + 32 / 2, 336 / 2, stripH);
		gfx.setClip(0 + baseX, baseY + 33 + 32 / 2, 396 / 2, stripH);
		Image sideTile = uiBundle.getImage(13);
		// Side tiles repeat every 38 px, using ceil(stripH/38) tiles clipped to the strip; the
		// clip is restored to the full screen straight after.
		for (int i = 0; i < stripH / 38 + (stripH % 38 != 0 ? 1 : 0); i++) {
			gfx.drawImage(sideTile, baseX + 8 / 2, 0 + baseY + 33 + 32 / 2 + i * 38, Graphics.TOP | Graphics.LEFT);
			GameCanvas.drawMirrored(sideTile, baseX + 396 / 2 - 10 / 2, 0 + baseY + 33 + 32 / 2 + i * 38, 24);
		}
		gfx.setClip(0, 0, 240, 320);

		gfx.drawImage(cornerImg, 0 + baseX, 0 + baseY + 33, 20);
		GameCanvas.drawFlipped(cornerImg, 0 + baseX, 0 + baseY + 33 + 32 / 2 + stripH, 20);
		gfx.drawImage(uiBundle.getImage(11), 0 + baseX + 4 / 2, 0 + baseY, 20);
		GameCanvas.drawMirrored(uiBundle.getImage(11), 0 + baseX + 396 / 2 - 4 / 2, 0 + baseY, 24);
		gfx.drawImage(uiBundle.getImage(12), 0 + baseX + 4 / 2 + 140 / 2, 0 + baseY - 1, 20);
		if (full) {
			gfx.drawImage(uiBundle.getImage(15), 0 + baseX + 14 / 2, 0 + baseY + 23, 20);
		}
		// After 8 slides (240 px) blindRight clamps to 219. The height then grows by blindMax/5
		// per frame, and the text appears only once the growth overshoots and is clamped to
		// blindMax.
		if (scrolling && ((blindRight += 240 / 8) > 219)) {
			blindRight = 219;
			blindSize += blindMax / 5;
			if ((blindOffset += blindMax / 10) > blindMax / 2) {
				blindOffset = blindMax / 2;
			}
			if (blindSize > blindMax) {
				blindSize = blindMax;
				// A single line is centred at x 120; multiple lines are left-aligned at x 46.
				drawWrappedText(g, storyText, textWidths[0] == 1 ? 240 / 2 : 92 / 2, 111 - blindOffset + 33 + 32 / 2 + 15, textWidths[0] == 1 ? 17 : 20,
						false, 0, 0, textWidths);
				// Non-skippable text closes after 20 frames at full size. Skippable text shows the
				// blink icon and waits for skipScroll.
				if (!skippable) {
					textTimer++;
					if (textTimer >= 20) {
						scrolling = false;
						endRequested = true;
						return;
					}
				} else {
					world.drawBlinkIcon(g, 185, 111 - blindOffset + blindMax + 33 + 32 / 2 + 15 - 11 - 15, true);
				}
			}
		}
	}

	/**
	 * Paints the layered cover scene and reports whether the intro has finished. In state 0 it
	 * plays the timeline. In any other state it deepens the fade by 15 per call until 127; coming
	 * from the intro, fadeAlpha starts at 255, so the first call clamps it and returns true at
	 * once.
	 */
	private boolean playIntroAnim(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		Image bgA = Resources.coverImage13, bgB = Resources.coverImage14;
		int maxA = bgA.getWidth(), heightA = bgA.getHeight();
		int widthB = bgB.getWidth(), heightB = bgB.getHeight();
		// step/2%4 picks the bob, so the scene moves every second step.
		int bobOffset = bobOffsets[step / 2 % 4];
		g.drawImage(Resources.coverImage3, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Resources.coverImage9, 120, bobOffset - 2, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(Resources.coverImage7, 120, bobOffset + 18, Graphics.TOP | Graphics.HCENTER);
		int cloudStep = step - 11;
		if (cloudStep > 4) {
			cloudStep = 4;
		}
		if (cloudStep >= 0) {
			g.drawImage(Resources.coverImage15, cloudLayerPos[0][cloudStep], cloudLayerPos[1][cloudStep] + bobOffset, Graphics.TOP | Graphics.LEFT);
		}
		int birdStep = step - 15, birdIndex;
		if ((birdIndex = birdStep) > 3) {
			birdIndex = 3;
		}
		if (birdIndex >= 0) {
			g.drawImage(Resources.coverImage18, birdLayerPos[0][birdIndex], birdLayerPos[1][birdIndex] + bobOffset, 24);
		}
		g.drawImage(Resources.coverImage8, 120, bobOffset + 100, Graphics.TOP | Graphics.HCENTER);
		int treeStep = step - 3, treeIndex;
		if ((treeIndex = treeStep) > 4) {
			treeIndex = 4;
		}
		if (treeIndex >= 0) {
			g.drawImage(Resources.coverImage6, treeLayerPos[0][treeIndex], treeLayerPos[1][treeIndex] + bobOffset, 24);
		}
		int hillStep = step - 7, hillIndex;
		if ((hillIndex = hillStep) > 3) {
			hillIndex = 3;
		}
		if (hillIndex >= 0) {
			g.drawImage(Resources.coverImage11, hillLayerPos[0][hillIndex], hillLayerPos[1][hillIndex] + bobOffset, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(Resources.coverImage5, 113, bobOffset + 89, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(Resources.coverImage1, 120, bobOffset + 164, Graphics.TOP | Graphics.HCENTER);
		if (currentState == 0) {
			// 第一阶段
			if (++waitTicks >= 5) {
				waitTicks = 5;
				step++;
				g.drawImage(bgA, bgOffsetA - maxA / 2, 320 - (heightA + heightB) - 13, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(bgB, -bgOffsetB + 240 + widthB / 2, 320 - heightB - 13, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(Resources.coverImage17, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
				// Background A slides in from the left and background B from the right until each
				// reaches its target. Phase 1 begins when B arrives.
				int targetA = 240 / 2 + maxA / 2, targetB = 240 / 2 + widthB / 2 + 1;
				if (step >= 20) {
					if (phase == 0) {
						if ((bgOffsetA += 18) >= targetA) {
							bgOffsetA = targetA;
						}
						if ((bgOffsetB += 15) >= targetB) {
							bgOffsetB = targetB;
							phase = 1;
						}
					} else {
						// Sets A and B 10 and 8 px past their targets at phases 3 and 7, returns
						// them at 5 and 9, and ends the intro at phase 15.
						switch (++phase) {
						case 3:
						case 7:
							bgOffsetA = targetA + 10;
							bgOffsetB = targetB + 8;
							break;
						case 5:
						case 9:
							bgOffsetA = targetA;
							bgOffsetB = targetB;
							break;
						default:
							if (phase >= 15) {
								return true;
							}
							break;
						}
					}
				}
			}
			// 开场遮罩
			Graphics gfx = g;
			// Each value below 4 draws that arcSheet frame centred and blacks out the screen above
			// and below it. Value 4 draws the full divider at the top and a flipped copy at the
			// bottom. From 5 on, no mask is drawn.
			if (waitTicks <= 4) {
				if (waitTicks < 4) {
					Image dividerFrame = Resources.arcSheet.getImage(0 + waitTicks);
					gfx.drawImage(dividerFrame, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
					// 画黑边遮罩
					gfx.setColor(0);
					gfx.fillRect(0, 0, 240, 320 / 2 - dividerFrame.getHeight() / 2);
					gfx.fillRect(0, 320 / 2 + dividerFrame.getHeight() / 2, 240, 320 / 2 - dividerFrame.getHeight() / 2);
				} else {
					Image fullDivider = Resources.arcSheet.getImage(4);
					gfx.drawImage(fullDivider, 240 / 2, 0, Graphics.TOP | Graphics.HCENTER);
					GameCanvas.drawFlipped(fullDivider, 240 / 2, 320, 33);
				}
			}
		} else {
			// 第二阶段
			step++;
			g.drawImage(bgA, bgOffsetA - maxA / 2, 320 - (heightA + heightB) - 13, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(bgB, -bgOffsetB + 240 + widthB / 2, 320 - heightB - 13, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(Resources.coverImage17, 240 / 2, 320, Graphics.BOTTOM | Graphics.HCENTER);
			world.drawFadeOverlay(g, world.fadeAlpha += 15);
			if (world.fadeAlpha >= 127) {
				world.fadeAlpha = 127;
				return true;
			}
		}
		return false;
	}

	/**
	 * Tiles enough copies to cover 240x320 plus one extra row and column for the scroll shift. For
	 * example, a 32x32 tile gives 11 rows and 9 columns. The offsets move 2 px per call and wrap
	 * at the tile size.
	 */
	public final void drawScrollingBackground(Graphics g) {// 绘制滚动背景
		Image bg = uiBundle.getImage(16);
		int bgW = bg.getWidth();
		int bgH = bg.getHeight();
		for (int y = 0; y < 320 / bgH + (320 % bgH != 0 ? 1 : 0) + 1; y++) {
			for (int x = 0; x < 240 / bgW + (240 % bgW != 0 ? 1 : 0) + 1; x++) {
				g.drawImage(bg, bgScrollX + x * bgW, bgScrollY + y * bgH, 20);
			}
		}
		bgScrollX -= 2;
		if (bgScrollX <= -bgW) {
			bgScrollX = 0;
		}
		bgScrollY -= 2;
		if (bgScrollY <= -bgH) {
			bgScrollY = 0;
		}
	}

	/**
	 * Layers an outline, a fill and an inner highlight, then centres the grip image vertically on
	 * the thumb; the thumb's x position is fixed at 214.
	 */
	private void drawScrollThumb(Graphics g, int x, int y, int h) {
		g.setColor(10005794);
		g.drawRect(214, y, 4, h - 1);
		g.setColor(16775577);
		g.fillRect(215, y + 1, 3, h - 2);
		g.setColor(16773376);
		g.fillRect(216, y + 2, 2, h - 4);
		g.drawImage(uiBundle.getImage(33), 216, y + h / 2, 3);
	}

	// 绘制菜单旁边边框
	private void drawFrame(Graphics g) {
		// Draws the top frame from the top-left and the bottom frame anchored to the screen's
		// bottom edge.
		g.drawImage(uiBundle.getImage(71), 0, 0, 20);
		g.drawImage(uiBundle.getImage(19), 0, 320, 36);
	}

	// 连接条
	private static void drawConnector(int x, int y, int length, boolean vertical) {
		// Returns quietly if the cover image is not loaded, for example after releaseCover.
		if (Resources.coverImage4 == null) {
			System.out.println("Res.imgConpart = null.");
			return;
		}
		Image barImg = Resources.coverImage4;
		// Uses one 13 px segment per started 13 px of length; for example, 50 gives 4. Every
		// segment draws a link, and the last one adds the end cap.
		int size = length / 13 + (length % 13 != 0 ? 1 : 0);
		// 绘制连接条
		for (int i = 0; i < size; i++) {
			if (i != size - 1) {
				GameCanvas.drawClipped(barImg, x, 14 / 2 + y + i * 26 / 2, 0, 0, 18 / 2, 12);
			}
			if (i == size - 1) {
				GameCanvas.drawClipped(barImg, x - 1, y + i * 26 / 2 + 12 / 2, 14, 0, 22 / 2, 16 / 2);
			}
			GameCanvas.drawClipped(barImg, x + 1, y + i * 26 / 2, 9, 0, 10 / 2, 12);
		}
	}

	// 画齿轮
	public final void drawSpinner(Graphics g, int x, int y, int anchor, boolean rotateDir) {
		// Draws the spinner centre, then six icons orbiting (x, y+13) at radius 13+i. rotateDir
		// false mirrors the layout as 180 - offset - spinAngle, so the two spinners turn in
		// opposite directions. Each call advances the shared frame and angle, which means two
		// spinners per frame step them twice.
		if (game.GameCanvas.isCheck9Invalid()) {
			return;
		}
		ImageUtil.drawRegion(g, uiBundle.getImage(6), x, y, 27 * (spinnerFrame / 2), 0, 27, 27, 17);
		spinnerFrame = (spinnerFrame + 1) % 4;
		int spinnerWidth = 26;
		int iconCount = spinnerLevels.length;
		rotatePoint(x, y + spinnerWidth / 2, spinnerWidth / 2, spinAngle);// 齿轮围绕的点坐标
		rotatePoint(x, y + spinnerWidth / 2, spinnerWidth / 2, spinAngle);// 齿轮图标绘制旋转坐标
		for (int i = 0; i < iconCount; i++) {
			int iconX = rotatePoint(x, y + spinnerWidth / 2, i + spinnerWidth / 2, (!rotateDir ? -spinAngle + (180 - spinnerPositions[i]) : spinAngle
					+ spinnerPositions[i])
					% 360)[0];
			int iconY2 = rotatePoint(x, y + spinnerWidth / 2, i + spinnerWidth / 2, (!rotateDir ? -spinAngle + (180 - spinnerPositions[i]) : spinAngle
					+ spinnerPositions[i])
					% 360)[1];
			drawIcon(g, iconX, iconY2, 3, spinnerLevels[i]);
		}
		spinAngle = (spinAngle + 30) % 360;
	}

	// 绘制带档位的图标
	public final void drawIcon(Graphics g, int x, int y, int anchor, int level) {
		// Level 0 takes an 11x11 source, level 1 7x7, and any other level 3x3, all from image 10.
		int srcX = level == 0 ? 0 : (level == 1 ? 11 : 18);
		ImageUtil.drawRegion(g, uiBundle.getImage(10), x, y, srcX, level == 0 ? 0 : (level == 1 ? 2 : 4), level == 0 ? 11 : (level == 1 ? 7 : 3),
				level == 0 ? 11 : (level == 1 ? 7 : 3), anchor);
	}

	/**
	 * Rewinds the menu reveal and spinner flight, then queues the main menu, so the next
	 * switchState replays the menu entrance.
	 */
	public final void reset() {
		if (game.GameCanvas.isCheck9Invalid()) {
			return;
		}
		revealTick = panelY = 0;
		visibleButtonCount = 1;
		requestState(2);
		for (int i = 0; i < 6; i++) {
			buttonRevealed[i] = false;
			buttonHitTimer[i] = 0;
			buttonOffset[i] = 0;
			pathStep = pathIndex = 0;
			pathCompleted = false;
		}
	}

	private void drawBackButton(boolean leftSide) {
		// Right side x 215 with source x 23, left side x 3 with source x 0, both at y 295.
		int x, y = 295;
		if (leftSide) {
			x = 3;
		} else {
			x = 215;
		}
		GameCanvas.drawClipped(uiBundle.getImage(75), x, y, leftSide ? 0 : 23, 0, 23, 23);
	}

	// 绘制下一关按钮
	public final void drawNextButton(boolean leftSide) {
		// Right side x 209 with source x 25, left side x 6 with source x 0, both at y 300.
		int x, y = 300;
		if (leftSide) {
			x = 6;
		} else {
			x = 209;
		}
		GameCanvas.drawClipped(uiBundle.getImage(53), x, y, leftSide ? 0 : 25, 0, 25, 13);
	}

	// 绘制暂停界面
	public static void drawPause() {
		// Draws straight onto GameCanvas.graphics rather than onto a passed-in Graphics.
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 240, 320);
		GameCanvas.graphics.setColor(16777215);
		GameCanvas.graphics.drawString("游戏暂停中...", 240 / 2, 302 / 2, 17);
		int i = 0xfffff;
		String text = "继续游戏";
		GameCanvas.graphics.setColor(i);
		GameCanvas.graphics.drawString(text, 12 / 2, 301, 20);
	}

	// 转发按键按下事件
	public final void forwardKeyPressed(int key) {
		// world only exists after loading stage 0, so keys arriving earlier are dropped.
		if (world != null) {
			world.handleKey(key);
		}
	}

	// 转发按键释放事件
	public final void forwardKeyReleased(int key) {
		if (world != null) {
			world.handleKeyRelease(key);
		}
	}

	/**
	 * loaderIdle is cleared before the thread starts, so the loading screen is already holding
	 * when it reaches its wait bucket.
	 */
	private synchronized void startLoading(int stage) {
		loadStage = stage;
		loaderIdle = false;
		loaderThread = new ReleaseTask(this);
		new Thread(loaderThread).start();
	}

	/**
	 * Marks loading idle so the loading screen can advance; loadStage -1 makes a later loadAssets
	 * call do nothing.
	 */
	public static synchronized void stopLoading() {
		loaderIdle = true;
		loadStage = -1;
		loaderThread = null;
	}

	/**
	 * Does the work for the stage chosen by startLoading. Any exception is only logged, so a stage
	 * can end partly done; for example, world may exist while its scores were never read.
	 */
	public final synchronized void loadAssets() {
		switch (loadStage) {
		case 0:
			try {
				System.out.println("loading0 start");
				world = new game.GameCanvas(this);
				// The record must be loaded before the score and unlock bits are copied into
				// world.
				GameCanvas.loadRecord();
				for (int i = 0; i < world.scores.length; i++) {
					world.scores[i] = GameCanvas.readSaveBits(1700, i);
				}
				for (int i = 0; i < world.unlocked.length; i++) {
					world.unlocked[i] = GameCanvas.readSaveBits(100, i) != 0;
				}
				TileMap.loadPublicPics();
				System.out.println("loading0 end");
			} catch (Exception e) {
				System.out.println("loading 0 err!");
			}
			break;
		case 1:
			try {
				// Each bank closes its stream right after construction; loadCover then loads the
				// cover images that the menus and drawConnector use.
				System.out.println("loading1 start");
				(Resources.effectSheet = new PackedImageBank("ef", 23, 15)).closeStream();
				(Resources.bulletSheet = new PackedImageBank("bu", 4, 3)).closeStream();
				(Resources.playerSheet = new PackedImageBank("pl", 4, 3)).closeStream();
				(Resources.enemySheet = new PackedImageBank("en", 9, 4)).closeStream();
				(Resources.elementSheet = new PackedImageBank("el", 49, 20)).closeStream();
				Resources.loadCover();
				title_mus = new SoundPlayer("01_title");
				ending_mus = new SoundPlayer("06_ending");
				endbad_mus = new SoundPlayer("06_ending");
				menu_mus = new SoundPlayer("02_menu");
				map_mus = new SoundPlayer("03_stage");
				System.out.println("loading1 end");
			} catch (Exception e) {
				System.out.println("loading 1 err!");
			}
			break;
		}
	}
}
