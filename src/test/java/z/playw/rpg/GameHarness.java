package z.playw.rpg;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import z.playw.actor.Actor;

/**
 * Runs the whole MIDlet in the test's JVM the way MicroEmulator's Headless launcher does (record
 * stores in memory), and sends keys as the emulator maps them. One game per JVM.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static EmulatorContext ctx;
    private static DisplayAccess display;

    private GameHarness() {
    }

    /** Starts the MIDlet and waits until its GameScreen is on the display. */
    public static synchronized void boot() throws Exception {
        if (display != null) {
            return;
        }
        ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "z.playw.rpg.Mid"));
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        waitFor("the game screen", 20000, new Callable<Boolean>() {
            public Boolean call() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
                        && MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() instanceof GameScreen;
            }
        });
        display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = Boolean.FALSE;
            }
            if (Boolean.TRUE.equals(ok)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses and releases a key, leaving the game loop a few ticks for each. */
    public static void key(int code) throws Exception {
        press(code);
        Thread.sleep(200);
        release(code);
        Thread.sleep(200);
    }

    public static void press(int code) {
        display.keyPressed(code);
    }

    public static void release(int code) {
        display.keyReleased(code);
    }

    /** Holds a key for the given time. */
    public static void hold(int code, long millis) throws Exception {
        press(code);
        Thread.sleep(millis);
        release(code);
        Thread.sleep(200);
    }

    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) ctx.getDisplayComponent().getDisplayImage()).getImage();
    }

    /** A private or package field of the game, read for a check. */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = null;
        for (Class<?> c = type; f == null && c != null; c = c.getSuperclass()) {
            try {
                f = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    public static int screenState() throws Exception {
        return ((Number) field(GameScreen.class, "screenState")).intValue();
    }

    /** Waits for the title menu after the intro. */
    public static void toTitle() throws Exception {
        boot();
        waitFor("the title menu", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screenState() == 2 && !Mid.gameScreen.loading;
            }
        });
        Thread.sleep(300);
    }

    /** From the title menu: New game (no save yet), then waits until the scene runs. */
    public static void newGame() throws Exception {
        toTitle();
        key(FIRE);
        waitForPlay();
    }

    public static void waitForPlay() throws Exception {
        waitFor("the scene to run", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screenState() == 3 && GameScreen.sceneState == 2 && GameScene.mode == 0
                        && !Mid.gameScreen.loading;
            }
        });
        Thread.sleep(300);
    }

    /** Puts the hero at a point of the current scene (feet), as a walk would. */
    public static void placeHero(int x, int y) {
        GameScene.state.setPosition(x, y);
    }

    /** The first actor of the scene with the given kind, or null. */
    public static Actor actorOfKind(int kind) {
        for (int i = 0; i < GameScene.actorCount; i++) {
            Actor a = GameScene.actors[i];
            if (a != null && a.kind == kind) {
                return a;
            }
        }
        return null;
    }
}
