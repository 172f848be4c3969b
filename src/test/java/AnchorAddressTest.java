import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An address with a fragment (folds.html#end) shows the page scrolled to the named anchor, also
 * after the history page was shown.
 */
public class AnchorAddressTest {
    @BeforeClass
    public static void startServers() throws Exception {
        PageContentTest.start();
    }

    @Test
    public void addressFragmentScrollsToTheAnchor() throws Exception {
        // The history page puts the view in its focus mode for a page chosen there; the first paint
        // of the next page ends that mode. That page also takes the license terms, which come
        // instead of the first remote page and reload it once accepted, so the anchor comes after.
        LocalPages.open(PageContentTest.emu, LocalPages.local(PageContentTest.emu, 87));
        PageContentTest.open("second.html");
        PageContentTest.screenPixels();
        Object page = PageContentTest.open("folds.html#end");
        int line = (Integer) Emulator.call(page, "findAnchor", "end");
        int[] bottoms = (int[]) Emulator.get(page, "itemYPositions");
        assertTrue(line > 0);
        // The view jumps to the anchor line when it is painted.
        Emulator.waitFor(() -> (Integer) Emulator.get(PageContentTest.view, "scrollX") != 0, 5000);
        PageContentTest.screenPixels();
        assertEquals(-bottoms[line - 1], Emulator.get(PageContentTest.view, "scrollX"));
    }
}
