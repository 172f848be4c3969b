import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;

/**
 * Images (inline, image link with its alt text popup, placeholders, page icon, images off),
 * foldable sections and in-page anchors, on pages that the proxy stand-in fetches from this
 * machine.
 */
public class PageContentTest {
    static int httpPort;
    static int wwwPort;
    static Emulator emu;
    static Canvas screen;
    static Object view;

    @BeforeClass
    public static void startServers() throws Exception {
        start();
    }

    /** Starts the proxy stand-in (with further options) and its web server, then the program. */
    static void start(String... proxyOptions) throws Exception {
        InfoPagesTest.start(proxyOptions);
        httpPort = InfoPagesTest.httpPort;
        wwwPort = InfoPagesTest.wwwPort;
        emu = InfoPagesTest.emu;
        screen = (Canvas) InfoPagesTest.screen;
        view = InfoPagesTest.view;
    }

    /**
     * Opens a page of the test site as a link does and waits until it is shown; the license terms,
     * which the proxy sends instead of the first page, are accepted first.
     */
    static Object open(String file) throws Exception {
        final String url = "http://localhost:" + wwwPort + "/" + file;
        emu.type("AppResources").getField("defaultProxyUrl").set(null, "http://proxy.example:" + httpPort + "/");
        Emulator.call(screen, "navigate", url);
        java.util.concurrent.Callable<Boolean> shown = () -> {
            Object page = Emulator.get(view, "currentPage");
            return page != null && url.equals(Emulator.call(page, "getUrl"))
                    && !(Boolean) Emulator.get(screen, "loading") && !(Boolean) Emulator.get(screen, "animating");
        };
        assertTrue("page shown", Emulator.waitFor(shown, 20000));
        if (emu.acceptLicense(url)) {
            assertTrue("page shown after the license", Emulator.waitFor(shown, 20000));
        }
        return Emulator.get(view, "currentPage");
    }

    /** The screen as the emulator shows it (its display image), once the pending repaints are done. */
    static int[] screenPixels() throws Exception {
        screen.serviceRepaints();
        EmulatorContext context = (EmulatorContext) Emulator.get(MIDletBridge.getMicroEmulator(), "emulatorContext");
        Image display = context.getDisplayComponent().getDisplayImage();
        int[] pixels = new int[display.getWidth() * display.getHeight()];
        display.getRGB(pixels, 0, display.getWidth(), 0, 0, display.getWidth(), display.getHeight());
        return pixels;
    }

    /** Presses and releases the key of a game action (Canvas.UP, DOWN, FIRE). */
    static void press(int gameAction) throws Exception {
        Emulator.call(screen, "keyPressed", screen.getKeyCode(gameAction));
        Emulator.call(screen, "keyReleased", screen.getKeyCode(gameAction));
        screenPixels();
    }

    /** Moves the focus with the game key UP or DOWN to the link whose target starts with prefix. */
    static void focusLink(Object page, String prefix, int direction) throws Exception {
        for (int i = 0; i < 40; i++) {
            String url = (String) Emulator.call(page, "getLinkUrl", Emulator.get(view, "leading"));
            if (url != null && url.startsWith(prefix)) {
                return;
            }
            press(direction);
        }
        fail("no link to " + prefix);
    }

