/*
 * Shows a scrollable sky map image with a cursor, keeping the cursor centred on screen as far as
 * the image edges allow. The key and pointer handlers move the cursor in image coordinates and
 * then call repaint. paint works out the drawing offset from the cursor, and pointerPressed relies
 * on the offset left by the last paint. paint also draws an hourglass while a request runs, a
 * title and progress bar taken from the midlet and from the state and scaleBar fields, and
 * optional arc gauges driven by the midlet's dataWidth and dataHeight.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MapCanvas
 * 
 * Canvas to show map of sky.
 */
public final class MapCanvas extends Canvas
{
	// current sky image
	Image mapImage;

	// main midlet
	RenraZoMidlet midlet;

	// constructor
	public MapCanvas(RenraZoMidlet midlet)
	{
		this.midlet = midlet;
	}

	// current position of map on canvas
	int viewX = 0;
	int viewY = 0;

	// pointer position
	int cursorX;
	int cursorY;
	
	// time of the last tap or key press
	long lastTapTime = 0;
	
	// times of the last arrow key presses, used to recognize fast repeated presses
	long lastLeftTime = 0, lastRightTime = 0, lastUpTime = 0, lastDownTime = 0;
	
	// remembers first tap (requires double tap for state change)
	long firstTapTime = 0;
	
	// info line and heading display
	boolean showInfo = false;
	boolean showHeading = false;

	// true after a first tap near the cursor
	boolean tapArmed = false;
	/**
	 * Progress bar length; paint draws the bar scaleBar * 3 pixels wide just below the title line.
	 */
	int scaleBar = 0;
	/**
	 * Integer.MIN_VALUE draws the bar red and Integer.MAX_VALUE draws it green, or light green
	 * while a request is still pending; any other value keeps the title colour.
	 */
	int state;
	
