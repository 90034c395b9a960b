/*
 * Draws text on a MIDP Graphics, either with a platform Font or with a bitmap font image cut up by
 * a byte table of glyph metrics, and also keeps a clip rectangle in static fields. setFontImage
 * stores a font in a slot, and selectFont makes one slot current and precomputes offsets into its
 * table. The width and draw methods then all read that shared state. Strings are byte arrays ended
 * by a zero byte. The clip helpers record the last rectangle they set, so getClip returns that
 * record rather than asking the Graphics. The file also loads resources and reads and writes
 * big-endian shorts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class TextRenderer {
    /**
     * Set once by setMidlet: the first non-null value stays and later calls are ignored.
     */
    private static MIDlet midlet=null;

    /**
     * Shared scratch of four ints (x, y, width, height); drawSubstring keeps the clip in it while
     * it narrows the clip for each glyph.
     */
    private static int[] savedClip = new int[4];
    private static int clipX, clipY, clipWidth, clipHeight;

    private static int fontColor = 0xFFFFFF;

    /**
     * Slot chosen by selectFont; -1 means no slot.
     */
    private static int currentFontIndex = -1;
    private static boolean useImageFont;
    private static int maxFonts = 5;

    private static int letterSpacing = 1;
    private static int spaceWidth = 3;

    /**
     * Each slot holds an Image (bitmap font) or a Font; selectFont uses instanceof to tell which.
     */
    private static Object[] fontTable = new Object[maxFonts];
    /**
     * One metrics table for every slot: each slot's offset points at its header inside this array,
     * so all bitmap fonts must live in the array passed last to setFontImage.
     */
    private static byte[] fontData;
    private static int[] fontOffsets = new int[maxFonts];

    private static Font currentFont;
    /**
     * Sentinel passed as drawString's align to ask for horizontal centring on the screen.
     */
    public static int anchorCenter = -1;

    private static int glyphBase;
    private static boolean hasLowercase;
    private static boolean hasUppercase;
    private static boolean wideUppercase;
    private static boolean hasDigits;
    private static boolean hasSymbols;
    private static int lowerOffset;
    private static int upperOffset;
    private static int digitOffset;

    public static Random random = new Random(System.currentTimeMillis());

    public TextRenderer() {
    }

    public static final void setMidlet(MIDlet newMidlet) {
        if (midlet==null)
            midlet = newMidlet;

    }

    public static final MIDlet getMidlet() {
        return midlet;
    }

    /**
     * buffer needs six ints: the translation x and y, then the recorded clip x, y, width and
     * height.
     */
    public static final void saveClip(Graphics g, int[] buffer) {
        buffer[0] = g.getTranslateX();
        buffer[1] = g.getTranslateY();
        getClip(g, savedClip);
        buffer[2] = savedClip[0];
        buffer[3] = savedClip[1];
        buffer[4] = savedClip[2];
        buffer[5] = savedClip[3];
    }

    /**
     * Translates by the difference from the current translation so the saved origin comes back
     * exactly, then clamps the saved clip again.
     */
    public static final void restoreClip(Graphics g, int[] savedClip) {
        g.translate(savedClip[0] - g.getTranslateX(), savedClip[1] - g.getTranslateY());
        setClipRect(g, savedClip[2], savedClip[3], savedClip[4], savedClip[5]);
    }

    /**
     * Resets only the recorded rectangle to the full screen; the Graphics clip stays as it is
     * until setClipRect runs.
     */
    public static final void resetClip(Canvas screen) {
        clipX = 0;
        clipY = 0;
        clipWidth = Assets.getScreenWidth();
        clipHeight = Assets.getScreenHeight();
    }

    public static final void getClip(Graphics g, int[] buffer) {
        buffer[0] = clipX;
        buffer[1] = clipY;
        buffer[2] = clipWidth;
        buffer[3] = clipHeight;
    }

    public static final void applyClip(Graphics g, int[] buffer) {
        setClipRect(g, buffer[0], buffer[1], buffer[2], buffer[3]);
    }

    /**
     * Clamps the rectangle to the screen in translated coordinates, where the screen spans from
     * minus the translation to that plus the screen size. Example: translation x 10 and a 240-wide
     * screen give tx -10 and maxX 230, so x -20 with width 100 becomes x -10 with width 90.
     */
    public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
        int tx = -g.getTranslateX();
        int ty = -g.getTranslateY();
        int maxX = tx + Assets.getScreenWidth();
        int maxY = ty + Assets.getScreenHeight();
        int x1 = Math.max(x, tx);
        int y1 = Math.max(y, ty);
        int x2 = Math.min(x+width, maxX);
        int y2 = Math.min(y+height, maxY);
        int w = x2-x1;
        int h = y2-y1;

        // No overlap with the screen gives a zero-size clip at the screen's corner, so nothing is
        // drawn.
        if (w <= 0 || h <= 0) {
            x1 = tx;
            y1 = ty;
            w = 0;
            h = 0;
        }

        clipX = x1;
        clipY = y1;
        clipWidth = w;
        clipHeight = h;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Intersects with the recorded clip first; when the two don't overlap the width or height goes
     * negative and setClipRect turns it into an empty clip.
     */
    public static final void intersectClip(Graphics g, int x, int y, int width, int height) {
        int x1 = Math.max(x, clipX);
        int y1 = Math.max(y, clipY);
        int x2 = Math.min(x+width, clipX+clipWidth);
        int y2 = Math.min(y+height, clipY+clipHeight);
        setClipRect(g, x1, y1, x2-x1, y2-y1);
    }

    /**
     * Drops the old image reference and asks for a collection before the new image takes the slot.
     */
    public static final void setFontImage(Image fontImage, byte[] data, int offset, int index) {

        if (fontTable[index] !=null) {
            fontTable[index] =null;
            System.gc();
        }

        fontTable[index] = fontImage;

        fontData = data;
        fontOffsets[index] = offset;
    }

    /**
     * Table header: byte 0 line height, byte 1 padding, byte 2 flags, byte 3 row count, then one
     * length byte per row, then two bytes (x in image, width) per letter and digit glyph, then
     * three-byte symbol records (char, x, width) ended by -1.
     */
    public static final void selectFont(int index) {
        currentFontIndex = index;
        // With index -1 this is skipped, so the Image-or-Font choice from the previous call stays.
        if (currentFontIndex!=-1)
            useImageFont = fontTable[index] instanceof Image;
        if (useImageFont && currentFontIndex!=-1) {
            glyphBase = fontOffsets[currentFontIndex];
            // header flags: 1 lowercase, 2 uppercase, 4 digits, 8 symbols
            byte flags;
            hasLowercase = ((flags = fontData[glyphBase+2]) & 1) != 0;
            hasUppercase = (flags & 2) != 0;
            hasDigits = (flags & 4) != 0;
            hasSymbols = (flags & 8) != 0;
            // These are byte counts of each glyph-pair block, 26 pairs for each letter case and 10
            // for digits; digitOffset ends up as the start of the symbol records.
            lowerOffset = (hasLowercase ? 52 : 0);
            upperOffset = (hasUppercase ? 52 : 0)+lowerOffset;
            digitOffset = (hasDigits ? 20 : 0)+upperOffset;
            // shift so that offset + 2*character indexes the width table directly
            lowerOffset -= 130;
            upperOffset -= 96;
        } else {
            if (!useImageFont && index!=-1)
                currentFont = (Font)fontTable[index];
            glyphBase = 0;
            hasLowercase = false;
            hasUppercase = false;
            hasDigits = false;
            hasSymbols = false;
            lowerOffset = 0;
            upperOffset = 0;
            digitOffset = 0;
        }
    }

    /**
     * Which branch runs depends on the currently selected font's kind, not on slot num.
     */
    public static final int getFontHeight(int num) {
        return(useImageFont) ? fontData[fontOffsets[num]+0] : ((Font)fontTable[num]).getHeight();
    }

    public static final int getCharWidth(byte chr) {
        byte c;
        int width = 0;
        if (useImageFont) {
            // Four header bytes plus the row-length bytes; glyph pairs start this far past
            // glyphBase.
            int maxGlyphs = 4+fontData[glyphBase+3];
            if ((c = chr)!=0) {
                int index = -1;
                // Lowercase index is 2*(c-97), so 'a' reads the first pair. Uppercase 'A' gives
                // lowerOffset+130, which is 52 or 0, the start of the uppercase pairs. Digit '0'
                // gives upperOffset+96, the start of the digit pairs.
                if (hasLowercase && c>=97 && c<97+26)
                    index = 2*c-130-64;
                else if (c>=65 && c<65+26) {
                    if (wideUppercase)
                        index = 2*c-130;
                    else if (hasUppercase)
                        index = lowerOffset+2*c;
                } else if (hasDigits && c>=48 && c<48+10)
                    index = upperOffset+2*c;
                else {
                    // Symbol records are scanned from just past the digit pairs; pos is the
                    // record's byte offset, and the +1 in index makes the width read the record's
                    // third byte.
                    int pos = findGlyph(c, maxGlyphs+digitOffset);
                    if (hasSymbols && pos!=-1)
                        index = digitOffset+pos+1;
                }
                // Characters with no glyph measure 0, except space, which uses spaceWidth.
                if (index!=-1)
                    width = fontData[glyphBase+maxGlyphs+index+1];
                else if (c==' ')
                    width = spaceWidth;
                else if (c==10 || c==13)
                    width = 0;
            }
        } else
            width = currentFont.charWidth((char)(chr & 0xff));
        return width;
    }

    /**
     * Steps through three-byte symbol records from offset until the -1 end marker and returns the
     * matching record's offset relative to the start, or -1.
     */
    private static final int findGlyph(int chr, int offset) {
        int o = offset;
        int pos;
        for (pos = fontOffsets[currentFontIndex]; fontData[pos+o]!=-1; o += 3)
            if (chr==fontData[pos+o])
                return o-offset;
        return -1;
    }

    /**
     * Counts bytes up to the zero terminator, which must be present.
     */
    public static final int stringLength(byte[] source, int offset) {
        int length = 0;
        int index = offset;
        byte ch = source[index];
        while (ch!=0) {
            length++;
            index++;
            ch = source[index];
        }
        return length;
    }

    /**
     * offset itself is the cursor, so the loop stops at end or at a zero byte, whichever comes
     * first.
     */
    public static final int substringWidth(byte[] source, int offset, int start, int end) {
        if (useImageFont) {
            int width = 0;
            int w = 0;
            int index1 = offset+start;
            int index2 = offset+end;
            byte ch = source[index1];
            while (ch!=0 && offset+start<index2) {
                offset++;
                w += getCharWidth(ch)+letterSpacing;
                ch = source[offset+start];
            }
            // Spacing follows every glyph but the last: widths 4 and 5 with spacing 1 give 11,
            // minus 1 is 10.
            width = w-(w>0 ? letterSpacing : 0);
            return width;
        }
        // With a platform font, the whole zero-terminated string is built and the Font measures
        // from start over end-start chars.
        int len = stringLength(source, offset);
        String s = new String(source, offset, len);
        int length=end-start;
        return currentFont.substringWidth(s, start, length);
    }

    public static final int stringWidth(byte[] source, int offset) {
        if (useImageFont) {
            int width = 0;
            int index = offset;
            int w = 0;
            byte ch = source[index];
            while (ch!=0) {
                w += getCharWidth(ch)+letterSpacing;
                offset++;
                ch = source[offset];
            }
            width = w-(w>0 ? letterSpacing : 0);
            return width;
        } else {
            int temp = stringLength(source, offset);
            int width = 0;
            // A null currentFont raises NullPointerException here, and the width stays 0.
            try {
                String s = new String(source, offset, temp);
                width = currentFont.stringWidth(s);
            } catch(NullPointerException e) {}
            return width;
        }
    }

    /**
     * A bitmap-font char is wrapped as a one-char zero-terminated string and goes through
     * drawString.
     */
    public static final void drawChar(Graphics g, char c, int x, int y, int anchor) {

        if (useImageFont) {
            byte[] bs = new byte[2];
            bs[0] = (byte)c;
            bs[1] = (byte)0;
            drawString(g, bs, 0, x, y, 0, anchor);
        } else {
        	g.setFont(currentFont);
            g.setColor(fontColor);
            g.drawChar(c, x, y, anchor);
        }
    }

    /**
     * With a bitmap font, each glyph is drawn by placing the whole font image so the glyph's cell
     * lands at the pen and clipping to that cell. The clip recorded on entry comes back after each
     * glyph and at the end.
     */
    public static final void drawSubstring(Graphics g, byte[] source, int offset, int x, int y, int start, int end) {
        if (useImageFont) {
            int drawX = x;
            int drawY = y;
            getClip(g, savedClip);
            int index = fontOffsets[currentFontIndex];
            Image image = (Image)fontTable[currentFontIndex];
            int lineHeight = fontData[index+0];
            int linePadding = fontData[index+1];
            int f = fontData[index+2];
            int maxGlyphs = fontData[index+3];
            // Offset of the glyph-pair block from the header, past the four header bytes and the
            // row lengths.
            int glyphBase = 4+maxGlyphs;
            boolean hasLower = (f & 1)!=0;
            boolean hasUpper = (f & 2)!=0;
            boolean hasDigits = (f & 4)!=0;
            boolean hasSymbols = (f & 8)!=0;
            int lowerCount = (hasLower ? 26 : 0);
            int upperCount = (hasUpper ? 26 : 0);
            // Number of letter and digit glyphs; symbol glyphs follow them, in both the ordinal
            // count and the pair bytes.
            int altOffset = lowerCount+upperCount+(hasDigits ? 10 : 0);
            int w = 0;
            int startIndex = offset+start;
            int endIndex = offset+end;
            byte ch = source[startIndex];
            while (ch!=0 && offset+start<endIndex) {
                offset++;
                // Looked up before the range tests so symbols can fall back to it.
                int pos = findGlyphAlt(ch, glyphBase+2*altOffset);
                int c = ch;
                // Ranges are relative to 'a': uppercase is -32 to -7, digits -49 to -40.
                c -= 97;
                boolean isLower = hasLower && c>=0 && c<0+26;
                boolean isUpper = hasUpper && c>=-32 && c<-6;
                boolean isDigit = hasDigits && c>=-49 && c<=-40;
                // Anything else draws nothing; a space (c of -65) only moves the pen on by 3 plus
                // spacing.
                if (isLower || isUpper || isDigit || hasSymbols && pos!=-1) {
                    int glyphPos;
                    // i is the glyph's ordinal across all rows. Example with both cases present:
                    // 'B' gives c -31, so i is 26-31+32=27 and glyphPos is 54.
                    int i = (isLower) ? c : ((isUpper) ? lowerCount+c+32 : ((isDigit) ? lowerCount+upperCount+c+49 : altOffset+pos/3));
                    if (isLower) {
                        glyphPos = 2*c;
                    } else if (isUpper) {
                        glyphPos = 2*(lowerCount+c+32);
                    } else if (isDigit) {
                        glyphPos = 2*(lowerCount+upperCount+c+49);
                    } else {
                        glyphPos = 2*altOffset+pos+1;
                    }
                    // glyphs are laid out in rows; find the row holding this glyph
                    int line = 0;
                    // Subtracts row lengths until i fits in a row: with rows of 20, ordinal 27 is
                    // in row 1 at column 7.
                    for (int j = 0; j < maxGlyphs; j++) {
                        byte lineLength = fontData[index+4+j];
                        if (i<lineLength)
                            break;
                        line++;
                        i -= lineLength;
                    }

                    // The glyph's x inside the image is masked to unsigned, so it can reach 255.
                    int glyphGap = 0xff & fontData[index+glyphBase+glyphPos];
                    int lineGap = line*(lineHeight+2*linePadding);
                    int charWidth = fontData[index+glyphBase+glyphPos+1];

                    // Goes back to the clip recorded on entry before narrowing, so each glyph's
                    // clip does not shrink the next one.
                    applyClip(g, savedClip);
                    intersectClip(g, drawX, drawY-linePadding, charWidth, lineHeight+2*linePadding);
                    // Anchor 20 is TOP|LEFT; the image is shifted left by the glyph's x and up by
                    // its row so the cell sits at the pen.
                    g.drawImage(image, drawX-glyphGap, drawY-linePadding-lineGap, 20);

                    drawX += charWidth+letterSpacing;
                } else if (c==-65)
                    drawX += 3+letterSpacing;
                ch = source[offset+start];
            }

            applyClip(g, savedClip);
            return;
        } else {
            g.setFont(currentFont);
            g.setColor(fontColor);

            // With a platform font the loop runs exactly end-start bytes and does not stop at a
            // zero byte; each char goes at anchor 0, which MIDP treats as TOP|LEFT.
            for (int i = offset+start; i < offset+start+(end-start); i++) {
                byte chr = source[i];
                char c = (char)(chr & 0xff);
                drawChar(g, c, x, y, 0);
                x += getCharWidth(chr);
            }
        }
    }

    public static final void drawString(Graphics g, byte[] source, int offset, int x, int y, int width, int align) {
        int len = stringLength(source, offset);
        if (useImageFont) {
            drawSubstring(g, source, offset, x, y, 0, len);
            return;
        }

        g.setFont(currentFont);
        String s = new String(source, offset, len);
        // Centring measures the string and replaces x with the left edge that centres it on the
        // screen width; the bitmap path above never centres.
        if (align == anchorCenter)
            try {
                int stringlength = currentFont.stringWidth(s);
                x = (Assets.getScreenWidth() - stringlength) / 2;
                align = 0;
            } catch (NullPointerException e) {
            }
        g.setColor(fontColor);
        g.drawString(s, x, y, align);
    }

    private static final int findGlyphAlt(int chr, int offset) {
        int pos;
        int o = offset;
        pos = fontOffsets[currentFontIndex];
        while (fontData[pos+o]!=-1) {
            if (chr==fontData[pos+o])
                return o-offset;
            o += 3;
        }
        return -1;
    }

    public static final void loadResource(String name, byte[] data, boolean keepHeader) {
        // The lookup goes through String's class, so a name starting with '/' is resolved from the
        // root of the resources.
        InputStream in = name.getClass().getResourceAsStream(name);
        DataInputStream dataIn = new DataInputStream(in);
        try {
            int length = 0;
            // With keepHeader the first int is a length that counts its own 4 bytes, so length-4
            // bytes follow. A zero length falls back to reading until end of stream. data must be
            // large enough either way, and any exception is swallowed, leaving data partly filled.
            // The stream is closed either way.
            if(keepHeader)
                length = dataIn.readInt();
            if (length!=0) {
                int l = length-4;
                int index = 0;
                while (index < l) {
	                data[index] = (byte) in.read();
	                index++;
	            }
            } else {
                int b = 0;
                int i = 0;
                while(b!=-1) {
                    b = in.read();
                    if(b!=-1)
                        data[i] = (byte) b;
                    i++;
                }
            }
        } catch(Exception e) {
        } finally {
            try {
                dataIn.close();
            } catch(Exception e) {
            }
        }
    }

    /**
     * index counts two-byte entries after offset; bytes 0x01, 0x02 read as 258. Masking each byte
     * stops sign extension.
     */
    public static final short readShort(byte[] table, int offset, int index) {
        int i=offset+2*index;
        return (short)(((0xff & table[i])<<8)+(0xff & table[i+1]));
    }

    public static final short readShortAt(byte[] table, int offset) {
        return (short)(256*(0xff & table[offset])+(0xff & table[offset+1]));
    }

    /**
     * Stores high byte first, the reverse of readShortAt; -2 is written as 0xFF, 0xFE.
     */
    public static final void writeShort(byte[] table, int offset, short value) {
        table[offset] = (byte)(value >> 8);
        table[offset+1] = (byte)(value & 255);
    }
}
