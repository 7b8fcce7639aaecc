/*
 * Shows a scrollable chart image with a cursor, an optional status bar, notice text and compass
 * gauges. These are drawn through a `LayerManager` whose layer 0 is the cursor, layer 1 the status
 * bar and layer 2 the map. Key and pointer handlers only change target coordinates and flags. The
 * thread started by `startRendering` reads those flags about every 55 ms and rebuilds layers in
 * `paintFrame` or `drawStatusBar`, clearing the one-shot flags it consumed. `setChartImage` must run
 * before rendering or navigation, because view and cursor limits come from the map's size.
 */
package unnamed;

import at.renrazo.RenraZoMidlet;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game canvas for displaying and navigating sky charts.
 * Runs a rendering loop on a background thread.
 */
public final class SkyCanvas extends GameCanvas implements Runnable {

    // Color palette: index -> {r, g, b}
    // 0=white, 1=black, 2=light blue, 3=green, 4=cyan, 5=yellow, 6=red,
    // 7=dark gray, 8=gold, 9=orange
    public static final int[][] colorTable = {
        { 255, 255, 255 }, // white
        { 0, 0, 0 }, // black
        { 23, 183, 232 }, // light blue
        { 0, 255, 0 }, // green
        { 0, 255, 255 }, // cyan
        { 255, 255, 0 }, // yellow
        { 255, 0, 0 }, // red
        { 80, 80, 80 }, // dark gray compass
        { 219, 201, 0 }, // compass gauge
        { 255, 200, 0 } // orange
    };

    // Scroll speed steps (for different hold durations)
    public static final int[] scrollSteps = { 1, 2, 8, 16, 10 };

    // Easing steps (for smooth scrolling toward target)
    public static final int[] easeSteps = { 1, 2, 4, 8, 10 };

    public RenraZoMidlet midlet;

    public LayerManager layers;
    public Image hourglassImage;
    public Image crossImage;
    public Image mapImage;
    public Sprite mapSprite;
    public Sprite statusSprite;
    public Sprite cursorSprite;

    /**
     * True while the cursor sprite is the animated hourglass. `updateCursor` compares it with the
     * midlet's pending flag to decide when to rebuild the sprite.
     */
    public boolean waitingMode;
    public int viewX = 0; // top-left pixel of displayed map portion
    public int viewY = 0;
    public int targetX = 0; // cursor position on the map
    public int targetY = 0;
    public int scrollToX = 0; // scroll animation target
    public int scrollToY = 0;
    /**
     * The newest press time is at index 0. Zeros mark slots cleared by `resetKeyTimes`, so they
     * never satisfy the speed thresholds in `handleKeyHold`.
     */
    public long[] keyTimes = new long[6]; // last key press timestamps
    public int lastKey = 0;
    /**
     * Indexes both `scrollSteps` and `easeSteps`, so it must stay within 0 to 4.
     */
    public int repeatLevel = 0; // current scroll speed level
    public long lastPointerTime = 0L; // for double-tap detection
    public int lastPointerX = 0;
    public int lastPointerY = 0;

    /**
     * These four flags request drawing from the render loop. A full frame clears `scrolling` once
     * the target is reached, and clears `showNotice` and `showCompass` after drawing them.
     */
    public boolean scrolling = false;
    public boolean showNotice = false;
    public boolean showStatusBar = false;
    public boolean showCompass = false;
    public boolean running = false;
    public volatile boolean drawing = false; // the loop draws frames while this is set
    public boolean onlineChart = false;
    public boolean offlineChart = false;

    public SkyCanvas(RenraZoMidlet midlet) throws IOException {
	super(false);
	this.midlet = midlet;
	this.layers = new LayerManager();
	// Both icons are loaded from application resources; a missing resource makes the constructor
	// throw `IOException`.
	this.crossImage = Image.createImage("/icons/cross.png");
	this.hourglassImage = Image.createImage("/icons/hourglass.png");
    }

    public final void applyFullScreen(boolean fullScreen) {
	super.setFullScreenMode(fullScreen);
    }

