/*
 * Loads a glyph font from a game resource entry, turns text into a single-byte glyph encoding,
 * wraps it and draws it onto an MIDP Graphics. Text is either encoded from a String or read as a
 * record from the static DataInputStream set by setDataSource. In both cases the byte array
 * carries a 4-byte header ahead of the glyph bytes, and wrapText uses that header as a cache.
 * Glyphs are drawn as Sprite frames when fontType is 1, or as filled rectangles from per-glyph run
 * data when fontType is 4. layoutBytes packs the drawn height, the widest line and two clipping
 * flags into one int. Only the drawString overloads that take no wrap width unpack the width from
 * it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
    public Sprite canvas;
    /**
     * Number of glyphs for bytes 32 upward; in getAdvance and encode, ascii codes at or past 32 +
     * asciiCount get no glyph.
     */
    private int asciiCount;
    private int extendedCount;
    private int totalGlyphs;
    /**
     * Advances without advanceOffset: asciiCount ascii glyphs, then extendedCount extended glyphs,
     * then one entry per composed pair at totalGlyphs + pairIndex.
     */
    private byte[] advances;
    /**
     * Full advance (advanceOffset included) for each encoded byte value, indexed by the unsigned
     * byte; wrapText and the line measuring in layoutBytes read widths from here.
     */
    public byte[] charIndex;
    private byte[] yOffsets;
    private byte[] pixelRunCounts;
    /**
     * Two bytes per rectangle run for each glyph; an entry stays null when the glyph has no runs.
     */
    private byte[][] pixelRuns;
    /**
     * Pairs of chars: even slots hold the two-byte UTF-8 form of a Unicode char, odd slots pack
     * the two glyph bytes that compose it (first part high byte, second part low byte).
     */
    private char[] extendedChars = null;
    private int lineHeight;
    private int advanceOffset;
    private int pairCount;
    public int letterSpacing;
    private int lineSpacing;
    /**
     * Shared by every instance, so switching the source affects all fonts' getRecord calls.
     */
    private static DataInputStream dataSource = null;
    private static int dataOffset = 0;
    private Random random = new Random();
    /**
     * Used directly as the Graphics colour for fontType 4; for other types applyColor sets it with
     * the alpha in the top byte.
     */
    public int color = 0xFFFFFF;
    public int fontType = -1;
    /**
     * Snapshot of the Graphics clip taken by saveClip; clipRect intersects requested boxes with
     * it, and layoutBytes reads clipWidth and clipHeight as fallbacks.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int clipRight;
    private int clipBottom;

    /**
     * Uses the same value as foreground and background, fully opaque.
     */
    private void setColor(int val) {
        applyColor(val, val, 255);
    }

    /**
     * Run-drawn fonts (type 4) take val3 as is and ignore the other two; every other type tints
     * from val1 and val2.
     */
    public final void setColor(int val1, int val2, int val3) {
        if (fontType == 4) {
            color = val3;
        } else {
            applyColor(val1, val2, 255);
        }
    }

    /**
     * A negative value has its top byte set, so only the low 24 RGB bits are kept, e.g. 0xFF112233
     * becomes 0x112233. A non-negative value is returned unchanged, so its bit 24 survives as the
     * invert flag read by applyColor.
     */
    private static int normalizeColor(int c) {
        if (c < 0) {
            int r = (c >> 16) & 255;
            int g = (c >> 8) & 255;
            int b = c & 255;
            return 65536 * r + g * 256 + b;
        } else {
            return c;
        }
    }

    /**
     * Bit 24 of the foreground (16777216) is an invert flag. For sprite fonts it is passed on to
     * the tint. For other fonts it flips each channel, so 0x01000000 (black with invert) gives
     * 0xFFFFFFFF at alpha 255.
     */
    private void applyColor(int fg, int bg, int alpha) {
        int fgColor = normalizeColor(fg);
        int bgColor = normalizeColor(bg);
        int fgR = (fgColor >> 16) & 255;
        int fgG = (fgColor >> 8) & 255;
        int fgB = fgColor & 255;
        int invert = (fgColor & 16777216) > 0 ? 1 : 0;
        int bgR = (bgColor >> 16) & 255;
        int bgG = (bgColor >> 8) & 255;
        int bgB = bgColor & 255;
        if (fontType == 1) {
            // Quantize each channel to 5 bits for the sprite tint
            fgR++;
            fgG++;
            fgB++;
            int fg4bits = ((fgR >> 3) << 16) + ((fgG >> 3) << 8) + (fgB >> 3);
            bgR++;
            bgG++;
            bgB++;
            int bg4bits = ((bgR >> 3) << 16) + ((bgG >> 3) << 8) + (bgB >> 3);
            int opaque = 0;
            if (invert != 0) opaque = 16777216;
            canvas.clearEffects();
            canvas.setTint(fg4bits + opaque, bg4bits, 0, alpha, 16);
        } else {
            if (invert != 0) {
                fgR = 255 - fgR;
                fgG = 255 - fgG;
                fgB = 255 - fgB;
            }
            color = (alpha << 24) + (fgR << 16) + (fgG << 8) + fgB;
        }
    }

    /**
     * If the entry at height has type -2, only the glyph data is loaded and no Sprite is created.
     * Otherwise the sprite is built with height as its source, no initial colour and a cache size
     * of 32.
     */
    public FontRenderer(int type, int height) {
        if (GameResources.getEntryType(height) == -2) {
            loadFont(type);
        } else {
            initFont(type, height, -1, 32, null);
        }
    }

    /**
     * The font must be loaded first, because initImage's setColor depends on fontType.
     */
    private void initFont(int fontId, int type, int color, int numFrames, FontRenderer donor) {
        loadFont(fontId);
        initImage(type, color, numFrames, donor);
    }

    /**
     * Passing -1 for maxTileSize selects sprite mode 80 with no cache setup; any other value
     * selects mode 48 and either shares the donor's cache or sizes a new cache. finalizeFrames is
     * called last, after colour and cache are set.
     */
    private void initImage(int srcWidth, int initialColor, int maxTileSize, FontRenderer donor) {
        if (maxTileSize == -1) {
            canvas = Sprite.create(srcWidth, 80);
        } else {
            canvas = Sprite.create(srcWidth, 48);
            if (donor != null) {
                canvas.copyCacheFrom(donor.canvas);
            } else {
                canvas.setCacheSize(maxTileSize);
            }
        }
        if (initialColor != -1) {
            setColor(initialColor);
        }
        canvas.finalizeFrames();
    }

    /**
     * Reads a fixed layout: two bytes that are ignored, a byte whose top three bits give fontType,
     * then one byte each for advanceOffset, lineHeight, asciiCount, extendedCount and pairCount,
     * then the tables in the order below. Each count is a single unsigned byte.
     */
    private void readFont(InputStream is) throws Exception {
        // Skip header bytes
        is.read();
        
        int tmpChar = 0;
        int frameType;
        int counter;
        int i;

        tmpChar = is.read();

        // Font type in the top three bits
        tmpChar = is.read();
        // Example: a byte of 0x80 gives fontType 4 (run-drawn) and 0x20 gives 1 (sprite frames).
        frameType = (tmpChar & 255) >> 5;
        fontType = frameType;

        // Advance Offset (dxBase)
        advanceOffset = is.read();

        // Line Height
        lineHeight = is.read();

        // Ascii Count
        asciiCount = is.read();

        // Extended Chars Count
        extendedCount = is.read();

        // Total Count
        totalGlyphs = asciiCount + extendedCount;

        // Chars Pairs Count
        pairCount = is.read();
        extendedChars = new char[pairCount << 1];

        // Chars Pairs Data
        byte[] pairsData = new byte[pairCount << 2];
        // Four bytes per pair: a big-endian UTF-8 key char, then the two glyph bytes it is built
        // from.
        is.read(pairsData);

        // Chars Data (Advances)
        advances = new byte[totalGlyphs + pairCount];

        // Only the glyph part is filled here; the last pairCount slots are filled when the pairs
        // are processed below.
        is.read(advances, 0, totalGlyphs);

        // Chars Vertical Offsets (dYBase)
        yOffsets = new byte[totalGlyphs];
        is.read(yOffsets, 0, totalGlyphs);

        // Runs
        pixelRunCounts = new byte[totalGlyphs];
        pixelRuns = new byte[totalGlyphs][];

        // Each glyph stores a run count byte followed by two bytes per run, so glyphs with count 0
        // consume one byte.
        for (i = 0; i < totalGlyphs; i++) {
            counter = is.read();
            pixelRunCounts[i] = (byte) counter;
            if (counter > 0) {
                pixelRuns[i] = new byte[counter << 1];
                is.read(pixelRuns[i], 0, counter << 1);
            }
        }

        // Process pairs
        i = 0;
        int advIndex = totalGlyphs;
        int pairOffset = 0;

        while (i < pairCount << 1) {
            tmpChar = (((pairsData[pairOffset++] & 255) << 8) | (pairsData[pairOffset++] & 255)) & 65535;
            byte c1Bytes = pairsData[pairOffset++];
            byte c2Bytes = pairsData[pairOffset++];

            // The glyph advances must already be read, since a pair's width comes from its two
            // parts.
            int adv1 = getAdvance(c1Bytes);
            int adv2 = getAdvance(c2Bytes);
            // Stored minus advanceOffset like the other entries, so adding the offset back gives
            // the wider part, e.g. parts of 5 and 7 with offset 1 store 6.
            advances[advIndex++] = (byte) (Math.max(adv1, adv2) - advanceOffset & 255);

            extendedChars[i++] = (char) tmpChar;
            extendedChars[i++] = (char) ((((c1Bytes & 255) << 8) | (c2Bytes & 255)) & 65535);
        }

        // Width table indexed by encoded byte
        charIndex = new byte[255];

        // Bytes from 128 are cast to negative bytes, which getAdvance maps to asciiCount + (i -
        // 128). For i = 128 + extendedCount + p this lands on the pair entry at totalGlyphs + p.
        for (i = 32; i < 128 + extendedCount + pairCount; i++) {
            charIndex[i] = (byte) (getAdvance((byte) i) & 255);
        }
    }

    /**
     * Any failure leaves the font fields at their defaults (zero counts, null tables) rather than
     * throwing.
     */
    private void loadFont(int id) {
        try {
            byte[] fontData = GameResources.readEntry(id);
            // The stream is limited to the entry's span inside the array GameResources returns,
            // using its entryOffset and entrySize fields.
            readFont(new ByteArrayInputStream(fontData, GameResources.entryOffset, GameResources.entrySize));
        } catch (Exception e) {
            return;
        }
    }

    /**
     * offset is subtracted from each record id before the index table is read.
     */
    public static void setDataSource(DataInputStream stream, int offset) {
        dataSource = stream;
        dataOffset = offset;
    }

    /**
     * The single-element key array is modified in place by readRecords, which is harmless because
     * it is local here.
     */
    public final byte[] getRecord(int recordId) {
        int[] Key = {recordId};
        return readRecords(Key, (byte[][]) null);
    }

    /**
     * The data source holds a table of 4-byte pointers, one per key. Each record starts with a
     * 2-byte length followed by its bytes. The stream is reset for every seek, so it must support
     * reset back to its start. Each non-null extraRecords[i] is appended after record i without
     * its 4-byte header.
     */
    private byte[] readRecords(int[] keys, byte[][] extraRecords) {
        if (dataSource == null) {
            return null;
        } else {
            int bytesRead = 0;
            // The first 4 bytes of the result stay zero as the header that wrapText later uses as
            // its cache.
            int totalBytes = 4;
            int offset = 4;
            int[] sizes = new int[keys.length];
            int[] offsets = new int[keys.length];
            byte[] result = null;

            int i;
            if (extraRecords != null && extraRecords.length > 0) {
                for (i = 0; i < extraRecords.length && i < keys.length; i++) {
                    if (extraRecords[i] != null) {
                        totalBytes += extraRecords[i].length - 4;
                    }
                }
            }
            try {
                for (i = 0; i < keys.length; i++) {
                    // Modifies the caller's keys array.
                    keys[i] -= dataOffset;
                    dataSource.reset();
                    dataSource.skip(keys[i] << 2);
                    offsets[i] = dataSource.readInt() + 2;
                    dataSource.skip((long) offsets[i]);
                    sizes[i] = dataSource.readChar();
                    // Turns the relative pointer into the absolute start of the text. Example: key
                    // 3 and pointer 100 give the table slot at 12, the length at 118 and the text
                    // from 120, which is 12 + 100 + 8.
                    offsets[i] += (keys[i] << 2) + 2 + 4;
                    totalBytes += sizes[i];
                }

                result = new byte[totalBytes];

                for (i = 0; i < keys.length; i++) {
                    dataSource.reset();
                    dataSource.skip((long) offsets[i]);

                    bytesRead = 0;

                    // Loops because one read may return fewer bytes than asked.
                    while (bytesRead < sizes[i]) {
                        bytesRead += dataSource.read(result, offset + bytesRead, sizes[i] - bytesRead);
                    }

                    offset += bytesRead;
                    if (extraRecords != null && i < extraRecords.length && extraRecords[i] != null && extraRecords[i].length > 0) {
                        System.arraycopy(extraRecords[i], 4, result, offset, extraRecords[i].length - 4);
                        offset += extraRecords[i].length - 4;
                    }
                }
            } catch (IOException e) {
                // An incomplete read is rejected below
            }

            // Records arrive with one byte per ascii char and two bytes per non-ascii char. The
            // multi-byte chars are rewritten in place to the single glyph bytes used by encode,
            // and chars with no pair entry are dropped.
            if (offset >= totalBytes && result != null) {
                i = 4;
                int Lowlevel = 4;
                
                while (i < totalBytes) {
                    char ch;
                    if ((result[i] & -128) == 0) {
                        result[Lowlevel++] = result[i++];
                    } else {
                        ch = (char) (result[i++] << 8 & '\uff00');
                        ch = (char) (ch | result[i++] & 255);

                        for (int j = 0; j < pairCount << 1; j += 2) {
                            if (ch == extendedChars[j]) {
                                // The unsigned value is 128 + extendedCount + pairIndex, the range
                                // layoutBytes treats as composed glyphs.
                                result[Lowlevel++] = (byte) (-128 + (j >> 1) + extendedCount);
                                break;
                            }
                        }
                    }
                }

                // Dropped or shortened chars make the text shorter than the buffer, so the tail is
                // cut off to keep the byte count equal to the text length plus the header.
                if (Lowlevel < totalBytes) {
                    byte[] compacted = new byte[Lowlevel];
                    System.arraycopy(result, 0, compacted, 0, Lowlevel);
                    return compacted;
                } else {
                    return result;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Returns 4 zero header bytes followed by one byte per char. Ascii codes below 32 + asciiCount
     * keep their value, so control codes such as 10 and 13 pass through. Chars with no glyph
     * become 0, which draws nothing and has no width.
     */
    public final byte[] encode(String text) {
        if (text == null) {
            return null;
        } else {
            int len = text.length();
            char[] chars = new char[len];
            byte[] encoded = new byte[len + 4];
            text.getChars(0, len, chars, 0);

            for (int i = 0; i < len; i++) {
                if (chars[i] >= 128) {
                    // Pack into two-byte UTF-8 form and look it up in the pair table
                    chars[i] = (char) (0xc080 | chars[i] << 2 & 7936 | chars[i] & 63);

                    for (int j = 0; j < pairCount << 1; j += 2) {
                        if (chars[i] == extendedChars[j]) {
                            encoded[i + 4] = (byte) (-128 + (j >> 1) + extendedCount);
                            break;
                        }
                    }
                } else if (chars[i] < 32 + asciiCount) {
                    // Ascii char inside the table
                    encoded[i + 4] = (byte) (chars[i] & 127);
                }
            }

            return encoded;
        }
    }

    /**
     * Skips the 4-byte header; text must have at least 4 bytes.
     */
    public final String decode(byte[] text) {
        return decodeChars(text, 4, text.length - 4);
    }

    /**
     * Reverses encode: bytes below 128 map straight to chars, and higher bytes select a pair whose
     * UTF-8 key is unpacked back to Unicode.
     */
    private String decodeChars(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            int tmp = bytes[offset + i] & 255;
            if (tmp < 128) {
                chars[i] = (char) (bytes[offset + i] & 127);
            } else {
                // ^ -128 turns the signed byte into its unsigned value minus 128, e.g. byte 0x85
                // gives 5. Subtracting extendedCount gives the pair index, and the shift selects
                // its even slot.
                chars[i] = extendedChars[(bytes[offset + i] ^ -128) - extendedCount << 1];
                // Example: key 0xC3A9 gives (0x0300 >> 2) | 0x29 = 0xE9.
                chars[i] = (char) ((chars[i] & 0x1f00) >> 2 | chars[i] & 63);
            }
        }

        return new String(chars);
    }

    /**
     * Control bytes are zero-width. Ascii bytes past the table are zero-width. Bytes from 128
     * index the extended and pair entries after the ascii glyphs. Each result includes
     * advanceOffset.
     */
    private int getAdvance(byte byteChar) {
        if (0 <= byteChar && byteChar < 32) {
            return 0;
        } else if ((byteChar & -128) == 0) {
            return byteChar - 32 >= asciiCount ? 0 : advances[byteChar - 32] + advanceOffset;
        } else {
            return advances[(byteChar ^ -128) + asciiCount] + advanceOffset;
        }
    }

    public final int getHeight() {
        return lineHeight + lineSpacing;
    }

    /**
     * Counts one line plus one per byte 10 or 13 and drops the final spacing. Example: lineHeight
     * 10, spacing 2, one break gives 12 + 12 - 2 = 22. Header-only text gives 0.
     */
    private int getTextHeight(byte[] byteChars) {
        int i = 4;
        int height = lineHeight + lineSpacing;
        int lenBytes = byteChars.length;
        if (4 >= lenBytes) {
            return 0;
        } else {
            for (; i < lenBytes; i++) {
                if (byteChars[i] == 10 || byteChars[i] == 13) {
                    height += lineHeight + lineSpacing;
                }
            }

            return height - (0 + lineSpacing);
        }
    }

    /**
     * Returns the resulting line step, the same value getHeight reports.
     */
    public final int setLineSpacing(int ySP) {
        lineSpacing = ySP;
        return lineHeight + ySP;
    }

    /**
     * Breaks lines by rewriting a chosen space to byte 13 and returns the line count. Hard breaks
     * should be byte 10, because a later rewrap turns every 13 back into a space. The width and
     * count are cached in header bytes 0 to 2, so a repeated call with the same width returns at
     * once.
     */
    public final int wrapText(byte[] byteChars, int width) {
        if (byteChars != null && byteChars.length > 4) {
            int finalLines = 0;
            int i = 4;
            int lastSpace = 0;
            int lastNonLetter = 0;
            int lenBytes = byteChars.length;
            int lastWidth;
            
            // Bit 7 of the high byte is masked off, so only widths below 32768 can match the
            // cache. A fresh header with width 0 returns the stored count of 0 without wrapping.
            if ((lastWidth = ((byteChars[0] & 127) << 8) + (byteChars[1] & 255)) == width) {
                return byteChars[2] & 255;
            } else {
                // A nonzero cached width means soft breaks from an earlier wrap are present and
                // must be undone before rewrapping.
                if (lastWidth != 0) {
                    do {
                        if (byteChars[i] == 13) {
                            byteChars[i] = 32;
                        }
                    } while (++i < lenBytes);

                    i = 4;
                }

                while (i < lenBytes) {
                    int currentWidth = 0;

                    // Measures from the current line start until the width is reached, a hard
                    // break appears or the text ends.
                    while (currentWidth < width && i < lenBytes && byteChars[i] != 10) {
                        currentWidth += charIndex[byteChars[i] & 255] + letterSpacing;

                        // A space followed by '.' is never used as a break point.
                        if (byteChars[i] == 32 && i + 1 < byteChars.length && byteChars[i + 1] != 46) {
                            if (currentWidth >= width) {
                                // When the width is reached at a space, punctuation right after it
                                // is kept on the same line instead of starting the next one.
                                if (i + 1 < lenBytes && "!?;:@/-".indexOf(byteChars[i + 1]) != -1) {
                                    i++;
                                    continue;
                                }

                                lastSpace = i;
                                break;
                            }

                            if (++i < lenBytes) {
                                if ("!?;:@/-".indexOf(byteChars[i]) == -1) {
                                    // Remembers this space as the latest break point unless
                                    // punctuation follows, so a line does not begin with one of
                                    // these marks.
                                    lastSpace = i - 1;
                                }
                                continue;
                            }
                        }

                        ++i;
                    }

                    // The break is only moved back if the remembered space lies inside the current
                    // line; an unbroken long word overflows instead.
                    if (currentWidth >= width && lastSpace > lastNonLetter) {
                        byteChars[lastSpace] = 13;
                        i = lastSpace;
                    }

                    lastNonLetter = i;
                    ++finalLines;
                    ++i;
                }

                byteChars[0] = (byte) (width >> 8 & 255); // Cached wrap width, high byte
                byteChars[1] = (byte) (width & 255); // Cached wrap width, low byte
                // The count is stored as one byte, so the cache holds counts up to 255.
                byteChars[2] = (byte) (finalLines & 255);
                return finalLines;
            }
        } else {
            return 0;
        }
    }

    /**
     * Takes the absolute value of a random int modulo 3 and subtracts 1, giving a small vertical
     * offset centred on zero for animated text.
     */
    private int randomJitter() {
        int rnd = random.nextInt();
        if (rnd < 0) rnd = -rnd;
        rnd %= 3;
        return rnd - 1;
    }

    /**
     * Returns only the widest line's width, unpacked from the layout result.
     */
    public final int drawString(Graphics canvas, String text, int x, int y, int anchor) {
        return drawString(canvas, text, x, y, anchor, false);
    }

    private int drawString(Graphics canvas, String text, int x, int y, int anchor, boolean animate) {
        if (text != null && text.length() != 0) {
            byte[] encoded = encode(text);
            return (drawBytes(canvas, encoded, x, y, -1, -1, 0, anchor, animate) >> 10) & 1023;
        } else {
            return 0;
        }
    }

    /**
     * Draws a record from the data source; returns 0 when the record can't be read.
     */
    public final int drawRecord(Graphics canvas, int id, int x, int y, int anchor) {
        return drawRecord(canvas, id, x, y, anchor, false);
    }

    private int drawRecord(Graphics canvas, int id, int x, int y, int anchor, boolean animate) {
        byte[] data;
        if ((data = getRecord(id)) != null && data.length >= 4) {
            return (drawBytes(canvas, data, x, y, -1, -1, 0, anchor, animate) >> 10) & 1023;
        } else {
            return 0;
        }
    }

    /**
     * Wraps to clipWidth before drawing and returns the packed layout value unchanged.
     */
    public final int drawString(Graphics canvas, String text, int x, int y, int clipWidth, int anchor) {
        return drawString(canvas, text, x, y, clipWidth, anchor, false);
    }

    private int drawString(Graphics canvas, String text, int x, int y, int clipWidth, int anchor, boolean animate) {
        if (text != null && text.length() != 0) {
            byte[] encoded = encode(text);
            wrapText(encoded, clipWidth);
            return drawBytes(canvas, encoded, x, y, clipWidth, -1, 0, anchor, animate);
        } else {
            return 0;
        }
    }

    /**
     * scroll moves the text up inside a clipHeight-tall box; a clipWidth or clipHeight of -1 means
     * no box in that direction.
     */
    public final int drawBytes(Graphics canvas, byte[] text, int x, int y, int clipWidth, int clipHeight, int scroll, int anchor) {
        return drawBytes(canvas, text, x, y, clipWidth, clipHeight, scroll, anchor, false);
    }

    private int drawBytes(Graphics canvas, byte[] texts, int x, int y, int clipWidth, int clipHeight, int scroll, int anchor, boolean animate) {
        if (texts == null) {
            return 0;
        } else {
            // The text box narrows the clip; the caller's clip is put back after drawing
            int savedX = canvas.getClipX();
            int savedY = canvas.getClipY();
            int savedWidth = canvas.getClipWidth();
            int savedHeight = canvas.getClipHeight();
            int result = layoutBytes(canvas, texts, x, y, clipWidth, clipHeight, scroll, anchor, animate);
            canvas.setClip(savedX, savedY, savedWidth, savedHeight);
            return result;
        }
    }

    /**
     * Returns height in bits 0 to 9 and widest line in bits 10 to 19. Bit 21 (2097152) is set when
     * lines are hidden above the box, and bit 22 (4194304) when text runs past its bottom. Anchors
     * follow the MIDP Graphics flags.
     */
    private final int layoutBytes(Graphics canvas, byte[] texts, int x, int y, int clipW, int clipH, int scroll, int anchor, boolean animate) {
        int i = 4;
        int lenBytes = texts.length;
        int returnValue = 0;
        int drawingPosX = 0;
        int initY = y;
        int returnHeight = 0;
        int initSpace = lineHeight + lineSpacing;
        int maxWidth = 0;
        if (4 >= lenBytes) {
            return 0;
        } else {
            // An anchor of 0 is treated as TOP | LEFT.
            if (anchor == 0) {
                anchor = 20;
            }
            // BOTTOM or BASELINE (96) lifts the text by its full height, and VCENTER (2) by half.
            if ((anchor & 96) != 0) {
                initY -= getTextHeight(texts);
            } else if ((anchor & 2) != 0) {
                initY -= getTextHeight(texts) >> 1;
            }

            // pushY is the top of the box before scrolling and stays fixed; initY is where the
            // first line lands after scroll.
            int pushY = initY;
            initY -= scroll;
            saveClip(canvas);
            if (clipW > 0) {
                if ((anchor & 8) != 0) {
                    drawingPosX = x - clipW;
                } else if ((anchor & 1) != 0) {
                    drawingPosX = x - (clipW >> 1);
                } else {
                    drawingPosX = x;
                }

                if (clipH > 0) {
                    clipRect(canvas, drawingPosX, pushY, clipW, clipH);
                } else {
                    // With no height given, the box takes the current clip height recorded by
                    // saveClip.
                    clipRect(canvas, drawingPosX, pushY, clipW, clipHeight);
                }
            } else {
                if ((anchor & 8) != 0) {
                    // Without a box width, right and centre alignment use the current clip width
                    // as the box.
                    drawingPosX = x - clipWidth;
                } else if ((anchor & 1) != 0) {
                    drawingPosX = x - (clipWidth >> 1);
                } else {
                    drawingPosX = x;
                }

                if (clipH > 0) {
                    clipRect(canvas, drawingPosX, pushY, clipWidth, clipH);
                }
            }

            // Records the narrowed clip into the fields.
            saveClip(canvas);
            
            // Skip lines scrolled above the visible area
            if (clipH > 0) {
                // If even the first line can't fit above the box bottom, nothing is drawn.
                if (initY >= pushY + clipH - (initSpace - lineSpacing)) {
                    return 2097152;
                }
                // Example: spacing step 12, pushY 0, clipH 40 and scroll 30 give initY -30. Two
                // lines are skipped, leaving initY -6, and the third line is drawn partly clipped.
                while (initY <= pushY - initSpace) {
                    returnValue |= 2097152;
                    do {
                        returnHeight = texts[i++] & 255;
                    } while (i < lenBytes && returnHeight != 13 && returnHeight != 10);
                    
                    // Running out of text while skipping means every line is above the box.
                    if (i >= lenBytes) {
                        return 2097152;
                    }
                    initY += initSpace;
                }
                
                if (initY < pushY) {
                    returnValue |= 2097152;
                }
            }

            // Right or centre alignment needs the first line measured before drawing
            int drawingMode = (anchor & 9) != 0 ? 1 : 0;
            int RNDWrite = 0;

            while (i < lenBytes) {
                if (animate) {
                    RNDWrite = randomJitter();
                }

                int runFrame = texts[i] & 255;
                if (drawingMode == 0 && runFrame >= 32) {
                    // Draw one glyph
                    if (runFrame == 32) {
                        // Glyph index 0 is the space; it advances without drawing.
                        drawingPosX += advances[0] + advanceOffset + letterSpacing;
                    } else if (runFrame < 128) {
                        drawingPosX += drawGlyph(canvas, runFrame - 32, 0 + drawingPosX, 0 + initY + RNDWrite) + advanceOffset + letterSpacing;
                    } else if ((runFrame - 128) < extendedCount) {
                        drawingPosX += drawGlyph(canvas, runFrame - 128 + asciiCount, 0 + drawingPosX, 0 + initY + RNDWrite) + advanceOffset + letterSpacing;
                    } else {
                        // Composed glyph: draw both parts of the pair centred on its advance
                        runFrame = (runFrame - 128) - extendedCount;
                        for (int k = 8; k >= 0; k -= 8) {
                            int tmpChar;
                            if ((tmpChar = extendedChars[(runFrame << 1) + 1] >> k & 255) >= 32) {
                                if (tmpChar < 128) {
                                    tmpChar -= 32;
                                } else {
                                    // Extended byte values map to glyph asciiCount + (value -
                                    // 128).
                                    tmpChar -= 128 - asciiCount;
                                }

                                if (tmpChar < totalGlyphs) {
                                    // Each part is centred on the pair's advance. Parts are drawn
                                    // without the animation jitter.
                                    drawGlyph(canvas, tmpChar, drawingPosX + (advances[totalGlyphs + runFrame] - advances[tmpChar] >> 1), initY);
                                }
                            }
                        }

                        // Pair advances come from the pair section of advances, stored like the
                        // others without advanceOffset.
                        drawingPosX += advances[totalGlyphs + runFrame] + advanceOffset + letterSpacing;
                    }
                } else if (drawingMode != 0 || runFrame == 10 || runFrame == 13) {
                    // Line start or line break: align the next line
                    if ((anchor & 4) == 0) {
                        // Without LEFT, the next line's width is summed from charIndex up to the
                        // following break so it can be right-aligned or centred.
                        int lineEnd = i;
                        int lineWidth;
                        if (runFrame < 32) {
                            lineWidth = 0;
                        } else {
                            lineWidth = charIndex[texts[lineEnd] & 255] + letterSpacing;
                        }

                        while (++lineEnd < lenBytes && texts[lineEnd] != 10 && texts[lineEnd] != 13) {
                            lineWidth += charIndex[texts[lineEnd] & 255] + letterSpacing;
                        }

                        // Removes the gap after the last glyph.
                        lineWidth -= advanceOffset + letterSpacing;
                        if (lineWidth > maxWidth) {
                            maxWidth = lineWidth;
                        }

                        if ((anchor & 8) != 0) {
                            drawingPosX = x - lineWidth;
                        } else if ((anchor & 1) != 0) {
                            drawingPosX = x - (lineWidth >> 1);
                        } else {
                            drawingPosX = x;
                        }
                    } else {
                        // With LEFT, the finished line's width is simply how far the pen moved.
                        int lineWidth = drawingPosX - x;
                        if (lineWidth > maxWidth) {
                            maxWidth = lineWidth;
                        }

                        drawingPosX = x;
                    }

                    if (drawingMode != 0) {
                        drawingMode = 0;
                        continue;
                    }

                    // Each break, soft (13) or hard (10), moves down one line step.
                    initY += initSpace;
                    if (clipH > 0 && initY >= pushY + clipH) {
                        // Reports the full box height and the requested box width rather than
                        // measured values when text runs past the bottom.
                        return returnValue | 4194304 | clipH | clipW << 10;
                    }
                }

                ++i;
            }

            // With LEFT, the last line has no trailing break, so its width is taken here.
            if ((anchor & 4) != 0) {
                int lineWidth = drawingPosX - x;
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
            }

            if (clipH > 0 && initY + initSpace > pushY + clipH) {
                return returnValue | 4194304 | clipH | maxWidth << 10;
            }

            // The height includes one trailing line step. Example: two lines of step 12 give initY
            // = pushY + 12, so the height is 24.
            return returnValue | (initY + initSpace - pushY) | maxWidth << 10;
        }
    }

    /**
     * Returns the stored advance without advanceOffset; the caller adds the offset and
     * letterSpacing. Any exception gives 0, so the caller then moves only by those two amounts.
     */
    private int drawGlyph(Graphics canvas, int index, int x, int y) {
        try {
            byte glyphAdvance = advances[index];
            if (fontType == 1) {
                // Sprite frames are numbered by glyph index.
                this.canvas.drawFrame(canvas, x, y + yOffsets[index], index, 0);
            } else if (fontType == 4) {
                byte runs;
                if ((runs = pixelRunCounts[index]) > 0) {
                    canvas.setColor(color);
                    int drawY = y + yOffsets[index];
                    byte[] glyphRuns = pixelRuns[index];

                    // Each run: position nibbles (x, y) then size nibbles (w - 1, h - 1)
                    for (int i = 0; i < runs << 1; i += 2) {
                        byte pos = glyphRuns[i];
                        byte size = glyphRuns[i + 1];
                        // Example: pos 0x23 and size 0x10 fill a 2x1 box at x + 2, drawY + 3,
                        // since each size nibble stores one less than the length.
                        canvas.fillRect(x + ((pos & 240) >> 4), drawY + (pos & 15),
                                ((size & 240) >> 4) + 1, (size & 15) + 1);
                    }
                }
            }

            return (int) glyphAdvance;
        } catch (Exception Ex) {
            return 0;
        }
    }

    /**
     * Caches the right and bottom edges too, so clipRect can intersect without recomputing them.
     */
    private void saveClip(Graphics canvas) {
        clipX = canvas.getClipX();
        clipY = canvas.getClipY();
        clipWidth = canvas.getClipWidth();
        clipHeight = canvas.getClipHeight();
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    /**
     * Intersects the box with the clip last recorded by saveClip. If the result is empty, it
     * leaves the Graphics clip unchanged and returns false. Example: saved clip 0..100 and box 80
     * wide at x 50 gives x 50 to 100.
     */
    private boolean clipRect(Graphics canvas, int x, int y, int width, int height) {
        int x1 = x;
        int x2 = x + width;
        if (x1 < clipX) x1 = clipX;
        if (x2 > clipRight) x2 = clipRight;
        if (x2 <= x1) return false;

        int y1 = y;
        int y2 = y + height;
        if (y1 < clipY) y1 = clipY;
        if (y2 > clipBottom) y2 = clipBottom;
        if (y2 <= y1) return false;

        canvas.setClip(x1, y1, x2 - x1, y2 - y1);
        return true;
    }
}