	public final void paint(Graphics og)
	{
		if (mapImage != null)
		{
			// position map, cursor centered
			viewX = cursorX - (this.getWidth() / 2); 
			viewY = cursorY - (this.getHeight() / 2);
			
			// bound to image left, top, right, bottom
			if(viewX < 0) viewX = 0;
			// The left clamp runs first, so when the image is narrower than the canvas this right
			// clamp wins and leaves viewX negative. After negation that shifts the map right.
			// Example: canvas 176 wide, image 400 wide, cursor 390 gives 302, which is clamped to
			// 224; the offset becomes -224 and the cursor is drawn at screen x 166.
			if(viewX > mapImage.getWidth() - this.getWidth()) 
			{
				viewX = (mapImage.getWidth() - this.getWidth());
			}
			
			// Negated so that adding it to an image coordinate gives a screen coordinate, which
			// actX below and the reversal in pointerPressed both rely on.
			viewX = -1*viewX; 
			
			if(viewY < 0) viewY = 0;
						
			if(viewY > mapImage.getHeight() - this.getHeight())
			{
				viewY = (mapImage.getHeight() - this.getHeight());
			}

			viewY = -1*viewY;

			// initialize measures for small fonted text
			og.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			// paint white background for viewable area
			og.setColor(255,255,255);
			// Clears the whole canvas first, so areas that a small image does not cover keep no
			// stale pixels.
			og.fillRect(0,0,this.getWidth(), this.getHeight());
			
			og.drawImage(mapImage,viewX,viewY, Graphics.LEFT | Graphics.TOP);

			// paint mouse pointer
			og.setColor(255,255,0);
			
			// Cursor in screen coordinates. The lines below draw a hollow cross of double strokes
			// around it and leave the centre pixel open.
			final int actX = cursorX + viewX;
			final int actY = cursorY + viewY;
			
			og.drawLine(actX-4,actY-1,actX-1,actY-1);
			og.drawLine(actX-4,actY+1,actX-1,actY+1);

			og.drawLine(actX+1,actY-1,actX+4,actY-1);
			og.drawLine(actX+1,actY+1,actX+4,actY+1);

			og.drawLine(actX-1,actY-4,actX-1,actY-1);
			og.drawLine(actX+1,actY-4,actX+1,actY-1);

			og.drawLine(actX-1,actY+1,actX-1,actY+4);
			og.drawLine(actX+1,actY+2,actX+1,actY+4);
			
			// in request mode
			if (midlet.requestInProgress)
			{
				// paint little hour glas
				og.setColor(255,255,0);

				// The hourglass occupies x 1 to 6, which is why the title text starts at x 7 on
				// the same 12-pixel strip.
				og.drawLine(1, 1, 6,  1);
				og.drawLine(1, 10, 6, 10);
				og.drawLine(1, 1, 6,  10);
				og.drawLine(6, 1, 1,  10);
			}
			
			// paint title line
			if (showInfo)
			{
				og.setColor(23,183,232);
				og.drawString(midlet.progressTitle, 7,12, Graphics.BOTTOM | Graphics.LEFT);
				
				// paint bar per definition
				if (state == Integer.MIN_VALUE)
				{
					og.setColor(255,0,0);
				}		
				else if (state == Integer.MAX_VALUE)
				{
					// done
					if (midlet.requestInProgress)
						og.setColor(128,255,0);
					else
					{
						og.setColor(0,255,0);
						// The heading gauges switch on only once the request has finished and
						// dataWidth differs from RenraZoMidlet.defaultDataSize.
						showHeading = midlet.dataWidth != RenraZoMidlet.defaultDataSize;
					}
				}
				// rect with bar width
				og.drawRect(0, 12, this.scaleBar*3, 1);
			}
			
			// if heading required
			if (showHeading)
			{
				og.setColor(80,80,80);
				final int w = this.getWidth();
				final int h = this.getHeight();
				
				// Grey upper half disc of radius about 15, centred on the bottom edge; the width
				// arc fills it in yellow.
				og.fillArc(w/2 - 16, h - 16, 31, 31, 0, 180);
				
				int width  = midlet.dataWidth;
				int height = midlet.dataHeight;
				
				// Rounds a non-negative value to the nearest multiple of 10, for example 47 to 50
				// and 44 to 40. fillArc takes degrees, so the result becomes the sweep angle.
				width  = (width + 5)/10*10;
				
				// With height at or above zero, the height gauge sits on the left edge and the
				// width arc grows counterclockwise from the right end of the bottom half disc.
				// Otherwise the height gauge is on the right edge and the width arc grows
				// clockwise from the left end.
				if(height >= 0)
				{
					height = (height + 5)/10*10;
					
					// Start 90 with sweep -180 fills the right half of a circle centred on x = 0,
					// which shows as a half disc on the left edge.
					og.fillArc(-15, h/2 - 16, 31, 31, 90, -180);
					og.setColor(219, 201, 0);
					
					// A zero sweep would draw nothing, so a 1-pixel line marks the zero position
					// instead.
					if (height == 0) og.fillRect(0, h/2 - 16, 1, 15);
					else             og.fillArc(-15, h/2 - 16, 31, 31, 90, -height);
					
					if (width > 0) og.fillArc(w/2 - 16, h - 16, 31, 31, 0, width);

				}
				else
				{
					// Integer division truncates toward zero, so subtracting 5 rounds away from
					// zero: -47 gives -52/10*10 = -50. The sweep -height is then positive and runs
					// counterclockwise from the top.
					height = (height - 5)/10*10;
					
					// Start 90 with sweep 180 fills the left half of a circle centred on x = w,
					// which shows as a half disc on the right edge.
					og.fillArc(w-16, h/2 - 16, 31, 31, 90, 180);
					og.setColor(219, 201, 0);
					
					if(height == 0) og.fillRect(w-1, h/2 - 16, 1, 15);
					else            og.fillArc(w-16, h/2 - 16, 31, 31, 90, -height);

					if (width > 0) og.fillArc(w/2 - 16, h - 16, 31, 31, 180, -width);
				}
				
				// As with height, a zero width is marked by a 1-pixel line along the bottom edge.
				if (width == 0)
				{
					og.fillRect(w/2 - 16, h-1, 31, 1);
				}				
			}	
		}
	}

	// if down arrow pressed move mouse down
	private void moveDown(int speed)
	{
		// Each move method needs mapImage to be set, clamps the cursor to 0 through size - 1 of
		// the image and repaints at once.
		int y = cursorY + speed;
		if(y >= mapImage.getHeight()) y = mapImage.getHeight() - 1;
		cursorY = y;
		repaint();
	}

	// if up arrow pressed move mouse up
	private void moveUp(int speed)
	{
		int y = cursorY - speed;
		if(y < 0) y = 0;
		cursorY = y;
		repaint();
	}

	// if right arrow pressed move mouse right
	private void moveRight(int speed)
	{
		int x = cursorX + speed;
		if(x >= mapImage.getWidth()) x = mapImage.getWidth() - 1;
		cursorX = x;
		repaint();
	}

	// if left arrow pressed move mouse left
	private void moveLeft(int speed)
	{
		int x = cursorX - speed;
		if(x < 0) x = 0;
		cursorX = x;
		repaint();
	}
	