    public final void setChartImage(byte[] imageData) {
	// The whole byte array is decoded into an immutable image whose size bounds the view, the
	// cursor and key movement.
	this.mapImage = Image.createImage(imageData, 0, imageData.length);
    }

    /** Starts the rendering loop in a background thread. */
    public final void startRendering() {
	this.running = true;
	this.drawing = false;
	// `running` and `drawing` are set before the thread starts, otherwise `run` would exit at once
	// or draw nothing.
	Thread renderThread = new Thread(this);
	renderThread.start();
    }

    /** Stops the rendering loop. */
    private void stopLoop() {
	this.running = false;
    }

    /** Suspends drawing in the render loop. */
    public final void suspend() {
	// Drawing in `run` only happens while `drawing` is true, so clearing it suspends frames while
	// the thread keeps looping.
	if (this.drawing) {
	    this.drawing = false;
	}
    }

    /** Resumes drawing in the render loop. */
    public final void resume() {
	// Setting `drawing` to true is what lets `run` draw frames.
	if (!this.drawing) {
	    this.drawing = true;
	}
    }

    public final void run() {
	int frameToggle = 0; // alternates between cursor-only and full repaint

	while (this.running) {
	    try {
		if (this.drawing) {
		    // taken each frame: a change to full screen mode may give the canvas a new buffer
		    Graphics g = super.getGraphics();
		    long frameStart = System.currentTimeMillis();
		    // Full frames and cursor-only frames alternate, so the map is rebuilt at most every
		    // other 55 ms tick.
		    frameToggle = frameToggle != 0 ? 0 : 1;

		    if (this.showNotice || this.scrolling || this.showStatusBar || this.showCompass) {
			if (frameToggle == 0) {
			    // The cursor-only pass runs only while a chart task is pending, which animates the
			    // hourglass without rebuilding the map.
			    if (this.midlet.chartTaskPending) {
				this.repaintOnly(g);
			    }
			} else {
			    this.paintFrame(g);
			}
		    }

		    this.midlet.gcIfLowMemory();

		    // Target 55ms per frame
		    long elapsed = System.currentTimeMillis();
		    // Example: a frame that took 20 ms sleeps for 35 ms, while one that took over 55 ms
		    // does not sleep.
		    int elapsedInt = (int) (elapsed - frameStart);
		    if (elapsedInt < 55) {
			Thread.sleep(55 - elapsedInt);
		    }
		}
	    } catch (InterruptedException e) {
		// An interrupt ends the loop quietly. Any other error ends it, stops drawing and is
		// reported to the midlet.
		this.stopLoop();
	    } catch (Throwable e) {
		this.stopLoop();
		this.suspend();
		this.midlet.reportError("canvas-loop", e);
	    }
	}
    }

