/*
 * Tests TextRenderer's widths, clipping and short reads and writes, and GameScreen's time text,
 * medal ranking, result sorting, record updates and save and load. Private members are reached by
 * reflection on a second GameScreen. Statics such as the text buffer, language and player count
 * stay shared with the running game, so some tests hold the canvas lock and put shared values
 * back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import fensaro.SouthParkVodafone;

/** Text widths and clipping, and the menu screen's ranking, medals, records, times and saves. */
public class ScreenRulesTest extends GameHarness
{
	/**
	 * A separate instance, so setting its fields leaves the menu screen the game paints untouched.
	 */
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception
	{
		startGame();
		screen = new GameScreen();
	}

	/**
	 * Invokes the first declared method with that name, so the name must not be overloaded, and
	 * the arguments must fit its parameters after unboxing.
	 */
	private static Object call(String name, Object... args) throws Exception
	{
		for (Method m : GameScreen.class.getDeclaredMethods())
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(screen, args);
			}
		throw new NoSuchMethodException(name);
	}

	private static void set(String name, Object value) throws Exception
	{
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(screen, value);
	}

	/**
	 * The renderer reads a string up to a 0 byte, so one is appended.
	 */
	private static byte[] bytes(String s)
	{
		return (s + "\0").getBytes();
	}

	@Test
	public void widthsFollowTheFontTablesAndClipsStayOnScreen() throws Exception
	{
		// the game paints with the same fonts and clip cache: holding the canvas keeps it from painting
		synchronized (SouthParkVodafone.canvas)
		{
			TextRenderer.selectFont(0);
			assertEquals(12, TextRenderer.getFontHeight(0));
			// letters 6, capitals 7, digits 6, a full stop 2, a space 3, one pixel between
			assertEquals(6 + 1 + 7 + 1 + 6 + 1 + 2, TextRenderer.stringWidth(bytes("aB1."), 0));
			assertEquals(6 + 1 + 3 + 1 + 6, TextRenderer.stringWidth(bytes("a b"), 0));
			assertEquals(0, TextRenderer.stringWidth(bytes(""), 0));
			// Offset 0, from index 1 up to 3, is "bc": 6 + 1 + 6.
			assertEquals(6 + 1 + 6, TextRenderer.substringWidth(bytes("abcd"), 0, 1, 3));
			// From offset 1 only "b" comes before the 0 byte, so an end of 5 still measures one
			// letter, 6.
			assertEquals(6, TextRenderer.substringWidth(bytes("ab"), 1, 0, 5));
			TextRenderer.selectFont(2);
			assertEquals(5 + 1 + 5, TextRenderer.stringWidth(bytes("na"), 0));
			assertEquals(5, TextRenderer.getCharWidth((byte) 0xf1));

			Graphics g = Image.createImage(176, 220).getGraphics();
			int[] clip = new int[4];
			TextRenderer.resetClip(null);
			TextRenderer.getClip(g, clip);
			assertArrayEquals(new int[] { 0, 0, 176, 220 }, clip);
			TextRenderer.setClipRect(g, -10, -10, 50, 50);
			TextRenderer.getClip(g, clip);
			// The rectangle from -10 to 40 is cut at the screen edge, leaving 0 to 40 on each
			// axis.
			assertArrayEquals(new int[] { 0, 0, 40, 40 }, clip);
			TextRenderer.intersectClip(g, 20, 30, 100, 100);
			TextRenderer.getClip(g, clip);
			// 0..40 × 0..40 meets 20..120 × 30..130 in 20..40 × 30..40, which is width 20 and
			// height 10.
			assertArrayEquals(new int[] { 20, 30, 20, 10 }, clip);
			// no overlap: an empty clip at the origin
			TextRenderer.intersectClip(g, 100, 100, 10, 10);
			TextRenderer.getClip(g, clip);
			assertArrayEquals(new int[] { 0, 0, 0, 0 }, clip);

			// saved with its translation, restored after another
			TextRenderer.setClipRect(g, 5, 6, 7, 8);
			int[] saved = new int[6];
			TextRenderer.saveClip(g, saved);
			g.translate(10, 20);
			TextRenderer.setClipRect(g, 0, 0, 500, 500);
			TextRenderer.getClip(g, clip);
			// After translating by 10, 20 the screen's far corner sits at 166, 200, so the 500
			// square is cut there.
			assertArrayEquals(new int[] { 0, 0, 166, 200 }, clip);
			TextRenderer.restoreClip(g, saved);
			assertEquals(0, g.getTranslateX());
			TextRenderer.getClip(g, clip);
			assertArrayEquals(new int[] { 5, 6, 7, 8 }, clip);

			byte[] table = new byte[4];
			TextRenderer.writeShort(table, 2, (short) -2);
			assertEquals(-2, TextRenderer.readShortAt(table, 2));
			// readShort takes a base offset and a short index: index 1 from offset 0 is bytes 2
			// and 3.
			assertEquals(-2, TextRenderer.readShort(table, 0, 1));
		}
	}

	@Test
	public void aSystemFontDrawsTheCallersTextAndAWidgetWithoutClipReachesTheWholeScreen() throws Exception
	{
		synchronized (SouthParkVodafone.canvas)
		{
			Object[] fonts = (Object[]) get(new TextRenderer(), "fontTable");
			Font font = Font.getDefaultFont();
			// Slot 3 gets a system font; the finally block empties it again and reselects font 0,
			// so the game keeps drawing with its own font.
			fonts[3] = font;
			try
			{
				TextRenderer.selectFont(3);
				// no slot: the system font stays
				TextRenderer.selectFont(-1);
				// white text on black
				Image drawn = Image.createImage(60, 30), expected = Image.createImage(60, 30);
				Graphics d = drawn.getGraphics(), e = expected.getGraphics();
				d.fillRect(0, 0, 60, 30);
				e.fillRect(0, 0, 60, 30);
				// Draws the bytes from index 2 up to 4 of "xxHi", that is "Hi", at 0, 0.
				TextRenderer.drawSubstring(d, bytes("xxHi"), 0, 0, 0, 2, 4);
				e.setFont(font);
				e.setColor(0xFFFFFF);
				// The expected image uses the same font in white, with 'i' placed one 'H' width to
				// the right.
				e.drawChar('H', 0, 0, 0);
				e.drawChar('i', font.charWidth('H'), 0, 0);
				int[] a = new int[60 * 30], b = new int[60 * 30];
				drawn.getRGB(a, 0, 60, 0, 0, 60, 30);
				expected.getRGB(b, 0, 60, 0, 0, 60, 30);
				assertArrayEquals(b, a);
			}
			finally
			{
				fonts[3] = null;
				TextRenderer.selectFont(0);
			}

			// a widget painted with its clip off covers the lower part of a 176 x 220 screen too
			Widget fill = new Widget();
			fill.initFillRect(0, 190, 176, 20, 255, 0, 0);
			fill.setClipEnabled(false);
			Image screen = Image.createImage(176, 220);
			TextRenderer.resetClip(null);
			fill.paint(screen.getGraphics());
			int[] pixel = new int[1];
			screen.getRGB(pixel, 0, 1, 10, 200, 1, 1);
			// Pixel 10, 200 lies inside the red rectangle, which spans y 190 to 210.
			assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
		}
	}

	@Test
	public void timesAreWrittenAsMinutesSecondsAndTenths() throws Exception
	{
		byte[] cell = bytes("0:00.0");
		GameScreen.writeTime(cell, 0, 83450);
		// 83450 ms is 1 minute 23.45 seconds; the tenths digit is cut rather than rounded, giving
		// 1:23.4.
		assertEquals("1:23.4", new String(cell, 0, 6));
		GameScreen.writeTime(cell, 0, 9999);
		assertEquals("0:09.9", new String(cell, 0, 6));
	}

	@Test
	public void standingsRankByWeightedMedalsAndMedalsCountByRank() throws Exception
	{
		int[] medals = new int[8];
		set("medals", medals);
		// addMedal takes a slot and a rank. Rank 0 adds 0x010000, rank 1 adds 0x000100 and rank 2
		// adds 0x000001, so each medal kind counts in its own byte.
		call("addMedal", 1, 0);
		call("addMedal", 2, 1);
		call("addMedal", 2, 1);
		call("addMedal", 3, 2);
		call("addMedal", 3, 2);
		call("addMedal", 3, 2);
		assertEquals(0x010000, medals[1]);
		assertEquals(0x000200, medals[2]);
		assertEquals(0x000003, medals[3]);
		// a gold weighs 3, a silver 2, a bronze 1; equal weights go to the better medals
		int[] order = (int[]) call("sortedSlots");
		// Weights: slot 2 has two silvers, worth 4; slot 1 has one gold, worth 3; slot 3 has three
		// bronzes, also worth 3. Slot 1 ranks above slot 3 on its gold.
		assertArrayEquals(new int[] { 2, 1, 3 }, java.util.Arrays.copyOf(order, 3));
	}

	@Test
	public void resultsRankTimesUpAndPointsDownAndSetRecords() throws Exception
	{
		int[] slots = { 0, 1, 2, 3, 4, 5, 6, 7 };
		int[] values = { 300, Integer.MIN_VALUE, 100, 200, Integer.MIN_VALUE, 400, 50, 250 };
		set("mode", 15);
		set("sequenceIndex", 0);
		// With sequenceIndex 0 the values rank upward as times: 50, 100, 200, 250, 300, 400 give
		// slots 6, 2, 3, 7, 0, 5. The two Integer.MIN_VALUE slots fall outside the first six.
		call("sortByValue", slots, values);
		assertArrayEquals(new int[] { 6, 2, 3, 7, 0, 5 }, java.util.Arrays.copyOf(slots, 6));
		set("sequenceIndex", 1);
		call("sortByValue", slots, values);
		assertArrayEquals(new int[] { 5, 0, 7, 3, 2, 6 }, java.util.Arrays.copyOf(slots, 6));

		// a time below the record (kept in tenths) is a record, an empty slot never is
		int[] results = new int[8];
		set("scores", results);
		set("sequenceIndex", 0);
		int record = GameScreen.textOffset(40);
		TextRenderer.writeShort(Assets.memoryBuffer, record, (short) 5300);
		results[0] = Integer.MIN_VALUE;
		assertFalse((Boolean) call("updateRecord", 0, false));
		results[0] = 53000;
		// 53000 ms equals the stored 5300 tenths exactly, and a tie is not a record.
		assertFalse((Boolean) call("updateRecord", 0, false));
		results[0] = 52900;
		assertTrue((Boolean) call("updateRecord", 0, false));
		// The new record is stored in tenths: 52900 / 10 = 5290.
		assertEquals(5290, TextRenderer.readShortAt(Assets.memoryBuffer, record));
		// points above the record are one
		set("sequenceIndex", 1);
		int points = GameScreen.textOffset(41);
		results[1] = TextRenderer.readShortAt(Assets.memoryBuffer, points);
		assertFalse((Boolean) call("updateRecord", 1, false));
		results[1]++;
		assertTrue((Boolean) call("updateRecord", 1, false));
	}

	@Test
	public void aSavedGameLoadsBackTheSameState() throws Exception
	{
		GameScreen.language = 2;
		int[] results = { 1, 2, 3, 4, 5, 6, 7, Integer.MIN_VALUE };
		int[] medals = { 0x010203, 0, 0, 0, 0, 0, 0, 9 };
		set("scores", results.clone());
		set("medals", medals.clone());
		set("sequenceIndex", 3);
		set("mode", 15);
		set("newSlot", true);
		// playerCount is static, so it is set with a null target.
		Field players = GameScreen.class.getDeclaredField("playerCount");
		players.setAccessible(true);
		players.set(null, 2);
		// The 22 bytes from text 13 on are copied, so the names can be compared after they are
		// cleared and loaded back.
		byte[] names = java.util.Arrays.copyOfRange(Assets.memoryBuffer, GameScreen.textOffset(13), GameScreen.textOffset(13) + 22);
		call("saveGame", true, false);

		GameScreen.language = 0;
		set("scores", new int[8]);
		set("medals", new int[8]);
		set("sequenceIndex", 0);
		set("mode", 0);
		set("newSlot", false);
		players.set(null, 0);
		java.util.Arrays.fill(Assets.memoryBuffer, GameScreen.textOffset(13), GameScreen.textOffset(13) + 22, (byte) 0);
		// Every field is cleared first, so the checks below can only pass on values that loadGame
		// read back.
		assertTrue((Boolean) call("loadGame", true));

		assertEquals(2, GameScreen.language);
		assertArrayEquals(results, (int[]) get(screen, "scores"));
		assertArrayEquals(medals, (int[]) get(screen, "medals"));
		assertEquals(3, get(screen, "sequenceIndex"));
		assertEquals(15, get(screen, "mode"));
		assertEquals(true, get(screen, "newSlot"));
		assertEquals(2, players.get(null));
		assertArrayEquals(names, java.util.Arrays.copyOfRange(Assets.memoryBuffer, GameScreen.textOffset(13), GameScreen.textOffset(13) + 22));
		// language is static and shared with the running game, so it is put back to 0.
		GameScreen.language = 0;
	}
}
