import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: one handset, the MIDlet started by MicroEmulator's headless launcher in this
 * JVM, driven by key codes through the emulator's display. One handset a JVM: MicroEmulator
 * keeps the running MIDlet in statics, so each test class runs in a fork of its own.
 */
public class Handset {
    public static final int L = -6, R = -7, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5;
    // BattleScreen states
    public static final int START = 0, PLACE_SHIP = 1, PLACE_CONFIRM = 2, READY = 3, PLAYER_TURN = 4, WIN = 6,
            ENEMY_TURN = 7, DISCONNECTED = 11, INFO = 12, BRIEFING = 17;

    public final Common emulator;
    public BattleShips midlet;

    public Handset(String... extraArgs) throws Exception {
        Headless headless = new Headless();
        emulator = (Common) get(headless, "emulator");
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(extraArgs));
        args.add("BattleShips");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        start();
    }

    /** Starts a new instance of the MIDlet in the same emulator (its record stores stay). */
    public void start() throws Exception {
        Object previous = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(true);
        waitFor("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof BattleShips
                && MIDletBridge.getCurrentMIDlet() != previous);
        midlet = (BattleShips) MIDletBridge.getCurrentMIDlet();
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public void key(int... codes) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int code : codes) {
            display.keyPressed(code);
            display.keyReleased(code);
            // Returns once the display's event thread has handled the key, or the key ended the MIDlet.
            CountDownLatch handled = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(handled::countDown);
            waitFor("key " + code + " handled", () -> handled.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
        }
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for: " + what);
            Thread.sleep(20);
        }
    }

    public static Object get(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    /** Answers the named MicroEmulator method with answer; other calls reach the real emulator. */
    public static void intercept(String method, InvocationHandler answer) {
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Handset.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, called, args) -> {
                    if (called.getName().equals(method)) return answer.invoke(proxy, called, args);
                    try {
                        return called.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    // Menus

    /** From the splash: any key, then the main menu. */
    public MenuScreen menu() throws Exception {
        waitFor("splash", () -> current() instanceof SplashScreen);
        key(L);
        waitFor("menu", () -> current() instanceof MenuScreen);
        return (MenuScreen) current();
    }

    public static int menuState(MenuScreen m) throws Exception {
        return (Integer) get(m, "menuState");
    }

    /** The highlighted row of the menu shown. */
    public static int row(MenuScreen m) throws Exception {
        return ((int[]) get(m, "selectedIndex"))[menuState(m)];
    }

    /** Moves the main menu's highlight down to the row and selects it. */
    public void select(MenuScreen m, int row) throws Exception {
        while (row(m) != row) key(DOWN);
        key(L);
    }

    /** Selects the main menu's row and waits for the screen it opens. */
    public <T> T open(MenuScreen m, int row, Class<T> screen) throws Exception {
        select(m, row);
        waitFor(screen.getName(), () -> screen.isInstance(current()));
        return screen.cast(current());
    }

    // Single-player battle

    public static int state(BattleScreen b) throws Exception {
        return (Integer) get(b, "state");
    }

    public static int num(BattleScreen b, String field) throws Exception {
        return (Integer) get(b, field);
    }

    public static Scenario board(BattleScreen b) throws Exception {
        return (Scenario) get(b, "scenario");
    }

    /** Main menu to the battle screen: New Game, Single Player, the style row, the setup row. */
    public BattleScreen newGame(int style, int setup) throws Exception {
        menu();
        key(L, L);
        for (int i = 0; i < style; i++) key(DOWN);
        key(L);
        for (int i = 0; i < setup; i++) key(DOWN);
        key(L);
        waitFor("battle", () -> current() instanceof BattleScreen);
        return (BattleScreen) current();
    }

    /** A new single-player battle of the style with Auto Setup, moved out to the player's turn. */
    public BattleScreen autoSetupBattle(int style) throws Exception {
        BattleScreen b = newGame(style, 1);
        waitState(b, READY);
        key(R);
        waitState(b, PLAYER_TURN);
        return b;
    }

    /** Waits for the battle state with no banner showing. */
    public static void waitState(BattleScreen b, int s) throws Exception {
        waitFor("battle state " + s, () -> state(b) == s && num(b, "bannerState") == 0);
    }

    /** Moves the cursor one cell at a time to column x, row y. */
    public void moveTo(BattleScreen b, int x, int y) throws Exception {
        while (num(b, "cursorCol") != x || num(b, "cursorRow") != y) {
            int cx = num(b, "cursorCol"), cy = num(b, "cursorRow");
            key(cx < x ? RIGHT : cx > x ? LEFT : cy < y ? DOWN : UP);
            waitFor("cursor moved", () -> num(b, "moveMode") == 0 && (num(b, "cursorCol") != cx || num(b, "cursorRow") != cy));
        }
    }

    public void fireAt(BattleScreen b, int x, int y) throws Exception {
        moveTo(b, x, y);
        key(FIRE);
        waitFor("shot", () -> board(b).isEnemyCellMarked(y, x));
    }
}