    /**
     * Renders the current frame: map, compass, cursor, status bar, notice.
     */
    private void paintFrame(Graphics g) {
	if (this.showNotice || this.scrolling || this.showCompass) {
	    // Full repaint — remove stale layers
	    if (this.layers.getSize() > 2) {
		this.layers.remove(this.layers.getLayerAt(2));
	    }
	    this.midlet.gcIfLowMemory();

	    // Animate scrolling (ease toward target, stop when reached)
	    if (this.scrolling) {
		// Each axis moves by `easeSteps[repeatLevel]` per frame. `scrolling` stays true, forcing
		// full frames, until both axes reach `scrollToX` and `scrollToY`.
		this.targetX = this.easeToward(this.scrollToX, this.targetX);
		this.targetY = this.easeToward(this.scrollToY, this.targetY);
		if (this.scrollToX == this.targetX && this.scrollToY == this.targetY) {
		    this.scrolling = false;
		}
	    }

	    // Clamp view position to image bounds
	    this.viewX = Math.min(
		    this.mapImage.getWidth() - this.getWidth(),
		    Math.max(0, this.targetX - this.getWidth() / 2));
	    // Like `viewX` above, the target is centred on screen and then clamped into the image.
	    // Example with a 400-pixel map and a 176-pixel screen: `targetX` 50 gives max(0, -38) = 0,
	    // and `targetX` 380 gives 292, clamped to 224.
	    this.viewY = Math.min(
		    this.mapImage.getHeight() - this.getHeight(),
		    Math.max(0, this.targetY - this.getHeight() / 2));

	    // Draw map onto off-screen image
	    int drawX = this.viewX * -1;
	    // Drawing the map at the negated view offset moves the wanted part of the map to the
	    // top-left corner of the buffer.
	    int drawY = this.viewY * -1;

	    // Double buffering via off-screen Image
	    Image offscreen = Image.createImage(this.getWidth(), this.getHeight());
	    // The map and compass are drawn into a new screen-sized image that becomes the map sprite,
	    // so the map layer always covers exactly the screen.
	    Graphics offG = offscreen.getGraphics();

	    offG.drawImage(this.mapImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);

	    // Draw compass
	    if (this.showCompass) {
		this.drawCompass(offG);
	    }

	    // Draw cursor
	    this.updateCursor();

	    // Status bar (layer 1)
	    if (this.layers.getSize() < 2) {
		// `updateCursor` has just ensured that layer 0 exists, so a 1x1 placeholder can go in at
		// index 1. `LayerManager.insert` needs an index no larger than its current size, and the
		// map inserted at index 2 needs this layer to be present.
		this.statusSprite = new Sprite(Image.createImage(1, 1));
		this.layers.insert(this.statusSprite, 1);
	    }
	    // On full frames, the status layer's visibility simply follows `showStatusBar`.
	    this.layers.getLayerAt(1).setVisible(this.showStatusBar);

	    // Map (layer 2)
	    this.mapSprite = new Sprite(offscreen);
	    this.layers.insert(this.mapSprite, 2);

	    // Notice overlay
	    if (this.showNotice) {
		this.drawNotice(offG);
		// Drawing the notice also hides the status bar, and both flags last for one frame only.
		this.showNotice = false;
		this.showStatusBar = false;
		this.layers.getLayerAt(1).setVisible(false);
	    }

	    // Reset compass flag after drawing
	    if (this.showCompass) {
		this.showCompass = false;
	    }
	} else if (this.showStatusBar) {
	    // Repaint status bar only
	    this.drawStatusBar();
	}

	// Paint all layers to screen
	this.layers.paint(g, 0, 0);
	// `flushGraphics` copies the `GameCanvas` off-screen buffer to the display; without it nothing
	// painted becomes visible.
	super.flushGraphics();
    }

    /**
     * Returns next intermediate position when scrolling.
     * Eases toward the target by easeSteps[repeatLevel] pixels per frame.
     */
    private int easeToward(int target, int current) {
	// Example: with step 8, current 100 and target 90 give max(90, 92) = 92, then 90 on the next
	// frame. The `max`/`min` prevents overshooting the target.
	if (target < current) {
	    return Math.max(target, current - easeSteps[this.repeatLevel]);
	} else if (target > current) {
	    return Math.min(target, current + easeSteps[this.repeatLevel]);
	} else {
	    return current;
	}
    }

    /** Repaints the current layers after updating the cursor. */
    private void repaintOnly(Graphics g) {
	// Refreshes the cursor, which advances the hourglass, and repaints the existing layers without
	// rebuilding the map.
	this.updateCursor();
	this.layers.paint(g, 0, 0);
	super.flushGraphics();
    }

