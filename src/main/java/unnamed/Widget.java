/*
 * Implements one on-screen UI element whose kind is fixed by whichever init method was called
 * last: that method sets `type`, and paint, handleKey, update and setPosition then dispatch on it.
 * Container, list and grid kinds hold other widgets (the grid holds Vectors of them) and forward
 * painting, keys, updates and moves to them, laying them out by calling setPosition on each. Text
 * kinds draw zero-terminated byte strings through TextRenderer, mostly from Assets.memoryBuffer at
 * offsets given by GameScreen.textOffset. The static keyState is shared by every instance;
 * setKeyState writes it and updateWrap reads it to keep scrolling while a direction stays held. An
 * init method has to run before paint, handleKey or update, because children, sprite and
 * arrowSprite are only assigned there.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget {
	/**
	 * Kind selector set by the init methods: 1 container, 2 list, 3 image, 4 fill, 5 text line, 6
	 * label, 7 wrapped text, 8 grid, 9 input, 11 number; after the constructor it is 0, so paint
	 * draws nothing, handleKey returns false and setPosition just stores x and y.
	 */
	private int type;
	public int x;
	public int y;
	/**
	 * Extra drawing offset, read only by paintImage, paintFill and paintByteText; it accumulates
	 * through shiftOffset and is not changed by setPosition.
	 */
	private int offsetX;
	private int offsetY;
	public int width;
	/**
	 * Box width for a text line (0 disables the marquee), right-scroll limit for a grid, and width
	 * limit in the primary font for an input field.
	 */
	private int maxWidth;
	private int secondaryMaxWidth;
	public int height;
	/**
	 * Grid x at init; addRow places entries relative to it.
	 */
	private int baseX;
	/**
	 * Child widgets for container and list, Integer line end positions for wrapped text, and
	 * Vectors of widgets for a grid.
	 */
	private Vector children;
	private Sprite sprite;
	/**
	 * A negative frame hides the image.
	 */
	public int frame;
	private int red;
	private int green;
	private int blue;
	private int textOffset;
	private int font;
	private int secondaryFont;
	public int selectedIndex;
	private int lineHeight;
	private boolean highlightSelection;
	private int labelTextX;
	private int labelTextY;
	/**
	 * Index of the first wrapped line drawn.
	 */
	private int firstLine;
	private Sprite arrowSprite;
	/**
	 * Index of the first child shown in a list, or of the first entry shown in each grid Vector.
	 */
	public int scrollTop;
	private int scrollX;
	private int alignMode;
	private boolean arrowsBeside;
	/**
	 * Caller-owned bytes for input and number kinds; the text starts at bufferOffset and ends at a
	 * zero byte.
	 */
	private byte[] buffer;
	private int bufferOffset;
	/**
	 * Position of the character being edited; bytes before it are committed.
	 */
	private int cursor;
	private int maxLength;
	private int textWidth;
	private int separatorWidth;
	/**
	 * Marquee position in thousandths of a pixel; paintByteText draws at -scrollPos / 1000, so it
	 * starts negative to place the text partway into the box.
	 */
	private int scrollPos;
	private boolean marquee;
	/**
	 * Millisecond timestamp, 0 meaning none: last marquee tick for text, time of the last key
	 * press while a typed character is still pending for input.
	 */
	private long lastTime;
	private int lastKey;
	private int pressCount;
	/**
	 * 0, 1 or 2; the same value is tested against keyState bits and passed to handleWrapKey as a
	 * key code.
	 */
	private int scrollDirection;
	/**
	 * Steps already taken during the current held-key scroll, so updateWrap only applies the
	 * difference.
	 */
	private int scrolledSteps;
	private long scrollStartTime;
	// held directions as bits: 1 up, 2 down, 4 left, 8 right
	private static int keyState;
	/**
	 * -1 means one text wrapped to width; otherwise the offset where a run of zero-terminated
	 * strings ends, one string per line.
	 */
	private int textEnd;
	public int value;
	private int minValue;
	private int maxValue;
	private int step;
	/**
	 * Lines drawn by the last paintWrapped; it caps how far one updateWrap call may scroll.
	 */
	private int visibleLines;
	/**
	 * -1 until the first paintNumber computes the arrow column.
	 */
	private int arrowX;
	public int arrowOffsetX;
	/**
	 * When non-null, paint stores the caller's clip here, draws with a full-screen clip and then
	 * puts the caller's clip back.
	 */
	private int[] savedClip;
	public int arrowOffsetY = 0;

	/**
	 * Clearing keyState here resets the held-direction state that every widget shares.
	 */
	public Widget() {
		keyState = 0;
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * The savedClip wrapping lets a widget, such as a marquee, narrow the clip during its own
	 * paint without the change leaking to later drawing.
	 */
	public final void paint(Graphics g) {
		if (savedClip != null) {
			TextRenderer.saveClip(g, savedClip);
			TextRenderer.setClipRect(g, 0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
		}

		switch (this.type) {
			case 1: // container
				paintChildren(g);
				break;
			case 2: // scrolling list
				paintList(g);
				break;
			case 3: // image
				paintImage(g);
				break;
			case 4: // filled rectangle
				paintFill(g);
				break;
			case 5: // text line
				paintByteText(g);
				break;
			case 6: // label
				paintLabel(g);
				break;
			case 7: // wrapped text
				paintWrapped(g);
				break;
			case 8: // grid
				paintGrid(g);
				break;
			case 9: // input field
				paintInput(g);
				break;
			case 11: // number spinner
				paintNumber(g);
				break;
		}

		if (savedClip != null)
			TextRenderer.restoreClip(g, savedClip);
	}

	/**
	 * Returns true when the key was consumed; image, fill, text line and label kinds never consume
	 * one.
	 */
	public final boolean handleKey(int key) {
		switch (this.type) {
			case 1:
				return handleChildKey(key);
			case 2:
				return handleListKey(key);
			case 7:
				return handleWrapKey(key, true);
			case 8:
				return handleGridKey(key);
			case 9:
				return handleInputKey(key);
			case 11:
				return handleNumberKey(key);
		}

		return false;
	}

	/**
	 * Per-frame tick; only kinds with animation, timing or children do work here, and type 11
	 * falls through to the bare return.
	 */
	public final void update() {
		switch (this.type) {
			case 1:
				updateChildren();
				return;
			case 2:
				updateListChildren();
				return;
			case 3:
				return;
			case 4:
				return;
			case 5:
				updateByteText();
				return;
			case 6:
				return;
			case 7:
				updateWrap();
				return;
			case 8:
				updateRows();
				return;
			case 9:
				tickInput();
				return;
		}

		return;
	}

	/**
	 * A 0 clears both bits of that axis, -1 or 1 sets one bit, other values leave it as is;
	 * setting one direction does not clear the opposite, so dx -1 then dx 1 leaves both 4 and 8
	 * set until a 0 arrives.
	 */
	public static final void setKeyState(int dx, int dy) {
		if (dx == 0) {
			keyState &= ~0xc;
		} else if (dx == -1) {
			keyState |= 4;
		} else if (dx == 1) {
			keyState |= 8;
		}

		if (dy == 0) {
			keyState &= ~3;
		} else if (dy == -1) {
			keyState |= 1;
		} else if (dy == 1) {
			keyState |= 2;
		}

		return;
	}

	/**
	 * -1 for either coordinate keeps the current value, so -1 itself cannot be set as a position;
	 * kinds with children move them by the same delta.
	 */
	public final void setPosition(int x, int y) {
		if (x == -1)
			x = this.x;

		if (y == -1)
			y = this.y;

		switch (this.type) {
			case 1:
				moveChildren(x, y);
				return;
			case 2:
				moveListChildren(x, y);
				return;
			case 3:
				moveImage(x, y);
				return;
			case 8:
				moveRows(x, y);
				return;
		}

		this.x = x;
		this.y = y;
	}

	/**
	 * Deltas add up across calls, and only the image, fill and text line painters apply them.
	 */
	public final void shiftOffset(int dx, int dy) {
		offsetX += dx;
		offsetY += dy;
	}

	/**
	 * true clears savedClip so the widget draws inside the caller's clip; false allocates the
	 * buffer that makes paint switch to a full-screen clip.
	 */
	public final void setClipEnabled(boolean enabled) {
		if (enabled)
			savedClip = null;
		else
			savedClip = new int[6];

		return;
	}

	/**
	 * Centres the widget vertically between start and end, or aligns its top with the smaller end
	 * when it is taller than the range; for start 20, end 40: height 10 gives v = 10 - 5 + 20 =
	 * 25, height 30 gives v = 15, so y becomes 20.
	 */
	public final void scrollIntoRange(int start, int end) {
		int s = Math.min(start, end);
		int v = (Math.abs(end - start) >> 1) - (height >> 1) + s;

		if (v < s)
			setPosition(-1, s);
		else
			setPosition(-1, v);

		return;
	}

	/**
	 * The horizontal counterpart of scrollIntoRange; a list routes to scrollListAlong, which
	 * performs the same computation.
	 */
	public final void scrollAlong(int start, int end) {
		if (type == 2) {
			scrollListAlong(start, end);
			return;
		}

		int s = Math.min(start, end);
		int v = (Math.abs(end - start) >> 1) - (width >> 1) + s;

		if (v < s)
			setPosition(s, -1);
		else
			setPosition(v, -1);
	}

	/**
	 * Covers the whole screen and starts with no children.
	 */
	public final void initContainer() {
		type = 1;
		x = 0;
		y = 0;
		width = Assets.getScreenWidth();
		height = Assets.getScreenHeight();
		children = new Vector();
	}

	/**
	 * Child coordinates are taken as relative to the container: a child at (5,5) added to a
	 * container at (10,20) ends up at (15,25).
	 */
	public final void addChild(Widget child) {
		child.setPosition(child.x + x, child.y + y);
		children.addElement(child);
	}

	/**
	 * Moving every child by the container's delta keeps their relative layout.
	 */
	private final void moveChildren(int x, int y) {
		int dx = x - this.x;
		this.x = x;
		int dy = y - this.y;
		this.y = y;

		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			Widget child;

			(child = (Widget) e.nextElement()).setPosition(child.x + dx,
					child.y + dy);
		}
	}

	private final void paintChildren(Graphics g) {
		for (Enumeration e = children.elements(); e.hasMoreElements(); ((Widget) e.nextElement())
				.paint(g))
			;
		return;
	}

	/**
	 * Children are asked in insertion order and the first that consumes the key stops the search.
	 */
	private final boolean handleChildKey(int key) {
		for (Enumeration e = children.elements(); e.hasMoreElements();)
			if (((Widget) e.nextElement()).handleKey(key))
				return true;
		return false;
	}

	private final void updateChildren() {
		for (Enumeration e = children.elements(); e.hasMoreElements(); ((Widget) e.nextElement())
				.update())
			;
		return;
	}

	/**
	 * Width and height come from the sprite, and the sprite is moved to the widget's position.
	 */
	public final void initImage(int spriteIndex, int frame, int x, int y) {
		type = 3;
		this.x = x;
		this.y = y;
		sprite = GameScreen.getSprite(spriteIndex);
		this.frame = frame;
		width = sprite.width;
		height = sprite.height;
		sprite.setPosition(x, y);
	}

	/**
	 * Position is shifted by the offset only while drawing and restored afterwards, so offsets do
	 * not pile up; currentFrame stays as set here.
	 */
	private final void paintImage(Graphics g) {
		int ox = sprite.x;
		int oy = sprite.y;
		sprite.x += offsetX;
		sprite.y += offsetY;
		if (frame >= 0) {
			sprite.currentFrame = frame;
			sprite.paintSprite(g);
		}
		sprite.x = ox;
		sprite.y = oy;
	}

	private final void moveImage(int x, int y) {
		this.x = x;
		this.y = y;
		sprite.setPosition(x, y);
	}

	/**
	 * Full-screen fill in the given colour.
	 */
	public final void initFill(int r, int g, int b) {
		type = 4;
		x = 0;
		y = 0;
		width = Assets.getScreenWidth();
		height = Assets.getScreenHeight();
		red = r;
		green = g;
		blue = b;
	}

	public final void initFillRect(int x, int y, int w, int h, int r, int g,
			int b) {
		type = 4;
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		red = r;
		green = g;
		blue = b;
	}

	private final void paintFill(Graphics g) {
		g.setColor(red, green, blue);
		g.fillRect(x + offsetX, y + offsetY, width, height);
	}

	public final void initList(Vector children, int x, int y, int lineHeight,
			int maxHeight, boolean showHandles) {
		initListFull(children, x, y, lineHeight, maxHeight, showHandles, true);
	}

	/**
	 * Lays the children out in rows lineHeight apart, indented 5 pixels from x. When showHandles
	 * is set and the content overflows, height becomes whole rows plus room for two arrow heights:
	 * maxHeight 100, arrow height 8, lineHeight 12 gives (100 - 14) / 12 = 7 rows, so 84 + 16 =
	 * 100.
	 */
	public final void initListFull(Vector children, int x, int y,
			int lineHeight, int maxHeight, boolean showHandles,
			boolean highlightSelection) {
		type = 2;
		this.x = x;
		this.y = y;
		this.lineHeight = lineHeight;
		this.children = children;
		scrollTop = 0;
		selectedIndex = 0;
		arrowOffsetX = 0;
		this.highlightSelection = highlightSelection;
		arrowSprite = GameScreen.getSprite(7);
		int contentHeight = children.size() * lineHeight;

		height = Math.min(contentHeight, maxHeight);

		// leave room for the scroll arrows above and below
		if (showHandles && maxHeight < contentHeight)
			height = (maxHeight - (arrowSprite.height - 1) * 2) / lineHeight * lineHeight
					+ arrowSprite.height * 2;

		width = 0;

		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			Widget child = (Widget) e.nextElement();

			if (width < child.width)
				width = child.width;
		}

		// Width is the widest child plus the distance from x to the right screen edge.
		width += Assets.getScreenWidth() - x;
		int i = 0;

		for (Enumeration e = this.children.elements(); e.hasMoreElements();) {
			((Widget) e.nextElement()).setPosition(x + 5, y + lineHeight * i);
			i++;
		}
		return;
	}

	/**
	 * Selects index and moves scrollTop only as far as needed to show it: with 5 visible rows,
	 * scrollTop 0 and index 7, scrollTop grows by 7 - 4 = 3, showing rows 3 to 7.
	 */
	public final void scrollToIndex(int index) {
		int visible = height;

		// On overflow the two arrow strips are not usable rows.
		if (children.size() * lineHeight > visible)
			visible -= arrowSprite.height * 2;

		if (index < scrollTop)
			scrollTop = index;
		else if (index >= scrollTop + visible / lineHeight)
			scrollTop += index - (scrollTop + visible / lineHeight - 1);

		selectedIndex = index;
	}

	/**
	 * Shifts every child by the same delta as the list.
	 */
	private final void moveListChildren(int x, int y) {
		int dx = x - this.x;
		int dy = y - this.y;
		this.x = x;
		this.y = y;

		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			Widget child;
			(child = (Widget) e.nextElement()).setPosition(child.x + dx,
					child.y + dy);
		}
	}

	private final void scrollListAlong(int start, int end) {
		int min = Math.min(start, end);
		int v = (Math.abs(end - start) >> 1) - (width >> 1) + min;

		if (v < min)
			setPosition(min, -1);
		else
			setPosition(v, -1);
	}

	/**
	 * Paints rows from scrollTop downward inside a clip that leaves the arrow strips out when the
	 * content overflows; this method only reserves that space and does not draw arrows.
	 */
	private final void paintList(Graphics g) {
		int[] clip = new int[6];
		int startY = 0;
		int visible = height;

		if (children.size() * lineHeight > visible) {
			visible -= arrowSprite.height * 2;
			startY = arrowSprite.height;
		}

		int index = 0;

		TextRenderer.saveClip(g, clip);

		int endY = height;

		if (children.size() * lineHeight > visible) {
			TextRenderer.intersectClip(g, x, y + arrowSprite.height, width,
					height - arrowSprite.height * 2 - 1);
			endY -= arrowSprite.height;
		} else {
			TextRenderer.intersectClip(g, x, y, width, height - 1);
		}

		try {
			for (int offset = startY; offset < endY; offset += lineHeight) {
				// Past the last child elementAt throws ArrayIndexOutOfBoundsException, which the
				// catch below uses to end the loop.
				Widget child = (Widget) children.elementAt(scrollTop + index);
				int rowY = y + offset;
				if (highlightSelection && scrollTop + index == selectedIndex) {
					// the highlight bar is drawn without the list clip
					TextRenderer.restoreClip(g, clip);
					g.setColor(15715139);
					g.fillRect(x, rowY, width + 1, lineHeight);
					g.setColor(62, 180, 254);
					g.fillRect(x + 1, rowY + 1, width, lineHeight - 2);
					if (children.size() * lineHeight > visible)
						TextRenderer.intersectClip(g, x,
								y + arrowSprite.height, width, height
										- arrowSprite.height * 2 - 1);
					else
						TextRenderer.intersectClip(g, x, y,
								width, height - 1);
				}

				// Each child is centred vertically in its row, which also updates its stored
				// position before it paints.
				child.scrollIntoRange(rowY, rowY + lineHeight);
				child.paint(g);
				index++;
			}
		} catch (ArrayIndexOutOfBoundsException _ex) {
		}

		TextRenderer.restoreClip(g, clip);
	}

	/**
	 * Keys 1 and 64 move the selection back and wrap to the last item, showing it on the bottom
	 * visible row: with 10 children and 4 visible rows, pressing from 0 gives selectedIndex 9 and
	 * scrollTop 6. Keys 2 and 4096 move forward and wrap to the top; any other key goes to the
	 * children.
	 */
	private final boolean handleListKey(int key) {
		int visible = height;

		if (children.size() * lineHeight > visible) {
			visible -= arrowSprite.height * 2;
		}

		if (key == 1 || key == 64) {
			selectedIndex--;

			if (selectedIndex < 0) {
				selectedIndex = children.size() - 1;
				scrollTop = selectedIndex - (visible / lineHeight - 1);

				if (scrollTop < 0)
					scrollTop = 0;
			} else if (selectedIndex < scrollTop) {
				scrollTop = selectedIndex;
			}

			return true;
		} else if (key == 2 || key == 4096) {
			selectedIndex++;

			if (selectedIndex >= children.size()) {
				selectedIndex = 0;
				scrollTop = 0;
			} else if (selectedIndex >= scrollTop + visible / lineHeight) {
				// The selection moved by one, so one step of scrolling brings it back into view.
				scrollTop++;
			}

			return true;
		}

		for (Enumeration e = children.elements(); e.hasMoreElements();)
			if (((Widget) e.nextElement()).handleKey(key))
				return true;

		return false;
	}

	private final void updateListChildren() {
		for (Enumeration e = children.elements(); e.hasMoreElements(); ((Widget) e
				.nextElement()).update())
			;

		return;
	}

	/**
	 * Takes the text from Assets.memoryBuffer; with a box width of 0 there is no marquee.
	 */
	public final void initText(int staticTextId, int font, int x, int y) {
		initTextAt(staticTextId, font, x, y, 0, false);
	}

	public final void initTextAt(int staticTextId, int font, int x, int y,
			int width, boolean scrolling) {
		textOffset = GameScreen.textOffset(staticTextId);
		initByteTextFull(Assets.memoryBuffer, textOffset, font, x, y, width, scrolling);
	}

	public final void initByteText(byte[] data, int offset, int font, int x,
			int y) {
		initByteTextFull(data, offset, font, x, y, 0, false);
	}

	/**
	 * Measures the text with the given font. If a box width is set and the text overflows it or
	 * scrolling is forced, the widget becomes a marquee: width is capped at the box and painting
	 * relies on savedClip.
	 */
	public final void initByteTextFull(byte[] data, int offset, int font,
			int x, int y, int width, boolean scrolling) {
		type = 5;
		maxWidth = width;
		this.x = x;
		this.y = y;
		TextRenderer.selectFont(font);
		textOffset = offset;
		this.width = textWidth = TextRenderer.stringWidth(data, textOffset);
		marquee = false;

		// text wider than the box scrolls sideways
		if (maxWidth != 0 && (this.width > maxWidth || scrolling)) {
			setClipEnabled(false);
			lastTime = 0L;
			scrollPos = maxWidth * -300;
			// Width of the separator string drawn between marquee copies.
			separatorWidth = TextRenderer.stringWidth(data, GameScreen
					.textOffset(48));

			if (this.width > maxWidth)
				this.width = maxWidth;

			marquee = true;
		}

		height = TextRenderer.getFontHeight(font);
		this.font = font;
	}

	/**
	 * Draws the string at textOffset in Assets.memoryBuffer. In marquee mode copies plus
	 * separators are repeated from -scrollPos / 1000 until they pass the box, and the narrowed
	 * clip is undone by paint through savedClip.
	 */
	private final void paintByteText(Graphics g) {
		TextRenderer.selectFont(font);

		if (marquee) {
			int scrolled = -scrollPos / 1000;
			TextRenderer.intersectClip(g, x + offsetX, y + offsetY,
					maxWidth + 1, height);

			for (; scrolled < maxWidth; scrolled += textWidth
					+ separatorWidth) {
				TextRenderer.drawString(g, Assets.memoryBuffer, textOffset, x + offsetX
						+ scrolled, y + offsetY, 0, 20);
				TextRenderer.drawString(g, Assets.memoryBuffer, GameScreen
						.textOffset(48), x + offsetX
						+ scrolled + textWidth, y + offsetY, 0,
						20);
			}
		} else {
			TextRenderer.drawString(g, Assets.memoryBuffer, textOffset, x + offsetX,
					y + offsetY, 0, 20);
		}

		return;
	}

	/**
	 * Scrolls 20 thousandths of a pixel per millisecond, i.e. 20 pixels per second; the first call
	 * only records the time. The modulo keeps scrollPos within one text-plus-separator period,
	 * e.g. 50 pixels gives at most 50000 in magnitude.
	 */
	private final void updateByteText() {
		if (!marquee)
			return;

		long now = System.currentTimeMillis();

		if (lastTime != 0L) {
			int delta = (int) (now - lastTime);
			scrollPos += 20 * delta;
			scrollPos %= 1000 * (textWidth + separatorWidth);
			lastTime = now;
		} else {
			lastTime = now;
		}

		return;
	}

	/**
	 * Builds a 37 by 10 bar at the bottom of the screen, left when aligned, right otherwise,
	 * widened to fit the text plus 4 pixels; a right label grows leftward. Text 45 pixels wide
	 * gives over = 12, width 49, and x = screen width - 49. Id -1 makes an empty label that paints
	 * nothing and leaves position and size as they were.
	 */
	public final void initLabel(boolean aligned, int staticTextId) {
		type = 6;

		if (staticTextId == -1) {
			textOffset = -1;
			return;
		}

		if (aligned)
			x = 0;
		else
			x = Assets.getScreenWidth() - 37;

		font = 1;
		TextRenderer.selectFont(font);
		textOffset = GameScreen.textOffset(staticTextId);
		width = 37;
		height = 10;
		y = Assets.getScreenHeight() - height;
		int over = TextRenderer.stringWidth(Assets.memoryBuffer, textOffset) + 4 - width;

		if (over > 0) {
			width += over;

			if (!aligned)
				x -= over;
		}

		// Centres the text inside the bar.
		labelTextX = (width - TextRenderer.stringWidth(Assets.memoryBuffer, textOffset)) / 2 + x;
		labelTextY = (height - TextRenderer.getFontHeight(font)) / 2 + y;
	}

	public final void paintLabel(Graphics g) {
		if (textOffset == -1)
			return;

		g.setColor(134754);
		g.fillRect(x, y, width - 1, height - 1);
		g.setColor(15715390);
		g.drawRect(x, y, width - 1, height - 1);
		TextRenderer.selectFont(font);
		TextRenderer.drawString(g, Assets.memoryBuffer, textOffset, labelTextX, labelTextY, 0, 20);
	}

	public final void initWrappedPlain(int staticTextId, int font, int x,
			int y, int width, int height) {
		initWrapped(staticTextId, font, x, y, width, height, false, false, -1);
	}

	public final void initWrappedFlag(int staticTextId, int font, int x,
			int y, int width, int height, boolean centered) {
		initWrapped(staticTextId, font, x, y, width, height, centered, false,
				-1);
	}

	/**
	 * Word-wrap mode scans the string up to its zero byte: byte 32 and byte 10 are break
	 * candidates, byte 10 also forces a break, and once the text since the line start is wider
	 * than width the line ends at the previous candidate. In textEnd mode every zero byte before
	 * textEnd ends a line. Each entry is an end position relative to textOffset; the next line
	 * starts one byte later.
	 */
	public final void initWrapped(int staticTextId, int font, int x, int y,
			int width, int height, boolean centered, boolean fixed, int endId) {
		type = 7;
		lastTime = 0L;
		scrollDirection = 0;
		this.x = x;
		this.y = y;
		this.width = width;
		this.font = font;
		textOffset = GameScreen.textOffset(staticTextId);
		textEnd = endId == -1 ? -1 : GameScreen.textOffset(endId);
		firstLine = 0;
		scrolledSteps = 0;
		arrowSprite = GameScreen.getSprite(7);
		children = new Vector();
		alignMode = centered ? 1 : 0;
		arrowsBeside = fixed;
		TextRenderer.selectFont(font);

		int fontHeight = TextRenderer.getFontHeight(font);
		byte[] data = Assets.memoryBuffer;
		int pos = 0;
		byte ch = data[textOffset + 0];
		int lastLineStart = -1;
		int softBreak = -1;

		// children holds the end position of every line
		if (textEnd == -1) {
			while (ch != 0) {
				if (ch == 32 || ch == 10) {
					// softBreak equal to lastLineStart means no candidate lies inside this line,
					// so a single word wider than width stays unbroken.
					if (softBreak != lastLineStart
							&& TextRenderer.substringWidth(data, textOffset,
									lastLineStart + 1, pos) > this.width) {
						children.addElement(new Integer(softBreak));
						lastLineStart = softBreak;
					}

					softBreak = pos;
				}

				if (ch == 10) {
					children.addElement(new Integer(pos));
					lastLineStart = pos;
					softBreak = pos;
				}

				pos++;
				ch = data[textOffset + pos];
			}

			// The tail after the last candidate still needs one width check.
			if (softBreak != lastLineStart
					&& TextRenderer.substringWidth(data, textOffset,
							lastLineStart + 1, pos) > this.width) {
				children.addElement(new Integer(softBreak));
			}

			children.addElement(new Integer(pos));
		} else {
			while (textOffset + pos < textEnd) {
				if (ch == 0)
					children.addElement(new Integer(pos));

				pos++;
				ch = data[textOffset + pos];
			}
		}

		// Height shrinks to the lines present when they need less than the given height.
		this.height = Math.min(height, fontHeight * children.size());
		visibleLines = 0;
	}

	/**
	 * Draws lines firstLine to firstLine + height / fontHeight - 1 and counts them. hiddenBelow
	 * ends true only when the last line was skipped, as each drawn line resets it. Frame 0 marks
	 * text above, frame 1 text below; with arrowsBeside both sit under the text, shifted 3 pixels
	 * apart.
	 */
	private final void paintWrapped(Graphics g) {
		TextRenderer.selectFont(font);

		int fontHeight = TextRenderer.getFontHeight(font);
		int idx = 0;
		int lineStart = 0;

		boolean hiddenBelow = false;

		visibleLines = 0;

		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			int lineEnd = (Integer) e.nextElement();
			int drawX = x;

			if (idx >= firstLine && idx - firstLine < height / fontHeight) {
				if (textEnd == -1) {
					if (alignMode == 1) {
						int lineWidth = TextRenderer.substringWidth(Assets.memoryBuffer, textOffset,
								lineStart, lineEnd);
						// Centred lines get the spare width split evenly on both sides.
						drawX = (width - lineWidth) / 2 + x;
					}

					TextRenderer.drawSubstring(g, Assets.memoryBuffer, textOffset, drawX, y
							+ (idx - firstLine) * fontHeight, lineStart, lineEnd);
				} else {
					if (alignMode == 1) {
						int lineWidth = TextRenderer.stringWidth(Assets.memoryBuffer,
								textOffset + lineStart);
						drawX = (width - lineWidth) / 2 + x;
					}

					// In textEnd mode each line is its own zero-terminated string, so it is drawn
					// from its start without an end position.
					TextRenderer.drawString(g, Assets.memoryBuffer, textOffset + lineStart, drawX, y
							+ (idx - firstLine) * fontHeight, 0, TextRenderer.anchorCenter);
				}

				hiddenBelow = false;
				visibleLines++;
			} else {
				hiddenBelow = true;
			}

			// Skips the break or zero byte that ended this line.
			lineStart = lineEnd + 1;
			idx++;
		}

		if (firstLine != 0) {
			if (arrowsBeside)
				arrowSprite.setPosition(x + (width >> 1) - (arrowSprite.width >> 1) - 3, y
						+ visibleLines * fontHeight - 1);
			else
				arrowSprite.setPosition(x + (width >> 1) - (arrowSprite.width >> 1), y
						- 1 - arrowSprite.height);

			arrowSprite.currentFrame = 0;
			arrowSprite.paintSprite(g);
		}

		if (hiddenBelow) {
			if (arrowsBeside)
				arrowSprite.setPosition(x + (width >> 1) - (arrowSprite.width >> 1) + 3, y
						+ visibleLines * fontHeight + 1);
			else
				arrowSprite.setPosition(x + (width >> 1) - (arrowSprite.width >> 1), y
						+ visibleLines * fontHeight + 1);

			arrowSprite.currentFrame = 1;
			arrowSprite.paintSprite(g);
		}

		return;
	}

	private final boolean handleWrapKey(int key, boolean animate) {
		if (key == 1 || key == 64) {
			firstLine--;

			if (firstLine < 0) {
				firstLine = 0;
				return false;
			}

			if (animate) {
				scrollDirection = 1;
				scrollStartTime = System.currentTimeMillis();
			}

			return true;
		} else if (key == 2 || key == 4096) {
			firstLine++;

			if ((children.size() - firstLine + 1)
					* TextRenderer.getFontHeight(font) <= height) {
				firstLine--;
				return false;
			}

			if (animate) {
				scrollDirection = 2;
				scrollStartTime = System.currentTimeMillis();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * While the matching keyState bit stays set, total steps follow (t + t*t/2048) / 256 for t
	 * milliseconds held: 1024 ms gives 6, 2048 ms gives 16. Each call takes only the new steps,
	 * capped at half the visible lines; zeroing visibleLines stops further steps until the next
	 * paint counts them again, and the skipped steps are dropped because scrolledSteps still jumps
	 * to scaled.
	 */
	private final void updateWrap() {
		if (keyState == 0) {
			scrollDirection = 0;
			scrolledSteps = 0;
		}

		// keeps scrolling, faster the longer the key is held
		if ((scrollDirection & keyState) != 0) {
			int delta = (int) (System.currentTimeMillis() - scrollStartTime);
			int total = delta + (delta * delta >> 11);
			int scaled = total >> 8;
			int diff = scaled - scrolledSteps;

			if (diff > visibleLines / 2) {
				diff = visibleLines / 2;
				visibleLines = 0;
			}

			while (diff-- > 0)
				if (!handleWrapKey(scrollDirection, false))
					break;

			scrolledSteps = scaled;
		}

		return;
	}

	/**
	 * Starts empty and zero-width; addRow widens it. maxWidth here is the bound used by right
	 * scrolling.
	 */
	public final void initGrid(int x, int y, int alignWidth, int height,
			int lineHeight) {
		type = 8;
		this.x = x;
		this.y = y;
		width = 0;
		scrollX = 0;
		maxWidth = alignWidth;
		this.height = height;
		baseX = x;
		arrowSprite = GameScreen.getSprite(7);
		arrowOffsetX = 0;
		this.lineHeight = lineHeight;
		children = new Vector();
		scrollTop = 0;
	}

	/**
	 * Each Vector added by addRow is drawn as a column: its entries from scrollTop go one per
	 * lineHeight down the grid, shifted by scrollX and ending at the bottom or at the last entry.
	 * Afterwards arrows are drawn above when scrollTop is non-zero and below when the first Vector
	 * still has content past the bottom.
	 */
	public final void paintGrid(Graphics g) {
		int[] clip = new int[6];
		TextRenderer.saveClip(g, clip);
		TextRenderer.intersectClip(g, x, y, width + 1, height + 1);
		int maxRows = 0;

		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			Vector row = (Vector) e.nextElement();
			int offset = 0;
			int rowIndex = 0;
			if (row.size() > maxRows)
				maxRows = row.size();

			try {
				while (offset < height) {
					Widget child = (Widget) row.elementAt(scrollTop + rowIndex);
					int childX = child.x;
					// The shift binds after the subtraction, so an entry is centred in its line at
					// (lineHeight - height) / 2.
					child.setPosition(childX + scrollX,
							offset + y + (lineHeight - child.height >> 1));
					child.paint(g);
					// Restores x so scrollX is not added again next time; y stays at the drawn
					// row.
					child.setPosition(childX, -1);
					offset += lineHeight;
					rowIndex++;
				}
			} catch (ArrayIndexOutOfBoundsException _ex) {
			}
		}

		TextRenderer.restoreClip(g, clip);

		if (scrollTop != 0) {
			arrowSprite.setPosition(x + (width >> 1) - (arrowSprite.width >> 1) + arrowOffsetX, y
					- arrowSprite.height / 2 - 1 + arrowOffsetY);
			arrowSprite.currentFrame = 0;
			arrowSprite.paintSprite(g);
		}

		// The first Vector alone decides the down arrow. Its last entry is centred in a line
		// starting at 10 to find its bottom within a line: lineHeight 12 and height 8 give y 12,
		// so 10. With 6 entries and height 60, scrollTop 0 gives 5 * 12 + 10 = 70 > 63, so the
		// arrow shows; scrollTop 1 gives 58 and hides it.
		Vector column = (Vector) children.elementAt(0);
		Widget last = (Widget) column.elementAt(column.size() - 1);
		last.scrollIntoRange(10, lineHeight + 10);

		if ((column.size() - scrollTop - 1) * lineHeight + (last.y + last.height - 10) > height + 3) {
			arrowSprite.setPosition(x + (width >> 1) - (arrowSprite.width >> 1) + arrowOffsetX, y
					+ height - arrowSprite.height / 2 + 4);

			arrowSprite.currentFrame = 1;

			arrowSprite.paintSprite(g);
		}

		return;
	}

	/**
	 * x is relative to baseX. Entries are placed at that column, centred or left-aligned by the
	 * widest entry, and the grid bounds grow to cover them. With baseX 10, width 0 and centred x
	 * 30 with widest 20, right becomes 40, so width is 40.
	 */
	public final void addRow(Vector row, int x, boolean centered) {
		int widest = 0;

		for (Enumeration e = row.elements(); e.hasMoreElements();) {
			int childWidth = ((Widget) e.nextElement()).width;

			if (childWidth > widest)
				widest = childWidth;
		}

		int left = this.x - baseX;
		int right = left + width;

		if (centered) {
			int halfWidth = widest / 2;
			int remainder = widest & 1;

			if (x - halfWidth < left)
				left = x - halfWidth;

			if (x + halfWidth + remainder > right)
				right = x + halfWidth + remainder;
		} else {
			if (x < left)
				left = x;

			if (x + widest > right)
				right = x + widest;
		}

		// Content reaching left of baseX moves the grid's own x left.
		if (left < 0)
			this.x = baseX + left;

		width = right - left;

		for (Enumeration e = row.elements(); e.hasMoreElements();) {
			Widget child = (Widget) e.nextElement();
			int childWidth = child.width;

			if (centered)
				child.setPosition(baseX + x - (childWidth >> 1), -1);
			else
				child.setPosition(baseX + x, -1);
		}

		children.addElement(row);
	}

	private final void updateRows() {
		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			Vector row = (Vector) e.nextElement();

			for (Enumeration r = row.elements(); r.hasMoreElements();)
				((Widget) r.nextElement()).update();
		}
	}

	/**
	 * Only the horizontal delta goes to the entries, since paintGrid sets their y on every paint.
	 */
	private final void moveRows(int x, int y) {
		int dx = x - this.x;
		this.x = x;
		this.y = y;

		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			Vector row = (Vector) e.nextElement();

			for (Enumeration r = row.elements(); r.hasMoreElements();) {
				Widget child = (Widget) r.nextElement();
				child.setPosition(child.x + dx, -1);
			}
		}
	}

	/**
	 * Keys 1/64 and 2/4096 scroll by one entry, limited the same way as the arrows; 4/256 and
	 * 8/1024 move scrollX by 20 pixels, left only while scrollX is negative. Keys the grid does
	 * not take go to the entries in order.
	 */
	private final boolean handleGridKey(int key) {
		if (key == 1 || key == 64) {
			if (scrollTop > 0) {
				scrollTop--;
				return true;
			}
		} else if (key == 2 || key == 4096) {
			Vector column = (Vector) children.elementAt(0);
			Widget last = (Widget) column.elementAt(column.size() - 1);
			last.scrollIntoRange(10, lineHeight + 10);

			if ((column.size() - scrollTop - 1) * lineHeight + (last.y + last.height - 10) > height + 3) {
				scrollTop++;
				return true;
			}
		} else if (key == 4 || key == 256) {
			if (scrollX < 0) {
				scrollX += 20;
				return true;
			}
		} else if (key == 8 || key == 1024) {
			if (scrollX + width >= maxWidth) {
				scrollX -= 20;
				return true;
			}
		}

		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			Vector row = (Vector) e.nextElement();

			for (Enumeration r = row.elements(); r.hasMoreElements();)
				if (((Widget) r.nextElement()).handleKey(key))
					return true;
		}
		return false;
	}

	/**
	 * Height leaves room for the text, a 3-pixel cursor bar with 1 pixel of gap, and a line in
	 * font 1. The zero at offset + maxLength means the buffer needs maxLength + 1 bytes from
	 * offset, and editing resumes at the end of the existing text.
	 */
	public final void initInput(int primaryFontId, byte[] buffer, int offset,
			int maxLength, int maxWidth, int secondaryFontId, int secondaryMaxWidth,
			int x, int y) {
		type = 9;
		this.x = x;
		this.y = y;
		width = 0;
		this.maxWidth = maxWidth;
		this.secondaryMaxWidth = secondaryMaxWidth;
		font = primaryFontId;
		secondaryFont = secondaryFontId;
		height = TextRenderer.getFontHeight(primaryFontId) + 3
				+ 1 + TextRenderer.getFontHeight(1);
		this.buffer = buffer;
		bufferOffset = offset;
		pressCount = 0;
		lastTime = 0L;
		lastKey = 0;
		this.maxLength = maxLength;
		buffer[offset + maxLength] = 0;
		cursor = TextRenderer.stringLength(buffer, offset);
	}

	/**
	 * The cursor bar, one fixed glyph wide, is shown for 512 ms and hidden for 512 ms. The string
	 * for text id 124 is drawn below in font 1 once the cursor has left position 0.
	 */
	public final void paintInput(Graphics g) {
		int fontHeight = TextRenderer.getFontHeight(font);
		TextRenderer.selectFont(font);
		TextRenderer.drawString(g, buffer, bufferOffset, x, y, 0, 20);

		// blinking cursor
		if ((System.currentTimeMillis() >> 9) % 2 == 0L) {
			int cursorWidth = TextRenderer.getCharWidth((byte) 104);
			int cursorX = x
					+ TextRenderer.substringWidth(buffer, bufferOffset, 0, cursor);
			g.setColor(16777215);
			g.fillRect(cursorX, y + fontHeight, cursorWidth, 3);
		}

		if (cursor != 0) {
			TextRenderer.selectFont(1);
			TextRenderer.drawString(g, buffer, GameScreen.textOffset(124), x, y
					+ fontHeight + 4, 0, 20);
		}

		return;
	}

	private final void tickInput() {
		// a pending character is committed after one second
		if (lastTime != 0L && lastTime + 1000 < System.currentTimeMillis()) {
			if (cursor < maxLength)
				cursor++;

			lastTime = 0L;
		}

		return;
	}

	/**
	 * Multi-tap entry: pressing the same key while a character is pending steps it through that
	 * key's values; a different key commits it first. Key 64 pressed four times writes 97, 98, 99
	 * and then 50 at the cursor, and a fifth press returns to 97.
	 */
	private final boolean handleInputKey(int key) {
		boolean sameKey = false;

		if (lastTime == 0L) {
			pressCount = 0;
		} else {
			sameKey = true;

			if (key == lastKey)
				pressCount++;
			else {
				cursor++;
				pressCount = 0;
			}
		}

		// A commit at the last slot would push the cursor past maxLength.
		if (cursor > maxLength)
			cursor = maxLength;

		lastKey = key;
		lastTime = System.currentTimeMillis();

		// multi-tap keypad: repeated presses cycle through the key's characters
		if (cursor < maxLength) {
			switch (key) {
				case 16:
					if (pressCount % 2 == 1)
						buffer[bufferOffset + cursor] = (byte) 48;
					else
						buffer[bufferOffset + cursor] = (byte) 32;

					break;
				case 32:
					buffer[bufferOffset + cursor] = (byte) 49;
					break;
				case 64:
					if (pressCount % 4 == 3)
						buffer[bufferOffset + cursor] = (byte) 50;
					else
						buffer[bufferOffset + cursor] = (byte) (97 + pressCount % 4);

					break;
				case 128:
					if (pressCount % 4 == 3)
						buffer[bufferOffset + cursor] = (byte) 51;
					else
						buffer[bufferOffset + cursor] = (byte) (100 + pressCount % 4);

					break;
				case 256:
					if (pressCount % 4 == 3)
						buffer[bufferOffset + cursor] = (byte) 52;
					else
						buffer[bufferOffset + cursor] = (byte) (103 + pressCount % 4);

					break;
				case 512:
					if (pressCount % 4 == 3)
						buffer[bufferOffset + cursor] = (byte) 53;
					else
						buffer[bufferOffset + cursor] = (byte) (106 + pressCount % 4);

					break;
				case 1024:
					if (pressCount % 5 == 4)
						buffer[bufferOffset + cursor] = (byte) -15;
					else if (pressCount % 5 == 3)
						buffer[bufferOffset + cursor] = (byte) 54;
					else
						buffer[bufferOffset + cursor] = (byte) (109 + pressCount % 5);

					break;
				case 2048:
					if (pressCount % 5 == 4)
						buffer[bufferOffset + cursor] = (byte) 55;
					else
						buffer[bufferOffset + cursor] = (byte) (112 + pressCount % 5);

					break;
				case 4096:
					if (pressCount % 4 == 3)
						buffer[bufferOffset + cursor] = (byte) 56;
					else
						buffer[bufferOffset + cursor] = (byte) (116 + pressCount % 4);

					break;
				case 8192:
					if (pressCount % 5 == 4)
						buffer[bufferOffset + cursor] = (byte) 57;
					else
						buffer[bufferOffset + cursor] = (byte) (119 + pressCount % 5);

					break;
				case 16384:
					lastTime = 0L;
					break;
				// This key commits a pending character and is consumed; with nothing pending it is
				// passed on.
				case 65536:
					lastTime = 0L;

					if (!sameKey)
						return false;
					break;
				default:
					lastTime = 0L;
					return false;
			}

			// Zeroing the next byte keeps the pending character as the string's last byte.
			if (lastTime != 0L)
				buffer[bufferOffset + cursor + 1] = 0;
		} else {
			// With the buffer full only delete is accepted.
			if (key != 16384)
				return false;
		}

		// delete
		if (key == 16384) {
			// If a character was pending, the commit above has already advanced the cursor, so
			// this removes the pending character; otherwise it removes the last committed one.
			cursor--;

			if (cursor < 0)
				cursor = 0;

			buffer[bufferOffset + cursor] = 0;
			lastTime = 0L;
		}

		// The text has to fit maxWidth in the primary font and secondaryMaxWidth in the secondary
		// font; if not, the character at the cursor is cut and any pending entry is dropped.
		TextRenderer.selectFont(font);
		width = TextRenderer.stringWidth(buffer, bufferOffset);
		TextRenderer.selectFont(secondaryFont);

		if (width > maxWidth || TextRenderer.stringWidth(buffer, bufferOffset) > secondaryMaxWidth) {
			buffer[bufferOffset + cursor] = 0;
			TextRenderer.selectFont(font);
			width = TextRenderer.stringWidth(buffer, bufferOffset);
			lastTime = 0L;
		}

		return true;
	}

	/**
	 * Height leaves one arrow height above and below the number.
	 */
	public final void initNumber(int fontId, byte[] buffer, int offset, int x, int y,
			int value, int min, int max, int step) {
		type = 11;
		this.x = x;
		this.y = y;
		font = fontId;
		TextRenderer.selectFont(fontId);
		this.buffer = buffer;
		bufferOffset = offset;
		setValueText(value);
		arrowSprite = GameScreen.getSprite(7);
		arrowX = -1;
		height = TextRenderer.getFontHeight(fontId) + arrowSprite.height * 2;
		minValue = min;
		maxValue = max;
		this.step = step;
	}

	/**
	 * Writes the decimal digits followed by a zero byte, so the buffer needs room for a sign, the
	 * digits and the terminator; width is measured with whichever font TextRenderer currently has
	 * selected.
	 */
	private final void setValueText(int newValue) {
		value = newValue;
		String text = Integer.toString(value);
		int len = text.length();

		for (int i = 0; i < len; i++)
			buffer[bufferOffset + i] = (byte) text.charAt(i);

		buffer[bufferOffset + len] = 0;
		width = TextRenderer.stringWidth(buffer, bufferOffset);
	}

	/**
	 * Draws the digits through a temporary text-line widget one arrow height down. The arrow
	 * column is computed from the width at first paint and kept afterwards. Each arrow shows only
	 * when another step stays within range.
	 */
	public final void paintNumber(Graphics g) {
		Widget text = new Widget();
		text.initByteText(buffer, bufferOffset, font, x, y + arrowSprite.height);
		text.paint(g);

		if (arrowX == -1)
			arrowX = x + (width - arrowSprite.width) / 2;

		if (value + step <= maxValue) {
			arrowSprite.setPosition(arrowX, y);
			arrowSprite.currentFrame = 0;
			arrowSprite.paintSprite(g);
		}

		if (value - step >= minValue) {
			arrowSprite.setPosition(arrowX, y + height - arrowSprite.height);
			arrowSprite.currentFrame = 1;
			arrowSprite.paintSprite(g);
		}
		return;
	}

	/**
	 * Keys 1/64 add step and 2/4096 subtract it, only when the result stays within [minValue,
	 * maxValue]: value 5, step 2 and max 6 refuse the increase and return false.
	 */
	private final boolean handleNumberKey(int key) {
		if (key == 1 || key == 64) {
			if (value + step <= maxValue) {
				value += step;
				setValueText(value);
				return true;
			}
		} else if (key == 2 || key == 4096) {
			if (value - step >= minValue) {
				value -= step;
				setValueText(value);
				return true;
			}
		}

		return false;
	}
}
