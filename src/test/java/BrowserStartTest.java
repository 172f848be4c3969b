/*
 * Starts the program in the emulator and checks, through reflection, three things in order: its
 * screen becomes the display's current screen, the view's current page has an address that
 * AppResources.commandCode maps to 65, and a paint of the screen into an off-screen image gives a
 * picture that is not one plain colour.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BrowserStartTest {
    @Test
    public void startShowsTheStartPage() throws Exception {
        final Emulator emu = Emulator.start();
        final Canvas screen = (Canvas) emu.get("AppResources", "screen");
        assertNotNull("BrowserScreen created", screen);
        assertTrue("screen shown", Emulator.waitFor(() -> Display.getDisplay(emu.midlet).getCurrent() == screen, 5000));
        final Object view = Emulator.get(screen, "view");
        assertTrue("start page built", Emulator.waitFor(() -> {
            Object page = Emulator.get(view, "currentPage");
            return page != null && Integer.valueOf(65).equals(
                    emu.callStatic("AppResources", "commandCode", Emulator.call(page, "getUrl")));
        }, 10000));
        // The screen paints the page: the picture is not one plain colour.
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        Emulator.call(screen, "paint", image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Each pixel unlike the top-left one is counted, so a screen filled with a single colour
        // gives 0 and fails the check below.
        int different = 0;
        for (int p : pixels) {
            if (p != pixels[0]) {
                different++;
            }
        }
        assertTrue("painted something", different > 100);
    }
}
