import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** A form of the test site filled in with keys and sent through the proxy stand-in to /echo. */
public class FormTest {
    static Emulator emu;
    static Object screen;
    static Object view;
    static String www;

    @BeforeClass
    public static void start() throws Exception {
        int httpPort = ProxyPageTest.freePort();
        int wwwPort = ProxyPageTest.freePort();
        proxy.ProxyServer.main(new String[] {"--http", "" + httpPort, "--socket", "" + ProxyPageTest.freePort(),
                "--www", "src/test/resources/www", "--www-port", "" + wwwPort});
        emu = Emulator.start();
        screen = emu.get("AppResources", "screen");
        view = Emulator.get(screen, "view");
        emu.type("AppResources").getField("defaultProxyUrl").set(null, "http://proxy.example:" + httpPort + "/");
        www = "http://localhost:" + wwwPort;
    }

    static Object page() throws Exception {
        return Emulator.get(view, "currentPage");
    }

    static boolean shown(String urlPart) throws Exception {
        Object page = page();
        return page != null && ((String) Emulator.call(page, "getUrl")).contains(urlPart)
                && !(Boolean) Emulator.get(screen, "loading");
    }

    static void key(int gameAction) throws Exception {
        Emulator.call(screen, "keyPressed", Emulator.call(screen, "getKeyCode", gameAction));
    }

    static Object current() throws Exception {
        return Emulator.call(Emulator.get(screen, "display"), "getCurrent");
    }

    /** Presses DOWN until the focus is on the form item of that type and name. */
    static Object focus(char type, String name) throws Exception {
        for (int i = 0; i < 20; i++) {
            Object item = Emulator.call(view, "findItem", Emulator.get(view, "leading"));
            if (item != null && (Integer) Emulator.get(item, "type") == type && name.equals(Emulator.get(item, "name"))) {
                return item;
            }
            key(Canvas.DOWN);
        }
        throw new AssertionError("no focus on " + type + " " + name);
    }

    /** FIRE on the focused field opens its text editor; the text is typed and OK pressed. */
    static void edit(String text) throws Exception {
        key(Canvas.FIRE);
        assertTrue("editor shown", Emulator.waitFor(() -> current().getClass().getName().equals("ItemTextBox"), 5000));
        Object box = current();
        Emulator.call(box, "setString", text);
        Emulator.call(screen, "commandAction", ((Object[]) emu.get("BrowserScreen", "commands"))[10], box);
        assertTrue("back on the page", Emulator.waitFor(() -> current() == screen, 5000));
    }

    /**
     * The screen rows of the content view that show the focus colour (colours 10 and 11), in the
     * picture the emulator keeps of the screen: it holds what earlier paints left, as a phone's
     * screen does.
     */
    static Set<Integer> highlightedRows() throws Exception {
        BufferedImage image = screenPicture();
        int[] colors = (int[]) emu.get("AppResources", "colors");
        int top = (Integer) Emulator.get(view, "dragStart");
        Set<Integer> rows = new TreeSet<>();
        for (int y = top; y < top + (Integer) Emulator.get(view, "columnWidth"); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getRGB(x, y) & 0xffffff;
                if (pixel == colors[10] || pixel == colors[11]) {
                    rows.add(y);
                }
            }
        }
        return rows;
    }

    /** The picture the emulator keeps of the screen. */
    static BufferedImage screenPicture() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
    }

    /** settled with highlightedRows. */
    static Set<Integer> settledRows(String what, Predicate<Set<Integer>> check) throws Exception {
        return settled(what, FormTest::highlightedRows, check);
    }

    /**
     * A reading of the screen picture: it is taken as done when the next read gives the same, so
     * that a paint under way is not read half done. Waits until such a reading passes the check,
     * and returns it.
     */
    static <T> T settled(String what, Callable<T> read, Predicate<T> check) throws Exception {
        List<T> reads = new ArrayList<>();
        boolean settled = Emulator.waitFor(() -> {
            reads.add(0, read.call());
            return reads.size() > 1 && reads.get(0).equals(reads.get(1)) && check.test(reads.get(0));
        }, 5000);
        assertTrue(what + ": " + reads.get(0), settled);
        return reads.get(0);
    }

    /** Opens form.html by its address; the proxy's license terms come first and are accepted. */
    static void openForm() throws Exception {
        Emulator.call(screen, "navigate", www + "/form.html");
        assertTrue("form shown", Emulator.waitFor(() -> shown("/form.html"), 20000));
        emu.acceptLicense(www + "/form.html");
    }

    @Test
    public void optionListShowsOnlyTheFocusedRow() throws Exception {
        openForm();
        focus('s', "colour");
        key(Canvas.FIRE);
        assertTrue("option page", Emulator.waitFor(() -> shown("o:v"), 5000));
        Set<Integer> opened = settledRows("option list painted", rows -> !rows.isEmpty());
        key(Canvas.DOWN);
        Set<Integer> first = settledRows("focus moved from " + opened, rows -> !rows.isEmpty() && !rows.equals(opened));
        key(Canvas.DOWN);
        // The row that had the focus is drawn plain again: one row of the same height, elsewhere.
        settledRows("focus moved from " + first,
                second -> second.size() == first.size() && Collections.disjoint(first, second));
        Emulator.call(screen, "commandAction", ((Object[]) emu.get("BrowserScreen", "commands"))[4], screen);
        assertTrue("back on the form", Emulator.waitFor(() -> shown("/form.html"), 5000));
    }

    @Test
    public void submitEachKindOfField() throws Exception {
        openForm();
        focus('x', "name");
        edit("Bob Smith");
        focus('p', "secret");
        edit("pw1");
        Object news = focus('c', "news");
        key(Canvas.FIRE);
        assertFalse("unticked", (Boolean) Emulator.get(news, "highlighted"));
        key(Canvas.FIRE);
        Object small = focus('r', "size");
        key(Canvas.FIRE);
        Object large = ((Object[]) Emulator.get(page(), "pageItems"))[(Integer) Emulator.get(small, "index") + 1];
        assertFalse("the other radio of the group is cleared", (Boolean) Emulator.get(large, "highlighted"));
        focus('s', "colour");
        key(Canvas.FIRE);
        assertTrue("option page", Emulator.waitFor(() -> shown("o:v") && (Integer) Emulator.get(view, "leading") >= 0, 5000));
        Object options = page();
        while (!((String) Emulator.call(options, "getLinkUrl", Emulator.get(view, "leading"))).endsWith("/2")) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        assertTrue("back on the form", Emulator.waitFor(() -> shown("/form.html"), 5000));
        assertEquals("the form's soft keys again", ((Object[]) emu.get("BrowserScreen", "commands"))[17],
                Emulator.get(screen, "shownLeft"));
        focus('u', "go");
        key(Canvas.FIRE);
        assertTrue("answer shown", Emulator.waitFor(() -> shown("/echo?"), 20000));
        String text = new String((byte[]) Emulator.get(page(), "pageData"), "ISO-8859-1");
        String[] values = {"token = abc123", "name = Bob Smith", "secret = pw1", "news = yes", "size = s",
            "colour = b", "go = Send"};
        for (String value : values) {
            String[] pair = value.split(" = ");
            assertTrue(value, Pattern.compile(pair[0] + "[\\s\\S]{0,8} = " + pair[1]).matcher(text).find());
        }
        assertFalse("one radio sent", text.contains(" = l"));
    }
}
