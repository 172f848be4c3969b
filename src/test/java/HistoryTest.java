import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * History: visited pages are listed on the history page and the start page, also after an exit
 * and a new start.
 */
public class HistoryTest {
    @Test
    public void visitedPagesSurviveRestart() throws Exception {
        final Emulator run = LocalPages.start();
        String first = LocalPages.www("index.html");
        final String second = LocalPages.www("second.html");
        LocalPages.open(run, first);
        LocalPages.open(run, second);
        // The view records the page once it has been read to the end.
        assertTrue(Emulator.waitFor(() -> second.equals(
                ((Object[]) ((Vector<?>) run.get("AppResources", "history")).elementAt(0))[0]), 5000));
        assertListed(LocalPages.open(run, LocalPages.local(run, 87)), first, second);

        Emulator emu = LocalPages.restart(run);
        Object start = Emulator.get(Emulator.get(LocalPages.screen(emu), "view"), "currentPage");
        assertListed(start, first, second);
        Object history = LocalPages.open(emu, LocalPages.local(emu, 87));
        assertListed(history, first, second);
        // The newest visit comes first.
        assertTrue(LocalPages.link(history, second) < LocalPages.link(history, first));
    }

    private static void assertListed(Object page, String... urls) throws Exception {
        for (String url : urls) {
            assertTrue(url + " in " + LocalPages.links(page), LocalPages.link(page, url) >= 0);
        }
    }
}
