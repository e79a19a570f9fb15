/*
 * Decodes palette-indexed, run-length-coded sprite frames read through ResourceReader and paints
 * them with alignment, anchor offsets, mirroring and culling. loadResource must run first: it
 * reads the palette table and sizes the static per-entry arrays that createSprite fills by entry
 * number. A sprite is decoded either eagerly into ARGB arrays, which finalizeFrames turns into the
 * Images that paintFrame draws, or lazily, keeping its RLE stream in spriteData and decoding a
 * frame on each paint into a cache row or a shared scratch buffer. Palettes are built from RGB555
 * data, may be recolored by blendColor, and live in sixteen slots shared by all sprites, found
 * again through header hints and lastCacheSlot. An optional mask per frame splits pixels into runs
 * that color transforms leave alone.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames
{
	/**
	 * Indexed by the low four paint flag bits, giving the transform argument for
	 * Graphics.drawRegion as a javax.microedition.lcdui.game.Sprite constant; e.g. bit 0 alone
	 * gives 2 (TRANS_MIRROR) and bits 0 and 1 together give 3 (TRANS_ROT180).
	 */
	private static int[] transformOrder = new int[] { 0, 2, 1, 3, 5, 7, 4, 6, 3, 1, 2, 0, 6, 4, 7, 5 };

	/**
	 * Per resource entry, the RLE stream kept in memory for paint-time decoding; appendDataRange
	 * grows it, for single-size entries and for lazily decoded sprites.
	 */
	private static byte[][] spriteData = null;
	/**
	 * Scratch pixels shared by all sprites; getScratchBuffer only ever replaces it with a larger
	 * array, so it may be longer than the frame being decoded, and the next uncached paint
	 * overwrites it.
	 */
	private static int[] pixelBuffer = null;
	private static int pixelBufferSize = -1;
	private static int decodeCount = 0;
	/**
	 * Per palette, the stored color count minus one after loadResource's decrement, read through
	 * unsignedByte so a stored 0 becomes 255.
	 */
	private static byte[] rowCodes;
	/**
	 * Per entry, the table remapping 4-bit pixel values to palette indices; ownsIndices records
	 * whether the createSprite call that filled it also allocated it, and only then does an eager
	 * sprite drop it.
	 */
	private static byte[][] paletteIndices = null;
	private static boolean[] ownsIndices = null;
	/**
	 * Per palette, the resource offset where its two-byte colors begin.
	 */
	private static short[] dataOffsets = null;
	private static int defaultLimit = 128;
	/**
	 * Width/height pairs, one per frame, or one shared pair when flags[0] is set, optionally
	 * followed by a pair of overall bounds when flags[12] is set.
	 */
	private short[] frameBounds = null;
	/**
	 * Per entry anchor offsets: two signed bytes per anchor, or three bytes holding two 12-bit
	 * values when flags[6] is set.
	 */
	private static byte[][] anchorData = null;
	/**
	 * Per entry and frame, where that frame's data starts in its RLE stream.
	 */
	private static int[][] frameOffsets = null;
	/**
	 * Per entry, the byte distance from the entry start to its RLE data, added back when frames
	 * are decoded straight from ResourceReader.scratchBytes.
	 */
	private static short[] extraOffsets = null;
	/**
	 * Built ARGB palettes in sixteen slots shared by every sprite, described by cacheEntries at
	 * the same index.
	 */
	private static int[][] paletteCache;
	private int[][] framePixels = null;
	/**
	 * Cache rows of a lazy sprite, sized by setCacheSize; each holds one decoded frame, its age
	 * stamp and its lookup key.
	 */
	private int[][] pixelCache = null;
	/**
	 * Slot descriptors: index 0 the age, 1 to 3 the three color factors, 4 the packed mix value
	 * with the mode bit, 5 the palette id.
	 */
	private static int[][] cacheEntries;
	/**
	 * Images built by finalizeFrames, one per frame, or by paintFrame, one per cache slot, when
	 * flags[1] is set.
	 */
	private Image[] frameImages = null;
	private int spriteIndex;
	private static final int FLAG_COMBINED_BOUNDS = 0;
	private static final int FLAG_DUAL_LAYER = 7;
	private static final int FLAG_OWNS_PALETTE = 8;
	private static final int FLAG_LAZY_DATA = 9;
	private static final int FLAG_HAS_ANCHORS_ALT = 10;
	private static final int FLAG_HAS_SINGLE_ANCHOR = 11;
	private static final int HEADER_COMPRESSION = 2;
	private static final int HEADER_PALETTE_COLOR_INDEX = 6;
	/**
	 * Color factors stored by setColorTransform for lazy sprites, applied when the palette is
	 * built and also part of the cache key.
	 */
	private int[] colorTransform = null;
	private static final int BUFFER_SIZE_ADDITIONAL = 10;
	/**
	 * Slots: 0 frame count, 1 creation options, 2 compression type, 3 cache level, 4 cache row
	 * count, 6 and 11 palette slot hints for the transformed and untransformed palettes, 7 the
	 * cache clock, 8 to 10 the first framePixels index of the horizontally, vertically and doubly
	 * mirrored copies.
	 */
	private short[] header = new short[12];
	/**
	 * Slots: 0 one size for all frames, 1 cache slots hold Images, 2 lazy decoding, 4 frames
	 * become Images, 5 finalized, 6 three-byte anchors, 7 a layer mask per frame, 8 remapped 4-bit
	 * pixels, 9 data rebuilt in spriteData, 10 per-frame anchors, 11 one shared anchor, 12 overall
	 * bounds pair, 13 decode from ResourceReader.scratchBytes.
	 */
	private boolean[] flags = new boolean[14];
	/**
	 * Deferred operations of a lazy sprite: element 0 is the type, element 1 a frame or 16384 for
	 * all frames, then arguments; paintFrame replays them after every decode.
	 */
	private short[][] pendingOps = null;
	/**
	 * Shared key buffer that findCacheSlot fills and then compares with, and copies into, the key
	 * area of a cache row.
	 */
	private static short[] scratchKey = new short[BUFFER_SIZE_ADDITIONAL];
	private static int cursor = 0;
	private static int spare = 0;
	/**
	 * Painting area; frames lying wholly outside it are skipped.
	 */
	private static int clipWidth = 240;
	private static int clipHeight = 320;
	/**
	 * Set by findCacheSlot, false only on a cache hit, telling paintFrame that the row already
	 * holds the decoded frame.
	 */
	private static boolean dirty = true;
	/**
	 * Slot the last buildPalette call filled or found by scanning, else -1; callers copy it into a
	 * header hint right after the call.
	 */
	private static int lastCacheSlot = -1;
	private static byte cacheAge = 0;

	static
	{
		byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73,
			72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 3, 0, 0, 0, -13, -47, 78,
			-71, 0, 0, 0, 90, 80, 76, 84, 69, -127, 0, -127};
		byte[] pngTrailer = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0,
			0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		int[] sizeSteps = {368640, 217620, 114985, 58368, 29297, 14663, 7333,
			3667, 1833, 917, 458, 229};
	}

	/**
	 * Reads the resource index and palette table and sizes the per-entry arrays. The palette size
	 * bytes follow a 6-byte header and 4 bytes per entry, so with 10 entries they start at offset
	 * 46.
	 */
	static void loadResource(String path)
	{
		ResourceReader.loadIndex(path);
		ResourceReader.setLanguage(6 + 4 * ResourceReader.entryCount);
		rowCodes = new byte[ResourceReader.entryBits];
		dataOffsets = new short[ResourceReader.entryBits];
		ResourceReader.readBytes(rowCodes);
		// Color data follows the size bytes, two bytes per reduced count; a stored 16 becomes 15,
		// occupies 30 bytes and yields 16 palette entries, entry 0 being transparent.
		int number = 6 + (ResourceReader.entryCount << 2) + ResourceReader.entryBits;
		for (int i = 0; i < ResourceReader.entryBits; ++i)
		{
			// The decrement comes before the offset sum, so the offsets and buildPalette's color
			// count both use the reduced value.
			rowCodes[i]--;
			dataOffsets[i] = (short) number;
			number += ResourceReader.unsignedByte(rowCodes[i]) << 1;
		}

		paletteIndices = new byte[ResourceReader.entryCount][];
		ownsIndices = new boolean[ResourceReader.entryCount];
		spriteData = new byte[ResourceReader.entryCount][];
		anchorData = new byte[ResourceReader.entryCount][];
		frameOffsets = new int[ResourceReader.entryCount][];
		extraOffsets = new short[ResourceReader.entryCount];
		ResourceReader.releaseResources();
		// Sixteen slots, the number that buildPalette and nextCacheAge scan.
		paletteCache = new int[16][];
		cacheEntries = new int[16][];
	}

	/**
	 * Builds a sprite from entry number. options go to header[1]: bit 0x20 selects lazy decoding,
	 * and bits 0, 1 and 0x100 reach the pixels through applyPixelFlags, now for eager sprites or
	 * as a pending operation replayed at paint time. Eager sprites are fully decoded to ARGB here;
	 * lazy ones keep only RLE data.
	 */
	static SpriteFrames createSprite(int number, int options)
	{
		int cacheLevel = -1;
		int cacheSize = -1;
		ResourceReader.collectGarbage();
		SpriteFrames frame = new SpriteFrames();
		frame.header[3] = (short) cacheLevel;
		frame.header[1] = (short) options;
		if ((options & 0x20) > 0)
		{
			frame.flags[2] = true;
		}

		// An entry of type -2 yields an empty sprite: nothing is read and the frame count in
		// header[0] stays 0.
		boolean placeholder = (ResourceReader.getEntryType(number) == -2);
		frame.spriteIndex = number;
		boolean unlimited = false;
		boolean reducedCache = false;
		// A cache level of 0 to 79 forces lazy decoding; 48 and up sets the full default cache
		// size, 24 to 47 a quarter of it.
		if (cacheLevel >= 0 && cacheLevel < 80)
		{
			frame.flags[2] = true;
			if (cacheLevel >= 48)
			{
				unlimited = true;
			}
			else if (cacheLevel >= 24)
			{
				reducedCache = true;
			}
		}

		// Set for every sprite, so finalizeFrames turns eagerly decoded frames into Images.
		frame.flags[4] = true;
		if (!placeholder)
		{
			int offset = ResourceReader.entryOffsets[frame.spriteIndex];
			// Moves the reader to the entry's start; offset is kept to measure the header length
			// later.
			ResourceReader.setLanguage(ResourceReader.entryOffsets[frame.spriteIndex]);
			// Format word: low 4 bits below 8 mean remapped 4-bit pixels, 0x10 one anchor, 0x20
			// per-frame anchors, 0x40 three-byte anchors, 0x80 a layer mask per frame, 0x300 the
			// compression type, 0x400 per-frame sizes, 0x800 an overall bounds triple.
			int format = ResourceReader.readShort();
			int rleType = format & 0xF;
			boolean multiSize = (format & 0x400) > 0;
			boolean boundsCopy = (format & 0x80) > 0;
			boolean perFrameAnchors = (format & 0x20) > 0;
			boolean singleAnchor = (format & 0x10) > 0;
			boolean backBoolean4 = (format & 0x40) > 0;
			short filter = (short) ((format & 0x300) >> 8);
			boolean extraBounds = (format & 0x800) > 0;
			frame.header[HEADER_COMPRESSION] = filter;
			frame.flags[FLAG_COMBINED_BOUNDS] = !multiSize;
			frame.flags[FLAG_DUAL_LAYER] = boundsCopy;
			frame.flags[FLAG_HAS_ANCHORS_ALT] = perFrameAnchors;
			frame.flags[FLAG_HAS_SINGLE_ANCHOR] = singleAnchor;
			frame.flags[6] = backBoolean4;
			frame.flags[12] = extraBounds;
			// pixel data is stored as 4-bit indices
			int nibbleMode = 0;
			if (rleType < 8)
			{
				frame.flags[FLAG_OWNS_PALETTE] = true;
				nibbleMode = 1;
				int paletteSize = ResourceReader.readByte();
				// A table left by an earlier sprite of the same entry is reused and refilled from
				// the stream; only a newly allocated one is marked as owned.
				if (paletteIndices[frame.spriteIndex] == null)
				{
					paletteIndices[frame.spriteIndex] = new byte[paletteSize];
					ownsIndices[frame.spriteIndex] = true;
				}
				else
				{
					ownsIndices[frame.spriteIndex] = false;
				}

				ResourceReader.readBytes(paletteIndices[frame.spriteIndex]);
			}

			int numFrames = ResourceReader.readShort();
			frame.header[0] = (short) numFrames;
			int anchorCount = 0;
			if (perFrameAnchors)
			{
				anchorCount = numFrames;
			}

			// Checked after the per-frame test, so with both bits set only one anchor is read.
			if (singleAnchor)
			{
				anchorCount = 1;
			}

			if (anchorCount > 0)
			{
				// E.g. 4 per-frame anchors take 12 bytes in the three-byte form or 8 in the
				// two-byte form.
				int anchorSize = backBoolean4 ? anchorCount * 3 : anchorCount << 1;
				anchorData[frame.spriteIndex] = new byte[anchorSize];
				ResourceReader.readBytes(anchorData[frame.spriteIndex]);
			}

			frameOffsets[frame.spriteIndex] = new int[numFrames];
			byte[] rleData;
			if (!multiSize)
			{
				frame.flags[FLAG_COMBINED_BOUNDS] = true;
				frame.frameBounds = new short[2];
				short[] boundsData;
				ResourceReader.readShorts(boundsData = new short[3]);
				// Each dimension is one of the first two shorts plus a nibble of the third shifted
				// up 8 bits; shorts 64, 32 and 0x10 give width 64 and height 32 + 256 = 288.
				frame.frameBounds[0] = (short) (boundsData[0] + ((boundsData[2] & 0xF) << 8));
				frame.frameBounds[1] = (short) (boundsData[1] + ((boundsData[2] & 0xF0) << 4));
				spriteData[frame.spriteIndex] = null;
				byte[] packed;
				// The rest of the entry, up to the next entry's offset, is read in one piece.
				ResourceReader.readBytes(packed = new byte[frame.nextDataEnd() - ResourceReader.bitPosition]);
				int dataLen;
				int totalLen;
				// With one shared size all frames decode as a single run of width*height*numFrames
				// values; the returned position is just past the pixel data, where the masks of
				// all frames follow in frame order.
				byte[] decoded = new byte[(totalLen = (dataLen = frame.frameBounds[0] * frame.frameBounds[1]) * numFrames) + 1];
				int layerCursor = SpriteFrames.decodeRle(packed, totalLen, decoded, 0, 0, null,
					nibbleMode, frame.header[HEADER_COMPRESSION]);
				byte[] encodeBuffer = new byte[(dataLen >> 1) * 3 + 8];
				int offset2 = 0;

				// Each frame is re-encoded on its own so it gets its own offset, and its mask is
				// appended right after it, which is where decodeRle's return value lands when that
				// frame is decoded at paint time.
				for (int frameIndex = 0; frameIndex < numFrames; ++frameIndex)
				{
					int encodedSize = SpriteFrames.encodeRle(decoded, encodeBuffer, dataLen * frameIndex, 0, dataLen, nibbleMode);
					frameOffsets[frame.spriteIndex][frameIndex] = offset2;
					offset2 += encodedSize;
					SpriteFrames.appendData(frame.spriteIndex, encodeBuffer, encodedSize);
					if (frame.flags[FLAG_DUAL_LAYER])
					{
						// the layer mask runs up to and including a 0xFF terminator
						int im = 0;

						// The scan starts at the mask's second byte, so the first byte is never
						// taken as the terminator.
						do
						{
							++im;
						} while (packed[im + layerCursor] != -1);

						++im;
						SpriteFrames.appendDataRange(frame.spriteIndex, packed, layerCursor, im);
						layerCursor += im;
						offset2 += im;
					}
				}

				rleData = spriteData[frame.spriteIndex];
				// The rebuilt stream is in encodeRle's format, read as compression type 1, and
				// flags[9] marks it as living in spriteData.
				frame.header[HEADER_COMPRESSION] = 1;
				frame.flags[FLAG_LAZY_DATA] = true;
			}
			else
			{
				int extraWidth = 0;
				int extraHeight = 0;
				if (extraBounds)
				{
					// Three bytes packed like the frame sizes; the pair goes after all frame
					// pairs.
					int low = ResourceReader.readByte();
					int im = ResourceReader.readByte();
					int high = ResourceReader.readByte();
					extraWidth = low + ((high & 0xF) << 8);
					extraHeight = im + ((high & 0xF0) << 4);
					frame.frameBounds = new short[(numFrames << 1) + 2];
				}
				else
				{
					frame.frameBounds = new short[numFrames << 1];
				}

				frame.flags[FLAG_COMBINED_BOUNDS] = false;
				short[] frameData = new short[5];
				int boundIndex = 0;
				int rleSize = 0;

				for (int frameIndex = 0; frameIndex < numFrames; ++frameIndex)
				{
					// Per frame: width and height low parts, their high nibbles, then a size field
					// as low and high bytes.
					ResourceReader.readShorts(frameData);
					frame.frameBounds[boundIndex++] = (short) (frameData[0] + ((frameData[2] & 0xf) << 8));
					frame.frameBounds[boundIndex++] = (short) (frameData[1] + ((frameData[2] & 0xf0) << 4));
					// The offset kept for frame i is the running sum of size fields 0 through i;
					// fields 10, 40 and 25 give 10, 50 and 75.
					rleSize += frameData[3] + (frameData[4] << 8);
					frameOffsets[frame.spriteIndex][frameIndex] = rleSize;
				}

				if (extraBounds)
				{
					frame.frameBounds[boundIndex++] = (short) extraWidth;
					frame.frameBounds[boundIndex] = (short) extraHeight;
				}

				// Header length from the entry start to here.
				extraOffsets[frame.spriteIndex] = (short) (ResourceReader.bitPosition - offset);
				// Data already held for this entry is reused without reading; an eager sprite
				// reads it into rleData for this call only.
				if (spriteData[frame.spriteIndex] == null)
				{
					ResourceReader.readBytes(rleData = new byte[frame.nextDataEnd() - ResourceReader.bitPosition]);
					if (frame.flags[2])
					{
						spriteData[frame.spriteIndex] = rleData;
						if (frame.header[HEADER_COMPRESSION] == 0)
						{
							// re-encode uncompressed frames with RLE
							spriteData[frame.spriteIndex] = null;
							int outputOffset = 0;

							for (int i = 0; i < numFrames; ++i)
							{
								// Zero-area frames are skipped and keep their old offset;
								// paintFrame returns before reading it because their area is 0.
								int sz = frame.frameBounds[i << 1] * frame.frameBounds[1 + (i << 1)];
								if (sz != 0)
								{
									byte[] rawFrame = new byte[sz + 1];
									// Type 0 decoding copies the raw frame and returns the
									// position right after it, where the frame's mask starts.
									int layerCursor = SpriteFrames.decodeRle(rleData, sz, rawFrame, frameOffsets[frame.spriteIndex][i], 0,
										null, nibbleMode, frame.header[HEADER_COMPRESSION]);
									byte[] encodeOut = new byte[(sz >> 1) * 3 + 8];
									int encodedSize = SpriteFrames.encodeRle(rawFrame, encodeOut, 0, 0, sz, nibbleMode);
									frameOffsets[frame.spriteIndex][i] = outputOffset;
									outputOffset += encodedSize;
									SpriteFrames.appendData(frame.spriteIndex, encodeOut, encodedSize);
									if (frame.flags[FLAG_DUAL_LAYER])
									{
										int j = 0;
										do
										{
											++j;
										} while (rleData[j + layerCursor] != -1);

										++j;
										SpriteFrames.appendDataRange(frame.spriteIndex, rleData, layerCursor, j);
										outputOffset += j;
									}
								}
							}

							rleData = spriteData[frame.spriteIndex];
							frame.header[HEADER_COMPRESSION] = 1;
						}
					}
				}
				else
				{
					rleData = spriteData[frame.spriteIndex];
				}
			}

			ResourceReader.releaseResources();
			// Eager path: every frame is decoded, remapped and turned into ARGB now with the
			// untransformed palette.
			if (!frame.flags[2])
			{
				frame.framePixels = new int[numFrames][];
				int[] palette = frame.buildPalette(false);
				if (lastCacheSlot >= 0)
				{
					frame.header[HEADER_PALETTE_COLOR_INDEX] = (short) lastCacheSlot;
				}

				for (int frameIndex = 0; frameIndex < numFrames; ++frameIndex)
				{
					int width = frame.widthOf(frameIndex);
					int height = frame.heightOf(frameIndex);
					int sz = width * height;
					int start = frameOffsets[frame.spriteIndex][frameIndex];
					// For an empty frame the mask cursor stays at the frame's start.
					int rleSize = start;
					if (sz > 0)
					{
						frame.framePixels[frameIndex] = new int[sz];
						rleSize = SpriteFrames.decodeRle(rleData, sz, null, start, 0, frame.framePixels[frameIndex], nibbleMode,
							frame.header[HEADER_COMPRESSION]);
					}

					int pixIndex = 0;
					// 4-bit values are remapped to palette indices before the palette lookup
					// below.
					if (frame.flags[FLAG_OWNS_PALETTE])
					{
						for (int row = 0; row < height; ++row)
						{
							for (int col = 0; col < width; ++col)
							{
								frame.framePixels[frameIndex][pixIndex] =
									ResourceReader.unsignedByte(paletteIndices[frame.spriteIndex][frame.framePixels[frameIndex][pixIndex]]);
								++pixIndex;
							}
						}
					}

					pixIndex = 0;
					// toggle flips before the first run is read, so the first run covers unmarked
					// pixels.
					int toggle = 1;
					int state = 0;

					for (int row = 0; row < height; ++row)
					{
						for (int col = 0; col < width; ++col)
						{
							int colorIndex = frame.framePixels[frameIndex][pixIndex];
							frame.framePixels[frameIndex][pixIndex] = palette[colorIndex];
							if (frame.flags[FLAG_DUAL_LAYER] && state != 255)
							{
								// the layer mask alternates runs of unmarked and marked pixels
								do
								{
									if (state <= 0)
									{
										toggle = toggle == 0 ? 1 : 0;
										state = ResourceReader.unsignedByte(rleData[rleSize]);
										++rleSize;
									}
								} while (state <= 0);

								--state;
								if (toggle != 0)
								{
									// Bit 24 is the lowest alpha bit; buildPalette and blendColor
									// keep it set on visible colors, so clearing it marks the
									// pixel for setColorTransform to skip while only lowering
									// alpha from 255 to 254.
									frame.framePixels[frameIndex][pixIndex] &= 0xFEFFFFFF;
								}
							}

							++pixIndex;
						}
					}
				}
			}

			if (frame.flags[2])
			{
				// the mirror options are applied when the frame gets decoded
				short[] op = new short[3];
				op[0] = 1;
				// Target 16384 means every frame; paintFrame applies type 1 operations through
				// applyPixelFlags.
				op[1] = 16384;
				op[2] = (short) options;
				int opIndex = 0;
				if (frame.pendingOps == null)
				{
					frame.pendingOps = new short[1][];
				}
				else
				{
					// The array grows by one element per recorded operation.
					short[][] grown = new short[(opIndex = frame.pendingOps.length) + 1][];
					System.arraycopy(frame.pendingOps, 0, grown, 0, opIndex);
					frame.pendingOps = grown;
					ResourceReader.collectGarbage();
				}

				frame.pendingOps[opIndex] = op;
			}
			else
			{
				// Eager sprites get the mirror and checkerboard options baked into their pixels
				// once, here.
				int lastFrame = frame.frameCount() - 1;
				for (int frameIndex = 0; frameIndex <= lastFrame; ++frameIndex)
				{
					frame.applyPixelFlags(options, frameIndex, frame.framePixels[frameIndex]);
				}
			}

			if (cacheSize == -1)
			{
				// A quarter of the frame count; e.g. 10 frames give 2, and the reduced setting
				// gives 2 >> 2 = 0, raised to 1.
				cacheSize = frame.frameCount() >> 2;
			}

			if (unlimited)
			{
				frame.setCacheSize(cacheSize);
			}

			if (reducedCache)
			{
				int quarter = cacheSize >> 2;
				if (quarter <= 0)
				{
					quarter = 1;
				}

				frame.setCacheSize(quarter);
			}

			ResourceReader.collectGarbage();
			// An eager sprite no longer needs the remap table and drops it if this call allocated
			// it; a lazy sprite keeps it for paint-time decoding.
			if (!frame.flags[2] && ownsIndices[frame.spriteIndex])
			{
				paletteIndices[frame.spriteIndex] = null;
			}
		}

		return frame;
	}

	/**
	 * Gives a lazy sprite number cache rows, each large enough for its biggest frame; 0 frees the
	 * rows and per-slot Images. Eager sprites are left unchanged.
	 */
	final void setCacheSize(int number)
	{
		if (this.flags[2])
		{
			int max = 0;
			short frameCount = this.header[0];

			for (int n = 0; n < frameCount; ++n)
			{
				int width = this.widthOf(n);
				int height = this.heightOf(n);
				if (max < width * height)
				{
					max = width * height;
				}
			}

			if (number == 0)
			{
				this.pixelCache = null;
				this.header[4] = 0;
				this.frameImages = null;
				ResourceReader.collectGarbage();
				return;
			}

			this.header[4] = (short) number;
			this.allocateRows(number, max);
		}
	}

	/**
	 * rowLength is the row count and width the pixel capacity; e.g. width 64 gives 75-int rows
	 * with the stamp at 64 and the key at 65 to 74, and -1 in the first key slot marks a free row
	 * for findCacheSlot.
	 */
	private void allocateRows(int rowLength, int width)
	{
		pixelCache = new int[rowLength][];

		for (int row = 0; row < rowLength; ++row)
		{
			// pixels, then the age stamp, then the cache key
			pixelCache[row] = new int[width + BUFFER_SIZE_ADDITIONAL + 1];
			pixelCache[row][width + 1] = -1;
		}

	}

	/**
	 * Shares rather than copies the other sprite's cache arrays, so both sprites then fill, match
	 * and evict the same rows.
	 */
	final void copyCacheFrom(SpriteFrames frames)
	{
		this.header[4] = frames.header[4];
		this.pixelCache = frames.pixelCache;
		this.frameImages = frames.frameImages;
	}

	/**
	 * Marks the sprite finished; lazy sprites return at once. With flags[4] set, pending type 5
	 * operations are dropped and each non-empty frame becomes an Image whose pixel array is
	 * released; otherwise pixels get the bit 24 marker and mirrored copies are built.
	 */
	final void finalizeFrames()
	{
		this.flags[5] = true;
		if (this.flags[2])
		{
			return;
		}
		if (this.flags[4])
		{
			if (this.pendingOps != null)
			{
				for (int opIndex = 0; opIndex < this.pendingOps.length; ++opIndex)
				{
					if (this.pendingOps[opIndex] != null && this.pendingOps[opIndex][0] == 5)
					{
						this.pendingOps[opIndex] = null;
					}
				}
			}
		}
		else if (!this.flags[2])
		{
			short frameCount = this.header[0];

			for (int frame = 0; frame < frameCount; ++frame)
			{
				for (int n3 = 0; n3 < this.framePixels[frame].length; ++n3)
				{
					// Sets the bit that setColorTransform checks on every non-zero pixel,
					// including those the layer mask cleared it on.
					if (this.framePixels[frame][n3] != 0)
					{
						this.framePixels[frame][n3] |= 0x1000000;
					}
				}
			}

			short filters = this.header[1];
			if (!this.flags[4])
			{
				// Variant blocks follow the originals: 4 frames with 0x2000 and 0x4000 give bases
				// 4, 8 and 12 and an array of 16. The 0x6000 test passes when either bit is set,
				// so the doubly mirrored block is allocated whenever any mirroring is requested.
				short flippedIndex = frameCount;
				if ((filters & 0x2000) > 0 || this.header[8] == -1)
				{
					this.header[8] = frameCount;
					flippedIndex = (short) (frameCount + frameCount);
				}

				if ((filters & 0x4000) > 0 || this.header[9] == -1)
				{
					this.header[9] = flippedIndex;
					flippedIndex += frameCount;
				}

				if ((filters & 0x6000) > 0 || this.header[10] == -1)
				{
					this.header[10] = flippedIndex;
					flippedIndex += frameCount;
				}

				int[][] flippedFrames = new int[flippedIndex][];

				for (int i = 0; i < frameCount; ++i)
				{
					flippedFrames[i] = this.framePixels[i];
				}

				this.framePixels = flippedFrames;

				for (int i = 0; i < frameCount; ++i)
				{
					// applyFilters only writes into the variant blocks, so framePixels must have
					// grown first.
					this.applyFilters(i, filters);
				}

				if (this.pendingOps != null)
				{
					for (int opIndex = 0; opIndex < this.pendingOps.length; ++opIndex)
					{
						if (this.pendingOps[opIndex] != null && this.pendingOps[opIndex][0] == 5)
						{
							this.applyFilters(this.pendingOps[opIndex][1], this.pendingOps[opIndex][2]);
							this.pendingOps[opIndex] = null;
						}
					}
				}
			}
		}

		if (this.flags[4])
		{
			short frameCount = this.header[0];
			this.frameImages = new Image[frameCount];

			for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex)
			{
				Image image = null;
				int height = this.heightOf(frameIndex);
				int width;
				if ((width = this.widthOf(frameIndex)) > 0 && height > 0)
				{
					// processAlpha true keeps per-pixel alpha; empty frames get a null Image,
					// which paintFrame does not draw.
					image = Image.createRGBImage(this.framePixels[frameIndex], width, height, true);
					this.framePixels[frameIndex] = null;
					ResourceReader.collectGarbage();
				}

				this.frameImages[frameIndex] = image;
			}

			this.framePixels = null;
			ResourceReader.collectGarbage();
		}

	}

	/**
	 * Writes the mirrored copies of one frame into the blocks whose bases sit in header[8] to
	 * header[10]; as in finalizeFrames, the doubly mirrored copy is made when either mirror bit is
	 * set.
	 */
	private void applyFilters(int frameIndex, int number)
	{
		int width = this.widthOf(frameIndex);
		int height = this.heightOf(frameIndex);
		if ((number & 0x2000) > 0)
		{
			this.framePixels[this.header[8] + frameIndex] = mirrorHorizontal(this.framePixels[frameIndex],
				width, height);
		}

		if ((number & 0x4000) > 0)
		{
			this.framePixels[this.header[9] + frameIndex] =
				flipVertical(this.framePixels[frameIndex], width, height);
		}

		if ((number & 0x6000) > 0)
		{
			int[] mirrored = mirrorHorizontal(this.framePixels[frameIndex], width, height);
			this.framePixels[this.header[10] + frameIndex] = flipVertical(mirrored, width, height);
		}

	}

	/**
	 * Returns a new array with each row reversed; row 1 2 3 becomes 3 2 1.
	 */
	private static int[] mirrorHorizontal(int[] pixels, int width, int height)
	{
		int[] result = new int[width * height];
		int index = 0;

		for (int y = 0; y < height; ++y)
		{
			int rowStart = index;
			int target = index + width - 1;

			for (int px = 0; px < width; ++px)
			{
				result[target--] = pixels[rowStart++];
			}

			index += width;
		}

		return result;
	}

	/**
	 * Returns a new array with the row order reversed; for width 3 and height 2, source row 0
	 * fills indices 3 to 5.
	 */
	private static int[] flipVertical(int[] pixels, int width, int height)
	{
		int[] result;
		int srcIndex = 0;
		int dstIndex = (result = new int[width * height]).length - width;

		for (int y = 0; y < height; ++y)
		{
			int sourceRow = srcIndex;
			int destRow = dstIndex;

			for (int px = 0; px < width; ++px)
			{
				result[destRow++] = pixels[sourceRow++];
			}

			dstIndex -= width;
			srcIndex += width;
		}

		return result;
	}

	/**
	 * Lazy sprites store the factors and set option bit 0x10, so the next palette build applies
	 * them in channel-mixing mode; eager sprites blend their pixels now, with the mode taken from
	 * header[1]. Only pixels with bit 24 set change.
	 */
	final void setColorTransform(int red, int green, int blue, int mixColor, int smooth)
	{
		if (this.flags[2])
		{
			this.header[1] |= 0x10;
			this.colorTransform = new int[4];
			this.colorTransform[0] = red;
			this.colorTransform[1] = green;
			this.colorTransform[2] = blue;
			this.colorTransform[3] = mixColor;
			return;
		}

		short framesLength = this.header[0];

		for (int frameIndex = 0; frameIndex < framesLength; ++frameIndex)
		{
			if (this.framePixels[frameIndex] != null)
			{
				int pixelCount = this.framePixels[frameIndex].length;

				for (int pixelIndex = 0; pixelIndex < pixelCount; ++pixelIndex)
				{
					if ((this.framePixels[frameIndex][pixelIndex] & 0x1000000) != 0)
					{
						this.framePixels[frameIndex][pixelIndex] = blendColor(this.framePixels[frameIndex][pixelIndex],
							this.header[1], red, green, blue, mixColor);
					}
				}
			}
		}
	}

	/**
	 * Recolors an ARGB pixel in one of three modes chosen by filters: 0x80 sets the color
	 * directly, else 0x10 mixes channels, else channels are multiplied. A result with non-zero
	 * alpha always has bit 24 set.
	 */
	private static int blendColor(int pixel, int filters, int pred, int curr, int rem, int mult)
	{
		int red;
		int green;
		int blue;
		int alpha;
		if ((filters & 0x80) != 0)
		{
			// the transform gives the color directly
			red = pred;
			green = curr;
			blue = rem;
			alpha = mult;
			if (pred > 255)
			{
				red = 255;
			}

			if (curr > 255)
			{
				green = 255;
			}

			if (rem > 255)
			{
				blue = 255;
			}

			if (mult > 255)
			{
				alpha = 255;
			}

			// scaled like the products below, so the shift after them gives the alpha back
			alpha <<= 8;
		}
		else
		{
			int pixelBlue = pixel & 0xFF;
			int shifted = pixel >> 8;
			int pixelGreen = shifted & 0xFF;
			shifted >>= 8;
			int pixelRed = shifted & 0xFF;
			shifted >>= 8;
			int pixelAlpha = shifted & 0xFF;
			if ((filters & 0x10) == 0)
			{
				// per-channel multiply, factors are 8.8 fixed point
				int scaledRed = pixelRed * pred;
				// 65280 is 255 << 8; red 200 with factor 128 gives 25600 >> 8 = 100, and factor
				// 256 leaves a channel unchanged.
				if (scaledRed > 65280)
				{
					scaledRed = 65280;
				}

				int scaledGreen = pixelGreen * curr;
				if (scaledGreen > 65280)
				{
					scaledGreen = 65280;
				}

				int scaledBlue = pixelBlue * rem;
				if (scaledBlue > 65280)
				{
					scaledBlue = 65280;
				}

				red = scaledRed >> 8;
				green = scaledGreen >> 8;
				blue = scaledBlue >> 8;
			}
			else
			{
				// channel mixing matrix: each parameter packs an offset and three weights
				int mixRed = pixelRed + (pred >> 21 & 0xF0);
				int mixGreen = pixelGreen + (curr >> 21 & 0xF0);
				int mixBlue = pixelBlue + (rem >> 21 & 0xF0);
				int sum = mixRed * (pred >> 16 & 0xFF) + mixGreen * (curr >> 16 & 0xFF) + mixBlue * (rem >> 16 & 0xFF);
				// 8160 is 255 * 32, so after the shift by 5 each channel stays within 0 to 255.
				if (sum > 8160)
				{
					sum = 8160;
				}

				red = sum >> 5;
				if ((pred & 0x1000000) > 0)
				{
					red = 255 - red;
				}

				sum = mixRed * (pred >> 8 & 0xFF) + mixGreen * (curr >> 8 & 0xFF) + mixBlue * (rem >> 8 & 0xFF);
				if (sum > 8160)
				{
					sum = 8160;
				}

				green = sum >> 5;
				if ((curr & 0x1000000) > 0)
				{
					green = 255 - green;
				}

				sum = mixRed * (pred & 0xFF) + mixGreen * (curr & 0xFF) + mixBlue * (rem & 0xFF);
				if (sum > 8160)
				{
					sum = 8160;
				}

				blue = sum >> 5;
				if ((rem & 0x1000000) > 0)
				{
					blue = 255 - blue;
				}
			}

			// 8.8 fixed point as well: 256 keeps the alpha.
			alpha = pixelAlpha * mult;
		}

		if (alpha > 65280)
		{
			alpha = 65280;
		}

		int refAlpha;
		if ((refAlpha = alpha >> 8) > 0)
		{
			// Visible results get bit 24; alpha 254 with factor 256 gives 254 | 1 = 255.
			refAlpha |= 1;
		}

		return (refAlpha << 24) + (red << 16) + (green << 8) + blue;
	}

	/**
	 * Applies option bits in place to one frame: 0x100 clears every pixel whose x + y is odd, then
	 * bit 0 mirrors each row and bit 1 flips the rows. The frame index only selects the size; bits
	 * must hold width * height values.
	 */
	private void applyPixelFlags(int indices, int row, int[] bits)
	{
		int rows = this.heightOf(row);
		int aux = this.widthOf(row);
		boolean swapX = false;
		boolean swapY = false;
		if ((indices & 1) > 0)
		{
			swapX = true;
		}

		if ((indices & 2) > 0)
		{
			swapY = true;
		}

		if ((indices & 0x100) > 0)
		{
			// checkerboard transparency
			int idx = 0;

			for (int srcY = 0; srcY < rows; ++srcY)
			{
				for (int col = 0; col < aux; ++col)
				{
					if ((col + srcY & 1) == 1)
					{
						bits[idx] = 0;
					}

					++idx;
				}
			}
		}

		if (swapX)
		{
			int idx = 0;
			// Only half of each row is walked, swapping ends; with width 5 the middle column
			// stays.
			int half = aux >> 1;

			for (int dstY = 0; dstY < rows; ++dstY)
			{
				int left = idx;
				int dstX = idx + aux - 1;

				for (int count = 0; count < half; ++count)
				{
					int temp = bits[left];
					bits[left] = bits[dstX];
					bits[dstX] = temp;
					++left;
					--dstX;
				}

				idx += aux;
			}
		}

		if (swapY)
		{
			// Row r is swapped with row rows-1-r column by column; an odd middle row stays.
			int srcY = aux * (rows - 1);

			for (int idx = 0; idx < aux; ++idx)
			{
				int rowOffset = 0;

				for (int dstY = 0; dstY < rows >> 1; ++dstY)
				{
					int temp = bits[rowOffset + idx];
					bits[rowOffset + idx] = bits[idx + srcY - rowOffset];
					bits[idx + srcY - rowOffset] = temp;
					rowOffset += aux;
				}
			}
		}

	}

	/**
	 * True when frameBounds holds more entries than the frame pairs and the overall pair need.
	 */
	private boolean hasExtraBounds()
	{
		int boundsLength = 2;
		if (!this.flags[0])
		{
			boundsLength = this.header[0] << 1;
		}

		if (this.flags[12])
		{
			boundsLength += 2;
		}

		return this.frameBounds.length > boundsLength;
	}

	/**
	 * Replaces a frame's width and height with the entries mirrored from the array's end, in
	 * reverse order; for frame 0 the width takes the last entry and the height the one before it.
	 */
	private void swapBounds(int index)
	{
		int boundIndex = 0;
		if (!this.flags[0])
		{
			boundIndex = index << 1;
		}

		this.frameBounds[boundIndex] = this.frameBounds[this.frameBounds.length - 1 - boundIndex];
		this.frameBounds[boundIndex + 1] = this.frameBounds[this.frameBounds.length - 2 - boundIndex];
	}

	/**
	 * Draws one frame at x, y. flags bits 0 to 3 mirror and rotate, 0x100 applies the
	 * checkerboard, 0x200 to 0x1000 align, 0x8000 turns culling off and 0x40000000 skips anchors
	 * and makes eager sprites prefer stored pixels over Images.
	 */
	final void paintFrame(Graphics g, int x, int y, int frame, int flags)
	{
		if (this.widthOf(frame) * this.heightOf(frame) == 0)
		{
			return;
		}

		int[] pixels = null;
		Image image = null;
		boolean drawImage = false;
		// With overall bounds, alignment and culling use that box rather than the frame's own
		// size.
		int width = this.flags[12] ? (int) this.frameBounds[this.header[0] << 1] : this.widthOf(frame);
		int height = this.frameHeight(frame);
		// 0x400 centers and 0x800 right-aligns, 0x200 centers and 0x1000 bottom-aligns; width 40
		// with 0x400 moves x left by 20.
		if ((flags & 0x1E00) > 0)
		{
			if ((flags & 0x400) > 0)
			{
				x -= width >> 1;
			}
			else if ((flags & 0x800) > 0)
			{
				x -= width;
			}

			if ((flags & 0x200) > 0)
			{
				y -= height >> 1;
			}
			else if ((flags & 0x1000) > 0)
			{
				y -= height;
			}
		}

		int anchor = -1;
		if (this.flags[FLAG_HAS_SINGLE_ANCHOR])
		{
			anchor = 0;
		}

		// Checked after the single-anchor flag, so per-frame anchors win when both are set.
		if (this.flags[FLAG_HAS_ANCHORS_ALT])
		{
			anchor = frame;
		}

		if ((flags & 0x40000000) == 0 && anchor >= 0)
		{
			int anchorX;
			int anchorY;
			if (this.flags[6])
			{
				// two signed 12-bit coordinates packed into three bytes
				int pos = anchor * 3;
				short low = ResourceReader.unsignedByte(anchorData[this.spriteIndex][pos++]);
				short mid = ResourceReader.unsignedByte(anchorData[this.spriteIndex][pos++]);
				short high = ResourceReader.unsignedByte(anchorData[this.spriteIndex][pos]);
				anchorX = low + ((high & 0xF) << 8);
				anchorY = mid + ((high & 0xF0) << 4);
				// E.g. 0xF10 (3856) exceeds 2047 and becomes 3856 - 4096 = -240.
				if (anchorX > 2047)
				{
					anchorX -= 4096;
				}

				if (anchorY > 2047)
				{
					anchorY -= 4096;
				}
			}
			else
			{
				int pos = anchor << 1;
				// Signed bytes, so offsets run from -128 to 127.
				anchorX = anchorData[this.spriteIndex][pos++];
				anchorY = anchorData[this.spriteIndex][pos];
			}

			boolean flipX = false;
			boolean flipY = false;
			boolean rotate = false;
			if ((flags & 4) > 0)
			{
				rotate = true;
			}

			if ((flags & 1) > 0)
			{
				flipX = true;
			}

			if ((flags & 2) > 0)
			{
				flipY = true;
			}

			// Mirror requests combine by toggling: bit 8 flips both axes, the sprite's own options
			// in header[1] toggle again, and a rotation also toggles the vertical flip.
			if ((flags & 8) > 0)
			{
				flipX = !flipX;
				flipY = !flipY;
			}

			short spriteFlags = this.header[1];
			if ((spriteFlags & 4) > 0)
			{
				rotate = !rotate;
			}

			if ((spriteFlags & 1) > 0)
			{
				flipX = !flipX;
			}

			if ((spriteFlags & 2) > 0)
			{
				flipY = !flipY;
			}

			if ((spriteFlags & 8) > 0)
			{
				flipX = !flipX;
				flipY = !flipY;
			}

			if (rotate)
			{
				flipY = !flipY;
			}

			if (this.flags[12])
			{
				// Measured from the box's far side; box width 50, frame width 20 and anchor 5 give
				// 50 - 20 - 5 = 25.
				if (flipX)
				{
					anchorX = width - this.widthOf(frame) - anchorX;
				}

				if (flipY)
				{
					anchorY = height - this.heightOf(frame) - anchorY;
				}
			}
			else
			{
				if (flipX)
				{
					// Mirrored around the draw point: anchor 5 with width 20 becomes -25, so the
					// frame covers -25 to -5 instead of 5 to 25.
					anchorX = 0 - this.widthOf(frame) - anchorX;
				}

				if (flipY)
				{
					anchorY = 0 - this.heightOf(frame) - anchorY;
				}
			}

			// Rotation swaps the anchor axes after the flips.
			if (rotate)
			{
				int temp = anchorY;
				anchorY = anchorX;
				anchorX = temp;
			}

			x += anchorX;
			y += anchorY;
		}

		// With clipWidth 240 a frame at x = 240 is skipped, as is one whose right edge is at or
		// left of 0.
		if ((flags & 0x8000) == 0)
		{
			if (x + width <= 0)
			{
				return;
			}

			if (y + height <= 0)
			{
				return;
			}

			if (x >= clipWidth)
			{
				return;
			}

			if (y >= clipHeight)
			{
				return;
			}
		}

		if (this.flags[2])
		{
			int pixelCount = -1;
			int drawFlags = flags;
			// When cached frames are Images, drawRegion does the mirroring, so the low four bits
			// are kept out of the pixels and the key.
			if (this.flags[1])
			{
				drawFlags = flags & ~0xF;
			}

			int slot;
			// -1 means the sprite has no cache rows, so the frame is decoded into the shared
			// scratch buffer.
			if ((slot = this.findCacheSlot(drawFlags, frame)) == -1)
			{
				if (this.hasExtraBounds())
				{
					this.swapBounds(frame);
				}

				dirty = true;
				pixels = getScratchBuffer(pixelCount = this.widthOf(frame) * this.heightOf(frame));
			}
			else if (this.flags[1])
			{
				drawImage = true;
			}
			else
			{
				// On a miss the chosen row is decoded into directly and keeps the frame for later
				// hits; on a hit dirty is false and the row is drawn as it is.
				pixels = this.pixelCache[slot];
			}

			if (dirty)
			{
				if (this.hasExtraBounds())
				{
					this.swapBounds(frame);
				}

				if (drawImage)
				{
					pixels = getScratchBuffer(this.widthOf(frame) * this.heightOf(frame));
				}

				int nibbleMode = 0;
				// A 4-bit sprite cannot be decoded without its remap table, so nothing is drawn
				// once it is gone.
				if (this.flags[FLAG_OWNS_PALETTE])
				{
					if (paletteIndices[this.spriteIndex] == null)
					{
						return;
					}

					nibbleMode = 1;
				}

				if (pixelCount == -1)
				{
					pixelCount = this.widthOf(frame) * this.heightOf(frame);
				}

				byte[] bits;
				int start;
				// Decodes straight from ResourceReader.scratchBytes at entry start plus header
				// length plus the frame's offset.
				if (this.flags[13] && !this.flags[FLAG_LAZY_DATA])
				{
					bits = ResourceReader.scratchBytes;
					int entryOffset = ResourceReader.entryOffsets[this.spriteIndex];
					start = frameOffsets[this.spriteIndex][frame] + extraOffsets[this.spriteIndex] + entryOffset;
				}
				else
				{
					if (spriteData[this.spriteIndex] == null)
					{
						return;
					}

					bits = spriteData[this.spriteIndex];
					start = frameOffsets[this.spriteIndex][frame];
				}

				// The returned position is right after the frame's pixel data, where its mask
				// starts.
				int layerCursor = SpriteFrames.decodeRle(bits, pixelCount, null, start, 0, pixels, nibbleMode,
					this.header[HEADER_COMPRESSION]);
				int[] palette = this.buildPalette(true);
				if (lastCacheSlot >= 0)
				{
					this.header[HEADER_PALETTE_COLOR_INDEX] = (short) lastCacheSlot;
				}

				// Pixels in marked mask runs take the untransformed palette, so a color transform
				// reaches only the unmarked ones.
				int[] layerPalette = null;
				if (this.flags[FLAG_DUAL_LAYER])
				{
					layerPalette = this.buildPalette(false);
					if (lastCacheSlot >= 0)
					{
						this.header[11] = (short) lastCacheSlot;
					}
				}

				int frameW = this.widthOf(frame);
				int frameH = this.heightOf(frame);
				int count3 = 0;
				int dstToggle = 1;
				int run = 0;
				if (this.flags[FLAG_OWNS_PALETTE])
				{
					for (int row = 0; row < frameH; ++row)
					{
						for (int col = 0; col < frameW; ++col)
						{
							int index = pixels[count3];
							pixels[count3] = ResourceReader.unsignedByte(paletteIndices[this.spriteIndex][index]);
							++count3;
						}
					}
				}

				int pixelIndex = 0;
				for (int row = 0; row < frameH; ++row)
				{
					for (int col = 0; col < frameW; ++col)
					{
						int colorIndex = pixels[pixelIndex];
						pixels[pixelIndex] = palette[colorIndex];
						if (this.flags[FLAG_DUAL_LAYER] && run != 255)
						{
							do
							{
								if (run <= 0)
								{
									dstToggle = dstToggle == 0 ? 1 : 0;
									run = ResourceReader.unsignedByte(bits[layerCursor]);
									layerCursor++;
								}
							} while (run <= 0);

							--run;
							if (dstToggle != 0)
							{
								pixels[pixelIndex] = layerPalette[colorIndex];
							}
						}

						++pixelIndex;
					}
				}

				// Replayed on every decode so creation options apply to cached and scratch pixels
				// alike; a type 1 operation matches this frame or target 16384.
				if (this.pendingOps != null)
				{
					for (int opIndex = 0; opIndex < this.pendingOps.length; ++opIndex)
					{
						short[] op;
						if ((op = this.pendingOps[opIndex]) != null)
						{
							if (op[0] == 1)
							{
								short target;
								if ((target = op[1]) == 16384 || target == frame)
								{
									this.applyPixelFlags(op[2], frame, pixels);
								}
							}
							else
							{
								short target;
								if (op[0] == 3 && ((target = op[1]) == 16384 || target == frame))
								{
									short scaleX = op[2];
									short scaleY = op[3];
									this.swapBounds(frame);
									int frameHeight = this.heightOf(frame);
									int scaledWidth = scaleX * this.widthOf(frame) >> 8;
									int scaledHeight = scaleY * frameHeight >> 8;
								}
							}
						}
					}
				}

				// Paint flags are baked into the pixels, which is why they are part of the cache
				// key.
				this.applyPixelFlags(drawFlags, frame, pixels);
				if (drawImage)
				{
					this.frameImages[slot] = Image.createRGBImage(pixels, this.widthOf(frame), this.heightOf(frame), true);
				}
			}

			if (drawImage)
			{
				image = this.frameImages[slot];
			}
		}
		else if (this.flags[4] && ((flags & 0x40000000) == 0 || this.framePixels == null))
		{
			// Eager sprites draw their Image unless 0x40000000 asks for stored pixels and those
			// still exist.
			drawImage = true;
			image = this.frameImages[frame];
		}
		else
		{
			// bits 0-1 select a mirrored copy of the frame
			short variantStart = 0;
			if ((flags & 3) != 0)
			{
				// Flags 1, 2 and 3 read header[8], header[9] and header[10], the horizontally,
				// vertically and doubly mirrored blocks.
				variantStart = this.header[(flags & 3) + 7];
			}

			int variant;
			// A missing copy falls back to the unmirrored frame; an index past the array leaves
			// pixels null and nothing is drawn.
			if ((variant = variantStart + frame) < this.framePixels.length)
			{
				if (this.framePixels[variant] != null)
				{
					pixels = this.framePixels[variant];
				}
				else
				{
					pixels = this.framePixels[frame];
				}
			}
		}

		if (drawImage)
		{
			if (image != null)
			{
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the region's top-left
				// corner.
				int transform = transformOrder[flags & 0xF];
				g.drawRegion(image, 0, 0, this.widthOf(frame), this.heightOf(frame), transform, x, y, 20);
				return;
			}
		}
		else if (pixels != null)
		{
			int rowWidth = this.widthOf(frame);
			// Scan length equals the frame width; processAlpha true keeps transparency.
			g.drawRGB(pixels, 0, rowWidth, x, y, rowWidth, this.heightOf(frame), true);
		}
	}

	/**
	 * Returns the cache row for this frame, paint filters and color transform, claiming a free or
	 * least recently used row on a miss, or -1 when the sprite has no cache; dirty tells the
	 * caller whether the row must be decoded.
	 */
	private int findCacheSlot(int filters, int frame)
	{
		int rowLen = 0;
		if (pixelCache != null)
		{
			// Row length minus the stamp and the ten key entries gives the pixel capacity.
			rowLen = pixelCache[0].length - 1 - BUFFER_SIZE_ADDITIONAL;
		}

		dirty = true;
		int match = -1;
		if (header[4] != 0)
		{
			// The frame is identified by its data offset, not its index.
			int rleOffset = frameOffsets[spriteIndex][frame];
			scratchKey[0] = 0;
			scratchKey[1] = (short) rleOffset;
			scratchKey[2] = (short) filters;
			scratchKey[3] = header[5];
			if (colorTransform != null)
			{
				// In channel-mixing mode each 32-bit factor is split into two shorts; otherwise
				// each is shifted right by 2.
				scratchKey[0] = (short) (colorTransform[3] >> 2 & 0x7FFF);
				if ((header[1] & 0x10) > 0)
				{
					scratchKey[4] = (short) colorTransform[0];
					scratchKey[5] = (short) (colorTransform[0] >> 16);
					scratchKey[6] = (short) colorTransform[1];
					scratchKey[7] = (short) (colorTransform[1] >> 16);
					scratchKey[8] = (short) colorTransform[2];
					scratchKey[9] = (short) (colorTransform[2] >> 16);
				}
				else
				{
					scratchKey[4] = (short) (colorTransform[0] >> 2);
					scratchKey[5] = (short) (colorTransform[1] >> 2);
					scratchKey[6] = (short) (colorTransform[2] >> 2);
				}
			}

			short[] key = scratchKey;
			int cacheSize = header[4];
			if (cacheSize < 0)
			{
				cacheSize = 0 - cacheSize;
			}

			// One clock tick per lookup; the value becomes the row's age stamp.
			++header[7];

			for (int i = 0; i < cacheSize && match == -1; ++i)
			{
				int[] row = pixelCache[i];
				boolean ok;
				if (key != null && row != null)
				{
					ok = true;
					for (int col = 0; col < 10; ++col)
					{
						// Keys are stored as ints; the cast to short makes them comparable with
						// the key.
						if ((short) row[rowLen + 1 + col] != key[col])
						{
							ok = false;
							break;
						}
					}
				}
				else
				{
					ok = false;
				}

				if (ok)
				{
					match = i;
				}
			}

			boolean negative = false;
			if (match >= 0)
			{
				dirty = false;
			}
			else
			{
				dirty = true;

				// take a free row, else the least recently used one
				int lowest = 0;
				int mark = 0;
				for (int i = 0; i < cacheSize && match == -1; ++i)
				{
					if (match < 0)
					{
						if (pixelCache[i][rowLen + 1] == -1)
						{
							match = i;
						}
						else
						{
							// Age is the clock minus the stamp's low 15 bits; after the short
							// clock wraps the difference is negative and 65536 is added, e.g.
							// clock -32767 and stamp 32760 give 9, and the wrap later quarters
							// every stamp.
							int age = header[7] - (pixelCache[i][rowLen] & 0x7FFF);
							if (age < 0)
							{
								negative = true;
								age += 65536;
							}

							if (age > mark)
							{
								mark = age;
								lowest = i;
							}
						}
					}
				}

				if (match < 0)
				{
					match = lowest;
				}
			}

			// Done on hits too, so the stamp is refreshed and the key rewritten.
			pixelCache[match][rowLen] = header[7];

			for (int col = 0; col < 10; ++col)
			{
				pixelCache[match][rowLen + 1 + col] = key[col];
			}

			if (negative)
			{
				for (int j = 0; j < pixelCache.length; ++j)
				{
					pixelCache[j][rowLen] = (short) (pixelCache[j][rowLen] >> 2 & 0x3FFF);
				}
			}
		}

		return match;
	}

	/**
	 * Returns the shared buffer, replacing it only when missing or smaller than minSize; callers
	 * use just the first minSize entries.
	 */
	private static int[] getScratchBuffer(int minSize)
	{
		boolean grow = false;
		if (pixelBuffer == null)
		{
			grow = true;
		}
		else if (pixelBufferSize < minSize)
		{
			grow = true;
		}

		if (grow)
		{
			pixelBuffer = new int[minSize];
			pixelBufferSize = minSize;
		}

		return pixelBuffer;
	}

	/**
	 * A lazy sprite then paints without the options recorded at creation.
	 */
	final void clearPendingOps()
	{
		this.pendingOps = null;
	}

	/**
	 * Returns the ARGB palette for this sprite's palette id: from the cache when a slot has the
	 * same factors, else built from the resource into the oldest slot. isNormal applies the stored
	 * color transform and tries header[6] first; otherwise factors are neutral 256 and header[11]
	 * is tried. A hit on the hint leaves lastCacheSlot at -1, so callers keep their hint.
	 */
	private int[] buildPalette(boolean isNormal)
	{
		lastCacheSlot = -1;
		int alpha = 256;
		int green = 256;
		int blue = 256;
		int mix = 256;
		short bestTime = this.header[11];
		int mode = 0;
		if (isNormal)
		{
			bestTime = this.header[HEADER_PALETTE_COLOR_INDEX];
			if (this.colorTransform != null)
			{
				alpha = this.colorTransform[0];
				green = this.colorTransform[1];
				blue = this.colorTransform[2];
				mix = this.colorTransform[3];
				bestTime = this.header[HEADER_PALETTE_COLOR_INDEX];
				mode = this.header[1] & 0x10;
			}
		}

		byte paletteIndex = ResourceReader.paletteIds[this.spriteIndex];
		int[] cached;
		// The hint is used only after matchesCache confirms it.
		if (bestTime < 0 || !matchesCache(bestTime, paletteIndex, alpha, green, blue, mix, mode))
		{
			cached = null;
			for (int i = 0; i < 16; ++i)
			{
				if (matchesCache(i, paletteIndex, alpha, green, blue, mix, mode))
				{
					lastCacheSlot = i;
					cacheEntries[i][0] = nextCacheAge();
					cached = paletteCache[i];
					break;
				}
			}
		}
		else
		{
			cacheEntries[bestTime][0] = nextCacheAge();
			cached = paletteCache[bestTime];
		}

		if (cached != null)
		{
			return cached;
		}

		ResourceReader.setLanguage(dataOffsets[paletteIndex]);
		byte[] paletteBytes;
		ResourceReader.readBytes(paletteBytes = new byte[(ResourceReader.unsignedByte(rowCodes[paletteIndex]) + 1) * 3]);
		ResourceReader.releaseResources();
		int readPos = 0;
		int colorCount;
		int[] colors = new int[colorCount = ResourceReader.unsignedByte(rowCodes[paletteIndex]) + 1];
		boolean transform = false;
		if (alpha != 256 || green != 256 || blue != 256 || mix != 256 || mode > 0)
		{
			transform = true;
		}

		// Index 0 is fully transparent; stored colors fill indices from 1.
		colors[0] = 0;
		for (int i = 1; i < colorCount; ++i)
		{
			// RGB555, expanded to 8 bits per channel
			int packed = ResourceReader.unsignedByte(paletteBytes[readPos++]) + (ResourceReader.unsignedByte(paletteBytes[readPos++]) << 8);
			// Low 5 bits are red, the next 5 green, the top 5 blue; each is shifted up 3 and 3
			// added, so 31 gives 251 and 0 gives 3, and subtracting 16777216 sets alpha to 255.
			int red = ((packed & 0x1F) << 3) + 3;
			int blueBits = ((packed >> 10 & 0x1F) << 3) + 3;
			int color = blueBits + (((packed >> 5 & 0x1F) << 3) + 3 << 8) + (red << 16) - 16777216;
			if (transform)
			{
				colors[i] = blendColor(color, mode, alpha, green, blue, mix);
			}
			else
			{
				colors[i] = color;
			}
		}

		// Takes the last empty slot if any, else the first slot with the smallest age.
		int victim = 0;
		int oldest = Integer.MAX_VALUE;
		for (int i = 0; i < 16; ++i)
		{
			boolean take = false;
			if (cacheEntries[i] == null)
			{
				take = true;
				oldest = -2147483647;
			}
			else if (cacheEntries[i][0] < oldest)
			{
				take = true;
				oldest = cacheEntries[i][0];
			}

			if (take)
			{
				victim = i;
			}
		}

		if (cacheEntries[victim] == null)
		{
			cacheEntries[victim] = new int[6];
		}

		cacheEntries[victim][0] = nextCacheAge();
		cacheEntries[victim][5] = ResourceReader.toSignedByte(paletteIndex);
		cacheEntries[victim][1] = alpha;
		cacheEntries[victim][2] = green;
		cacheEntries[victim][3] = blue;
		int signBit = 0;
		if ((mode & 0x10) != 0)
		{
			signBit = -128;
		}

		// Only bits 3 to 9 of the mix factor are stored, with the sign bit for channel-mixing
		// mode, matching what matchesCache compares.
		cacheEntries[victim][4] = (byte) (signBit + (mix >> 3 & 0x7F));
		paletteCache[victim] = colors;
		lastCacheSlot = victim;
		return colors;
	}

	/**
	 * True when the slot holds the same palette, the same three factors, the same mode and the
	 * same packed mix; mix values agreeing in bits 3 to 9, such as 256 and 257, match.
	 */
	private static boolean matchesCache(int slot, int paletteIndex, int red, int green, int blue, int mix, int mode)
	{
		if (paletteCache == null)
		{
			return false;
		}

		if (paletteCache.length <= slot)
		{
			return false;
		}

		int[] entry;
		if ((entry = cacheEntries[slot]) == null)
		{
			return false;
		}

		if (entry[5] != paletteIndex)
		{
			return false;
		}

		if (entry[1] != red)
		{
			return false;
		}

		if (entry[2] != green)
		{
			return false;
		}

		if (entry[3] != blue)
		{
			return false;
		}

		int signBit = 0;
		if ((mode & 0x10) != 0)
		{
			signBit = -128;
		}

		if (entry[4] != (byte) (signBit + (mix >> 3 & 0x7F)))
		{
			return false;
		}

		return true;
	}

	/**
	 * Counts up to 127; then every slot's age is quartered and the counter restarts at 32, above
	 * the largest quartered age of 31, so new stamps stay newest.
	 */
	private static byte nextCacheAge()
	{
		if (cacheAge >= 127)
		{
			for (int idx = 0; idx < 16; ++idx)
			{
				if (cacheEntries[idx] != null)
				{
					cacheEntries[idx][0] >>= 2;
				}
			}

			cacheAge = 32;
		}
		else
		{
			++cacheAge;
		}

		return cacheAge;
	}

	/**
	 * Height of frame 0, or the overall box height when flags[12] is set.
	 */
	final int getHeight()
	{
		return this.frameHeight(0);
	}

	private int frameHeight(int frame)
	{
		return this.flags[12] ? this.frameBounds[(this.header[0] << 1) + 1] : this.heightOf(frame);
	}

	/**
	 * With flags[0] every frame uses pair 0.
	 */
	private int widthOf(int frame)
	{
		return this.flags[0] ? this.frameBounds[0] : this.frameBounds[frame << 1];
	}

	private int heightOf(int frame)
	{
		return this.flags[0] ? this.frameBounds[1] : this.frameBounds[(frame << 1) + 1];
	}

	private int frameCount()
	{
		return this.header[0];
	}

	/**
	 * End of this entry's data: the next entry's offset, or the total size for the last entry.
	 */
	private int nextDataEnd()
	{
		return this.spriteIndex >= ResourceReader.entryCount - 1 ? ResourceReader.totalSize :
			ResourceReader.entryOffsets[this.spriteIndex + 1];
	}

	/**
	 * Decodes expectedCount values from src at srcCursor into outBytes or, when that is null,
	 * outInts, returning the source byte position just past the consumed data. rleMode bit 0
	 * selects 4-bit symbols counted in nibbles from srcCursor; compressionType 0 is raw and 1
	 * run-length coded. Outputs must hold expectedCount values, and coded data must end exactly on
	 * expectedCount.
	 */
	private static int decodeRle(byte[] src, int expectedCount, byte[] outBytes, int srcCursor, int outByteStart, int[] outInts,
								 int rleMode, int compressionType)
	{
		int command = 0;
		int written = 0;
		int count = srcCursor;
		int maxRun = 127;
		boolean isHalfByte = (rleMode & 1) > 0;
		if (isHalfByte)
		{
			// nibble positions are counted from srcCursor
			count = 0;
			maxRun = 7;
		}

		boolean toBytes = outBytes != null;
		if (compressionType == 1)
		{
			// a leading 0xF / 0xFF marks data stored without runs
			if (isHalfByte)
			{
				// The first symbol is consumed either as the marker or as the first command.
				count++;
				if ((command = nibbleAt(src, srcCursor, 0)) == 15)
				{
					compressionType = 0;
				}
			}
			else
			{
				count++;
				if ((command = ResourceReader.unsignedByte(src[srcCursor])) == 255)
				{
					compressionType = 0;
				}
			}
		}

		if (compressionType == 0)
		{
			if (!toBytes)
			{
				if (isHalfByte)
				{
					while (written < expectedCount)
					{
						outInts[written++] = nibbleAt(src, srcCursor, count++);
					}
				}
				else
				{
					while (written < expectedCount)
					{
						outInts[written++] = src[count++] & 0xFF;
					}
				}
			}
			else if (isHalfByte)
			{
				while (written < expectedCount)
				{
					outBytes[written++] = nibbleAt(src, srcCursor, count++);
				}
			}
			else
			{
				System.arraycopy(src, count, outBytes, 0, expectedCount);
				count += expectedCount;
			}

			if (isHalfByte)
			{
				// Nibbles round up to whole bytes: 5 nibbles return srcCursor + 3.
				return srcCursor + (count + 1 >> 1);
			}

			return count;
		}

		// commands above maxRun copy literals, the others repeat the next value command + 2 times
		if (!toBytes)
		{
			// In byte mode command 130 copies 3 literals and command 3 repeats the next value 5
			// times; in 4-bit mode 9 copies 2 literals and 0 repeats the value twice.
			if (isHalfByte)
			{
				while (true)
				{
					if (command > maxRun)
					{
						int alternate = command - maxRun;
						do
						{
							outInts[written++] = nibbleAt(src, srcCursor, count++);
						} while (--alternate > 0);
					}
					else
					{
						command += 2;
						byte value = nibbleAt(src, srcCursor, count++);
						do
						{
							outInts[written++] = value;
						} while (--command > 0);
					}

					if (written == expectedCount)
					{
						break;
					}

					command = nibbleAt(src, srcCursor, count++);
				}
			}
			else
			{
				while (true)
				{
					if (command > maxRun)
					{
						int alternate = command - maxRun;
						do
						{
							outInts[written++] = src[count++] & 0xFF;
						} while (--alternate > 0);
					}
					else
					{
						command += 2;
						int value = src[count++] & 0xFF;
						for (; command > 0; command--)
						{
							outInts[written++] = value;
						}
					}

					if (written == expectedCount)
					{
						break;
					}

					command = src[count++] & 0xFF;
				}
			}
		}
		else
		{
			while (true)
			{
				if (command > maxRun)
				{
					int alternate = command - maxRun;
					if (isHalfByte)
					{
						do
						{
							outBytes[written++] = nibbleAt(src, srcCursor, count++);
						} while (--alternate > 0);
					}
					else
					{
						System.arraycopy(src, count, outBytes, written, alternate);
						count += alternate;
						written += alternate;
					}
				}
				else
				{
					command += 2;
					byte value;
					if (isHalfByte)
					{
						value = nibbleAt(src, srcCursor, count++);
					}
					else
					{
						value = src[count++];
					}

					do
					{
						outBytes[written++] = value;
					} while (--command > 0);
				}

				if (written == expectedCount)
				{
					break;
				}

				if (isHalfByte)
				{
					command = nibbleAt(src, srcCursor, count++);
					continue;
				}

				command = src[count++] & 0xFF;
			}
		}

		if (isHalfByte)
		{
			return srcCursor + (count + 1 >> 1);
		}

		return count;
	}

	/**
	 * Encodes srcLength values from src at srcCursor into output from index 0, in the form
	 * decodeRle reads as type 1, and returns the length in bytes. In 4-bit mode values must fit 4
	 * bits and symbols are packed two per byte at the end, low nibble first. Bytes 9 9 9 9 1 2
	 * give 2, 9, 129, 1, 2: a run of four 9s, then two literals.
	 */
	private static int encodeRle(byte[] src, byte[] output, int srcCursor, int outOffset, int srcLength, int rleMode)
	{
		if (srcLength == 0)
		{
			return 0;
		}

		int maxCounter = 127;
		if ((rleMode & 1) > 0)
		{
			maxCounter = 7;
		}

		int runLimit = maxCounter + 2;
		int maxRun = maxCounter + 1;
		// The first literal block is capped one lower than later ones, so its command reaches at
		// most 254, or 14 for nibbles, never the raw marker 255 or 15 that decodeRle checks at the
		// start.
		int literalLimit = maxRun - 1;
		int outCursor = 0;
		int lastRun = 0;
		int endCount = srcLength + srcCursor;

		do
		{
			// Fewer than three remaining values go out as one literal block.
			if (endCount - srcCursor < 3)
			{
				output[outCursor++] = ResourceReader.toSignedByte(maxCounter + endCount - srcCursor);

				do
				{
					output[outCursor++] = src[srcCursor++];
				} while (srcCursor < endCount);
				break;
			}

			if (src[srcCursor] != src[srcCursor + 1])
			{
				int writeIndex;
				int counter;
				if (lastRun == 2)
				{
					// fold the preceding two-value run into this literal block
					writeIndex = outCursor - 2;
					output[outCursor] = output[outCursor - 1];
					counter = 2;
				}
				else
				{
					writeIndex = outCursor;
					counter = 0;
				}

				lastRun = 0;
				outCursor++;

				do
				{
					// Literals continue while the next two values differ, or while the two after
					// the next one differ, so a lone equal pair is absorbed; the cap still
					// applies.
					output[outCursor++] = src[srcCursor++];
				} while (++counter < literalLimit && srcCursor < endCount && src[srcCursor] != src[srcCursor + 1]
					|| counter + 1 < literalLimit && srcCursor + 1 < endCount && src[srcCursor + 1] != src[srcCursor + 2]);

				output[writeIndex] = ResourceReader.toSignedByte(maxCounter + counter);
				literalLimit = maxCounter + 1;
			}
			else
			{
				int counter = 1;
				// A run of n values is written as n - 2, so the longest run of 129 bytes, or 9
				// nibbles, is stored as 127, or 7.
				while (++counter < runLimit && srcCursor + counter < endCount && src[srcCursor] == src[srcCursor + counter])
				{
				}

				srcCursor += counter;
				lastRun = counter;
				counter -= 2;
				output[outCursor++] = ResourceReader.toSignedByte(counter);
				output[outCursor++] = src[srcCursor - 1];
			}
		} while (srcCursor < endCount);

		if ((rleMode & 1) > 0)
		{
			// pack two nibbles per byte
			output[outCursor] = 0;
			int readIndex = 0;
			// A zero pads an odd symbol count before packing.
			int packedLength = outCursor + 1 >> 1;
			outCursor = 0;

			for (int i = 0; i < packedLength; ++i)
			{
				output[outCursor++] = (byte) (output[readIndex + 1] << 4 | output[readIndex] & 0xF);
				readIndex += 2;
			}
		}

		return outCursor;
	}

	private static void appendData(int spriteIndex, byte[] data, int length)
	{
		appendDataRange(spriteIndex, data, 0, length);
	}

	/**
	 * Appends length bytes of data from offset to the entry's stream, copying the old contents
	 * into a new, larger array.
	 */
	private static void appendDataRange(int spriteIndex, byte[] data, int offset, int length)
	{
		int position;
		if (spriteData[spriteIndex] != null)
		{
			position = spriteData[spriteIndex].length;
			byte[] newData = new byte[length + position];
			System.arraycopy(spriteData[spriteIndex], 0, newData, 0, position);
			spriteData[spriteIndex] = newData;
		}
		else
		{
			position = 0;
			spriteData[spriteIndex] = new byte[length];
		}

		for (int i = 0; i < length; ++i)
		{
			spriteData[spriteIndex][position++] = data[i + offset];
		}

		ResourceReader.collectGarbage();
	}

	/**
	 * Even idx gives the low nibble of byte base + idx / 2, odd idx the high one; adding 256 makes
	 * negative bytes positive, so byte -16 gives 15 for an odd idx.
	 */
	private static byte nibbleAt(byte[] data, int base, int idx)
	{
		return (idx & 1) == 0 ? (byte) (data[base + (idx >> 1)] & 15) : (byte) ((256 + data[base + (idx >> 1)]) >> 4 & 15);
	}

	/**
	 * Paints frame 0 with z as the paint flags.
	 */
	static void paintSprite(Graphics g, SpriteFrames frames, int x, int y, int z)
	{
		frames.paintFrame(g, x, y, 0, z);
	}

	final void paint(Graphics g, int xmm, int ymm, int phase, int alignment)
	{
		this.paintFrame(g, xmm, ymm, phase, alignment);
	}

}
