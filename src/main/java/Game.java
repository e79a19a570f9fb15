/*
 * Runs the core of the game: it is created once as a static singleton, reads app properties, and
 * drives a state machine (0 before init, 1 splash, 2 slides, 3 loading, 4 play, 6 exiting) that
 * the canvas calls through update and paint on each frame. update changes the static state and
 * paint only draws it. Both check the transition field first, so a pause or an interrupted startup
 * stops normal frames. The file also handles the settings record, sound and music through
 * Platform, the locale list, and text lookup that picks between a loaded string table and
 * font-owned texts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game
{
    /**
     * Column of the strings table used for lookups; setStrings resets it to 0 and setLanguage sets
     * it.
     */
    private static int languageIndex = 0;
    private static int languageCount = 0;
    /**
     * Indexed [textId][languageIndex]; its row count is stored in languageCount and acts as the
     * cut-off between table texts and font texts.
     */
    private static String[][] strings = null;
    public static int screenWidth;
    public static int screenHeight;
    public static int drawX;
    public static int drawY;
    public static Engine view;
    public static Game instance = new Game();
    public static GameScreen gameScreen;
    public static MenuScreen levelScreen;
    public static IntroScreen introScreen;
    /**
     * Set by logic code and cleared by paint, so a frame is drawn only after something changed,
     * unless forceRedraw is set.
     */
    public static boolean needsRedraw = true;
    public static String appName;
    public static String appVersion;
    public static String vendor;
    public static boolean isFullVersion = true;
    public static String label;
    public static boolean menuEnabled = false;
    public static boolean exitEnabled = false;
    public static String url;
    public static boolean hasUrl = false;
    /**
     * 0 until init finishes, 1 splash, 2 slides, 3 loading, 4 play, 6 exiting; updateState also
     * treats 5 like 4.
     */
    public static int state = 0;
    public static boolean suspended = false;
    public static int frameTime;
    public static long frameStart = 1L;
    public static long pausedTotal;
    public static long pauseStart;
    /**
     * 0 runs normally, 1 shows the pause screen until resumePending turns nonzero, 2 freezes
     * update until resetTransition clears it.
     */
    public static int transition = 0;
    public static int resumePending;
    public static short slideIndex;
    public static long stateStart;
    /**
     * Twenty ints stored as one record: [0] is the sound flag, [1] the saved language index and
     * [2] starts at 1.
     */
    public static int[] saveData = new int[20];
    public static int progress = 0;
    public static int loadIndex;
    /**
     * Holds the last six 4-bit key values, newest in the lowest nibble.
     */
    public static int keyHistory = 0;
    /**
     * Bit i is set once cheat code i has been entered.
     */
    public static int unlockMask = 0;
    /**
     * Soft key settings saved by updateState before it blanks them, and restored when play
     * resumes.
     */
    public static int startX;
    public static int startY;
    public static int startZ;
    public static int[] localeList;
    public static int localeCount = 0;
    public static boolean forceRedraw = false;
    /**
     * Sound index of the looping music now playing, or -1 when there is none; while it is not -1,
     * playSfx stays silent.
     */
    public static int currentSfx = -1;
    /**
     * Indices 0 to 6 are effects and index 7 is the music file, reached as 7 + sound in startSfx.
     */
    public static final String[] soundFiles = { "attack.wav", "click.wav", "crumple.wav", "exp.wav", "open.wav", "pistol.wav", "stealth.wav", "theme.mid" };

    public static int pauseCount = 0;
    public static int keyInput;
    public static String demoValue;
    /**
     * One slot per imageTable entry group; loadSprite fills a slot and unloadSprite empties it.
     */
    public static Sprite[] sprites = new Sprite[42];
    public static BitmapFont[] fonts = new BitmapFont[4];

    public static int keyCode;
    public static int keyRepeat;

    /**
     * Runs only once, while state is still 0, and leaves state at 1 so the splash starts. The
     * order matters: locales come before the screens, the image pack opens before sprites are
     * needed, and defaults are set before loadSave overwrites them.
     */
    public final void init()
    {
        if (state != 0) {
            return;
        }
        Game.view = Platform.getEngine();
        screenWidth = Engine.width;
        screenHeight = Engine.height;
        drawX = Engine.originX;
        drawY = Engine.originY;
        pausedTotal = 0L;
        vendor = Platform.getProperty("MIDlet-Vendor");
        appName = Platform.getProperty("MIDlet-Name");
        appVersion = new StringBuffer().append("v").append(Platform.getProperty("MIDlet-Version")).toString();
        // Any exception here leaves menuEnabled and exitEnabled at their earlier values.
        try
        {
            String setup = Platform.getProperty("HO-BuySetup");
            String lower = setup.toLowerCase();
            if (lower.indexOf("menu") != -1)
                menuEnabled = true;
            else
                menuEnabled = false;
            if (lower.indexOf("exit") != -1)
                exitEnabled = true;
            else
                exitEnabled = false;
        }
        catch (Exception exception)
        {
        }
        // If reading or trimming the property fails, isFullVersion stays true.
        try
        {
            demoValue = Platform.getProperty("HO-Demo");
            // Un valor concreto de HO-Demo marca la version de prueba
            if (demoValue.trim().hashCode() == -2112829397)
                isFullVersion = false;
        }
        catch (Exception exception)
        {
        }
        initLocales();
        gameScreen = new GameScreen(this);
        levelScreen = new MenuScreen(this);
        introScreen = new IntroScreen(this);
        loadResources();
        initDefaults();
        loadSave();
        MenuScreen.init();
        initSound();
        progress = 0;
        MenuScreen.refresh();
        suspended = false;
        state = 1;
        needsRedraw = true;
        transition = 0;
    }

    public final void exitGame()
    {
        try
        {
            // Setting state 6 before exit makes update skip the music restart if a resume arrives
            // during shutdown.
            state = 6;
            if (hasUrl)
                tryLoad(url);
            Platform.exit();
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Returns false if Platform.openUrl throws, so exitGame still reaches Platform.exit.
     */
    private static boolean tryLoad(String address)
    {
        boolean opened = false;
        try
        {
            opened = Platform.openUrl(address);
        }
        catch (Exception exception)
        {
        }
        return opened;
    }

    public static void resetTransition()
    {
        if (transition == 2)
            transition = 0;
    }

    public static void markTime()
    {
        frameStart = System.currentTimeMillis();
    }

    /**
     * view.tick runs on every call, even while paused; the state logic runs only when transition
     * is 0.
     */
    public static void update()
    {
        view.tick();
        if (transition == 2)
            return;
        if (transition > 0)
        {
            if (resumePending != 0)
            {
                // The whole pause is added to pausedTotal, so the frameTime of the next frame does
                // not include it.
                pausedTotal += System.currentTimeMillis() - pauseStart;
                transition = 0;
                view.setSoftKeys(startX, startY, startZ);
                initSound();
                if (Platform.soundOn)
                {
                    // When sound is on, this blocks the update thread in 50 ms sleeps until
                    // PlayerStateListener reports a player event other than deviceUnavailable.
                    while (!PlayerStateListener.playing)
                        try
                        {
                            Thread.sleep(50L);
                        }
                        catch (Exception exception)
                        {
                        }
                }
                // The menu music restarts only in play state with GameScreen.mode at least 2;
                // currentSfx is cleared first because startSfx does nothing while it is set.
                if ((!suspended) && (state == 4) && (GameScreen.mode >= 2) && (Platform.soundOn))
                    if (state != 6)
                    {
                        currentSfx = -1;
                        startSfx(0);
                    }
                needsRedraw = true;
            }
            return;
        }
        long previousStart = frameStart;
        // frameStart is kept on a clock that has pausedTotal taken off. For example, with a
        // previous value of 10000, the clock at 10500 and pausedTotal 300, frameStart becomes
        // 10200 and frameTime becomes 200.
        frameStart = System.currentTimeMillis() - pausedTotal;
        frameTime = (int)(frameStart - previousStart);
        // While the canvas is paused, the splash and slide timers stop, but loading and play keep
        // going.
        if (MainCanvas.instance.paused)
            if ((state == 1) || (state == 2))
                return;
        switch (state)
        {
        case 1:
            updateIntro();
            return;
        case 2:
            updateSlides();
            return;
        case 3:
            updateLoading();
            return;
        case 4:
            if (GameScreen.mode != 0)
                if (keyInput != -1)
                {
                    // The last six keys are compared with the cheat codes
                    keyHistory = (keyHistory << 4) + keyInput & 0xFFFFFF;
                    // The check runs after every key, so a code matches as soon as its last key is
                    // pressed; a repeated match only sets the same bit again.
                    for (int i = 0; i < MenuScreen.cheatCodes.length; i++)
                        if (keyHistory == MenuScreen.cheatCodes[i])
                        {
                            unlockMask |= 1 << i;
                            MenuScreen.refresh();
                        }
                }
            GameScreen.update();
        }
    }

    /**
     * The Graphics object is handed to every screen before drawing, because their paint methods
     * read it from static fields.
     */
    public static void paint(Graphics graphics)
    {
        MenuScreen.graphics = graphics;
        IntroScreen.graphics = graphics;
        GameScreen.graphics = graphics;
        if (transition > 0)
        {
            if (transition == 1)
                MenuScreen.paintPause();
            return;
        }
        // forceRedraw is never cleared here, so while it is set every frame is drawn.
        if ((!needsRedraw) && (!forceRedraw))
            return;
        needsRedraw = false;
        switch (state)
        {
        case 1:
            paintIntro(graphics);
            return;
        case 2:
            paintSlides(graphics);
            return;
        case 3:
            MenuScreen.paintLoading(progress);
            return;
        case 4:
            GameScreen.paint();
        }
    }

    /**
     * Stops all audio, then freezes startup states with transition 2 or opens the pause screen for
     * play states. The pause is skipped when GameScreen.mode is 0 or a transition is already
     * active.
     */
    public static void updateState()
    {
        stopSfx();
        stopSound();
        if ((transition == 0) && (state <= 2))
        {
            transition = 2;
            stateStart = System.currentTimeMillis();
        }
        if ((transition == 0) && (state >= 4) && (state <= 5))
            if (GameScreen.mode != 0)
            {
                transition = 1;
                pauseStart = System.currentTimeMillis();
                startX = Engine.softKeyLeft;
                startY = Engine.softKeyRight;
                // The soft keys are blanked and the key state is cleared, so keys held before the
                // pause do not carry into it.
                startZ = Engine.softKeyMode;
                view.setSoftKeys(-1, -1, 0);
                Engine.keyState = 0;
                resumePending = 0;
                pauseCount = 0;
                MenuScreen.pauseCounter = 32;
            }
        if (GameScreen.mode == 0)
            needsRedraw = true;
    }

    /**
     * The clip is reset to the full screen first, so an earlier clip cannot limit the fill.
     */
    public static void fillBackground(Graphics graphics, int color)
    {
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sprite 0 is loaded on the first call, and that call starts the 2000 ms timer. After that the
     * splash moves to the slides, or goes straight to loading when findResource(6) returns -2.
     */
    private static void updateIntro()
    {
        if (sprites[0] == null)
        {
            loadSprite(0);
            needsRedraw = true;
            stateStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - stateStart > 2000L)
        {
            unloadSprite(0);
            if (Platform.findResource(6) == -2)
            {
                resetLevel();
                state = 3;
                needsRedraw = true;
            }
            else
            {
                state = 2;
                needsRedraw = true;
                loadSprite(1);
                stateStart = System.currentTimeMillis();
                slideIndex = 0;
            }
        }
    }

    private static void paintIntro(Graphics graphics)
    {
        if (sprites[0] == null)
            return;
        // 16777215 is 0xFFFFFF, white in the RGB value that setColor takes.
        fillBackground(graphics, 16777215);
        Sprite.draw(graphics, sprites[0], drawX, drawY, 1536);
    }

    /**
     * Each slide stays for 2000 ms. With slideIndex 0, sprite 1 is dropped, the index becomes 1,
     * and sprite 2 is loaded unless findResource(7) returns -2. On the next step the index reaches
     * 2 and loading starts.
     */
    private static void updateSlides()
    {
        if (System.currentTimeMillis() - stateStart > 2000L)
        {
            unloadSprite(1 + slideIndex);
            slideIndex = (short)(slideIndex + 1);
            needsRedraw = true;
            if ((Platform.findResource(6 + slideIndex) == -2) || (slideIndex >= 2))
            {
                resetLevel();
                state = 3;
            }
            else
            {
                loadSprite(1 + slideIndex);
                stateStart = System.currentTimeMillis();
            }
        }
    }

    private static void paintSlides(Graphics graphics)
    {
        fillBackground(graphics, 16777215);
        Sprite.draw(graphics, sprites[(1 + slideIndex)], drawX, drawY, 1536);
    }

    /**
     * Rewinds the load list so that loadStep starts again from its first entry.
     */
    private static void resetLevel()
    {
        MenuScreen.prepareLoading();
        progress = 0;
        loadIndex = 0;
    }

    /**
     * Loads one sprite per frame and redraws the progress bar each time, so the screen stays live
     * while resources arrive.
     */
    private static void updateLoading()
    {
        needsRedraw = true;
        progress = loadStep();
        if (progress == 256)
        {
            Platform.finishLoading();
            // Progress 256 means loadStep has gone through the whole list. The mode argument is
            // -(row + 1) for the row of the saved language, so row 0 gives -1.
            int row = 0;
            for (int i = 0; i < localeCount; i++)
                if (localeList[i] == saveData[1])
                    row = i;
            GameScreen.setMode(0, -row - 1);
            state = 4;
        }
    }

    // Loads the next sprite in the list and returns the progress out of 256
    private static int loadStep()
    {
        short spriteIndex = MenuScreen.loadList[loadIndex];
        try
        {
            loadSprite(spriteIndex);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        loadIndex += 1;
        return (loadIndex << 8) / MenuScreen.loadList.length;
    }

    private static void loadResources()
    {
        Sprite.openPack("/img.dat");
        MenuScreen.initImages();
    }

    /**
     * imageTable holds four shorts per sprite: entry 0 is the resource id and entry 3 is the frame
     * count. Sprite 3, for example, reads entries 12 and 15. When findResource returns -2, the
     * slot keeps its old value.
     */
    public static void loadSprite(int index)
    {
        index <<= 2;
        if (Platform.findResource(MenuScreen.imageTable[index]) == -2)
            return;
        short frames = MenuScreen.imageTable[(index + 3)];
        sprites[(index >> 2)] = Sprite.create(MenuScreen.imageTable[index], frames);
        sprites[(index >> 2)].load();
    }

    public static void unloadSprite(int index)
    {
        sprites[index] = null;
    }

    /**
     * GameScreen mode 30 draws with font 0; every other mode draws with font 1.
     */
    public static void drawLabel(Graphics graphics, int textId, int x, int y, int anchor)
    {
        if (GameScreen.mode == 30)
        {
            drawText(fonts[0], graphics, textId, x, y, anchor);
            return;
        }
        drawText(fonts[1], graphics, textId, x, y, anchor);
    }

    private static void initDefaults()
    {
        saveData[0] = 1;
        setSoundEnabled(true);
        saveData[1] = 0;
        saveData[2] = 1;
        MenuScreen.resetOptions();
    }

    /**
     * If the store cannot be opened, defaults are set and the method returns early, as it does for
     * an empty store. In both cases Platform.savedLanguage and the sound flag are not updated
     * here.
     */
    private static void loadSave()
    {
        Object spare = null;
        Object store = null;
        try
        {
            store = RecordStore.openRecordStore("sabodat", false);
        }
        catch (Exception exception)
        {
            initDefaults();
            return;
        }
        try
        {
            if (((RecordStore)store).getNumRecords() == 0)
            {
                ((RecordStore)store).closeRecordStore();
                return;
            }
            byte[] record = ((RecordStore)store).getRecord(1);
            ((RecordStore)store).closeRecordStore();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // A record shorter than 80 bytes makes readInt throw partway. The ints read before
            // that are kept, the rest keep their defaults, and the code still applies the language
            // and sound settings below.
            for (int i = 0; i < 20; i++)
                saveData[i] = dataStream.readInt();
        }
        catch (Exception exception)
        {
        }
        Platform.savedLanguage = (byte)saveData[1];
        if (saveData[0] == 0)
            setSoundEnabled(false);
        else
            setSoundEnabled(true);
    }

    /**
     * Creates the store if needed and writes the twenty ints as 80 bytes. Record 1 is replaced
     * when the store has any records; otherwise the data is added as a new record.
     */
    public static void writeSave()
    {
        Object store = null;
        try
        {
            store = RecordStore.openRecordStore("sabodat", true);
        }
        catch (Exception exception)
        {
            return;
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            for (int i = 0; i < 20; i++)
                dataStream.writeInt(saveData[i]);
        }
        catch (IOException exception)
        {
            return;
        }
        byte[] record = byteStream.toByteArray();
        try
        {
            if (((RecordStore)store).getNumRecords() > 0)
                ((RecordStore)store).setRecord(1, record, 0, record.length);
            else
                ((RecordStore)store).addRecord(record, 0, record.length);
            ((RecordStore)store).closeRecordStore();
        }
        catch (RecordStoreException exception)
        {
            try { ((RecordStore)store).closeRecordStore(); } catch (RecordStoreException e) {}
        }
    }

    /**
     * Stops every player before reloading the sound list, so no old player keeps running.
     */
    public static void initSound()
    {
        Platform.stopAll();
        Platform.loadSounds(soundFiles);
    }

    public static void playSfx(int sound)
    {
        System.out.println(new StringBuffer().append("Play SFX = ").append(sound).toString());
        if (currentSfx == -1)
            Platform.playSound(sound);
    }

    /**
     * Starts looping music from soundFiles index 7 + sound; startSfx(0) plays the eighth file, the
     * MIDI theme. It does nothing while other music is current.
     */
    public static void startSfx(int sound)
    {
        if (currentSfx == -1)
        {
            Platform.playMusic(7 + sound, true); currentSfx = sound;
        }
    }

    public static void stopSfx()
    {
        if (currentSfx != -1)
        {
            Platform.stopMusic(); currentSfx = -1;
        }
    }

    public static void setSoundEnabled(boolean enabled)
    {
        Platform.setSoundEnabled(enabled);
    }

    public static void stopSound()
    {
        currentSfx = -1;
        Platform.stopAll();
    }

    /**
     * Fills localeList with the indices whose localeAvailable flag is set. For example, flags
     * {true, false, true} give {0, 2} and a localeCount of 2. The message is printed when this
     * count differs from Platform.localeCount.
     */
    private static void initLocales()
    {
        Platform.detectLocales();
        localeList = new int[Platform.localeCount];
        localeCount = 0;
        for (int i = 0; i < Platform.localeAvailable.length; i++)
            if (Platform.localeAvailable[i])
                localeList[(localeCount++)] = i;
        if (localeCount != Platform.localeCount)
            System.out.println("CheckForceLocale!");
    }

    /**
     * Loads the language pack, then reads the per-language URL and label properties named with
     * that language's code. A missing URL turns off both the menu and exit options.
     */
    public static void setLanguage(int language)
    {
        Platform.loadLanguage("/language", null, language);
        setLanguageIndex(language);
        setSoundEnabled(Platform.soundDefault);
        url = Platform.getProperty(new StringBuffer().append("HO-URL-").append(Platform.languageCodes[language]).toString());
        label = decodeUnicode(Platform.getProperty(new StringBuffer().append("HO-Label-").append(Platform.languageCodes[language]).toString()));
        if (label != null)
            if (label.length() > 16)
                label = label.substring(0, 16);
        if (url == null)
        {
            menuEnabled = false;
            exitEnabled = false;
        }
    }

    /**
     * Replaces each backslash-u escape with its character. For example, "A", a backslash, "u0042"
     * gives "AB": the backslash becomes the decoded character and the u and its four digits are
     * deleted. The result is then cut to 16 characters.
     */
    private static String decodeUnicode(String text)
    {
        if ((text == null) || (text.indexOf("\\u") < 0))
            return text;
        StringBuffer buffer = new StringBuffer(text);
        int i = 0;
        char[] hexDigits = new char[4];
        do
        {
            if (buffer.charAt(i++) == '\\')
                if (buffer.charAt(i) == 'u')
                {
                    buffer.getChars(i + 1, i + 5, hexDigits, 0);
                    buffer.setCharAt(i - 1, (char)Integer.parseInt(new String(hexDigits), 16));
                    buffer.delete(i, i + 5);
                }
        }
        while (i < buffer.length());
        text = buffer.toString();
        if (text != null)
            if (text.length() > 16)
                text = text.substring(0, 16);
        return text;
    }

    private static void readLocale(DataInputStream stream)
    {
        BitmapFont.readStrings(stream, languageCount);
    }

    /**
     * Ids below the table's row count are looked up in the table from then on, and the column is
     * reset to language 0.
     */
    public static void setStrings(String[][] table)
    {
        strings = table;
        languageCount = strings.length;
        languageIndex = 0;
    }

    public static void setLanguageIndex(int index)
    {
        languageIndex = index;
    }

    /**
     * Table texts are encoded through the font. Text 46 in language 0 has its <1> and <2> markers
     * removed. All other ids return the font's own bytes.
     */
    public static byte[] loadText(BitmapFont font, int textId)
    {
        if (textId < languageCount)
            return font.encode(strings[textId][languageIndex]);
        if ((languageIndex == 0) && (textId == 46))
        {
            byte[] bytes = font.textBytes(textId);
            String text = new String(bytes);
            String marker = "<1>";
            String replacement = "";
            String result = replaceAll(text, marker, replacement);
            result = replaceAll(result, "<2>", "");
            return result.getBytes();
        }
        return font.textBytes(textId);
    }

    public static int drawText(BitmapFont font, Graphics graphics, int textId, int x, int y, int anchor)
    {
        if (textId < languageCount)
            return font.drawString(graphics, strings[textId][languageIndex], x, y, anchor);
        return font.drawTextId(graphics, textId, x, y, anchor);
    }

    /**
     * Table strings are drawn on one line; only font-owned texts are wrapped to width.
     */
    public static int drawTextAt(BitmapFont font, Graphics graphics, int textId, int x, int y, int width, int anchor)
    {
        if (textId < languageCount)
            return font.drawString(graphics, strings[textId][languageIndex], x, y, anchor);
        return font.drawWrapped(graphics, font.decode(font.textBytes(textId)), x, y, width, anchor);
    }

    /**
     * Always decodes through font 1, skipping the string table even for low ids.
     */
    public static String getText(int textId)
    {
        return fonts[1].decode(fonts[1].textBytes(textId));
    }

    /**
     * Cuts off the text after each match and keeps what came before it. For example, "a<1>b" with
     * target "<1>" and replacement "" gives "a", then appends the rest "b", giving "ab".
     */
    private static String replaceAll(String text, String target, String replacement)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; (i = text.indexOf(target)) != -1; text = text.substring(i + target.length()))
            buffer.append(new StringBuffer().append(text.substring(0, i)).append(replacement).toString());
        buffer.append(text);
        return buffer.toString();
    }
}
