/*
 * Loads multi-frame indexed-color sprites from a resource table reached through ResourceFile,
 * expands their run-length pixel data through 15-bit palettes into ARGB ints, and draws them on a
 * MIDP Graphics. load must run first: it reads the palette table and sizes the static per-entry
 * arrays that each Sprite reaches through its entry number in index. create reads one entry's
 * header in decodeFrame; outside cached mode (flags[2]) all frames are expanded at once, and
 * finalizeFrames then adds flipped copies or turns the frames into Images. In cached mode decoding
 * waits until drawFrame, which fills per-sprite slots keyed by frame, draw mode and tint. Palettes
 * are shared across sprites in a static 16-slot cache, and a static scratch buffer and clip
 * rectangle serve every draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Indexed by mode & 0xF (bit 1 horizontal flip, 2 vertical flip, 4 axis swap, 8 half turn);
     * the values are the MIDP transform constants that drawRegion takes, so index 1 maps to 2
     * (TRANS_MIRROR) and index 3 to 3 (TRANS_ROT180).
     */
    public static final int[] rotationOrder;

    /**
     * Every slot of attributes and flags starts at 0 or false; createSprite and decodeFrame set
     * them, and readers such as the slot clock in attributes[7] rely on that zero start.
     */
    public Sprite()
    {
        super();
        this.dimensions = null;
        this.frameData = null;
        this.cacheEntries = null;
        this.images = null;
        this.colorScale = null;
        this.attributes = new short[12];
        this.flags = new boolean[14];
        this.effects = null;
    }

    /**
     * Must be called before create, because the arrays sized here are indexed by entry number in
     * each later decode and draw; passing -1 leaves defaultMode unchanged.
     */
    public static void load(final String filename)
    {
        loadFrames(filename, -1);
    }

    private static void loadFrames(final String filename, final int frameCount)
    {
        if (frameCount >= 0)
        {
            Sprite.defaultMode = frameCount;
        }

        // After loadTable the header is 6 bytes plus a 4-byte record per entry; skipping them
        // leaves the stream on the table of per-palette color counts, one byte for each of
        // entryFlag palettes.
        ResourceFile.loadTable(filename);
        ResourceFile.skipBytes(6 + 4 * ResourceFile.entryCount);
        Sprite.frameCodes = new byte[ResourceFile.entryFlag];
        Sprite.frameOffsets = new short[ResourceFile.entryFlag];
        ResourceFile.readBytes(Sprite.frameCodes);

        // Palette color data starts right after that count table and each palette takes 2 bytes
        // per color. With entryCount 3 and stored counts {17, 5}, the counts become 16 and 4 and
        // the offsets are 6 + 12 + 2 = 20 and 20 + 32 = 52.
        int nextOffset = 6 + (ResourceFile.entryCount << 2) + ResourceFile.entryFlag;

        for (int i = 0; i < ResourceFile.entryFlag; ++i)
        {
            // Counts are stored one higher than the number of colors; renderFrame reads exactly
            // the decremented number of colors and reserves index 0 for transparent.
            Sprite.frameCodes[i]--;
            Sprite.frameOffsets[i] = (short)nextOffset;
            nextOffset += (ResourceFile.toUnsigned(Sprite.frameCodes[i]) << 1);
        }

        // Per-entry arrays indexed by Sprite.index; frameOffset is 0 from the static initializer,
        // so their length is the entry count. Loading again replaces them and with them all shared
        // data of earlier decoded entries.
        Sprite.paletteData = new byte[ResourceFile.entryCount + Sprite.frameOffset][];
        Sprite.ownsCache = new boolean[ResourceFile.entryCount + Sprite.frameOffset];
        Sprite.rawFrames = new byte[ResourceFile.entryCount + Sprite.frameOffset][];
        Sprite.colorTable = new byte[ResourceFile.entryCount + Sprite.frameOffset][];
        Sprite.indexOffsets = new int[ResourceFile.entryCount + Sprite.frameOffset][];
        Sprite.dataOffsets = new short[ResourceFile.entryCount + Sprite.frameOffset];
        ResourceFile.closeStreamIfIdle();
        // Sixteen palette slots shared by all sprites; renderFrame fills them and findCachedFrame
        // looks them up.
        Sprite.renderCache = new int[16][];
        Sprite.cacheMeta = new int[16][];
    }

    /**
     * Reads one entry's header and frame table and leaves the pixel data where drawing can find
     * it: in rawFrames, in place in ResourceFile.decodedData at dataOffsets, or, outside cached
     * mode, fully expanded into frameData as ARGB. The stream is positioned at the entry start, so
     * every read below must follow the stored layout in order.
     */
    private void decodeFrame()
    {
        int frameOffset = 0;
        int i = ResourceFile.entryOffsets[this.index];
        ResourceFile.skipBytes(ResourceFile.entryOffsets[this.index]);
        // The first short packs the header bits: low 4 bits a type (below 8 means a remap table
        // follows), 1024 per-frame sizes, 128 a per-frame mark stream, 32 per-frame draw offsets,
        // 16 one shared offset, 64 three-byte offsets, bits 8 and 9 the storage format, 2048 a
        // display box size.
        int frameCount = ResourceFile.readUnsignedShort();
        final int type = frameCount & 15;
        boolean compressed = false;

        if ((frameCount &  1024) > 0) compressed = true;
        boolean error    = false; if ((frameCount &  128) > 0) error = true;
        boolean hasColorOffsets  = false; if ((frameCount &  32) > 0) hasColorOffsets = true;
        boolean globalOffset    = false; if ((frameCount &  16) > 0) globalOffset = true;
        boolean centerSprite    = false; if ((frameCount &  64) > 0) centerSprite = true;
        int storageMode    = (frameCount & 768) >> 8;
        boolean hasAnchorPoints = false; if ((frameCount & 2048) > 0) hasAnchorPoints = true;
        this.attributes[2] = (short)storageMode;
        this.flags[0] = !compressed;
        this.flags[7] = error;
        this.flags[10] = hasColorOffsets;
        this.flags[11] = globalOffset;
        this.flags[6] = centerSprite;
        this.flags[12] = hasAnchorPoints;
        boolean hasPalette = false;

        // Types below 8 mean nibble-packed pixels (mode 1 in decodeRle) whose 0 to 15 values are
        // looked up in paletteData to get the real palette index. A table already present from an
        // earlier sprite of the same entry is reused and read over again; ownsCache records
        // whether this call allocated it, so createSprite frees only its own.
        if (type < 8)
        {
            this.flags[8] = true;
            hasPalette = true;
            final int paletteSize = ResourceFile.readUnsignedByte();

            if (Sprite.paletteData[this.index] == null)
            {
                Sprite.paletteData[this.index] = new byte[paletteSize];
                Sprite.ownsCache[this.index] = true;
            }
            else
            {
                Sprite.ownsCache[this.index] = false;
            }

            ResourceFile.readBytes(Sprite.paletteData[this.index]);
        }

        // The second short is the frame count; it sizes indexOffsets and frameData and bounds
        // every frame index used later.
        frameCount = ResourceFile.readUnsignedShort();
        this.attributes[0] = (short)frameCount;
        // Offsets are one entry per frame, or one shared entry when bit 16 is set; the shared form
        // wins when both bits are set.
        int size = 0;

        if (hasColorOffsets)
        {
            size = frameCount;
        }

        if (globalOffset)
        {
            size = 1;
        }

        if (size > 0)
        {
            // 3-byte entries hold two 12-bit offsets, otherwise two signed bytes
            if (centerSprite)
            {
                size *= 3;
            }
            else
            {
                size <<= 1;
            }

            Sprite.colorTable[this.index] = new byte[size];
            ResourceFile.readBytes(Sprite.colorTable[this.index]);
        }

        byte[] dims = null;
        int baseOffset = 0;
        Sprite.indexOffsets[this.index] = new int[frameCount];

        // Shared-size layout: one width and height for all frames, then all frames' pixels as one
        // continuous run-length block.
        if (!compressed)
        {
            this.flags[0] = true;
            this.dimensions = new short[2];
            short[] d = new short[3];
            ResourceFile.readShorts(d);
            // Sizes are 12 bits: the low nibble of d[2] extends the width and its high nibble the
            // height. With d = {44, 16, 0x21}: width 44 + (1 << 8) = 300, height 16 + (0x20 << 4)
            // = 528.
            this.dimensions[0] = (short)(d[0] + ((d[2] & 15) << 8));
            this.dimensions[1] = (short)(d[1] + ((d[2] & 240) << 4));
            Sprite.rawFrames[this.index] = null;
            byte[] data = ResourceFile.decodedData;
            int offset = ResourceFile.position;

            // When the data is streamed, the rest of the entry is read into its own array so
            // decodeRle can index it from 0.
            if (!ResourceFile.inMemory)
            {
                final int next = this.getDataEnd();
                data = new byte[next - ResourceFile.position];
                ResourceFile.readBytes(data);
                offset = 0;
            }

            // The whole block is decoded at once into d2 (one byte per pixel plus one spare) and
            // each frame is then re-encoded on its own, so that each frame gets its own start in
            // indexOffsets and can be decoded alone at draw time.
            final int decompressed = this.dimensions[0] * this.dimensions[1];
            byte[] d2 = new byte[decompressed * frameCount + 1];
            // n ends just past the pixel block, where the per-frame mark streams follow when
            // flags[7] is set.
            int n = decodeRle(data, decompressed * frameCount, d2, offset, 0, null, (hasPalette ? 1 : 0), this.attributes[2]);
            byte[] set = new byte[(decompressed >> 1) * 3 + 8];
            int nextOffset = 0;
            final int byteOffset = 0;

            for (int j = 0; j < frameCount; ++j)
            {
                final int resultOffset = encodeRle(d2, set, decompressed * j, byteOffset, decompressed, (hasPalette ? 1 : 0));
                Sprite.indexOffsets[this.index][j] = nextOffset;
                nextOffset += resultOffset;
                appendData(this.index, set, resultOffset);

                // Each mark stream runs up to and including a 0xFF (-1) byte and is appended right
                // after its frame's re-encoded pixels, so the draw path finds it at the position
                // decodeRle returns. The scan tests from one byte past n, so the first byte is
                // copied without a test.
                if (this.flags[7])
                {
                    int checkpoint = 0;

                    do
                    {
                        ++checkpoint;
                    }
                    while (data[checkpoint + n] != -1);

                    final int resultOffset2 = checkpoint + 1;
                    appendBytes(this.index, data, n, resultOffset2);
                    n += resultOffset2;
                    nextOffset += resultOffset2;
                }
            }

            // From here the entry's data lives only in rawFrames in format 1, the form encodeRle
            // writes; flags[9] makes drawFrame read rawFrames even when the file is in memory.
            dims = Sprite.rawFrames[this.index];
            this.attributes[2] = 1;
            this.flags[9] = true;
        }
        else
        {
            int n2 = 0;
            int n3 = 0;

            // The display box is 12-bit like the frame sizes and is stored after the last frame's
            // pair, so dimensions holds two shorts per frame plus two.
            if (hasAnchorPoints)
            {
                final int widthLow = ResourceFile.readUnsignedByte();
                final int heightLow = ResourceFile.readUnsignedByte();
                final int highBits = ResourceFile.readUnsignedByte();
                n2 = widthLow + ((highBits & 15) << 8);
                n3 = heightLow + ((highBits & 240) << 4);
                this.dimensions = new short[(frameCount << 1) + 2];
            }
            else
            {
                this.dimensions = new short[frameCount << 1];
            }

            this.flags[0] = false;
            final short[] d3 = new short[5];
            int n5 = 0;
            int nextOffset = 0;

            // Each frame record is five shorts: width and height low parts, their shared high
            // nibbles, and a size split into low and high byte. indexOffsets[j] receives the
            // running total of sizes for frames 0 through j.
            for (int j = 0; j < frameCount; ++j)
            {
                ResourceFile.readShorts(d3);
                this.dimensions[n5++] = (short)(d3[0] + ((d3[2] & 15) << 8));
                this.dimensions[n5++] = (short)(d3[1] + ((d3[2] & 240) << 4));
                nextOffset += d3[3] + (d3[4] << 8);
                Sprite.indexOffsets[this.index][j] = nextOffset;
            }

            if (hasAnchorPoints)
            {
                this.dimensions[n5++] = (short)n2;
                this.dimensions[n5] = (short)n3;
            }

            // Header length measured from the entry start; drawFrame adds it to the entry offset
            // to reach pixel data in the in-memory file.
            Sprite.dataOffsets[this.index] = (short)(ResourceFile.position - i);

            // In-memory data is decoded in place from decodedData, so baseOffset is the absolute
            // start of the pixel data; otherwise the data is copied out.
            if (ResourceFile.inMemory && !this.flags[9])
            {
                baseOffset = Sprite.dataOffsets[this.index] + i;
                dims = ResourceFile.decodedData;
            }
            else
            {
                if (Sprite.rawFrames[this.index] == null)
                {
                    dims = new byte[this.getDataEnd() - ResourceFile.position];
                    ResourceFile.readBytes(dims);

                    // Only cached-mode sprites keep the copy in rawFrames, since they decode at
                    // draw time. Storage format 0, which decodeRle copies raw, is re-encoded frame
                    // by frame so that the draw path reads format 1.
                    if (this.flags[2])
                    {
                        Sprite.rawFrames[this.index] = dims;

                        if (this.attributes[2] == 0)
                        {
                            Sprite.rawFrames[this.index] = null;
                            nextOffset = 0;

                            for (int j = 0; j < frameCount; ++j)
                            {
                                // Zero-area frames are skipped and keep the offset read from the
                                // table.
                                int decompressed = this.dimensions[j << 1] * this.dimensions[1 + (j << 1)];

                                if (decompressed == 0)
                                {
                                    continue;
                                }

                                final byte[] d4 = new byte[decompressed + 1];
                                frameOffset = decodeRle(dims, decompressed, d4, Sprite.indexOffsets[this.index][j], 0, null, (hasPalette ? 1 : 0), this.attributes[2]);
                                // Buffer of one and a half times the pixel count plus 8, room for
                                // encodeRle's one-nibble-per-byte form before packing.
                                decompressed = (decompressed >> 1) * 3 + 8;
                                final byte[] set2 = new byte[decompressed];
                                final int resultOffset = encodeRle(d4, set2, 0, 0, (int)this.dimensions[j << 1] * this.dimensions[1 + (j << 1)], (hasPalette ? 1 : 0));
                                Sprite.indexOffsets[this.index][j] = nextOffset;
                                nextOffset += resultOffset;
                                appendData(this.index, set2, resultOffset);

                                // Same mark-stream copy as in the shared-size branch; frameOffset
                                // from decodeRle is where this frame's stream starts.
                                if (this.flags[7])
                                {
                                    int offset2 = 0;

                                    do
                                    {
                                        ++offset2;
                                    }
                                    while (dims[offset2 + frameOffset] != -1);

                                    final int resultOffset2 = offset2 + 1;
                                    appendBytes(this.index, dims, frameOffset, resultOffset2);
                                    nextOffset += resultOffset2;
                                }
                            }

                            dims = Sprite.rawFrames[this.index];
                            this.attributes[2] = 1;
                        }
                    }
                }
                else
                {
                    dims = Sprite.rawFrames[this.index];
                }
            }
        }

        ResourceFile.closeStreamIfIdle();

        // Cached-mode sprites stop here; drawFrame decodes single frames from the retained data on
        // demand.
        if (this.flags[2])
        {
            return;
        }

        this.frameData = new int[frameCount][];
        // The untinted palette: tinting of fully decoded frames happens later in tintFrames, which
        // reads the bit-24 marks set below.
        final int[] palette = this.loadPalette(false);

        // When the palette came from a slot other than the current hint, that slot is kept in
        // attributes[6] as the hint for the next lookup.
        if (Sprite.lastCacheSlot >= 0)
        {
            this.attributes[6] = (short)Sprite.lastCacheSlot;
        }

        for (int j = 0; j < frameCount; ++j)
        {
            final int imageWidth = this.getWidth(j);
            final int imageHeight = this.getHeight(j);
            int decompressed2 = imageWidth * imageHeight;
            final int dataStart = baseOffset + Sprite.indexOffsets[this.index][j];
            frameOffset = dataStart;

            // Zero-area frames leave frameData[j] null and frameOffset at the frame's data start.
            if (decompressed2 > 0)
            {
                this.frameData[j] = new int[decompressed2];
                frameOffset = decodeRle(dims, decompressed2, null, dataStart, 0, this.frameData[j], (hasPalette ? 1 : 0), this.attributes[2]);
            }

            int n6 = 0;
            decompressed2 = 1;
            int offset3 = 0;
            int l = 0;

            // Remap first, from nibble values to palette indices, then replace each index with its
            // ARGB color; index 0 maps to 0, fully transparent.
            if (this.flags[8])
            {
                for (int m = 0; m < imageHeight; ++m)
                {
                    for (int n7 = 0; n7 < imageWidth; ++n7)
                    {
                        this.frameData[j][l] = ResourceFile.toUnsigned(Sprite.paletteData[this.index][this.frameData[j][l]]);
                        ++l;
                    }
                }
            }

            for (int m = 0; m < imageHeight; ++m)
            {
                for (int n8 = 0; n8 < imageWidth; ++n8)
                {
                    final int n10 = this.frameData[j][n6];
                    this.frameData[j][n6] = palette[n10];

                    // Mark counts alternate unmarked and marked, starting unmarked, each covering
                    // that many pixels; a zero count only flips the state, which lets a run go
                    // past 255. With counts {3, 2, ...} pixels 0 to 2 stay as they are and pixels
                    // 3 and 4 are marked.
                    if (this.flags[7] && offset3 != 255)
                    {
                        while (offset3 < 1)
                        {
                            decompressed2 = ((decompressed2 == 0) ? 1 : 0);
                            offset3 = ResourceFile.toUnsigned(dims[frameOffset]);
                            ++frameOffset;
                        }

                        --offset3;

                        if (decompressed2 != 0)
                        {
                            // Clearing bit 24 turns alpha 255 into 254; tintFrames skips pixels
                            // without that bit, so marked pixels keep their palette color under a
                            // tint.
                            this.frameData[j][n6] &= 0xFEFFFFFF;
                        }
                    }

                    ++n6;
                }
            }
        }
    }

    /**
     * Builds a sprite for table entry entry; bit 32 of mipMapType selects cached mode, where
     * frames are decoded per draw instead of all at once. load must have run first.
     */
    public static Sprite create(final int entry, final int mipMapType)
    {
        return createSprite(entry, mipMapType, -1, -1);
    }


    /**
     * A cacheType in 0 to 79 also forces cached mode: 48 and up sizes the slots with cacheSize, 24
     * to 47 with a quarter of it (at least 1). A cacheSize of -1 means a quarter of the frame
     * count. create passes -1 for both, so through create only bit 32 of mipMapType decides.
     */
    private static Sprite createSprite(final int entry, final int mipMapType, final int cacheType, int cacheSize)
    {
        ResourceFile.collectGarbage();
        final Sprite sprite = new Sprite();
        sprite.attributes[3] = (short)cacheType;
        sprite.attributes[1] = (short)mipMapType;

        if ((mipMapType & 32) > 0)
        {
            sprite.flags[2] = true;
        }

        // Entries of type -2 get a Sprite with only index and mode set; nothing is decoded for
        // them.
        final boolean mirror = ResourceFile.getEntryType(entry) == -2;
        sprite.index = entry;

        boolean decodeAll = false;
        boolean allocateCache = false;

        if (cacheType >= 0 && cacheType < 80)
        {
            sprite.flags[2] = true;

            if (cacheType >= 48)
            {
                decodeAll = true;
            }
            else if (cacheType >= 24)
            {
                allocateCache = true;
            }
        }

        // Makes finalizeFrames convert the decoded frames to Images.
        sprite.flags[4] = true;

        if (!mirror)
        {
            sprite.decodeFrame();
            // Runs after decodeFrame because it either transforms the decoded frames in place or,
            // in cached mode, records the transform as an effect for drawFrame.
            sprite.applyFlags(mipMapType);

            if (cacheSize == -1)
            {
                // Example: 10 frames give 10 >> 2 = 2 slots.
                cacheSize = sprite.getFrameCount() >> 2;
            }

            if (decodeAll)
            {
                sprite.setCacheSize(cacheSize);
            }

            if (allocateCache)
            {
                // Example: a cacheSize of 6 becomes 6 >> 2 = 1, and 2 becomes 0, raised to 1.
                if ((cacheSize >>= 2) < 1)
                {
                    cacheSize = 1;
                }

                sprite.setCacheSize(cacheSize);
            }

            ResourceFile.collectGarbage();

            // Outside cached mode the remap is already applied to frameData, so a table this
            // sprite allocated is released; a borrowed one stays for its owner.
            if(!sprite.flags[2] && Sprite.ownsCache[sprite.index])
            {
                Sprite.paletteData[sprite.index] = null;
            }
        }

        return sprite;
    }

    /**
     * deferredLoading selects Image slots, filled with Images on a miss, instead of int pixel
     * slots.
     */
    private void initCache(final int cacheSize, final boolean deferredLoading)
    {
        if (deferredLoading)
        {
            this.allocateImages(cacheSize);
        }
        else
        {
            this.initCacheFromFrames(cacheSize);
        }
    }

    /**
     * Only cached-mode sprites get slots; for others the call does nothing. A size of 0 drops the
     * slots, after which drawFrame decodes each draw into the shared scratch buffer.
     */
    public final void setCacheSize(final int cacheSize)
    {
        if (this.flags[2] == true)
        {
            this.initCache(cacheSize, false);
        }
    }

    /**
     * Every slot is sized for the largest frame, so any frame fits any slot.
     */
    private void initCacheFromFrames(final int cacheSize)
    {
        int maxPixelCount = 0;

        for (int frameCount = this.getFrameCount(), i = 0; i < frameCount; ++i)
        {
            final int frameWidth = this.getWidth(i);
            final int frameHeight = this.getHeight(i);

            if (maxPixelCount < frameWidth * frameHeight)
            {
                maxPixelCount = frameWidth * frameHeight;
            }
        }

        this.initCacheSlots(cacheSize, maxPixelCount);
    }

    private void initCacheSlots(final int cacheSize, final int maxPixelCount)
    {
        if (cacheSize == 0)
        {
            this.cacheEntries = (int[][])null;
            this.attributes[4] = 0;
            this.images = null;
            ResourceFile.collectGarbage();
            return;
        }

        this.attributes[4] = (short)cacheSize;
        this.allocateCache(cacheSize, maxPixelCount);
    }

    /**
     * Slot layout: pixelSize ints of pixels, the LRU stamp at pixelSize, then 10 key values from
     * pixelSize + 1. A -1 in the first key position marks the slot empty; buildKey writes 0 or a
     * masked nonnegative value there, so a filled slot never reads as empty.
     */
    private void allocateCache(final int slotCount, final int pixelSize)
    {
        this.cacheEntries = new int[slotCount][];

        for (int i = 0; i < slotCount; ++i)
        {
            this.cacheEntries[i] = new int[pixelSize + 10 + 1];
            this.cacheEntries[i][pixelSize + 1] = -1;
        }
    }

    /**
     * The slot arrays are shared rather than copied, so both sprites fill and evict the same
     * slots.
     */
    public final void copyCacheFrom(final Sprite other)
    {
        this.attributes[4] = other.attributes[4];
        this.cacheEntries = other.cacheEntries;
        this.images = other.images;
    }

    /**
     * A negative count in attributes[4] marks Image slots; the int entries hold only stamps and
     * keys (pixel size 0), and flags[1] makes drawFrame draw through images[slot].
     */
    private void allocateImages(final int slotCount)
    {
        this.attributes[4] = (short)(0 - slotCount);
        this.images = new Image[slotCount];
        this.allocateCache(slotCount, 0);
        this.flags[1] = true;
    }

    /**
     * Ends setup outside cached mode and must come after tinting and transforms that work on
     * frameData, since with flags[4] the arrays become Images and are dropped. Cached-mode sprites
     * only get flags[5] set.
     */
    public final void finalizeFrames()
    {
        this.flags[5] = true;

        if (this.flags[2])
        {
            return;
        }

        if (this.flags[4])
        {
            if (this.effects != null)
            {
                for (int i = 0; i < this.effects.length; ++i)
                {
                    // On this path pending type-5 effects are cleared without being applied; only
                    // the pixel-array path below applies them.
                    if (this.effects[i] != null && this.effects[i][0] == 5)
                    {
                        this.effects[i] = null;
                    }
                }
            }
        }
        else if (!this.flags[2])
        {
            // Pixel-array path, reached when flags[4] is clear: each nonzero pixel gets bit 24,
            // the mark tintFrames looks for, then flipped copies are appended.
            final short frameCount = this.attributes[0];

            for (int i = 0; i < frameCount; ++i)
            {
                for (int j = 0; j < this.frameData[i].length; ++j)
                {
                    if (this.frameData[i][j] != 0)
                    {
                        final int[] array = this.frameData[i];
                        final int n = j;
                        array[n] |= 0x1000000;
                    }
                }
            }

            // Flipped copies go in blocks of frameCount after the originals, with block starts in
            // attributes[8] (horizontal), [9] (vertical) and [10] (both), the slots drawFrame
            // picks by mode & 3. The 24576 test passes if either flip bit is set. Example: 4
            // frames with bit 8192 only give starts 4 and 8 and a 12-entry frameData.
            final short flags = this.attributes[1];

            if (!this.flags[4])
            {
                int n2 = frameCount;

                if ((flags & 8192) > 0 || this.attributes[8] == -1)
                {
                    this.attributes[8] = (short)n2;
                    n2 += frameCount;
                }

                if ((flags & 16384) > 0 || this.attributes[9] == -1)
                {
                    this.attributes[9] = (short)n2;
                    n2 += frameCount;
                }

                if ((flags & 24576) > 0 || this.attributes[10] == -1)
                {
                    this.attributes[10] = (short)n2;
                    n2 += frameCount;
                }

                final int[][] frameData = new int[n2][];

                for (int j = 0; j < frameCount; ++j)
                {
                    frameData[j] = this.frameData[j];
                }

                this.frameData = frameData;

                for (int j = 0; j < frameCount; ++j)
                {
                    this.applyTransforms(j, flags);
                }

                if (this.effects != null)
                {
                    for (int i = 0; i < this.effects.length; ++i)
                    {
                        if (this.effects[i] != null && this.effects[i][0] == 5)
                        {
                            // effects[i][1] is a source frame and [2] a transform mask, applied as
                            // above and then cleared.
                            this.applyTransforms(this.effects[i][1], this.effects[i][2]);
                            this.effects[i] = null;
                        }
                    }
                }
            }
        }

        // createRGBImage with alpha processing keeps transparency; each frame array is released as
        // soon as its Image exists, to limit peak memory. Zero-area frames get a null Image, which
        // drawFrame skips.
        if (this.flags[4])
        {
            final int frameCount2 = this.getFrameCount();
            this.images = new Image[frameCount2];

            for (int k = 0; k < frameCount2; ++k)
            {
                Image image = null;
                final int frameHeight = this.getHeight(k);
                final int frameWidth = this.getWidth(k);

                if (frameWidth > 0 && frameHeight > 0)
                {
                    image = Image.createRGBImage(this.frameData[k], frameWidth, frameHeight, true);
                    this.frameData[k] = null;
                    ResourceFile.collectGarbage();
                }

                this.images[k] = image;
            }

            this.frameData = (int[][])null;
            ResourceFile.collectGarbage();
        }
    }

    /**
     * Writes flipped copies of frame sourceIndex into the blocks whose starts finalizeFrames put
     * in attributes[8] to [10]; those starts must be set first.
     */
    private void applyTransforms(final int sourceIndex, final int transformMask)
    {
        final int frameWidth = this.getWidth(sourceIndex);
        final int frameHeight = this.getHeight(sourceIndex);

        if ((transformMask & 8192) > 0)
        {
            this.frameData[this.attributes[8] + sourceIndex] = flipHorizontal(this.frameData[sourceIndex], frameWidth, frameHeight);
        }

        if ((transformMask & 16384) > 0)
        {
            this.frameData[this.attributes[9] + sourceIndex] = flipVertical(this.frameData[sourceIndex], frameWidth, frameHeight);
        }

        if ((transformMask & 24576) > 0)
        {
            int[] array = flipHorizontal(this.frameData[sourceIndex], frameWidth, frameHeight);
            array = flipVertical(array, frameWidth, frameHeight);
            this.frameData[this.attributes[10] + sourceIndex] = array;
        }
    }

    /**
     * Returns a new array with each row reversed: a 3-wide row {a, b, c} becomes {c, b, a}.
     */
    private static int[] flipHorizontal(final int[] pixels, final int frameWidth, final int frameHeight)
    {
        final int[] result = new int[frameWidth * frameHeight];
        int n = 0;

        for (int i = 0; i < frameHeight; ++i)
        {
            int offset = n;
            int n2 = n + frameWidth - 1;

            for (int j = 0; j < frameWidth; ++j)
            {
                result[n2--] = pixels[offset++];
            }

            n += frameWidth;
        }

        return result;
    }

    /**
     * Returns a new array with rows in reverse order: source row 0 lands in the last row, which
     * starts at frameWidth * (frameHeight - 1).
     */
    private static int[] flipVertical(final int[] pixels, final int frameWidth, final int frameHeight)
    {
        final int[] result = new int[frameWidth * frameHeight];
        int offset = 0;
        int n = frameWidth * (frameHeight - 1);

        for (int i = 0; i < frameHeight; ++i)
        {
            int j = offset;
            int n2 = n;

            for (int k = 0; k < frameWidth; ++k)
            {
                result[n2++] = pixels[j++];
            }

            n -= frameWidth;
            offset += frameWidth;
        }

        return result;
    }

    /**
     * r, g, b and a are scale factors where 256 keeps a channel, or, in matrix mode (bit 16 of
     * mode or of attributes[1]), packed weights as blendColor reads them. Cached-mode sprites only
     * store the values, which enter the palette and the slot key at draw time; others are tinted
     * at once, so the call must come before finalizeFrames turns frames into Images.
     */
    public final void setTint(final int r, final int g, final int b, final int a, final int mode)
    {
        boolean removeWhite = false;

        if ((mode & 16) > 0)
        {
            removeWhite = true;
        }

        if ((this.attributes[1] & 16) > 0)
        {
            removeWhite = true;
        }

        // The matrix bit is kept on attributes[1], where loadPalette and buildKey read it; the
        // non-cached branch passes attributes[1] to blendColor, so there only the sprite's own bit
        // 16 counts.
        if (this.flags[2])
        {
            if (removeWhite)
            {
                final short[] attributes = this.attributes;
                final int n = 1;
                attributes[n] |= 16;
            }

            (this.colorScale = new int[4])[0] = r;
            this.colorScale[1] = g;
            this.colorScale[2] = b;
            this.colorScale[3] = a;
            return;
        }

        this.tintFrames(r, g, b, a);
    }

    /**
     * Tints in place each pixel with bit 24 set, which excludes transparent pixels (0) and those
     * whose mark cleared the bit. blendColor keeps bit 24 set on any result with nonzero alpha, so
     * a second tint reaches the same pixels.
     */
    private void tintFrames(final int r, final int g, final int b, final int a)
    {
        for (int frameCount = this.getFrameCount(), i = 0; i < frameCount; ++i)
        {
            if (this.frameData[i] != null)
            {
                for (int length = this.frameData[i].length, j = 0; j < length; ++j)
                {
                    if ((this.frameData[i][j] & 0x1000000) != 0x0)
                    {
                        this.frameData[i][j] = blendColor(this.frameData[i][j], this.attributes[1], r, g, b, a);
                    }
                }
            }
        }
    }

    // Mode 0x80 replaces the color, mode 0x10 mixes channels through a matrix, otherwise channels are scaled (256 = unchanged).
    private static int blendColor(final int pixel, final int tintMode, final int r, final int g, final int b, final int a)
    {
        int newA;
        int newR;
        int newG;
        int newB;

        // Replace mode ignores the pixel; each component is only clamped from above to 255.
        if ((tintMode & 128) != 0x0)
        {
            newR = r;
            newG = g;
            newB = b;
            newA = a;

            if (newR > 255)
            {
                newR = 255;
            }

            if (newG > 255)
            {
                newG = 255;
            }

            if (newB > 255)
            {
                newB = 255;
            }

            if (newA > 255)
            {
                newA = 255;
            }

            // scaled like the products below, so the shift after them gives the alpha back
            newA <<= 8;
        }
        else
        {
            // n3 is bits 16 to 23 of the pixel, n2 bits 8 to 15, n bits 0 to 7, n4 the alpha.
            final int n = pixel & 255;
            final int n2 = pixel >> 8 & 255;
            final int n3 = pixel >> 16 & 255;
            final int n4 = pixel >> 24 & 255;

            // Scale mode: each product is clamped to 65280 (255 * 256) so the shift by 8 leaves at
            // most 255. Channel 200 with factor 128 gives 25600 >> 8 = 100; with 512 it gives
            // 102400, clamped to 65280, so 255.
            if ((tintMode & 16) == 0x0)
            {
                newR = n3 * r;

                if (newR > 65280)
                {
                    newR = 65280;
                }

                newG = n2 * g;

                if (newG > 65280)
                {
                    newG = 65280;
                }

                newB = n * b;

                if (newB > 65280)
                {
                    newB = 65280;
                }

                newR >>= 8;
                newG >>= 8;
                newB >>= 8;
            }
            else
            {
                // Matrix mode: each output is a weighted sum of the three inputs in 32nds; byte 2
                // of r, g and b weights n3, n2 and n for output bits 16 to 23, byte 1 for bits 8
                // to 15, byte 0 for bits 0 to 7. Bits 25 to 28 of each add 0 to 240 in steps of 16
                // to its input, and bit 24 inverts its output. With r = 32 << 16, g = 32 << 8 and
                // b = 32 each output equals its input.
                int multiplier = n3 + (r >> 21 & 240);
                final int n5 = n2 + (g >> 21 & 240);
                int n6 = n + (b >> 21 & 240);
                newR = multiplier * (r >> 16 & 255);
                newR += n5 * (g >> 16 & 255);
                newR += n6 * (b >> 16 & 255);

                if (newR > 8160)
                {
                    newR = 8160;
                }

                newR >>= 5;

                if ((r & 16777216) > 0)
                {
                    newR = 255 - newR;
                }

                newG = multiplier * (r >> 8 & 255);
                newG += n5 * (g >> 8 & 255);
                newG += n6 * (b >> 8 & 255);

                if (newG > 8160)
                {
                    newG = 8160;
                }

                newG >>= 5;

                if ((g & 16777216) > 0)
                {
                    newG = 255 - newG;
                }

                newB = multiplier * (r & 255);
                newB += n5 * (g & 255);
                newB += n6 * (b & 255);

                if (newB > 8160)
                {
                    newB = 8160;
                }

                newB >>= 5;

                if ((b & 16777216) > 0)
                {
                    newB = 255 - newB;
                }
            }

            // Alpha is scaled by a in both non-replace modes.
            newA = n4 * a;
        }

        // Clamp and shift back to 0 to 255: alpha 255 with a = 128 gives 32640 >> 8 = 127.
        if (newA > 65280)
        {
            newA = 65280;
        }

        newA >>= 8;

        // Forcing the low alpha bit keeps bit 24 set on any visible result, so tintFrames still
        // treats the pixel as tintable.
        if (newA > 0)
        {
            newA |= 1;
        }

        return (newA << 24) + (newR << 16) + (newG << 8) + newB;
    }

    /**
     * Applies mipMapType's transform bits to all frames; 16384 is the all-frames target.
     */
    private void applyFlags(final int flagString)
    {
        this.applyFlagsToFrame(flagString, 16384);
    }

    /**
     * In cached mode the transform becomes a type-1 effect replayed by drawFrame on each decode;
     * otherwise frameData is changed in place and must already hold the decoded frames.
     */
    private void applyFlagsToFrame(final int transform, final int targetIndex)
    {
        if (this.flags[2])
        {
            final short[] effect = new short[3];
            effect[0] = 1;
            effect[1] = (short)targetIndex;
            effect[2] = (short)transform;
            this.addEffect(effect);
            return;
        }

        int start = targetIndex;
        int end = targetIndex;

        // 16384 targets every frame
        if (targetIndex == 16384)
        {
            start = 0;
            end = this.getFrameCount() - 1;
        }

        for (int i = start; i <= end; ++i)
        {
            this.transformFrame(transform, i, this.frameData[i]);
        }
    }

    /**
     * Changes target in place using the size of frame frameIndex: bit 0x100 clears each pixel
     * where x + y is odd, a checkerboard of transparent pixels, then bit 0x1 mirrors rows and bit
     * 0x2 mirrors columns. Swapping only up to half the width or height leaves the middle column
     * or row of an odd size in place.
     */
    private void transformFrame(final int mode, final int frameIndex, final int[] target)
    {
        final int frameHeight = this.getHeight(frameIndex);
        final int frameWidth = this.getWidth(frameIndex);
        boolean flipHorizontal = false;
        boolean flipVertical = false;

        if ((mode & 0x1) > 0)
        {
            flipHorizontal = true;
        }

        if ((mode & 0x2) > 0)
        {
            flipVertical = true;
        }

        if ((mode & 0x100) > 0)
        {
            int offset = 0;

            for (int i = 0; i < frameHeight; ++i)
            {
                for (int j = 0; j < frameWidth; ++j)
                {
                    if (((j + i) & 0x1) == 0x1)
                    {
                        target[offset] = 0;
                    }

                    ++offset;
                }
            }
        }

        if (flipHorizontal)
        {
            int offset = 0;
            final int halfWidth = frameWidth >> 1;

            for (int j = 0; j < frameHeight; ++j)
            {
                int frontIndex = offset;
                int backIndex = offset + frameWidth - 1;

                for (int index = 0; index < halfWidth; ++index)
                {
                    final int color = target[frontIndex];
                    target[frontIndex] = target[backIndex];
                    target[backIndex] = color;
                    ++frontIndex;
                    --backIndex;
                }

                offset += frameWidth;
            }
        }

        if (flipVertical)
        {
            // n3 is the start of the last row; each pass swaps column i of a row with column i of
            // the row the same distance from the bottom.
            int n3 = frameWidth * (frameHeight - 1);

            for (int i = 0; i < frameWidth; ++i)
            {
                int k = 0;

                for (int l = 0; l < frameHeight >> 1; ++l)
                {
                    final int n4 = target[k + i];
                    target[k + i] = target[i + n3 - k];
                    target[i + n3 - k] = n4;
                    k += frameWidth;
                }
            }
        }
    }

    /**
     * Expected length is 2 shorts for a shared size or 2 per frame, plus 2 for a display box; true
     * when dimensions is longer than that.
     */
    private boolean hasExtraData()
    {
        int size = 2;

        if (!this.flags[0])
        {
            size = this.attributes[0] << 1;
        }

        if (this.flags[12])
        {
            size += 2;
        }

        if (this.dimensions.length > size)
        {
            return true;
        }

        return false;
    }

    /**
     * Copies the frame's width and height from the mirrored position counted from the end of
     * dimensions, the last entry into the width and the one before into the height.
     */
    private void restoreDimensions(final int index)
    {
        int offset = 0;

        if (!this.flags[0])
        {
            offset = index << 1;
        }

        this.dimensions[offset] = this.dimensions[this.dimensions.length - 1 - offset];
        this.dimensions[offset + 1] = this.dimensions[this.dimensions.length - 2 - offset];
    }

    /**
     * A -1 size is derived from an 8.8 scale factor: scaleX 384 on a 20-wide frame gives 384 * 20
     * >> 8 = 30.
     */
    private int[] scaleFrame(int finalWidth, int finalHeight, final int scaleX, final int scaleY, final int frameIndex, final int[] pixels)
    {
        final int frameHeight = this.getHeight(frameIndex);
        final int frameWidth = this.getWidth(frameIndex);

        if (finalWidth == -1)
        {
            finalWidth = scaleX * frameWidth >> 8;
        }

        if (finalHeight == -1)
        {
            finalHeight = scaleY * frameHeight >> 8;
        }

        if (finalWidth == frameWidth && finalHeight == frameHeight)
        {
            return pixels;
        }

        return pixels;
    }

    /**
     * Draws frame 0 with no offset beyond what mode selects.
     */
    private void drawFrameAt(final Graphics graphics, final int x, final int y, final int mode)
    {
        this.drawFrame(graphics, x, y, 0, mode);
    }

    /**
     * Static entry point that draws frame 0 of sprite.
     */
    public static void drawSprite(final Graphics graphics, final Sprite sprite, final int x, final int y, final int mode)
    {
        sprite.drawFrameAt(graphics, x, y, mode);
    }

    public final void render(final Graphics g, final int x, final int y, final int frame, final int mode)
    {
        this.drawFrame(g, x, y, frame, mode);
    }

    /**
     * Draws frame at (x, y): the low four mode bits choose flips, the 0x1E00 bits an anchor,
     * 0x40000000 skips stored offsets and 0x8000 skips culling. Pixels come from a cached-mode
     * slot (decoded on a miss), an Image built by finalizeFrames, or a frameData array or its
     * flipped copy.
     */
    public final void drawFrame(final Graphics g, int x, int y, final int frame, final int mode)
    {
        if (this.getWidth(frame) * this.getHeight(frame) == 0)
        {
            return;
        }

        int[] pixels = null;
        Image image = null;
        boolean drawWithImage = false;
        int n = -1;

        int dispW = this.getDisplayWidth(frame);
        int dispH = this.getDisplayHeight(frame);

        // Anchors use the display size: 0x400 centers and 0x800 right-aligns horizontally, 0x200
        // centers and 0x1000 bottom-aligns vertically; with none set (x, y) is the top-left
        // corner.
        if ((mode & 0x1E00) > 0)
        {
            if ((mode & 0x400) > 0)
            {
                x -= dispW >> 1;
            }
            else if ((mode & 0x800) > 0)
            {
                x -= dispW;
            }

            if ((mode & 0x200) > 0)
            {
                y -= dispH >> 1;
            }
            else if ((mode & 0x1000) > 0)
            {
                y -= dispH;
            }
        }

        int paletteOffset = -1;

        // A per-frame offset (flags[10]) takes precedence over the shared one (flags[11]).
        if (this.flags[11])
        {
            paletteOffset = 0;
        }

        if (this.flags[10])
        {
            paletteOffset = frame;
        }

        if ((mode & 0x40000000) == 0x0 && paletteOffset >= 0)
        {
            int offsetX;
            int offsetY;

            // Three-byte form: two 12-bit signed values, bytes 0 and 1 extended by the low and
            // high nibble of byte 2. Bytes 0xF0, 0x10, 0x0F give x = 0xFF0 = 4080, above 2047, so
            // 4080 - 4096 = -16, and y = 0x10 = 16.
            if (this.flags[6])
            {
                int k = paletteOffset * 3;
                int m = ResourceFile.toUnsigned(Sprite.colorTable[this.index][k++]);
                offsetX = ResourceFile.toUnsigned(Sprite.colorTable[this.index][k++]);
                final int l = ResourceFile.toUnsigned(Sprite.colorTable[this.index][k]);
                m += (l & 0xF) << 8;
                offsetX += (l & 0xF0) << 4;

                if (m > 2047)
                {
                    m -= 4096;
                }

                if (offsetX > 2047)
                {
                    offsetX -= 4096;
                }

                offsetY = offsetX;
                offsetX = m;
            }
            else
            {
                // Two-byte form: signed bytes, so each offset is -128 to 127.
                int k = paletteOffset << 1;
                offsetX = Sprite.colorTable[this.index][k++];
                offsetY = Sprite.colorTable[this.index][k];
            }

            boolean flipHorizontal = false;
            boolean flipVertical = false;
            boolean args = false;

            if ((mode & 0x4) > 0)
            {
                args = true;
            }

            if ((mode & 0x1) > 0)
            {
                flipHorizontal = true;
            }

            if ((mode & 0x2) > 0)
            {
                flipVertical = true;
            }

            // Bit 0x8 flips both ways, a half turn. The sprite's own bits in attributes[1] are
            // combined the same way by toggling, and a swap (0x4) also toggles the vertical flip.
            if ((mode & 0x8) > 0)
            {
                flipHorizontal = (!flipHorizontal);
                flipVertical = (!flipVertical);
            }

            final short n2 = this.attributes[1];

            if ((n2 & 0x4) > 0)
            {
                args = (!args);
            }

            if ((n2 & 0x1) > 0)
            {
                flipHorizontal = (!flipHorizontal);
            }

            if ((n2 & 0x2) > 0)
            {
                flipVertical = (!flipVertical);
            }

            if ((n2 & 0x8) > 0)
            {
                flipHorizontal = (!flipHorizontal);
                flipVertical = (!flipVertical);
            }

            if (args)
            {
                flipVertical = (!flipVertical);
            }

            // Offsets are mirrored with the frame: inside the display box when there is one, else
            // around the origin. Without a box, a 20-wide frame at offset 5 covers 5 to 25;
            // flipped, the offset becomes -25 and it covers -25 to -5.
            if (this.flags[12])
            {
                if (flipHorizontal)
                {
                    offsetX = dispW - this.getWidth(frame) - offsetX;
                }

                if (flipVertical)
                {
                    offsetY = dispH - this.getHeight(frame) - offsetY;
                }
            }
            else
            {
                if (flipHorizontal)
                {
                    offsetX = 0 - this.getWidth(frame) - offsetX;
                }

                if (flipVertical)
                {
                    offsetY = 0 - this.getHeight(frame) - offsetY;
                }
            }

            // A swap exchanges the offset's axes too.
            if (args)
            {
                final int temp = offsetX;
                offsetX = offsetY;
                offsetY = temp;
            }

            x += offsetX;
            y += offsetY;
        }

        // Skips the draw when the display box lies wholly outside the static clip rectangle; the
        // right and bottom limits are exclusive.
        if ((mode & 0x8000) == 0x0)
        {
            if (x + dispW <= Sprite.clipLeft)
            {
                return;
            }

            if (y + dispH <= Sprite.clipTop)
            {
                return;
            }

            if (x >= Sprite.clipRight)
            {
                return;
            }

            if (y >= Sprite.clipBottom)
            {
                return;
            }
        }

        if (this.flags[2])
        {
            int slot = -1;
            int combinedMode = mode;

            // Image slots are flipped by drawRegion, so the flip bits are left out of their key
            // and of the pixel transform below.
            if (this.flags[1])
            {
                combinedMode &= 0xFFFFFFF0;
            }

            // findCacheSlot sets cacheMiss; -1 means this sprite has no slots, and the frame is
            // decoded into the shared scratch buffer on each draw.
            if ((slot = this.findCacheSlot(combinedMode, frame)) == -1)
            {
                if (this.hasExtraData())
                {
                    this.restoreDimensions(frame);
                }

                Sprite.cacheMiss = true;
                pixels = getBuffer(n = this.getWidth(frame) * this.getHeight(frame));
            }
            else if (this.flags[1])
            {
                drawWithImage = true;
            }
            else
            {
                // On a hit these ints already hold the finished frame and the decode below is
                // skipped.
                pixels = this.cacheEntries[slot];
            }

            if (Sprite.cacheMiss)
            {
                if (this.hasExtraData())
                {
                    this.restoreDimensions(frame);
                }

                // Image slots keep only the Image, so the pixels are decoded into the scratch
                // buffer before the Image is built.
                if (drawWithImage)
                {
                    pixels = getBuffer(this.getWidth(frame) * this.getHeight(frame));
                }

                boolean compressedRle = false;

                // A remapped entry cannot be drawn once its table was released; the frame is
                // skipped.
                if (this.flags[8])
                {
                    if (Sprite.paletteData[this.index] == null)
                    {
                        return;
                    }

                    compressedRle = true;
                }

                if (n == -1)
                {
                    n = this.getWidth(frame) * this.getHeight(frame);
                }

                byte[] dataSource;
                int dataOffset;

                // Data comes from rawFrames when streamed (unless flags[13]) or when decodeFrame
                // moved it there (flags[9]); offsets there start at the frame. Otherwise it is
                // read in place from decodedData at entry start plus header length plus frame
                // offset.
                if ((!ResourceFile.inMemory && !this.flags[13]) || this.flags[9])
                {
                    if (Sprite.rawFrames[this.index] == null)
                    {
                        return;
                    }

                    dataSource = Sprite.rawFrames[this.index];
                    dataOffset = Sprite.indexOffsets[this.index][frame];
                }
                else
                {
                    dataSource = ResourceFile.decodedData;
                    final int dataStart = ResourceFile.entryOffsets[this.index];
                    dataOffset = Sprite.indexOffsets[this.index][frame] + Sprite.dataOffsets[this.index] + dataStart;
                }

                // updatedOffset ends just past the pixels, at this frame's mark stream.
                int updatedOffset = decodeRle(dataSource, n, null, dataOffset, 0, pixels, (compressedRle ? 1 : 0), this.attributes[2]);
                // Tinted palette for ordinary pixels; marked pixels below use the untinted one,
                // whose hint slot is attributes[11].
                final int[] palette = this.loadPalette(true);

                if (Sprite.lastCacheSlot >= 0)
                {
                    this.attributes[6] = (short)Sprite.lastCacheSlot;
                }

                int[] errorPalette = null;

                if (this.flags[7])
                {
                    errorPalette = this.loadPalette(false);

                    if (Sprite.lastCacheSlot >= 0)
                    {
                        this.attributes[11] = (short)Sprite.lastCacheSlot;
                    }
                }

                final int imageWidth = this.getWidth(frame);
                final int imageHeight = this.getHeight(frame);
                int ci = 0;
                int activeRun = 1;
                int runCount = 0;

                if (this.flags[8])
                {
                    for (int y3 = 0; y3 < imageHeight; ++y3)
                    {
                        for (int x3 = 0; x3 < imageWidth; ++x3)
                        {
                            final int colorIndex = pixels[ci];
                            pixels[ci] = ResourceFile.toUnsigned(Sprite.paletteData[this.index][colorIndex]);
                            ++ci;
                        }
                    }
                }

                int pi = 0;

                for (int y2 = 0; y2 < imageHeight; ++y2)
                {
                    for (int x2 = 0; x2 < imageWidth; ++x2)
                    {
                        final int colorIndex = pixels[pi];
                        pixels[pi] = palette[colorIndex];

                        // Same alternating mark runs as in decodeFrame, starting unmarked; marked
                        // pixels take the untinted color.
                        if (this.flags[7] && runCount != 255)
                        {
                            while (runCount < 1)
                            {
                                activeRun = ((activeRun == 0) ? 1 : 0);
                                runCount = ResourceFile.toUnsigned(dataSource[updatedOffset]);
                                ++updatedOffset;
                            }

                            --runCount;

                            if (activeRun != 0)
                            {
                                pixels[pi] = errorPalette[colorIndex];
                            }
                        }

                        ++pi;
                    }
                }

                // Effects replay in recorded order on each decode: type 1 is a transform from
                // applyFlagsToFrame, type 3 a scale; target 16384 means every frame.
                if (this.effects != null)
                {
                    for (int i = 0; i < this.effects.length; ++i)
                    {
                        final short[] effect;
                        if ((effect = this.effects[i]) != null)
                        {
                            if (effect[0] == 1)
                            {
                                if (effect[1] == 16384 || effect[1] == frame)
                                {
                                    this.transformFrame(effect[2], frame, pixels);
                                }
                            }
                            else if (effect[0] == 3)
                            {
                                if (effect[1] == 16384 || effect[1] == frame)
                                {
                                    final int scaleX = effect[2];
                                    final int scaleY = effect[3];
                                    this.restoreDimensions(frame);
                                    pixels = this.scaleFrame(-1, -1, scaleX, scaleY, frame, pixels);
                                }
                            }
                        }
                    }
                }

                // The draw mode's own flips and checkerboard come last, over the effect results.
                this.transformFrame(combinedMode, frame, pixels);

                if (drawWithImage)
                {
                    // findCacheSlot already wrote this slot's key, so the next draw with the same
                    // key uses this Image without decoding.
                    this.images[slot] = Image.createRGBImage(pixels, this.getWidth(frame), this.getHeight(frame), true);
                }
            }

            if (drawWithImage)
            {
                image = this.images[slot];
            }
        }
        else if (this.flags[4] && ((mode & 0x40000000) == 0x0 || this.frameData == null))
        {
            // Finished Images from finalizeFrames; bit 0x40000000 sends the draw to frameData
            // instead while that still exists.
            drawWithImage = true;
            image = this.images[frame];
        }
        else
        {
            // mode & 3 picks a flipped copy: 1 the horizontal block at attributes[8], 2 the
            // vertical at [9], 3 the both-ways at [10]; a missing copy falls back to the original
            // frame, and an index past the end leaves pixels null so nothing is drawn.
            short offset = 0;

            if ((mode & 0x3) != 0x0)
            {
                offset = this.attributes[(mode & 0x3) + 7];
            }

            final int alt = offset + frame;

            if (alt < this.frameData.length)
            {
                if (this.frameData[alt] != null)
                {
                    pixels = this.frameData[alt];
                }
                else
                {
                    pixels = this.frameData[frame];
                }
            }
        }

        if (drawWithImage)
        {
            if (image != null)
            {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, since the anchor was already applied
                // to x and y.
                final int transformMode = Sprite.rotationOrder[mode & 0xF];
                g.drawRegion(image, 0, 0, this.getWidth(frame), this.getHeight(frame), transformMode, x, y, 20);
            }

            return;
        }

        if (pixels != null)
        {
            n = this.getWidth(frame);
            // Scan length equals the frame width; processAlpha true keeps transparent pixels
            // transparent.
            g.drawRGB(pixels, 0, n, x, y, n, this.getHeight(frame), true);
        }
    }

    // Returns the cache slot for the frame/variant key, evicting the least recently used slot on a miss.
    private int findCacheSlot(final int variant, final int frameIndex)
    {
        int keyLength = 0;

        if (this.cacheEntries != null)
        {
            // All slots have the same length, so the first gives the pixel count; the stamp sits
            // at keyLength and the key after it.
            keyLength = this.cacheEntries[0].length - 1 - 10;
        }

        Sprite.cacheMiss = true;
        int bestSlot = -1;

        // With attributes[4] at 0 there are no slots, and the method returns -1 with cacheMiss
        // true.
        if (this.attributes[4] != 0)
        {
            // The key is the static cacheKey; it is copied into the slot below before any other
            // buildKey call can change it.
            final short[] key = this.buildKey(variant, frameIndex);
            int slotCapacity;

            if ((slotCapacity = this.attributes[4]) < 0)
            {
                slotCapacity = 0 - slotCapacity;
            }

            // attributes[7] is a short clock advanced on each lookup; stamps are compared by its
            // low 15 bits.
            ++this.attributes[7];
            boolean clearClock = false;

            for (int i = 0; i < slotCapacity; ++i)
            {
                if (bestSlot != -1)
                {
                    break;
                }

                if (matchesKey(key, this.cacheEntries[i], keyLength))
                {
                    bestSlot = i;
                }
            }

            if (bestSlot > -1)
            {
                Sprite.cacheMiss = false;
            }
            else
            {
                Sprite.cacheMiss = true;
                int n6 = 0;
                int n7 = 0;

                for (int i = 0; i < slotCapacity; ++i)
                {
                    if (bestSlot != -1)
                    {
                        break;
                    }

                    if (bestSlot >= 0)
                    {
                        continue;
                    }

                    // Empty slots are taken first; otherwise the slot with the greatest age wins,
                    // the first on ties. When the clock has wrapped past a stamp the age is
                    // negative and 65536 is added.
                    if (this.cacheEntries[i][keyLength + 1] == -1)
                    {
                        bestSlot = i;
                    }
                    else
                    {
                        int age = this.attributes[7] - (this.cacheEntries[i][keyLength] & 32767);

                        if (age < 0)
                        {
                            clearClock = true;
                            age += 65536;
                        }

                        if (age > n7)
                        {
                            n7 = age;
                            n6 = i;
                        }
                    }
                }

                if (bestSlot < 0)
                {
                    bestSlot = n6;
                }
            }

            // Stamp and key are written on hits too, so a hit refreshes the slot's age.
            this.cacheEntries[bestSlot][keyLength] = this.attributes[7];

            for (int i = 0; i < 10; ++i)
            {
                this.cacheEntries[bestSlot][keyLength + 1 + i] = key[i];
            }

            // After a wraparound each slot's stamp is divided by 4 and masked to 14 bits.
            if (clearClock)
            {
                for (int i = 0; i < this.cacheEntries.length; ++i)
                {
                    this.cacheEntries[i][keyLength] = (short)(this.cacheEntries[i][keyLength] >> 2 & 16383);
                }
            }
        }

        return bestSlot;
    }

    /**
     * Compares the 10 key values stored after the stamp, cutting stored ints back to short, the
     * type buildKey produces.
     */
    private static boolean matchesKey(final short[] key, final int[] entry, final int keyLength)
    {
        if (key == null || entry == null)
        {
            return false;
        }

        for (int i = 0; i < 10; ++i)
        {
            if ((short)entry[keyLength + 1 + i] != key[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Fills the shared static cacheKey: [0] alpha >> 2, [1] the frame's data offset (low 16 bits),
     * [2] the draw mode, [3] attributes[5], and from [4] the tint, as 16-bit halves in matrix mode
     * or r, g, b >> 2 in scale mode, so scales 256 and 259 share a key. Use the result before the
     * next call overwrites it.
     */
    private short[] buildKey(final int paletteIndex, final int frameIndex)
    {
        final int frameOffset = Sprite.indexOffsets[this.index][frameIndex];
        Sprite.cacheKey[0] = 0;
        Sprite.cacheKey[1] = (short)(frameOffset & 65535);
        Sprite.cacheKey[2] = (short)paletteIndex;
        Sprite.cacheKey[3] = this.attributes[5];

        if (this.colorScale != null)
        {
            Sprite.cacheKey[0] = (short)(this.colorScale[3] >> 2 & 32767);

            if ((this.attributes[1] & 0x10) > 0)
            {
                Sprite.cacheKey[4] = (short)this.colorScale[0];
                Sprite.cacheKey[5] = (short)(this.colorScale[0] >> 16);
                Sprite.cacheKey[6] = (short)this.colorScale[1];
                Sprite.cacheKey[7] = (short)(this.colorScale[1] >> 16);
                Sprite.cacheKey[8] = (short)this.colorScale[2];
                Sprite.cacheKey[9] = (short)(this.colorScale[2] >> 16);
            }
            else
            {
                Sprite.cacheKey[4] = (short)(this.colorScale[0] >> 2);
                Sprite.cacheKey[5] = (short)(this.colorScale[1] >> 2);
                Sprite.cacheKey[6] = (short)(this.colorScale[2] >> 2);
            }
        }

        return Sprite.cacheKey;
    }

    /**
     * One scratch array shared by all sprites; it only grows, so it may be longer than size, and
     * its content lasts only until the next draw that uses it.
     */
    private static int[] getBuffer(final int size)
    {
        boolean allocate = false;

        if (Sprite.scratchBuffer == null)
        {
            allocate = true;
        }
        else if (Sprite.scratchCapacity < size)
        {
            allocate = true;
        }

        if (allocate)
        {
            Sprite.scratchBuffer = new int[size];
            Sprite.scratchCapacity = size;
        }

        return Sprite.scratchBuffer;
    }

    /**
     * Later cached-mode decodes replay nothing recorded before this call.
     */
    public final void clearEffects()
    {
        this.effects = (short[][])null;
    }

    /**
     * Grows effects by one and keeps order, the order drawFrame replays them in.
     */
    private void addEffect(final short[] effect)
    {
        int index = 0;

        if (this.effects == null)
        {
            this.effects = new short[1][];
        }
        else
        {
            index = this.effects.length;
            final short[][] newArray = new short[index + 1][];
            System.arraycopy(this.effects, 0, newArray, 0, index);
            this.effects = newArray;
            ResourceFile.collectGarbage();
        }

        this.effects[index] = effect;
    }

    /**
     * primary true gives the tinted palette (colorScale and matrix bit 16) with hint slot
     * attributes[6]; false gives the untinted one with hint attributes[11]. lastCacheSlot is
     * cleared first, so afterwards it is -1 unless a slot other than the hint was used.
     */
    private int[] loadPalette(final boolean primary)
    {
        Sprite.lastCacheSlot = -1;
        int colorR = 256;
        int colorG = 256;
        int colorB = 256;
        int colorA = 256;
        short slot = this.attributes[11];
        int tintMode = 0;

        if (primary)
        {
            slot = this.attributes[6];

            if (this.colorScale != null)
            {
                colorR = this.colorScale[0];
                colorG = this.colorScale[1];
                colorB = this.colorScale[2];
                colorA = this.colorScale[3];
                slot = this.attributes[6];
                tintMode = (this.attributes[1] & 0x10);
            }
        }

        // Palettes are keyed by the entry's palette number from ResourceFile.entryTypes, so
        // sprites sharing a palette share slots.
        return renderFrame(ResourceFile.entryTypes[this.index], colorR, colorG, colorB, colorA, slot, tintMode);
    }

    /**
     * Tries the hint slot first; on that hit lastCacheSlot stays -1 since the caller's hint is
     * already right. Otherwise it scans all 16 slots and reports the match in lastCacheSlot. A hit
     * refreshes the slot's generation stamp.
     */
    private static int[] findCachedFrame(final int hint, final int frameIndex, final int r, final int g, final int b, final int a, final int tintMode)
    {
        int[] match = null;

        if (hint >= 0 && cacheMatches(hint, frameIndex, r, g, b, a, tintMode))
        {
            Sprite.cacheMeta[hint][0] = nextGeneration();
            match = Sprite.renderCache[hint];
            return match;
        }

        for (int i = 0; i < 16; ++i)
        {
            if (cacheMatches(i, frameIndex, r, g, b, a, tintMode))
            {
                Sprite.lastCacheSlot = i;
                Sprite.cacheMeta[i][0] = nextGeneration();
                match = Sprite.renderCache[i];
                break;
            }
        }

        return match;
    }

    // Builds a palette from 15-bit color entries, reusing one of 16 cached palettes when possible.
    private static int[] renderFrame(final int entry, final int r, final int g, final int b, final int a, final int hintSlot, final int tintMode)
    {
        int[] rendered = findCachedFrame(hintSlot, entry, r, g, b, a, tintMode);

        if (rendered != null)
        {
            return rendered;
        }

        byte[] source = null;
        int offset = 0;

        // In-memory data is read in place at the palette's offset; otherwise the bytes are read
        // from the stream.
        if (ResourceFile.inMemory)
        {
            offset = Sprite.frameOffsets[entry];
            source = ResourceFile.decodedData;
        }

        if (source == null)
        {
            source = readPixelBytes(entry);
            offset = 0;
        }

        final int colorCount = ResourceFile.toUnsigned(Sprite.frameCodes[entry]);
        rendered = new int[colorCount + 1];
        boolean tintRequired = false;

        if (r != 256 || g != 256 || b != 256 || a != 256 || tintMode > 0)
        {
            tintRequired = true;
        }

        // Index 0 stays 0, fully transparent, so frame pixels with index 0 are not drawn.
        rendered[0] = 0;

        for (int i = 1; i <= colorCount; ++i)
        {
            // Each color is a little-endian 15-bit value whose three 5-bit fields are widened by
            // << 3 and + 3, so 0 to 31 becomes 3 to 251 and 0x7FFF gives 251 in each channel.
            // Alpha 255 also sets bit 24, the tintable mark.
            final int lo = ResourceFile.toUnsigned(source[offset++]);
            final int hi = lo + (ResourceFile.toUnsigned(source[offset++]) << 8);
            final int bluePart  = ((hi & 31) << 3) + 3;
            final int greenPart = (((hi >> 5)& 31) << 3) + 3;
            final int redPart   = (((hi >> 10)& 31) << 3) + 3;
            final int color = (255 << 24) + (bluePart << 16) + (greenPart << 8) + redPart;

            rendered[i] = (tintRequired ? blendColor(color, tintMode, r, g, b, a) : color);
        }

        int selectedSlot = 0;
        int slotScore = Integer.MAX_VALUE;

        // An empty slot wins (the last empty one when several), else the lowest generation stamp,
        // the first on ties.
        for (int i = 0; i < 16; ++i)
        {
            boolean choose = false;

            if (Sprite.cacheMeta[i] == null)
            {
                choose = true;
                slotScore = Integer.MIN_VALUE + 1;
            }
            else if (Sprite.cacheMeta[i][0] < slotScore)
            {
                choose = true;
                slotScore = Sprite.cacheMeta[i][0];
            }

            if (choose)
            {
                selectedSlot = i;
            }
        }

        if (Sprite.cacheMeta[selectedSlot] == null)
        {
            Sprite.cacheMeta[selectedSlot] = new int[6];
        }

        // Meta layout: [0] generation, [1] to [3] r, g, b, [4] a >> 3 in 7 bits with the sign bit
        // for matrix mode, [5] the palette number as a byte.
        Sprite.cacheMeta[selectedSlot][0] = nextGeneration();
        Sprite.cacheMeta[selectedSlot][5] = ResourceFile.toByte(entry);
        Sprite.cacheMeta[selectedSlot][1] = r;
        Sprite.cacheMeta[selectedSlot][2] = g;
        Sprite.cacheMeta[selectedSlot][3] = b;
        int meta = 0;

        if ((tintMode & 16) != 0)
        {
            meta = -128;
        }

        // Only a >> 3 is kept, so alphas 256 and 263 (both 32) match the same slot.
        Sprite.cacheMeta[selectedSlot][4] = (byte)(meta + (a >> 3 & 127));
        Sprite.renderCache[selectedSlot] = rendered;
        Sprite.lastCacheSlot = selectedSlot;
        return rendered;
    }

    /**
     * Reads (count + 1) * 3 bytes starting at frameOffsets[entry]; renderFrame reads the colors
     * from index 0 of the result.
     */
    private static byte[] readPixelBytes(final int entry)
    {
        ResourceFile.skipBytes(Sprite.frameOffsets[entry]);
        final byte[] pixelData = new byte[(ResourceFile.toUnsigned(Sprite.frameCodes[entry]) + 1) * 3];
        ResourceFile.readBytes(pixelData);
        ResourceFile.closeStreamIfIdle();
        return pixelData;
    }

    /**
     * A slot matches only when filled and equal in palette number, r, g, b, and in the byte
     * packing a >> 3 with the matrix bit, built as in renderFrame; other tintMode bits are not
     * compared.
     */
    private static boolean cacheMatches(final int slot, final int entry, final int r, final int g, final int b, final int a, final int tintMode)
    {
        if (Sprite.renderCache == null)
        {
            return false;
        }
        else if (Sprite.renderCache.length <= slot)
        {
            return false;
        }

        final int[] meta;
        if ((meta = Sprite.cacheMeta[slot]) == null)
        {
            return false;
        }
        else if (meta[5] != entry)
        {
            return false;
        }
        else if (meta[1] != r)
        {
            return false;
        }

        if (meta[2] != g)
        {
            return false;
        }
        else if (meta[3] != b)
        {
            return false;
        }

        int meta2 = 0;

        if ((tintMode & 16) != 0)
        {
            meta2 = -128;
        }

        if (meta[4] != (byte)(meta2 + (a >> 3 & 127)))
        {
            return false;
        }

        return true;
    }

    /**
     * Byte counter for palette slot stamps. At 127 each stamp is divided by 4 (at most 31) and the
     * counter restarts at 32, so existing order is kept and new stamps stay newer.
     */
    private static byte nextGeneration()
    {
        if (Sprite.cacheGeneration >= 127)
        {
            for (int i = 0; i < 16; ++i)
            {
                if (Sprite.cacheMeta[i] != null)
                {
                    final int[] array = Sprite.cacheMeta[i];
                    final int n = 0;
                    array[n] >>= 2;
                }
            }

            Sprite.cacheGeneration = 32;
        }
        else
        {
            ++Sprite.cacheGeneration;
        }

        return Sprite.cacheGeneration;
    }

    /**
     * Height of frame 0, or the display box height when there is one.
     */
    public final int getFrameHeight()
    {
        return this.getDisplayHeight(0);
    }

    /**
     * With a display box (flags[12]) the size after the last frame's pair serves every frame;
     * anchoring and culling use it.
     */
    private int getDisplayWidth(final int sourceIndex)
    {
        if (this.flags[12])
        {
            return this.dimensions[this.attributes[0] << 1];
        }

        return this.getWidth(sourceIndex);
    }

    private int getDisplayHeight(final int sourceIndex)
    {
        if (this.flags[12])
        {
            return this.dimensions[(this.attributes[0] << 1) + 1];
        }

        return this.getHeight(sourceIndex);
    }

    /**
     * Shared-size sprites (flags[0]) keep one pair at the start; others a pair per frame.
     */
    private int getWidth(final int sourceIndex)
    {
        if (this.flags[0])
        {
            return this.dimensions[0];
        }

        return this.dimensions[sourceIndex << 1];
    }

    private int getHeight(final int sourceIndex)
    {
        if (this.flags[0])
        {
            return this.dimensions[1];
        }

        return this.dimensions[(sourceIndex << 1) + 1];
    }

    private int getFrameCount()
    {
        return this.attributes[0];
    }

    /**
     * End of this entry's bytes: the next entry's start, or the data length for the last entry.
     */
    private int getDataEnd()
    {
        if (this.index >= ResourceFile.entryCount - 1)
        {
            return ResourceFile.dataLength;
        }

        return ResourceFile.entryOffsets[this.index + 1];
    }


    // Expands run-length data (optionally packed as nibbles) into bytes or ints; returns the input position after the data.
    private static int decodeRle(final byte[] inSrc, final int nOut, final byte[] outBytes, final int inStart, final int outStart, final int[] outInts, final int mode, int format)
    {
        int nextCount = 0;
        int outIndex = outStart;
        int index;
        index = inStart;
        int maxRun = 127;
        boolean unpackNibbles;
        // In nibble mode index counts nibbles from inStart instead of bytes, and counts top out at
        // 7 instead of 127.
        if (unpackNibbles = ((mode & 0x1) > 0))
        {
            index = 0;
            maxRun = 7;
        }

        final boolean toInts = outBytes == null;
        // Format 1 reads the first count up front, and 255 there (15 in nibble mode) means the
        // data is stored raw and handled as format 0; format 0 copies nOut values.
        if (format == 1)
        {
            if (unpackNibbles)
            {
                ++index;
                nextCount = readNibble(inSrc, inStart, 0);

                if (nextCount == 15)
                {
                    format = 0;
                }
            }
            else
            {
                nextCount = ResourceFile.toUnsigned(inSrc[index++]);

                if (nextCount == 255)
                {
                    format = 0;
                }
            }
        }

        if (format == 0)
        {
            final int n2 = nOut;
            if (!toInts)
            {
                if (unpackNibbles)
                {
                    for (int element2 = n2 + outIndex; outIndex < element2; ++outIndex)
                    {
                        outBytes[outIndex] = readNibble(inSrc, inStart, index++);
                    }
                }
                else
                {
                    System.arraycopy(inSrc, index, outBytes, outStart, nOut);
                    index += nOut;
                }
            }
            else if (unpackNibbles)
            {
                for (int element2 = n2 + outIndex; outIndex < element2; ++outIndex)
                {
                    outInts[outIndex] = readNibble(inSrc, inStart, index++);
                }
            }
            else
            {
                for (int i = 0; i < n2; ++i)
                {
                    outInts[i + outIndex] = (inSrc[index++] & 255);
                }
            }

            // Converts the nibble count back to a byte position, rounding a half-used byte up: 5
            // nibbles from inStart give inStart + 3.
            if (unpackNibbles)
            {
                index = inStart + (index + 1 >> 1);
            }

            return index;
        }
        else if (!toInts)
        {
            if (unpackNibbles)
            {
                while (true)
                {
                    // A count above maxRun is a literal block of count - maxRun values; otherwise
                    // a run of count + 2 copies of one value. In byte mode, 130, a, b, c, 3, x
                    // gives a, b, c then five x. The loop stops only when exactly nOut values are
                    // out, so the runs must add up to nOut.
                    if (nextCount > maxRun)
                    {
                        for (int currentCount = nextCount - maxRun; currentCount > 0; --currentCount)
                        {
                            outBytes[outIndex++] = readNibble(inSrc, inStart, index++);
                        }
                    }
                    else
                    {
                        nextCount += 2;

                        final byte readNibble = readNibble(inSrc, inStart, index++);
                        while (nextCount > 0)
                        {
                            outBytes[outIndex++] = readNibble;
                            --nextCount;
                        }
                    }

                    if (outIndex == nOut)
                    {
                        break;
                    }
                    else
                    {
                        nextCount = readNibble(inSrc, inStart, index++);
                    }
                }
            }
            else
            {
                while (true)
                {
                    if (nextCount > maxRun)
                    {
                        for (int currentCount = nextCount - maxRun; currentCount > 0; --currentCount)
                        {
                            outBytes[outIndex++] = inSrc[index++];
                        }
                    }
                    else
                    {
                        nextCount += 2;

                        final byte readByte = inSrc[index++];
                        while (nextCount > 0)
                        {
                            outBytes[outIndex++] = readByte;
                            --nextCount;
                        }
                    }

                    if (outIndex == nOut)
                    {
                        break;
                    }
                    else
                    {
                        nextCount = (inSrc[index++] & 255);
                    }
                }
            }
        }
        else if (unpackNibbles)
        {
            while (true)
            {
                if (nextCount > maxRun)
                {
                    for (int currentCount = nextCount - maxRun; currentCount > 0; --currentCount)
                    {
                        outInts[outIndex++] = readNibble(inSrc, inStart, index++);
                    }
                }
                else
                {
                    nextCount += 2;

                    final int repeatedValue = (readNibble(inSrc, inStart, index++) & 255);

                    while (nextCount > 0)
                    {
                        outInts[outIndex++] = repeatedValue;
                        --nextCount;
                    }
                }

                if (outIndex == nOut)
                {
                    break;
                }
                else
                {
                    nextCount = readNibble(inSrc, inStart, index++);
                }
            }
        }
        else
        {
            while (true)
            {
                if (nextCount > maxRun)
                {
                    for (int currentCount = nextCount - maxRun; currentCount > 0; --currentCount)
                    {
                        outInts[outIndex++] = (inSrc[index++] & 255);
                    }
                }
                else
                {
                    nextCount += 2;

                    final int repeatedValue = (inSrc[index++] & 255);

                    while (nextCount > 0)
                    {
                        outInts[outIndex++] = repeatedValue;
                        --nextCount;
                    }
                }

                if (outIndex == nOut)
                {
                    break;
                }
                else
                {
                    nextCount = (inSrc[index++] & 255);
                }
            }
        }

        if (unpackNibbles)
        {
            index = inStart + (index + 1 >> 1);
        }

        return index;
    }

    // Run-length encodes nIn bytes (packed into nibbles when bit 0 of nOutHint is set); returns the output end position.
    private static int encodeRle(final byte[] inData, final byte[] outBuf, final int inStart, final int outStart, final int nIn, final int nOutHint)
    {
        if (nIn == 0)
        {
            return 0;
        }

        // Output matches decodeRle: a run of 2 to maxCount (129, or 9 in nibble mode) is written
        // as length - 2 and the value; a literal block of k values as baseRunLimit + k and the
        // values.
        int baseRunLimit = 127;

        if ((nOutHint & 1) > 0)
        {
            baseRunLimit = 7;
        }

        final int maxCount = baseRunLimit + 2;
        final int baseMaxCount = baseRunLimit + 1;
        // Until the first literal block is written, literal blocks are held to baseRunLimit
        // values, so the first header stays below 255 (15 in nibble mode), which decodeRle in
        // format 1 would read as stored raw; later blocks may reach baseMaxCount.
        int extraCount = baseMaxCount - 1;
        int inIndex = inStart;
        int nCount = outStart;
        int parallelBytesUsed = 0;
        final int nInLimit = inStart + nIn;

        do
        {
            // Fewer than 3 values left: they go out as one literal block.
            if (nInLimit - inIndex < 3)
            {
                outBuf[nCount++] = ResourceFile.toByte(baseRunLimit + nInLimit - inIndex);

                do
                {
                    outBuf[nCount++] = inData[inIndex++];
                }
                while (inIndex < nInLimit);

                break;
            }

            if (inData[inIndex] != inData[inIndex + 1])
            {
                int outIndex;
                int literalCount;

                // a preceding run of two is merged into this literal block
                if (parallelBytesUsed == 2)
                {
                    outIndex = nCount - 2;
                    outBuf[nCount] = outBuf[nCount - 1];
                    literalCount = 2;
                }
                else
                {
                    outIndex = nCount;
                    literalCount = 0;
                }

                parallelBytesUsed = 0;
                ++nCount;

                // Literals continue while the next two values differ, or while only the next pair
                // is equal but the pair after it differs, so an isolated equal pair stays inside
                // the block.
                do
                {
                    outBuf[nCount++] = inData[inIndex++];
                }
                while (++literalCount < extraCount && inIndex < nInLimit && inData[inIndex] != inData[inIndex + 1]
                        || literalCount + 1 < extraCount && inIndex + 1 < nInLimit && inData[inIndex + 1] != inData[inIndex + 2]);

                outBuf[outIndex] = ResourceFile.toByte(baseRunLimit + literalCount);
                extraCount = baseMaxCount;
            }
            else
            {
                int runLength = 1;

                // Counts matching values up to maxCount or the end of input.
                while (++runLength < maxCount && inIndex + runLength < nInLimit && inData[inIndex] == inData[inIndex + runLength])
                {
                }

                inIndex += runLength;
                // Remembered so a run of exactly two can be folded into the next literal block.
                parallelBytesUsed = runLength;
                outBuf[nCount++] = ResourceFile.toByte(runLength - 2);
                outBuf[nCount++] = inData[inIndex - 1];
            }
        }
        while (inIndex < nInLimit);

        // Nibble mode: the one-nibble-per-byte output is packed two to a byte, low nibble first,
        // with a 0 pad for an odd count; 5 nibbles become 3 bytes and the return value is outStart
        // + 3.
        if ((nOutHint & 1) > 0)
        {
            outBuf[nCount] = 0;
            int readIndex = outStart;
            final int nOutBytes = nCount - readIndex + 1 >> 1;
            nCount = readIndex;

            for (int i = 0; i < nOutBytes; ++i)
            {
                outBuf[nCount++] = (byte)((outBuf[readIndex + 1] << 4) | (outBuf[readIndex] & 15));
                readIndex += 2;
            }
        }

        return nCount;
    }

    private static void appendData(final int src, final byte[] appendBuf, final int bytes)
    {
        appendBytes(src, appendBuf, 0, bytes);
    }

    /**
     * Appends bytes from appendBuf at start to rawFrames[src] by reallocating and copying; callers
     * compute indexOffsets assuming data lands in call order.
     */
    private static void appendBytes(final int src, final byte[] appendBuf, final int start, final int bytes)
    {
        int index = 0;

        if (Sprite.rawFrames[src] != null)
        {
            index = Sprite.rawFrames[src].length;
            final byte[] newBuff = new byte[bytes + index];
            System.arraycopy(Sprite.rawFrames[src], 0, newBuff, 0, index);
            Sprite.rawFrames[src] = newBuff;
        }
        else
        {
            Sprite.rawFrames[src] = new byte[bytes];
        }

        for (int i = 0; i < bytes; ++i)
        {
            Sprite.rawFrames[src][index++] = appendBuf[i + start];
        }

        ResourceFile.collectGarbage();
    }

    /**
     * An even nCounter reads the low nibble of byte nCounter / 2, an odd one the high nibble;
     * adding 256 first makes a negative byte unsigned, so -16 (0xF0) gives 240 >> 4 = 15.
     */
    private static byte readNibble(final byte[] src, final int nIndexStart, final int nCounter)
    {
        if ((nCounter & 0x1) == 0x0)
        {
            return (byte)(src[nIndexStart + (nCounter >> 1)] & 15);
        }
        return (byte)(256 + src[nIndexStart + (nCounter >> 1)] >> 4 & 15);
    }

    static
    {
        final byte[] array = 
        {
                -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
                0, 13, 73, 72, 68, 82,  0,  0,  0,  8,
                0,  0,  0,  8,  8,  3,  0,  0,  0, -13,
                -47, 78, -71, 0,  0,  0, 90, 80, 76, 84,
                69, -127, 0, -127
        };
        final byte[] array2 = 
        {
                0,   0,   0,   1, 116,  82,  78,  83,   0,  64,
                -26, -40, 102,  0,   0,   0,   0,  73, 69, 78,
                68, -82,  66,  96, -126
        };
        final int[] array3 =
        {
                368640, 217620, 114985, 58368, 29297, 14663, 7333, 3667, 1833, 917,
                458, 229
        };
        rotationOrder = new int[] { 0, 2, 1, 3, 5, 7, 4, 6, 3, 1, 2, 0, 6, 4, 7, 5 };
        Sprite.rawFrames = (byte[][])null;
        Sprite.scratchBuffer = null;
        Sprite.scratchCapacity = -1;
        Sprite.frameOffset = 0;
        Sprite.paletteData = (byte[][])null;
        Sprite.ownsCache = null;
        Sprite.frameOffsets = null;
        Sprite.defaultMode = 128;
        Sprite.colorTable = (byte[][])null;
        Sprite.indexOffsets = (int[][])null;
        Sprite.dataOffsets = null;
        Sprite.renderCache = null;
        Sprite.cacheMeta = null;
        // The 10 values findCacheSlot stores per slot.
        Sprite.cacheKey = new short[10];
        Sprite.clipLeft = 0;
        Sprite.clipTop = 0;
        // Default clip rectangle, 240 wide and 320 high; drawFrame culls against these public
        // fields.
        Sprite.clipRight = 240;
        Sprite.clipBottom = 320;
        Sprite.cacheMiss = true;
        // -1 means no new palette slot to record.
        Sprite.lastCacheSlot = -1;
        Sprite.cacheGeneration = 0;
    }

    /**
     * Recorded effects as short arrays: [0] type (1 transform, 3 scale, 5 pending transform for
     * finalizeFrames), [1] a frame index or 16384 for all, then parameters.
     */
    public short[][] effects;
    /**
     * Slots: [0] frame count, [1] mode bits from create (flips, 16 matrix tint, 32 cached, 8192
     * and 16384 flipped copies), [2] storage format for decodeRle, [3] cacheType, [4] slot count,
     * negative for Image slots, [5] key part, [6] and [11] palette hints, [7] slot clock, [8] to
     * [10] flipped block starts.
     */
    private short[] attributes;
    /**
     * Slots: [0] one shared size, [1] Image slots, [2] cached mode, [4] build Images, [5]
     * finalized, [6] 3-byte offsets, [7] mark streams, [8] remap table, [9] data moved to
     * rawFrames, [10] per-frame offsets, [11] shared offset, [12] display box, [13] read
     * decodedData in place even when streamed.
     */
    private boolean[] flags;
    /**
     * Width and height pairs, one for a shared size or one per frame, followed by the display box
     * pair when flags[12] is set.
     */
    private short[] dimensions;
    /**
     * Decoded ARGB frames outside cached mode, followed by any flipped copies; null once
     * finalizeFrames has built Images.
     */
    private int[][] frameData;
    /**
     * Cached-mode slots laid out as allocateCache describes.
     */
    private int[][] cacheEntries;
    /**
     * Per-frame Images after finalizeFrames, or per-slot Images in Image-slot mode.
     */
    private Image[] images;
    /**
     * Table entry number; indexes each static per-entry array.
     */
    public int index;
    /**
     * Per-entry draw offsets, 2 or 3 bytes per offset.
     */
    public static byte[][] colorTable;
    private int[] colorScale;
    public static int[][] cacheMeta;
    public static int[][] renderCache;
    /**
     * Per-entry frame data kept in memory, each frame starting at its indexOffsets value with its
     * mark stream after it when present.
     */
    private static byte[][] rawFrames;
    private static int[] scratchBuffer;
    private static int scratchCapacity;
    private static int frameOffset;
    private static byte[] frameCodes;
    /**
     * Per-entry nibble-to-index remap tables; ownsCache tells whether the sprite that read each
     * one allocated it.
     */
    private static byte[][] paletteData;
    private static boolean[] ownsCache;
    /**
     * Per-palette byte offsets of the 2-byte color entries, computed by loadFrames.
     */
    private static short[] frameOffsets;
    private static int defaultMode;
    /**
     * Per-entry, per-frame data offsets, relative to the frame data start.
     */
    private static int[][] indexOffsets;
    /**
     * Per-entry header length, from entry start to pixel data.
     */
    private static short[] dataOffsets;
    public static short[] cacheKey;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    /**
     * Set by findCacheSlot; drawFrame decodes the frame when true.
     */
    public static boolean cacheMiss;
    public static int lastCacheSlot;
    public static byte cacheGeneration;
}