    /** Whether the page's laid-out data holds the token tag with the two 16-bit fields. */
    static boolean hasToken(Object page, int tag, int first, int second) throws Exception {
        byte[] data = (byte[]) Emulator.get(page, "pageData");
        for (int i = 0; i + 4 < data.length; i++) {
            if (data[i] == tag && data[i + 1] == first >> 8 && data[i + 2] == (byte) first
                    && data[i + 3] == second >> 8 && data[i + 4] == (byte) second) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void imagesPlaceholdersIconsAndAltText() throws Exception {
        // The emulator decodes JPEG, but refuses the photo's bytes (three stray bytes after the start
        // marker); without them it takes the same data.
        byte[] photo = Files.readAllBytes(Paths.get("src/test/resources/www/padded.jpg"));
        byte[] plainJpeg = new byte[photo.length - 3];
        System.arraycopy(photo, 0, plainJpeg, 0, 2);
        System.arraycopy(photo, 5, plainJpeg, 2, photo.length - 5);
        assertEquals(32, Image.createImage(plainJpeg, 0, plainJpeg.length).getWidth());
        try {
            Image.createImage(photo, 0, photo.length);
            fail("the platform decoded the padded JPEG");
        } catch (IllegalArgumentException expected) {
            // so DelayedTask.createImage has to decode it itself
        }
        Object page = open("images.html");
        screenPixels();
        // Image 0 is the page icon (a title element), 1 the photo, 2 the logo.
        Image[] images = (Image[]) Emulator.get(page, "images");
        Image jpeg = images[1];
        assertNotNull("photo decoded", jpeg);
        assertEquals(32, jpeg.getWidth());
        assertEquals(24, jpeg.getHeight());
        int[] rgb = new int[1];
        jpeg.getRGB(rgb, 0, 1, 16, 12, 1, 1);
        assertTrue("blue middle " + Integer.toHexString(rgb[0]), (rgb[0] & 0xff) > 0x90 && (rgb[0] >> 16 & 0xff) < 0x60);
        assertEquals(16, images[2].getWidth());
        assertTrue("placeholder of the missing image", hasToken(page, 'J', 40, 30));

        // The image link's alt text pops up 2.5 s after the link got the focus, not at once.
        focusLink(page, "Red photo\0", Canvas.DOWN);
        long focused = System.currentTimeMillis();
        int[] before = screenPixels();
        assertFalse("no popup at once", (Boolean) Emulator.get(screen, "taskActive"));
        assertTrue("popup later", Emulator.waitFor(() -> (Boolean) Emulator.get(screen, "taskActive"), 5000));
        assertTrue("after 2.5 s", System.currentTimeMillis() - focused >= 2400);
        int[] after = screenPixels();
        int changed = 0;
        for (int i = 0; i < before.length; i++) {
            changed += before[i] != after[i] ? 1 : 0;
        }
        assertTrue("popup drawn", changed > 50);

        // The start page shows the built-in logo, and the history entry with the page's icon (12x12).
        Emulator.call(screen, "navigate", emu.callStatic("AppResources", "formatTag", 65));
        assertTrue(Emulator.waitFor(() -> Integer.valueOf(65).equals(emu.callStatic("AppResources", "commandCode",
                Emulator.call(Emulator.get(view, "currentPage"), "getUrl"))), 10000));
        Object start = Emulator.get(view, "currentPage");
        assertNotNull("built-in logo", Emulator.call(start, "loadRecordImage", 32764));
        String[] keys = (String[]) emu.get("AppResources", "iconKeys");
        int icon = Arrays.asList(keys).indexOf("http://localhost:" + wwwPort + "/images.html");
        assertTrue("history entry with an icon", icon >= 0);
        Image pageIcon = (Image) Emulator.call(start, "loadRecordImage", 32664 + icon);
        assertEquals(12, pageIcon.getWidth());
        pageIcon.getRGB(rgb, 0, 1, 6, 6, 1, 1);
        assertTrue("icon drawn from logo.png, not the blank default", (rgb[0] >>> 24) != 0);

        // Images off: no image data comes; images of known size become placeholders.
        emu.type("AppResources").getField("loadImages").set(null, false);
        Object plain = open("images.html?off");
        assertEquals(0, Emulator.get(plain, "imageCount"));
        assertTrue(hasToken(plain, 'J', 16, 16));
        assertTrue(hasToken(plain, 'J', 40, 30));
        emu.type("AppResources").getField("loadImages").set(null, true);
    }

    /**
     * A grey photo (one colour component) whose data the platform refuses, as the padded one: the
     * page shows it grey, light on the left and dark on the right, and so does the photo page's
     * decoder at half its size.
     */
    @Test
    public void greyPhotoIsDecoded() throws Exception {
        Object page = open("grey.html");
        screenPixels();
        Image grey = ((Image[]) Emulator.get(page, "images"))[0];
        assertNotNull("grey photo decoded", grey);
        assertEquals(40, grey.getWidth());
        int[] rgb = new int[40];
        grey.getRGB(rgb, 0, 40, 0, 12, 40, 1);
        assertGreyLightThenDark(rgb, 4, 36);

        byte[] data = Files.readAllBytes(Paths.get("src/test/resources/www/grey.jpg"));
        Object decoder = emu.type("JpegDecoder").getConstructor().newInstance();
        Emulator.call(decoder, "decode", data, 0, data.length, 1, false);
        assertEquals(20, Emulator.get(decoder, "scaledWidth"));
        int[] half = (int[]) Emulator.get(decoder, "outputPixels");
        assertGreyLightThenDark(Arrays.copyOfRange(half, 6 * 20, 7 * 20), 2, 18);
    }

    private static void assertGreyLightThenDark(int[] row, int light, int dark) {
        for (int x : new int[] {light, dark}) {
            int pixel = row[x] & 0xffffff;
            assertTrue("grey " + Integer.toHexString(pixel), pixel == (pixel & 0xff) * 0x10101);
        }
        assertTrue("light " + Integer.toHexString(row[light]), (row[light] & 0xff) > 0xb0);
        assertTrue("dark " + Integer.toHexString(row[dark]), (row[dark] & 0xff) < 0x50);
    }

    @Test
    public void foldsOpenAndCloseAndAnchorsScroll() throws Exception {
        Object page = open("folds.html");
        screenPixels();
        // <details>: group 0 (hidden) holds the "[-]" link and the text, group 1 (shown) the "[+]" link.
        assertEquals(1, Emulator.get(page, "currentGroup"));
        boolean[] visible = (boolean[]) Emulator.get(page, "visibility");
        int closedHeight = (Integer) Emulator.get(page, "totalHeight");
        assertFalse(visible[0]);
        assertTrue(visible[1]);

        focusLink(page, "0/togglefold:0,1", Canvas.DOWN);
        int[] closed = screenPixels();
        press(Canvas.FIRE);
        assertTrue("opened", visible[0] && !visible[1]);
        assertTrue("taller", (Integer) Emulator.get(page, "totalHeight") > closedHeight);
        assertFalse("shown", Arrays.equals(closed, screenPixels()));
        focusLink(page, "0/togglefold:1,0", Canvas.DOWN);
        press(Canvas.FIRE);
        assertTrue("closed", !visible[0] && visible[1]);
        assertEquals(closedHeight, Emulator.get(page, "totalHeight"));

        // The link "#end" scrolls the line of <h2 id="end"> to the top of the view.
        focusLink(page, "#end", Canvas.UP);
        press(Canvas.FIRE);
        int line = (Integer) Emulator.call(page, "findAnchor", "end");
        int[] bottoms = (int[]) Emulator.get(page, "itemYPositions");
        assertTrue(line > 0);
        assertEquals(-bottoms[line - 1], Emulator.get(view, "scrollX"));
    }
}
