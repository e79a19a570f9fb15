import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimSprite
{

  // Maps the transform bits of a draw mode to the Sprite transform constants
  static final int []transformTable = { 0, 2, 1, 3, 5, 7, 4, 6, 3, 1, 2, 0, 6, 4, 7, 5 };
  private static byte [][]packedData = (byte [][]) null;
  private static int []scratchPixels = null;
  private static int scratchSize = -1;
  private static byte [][]extraData = (byte [][]) null;
  private static int extraCount = 0;
  private static byte []paletteSizes;
  private static byte [][]pixelTables = (byte [][]) null;
  private static boolean []ownsPixelTable = null;
  private static short []paletteOffsets = null;
  private static int compressionRate = 128;
  private short []dimensions = null;
  static byte [][]frameOffsets = (byte [][]) null;
  private static int [][]frameDataOffsets = (int [][]) null;
  private static short []headerSizes = null;
  private static boolean globalFlag = false;
  static int [][]paletteCache;
  private int [][]framePixels = (int [][]) null;
  private int [][]cacheRows = (int [][]) null;
  static int screenWidth = 240;
  static int screenHeight = 320;
  // Per palette slot: usage stamp, red, green, blue, packed alpha/flag, palette index
  static int [][]paletteCacheInfo;
  private Image []frameImages = null;
  int resourceIndex;
  private int []tint = null;
  private short []settings = new short[12];
  private boolean []flags = new boolean[14];
  short [][]effects = (short [][]) null;
  static short []cacheKey = new short[10];
  static int clipLeft = 0;
  static int clipTop = 0;
  static int clipRight = 240;
  static int clipBottom = 320;
  static boolean needsRedraw = true;
  Object userData = null;
  static int lastPaletteSlot = -1;
  static byte usageCounter = 0;
  private static final byte []PNG_HEADER = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68,
      82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 3, 0, 0, 0, -13, -47, 78, -71, 0, 0, 0, 90, 80, 76, 84,
      69, -127, 0, -127 };
  private static final byte []PNG_TRAILER = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0,
      0, 73, 69, 78, 68, -82, 66, 96, -126 };
  static int []scaleSteps = { 368640, 217620, 114985, 58368, 29297, 14663, 7333, 3667, 1833, 917,
      458, 229 };
  static int []spareTable = null;
  static int []backupTable = null;

  /**
   * Keeps the current compressionRate; load with a negative rate does the same.
   */
  static void load (String ResName)
  {
    load (ResName, -1);
  } // end load

  static void load (String ResName, int CompRate)
  {
    if (CompRate >= 0)
    {
      compressionRate = CompRate;
    } // end if
    GameRuntime.initResourceTable (ResName);

    // Skips the 6 byte header and the 4 byte per resource table to reach one size byte per
    // palette, GameRuntime.resourceVersion of them.
    GameRuntime.seekTo (6 + 4 * GameRuntime.resourceCount);
    paletteSizes = new byte[GameRuntime.resourceVersion];
    paletteOffsets = new short[GameRuntime.resourceVersion];
    GameRuntime.readBytesInto (paletteSizes);

    // Palettes follow the size table, two bytes per color
    int PalPos = 6 + (GameRuntime.resourceCount << 2) + GameRuntime.resourceVersion;
    for (int i = 0; i < GameRuntime.resourceVersion; i++)
    {
      // The stored count includes the transparent index 0, which has no bytes in the file, so
      // after the decrement it is the number of stored colors. For example, a stored 17 becomes 16
      // colors taking 32 bytes, and buildPalette builds 17 entries.
      paletteSizes[i]--;
      paletteOffsets[i] = (short)PalPos;
      PalPos += GameRuntime.toUnsigned (paletteSizes[i]) << 1;
    } // end for() : i
    // Every per resource table has resourceCount + extraCount entries, indexed by resourceIndex.
    pixelTables = new byte[GameRuntime.resourceCount + extraCount][];
    ownsPixelTable = new boolean[GameRuntime.resourceCount + extraCount];
    packedData = new byte[GameRuntime.resourceCount + extraCount][];
    frameOffsets = new byte[GameRuntime.resourceCount + extraCount][];
    frameDataOffsets = new int[GameRuntime.resourceCount + extraCount][];
    headerSizes = new short[GameRuntime.resourceCount + extraCount];
    extraData = new byte[extraCount][];
    GameRuntime.closeStreamIfDone ();
    paletteCache = new int[16][];
    paletteCacheInfo = new int[16][];
  } // end load

  /**
   * Parses the header of resource resourceIndex and prepares its pixel data. Sprites drawing at
   * draw time (flags[2]) stop before framePixels is built. All others get every frame as ARGB
   * pixels in framePixels.
   */
  void decodeFrame()
  {
    int PixOffset = GameRuntime.resourceOffsets[resourceIndex];

    GameRuntime.seekTo (GameRuntime.resourceOffsets[resourceIndex]);
    int Head = GameRuntime.readUnsignedShort ();
    // Header bits: 0-3 bits per pixel, 0x10 one shared offset, 0x20 one offset per frame, 0x40
    // three byte offsets, 0x80 transparency runs after each frame, 0x300 packing mode, 0x400 per
    // frame sizes, 0x800 shared canvas size.
    int BPP = Head & 0xf;
    int PerFrameSizes = 0;
    if ((Head & 0x400) > 0)
    {
      PerFrameSizes = 1;
    } // end if
    boolean HasMask = false;
    if ((Head & 0x80) > 0)
    {
      HasMask = true;
    } // end if
    boolean OffsetPerFrame = false;
    if ((Head & 0x20) > 0)
    {
      OffsetPerFrame = true;
    } // end if
    boolean SharedOffset = false;
    if ((Head & 0x10) > 0)
    {
      SharedOffset = true;
    } // end if
    boolean WideOffsets = false;
    if ((Head & 0x40) > 0)
    {
      WideOffsets = true;
    } // end if
    int Packing = (Head & 0x300) >> 8;
    boolean PackedFrames = false;
    if ((Head & 0x800) > 0)
    {
      PackedFrames = true;
    } // end if
    settings[2] = (short)Packing;
    flags[0] = PerFrameSizes == 0;
    flags[7] = HasMask;
    flags[10] = OffsetPerFrame;
    flags[11] = SharedOffset;
    flags[6] = WideOffsets;
    flags[12] = PackedFrames;
    int Use4bit = 0;
    // Below 8 bits per pixel the data is in nibbles, and the table maps each nibble to a palette
    // index.
    if (BPP < 8)
    {
      flags[8] = true;
      Use4bit = 1;
      int TableSize = GameRuntime.readUnsignedByte ();
      // A table already present is reused and refilled, and this sprite does not own it, so
      // createSpriteFull will not drop it.
      if (pixelTables[resourceIndex] == null)
      {
        pixelTables[resourceIndex] = new byte[TableSize];
        ownsPixelTable[resourceIndex] = true;
      } //end if
      else
      {
        ownsPixelTable[resourceIndex] = false;
      } // end else
      GameRuntime.readBytesInto (pixelTables[resourceIndex]);
    } // end if
    int FrameCount = GameRuntime.readUnsignedShort ();
    settings[0] = (short)FrameCount;
    int Frames = 0;
    if (OffsetPerFrame)
    {
      Frames = FrameCount;
    } // end if
    if (SharedOffset)
    {
      Frames = 1;
    } // end if
    if (Frames > 0)
    {
      int bSize;
      // Each offset is 2 signed bytes, or 3 bytes holding two 12 bit values when bit 0x40 is set.
      if (WideOffsets)
      {
        bSize = Frames * 3;
      } // end if
      else
      {
        bSize = Frames << 1;
      } // end else
      frameOffsets[resourceIndex] = new byte[bSize];
      GameRuntime.readBytesInto (frameOffsets[resourceIndex]);
    } // end if
    int baseOffset = 0;
    int TotalPixels;
    int PixPerFrame;
    frameDataOffsets[resourceIndex] = new int[FrameCount];
    byte[] PixData;
    if (PerFrameSizes == 0)
    {
      flags[0] = true;
      dimensions = new short[2];
      short[] Index = new short[3];
      GameRuntime.readShortArrayInto (Index);
      // Sizes are 12 bits: a low byte plus one nibble of the third byte. For example, {40, 30,
      // 0x21} gives width 296 and height 542.
      dimensions[0] = (short)(Index[0] + ((Index[2] & 0xf) << 8));
      dimensions[1] = (short)(Index[1] + ((Index[2] & 0xf0) << 4));

      // Decompress all frames and repack them one by one
      packedData[resourceIndex] = null;
      byte[] ResData = GameRuntime.ramData;
      int DataPos = GameRuntime.dataPosition;
      if (!GameRuntime.useRamData)
      {
        ResData = new byte[dataEnd () - GameRuntime.dataPosition];
        GameRuntime.readBytesInto (ResData);
        DataPos = 0;
      } // end if
      PixPerFrame = dimensions[0] * dimensions[1];
      TotalPixels = PixPerFrame * FrameCount;
      // One spare byte after the frames.
      byte[] TempData = new byte[TotalPixels + 1];
      // hPos is where the data after all pixels starts, and that is where the transparency runs of
      // the frames follow one after another.
      int hPos = decompress (ResData, TotalPixels, TempData, DataPos, 0, null, null,
          Use4bit, settings[2]);
      // Worst case for compress: one and a half times the input plus 8.
      byte[] CompData = new byte[((PixPerFrame >> 1) * 3) + 8];
      int CompOffset = 0;
      for (int i = 0; i < FrameCount; i++)
      {
        // Each frame is coded again on its own with packing 1, so frameDataOffsets point into
        // packedData and a frame can be decoded alone.
        int wByte = compress (TempData, CompData, PixPerFrame * i, 0, PixPerFrame, Use4bit, 1);
        frameDataOffsets[resourceIndex][i] = CompOffset;
        CompOffset += wByte;
        appendData (resourceIndex, CompData, wByte);
        if (flags[7])
        {
          // Copy the transparency runs up to and including the -1 terminator
          int RunLen = 0;
          // The first byte is never tested, so every table holds at least one count before its -1.
          do
          {
            RunLen++;
          } while (ResData[RunLen + hPos] != -1);
          RunLen++;
          appendData (resourceIndex, ResData, hPos, RunLen);
          hPos += RunLen;
          CompOffset += RunLen;
        } // end if
      } // end for() : i
      PixData = packedData[resourceIndex];
      // From here on the frames are run coded, and flags[9] makes paintFrame read them from
      // packedData only.
      settings[2] = 1;
      flags[9] = true;
    } // end if
    else
    {
      int Width = 0, Height = 0;
      if (PackedFrames)
      {
        Width = GameRuntime.readUnsignedByte ();
        Height = GameRuntime.readUnsignedByte ();
        int offset = GameRuntime.readUnsignedByte ();
        Width += (offset & 0xf) << 8;
        Height += (offset & 0xf0) << 4;
        // One extra pair after the frame pairs holds the shared canvas size that getFrameWidth and
        // getFrameHeight return.
        dimensions = new short[(FrameCount << 1) + 2];
      } // end if
      else
      {
        dimensions = new short[FrameCount << 1];
      } // end else
      flags[0] = false;

      short[] Index = new short[5];
      int iPos = 0;
      int pOffset = 0;
      for (int i = 0; i < FrameCount; i++)
      {
        GameRuntime.readShortArrayInto (Index);
        dimensions[iPos++] = (short)(Index[0] + ((Index[2] & 0xf) << 8));
        dimensions[iPos++] = (short)(Index[1] + ((Index[2] & 0xf0) << 4));
        // Each frame carries a 16 bit little endian step, so the offsets are running sums counted
        // from the start of the pixel data.
        pOffset += Index[3] + (Index[4] << 8);
        frameDataOffsets[resourceIndex][i] = pOffset;
      } // end for() : i
      if (PackedFrames)
      {
        dimensions[iPos++] = (short)Width;
        dimensions[iPos++] = (short)Height;
      } // end if
      // Bytes from the resource start to its pixel data, which paintFrame adds when it reads
      // straight from ramData.
      headerSizes[resourceIndex] = (short)(GameRuntime.dataPosition - PixOffset);

      if (GameRuntime.useRamData && !flags[9])
      {
        baseOffset = headerSizes[resourceIndex] + PixOffset;
        PixData = GameRuntime.ramData;
      } // end if
      else if (packedData[resourceIndex] == null)
      {
        PixData = new byte[dataEnd () - GameRuntime.dataPosition];
        GameRuntime.readBytesInto (PixData);
        if (flags[2])
        {
          packedData[resourceIndex] = PixData;
          // Packing 0 frames are stored raw. They are coded again here the same way as above so
          // that each frame can be decoded alone.
          if (settings[2] == 0)
          {
            packedData[resourceIndex] = null;
            int DataOffset = 0;
            for (int i = 0; i < FrameCount; i++)
            {
              PixPerFrame = dimensions[i << 1] * dimensions[1 + (i << 1)];

              if (PixPerFrame != 0)
              {
                byte[] TempData = new byte[PixPerFrame + 1];
                int pCord = decompress (PixData, PixPerFrame, TempData, frameDataOffsets[resourceIndex][i], 0,
                    null, null, Use4bit, settings[2]);
                byte[] CompData = new byte[(PixPerFrame >> 1) * 3 + 8];
                int wByte = compress (TempData, CompData, 0, 0, PixPerFrame, Use4bit, 1);
                frameDataOffsets[resourceIndex][i] = DataOffset;
                DataOffset += wByte;
                appendData (resourceIndex, CompData, wByte);
                if (flags[7])
                {
                  int RunLen = 0;
                  do
                  {
                    RunLen++;
                  } while (PixData[RunLen + pCord] != -1);
                  RunLen++;
                  appendData (resourceIndex, PixData, pCord, RunLen);
                  pCord += RunLen;
                  DataOffset += RunLen;
                } // end if
              } // end if
            } // end for() : i
            PixData = packedData[resourceIndex];
            settings[2] = 1;
          } // end if
        } // end if
      } // end else if
      else
      {
        PixData = packedData[resourceIndex];
      } // end else
    } // end else
    GameRuntime.closeStreamIfDone ();
    if (flags[2]) { return; }
    framePixels = new int[FrameCount][];
    // The untinted palette. lastPaletteSlot is only set when a different cache slot was used, so
    // the stored hint is left alone otherwise.
    int[] Palette = getPalette (false);
    if (lastPaletteSlot >= 0)
    {
      settings[6] = (short)lastPaletteSlot;
    } // end if
    for (int i = 0; i < FrameCount; i++)
    {
      int Width = frameWidth (i);
      int Height = frameHeight (i);
      int PixCount = Width * Height;
      int wPos = baseOffset + frameDataOffsets[resourceIndex][i];
      int RunPos = wPos;
      if (PixCount > 0)
      {
        framePixels[i] = new int[PixCount];
        RunPos = decompress (PixData, PixCount, null, wPos, 0, null, framePixels[i], Use4bit, settings[2]);
      } // end if
      int PixPos = 0;
      if (flags[8])
      {
        for (int k = 0; k < Height; k++)
        {
          for (int y = 0; y < Width; y++)
          {
            framePixels[i][PixPos] = GameRuntime.toUnsigned (pixelTables[resourceIndex][framePixels[i][PixPos]]);
            PixPos++;
          } // end for() : y
        } // end for() : k
      } // end if : using pixel table
      PixPos = 0;
      boolean eStat = true;
      int eOff = 0;
      // Transparency runs are counts taken in turns. eStat flips before each count is read, so the
      // first count covers unmarked pixels and the next one marked pixels. A zero count switches
      // the state without covering any pixel.
      for (int k = 0; k < Height; k++)
      {
        for (int y = 0; y < Width; y++)
        {
          int col = framePixels[i][PixPos];
          framePixels[i][PixPos] = Palette[col];

          if (flags[7] && eOff != 255)
          {
            while (eOff < 1)
            {
              eStat = !eStat;
              eOff = GameRuntime.toUnsigned (PixData[RunPos]);
              RunPos++;
            } // end while

            eOff--;
            if (eStat)
            {
              // Clears bit 24, the lowest alpha bit, which applyTintToAll tests as the tint
              // marker.
              framePixels[i][PixPos] &= 0xfeffffff;
            } // end if
          } // end if : second palette

          PixPos++;
        } // end for() : y
      } // end for() : k
    } // end for() : i
  } // end decodeFrame

  /**
   * Lazy sprites decode each frame when it is drawn. Others decode once here.
   */
  static AnimSprite createSprite (int index, int data)
  {
    return createSprite (index, data, -1, -1);
  } // end createSprite

  static AnimSprite createSprite (int index, int data, int size, int memLevel)
  {
    return createSpriteFull (index, data, size, memLevel, null);
  } // end createSprite

  private static AnimSprite createSpriteFull (int index, int data, int size, int memLevel, byte[] animName)
  {
    GameRuntime.collectGarbage();
    AnimSprite sprite = new AnimSprite();
    sprite.settings[3] = (short)size;
    sprite.settings[1] = (short)data;
    // Bit 0x20 of data, or a size below 80, makes the sprite decode at draw time.
    if ((data & 0x20) > 0)
    {
      sprite.flags[2] = true;
    } // end if
    // Resources of type -2 are not decoded here.
    boolean absent = GameRuntime.getResourceType (index) == -2;
    sprite.resourceIndex = index;

    boolean makeImages = true;
    boolean fullCache = false;
    boolean quarterCache = false;
    // Size bands: 48 to 79 get memLevel cache rows, and 24 to 47 get a quarter of that, at least
    // 1. A negative size takes neither.
    if (size >= 0)
    {
      if (size >= 112)
      {
        makeImages = true;
      } // end if
      if (size < 80)
      {
        sprite.flags[2] = true;
        if (size >= 48)
        {
          fullCache = true;
        } // end if
        else
        {
          if (size >= 24)
          {
            quarterCache = true;
          } // end if
        } // end else
      } // end if
    } // end if
    if (makeImages)
    {
      sprite.flags[4] = true;
    } // end if

    if (!absent)
    {
      sprite.decodeFrame();
      // Applies the transform bits of data to every frame, or queues them as an effect when the
      // sprite is lazy.
      sprite.transformAllFrames (data);

      if (memLevel == -1)
      {
        // The default is one cache row for each four frames.
        memLevel = sprite.getFrameCount() >> 2;
      } // end if
      if (fullCache)
      {
        sprite.allocateCached (memLevel);
      } // end if
      if (quarterCache)
      {
        int a = memLevel >> 2;
        if (a < 1) a = 1;
        sprite.allocateCached (a);
      } // end if
      GameRuntime.collectGarbage();

      // Only lazy sprites read the pixel table again when drawing. Others drop it when they
      // created it.
      if (!sprite.flags[2] && ownsPixelTable[sprite.resourceIndex])
      {
        pixelTables[sprite.resourceIndex] = null;
      } // end if
    } // end if
    return sprite;
  } // end createSpriteFull

  void allocate (int memNeeded, boolean forceImage)
  {
    if (forceImage)
    {
      allocateImageCache (memNeeded);
    } // end if
    else
    {
      allocateCacheFor (memNeeded);
    } // end else
  } // end allocate

  void allocateCached (int memNeeded)
  {
    if (flags[2])
      allocate (memNeeded, false);
  } // end allocateCached

  private void allocateCacheFor (int memNeeded)
  {
    int maxPix = 0;
    int FrameCount = getFrameCount();
    int i;
    for (i = 0; i < FrameCount; i++)
    {
      int Width = frameWidth (i);
      int Height = frameHeight (i);

      if (maxPix < Width * Height) maxPix = Width * Height;
    } // end for() : i
    setCacheSize (memNeeded, maxPix);
  } // end allocateCacheFor

  /**
   * A memNeeded of 0 drops both caches. settings[4] is positive for pixel rows and negative for
   * image slots, and its magnitude is the slot count.
   */
  void setCacheSize (int memNeeded, int maxPix)
  {
    if (memNeeded == 0)
    {
      cacheRows = null;
      settings[4] = 0;
      frameImages = null;
      GameRuntime.collectGarbage();
    } // end if
    else
    {
      settings[4] = (short)memNeeded;
      initCacheRows (memNeeded, maxPix);
    } // end else
  } // end setCacheSize

  private void initCacheRows (int memNeeded, int maxPix)
  {
    // Each row holds the pixels, a usage stamp and a 10 entry key
    cacheRows = new int[memNeeded][];
    for (int i = 0; i < memNeeded; i++)
    {
      cacheRows[i] = new int[maxPix + 10 + 1];
      cacheRows[i][maxPix + 1] = -1;
    } // end for() : i
  } // end initCacheRows

  /**
   * The rows are shared, not copied, so both sprites fill and evict the same slots.
   */
  void copyCacheFrom (AnimSprite src)
  {
    settings[4] = src.settings[4];
    cacheRows = src.cacheRows;
    frameImages = src.frameImages;
  } // end copyCacheFrom

  private void allocateImageCache (int memNeeded)
  {
    settings[4] = (short)(0 - memNeeded);
    frameImages = new Image[memNeeded];
    // Image slots keep only the stamp and the key, so each row has 11 entries.
    initCacheRows (memNeeded, 0);
    flags[1] = true;
  } // end allocateImageCache

  /**
   * Lazy sprites only set flags[5]. Others build their flipped frame sets, or turn every frame
   * into an Image and free framePixels.
   */
  void createImages()
  {
    flags[5] = true;

    if (flags[2]) { return; }

    int FrameCount;
    if (flags[4])
    {
      if (effects != null)
      {
        for (int i = 0; i < effects.length; i++)
        {
          if (effects[i] != null && effects[i][0] == 5)
          {
            effects[i] = null;
          } // end if
        } // end for() : i
      } // end if
    } // end if
    else if (!flags[2])
    {
      FrameCount = settings[0];
      int i;
      for (i = 0; i < FrameCount; i++)
      {
        for (int u = 0; u < framePixels[i].length; u++)
        {
          if (framePixels[i][u] != 0)
          {
            // Mark every non-transparent pixel so tinting can find it
            framePixels[i][u] |= 0x1000000;
          } // end if
        } // end for() : u
      } // end for() : i
      int data = settings[1];
      if (!flags[4])
      {
        int NewFrames = FrameCount;
        // Each flipped set takes FrameCount slots after the original frames, and settings[8] to
        // settings[10] hold where it starts. paintFrame picks the set with settings[(TMode & 3) +
        // 7].
        if ((data & 0x2000) > 0 || settings[8] == -1)
        {
          settings[8] = (short)NewFrames;
          NewFrames += FrameCount;
        } // end if
        if ((data & 0x4000) > 0 || settings[9] == -1)
        {
          settings[9] = (short)NewFrames;
          NewFrames += FrameCount;
        } // end if
        // True when either bit is set.
        if ((data & 0x6000) > 0 || settings[10] == -1)
        {
          settings[10] = (short)NewFrames;
          NewFrames += FrameCount;
        } // end if
        int[][] temp = new int[NewFrames][];
        for (i = 0; i < FrameCount; i++)
        {
          temp[i] = framePixels[i];
        } // end for() : i
        framePixels = temp;

        for (i = 0; i < FrameCount; i++)
        {
          applyEffect (i, data);
        } // end for() : i

        // Effects of type 5 carry a frame and flip bits, and are applied once here and then
        // removed.
        if (effects != null)
        {
          for (i = 0; i < effects.length; i++)
          {
            if (effects[i] != null && effects[i][0] == 5)
            {
              applyEffect (effects[i][1], effects[i][2]);
              effects[i] = null;
            } // end if
          } // end for() : i
        } // end if
      } // end if
    } // end else if

    // After this only frameImages is drawn, because framePixels is released.
    if (flags[4])
    {
      FrameCount = getFrameCount();

      frameImages = new Image[FrameCount];
      for (int i = 0; i < FrameCount; i++)
      {
        Image wImg = null;
        int Height = frameHeight (i);
        int Width = frameWidth (i);
        if (Width > 0 && Height > 0)
        {
          wImg = Image.createRGBImage (framePixels[i], Width, Height, true);
          framePixels[i] = null;
          GameRuntime.collectGarbage();
        } // end if
        frameImages[i] = wImg;
      } // end for() : i
      framePixels = null;
      GameRuntime.collectGarbage();
    } // end if
  } // end createImages

  /**
   * Writes flipped copies of a frame into the slots reserved by createImages, which must run
   * first.
   */
  void applyEffect (int frame, int data)
  {
    int Width = frameWidth (frame);
    int Height = frameHeight (frame);

    if ((data & 0x2000) > 0)
    {
      framePixels[settings[8] + frame] = flipHorizontal (framePixels[frame], Width, Height);
    } // end if
    if ((data & 0x4000) > 0)
    {
      framePixels[settings[9] + frame] = flipVertical (framePixels[frame], Width, Height);
    } // end if
    if ((data & 0x6000) > 0)
    {
      int[] wColor = flipHorizontal (framePixels[frame], Width, Height);
      framePixels[settings[10] + frame] = flipVertical (wColor, Width, Height);
    } // end if
  } // end applyEffect

  int[] flipHorizontal (int[] In, int Width, int Height)
  {
    int[] TVal = new int[Width * Height];
    int Pos = 0;
    for (int i = 0; i < Height; i++)
    {
      int x = Pos;
      int y = Pos + Width - 1;
      for (int k = 0; k < Width; k++)
      {
        TVal[y--] = In[x++];
      } // end for() : k
      Pos += Width;
    } // end for() : i
    return TVal;
  } // end flipHorizontal

  int[] flipVertical (int[] In, int Width, int Height)
  {
    int[] TVal = new int[Width * Height];
    int Pos = 0;
    int yPos = Width * Height - Width;
    for (int i = 0; i < Height; i++)
    {
      int x = Pos;
      int y = yPos;
      for (int k = 0; k < Width; k++)
      {
        TVal[y++] = In[x++];
      } // end for() : k
      yPos -= Width;
      Pos += Width;
    } // end for() : i
    return TVal;
  } // end flipVertical

  /**
   * Lazy sprites keep the tint and apply it through the palette at draw time. Others change the
   * marked pixels now.
   */
  void applyTint (int RED, int GREEN, int BLUE, int ALPHA, int Mode)
  {
    boolean mixChannels = false;
    if ((Mode & 0x10) > 0)
    {
      mixChannels = true;
    } // end if
    if ((settings[1] & 0x10) > 0)
    {
      mixChannels = true;
    } // end if
    if (flags[2])
    {
      if (mixChannels)
      {
        settings[1] |= 0x10;
      } // end if
      tint = new int[4];
      tint[0] = RED;
      tint[1] = GREEN;
      tint[2] = BLUE;
      tint[3] = ALPHA;
      return;
    } // end if
    applyTintToAll (RED, GREEN, BLUE, ALPHA);
  } // end applyTint

  void applyTintToAll (int RED, int GREEN, int BLUE, int ALPHA)
  {
    int FrameCount = getFrameCount();
    for (int i = 0; i < FrameCount; i++)
    {
      if (framePixels[i] != null)
      {
        int length = framePixels[i].length;
        for (int k = 0; k < length; k++)
        {
          if ((framePixels[i][k] & 0x1000000) != 0)
          {
            framePixels[i][k] = blendColor (framePixels[i][k], settings[1], RED, GREEN, BLUE, ALPHA);
          } // end if
        } // end for() : k
      } // end if
    } // end for() : i
  } // end applyTintToAll

  /**
   * Values are 8.8 factors where 256 keeps a channel unchanged. For example, red 200 with RED 128
   * gives 100, and products are capped so the result is at most 255. Flag 0x80 replaces the color
   * instead of scaling it.
   */
  private static int blendColor (int src, int flags, int RED, int GREEN, int BLUE, int ALPHA)
  {
    int r, g, b, a;

    if ((flags & 0x80) != 0)
    {
      r = RED;
      g = GREEN;
      b = BLUE;
      a = ALPHA;

      if (r > 255) r = 255;
      if (g > 255) g = 255;
      if (b > 255) b = 255;
      if (a > 255) a = 255;
      // Scaled like the products below, so the shift after them gives the alpha back.
      a <<= 8;
    } // end if
    else
    {
      int srcB = src & 0xff;
      src >>= 8;
      int srcG = src & 0xff;
      src >>= 8;
      int srcR = src & 0xff;
      int srcA = src >> 8 & 0xff;
      if ((flags & 0x10) == 0)
      {
        int R = srcR * RED;
        if (R > 0xff00) R = 0xff00;

        int G = srcG * GREEN;
        if (G > 0xff00) G = 0xff00;

        int B = srcB * BLUE;
        if (B > 0xff00) B = 0xff00;

        r = R >> 8;
        g = G >> 8;
        b = B >> 8;
      } // end if
      else
      {
        // Each parameter carries a channel mix matrix row and an inversion bit
        int rBase = srcR + (RED >> 21 & 0xf0);
        int gBase = srcG + (GREEN >> 21 & 0xf0);
        int bBase = srcB + (BLUE >> 21 & 0xf0);
        int R = (rBase * (RED >> 16 & 0xff)) +
          (gBase * (GREEN >> 16 & 0xff)) +
          (bBase * (BLUE >> 16 & 0xff));
        if (R > 8160) R = 8160;
        r = R >> 5;
        if ((RED & 0x1000000) > 0) r = 255 - r;

        int G = (rBase * (RED >> 8 & 0xff)) +
          (gBase * (GREEN >> 8 & 0xff)) +
          (bBase * (BLUE >> 8 & 0xff));
        if (G > 8160) G = 8160;
        g = G >> 5;
        if ((GREEN & 0x1000000) > 0) g = 255 - g;

        int B = (rBase * (RED & 0xff)) +
          (gBase * (GREEN & 0xff)) +
          (bBase * (BLUE & 0xff));
        if (B > 8160) B = 8160;
        b = B >> 5;
        if ((BLUE & 0x1000000) > 0) b = 255 - b;
      } // end else

      a = srcA * ALPHA;
    } // end else

    if (a > 0xff00) a = 0xff00;
    a >>= 8;
    // Keeps bit 24, the tint marker, set on every pixel that is not fully transparent.
    if (a > 0) a |= 1;

    return (a << 24) + (r << 16) + (g << 8) + b;
  } // end blendColor

  void transformAllFrames (int mode)
  {
    applyTransformRange (mode, 16384);
  } // end transformAllFrames

  void applyTransformRange (int mode, int frame)
  {
    if (flags[2])
    {
      short[] eff = new short[3];
      eff[0] = 1;
      eff[1] = (short)frame;
      eff[2] = (short)mode;
      addEffect (eff);
      return;
    } // end if
    int first = frame, last = frame;
    // 16384 stands for all frames.
    if (frame == 16384) // all frames
    {
      first = 0;
      last = getFrameCount() - 1;
    } // end if
    for (int i = first; i <= last; i++)
    {
      transformFrame (mode, i, framePixels[i]);
    } // end for() : i
  } // end applyTransformRange

  void transformFrame (int Mode, int Frame, int[] Pixels)
  {
    int Height = frameHeight (Frame);
    int Width = frameWidth (Frame);
    boolean MirrorX = false;
    boolean MirrorY = false, rotate = false;
    // Bit 1 mirrors each row left to right, and bit 2 mirrors rows top to bottom, in place. The
    // middle column or row of an odd size stays where it is.
    if ((Mode & 1) > 0) MirrorX = !MirrorX;
    if ((Mode & 2) > 0) MirrorY = !MirrorY;
    if ((Mode & 0x100) > 0)
    {
      // Clear every second pixel in a checkerboard pattern
      int Pos = 0;
      for (int k = 0; k < Height; k++)
      {
        for (int y = 0; y < Width; y++)
        {
          if (((y + k) & 1) == 1) Pixels[Pos] = 0;
          Pos++;
        } // end for() : y
      } // end for() : k
    } // end if
    if (MirrorX)
    {
      int wRow = 0, wCol = Width >> 1;
      for (int k = 0; k < Height; k++)
      {
        int x = wRow;
        int y = wRow + Width - 1;
        for (int a = 0; a < wCol; a++)
        {
          int Move = Pixels[x];
          Pixels[x] = Pixels[y];
          Pixels[y] = Move;
          x++;
          y--;
        } // end for() : a
        wRow += Width;
      } // end for() : k
    } // end if
    if (MirrorY)
    {
      int Pos = Width * (Height - 1);
      for (int i = 0; i < Width; i++)
      {
        int wRow = 0;
        for (int k = 0; k < Height >> 1; k++)
        {
          int Move = Pixels[wRow + i];
          Pixels[wRow + i] = Pixels[i + Pos - wRow];
          Pixels[i + Pos - wRow] = Move;
          wRow += Width;
        } // end for() : k
      } // end for() : i
    } // end if
  } // end transformFrame

  /**
   * True when dimensions holds more entries than the frame pairs plus the canvas pair.
   */
  private boolean hasExtraDimensions()
  {
    int TVal = 2;
    if (!flags[0])
    {
      TVal = settings[0] << 1;
    } // end if
    if (flags[12])
    {
      TVal += 2;
    } // end if
    return dimensions.length > TVal;
  } // end hasExtraDimensions

  private void mirrorDimensions (int frame)
  {
    int wPos = 0;
    if (!flags[0])
    {
      wPos = frame << 1;
    } // end if
    // Copies the pair at the mirrored position from the end into this frame's width and height.
    dimensions[wPos] = dimensions[dimensions.length - 1 - wPos];
    dimensions[wPos + 1] = dimensions[dimensions.length - 2 - wPos];
  } // end mirrorDimensions

  private int[] resizeFrame (int W, int H, int w0, int h0, int i, int[] wPal, boolean flag)
  {
    int Height = frameHeight (i);
    int Width = frameWidth (i);
    if (W == -1)
    {
      W = (w0 * Width) >> 8;
    } // end if
    if (H == -1)
    {
      H = (h0 * Height) >> 8;
    } // end if
    if (W == Width && H == Height)
    {
      return wPal;
    } // end if
    int[] TVal = new int[W * H];
    return wPal;
  } // end resizeFrame

  void paint (Graphics Gfx, int X, int Y, int TMode)
  {
    paintFrame (Gfx, X, Y, 0, TMode);
  } // end paint

  void profile (int ID) {}


  /**
   * TMode is the draw mode. Bits 0-3 transform the frame, 0x200 to 0x1000 set
   * the anchor, 0x8000 skips the clip test, and 0x40000000 skips offsets, and prebuilt images
   * while framePixels is kept.
   */
  void paintFrame (Graphics Gfx, int X, int Y, int Frame, int TMode)
  {
    if (frameWidth (Frame) * frameHeight (Frame) == 0)
    {
      return;
    } // end if

    profile (0);
    int[] wColor = null;
    Image Src = null;
    boolean useImage = false;
    int flipBase = 0;
    profile (10);
    int fullWidth = getFrameWidth (Frame), fullHeight = getFrameHeight (Frame);
    if ((TMode & 0x1e00) > 0)
    {
      if ((TMode & 0x400) > 0)
      {
        X -= fullWidth >> 1;
      } // end if
      else
      {
        if ((TMode & 0x800) > 0)
        {
          X -= fullWidth;
        } // end if
      } // end else
      if ((TMode & 0x200) > 0)
      {
        Y -= fullHeight >> 1;
      } // end if
      else
      {
        if ((TMode & 0x1000) > 0)
        {
          Y -= fullHeight;
        } // end if
      } // end else
    } // end if : anchor bits

    int offsetIndex = -1;
    if (flags[11])
    {
      offsetIndex = 0;
    } // end if
    if (flags[10])
    {
      offsetIndex = Frame;
    } // end if

    if (((TMode & 0x40000000) == 0) && offsetIndex >= 0)
    {
      int x, y;
      if (flags[6])
      {
        // 12 bit signed offsets packed into three bytes
        int Net = offsetIndex * 3;
        int lowX = GameRuntime.toUnsigned (frameOffsets[resourceIndex][Net++]);
        int lowY = GameRuntime.toUnsigned (frameOffsets[resourceIndex][Net++]);
        int high = GameRuntime.toUnsigned (frameOffsets[resourceIndex][Net]);
        x = lowX + ((high & 0xf) << 8);
        y = lowY + ((high & 0xf0) << 4);
        if (x > 2047) x -= 4096;
        if (y > 2047) y -= 4096;
      } // end if
      else
      {
        int Net = offsetIndex << 1;
        x = frameOffsets[resourceIndex][Net++];
        y = frameOffsets[resourceIndex][Net];
      } // end else
      boolean MX = false, MY = false, swap = false;
      if ((TMode & 4) > 0) swap = true;
      if ((TMode & 1) > 0) MX = true;
      if ((TMode & 2) > 0) MY = true;
      if ((TMode & 8) > 0)
      {
        MX = !MX;
        MY = !MY;
      } // end if

      // The low four bits of the sprite's own data apply on top of the draw mode, each toggling
      // the same way.
      int sBit = settings[1];
      if ((sBit & 4) > 0)
      {
        swap = !swap;
      } // end if
      if ((sBit & 1) > 0)
      {
        MX = !MX;
      } // end if
      if ((sBit & 2) > 0)
      {
        MY = !MY;
      } // end if
      if ((sBit & 8) > 0)
      {
        MX = !MX;
        MY = !MY;
      } // end if

      // A quarter turn swaps the axes, so the vertical mirror is toggled before the swap.
      if (swap)
      {
        MY = !MY;
      } // end if
      if (flags[12]) // packed frames
      {
        // uses constant image dimension
        if (MX) x = fullWidth - frameWidth (Frame) - x;
        if (MY) y = fullHeight - frameHeight (Frame) - y;
      } // end if
      else
      {
        // use frame dimension
        if (MX) x = 0 - frameWidth (Frame) - x;
        if (MY) y = 0 - frameHeight (Frame) - y;
      } // end else

      if (swap)
      {
        int Temp = y;
        y = x;
        x = Temp;
      } // end if
      X += x;
      Y += y;
    } // end if
    // Rejects a frame that lies fully outside the clip rectangle, using the full canvas size after
    // offsets.
    if ((TMode & 0x8000) == 0)
    {
      if (X + fullWidth <= clipLeft)
      {
        return;
      } // end if
      if (Y + fullHeight <= clipTop)
      {
        return;
      } // end if
      if (X >= clipRight)
      {
        return;
      } // end if
      if (Y >= clipBottom)
      {
        return;
      } // end if
    } // end if

    profile (20);
    if (flags[2])
    {
      int PixCount = -1;
      profile (30);
      int imTrans = TMode;
      if (flags[1])
      {
        // Image slots leave the transform to drawRegion, so its bits are kept out of the cache
        // key.
        imTrans &= ~0xf;
      } // end if
      int slot = findCacheSlot (imTrans, Frame);
      profile (40);
      if (slot == -1)
      {
        profile (50);
        if (hasExtraDimensions())
        {
          mirrorDimensions (Frame);
        } // end if
        needsRedraw = true;
        PixCount = frameWidth (Frame) * frameHeight (Frame);
        // The shared scratch buffer holds the frame only until the next decode by any sprite.
        wColor = ensureScratch (PixCount);
      } // end if
      else
      {
        if (flags[1])
        {
          profile (60);
          useImage = true;
        } // end if
        else
        {
          profile (70);
          wColor = cacheRows[slot];
        } // end else
      } // end else

      profile (80);
      if (needsRedraw)
      {
        profile (90);
        if (hasExtraDimensions())
        {
          mirrorDimensions (Frame);
        } // end if
        if (useImage)
        {
          wColor = ensureScratch (frameWidth (Frame) * frameHeight (Frame));
        } // end if

        int useTable = 0;
        profile (100);
        if (flags[8])
        {
          profile (110);
          if (pixelTables[resourceIndex] == null)
          {
            return;
          } // end if
          useTable = 1;
          profile (120);
        } // end if
        if (PixCount == -1)
        {
          PixCount = frameWidth (Frame) * frameHeight (Frame);
        } // end if

        byte[] res;
        int Pos;
        if ((!GameRuntime.useRamData && !flags[13]) || flags[9])
        {
          profile (150);
          if (packedData[resourceIndex] == null)
          {
            return;
          } // end if
          profile (160);
          res = packedData[resourceIndex];
          Pos = frameDataOffsets[resourceIndex][Frame];
        } // end if
        else
        { // reading straight from the resource data
          res = GameRuntime.ramData;
          int objectPos = GameRuntime.resourceOffsets[resourceIndex];
          profile (130);
          Pos = frameDataOffsets[resourceIndex][Frame] + headerSizes[resourceIndex] + objectPos;
        } // end else

        int RunPos = decompress (res, PixCount, null, Pos, 0, null, wColor, useTable, settings[2]);

        profile (170);
        // Marked runs take colors from the untinted palette, so tints skip them.
        int[] Palette = getPalette (true);
        if (lastPaletteSlot >= 0) settings[6] = (short)lastPaletteSlot;
        int[] MaskPalette = null;
        if (flags[7])
        {
          MaskPalette = getPalette (false);
          if (lastPaletteSlot >= 0) settings[11] = (short)lastPaletteSlot;
        } // end if
        profile (180);
        int Width = frameWidth (Frame), Height = frameHeight (Frame);

        profile (190);
        int wPos = 0;
        boolean eStat = true;
        int eOff = 0;
        if (flags[8])
        {
          for (int k = 0; k < Height; k++)
          {
            for (int y = 0; y < Width; y++)
            {
              profile (200);
              int col = wColor[wPos];
              profile (201);
              wColor[wPos] = GameRuntime.toUnsigned (pixelTables[resourceIndex][col]);
              profile (202);
              profile (203);
              wPos++;
              profile (204);
            } // end for() : y
          } // end for() : k
        } // end if : using pixel table

        int PixPos = 0;
        for (int k = 0; k < Height; k++)
        {
          for (int y = 0; y < Width; y++)
          {
            profile (210);
            int col = wColor[PixPos];
            wColor[PixPos] = Palette[col];

            if (flags[7] && eOff != 255)
            {
              while (eOff < 1)
              {
                eStat = !eStat;
                eOff = GameRuntime.toUnsigned (res[RunPos]);
                RunPos++;
              } // end while
              --eOff;
              if (eStat)
              {
                wColor[PixPos] = MaskPalette[col];
              } // end if
            } // end if : second palette

            PixPos++;
          } // end for() : y
        } // end for() : k

        profile (220);
        if (effects != null)
        {
          for (int k = 0; k < effects.length; k++)
          {
            profile (230);
            short[] eff = effects[k];
            if (eff == null) continue;
            if (eff[0] == 1)
            {
              profile (240);
              short target = eff[1];
              if (target == 16384 || target == Frame)
              {
                profile (250);
                transformFrame (eff[2], Frame, wColor);
              } // end if
            } // end if
            else if (eff[0] == 3)
            {
              profile (280);
              short target = eff[1];
              if (target == 16384 || target == Frame)
              {
                profile (290);
                short w = eff[2];
                short h = eff[3];

                mirrorDimensions (Frame);
                wColor = resizeFrame (-1, -1, w, h, Frame, wColor, true);
              } // end if
            } // end else if
          } // end for() : k
        } // end if

        // Also replays the transform and checkerboard bits of TMode on the decoded pixels.
        transformFrame (imTrans, Frame, wColor);

        if (useImage)
        {
          profile (300);
          frameImages[slot] = Image.createRGBImage (wColor, frameWidth (Frame), frameHeight (Frame), true);
        } // end if
      } // end if

      if (useImage)
      {
        Src = frameImages[slot];
      } // end if
      profile (310);
    } // end if
    else if (flags[4] && ((TMode & 0x40000000) == 0 || framePixels == null))
    {
      profile (320);
      useImage = true;
      Src = frameImages[Frame];
    } // end else if
    else
    {
      profile (330);
      flipBase = 0;
      if ((TMode & 3) != 0)
      {
        flipBase = settings[(TMode & 3) + 7];
      } // end if
      if (flipBase + Frame < framePixels.length)
      {
        if (framePixels[flipBase + Frame] != null)
        { // pre-transformed frame
          wColor = framePixels[flipBase + Frame];
        } // end if
        else
        { // fall back to the original frame
          wColor = framePixels[Frame];
        } // end else
      } // end if
    } // end else
    if (useImage)
    {
      profile (350);
      if (Src != null)
      {
        // Bit 0 mirrors horizontally, bit 1 vertically, bit 2 turns a quarter and bit 3 a half, so
        // modes 3 and 8 both give a half turn.
        int wTM = transformTable[TMode & 0xf];
        profile (371);
        if (Src == null)
        {
          profile (372);
        } // end if
        Gfx.drawRegion (Src, 0, 0, frameWidth (Frame), frameHeight (Frame), wTM, X, Y, Graphics.TOP | Graphics.LEFT);
      } // end if
    } // end if
    else if (wColor != null)
    {
      profile (380);
      int Width = frameWidth (Frame);
      Gfx.drawRGB (wColor, 0, Width,
        X, Y, Width, frameHeight (Frame), true);
    } // end else if
  } // end paintFrame

  /**
   * Returns the cache slot for key (Mode, frame i), or -1 when caching is off. On a miss it takes the
   * first unused row, or else the one with the oldest stamp, and needsRedraw tells the caller to
   * decode into it.
   */
  private int findCacheSlot (int Mode, int i)
  {
    int len = 0;
    if (cacheRows != null)
    {
      len = cacheRows[0].length - 1 - 10;
    } // end if
    needsRedraw = true;
    int slot = -1;
    if (settings[4] != 0)
    {
      short[] Key = buildCacheKey (Mode, i);
      int SlotCount = settings[4];
      if (SlotCount < 0)
      {
        SlotCount = 0 - SlotCount;
      } // end if
      // settings[7] counts lookups and serves as the usage stamp.
      settings[7]++;
      for (int s = 0; s < SlotCount && slot == -1; s++)
      {
        if (matchesCache (Key, cacheRows[s], len))
        {
          slot = s;
        } // end if
      } // end for() : s
      boolean wrapped = false;
      if (slot > -1)
      {
        needsRedraw = false;
      } // end if
      else
      {
        needsRedraw = true;
        int oldest = 0;
        int maxAge = 0;
        for (int s = 0; s < SlotCount && slot == -1; s++)
        {
          if (slot < 0)
          {
            if (cacheRows[s][len + 1] == -1)
            {
              slot = s; // unused row
            } // end if
            else
            {
              int age = settings[7] - (cacheRows[s][len] & 0x7fff);
              if (age < 0)
              {
                wrapped = true;
                age += 65536;
              } // end if
              if (age > maxAge)
              {
                maxAge = age;
                oldest = s;
              } // end if
            } // end else
          } // end if
        } // end for() : s
        if (slot < 0)
        {
          slot = oldest;
        } // end if
      } // end else
      cacheRows[slot][len] = settings[7];
      for (int k = 0; k < 10; k++)
      {
        cacheRows[slot][len + 1 + k] = Key[k];
      } // end for() : k
      if (wrapped)
      {
        for (int k = 0; k < cacheRows.length; k++)
        {
          cacheRows[k][len] = (short)(cacheRows[k][len] >> 2 & 0x3fff);
        } // end for() : k
      } // end if
    } // end if
    return slot;
  } // end findCacheSlot

  private boolean matchesCache (short[] Key, int[] Row, int len)
  {
    if (Key != null && Row != null)
    {
      for (int k = 0; k < 10; k++)
      {
        // Rows hold ints, so entries are compared as shorts, as they were stored.
        if (((short)Row[len + 1 + k]) != Key[k])
        {
          return false;
        } // end if
      } // end for() : k
      return true;
    } // end if
    return false;
  } // end matchesCache

  /**
   * The frame is identified by the low 16 bits of its data offset. The returned array is shared by
   * all sprites and is rewritten on the next call.
   */
  private short[] buildCacheKey (int Mode, int i)
  {
    int frameOffset = frameDataOffsets[resourceIndex][i];

    cacheKey[0] = 0;
    cacheKey[1] = (short)(frameOffset & 0xffff);
    cacheKey[2] = (short)Mode;
    cacheKey[3] = settings[5];

    if (tint != null)
    {
      cacheKey[0] = (short)(tint[3] >> 2 & 0x7fff);
      if ((settings[1] & 0x10) > 0)
      {
        // Full int tint values
        cacheKey[4] = (short)tint[0];
        cacheKey[5] = (short)(tint[0] >> 16);
        cacheKey[6] = (short)tint[1];
        cacheKey[7] = (short)(tint[1] >> 16);
        cacheKey[8] = (short)tint[2];
        cacheKey[9] = (short)(tint[2] >> 16);
      } // end if
      else
      {
        cacheKey[4] = (short)(tint[0] >> 2);
        cacheKey[5] = (short)(tint[1] >> 2);
        cacheKey[6] = (short)(tint[2] >> 2);
      } // end else
    } // end if
    return cacheKey;
  } // end buildCacheKey

  /**
   * Grows only. All sprites share the array.
   */
  private static int []ensureScratch (int Size)
  {
    boolean grow = false;
    if (scratchPixels == null)
    {
      grow = true;
    } // end if
    else if (scratchSize < Size)
    {
      grow = true;
    } // end else if
    if (grow)
    {
      scratchPixels = new int[Size];
      scratchSize = Size;
    } // end if
    return scratchPixels;
  } // end ensureScratch

  void clearEffects()
  {
    effects = (short[][]) null;
  } // end clearEffects

  private void addEffect (short[] aValue)
  {
    int count = 0;
    if (effects == null)
    {
      effects = new short[1][];
    } // end if
    else
    {
      count = effects.length;
      short[][] Temp = new short[count + 1][];
      System.arraycopy (effects, 0, Temp, 0, count);
      effects = Temp;
      GameRuntime.collectGarbage();
    } // end else
    effects[count] = aValue;
  } // end addEffect

  /**
   * A value of 256 in each tint slot means no change. settings[6] and settings[11] are only slot
   * hints, since findPalette scans every slot on a miss.
   */
  int[] getPalette (boolean tinted)
  {
    lastPaletteSlot = -1;
    int RED = 256;
    int GREEN = 256;
    int BLUE = 256;
    int ALPHA = 256;

    int SlotHint = settings[11];
    int TFlag = 0;

    if (tinted)
    {
      SlotHint = settings[6];
      if (tint != null)
      {
        RED = tint[0];
        GREEN = tint[1];
        BLUE = tint[2];
        ALPHA = tint[3];
        SlotHint = settings[6];
        TFlag = (settings[1] & 0x10);
      } // end if
    } // end if

    return buildPalette (
      GameRuntime.resourceFlags[resourceIndex],
      RED,
      GREEN,
      BLUE,
      ALPHA,
      SlotHint,
      TFlag);
  } // end getPalette

  static int[] findPalette (
    int Slot,
    int Pos,
    int RED,
    int GREEN,
    int BLUE,
    int ALPHA,
    int TFlag)
  {
    // Try the suggested slot first
    if (Slot >= 0 && paletteMatches (Slot, Pos, RED, GREEN, BLUE, ALPHA, TFlag))
    {
      // A hit on the hinted slot leaves lastPaletteSlot at -1, so callers keep their stored hint.
      paletteCacheInfo[Slot][0] = nextUsage();
      return paletteCache[Slot];
    } // end if

    for (int i = 0; i < 16; i++)
    {
      if (paletteMatches (i, Pos, RED, GREEN, BLUE, ALPHA, TFlag))
      {
        lastPaletteSlot = i;
        paletteCacheInfo[i][0] = nextUsage();
        return paletteCache[i];
      } // end if
    } // end for() : i
    return null;
  } // end findPalette

  static int[] buildPalette (
    int Pos,
    int RED,
    int GREEN,
    int BLUE,
    int ALPHA,
    int SlotHint,
    int TFlag)
  {
    // Caches up to 16 palettes, keyed by palette index and tint values.
    int[] TVal = findPalette (SlotHint, Pos, RED, GREEN, BLUE, ALPHA, TFlag);
    if (TVal != null)
    {
      return TVal;
    } // end if

    int pOff = 0;
    byte[] data = null;
    if (GameRuntime.useRamData)
    {
      pOff = paletteOffsets[Pos];
      data = GameRuntime.ramData;
    } // end if
    if (data == null)
    { // palette not in memory
      data = readPalette (Pos);
      pOff = 0;
    } // end if
    int count = GameRuntime.toUnsigned (paletteSizes[Pos]) + 1;
    TVal = new int[count];
    boolean doBlend = false;
    if (RED != 256 || GREEN != 256 || BLUE != 256
      || ALPHA != 256 || TFlag > 0)
    {
      doBlend = true;
    } // end if
    // Index 0 is always fully transparent.
    TVal[0] = 0;
    for (int i = 1; i < count; i++)
    {
      // 15 bit color to opaque ARGB
      int wSh = GameRuntime.toUnsigned (data[pOff++]) +
        (GameRuntime.toUnsigned (data[pOff++]) << 8);
      int wTemp = (((wSh >> 10) & 0x1f) << 3) + 3;
      wTemp += ((((wSh >> 5) & 0x1f) << 3) + 3) << 8;
      wTemp += (((wSh & 0x1f) << 3) + 3) << 16;
      // Subtracting 0x1000000 sets the alpha byte to 0xFF, so 0x7FFF gives 0xFFFBFBFB.
      wTemp -= 16777216;
      if (doBlend)
      {
        TVal[i] = blendColor (wTemp, TFlag, RED, GREEN, BLUE, ALPHA);
      } // end if
      else
      {
        TVal[i] = wTemp;
      } // end else
    } // end for() : i

    // Pick an empty or the least recently used slot
    int Slot = 0, oldest = Integer.MAX_VALUE;
    // The last empty slot wins, since the near minimum stamp rules out every filled slot.
    // Otherwise the first slot with the lowest stamp wins.
    for (int i = 0; i < 16; i++)
    {
      boolean take = false;
      if (paletteCacheInfo[i] == null)
      {
        take = true;
        oldest = -2147483647;
      } // end if
      else if (paletteCacheInfo[i][0] < oldest)
      {
        take = true;
        oldest = paletteCacheInfo[i][0];
      } // end else if
      if (take)
      {
        Slot = i;
      } // end if
    } // end for() : i

    if (paletteCacheInfo[Slot] == null)
    {
      paletteCacheInfo[Slot] = new int[6];
    } // end if
    paletteCacheInfo[Slot][0] = nextUsage();
    paletteCacheInfo[Slot][5] = GameRuntime.toByte (Pos);
    paletteCacheInfo[Slot][1] = RED;
    paletteCacheInfo[Slot][2] = GREEN;
    paletteCacheInfo[Slot][3] = BLUE;
    int sign = 0;
    if ((TFlag & 0x10) != 0)
    {
      sign = -128;
    } // end if
    // Only ALPHA >> 3 is kept along with the mix flag, so ALPHA values in the same group of 8 share a
    // palette. paletteMatches must encode it the same way.
    paletteCacheInfo[Slot][4] = (byte)(sign + (ALPHA >> 3 & 0x7f));

    paletteCache[Slot] = TVal;
    lastPaletteSlot = Slot;

    return TVal;
  } // end buildPalette

  static byte[] readPalette (int Pos)
  {
    GameRuntime.seekTo (paletteOffsets[Pos]);
    byte[] data = new byte[(GameRuntime.toUnsigned (paletteSizes[Pos]) + 1) * 3];
    GameRuntime.readBytesInto (data);
    GameRuntime.closeStreamIfDone ();
    return data;
  } // end readPalette

  static boolean paletteMatches (
    int Slot,
    int Pos,
    int RED,
    int GREEN,
    int BLUE,
    int ALPHA,
    int TFlag)
  {
    if (paletteCache == null)
    {
      return false;
    } // end if
    if (paletteCache.length <= Slot)
    {
      return false;
    } // end if
    int[] Sel = paletteCacheInfo[Slot];
    if (Sel == null)
    {
      return false;
    } // end if
    if (Sel[5] != Pos)
    {
      return false;
    } // end if
    if (Sel[1] != RED)
    {
      return false;
    } // end if
    if (Sel[2] != GREEN)
    {
      return false;
    } // end if
    if (Sel[3] != BLUE)
    {
      return false;
    } // end if
    int sign = 0;
    if ((TFlag & 0x10) != 0)
    {
      sign = -128;
    } // end if
    if (Sel[4] != (byte)(sign + (ALPHA >> 3 & 0x7f)))
    {
      return false;
    } // end if
    return true;
  } // end paletteMatches

  static byte nextUsage()
  {
    // Stamps run up to 127. Then every stamp is divided by 4, to at most 31, and counting restarts
    // above 32, so new stamps stay newer than old ones.
    if (usageCounter >= 127)
    {
      // Age all stamps to make room for new ones
      for (int i = 0; i < 16; i++)
      {
        if (paletteCacheInfo[i] != null)
        {
          paletteCacheInfo[i][0] >>= 2;
        } // end if
      } // end for() : i
      usageCounter = 32;
    } // end if
    else
    {
      usageCounter++;
    } // end else
    return usageCounter;
  } // end nextUsage

  int getHeight()
  {
    return getFrameHeight (0);
  } // end getHeight

  int getFrameWidth (int Frame)
  {
    if (flags[12])
    {
      return dimensions[settings[0] << 1];
    } // end if
    return frameWidth (Frame);
  } // end getFrameWidth

  int getFrameHeight (int Frame)
  {
    if (flags[12])
    {
      return dimensions[(settings[0] << 1) + 1];
    } // end if
    return frameHeight (Frame);
  } // end getFrameHeight

  /**
   * With flags[0] all frames share one size.
   */
  private int frameWidth (int i)
  {
    if (flags[0])
    {
      return dimensions[0];
    } // end if
    return dimensions[i << 1];
  } // end frameWidth

  private int frameHeight (int i)
  {
    if (flags[0])
    {
      return dimensions[1];
    } // end if
    return dimensions[(i << 1) + 1];
  } // end frameHeight

  int getFrameCount()
  {
    return settings[0];
  } // end getFrameCount

  int dataEnd()
  {
    // The last resource ends at the end of the data.
    if (resourceIndex >= GameRuntime.resourceCount - 1)
    {
      return GameRuntime.totalDataLength;
    } // end if
    return GameRuntime.resourceOffsets[resourceIndex + 1];
  } // end dataEnd

  /**
   * Run length decoder writing OutLen values to Dest, or to DestInts when Dest is null. A code
   * above MaxRun copies code - MaxRun literals. Any other code repeats the next value code + 2
   * times. Bytes: 0-127 repeat 2-129 times, and 128-255 copy 1-128 literals. Nibbles: 0-7 repeat
   * 2-9 times, and 8-15 copy 1-8 literals. Returns the source byte just past the data read.
   */
  public static int decompress (
    byte[] Src,
    int OutLen,
    byte[] Dest,
    int SrcOffset,
    int DestOffset,
    short[] Extra,
    int[] DestInts,
    int Mode,
    int Packing)
  {
    int Count = 0;
    int OutPos = DestOffset;
    int InPos = SrcOffset;
    int MaxRun = 127;
    boolean isNibbles = (Mode & 1) > 0;
    if (isNibbles)
    {
      // In nibble mode InPos counts half bytes from SrcOffset
      InPos = 0;
      MaxRun = 7;
    } // end if
    boolean toBytes = Dest != null;
    // With packing 1 a first code of 255, or 15 in nibble mode, marks the frame as stored raw.
    if (Packing == 1)
    {
      if (isNibbles)
      {
        Count = readNibble (Src, SrcOffset, InPos++);
        if (Count == 15)
        {
          Packing = 0;
        } // end if
      } // end if
      else
      {
        Count = GameRuntime.toUnsigned (Src[InPos++]);
        if (Count == 255)
        {
          Packing = 0;
        } // end if
      } // end else
    } // end if
    if (Packing == 0)
    {
      // Stored without run length coding
      int End = OutLen + OutPos;
      if (!toBytes)
      {
        if (isNibbles)
        {
          while (OutPos < End)
          {
            DestInts[OutPos++] = readNibble (Src, SrcOffset, InPos++);
          } // end while
        } // end if
        else
        {
          while (OutPos < End)
          {
            DestInts[OutPos++] = Src[InPos++] & 0xff;
          } // end while
        } // end else
      } // end if
      else if (isNibbles)
      {
        while (OutPos < End)
        {
          Dest[OutPos++] = readNibble (Src, SrcOffset, InPos++);
        } // end while
      } // end else if
      else
      {
        System.arraycopy (Src, InPos, Dest, DestOffset, OutLen);
        InPos += OutLen;
      } // end else
      if (isNibbles)
      {
        // Rounds a partly read byte up. For example, 5 nibbles from offset 10 return 13.
        return SrcOffset + ((InPos + 1) >> 1);
      } // end if
      return InPos;
    } // end if

    // Codes above MaxRun copy literals, others repeat the next value Count + 2 times
    if (!toBytes)
    {
      if (isNibbles)
      {
        while (true)
        {
          if (Count > MaxRun)
          {
            int Literals = Count - MaxRun;
            do
            {
              DestInts[OutPos++] = readNibble (Src, SrcOffset, InPos++);
            } while (--Literals > 0);
          } // end if
          else
          {
            Count += 2;
            byte Value = readNibble (Src, SrcOffset, InPos++);
            do
            {
              DestInts[OutPos++] = Value;
            } while (--Count > 0);
          } // end else
          // Ends only when exactly OutLen values have been written.
          if (OutPos == OutLen)
          {
            break;
          } // end if
          Count = readNibble (Src, SrcOffset, InPos++);
        } // end while
      } // end if
      else
      {
        while (true)
        {
          if (Count > MaxRun)
          {
            int Literals = Count - MaxRun;
            do
            {
              DestInts[OutPos++] = Src[InPos++] & 0xff;
            } while (--Literals > 0);
          } // end if
          else
          {
            Count += 2;
            int Value = Src[InPos++] & 0xff;
            for (; Count > 0; Count--)
            {
              DestInts[OutPos++] = Value;
            } // end for
          } // end else
          if (OutPos == OutLen)
          {
            break;
          } // end if
          Count = Src[InPos++] & 0xff;
        } // end while
      } // end else
    } // end if
    else
    {
      while (true)
      {
        if (Count > MaxRun)
        {
          int Literals = Count - MaxRun;
          if (isNibbles)
          {
            do
            {
              Dest[OutPos++] = readNibble (Src, SrcOffset, InPos++);
            } while (--Literals > 0);
          } // end if
          else
          {
            System.arraycopy (Src, InPos, Dest, OutPos, Literals);
            InPos += Literals;
            OutPos += Literals;
          } // end else
        } // end if
        else
        {
          Count += 2;
          byte Value;
          if (isNibbles)
          {
            Value = readNibble (Src, SrcOffset, InPos++);
          } // end if
          else
          {
            Value = Src[InPos++];
          } // end else
          do
          {
            Dest[OutPos++] = Value;
          } while (--Count > 0);
        } // end else
        if (OutPos == OutLen)
        {
          break;
        } // end if
        if (isNibbles)
        {
          Count = readNibble (Src, SrcOffset, InPos++);
          continue;
        } // end if
        Count = Src[InPos++] & 0xff;
      } // end while
    } // end else
    if (isNibbles)
    {
      return SrcOffset + ((InPos + 1) >> 1);
    } // end if : reading offset
    return InPos;
  } // end decompress

  /**
   * Encoder for decompress. It writes one code or nibble per byte, then packs two per byte in
   * nibble mode. It returns the end position in Dest, which is the byte count when DestOffset is
   * 0.
   */
  public static int compress (
    byte[] Src,
    byte[] Dest,
    int SrcOffset,
    int DestOffset,
    int SrcLen,
    int Mode,
    int Packing)
  {
    if (SrcLen == 0)
    {
      return 0;
    } // end if
    int MaxRun = 127;
    if ((Mode & 1) > 0)
    {
      MaxRun = 7;
    } // end if
    int RunLimit = MaxRun + 2;
    // The first literal block is limited to MaxRun, so the first code never reaches 255, or 15,
    // which decompress would read as raw data.
    int LitLimit = MaxRun + 1 - 1;
    int InPos = SrcOffset;
    int OutPos = DestOffset;
    int LastRun = 0;
    int End = SrcLen + SrcOffset;
    do
    {
      // Fewer than 3 values left go out as one literal block.
      if (End - InPos < 3)
      {
        Dest[OutPos++] = GameRuntime.toByte (MaxRun + End - InPos);
        do
        {
          Dest[OutPos++] = Src[InPos++];
        } while (InPos < End);
        break;
      } // end if
      if (Src[InPos] != Src[InPos + 1])
      { // literal block
        int HeadPos, Lit;
        // A two byte run costs as much as two literals, so it joins this block and saves a header.
        if (LastRun == 2)
        {
          // Turn the preceding two byte run into literals
          HeadPos = OutPos - 2;
          Dest[OutPos] = Dest[OutPos - 1];
          Lit = 2;
        } // end if
        else
        {
          HeadPos = OutPos;
          Lit = 0;
        } // end else
        LastRun = 0;
        OutPos++;
        do
        {
          Dest[OutPos++] = Src[InPos++];
        } while ((++Lit < LitLimit && InPos < End && Src[InPos] != Src[InPos + 1]) ||
            (Lit + 1 < LitLimit && InPos + 1 < End && Src[InPos + 1] != Src[InPos + 2]));
        Dest[HeadPos] = GameRuntime.toByte (MaxRun + Lit);
        LitLimit = MaxRun + 1;
      } // end if
      else
      {
        int Run = 1;
        // Runs end at MaxRun + 2 values, coded as MaxRun.
        while ((++Run < RunLimit) &&
            (InPos + Run < End) &&
            (Src[InPos] == Src[InPos + Run]))
        {
        } // end while
        InPos += Run;
        LastRun = Run;
        Dest[OutPos++] = GameRuntime.toByte (Run - 2);
        Dest[OutPos++] = Src[InPos - 1];
      } // end else
    } while (InPos < End);
    if ((Mode & 1) > 0)
    {
      // Pack two nibbles per byte
      Dest[OutPos] = 0;
      int Off = DestOffset;
      int Pairs = (OutPos - Off + 1) >> 1;
      OutPos = Off;
      for (int k = 0; k < Pairs; k++)
      {
        Dest[OutPos++] = (byte)((Dest[Off + 1] << 4) | (Dest[Off] & 0xf));
        Off += 2;
      } // end for() : k
    } // end if
    return OutPos;
  } // end compress

  static void appendData (int i, byte[] ext, int len)
  {
    appendData (i, ext, 0, len);
  } // end appendData

  static void appendData (int i, byte[] ext, int aOffset, int len)
  {
    int length;
    if (packedData[i] != null)
    {
      length = packedData[i].length;
      byte[] Temp = new byte[len + length];
      System.arraycopy (packedData[i], 0, Temp, 0, length);
      packedData[i] = Temp;
    } // end if
    else
    {
      length = 0;
      packedData[i] = new byte[len];
    } //end else
    for (int k = 0; k < len; k++)
    {
      packedData[i][length++] = ext[k + aOffset];
    } // end for() : k

    GameRuntime.collectGarbage();
  } // end appendData

  /**
   * Even indexes read the low nibble and odd ones the high nibble. Adding 256 makes the byte
   * non-negative before the shift, so 0xA1 gives 1 and 10.
   */
  static byte readNibble (byte[] arr, int off, int index)
  {
    if ((index & 1) == 0)
    {
      return (byte)(arr[off + (index >> 1)] & 0xf);
    } // end if
    return (byte)((256 + arr[off + (index >> 1)]) >> 4 & 0xf);
  } // end readNibble

  static void paintSprite (Graphics aG, AnimSprite aSprite, int aX, int aY, int aTransform)
  {
    aSprite.paint (aG, aX, aY, aTransform);
  } // end paintSprite

  void paintAt (Graphics aG, int aX, int aY, int aFrame, int aTransform)
  {
    paintFrame (aG, aX, aY, aFrame, aTransform);
  } // end paintAt

}