    /** Draws the status bar overlay with service name, progress line and countdown. */
    private void drawStatusBar() {
	if (this.layers.getSize() > 1) {
	    // The old status sprite is removed so that the new one can take the same index.
	    this.layers.remove(this.layers.getLayerAt(1));
	}
	this.midlet.gcIfLowMemory();

	short state = this.midlet.notifier.state;
	int progressValue = this.midlet.notifier.progressGauge.getValue();
	int progressMax = this.midlet.notifier.progressGauge.getMaxValue();
	// The gauge grows 3 pixels per progress unit, so a value of 36 gives a 108-pixel line inside
	// the 110-pixel image.
	int gaugeWidth = progressValue * 3;

	Image statusImg = Image.createImage(110, 15);
	Graphics g = statusImg.getGraphics();
	setPaletteColor(g, 1); // black background
	g.fillRect(0, 0, this.getWidth(), 15);

	setPaletteColor(g, 2); // light blue text
	g.setFont(statusFont());
	// With the bottom left anchor, y 13 is the bottom edge of the text.
	g.drawString(
		RenraZoMidlet.serviceName(this.midlet.serviceId),
		1, 13, Graphics.BOTTOM | Graphics.LEFT);

	// State 0: light blue until the gauge is full, then the task's remaining seconds are drawn in
	// cyan at x 94. State 1: cyan while a chart is still loading, then green, and a notice plus
	// the compass are requested. State 2 is red and 99 is cyan. Other states keep light blue. The
	// gauge line uses whichever colour was set last.
	switch (state) {
	case 0:
	    if (progressValue < progressMax) {
		setPaletteColor(g, 2); // light blue gauge
	    } else {
		int remaining = this.midlet.notifier.task
			.getRemainingSeconds();
		if (remaining >= 1) {
		    setPaletteColor(g, 4); // cyan countdown
		    g.drawString(Integer.toString(remaining), 94, 13, Graphics.BOTTOM | Graphics.LEFT);
		}
	    }
	    break;
	case 1:
	    if (this.midlet.chartTaskPending) {
		setPaletteColor(g, 4); // cyan while loading
	    } else {
		setPaletteColor(g, 3); // green
		// The notice and compass are drawn by the next full frame in `paintFrame`, not here.
		this.showNotice = true;
		this.updateCompassVisible();
	    }
	    break;
	case 2:
	    setPaletteColor(g, 6); // red
	    break;
	case 99:
	    setPaletteColor(g, 4); // cyan
	    break;
	default:
	    break;
	}

	// Draw gauge line
	g.drawRect(0, 12, gaugeWidth, 1);

	// The cursor is updated before the insert so that layer 0 exists when index 1 is used.
	this.updateCursor();

	this.statusSprite = new Sprite(statusImg);
	this.layers.insert(this.statusSprite, 1);
	this.layers.getLayerAt(1).setVisible(true);
    }

