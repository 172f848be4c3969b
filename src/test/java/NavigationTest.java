import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A user's way around pages with keys and soft keys only: the address typed into the start page's
 * go-to field, the focus moved to the second link and followed, the main menu and its page menu
 * opened and closed, then back to the start page; the screen is painted on the way. The second
 * test starts where the first one ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationTest {
    static int wwwPort;
    static Emulator emu;
    static Canvas screen;
    static Object view;
    static Command[] commands;
    static int[] colors;

    @BeforeClass
    public static void start() throws Exception {
        int httpPort = ProxyPageTest.freePort();
        wwwPort = ProxyPageTest.freePort();
        proxy.ProxyServer.main(new String[] {"--http", "" + httpPort, "--socket",
                "" + ProxyPageTest.freePort(), "--www", "src/test/resources/www", "--www-port", "" + wwwPort});
        emu = Emulator.start();
        screen = (Canvas) emu.get("AppResources", "screen");
        view = Emulator.get(screen, "view");
        commands = (Command[]) emu.get("BrowserScreen", "commands");
        colors = (int[]) emu.get("AppResources", "colors");
        emu.type("AppResources").getField("defaultProxyUrl").set(null, "http://proxy.example:" + httpPort + "/");
    }

    @Test
    public void keysAloneAroundAPage() throws Exception {
        assertTrue("start page", waitFor(() -> pageId(view) == 65));

        // The go-to field takes the focus and stays readable inside its focus box.
        int blackBefore = count(paint(), 0);
        key(screen.getKeyCode(Canvas.DOWN));
        assertEquals(120, Emulator.call(Emulator.get(view, "currentPage"), "getByteAt", Emulator.get(view, "leading")));
        int blackAfter = count(paint(), 0);
        assertTrue("focus box, not a filled field: " + blackBefore + " -> " + blackAfter,
                blackAfter > blackBefore && blackAfter - blackBefore < 1000);

        // FIRE opens the address box; OK opens the page.
        key(screen.getKeyCode(Canvas.FIRE));
        final Display display = Display.getDisplay(emu.midlet);
        assertTrue("address box", waitFor(() -> display.getCurrent() instanceof TextBox));
        TextBox box = (TextBox) display.getCurrent();
        // Typed as the README says, without a scheme.
        final String home = "localhost:" + wwwPort + "/index.html";
        box.setString(home);
        Emulator.call(screen, "commandAction", commands[10], box);
        assertTrue("home page", waitFor(() -> shown(home)));
        // The proxy answers with its license terms first; DOWN to their accept link and FIRE.
        assertTrue("license terms", emu.acceptLicense(home));
        assertTrue("home page after the license", waitFor(() -> shown(home)));
        assertSame(screen, display.getCurrent());

        // Two presses of DOWN reach the second link, which is painted highlighted (the first link
        // may already have the focus: once the license is accepted, a page focuses its first
        // visible link when it is drawn).
        key(screen.getKeyCode(Canvas.DOWN));
        key(screen.getKeyCode(Canvas.DOWN));
        Object page = Emulator.get(view, "currentPage");
        String link = (String) Emulator.call(page, "getLinkUrl", Emulator.get(view, "leading"));
        assertTrue(link, link.endsWith("/form.html"));
        int[] pixels = paint();
        assertTrue("focused link", count(pixels, colors[10]) > 50);
        assertTrue("title bar", pixels[screen.getWidth() / 2] == ((int[]) Emulator.get(screen, "gradient"))[0]);

        key(screen.getKeyCode(Canvas.FIRE));
        assertTrue("second link followed", waitFor(() -> shown(link)));
        assertTrue("scroll bar of the long page", count(paint(), colors[16]) > 150);

        // Menu soft key, down to the page menu entry, FIRE: the page menu opens over the menu.
        final Object panel = Emulator.get(screen, "menuPanel");
        final Object dialog = Emulator.get(screen, "dialogView");
        command(commands[17]);
        assertTrue("main menu", waitFor(() -> Emulator.get(screen, "owner") == panel && pageId(panel) == 66));
        Object pageMenu = emu.callStatic("AppResources", "formatTag", 67);
        for (int i = 0; i < 10 && !pageMenu.equals(focusedLink(panel)); i++) {
            key(screen.getKeyCode(Canvas.DOWN));
        }
        assertTrue("entry text readable on its highlight", highlightedText(panel) > 20);
        key(screen.getKeyCode(Canvas.FIRE));
        assertTrue("page menu", waitFor(() -> Emulator.get(screen, "owner") == dialog && pageId(dialog) == 67));
        Object menu = Emulator.get(dialog, "currentPage");
        assertTrue("entries fit the menu", (Integer) Emulator.get(dialog, "colCount")
                >= (Integer) Emulator.get(menu, "maxLineWidth") + (Integer) Emulator.get(dialog, "topInset"));

        // Back closes the page menu, then the menu, then goes back twice to the start page. The
        // home page, whose license terms were accepted on the way, stands once in the history.
        command(commands[4]);
        assertSame(panel, Emulator.get(screen, "owner"));
        command(commands[4]);
        assertNull(Emulator.get(screen, "owner"));
        final Object before = Emulator.get(view, "currentPage");
        command(commands[4]);
        assertTrue("back to the home page", waitFor(() -> Emulator.get(view, "currentPage") != before && shown(home)));
        command(commands[4]);
        assertTrue("back to the start page", waitFor(() -> pageId(view) == 65 && !(Boolean) Emulator.get(screen, "loading")));
    }

    // '#' '8' opens the settings; their screen layout link opens menu 121, whose entry is tried at
    // once and undone by No.
    @Test
    public void screenLayoutMenu() throws Exception {
        key('#');
        key('8');
        assertTrue("settings", waitFor(() -> pageId(view) == 73 && !(Boolean) Emulator.get(screen, "loading")));
        key(screen.getKeyCode(Canvas.DOWN));
        final Object panel = Emulator.get(screen, "menuPanel");
        key(screen.getKeyCode(Canvas.FIRE));
        assertTrue("screen layout menu", waitFor(() -> Emulator.get(screen, "owner") == panel && pageId(panel) == 121));
        key(screen.getKeyCode(Canvas.DOWN));
        key(screen.getKeyCode(Canvas.DOWN));
        key(screen.getKeyCode(Canvas.FIRE));
        assertTrue("title bar hidden, to keep or not", waitFor(() -> pageId(view) == 52));
        assertEquals(1, emu.get("BrowserScreen", "displayMode"));
        command(commands[6]);
        assertTrue("back to the settings", waitFor(() -> pageId(view) == 73));
        assertEquals(0, emu.get("BrowserScreen", "displayMode"));
    }

    private static boolean shown(String url) throws Exception {
        Object page = Emulator.get(view, "currentPage");
        return page != null && url.equals(Emulator.call(page, "getUrl")) && !(Boolean) Emulator.get(screen, "loading")
                && !(Boolean) Emulator.get(screen, "animating");
    }

    private static Object focusedLink(Object panel) throws Exception {
        int leading = (Integer) Emulator.get(panel, "leading");
        return leading < 0 ? null : Emulator.call(Emulator.get(panel, "currentPage"), "getLinkUrl", leading);
    }

    private static int pageId(Object panel) throws Exception {
        Object page = Emulator.get(panel, "currentPage");
        // Only a page laid out whole (stage 8) counts.
        return page == null || (Integer) Emulator.get(page, "stage") != 8 ? -1 : (Integer) emu.callStatic("AppResources", "commandCode", Emulator.call(page, "getUrl"));
    }

    private static void key(int code) throws Exception {
        Emulator.call(screen, "keyPressed", code);
        Emulator.call(screen, "keyReleased", code);
    }

    private static void command(Command command) throws Exception {
        Emulator.call(screen, "commandAction", command, screen);
    }

    private static int[] paint() throws Exception {
        return emu.paint();
    }

    private static int count(int[] pixels, int color) {
        int n = 0;
        for (int p : pixels) {
            if (p == color) {
                n++;
            }
        }
        return n;
    }

    // Pixels in the title text colour on the rows of the popup that carry the highlight.
    private static int highlightedText(Object panel) throws Exception {
        int[] pixels = paint();
        int width = screen.getWidth();
        int left = (Integer) Emulator.get(panel, "leftPadding");
        int top = (Integer) Emulator.get(panel, "dragStart");
        int right = left + (Integer) Emulator.get(panel, "colCount");
        int n = 0;
        for (int y = top; y < top + (Integer) Emulator.get(panel, "columnWidth"); y++) {
            int edge = pixels[y * width + left + 1];
            if (edge == colors[7] || edge == colors[8]) {
                for (int x = left; x < right; x++) {
                    n += pixels[y * width + x] == colors[1] ? 1 : 0;
                }
            }
        }
        return n;
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return Emulator.waitFor(condition, 20000);
    }
}
