/*
 * Holds the shared static state of a MIDP game: screen size and status-bar drawing, key-to-action
 * mapping, language choice and localized strings, MIDI sound playback, and a reader for a packed
 * resource file. Language setup runs loadLanguage, which reads the HO-LangList property, and
 * findLocaleIndex into loadBabble, which loads a per-locale byte blob into babbleData and
 * babbleStream. Sound calls need initSounds first so soundFiles and players exist, and soundReady
 * and loopingSound decide whether a sound may start. The resource reader needs loadTable to set
 * resourcePrefix and the entry table before readEntry is used. Every read then goes through
 * position, either into decodedData when inMemory or through a 256-byte window sliding across 64
 * KB chunk files named by the prefix plus a letter A, B, C.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The instance methods are empty hooks for subclasses to fill in; the static members are the state
 * shared across the game.
 */
public class GameResources {

    /**
     * The first object constructed; the constructor sets it only while it is still null.
     */
    public static GameResources instance = null;

    //**FF* THEME
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    public static int backgroundColor = 0xC0C0C0;
    public static int textColor = 0xFF;
    public static FontRenderer textRenderer = null;

    public static int barHeight = 12;
    /**
     * drawStatusBar draws topLabel left-aligned and bottomLabel right-aligned, both inside the
     * bottom bar.
     */
    public static String topLabel = null;
    public static String bottomLabel = null;

    /**
     * Parallel to localeCodes and filled by loadLanguage.
     */
    public static boolean[] languageEnabled;
    public static int languageCount;
    /**
     * Set when the property lists en-US; loadBabble then loads the en-US file in place of en-GB.
     */
    public static boolean useAlternateEnglish = false;
    public static byte[] babbleData;
    /**
     * Index into localeCodes and the column used in localizedStrings, with the 0x8000
     * partial-match flag masked off.
     */
    public static byte languageIndex = 0;
    public static java.io.DataInputStream babbleStream;

    //**-- SOUND

    public static Player[] players = null;
    /**
     * Cleared whenever a sound starts; stopLoopingSound sets it back, and until then
     * playSoundWithLoops starts nothing.
     */
    public static boolean soundReady = true;
    public static boolean soundOn = true;
    /**
     * -1 means no sound is recorded; loopingSound uses the same convention.
     */
    public static int currentSound = -1;
    public static String[] soundFiles = null;
    public static int loopingSound = -1;

    public static EventHandler getPlayerListener() {
        return Main.handler;
    }

    /**
     * Each row of localizedStrings is one text id and each column one language, in the same order
     * as localeCodes, so localizedStrings[id][languageIndex] gives the text: [9][2] is "Ja".
     */
    public GameResources() {
        localizedStrings = new String[][] {
                {
                        "ENGLISH",
                        "FRANÇAIS",
                        "DEUTSCH",
                        "ITALIANO",
                        "ESPAÑOL"
                },
                {
                        "Select",
                        "Sélect.",
                        "Wählen",
                        "Seleziona",
                        "Selec."
                },
                {  // 2
                        "Exit",
                        "Quitter",
                        "Beenden",
                        "Esci",
                        "Salir"
                },
                {  // 3
                        "Back",
                        "Retour",
                        "Zurück",
                        "Indietro",
                        "Atrás"
                },
                {  // 4
                        "Continue",
                        "Continuer",
                        "Weiter",
                        "Continua",
                        "Continuar"
                },
                {  // 5
                        "Scroll",
                        "Suite",
                        "Scrollen",
                        "Avanzare",
                        "Avanzar"
                },
                {  // 6
                        "Retry?",
                        "Retenter",
                        "Wiederholen?",
                        "Riprova",
                        "¿Reintentar?"
                },
                {  // 7
                        "Buy",
                        "Acheter",
                        "Kaufen",
                        "Compra",
                        "Comprar"
                },
                {  // 8
                        "No",
                        "Non",
                        "Nein",
                        "No",
                        "No"
                },
                {  // 9
                        "Yes",
                        "Oui",
                        "Ja",
                        "Sì",
                        "Sí"
                },
                {  // 10
                        "Pause",
                        "Pause",
                        "Pause",
                        "Pausa",
                        "Pausa"
                },
                {  // 11
                        "Loading",
                        "Chargement",
                        "Lädt",
                        "Caricamento",
                        "Cargando"
                },
                {  // 12
                        "Game Suspended - Press any key to resume",
                        "Partie interrompue - Appuie sur une touche pour reprendre.",
                        "Spiel unterbrochen - drücke beliebige Taste, um fortzufahren",
                        "Partita Sospesa - Premi un tasto per riprendere",
                        "En pausa - Pulsa cualquier tecla para reanudar"
                }
        };

        // Only the first object becomes instance and shows the GameScreen through getScreen; later
        // constructions still replace localizedStrings.
        if (instance == null) {
            instance = this;
            getScreen();
        }
    }