    // Small proportional font used for overlay text.
    private static Font statusFont() {
	return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * `index` must be 0 to 9, the rows of `colorTable`.
     */
    private static void setPaletteColor(Graphics g, int index) {
	g.setColor(colorTable[index][0], colorTable[index][1], colorTable[index][2]);
    }

    /** Draws the notice text overlay. */
    private void drawNotice(Graphics g) {
	// The text's bottom edge sits at y 13 in offline mode and at y 30 otherwise.
	int textY = this.midlet.offlineMode ? 13 : 30;
	setPaletteColor(g, 5); // yellow
	g.setFont(statusFont());
	g.drawString(
		RenraZoMidlet.modeName(this.midlet.offlineMode),
		1, textY, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** Draws the compass gauges at the bottom and at a side edge of the screen. */
    private void drawCompass(Graphics g) {
	// Bottom semicircle
	setPaletteColor(g, 7); // dark gray
	// The 31-pixel circle is centred on the bottom edge, so only its upper half is visible. The
	// side circles are centred on the left or right edge in the same way.
	g.fillArc(this.getWidth() / 2 - 16, this.getHeight() - 16, 31, 31, 0, 180);

	// Round to 10-degree steps
	int roundedAltitude = (this.midlet.objectAltitude + 5) / 10 * 10;

	// Side arcs (vertical)
	if (this.midlet.objectAzimuth >= 0) {
	    // Non-negative value — gauge on the left edge
	    int roundedAzimuth = (this.midlet.objectAzimuth + 5) / 10 * 10;
	    // Rounds to the nearest 10 before drawing: `objectAzimuth` 34 gives 39 / 10 * 10 = 30, swept
	    // clockwise from 90 degrees on the left-edge circle.
	    g.fillArc(-15, this.getHeight() / 2 - 16, 31, 31, 90, -180);
	    setPaletteColor(g, 8);
	    if (roundedAzimuth == 0) {
		// A rounded value of zero gets a 1-pixel mark at the edge instead of an empty arc.
		g.fillRect(0, this.getHeight() / 2 - 16, 1, 15);
	    } else {
		g.fillArc(-15, this.getHeight() / 2 - 16, 31, 31, 90, -roundedAzimuth);
	    }
	    if (roundedAltitude > 0) {
		// The rounded altitude sweeps counter-clockwise from the right end of the bottom semicircle.
		// For example, `objectAltitude` 47 rounds to 50 and fills 50 degrees.
		g.fillArc(this.getWidth() / 2 - 16, this.getHeight() - 16, 31, 31, 0, roundedAltitude);
	    }
	} else {
	    // Negative value — gauge on the right edge
	    int roundedAzimuth = (this.midlet.objectAzimuth - 5) / 10 * 10;
	    // For negative values, 5 is subtracted because integer division truncates toward zero: -23
	    // gives -28 / 10 * 10 = -20, and the sweep -(-20) = 20 runs counter-clockwise from 90
	    // degrees on the right-edge circle.
	    g.fillArc(this.getWidth() - 16, this.getHeight() / 2 - 16, 31, 31, 90, 180);
	    setPaletteColor(g, 8);
	    if (roundedAzimuth == 0) {
		g.fillRect(this.getWidth() - 1, this.getHeight() / 2 - 16, 1, 15);
	    } else {
		g.fillArc(this.getWidth() - 16, this.getHeight() / 2 - 16, 31, 31, 90, -roundedAzimuth);
	    }
	    if (roundedAltitude > 0) {
		// In this branch the altitude arc starts at the left end (180 degrees) and sweeps clockwise.
		g.fillArc(this.getWidth() / 2 - 16, this.getHeight() - 16, 31, 31, 180, -roundedAltitude);
	    }
	}

	// Flat line when the rounded value is 0
	if (roundedAltitude == 0) {
	    // A rounded altitude of zero, for example from `objectAltitude` 3, draws a flat line along the
	    // bottom instead of an arc.
	    g.fillRect(this.getWidth() / 2 - 16, this.getHeight() - 1, 31, 1);
	}
    }

    /** Updates the cursor sprite based on loading state. */
    private void updateCursor() {
	// The sprite is replaced when the pending state flips or no cursor exists yet. Otherwise the
	// hourglass only advances a frame.
	if (this.midlet.chartTaskPending != this.waitingMode || this.cursorSprite == null) {
	    this.waitingMode = this.midlet.chartTaskPending;
	    if (this.layers.getSize() > 0) {
		// Layer 0 always holds the cursor, so the old sprite is removed before the new one is
		// inserted.
		this.layers.remove(this.layers.getLayerAt(0));
	    }
	    if (this.waitingMode) {
		// The hourglass image is cut into 12x12 frames, which `nextFrame` cycles through.
		this.cursorSprite = new Sprite(this.hourglassImage, 12, 12);
	    } else {
		this.cursorSprite = new Sprite(this.crossImage);
	    }
	    this.layers.insert(this.cursorSprite, 0);
	} else if (this.waitingMode) {
	    this.cursorSprite.nextFrame();
	}
	this.positionCursor();
    }

    /** Positions the cursor sprite at the current view-relative coords. */
    private void positionCursor() {
	int sx = this.targetX - this.viewX;
	int sy = this.targetY - this.viewY;
	if (this.waitingMode) {
	    // The offset centres the sprite on the target: 6 is half of the 12-pixel hourglass frame,
	    // and the cross uses 4.
	    this.cursorSprite.setPosition(sx - 6, sy - 6);
	} else {
	    this.cursorSprite.setPosition(sx - 4, sy - 4);
	}
    }

    /** Handles touch-screen pointer press (double-tap for chart menu). */
    public final void pointerPressed(int screenX, int screenY) {
	if (!this.midlet.chartTaskPending) {
	    long now = Calendar.getInstance().getTime().getTime();
	    // Tap positions are compared in map coordinates. Example: taps at map (100,50) and then
	    // (103,52) within 2 s count as a double tap.
	    int mapX = screenX + this.viewX;
	    int mapY = screenY + this.viewY;

	    // Double-tap detection: two taps within 2 seconds on nearby position
	    if (now - this.lastPointerTime < 2000L
		    && Math.abs(this.lastPointerX - mapX) <= 4
		    && Math.abs(this.lastPointerY - mapY) <= 4) {

		this.targetX = mapX;
		this.targetY = mapY;
		this.midlet.showCenterPosition();

		// Reset so the next double-tap starts fresh
		this.lastPointerTime = now - 2000L;
		// Setting the time back 2000 ms guarantees that any following tap is at least 2000 ms
		// after `lastPointerTime`, so it can only start a new pair.
		this.lastPointerY = Integer.MIN_VALUE;
		this.lastPointerX = Integer.MIN_VALUE;
	    } else {
		// Remembers this tap as the first of a possible pair.
		this.lastPointerTime = now;
		this.lastPointerX = mapX;
		this.lastPointerY = mapY;
	    }
	}
    }

    /** Handles key presses for navigation and menu access. */
    public final void keyPressed(int keyCode) {
	try {
	    // All input is ignored while a chart task is pending.
	    if (!this.midlet.chartTaskPending) {
		int action = this.getGameAction(keyCode);

		// Arrow keys move the cursor
		if (action == LEFT || action == RIGHT
			|| action == DOWN || action == UP) {
		    this.handleKeyHold(action);
		} else if (!this.midlet.offlineMode) {
		    // Menu navigation
		    if (keyCode == KEY_NUM0) {
			this.midlet.showConstellations();
		    } else if (action == GAME_A || keyCode == KEY_NUM1) {
			// Each command has both a game key and a digit key. `zoomValue` is set to -1 or 1 before the settings are sent.
			this.midlet.zoomValue = -1;
			this.midlet.sendSettings();
		    } else if (action == GAME_B || keyCode == KEY_NUM3) {
			this.midlet.zoomValue = 1;
			this.midlet.sendSettings();
		    } else if (action == FIRE || keyCode == KEY_NUM5) {
			this.midlet.showCenterPosition();
		    } else if (action == GAME_C || keyCode == KEY_NUM7) {
			this.midlet.stepStarMagChange(0);
		    } else if (action == GAME_D || keyCode == KEY_NUM9) {
			this.midlet.stepStarMagChange(1);
		    } else if (keyCode == KEY_STAR) {
			this.refreshView();
		    } else if (keyCode == KEY_POUND) {
			this.midlet.showBestObjects();
		    }
		} else if (action == GAME_A || keyCode == KEY_NUM1) {
		    // Offline mode only responds to 1 or GAME_A, which toggles zoom.
		    this.midlet.toggleZoom();
		}
	    }
	} catch (Throwable e) {
	    this.midlet.reportError("keyPressed", e);
	}
	// Runs even when the press was ignored or failed.
	this.midlet.gcIfLowMemory();
    }

    /** Handles key repeat — fast panning. */
    public final void keyRepeated(int keyCode) {
	// Clearing `lastKey` makes the next `keyPressed` count as a new key, so acceleration restarts
	// at level 0 after a repeat.
	this.lastKey = 0;
	if (!this.midlet.chartTaskPending) {
	    try {
		int action = this.getGameAction(keyCode);
		if (action == LEFT || action == RIGHT
			|| action == DOWN || action == UP) {
		    // Level 4 means a fixed 10-pixel move and 10-pixel easing per frame.
		    this.repeatLevel = 4; // fast scroll
		    this.moveByKey(action);
		}
	    } catch (Throwable e) {
		this.midlet.reportError("keyRepeated", e);
	    }
	}
    }

    /** Tracks key press timing to pick the scroll speed level. */
    private void handleKeyHold(int keyCode) {
	long now = Calendar.getInstance().getTime().getTime();

	// Six presses of the same action within 3 s give level 3 (16 px), four within 2 s give level 2
	// (8 px), and two within 1 s give level 1 (2 px). Example: after a reset at t, presses at
	// t+300, t+600 and t+900 leave `keyTimes[3]` = t, and 900 < 2000 gives level 2.
	if (this.lastKey == keyCode) {
	    this.recordKeyTime(now);

	    if (this.keyTimes[0] - this.keyTimes[5] < 3000L) {
		this.repeatLevel = 3;
	    } else if (this.keyTimes[0] - this.keyTimes[3] < 2000L) {
		this.repeatLevel = 2;
	    } else if (this.keyTimes[0] - this.keyTimes[1] < 1000L) {
		this.repeatLevel = 1;
	    } else { // same key but presses too far apart
		this.repeatLevel = 0;
		// A slow repeat of the same key starts a new history from now.
		this.resetKeyTimes(now);
	    }
	} else { // new key pressed
	    this.lastKey = keyCode;
	    this.repeatLevel = 0;
	    this.resetKeyTimes(now);
	}

	// The argument is a game action from `getGameAction`, not a raw key code.
	this.moveByKey(keyCode);
    }

    /** Moves view target in the given direction by scrollSteps[repeatLevel]. */
    private void moveByKey(int keyCode) {
	int newX = this.targetX;
	int newY = this.targetY;

	switch (keyCode) {
	case LEFT:
	    // Each axis stays within 0 to the image size minus 1.
	    newX = Math.max(0, this.targetX - scrollSteps[this.repeatLevel]);
	    break;
	case RIGHT:
	    newX = Math.min(this.mapImage.getWidth() - 1,
		    this.targetX + scrollSteps[this.repeatLevel]);
	    break;
	case DOWN:
	    newY = Math.min(this.mapImage.getHeight() - 1,
		    this.targetY + scrollSteps[this.repeatLevel]);
	    break;
	case UP:
	    newY = Math.max(0, this.targetY - scrollSteps[this.repeatLevel]);
	    break;
	default:
	    break;
	}

	// Scrolling starts only if the target moved, so pressing against a map edge causes no redraw.
	if (newX != this.targetX || newY != this.targetY) {
	    this.setScrollTarget(newX, newY);
	}
    }

    /** Shifts the key time buffer and stores the new timestamp at [0]. */
    private void recordKeyTime(long now) {
	// Shifting from the end keeps the six newest times and drops the oldest.
	for (int i = this.keyTimes.length - 1; i > 0; i--) {
	    this.keyTimes[i] = this.keyTimes[i - 1];
	}
	this.keyTimes[0] = now;
    }

    /** Clears key time buffer and sets [0] to now. */
    private void resetKeyTimes(long now) {
	this.keyTimes[0] = now;
	for (int i = 1; i < this.keyTimes.length; i++) {
	    this.keyTimes[i] = 0L;
	}
    }

    /** Shows the compass unless the altitude holds the marker value 999. */
    private void updateCompassVisible() {
	this.showCompass = this.midlet.objectAltitude != 999;
    }

    /** Starts smooth scrolling toward the given target position. */
    private void setScrollTarget(int x, int y) {
	this.scrollToX = x;
	this.scrollToY = y;
	// A true `scrolling` flag also makes `run` draw full frames until the target is reached.
	this.scrolling = true;
    }

    /** Re-centers view and re-triggers rendering. */
    public final void refreshView() {
	this.updateCompassVisible();
	this.centerMap();
    }

    /** Scrolls view to the center of the map. */
    public final void centerMap() {
	this.targetX = this.mapImage.getWidth() / 2;
	this.targetY = this.mapImage.getHeight() / 2;
	// `targetX` and `targetY` already equal the scroll target, so the first frame ends scrolling.
	// The flag only forces one full repaint at the new position.
	this.setScrollTarget(this.targetX, this.targetY);
    }

    /** Scrolls view to the given map position. */
    public final void jumpTo(int x, int y) {
	this.targetX = x;
	this.targetY = y;
	// As in `centerMap`, scrolling ends on the next full frame, which is redrawn at the new
	// position.
	this.setScrollTarget(this.targetX, this.targetY);
    }

    /** Releases map image and sprites to free memory. */
    public final void releaseImages() {
	// After this call, a new `setChartImage` is needed before `paintFrame` or the navigation methods
	// run again.
	this.mapImage = null;
	this.cursorSprite = this.statusSprite = this.mapSprite = null;
	// the layer manager holds the sprites too: they go with it
	while (this.layers.getSize() > 0) {
	    this.layers.remove(this.layers.getLayerAt(0));
	}
    }
}
