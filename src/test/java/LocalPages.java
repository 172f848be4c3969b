import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

/**
 * Steps the tests of the local pages share: a run on file record stores with the proxy stand-in,
 * opening a page as its link or menu entry does, the form fields and links of a page.
 */
final class LocalPages {
    static int wwwPort;
    static String proxyUrl;

    private LocalPages() {
    }

    /** Starts the proxy stand-in and the program on record stores in a new temporary folder. */
    static Emulator start() throws Exception {
        return start(ProxyPageTest.freePort());
    }

    /** The same, the test site on that port and the proxy stand-in with further options. */
    static Emulator start(int sitePort, String... proxyOptions) throws Exception {
        int httpPort = ProxyPageTest.freePort();
        wwwPort = sitePort;
        List<String> args = new ArrayList<>(Arrays.asList("--http", "" + httpPort,
                "--socket", "" + ProxyPageTest.freePort(), "--www", "src/test/resources/www", "--www-port", "" + wwwPort));
        args.addAll(Arrays.asList(proxyOptions));
        proxy.ProxyServer.main(args.toArray(new String[0]));
        proxyUrl = "http://proxy.example:" + httpPort + "/";
        File stores = Files.createTempDirectory("stores").toFile();
        return ready(Emulator.startWithStores(stores));
    }

    /** Exit from the menu and a new start on the same record stores. */
    static Emulator restart(Emulator emu) throws Exception {
        return ready(emu.restart());
    }

    private static Emulator ready(Emulator emu) throws Exception {
        emu.type("AppResources").getField("defaultProxyUrl").set(null, proxyUrl);
        shown(emu, (String) emu.get("AppResources", "startPageUrl"));
        return emu;
    }

    static String www(String path) {
        return "http://localhost:" + wwwPort + "/" + path;
    }

    static String local(Emulator emu, int pageId) throws Exception {
        return (String) emu.callStatic("AppResources", "formatTag", pageId);
    }

    static Object screen(Emulator emu) throws Exception {
        return emu.get("AppResources", "screen");
    }

    /** Opens the address the way a link or a menu entry does and waits until the page shows. */
    static Object open(Emulator emu, String url) throws Exception {
        Object screen = screen(emu);
        Object page = Emulator.get(Emulator.get(screen, "view"), "currentPage");
        Emulator.call(screen, "loadPage", url, page != null ? Emulator.call(page, "getUrl") : null, null, false);
        return shown(emu, url);
    }

    /**
     * Waits until the content view shows the page of that address, loaded; where the proxy sent
     * its license terms instead, they are accepted first.
     */
    static Object shown(Emulator emu, final String url) throws Exception {
        final Object screen = screen(emu);
        final Object view = Emulator.get(screen, "view");
        assertTrue(url + " shown", Emulator.waitFor(() -> {
            Object page = Emulator.get(view, "currentPage");
            return page != null && url.equals(Emulator.call(page, "getUrl"))
                    && Integer.valueOf(8).equals(Emulator.get(page, "stage"))
                    && !(Boolean) Emulator.get(screen, "loading");
        }, 20000));
        emu.acceptLicense(url);
        return Emulator.get(view, "currentPage");
    }

    /** The form field of that name on the page. */
    static Object field(Object page, String name) throws Exception {
        for (Object item : (Object[]) Emulator.get(page, "pageItems")) {
            if (item != null && name.equals(Emulator.get(item, "name"))) {
                return item;
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void set(Object item, String field, Object value) throws Exception {
        item.getClass().getField(field).set(item, value);
    }

    /** The start offset of the first link on the page whose address starts with the text, or -1. */
    static int link(Object page, String prefix) throws Exception {
        int[] starts = (int[]) Emulator.get(page, "itemStarts");
        for (int i = 0; i < (Integer) Emulator.get(page, "selectableCount"); i++) {
            String url = (String) Emulator.call(page, "getLinkUrl", starts[i]);
            if (url != null && url.startsWith(prefix)) {
                return starts[i];
            }
        }
        return -1;
    }

    /** All link addresses of the page, one string. */
    static String links(Object page) throws Exception {
        StringBuilder text = new StringBuilder();
        int[] starts = (int[]) Emulator.get(page, "itemStarts");
        for (int i = 0; i < (Integer) Emulator.get(page, "selectableCount"); i++) {
            text.append(Emulator.call(page, "getLinkUrl", starts[i])).append(' ');
        }
        return text.toString();
    }

    /** Moves the focus of the content view down to the link or field at the offset, as keys do. */
    static void focus(Emulator emu, int offset) throws Exception {
        Object screen = screen(emu);
        Object view = Emulator.get(screen, "view");
        for (int i = 0; i < 40 && (Integer) Emulator.get(view, "leading") != offset; i++) {
            Emulator.call(screen, "keyPressed", Emulator.call(screen, "getKeyCode", Canvas.DOWN));
        }
        assertTrue("focus on " + offset, (Integer) Emulator.get(view, "leading") == offset);
    }

    /** Focuses the link at the offset in the content view and presses FIRE on it. */
    static void click(Emulator emu, int offset) throws Exception {
        focus(emu, offset);
        Object screen = screen(emu);
        Emulator.call(screen, "keyPressed", Emulator.call(screen, "getKeyCode", Canvas.FIRE));
    }

    /** The form field of that type whose action (url) starts with the text, or null. */
    static Object field(Object page, int type, String action) throws Exception {
        for (Object item : (Object[]) Emulator.get(page, "pageItems")) {
            if (item != null && (Integer) Emulator.get(item, "type") == type) {
                String url = (String) Emulator.get(item, "url");
                if (url != null && url.startsWith(action)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Focuses the form field in the content view and presses FIRE on it. */
    static void clickField(Emulator emu, Object page, Object item) throws Exception {
        int[] starts = (int[]) Emulator.get(page, "itemStarts");
        click(emu, starts[(Integer) Emulator.get(item, "selectedIndex")]);
    }

    /** Carries out the soft-key command of that index (BrowserScreen.commands). */
    static void command(Emulator emu, int index) throws Exception {
        Object screen = screen(emu);
        Object[] commands = (Object[]) emu.get("BrowserScreen", "commands");
        Emulator.call(screen, "commandAction", commands[index], screen);
    }
}
