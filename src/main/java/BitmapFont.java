/*
 * Draws text with a bitmap font whose metrics come from a packed resource and whose glyphs are
 * frames of an AnimSprite. Text is held as byte arrays with a 4-byte header, built by encodeText
 * or by assembleStrings from a static string table. Bytes below 128 are ASCII glyphs, and higher
 * bytes select extended glyphs and then composite characters drawn as two overlaid glyphs.
 * wrapText turns spaces into CR bytes and caches the wrap in the header; layoutAndDraw then
 * aligns, scrolls, clips and draws each line. initFont must read the metrics before it builds the
 * renderer, and setDataSource must be called before any id-based lookup, which otherwise yields
 * null or 0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    /**
     * Glyph sprite: drawGlyph paints frame n for glyph index n, and in mode 1 setColorAlpha sends
     * its tint here.
     */
    public AnimSprite renderer;
    private int asciiCount;
    private int extendedCount;
    private int glyphCount;
    /**
     * Raw glyph widths without spacing: glyphCount ASCII-then-extended entries, followed by one
     * computed width per composite entry.
     */
    private byte[] widths;
    /**
     * Advance per byte code, including letterSpacing but not tracking; wrapText and line alignment
     * index it with the unsigned byte value.
     */
    public byte[] advanceTable;
    private byte[] yOffsets;
    /**
     * Two chars per composite entry: the even slot holds the packed two-byte code, and the odd
     * slot holds the two component glyph bytes, high byte first.
     */
    private char[] charMap = null;
    private int lineHeight;
    private int letterSpacing;
    private int mappedCount;
    private int tracking;
    private int leading;
    private int baseColor = 16777215;
    /**
     * Static, so all fonts share one string table and one id offset.
     */
    private static DataInputStream dataStream = null;
    private static int idOffset = 0;
    private int scratchS = 0;
    private int scratchT = 0;
    private Image[] images = null;
    private Random random = new Random();
    /**
     * ARGB result of setColorAlpha when mode is not 1.
     */
    int color = 16777215;
    /**
     * Top three bits of the third header byte, or -1 if loading failed; only mode 1 paints glyphs
     * and applies tints.
     */
    int mode = -1;
    /**
     * Clip rectangle cached by captureClip; clipTo intersects requests with it using clipRight and
     * clipBottom.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int clipRight;
    private int clipBottom;

    void setColor(int rgb) {
        setColorAlpha(rgb, rgb, 255, false);
    }

    /**
     * Forwards only the first two colours, at full alpha.
     */
    void setColorPair(int rgb, int rgb2, int rgb3) {
        setColorAlpha(rgb, rgb2, 255, false);
    }

    /**
     * A negative value keeps only its low 24 bits, so 0xFF112233 becomes 0x112233. A non-negative
     * value is returned whole, which lets a set bit 24 survive as the invert flag.
     */
    int toOpaqueColor(int rgb) {
        if (rgb < 0) {
            int red = (rgb >> 16) & 255;
            int green = (rgb >> 8) & 255;
            int blue = rgb & 255;
            return blue + (green << 8) + (red << 16);
        }
        return rgb;
    }

    void setColorAlpha(int rgb, int rgb2, int alpha, boolean z) {
        int invertBit;
        int opaqueColor = toOpaqueColor(rgb);
        int opaqueColor2 = toOpaqueColor(rgb2);
        int red = (opaqueColor >> 16) & 255;
        int green = (opaqueColor >> 8) & 255;
        int blue = opaqueColor & 255;
        boolean invert = (16777216 & opaqueColor) > 0;
        int red2 = (opaqueColor2 >> 16) & 255;
        int green2 = (opaqueColor2 >> 8) & 255;
        int blue2 = opaqueColor2 & 255;
        if (this.mode == 1) {
            // (c + 1) >> 3 maps each channel from 0..255 to 0..32, so 128 gives 16 and 255 gives
            // 32.
            int scaledRed = (red + 1) >> 3;
            int scaledGreen = (1 + green) >> 3;
            int scaledBlue = (1 + blue) >> 3;
            int scaledRed2 = (1 + red2) >> 3;
            int scaledGreen2 = (1 + green2) >> 3;
            int scaledBlue2 = (1 + blue2) >> 3;
            if (invert) {
                invertBit = 16777216;
            } else {
                invertBit = 0;
            }
            this.renderer.clearEffects();
            this.renderer.applyTint(invertBit + (scaledRed << 16) + (scaledGreen << 8) + scaledBlue, (scaledRed2 << 16) + (scaledGreen2 << 8) + scaledBlue2, 0, alpha, 16);
            return;
        }
        // Otherwise bit 24 selects the inverted colour, stored as ARGB with the given alpha.
        if (invert) {
            // Example: 0x01FF0000 has the invert bit set, so it becomes red 0, green 255, blue
            // 255, stored as 0xFF00FFFF at alpha 255.
            green = 255 - green;
            red = 255 - red;
            blue = 255 - blue;
        }
        this.color = (alpha << 24) + (red << 16) + (green << 8) + blue;
    }

    /**
     * Passes cacheSize 32 and no initial colour, so the sprite allocates its own 32-row cache and
     * keeps its default tint.
     */
    public BitmapFont(int metricsRes, int spriteRes) {
        initFont(metricsRes, spriteRes, -1, 32, null);
    }

    /**
     * The metrics must load first because setColor reads mode, and in mode 1 it needs the renderer
     * that initRenderer creates before it calls setColor.
     */
    void initFont(int metricsRes, int spriteRes, int initialColor, int cacheSize, BitmapFont bitmapFont) {
        loadResource(metricsRes);
        initRenderer(spriteRes, initialColor, cacheSize, bitmapFont);
    }

    void initRenderer(int spriteRes, int initialColor, int cacheSize, BitmapFont bitmapFont) {
        // -1 builds a standalone sprite; otherwise the cache is shared with the given font or
        // allocated with cacheSize rows.
        if (cacheSize == -1) {
            this.renderer = AnimSprite.createSprite(spriteRes, 80);
        } else {
            this.renderer = AnimSprite.createSprite(spriteRes, 48);
            if (bitmapFont != null) {
                this.renderer.copyCacheFrom(bitmapFont.renderer);
            } else {
                this.renderer.allocateCached(cacheSize);
            }
        }
        if (initialColor != -1) {
            setColor(initialColor);
        }
        this.renderer.createImages();
    }

    private void readFontData(InputStream inputStream) throws IOException {
        // The first two header bytes are skipped.
        inputStream.read();
        inputStream.read();
        // the render mode sits in the top three bits
        this.mode = (inputStream.read() & 255) >> 5;
        this.letterSpacing = inputStream.read();
        this.lineHeight = inputStream.read();
        // Each count is a single unsigned byte read with read(), so at most 255.
        this.asciiCount = inputStream.read();
        this.extendedCount = inputStream.read();
        this.glyphCount = this.asciiCount + this.extendedCount;
        this.mappedCount = inputStream.read();
        // Each mapped entry takes four bytes in the stream, a two-byte code and two component
        // glyph bytes, and two chars in charMap.
        this.charMap = new char[this.mappedCount << 1];
        byte[] mapEntries = new byte[this.mappedCount << 2];
        inputStream.read(mapEntries);
        // The mappedCount slots after the glyph widths are filled by the loop below with composite
        // widths.
        this.widths = new byte[this.glyphCount + this.mappedCount];
        inputStream.read(this.widths, 0, this.glyphCount);
        this.yOffsets = new byte[this.glyphCount];
        inputStream.read(this.yOffsets, 0, this.glyphCount);
        int widthPos = this.glyphCount;
        int entryPos = 0;
        int mapPos = 0;
        // each mapped entry: an encoded char followed by the two glyphs it is composed of
        while (mapPos < this.mappedCount << 1) {
            char c = (char) ((((mapEntries[entryPos++] & 255) << 8) | (mapEntries[entryPos++] & 255)) & 65535);
            byte first = mapEntries[entryPos++];
            byte second = mapEntries[entryPos++];
            // A composite is as wide as its wider component; glyphWidth adds letterSpacing, so it
            // is subtracted here. With components 5 and 7 and spacing 1, glyphWidth gives 6 and 8,
            // and 7 is stored.
            this.widths[widthPos++] = (byte) ((Math.max(glyphWidth(first), glyphWidth(second)) - this.letterSpacing) & 255);
            this.charMap[mapPos++] = c;
            this.charMap[mapPos++] = (char) ((((first & 255) << 8) | (second & 255)) & 65535);
        }
        this.advanceTable = new byte[255];
        // Codes run from 32 to 128 + extendedCount + mappedCount - 1; codes below 32 keep advance
        // 0. A byte cast of a code of 128 or more lands in glyphWidth's high-bit branch, which
        // indexes extended widths and then composite widths.
        for (int code = 32; code < 128 + this.extendedCount + this.mappedCount; code++) {
            this.advanceTable[code] = (byte) (glyphWidth((byte) code) & 255);
        }
    }

    /**
     * Any exception is swallowed, leaving mode at -1 and the tables null.
     */
    private void loadResource(int index) {
        try {
            byte[] data = GameRuntime.loadResource(index);
            readFontData(new ByteArrayInputStream(data, GameRuntime.currentResourceOffset, GameRuntime.currentResourceLength));
        } catch (Exception e) {
        }
    }

    /**
     * The stream is reset before every lookup, so it must reset to the start of the offset table;
     * ids are reduced by offset before indexing.
     */
    public static void setDataSource(DataInputStream dataInputStream, int offset) {
        dataStream = dataInputStream;
        idOffset = offset;
    }

    /**
     * Fetches one string with no extras.
     */
    public byte[] getStringBytes(int id) {
        return assembleStrings(new int[]{id}, (byte[][]) null);
    }

    /**
     * Concatenates the strings for ids and, after each, the matching extras array without its own
     * 4-byte header, then compacts two-byte characters. Returns null with no data source, or if
     * fewer bytes were copied than counted.
     */
    public byte[] assembleStrings(int[] ids, byte[][] extras) {
        if (dataStream == null) {
            return null;
        }
        // Total starts at the 4-byte header, which stays zero, so a later wrapText treats the text
        // as never wrapped.
        int total = 4;
        int outPos = 4;
        byte[] result = null;
        int[] lengths = new int[ids.length];
        int[] offsets = new int[ids.length];
        if (extras != null && extras.length > 0) {
            for (int i = 0; i < extras.length && i < ids.length; i++) {
                if (extras[i] != null) {
                    total += extras[i].length - 4;
                }
            }
        }
        try {
            for (int i = 0; i < ids.length; i++) {
                // The caller's ids array is modified in place to hold the offset-adjusted ids.
                ids[i] = ids[i] - idOffset;
                // Stream layout: a table of 4-byte values, one per id, where each value gives the
                // distance from the end of that entry, plus 2, to a 2-byte length followed by the
                // text.
                dataStream.reset();
                dataStream.skip(ids[i] << 2);
                offsets[i] = dataStream.readInt() + 2;
                dataStream.skip(offsets[i]);
                lengths[i] = dataStream.readChar();
                // Converts to an absolute text start. For id 3 with table value 100, the entry
                // ends at 16, the length char sits at 118 and the text begins at 120, which is 102
                // + 12 + 6.
                offsets[i] = offsets[i] + (ids[i] << 2) + 2 + 4;
                total += lengths[i];
            }
            result = new byte[total];
            for (int i = 0; i < ids.length; i++) {
                dataStream.reset();
                dataStream.skip(offsets[i]);
                int copied = 0;
                // read may return fewer bytes than asked, so it repeats until this string is
                // complete.
                while (copied < lengths[i]) {
                    copied += dataStream.read(result, copied + outPos, lengths[i] - copied);
                }
                outPos += copied;
                if (extras != null && i < extras.length && extras[i] != null && extras[i].length > 0) {
                    System.arraycopy(extras[i], 4, result, outPos, extras[i].length - 4);
                    outPos += extras[i].length - 4;
                }
            }
        } catch (IOException e) {
        }
        // If the copy stopped early on an IOException, outPos stays below total and null is
        // returned.
        if (outPos >= total && result != null) {
            int src = 4;
            int dst = 4;
            // two-byte chars are replaced by their one-byte mapped glyph index
            while (src < total) {
                // A byte with the high bit clear is copied unchanged. A set high bit starts a
                // two-byte code that is looked up in charMap.
                if ((result[src] & -128) == 0) {
                    result[dst] = result[src];
                    dst++;
                    src++;
                } else {
                    int lowPos = src + 1;
                    char code = (char) (((result[src] << 8 & 65280) | (result[lowPos] & 255)) & 65535);
                    int nextPos = lowPos + 1;
                    for (int j = 0; j < this.mappedCount << 1; j += 2) {
                        if (code == this.charMap[j]) {
                            // Entry k becomes unsigned byte 128 + extendedCount + k. With
                            // extendedCount 10 and a match at j = 4 (k = 2), the result is 140.
                            result[dst] = (byte) (-128 + (j >> 1) + this.extendedCount);
                            dst++;
                            break;
                        }
                    }
                    // A code not found in charMap is dropped, both bytes included, so dst can fall
                    // behind src.
                    src = nextPos;
                }
            }
            if (dst >= total) {
                return result;
            }
            // Compaction shortened the text, so the array is cut to dst bytes.
            byte[] trimmed = new byte[dst];
            System.arraycopy(result, 0, trimmed, 0, dst);
            return trimmed;
        }
        return null;
    }

    /**
     * Produces the same 4-byte-header layout with one byte per char. Any char the font cannot show
     * is left as 0, which layoutAndDraw skips.
     */
    public byte[] encodeText(String str) {
        if (str == null) {
            return null;
        }
        int length = str.length();
        char[] chars = new char[length];
        byte[] encoded = new byte[length + 4];
        str.getChars(0, length, chars, 0);
        int i = 0;
        while (i < length) {
            if (chars[i] >= 128) {
                // Packs the char into the two-byte form held in charMap: bits 6 and up move to
                // bits 8 to 12 under 0xC080, and the low six bits stay in place. For 0xE9 the
                // result is 0xC080 | 0x300 | 0x29 = 0xC3A9.
                chars[i] = (char) (49280 | ((chars[i] << 2) & 7936) | (chars[i] & 63));
                for (int j = 0; j < this.mappedCount << 1; j += 2) {
                    if (chars[i] == this.charMap[j]) {
                        encoded[i + 4] = (byte) (-128 + (j >> 1) + this.extendedCount);
                        break;
                    }
                }
            } else if (chars[i] < this.asciiCount + 32) {
                encoded[i + 4] = (byte) (chars[i] & 127);
            }
            i++;
        }
        return encoded;
    }

    public String processString(byte[] text) {
        return decodeRange(text, 4, text.length - 4);
    }

    /**
     * Reverses encodeText for length bytes from start. Any byte of 128 or more is read as a
     * composite code, so it must be at least 128 + extendedCount.
     */
    private String decodeRange(byte[] text, int start, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            if ((text[start + i] & 255) < 128) {
                chars[i] = (char) (text[start + i] & 127);
            } else {
                // b ^ -128 turns a signed byte into its unsigned value minus 128; subtracting
                // extendedCount gives the entry, and the even slot holds its code.
                chars[i] = this.charMap[((text[start + i] ^ -128) - this.extendedCount) << 1];
                // Unpacks the code: 0xC3A9 gives (0x300 >> 2) | 0x29 = 0xE9.
                chars[i] = (char) (((chars[i] & 7936) >> 2) | (chars[i] & 63));
            }
        }
        return new String(chars);
    }

    /**
     * Returns the advance for one byte code, including letterSpacing: 0 for control codes and for
     * ASCII codes past asciiCount. With asciiCount 95 and spacing 1, 'A' (65) returns widths[33] +
     * 1, and byte 130 returns widths[2 + asciiCount] + 1.
     */
    int glyphWidth(byte b) {
        if (0 <= b && b < 32) {
            return 0;
        }
        if ((b & -128) == 0) {
            if (b - 32 >= this.asciiCount) {
                return 0;
            }
            return this.widths[b - 32] + this.letterSpacing;
        }
        return this.widths[(b ^ -128) + this.asciiCount] + this.letterSpacing;
    }

    public int getLineHeight() {
        return this.lineHeight + this.leading;
    }

    /**
     * Height counts each CR or LF as a new line, so a CR LF pair counts twice. With two breaks,
     * lineHeight 10 and leading 2, it returns 3 * 12 - 2 = 34.
     */
    public int measureHeight(byte[] text) {
        int pos = 4;
        int height = this.lineHeight + this.leading;
        if (4 >= text.length) {
            return 0;
        }
        while (pos < text.length) {
            if (text[pos] == 10 || text[pos] == 13) {
                height += this.lineHeight + this.leading;
            }
            pos++;
        }
        return height - this.leading;
    }

    /**
     * Returns the new distance between line tops.
     */
    public int setLeading(int leading) {
        this.leading = leading;
        return this.lineHeight + leading;
    }

    public void setTracking(int tracking) {
        this.tracking = tracking;
    }

    /**
     * Inserts CR bytes at spaces so each line fits width, counting tracking, and returns the line
     * count. Explicit LF breaks are kept.
     */
    public int wrapText(byte[] text, int width) {
        if (text == null || text.length <= 4) {
            return 0;
        }
        int lineCount = 0;
        int pos = 4;
        int lineStart = 0;
        int breakPos = 0;
        int length = text.length;
        // the header caches the width the text was last wrapped to and its line count
        int cachedWidth = ((text[0] & 127) << 8) + (text[1] & 255);
        if (cachedWidth == width) {
            // Byte 2 holds the line count, wrapped to 0..255.
            return text[2] & 255;
        }
        if (cachedWidth != 0) {
            // undo the previous wrap
            do {
                // Every CR becomes a space, including any CR that was in the source text.
                if (text[pos] == 13) {
                    text[pos] = 32;
                }
            } while (++pos < length);
            pos = 4;
        }
        for (; pos < length; pos++) {
            int lineWidth = 0;
            // Measures until the line reaches width, the text ends, or an LF is found.
            while (lineWidth < width && pos < length && text[pos] != 10) {
                lineWidth += this.advanceTable[text[pos] & 255] + this.tracking;
                // A space followed by '.' is never a break point.
                if (text[pos] == 32 && pos + 1 < text.length && text[pos + 1] != 46) {
                    if (lineWidth >= width) {
                        // keep punctuation that follows a space on the same line
                        if (pos + 1 < length && "!?;:@/-".indexOf(text[pos + 1]) != -1) {
                            pos++;
                            continue;
                        }
                        breakPos = pos;
                        break;
                    }
                    // The char after the space is examined but not measured yet; the next pass
                    // adds it. breakPos only moves when that char is not in the punctuation set.
                    if (++pos < length) {
                        if ("!?;:@/-".indexOf(text[pos]) == -1) {
                            breakPos = pos - 1;
                        }
                        continue;
                    }
                }
                pos++;
            }
            // With no space after lineStart, no CR is inserted and the overlong run stays on one
            // drawn line.
            if (lineWidth >= width && breakPos > lineStart) {
                text[breakPos] = 13;
                // Resumes from the new break; the outer pos++ steps past it.
                pos = breakPos;
            }
            lineStart = pos;
            lineCount++;
        }
        // Only 15 bits are read back, so widths up to 32767 are cached exactly.
        text[0] = (byte) ((width >> 8) & 255);
        text[1] = (byte) (width & 255);
        text[2] = (byte) (lineCount & 255);
        return lineCount;
    }

    /**
     * Folds the random value to its magnitude and maps it modulo 3, minus 1, to a small vertical
     * offset centred on zero.
     */
    private int randomJitter() {
        int nextInt = this.random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return (nextInt % 3) - 1;
    }

    public int drawString(Graphics graphics, String str, int x, int y, int anchor) {
        return drawString(graphics, str, x, y, anchor, false);
    }

    /**
     * Returns only the widest line width, taken from bits 10 to 19 of the packed result.
     */
    public int drawString(Graphics graphics, String str, int x, int y, int anchor, boolean jitter) {
        if (str == null || str.length() == 0) {
            return 0;
        }
        return (drawEncoded(graphics, encodeText(str), x, y, -1, -1, 0, anchor, jitter) >> 10) & 1023;
    }

    public int drawStringById(Graphics graphics, int id, int x, int y, int anchor) {
        return drawStringById(graphics, id, x, y, anchor, false);
    }

    public int drawStringById(Graphics graphics, int id, int x, int y, int anchor, boolean jitter) {
        byte[] stringBytes = getStringBytes(id);
        if (stringBytes == null || stringBytes.length < 4) {
            return 0;
        }
        return (drawEncoded(graphics, stringBytes, x, y, -1, -1, 0, anchor, jitter) >> 10) & 1023;
    }

    public int drawWrapped(Graphics graphics, String str, int x, int y, int width, int anchor) {
        return drawWrapped(graphics, str, x, y, width, anchor, false);
    }

    /**
     * Returns the full packed result from layoutAndDraw, including the height and the cut-off
     * flags.
     */
    public int drawWrapped(Graphics graphics, String str, int x, int y, int width, int anchor, boolean jitter) {
        if (str == null || str.length() == 0) {
            return 0;
        }
        byte[] encoded = encodeText(str);
        wrapText(encoded, width);
        return drawEncoded(graphics, encoded, x, y, width, -1, 0, anchor, jitter);
    }

    int drawEncoded(Graphics graphics, byte[] text, int x, int y, int boxWidth, int boxHeight, int scroll, int anchor) {
        return drawEncoded(graphics, text, x, y, boxWidth, boxHeight, scroll, anchor, false);
    }

    public int drawEncoded(Graphics graphics, byte[] text, int x, int y, int boxWidth, int boxHeight, int scroll, int anchor, boolean jitter) {
        if (text == null) {
            return 0;
        }
        // The text box narrows the clip; the caller's clip is put back after drawing.
        int savedX = graphics.getClipX();
        int savedY = graphics.getClipY();
        int savedWidth = graphics.getClipWidth();
        int savedHeight = graphics.getClipHeight();
        int result = layoutAndDraw(graphics, text, x, y, boxWidth, boxHeight, scroll, anchor, false, jitter);
        graphics.setClip(savedX, savedY, savedWidth, savedHeight);
        return result;
    }

    // Returns the drawn height in the low 10 bits, the widest line in the next 10 bits,
    // and flags for text cut off above (0x200000) or below (0x400000).
    private final int layoutAndDraw(Graphics graphics, byte[] text, int x, int y, int boxWidth, int boxHeight, int scroll, int anchor, boolean z, boolean jitter) {
        int pos = 4;
        int length = text.length;
        int top = y;
        int cutFlags = 0;
        int lineStep = this.lineHeight + this.leading;
        int maxWidth = 0;
        if (pos >= length) {
            return 0;
        }
        // An anchor of 0 is treated as top-left.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // Bottom and baseline anchors lift the text by its whole measured height, and VCENTER
        // lifts it by half.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top -= measureHeight(text);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            top -= measureHeight(text) >> 1;
        }
        int boxTop = top;
        // The text moves up by scroll pixels.
        int lineY = top - scroll;
        // Intersects the box with the current clip, then re-reads it so clipWidth and clipHeight
        // describe the box. drawEncoded puts the caller's clip back after returning.
        captureClip(graphics);
        int penX;
        // With a box width the box is placed by the anchor. Without a box height, the box keeps
        // the current clip's height.
        if (boxWidth > 0) {
            if ((anchor & Graphics.RIGHT) != 0) {
                penX = x - boxWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                penX = x - (boxWidth >> 1);
            } else {
                penX = x;
            }
            if (boxHeight > 0) {
                clipTo(graphics, penX, boxTop, boxWidth, boxHeight);
            } else {
                clipTo(graphics, penX, boxTop, boxWidth, this.clipHeight);
            }
        } else {
            // Without a box width, the current clip width stands in for the box width when placing
            // the pen.
            if ((anchor & Graphics.RIGHT) != 0) {
                penX = x - this.clipWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                penX = x - (this.clipWidth >> 1);
            } else {
                penX = x;
            }
            if (boxHeight > 0) {
                clipTo(graphics, penX, boxTop, this.clipWidth, boxHeight);
            }
        }
        captureClip(graphics);
        if (boxHeight > 0) {
            // If the first line cannot fit entirely inside the box, nothing is drawn.
            if (lineY >= (boxTop + boxHeight) - (lineStep - this.leading)) {
                return 2097152;
            }
            // skip lines scrolled above the top
            for (; lineY <= boxTop - lineStep; lineY += lineStep) {
                // Example: lineStep 12, boxTop 0, scroll 30. Lines at -30 and -18 are skipped, and
                // the line at -6 is drawn partly hidden, which also sets the flag.
                cutFlags |= 2097152;
                int skipped;
                do {
                    // Consumes bytes up to and including the next CR or LF.
                    skipped = text[pos++] & 255;
                } while (pos < length && skipped != 13 && skipped != 10);
                if (pos >= length) {
                    return 2097152;
                }
            }
            if (lineY < boxTop) {
                cutFlags |= 2097152;
            }
        }
        // For right or centred text the first byte is routed to the alignment branch once so the
        // first line's width is known before it is drawn.
        boolean alignFirst = (anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0;
        int jitterY = 0;
        while (pos < length) {
            if (jitter) {
                jitterY = randomJitter();
            }
            int ch = text[pos] & 255;
            if (!alignFirst && ch >= 32) {
                if (ch == 32) {
                    // widths[0] is the space glyph, so a space moves the pen without drawing.
                    penX += this.widths[0] + (this.letterSpacing + this.tracking);
                } else if (ch < 128) {
                    penX += drawGlyph(graphics, ch - 32, penX, lineY + jitterY) + (this.letterSpacing + this.tracking);
                } else {
                    // Extended glyphs follow the ASCII glyphs in the sprite and widths.
                    int extIndex = ch - 128;
                    if (extIndex < this.extendedCount) {
                        penX += drawGlyph(graphics, extIndex + this.asciiCount, penX, lineY + jitterY) + (this.letterSpacing + this.tracking);
                    } else {
                        // composite char: draw both component glyphs centred in its width
                        int pair = extIndex - this.extendedCount;
                        // The high component is drawn first, then the low one; component bytes
                        // below 32 are ignored.
                        for (int shift = 8; shift >= 0; shift -= 8) {
                            int c = (this.charMap[(pair << 1) + 1] >> shift) & 255;
                            if (c >= 32) {
                                if (c < 128) {
                                    c -= 32;
                                } else {
                                    c -= 128 - this.asciiCount;
                                }
                                if (c < this.glyphCount) {
                                    // Component glyphs are drawn without jitter. With a composite
                                    // width of 8 and a component width of 4, the component is
                                    // drawn 2 pixels right of penX.
                                    drawGlyph(graphics, c, penX + ((this.widths[this.glyphCount + pair] - this.widths[c]) >> 1), lineY);
                                }
                            }
                        }
                        penX += this.widths[this.glyphCount + pair] + (this.letterSpacing + this.tracking);
                    }
                }
            } else if (alignFirst || ch == 10 || ch == 13) {
                // Measures the coming line from pos to the next break; a break char itself adds
                // nothing.
                if ((anchor & Graphics.LEFT) == 0) {
                    int end = pos;
                    int sum = ch < 32 ? 0 : this.advanceTable[text[end] & 255] + this.tracking;
                    while (++end < length && text[end] != 10 && text[end] != 13) {
                        sum += this.advanceTable[text[end] & 255] + this.tracking;
                    }
                    // Removes the spacing after the last glyph. Three glyphs of width 5, spacing 1
                    // and tracking 0 sum to 18, giving 17; HCENTER at x = 100 starts the pen at
                    // 92.
                    int lineWidth = sum - (this.letterSpacing + this.tracking);
                    if (lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    }
                    if ((anchor & Graphics.RIGHT) != 0) {
                        penX = x - lineWidth;
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        penX = x - (lineWidth >> 1);
                    } else {
                        penX = x;
                    }
                } else {
                    // Left-aligned lines are measured after drawing, so this width includes the
                    // trailing spacing.
                    int lineWidth = penX - x;
                    if (lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    }
                    penX = x;
                }
                if (alignFirst) {
                    // first line only needed its alignment; now draw it
                    alignFirst = false;
                    continue;
                }
                lineY += lineStep;
                if (boxHeight > 0 && lineY >= boxTop + boxHeight) {
                    // When a line break passes the box bottom, the result reports the box height
                    // and boxWidth instead of the measured widths.
                    return cutFlags | 4194304 | boxHeight | (boxWidth << 10);
                }
            }
            pos++;
        }
        // A left-aligned last line has no trailing break, so its width is recorded here.
        if ((anchor & Graphics.LEFT) != 0) {
            int lineWidth = penX - x;
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }
        if (boxHeight > 0 && lineY + lineStep > boxTop + boxHeight) {
            return cutFlags | 4194304 | boxHeight | (maxWidth << 10);
        }
        // Height runs from the box top to the bottom of the last line, counting leading. Three
        // lines of lineStep 12 with no scroll give 36.
        return cutFlags | ((lineY + lineStep) - boxTop) | (maxWidth << 10);
    }

    /**
     * Returns the glyph's raw width, drawing it only in mode 1, with its y offset applied. Any
     * exception, such as an out-of-range index, returns 0 so the pen does not move.
     */
    private int drawGlyph(Graphics graphics, int glyph, int x, int y) {
        try {
            int width = this.widths[glyph];
            if (this.mode == 1) {
                this.renderer.paintFrame(graphics, x, y + this.yOffsets[glyph], glyph, 0);
            }
            return width;
        } catch (Exception e) {
            return 0;
        }
    }

    private void captureClip(Graphics graphics) {
        this.clipX = graphics.getClipX();
        this.clipY = graphics.getClipY();
        this.clipWidth = graphics.getClipWidth();
        this.clipHeight = graphics.getClipHeight();
        this.clipRight = this.clipX + this.clipWidth;
        this.clipBottom = this.clipY + this.clipHeight;
    }

    /**
     * Intersects the rectangle with the cached clip and applies it. If nothing overlaps, it
     * returns false and leaves the clip unchanged. With a cached clip of 0, 0, 240, 320, a request
     * at x -10 with width 100 becomes x 0 to 90.
     */
    private boolean clipTo(Graphics graphics, int x, int y, int width, int height) {
        int right = x + width;
        if (x < this.clipX) {
            x = this.clipX;
        }
        if (right > this.clipRight) {
            right = this.clipRight;
        }
        if (right <= x) {
            return false;
        }
        int bottom = y + height;
        if (y < this.clipY) {
            y = this.clipY;
        }
        if (bottom > this.clipBottom) {
            bottom = this.clipBottom;
        }
        if (bottom <= y) {
            return false;
        }
        graphics.setClip(x, y, right - x, bottom - y);
        return true;
    }
}
