/*
 * Holds the game's global runtime state in static fields: screen and soft-key layout, key mapping,
 * language choice, loading of a localized "babble" data block, and sound playback handed to a
 * SoundPlayer. It also has a paged reader over packed resource data. That data is either copied
 * whole into ramData or streamed through a 256-byte window over chunks of 65536 bytes, named by
 * resourcePrefix plus a letter. Every read method advances the shared cursor dataPosition.
 * initResourceTable must run first to set the prefix and read the offset table, and then
 * loadResource seeks to one entry and reads it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The instance methods with empty bodies are hooks that do nothing here; the working code is
 * static and shares state only through the static fields.
 */
public class GameRuntime {
    // Singleton instance
    public static GameRuntime instance;

    /**
     * Set to fixed values by the constructor; clipHeight is screenHeight minus softKeyBarHeight
     * whenever a soft label is set.
     */
    static int screenHeight;
    static int screenWidth;
    static int clipHeight;
    static int clipWidth;

    static int resumeGapMillis;
    static boolean debugFlag;

    /**
     * Default codes match the negative codes that mapKeyCode accepts for the same directions and
     * fire.
     */
    static int keyUp;
    static int keyLeft;
    static int keyRight;
    static int keyDown;
    static int keyFire;
    static boolean mutedFlag;
    static boolean enabledFlag;

    static long lastTimeMillis;
    public static boolean exitRequested;

    static byte[] scratchBuffer;
    static boolean pausedFlag;
    static RecordStore recordStore;
    static int gameState;
    static int flagMask;
    static int fontSize;
    static int fontStyleNormal;
    static int fontStyleBold;
    static int fontStyleItalic;
    static int backgroundColor;
    static int textColor;
    static int zeroValue;

    /**
     * When null, paintSoftKeys draws with a system font instead.
     */
    static BitmapFont uiRenderer;
    static int softKeyBarHeight;
    static String leftSoftLabel;
    static String rightSoftLabel;

    static int[] intScratch;

    /**
     * One entry per localeCodes index, filled by detectLanguage.
     */
    static boolean[] languageAvailable;
    static int languageCount;
    /**
     * Set when the language list names only the other English variant; initBabble then swaps en-GB
     * and en-US when choosing its data.
     */
    public static boolean englishVariantFlag;
    /**
     * Body of the babble data, read whole by initBabble; babbleStream reads sequentially over it.
     */
    static byte[] babbleData;
    /**
     * Index into localeCodes, with the 0x8000 near-match flag from findLocaleIndex removed.
     */
    public static byte localeIndex;
    protected static DataInputStream babbleStream;

    static Player[] players;
    static boolean soundsEnabledFlag;
    static boolean musicEnabled;
    public static int currentSoundIndex;
    private static byte[] cachedBytes;
    static String[] soundNames;
    static int lastPlayedSound;
    static int lastLoopedSound;
    static long lastSoundTime;
    /**
     * Together with soundDurations, soundPriorities and soundFileNames, passed to the SoundPlayer
     * that ensureSoundManager creates.
     */
    public static final boolean[] soundLoopFlags;
    public static int[] soundDurations;
    public static int[] soundPriorities;

    public static SoundPlayer soundManager;

    public static final String[] soundFileNames;

    /**
     * Chunk resources are named resourcePrefix + chunkLetter ('A', 'B', ...), each holding 65536
     * bytes; chunkOffset counts bytes already read from the current chunk.
     */
    private static String resourcePrefix;
    private static int chunkIndex;
    private static int chunkOffset;
    private static char chunkLetter;
    private static InputStream currentStream;
    /**
     * streamBuffer is the 256-byte window, and streamBasePosition is the absolute data offset of
     * streamBuffer[0].
     */
    private static byte[] streamBuffer;
    private static int streamBasePosition;
    private static boolean streamActive;

