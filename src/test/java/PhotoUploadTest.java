import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The photo page as a user works it: opened from its bookmark, the camera (stand-in) captures on
 * OK, the preview and the photo's size show, OK uploads; the licence page comes first, its accept
 * link sends the held-back photo through the proxy stand-in to the upload page on this machine.
 */
public class PhotoUploadTest {
    static Emulator emu;
    static Object screen;
    static Object view;

    /** The strings of the page shown (its page data, other bytes as '~'). */
    static String shownText() throws Exception {
        Object page = Emulator.get(view, "currentPage");
        byte[] data = page == null ? null : (byte[]) Emulator.get(page, "pageData");
        return data == null || (Boolean) Emulator.get(screen, "loading") ? ""
                : new String(data, "ISO-8859-1").replaceAll("[^ -~]", "~");
    }

    static void ok() throws Exception {
        Emulator.call(screen, "commandAction", ((Object[]) emu.get("BrowserScreen", "commands"))[10], screen);
    }

    @Test
    public void captureThenPreviewThenUpload() throws Exception {
        int httpPort = ProxyPageTest.freePort();
        proxy.ProxyServer.main(new String[] {"--http", "" + httpPort, "--www", "src/test/resources/www",
                "--www-port", "" + ProxyPageTest.freePort()});
        emu = Emulator.start();
        screen = emu.get("AppResources", "screen");
        view = Emulator.get(screen, "view");
        emu.type("AppResources").getField("defaultProxyUrl").set(null, "http://proxy.example:" + httpPort + "/");

        // The camera is there, so the bookmarks offer the photo page; it opens as its link does.
        String photoPage = (String) emu.callStatic("AppResources", "formatTag", 117);
        boolean listed = false;
        for (Object bookmark : (java.util.Vector<?>) emu.get("AppResources", "pendingList")) {
            listed |= photoPage.equals(((Object[]) bookmark)[0]);
        }
        assertTrue("photo page bookmark", listed);
        Emulator.call(screen, "navigate", photoPage);
        final Object camera = emu.get("BrowserScreen", "camera");
        assertTrue("viewfinder running", Emulator.waitFor(() -> {
            Object player = Emulator.get(camera, "player");
            return player != null && Integer.valueOf(Player.STARTED).equals(Emulator.call(player, "getState"));
        }, 10000));

        ok(); // capture
        assertTrue("preview with the size", Emulator.waitFor(() -> shownText().contains("640x480")
                && ((Object[]) emu.get("AppResources", "frameImages"))[2] != null, 10000));
        Image preview = (Image) ((Object[]) emu.get("AppResources", "frameImages"))[2];
        assertTrue("preview fits the screen", preview.getWidth() > 0 && preview.getWidth() <= ((Canvas) screen).getWidth());
        int[] middle = new int[1];
        preview.getRGB(middle, 0, 1, preview.getWidth() / 2, preview.getHeight() / 10, 1, 1);
        assertTrue("sky of the picture is blue", (middle[0] & 0xff) > 150 && (middle[0] >> 16 & 0xff) < 150);
        byte[] photo = (byte[]) Emulator.get(Emulator.get(screen, "photo"), "data");
        assertNotNull(photo);
        assertEquals("JPEG", 0xFFD8, (photo[0] & 0xff) << 8 | photo[1] & 0xff);

        ok(); // upload: held back until the licence is accepted
        assertTrue("licence page", Emulator.waitFor(() -> shownText().contains("eula:"), 10000));
        assertFalse((Boolean) emu.get("AppResources", "eulaAccepted"));
        assertTrue("accept link", emu.acceptLicense("pu:")); // DOWN to the accept link, FIRE
        assertTrue("upload page lists the photo", Emulator.waitFor(
                () -> shownText().contains("photo.jpg,") && shownText().contains(photo.length + " bytes"), 15000));
        assertTrue((Boolean) emu.get("AppResources", "eulaAccepted"));
    }
}
