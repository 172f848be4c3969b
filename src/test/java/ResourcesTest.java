import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;

// Reads one UI string, one config value and one default bookmark from the built resource files
// through the program's own loaders. The program classes are loaded the way MicroEmulator loads a
// MIDlet, whose class loader lets their Runtime.getRuntime().getClass().getResourceAsStream calls
// find /t and /v-de on the class path of a current JDK.

public class ResourcesTest {

    private static ClassLoader midletLoader;

    @BeforeClass
    public static void loadProgramClasses() throws Exception {
        MIDletClassLoader loader = new MIDletClassLoader(ResourcesTest.class.getClassLoader());
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("relaxed");
        config.addAppClassPath(new File("target/classes").getAbsolutePath());
        loader.configure(config, true);
        // MicroEmulator's injected helpers (resource loader, Thread and Timer stand-ins) stay with the
        // test's class loader, as MicroEmulator itself sets them up.
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        loader.disableClassPreporcessing(MIDletTimer.class);
        loader.disableClassPreporcessing(MIDletTimerTask.class);
        MIDletResourceLoader.classLoader = loader;
        midletLoader = loader;
        // The JAD's default locale picks /v-de; the German strings are wanted.
        setStatic("AppResources", "languageCode", "de");
        setStatic("AppResources", "currentLanguage", "de");
    }

    @Test
    public void readsString() throws Exception {
        Method getString = programClass("AppResources").getMethod("getString", int.class);
        assertEquals("Die Seite konnte nicht geladen werden.", getString.invoke(null, 63));
    }

    @Test
    public void readsConfigValue() throws Exception {
        programClass("AppResources").getMethod("loadConfig", MIDlet.class).invoke(null, (Object) null);
        assertEquals("Browser", programClass("AppResources").getField("appName").get(null));
    }

    @Test
    public void readsDefaultBookmark() throws Exception {
        Method loadRecords = programClass("PageRequest").getMethod("loadRecords", boolean.class, String.class, int.class);
        Vector<?> bookmarks = (Vector<?>) loadRecords.invoke(null, false, null, 66);
        Object[] first = (Object[]) bookmarks.elementAt(0);
        assertEquals("http://www.example.com/", first[0]);
        assertEquals("Beispielseite", first[1]);
    }

    private static Class<?> programClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midletLoader);
    }

    private static void setStatic(String className, String field, Object value) throws Exception {
        programClass(className).getField(field).set(null, value);
    }
}