    /**
     * With useRamData set, all reads index ramData directly at dataPosition; otherwise they go
     * through the streaming window.
     */
    public static byte[] ramData;
    public static int dataPosition;
    public static boolean useRamData;

    /**
     * Reused by every call to readUnsignedShort and readUnsignedByte, so each value must be taken
     * before the next call.
     */
    private static byte[] shortScratch;
    private static byte[] byteScratch;
    /**
     * When true, closeStreamIfDone keeps the stream open between resources.
     */
    static boolean dataFullyLoaded;
    /**
     * Guards initResourceTable so that the table is read only once.
     */
    private static boolean initLoadingFlag;
    public static int totalDataLength;
    public static int resourceCount;
    public static int resourceVersion;
    public static int[] resourceOffsets;
    public static byte[] resourceFlags;
    static int currentResourceOffset;
    static int currentResourceLength;
    static short currentResourceType;

    /**
     * The order fixes each locale index, used as the localizedStrings column, by findLocaleIndex
     * and as the babble data suffix.
     */
    public static final String[] localeCodes = { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };
    /**
     * Each row is one UI string and each column one locale index; row 0 gives each language's own
     * name.
     */
    static final String[][] localizedStrings = {
        { "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" },
        { "Select", "Sélect.", "Wählen", "Seleziona", "Selec." },
        { "Exit", "Quitter", "Beenden", "Esci", "Salir" },
        { "Back", "Retour", "Zurück", "Indietro", "Atrás" },
        { "Continue", "Continuer", "Weiter", "Continua", "Continuar" },
        { "Scroll", "Suite", "Scrollen", "Avanzare", "Avanzar" },
        { "Retry?", "Retenter", "Wiederholen?", "Riprova", "¿Reintentar?" },
        { "Buy", "Acheter", "Kaufen", "Compra", "Comprar" },
        { "No", "Non", "Nein", "No", "No" },
        { "Yes", "Oui", "Ja", "Sì", "Sí" },
        { "Pause", "Pause", "Pause", "Pausa", "Pausa" },
        { "Loading", "Chargement", "Lädt", "Caricamento", "Cargando" },
        { "Game Suspended - Press any key to resume", "Partie interrompue - Appuie sur une touche pour reprendre.",
          "Spiel unterbrochen - drücke beliebige Taste, um fortzufahren",
          "Partita Sospesa - Premi un tasto per riprendere", "En pausa - Pulsa cualquier tecla para reanudar" }
    };

    static {
        keyUp = -1;
        keyLeft = -3;
        keyRight = -4;
        keyDown = -2;
        keyFire = -5;
        enabledFlag = true;
        exitRequested = false;
        scratchBuffer = null;
        pausedFlag = false;
        recordStore = null;
        gameState = 0;
        flagMask = 0x6FFFFFFF;
        fontSize = 4;
        fontStyleNormal = 1;
        fontStyleBold = 1;
        fontStyleItalic = 2;
        backgroundColor = 0xC0C0C0;
        textColor = 0xFF;
        uiRenderer = null;
        softKeyBarHeight = 12;
        leftSoftLabel = null;
        rightSoftLabel = null;
        intScratch = new int[4];
        englishVariantFlag = false;
        localeIndex = 0;
        players = null;
        soundsEnabledFlag = true;
        musicEnabled = true;
        currentSoundIndex = -1;
        cachedBytes = null;
        soundNames = null;
        lastPlayedSound = -1;
        lastLoopedSound = -1;
        soundLoopFlags = new boolean[] { false, false, false, false, true, false, true, true, false, true, true, false,
            true, false, true, false, true, false, true, false, true, true, true, true, false, false, false, false,
            true, false, false, false, false, true, true, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false };
        soundDurations = new int[] { 0x271, 0x223, 0x33C, 0x4B3, 0x465, 0x39A, 0x33C, 0xE214, 0x1E5 };
        soundPriorities = new int[] { 0x5CA, 0x1A6, 0xAF4, 0x1792, 0x218C, 0x142E, 0x5DA, 0x2299, 0x98 };
        soundFileNames = new String[] { "attack.wav", "click.wav", "crumple.wav", "exp.wav", "open.wav", "pistol.wav", "stealth.wav", "theme.mid", "sfx0.mid" };
        resourcePrefix = null;
        chunkIndex = 0;
        chunkOffset = 0;
        chunkLetter = 'A';
        streamBuffer = null;
        streamBasePosition = -1;
        streamActive = false;
        ramData = null;
        dataPosition = 0;
        useRamData = false;
        shortScratch = new byte[2];
        byteScratch = new byte[1];
        dataFullyLoaded = false;
        initLoadingFlag = false;
        // -1 marks that the resource table header has not been read yet.
        totalDataLength = -1;
        resourceCount = -1;
        resourceVersion = -1;
        resourceOffsets = null;
        resourceFlags = null;
    }

