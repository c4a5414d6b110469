import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: one handset, the MIDlet started by MicroEmulator's headless launcher in this
 * JVM, driven by key codes through the emulator's display.
 */
public class Handset {
    public final Common emulator;
    public BattleShips midlet;

    public Handset(String... extraArgs) throws Exception {
        System.setProperty("java.awt.headless", "true");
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
        midlet = null;
        emulator.initMIDlet(true);
        waitFor("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof BattleShips);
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
            Thread.sleep(100);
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
}
