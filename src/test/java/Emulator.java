import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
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
        return launch("memory", null, jadOverrides);
    }

    /** Starts on another device: a MicroEmulator device descriptor on the class path. */
    public static Emulator startOn(String device, String... jadOverrides) throws Exception {
        return launch("memory", device, jadOverrides);
    }

    /**
     * Starts with MicroEmulator's file record stores in the folder: it keeps them under
     * user.home/.microemulator/suite-NAME, so user.home points there before the first start.
     * A later start with the same folder (see restart) finds the stores the MIDlet left.
     */
    public static Emulator startWithStores(java.io.File folder, String... jadOverrides) throws Exception {
        System.setProperty("user.home", folder.getAbsolutePath());
        return launch("file", null, jadOverrides);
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
        return launch("file", null, jadOverrides);
    }

    private static Emulator launch(String rms, String device, String... jadOverrides) throws Exception {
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
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", rms,
                "--appclasspath", "target/classes", "Browser", "--propertiesjad", jad));
        if (device != null) {
            args.addAll(0, java.util.Arrays.asList("--device", device));
        }
        Headless.main(args.toArray(new String[0]));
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

    /**
     * Where the proxy stand-in answered the address with its license terms (the license is not
     * accepted yet), accepts them as a user does: DOWN until the accept link has the focus, then
     * FIRE. Then waits until the page of that address is shown instead, as the request opened last:
     * the accept link's request shows the acceptance notice under that address while it opens the
     * page as a new request. True when the terms were shown, false when the address shows its own
     * page.
     */
    public boolean acceptLicense(final String url) throws Exception {
        final Object screen = get("AppResources", "screen");
        final Object view = get(screen, "view");
        if (!waitFor(() -> {
            Object page = get(view, "currentPage");
            return page != null && url.equals(call(page, "getUrl")) && (Integer) get(page, "stage") == 8
                    && !(Boolean) get(screen, "loading");
        }, 20000)) {
            throw new AssertionError(url + " shown");
        }
        int accept = linkStart(get(view, "currentPage"), "eula:");
        if (accept < 0) {
            return false;
        }
        Object down = call(screen, "getKeyCode", Canvas.DOWN);
        for (int key = 0; key < 50 && (Integer) get(view, "leading") != accept; key++) {
            call(screen, "keyPressed", down);
        }
        if ((Integer) get(view, "leading") != accept) {
            throw new AssertionError("focus on the license's accept link");
        }
        call(screen, "keyPressed", call(screen, "getKeyCode", Canvas.FIRE));
        if (!waitFor(() -> {
            Object page = get(view, "currentPage");
            return (Boolean) get("AppResources", "eulaAccepted") && page != null
                    && page == get(view, "currentRequest")
                    && url.equals(call(page, "getUrl")) && (Integer) get(page, "stage") == 8
                    && !(Boolean) get(screen, "loading") && !(Boolean) get(screen, "animating")
                    && linkStart(page, "eula:") < 0;
        }, 20000)) {
            throw new AssertionError(url + " shown after the license was accepted");
        }
        return true;
    }

    /** The start offset of the page's first link whose address starts with prefix, or -1. */
    private static int linkStart(Object page, String prefix) throws Exception {
        int[] starts = (int[]) get(page, "itemStarts");
        for (int i = 0; i < (Integer) get(page, "selectableCount"); i++) {
            String link = (String) call(page, "getLinkUrl", starts[i]);
            if (link != null && link.startsWith(prefix)) {
                return starts[i];
            }
        }
        return -1;
    }

    /**
     * Runs the action on the display's thread (callSerially) and returns its result: the emulator
     * paints on that thread, so no paint of it runs at the same time.
     */
    @SuppressWarnings("unchecked")
    public <T> T serially(final Callable<T> action) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                result[0] = action.call();
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("run on the display's thread");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        return (T) result[0];
    }

    /**
     * The main screen painted whole into an image, as 0xRRGGBB pixels; on the display's thread, so
     * that no paint of the emulator runs at the same time.
     */
    public int[] paint() throws Exception {
        final Canvas screen = (Canvas) get("AppResources", "screen");
        final Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        serially(() -> {
            call(screen, "invalidate");
            return call(screen, "paint", image.getGraphics());
        });
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    /** Waits until the condition holds or the time runs out. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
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