	protected final void pointerPressed(int x, int y)
	{
		// cancel tool tip if present
		// pointer press during other requests makes no sense
		if (!midlet.requestInProgress) hideInfo();
		
		if(midlet.requestInProgress) return;

		// Epoch milliseconds; keyPressed uses the same clock for its repeat checks.
		lastTapTime  = Calendar.getInstance().getTime().getTime();

		// Undoes the negation from paint to get the scroll position, so the tapped screen point
		// can be turned into image coordinates.
		int currentViewX = viewX * -1;
		int currentViewY = viewY * -1;

		// tap on almost the same position as the cursor
		if(Math.abs(cursorX-currentViewX-x) < 4 && Math.abs(cursorY-currentViewY-y) < 4)
		{
			// The first tap only arms the double tap and records its time, then returns without a
			// repaint.
			if(!tapArmed)
			{
				tapArmed = true;
				firstTapTime  = lastTapTime;
				return;
			}
			else
			{
				// allow max. 10 sec. for second tap on almost same position 
				if((lastTapTime-firstTapTime) <= 10000)
				{
					midlet.showCenterPosition();
					firstTapTime  = 0;
					tapArmed = false;
				}
				// too late: this tap is the first of a new pair
				else firstTapTime  = lastTapTime;
			}
		}
		else
		{
			firstTapTime  = 0;
			tapArmed = false;
			
			// align cursor to pressed point on viewable canvas
			cursorX = currentViewX + x;
			cursorY = currentViewY + y;

			hideInfo();
			repaint();
		}
	}

	protected final void keyRepeated(int keyCode)
	{
		// cancel tool tip if present
		if (!midlet.requestInProgress) hideInfo();

		// Held direction keys always move 5 pixels per repeat event.
		int action = getGameAction(keyCode);
  		if (action == LEFT)
		{
			// 5 pixel move
			moveLeft(5);
		}
		else if (action == RIGHT)
		{
			moveRight(5);		
		}
		else if (action == UP)
		{
			moveUp(5);
		}
		else if (action == DOWN)
		{
			moveDown(5);
		}
	}	

	protected final void keyPressed(int keyCode)
	{
		// cancel tool tip if present
		if (!midlet.requestInProgress) hideInfo();

		boolean repeat = false;

		// A key that the device maps to a game action is handled by that action before any digit
		// code test.
		int action = getGameAction(keyCode);

		lastTapTime = Calendar.getInstance().getTime().getTime();
		
  		// Each direction keeps its own last-press time, starting at 0, so the first press moves 1
  		// pixel; presses at 1000 and 1300 ms move 1 and then 5.
  		if (action == LEFT)
  		{
  			// a second press within 400 ms moves 5 pixels
  			if((lastTapTime-lastLeftTime)<400) repeat = true;
  			
  			lastLeftTime = lastTapTime;
  			moveLeft(repeat ? 5:1);
  		}
		else if (action == RIGHT)
		{
  			if((lastTapTime-lastRightTime)<400) repeat = true;
  			
  			lastRightTime = lastTapTime;
			moveRight(repeat ? 5:1);
		}
		else if (action == UP)
		{
  			if((lastTapTime-lastUpTime)<400) repeat = true;
  			
  			lastUpTime = lastTapTime;
			moveUp(repeat ? 5:1);
		}
		else if (action == DOWN)
		{
  			if((lastTapTime-lastDownTime)<400) repeat = true;
  			
  			lastDownTime = lastTapTime;
			moveDown(repeat ? 5:1);
		}
		else if (keyCode == '0')
		{
			midlet.showConstellation();
  		}
		else if (action == GAME_A || keyCode == '1')
		{
			midlet.zoomValue = -1;
			midlet.refreshMainList();
		}
		else if (action == GAME_B || keyCode == '3')
		{
			midlet.zoomValue = 1;
			midlet.refreshMainList();
			
		}
		else if (action == FIRE || keyCode == '5')
		{
			midlet.showCenterPosition();
			
  		}
		else if (action == GAME_C || keyCode == '7')
		{
			midlet.increaseStarMag();
		}
		else if (action == GAME_D || keyCode == '9')
		{
			midlet.decreaseStarMag();
		}
		else if (keyCode == '*')
		{
			// centerCursor does not repaint by itself, hence the explicit call.
			centerCursor();
			repaint();
		}
		else if (keyCode == '#')
		{
			midlet.showBest();
		}
	}
	
	/**
	 * hideInfo
	 * 
	 * reset tool tip
	 *
	 */
	public final void hideInfo()
	{
		// Only clears the flags; the change shows on the next repaint.
		showInfo = false;
		showHeading = false;
	}
	
	/**
	 * centerCursor
	 * 
	 * position cursor in the center of map
	 *
	 */
	public final void centerCursor()
	{
		// Re-enables the heading gauges under the same dataWidth test that paint uses. Needs
		// mapImage to be set.
		showHeading = midlet.dataWidth != RenraZoMidlet.defaultDataSize;
		cursorX = mapImage.getWidth()/2;
		cursorY = mapImage.getHeight()/2;
	}
}