    /**
     * Returns the canvas held by MainMidlet.
     */
    static GameCanvas getGameInstance() {
        return MainMidlet.gameCanvas;
    }

    /**
     * Only the first construction becomes the singleton and shows the canvas; later ones leave all
     * static state unchanged. Sizes are fixed at 240x320 before the bar height is derived, because
     * the bar height depends on screenHeight.
     */
    public GameRuntime() {

        if (GameRuntime.instance == null) {

            GameRuntime.instance = this;

            initDisplay();

            screenWidth = 240;
            screenHeight = 320;

            computeSoftKeyBarHeight();
        }
    }

    /**
     * The bar is 1/16 of the screen height, at least 8 pixels: 320 >> 4 gives 20, while a height
     * of 100 gives 6, which is raised to 8.
     */
    static void computeSoftKeyBarHeight() {
        softKeyBarHeight = screenHeight >> 4;
        if (softKeyBarHeight < 8) {
            softKeyBarHeight = 8;
        }
        // Needed so that the clip area reflects the new bar height.
        updateSoftKeyLayout();
    }

    void setPaused(boolean paused) {
    }

    void setSuspended(boolean suspended) {
    }

    void handleKeyPressed(int keyCode) {
    }

    void handleKeyReleased(int keyCode) {
    }

    protected void onPointerPressed(int sx, int sy) {
    }

    protected void onPointerReleased(int sx, int sy) {
    }

    protected void onPointerDragged(int sx, int sy) {
    }

    /**
     * Shows the canvas first, then returns GameCanvas2's singleton.
     */
    static GameCanvas2 initDisplay() {
        GameCanvas2.showCanvas();
        return GameCanvas2.instance;
    }

    void updateFrame() {
    }

    void paintFrame(Graphics g) {
    }

    /**
     * Fixed 50 ms delay for every frame.
     */
    int getFrameDelay() {
        return 50;
    }

    void onShow() {
    }

    void onHide() {
    }

    void setSoundMuted(boolean b) {
    }

    /**
     * Returns false on any exception without changing GameCanvas2.running. Otherwise it clears
     * running whatever the result; MIDP's platformRequest returns true when the MIDlet must exit
     * before the request can be handled.
     */
    static boolean openPlatformUrl(String url) {
        boolean ok = false;
        try {
            ok = ((MIDlet) MainMidlet.instance).platformRequest(url);
        } catch (Exception e) {
            return false;
        }
        GameCanvas2.running = false;
        return ok;
    }

    /**
     * System.gc is only a hint to the VM.
     */
    static void collectGarbage() {
        System.gc();
        noOp();
    }

    /**
     * Only sets the flag; nothing exits here.
     */
    static void requestExit() {
        exitRequested = true;
    }

    void vibrate(int duration) {
        Display display = GameCanvas2.getDisplay();
        display.vibrate(duration);
    }

