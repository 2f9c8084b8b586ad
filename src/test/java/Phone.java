/*
 * Runs GameMIDlet inside MicroEmulator with no window and gives tests reflective access to it.
 * Static fields and methods are reached by "Class.member" names through the MIDlet's class loader,
 * and public fields of the game's objects through the object overloads. press and hold post key
 * events and wait on the event thread, await polls a field, and screen and pixel read the
 * emulator's display image. close asks the game to stop before the next phone starts.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMIDlet in MicroEmulator without a window, in this JVM, as the phone does: the
 * emulator's MIDlet class loader loads the game, so the game's classes are reached by name.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    static {
        // This block comes before display and context in the file, so it runs before either is
        // built.
        System.setProperty("java.awt.headless", "true");
    }

    // The emulator keeps the device of its first start, so every phone shares one display.
    private static final DisplayComponent display = new NoUiDisplayComponent();
    /**
     * One context serves every Phone; its input, display and font objects are made once with the
     * class.
     */
    private static final EmulatorContext context = new EmulatorContext() {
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

        public java.io.InputStream getResourceAsStream(String name) {
            // Resources are looked up through the current MIDlet's class, so files such as "/m0"
            // come from the game's class loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    };
    public final MIDlet midlet;

    public Phone() throws Exception {
        Common emulator = new Common(context);
        // "--rms memory" keeps record stores in memory, and "GameMIDlet" names the class to start
        // on the default device.
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                        true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // The MIDlet current after start-up supplies the class loader for every lookup and is what
        // MenuTest's exit check compares against.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    public Class type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public Object get(String classAndField) throws Exception {
        return field(classAndField).get(null);
    }

    public int num(String classAndField) throws Exception {
        Object value = get(classAndField);
        // Booleans count as 1 or 0 and numbers are cut to int, so await can compare either kind
        // with an int.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0)
                : ((Number) value).intValue();
    }

    public void set(String classAndField, Object value) throws Exception {
        // Field.set only unboxes and widens: a Short suits a short field, but an Integer for a
        // short field throws IllegalArgumentException.
        field(classAndField).set(null, value);
    }

    // a field of one of the game's objects
    public int num(Object target, String name) throws Exception {
        // getField finds public fields only, unlike the static path, which uses getDeclaredField
        // and setAccessible.
        Object value = target.getClass().getField(name).get(target);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0)
                : ((Number) value).intValue();
    }

    public void set(Object target, String name, Object value) throws Exception {
        target.getClass().getField(name).set(target, value);
    }

    public Object player() throws Exception {
        Object game = get("MainCanvas.game");
        return game.getClass().getField("player").get(game);
    }

    // starts a level as level select does, and waits for play
    public void play(int level) throws Exception {
        await("MainCanvas.screen", 1, 3);
        set("GameWorld.level", Byte.valueOf((byte) level));
        // setScreen(7) starts the level set above, and the wait allows 5 s for screen 5, play.
        call("MainCanvas.setScreen", Byte.valueOf((byte) 7));
        await("MainCanvas.screen", 5, 5);
    }

    // holds a key for the given ticks of the game's 100 ms loop
    public void hold(int key, int ticks) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The key stays down for ticks × 100 ms, so 5 ticks is half a second, before the release
        // is sent and awaited.
        Thread.sleep(ticks * 100L);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        handled();
    }

    private Field field(String classAndField) throws Exception {
        // The split is at the last dot, so "GameMap.cameraX" gives class GameMap and field
        // cameraX.
        int dot = classAndField.lastIndexOf('.');
        Field field = type(classAndField.substring(0, dot))
                .getDeclaredField(classAndField.substring(dot + 1));
        field.setAccessible(true);
        return field;
    }

    // a static method of the game, by name
    public Object call(String classAndMethod, Object... args) throws Exception {
        int dot = classAndMethod.lastIndexOf('.');
        for (Method method : type(classAndMethod.substring(0, dot)).getDeclaredMethods()) {
            // The first declared method with that name and parameter count is invoked on null, so
            // only static methods work; getDeclaredMethods has no set order among same-count
            // overloads.
            if (method.getName().equals(classAndMethod.substring(dot + 1))
                    && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(classAndMethod);
    }

    // presses and releases a key, as the phone's keypad does, and waits until the game has
    // handled both
    public void press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        handled();
    }

    // The emulator hands keys to the game on its event thread, in order.
    private void handled() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the marker after the events queued before it, so its count-down means
        // both key events were handled; after 5 s the wait ends without an error.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    // waits up to the given seconds for a static field of the game to hold a value
    public void await(String classAndField, int value, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 20 ms, and past the deadline the error reports the last value, for example
        // "MainCanvas.screen is 0, not 1".
        while (num(classAndField) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(classAndField + " is " + num(classAndField) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    // waits up to the given seconds for a field of one of the game's objects to hold a value
    public void await(Object target, String name, int value, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (num(target, name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + num(target, name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    // what the screen shows now
    public BufferedImage screen() throws InterruptedException {
        // Waits up to 100 × 20 ms = 2 s for the first frame to exist.
        for (int i = 0; i < 100 && display.getDisplayImage() == null; i++) {
            Thread.sleep(20);
        }
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    public int pixel(int x, int y) throws InterruptedException {
        // The mask drops the alpha byte, so 0xff223366 compares as 0x223366.
        return screen().getRGB(x, y) & 0xffffff;
    }

    public void close() throws Exception {
        set("MainCanvas.stopped", Boolean.TRUE);
        // The 150 ms gives the running game time to see the stopped flag before the next test
        // makes a phone.
        Thread.sleep(150);
    }
}