    /**
     * One sixteenth of the screen height, never below 8: a height of 320 gives 20, while 96 gives
     * 6, which is raised to 8. screenHeight must be set first.
     */
    public static void computeBarHeight() {
        barHeight = screenHeight >> 4;
        if (barHeight < 8) {
            barHeight = 8;
        }
    }

    public void setActive(boolean active) {
        // override
    }

    public void setVisible(boolean visible) {
        // override
    }

    public void onKeyPressed(int key) {
        // override
    }

    public void onKeyReleased(int key) {
        // override
    }

    /**
     * Every call shows the screen before returning the GameScreen singleton.
     */
    public static GameScreen getScreen() {
        GameScreen.show();
        return GameScreen.instance;
    }


    public void refresh() {
        // override
    }

    public void paint(Graphics g) {
        // override
    }

    public static int getFrameDelay() {
        return 50;
    }

    public void update() {
        // override
    }

    public void tick() {
        // override
    }

    /**
     * In MIDP, platformRequest returns true when the MIDlet must exit before the request can be
     * served; that value is passed back, and GameScreen.running is cleared whenever the call does
     * not throw. An exception gives false and leaves running as it was.
     */
    public static boolean openUrl(String url) {
        try {
            boolean result = ((MIDlet) Main.midlet).platformRequest(url);
            GameScreen.running = false;
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void quitApp() {
        ((MIDlet) Main.midlet).notifyDestroyed();
    }

    /**
     * Draws nothing when both labels are null. Otherwise it returns with the clip still set to the
     * bar, so later drawing must set its own clip.
     */
    public static void drawStatusBar(Graphics g) {
        String leftString = topLabel;
        String rightString = bottomLabel;
        if (leftString == null && rightString == null) {
            return;
        }

        g.setClip(0, screenHeight - barHeight, screenWidth, barHeight);
        g.setColor(backgroundColor);
        g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);

        // A thirty-second of the width on each side, for example 7 px on a 240-px screen.
        int margin = screenWidth >> 5;

        int rightXpos = screenWidth - margin;

        // Without a FontRenderer the small bold monospace system font is drawn bottom-anchored
        // barHeight/16 px above the screen bottom (1 px for a 20-px bar); with one, text is
        // centred on the bar's middle line.
        if (textRenderer == null) {
            g.setColor(textColor);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            if (leftString != null) {
                g.drawString(leftString, margin, screenHeight - (barHeight >> 4), Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightString != null) {
                g.drawString(rightString, rightXpos, screenHeight - (barHeight >> 4), Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            if (leftString != null) {
                textRenderer.drawString(g, leftString, margin, screenHeight - (barHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
            }
            if (rightString != null) {
                textRenderer.drawString(g, rightString, rightXpos, screenHeight - (barHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
            }
        }
    }

    /**
     * The negative codes are the soft and navigation keys as many MIDP handsets report them, and
     * the keypad digits 2, 4, 6, 8 and 5 map to the same actions, so -3 and '4' both give 2.
     */
    public static final int keyToAction(int i) {
        if (i == -6) {
            return 3; // left soft key
        }
        if (i == -7) {
            return 4; // right soft key
        }
        if (i == -5 || i == '5') {
            return 8; // fire
        }
        if (i == -4 || i == '6') {
            return 5; // right
        }
        if (i == -3 || i == '4') {
            return 2; // left
        }
        if (i == -2 || i == '8') {
            return 6; // down
        }
        if (i == -1 || i == '2') {
            return 1; // up
        }
        if (i == '#') {
            return 12;
        }
        if (i == '*') {
            return 11;
        }
        return 0; // unmapped key
    }

    //**FF*TEXT
    public static final String localeCodes[] = {
            "en-GB",            // English
            "fr-FR",            // French
            "de-DE",            // German
            "it-IT",            // Italian
            "es-ES"            // Spanish
    };

    /**
     * Matching is a substring search of the property, so "fr-FR,de-DE" enables indices 1 and 2 and
     * returns -1, while "de-DE" alone returns 2. The index is returned only when exactly one
     * language is enabled.
     */
    public static int loadLanguage() {
        collectGarbage();
        int langCount = localeCodes.length;
        collectGarbage();
        languageEnabled = new boolean[langCount];
        collectGarbage();
        int result = -1;
        languageCount = 0;
        String languages;
        if ((languages = getAppProperty2("HO-LangList")) != null) {
            for (int i = 0; i < langCount; i++) {
                if (languages.indexOf(localeCodes[i]) >= 0) {
                    languageEnabled[i] = true;
                    result = i;
                    languageCount++;
                } else if (localeCodes[i].compareTo("en-GB") == 0 && languages.indexOf("en-US") >= 0 || localeCodes[i].compareTo("en-US") == 0 && languages.indexOf("en-GB") >= 0) {
                    // An en-US entry enables the en-GB slot and flags the US text file, so a list
                    // of just "en-US" returns 0.
                    useAlternateEnglish = true;
                    languageEnabled[i] = true;
                    result = i;
                    languageCount++;
                }
            }
        }
        // With the property absent or nothing matched, every language becomes selectable and -1
        // leaves the choice to the caller.
        if (languageCount == 1) {
            return result;
        } else if (languageCount == 0) {
            languageCount = langCount;
            for (int i = 0; i < langCount; i++) {
                languageEnabled[i] = true;
            }
        }
        return -1;
    }

    public static String[][] localizedStrings = null;

    /**
     * A null code is read from the microedition.locale property, and a failure there gives -1. An
     * exact case-insensitive match returns its index; failing that, a match on the first two
     * letters returns the index with bit 0x8000 set, so "fr-CA" gives 0x8001 and "en-US" gives
     * 0x8000. No match gives -1.
     */
    public static int findLocaleIndex(String localeCode) {
        int result = -1;
        try {
            if (localeCode == null) {
                localeCode = System.getProperty("microedition.locale");
            }
        } catch (Exception ex) {
            localeCode = null;
        }
        if (localeCode != null) {
            for (int i = 0; i < localeCodes.length; i++) {
                if (localeCodes[i].toLowerCase().compareTo(localeCode.toLowerCase()) == 0) {
                    result = i;
                    break;
                }
            }
            if (result == -1) {
                for (int i = 0; i < localeCodes.length; i++) {
                    if (localeCodes[i].toLowerCase().substring(0, 2).compareTo(localeCode.toLowerCase().substring(0, 2)) == 0) {
                        result = i | 0x8000;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A negative localeIndex means look it up from localeCode, falling back to 0, the English
     * slot, when nothing matches.
     */
    public static void loadBabble(String babbleFilename, String localeCode, int localeIndex) {
        try {
            if (localeIndex < 0) {
                localeIndex = findLocaleIndex(localeCode);
                if (localeIndex == -1) {
                    localeIndex = 0;
                }
            }
            // Strips the partial-match flag: 0x8001 becomes 1.
            languageIndex = (byte) (localeIndex & 0x7FFF);
            String suffix = localeCodes[languageIndex];
            if(useAlternateEnglish) {
                if (suffix.compareTo("en-GB") == 0) {
                    suffix = "en-US";
                } else if (suffix.compareTo("en-US") == 0) {
                    suffix = "en-GB";
                }
            }
            InputStream resourceStream = null;
            try { resourceStream = babbleFilename.getClass().getResourceAsStream(babbleFilename + "." +suffix); } catch (Exception ex) {}
            // A missing en-US file falls back to the en-GB one.
            if( resourceStream == null && suffix.equals("en-US")) {
                resourceStream = babbleFilename.getClass().getResourceAsStream(babbleFilename+".en-GB");
            }
            // The file starts with a big-endian int giving the blob length, followed by that many
            // bytes.
            java.io.DataInputStream dis = new java.io.DataInputStream(resourceStream);
            babbleData = new byte[dis.readInt()];
            int len = 0;
            // read may return fewer bytes than asked, so the loop keeps reading until len reaches
            // the full length.
            while ((len += dis.read(babbleData, len, babbleData.length - len))
                   < babbleData.length)
                ;
            dis.close();
        } catch (IOException e) {
            "ERROR: Couldn't load babble file.".concat(String.valueOf(e));
        }
        // The stream is rebuilt on every call, so reading restarts at the blob's first byte.
        babbleStream = new java.io.DataInputStream(new java.io.ByteArrayInputStream(babbleData));
        collectGarbage();
    }

    public static String getAppProperty2(String propertyName) {
        return ((MIDlet) Main.midlet).getAppProperty(propertyName);
    }

    /**
     * Loads every non-null name into the players slot of the same index, then stops and
     * deallocates them all so none is playing.
     */
    public static void initSounds(String[] soundfiles) {
        soundFiles = soundfiles;
        players = new Player[soundFiles.length];
        for (int i = 0; i < soundfiles.length; i++) {
            if (soundfiles[i] != null)
                GameResources.loadSoundFile(i);
        }

        GameResources.stopAllSounds();
    }

    /**
     * Only type 1 is known; any other yields null.
     */
    private static String getMimeType(int type) {
        switch (type) {
            case 1:
                return "audio/midi";
            default:
                return null;
        }
    }

    public static void loadSoundFile(int soundindex) {
        loadSoundData(soundindex, null, 0);
    }

    /**
     * With data null the file "/" plus soundFiles[soundindex] is used, and only names ending in
     * ".mid" load, as audio/midi; any other name returns with the slot unchanged. With data given,
     * format picks the MIME type. Exceptions are swallowed, so a slot may stay null, which the
     * play and stop methods check for.
     */
    public static void loadSoundData(int soundindex, byte[] data, int format) {
        "LoadSound(".concat(String.valueOf(soundindex)).concat(")");
        try {
            if (data == null) {
                String soundfile = "/" + soundFiles[soundindex];
                "soundfile = ".concat(String.valueOf(soundfile));
                int handle = -1;
                if (soundfile.endsWith(".mid"))
                    handle = 1;

                if (handle == -1)
                    return;
                String mimeType = getMimeType(handle);
                InputStream is;
                if ((is = soundfile.getClass().getResourceAsStream(soundfile)) == null)
                    "is==null from ".concat(String.valueOf(soundfile));
                players[soundindex] = Manager.createPlayer(is, mimeType);
                "fxPlayer[".concat(String.valueOf(soundindex)).concat("] = ");
            } else {
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                players[soundindex] = Manager.createPlayer(is, getMimeType(format));

            }

            // Realizing now does the first stage of player setup ahead of time; playback
            // prefetches later.
            players[soundindex].addPlayerListener(SoundListener.getInstance());
            players[soundindex].realize();
        } catch (Exception e) {
            "load error ".concat(String.valueOf(e));
        }
    }

    /**
     * Stops everything before changing the flag, so nothing keeps playing once sound is switched
     * off.
     */
    public static void setSoundOn(boolean state) {
        stopAllSounds();
        soundOn = state;
    }

    public static void playSound2(int soundindex) {
        playSoundWithLoops(soundindex, 1, false);
    }

    /**
     * count goes to setLoopCount, where -1 in MMAPI means loop without end, as playSoundLooped
     * uses it. A sound starts only when soundOn, a real index, a loaded player and soundReady all
     * hold.
     */
    public static void playSoundWithLoops(int soundindex, int count, boolean looping) {
        "_isSoundOn: ".concat(String.valueOf(soundOn));
        if (!soundOn)
            return;
        "playSound soundindex=".concat(String.valueOf(soundindex));
        if (soundOn && soundindex != -1 && soundReady) {
            try {
                if (players[soundindex] == null) {
                    return;
                }

                players[soundindex].prefetch();
                players[soundindex].setLoopCount(count);
                players[soundindex].start();
                // Non-looping sounds are tracked in currentSound, looping ones in loopingSound.
                if (looping == false)
                    currentSound = soundindex;
                // Any started sound blocks further starts until stopLoopingSound runs, which
                // stopAllSounds and setSoundOn both call.
                soundReady = false;

                if (looping)
                    loopingSound = soundindex;
            } catch (Exception e) {
                "playSound(".concat(String.valueOf(soundindex)).concat(") error: ").concat(String.valueOf(e));
            }
        }
    }

    /**
     * currentSound is cleared whichever sound is stopped, and the player is deallocated, so the
     * next play prefetches it again. Errors are ignored.
     */
    public static void stopSound2(int soundindex) {
        if (players[soundindex] == null) {
            return;
        }

        try {
            currentSound = -1;
            players[soundindex].stop();
            players[soundindex].deallocate();
        } catch (Exception e) {

        }
    }


    /**
     * The looping sound goes first, which also sets soundReady back to true.
     */
    public static void stopAllSounds() {
        if (players == null)
            return;
        stopLoopingSound();
        for (int i = 0; i < players.length; i++) {
            "stopSound(".concat(String.valueOf(i)).concat(");");
            stopSound2(i);
        }
    }

    public static void playSoundLooped(int i, boolean stop) {
        playSoundWithLoops(i, -1, true);
    }

    /**
     * soundReady is set even when no looping sound is recorded, so this also re-enables playback.
     */
    public static void stopLoopingSound() {
        try {
            soundReady = true;
            if (loopingSound != -1) {
                stopSound2(loopingSound);
            }
            loopingSound = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Base name of the chunk files; chunk n is this prefix followed by the letter 'A' plus n.
     */
    private static String resourcePrefix = null;

    /**
     * Current chunk number, bytes already read from that chunk (each holds 65536) and its letter.
     */
    private static int chunkIndex = 0;
    private static int chunkOffset = 0;
    private static char chunkSuffix = 'A';
    private static InputStream chunkStream;


    /**
     * A 256-byte window; bufferStart is the file offset of buffer[0], with -256 meaning nothing
     * read yet.
     */
    private static byte[] buffer = null;
    private static int bufferStart = -1;

    /**
     * Marks the streaming state as set up, so fillBuffer then only rewinds position.
     */
    private static boolean bufferLoaded = false;
    /**
     * The whole file, header included, when inMemory; position is the read offset in either mode.
     */
    public static byte[] decodedData = null;
    public static int position = 0;
    /**
     * Selects whole-file loading over the streaming window and must be set before the first
     * fillBuffer.
     */
    public static boolean inMemory = false;
    private static byte[] twoByteBuf = new byte[2];
    private static byte[] oneByteBuf = new byte[1];
    /**
     * When true, closeStreamIfIdle keeps the chunk stream and window open between entry reads.
     */
    public static boolean keepOpen = false;

    private static boolean initialized = false;

    /**
     * Filled by loadTable from the header: total length, entry count and a flag byte, then each
     * entry's 3-byte offset and type byte. entryOffset and entrySize describe the entry last read
     * by readEntry.
     */
    public static int dataLength = -1;
    public static int entryCount = -1;
    public static int entryFlag = -1;
    public static int[] entryOffsets = null;
    public static byte[] entryTypes = null;
    public static int entryOffset;
    public static int entrySize;

    /**
     * fillBuffer rewinds position to 0 in both modes, so this seeks to distance from the file
     * start rather than skipping from the current place.
     */
    public static void skipBytes(int distance) {
        fillBuffer();
        advancePosition(distance);
    }

    /**
     * In streaming mode, every call after the first only rewinds position; readBuffer moves the
     * window when data is needed.
     */
    public static void fillBuffer() {
        if (! inMemory && bufferLoaded) {
            position = 0;
            return;
        }

        // The file is copied once into decodedData; later calls just rewind.
        if (inMemory) {
            if (decodedData != null) {
                // Do nothing...
            } else {
                if (buffer == null) {
                    buffer = new byte[256];
                }
                chunkIndex = 0;
                chunkOffset = 0;
                chunkSuffix = 'A';
                InputStream in = openResource(resourcePrefix + String.valueOf(chunkSuffix));
                boolean dataLen = false;
                // A provisional length so the loop runs for the first block, whose first three
                // bytes hold the real little-endian length: bytes 45 23 01 give 0x012345.
                dataLength = 6;
                try {
                    position = 0;
                    while (position < dataLength) {
                        // Each chunk file holds 65536 bytes, so after 256 blocks the file with the
                        // next letter is opened.
                        if (chunkOffset == 65536) {
                            chunkIndex++;
                            chunkOffset = 0;
                            chunkSuffix++;
                            in.close();
                            in = openResource(resourcePrefix + String.valueOf(chunkSuffix));
                        }
                        int got = 0;
                        int r;
                        // One read may return fewer bytes, so this loops until the block is full
                        // or the stream ends.
                        while (got < 256 && (r = in.read(buffer, got, 256 - got)) > 0) {
                            got += r;
                        }
                        if (! dataLen) {
                            dataLength = toUnsigned(buffer[0]);
                            dataLength += toUnsigned(buffer[1]) << 8;
                            dataLength += toUnsigned(buffer[2]) << 16;
                            dataLen = true;
                            decodedData = new byte[dataLength];
                        }
                        // The last block copies only the bytes left before dataLength.
                        int count = Math.min(256, dataLength - position);
                        System.arraycopy(buffer, 0, decodedData, position, count);
                        chunkOffset += 256;
                        position += 256;
                    }
                    in.close();
                } catch (Exception e) {
                }
            }
        } else {
            // Initialize...
            bufferStart = -256;
            // These sentinels, with bufferStart at -256, a full chunkOffset and the letter before
            // 'A', make the first readBuffer see a finished chunk, step the letter to 'A' and open
            // that file.
            chunkIndex = -1;
            chunkOffset = 65536;
            chunkSuffix = '@';
            bufferLoaded = true;
            if (buffer == null) {
                buffer = new byte[256];
            }
            try {
                // Errors are ignored here; readBuffer opens chunk 'A' itself on the first read.
                chunkStream.read(buffer);
            } catch (Exception e) {
            }
        }
        position = 0;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    public static int readUnsignedShort() {
        readBuffer(twoByteBuf);
        return twoByteBuf[0] & 0xFF | (twoByteBuf[1] & 0xFF) << 8;
    }

    /**
     * Each element receives one byte as a value from 0 to 255, not a 16-bit number; the array is
     * filled in place and returned, and null returns null without reading.
     */
    public static short[] readShorts(short[] s) {
        if (s != null) {
            byte[] tmp = new byte[s.length];
            readBuffer(tmp);
            for (int i = 0; i < s.length; i++) {
                s[i] = (short) (tmp[i] & 0xFF);
            }
        }
        return s;
    }

    public static byte[] readBytes(byte[] b) {
        if (b != null) {
            readBuffer(b);
        }
        return b;
    }

    public static short[] readShortArray(int len) {
        short[] s = new short[len];
        return readShorts(s);
    }

    public static int readUnsignedByte() {
        readBuffer(oneByteBuf);
        return oneByteBuf[0] & 0xFF;
    }

    /**
     * Fills the whole of buf starting at position and advances position by its length.
     */
    public static void readBuffer(byte[] buf) {
        int offset;
        int available;
        int count;
        int length = buf.length;
        offset = 0;
        if (! inMemory) {
            // A position before the window means a backward seek, so the stream is reopened from
            // chunk 'A' with the target position kept.
            if ((available = position - bufferStart) < 0) {
                int savePosition = position;
                closeStream();
                fillBuffer();
                position = savePosition;
                available = position - bufferStart;
            }
            do {
                // 256 or more means the target lies past the block now in the window.
                if (available >= 256) {
                    // Where the target would fall within the current chunk after reading forward;
                    // 65536 or more means a later chunk.
                    int space = chunkOffset + available - 256;
                    // Check space available...
                    if (space >= 65536) {
                        // Move window along...
                        int oldvalue = bufferStart - chunkOffset + 256;
                        // Whole chunks are passed over without reading them. After chunk A is
                        // fully read, bufferStart is 65280 and chunkOffset 65536; for position
                        // 65546, available is 266 and space 65546, so one step opens 'B' with
                        // bufferStart still 65280, and one block read then gives bufferStart 65536
                        // and available 10.
                        do {
                            space -= 65536;
                            oldvalue += 65536;
                            chunkIndex ++;
                            chunkSuffix ++;
                        } while (space >= 65536);
                        bufferStart = oldvalue - 256;
                        available = position - bufferStart;
                        chunkOffset = 0;
                        try {if (chunkStream != null) {chunkStream.close();}} catch (Exception e) {}
                        chunkStream = openResource(resourcePrefix + String.valueOf(chunkSuffix));
                    }
                    // Reads and discards blocks until the target lies inside the window: position
                    // 600 with bufferStart 0 reads two blocks, reaching bufferStart 512 and
                    // available 88.
                    do {
                        try {
                            int got = 0;
                            int r;
                            while (got < 256 && (r = chunkStream.read(buffer, got, 256 - got)) > 0) {
                                got += r;
                            }
                            bufferStart += 256;
                            chunkOffset += 256;
                            available -= 256;
                        } catch (Exception e) {}
                    } while (available >= 256);
                }
                // Copies only what the current block still holds; a request crossing the block end
                // loops, and the next pass reads the next block.
                count = Math.min(length, 256 - available);
                System.arraycopy(buffer, available, buf, offset, count);
                available += count;
                offset += count;
                position += count;
            } while ((length -= count) > 0);
        } else {
            // In memory, a read at or past dataLength returns leaving buf and position untouched.
            if (position >= dataLength) {
                return;
            }
            System.arraycopy(decodedData, position, buf, 0, length);
            position += length;
        }
    }

    public static void advancePosition(int distance) {
        position += distance;
    }

    /**
     * With keepOpen set, the window stays ready for the next read.
     */
    public static void closeStreamIfIdle() {
        if (! keepOpen) {
            closeStream();
        }
    }

    /**
     * Also drops the window and clears bufferLoaded, so the next fillBuffer sets streaming up
     * again.
     */
    public static void closeStream() {
        if (chunkStream != null) {
            try {
                chunkStream.close();
            } catch (Exception e) {
            }
        }
        chunkStream = null;
        buffer = null;
        bufferLoaded = false;
        collectGarbage();
    }

    public static short toUnsigned(byte b) {
        return (short) (b & 0xFF);
    }

    public static byte toByte(int i) {
        return (byte) i;
    }

    public static InputStream openResource(String fileLocation) {
        return fileLocation.getClass().getResourceAsStream(fileLocation);
    }

    /**
     * Runs only once; later calls return at once. The header is a 3-byte length, a 2-byte count
     * and a flag byte, then count records of a 3-byte offset and a type byte, all little-endian;
     * because readShorts yields 0 to 255 per byte, the sums are never negative.
     */
    public static void loadTable(String filePath2) {
        if (initialized) {
            return;
        }
        initialized = true;
        resourcePrefix = filePath2;
        fillBuffer();
        short[] s6Buffer = readShortArray(6);
        dataLength = s6Buffer[0] + (s6Buffer[1] << 8) + (s6Buffer[2] << 16);
        entryCount = s6Buffer[3] + (s6Buffer[4] << 8);
        entryFlag = s6Buffer[5];
        entryOffsets = new int[entryCount];
        entryTypes = new byte[entryCount];
        for (int i = 0; i < entryCount; i++) {
            short[] s4Buffer = new short[4];
            readShorts(s4Buffer);
            entryOffsets[i] = s4Buffer[0] + (s4Buffer[1] << 8) + (s4Buffer[2] << 16);
            // Type bytes above 127 turn negative here: 0xFD becomes -3.
            entryTypes[i] = (byte) s4Buffer[3];
        }
        initialized = true;
        closeStreamIfIdle();
    }

    /**
     * Stored types from -4 to -1 pass through, any other value gives 1, and 0 means no table is
     * loaded.
     */
    public static int getEntryType(int index) {
        if (entryTypes == null) {
            return 0;
        }
        if (entryTypes[index] < 0 && entryTypes[index] >= -4) {
            return entryTypes[index];
        }
        return 1;
    }

    /**
     * Only types -4 and -3 are read; every other type returns null. An entry begins with a 4-byte
     * record whose last three bytes are the little-endian payload size; its first byte is not
     * used.
     */
    public static byte[] readEntry(int index) {
        switch (getEntryType(index)) {
            case -4:
            case -3:
                entryOffset = entryOffsets[index];
                // An absolute seek to the entry's start.
                skipBytes(entryOffset);
                short[] s2Buffer = readShortArray(4);
                entryOffset += 4;
                entrySize = s2Buffer[1] + (s2Buffer[2] << 8) + (s2Buffer[3] << 16);
                // In memory the whole decodedData is returned, with entryOffset pointing at the
                // payload and entrySize giving its length, so the caller takes that slice.
                if (inMemory) {
                    closeStreamIfIdle();
                    return decodedData;
                }
                // A copy of just the payload, which is why entryOffset becomes 0.
                byte[] data = readBytes(new byte[entrySize]);
                entryOffset = 0;
                closeStreamIfIdle();
                return data;

        }
        return null;
    }
}
