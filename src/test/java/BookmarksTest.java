import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Bookmarks: the shown page is added from the menu and flagged for the start page, then its title
 * is cleared on the edit page; after an exit and a new start the list still holds it, the start
 * page lists it and it opens from the bookmark page.
 */
public class BookmarksTest {
    @Test
    public void addEditFlagAndOpenAfterRestart() throws Exception {
        final Emulator first = LocalPages.start();
        Emulator emu = first;
        String url = LocalPages.www("second.html");
        LocalPages.open(emu, url);

        // Menu, Tools, Add bookmark: the edit page holds the page's title and address.
        Object edit = LocalPages.open(emu, LocalPages.local(emu, 90));
        assertEquals(url, Emulator.get(LocalPages.field(edit, "u"), "value"));
        LocalPages.set(LocalPages.field(edit, "f"), "highlighted", true);
        LocalPages.command(emu, 7);
        assertTrue("added", Emulator.waitFor(() -> index(first, url) >= 0, 10000));

        // Bookmark page, focus on it, Options, Edit: an empty title is saved as text 107 ("Untitled").
        Object list = LocalPages.open(emu, LocalPages.local(emu, 97));
        LocalPages.focus(emu, LocalPages.link(list, url));
        edit = LocalPages.open(emu, LocalPages.local(emu, 102));
        LocalPages.set(LocalPages.field(edit, "t"), "value", "");
        LocalPages.command(emu, 7);
        final Object untitled = emu.callStatic("AppResources", "getString", 107);
        assertTrue("title", Emulator.waitFor(() -> untitled.equals(bookmark(first, url)[1]), 10000));

        emu = LocalPages.restart(emu);
        Object[] saved = bookmark(emu, url);
        assertEquals(untitled, saved[1]);
        assertEquals(1, ((Byte) saved[3]) & 1);
        Object start = Emulator.get(Emulator.get(LocalPages.screen(emu), "view"), "currentPage");
        assertTrue("on the start page", LocalPages.link(start, url) >= 0);
        list = LocalPages.open(emu, LocalPages.local(emu, 97));
        LocalPages.click(emu, LocalPages.link(list, url));
        assertEquals("Second Page", Emulator.call(LocalPages.shown(emu, url), "getPageTitle", false));
    }

    private static int index(Emulator emu, String url) throws Exception {
        Vector<?> list = (Vector<?>) emu.get("AppResources", "pendingList");
        for (int i = 0; i < list.size(); i++) {
            if (url.equals(((Object[]) list.elementAt(i))[0])) {
                return i;
            }
        }
        return -1;
    }

    private static Object[] bookmark(Emulator emu, String url) throws Exception {
        int i = index(emu, url);
        assertTrue(url + " bookmarked", i >= 0);
        return (Object[]) ((Vector<?>) emu.get("AppResources", "pendingList")).elementAt(i);
    }
}