    /**
     * The bar is reserved only while some label is set: with screen height 320 and bar 20,
     * clipHeight becomes 300. Call it again after changing a label, or the clip stays stale.
     */
    static void updateSoftKeyLayout() {
        if (GameRuntime.leftSoftLabel != null || GameRuntime.rightSoftLabel != null) {
            clipHeight = screenHeight - softKeyBarHeight;
        } else {
            clipHeight = screenHeight;
        }
        clipWidth = screenWidth;
    }

    static void paintSoftKeys(Graphics g) {
        String left = leftSoftLabel;
        String right = rightSoftLabel;
        if (left == null && right == null) {
            return;
        }
        int y0 = screenHeight - softKeyBarHeight;
        // Leaves the clip limited to the bar, so later drawing must set its own clip.
        g.setClip(0, y0, screenWidth, softKeyBarHeight);
        g.setColor(backgroundColor);
        g.fillRect(0, y0, screenWidth, softKeyBarHeight);
        // Labels are inset by 1/32 of the width: at 240 wide, x0 is 7 and x1 is 233.
        int x0 = screenWidth >> 5;
        int x1 = screenWidth - x0;
        if (uiRenderer == null) {
            g.setColor(textColor);
            // MIDP constants for a monospace, bold, small font.
            g.setFont(Font.getFont(32, 1, 8));
            if (left != null) {
                // Anchored LEFT|BOTTOM; with a 20-pixel bar, y is 320 - 1 = 319.
                g.drawString(left, x0, screenHeight - (softKeyBarHeight >> 4), 4 | 0x20);
            }
            if (right != null) {
                g.drawString(right, x1, screenHeight - (softKeyBarHeight >> 4), 8 | 0x20);
            }
        } else {
            if (left != null) {
                // Passes anchor 4|2, the Graphics LEFT and VCENTER values, with y at the middle of
                // the bar: 320 - 10 = 310 for a 20-pixel bar.
                uiRenderer.drawString(g, left, x0, screenHeight - (softKeyBarHeight >> 1), 4 | 2);
            }
            if (right != null) {
                uiRenderer.drawString(g, right, x1, screenHeight - (softKeyBarHeight >> 1), 8 | 2);
            }
        }
    }

    /**
     * Maps -6 to 3 and -7 to 4, and every code not listed to 0. For example, '2' (50) and the
     * default keyUp (-1) both give 1.
     */
    static final int mapKeyCode(int keyCode) {
        if (keyCode == -6) {
            return 3;
        } else if (keyCode == -7) {
            return 4;
        } else {
            // digit keys and the matching negative direction/fire codes map to the same logical key
            switch(keyCode) {
                case 50:
                case -1:
                    return 1;

                case 52:
                case -3:
                    return 2;

                case 53:
                case -5:
                    return 8;

                case 54:
                case -4:
                    return 5;

                case 56:
                case -2:
                    return 6;

                // '*' and '#' have no negative alternative.
                case 42:
                    return 11;

                case 35:
                    return 12;
            }
            return 0;
        }
    }

    /**
     * Reads the HO-LangList application property and marks each locale code found in it as a
     * substring. Returns that locale's index when exactly one matches, otherwise -1. For example,
     * "fr-FR,de-DE" leaves languageCount 2 and returns -1.
     */
    public static int detectLanguage() {
        collectGarbage();
        int numLocales = localeCodes.length;
        collectGarbage();
        languageAvailable = new boolean[numLocales];
        collectGarbage();
        languageCount = 0;
        int firstMatch = -1;
        String localeList = getAppProperty2("HO-LangList");
        if (localeList != null) {
            for (int i = 0; i < numLocales; ++i) {
                if (localeList.indexOf(localeCodes[i]) >= 0) {
                    languageAvailable[i] = true;
                    // Holds the last match, which is the only match when it is returned.
                    firstMatch = i;
                    ++languageCount;
                } else if (((localeCodes[i]).compareTo("en-GB") == 0) && (localeList.indexOf("en-US") >= 0) || ((localeCodes[i]).compareTo("en-US") == 0) && (localeList.indexOf("en-GB") >= 0)) {
                    englishVariantFlag = true;
                    languageAvailable[i] = true;
                    firstMatch = i;
                    ++languageCount;
                }
            }
        }
        if (languageCount == 1) {
            return firstMatch;
        }
        // When there is no property or no match, every language is offered.
        if (languageCount == 0) {
            languageCount = numLocales;
            for (int i = 0; i < numLocales; ++i) {
                languageAvailable[i] = true;
            }
        }
        return -1;
    }

