import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The proxy stand-in's theme and logo (stubs/brand): the first page answer brings them because
 * the client still shows its built-in logo; the client stores them in its record store "b", paints
 * its title bar in the theme's colours and shows the logo on the start page.
 */
public class ThemeLogoTest {
    @Test
    public void serverThemeAndLogoAreStoredAndApplied() throws Exception {
        PageContentTest.start("--brand", "stubs/brand");
        final Emulator emu = PageContentTest.emu;
        assertEquals(Boolean.TRUE, emu.get("AppResources", "defaultLogo"));
        assertEquals(0x3f6fb5, ((int[]) emu.get("AppResources", "colors"))[7]);

        PageContentTest.open("index.html");
        assertEquals("stand-in", emu.get("AppResources", "logoName"));
        assertEquals(Boolean.FALSE, emu.get("AppResources", "defaultLogo"));
        // Theme: the 13 colours of stubs/brand/theme.txt, stored as record themeRecord of store "b".
        int themeRecord = (Integer) emu.get("AppResources", "protocolState");
        byte[] theme = (byte[]) emu.callStatic("AppResources", "readRecord", themeRecord, "b");
        assertEquals(13 * 4, theme.length);
        int[] colors = (int[]) emu.get("AppResources", "colors");
        assertEquals(0x2e7d32, colors[7]);
        assertEquals(0x1b5e20, colors[8]);
        // The title bar on screen: its top row is colour 7.
        int[] pixels = PageContentTest.screenPixels();
        assertEquals(0x2e7d32, pixels[PageContentTest.screen.getWidth() / 2] & 0xffffff);

        // Logo: both sizes stored in "b"; the start page shows the one for its font size.
        Image large = (Image) emu.callStatic("AppResources", "loadRecordImage", emu.get("AppResources", "depth"));
        Image small = (Image) emu.callStatic("AppResources", "loadRecordImage", emu.get("AppResources", "lastIndex"));
        assertEquals(120, large.getWidth());
        assertEquals(96, small.getWidth());
        Emulator.call(PageContentTest.screen, "navigate", emu.callStatic("AppResources", "formatTag", 65));
        assertTrue(Emulator.waitFor(() -> Integer.valueOf(65).equals(emu.callStatic("AppResources", "commandCode",
                Emulator.call(Emulator.get(PageContentTest.view, "currentPage"), "getUrl"))), 10000));
        Image logo = ((Image[]) emu.get("AppResources", "frameImages"))[0];
        assertNotNull(logo);
        assertTrue("logo " + logo.getWidth(), logo.getWidth() == 96 || logo.getWidth() == 120);
        int[] rgb = new int[1];
        logo.getRGB(rgb, 0, 1, logo.getWidth() / 2, 1, 1, 1);
        assertEquals(0x2e7d32, rgb[0] & 0xffffff);

        // The next request names the stored logo, so no theme comes again (it would make new colours).
        PageContentTest.open("second.html");
        assertSame(colors, emu.get("AppResources", "colors"));
        assertFalse((Boolean) emu.get("AppResources", "defaultLogo"));
    }
}
