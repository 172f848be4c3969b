import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does: MicroEmulator (headless) loads Browser with its own
 * class loader and the project's JAD. The program's classes are then reached by reflection through
 * that loader.
 */
public final class Emulator {
    public final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    public static Emulator start(String... jadOverrides) throws Exception {
        return launch("memory", jadOverrides);
    }

    /**
     * Starts with MicroEmulator's file record stores in the folder: it keeps them under
     * user.home/.microemulator/suite-NAME, so user.home points there before the first start.
     * A later start with the same folder (see restart) finds the stores the MIDlet left.
     */
    public static Emulator startWithStores(java.io.File folder, String... jadOverrides) throws Exception {
        System.setProperty("user.home", folder.getAbsolutePath());
        return launch("file", jadOverrides);
    }

    /**
     * Ends the MIDlet the way its Exit entry does (destroyApp, notifyDestroyed) and starts it again
     * with a fresh class loader, as a new run of the program on the same record stores.
     */
    public Emulator restart(String... jadOverrides) throws Exception {
        Object screen = get("AppResources", "screen");
        call(screen, "loadPage", callStatic("AppResources", "formatTag", 79), null, null, false);
        if (!waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000)) {
            throw new IllegalStateException("MIDlet not ended");
        }
        return launch("file", jadOverrides);
    }

    private static Emulator launch(String rms, String... jadOverrides) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String jad = "src/main/jad/Browser.jad";
        if (jadOverrides.length > 0) {
            java.io.File copy = java.io.File.createTempFile("browser", ".jad");
            StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(
                    java.nio.file.Paths.get(jad)), "UTF-8"));
            for (String line : jadOverrides) {
                text.append(line).append('\n');
            }
            java.nio.file.Files.write(copy.toPath(), text.toString().getBytes("UTF-8"));
            jad = copy.getPath();
        }
        Headless.main(new String[] {"--rms", rms, "--appclasspath", "target/classes", "Browser",
                "--propertiesjad", jad});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null) {
            throw new IllegalStateException("MIDlet not started");
        }
        return new Emulator(midlet);
    }

    /** The program's class of that name, as loaded by the emulator. */
    public Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public Object get(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    public static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    public Object callStatic(String className, String method, Object... args) throws Exception {
        return invoke(type(className), null, method, args);
    }

    public static Object call(Object target, String method, Object... args) throws Exception {
        return invoke(target.getClass(), target, method, args);
    }

    private static Object invoke(Class<?> type, Object target, String method, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits until the condition holds or the time runs out. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(50);
        }
        return Boolean.TRUE.equals(condition.call());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
