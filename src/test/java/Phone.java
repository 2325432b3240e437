import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as run.sh does (MicroEmulator, headless, 176x208, RealFootball.jad, the game's
 * classes and resources on the MIDlet class path) and reads and drives it through reflection, since the
 * MIDlet's classes live in the emulator's own class loader, a new one at each start. One game at a
 * time per test JVM.
 */
final class Phone {
    static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static ClassLoader loader;

    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        // the record stores are files in a folder of this JVM's own
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
        restart();
    }

    /** Starts the program (again, once the game has exited) on the same record stores. */
    static synchronized void restart() throws Exception {
        ClassLoader old = loader;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "176", "208", "--propertiesjad", "RealFootball.jad", "--appclasspath", "target/classes", "RealFootball"});
        MIDlet midlet = null;
        for (int i = 0; i < 100 && (midlet == null || midlet.getClass().getClassLoader() == old); i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            Thread.sleep(100);
        }
        loader = midlet.getClass().getClassLoader();
    }

    static Class cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Object get(String cls, String field) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int i(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    static void set(String cls, String field, Object value) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String cls, String name, Object target, Class[] types, Object[] args) throws Exception {
        Method m = cls(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** Presses and releases a device key, holding it for two frames. */
    static void key(int code) throws Exception {
        hold(code, true);
        Thread.sleep(200);
        hold(code, false);
        Thread.sleep(200);
    }

    /** Presses (down) or releases a device key; nothing once the MIDlet has ended. */
    static void hold(int code, boolean down) throws Exception {
        Object canvas = get("RealFootball", "canvas");
        if (canvas != null) {
            call("GameCanvas", down ? "keyPressed" : "keyReleased", canvas, new Class[] {int.class},
                    new Object[] {new Integer(code)});
        }
    }

    /** Waits until GameCanvas.field equals value; false after the timeout. */
    static boolean waitFor(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (i("GameCanvas", field) == value) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
