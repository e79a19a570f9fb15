import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the MIDlet in MicroEmulator in-process, as org.microemu.app.Headless does, with an emulator
 * context of its own so a test sees the screen, platformRequest URLs, notifyDestroyed and errors.
 * Each start loads the game in a fresh MIDlet class loader, so its statics are read by reflection.
 */
final class MidletHarness {
    static final long TIMEOUT_MS = 20000;

    final List<String> platformRequests = new CopyOnWriteArrayList<String>();
    final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
    /** Resources the game asked for and the build does not hold. */
    final List<String> missingResources = new CopyOnWriteArrayList<String>();

    private final String[] args;
    private final Object screenLock = new Object();
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private volatile boolean destroyed;
    private volatile MIDlet midlet;
    private RecordStoreManager rms;

    private static volatile MidletHarness current;

    static {
        // Exceptions of MIDlet threads and printStackTrace calls reach MicroEmulator's Logger;
        // its appender list is not synchronized, so one appender is added once.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                MidletHarness h = current;
                if (h != null && e.getThrowable() != null) h.errors.add(e.getThrowable());
                if (h != null && e.getMessage().startsWith("Resource not found")) h.missingResources.add(e.getFormatedData());
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                MidletHarness h = current;
                if (h != null) h.errors.add(e);
            }
        });
    }

    private MidletHarness(String[] args) {
        this.args = args;
    }

    /** Starts mrcMIDlet with the descriptor jad and extra MicroEmulator options. */
    static MidletHarness start(String jad, String... extra) {
        // An explicit device, or a second start in the JVM reuses the first run's device.
        List<String> a = new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "--device", DeviceImpl.DEFAULT_LOCATION,
                "--resizableDevice", "240", "320"));
        a.addAll(Arrays.asList(extra));
        a.addAll(Arrays.asList("mrcMIDlet", "--propertiesjad", new File(jad).getAbsolutePath()));
        MidletHarness h = new MidletHarness(a.toArray(new String[0]));
        h.launch();
        return h;
    }

    /**
     * Starts mrcMIDlet with game.jad, its properties replaced or added by "Name: value" lines
     * (a line "Name:" drops the property).
     */
    static MidletHarness startWith(String... properties) throws Exception {
        Properties jad = new Properties();
        for (String line : Files.readAllLines(Paths.get("game.jad"), StandardCharsets.UTF_8)) put(jad, line);
        for (String line : properties) put(jad, line);
        StringBuilder text = new StringBuilder();
        for (String name : jad.stringPropertyNames()) text.append(name).append(": ").append(jad.getProperty(name)).append('\n');
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return start(file.getPath());
    }

    private static void put(Properties jad, String line) {
        int colon = line.indexOf(':');
        String value = line.substring(colon + 1).trim();
        if (value.isEmpty()) jad.remove(line.substring(0, colon));
        else jad.setProperty(line.substring(0, colon), value);
    }

    /** Stops this run and starts the MIDlet again with fresh statics on the same record stores. */
    MidletHarness restart() throws Exception {
        stop();
        MidletHarness h = new MidletHarness(args);
        h.rms = rms;
        h.launch();
        return h;
    }

    private void launch() {
        current = this;
        Common common = new Common(new Context()) {
            public void notifyDestroyed(MIDletContext c) {
                destroyed = true;
                super.notifyDestroyed(c);
            }
        };
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(new ArrayList<String>(Arrays.asList(args)), device, J2SEDevice.class);
        if (rms != null) common.setRecordStoreManager(rms);
        rms = common.getRecordStoreManager();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Ends the run: the game's frame loop stops and the MIDlet is destroyed. Game threads outlive
     * a MIDlet in MicroEmulator and act on whichever MIDlet is current, so the frame loop also
     * loses the MIDlet it would call notifyDestroyed on.
     */
    void stop() throws Exception {
        setStatic("GameCanvas2", "running", Boolean.FALSE);
        setStatic("MainMidlet", "instance", null);
        Object subscription = getStatic("mrcMIDlet", "instance2");
        if (subscription != null) {
            Object canvas = subscription.getClass().getField("canvas").get(subscription);
            canvas.getClass().getField("running").set(canvas, Boolean.FALSE);
        }
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (!destroyed && context != null) context.getMIDletAccess().destroyApp(true);
        current = null;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    /** The MIDlet's display, or null once it is destroyed. */
    DisplayAccess display() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        return context == null ? null : context.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, each held long enough for the game's frame loop to see it. */
    void key(int keyCode) throws Exception {
        press(keyCode);
        Thread.sleep(150);
        release(keyCode);
        Thread.sleep(150);
    }

    void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    /** Releases a key; a key that destroyed the MIDlet has nothing left to release. */
    void release(int keyCode) {
        DisplayAccess display = display();
        if (display != null) display.keyReleased(keyCode);
    }

    /** Shows another screen, so the game's canvas gets hideNotify; returns the canvas. */
    Displayable hide() {
        Displayable d = display().getCurrent();
        display().setCurrent(new Form(""));
        return d;
    }

    void show(Displayable d) {
        display().setCurrent(d);
    }

    void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object getStatic(String className, String field) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String className, String field) throws Exception {
        return ((Number) getStatic(className, field)).intValue();
    }

    void setStatic(String className, String field, Object value) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of a game class, or a method of a game object. */
    Object call(Object target, String method, Object... args) throws Exception {
        Class<?> c = target instanceof String ? gameClass((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The 20 ints the game saved in record 1 of its record store "sabodat". */
    int[] savedRecord() throws Exception {
        RecordStore store = rms.openRecordStore("sabodat", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] saved = new int[20];
        for (int i = 0; i < saved.length; i++) saved[i] = in.readInt();
        store.closeRecordStore();
        return saved;
    }

    /** Replaces the game's saved record (before a restart) with these ints. */
    void saveRecord(int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) out.writeInt(v);
        RecordStore store = rms.openRecordStore("sabodat", true);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Answers the sound prompt with the row (0 off, 1 on) and waits for the main menu. */
    void toMainMenu(int soundRow) throws Exception {
        waitForInt("Menu", "state", 1);
        choose(soundRow);
        waitForMenu(2);
    }

    /** Waits for the menu state, then for the next frame: the state is set before its rows and texts. */
    void waitForMenu(int state) throws Exception {
        waitForInt("Menu", "state", state);
        final Object frame = getStatic("GameController", "frameStart");
        waitFor("the next frame", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !frame.equals(getStatic("GameController", "frameStart"));
            }
        });
    }

    /** Moves the menu selection to the row with the direction keys and confirms with fire. */
    void choose(int row) throws Exception {
        for (int i = 0; i < 20 && getInt("Menu", "selection") != row; i++) key(getInt("Menu", "selection") > row ? -1 : -2);
        key(-5);
    }

    static void waitFor(String message, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!Boolean.TRUE.equals(cond.call())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout waiting for " + message);
            Thread.sleep(10);
        }
    }

    void waitForInt(final String className, final String field, final int expected) throws Exception {
        waitFor(className + "." + field + " == " + expected, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt(className, field) == expected;
            }
        });
    }

    /** Copy of the emulated screen, or null before the first paint. */
    BufferedImage screenshot() {
        synchronized (screenLock) {
            J2SEMutableImage img = (J2SEMutableImage) screen.getDisplayImage();
            if (img == null) return null;
            BufferedImage src = (BufferedImage) img.getImage();
            BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(src, 0, 0, null);
            return copy;
        }
    }

    /** Headless's emulator context, with a locked screen and recorded platformRequest URLs. */
    private final class Context implements EmulatorContext {
        private final DisplayComponent display = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) {
                screen.addDisplayRepaintListener(l);
            }

            public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                screen.removeDisplayRepaintListener(l);
            }

            public MutableImage getDisplayImage() {
                return screen.getDisplayImage();
            }

            public void repaintRequest(int x, int y, int w, int h) {
                synchronized (screenLock) {
                    screen.repaintRequest(x, y, w, h);
                }
            }
        };
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return display;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            platformRequests.add(url);
            return false;
        }
    }
}