    /**
     * A null argument falls back to the device property microedition.locale. An exact
     * case-insensitive match returns its index. Otherwise the first code with the same two-letter
     * prefix returns its index | 0x8000, so "fr-CA" gives 0x8001. With no match, it returns -1.
     */
    public static int findLocaleIndex(String szLoc) {
        int result = -1;
        if (szLoc == null) {
            szLoc = System.getProperty("microedition.locale");
        }
        if (szLoc != null) {
            for (int i = 0; i < localeCodes.length; ++i) {
                if ((localeCodes[i].toLowerCase()).compareTo(szLoc.toLowerCase()) == 0) {
                    result = i;
                    break;
                }
            }
            if (result == -1) {
                for (int i = 0; i < localeCodes.length; ++i) {
                    if ((localeCodes[i].toLowerCase()).substring(0, 2).compareTo((szLoc.toLowerCase()).substring(0, 2)) == 0) {
                        return i | 0x8000;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Chooses the locale, opens binName + '.' + code, and reads a big-endian int length followed
     * by that many bytes into babbleData. It then wraps babbleData in babbleStream for sequential
     * reads.
     */
    public static void initBabble(String binName, String locale, int dialectIndex) {
        logMessage(256, "bab_init(String szBin, String szLocale, int idxDialect)");
        noOp();
        try {
            if (dialectIndex < 0) {
                dialectIndex = findLocaleIndex(locale);
                if (dialectIndex == -1) {
                    dialectIndex = 0;
                }
            }
            // Removes the near-match flag: 0x8001 becomes 1.
            localeIndex = (byte) (dialectIndex & 0x7FFF);
            String lc = localeCodes[localeIndex];
            if (englishVariantFlag) {
                if (lc.compareTo("en-GB") == 0) {
                    lc = "en-US";
                } else if (lc.compareTo("en-US") == 0) {
                    lc = "en-GB";
                }
            }
            InputStream is = null;
            try {
                is = binName.getClass().getResourceAsStream(binName + '.' + lc);
            } catch (Exception e) {
            }
            // Falls back to the en-GB data when no en-US resource exists.
            if (is == null && lc.equals("en-US")) {
                is = binName.getClass().getResourceAsStream(binName + ".en-GB");
            }
            DataInputStream dis = new DataInputStream(is);
            int size = dis.readInt();
            babbleData = new byte[size];
            int offset = 0;
            // InputStream.read may return fewer bytes than asked, so it loops until size bytes are
            // in.
            do {
                offset += dis.read(babbleData, offset, size - offset);
            } while (offset < size);
            dis.close();
        } catch (IOException ex) {
            logMessage(1, "ERROR: Couldn't load babble file." + ex);
        }
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
        collectGarbage();
        logMessage(1, "bab_init DONE");
    }

    /**
     * Reads an attribute from the application descriptor or manifest.
     */
    static String getAppProperty2(String key) {
        return ((MIDlet) MainMidlet.instance).getAppProperty(key);
    }

    static void noOp() {
    }

    /**
     * Discards every message.
     */
    static void logMessage(int level, String msg) {
    }

    /**
     * Keeps the names and sizes players to them, runs preloadSound for each non-null name
     * (loadSoundData has an empty body), then stops playback.
     */
    static void loadSounds(String[] names) {
        soundNames = names;
        players = new Player[names.length];
        for (int i = 0; i < names.length; ++i) {
            if (names[i] != null) {
                preloadSound(i);
            }
        }
        stopAllSounds();
    }

    static void preloadSound(int index) {
        loadSoundData(index, null, 0);
    }

    static void loadSoundData(int index, byte[] data, int length) {
    }

    /**
     * Playback is stopped before the flag changes, so nothing keeps playing after music is turned
     * off.
     */
    static void setMusicEnabled(boolean flag) {
        stopAllSounds();
        musicEnabled = flag;
    }

    static void playSound(int index) {
        playSoundInternal(index, 1, false);
    }

    /**
     * musicEnabled gates every sound played here; a loop count of -1 asks SoundPlayer to loop, and
     * any other count plays once. Only tracked calls update lastPlayedSound.
     */
    static void playSoundInternal(int index, int loops, boolean track) {
        if (!musicEnabled) {
            return;
        }
        lastSoundTime = System.currentTimeMillis();
        ensureSoundManager();
        soundManager.setEnableSound(index, loops == -1);
        if (track) {
            lastPlayedSound = index;
        }
        return;
    }

    /**
     * Created lazily on first use from the four static sound arrays.
     */
    static void ensureSoundManager() {
        if (soundManager == null) {
            soundManager = new SoundPlayer(soundFileNames, soundLoopFlags, soundDurations, soundPriorities);
        }
    }

    static void stopAllSounds() {
        ensureSoundManager();
        soundManager.stop();
    }

    static void playSoundLooped(int index, boolean fadeOut) {
        cachedBytes = null;
        playSoundInternal(index, -1, true);
    }

    static void releaseSounds() {
        stopAllSounds();
    }

    /**
     * refillStreamBuffer resets dataPosition to 0, so the skip gives an absolute seek to offset.
     */
    public static void seekTo(int offset) {
        refillStreamBuffer();
        skipBytes(offset);
    }

    /**
     * Has three cases. If streaming is already active, it only rewinds the cursor. In RAM mode
     * with no ramData yet, it copies every chunk into ramData. Otherwise it sets the window state
     * so that the first readFully opens chunk 'A'. Every path ends with dataPosition 0.
     */
    public static void refillStreamBuffer() {
        if (!useRamData && streamActive) {
            dataPosition = 0;
            return;
        }
        if (useRamData) {
            if (ramData == null) {
                if (streamBuffer == null) {
                    streamBuffer = new byte[256];
                }
                chunkIndex = 0;
                chunkOffset = 0;
                chunkLetter = 'A';
                InputStream is = openResource(resourcePrefix + chunkLetter);
                boolean readHeader = false;
                // Set to 6 only so the loop runs once to read the header, then replaced by the
                // real length.
                totalDataLength = 6;
                try {
                    dataPosition = 0;
                    while (dataPosition < totalDataLength) {
                        // After 65536 bytes, it moves on to the next lettered chunk.
                        if (chunkOffset == 65536) {
                            ++chunkIndex;
                            chunkOffset = 0;
                            ++chunkLetter;
                            is.close();
                            is = openResource(resourcePrefix + chunkLetter);
                        }
                        int got = 0;
                        int r;
                        while (got < 256 && (r = is.read(streamBuffer, got, 256 - got)) > 0) {
                            got += r;
                        }
                        if (!readHeader) {
                            // 24-bit little-endian length from the first three bytes: 0x10, 0x27,
                            // 0x00 gives 10000.
                            totalDataLength = toUnsigned(streamBuffer[0]);
                            totalDataLength += toUnsigned(streamBuffer[1]) << 8;
                            totalDataLength += toUnsigned(streamBuffer[2]) << 16;
                            readHeader = true;
                            ramData = new byte[totalDataLength];
                        }
                        // The last block copies only what remains. dataPosition still grows by
                        // 256, which ends the loop.
                        int n = Math.min(256, totalDataLength - dataPosition);
                        System.arraycopy(streamBuffer, 0, ramData, dataPosition, n);
                        chunkOffset += 256;
                        dataPosition += 256;
                    }
                    is.close();
                    is = null;
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        } else {
            // A base of -256 with chunkOffset 65536 makes the first read at position 0 cross a
            // chunk boundary: letter '@' steps to 'A', and the first block fills the window with
            // bytes 0 to 255.
            streamBasePosition = -256;
            chunkIndex = -1;
            chunkOffset = 65536;
            chunkLetter = '@';
            streamActive = true;
            if (streamBuffer == null) {
                streamBuffer = new byte[256];
            }
            try {
                currentStream.read(streamBuffer);
            } catch (Exception e) {
            }
        }
        dataPosition = 0;
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    public static int readUnsignedShort() {
        readFully(shortScratch);
        return (shortScratch[0] & 255) | (shortScratch[1] & 255) << 8;
    }

    /**
     * Each byte widens unsigned, so 0xFF becomes 255 rather than -1.
     */
    public static short[] readShortArrayInto(short[] dest) {
        if (dest != null) {
            byte[] tmp = new byte[dest.length];
            readFully(tmp);
            for (int i = 0; i < dest.length; ++i) {
                dest[i] = (short) (tmp[i] & 0xFF);
            }
        }
        return dest;
    }

    public static byte[] readBytesInto(byte[] dest) {
        if (dest != null) {
            readFully(dest);
        }
        return dest;
    }

    public static short[] readShortArray(int n) {
        return readShortArrayInto(new short[n]);
    }

    public static int readUnsignedByte() {
        readFully(byteScratch);
        return byteScratch[0] & 0xFF;
    }

    /**
     * In streaming mode, n is dataPosition's offset within the window. A negative n (a backward
     * seek) restarts from chunk 'A' and keeps the target position. An n of 256 or more reads
     * forward. Each pass copies what the window holds and loops until dest is full.
     */
    public static void readFully(byte[] dest) {
        int toCopy = dest.length;
        int destOffset = 0;
        if (!useRamData) {
            int n = dataPosition - streamBasePosition;
            if (n < 0) {
                int desired = dataPosition;
                closeStream();
                refillStreamBuffer();
                dataPosition = desired;
                n = dataPosition - streamBasePosition;
            }
            do {
                if (n >= 256) {
                    // remaining is dataPosition's offset within the current chunk. At 65536 or
                    // more, the chunks in between are skipped without being read.
                    int remaining = chunkOffset + n - 256;
                    if (remaining >= 65536) {
                        // For example, with chunkOffset 256, base 0 and target 70000: one step
                        // gives letter 'B' and base 65280, then 18 blocks bring base to 69888 with
                        // n 112.
                        int base = streamBasePosition - chunkOffset + 256;
                        while (remaining >= 65536) {
                            remaining -= 65536;
                            base += 65536;
                            ++chunkIndex;
                            ++chunkLetter;
                        }
                        streamBasePosition = base - 256;
                        n = dataPosition - streamBasePosition;
                        chunkOffset = 0;
                        try {
                            if (currentStream != null) {
                                currentStream.close();
                            }
                        } catch (Exception e) {
                        }
                        currentStream = openResource(resourcePrefix + chunkLetter);
                    }
                    while (n >= 256) {
                        try {
                            int got = 0;
                            int r;
                            while (got < 256 && (r = currentStream.read(streamBuffer, got, 256 - got)) > 0) {
                                got += r;
                            }
                            streamBasePosition += 256;
                            chunkOffset += 256;
                            n -= 256;
                        } catch (Exception e) {
                        }
                    }
                }
                // Copies up to the end of the window; a longer request loops with n at 256, which
                // reads the next block.
                int c = Math.min(toCopy, 256 - n);
                System.arraycopy(streamBuffer, n, dest, destOffset, c);
                n += c;
                destOffset += c;
                dataPosition += c;
                toCopy -= c;
            } while (toCopy > 0);
        } else if (dataPosition >= totalDataLength) {
            return;
        } else {
            System.arraycopy(ramData, dataPosition, dest, 0, toCopy);
            dataPosition += toCopy;
        }
    }

    /**
     * Only moves the cursor; the window catches up on the next readFully.
     */
    public static void skipBytes(int n) {
        dataPosition += n;
    }

    public static void closeStreamIfDone() {
        if (!dataFullyLoaded) {
            closeStream();
        }
    }

    /**
     * Clears the stream, window and active flag, so the next refill starts over from chunk 'A'.
     */
    public static void closeStream() {
        if (currentStream != null) {
            try {
                currentStream.close();
            } catch (Exception e) {
            }
        }
        currentStream = null;
        streamBuffer = null;
        streamActive = false;
        collectGarbage();
    }

    static short toUnsigned(byte b) {
        return (short) (b & 255);
    }

    static byte toByte(int i) {
        return (byte) i;
    }

    /**
     * Class.getResourceAsStream returns null when the resource is not found.
     */
    static InputStream openResource(String szRes) {
        return szRes.getClass().getResourceAsStream(szRes);
    }

    /**
     * The header is 6 bytes: a 24-bit total length, a 16-bit count and a version byte. Bytes 00 10
     * 00 03 00 01 give length 4096, count 3 and version 1. Then each of the count entries holds a
     * 24-bit offset and a flag byte.
     */
    static void initResourceTable(String prefix) {
        if (initLoadingFlag) {
            return;
        }
        initLoadingFlag = true;
        resourcePrefix = prefix;
        refillStreamBuffer();
        short[] header = readShortArray(6);
        totalDataLength = header[0] + (header[1] << 8) + (header[2] << 16);
        resourceCount = header[3] + (header[4] << 8);
        resourceVersion = header[5];
        resourceOffsets = new int[resourceCount];
        resourceFlags = new byte[resourceCount];
        for (int i = 0; i < resourceCount; ++i) {
            short[] entry = new short[4];
            readShortArrayInto(entry);
            resourceOffsets[i] = entry[0] + (entry[1] << 8) + (entry[2] << 16);
            // Stored as a signed byte: 0xFD becomes -3.
            resourceFlags[i] = (byte) entry[3];
        }
        initLoadingFlag = true;
        closeStreamIfDone();
    }

    /**
     * Returns flags -1 to -4 as they are, 1 for any other flag, and 0 before the table is loaded.
     */
    static int getResourceType(int index) {
        if (resourceFlags == null) {
            return 0;
        }
        if (resourceFlags[index] < 0 && resourceFlags[index] >= -4) {
            return resourceFlags[index];
        }
        return 1;
    }

    /**
     * Only types -3 and -4 load; every other type returns null. It reads a 4-byte header at the
     * entry offset (a type byte and a 24-bit length), then the body. For offset 100 with header 07
     * 20 00 00, the type is 7 and the length 32.
     */
    static byte[] loadResource(int index) {
        switch (getResourceType(index)) {
            case -4:
            case -3:
                currentResourceOffset = resourceOffsets[index];
                seekTo(currentResourceOffset);
                short[] header = readShortArray(4);
                // Moves the offset past the header. In RAM mode the caller gets all of ramData and
                // indexes from currentResourceOffset, here 104.
                currentResourceOffset += 4;
                currentResourceType = header[0];
                currentResourceLength = header[1] + (header[2] << 8) + (header[3] << 16);
                if (useRamData) {
                    closeStreamIfDone();
                    return ramData;
                }
                byte[] data = readBytesInto(new byte[currentResourceLength]);
                currentResourceOffset = 0;
                closeStreamIfDone();
                return data;
        }
        return null;
    }
}
