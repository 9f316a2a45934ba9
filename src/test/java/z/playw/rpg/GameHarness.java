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
            private final DisplayComponent dc = new NoUiDisplayComponent() {
                // One frame is painted at a time, so that screen() never copies half a frame.
                public synchronized void repaintRequest(int x, int y, int width, int height) {
                    super.repaintRequest(x, y, width, height);
                }
            };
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

    /** A copy of the last whole frame painted. */
    public static BufferedImage screen() {
        DisplayComponent dc = ctx.getDisplayComponent();
        synchronized (dc) {
            BufferedImage img = (BufferedImage) ((J2SEMutableImage) dc.getDisplayImage()).getImage();
            return new BufferedImage(img.getColorModel(), img.copyData(null), img.isAlphaPremultiplied(), null);
        }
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
        GameScene.hero.setPosition(x, y);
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

    /** Puts qty of item id in the bag (or with the gear) as the game stores a found or bought item. */
    public static void give(int id, int qty) {
        GameScene.hero.storeItem(new z.playw.actor.Equipment(z.playw.model.ScriptManager.getItem(id), qty));
    }

    /** A field of the world (GameScene) as an int or boolean, read for a check. */
    public static int worldInt(String name) throws Exception {
        Object v = field(Mid.gameScreen.world, name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** From play: left soft opens the menu, then right moves to tab t (0 Status .. 6 System). */
    public static void openTab(int t) throws Exception {
        key(SOFT_LEFT);
        while (worldInt("menuState") != t) {
            key(RIGHT);
        }
    }

    /** Presses a menu key once no icon is flying and no sparkle plays (the menu ignores keys then). */
    public static void menuKey(int code) throws Exception {
        waitFor("the menu to settle", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return worldInt("moving") == 0 && worldInt("effectActive") == 0;
            }
        });
        key(code);
    }

    /** The rightmost x of white (text, light at its anti-aliased edges) pixels in the box, or -1. */
    public static int whiteRight(int x0, int y0, int x1, int y1) {
        BufferedImage img = screen();
        for (int x = x1; x >= x0; x--) {
            for (int y = y0; y <= y1; y++) {
                int c = img.getRGB(x, y);
                if ((c >> 16 & 0xFF) > 0xE8 && (c >> 8 & 0xFF) > 0xE8 && (c & 0xFF) > 0xE8) {
                    return x;
                }
            }
        }
        return -1;
    }

    /** From play: the System tab's "back to title", confirmed; waits for the title menu. */
    public static void backToTitle() throws Exception {
        openTab(6);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        toTitle();
    }

    /** From the title menu with a save: Start, then Continue; waits until the saved scene runs. */
    public static void continueGame() throws Exception {
        key(FIRE);
        key(FIRE);
        waitForPlay();
    }

    /** Sends the hero to a stage and spawn point as a warp does, and waits until it runs. */
    public static void goToStage(final int stage, int x, int y) throws Exception {
        GameScene.spawnX = x;
        GameScene.spawnY = y;
        GameScene.stageId = stage;
        waitFor("stage " + stage, 30000, new Callable<Boolean>() {
            public Boolean call() {
                return GameScene.currentSceneId == stage;
            }
        });
        waitForPlay();
    }

    /** Gives the hero item id (a weapon or armour) and wears it, as the Gear tab does. */
    public static void wear(int id) {
        z.playw.actor.Equipment item = new z.playw.actor.Equipment(z.playw.model.ScriptManager.getItem(id), 1);
        GameScene.hero.storeItem(item);
        GameScene.hero.equipItem(item);
    }

    /** Turns the hero toward the foe with a short step, then swings once (FIRE). */
    public static void strike(Actor foe) throws Exception {
        int dx = foe.stats[17] - GameScene.hero.stats[17];
        int dy = foe.stats[18] - GameScene.hero.stats[18];
        key(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
        key(FIRE);
    }
}
